/*
 * Builds the absolute URL of a media group page. It combines the request's scheme, host and port,
 * the application context, the messageSource bean from the RequestContext under rc, and the group
 * and id set through setValue. InsightWebUtils.constructGroupUrl produces the final format.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class GroupURL extends BaseURLTag {

	private MediaGroup group = null;
	private int mgid = -1;

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0,request.getRequestURL().lastIndexOf(request.getRequestURI()));

		RequestContext rc =  (org.springframework.web.servlet.support.RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

		return InsightWebUtils.constructGroupUrl(domain, appContext, group, mgid, ms);
	}

	/**
	 * Accepts a MediaGroup, whose id is copied into mgid, an Integer, or a numeric String. For
	 * example, 42 becomes 42, while abc falls back to -1. Any other type leaves both fields
	 * unchanged.
	 */
	public void setValue(Object value) {
		if (value instanceof MediaGroup) {
			group = (MediaGroup) value;
			mgid = group.getId();
		} else if (value instanceof Integer) {
			mgid = (Integer) value;
		} else if (value instanceof String) {
			String idString = (String) value;
			try {
				mgid = Integer.parseInt(idString);
			} catch (Exception e) {
				mgid = -1;
			}
		}
	}

}
