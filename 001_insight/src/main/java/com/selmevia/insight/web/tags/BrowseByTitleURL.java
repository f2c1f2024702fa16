/*
 * Tag handler that prints a browse-by-title URL. The domain comes from the request URL, and the
 * value attribute is passed through to InsightWebUtils.constructBrowseByTitleUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class BrowseByTitleURL extends BaseURLTag {

   	/**
   	 * Set by the tag attribute and handed on as is. Any type the utility accepts may be used.
   	 */
   	private Object value;
   	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");

		return InsightWebUtils.constructBrowseByTitleUrl(domain, appContext, ms, value);
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
}
