package com.selmevia.insight.core.domain.iiif;

/**
 * A related resource of a change list ("seeAlso"), such as the collection schema, with its media
 * format and the profile it conforms to.
 */
public class ChangeResource extends ChangeObject {

	private static final long serialVersionUID = 1L;

	private String format;
	private String conformsTo;

	/**
	 * format and conformsTo stay null until their setters are called.
	 */
	public ChangeResource(String id, String type) {
		super(id, type);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getConformsTo() {
		return conformsTo;
	}

	public void setConformsTo(String conformsTo) {
		this.conformsTo = conformsTo;
	}
}
