/*
 * Reads and stores the OAuth consumer rows: each query goes through InscribeDataSource's runner,
 * and one shared handler turns every row into an OAuthConsumer, so the lookups differ only in
 * their WHERE and ORDER BY clauses. New consumers get their id from the table's generated key.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.oauth.OAuthConsumer;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * The OAuth consumers (registered apps) of the developer pages, kept in INSCRIBE_OAUTH_CONSUMER: key,
 * secret, callback, name, description, owner and creation time. Consumer keys and names are
 * unique.
 */
public class OAuthConsumerService {

	private static final String COLUMNS = "SELECT CONSUMER_ID, CONSUMER_KEY, CONSUMER_SECRET, CONSUMER_NAME, DESCRIPTION,"
			+ " CALLBACK_URL, CREATED_TIMESTAMP, USER_ID FROM INSCRIBE_OAUTH_CONSUMER";

	private static final ResultSetHandler<List<OAuthConsumer>> HANDLER = new ResultSetHandler<List<OAuthConsumer>>() {
		public List<OAuthConsumer> handle(ResultSet rs) throws SQLException {
			List<OAuthConsumer> list = new ArrayList<OAuthConsumer>();
			while (rs.next()) {
				// getLong gives 0 for an SQL NULL; wasNull tells the two apart, so a consumer
				// without a creation time keeps null instead of 0.
				long created = rs.getLong("CREATED_TIMESTAMP");
				Long createdTimeStamp = rs.wasNull() ? null : created;
				// The same check for the owner: a row with no USER_ID gives a null owner rather
				// than user 0.
				int userId = rs.getInt("USER_ID");
				Integer owner = rs.wasNull() ? null : userId;
				// Arguments go in the constructor's order, which is not the order of the selected
				// columns.
				list.add(new OAuthConsumer(rs.getString("CALLBACK_URL"), rs.getString("CONSUMER_NAME"),
						rs.getString("CONSUMER_KEY"), rs.getString("CONSUMER_SECRET"), null, rs.getInt("CONSUMER_ID"),
						rs.getString("DESCRIPTION"), createdTimeStamp, owner));
			}
			return list;
		}
	};

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * All consumers, by id.
	 */
	public List<OAuthConsumer> getOAuthConsumers() throws SQLException {
		return InscribeDataSource.runner().query(COLUMNS + " ORDER BY CONSUMER_ID", HANDLER);
	}

	public List<OAuthConsumer> getOAuthConsumersByUserId(int userId) throws SQLException {
		// Consumers whose USER_ID is NULL never match, whatever id is given.
		return InscribeDataSource.runner().query(COLUMNS + " WHERE USER_ID = ? ORDER BY CONSUMER_ID", HANDLER, userId);
	}

	/**
	 * The consumer of the given key, or null.
	 */
	public OAuthConsumer getOAuthConsumer(String consumerKey) throws SQLException {
		List<OAuthConsumer> list = InscribeDataSource.runner().query(COLUMNS + " WHERE CONSUMER_KEY = ?", HANDLER,
				consumerKey);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores a new consumer; its id is given by the table (read it back with getOAuthConsumer).
	 */
	public int createOAuthConsumer(OAuthConsumer consumer) throws SQLException {
		// The ScalarHandler reads the first generated key; it is taken as a Number because the
		// driver picks its exact type.
		Number id = InscribeDataSource.runner().insert("INSERT INTO INSCRIBE_OAUTH_CONSUMER (CONSUMER_KEY, CONSUMER_SECRET,"
				+ " CONSUMER_NAME, DESCRIPTION, CALLBACK_URL, CREATED_TIMESTAMP, USER_ID) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new ScalarHandler<Number>(), consumer.getConsumerKey(), consumer.getConsumerSecret(),
				consumer.getConsumerName(), consumer.getDescription(), consumer.getCallbackURL(),
				consumer.getCreatedTimeStamp(), consumer.getUserId());
		// Narrowed to int, the type of CONSUMER_ID as the handler reads it.
		return id.intValue();
	}
}
