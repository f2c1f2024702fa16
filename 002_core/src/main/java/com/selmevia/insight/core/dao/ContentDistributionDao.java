package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes the public collections of this library to other libraries and fetches theirs.
 */
public interface ContentDistributionDao {

	void setAllLocalMediaCollections(List<MediaCollection> localMediaCollections);

	String getPathToPublicContent();

	void fetchExternalPublicContent(List<String> urls);

	void publishConsolidatedExternalPublicContent(List<String> urls);

	/**
	 * Takes a concrete ArrayList rather than a List, so callers must pass that type.
	 */
	void publishPublicContent(ArrayList<MediaCollection> mediaCollections);
}
