/*
 * Tag handler that prints the create-presentation URL. It uses the same switch as
 * CreateMediaGroupsURL: a value of "true", in any letter case, selects the SSL builder followed by
 * generateSecureUrl. Otherwise the plain URL is returned.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CreatePresentationURL extends SecureBaseURLTag {

	protected boolean ssl = false;

	public void setValue(Object ssl) {
		// The comparison ignores letter case, so "TRUE" and "True" both turn SSL on. Nothing here
		// ever sets it back to false.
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
		// Both builders take the same domain, context and message source. Only the URL variant
		// differs.
		if (ssl) {
			String url = InsightWebUtils.constructSslCreatePresentationsUrl(domain, appContext, ms);
			return generateSecureUrl(url);
		}
		return InsightWebUtils.constructCreatePresentationsUrl(domain, appContext, ms);
	}
}
