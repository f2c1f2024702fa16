package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A range of IP addresses that is granted access without a login. A request coming from inside
 * the range is authenticated as this range, with its credentials and collections.
 */
public class IpRange implements Authenticable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private Credentials credentials;
	/**
	 * This starts as an empty list, so a range given no collections reports an empty list rather
	 * than null. The setter can still store null.
	 */
	private ArrayList<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();

	public IpRange() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public ArrayList<MediaCollection> getMediaCollections() {
		return mediaCollections;
	}

	public void setMediaCollections(ArrayList<MediaCollection> mediaCollections) {
		this.mediaCollections = mediaCollections;
	}

	@Override
	public String toString() {
		// The collections are left out, so the text stays short however many collections the range
		// holds.
		return "IpRange[id=" + id + ", credentials=" + credentials + "]";
	}
}
