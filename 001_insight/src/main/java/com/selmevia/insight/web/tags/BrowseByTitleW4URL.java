/*
 * Tag handler that prints a browse-by-title URL narrowed by a type and value pair. Both are tag
 * attributes passed through to InsightWebUtils.constructBrowseByTitleW4Url. The domain comes from
 * the request URL.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class BrowseByTitleW4URL extends BaseURLTag {

	private static final long serialVersionUID = 1L;
	/**
	 * Both stay null unless set, and null is passed through to the utility as is.
	 */
	private String type = null;
	private String value = null;
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return this.type;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getValue(){
		return this.value;
	}

	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		// Same domain derivation as the other request-based tags: the scheme, host and port that
		// precede the request URI.
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");

		// Type comes before value in the utility's argument order.
		return InsightWebUtils.constructBrowseByTitleW4Url(domain, appContext, ms, type, value);
	}
}
