/*
 * Builds the logout link. With ssl set through setValue, the domain is cut from the request URL
 * and the secure logout URL is passed through generateSecureUrl. Otherwise the non-secure logout
 * URL is built on getSchemeAndDomain. Both branches use the messageSource bean from the Spring
 * RequestContext under rc.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * a tag for logout
 * 
 *
 */
public class LogoutURL extends SecureBaseURLTag{
	protected boolean ssl = false;

	/**
	 * A value of true, in any case, switches ssl on; no call switches it back off.
	 */
	public void setValue(Object ssl) {
		if(ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true")) {
			this.ssl = true;
		}
	}
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = "";
		
		RequestContext rc =  (org.springframework.web.servlet.support.RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
		
		if(ssl) {
			domain = request.getRequestURL().substring(0,request.getRequestURL().lastIndexOf(request.getRequestURI()));
			String url = InsightWebUtils.constructSslLogoutUrl(domain, appContext, ms);
			return generateSecureUrl(url);
		}
		else {
			domain = getSchemeAndDomain(request);
			return InsightWebUtils.constructLogoutUrl(domain, appContext, ms);	
		}
	}
	
}
