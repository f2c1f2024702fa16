package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

/**
 * File helpers for exports and templates: names and extensions taken from media URLs (the file a
 * media server URL names in its "mediafile" parameter, or the last part of its path), temporary
 * folders and their removal, and reading a text file.
 */
public class FileUtils {

	/**
	 * Checked in this order; the first parameter with a non-empty value names the file.
	 */
	private static final String[] FILE_PARAMETERS = { "mediafile", "file" };

	private FileUtils() {
	}

	/**
	 * The file name a url points to: the value of its "mediafile" (or "file") parameter when it
	 * has one, otherwise its path, cut to the last "/" or "\"; the extension is dropped when
	 * stripExtension is true. The result is a valid file name.
	 */
	public static String getFullMediaFileNameFromUrl(String url, boolean stripExtension) {
		if (url == null) {
			return "";
		}
		String path = null;
		for (String parameter : FILE_PARAMETERS) {
			String value = UrlUtils.getParameter(url, parameter);
			if (StringUtils.isNotEmpty(value)) {
				// The value is URL-decoded, so "a%20b.jpg" becomes "a b.jpg"; a value that fails
				// to decode is kept as it is.
				path = decode(value);
				break;
			}
		}
		if (path == null) {
			// Without such a parameter the name is taken from what stripAllParameters leaves of
			// the url.
			path = UrlUtils.stripAllParameters(url);
		}
		// Both separators count, so "dir\a.jpg" and "dir/a.jpg" both give "a.jpg".
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String name = slash > -1 ? path.substring(slash + 1) : path;
		if (stripExtension) {
			int dot = name.lastIndexOf('.');
			// dot > 0 keeps a name that starts with a dot, such as ".hidden", whole instead of
			// emptying it.
			if (dot > 0) {
				name = name.substring(0, dot);
			}
		}
		// Characters not allowed in file names become "_", e.g. "a:b.jpg" gives "a_b.jpg".
		return makeValidFilename(name, "_");
	}

	/**
	 * The file name of the url without its extension, followed by the given extension.
	 */
	public static String getMediaFileNameFromUrl(String url, String extension) {
		// The extension is appended as given and must carry its own dot: a url naming photo.tif
		// with ".jpg" gives "photo.jpg".
		return getFullMediaFileNameFromUrl(url, true) + (extension == null ? "" : extension);
	}

	/**
	 * The entry of the supported extensions that the url's file name ends with (compared without
	 * case or leading dot), as the list writes it; the default (the same object) when none does.
	 */
	public static String getMediaFileExtensionFromUrl(String url, String[] supportedFileExtensions,
			String defaultExtension) {
		if (url == null || supportedFileExtensions == null) {
			return defaultExtension;
		}
		String extension = getFileExtension(getFullMediaFileNameFromUrl(url, false));
		// A name without a dot has no extension and gets the default.
		if (extension.length() == 0) {
			return defaultExtension;
		}
		for (String supported : supportedFileExtensions) {
			// Entries may have a dot, spaces or any case: "jpg" in the url matches " .JPG", which
			// is returned as written.
			if (supported != null && extension.equalsIgnoreCase(StringUtils.removeStart(supported.trim(), "."))) {
				return supported;
			}
		}
		return defaultExtension;
	}

	/**
	 * As {@link #getMediaFileExtensionFromUrl(String, String[], String)}, with the supported
	 * extensions given comma separated.
	 */
	public static String getMediaFileExtensionFromUrl(String url, String supportedFileExtensions,
			String defaultExtension) {
		return getMediaFileExtensionFromUrl(url, ParsingUtils.splitIgnoreCaseTrim(supportedFileExtensions, ","),
				defaultExtension);
	}

	/**
	 * The first supported extension found among the media's URLs: its source file, then its
	 * largest URL, then sizes 4 down to 0.
	 */
	public static String getMediaFileExtensionFromUrl(Media media, String supportedFileExtensions,
			String defaultExtension) {
		if (media == null) {
			return defaultExtension;
		}
		// Tried in this order. Only a LunaMedia has a source url, so other media start from the
		// largest url.
		String[] urls = { media instanceof LunaMedia ? ((LunaMedia) media).getUrlSource() : null,
				media.getLargestUrlAvailable(), media.getUrlSize4(), media.getUrlSize3(), media.getUrlSize2(),
				media.getUrlSize1(), media.getUrlSize0() };
		for (String url : urls) {
			if (StringUtils.isNotEmpty(url)) {
				String extension = getMediaFileExtensionFromUrl(url, supportedFileExtensions, defaultExtension);
				// Identity test: the inner call returns this very object when nothing matches. Any
				// other reference is a match, even one whose text equals the default.
				if (extension != defaultExtension) {
					return extension;
				}
			}
		}
		return defaultExtension;
	}

	/**
	 * The text after the last dot of the file name, without the dot; "" when there is none.
	 */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		// Only the last path segment is read, so a dot in a folder name ("a.b/c") gives "".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// A trailing dot gives "", and ".hidden" gives "hidden".
		return dot > -1 ? name.substring(dot + 1) : "";
	}

	/**
	 * Replaces each character not allowed in file names (on any common system) by the
	 * replacement.
	 */
	public static String makeValidFilename(String name, String replacement) {
		if (name == null) {
			return "";
		}
		// Replaces \ / : * ? " < > | and control characters 0 to 31; a null replacement removes
		// them. Trimming comes after, so a name of spaces becomes "".
		String toReturn = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", replacement == null ? "" : replacement);
		return toReturn.trim();
	}

	/**
	 * Creates a new, empty folder named after the name (with a number added when the name is
	 * taken) under the parent folder, which is created as needed.
	 */
	public static File createTempFolder(String name, String parentFolder) throws IOException {
		// A null parent means the system temp folder.
		File parent = new File(parentFolder == null ? System.getProperty("java.io.tmpdir") : parentFolder);
		// An existing parent folder is used as it is. A plain file in its place fails mkdirs and
		// throws.
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create the folder " + parent.getAbsolutePath());
		}
		String base = makeValidFilename(name, "_");
		if (base.length() == 0) {
			// A name that is empty after cleaning falls back to "export".
			base = "export";
		}
		File folder = new File(parent, base);
		int n = 1;
		// A taken name gets a number: "export", then "export_1", "export_2" and so on.
		while (folder.exists()) {
			folder = new File(parent, base + "_" + n++);
		}
		if (!folder.mkdirs()) {
			throw new IOException("Cannot create the folder " + folder.getAbsolutePath());
		}
		return folder;
	}

	/**
	 * Deletes the folder and all it holds.
	 */
	public static boolean deleteFolderRecursive(File folder) {
		if (folder == null || !folder.exists()) {
			return false;
		}
		// Content goes first, since File.delete removes only empty folders.
		deleteFolderContent(folder);
		// False when anything inside could not be deleted, as the folder is then not empty.
		return folder.delete();
	}

	/**
	 * Deletes all the folder holds, keeping the folder itself.
	 */
	public static void deleteFolderContent(File folder) {
		// A null folder, a plain file or an unreadable folder gives no listing, and nothing is
		// deleted.
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolderRecursive(file);
			} else {
				// A failed delete is not reported here; it only makes the enclosing folder's
				// delete fail.
				file.delete();
			}
		}
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String readFile(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	private static String decode(String value) {
		try {
			return java.net.URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
