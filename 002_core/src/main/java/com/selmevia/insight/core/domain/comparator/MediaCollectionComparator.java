/*
 * Compares collections key by key and moves to the next key only on a tie, so collections with the
 * same sort order and the same name (ignoring case) are still told apart by id; a null collection
 * makes the getters throw NullPointerException.
 */
package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaCollection;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders media collections for display: by their sort order, then by name (ignoring case), then
 * by id.
 */
public class MediaCollectionComparator implements Comparator<MediaCollection>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(MediaCollection mc1, MediaCollection mc2) {
		int result = Integer.compare(mc1.getSortOrder(), mc2.getSortOrder());
		if (result == 0) {
			result = compareIgnoreCase(mc1.getCollectionName(), mc2.getCollectionName());
		}
		if (result == 0) {
			result = compareIgnoreCase(mc1.getId(), mc2.getId());
		}
		return result;
	}

	private static int compareIgnoreCase(String s1, String s2) {
		if (s1 == null || s2 == null) {
			// A null sorts after any non-null value and two nulls tie; for example (null, "a")
			// gives 1.
			return (s1 == null) ? ((s2 == null) ? 0 : 1) : -1;
		}
		return s1.compareToIgnoreCase(s2);
	}
}
