package com.selmevia.insight.web.tags;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;

/**
 * 
 * 
 * 
 *         This class takes text as input and breaks the text up into segments of
 *         size segmentLength. This helps words with no spaces fit without
 *         breaking the table width
 * 
 */
public class ForceSpaces extends BaseURLTag {

	protected Object text;
	protected int segmentLength;

	public int getSegmentLength() {
		return segmentLength;
	}

	public void setSegmentLength(int segmentLength) {
		this.segmentLength = segmentLength;
	}

	public Object getText() {
		return text;
	}

	public void setText(Object text) {
		this.text = text;
	}

	@Override
	public String constructUrl() {
		String toReturn = "";

		if (text != null) {
			// Entities are unescaped first so a segment never splits one, and output is escaped
			// exactly once below.
			String tempText = StringEscapeUtils.unescapeHtml(text.toString());

			// Text starting with "<a" is kept whole and passed through ESAPI safe-HTML validation;
			// if validation fails it is HTML-escaped instead.
			if (tempText.startsWith("<a")) {
				// if its a url return it whole, without segmenting, keeping only safe markup.
				try {
					toReturn = ESAPI.validator().getValidSafeHTML("ForceSpaces", tempText, Integer.MAX_VALUE, true);
				} catch (ValidationException e) {
					toReturn = StringEscapeUtils.escapeHtml(tempText);
				}
			} else {
				if (this.segmentLength < 1) {
					// A non-positive length falls back to 20, and the fallback is stored on the
					// field.
					this.segmentLength = 20;
				}

				String segment = "";
				int end = 0;
				for (int index = 0; index < tempText.length();) {
					// end is clamped to the text length, e.g. 45 characters with length 20 give
					// [0,20), [20,40), [40,45).
					end = (index + this.segmentLength) > tempText.length() ? tempText.length() : (index + segmentLength);

					segment = tempText.substring(index, end);
					// A space is added only when the segment has none, giving the browser a place
					// to wrap.
					if (segment.indexOf(' ') < 0) {
						segment = segment + ' ';
					}

					toReturn = toReturn + StringEscapeUtils.escapeHtml(segment);
					index = end;
				}
			}
		}
		return toReturn;
	}

}
