/*
 * Builds a static resource URL by passing the value, directory, content type and includeDomain
 * flag, which is true unless set, along with the request to InsightWebUtils.constructStaticUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

public class StaticURL extends BaseURLTag {
	protected String url;
	protected boolean includeDomain = true;
	protected String contentType;
	protected String directory;

	@Override
	protected String constructUrl() {
		return InsightWebUtils.constructStaticUrl(includeDomain, directory, contentType, url, getRequest());
	}

	/**
	 * The tag's value attribute is the resource path.
	 */
	public void setValue(String value) {
		this.url = value;
	}

	public void setDir(String directory) {
		this.directory = directory;
	}

	public void setType(String contentType) {
		this.contentType = contentType;
	}

	public void setIncludeDomain(boolean includeDomain) {
		this.includeDomain = includeDomain;
	}

}
