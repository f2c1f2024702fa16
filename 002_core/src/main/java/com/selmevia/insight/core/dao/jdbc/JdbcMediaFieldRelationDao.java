package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * How the fields of collections map to the fields of a standard (MEDIAFIELDRELATION): each row
 * maps a field of a collection (the source standard id is the collection id) to a field of a
 * destination standard such as Dublin Core.
 */
public class JdbcMediaFieldRelationDao extends JdbcBaseDao implements MediaFieldRelationDao {

	public JdbcMediaFieldRelationDao() {
		super();
	}

	/**
	 * @return the mappings of the collections' fields to the fields of the standard (its name
	 *         matched ignoring case), in table order.
	 */
	@Override
	public List<MediaFieldRelation> getAllMediaFieldRelations(List<MediaCollection> mediaCollections, String standardName)
			throws DataAccessException {
		List<MediaFieldRelation> relations = new ArrayList<MediaFieldRelation>();
		// An empty IN () list is not valid SQL, so with no collections, or no standard name, the
		// method returns an empty list without querying.
		if (mediaCollections == null || mediaCollections.isEmpty() || standardName == null) {
			return relations;
		}
		StringBuilder query = new StringBuilder("SELECT * FROM " + getMetadataBean(MediaFieldRelation.class).getTableName()
				+ " WHERE UPPER(destStandardId) = ? AND sourceStandardId IN (");
		List<Object> params = new ArrayList<Object>();
		// The name is trimmed and upper-cased to compare against UPPER(destStandardId), so " dc"
		// and "DC" match the same rows.
		params.add(standardName.trim().toUpperCase());
		for (int i = 0; i < mediaCollections.size(); i++) {
			// One placeholder per collection, in the same order as the ids added after the
			// standard name; three collections give "IN (?, ?, ?)".
			query.append(i == 0 ? "?" : ", ?");
			params.add(mediaCollections.get(i).getId());
		}
		query.append(")");
		try {
			return constructObject(query, new BeanListHandler<MediaFieldRelation>(MediaFieldRelation.class), params.toArray());
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the " + standardName + " field relations", e);
		}
	}
}
