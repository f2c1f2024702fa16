/*
 * Reads, checks, saves and deletes short links in the TINYURL table through the base DAO's generic
 * helpers, logging each SQLException and rethrowing it as a Spring DataAccessException. The token
 * check reuses the lookup by token, so both go through one query path.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.domain.TinyUrl;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Short links in the table TINYURL, keyed by their token.
 */
public class JdbcTinyUrlDao extends JdbcBaseDao implements TinyUrlDao {

	public JdbcTinyUrlDao() {
		super();
	}

	/**
	 * @return the short link of the token, or null.
	 */
	@Override
	public TinyUrl getTinyUrl(String token) throws DataAccessException {
		try {
			// Loads the row whose key is the token through the base helper, whose result is cast
			// to TinyUrl.
			return (TinyUrl) constructObject(TinyUrl.class, token);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the short link " + token, e);
		}
	}

	/**
	 * @return the short link already made for the URL, or null.
	 */
	@Override
	public TinyUrl getToken(String url) throws DataAccessException {
		try {
			// When several links map the same URL, the earliest created wins, since rows come
			// ordered by creation time and only the first is kept; no match gives null.
			List<TinyUrl> found = constructObject("SELECT * FROM TINYURL WHERE MAPPEDURL = ? ORDER BY CREATEDTIMESTAMP",
					new BeanListHandler<TinyUrl>(TinyUrl.class), url);
			return found.isEmpty() ? null : found.get(0);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the short link of " + url, e);
		}
	}

	/**
	 * @return true when no short link uses the token yet.
	 */
	@Override
	public boolean isTokenAvailable(String token) throws DataAccessException {
		// A failed lookup throws DataRetrievalFailureException rather than reporting the token as
		// free.
		return getTinyUrl(token) == null;
	}

	@Override
	public void saveTinyUrl(TinyUrl tinyUrl) throws DataAccessException {
		try {
			saveObject(tinyUrl);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save the short link " + tinyUrl, e);
		}
	}

	@Override
	public void deleteTinyUrl(TinyUrl tinyUrl) throws DataAccessException {
		try {
			deleteObject(tinyUrl);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to delete the short link " + tinyUrl, e);
		}
	}
}
