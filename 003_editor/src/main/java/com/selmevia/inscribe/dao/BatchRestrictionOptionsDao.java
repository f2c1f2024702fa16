package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

/**
 * The restriction options of media batches (table INSCRIBE_BATCH_RESTRICTION, one row per batch):
 * query, restriction type, permitted users (one per line) and run time. Stored by the editor when the uploader
 * sets them; read by the BatchRestrictionTrigger once the batch is processed.
 */
public class BatchRestrictionOptionsDao {

	/**
	 * Reads only the first row, as the table keeps one row per batch. Gives null when the batch
	 * has no row.
	 */
	private static final ResultSetHandler<BatchRestrictionOptions> HANDLER = new ResultSetHandler<BatchRestrictionOptions>() {
		public BatchRestrictionOptions handle(ResultSet rs) throws SQLException {
			if (!rs.next()) {
				return null;
			}
			BatchRestrictionOptions opts = new BatchRestrictionOptions();
			opts.setBatchId(rs.getLong("BATCH_ID"));
			opts.setQuery(rs.getString("QUERY"));
			opts.setRestrictionType(rs.getString("RESTRICTION_TYPE"));
			String users = rs.getString("PERMITTED_USERS");
			opts.setPermittedUserList(users == null ? null
					: new ArrayList<String>(Arrays.asList(StringUtils.split(users, '\n'))));
			Timestamp runAt = rs.getTimestamp("RUN_AT");
			opts.setRunAt(runAt == null ? null : runAt.toLocalDateTime());
			return opts;
		}
	};

	/**
	 * Sets the one DataSource shared by all the editor's DAOs.
	 */
	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * The options stored for the batch, or null.
	 */
	public BatchRestrictionOptions findById(long batchId) throws SQLException {
		return InscribeDataSource.runner().query("SELECT BATCH_ID, QUERY, RESTRICTION_TYPE, PERMITTED_USERS, RUN_AT"
				+ " FROM INSCRIBE_BATCH_RESTRICTION WHERE BATCH_ID = ?", HANDLER, batchId);
	}

	/**
	 * Stores the options of their batch, replacing the former ones.
	 */
	public void save(BatchRestrictionOptions opts) throws SQLException {
		// Joined with '\n' to match the split in HANDLER. A user name containing a newline would
		// read back as two users.
		String users = opts.getPermittedUserList() == null ? null : StringUtils.join(opts.getPermittedUserList(), '\n');
		Timestamp runAt = opts.getRunAt() == null ? null : Timestamp.valueOf(opts.getRunAt());
		// The update and insert branches each have their own placeholders, so the four values are
		// passed twice. Their order must follow the SQL exactly.
		InscribeDataSource.runner().update("MERGE INTO INSCRIBE_BATCH_RESTRICTION T USING (VALUES (CAST(? AS BIGINT)))"
				+ " AS V(BATCH_ID) ON T.BATCH_ID = V.BATCH_ID"
				+ " WHEN MATCHED THEN UPDATE SET QUERY = ?, RESTRICTION_TYPE = ?, PERMITTED_USERS = ?, RUN_AT = ?"
				+ " WHEN NOT MATCHED THEN INSERT (BATCH_ID, QUERY, RESTRICTION_TYPE, PERMITTED_USERS, RUN_AT)"
				+ " VALUES (V.BATCH_ID, ?, ?, ?, ?)", opts.getBatchId(), opts.getQuery(), opts.getRestrictionType(), users,
				runAt, opts.getQuery(), opts.getRestrictionType(), users, runAt);
	}
}
