package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A mapping of a collection field to a field of a metadata standard (for example Dublin Core for
 * OAI): the standard, the collection's (source) field name and the standard's (destination) field name.
 */
public class MediaFieldRelation implements Serializable {

	/**
	 * Kept fixed so that instances serialized before a compatible change still deserialize. Change
	 * it only when old serialized forms must be rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String sourceStandardId;
	private String sourceFieldName;
	private String destFieldName;

	public MediaFieldRelation() {
	}

	public String getSourceStandardId() {
		return sourceStandardId;
	}

	public void setSourceStandardId(String sourceStandardId) {
		this.sourceStandardId = sourceStandardId;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public String getDestFieldName() {
		return destFieldName;
	}

	public void setDestFieldName(String destFieldName) {
		this.destFieldName = destFieldName;
	}

	@Override
	public String toString() {
		// String concatenation prints an unset field as "null" instead of throwing.
		return "MediaFieldRelation[sourceStandardId=" + sourceStandardId + ", sourceFieldName=" + sourceFieldName + ", destFieldName=" + destFieldName + "]";
	}
}
