package com.selmevia.insight.core.domain.comparator;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders media by the values of up to several fields, given by field id in order of precedence
 * (ids of 0 or less are skipped). Values compare as text ignoring case; a media without a value
 * for a field comes after those with one.
 */
public class LunaMediaComparator implements Comparator<Media>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int[] sortFieldIds;

	public LunaMediaComparator(int[] sortFieldIds) {
		// The array is cloned, so later changes to the caller's array cannot alter the ordering.
		this.sortFieldIds = (sortFieldIds == null) ? new int[0] : sortFieldIds.clone();
	}

	@Override
	public int compare(Media m1, Media m2) {
		for (int fieldId : sortFieldIds) {
			// Field ids of 0 or less are skipped. If no id is usable, every pair ties.
			if (fieldId <= 0) {
				continue;
			}
			String v1 = valueOf(m1, fieldId);
			String v2 = valueOf(m2, fieldId);
			int result;
			if (v1 == null || v2 == null) {
				// A missing value sorts last: null against a value gives 1, and a value against
				// null gives -1. When both are missing, the next field decides.
				result = (v1 == null) ? ((v2 == null) ? 0 : 1) : -1;
			} else {
				result = v1.compareToIgnoreCase(v2);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * @return the media's value of the field as text (several values joined with "; "), or null.
	 */
	private static String valueOf(Media media, int fieldId) {
		List<MediaFieldValue> values = (media == null) ? null : media.getFieldValues();
		if (values == null) {
			return null;
		}
		for (MediaFieldValue mfv : values) {
			// Only the first entry for the field that has a non-null value counts. Later entries
			// for the same field are ignored.
			if (mfv != null && mfv.getField() != null && mfv.getField().getFieldId() == fieldId && mfv.getValue() != null) {
				Object value = mfv.getValue();
				// A collection ["a", "b"] becomes "a; b", and a null element appears as "null". An
				// empty collection gives "", which sorts before every other value that is present.
				if (value instanceof Collection) {
					StringBuilder sb = new StringBuilder();
					for (Object o : (Collection<?>) value) {
						if (sb.length() > 0) {
							sb.append("; ");
						}
						sb.append(o);
					}
					return sb.toString();
				}
				return value.toString();
			}
		}
		return null;
	}
}
