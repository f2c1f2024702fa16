/*
 * Builds the URL of a single media collection. It uses the request's scheme, host and port, the
 * application context, the messageSource bean, and the untyped value set by the page. That value
 * is handed unchanged to InsightWebUtils.constructMediaCollectionUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 
 * This class constructs the media collection url link.
 * 
 *
 */
public class MediaCollectionURL extends BaseURLTag {
	protected Object value;

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		
		HttpServletRequest request = getRequest();
		// Unlike the collection home page tag, this tag cuts the domain from the request URL at
		// the last occurrence of the URI rather than taking it from getSchemeAndDomain.
		String domain = request.getRequestURL().substring(0,request.getRequestURL().lastIndexOf(request.getRequestURI()));
		
		RequestContext rc =  (org.springframework.web.servlet.support.RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
        
		return InsightWebUtils.constructMediaCollectionUrl(domain,getApplicationContext(),value, ms);
	}


}
