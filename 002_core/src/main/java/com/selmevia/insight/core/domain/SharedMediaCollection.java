package com.selmevia.insight.core.domain;

/**
 * A media collection that another institution shares with this one; its media are
 * {@link SharedLunaMedia}.
 */
public class SharedMediaCollection extends MediaCollection {

	private static final long serialVersionUID = 1L;

	public SharedMediaCollection() {
		// Every instance is flagged as shared from the moment it is built.
		setShared(true);
	}
}
