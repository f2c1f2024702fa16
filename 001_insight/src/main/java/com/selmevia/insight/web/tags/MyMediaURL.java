/*
 * Renders the link to the user's media page. constructUrl passes the scheme and domain of the
 * current request, the application context and the Spring message source to InsightWebUtils, which
 * builds the URL.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Constructs a URL to mymedia.jsp
 * 
 * Example output:
 * 
 * <pre>
 * http://servername/app/mymedia
 * </pre>
 * 
 * 
 */
public class MyMediaURL extends BaseURLTag {

	private Object value;

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = getSchemeAndDomain(request);
		// The message source comes from the RequestContext stored under "rc", which must be
		// present on the request.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return InsightWebUtils.constructMyMediaUrl(domain, appContext, ms);
	}

	/*** Getters/ Setters ***/
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
