/*
 * Renders the link to the media upload page by passing the request's scheme and domain, the
 * application context and the Spring message source to InsightWebUtils.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Constructs a URL to mymediaupload.jsp
 * 
 * Example output:
 * 
 * <pre>
 * http://servername/app/mymediaupload
 * </pre>
 * 
 * 
 */
public class MyMediaUploadURL extends BaseURLTag {

	private Object value;

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = getSchemeAndDomain(request);
		// Requires a Spring RequestContext under the "rc" request attribute; the "messageSource"
		// bean is looked up through its web application context.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return InsightWebUtils.constructMyMediaUploadUrl(domain, appContext, ms);
	}

	/*** Getters/ Setters ***/
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
