/*
 * Builds a thumbnail-view URL from the current request URL and the res, pgs and theme attributes
 * through InsightWebUtils.constructThumbnailUrl. The result is then sanitized, validated against
 * the collections in the session context, and optionally JavaScript-encoded. resetFields clears
 * the attributes between uses of the tag instance.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.List;

import org.owasp.esapi.ESAPI;

public class ThumbnailURL extends BaseURLTag {
	protected String url;
	protected String resolution;
	protected String pageSize;
	protected String theme;
	protected boolean encodeForJs = false;

	public void setValue(String value) {
		// The value is cleaned with UrlUtils.cleanupUrl as soon as it is set.
		value = UrlUtils.cleanupUrl(value);
		this.url = value;
	}

	public void setRes(String resolution) {
		this.resolution = resolution;
	}

	public void setPgs(String pageSize) {
		this.pageSize = pageSize;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setEncodeForJs(boolean encodeForJs) {
		this.encodeForJs = encodeForJs;
	}

	@Override
	protected String constructUrl() {
		url = getDomain() + UrlUtils.appendParameters(url, getRequest(), new String[] { "res", "pgs", "theme" });
		String baseUrl = InsightWebUtils.getRequestUrl(getRequest());
		baseUrl = UrlUtils.cleanupUrl(baseUrl);
		// The thumbnail URL is derived from the cleaned current request URL, with the three
		// attributes passed separately.
		String toReturn = InsightWebUtils.constructThumbnailUrl(baseUrl, resolution, pageSize, theme, getRequest());

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
		// Sanitizing runs before parameter validation, so validation sees the sanitized string.
		toReturn = UrlUtils.sanitize(toReturn);
		toReturn = InsightWebUtils.validateParameters(mcs, toReturn);
		// encodeForJs defaults to false and is not cleared by resetFields, so it keeps its last
		// set value.
		if (encodeForJs) {
			toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
		}
		return toReturn;
	}

	@Override
	protected void resetFields() {
		this.url = null;
		this.resolution = null;
		this.pageSize = null;
		this.theme = null;
	}

}
