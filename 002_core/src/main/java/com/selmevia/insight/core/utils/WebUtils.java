package com.selmevia.insight.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Web helpers: downloading a URL into a file, and reading the address out of an HTML anchor.
 */
public class WebUtils {

	/**
	 * Three alternatives for the value: double-quoted, single-quoted or unquoted. At most one
	 * group matches, so the first non-null group is the value. For example, <A HREF='x.html'>
	 * gives "x.html" from group 2.
	 */
	private static final Pattern HREF = Pattern.compile("<a\\s[^>]*href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
			Pattern.CASE_INSENSITIVE);

	private static final int CONNECT_TIMEOUT = 30000;

	private static final int READ_TIMEOUT = 120000;

	private WebUtils() {
	}

	/**
	 * Downloads the url into the file (replacing it) and returns the number of bytes written.
	 */
	public static long saveUrlToFile(String url, File file) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// The connection's stream is opened before the file. A URL that cannot be reached
		// therefore leaves an existing file as it was.
		InputStream in = connection.getInputStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				return IOUtils.copyLarge(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The href of the first anchor in the text; text without an anchor is returned trimmed.
	 */
	public static String getUrlAddressFromAnchorTag(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = HREF.matcher(text);
		if (m.find()) {
			for (int i = 1; i <= 3; i++) {
				if (m.group(i) != null) {
					return m.group(i).trim();
				}
			}
		}
		// A null text gives null. Text without a matching anchor is taken to be an address itself.
		return text.trim();
	}
}
