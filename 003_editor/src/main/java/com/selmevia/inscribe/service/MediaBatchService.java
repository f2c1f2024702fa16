package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.BatchChangeListener;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.permission.PermissionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;

/**
 * The media batches of the editor and their elements (see CcMediaBatchDao for the tables). A batch
 * read by id holds its source elements; read by batch id, all its elements. Listeners added to a
 * service are told when an element update leaves no element of the batch new (status 0), that is
 * when its upload is finished.
 */
public class MediaBatchService {

	private static final Logger logger = Logger.getLogger(MediaBatchService.class);

	/** Batch statuses set once the batch's restriction has run (done, failed). */
	private static final int STATUS_RESTRICTED = 5;
	private static final int STATUS_RESTRICTION_FAILED = 6;

	/** Status of an element that is not processed yet. */
	private static final int ELEMENT_NEW = 0;

	/** Batch type of authority batches, whose URL prefix holds the authority name. */
	private static final int TYPE_AUTHORITY = 2;

	/**
	 * A source element is its own parent. A supplement points at the id of its source element.
	 */
	private static final String SOURCE_ELEMENTS = " WHERE BATCH_ID = ? AND PARENT_ELEMENT_ID = BATCH_ELEMENT_ID"
			+ " ORDER BY BATCH_ELEMENT_ID";

	/**
	 * Copy-on-write: a notification iterates over a snapshot, so a listener added during it is not
	 * told of that batch.
	 */
	private final List<BatchChangeListener> listeners = new CopyOnWriteArrayList<BatchChangeListener>();

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Null listeners and duplicates, by equals, are ignored.
	 */
	public void addBatchChangeListener(BatchChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Tells the listeners again of the batches that have restriction options stored but whose
	 * restriction has not run yet, so that the restrictions scheduled before a restart are
	 * scheduled again.
	 */
	public void reNotifyBatchChangesOnStartup() {
		// Without listeners there is nobody to tell, so the query is skipped.
		if (listeners.isEmpty()) {
			return;
		}
		Connection conn = null;
		try {
			conn = InscribeDataSource.getConnection();
			// Batches with restriction options stored and a status other than 5 or 6 are still
			// waiting for their restriction.
			List<MediaBatch> batches = CcMediaBatchDao.getInstance().getMediaBatches(conn, null,
					" WHERE BATCH_ID IN (SELECT BATCH_ID FROM INSCRIBE_BATCH_RESTRICTION) AND BATCH_STATUS NOT IN (?, ?)",
					STATUS_RESTRICTED, STATUS_RESTRICTION_FAILED);
			for (MediaBatch batch : batches) {
				if (batch.getCollection() != null) {
					// Batches without a collection are skipped. At startup there is no user and no
					// super administrator.
					notifyListeners(batch, null, false);
				}
			}
		} catch (SQLException e) {
			logger.error("Could not notify the batch changes on startup", e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Stores a new batch under a new id, with its elements.
	 */
	public static long createMediaBatch(MediaBatch batch) throws SQLException {
		return createMediaBatch(batch, true);
	}

	/**
	 * Stores a new batch with its elements: under a new id when generateId is true, else under the
	 * batch's own id.
	 */
	public static long createMediaBatch(MediaBatch batch, boolean generateId) throws SQLException {
		// Batch and elements are written in one transaction, so a failing element rolls the batch
		// back too.
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			CcMediaBatchDao.getInstance().insertMediaBatch(conn, batch, generateId);
			saveElements(conn, batch);
			conn.commit();
			// The id is read from the batch after the insert, so insertMediaBatch must set it when
			// it generates one.
			return batch.getBatchId();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	public MediaBatch getMediaBatchById(long batchId, Collection collection) throws SQLException {
		return getMediaBatchById(batchId, collection, false);
	}

	/**
	 * The batch with its source elements, or without elements when lazyLoad is true; null if
	 * there is none.
	 */
	public MediaBatch getMediaBatchById(long batchId, Collection collection, boolean lazyLoad) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			List<MediaBatch> batches = CcMediaBatchDao.getInstance().getMediaBatches(conn, collection,
					" WHERE BATCH_ID = ?", batchId);
			if (batches.isEmpty()) {
				return null;
			}
			MediaBatch batch = batches.get(0);
			// A lazy load skips the element query entirely, leaving the batch's elements as the
			// DAO built them.
			if (!lazyLoad) {
				batch.setBatchElements(CcMediaBatchDao.getInstance().getBatchElements(conn, SOURCE_ELEMENTS, batchId));
			}
			return batch;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * The batch with all its elements, sources and supplements; null if there is none.
	 */
	public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			return CcMediaBatchDao.getInstance().getMediaBatchByBatchId(batchId, collection, conn);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	public MediaBatch getMediaBatchByName(String batchName, Collection collection) throws SQLException {
		// Names need not be unique; ORDER BY BATCH_ID returns the oldest batch of that name.
		return first(collection, " WHERE COLLECTION_ID = ? AND BATCH_NAME = ? ORDER BY BATCH_ID",
				collection.getCollectionIdString(), batchName);
	}

	public MediaBatch getMediaBatchByName(String batchName, int batchType, Collection collection) throws SQLException {
		return first(collection, " WHERE COLLECTION_ID = ? AND BATCH_NAME = ? AND BATCH_TYPE = ? ORDER BY BATCH_ID",
				collection.getCollectionIdString(), batchName, batchType);
	}

	public MediaBatch getMediaBatchByLps(Collection collection, String lpsValue) throws SQLException {
		// Several batches may share an LPS value; the oldest one is returned.
		return first(collection, " WHERE COLLECTION_ID = ? AND LPS = ? ORDER BY BATCH_ID",
				collection.getCollectionIdString(), lpsValue);
	}

	/**
	 * The authority batches of the collection for the given authority name, with their source
	 * elements.
	 */
	public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			// URL_PREFIX holds the authority name for type 2 batches. Every batch is filled on the
			// same connection, with one element query per batch.
			List<MediaBatch> batches = CcMediaBatchDao.getInstance().getMediaBatches(conn, collection,
					" WHERE COLLECTION_ID = ? AND BATCH_TYPE = ? AND URL_PREFIX = ? ORDER BY BATCH_ID",
					collection.getCollectionIdString(), TYPE_AUTHORITY, authorityName);
			for (MediaBatch batch : batches) {
				batch.setBatchElements(CcMediaBatchDao.getInstance().getBatchElements(conn, SOURCE_ELEMENTS,
						batch.getBatchId()));
			}
			return batches;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * The batches of the collection, without their elements, by id.
	 */
	public List<MediaBatch> getMediaBatchesByCollection(Collection collection) throws SQLException {
		return list(collection, " WHERE COLLECTION_ID = ? ORDER BY BATCH_ID", collection.getCollectionIdString());
	}

	public List<MediaBatch> getMediaBatchesByCollection(Collection collection, int batchType) throws SQLException {
		return list(collection, " WHERE COLLECTION_ID = ? AND BATCH_TYPE = ? ORDER BY BATCH_ID",
				collection.getCollectionIdString(), batchType);
	}

	public List<MediaBatch> getMediaBatchesByUser(Collection collection, long userId) throws SQLException {
		return list(collection, " WHERE COLLECTION_ID = ? AND USER_ID = ? ORDER BY BATCH_ID",
				collection.getCollectionIdString(), userId);
	}

	/**
	 * The first element of the batch made from a file of the given name, or null.
	 */
	public MediaBatchElement getMediaBatchElementByFilename(long batchId, String filename, Collection collection)
			throws SQLException {
		// File names may repeat within a batch; the lowest element id wins.
		return firstElement(" WHERE BATCH_ID = ? AND SRC_FILE_NAME = ? ORDER BY BATCH_ELEMENT_ID", batchId, filename);
	}

	/**
	 * The stored source element of the batch for a media, without the media; null if there is
	 * none.
	 */
	public MediaBatchElement getRawMediaBatchElement(long batchId, long mediaId, Collection collection)
			throws SQLException {
		// The CASE ranks the source element first, the row that is its own parent, then by lowest
		// id. A supplement comes back only when the media has no source element in the batch.
		return firstElement(" WHERE BATCH_ID = ? AND MEDIA_ID = ? ORDER BY CASE WHEN PARENT_ELEMENT_ID = BATCH_ELEMENT_ID"
				+ " THEN 0 ELSE 1 END, BATCH_ELEMENT_ID", batchId, mediaId);
	}

	/**
	 * The supplement elements of a source element.
	 */
	public List<MediaBatchElement> getMediaSupplElements(long batchId, long parentElementId, Collection collection)
			throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			// Leaves out the source element itself, which is its own parent.
			return CcMediaBatchDao.getInstance().getBatchElements(conn, " WHERE BATCH_ID = ? AND PARENT_ELEMENT_ID = ?"
					+ " AND BATCH_ELEMENT_ID <> PARENT_ELEMENT_ID ORDER BY BATCH_ELEMENT_ID", batchId, parentElementId);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Saves the batch (name, status, type, URL prefix) and its elements; false when the batch is
	 * not stored.
	 */
	public static boolean updateMediaBatch(MediaBatch batch) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			boolean updated = CcMediaBatchDao.getInstance().updateMediaBatch(conn, batch);
			if (updated) {
				// Elements are saved only when the batch row was updated, so a batch that is not
				// stored gets no elements.
				saveElements(conn, batch);
			}
			conn.commit();
			return updated;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	public boolean updateMediaBatchName(MediaBatch batch) throws SQLException {
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_MEDIA_BATCH SET BATCH_NAME = ? WHERE BATCH_ID = ?",
				batch.getBatchName(), batch.getBatchId()) > 0;
	}

	public static boolean updateMediaBatchStatus(MediaBatch batch) throws SQLException {
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_MEDIA_BATCH SET BATCH_STATUS = ? WHERE BATCH_ID = ?",
				batch.getBatchStatus(), batch.getBatchId()) > 0;
	}

	/**
	 * Saves the elements of the batch: the stored ones are updated, the new ones added.
	 */
	public static void updateBatchElement(MediaBatch batch) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			saveElements(conn, batch);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Saves one element of the batch. An element without an id takes the id (and, without a parent
	 * of its own, the parent) of the batch's element of the same file name, if any. When no element
	 * of the batch is left new, the listeners are told. False without a batch or element.
	 */
	public boolean updateBatchElement(MediaBatch batch, MediaBatchElement element, User user) throws SQLException {
		if (batch == null || element == null) {
			return false;
		}
		// An element with an id of 0 or less that shares a file name with one of the batch's
		// loaded elements takes that element's id, so saving updates that row rather than adding a
		// second one. Only the batch's elements in memory are searched, not the database.
		if (element.getBatchElementId() <= 0) {
			MediaBatchElement stored = batch.getBatchElementByName(element.getSrcFileName());
			if (stored != null) {
				element.setBatchElementId(stored.getBatchElementId());
				if (element.getParentElementId() <= 0) {
					element.setParentElementId(stored.getParentElementId());
				}
			}
		}
		Connection conn = InscribeDataSource.getConnection();
		MediaBatch updated;
		try {
			// Saved with no transaction of its own. The batch is then reread with all its
			// elements, sources and supplements, to see whether its upload is finished.
			CcMediaBatchDao.getInstance().saveBatchElement(conn, batch.getBatchId(), element);
			updated = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(batch.getBatchId(), batch.getCollection(), conn);
		} finally {
			DbUtils.closeQuietly(conn);
		}
		// Listeners run after the connection is closed. The super administrator check runs on the
		// caller's thread.
		if (updated != null && !listeners.isEmpty() && isFinished(updated)) {
			notifyListeners(updated, user, isSuperAdmin());
		}
		return true;
	}

	/**
	 * Deletes the batch with its elements; false when there is no such batch in the collection.
	 */
	public boolean deleteMediaBatch(long batchId, Collection collection) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			QueryRunner run = new QueryRunner();
			// Elements go first. The subquery only matches when the batch belongs to the
			// collection, so an id from another collection deletes nothing.
			run.update(conn, "DELETE FROM INSCRIBE_BATCH_ELEMENT WHERE BATCH_ID IN (SELECT BATCH_ID FROM INSCRIBE_MEDIA_BATCH"
					+ " WHERE BATCH_ID = ? AND COLLECTION_ID = ?)", batchId, collection.getCollectionIdString());
			// The result reflects only the batch row, not the elements.
			boolean deleted = run.update(conn, "DELETE FROM INSCRIBE_MEDIA_BATCH WHERE BATCH_ID = ? AND COLLECTION_ID = ?",
					batchId, collection.getCollectionIdString()) > 0;
			conn.commit();
			return deleted;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	public boolean deleteBatchElement(long batchId, long batchElementId) throws SQLException {
		return InscribeDataSource.runner().update("DELETE FROM INSCRIBE_BATCH_ELEMENT WHERE BATCH_ID = ? AND BATCH_ELEMENT_ID = ?",
				batchId, batchElementId) > 0;
	}

	/**
	 * Deletes a source or supplement element of a media, and the media's stored file made from it:
	 * the supplement file of that name, or for a source element the SOURCE file of that name.
	 */
	public static void deleteSupplBatchElement(long batchId, Media media, MediaBatchElement element,
			LunaCollectionId lunaCollectionId) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			QueryRunner run = new QueryRunner();
			run.update(conn, "DELETE FROM INSCRIBE_BATCH_ELEMENT WHERE BATCH_ID = ? AND BATCH_ELEMENT_ID = ?", batchId,
					element.getBatchElementId());
			// For SUPPL, the supplement file of that name goes. For any other element type, the
			// SOURCE format file of that name goes.
			if (MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString().equals(element.getElementType())) {
				run.update(conn, "DELETE FROM INSCRIBE_MEDIA_RES WHERE MEDIA_ID = ? AND COLLECTION_ID = ? AND IS_SUPPL = TRUE"
						+ " AND RES_FILE_NAME = ?", media.getMediaId(), String.valueOf(lunaCollectionId), element.getSrcFileName());
			} else {
				run.update(conn, "DELETE FROM INSCRIBE_MEDIA_RES WHERE MEDIA_ID = ? AND COLLECTION_ID = ? AND IS_SUPPL = FALSE"
						+ " AND FORMAT = 'SOURCE' AND RES_FILE_NAME = ?", media.getMediaId(), String.valueOf(lunaCollectionId),
						element.getSrcFileName());
			}
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	private static void saveElements(Connection conn, MediaBatch batch) throws SQLException {
		// A null element list saves nothing. Elements are saved on the caller's connection, inside
		// its transaction.
		if (batch.getBatchElements() != null) {
			for (MediaBatchElement mbe : batch.getBatchElements()) {
				CcMediaBatchDao.getInstance().saveBatchElement(conn, batch.getBatchId(), mbe);
			}
		}
	}

	/**
	 * A batch with no elements counts as finished.
	 */
	private static boolean isFinished(MediaBatch batch) {
		for (MediaBatchElement mbe : batch.getBatchElements()) {
			if (mbe.getElementStatus() == ELEMENT_NEW) {
				return false;
			}
		}
		return true;
	}

	private void notifyListeners(MediaBatch batch, User user, boolean isSuperAdmin) {
		// Without a collection, the listeners get an empty list of sort fields.
		List<String> sortFields = batch.getCollection() == null ? new ArrayList<String>() : batch.getCollection().getSortFields();
		for (BatchChangeListener listener : listeners) {
			try {
				listener.onBatchChanged(batch, user, sortFields, isSuperAdmin);
			} catch (RuntimeException e) {
				logger.error("Batch change listener failed for batch " + batch.getBatchId(), e);
			}
		}
	}

	/**
	 * Whether the user of the current request is a super administrator; false outside a request.
	 */
	private static boolean isSuperAdmin() {
		try {
			// Any runtime failure, such as Shiro having no subject available on this thread,
			// counts as not a super administrator.
			return SecurityUtils.getSubject().hasRole(PermissionManager.getRoleSuperAdmin());
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static MediaBatch first(Collection collection, String where, Object... params) throws SQLException {
		List<MediaBatch> batches = list(collection, where, params);
		return batches.isEmpty() ? null : batches.get(0);
	}

	private static List<MediaBatch> list(Collection collection, String where, Object... params) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			return CcMediaBatchDao.getInstance().getMediaBatches(conn, collection, where, params);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	private static MediaBatchElement firstElement(String where, Object... params) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			List<MediaBatchElement> list = CcMediaBatchDao.getInstance().getBatchElements(conn, where, params);
			return list.isEmpty() ? null : list.get(0);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
}
