/*
 * Logs find-and-replace tasks in the table INSCRIBE_FIND_REPLACE and reads a user's tasks back as
 * FindReplace objects. createFindReplaceLog inserts a task and sets the generated id on it, and
 * updateFindReplaceStatus then uses that id to change the stored status. Queries run through the
 * runner of InscribeDataSource, whose shared data source setDataSource sets, and SQLException goes
 * to the caller.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.FindReplace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * The log of find-and-replace tasks (table INSCRIBE_FIND_REPLACE): each task as asked and its
 * status.
 */
public class FindReplaceLogService {

	/**
	 * Builds each FindReplace from the task columns through its constructor, then sets the id and
	 * status, which the constructor does not take. Every column named here must be in the SELECT
	 * of getFindReplaceLogByUserId.
	 */
	private static final ResultSetHandler<List<FindReplace>> HANDLER = new ResultSetHandler<List<FindReplace>>() {
		public List<FindReplace> handle(ResultSet rs) throws SQLException {
			List<FindReplace> list = new ArrayList<FindReplace>();
			while (rs.next()) {
				FindReplace fr = new FindReplace(rs.getString("QUERY"), rs.getString("FIND_FIELD"),
						rs.getString("FIND_VALUE"), rs.getString("REPLACE_VALUE"), rs.getString("REPLACE_TYPE"),
						rs.getString("COLLECTION_ID"), rs.getLong("USER_ID"), rs.getInt("PAGE_SIZE"), rs.getInt("OFFSET_ROW"));
				fr.setId(rs.getLong("ID"));
				fr.setStatus(rs.getInt("STATUS"));
				list.add(fr);
			}
			return list;
		}
	};

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Logs a new task and sets its new id on it.
	 */
	public static long createFindReplaceLog(FindReplace findReplace) throws SQLException {
		// CREATED takes the application's clock rather than the database's. The generated key is
		// read as a Long.
		Long id = InscribeDataSource.runner().insert("INSERT INTO INSCRIBE_FIND_REPLACE (QUERY, FIND_FIELD, FIND_VALUE,"
				+ " REPLACE_VALUE, REPLACE_TYPE, COLLECTION_ID, USER_ID, PAGE_SIZE, OFFSET_ROW, STATUS, CREATED)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new ScalarHandler<Long>(), findReplace.getQuery(),
				findReplace.getFindField(), findReplace.getFindValue(), findReplace.getReplaceValue(), findReplace.getType(),
				findReplace.getCollectionId(), findReplace.getUserId(), findReplace.getPageSize(), findReplace.getOffset(),
				findReplace.getStatus(), new Timestamp(System.currentTimeMillis()));
		// Setting the id here lets the caller pass the same object to updateFindReplaceStatus
		// later.
		findReplace.setId(id);
		return id;
	}

	public static boolean updateFindReplaceStatus(FindReplace findReplace) throws SQLException {
		// Changes only the status; false when no row has the task's id.
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_FIND_REPLACE SET STATUS = ? WHERE ID = ?",
				findReplace.getStatus(), findReplace.getId()) > 0;
	}

	/**
	 * The tasks of a user, oldest first.
	 */
	public static List<FindReplace> getFindReplaceLogByUserId(long userId) throws SQLException {
		// Ordering by the generated ID gives the order in which the tasks were logged.
		return InscribeDataSource.runner().query("SELECT ID, QUERY, FIND_FIELD, FIND_VALUE, REPLACE_VALUE, REPLACE_TYPE,"
				+ " COLLECTION_ID, USER_ID, PAGE_SIZE, OFFSET_ROW, STATUS FROM INSCRIBE_FIND_REPLACE WHERE USER_ID = ?"
				+ " ORDER BY ID", HANDLER, userId);
	}
}
