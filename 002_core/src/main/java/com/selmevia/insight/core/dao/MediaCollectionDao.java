/*
 * Declares lookups of media collections by id, all, local and public ones, one suspend operation,
 * and two sets of extended properties: the defaults and those for all collections.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;

import java.util.List;

/**
 * The media collections of the library and their extended properties.
 */
public interface MediaCollectionDao {

	MediaCollection getMediaCollection(String id);

	List<MediaCollection> getAllMediaCollections();

	List<MediaCollection> getLocalMediaCollections();

	List<MediaCollection> getPublicMediaCollections();

	/**
	 * Takes the collection object itself, not its id, and returns nothing.
	 */
	void suspendMediaCollection(MediaCollection mc);

	ExtendedCollectionProperties getDefaultExtendedCollectionProperties();

	ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties();
}
