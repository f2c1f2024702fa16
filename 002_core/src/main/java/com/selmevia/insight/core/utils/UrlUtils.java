package com.selmevia.insight.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * URL helpers: query parameters (read, append, strip), sanitizing, scheme changes and the
 * slashed who/what/where/when ("W4") form of browse URLs, in which each term is a path pair such
 * as ".../who/Smith/what/Map" whose value is URL-encoded.
 */
public class UrlUtils {

	public static final String WHO = "who";
	public static final String WHAT = "what";
	public static final String WHERE = "where";
	public static final String WHEN = "when";

	private static final String[] W4_KEYS = { WHO, WHAT, WHERE, WHEN };

	private static final String ENCODING = "UTF-8";

	/**
	 * The match stops at the next "?", "&", "#" or "/", so the query and the rest of the path
	 * stay.
	 */
	private static final Pattern JSESSIONID = Pattern.compile(";jsessionid=[^?&#/]*", Pattern.CASE_INSENSITIVE);

	/**
	 * \s* also catches forms such as "javascript :"; vbscript is removed too.
	 */
	private static final Pattern JAVASCRIPT = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);

	private UrlUtils() {
	}

	// ---- query parameters

	/**
	 * The query part of the url, with its leading "?", or "" when it has none.
	 */
	public static String getParams(String url) {
		if (url == null) {
			return "";
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return "";
		}
		String params = url.substring(q);
		// The fragment is dropped: "p?x=1#top" gives "?x=1".
		int hash = params.indexOf('#');
		return hash > -1 ? params.substring(0, hash) : params;
	}

	/**
	 * The raw (still encoded) value of the first parameter of that name, or "" when absent.
	 */
	public static String getParameter(String url, String name) {
		String params = getParams(url);
		// A bare "?" carries no parameters.
		if (params.length() < 2 || name == null) {
			return "";
		}
		for (String pair : params.substring(1).split("&")) {
			int eq = pair.indexOf('=');
			String key = eq > -1 ? pair.substring(0, eq) : pair;
			// Names are compared with case here, unlike stripParameters; the value is returned
			// without decoding.
			if (key.equals(name)) {
				return eq > -1 ? pair.substring(eq + 1) : "";
			}
		}
		return "";
	}

	/**
	 * Adds name=value (the value URL-encoded) to the url, replacing a parameter of that name
	 * already there; a null value leaves the url as it is.
	 */
	public static String appendParameter(String url, String name, Object value) {
		if (value == null || name == null) {
			return url;
		}
		// Stripping first (without case) leaves only the new value, placed at the end, even when
		// the name was there several times.
		String base = stripParameter(url == null ? "" : url, name);
		String fragment = "";
		int hash = base.indexOf('#');
		if (hash > -1) {
			fragment = base.substring(hash);
			base = base.substring(0, hash);
		}
		// Example: "p" gives "p?n=v"; "p?" and "p?a=1&" need no separator; "p?a=1" gives
		// "p?a=1&n=v". The fragment goes back after the new parameter.
		String separator = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
		return base + separator + name + "=" + encode(String.valueOf(value)) + fragment;
	}

	/**
	 * Adds every parameter of the request (each value, URL-encoded) that is neither in skipParams
	 * nor already on the url.
	 */
	public static String appendParameters(String url, HttpServletRequest request, String[] skipParams) {
		return appendParameters(url, request, skipParams == null ? null : Arrays.asList(skipParams));
	}

	public static String appendParameters(String url, HttpServletRequest request, Collection<String> skipParams) {
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		if (request == null) {
			return sb.toString();
		}
		// The names on the url are read once, so every value of a multi-valued request parameter
		// gets appended.
		List<String> onUrl = getParameterNames(sb.toString());
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Names already on the url are compared with case; skipParams matching follows the
			// collection's own contains().
			if ((skipParams != null && skipParams.contains(name)) || onUrl.contains(name)) {
				continue;
			}
			String[] values = request.getParameterValues(name);
			if (values == null) {
				continue;
			}
			for (String value : values) {
				sb.append(sb.indexOf("?") < 0 ? "?" : "&").append(name).append('=').append(encode(value));
			}
		}
		return sb.toString();
	}

	private static List<String> getParameterNames(String url) {
		List<String> names = new ArrayList<String>();
		String params = getParams(url);
		if (params.length() > 1) {
			for (String pair : params.substring(1).split("&")) {
				int eq = pair.indexOf('=');
				names.add(eq > -1 ? pair.substring(0, eq) : pair);
			}
		}
		return names;
	}

	/**
	 * Removes every occurrence of the parameter from the url.
	 */
	public static String stripParameter(String url, String name) {
		return stripParameters(url, new String[] { name });
	}

	/**
	 * Removes every occurrence of the named parameters (names compared without case) from the url.
	 */
	public static String stripParameters(String url, String[] names) {
		if (url == null || names == null) {
			return url;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return url;
		}
		String base = url.substring(0, q);
		String query = url.substring(q + 1);
		String fragment = "";
		int hash = query.indexOf('#');
		if (hash > -1) {
			fragment = query.substring(hash);
			query = query.substring(0, hash);
		}
		StringBuilder kept = new StringBuilder();
		for (String pair : query.split("&")) {
			// Empty pairs from "&&" or a trailing "&" are dropped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq > -1 ? pair.substring(0, eq) : pair;
			if (ParsingUtils.equalsIgnoreCase(key, names)) {
				continue;
			}
			// Kept pairs are copied raw, their encoding untouched.
			kept.append(kept.length() == 0 ? "" : "&").append(pair);
		}
		// Example: stripping "a" from "p?a=1&b=2#f" gives "p?b=2#f"; stripping "a" and "b" gives
		// "p#f".
		return base + (kept.length() > 0 ? "?" + kept : "") + fragment;
	}

	/**
	 * The url without its query and fragment.
	 */
	public static String stripAllParameters(String url) {
		if (url == null) {
			return null;
		}
		int end = url.length();
		int q = url.indexOf('?');
		int hash = url.indexOf('#');
		if (q > -1) {
			end = q;
		}
		// A "#" before any "?" ends the url, since a "?" inside the fragment is not a query.
		if (hash > -1 && hash < end) {
			end = hash;
		}
		return url.substring(0, end);
	}

	/**
	 * Removes the ";jsessionid=..." part that servlet containers add to URLs.
	 */
	public static String removeJsessionParameter(String url) {
		if (url == null) {
			return null;
		}
		return JSESSIONID.matcher(url).replaceAll("");
	}

	/**
	 * Trims the url, turns "&amp;amp;" back into "&amp;", removes the session id and empty
	 * parameter separators. Null gives "".
	 */
	public static String cleanupUrl(String url) {
		if (url == null) {
			return "";
		}
		// Example: " p;jsessionid=X?&a=1&amp;&amp;b=2& " ends as "p?a=1&b=2".
		String toReturn = removeJsessionParameter(url.trim().replace("&amp;", "&"));
		toReturn = toReturn.replaceAll("&{2,}", "&").replace("?&", "?");
		// Loops because the url can end in several separators, as "p?&".
		while (toReturn.endsWith("&") || toReturn.endsWith("?")) {
			toReturn = toReturn.substring(0, toReturn.length() - 1);
		}
		return toReturn;
	}

	// ---- sanitizing

	/**
	 * Removes what could break out of an HTML attribute or run script: angle brackets, quotes,
	 * back ticks, line breaks and "javascript:" schemes. Null gives "".
	 */
	public static String sanitize(String value) {
		if (value == null) {
			return "";
		}
		// Characters are removed rather than escaped, so the result can be shorter than the input.
		String toReturn = value.replaceAll("[<>\"'`\\r\\n\\t\\x00]", "");
		String previous;
		// Repeats until nothing changes, because one removal can join a new scheme:
		// "javajavascript:script:" becomes "javascript:" after one pass.
		do {
			previous = toReturn;
			toReturn = JAVASCRIPT.matcher(toReturn).replaceAll("");
		} while (!previous.equals(toReturn));
		return toReturn;
	}

	/**
	 * URL-decodes (UTF-8) then sanitizes; a value that does not decode is sanitized as it is.
	 */
	public static String decodeAndSanitize(String url) {
		// Decoding first means an encoded "%3C" is removed as "<" instead of slipping through.
		return sanitize(decode(url));
	}

	/**
	 * Decodes and sanitizes, then escapes what is left for use in HTML text or attributes.
	 */
	public static String decodeSanitizeForHtml(String url) {
		return StringEscapeUtils.escapeHtml(decodeAndSanitize(url));
	}

	/**
	 * An HTML anchor to the url (opening in a new window); a maxLength of zero or more cuts the
	 * text to that length and adds the suffix.
	 */
	public static String renderAsAnchor(String text, String url, int maxLength, String suffix) {
		String display = text == null ? "" : text;
		// A negative maxLength keeps the whole text; the suffix does not count toward maxLength.
		// Example: "Hello world", 5, "..." gives "Hello...".
		if (maxLength >= 0 && display.length() > maxLength) {
			display = display.substring(0, maxLength) + (suffix == null ? "" : suffix);
		}
		// The url is sanitized and then escaped; the text is only escaped.
		return "<a href=\"" + StringEscapeUtils.escapeHtml(sanitize(url)) + "\" target=\"_blank\">"
				+ StringEscapeUtils.escapeHtml(display) + "</a>";
	}

	// ---- schemes

	public static String forceHttp(String url) {
		if (url != null && url.regionMatches(true, 0, "https://", 0, 8)) {
			return "http://" + url.substring(8);
		}
		return url;
	}

	public static String forceHttps(String url) {
		if (url != null && url.regionMatches(true, 0, "http://", 0, 7)) {
			return "https://" + url.substring(7);
		}
		return url;
	}

	// ---- W4 (who/what/where/when) urls

	public static ArrayList<String> getWhoListFromURL(String url) {
		return getW4ListFromURL(url, WHO);
	}

	public static ArrayList<String> getWhatListFromURL(String url) {
		return getW4ListFromURL(url, WHAT);
	}

	public static ArrayList<String> getWhereListFromURL(String url) {
		return getW4ListFromURL(url, WHERE);
	}

	public static ArrayList<String> getWhenListFromURL(String url) {
		return getW4ListFromURL(url, WHEN);
	}

	/**
	 * The raw (still encoded) values of one W4 key: each "/key/value" pair of the path, then each
	 * key=value parameter of the query.
	 */
	private static ArrayList<String> getW4ListFromURL(String url, String key) {
		ArrayList<String> toReturn = new ArrayList<String>();
		if (url == null) {
			return toReturn;
		}
		List<String> segments = getPathSegments(url);
		// Stopping before the last segment ignores a key with no value after it. The i++ below
		// skips the value, so in "/who/what" the "what" is read as a value, not as a key.
		for (int i = 0; i < segments.size() - 1; i++) {
			if (isW4Key(segments.get(i))) {
				if (segments.get(i).equalsIgnoreCase(key)) {
					toReturn.add(segments.get(i + 1));
				}
				i++;
			}
		}
		String params = getParams(url);
		if (params.length() > 1) {
			for (String pair : params.substring(1).split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 rejects "=x", and the length check rejects "who=", so empty keys and
				// values are never returned. Keys match without case.
				if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(key) && eq < pair.length() - 1) {
					toReturn.add(pair.substring(eq + 1));
				}
			}
		}
		return toReturn;
	}

	/**
	 * The W4 path part for the terms, e.g. "/who/Smith/what/Map"; null lists count as empty.
	 */
	public static String createSlashedW4String(List<String> who, List<String> what, List<String> where,
			List<String> when) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		appendW4(sb, WHO, who);
		appendW4(sb, WHAT, what);
		appendW4(sb, WHERE, where);
		appendW4(sb, WHEN, when);
		return sb.toString();
	}

	private static void appendW4(StringBuilder sb, String key, List<String> values)
			throws UnsupportedEncodingException {
		if (values == null) {
			return;
		}
		for (String value : values) {
			if (StringUtils.isNotEmpty(value)) {
				// URLEncoder writes spaces as "+", e.g. "New York" gives "/where/New+York".
				sb.append('/').append(key).append('/').append(URLEncoder.encode(value, ENCODING));
			}
		}
	}

	/**
	 * Moves the who/what/where/when parameters of the url into its path as "/key/value" pairs and
	 * keeps the other parameters as the query. Null gives "".
	 */
	public static String getSlashedUrl(String url) {
		if (url == null) {
			return "";
		}
		String path = stripAllParameters(url);
		String params = getParams(url);
		StringBuilder slashed = new StringBuilder(path);
		StringBuilder query = new StringBuilder();
		if (params.length() > 1) {
			for (String pair : params.substring(1).split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq > -1 ? pair.substring(0, eq) : pair;
				if (isW4Key(key)) {
					if (eq > -1 && eq < pair.length() - 1) {
						// Drops a trailing slash to avoid "//": "/browse/?who=A" gives
						// "/browse/who/A".
						if (slashed.length() > 0 && slashed.charAt(slashed.length() - 1) == '/') {
							slashed.setLength(slashed.length() - 1);
						}
						// The key is lower-cased and the value copied still encoded. Example:
						// "/browse?who=Smith&page=2" gives "/browse/who/Smith?page=2"; any
						// fragment is dropped.
						slashed.append('/').append(key.toLowerCase()).append('/').append(pair.substring(eq + 1));
					}
				} else {
					query.append(query.length() == 0 ? "?" : "&").append(pair);
				}
			}
		}
		return slashed.toString() + query;
	}

	/**
	 * The collection part of a url: without a prefix, the path segment just before the W4 part
	 * (or the last segment when there is none, "" for a path ending in "/"); with a prefix, the
	 * segment that follows its last occurrence in the path.
	 */
	public static String getCollectionFromURL(String url, String prefix) {
		if (url == null) {
			return null;
		}
		String path = stripAllParameters(removeJsessionParameter(url));
		if (prefix != null && prefix.length() > 0) {
			// lastIndexOf works on the raw path, so the prefix can match inside a segment.
			// Example: "/a/coll/X/who/Y" with prefix "/coll/" gives "X".
			int at = path.lastIndexOf(prefix);
			if (at < 0) {
				return null;
			}
			String rest = path.substring(at + prefix.length());
			int slash = rest.indexOf('/');
			return decode(slash > -1 ? rest.substring(0, slash) : rest);
		}
		// Removes scheme and host so the host is never taken as a path segment.
		String schemeless = path.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		// splitPreserveAllTokens keeps empty segments. Example: "/browse/Maps/who/Smith" gives "",
		// "browse", "Maps", "who", "Smith"; the W4 part starts at 3, so "Maps" is returned.
		String[] segments = StringUtils.splitPreserveAllTokens(schemeless, '/');
		if (segments == null || segments.length == 0) {
			return "";
		}
		int end = segments.length;
		// A key in the last segment has no value and does not start a W4 part.
		for (int i = 0; i < segments.length - 1; i++) {
			if (isW4Key(segments[i])) {
				end = i;
				break;
			}
		}
		// Only a relative path that begins with a W4 key gets here, because an absolute path
		// starts with an empty segment.
		if (end == 0) {
			return "";
		}
		return decode(segments[end - 1]);
	}

	public static String getCollectionFromURL(String url) {
		return getCollectionFromURL(url, null);
	}

	private static List<String> getPathSegments(String url) {
		String path = stripAllParameters(url).replaceFirst("^[a-zA-Z]+://[^/]*", "");
		List<String> segments = new ArrayList<String>();
		// StringUtils.split drops empty segments, so "//" collapses, unlike in
		// getCollectionFromURL.
		for (String s : StringUtils.split(path, '/')) {
			segments.add(s);
		}
		return segments;
	}

	private static boolean isW4Key(String value) {
		return ParsingUtils.equalsIgnoreCase(value, W4_KEYS);
	}

	// ---- encoding

	/** The value URL-encoded in UTF-8. */
	public static String encode(String value) {
		try {
			// A null value makes URLEncoder throw NullPointerException; UTF-8 is always supported,
			// so the fallback is not reached in practice.
			return URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The value URL-decoded from UTF-8; a malformed value is returned as it is. */
	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, ENCODING);
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
