package com.selmevia.insight.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers for splitting lists and matching values against lists of prefixes, and for the
 * "0"/"1" flag strings (one character per flag) kept for the user's helpful tips.
 */
public class ParsingUtils {

	private ParsingUtils() {
	}

	/**
	 * Splits on the delimiter (matched without regard to case), trims each part and drops the
	 * empty ones. A null value gives an empty array.
	 */
	public static String[] splitIgnoreCaseTrim(String value, String delimiter) {
		List<String> parts = splitToArrayList(value, delimiter);
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Splits on the delimiter (matched without regard to case) into trimmed, non-empty parts. A
	 * null or empty value gives an empty list.
	 */
	public static ArrayList<String> splitToArrayList(String value, String delimiter) {
		ArrayList<String> toReturn = new ArrayList<String>();
		if (value == null || value.length() == 0) {
			return toReturn;
		}
		String[] parts;
		if (delimiter == null || delimiter.length() == 0) {
			parts = new String[] { value };
		} else {
			// Pattern.quote makes the delimiter literal, so "." or "|" split on themselves.
			// Example: "a AND b and c" split on "and" gives "a", "b", "c". Limit -1 keeps trailing
			// empty parts, which the trim step below drops.
			parts = Pattern.compile(Pattern.quote(delimiter), Pattern.CASE_INSENSITIVE).split(value, -1);
		}
		for (String part : parts) {
			String trimmed = part.trim();
			if (trimmed.length() > 0) {
				toReturn.add(trimmed);
			}
		}
		return toReturn;
	}

	public static boolean startsWithIgnoreCaseTrim(String value, String prefix) {
		return startsWithIgnoreCaseTrim(value, new String[] { prefix });
	}

	/**
	 * True when the trimmed value starts with one of the trimmed prefixes, ignoring case.
	 */
	public static boolean startsWithIgnoreCaseTrim(String value, String[] prefixes) {
		if (value == null || prefixes == null) {
			return false;
		}
		String v = value.trim().toLowerCase();
		for (String prefix : prefixes) {
			// A blank prefix trims to "" and matches every non-null value.
			if (prefix != null && v.startsWith(prefix.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the trimmed value ends with one of the trimmed suffixes, ignoring case.
	 */
	public static boolean endsWithIgnoreCaseTrim(String value, String[] suffixes) {
		if (value == null || suffixes == null) {
			return false;
		}
		String v = value.trim().toLowerCase();
		for (String suffix : suffixes) {
			if (suffix != null && v.endsWith(suffix.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the value contains one of the trimmed parts, ignoring case.
	 */
	public static boolean containsIgnoreCaseTrim(String value, String[] parts) {
		if (value == null || parts == null) {
			return false;
		}
		// The value is not trimmed but the parts are, so a part matches across the value's own
		// spaces.
		String v = value.toLowerCase();
		for (String part : parts) {
			// A blank part trims to "" and matches every non-null value.
			if (part != null && v.contains(part.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the value equals one of the list's entries, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String value, String[] list) {
		if (value == null || list == null) {
			return false;
		}
		for (String item : list) {
			// Entries are compared as they are, not trimmed; a null entry never matches.
			if (value.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the prefix from the start of the value when it is there, ignoring case.
	 */
	public static String removePrefixIgnoreCase(String value, String prefix) {
		if (value == null || prefix == null || prefix.length() == 0) {
			return value;
		}
		// regionMatches is false when the prefix is longer than the value, so no bounds check is
		// needed.
		if (value.regionMatches(true, 0, prefix, 0, prefix.length())) {
			return value.substring(prefix.length());
		}
		return value;
	}

	/**
	 * Returns a new list with each item once, in the order of first appearance.
	 */
	public static <T> List<T> removeDuplicateItems(List<T> items) {
		if (items == null) {
			return null;
		}
		// LinkedHashSet keeps first-seen order; duplicates are judged by equals() and hashCode().
		return new ArrayList<T>(new LinkedHashSet<T>(items));
	}

	/**
	 * Sets the flag at the index of a "0"/"1" string, padding it with "0" as needed.
	 */
	public static String setStringIndex(String flags, boolean value, int index) {
		StringBuilder sb = new StringBuilder(flags == null ? "" : flags);
		// A negative index leaves the flags unchanged, with null turned into "".
		if (index < 0) {
			return sb.toString();
		}
		// Pads with unset flags up to the index, e.g. setStringIndex("1", true, 3) gives "1001".
		while (sb.length() <= index) {
			sb.append('0');
		}
		sb.setCharAt(index, value ? '1' : '0');
		return sb.toString();
	}

	/**
	 * True when the flag at the index of a "0"/"1" string is set.
	 */
	public static boolean isStringIndex(String flags, int index) {
		// An index past the end reads as unset, so short flag strings need no padding.
		return flags != null && index >= 0 && index < flags.length() && flags.charAt(index) == '1';
	}
}
