/*
 * Renders a link to one presentation. The page sets the target through setValue, and constructUrl
 * passes the id, the Presentation if one was given, and the request's origin and message source to
 * InsightWebUtils.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Constructs the presentations URL Relies on the setValue function to determine if a Presentation object was passed in
 * or an int Example output:
 * 
 * <pre>
 * 		http://servername/app/presentation?cx=Museums&pid=123
 * </pre>
 * 
 * 
 */
public class PresentationURL extends BaseURLTag {

	protected Presentation presentation = null;
	/**
	 * Stays -1 until setValue receives a Presentation or an Integer.
	 */
	protected int pid = -1;

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		
		return InsightWebUtils.constructPresentationUrl(domain, appContext, pid, presentation, ms);
	}

	/**
	 * An Integer sets only the id and leaves presentation as it was; any other type, including
	 * null, changes nothing.
	 */
	public void setValue(Object value) {
		if (value instanceof Presentation) {
			presentation = (Presentation) value;
			pid = presentation.getId();
		}
		else if (value instanceof Integer) {
			pid = (Integer) value;
		}
	}
}
