package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * A tag intended to get used to get the domain and optionally the secure domain
 * if ssl is set to true.
 * 
 * 
 */
public class DomainURL  extends BaseURLTag {
	protected boolean ssl = false;

	/**
	 * Only "true", in any case, turns ssl on; any other value leaves the current setting and never
	 * resets it to false.
	 */
	public void setValue(Object ssl) {
		if (ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true")) {
			this.ssl = true;
		}
	}

	@Override
	protected String constructUrl() {
		
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		// if we want ssl, return the secure domain instead.
		if (ssl) {
			return InsightWebUtils.constructSslDomain(domain);
		}

		return domain;

	}

}
