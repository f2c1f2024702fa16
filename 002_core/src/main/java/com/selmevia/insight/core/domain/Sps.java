package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A special presentation size of a collection: the URL that serves media of one media type and
 * format at one resolution size (for example the book reader for size 3 of media type 7).
 */
public class Sps implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * resolutionSize, mediaType and format together select the URL. The numbers are 0 and format
	 * and url are null until set.
	 */
	private int resolutionSize;
	private int mediaType;
	private String format;
	private String url;

	public Sps() {
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	/**
	 * @return the ImageFile media type code (1 image, 7 book, ...).
	 */
	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Every field is printed, including the URL.
		return "Sps[resolutionSize=" + resolutionSize + ", mediaType=" + mediaType + ", format=" + format + ", url=" + url + "]";
	}
}
