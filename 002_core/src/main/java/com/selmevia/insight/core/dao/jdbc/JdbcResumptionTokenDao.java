package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.domain.ResumptionToken;

import java.sql.SQLException;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * OAI-PMH resumption tokens in the table RESUMPTIONTOKEN, and the size of an OAI-PMH list page.
 */
public class JdbcResumptionTokenDao extends JdbcBaseDao implements ResumptionTokenDao {

	/**
	 * 100 records per OAI-PMH list page unless the setter gives another size.
	 */
	protected int resultPageSize = 100;

	public JdbcResumptionTokenDao() {
		super();
	}

	public void setResultPageSize(int resultPageSize) {
		this.resultPageSize = resultPageSize;
	}

	/**
	 * @return the number of records of one OAI-PMH list page.
	 */
	@Override
	public int getResultPageSize() {
		return resultPageSize;
	}

	/**
	 * @return the stored token, or null.
	 */
	@Override
	public ResumptionToken getResumptionToken(String token) throws DataAccessException {
		try {
			// The token string itself is the key of the row.
			return (ResumptionToken) constructObject(ResumptionToken.class, token);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the resumption token " + token, e);
		}
	}

	/**
	 * @return true when the token is neither stored nor reserved as the next token of a stored one.
	 */
	@Override
	public boolean isResumptionTokenAvailable(String token) throws DataAccessException {
		try {
			// A token is taken if any row stores it or reserves it as its next token, so a new
			// token never reuses one a stored token has reserved.
			Number count = constructObject("SELECT COUNT(*) FROM RESUMPTIONTOKEN WHERE RESUMPTIONTOKEN = ? OR RESERVEDNEXTTOKEN = ?",
					new ScalarHandler<Number>(1), token, token);
			// A null count (no row) means the token is free.
			return count == null || count.intValue() == 0;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to check the resumption token " + token, e);
		}
	}

	@Override
	public void saveResumptionToken(ResumptionToken resumptionToken) throws DataAccessException {
		try {
			saveObject(resumptionToken);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save " + resumptionToken, e);
		}
	}
}
