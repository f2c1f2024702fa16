/*
 * Declares one operation that builds a site map from data the caller has already gathered:
 * collections, a search result, W4 facets, presentations and media groups, with a MessageSource
 * for localized text.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.W4Facets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.springframework.context.MessageSource;

/**
 * Writes the site map of the public part of the library.
 */
public interface AnalyticsDao {

	/**
	 * Both SQLException and IOException are checked, so every caller must catch or declare them.
	 */
	void generateSiteMap(List<MediaCollection> collections, MediaSearchResult searchResult, W4Facets facets, MessageSource messageSource,
			List<Presentation> presentations, List<MediaGroup> mediaGroups) throws SQLException, IOException;
}
