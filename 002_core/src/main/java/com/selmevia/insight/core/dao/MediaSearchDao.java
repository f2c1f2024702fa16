/*
 * Declares paged and randomized searches of media.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;

/**
 * Searches the media index.
 */
public interface MediaSearchDao {

	/**
	 * Pages by offset and a maximum number of documents.
	 */
	MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments);

	/**
	 * Adds a fullData flag to the paged form.
	 */
	MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean fullData);

	/**
	 * Takes a seed but no offset.
	 */
	MediaSearchResult findMediaRandomized(MediaSearchCriteria criteria, int maximumNumberOfDocuments, String seed);
}
