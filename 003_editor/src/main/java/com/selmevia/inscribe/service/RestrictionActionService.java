/*
 * Writes restriction actions to their table through InscribeDataSource's runner: createAction
 * inserts a row and answers its generated key, and updateActionStatus later changes only its
 * status and update time.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.RestrictionAction;

import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;

/**
 * The log of restriction actions (table INSCRIBE_RESTRICTION_ACTION): each action as asked, with
 * its permitted users (one per line), and its status.
 */
public class RestrictionActionService {

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Logs a new action and returns its new id.
	 */
	public static long createAction(RestrictionAction action) throws SQLException {
		// One timestamp for both CREATED and UPDATED, so a new row has equal times.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The permitted users are joined with newlines; a null list is stored as NULL, an empty
		// one as an empty string.
		return InscribeDataSource.runner().insert("INSERT INTO INSCRIBE_RESTRICTION_ACTION (QUERY, COLLECTION_ID, USER_ID,"
				+ " STATUS, SEARCH_TYPE, PAGE_SIZE, OFFSET_ROW, RESTRICT_OPTION, PERMITTED_USERS, MODIFICATION_NAME,"
				+ " DESCRIPTION, CREATED, UPDATED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new ScalarHandler<Long>(),
				action.getQuery(), action.getCollectionId(), action.getUserId(), action.getStatus(), action.getSearchType(),
				action.getPageSize(), action.getOffset(), action.getOption(),
				action.getPermittedUserList() == null ? null : StringUtils.join(action.getPermittedUserList(), "\n"),
				action.getModificationName(), action.getDescription(), now, now);
	}

	public static boolean updateActionStatus(RestrictionAction action) throws SQLException {
		// Answers true only when a row has the action's id; an unknown id changes nothing and
		// gives false.
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_RESTRICTION_ACTION SET STATUS = ?, UPDATED = ? WHERE ID = ?",
				action.getStatus(), new Timestamp(System.currentTimeMillis()), action.getId()) > 0;
	}
}
