/*
 * Tag handler that prints the advanced-search URL for the current site into the page. It takes the
 * scheme, host and port from the incoming request URL. It needs the request attribute "rc" to hold
 * a Spring RequestContext, which supplies the "messageSource" bean used to build the path.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class AdvancedSearchURL extends BaseURLTag {
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");
		return InsightWebUtils.constructAdvancedSearchUrl(domain, appContext, ms);
	}
	
}
