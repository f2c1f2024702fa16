package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * One stored file of a media: its name, resolution size, format, pixel size, media type and the
 * SPS (number and base URL) it is served under. Sent to and from the uploader as XML.
 */
public class ImageResFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The no-arg constructor leaves spsNum at 1 and every other field zero or null.
	 */
	private int spsNum = 1;
	private String resFileName;
	private int resolutionSize;
	private String format;
	private int width;
	private int height;
	private int mediaType;
	private String spsUrl;

	public ImageResFile() {
	}

	/**
	 * The media type stays 0 and the SPS URL null until their setters are called.
	 */
	public ImageResFile(int spsNum, String resFileName, int resolutionSize, String format, int width, int height) {
		this.spsNum = spsNum;
		this.resFileName = resFileName;
		this.resolutionSize = resolutionSize;
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public int getSpsNum() {
		return spsNum;
	}

	public void setSpsNum(int spsNum) {
		this.spsNum = spsNum;
	}

	public String getResFileName() {
		return resFileName;
	}

	public void setResFileName(String resFileName) {
		this.resFileName = resFileName;
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getSpsUrl() {
		return spsUrl;
	}

	public void setSpsUrl(String spsUrl) {
		this.spsUrl = spsUrl;
	}
}
