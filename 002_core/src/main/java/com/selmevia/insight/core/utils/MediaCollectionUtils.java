package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.MediaCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks collections out of a list by the comma-separated ids or names a request gives.
 */
public class MediaCollectionUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private MediaCollectionUtils() {
	}

	/**
	 * The collections of the list named in the comma-separated selection, each entry matching a
	 * collection's id, abbreviated name or name (without case); list order, each collection once.
	 */
	public static List<MediaCollection> getSelectedCollections(List<MediaCollection> collections, String selection) {
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
		if (collections == null || selection == null) {
			return toReturn;
		}
		// Entries are trimmed and blank ones dropped, so "a, ,b" selects by "a" and "b" alone.
		String[] names = ParsingUtils.splitIgnoreCaseTrim(selection, ",");
		for (MediaCollection mc : collections) {
			// contains() uses equals(), so a collection listed twice, or equal to one already
			// taken, is returned once.
			if (mc == null || toReturn.contains(mc)) {
				continue;
			}
			if (ParsingUtils.equalsIgnoreCase(mc.getId(), names)
					|| ParsingUtils.equalsIgnoreCase(mc.getAbbreviatedName(), names)
					|| ParsingUtils.equalsIgnoreCase(mc.getCollectionName(), names)) {
				toReturn.add(mc);
			}
		}
		return toReturn;
	}

	/**
	 * The server address of the collection of that id in the list, or "" when it is not there.
	 */
	public static String getServerAddressFromList(List<MediaCollection> collections, String collectionId) {
		if (collections != null && collectionId != null) {
			for (MediaCollection mc : collections) {
				if (mc != null && collectionId.equalsIgnoreCase(mc.getId())) {
					// A matching collection without an address still gives "", so callers never
					// get null.
					return mc.getServerAddress() == null ? "" : mc.getServerAddress();
				}
			}
		}
		return "";
	}
}
