/*
 * Facets.sort and W4Facets.sort build one per call for Collections.sort; the secondary key fixes
 * the order of facets tied on the primary one.
 */
package com.selmevia.insight.core.search.facet;

import java.util.Comparator;

/**
 * Orders facets by their value (case-insensitive, then by count) or by their count (then by
 * value), ascending or descending.
 */
public class FacetComparator implements Comparator<Facet> {

	public enum Sort {
		BY_VALUE,
		BY_COUNT
	}

	public enum SortOrder {
		ASC,
		DESC
	}

	private final Sort sort;
	private final SortOrder sortOrder;

	public FacetComparator(Sort sort, SortOrder sortOrder) {
		// Null arguments fall back to BY_VALUE and ASC.
		this.sort = sort == null ? Sort.BY_VALUE : sort;
		this.sortOrder = sortOrder == null ? SortOrder.ASC : sortOrder;
	}

	@Override
	public int compare(Facet f1, Facet f2) {
		int result;
		if (sort == Sort.BY_COUNT) {
			result = compareCounts(f1, f2);
			if (result == 0) {
				result = compareValues(f1, f2);
			}
		}
		else {
			result = compareValues(f1, f2);
			if (result == 0) {
				result = compareCounts(f1, f2);
			}
		}
		// Negating the whole result also reverses the tie-break order.
		return sortOrder == SortOrder.DESC ? -result : result;
	}

	private static int compareCounts(Facet f1, Facet f2) {
		return Integer.compare(f1.getCount(), f2.getCount());
	}

	private static int compareValues(Facet f1, Facet f2) {
		String v1 = f1.getValue();
		String v2 = f2.getValue();
		if (v1 == null || v2 == null) {
			// Null values sort first; two nulls are equal.
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		int result = v1.compareToIgnoreCase(v2);
		// "Paris" and "paris" tie ignoring case, so case-sensitive order decides.
		return result != 0 ? result : v1.compareTo(v2);
	}
}
