/*
 * Reads and writes media batches and their elements with commons-dbutils on a connection the
 * caller passes in, so several calls can share one connection and its transaction.
 * getMediaBatchByBatchId combines the two query methods, which append a caller's WHERE clause to
 * fixed column lists and map each row by hand. insertMediaBatch and saveBatchElement write rows
 * and put the generated ids back on the objects. saveBatchElement tries an update first and
 * inserts only when no row was changed. The DataSource behind getConnection is the one shared
 * through InscribeDataSource.
 */
package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.talrabex.insight.server.SimpleDate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

/**
 * SQL of the media batches (INSCRIBE_MEDIA_BATCH) and their elements (INSCRIBE_BATCH_ELEMENT), on a
 * connection the caller holds. A source element is its own parent; a supplement points to its
 * source element.
 */
public class CcMediaBatchDao {

	private static final Logger logger = Logger.getLogger(CcMediaBatchDao.class);

	/**
	 * The one shared instance returned by getInstance; it holds no per-caller state, only the
	 * runner below.
	 */
	private static final CcMediaBatchDao INSTANCE = new CcMediaBatchDao();

	/**
	 * Callers append a clause that starts with a space, such as " WHERE BATCH_ID = ?", so the
	 * column list and the clause join into one statement.
	 */
	private static final String BATCH_COLUMNS = "SELECT BATCH_ID, COLLECTION_ID, USER_ID, BATCH_NAME, BATCH_STATUS,"
			+ " BATCH_TYPE, URL_PREFIX, LPS FROM INSCRIBE_MEDIA_BATCH";

	private static final String ELEMENT_COLUMNS = "SELECT BATCH_ELEMENT_ID, ELEMENT_STATUS, SRC_FILE_PATH, SRC_FILE_NAME,"
			+ " PARENT_ELEMENT_ID, MEDIA_ID, PROCESSED_TIME, ELEMENT_TYPE, CRC32C, GC_UPLOAD_TIME, GC_LAST_CHECK_TIME,"
			+ " GC_STATUS FROM INSCRIBE_BATCH_ELEMENT";

	/**
	 * Built without a DataSource, so every call must pass its connection; the runner neither opens
	 * nor closes it, and callers release it through closeConnection.
	 */
	private final QueryRunner run = new QueryRunner();

	public static CcMediaBatchDao getInstance() {
		return INSTANCE;
	}

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	public Connection getConnection() throws SQLException {
		return InscribeDataSource.getConnection();
	}

	/**
	 * DbUtils.closeQuietly ignores a null connection and swallows any SQLException from closing.
	 */
	public void closeConnection(Connection conn) {
		DbUtils.closeQuietly(conn);
	}

	/**
	 * The batch with all its elements, or null. Its collection is the given one, or the batch's
	 * own when it belongs to another collection.
	 */
	public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection, Connection conn) throws SQLException {
		// Only the first batch found is used; the elements are read in a second query on the same
		// connection.
		List<MediaBatch> batches = getMediaBatches(conn, collection, " WHERE BATCH_ID = ?", batchId);
		if (batches.isEmpty()) {
			return null;
		}
		MediaBatch batch = batches.get(0);
		// Elements come back in BATCH_ELEMENT_ID order.
		batch.setBatchElements(getBatchElements(conn, " WHERE BATCH_ID = ? ORDER BY BATCH_ELEMENT_ID", batchId));
		return batch;
	}

	/**
	 * Batches (without their elements) selected by a WHERE clause.
	 */
	public List<MediaBatch> getMediaBatches(Connection conn, final Collection collection, String where,
			Object... params) throws SQLException {
		return run.query(conn, BATCH_COLUMNS + where, new ResultSetHandler<List<MediaBatch>>() {
			public List<MediaBatch> handle(ResultSet rs) throws SQLException {
				List<MediaBatch> list = new ArrayList<MediaBatch>();
				while (rs.next()) {
					String collectionId = rs.getString("COLLECTION_ID");
					Collection owner = collection;
					// The given collection is reused for rows of its own id, sparing a look-up per
					// row; any other row gets its collection from CollectionService.
					if (owner == null || !collectionId.equals(owner.getCollectionIdString())) {
						owner = CollectionService.getCollectionByLunaCollectionId(collectionId);
					}
					String lps = rs.getString("LPS");
					// A NULL USER_ID reads as 0 through getLong, and a NULL LPS stays null rather
					// than becoming an Lps.
					MediaBatch batch = new MediaBatch(owner, rs.getLong("USER_ID"), rs.getString("BATCH_NAME"),
							rs.getInt("BATCH_STATUS"), lps == null ? null : new Lps(lps), null);
					batch.setBatchId(rs.getLong("BATCH_ID"));
					batch.setBatchType(rs.getInt("BATCH_TYPE"));
					batch.setUrlPrefix(rs.getString("URL_PREFIX"));
					list.add(batch);
				}
				return list;
			}
		}, params);
	}

	/**
	 * Elements selected by a WHERE clause, without their media.
	 */
	public List<MediaBatchElement> getBatchElements(Connection conn, String where, Object... params) throws SQLException {
		return run.query(conn, ELEMENT_COLUMNS + where, new ResultSetHandler<List<MediaBatchElement>>() {
			public List<MediaBatchElement> handle(ResultSet rs) throws SQLException {
				List<MediaBatchElement> list = new ArrayList<MediaBatchElement>();
				while (rs.next()) {
					SimpleDate processed = null;
					// A NULL PROCESSED_TIME leaves the processed time null; otherwise its
					// milliseconds are copied into a SimpleDate.
					Timestamp ts = rs.getTimestamp("PROCESSED_TIME");
					if (ts != null) {
						processed = new SimpleDate();
						processed.setTimeInMillis(ts.getTime());
					}
					// getInt and getLong return 0 for SQL NULL, so an element without a parent or
					// media shows 0 here, which saveBatchElement treats as having no parent.
					MediaBatchElement mbe = new MediaBatchElement(rs.getLong("BATCH_ELEMENT_ID"), rs.getInt("ELEMENT_STATUS"),
							rs.getString("SRC_FILE_PATH"), rs.getString("SRC_FILE_NAME"), rs.getInt("PARENT_ELEMENT_ID"),
							rs.getLong("MEDIA_ID"), null, processed, rs.getString("ELEMENT_TYPE"));
					mbe.setCrc32c(rs.getString("CRC32C"));
					mbe.setGoogleCloudUploadTime(rs.getTimestamp("GC_UPLOAD_TIME"));
					mbe.setGoogleCloudLastCheckTime(rs.getTimestamp("GC_LAST_CHECK_TIME"));
					mbe.setGoogleCloudStatus(rs.getInt("GC_STATUS"));
					list.add(mbe);
				}
				return list;
			}
		}, params);
	}

	/**
	 * Inserts a batch: under its own id when generateId is false, else under a new id set on the
	 * batch. Its LPS is stored as the batch gives it once it has its id.
	 */
	public void insertMediaBatch(Connection conn, MediaBatch batch, boolean generateId) throws SQLException {
		// A batch without a collection is stored with a NULL COLLECTION_ID.
		String collectionId = batch.getCollection() == null ? null : batch.getCollection().getCollectionIdString();
		if (generateId) {
			// ScalarHandler reads the first column of the generated keys, which becomes the
			// batch's id.
			Long id = run.insert(conn, "INSERT INTO INSCRIBE_MEDIA_BATCH (COLLECTION_ID, USER_ID, BATCH_NAME, BATCH_STATUS,"
					+ " BATCH_TYPE, URL_PREFIX, CREATED) VALUES (?, ?, ?, ?, ?, ?, ?)", new ScalarHandler<Long>(), collectionId,
					batch.getUserId(), batch.getBatchName(), batch.getBatchStatus(), batch.getBatchType(),
					batch.getUrlPrefix(), new Timestamp(System.currentTimeMillis()));
			batch.setBatchId(id);
		} else {
			run.update(conn, "INSERT INTO INSCRIBE_MEDIA_BATCH (BATCH_ID, COLLECTION_ID, USER_ID, BATCH_NAME, BATCH_STATUS,"
					+ " BATCH_TYPE, URL_PREFIX, CREATED) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", batch.getBatchId(), collectionId,
					batch.getUserId(), batch.getBatchName(), batch.getBatchStatus(), batch.getBatchType(),
					batch.getUrlPrefix(), new Timestamp(System.currentTimeMillis()));
		}
		// Runs in both branches; a null LPS writes NULL into the column.
		Lps lps = batch.getLps();
		run.update(conn, "UPDATE INSCRIBE_MEDIA_BATCH SET LPS = ? WHERE BATCH_ID = ?", lps == null ? null : lps.getLpsValue(),
				batch.getBatchId());
	}

	/**
	 * Updates the stored batch's name, status, type and URL prefix; false when there is none.
	 */
	public boolean updateMediaBatch(Connection conn, MediaBatch batch) throws SQLException {
		// The update count tells whether a row with that BATCH_ID existed.
		return run.update(conn, "UPDATE INSCRIBE_MEDIA_BATCH SET BATCH_NAME = ?, BATCH_STATUS = ?, BATCH_TYPE = ?,"
				+ " URL_PREFIX = ? WHERE BATCH_ID = ?", batch.getBatchName(), batch.getBatchStatus(), batch.getBatchType(),
				batch.getUrlPrefix(), batch.getBatchId()) > 0;
	}

	/**
	 * Saves an element of a batch: updates the stored one of its id, or else inserts it and sets
	 * its new id. A new element without a parent (a source file) becomes its own parent.
	 */
	public void saveBatchElement(Connection conn, long batchId, MediaBatchElement mbe) throws SQLException {
		Timestamp processed = mbe.getProcessedTime() == null ? null : new Timestamp(mbe.getProcessedTime().getAsLong());
		// Thirteen values in the UPDATE's order: eleven SET values, then the element id and the
		// batch id for its WHERE.
		Object[] values = new Object[] { mbe.getElementStatus(), mbe.getSrcFilePath(), mbe.getSrcFileName(),
				mbe.getParentElementId(), mbe.getMediaId(), processed, mbe.getElementType(), mbe.getCrc32c(),
				timestamp(mbe.getGoogleCloudUploadTime()), timestamp(mbe.getGoogleCloudLastCheckTime()),
				mbe.getGoogleCloudStatus(), mbe.getBatchElementId(), batchId };
		// The update is tried only for a positive id; when it matches no row, for example an id
		// stored under another batch, the element falls through to the insert and gets a new id.
		if (mbe.getBatchElementId() > 0 && run.update(conn, "UPDATE INSCRIBE_BATCH_ELEMENT SET ELEMENT_STATUS = ?,"
				+ " SRC_FILE_PATH = ?, SRC_FILE_NAME = ?, PARENT_ELEMENT_ID = ?, MEDIA_ID = ?, PROCESSED_TIME = ?,"
				+ " ELEMENT_TYPE = ?, CRC32C = ?, GC_UPLOAD_TIME = ?, GC_LAST_CHECK_TIME = ?, GC_STATUS = ?"
				+ " WHERE BATCH_ELEMENT_ID = ? AND BATCH_ID = ?", values) > 0) {
			return;
		}
		// The insert takes twelve values: the batch id first, then the first eleven update values;
		// the two WHERE values at the end are dropped.
		Object[] insertValues = new Object[values.length - 1];
		insertValues[0] = batchId;
		// For example, values[0..10] go to insertValues[1..11], and values[11] and values[12] are
		// not copied.
		System.arraycopy(values, 0, insertValues, 1, values.length - 2);
		Long id = run.insert(conn, "INSERT INTO INSCRIBE_BATCH_ELEMENT (BATCH_ID, ELEMENT_STATUS, SRC_FILE_PATH,"
				+ " SRC_FILE_NAME, PARENT_ELEMENT_ID, MEDIA_ID, PROCESSED_TIME, ELEMENT_TYPE, CRC32C, GC_UPLOAD_TIME,"
				+ " GC_LAST_CHECK_TIME, GC_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new ScalarHandler<Long>(),
				insertValues);
		mbe.setBatchElementId(id);
		// Supplements are never made their own parent, even without a parent id. A new source
		// element inserted as id 57 gets parent 57, both in memory and in its row.
		if (mbe.getParentElementId() <= 0
				&& !MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString().equals(mbe.getElementType())) {
			// The parent id is held as an int, so the long key is narrowed here.
			mbe.setParentElementId((int) id.longValue());
			run.update(conn, "UPDATE INSCRIBE_BATCH_ELEMENT SET PARENT_ELEMENT_ID = ? WHERE BATCH_ELEMENT_ID = ?", id, id);
		}
		logger.debug("Added element " + id + " (" + mbe.getSrcFileName() + ") to batch " + batchId);
	}

	/**
	 * Converts the Date to a Timestamp through its milliseconds and passes null on as null.
	 */
	private static Timestamp timestamp(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}
}
