/*
 * Records the exports users run in the table INSCRIBE_EXPORT and reads them back as Export
 * objects. Every query goes through the runner of InscribeDataSource, whose shared data source
 * setDataSource sets, and maps rows through HANDLER. createExport adds the row when an export
 * starts, and updateExportStatus later writes its outcome onto that row by id. SQLException is
 * passed on to the caller.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.Export;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * The log of the record exports users run (table INSCRIBE_EXPORT): what each export selects, the
 * file it writes, its status and the number of records written.
 */
public class ExportService {

	/**
	 * Names every column HANDLER reads by name, so a query that selected fewer columns would make
	 * HANDLER fail on the missing one.
	 */
	private static final String COLUMNS = "SELECT ID, COLLECTION_ID, USER_ID, FILENAME, QUERY, SEARCH_TYPE, PAGE_SIZE,"
			+ " OFFSET_ROW, STATUS, RECORD_COUNT FROM INSCRIBE_EXPORT";

	/**
	 * Turns each row into an Export, in result order; an empty result gives an empty list, which
	 * getExport turns into null.
	 */
	private static final ResultSetHandler<List<Export>> HANDLER = new ResultSetHandler<List<Export>>() {
		public List<Export> handle(ResultSet rs) throws SQLException {
			List<Export> list = new ArrayList<Export>();
			while (rs.next()) {
				Export export = new Export();
				export.setId(rs.getLong("ID"));
				export.setCollectionId(rs.getString("COLLECTION_ID"));
				export.setUserId(rs.getLong("USER_ID"));
				export.setFilename(rs.getString("FILENAME"));
				export.setQuery(rs.getString("QUERY"));
				export.setSearchType(rs.getString("SEARCH_TYPE"));
				export.setPageSize(rs.getInt("PAGE_SIZE"));
				export.setOffset(rs.getInt("OFFSET_ROW"));
				export.setStatus(rs.getInt("STATUS"));
				// The record count is written straight into the field, and updateExportStatus
				// reads it back from that field in the same way.
				export.count = rs.getInt("RECORD_COUNT");
				list.add(export);
			}
			return list;
		}
	};

	/**
	 * Although this is an instance method, it sets the data source that is shared by all the
	 * static methods here and by the other services that use InscribeDataSource.
	 */
	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * The exports of a user, oldest first.
	 */
	public static List<Export> getExportsByUserId(long userId) throws SQLException {
		return InscribeDataSource.runner().query(COLUMNS + " WHERE USER_ID = ? ORDER BY ID", HANDLER, userId);
	}

	/**
	 * The export of the given id, or null.
	 */
	public static Export getExport(long exportId) throws SQLException {
		List<Export> list = InscribeDataSource.runner().query(COLUMNS + " WHERE ID = ?", HANDLER, exportId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores a new export and returns its id.
	 */
	public static long createExport(Export export) throws SQLException {
		// The database fills CREATED and the generated ID. RECORD_COUNT is left out here and is
		// written only by updateExportStatus. The key comes back as a Number, so any numeric key
		// type the driver returns works.
		Number id = InscribeDataSource.runner().insert("INSERT INTO INSCRIBE_EXPORT (COLLECTION_ID, USER_ID, FILENAME, QUERY,"
				+ " SEARCH_TYPE, PAGE_SIZE, OFFSET_ROW, STATUS, CREATED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
				new ScalarHandler<Number>(), export.getCollectionId(), export.getUserId(), export.getFilename(),
				export.getQuery(), export.getSearchType(), export.getPageSize(), export.getOffset(), export.getStatus());
		// The id is returned but not set on the export. updateExportStatus matches on
		// export.getId(), so the caller must set it first.
		return id.longValue();
	}

	public static boolean deleteExport(long exportId) throws SQLException {
		return InscribeDataSource.runner().update("DELETE FROM INSCRIBE_EXPORT WHERE ID = ?", exportId) > 0;
	}

	/**
	 * Saves the export's status, file name and number of records written.
	 */
	public static boolean updateExportStatus(Export export) throws SQLException {
		// Writes only the outcome columns; false when no row has the export's id.
		return InscribeDataSource.runner().update("UPDATE INSCRIBE_EXPORT SET STATUS = ?, FILENAME = ?, RECORD_COUNT = ?"
				+ " WHERE ID = ?", export.getStatus(), export.getFilename(), export.count, export.getId()) > 0;
	}
}
