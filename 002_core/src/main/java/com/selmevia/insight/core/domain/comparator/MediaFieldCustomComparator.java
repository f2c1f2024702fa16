package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the field values of a media in the order of a collection's fields, given as a list of
 * fields (or of field names). Values of fields the list does not name come last.
 */
public class MediaFieldCustomComparator implements Comparator<MediaFieldValue>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> fieldNames = new ArrayList<String>();

	public MediaFieldCustomComparator(List<?> sortedMediaFields) {
		if (sortedMediaFields != null) {
			for (Object field : sortedMediaFields) {
				// A MediaField contributes its field name, and any other object its toString. A
				// null entry stays in the list, so each index keeps matching its position in the
				// given list.
				String name = (field instanceof MediaField) ? ((MediaField) field).getFieldName() : (field == null) ? null : field.toString();
				fieldNames.add((name == null) ? null : name.toLowerCase());
			}
		}
	}

	@Override
	public int compare(MediaFieldValue v1, MediaFieldValue v2) {
		return Integer.compare(position(v1), position(v2));
	}

	private int position(MediaFieldValue value) {
		if (value != null && value.getField() != null && value.getField().getFieldName() != null) {
			// Both sides are lowercased, so matching ignores case. If a name appears twice,
			// indexOf returns its first position.
			int index = fieldNames.indexOf(value.getField().getFieldName().toLowerCase());
			if (index >= 0) {
				return index;
			}
		}
		// Values with no field, no name or a name the list lacks all get MAX_VALUE, so they come
		// last and tie with one another. They keep their relative order only under a stable sort.
		return Integer.MAX_VALUE;
	}
}
