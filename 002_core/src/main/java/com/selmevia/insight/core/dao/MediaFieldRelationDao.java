package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;

import java.util.List;

/**
 * How the fields of collections map to the fields of a standard (such as Dublin Core).
 */
public interface MediaFieldRelationDao {

	/**
	 * The standard is named by a string, not by an object or id.
	 */
	List<MediaFieldRelation> getAllMediaFieldRelations(List<MediaCollection> mediaCollections, String standardName);
}
