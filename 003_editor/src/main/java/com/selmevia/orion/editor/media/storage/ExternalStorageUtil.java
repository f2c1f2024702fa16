package com.selmevia.orion.editor.media.storage;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers for files kept in external (cloud) storage: the CRC32C checksum cloud stores compare
 * files by, and the path of a file inside a collection's bucket.
 */
public class ExternalStorageUtil {

	/** Castagnoli polynomial, bit-reversed. */
	private static final int CRC32C_POLY = 0x82F63B78;
	private static final int[] CRC32C_TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// Reflected table built one bit at a time: shift right, and fold in the polynomial
				// when the low bit was set.
				c = (c & 1) != 0 ? (c >>> 1) ^ CRC32C_POLY : c >>> 1;
			}
			CRC32C_TABLE[n] = c;
		}
	}

	private ExternalStorageUtil() {
	}

	/**
	 * The CRC32C of the file's content as Base64 of its four bytes in big-endian order, the form
	 * cloud stores report (for example "AAAAAA==" for an empty file).
	 */
	public static String generate64EncodedCrc32C(File file) throws IOException {
		// Start at all ones and invert at the end, as CRC32C requires. An empty file therefore
		// gives 0, which is "AAAAAA==".
		int crc = 0xFFFFFFFF;
		byte[] buf = new byte[8192];
		InputStream in = new FileInputStream(file);
		try {
			int read;
			while ((read = in.read(buf)) != -1) {
				for (int i = 0; i < read; i++) {
					// The mask drops the sign extension of the byte, keeping the index in 0 to
					// 255.
					crc = (crc >>> 8) ^ CRC32C_TABLE[(crc ^ buf[i]) & 0xFF];
				}
			}
		}
		finally {
			in.close();
		}
		crc = ~crc;
		byte[] bytes = new byte[] {(byte) (crc >>> 24), (byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc};
		// false means no line breaks, and four bytes always give eight characters.
		return new String(Base64.encodeBase64(bytes, false), "UTF-8");
	}

	/**
	 * The path of a file inside the collection's bucket: the folder parts and the file name joined
	 * by "/", each made safe by the store's cleanString. Blank folder parts are skipped, so
	 * {"SUPPL", "12", "img"} and "a b.pdf" give "SUPPL/12/img/a_b.pdf" on a store that replaces
	 * spaces. The bucket itself already stands for the collection.
	 */
	public static String getStoragePath(LunaCollectionId lcId, String[] cloudFileDir, String fileName,
		ExternalStorageDAO storage) {
		StringBuilder path = new StringBuilder();
		if (cloudFileDir != null) {
			for (String dir : cloudFileDir) {
				if (StringUtils.isNotBlank(dir)) {
					path.append(clean(dir, storage)).append('/');
				}
			}
		}
		path.append(clean(fileName, storage));
		return path.toString();
	}

	private static String clean(String part, ExternalStorageDAO storage) {
		// Without a store, the parts are joined as they are.
		return storage != null ? storage.cleanString(part) : part;
	}
}
