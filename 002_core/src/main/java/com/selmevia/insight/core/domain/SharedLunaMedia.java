package com.selmevia.insight.core.domain;

/**
 * A library media item that belongs to a {@link SharedMediaCollection}.
 */
public class SharedLunaMedia extends LunaMedia {

	private static final long serialVersionUID = 1L;

	public SharedLunaMedia() {
		// This class adds no state; only its type differs from LunaMedia.
		super();
	}
}
