package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.Filter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * Users' saved searches (table INSCRIBE_FILTER) and the users' quick lists of them
 * (INSCRIBE_FILTER_USER: a filter and a user who put it in their list).
 */
public class MediaFilterService {

	/**
	 * Shared by every query in this class, so each query must select all six columns, with
	 * IN_QUICK_LIST as a computed one. A column missing from a query makes the read fail with an
	 * SQLException.
	 */
	private static final ResultSetHandler<List<Filter>> HANDLER = new ResultSetHandler<List<Filter>>() {
		public List<Filter> handle(ResultSet rs) throws SQLException {
			List<Filter> list = new ArrayList<Filter>();
			while (rs.next()) {
				list.add(new Filter(rs.getInt("FILTER_ID"), rs.getString("NAME"), rs.getString("QUERY"),
						rs.getLong("OWNER_ID"), rs.getBoolean("IS_PUBLIC"), rs.getBoolean("IN_QUICK_LIST")));
			}
			return list;
		}
	};

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * The filter of the given id, or null; it counts as in the quick list when its owner put it
	 * there.
	 */
	public Filter getFilter(int filterId) throws SQLException {
		// Here the quick-list flag is for the filter's owner. getAllFiltersForUser marks it for
		// the asking user instead.
		List<Filter> list = InscribeDataSource.runner().query("SELECT F.FILTER_ID, F.NAME, F.QUERY, F.OWNER_ID, F.IS_PUBLIC,"
				+ " EXISTS (SELECT 1 FROM INSCRIBE_FILTER_USER U WHERE U.FILTER_ID = F.FILTER_ID AND U.USER_ID = F.OWNER_ID)"
				+ " AS IN_QUICK_LIST FROM INSCRIBE_FILTER F WHERE F.FILTER_ID = ?", HANDLER, filterId);
		// Only the first row is used; no row gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The filters a user may use: their own, the public ones and those in their quick list, by
	 * name; each marked as in the user's quick list or not.
	 */
	public List<Filter> getAllFiltersForUser(long userId) throws SQLException {
		// The one user id fills all three placeholders: the quick-list flag, the owner test and
		// the quick-list membership. Sorting by id after name keeps filters of equal name in a
		// fixed order.
		return InscribeDataSource.runner().query("SELECT F.FILTER_ID, F.NAME, F.QUERY, F.OWNER_ID, F.IS_PUBLIC,"
				+ " EXISTS (SELECT 1 FROM INSCRIBE_FILTER_USER U WHERE U.FILTER_ID = F.FILTER_ID AND U.USER_ID = ?)"
				+ " AS IN_QUICK_LIST FROM INSCRIBE_FILTER F WHERE F.OWNER_ID = ? OR F.IS_PUBLIC = TRUE"
				+ " OR F.FILTER_ID IN (SELECT FILTER_ID FROM INSCRIBE_FILTER_USER WHERE USER_ID = ?)"
				+ " ORDER BY F.NAME, F.FILTER_ID", HANDLER, userId, userId, userId);
	}

	/**
	 * Saves the filter's public flag (the only thing of a filter its callers change).
	 */
	public boolean updateFilter(Filter filter) throws SQLException {
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_FILTER SET IS_PUBLIC = ? WHERE FILTER_ID = ?",
				filter.isPublic(), filter.getId()) > 0;
	}

	/**
	 * Stores a saved search: a new one (id below 1, or not stored) is added for its owner, an
	 * existing one gets the name, query and public flag given. One marked for the quick list is put
	 * in its owner's. Returns its id.
	 */
	public int saveFilter(Filter filter) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		int id = filter.getId();
		// An id below 1 skips the UPDATE. An UPDATE that matches no row also falls through to the
		// insert, and that insert gets a new id, not the one given.
		if (id < 1 || run.update("UPDATE INSCRIBE_FILTER SET NAME = ?, QUERY = ?, IS_PUBLIC = ? WHERE FILTER_ID = ?",
				filter.getName(), filter.getQuery(), filter.isPublic(), id) == 0) {
			// The generated key is read as whatever Number the driver returns and narrowed to int.
			id = run.insert("INSERT INTO INSCRIBE_FILTER (NAME, QUERY, OWNER_ID, IS_PUBLIC) VALUES (?, ?, ?, ?)",
					new ScalarHandler<Number>(), filter.getName(), filter.getQuery(), filter.getOwnerId(),
					filter.isPublic()).intValue();
		}
		// This only adds. A filter not marked is not taken off a quick list it is already in.
		if (filter.isInQuickList()) {
			addFilterForUser(id, filter.getOwnerId());
		}
		return id;
	}

	/**
	 * Deletes the filter and takes it off every quick list.
	 */
	public boolean deleteFilter(int filterId) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		// Quick-list rows go first so none is left for a deleted filter. The result reflects only
		// the filter row.
		run.update("DELETE FROM INSCRIBE_FILTER_USER WHERE FILTER_ID = ?", filterId);
		return run.update("DELETE FROM INSCRIBE_FILTER WHERE FILTER_ID = ?", filterId) > 0;
	}

	/**
	 * Puts the filter in the user's quick list (once).
	 */
	public boolean addFilterForUser(int filterId, long userId) throws SQLException {
		QueryRunner run = InscribeDataSource.runner();
		Long count = run.query("SELECT COUNT(*) FROM INSCRIBE_FILTER_USER WHERE FILTER_ID = ? AND USER_ID = ?",
				new ScalarHandler<Long>(), filterId, userId);
		// A second add for the same filter and user returns false and inserts nothing.
		if (count != null && count > 0) {
			return false;
		}
		return run.update("INSERT INTO INSCRIBE_FILTER_USER (FILTER_ID, USER_ID) VALUES (?, ?)", filterId, userId) > 0;
	}

	/**
	 * userId comes as text; text that is not a number throws NumberFormatException before any
	 * query runs.
	 */
	public boolean removeFilterForUser(int filterId, String userId) throws SQLException {
		return InscribeDataSource.runner().update("DELETE FROM INSCRIBE_FILTER_USER WHERE FILTER_ID = ? AND USER_ID = ?",
				filterId, Long.parseLong(userId)) > 0;
	}
}
