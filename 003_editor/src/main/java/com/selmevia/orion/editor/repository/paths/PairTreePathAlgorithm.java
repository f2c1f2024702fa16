package com.selmevia.orion.editor.repository.paths;

import java.io.File;
import java.io.IOException;

/**
 * Maps an identifier to a pair-tree folder: the cleaned id is cut into segments of a fixed length
 * ("abcdefg" with length 3 gives abc/def/g), and the object's own folder "obj" sits at the end of that
 * path, so that the segments joined give the id back (as FileRepository lists ids).
 */
public class PairTreePathAlgorithm {

	/**
	 * The folder of the id below root/typeDir, created when mkDirs is set.
	 *
	 * @throws IOException when the id is empty or the folder cannot be created
	 */
	public static File formatToPath(String root, int pairLength, String typeDir, String id, boolean mkDirs)
			throws IOException {
		if (id == null || id.trim().length() == 0) {
			throw new IOException("No identifier to map below " + root + File.separator + typeDir);
		}
		String clean = cleanId(id.trim());
		// Lengths below 1 fall back to 2, since a length of 0 would never advance the loop.
		int length = pairLength < 1 ? 2 : pairLength;
		File dir = new File(root, typeDir);
		for (int i = 0; i < clean.length(); i += length) {
			dir = new File(dir, clean.substring(i, Math.min(clean.length(), i + length)));
		}
		dir = new File(dir, "obj");
		// mkdirs also returns false when the folder already exists, so isDirectory decides whether
		// this is an error.
		if (mkDirs && !dir.mkdirs() && !dir.isDirectory()) { // another thread may have made it meanwhile
			throw new IOException("Cannot create folder " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * Pair-tree character cleaning: characters that are special in paths are replaced
	 * ('/' by '=', ':' by '+', '.' by ','), and control or other unsafe characters are written as
	 * ^ and two hex digits.
	 */
	static String cleanId(String id) {
		StringBuilder sb = new StringBuilder();
		// Works on code points, so a character outside the basic plane is escaped as all of its
		// UTF-8 bytes.
		for (int c : id.codePoints().toArray()) {
			if (c == '/') {
				sb.append('=');
			} else if (c == ':') {
				sb.append('+');
			} else if (c == '.') {
				sb.append(',');
			} else if (c < 0x21 || c > 0x7e || c == '"' || c == '*' || c == '<' || c == '>' || c == '?'
					|| c == '\\' || c == '|' || c == '^' || c == '=' || c == '+' || c == ',') {
				for (byte b : new String(Character.toChars(c)).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
					// Each UTF-8 byte gets its own escape: a space gives ^20, and é gives ^c3^a9.
					sb.append('^').append(String.format("%02x", b & 0xff));
				}
			} else {
				sb.appendCodePoint(c);
			}
		}
		return sb.toString();
	}
}
