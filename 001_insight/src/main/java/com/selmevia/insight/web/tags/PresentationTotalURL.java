/*
 * Renders the link for totalling presentation results, built from the current request's origin,
 * the application context and the message source.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 *	Constructs a URL to total the results
 * 
 * Example output:
 * <pre> 	
 * 		http://servername/app/pt
 * </pre>
 * 
 * 
 */
public class PresentationTotalURL extends BaseURLTag {
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
		
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");

		return InsightWebUtils.constructPresentationTotalUrl(domain, appContext, ms);
	}

}
