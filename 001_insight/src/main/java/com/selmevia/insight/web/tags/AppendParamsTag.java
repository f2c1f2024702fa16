/*
 * Tag handler that prints a given URL with the current request's parameters added, HTML-escaped so
 * it can go straight into markup.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;

import org.owasp.esapi.ESAPI;

public class AppendParamsTag extends BaseURLTag {

	private String url;

	/**
	 * These request parameters are never copied onto the printed URL.
	 */
	private String[] excludeParams = { "mediaGroupPassword", "presentationPassword", "returnUrl" };

	@Override
	protected String constructUrl() {

		// A relative URL gets the servlet context path put in front of it. Absolute http or https
		// URLs are used as they are.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = getServletContext() + url;
		}

		String toReturn = UrlUtils.appendParameters(url, getRequest(), excludeParams);
		// The escaping is done last, after the parameters are added, so the whole URL is safe as
		// HTML text.
		toReturn = ESAPI.encoder().encodeForHTML(toReturn);
		return toReturn;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
