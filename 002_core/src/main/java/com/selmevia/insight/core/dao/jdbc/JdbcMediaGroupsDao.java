package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The media groups users make: the groups in the MEDIAGROUP table and the ids of their media, in
 * the group's order, in MEDIAGROUPMEDIA.
 */
public class JdbcMediaGroupsDao extends JdbcBaseDao implements MediaGroupsDao {

	protected static final String MEMBER_TABLE = "MEDIAGROUPMEDIA";

	/** How many group ids one member query names at most. */
	private static final int MEMBER_QUERY_CHUNK = 500;

	public JdbcMediaGroupsDao() {
		super();
	}

	protected String getTableName() {
		return getMetadataBean(MediaGroup.class).getTableName();
	}

	/**
	 * @return the group with its media, or null.
	 */
	@Override
	public MediaGroup getMediaGroup(int groupId) throws DataAccessException {
		try {
			MediaGroup group = constructObject("SELECT * FROM " + getTableName() + " WHERE id = ?",
					new BeanHandler<MediaGroup>(MediaGroup.class), Integer.valueOf(groupId));
			if (group != null) {
				// loadMediaIds works on lists, so the single group is wrapped in one.
				loadMediaIds(Collections.singletonList(group));
			}
			return group;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve media group: " + groupId, e);
		}
	}

	/**
	 * @return a sample of the groups: the sampleSize most recently made ones, in storage order
	 *         (callers pick the publicly viewable ones).
	 */
	@Override
	public List<MediaGroup> getMediaGroups(int sampleSize) throws DataAccessException {
		// DESC with LIMIT picks the newest rows, and a negative size is clamped to LIMIT 0 (no
		// groups). With ids 1 to 10 and a size of 3 the query yields 10, 9, 8, and the reverse
		// turns that into 8, 9, 10.
		List<MediaGroup> groups = queryGroups("SELECT * FROM " + getTableName() + " ORDER BY id DESC LIMIT ?",
				Integer.valueOf(Math.max(sampleSize, 0)));
		Collections.reverse(groups);
		return groups;
	}

	/**
	 * @return the groups the user owns (none for no user), in the order they were made.
	 */
	@Override
	public List<MediaGroup> getMediaGroups(User user) throws DataAccessException {
		if (user == null) {
			return new ArrayList<MediaGroup>();
		}
		return queryGroups("SELECT * FROM " + getTableName() + " WHERE userId = ? ORDER BY id", Integer.valueOf(user.getId()));
	}

	/**
	 * @return the groups of the criteria's users (when it names any) whose name or description
	 *         holds the search text, without the password protected ones unless the criteria
	 *         include locked groups, and only the publicly viewable ones unless asked otherwise;
	 *         ordered by name.
	 */
	@Override
	public List<MediaGroup> getMediaGroups(SearchCriteria searchCriteria, boolean includeNonPublicGroups) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		// The search fills params with its own values first. Clauses added here must add their
		// values after those. When no query is started, the result is empty and nothing is
		// queried.
		StringBuilder query = startOwnedItemSearch(getTableName(), searchCriteria, params);
		if (query == null) {
			return new ArrayList<MediaGroup>();
		}

		if (!includeNonPublicGroups) {
			query.append(" AND publiclyViewable = TRUE");
		}

		// id breaks ties between groups of the same name, so the order is the same on every call.
		query.append(" ORDER BY displayName, id");
		return queryGroups(query.toString(), params.toArray());
	}

	/**
	 * @return every group, in the order they were made.
	 */
	@Override
	public List<MediaGroup> getAllMediaGroups() throws DataAccessException {
		return queryGroups("SELECT * FROM " + getTableName() + " ORDER BY id");
	}

	/**
	 * @return how many groups others may view.
	 */
	@Override
	public int getTotalMediaGroup() throws DataAccessException {
		try {
			Number count = constructObject("SELECT COUNT(*) FROM " + getTableName() + " WHERE publiclyViewable = TRUE",
					new ScalarHandler<Number>(1));
			// ScalarHandler gives null when no row comes back, which counts as zero.
			return count == null ? 0 : count.intValue();
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to count the media groups", e);
		}
	}

	/**
	 * Stores the group and replaces its stored media with the group's media, in their order; a new
	 * group (id of zero or less) gets its id.
	 */
	@Override
	public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
		Connection conn = null;
		try {
			// The group is saved first, so a new group already has its id when the member rows
			// below use it.
			saveObject(mediaGroup);

			conn = dataSource.getConnection();
			// The delete and the inserts share one transaction on this connection. If either
			// fails, the rollback keeps the previous member list.
			conn.setAutoCommit(false);
			QueryRunner runner = new QueryRunner();
			runner.update(conn, "DELETE FROM " + MEMBER_TABLE + " WHERE mediaGroupId = ?", Integer.valueOf(mediaGroup.getId()));
			List<String> mediaIds = mediaGroup.getMediaIds();
			if (mediaIds != null && !mediaIds.isEmpty()) {
				Object[][] rows = new Object[mediaIds.size()][];
				for (int i = 0; i < mediaIds.size(); i++) {
					// displayOrder is the list index. loadMediaIds sorts on it, so the media come
					// back in this same order.
					rows[i] = new Object[] { Integer.valueOf(mediaGroup.getId()), mediaIds.get(i), Integer.valueOf(i) };
				}
				runner.batch(conn, "INSERT INTO " + MEMBER_TABLE + " (mediaGroupId, mediaId, displayOrder) VALUES (?, ?, ?)", rows);
			}
			conn.commit();
		} catch (SQLException e) {
			DbUtils.rollbackAndCloseQuietly(conn);
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save media group: " + mediaGroup, e);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Removes the group and its list of media.
	 */
	@Override
	public void deleteMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
		try {
			// Member rows go first, so no member rows are left naming a group that is already
			// removed.
			getQueryRunner().update("DELETE FROM " + MEMBER_TABLE + " WHERE mediaGroupId = ?", Integer.valueOf(mediaGroup.getId()));
			deleteObject(mediaGroup);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete media group: " + mediaGroup, e);
		}
	}

	/**
	 * Takes a media out of every group that holds it (when the media itself is removed).
	 */
	@Override
	public void deleteMediaGroupsMedia(String mediaId) throws DataAccessException {
		try {
			getQueryRunner().update("DELETE FROM " + MEMBER_TABLE + " WHERE mediaId = ?", mediaId);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to remove media " + mediaId + " from the media groups", e);
		}
	}

	/**
	 * Runs a group query and fills in the media of every group it returns.
	 */
	private List<MediaGroup> queryGroups(String query, Object... params) throws DataAccessException {
		try {
			List<MediaGroup> groups = constructObject(query, new BeanListHandler<MediaGroup>(MediaGroup.class), params);
			loadMediaIds(groups);
			return groups;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve media groups", e);
		}
	}

	/**
	 * Fills in the media of the groups, in each group's order.
	 */
	private void loadMediaIds(List<MediaGroup> groups) throws SQLException {
		// Keyed by id, so an id listed twice is queried once, and only the last group object with
		// that id gets its media.
		final Map<Integer, MediaGroup> byId = new HashMap<Integer, MediaGroup>();
		for (MediaGroup group : groups) {
			byId.put(Integer.valueOf(group.getId()), group);
		}
		List<Integer> ids = new ArrayList<Integer>(byId.keySet());
		// The ids are queried in chunks of MEMBER_QUERY_CHUNK to keep each IN list bounded. 1,200
		// groups take three queries (500, 500, 200). An empty list runs none.
		for (int start = 0; start < ids.size(); start += MEMBER_QUERY_CHUNK) {
			List<Integer> chunk = ids.subList(start, Math.min(ids.size(), start + MEMBER_QUERY_CHUNK));
			StringBuilder query = new StringBuilder("SELECT mediaGroupId, mediaId FROM " + MEMBER_TABLE + " WHERE mediaGroupId IN (");
			for (int i = 0; i < chunk.size(); i++) {
				query.append(i == 0 ? "?" : ", ?");
			}
			query.append(") ORDER BY mediaGroupId, displayOrder");
			constructObject(query, new ResultSetHandler<Void>() {
				@Override
				public Void handle(ResultSet rs) throws SQLException {
					while (rs.next()) {
						MediaGroup group = byId.get(Integer.valueOf(rs.getInt(1)));
						if (group != null) {
							// Rows come sorted by displayOrder within each group, so appending
							// keeps the group's order.
							group.getMediaIds().add(rs.getString(2));
						}
					}
					return null;
				}
			}, chunk.toArray());
		}
	}
}
