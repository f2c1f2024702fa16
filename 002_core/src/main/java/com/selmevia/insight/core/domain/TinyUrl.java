/*
 * Holds one short link as a plain mutable bean: its token, the URL it maps to and its creation
 * time, with no checks on any of them.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A short link: a random token that stands for a longer front-end URL.
 */
public class TinyUrl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private String mappedUrl;
	/**
	 * The setter stores this Date object as given and the getter returns that same object, so
	 * changing it elsewhere changes this link.
	 */
	private Date createdTimeStamp;

	public TinyUrl() {
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMappedUrl() {
		return mappedUrl;
	}

	public void setMappedUrl(String mappedUrl) {
		this.mappedUrl = mappedUrl;
	}

	public Date getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(Date createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	@Override
	public String toString() {
		return "TinyUrl[token=" + token + ", mappedUrl=" + mappedUrl + ", createdTimeStamp=" + createdTimeStamp + "]";
	}
}
