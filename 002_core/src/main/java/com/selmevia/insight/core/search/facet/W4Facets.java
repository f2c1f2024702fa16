package com.selmevia.insight.core.search.facet;

import com.selmevia.insight.core.domain.MediaField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facets split by the who/what/where/when groups the browse pages show. A facet added to a group
 * is also one of all facets (getFacets, getSize).
 */
public class W4Facets extends Facets {

	private List<Facet> who = new ArrayList<Facet>();
	private List<Facet> what = new ArrayList<Facet>();
	private List<Facet> where = new ArrayList<Facet>();
	private List<Facet> when = new ArrayList<Facet>();

	/**
	 * Adds the facet to the group of the given type and to all facets.
	 */
	public void add(MediaField.W4Type type, Facet facet) {
		List<Facet> group = getGroup(type);
		if (facet != null && group != null) {
			group.add(facet);
		}
		// Always added to all facets, even when the type is null or has no group; add(Facet) drops
		// a null facet.
		add(facet);
	}

	public List<Facet> getWho() {
		return who;
	}

	public List<Facet> getWhat() {
		return what;
	}

	public List<Facet> getWhere() {
		return where;
	}

	public List<Facet> getWhen() {
		return when;
	}

	/**
	 * Sorts the facets of one group only.
	 */
	public void sort(FacetComparator.Sort sort, FacetComparator.SortOrder sortOrder, MediaField.W4Type type) {
		// Only the group list is sorted; the order of all facets (getFacets) stays as it was.
		List<Facet> group = getGroup(type);
		if (group != null) {
			Collections.sort(group, new FacetComparator(sort, sortOrder));
		}
	}

	private List<Facet> getGroup(MediaField.W4Type type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case WHO:
				return who;
			case WHAT:
				return what;
			case WHERE:
				return where;
			case WHEN:
				return when;
			default:
				// A type without a group gives null, and callers then skip grouping.
				return null;
		}
	}
}
