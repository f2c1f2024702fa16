/*
 * Reads a whole zip entry as UTF-8 text through a fixed char buffer, closing the entry stream even
 * when reading fails.
 */
package com.selmevia.orion.editor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of zip files.
 */
public class ZipFileUtil {

	/** The whole entry read as UTF-8 text. */
	public static StringBuilder readZipEntry(ZipFile zipFile, ZipEntry entry) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStream in = zipFile.getInputStream(entry);
		try {
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			char[] buffer = new char[8192];
			int n;
			// read gives -1 only at the end of the entry and may fill part of the buffer, so only
			// n chars are appended.
			while ((n = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return sb;
	}
}
