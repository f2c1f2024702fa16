package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaManifestDao;
import com.selmevia.insight.core.domain.MediaManifest;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The saved IIIF collection manifests, each under its token, in the MEDIAMANIFEST table.
 */
public class JdbcMediaManifestDao extends JdbcBaseDao implements MediaManifestDao {

	public JdbcMediaManifestDao() {
		super();
	}

	protected String getTableName() {
		return getMetadataBean(MediaManifest.class).getTableName();
	}

	/**
	 * @return the manifest saved under the token, or null.
	 */
	@Override
	public MediaManifest getManifestByToken(String token) throws DataAccessException {
		return getFirst("token", token);
	}

	/**
	 * @return the manifest already saved for the source URL (the search it lists), or null.
	 */
	@Override
	public MediaManifest getToken(String sourceUrl) throws DataAccessException {
		return getFirst("sourceUrl", sourceUrl);
	}

	/**
	 * @return whether no manifest is saved under the token yet.
	 */
	@Override
	public boolean isTokenAvailable(String token) throws DataAccessException {
		try {
			Number count = constructObject("SELECT COUNT(*) FROM " + getTableName() + " WHERE token = ?", new ScalarHandler<Number>(1), token);
			// A null count (no row) is taken as no manifest, so the token is available.
			return count == null || count.intValue() == 0;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to check manifest token: " + token, e);
		}
	}

	/**
	 * Stores the manifest; a new one (id of zero or less) gets its id.
	 */
	@Override
	public void saveMediaManifest(MediaManifest manifest) throws DataAccessException {
		try {
			saveObject(manifest);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save manifest: " + manifest, e);
		}
	}

	/**
	 * Returns the lowest-id manifest whose column holds the value.
	 */
	private MediaManifest getFirst(String column, String value) throws DataAccessException {
		// "= ?" never matches a SQL NULL, so a null value returns null without a query.
		if (value == null) {
			return null;
		}
		try {
			// The column name is concatenated into the SQL, so only this class's fixed names
			// ("token", "sourceUrl") may be passed. When rows share the value, ORDER BY id returns
			// the oldest.
			List<MediaManifest> manifests = constructObject("SELECT * FROM " + getTableName() + " WHERE " + column + " = ? ORDER BY id",
					new BeanListHandler<MediaManifest>(MediaManifest.class), value);
			return manifests.isEmpty() ? null : manifests.get(0);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the manifest of " + column + " " + value, e);
		}
	}
}
