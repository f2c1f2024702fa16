/*
 * Renders a print-friendly version of the current request's URL. The URL is sanitized, its
 * parameters are checked against the session's collections in context, and the result is
 * HTML-encoded.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Constructs the print friendly URL
 */
public class PrintFriendlyURL extends BaseURLTag {

	protected String url;

	public void setValue(String value) {
		url = value;
	}

	@Override
	protected String constructUrl() {
		ServletRequestAttributes sra = getRequestAttributes();
		HttpServletRequest request = sra.getRequest();

		String toReturn = InsightWebUtils.constructPrintFriendlyUrl(request);
		toReturn = UrlUtils.sanitize(toReturn);
		toReturn = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(request), toReturn);
		// Encoding comes last so that it applies to the final string produced by the earlier
		// steps.
		toReturn = ESAPI.encoder().encodeForHTML(toReturn);
		
		return toReturn;
	}
}
