package com.selmevia.orion.editor.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * An HSQLDB database opened in process (for example "file:/tmp/export" for a disk-backed one),
 * used as the scratch table store of the CSV export.
 */
public class LocalDB {

	private static final Logger log = Logger.getLogger(LocalDB.class);

	private final String url;
	private Connection connection;

	/** Opens (and creates when missing) the database at the HSQLDB location, e.g. "file:path". */
	public LocalDB(String location) throws SQLException {
		this.url = "jdbc:hsqldb:" + location;
		try {
			// Loading the class registers HSQLDB's driver with DriverManager before the connection
			// is requested.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {
			throw new SQLException("HSQLDB driver not found", e);
		}
		// SA with an empty password is HSQLDB's default administrator, which a newly created
		// database has.
		this.connection = DriverManager.getConnection(url, "SA", "");
	}

	/**
	 * Runs a statement that returns no rows (DDL, insert, update). A failing statement is logged
	 * and thrown as an unchecked exception.
	 */
	public int update(String sql) {
		Statement st = null;
		try {
			st = connection.createStatement();
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			log.error("Statement failed: " + sql, e);
			// The log shows the full SQL, while the exception carries only the URL and cause. The
			// exception is unchecked so callers need no throws clause.
			throw new IllegalStateException("Statement failed on " + url + ": " + e.getMessage(), e);
		} finally {
			close(st);
		}
	}

	/** Runs a query; the result set stays readable until the database is shut down. */
	public ResultSet query(String sql) throws SQLException {
		// The statement is left open because closing it would also close the returned result set.
		Statement st = connection.createStatement();
		return st.executeQuery(sql);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	/** Writes the cached tables to the database files. */
	public void refresh() throws SQLException {
		Statement st = connection.createStatement();
		try {
			st.execute("CHECKPOINT");
		} finally {
			close(st);
		}
	}

	/** Closes the database cleanly (its files are complete afterwards) and the connection. */
	public void shutdown() throws SQLException {
		// Repeated calls are harmless once the connection is closed.
		if (connection == null || connection.isClosed()) {
			return;
		}
		Statement st = connection.createStatement();
		try {
			st.execute("SHUTDOWN");
		} finally {
			close(st);
			// The connection is closed even when SHUTDOWN fails.
			connection.close();
		}
	}

	private static void close(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				log.warn("Cannot close statement", e);
			}
		}
	}
}
