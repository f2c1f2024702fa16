/*
 * Builds the workspace page link from the request's scheme and domain, the application context,
 * and the Spring MessageSource bean named "messageSource". The bean is found through the
 * RequestContext stored in the request attribute "rc".
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Tag for making links that retain information for the workspace page.
 *
 */
public class WorkspaceURL extends BaseURLTag {
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();

		// get the scheme and domain name
		String domain = getSchemeAndDomain(request);
		
		// The "rc" attribute must be set on the request; without it, rc is null and the next line
		// throws.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		
		return InsightWebUtils.constructWorkspaceUrl(domain,appContext,ms);
	}
}
