/*
 * Tag handler that prints the canonical detail URL for one Media item. If a canonical server
 * address is set, its host and path replace the request-derived domain and application context.
 * The item's identity and display title go into the detail URL, which is then decoded and
 * sanitized. A null media or any failure while building gives an empty string.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalDetailURL extends BaseURLTag {
	private Media media;

	private String canonicalServerAddress = null;

	@Override
	protected String constructUrl() {

		String domain = "";
		String appContext = "";
        
		HttpServletRequest request = getRequest();
		// With no canonical address, the domain and context come from the current request and
		// session.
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

		// The message source is looked up before this check, so "rc" must be present even when
		// nothing is printed.
		if (media == null) {
			return "";
		}
		
		try {
			// Integer identities are turned into text; any other identity is cast to String. A
			// null title becomes "". The last two arguments are empty.
			String toReturn = InsightWebUtils.constructDetailUrl(domain, appContext, ms,
					(media.getIdentity() instanceof Integer) ? Integer.toString((Integer) media.getIdentity())
							: (String) media.getIdentity(),
					(media.getDisplayTitle() == null) ? "" : media.getDisplayTitle(), "", "");
			toReturn = UrlUtils.decodeAndSanitize(toReturn);
			return toReturn;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress.replaceFirst("http://", "").replaceFirst("https://", "");
	}
}
