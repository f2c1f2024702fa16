package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The publish log (table INSCRIBE_PUBLISH_LOG): one entry per record or media id of each publishing
 * task, with the task's id, collection, user and action, and once handled its status and time. The
 * front end reads the entries back as the change activity of collections: each entry as a
 * PublishEntity of its one id, whose id is the entry's. Failures are logged; the methods answer
 * false, 0 or an empty list then.
 */
public class PublishLogService {

	private static final Logger logger = Logger.getLogger(PublishLogService.class);

	private static final String COLUMNS = "SELECT ID, ITEM_ID, COLLECTION_ID, USER_ID, ACTION, STATUS, LOG_TIME"
			+ " FROM INSCRIBE_PUBLISH_LOG";

	private static final ResultSetHandler<List<PublishEntity>> HANDLER = new ResultSetHandler<List<PublishEntity>>() {
		public List<PublishEntity> handle(ResultSet rs) throws SQLException {
			// Made per call because SimpleDateFormat keeps state and this handler is shared. Times
			// are written in UTC with a literal Z.
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			List<PublishEntity> list = new ArrayList<PublishEntity>();
			while (rs.next()) {
				PublishEntity entity = new PublishEntity();
				entity.setId(rs.getLong("ID"));
				// This is a list that can be changed, holding the entry's single id.
				entity.setIds(new ArrayList<String>(Collections.singletonList(rs.getString("ITEM_ID"))));
				entity.setCollectionId(rs.getString("COLLECTION_ID"));
				entity.setUserId(rs.getLong("USER_ID"));
				// The stored ACTION must exactly match an actionType name. STATUS is NULL until
				// the entry is handled.
				entity.setAction(PublishEntity.actionType.valueOf(rs.getString("ACTION")));
				String status = rs.getString("STATUS");
				entity.setStatus(status == null ? null : PublishEntity.statusType.valueOf(status));
				Timestamp time = rs.getTimestamp("LOG_TIME");
				entity.setTimestamp(time == null ? null : iso.format(time));
				list.add(entity);
			}
			return list;
		}
	};

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Logs a task: one entry per id, not yet handled. The task gets the id of its first entry.
	 */
	public boolean addPublishLog(PublishEntity entity) {
		Connection conn = null;
		try {
			conn = InscribeDataSource.getConnection();
			conn.setAutoCommit(false);
			QueryRunner run = new QueryRunner();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// taskId is 0 until the first entry is inserted. That entry is inserted with TASK_ID 0
			// and then set to its own id, and later entries take that id directly. For example,
			// entries 17, 18 and 19 all get TASK_ID 17.
			long taskId = 0;
			// An empty id list inserts nothing, leaves the task id at 0 and still returns true.
			for (String id : entity.getIds()) {
				Long entryId = run.insert(conn, "INSERT INTO INSCRIBE_PUBLISH_LOG (TASK_ID, ITEM_ID, COLLECTION_ID, USER_ID,"
						+ " ACTION, LOG_TIME) VALUES (?, ?, ?, ?, ?, ?)", new ScalarHandler<Long>(), taskId, id,
						entity.getCollectionId(), entity.getUserId(), String.valueOf(entity.getAction()), now);
				if (taskId == 0) {
					taskId = entryId;
					run.update(conn, "UPDATE INSCRIBE_PUBLISH_LOG SET TASK_ID = ? WHERE ID = ?", taskId, entryId);
				}
			}
			// One commit for all entries, so a failure keeps none of them.
			conn.commit();
			// The entity's id is set only after the commit; on failure it is left unchanged.
			entity.setId(taskId);
			return true;
		} catch (SQLException e) {
			logger.error("Could not log the publishing of " + entity.getIds(), e);
			rollback(conn);
			return false;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Sets the task's status and time on its entries of the task's ids.
	 */
	public boolean updatePublishLog(PublishEntity entity) {
		Connection conn = null;
		try {
			conn = InscribeDataSource.getConnection();
			conn.setAutoCommit(false);
			QueryRunner run = new QueryRunner();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int n = 0;
			for (String id : entity.getIds()) {
				// entity.getId() must be the task id set by addPublishLog. n adds up the rows
				// changed across all ids, and any change at all gives true.
				n += run.update(conn, "UPDATE INSCRIBE_PUBLISH_LOG SET STATUS = ?, LOG_TIME = ? WHERE TASK_ID = ? AND ITEM_ID = ?",
						entity.getStatus() == null ? null : entity.getStatus().toString(), now, entity.getId(), id);
			}
			conn.commit();
			return n > 0;
		} catch (SQLException e) {
			logger.error("Could not update the publish log of task " + entity.getId(), e);
			rollback(conn);
			return false;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Deletes all entries of a collection.
	 */
	public boolean deleteAllEntities(LunaCollectionId lunaCollectionId) {
		try {
			// This also answers false when the collection had no entries.
			return InscribeDataSource.runner().update("DELETE FROM INSCRIBE_PUBLISH_LOG WHERE COLLECTION_ID = ?",
					String.valueOf(lunaCollectionId)) > 0;
		} catch (SQLException e) {
			logger.error("Could not delete the publish log of " + lunaCollectionId, e);
			return false;
		}
	}

	/**
	 * The number of entries of the collections (all collections for none) with the status (any
	 * for a blank one).
	 */
	public int getPublishLogCount(List<String> collectionIds, String status) {
		List<Object> params = new ArrayList<Object>();
		String where = where(collectionIds, status, params);
		try {
			Long count = InscribeDataSource.runner().query("SELECT COUNT(*) FROM INSCRIBE_PUBLISH_LOG" + where,
					new ScalarHandler<Long>(), params.toArray());
			return count == null ? 0 : count.intValue();
		} catch (SQLException e) {
			logger.error("Could not count the publish log", e);
			return 0;
		}
	}

	/**
	 * A page of entries, oldest first; pages are numbered from 0.
	 */
	public List<PublishEntity> getPublishLogs(List<String> collectionIds, String status, int pageNo, int pageSize) {
		List<Object> params = new ArrayList<Object>();
		String where = where(collectionIds, status, params);
		// The offset is page times size; for example, page 2 with size 25 skips 50 rows. A
		// negative page counts as 0. The offset and size come after the filter parameters, in
		// placeholder order.
		params.add(Math.max(pageNo, 0) * pageSize);
		params.add(pageSize);
		return query(COLUMNS + where + " ORDER BY ID OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", params);
	}

	/**
	 * Up to pageSize entries older than the given entry, newest first.
	 */
	public List<PublishEntity> getPublishLogsBeforeLastId(List<String> collectionIds, String status, long lastId,
			int pageSize) {
		List<Object> params = new ArrayList<Object>();
		String where = where(collectionIds, status, params);
		where += (where.isEmpty() ? " WHERE" : " AND") + " ID < ?";
		params.add(lastId);
		params.add(pageSize);
		return query(COLUMNS + where + " ORDER BY ID DESC FETCH FIRST ? ROWS ONLY", params);
	}

	private static String where(List<String> collectionIds, String status, List<Object> params) {
		List<String> conditions = new ArrayList<String>();
		if (collectionIds != null && !collectionIds.isEmpty()) {
			// One placeholder per id; for example, three ids give "COLLECTION_ID IN (?, ?, ?)".
			// The ids are added to params in the same order.
			conditions.add("COLLECTION_ID IN (" + StringUtils.repeat("?", ", ", collectionIds.size()) + ")");
			params.addAll(collectionIds);
		}
		if (StringUtils.isNotBlank(status)) {
			conditions.add("STATUS = ?");
			// Trimmed and upper-cased to match stored statusType names; for example, " done "
			// becomes "DONE".
			params.add(status.trim().toUpperCase());
		}
		return conditions.isEmpty() ? "" : " WHERE " + StringUtils.join(conditions, " AND ");
	}

	private static List<PublishEntity> query(String sql, List<Object> params) {
		try {
			return InscribeDataSource.runner().query(sql, HANDLER, params.toArray());
		} catch (SQLException e) {
			logger.error("Could not read the publish log", e);
			return new ArrayList<PublishEntity>();
		}
	}

	/**
	 * conn is null when getConnection failed. A failed rollback is only logged, so the first error
	 * stays the one reported.
	 */
	private static void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException e) {
				logger.warn("Rollback failed", e);
			}
		}
	}
}
