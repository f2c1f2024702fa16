/*
 * Builds a slideshow URL from the request's scheme-host-port prefix, the application context, the
 * sort request parameter and the Spring messageSource bean. It also uses a group, query or media
 * group id, chosen by the type of the tag's value. All of these go to
 * InsightWebUtils.constructSlideShowUrl with the wwww attribute.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class SlideShowURL extends BaseURLTag {
	protected MediaGroup group = null;
	protected String query = null;
	protected int mgid = -1;
	protected String wwww = null;
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();		
		HttpServletRequest request = getRequest();

		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		// The request attribute "rc" must hold a Spring RequestContext, or the bean lookup cannot
		// run.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
        String sort = request.getParameter("sort");
	
		return InsightWebUtils.constructSlideShowUrl(domain, appContext, group, query, sort, mgid, ms, wwww);
	}

	/**
	 * A MediaGroup sets both group and its id, an Integer sets only the id, and a String sets the
	 * query; any other type leaves all fields unchanged.
	 */
	public void setValue(Object value) {
		if(value instanceof MediaGroup){
			group  = (MediaGroup)value;
			mgid = group.getId();
		}
		else if(value instanceof Integer){
			mgid = (Integer)value;				
		}
		else if(value instanceof String){
			query = (String)value;
		}
	}
	
	public void setWwww(String wwww) {
		this.wwww = wwww;
	}
	
	
}
