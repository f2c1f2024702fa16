package com.selmevia.insight.web.tags;

import java.io.IOException;

import org.apache.taglibs.standard.tag.common.core.OutSupport;

/**
 * Truncate a string if it's longer than the specified <code>maxLength</code>
 * and then append a suffix. The default suffix is the entity "&amp;#133;".
 * 
 * modeled after the standard taglib c:out, this one just adds in the maxlength/suffix.
 * 
 */
public class Truncate extends OutSupport {
	/**
	 * An HTML numeric entity, written without escaping so the browser renders it.
	 */
	protected static final String DEFAULT_SUFFIX = "&#133;";

	protected Object value;
	protected String suffix;
	protected int maxLength;

	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @param maxLength
	 *            the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	
	/**
	 * @return the suffix
	 */
	public String getSuffix() {
		// A null suffix is replaced by the default and stored, so later calls return the same
		// value.
		if (suffix == null) {
			suffix = DEFAULT_SUFFIX;
		}
		return suffix;
	}

	/**
	 * @param suffix
	 *            the suffix to set
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	public int doStartTag() {
		if (value != null) {
			try {
				String output = value.toString();
				String tail = "";
				// A maxLength of 0 or less turns truncation off. With maxLength 10 and the
				// six-character default suffix, 4 characters are kept. The suffix counts by its
				// source length, not its rendered width.
				if (maxLength > 0 && output.length() > maxLength) {
					String suffix = getSuffix();
					// Keeps at least one character when the suffix is as long as maxLength or
					// longer.
					int end = Math.max(1, maxLength - suffix.length());
					output = output.substring(0, end);
					tail = suffix;
				}
				// The text is XML-escaped, while the suffix is written raw so its entity is not
				// escaped.
				out(pageContext, true, output);
				out(pageContext, false, tail);
			}
			catch (IOException e) {
				// FAIL SILENTLY SINCE THIS PUBLIC INTERFACE REDEFINES EXCEPTIONS.
			}
		}
		return SKIP_BODY;
	}

	public int doEndTag() {
		return 0;
	}
}
