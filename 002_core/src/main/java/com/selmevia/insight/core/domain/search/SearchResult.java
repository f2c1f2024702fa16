package com.selmevia.insight.core.domain.search;

/**
 * The outcome of a search, which may hold only one page of its hits.
 */
public interface SearchResult {

	/** The number of hits of the whole search, not only of the page held. */
	long getTotalNumberOfResults();
}
