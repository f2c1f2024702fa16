package com.selmevia.insight.core.xml;

import java.io.Writer;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes OAI-PMH response documents so that harvesters can always parse them: characters that
 * XML 1.0 does not allow (control characters found in catalogue data) are dropped from text and
 * attribute values, where the plain writer would emit character references such as "&amp;#1;"
 * that are themselves not well-formed.
 */
public class OaiXMLWriter extends XMLWriter {

	public OaiXMLWriter(Writer writer, OutputFormat format) {
		super(writer, format);
	}

	@Override
	protected String escapeElementEntities(String text) {
		return super.escapeElementEntities(stripInvalidXmlCharacters(text));
	}

	@Override
	protected String escapeAttributeEntities(String text) {
		return super.escapeAttributeEntities(stripInvalidXmlCharacters(text));
	}

	/**
	 * Removes the characters outside the XML 1.0 character range.
	 */
	static String stripInvalidXmlCharacters(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			// codePointAt joins a surrogate pair into one code point. A lone surrogate comes back
			// as itself (0xD800–0xDFFF), which no valid range covers, so it is dropped.
			int c = text.codePointAt(i);
			boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
			int length = Character.charCount(c);
			if (valid) {
				if (sb != null) {
					sb.appendCodePoint(c);
				}
			} else if (sb == null) {
				// The builder is only created at the first invalid character, and it takes the
				// valid prefix. Text with nothing to drop is returned as the same instance.
				sb = new StringBuilder(text.length());
				sb.append(text, 0, i);
			}
			// Skips the low half of a pair that codePointAt already consumed.
			i += length - 1;
		}
		return sb == null ? text : sb.toString();
	}
}
