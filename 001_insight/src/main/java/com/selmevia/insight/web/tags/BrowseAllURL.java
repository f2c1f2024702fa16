/*
 * Tag handler that prints the browse-all URL. It builds the domain from the configured web-app
 * domain with the current request's scheme, and uses the application context from SessionManager.
 * The "messageSource" bean is found through the RequestContext stored under the request attribute
 * "rc".
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class BrowseAllURL extends BaseURLTag {

	protected Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		// Unlike AdvancedSearchURL, the host comes from the configured domain, not from the
		// request URL. Only the scheme follows the request.
		String domain = getSchemeAndDomain(request);
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");
		return InsightWebUtils.constructBrowseAllUrl(domain, appContext, ms);
	}
}
