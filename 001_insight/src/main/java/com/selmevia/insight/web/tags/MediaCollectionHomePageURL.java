/*
 * Builds the home page URL of one media collection. It uses the scheme and domain from the
 * request, the application context, the messageSource bean, and the value set by the page. That
 * value is passed to InsightWebUtils.constructMediaCollectionHomePageUrl without any type check.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 
 * This class constructs the media collection home page url link.
 * 
 *
 */
public class MediaCollectionHomePageURL extends BaseURLTag {
	/**
	 * The value is typed as Object and passed on untouched, so this tag applies no conversion or
	 * validation to it.
	 */
	protected Object value;

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequest();
		String domain = getSchemeAndDomain(request);
		// The request must carry a Spring RequestContext under the attribute rc; if it is absent,
		// the following line throws a NullPointerException.
		RequestContext rc =  (org.springframework.web.servlet.support.RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return  InsightWebUtils.constructMediaCollectionHomePageUrl(domain, getApplicationContext(), value, ms);
	}

}
