/*
 * Declares the field lists of a single collection or of several, the field order cached per
 * collection id, the field values of a media, and the unique values of one field.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;

import java.util.List;
import java.util.Map;

/**
 * The fields of the collections of one kind (keyed by collection type) and the field values of their media.
 */
public interface MediaFieldDao {

	List<MediaField> getAllMediaFields(MediaCollection mc);

	/**
	 * Take a list of collections, where the surrounding methods take one collection.
	 */
	List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mediaCollections);

	List<MediaField> getPreviewMediaFields(List<MediaCollection> mediaCollections);

	List<MediaField> getW4MediaFields(MediaCollection mc);

	/**
	 * Keyed by the collection's string id rather than the collection object.
	 */
	List<MediaField> getFieldOrderFromCache(String collectionId);

	/**
	 * Overloaded for LunaMedia and Media; the argument's static type picks the overload.
	 */
	List<MediaFieldValue> getMediaFieldValues(LunaMedia media);

	List<MediaFieldValue> getMediaFieldValues(Media media);

	/**
	 * Narrows by a term within one collection and field; returns a string-to-string map.
	 */
	Map<String, String> getUniqueValues(String term, MediaCollection mc, MediaField mf);
}
