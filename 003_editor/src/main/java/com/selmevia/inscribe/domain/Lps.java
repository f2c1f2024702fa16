package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * The logical path segment (LPS) of a media: the folder, relative to the media folders and to the
 * SPS URLs, that holds a batch's files. Built from the collection, the owner and the batch, as in
 * "inst-coll-unique/owner/batch", or taken as stored.
 */
public class Lps implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lpsValue;

	public Lps(String lpsValue) {
		this.lpsValue = lpsValue;
	}

	/**
	 * The "~" of the collection id becomes "-", so that the segment can follow an SPS key in a
	 * media URL.
	 */
	public Lps(LunaCollectionId lunaCollectionId, long userId, long batchId) {
		// For "DEFAULT~0~0", user 7 and batch 12 the segment is "DEFAULT-0-0/7/12". A null id
		// gives "null-…" through String.valueOf.
		this.lpsValue = String.valueOf(lunaCollectionId).replace("~", "-") + "/" + userId + "/" + batchId;
	}

	public String getLpsValue() {
		return lpsValue;
	}

	@Override
	public String toString() {
		return lpsValue;
	}
}
