package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Constructs the check presentation exit status URL Ensures that cx is set on the URL if relevant Relies on the
 * setValue function to determine if a Presentation object was passed in or an int Example output:
 * 
 * <pre>
 * 		http://servername/app/checkpresentationstatus?cx=Museums&pid=123&format=ppt
 * </pre>
 * 
 * 
 */
public class PresentationExportURL extends BaseURLTag {

	/**
	 * -1 stays in place when setValue gets neither a Presentation nor an Integer.
	 */
	protected int pid = -1;
	protected Presentation presentation = null;
	protected String format = "ppt";
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return InsightWebUtils.constructPresentationExportUrl(domain, appContext, pid, format, ms);
	}

	/**
	 * Accepts a Presentation or an Integer id; any other type, including null, leaves pid and
	 * presentation unchanged.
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

	public void setFormat(String format) {
		this.format = format;
	}
}
