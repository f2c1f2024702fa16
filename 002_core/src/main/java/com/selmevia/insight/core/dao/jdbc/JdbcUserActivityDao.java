package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The last export of each user, or of each address for visitors without a user, in the table
 * USERACTIVITY (one row per user id or per address).
 */
public class JdbcUserActivityDao extends JdbcBaseDao implements UserActivityDao {

	/**
	 * Nothing to set up; the query runner and the log come from JdbcBaseDao.
	 */
	public JdbcUserActivityDao() {
		super();
	}

	/**
	 * @return the last export of the user, or null.
	 */
	@Override
	public UserActivity getUserActivity(int userId) throws DataAccessException {
		// Boxed so the id binds as a query parameter; the condition text is fixed here, never
		// built from input.
		return find("USERID = ?", Integer.valueOf(userId));
	}

	/**
	 * @return the last export made from the address without a user, or null.
	 */
	@Override
	public UserActivity getUserActivity(String ipAddress) throws DataAccessException {
		// USERID IS NULL keeps a visitor's row apart from a user's row that holds the same
		// address.
		return find("USERID IS NULL AND IPADDRESS = ?", ipAddress);
	}

	/**
	 * Records the export: replaces the row of the activity's user, or of its address when it has no
	 * user.
	 */
	@Override
	public void saveUserActivity(UserActivity userActivity) throws DataAccessException {
		// A null user marks a visitor; its row is keyed by address only.
		User user = userActivity.getUser();
		Integer userId = user == null ? null : Integer.valueOf(user.getId());
		try {
			int updated;
			// A user's row is found by user id, so the address is overwritten with the latest one.
			// A visitor's row is found by address, so only the size and time change.
			if (userId != null) {
				updated = getQueryRunner().update(
						"UPDATE USERACTIVITY SET IPADDRESS = ?, LASTEXPORTSIZE = ?, LASTEXPORTTIMEMILLI = ? WHERE USERID = ?",
						userActivity.getIpAddress(), userActivity.getLastExportSize(), userActivity.getLastExportTimeMilli(), userId);
			} else {
				updated = getQueryRunner().update(
						"UPDATE USERACTIVITY SET LASTEXPORTSIZE = ?, LASTEXPORTTIMEMILLI = ? WHERE USERID IS NULL AND IPADDRESS = ?",
						userActivity.getLastExportSize(), userActivity.getLastExportTimeMilli(), userActivity.getIpAddress());
			}
			// No row matched, so this is the first export of this user or address. The insert
			// stores a null USERID for a visitor.
			if (updated == 0) {
				getQueryRunner().update(
						"INSERT INTO USERACTIVITY (USERID, IPADDRESS, LASTEXPORTSIZE, LASTEXPORTTIMEMILLI) VALUES (?, ?, ?, ?)",
						userId, userActivity.getIpAddress(), userActivity.getLastExportSize(), userActivity.getLastExportTimeMilli());
			}
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save " + userActivity, e);
		}
	}

	private UserActivity find(String condition, Object value) {
		try {
			// Newest first: if several rows match, the latest export wins.
			List<Map<String, Object>> rows = constructObject("SELECT USERID, IPADDRESS, LASTEXPORTSIZE, LASTEXPORTTIMEMILLI FROM USERACTIVITY WHERE "
					+ condition + " ORDER BY LASTEXPORTTIMEMILLI DESC", new MapListHandler(), value);
			if (rows.isEmpty()) {
				return null;
			}
			Map<String, Object> row = rows.get(0);
			UserActivity activity = new UserActivity();
			activity.setIpAddress((String) row.get("IPADDRESS"));
			// Read as Number so any numeric type the driver returns for these columns works.
			activity.setLastExportSize(((Number) row.get("LASTEXPORTSIZE")).intValue());
			activity.setLastExportTimeMilli(((Number) row.get("LASTEXPORTTIMEMILLI")).longValue());
			Number userId = (Number) row.get("USERID");
			if (userId != null) {
				// Null when no USERS row has the id.
				activity.setUser(constructObject("SELECT * FROM USERS WHERE ID = ?", new BeanHandler<User>(User.class), userId));
			}
			return activity;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the user activity of " + value, e);
		}
	}
}
