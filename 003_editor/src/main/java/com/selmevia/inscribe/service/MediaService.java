package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * The editor's media and their stored files. A media (INSCRIBE_MEDIA) has its collection, batch,
 * type, LPS and file name; each stored file (INSCRIBE_MEDIA_RES) one resolution size, format and
 * SPS. Files added to a media that exists already are its supplement files, kept apart from its
 * resolution files.
 */
public class MediaService {

	private static final String MEDIA_COLUMNS = "SELECT MEDIA_ID, COLLECTION_ID, BATCH_ID, MEDIA_TYPE, LPS, FILE_NAME,"
			+ " STATUS, TITLE, DESCRIPTION, COPYRIGHT, COLLECTION_OWNER FROM INSCRIBE_MEDIA";

	private static final String RES_COLUMNS = "SELECT SPS_NUM, RES_FILE_NAME, RESOLUTION_SIZE, FORMAT, WIDTH, HEIGHT,"
			+ " MEDIA_TYPE, SPS_URL FROM INSCRIBE_MEDIA_RES";

	private static final ResultSetHandler<List<Media>> MEDIA_HANDLER = new ResultSetHandler<List<Media>>() {
		public List<Media> handle(ResultSet rs) throws SQLException {
			List<Media> list = new ArrayList<Media>();
			while (rs.next()) {
				// LPS may be NULL in the table; the media then gets no Lps at all rather than an
				// empty one.
				String lps = rs.getString("LPS");
				Media media = new Media(new LunaCollectionId(rs.getString("COLLECTION_ID")), rs.getLong("MEDIA_ID"),
						rs.getInt("MEDIA_TYPE"), lps == null ? null : new Lps(lps), rs.getString("FILE_NAME"));
				// getLong and getShort give 0 for SQL NULL, so a media without a batch or status
				// reads as 0.
				media.setBatchId(rs.getLong("BATCH_ID"));
				media.setStatus(rs.getShort("STATUS"));
				media.setTitle(rs.getString("TITLE"));
				media.setDescription(rs.getString("DESCRIPTION"));
				media.setCopyright(rs.getString("COPYRIGHT"));
				media.setCollectionOwner(rs.getString("COLLECTION_OWNER"));
				list.add(media);
			}
			return list;
		}
	};

	private static final ResultSetHandler<List<ImageResFile>> RES_HANDLER = new ResultSetHandler<List<ImageResFile>>() {
		public List<ImageResFile> handle(ResultSet rs) throws SQLException {
			List<ImageResFile> list = new ArrayList<ImageResFile>();
			while (rs.next()) {
				ImageResFile irf = new ImageResFile(rs.getInt("SPS_NUM"), rs.getString("RES_FILE_NAME"),
						rs.getInt("RESOLUTION_SIZE"), rs.getString("FORMAT"), rs.getInt("WIDTH"), rs.getInt("HEIGHT"));
				irf.setMediaType(rs.getInt("MEDIA_TYPE"));
				irf.setSpsUrl(rs.getString("SPS_URL"));
				list.add(irf);
			}
			return list;
		}
	};

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Stores a media. Without an id (0 or less) it is a new media: it gets an id (set on the
	 * media) and its files are stored as its resolution files. With the id of a stored media, its
	 * files are added to that media as supplement files (a media row is made first if there is
	 * none). The batch is the media's own, or else the batch of the collection with the media's
	 * LPS. Returns the media id.
	 */
	public long createMedia(Media media) throws SQLException {
		// One connection with auto-commit off, so the media row and its files are committed or
		// rolled back together.
		Connection conn = InscribeDataSource.getConnection();
		try {
			conn.setAutoCommit(false);
			QueryRunner run = new QueryRunner();
			// Collection ids are stored and compared in their string form; every query here passes
			// String.valueOf of the id.
			String collectionId = String.valueOf(media.getLunaCollectionId());
			boolean isSuppl = false;
			// A positive id counts as stored only within the same collection. The same id in
			// another collection leads to a new row with that id.
			if (media.getMediaId() > 0) {
				Long count = run.query(conn, "SELECT COUNT(*) FROM INSCRIBE_MEDIA WHERE MEDIA_ID = ? AND COLLECTION_ID = ?",
						new ScalarHandler<Long>(), media.getMediaId(), collectionId);
				isSuppl = count != null && count > 0;
			}
			if (!isSuppl) {
				long batchId = media.getBatchId();
				// The batch is looked up only when none is given and the media has an LPS. Of
				// several matching batches the lowest id wins. If none is found, the given value
				// (0 or less) is stored.
				if (batchId <= 0 && media.getLps() != null) {
					Long found = run.query(conn, "SELECT MIN(BATCH_ID) FROM INSCRIBE_MEDIA_BATCH WHERE COLLECTION_ID = ? AND LPS = ?",
							new ScalarHandler<Long>(), collectionId, media.getLps().getLpsValue());
					if (found != null) {
						batchId = found;
						media.setBatchId(batchId);
					}
				}
				Object[] values = new Object[] { collectionId, batchId, media.getType(),
						media.getLps() == null ? null : media.getLps().getLpsValue(), media.getFileName(), media.getStatus(),
						media.getTitle(), media.getDescription(), media.getCopyright(), media.getCollectionOwner() };
				String columns = "COLLECTION_ID, BATCH_ID, MEDIA_TYPE, LPS, FILE_NAME, STATUS, TITLE, DESCRIPTION, COPYRIGHT,"
						+ " COLLECTION_OWNER";
				// A positive id that was not found is inserted as given. For example, media 42
				// missing from its collection gets a row with MEDIA_ID 42, and its files become
				// resolution files. Otherwise the table assigns the id.
				if (media.getMediaId() > 0) {
					Object[] withId = new Object[values.length + 1];
					withId[0] = media.getMediaId();
					System.arraycopy(values, 0, withId, 1, values.length);
					run.update(conn, "INSERT INTO INSCRIBE_MEDIA (MEDIA_ID, " + columns + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							withId);
				} else {
					Long id = run.insert(conn, "INSERT INTO INSCRIBE_MEDIA (" + columns + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new ScalarHandler<Long>(), values);
					media.setMediaId(id);
				}
			}
			// isSuppl is false both for new media and for rows just made, so their files are
			// stored as resolution files.
			insertFiles(run, conn, media.getMediaId(), collectionId, media.getImageFiles(), isSuppl);
			conn.commit();
			return media.getMediaId();
		} catch (SQLException e) {
			// This undoes the media row and any files inserted so far, then rethrows the error.
			conn.rollback();
			throw e;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * The media with its resolution files, or null.
	 */
	public Media getMediaById(LunaCollectionId lunaCollectionId, long mediaId) throws SQLException {
		List<Media> list = queryMedia(MEDIA_COLUMNS + " WHERE COLLECTION_ID = ? AND MEDIA_ID = ?",
				String.valueOf(lunaCollectionId), mediaId);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Media> getMediaByCollection(LunaCollectionId lunaCollectionId) throws SQLException {
		return queryMedia(MEDIA_COLUMNS + " WHERE COLLECTION_ID = ? ORDER BY MEDIA_ID", String.valueOf(lunaCollectionId));
	}

	public List<Media> getMediaByBatch(LunaCollectionId lunaCollectionId, long batchId) throws SQLException {
		return queryMedia(MEDIA_COLUMNS + " WHERE COLLECTION_ID = ? AND BATCH_ID = ? ORDER BY MEDIA_ID",
				String.valueOf(lunaCollectionId), batchId);
	}

	/**
	 * The resolution files of a media, by size.
	 */
	public List<ImageResFile> getMediaResolutions(LunaCollectionId lunaCollectionId, long mediaId) throws SQLException {
		return files(String.valueOf(lunaCollectionId), mediaId, false);
	}

	/**
	 * The supplement files of a media, in the order they were added.
	 */
	public List<ImageResFile> getSupplFiles(LunaCollectionId lunaCollectionId, long mediaId) throws SQLException {
		return files(String.valueOf(lunaCollectionId), mediaId, true);
	}

	/**
	 * Adds the media's files as its resolution files.
	 */
	public boolean addMediaResolutions(Media media) throws SQLException {
		Connection conn = InscribeDataSource.getConnection();
		try {
			// Auto-commit is left as the connection has it, and no commit or rollback is made
			// here.
			insertFiles(new QueryRunner(), conn, media.getMediaId(), String.valueOf(media.getLunaCollectionId()),
					media.getImageFiles(), false);
			// This returns true whenever no exception is thrown.
			return true;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Removes all resolution files of a media (its supplement files stay).
	 */
	public void deleteMediaResolutions(long mediaId, LunaCollectionId lunaCollectionId) throws SQLException {
		// Only rows with IS_SUPPL false go, so supplement files stay.
		InscribeDataSource.runner().update("DELETE FROM INSCRIBE_MEDIA_RES WHERE MEDIA_ID = ? AND COLLECTION_ID = ? AND IS_SUPPL = FALSE",
				mediaId, String.valueOf(lunaCollectionId));
	}

	/**
	 * Removes one stored file of a media: the one of the file's name, size and format.
	 */
	public static void deleteMediaResolution(long mediaId, ImageResFile imageRes, LunaCollectionId lunaCollectionId)
			throws SQLException {
		// Every row of that media with the same file name, size and format goes. SPS number, width
		// and height are not compared.
		InscribeDataSource.runner().update("DELETE FROM INSCRIBE_MEDIA_RES WHERE MEDIA_ID = ? AND COLLECTION_ID = ?"
				+ " AND RES_FILE_NAME = ? AND RESOLUTION_SIZE = ? AND FORMAT = ?", mediaId, String.valueOf(lunaCollectionId),
				imageRes.getResFileName(), imageRes.getResolutionSize(), imageRes.getFormat());
	}

	/**
	 * Copies the supplement files of one media to another.
	 */
	public void copySupplFiles(Media srcMedia, Media destMedia) throws SQLException {
		// The source files are read before the target connection is taken. Source and target may
		// be in different collections.
		List<ImageResFile> suppl = getSupplFiles(srcMedia.getLunaCollectionId(), srcMedia.getMediaId());
		Connection conn = InscribeDataSource.getConnection();
		try {
			insertFiles(new QueryRunner(), conn, destMedia.getMediaId(), String.valueOf(destMedia.getLunaCollectionId()),
					suppl, true);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Deletes a media with all its files.
	 */
	public void deleteMediaById(long mediaId, LunaCollectionId lunaCollectionId) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		String cid = String.valueOf(lunaCollectionId);
		// The files go first, so none stays behind for a removed media. These are two separate
		// statements, not one transaction.
		run.update("DELETE FROM INSCRIBE_MEDIA_RES WHERE MEDIA_ID = ? AND COLLECTION_ID = ?", mediaId, cid);
		run.update("DELETE FROM INSCRIBE_MEDIA WHERE MEDIA_ID = ? AND COLLECTION_ID = ?", mediaId, cid);
	}

	/**
	 * Deletes all media of a collection with their files.
	 */
	public void deleteCollectionMedia(LunaCollectionId lunaCollectionId) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		String cid = String.valueOf(lunaCollectionId);
		run.update("DELETE FROM INSCRIBE_MEDIA_RES WHERE COLLECTION_ID = ?", cid);
		run.update("DELETE FROM INSCRIBE_MEDIA WHERE COLLECTION_ID = ?", cid);
	}

	private static List<Media> queryMedia(String sql, Object... params) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		List<Media> list = run.query(sql, MEDIA_HANDLER, params);
		for (Media media : list) {
			// This runs one more query per media to load its resolution files.
			media.setImageFiles(files(media.getLunaCollectionId().toString(), media.getMediaId(), false));
		}
		return list;
	}

	private static List<ImageResFile> files(String collectionId, long mediaId, boolean suppl) throws SQLException {
		// Resolution files are ordered by size and then RES_ID; supplement files by RES_ID alone.
		return InscribeDataSource.runner().query(RES_COLUMNS + " WHERE COLLECTION_ID = ? AND MEDIA_ID = ? AND IS_SUPPL = ?"
				+ " ORDER BY " + (suppl ? "RES_ID" : "RESOLUTION_SIZE, RES_ID"), RES_HANDLER, collectionId, mediaId, suppl);
	}

	private static void insertFiles(QueryRunner run, Connection conn, long mediaId, String collectionId,
			List<ImageResFile> files, boolean suppl) throws SQLException {
		// A null list stores nothing, and so does an empty one.
		if (files == null) {
			return;
		}
		for (ImageResFile irf : files) {
			// Media and collection come from the arguments, not from the file, so a copied file
			// joins the target media.
			run.update(conn, "INSERT INTO INSCRIBE_MEDIA_RES (MEDIA_ID, COLLECTION_ID, IS_SUPPL, SPS_NUM, RES_FILE_NAME,"
					+ " RESOLUTION_SIZE, FORMAT, WIDTH, HEIGHT, MEDIA_TYPE, SPS_URL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					mediaId, collectionId, suppl, irf.getSpsNum(), irf.getResFileName(), irf.getResolutionSize(),
					irf.getFormat(), irf.getWidth(), irf.getHeight(), irf.getMediaType(), irf.getSpsUrl());
		}
	}
}
