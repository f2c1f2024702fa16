package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Sps;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Repairs the SPS list of collections made before books were served: book pages are served as the
 * collection's images are, so each image SPS gets a book SPS of the same number, format, size and
 * URL.
 */
public class SpsFixer {

	private static final Logger logger = Logger.getLogger(SpsFixer.class);

	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_BOOK = 7;

	/**
	 * Adds the book SPS the collection lacks and saves the collection when any was added. Returns
	 * whether the collection changed.
	 */
	public static boolean addCollectionBookSps(Collection collection) {
		// New SPS are gathered first and added after the loop, so the SPS map is not changed while
		// its values are being iterated.
		List<Sps> added = new ArrayList<Sps>();
		for (Sps sps : collection.getSpsMap().values()) {
			if (sps.getMediaType() == MEDIA_TYPE_IMAGE && collection.getSps(sps.getSpsNum(), sps.getFormat(),
					MEDIA_TYPE_BOOK, sps.getResolutionSize()) == null) {
				added.add(new Sps(sps.getResolutionSize(), MEDIA_TYPE_BOOK, sps.getFormat(), sps.getUrl(), sps.getSpsNum()));
			}
		}
		// When every image SPS already has its book SPS, the collection is neither saved nor
		// logged.
		if (added.isEmpty()) {
			return false;
		}
		for (Sps sps : added) {
			collection.addSps(sps);
		}
		CollectionService.updateCollection(collection);
		logger.info("Added " + added.size() + " book SPS to collection " + collection.getId());
		return true;
	}
}
