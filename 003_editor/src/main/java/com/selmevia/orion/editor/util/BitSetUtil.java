package com.selmevia.orion.editor.util;

import java.util.BitSet;

/**
 * Converts permission bit sets to and from strings of 0 and 1, where the character at position i
 * is bit i.
 */
public class BitSetUtil {

	public static String bitSetToString(BitSet bits) {
		StringBuilder sb = new StringBuilder();
		if (bits != null) {
			// length() is the highest set bit plus one, so trailing zeros are dropped. "0100"
			// comes back as "01", and an empty set gives "".
			for (int i = 0; i < bits.length(); i++) {
				sb.append(bits.get(i) ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/** Every character '1' sets its bit; other characters leave it clear. */
	public static BitSet binaryStringToBitSet(String binary) {
		BitSet bits = new BitSet();
		if (binary != null) {
			// The text is trimmed first, so leading spaces do not shift the bit positions.
			String s = binary.trim();
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '1') {
					bits.set(i);
				}
			}
		}
		return bits;
	}

	/** The index of the lowest set bit (the access type), or -1 when none is set. */
	public static int getSetBitIndex(BitSet bits) {
		// Only the lowest set bit is reported when several are set.
		return bits == null ? -1 : bits.nextSetBit(0);
	}
}
