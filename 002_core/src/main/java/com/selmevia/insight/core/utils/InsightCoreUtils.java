package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;

import java.security.SecureRandom;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers around Luna media ids ("institution~collection~uniqueCollection~objectId~mediaId", the
 * first three parts being the collection id), sort field validation, random tokens and text with
 * anchors.
 */
public class InsightCoreUtils {

	public static final String ID_SEPARATOR = "~";

	/**
	 * Only the first part may hold letters or "_". The others are digits, and the object id may be
	 * empty, e.g. "INST~12~12~~345".
	 */
	private static final Pattern LUNA_MEDIA_ID = Pattern.compile("^\\w+~[0-9]+~[0-9]+~[0-9]*~[0-9]+$");

	/**
	 * DOTALL lets an anchor span lines; .*? stops at the first "</a>".
	 */
	private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*>.*?</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final String DIGITS = "0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	private InsightCoreUtils() {
	}

	/**
	 * True for ids of the form "institution~collection~uniqueCollection~objectId~mediaId" (the
	 * object id may be empty).
	 */
	public static boolean isValidLunaMediaIdFormat(String id) {
		return id != null && LUNA_MEDIA_ID.matcher(id).matches();
	}

	/**
	 * The Luna media id of a media of the collection: "collectionId~objectId~mediaId" (the object
	 * id may be empty, as for media of the external library).
	 */
	public static String constructMediaId(String collectionId, String objectId, String mediaId) {
		// A null object id leaves an empty part, so the id keeps five parts: ("INST~1~1", null,
		// "7") gives "INST~1~1~~7".
		return collectionId + ID_SEPARATOR + (objectId == null ? "" : objectId) + ID_SEPARATOR + mediaId;
	}

	/**
	 * The collection id (the first three parts) of a Luna media id; an id of fewer parts is
	 * returned as it is, null gives "".
	 */
	public static String getCollectionIdFromLunaMediaId(String id) {
		if (id == null) {
			return "";
		}
		// Empty parts are kept, so an empty object id does not shift the later parts.
		String[] parts = StringUtils.splitPreserveAllTokens(id, ID_SEPARATOR);
		if (parts.length < 3) {
			return id;
		}
		return parts[0] + ID_SEPARATOR + parts[1] + ID_SEPARATOR + parts[2];
	}

	public static String getCollectionIdFromLunaMedia(LunaMedia media) {
		if (media == null || media.getId() == null) {
			return "";
		}
		return getCollectionIdFromLunaMediaId(String.valueOf(media.getId()));
	}

	/**
	 * The media id (the last part) of a Luna media id; a plain number is returned as it is, and
	 * anything else gives -1.
	 */
	public static int getMediaIdFromLunaMediaId(String id) {
		// Index 4 is the fifth part: "INST~1~1~~42" gives 42.
		return getNumericPart(id, 4);
	}

	/**
	 * The object (record) id, the fourth part of a Luna media id, or -1.
	 */
	public static int getObjectIdFromLunaMediaId(String id) {
		// Index 3: an empty object id, as in "INST~1~1~~42", fails to parse and gives -1.
		return getNumericPart(id, 3);
	}

	private static int getNumericPart(String id, int index) {
		if (id == null) {
			return -1;
		}
		String value = id.trim();
		// a detail id may carry ":<title>" after the media id
		int colon = value.indexOf(':');
		if (colon > -1) {
			value = value.substring(0, colon);
		}
		String[] parts = StringUtils.splitPreserveAllTokens(value, ID_SEPARATOR);
		String part = null;
		// A single part is taken as the number itself for any index, so "42" gives 42 as both
		// media and object id.
		if (parts.length == 1) {
			part = parts[0];
		} else if (parts.length > index) {
			part = parts[index];
		}
		// A missing part leaves part null, which parseInt rejects with NumberFormatException,
		// giving -1.
		try {
			return Integer.parseInt(part);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Keeps the requested sort fields that are sortable fields of one of the collections, in
	 * order, joined by ","; a leading "-" (descending) is kept.
	 */
	public static String getValidatedSortFields(List<String> fieldNames, List<MediaCollection> collections) {
		StringBuilder sb = new StringBuilder();
		if (fieldNames == null || collections == null) {
			return "";
		}
		for (String fieldName : fieldNames) {
			if (fieldName == null) {
				continue;
			}
			String name = fieldName.trim();
			// Only the name after "-" is checked, but it is appended with its "-": ["-date", "x"]
			// gives "-date" when only date is sortable.
			String bare = name.startsWith("-") ? name.substring(1) : name;
			if (bare.length() > 0 && isSortField(bare, collections)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(name);
			}
		}
		return sb.toString();
	}

	private static boolean isSortField(String name, List<MediaCollection> collections) {
		for (MediaCollection mc : collections) {
			if (mc == null || mc.getMediaFields() == null) {
				continue;
			}
			for (MediaField mf : mc.getMediaFields()) {
				// Names match without case, and the result keeps the requested spelling.
				if (mf != null && mf.isSortable() && name.equalsIgnoreCase(mf.getFieldName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A random string of letters and digits (digits only when numericOnly), without the
	 * characters of charsToExclude.
	 */
	public static String constructRandomString(int length, boolean numericOnly, String charsToExclude) {
		String alphabet = numericOnly ? DIGITS : LETTERS_AND_DIGITS;
		if (charsToExclude != null) {
			StringBuilder kept = new StringBuilder();
			for (char c : alphabet.toCharArray()) {
				if (charsToExclude.indexOf(c) < 0) {
					kept.append(c);
				}
			}
			alphabet = kept.toString();
		}
		// An empty alphabet throws here, as nextInt needs a positive bound.
		if (alphabet.length() == 0) {
			throw new IllegalArgumentException("All characters are excluded");
		}
		// Zero gives "", and a negative length throws from the StringBuilder.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/**
	 * Turns one search term into a value the query language reads as one term in a
	 * "field|value" clause: the "|" separator is removed and a term of several words is quoted
	 * as a phrase.
	 */
	public static String createCatalogDataFullTextQuery(String query) {
		if (query == null) {
			return "";
		}
		// A "|" would split the "field|value" clause, so it becomes a space.
		String term = query.replace("|", " ").trim();
		// A term already wholly quoted is kept, inner quotes included. length > 1 stops a lone
		// quote from counting as quoted.
		boolean quoted = term.length() > 1 && term.startsWith("\"") && term.endsWith("\"");
		if (!quoted) {
			// Stray quotes are dropped before quoting, so 'red "car' becomes '"red car"'.
			term = term.replace("\"", "");
			if (term.indexOf(' ') > -1) {
				term = "\"" + term + "\"";
			}
		}
		return term;
	}

	/**
	 * True when the text holds an HTML anchor element.
	 */
	public static boolean hasAnchor(String value) {
		return value != null && ANCHOR.matcher(value).find();
	}

	/**
	 * Cuts text that holds anchors after maxLength visible characters, never inside a tag; an
	 * anchor cut in its text is closed, and the suffix is added when something was cut.
	 */
	public static String subStringAnchor(String value, int maxLength, String suffix) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Matcher tags = TAG.matcher(value);
		int visible = 0;
		int pos = 0;
		boolean openAnchor = false;
		boolean cut = false;
		while (pos < value.length()) {
			// Only a tag starting right at pos is copied whole; any other text is taken one
			// character at a time.
			if (tags.find(pos) && tags.start() == pos) {
				String tag = tags.group();
				String lower = tag.toLowerCase();
				// "<a " or "<a>" opens an anchor; "<abbr>" does not.
				if (lower.startsWith("<a ") || lower.equals("<a>")) {
					openAnchor = true;
				} else if (lower.startsWith("</a")) {
					openAnchor = false;
				}
				// Tags are copied but not counted, so the cut never falls inside a tag.
				sb.append(tag);
				pos = tags.end();
				continue;
			}
			// The limit is checked before each visible character. Tags right after the last kept
			// character are still copied, and cut is set only when visible text remains.
			if (visible >= maxLength) {
				cut = true;
				break;
			}
			sb.append(value.charAt(pos));
			visible++;
			pos++;
		}
		// "<a href=x>abcdef</a>" with maxLength 3 gives "<a href=x>abc</a>" and then the suffix.
		if (openAnchor && cut) {
			sb.append("</a>");
		}
		if (cut && suffix != null) {
			sb.append(suffix);
		}
		return sb.toString();
	}
}
