/*
 * Adds generateSecureUrl, which appends the current session id to a non-empty URL as a ;jsessionid
 * path parameter.
 */
package com.selmevia.insight.web.tags;

import org.apache.commons.lang.StringUtils;

public abstract class SecureBaseURLTag extends BaseURLTag {

	public String generateSecureUrl(String baseUrl) {
		if(StringUtils.isNotEmpty(baseUrl)) {
			baseUrl += ";jsessionid=" + getRequest().getSession().getId();
		}
		return baseUrl;
	}


}
