/*
 * Reads, stores and deletes one user's failed log-in record through the JdbcBaseDao helpers. Each
 * SQLException is logged and rethrown as a Spring DataAccessException, so callers only handle the
 * Spring types.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.domain.FailedLoginAttempt;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The failed log-in counts in the table FAILEDLOGINATTEMPT, keyed by user name.
 */
public class JdbcFailedLoginAttemptDao extends JdbcBaseDao implements FailedLoginAttemptDao {

	public JdbcFailedLoginAttemptDao() {
		super();
	}

	/**
	 * @return the failed attempts recorded for the user name, or null.
	 */
	@Override
	public FailedLoginAttempt getFailedLoginAttempt(String userName) throws DataAccessException {
		try {
			// A null result passes through the cast unchanged, which is what
			// isFailedLoginAttemptAvailable relies on.
			return (FailedLoginAttempt) constructObject(FailedLoginAttempt.class, userName);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the failed logins of " + userName, e);
		}
	}

	/**
	 * @return true when no failed attempt is recorded for the user name.
	 */
	@Override
	public boolean isFailedLoginAttemptAvailable(String userName) throws DataAccessException {
		// The result is true only when the lookup returns null, so a failed read throws rather
		// than answering true or false.
		return getFailedLoginAttempt(userName) == null;
	}

	@Override
	public void saveFailedLoginAttempt(FailedLoginAttempt failedLoginAttempt) throws DataAccessException {
		try {
			saveObject(failedLoginAttempt);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save " + failedLoginAttempt, e);
		}
	}

	@Override
	public void removeFailedLoginAttempt(String userName) throws DataAccessException {
		try {
			// The user name is bound as a parameter, and every matching row is deleted. A name
			// with no rows changes nothing and raises no error.
			getQueryRunner().update("DELETE FROM FAILEDLOGINATTEMPT WHERE USERNAME = ?", userName);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to remove the failed logins of " + userName, e);
		}
	}
}
