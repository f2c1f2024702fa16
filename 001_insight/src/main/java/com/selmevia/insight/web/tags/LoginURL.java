/*
 * Builds the login link on either the secure or the non-secure domain, depending on the ssl flag
 * set through setValue. Both branches read the messageSource bean from the Spring RequestContext
 * under rc. They pass the application context and the optional media, group, page and
 * default-group fields to InsightWebUtils. In the secure case the result goes through
 * generateSecureUrl and can carry a returnUrl that points back to the current page.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class LoginURL extends SecureBaseURLTag {
	protected boolean ssl = false;
	protected boolean isReturnToCurrentPage = false;
	protected String addMediaToDefaultGroup = null;
	protected String cloneMediaGroup = null;
	protected String addPageToDefaultGroup = null;
	protected Object mediaGroupId = null;
	protected Object mediaId = null;
	protected Object pageId = null;

	/**
	 * This setter only ever turns ssl on, and it matches true in any case. Null or any other value
	 * leaves the current setting as it is.
	 */
	public void setValue(Object ssl) {
		if (ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true")) {
			this.ssl = true;
		}
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = "";

		RequestContext rc = (org.springframework.web.servlet.support.RequestContext) request
				.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");

		if (ssl) {
			// The secure branch cuts the domain from the request URL at the last occurrence of the
			// URI, keeping only the scheme, host and port.
			domain = request.getRequestURL().substring(0,
					request.getRequestURL().lastIndexOf(request.getRequestURI()));
			String url = InsightWebUtils.constructSslLoginUrl(domain,
					appContext, ms, addMediaToDefaultGroup, cloneMediaGroup,
					addPageToDefaultGroup, mediaId, mediaGroupId, pageId);

			// add the current request as a query paramter
			if (isReturnToCurrentPage) {
				// The return address is the non-secure domain plus the request URI from the
				// RequestContext. It is decoded and sanitized before being appended as the
				// returnUrl query parameter.
				String returnUrl = getNonSecureDomain() + rc.getRequestUri();
				returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
				return generateSecureUrl(url + "?returnUrl=" + returnUrl);
			} else {
				return generateSecureUrl(url);
			}
		} else {
			// Without ssl, the domain comes from getNonSecureDomain instead of the request URL,
			// and generateSecureUrl is not applied.
			domain = getNonSecureDomain();
			return InsightWebUtils.constructLoginUrl(domain, appContext, ms,
					addMediaToDefaultGroup, cloneMediaGroup,
					addPageToDefaultGroup, mediaId, mediaGroupId, pageId);
		}
	}

	public void setAddMediaToDefaultGroup(String addMediaToDefaultGroup) {
		this.addMediaToDefaultGroup = addMediaToDefaultGroup;
	}

	public void setCloneMediaGroup(String cloneMediaGroup) {
		this.cloneMediaGroup = cloneMediaGroup;
	}

	public void setMediaGroupId(Object mediaGroupId) {
		this.mediaGroupId = mediaGroupId;
	}

	public void setMediaId(Object mediaId) {
		this.mediaId = mediaId;
	}

	public void setAddPageToDefaultGroup(String addPageToDefaultGroup) {
		this.addPageToDefaultGroup = addPageToDefaultGroup;
	}

	/**
	 * The page id is stored in an Object field, so it is passed on with the same type as mediaId
	 * and mediaGroupId.
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setIsReturnToCurrentPage(boolean isReturnToCurrentPage) {
		this.isReturnToCurrentPage = isReturnToCurrentPage;
	}

}
