package com.selmevia.inscribe.util;

import com.selmevia.inscribe.domain.Collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for lists of editor collections.
 */
public class CollectionUtil {

	/**
	 * Sorts the list in place by collection name, ignoring case; collections without a name go
	 * last.
	 */
	public static void sortCollectionByName(List<Collection> collections) {
		// A null list is left as it is.
		if (collections == null) {
			return;
		}
		Collections.sort(collections, new Comparator<Collection>() {
			public int compare(Collection a, Collection b) {
				String na = a.getCollectionName();
				String nb = b.getCollectionName();
				// A missing name sorts after any name. Two missing names are equal, and since
				// Collections.sort is stable they keep their order.
				if (na == null) {
					return nb == null ? 0 : 1;
				}
				if (nb == null) {
					return -1;
				}
				return na.compareToIgnoreCase(nb);
			}
		});
	}
}
