/*
 * Tag handler that prints the browse-by-category URL. Its domain is the configured web-app domain
 * with the request's scheme, and its path comes from the message source.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class BrowseByCategoryURL extends BaseURLTag {
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = getSchemeAndDomain(request);
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");
		return InsightWebUtils.constructBrowseByCategoryUrl(domain, appContext, ms);
	}
}
