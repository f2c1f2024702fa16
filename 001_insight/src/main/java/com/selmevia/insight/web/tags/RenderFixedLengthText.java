/*
 * Renders a text value either to the page or into a page attribute named by var, cutting it to
 * maxLength characters plus a suffix only when it is longer than maxLength. Before cutting, each
 * whitespace-separated word that passes the http/https/ftp URL check is turned into an anchor,
 * unless the text already contains an anchor. Text that holds an anchor is cut by
 * InsightCoreUtils.subStringAnchor; plain text is cut with substring. renderText overwrites the
 * value field with the rewritten text, so later calls such as getRenderedText work on that text.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.UrlValidator;

public class RenderFixedLengthText extends TagSupport {
	protected static final long serialVersionUID = 8263930289308387494L;
	protected static final String DEFAULT_SUFFIX = "...";
	protected static final String FORCE_BREAK_DELIMETER = " ";
	protected static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[] { "http", "https", "ftp" });
	protected static final String[] HTML_ANCHOR_PREFIXES = new String[] { "<a " };

	protected String value;
	protected int maxLength = -1;
	protected String suffix = DEFAULT_SUFFIX;
	protected String var;


	@Override
	public int doStartTag() {
		try {
			// When var is set, renderText stores the result in the page attribute and nothing is
			// printed; otherwise the result is written to the page output.
			if (var != null && !var.isEmpty()) {
				renderText();
			}
			else {
				pageContext.getOut().print(renderText());
			}

			return TagSupport.SKIP_BODY;
		}
		catch (Exception e) {
			// Any failure, including an IOException from the writer, is rethrown as an Error
			// wrapping the original exception.
			throw new Error(e.fillInStackTrace());
		}
	}

	@Override
	public int doEndTag() {
		return 0;
	}


	public String getRenderedText() {
		return renderText();
	}

	protected String renderText() {
		String result="";
		// With the default maxLength of -1, or a null value, or text no longer than maxLength, the
		// value is returned unchanged.
		if ((maxLength >= 0) && (value != null) && (value.length() > maxLength)) {
			// Rewriting adds a space after every plain word. For example, maxLength 5 and "hello
			// world" (11 chars) become "hello world " (12 chars), which has no anchor and is cut
			// to "hello...".
			value = replaceUrlWithAnchor(value);
			if (InsightCoreUtils.hasAnchor(value)) {
				result = InsightCoreUtils.subStringAnchor(value, maxLength, suffix);
			}
			else if (StringUtils.isNotEmpty(value)) {
				// collapsing whitespace may have made the text shorter than maxLength
				result = value.length() > maxLength ? value.substring(0, maxLength) + suffix : value;
			}
		}
		else {
			result = value;
		}

		if (var != null && !var.isEmpty()) {
			pageContext.setAttribute(var, result);
		}

		return result;
	}

	protected boolean isUri(String value) {
		if (value != null && URL_VALIDATOR.isValid(value)) {
			return true;
		}
		return false;
	}

	protected boolean containsAnchor(String value) {
		if (value != null && ParsingUtils.containsIgnoreCaseTrim(value, HTML_ANCHOR_PREFIXES)) {
			return true;
		}
		return false;
	}

	protected String replaceUrlWithAnchor(String temp) {
		StringBuilder toReturn = new StringBuilder();

		// The anchor check reads the value field, not the temp argument; renderText passes the
		// field, so they match here.
		if (containsAnchor(value)) {
			toReturn.append(value);
		}
		else {
			// render each word that is a valid URL as an anchor
			String[] words = StringUtils.split(temp);
			for (String word : words) {
				if (word != null) {
					if (isUri(word)) {
						toReturn.append(UrlUtils.renderAsAnchor(word, word, -1, suffix));
					}
					else {
						// Plain words are re-joined with a single space, so runs of whitespace
						// collapse to one space.
						toReturn.append(word).append(FORCE_BREAK_DELIMETER);
					}
				}
			}
		}

		return toReturn.toString();
	}


	public void setValue(String value) {
		this.value = value;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setVar(String var) {
		this.var = var;
	}
}
