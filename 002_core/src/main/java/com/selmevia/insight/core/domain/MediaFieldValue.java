package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * The value a media item holds in one of its collection's fields. The value is a String, or a
 * List of Strings for a field with several values.
 */
public class MediaFieldValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private MediaField field;
	/**
	 * This is typed as Object so that one field can hold either a String or a List. Callers must
	 * check which one it is before casting.
	 */
	private Object value;

	public MediaFieldValue() {
	}

	public MediaFieldValue(MediaField field, Object value) {
		this.field = field;
		this.value = value;
	}

	public MediaField getField() {
		return field;
	}

	public void setField(MediaField field) {
		this.field = field;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A value with no field prints as "null=..." instead of throwing.
		return ((field == null) ? null : field.getFieldName()) + "=" + value;
	}
}
