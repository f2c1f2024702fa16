package com.selmevia.insight.core.domain;

import java.util.ArrayList;

/**
 * Something the front end can authenticate and keep in the session: a registered {@link User} or a
 * matching {@link IpRange}. It carries the credentials and the media collections it may see.
 */
public interface Authenticable {

	/**
	 * @return the id of the entity; for a user, the user id.
	 */
	public int getId();

	public Credentials getCredentials();

	/**
	 * @return the collections this entity may see.
	 */
	public ArrayList<MediaCollection> getMediaCollections();

	/**
	 * The parameter is ArrayList rather than List, so callers must pass that concrete type.
	 */
	public void setMediaCollections(ArrayList<MediaCollection> mediaCollections);
}
