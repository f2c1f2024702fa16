/*
 * Declares how facets are built, either from a finished search result or from search criteria,
 * plus related-item facets for one collection, facet values of fields, media counts and unique
 * values per W4 type.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facets;

import java.util.List;
import java.util.Map;

/**
 * Builds the facets (who/what/where/when and field values) of searches and collections.
 */
public interface FacetsDao {

	/**
	 * The sort option travels with the result, so facets from the same result can differ by sort.
	 */
	Facets generateFacets(MediaSearchResult searchResult, String sortOption);

	/**
	 * Builds facets from criteria alone, with no search result passed in.
	 */
	Facets generateFacets(MediaSearchCriteria criteria);

	Facets generateRelatedItemFacets(MediaCollection mc, String relatedItemField, String prefix, Authenticable authenticable);

	List<String> getFacetValues(List<MediaField> mediaFields);

	/**
	 * Returns a single int total over every collection in the list.
	 */
	int getMediaCount(List<MediaCollection> mediaCollections);

	/**
	 * Keyed by W4 type and a prefix; returns a string-to-string map.
	 */
	Map<String, String> getUniqueValues(MediaField.W4Type type, String prefix);
}
