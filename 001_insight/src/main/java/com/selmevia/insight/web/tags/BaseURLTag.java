/*
 * Abstract base for JSP tags that each print one URL. The container calls doStartTag, which writes
 * the subclass's constructUrl result to the page and skips the tag body. doEndTag then calls
 * resetFields, so subclasses can clear per-use state if the container reuses the tag instance. The
 * helper getters read request-scoped values such as contexts and domains from the current page
 * request through ParameterManager and SessionManager.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class BaseURLTag extends TagSupport {
	
	protected abstract String constructUrl();

	protected String getMessage(MessageManager.MessageKeys messageKey) {
		return WebMessageManager.getMessage(messageKey, getRequest());
	}

	protected String getApplicationContext() {
		return SessionManager.getApplicationContext(getRequest());
	}
	
	protected String getStaticContext() {
		return ParameterManager.getWebAppContext(getRequest());
	}

	protected String getFullUrl() {
		return ParameterManager.getFullUrl(getRequest());
	}
	
	protected String getServletContext() {
		return ParameterManager.getWebAppServletContext(getRequest());
	}
	
	protected String getPageContext() {
		return ParameterManager.getPageContext(getRequest());
	}
	
	protected String getDomain(){
		return ParameterManager.getWebAppDomain(getRequest());
	}
	
	protected String getNonSecureDomain(){
		String[] first = ParameterManager.getWebAppDomain(getRequest()).split(":");
		first[0] = "http";
		return StringUtils.join(first,':');	
	}
	/**
	 * Same split as getNonSecureDomain, but the scheme comes from the given request. The domain
	 * itself is read from getRequest(), not from the argument.
	 */
	protected String getSchemeAndDomain(HttpServletRequest request){
		String[] first = ParameterManager.getWebAppDomain(getRequest()).split(":");
		first[0] = request.getScheme();
		return StringUtils.join(first,':');		
	}

	protected HttpServletRequest getRequest() {
		return (HttpServletRequest) pageContext.getRequest();
	}

	protected ServletRequestAttributes getRequestAttributes() {
		return (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
	}

	/**
	 * Does nothing by default. Subclasses override it to null out attribute fields between uses.
	 */
	protected void resetFields() {
	}
	
	public int doStartTag() {
		try {
			// Any failure while building or writing the URL is rethrown as an Error, so it stops
			// page rendering and is not swallowed.
			pageContext.getOut().print(constructUrl());
		} catch (Exception e) {
			throw new Error(e.fillInStackTrace());
		}
		return SKIP_BODY;
	}

	public int doEndTag() {
		resetFields();
		return 0;
	}
}
