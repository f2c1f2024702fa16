package com.selmevia.insight.core.search.facet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The facet values of a search, in the order they were added or last sorted.
 */
public class Facets {

	protected List<Facet> facets = new ArrayList<Facet>();

	public void add(Facet facet) {
		// Null facets are dropped, so the list never holds null.
		if (facet != null) {
			facets.add(facet);
		}
	}

	public List<Facet> getFacets() {
		// Returns the live list; changing it changes these facets.
		return facets;
	}

	public int getSize() {
		return facets.size();
	}

	public void sort(FacetComparator.Sort sort, FacetComparator.SortOrder sortOrder) {
		Collections.sort(facets, new FacetComparator(sort, sortOrder));
	}
}
