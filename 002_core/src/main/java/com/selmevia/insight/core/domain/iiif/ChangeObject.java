package com.selmevia.insight.core.domain.iiif;

import java.io.Serializable;

/**
 * A reference in the IIIF Change Discovery (Activity Streams) model: the URL and the type of an
 * object, such as a manifest or a page of the change list.
 */
public class ChangeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String type;

	/**
	 * Both values are set only here, and the class has no setters. ChangeResource adds its own
	 * settable properties.
	 */
	public ChangeObject(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
}
