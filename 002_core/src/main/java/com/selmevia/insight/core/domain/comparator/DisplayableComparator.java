package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders search results (media groups, presentations) by how well their display name matches the
 * search text: an exact match first, then names starting with the text, then names holding it,
 * then the rest; alphabetically (ignoring case) within each rank.
 */
public class DisplayableComparator implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String searchText;

	public DisplayableComparator(String searchText) {
		// The search text is normalized once, here, and rank compares it against names lowercased
		// the same way.
		this.searchText = (searchText == null) ? "" : searchText.trim().toLowerCase();
	}

	@Override
	public int compare(Object o1, Object o2) {
		String name1 = displayName(o1);
		String name2 = displayName(o2);
		// Rank decides first. For the search "rome", the names "rome", "rome art", "old rome" and
		// "paris" get ranks 0, 1, 2 and 3.
		int result = Integer.compare(rank(name1), rank(name2));
		if (result == 0) {
			// Both names are already lowercased, so this comparison ignores case.
			result = name1.compareTo(name2);
		}
		return result;
	}

	private int rank(String name) {
		// With empty search text every name gets rank 0, so the order is purely alphabetical.
		if (searchText.length() == 0) {
			return 0;
		}
		if (name.equals(searchText)) {
			return 0;
		}
		if (name.startsWith(searchText)) {
			return 1;
		}
		if (name.contains(searchText)) {
			return 2;
		}
		return 3;
	}

	private static String displayName(Object o) {
		String name = null;
		if (o instanceof MediaGroup) {
			name = ((MediaGroup) o).getDisplayName();
		} else if (o instanceof Presentation) {
			name = ((Presentation) o).getDisplayName();
		} else if (o instanceof Media) {
			name = ((Media) o).getDisplayName();
		} else if (o != null) {
			name = o.toString();
		}
		// A null object or a null name becomes "", which sorts before any other name of the same
		// rank.
		return (name == null) ? "" : name.trim().toLowerCase();
	}
}
