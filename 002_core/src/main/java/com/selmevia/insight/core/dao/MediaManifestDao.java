package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaManifest;

/**
 * The IIIF manifests made for searches, each under a token.
 */
public interface MediaManifestDao {

	MediaManifest getManifestByToken(String token);

	/**
	 * Looks up by source URL and returns the whole manifest, not a token string.
	 */
	MediaManifest getToken(String sourceUrl);

	boolean isTokenAvailable(String token);

	void saveMediaManifest(MediaManifest manifest);
}
