/*
 * Tag handler that prints the current thumbnail-listing URL. It adds the request's parameters to
 * the given URL, leaving out a set of widget-related ones, and passes the result with the request
 * to InsightWebUtils.constructCurrentThumbnailUrl. The domain comes from the request URL.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CurrentThumbnailURL extends BaseURLTag {

	protected String url;
	
	public void setValue(String value){
		this.url = value;
	}
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource)wac.getBean("messageSource");   	
		// Request parameters are added except the five listed widget names. This overwrites the
		// url field, and resetFields clears it afterwards.
		url = UrlUtils.appendParameters(url,getRequest(),new String[] {"widgetType","embedded","controls","widgetFormat","fromWidgetCreator"});
		
		return InsightWebUtils.constructCurrentThumbnailUrl(domain, appContext, ms, url, request);
	}
	
	@Override
	protected void resetFields(){
		this.url = null;
	}
	
	
}
