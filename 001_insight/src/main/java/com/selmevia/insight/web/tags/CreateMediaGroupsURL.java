/*
 * Tag handler that prints the create-media-groups URL. If the value attribute is "true" in any
 * letter case, it builds the SSL variant and passes it through generateSecureUrl from
 * SecureBaseURLTag. Otherwise it returns the plain URL.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CreateMediaGroupsURL extends SecureBaseURLTag {

	protected boolean ssl = false;

	public void setValue(Object ssl) {
		// Only sets the flag to true; a null or any other value leaves the field as it was.
		if ((ssl != null) && StringUtils.equalsIgnoreCase(ssl.toString(), "true")) {
			this.ssl = true;
		}
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = getSchemeAndDomain(request);
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		// The SSL path uses a different InsightWebUtils builder and is then wrapped by
		// generateSecureUrl. The plain path is returned as is.
		if (ssl) {
			String url = InsightWebUtils.constructSslCreateMediaGroupsUrl(domain, appContext, ms);
			return generateSecureUrl(url);
		}
		return InsightWebUtils.constructCreateMediaGroupsUrl(domain, appContext, ms);
	}
}
