/*
 * Tag handler that prints the canonical home-page URL of a media collection, identified by the
 * value attribute. A configured canonical server address overrides the request-derived domain and
 * context in the same way as CanonicalDetailURL. Otherwise the request's scheme and configured
 * domain are used.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalHomePageURL extends BaseURLTag {

	protected Object value;

	protected String canonicalServerAddress;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress.replaceFirst("http://", "").replaceFirst("https://", "");
	}

	@Override
	protected String constructUrl() {

		String domain = "";
		String appContext = "";

		HttpServletRequest request = getRequest();

		// A null or empty address falls back to the session's application context and the
		// request-scheme domain.
		if ((canonicalServerAddress == null) || (canonicalServerAddress.length() == 0)) {
			appContext = getApplicationContext();
			domain = getSchemeAndDomain(request);
		} else {
			if ((canonicalServerAddress.length() > 0) && (canonicalServerAddress.indexOf("/") < 0)) {
				domain = "http://" + canonicalServerAddress;
				appContext = "";
			} else {
				domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/"));
				appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/"));
			}
		}

		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");

		// Note the argument order here: the value comes before the message source.
		return InsightWebUtils.constructMediaCollectionHomePageUrl(domain, appContext, value, ms); 
	}
}
