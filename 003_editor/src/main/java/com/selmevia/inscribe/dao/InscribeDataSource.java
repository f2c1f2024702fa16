package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;

/**
 * The shared SQL database the editor's services and DAOs keep their tables in. Most of those
 * services are used through static methods or created with "new", so the DataSource is held here
 * once; the setDataSource setter of any of them (set by Spring) sets it for all.
 */
public final class InscribeDataSource {

	/**
	 * volatile, so a DataSource set on one thread is seen on all others. The last setter called
	 * wins.
	 */
	private static volatile DataSource dataSource;

	private InscribeDataSource() {
	}

	public static void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	/**
	 * The DataSource; an IllegalStateException (unchecked, as the callers of the collection
	 * look-ups handle none) while none is set.
	 */
	public static DataSource getDataSource() {
		DataSource ds = dataSource;
		if (ds == null) {
			throw new IllegalStateException("No DataSource set for the editor's tables");
		}
		return ds;
	}

	/**
	 * A query runner that takes a connection of the DataSource for each statement.
	 */
	public static QueryRunner runner() {
		// A new runner per call. Each statement takes and returns its own connection, so no
		// transaction spans two calls.
		return new QueryRunner(getDataSource());
	}

	public static Connection getConnection() throws SQLException {
		// The caller must close the connection it gets.
		return getDataSource().getConnection();
	}
}
