package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * A server path setting (SPS) of a collection: the base URL under which the files of one media
 * type, format and resolution size are served. Its key joins the SPS number, format, media type and
 * size, for example "1-JPEG-1-3"; media URLs hold the key between tildes ("~1-JPEG-1-3~/lps/a.jpg")
 * until it is replaced by the URL.
 */
public class Sps implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_SEPARATOR = "-";

	private int resolutionSize;
	private int mediaType;
	private String format;
	private String url;
	private int spsNum;

	/** For JAXB, which builds the collections that carry an SPS map. */
	private Sps() {
	}

	/**
	 * The SPS number comes last here but first in the key.
	 */
	public Sps(int resolutionSize, int mediaType, String format, String url, int spsNum) {
		this.resolutionSize = resolutionSize;
		this.mediaType = mediaType;
		this.format = format;
		this.url = url;
		this.spsNum = spsNum;
	}

	/**
	 * Builds the key of an SPS. The format is compared without regard to case. The key holds no
	 * "~", so that it can sit between the tildes of a media URL.
	 */
	public static String constructSpsKey(int spsNum, String format, int mediaType, int resolutionSize) {
		// A null format leaves its part empty: SPS 1, no format, type 1, size 3 gives "1--1-3".
		// "jpeg" and "JPEG" give the same key.
		return spsNum + KEY_SEPARATOR + (format == null ? "" : format.toUpperCase()) + KEY_SEPARATOR
				+ mediaType + KEY_SEPARATOR + resolutionSize;
	}

	public String getSpsKey() {
		// Computed on each call from the current fields.
		return constructSpsKey(spsNum, format, mediaType, resolutionSize);
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public int getMediaType() {
		return mediaType;
	}

	public String getFormat() {
		return format;
	}

	public String getUrl() {
		return url;
	}

	public int getSpsNum() {
		return spsNum;
	}
}
