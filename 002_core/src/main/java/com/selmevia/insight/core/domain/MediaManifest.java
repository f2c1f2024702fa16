/*
 * Holds a saved manifest as a plain mutable bean, with no checks or logic beyond getters, setters
 * and toString. Either build it empty and fill it through setters, or use the eight-argument
 * constructor. That constructor leaves manifestData and createdtimestamp unset, so they must be
 * set afterwards.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * A saved IIIF collection manifest: the search (source URL and query) it lists, the short token
 * and URL it is served under, and who saved it.
 */
public class MediaManifest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An int, so a manifest that was never given an id reads 0 rather than null.
	 */
	private int id;
	private String token;
	private String displayName;
	private String description;
	private String manifestUrl;
	private String qds;
	private String sourceUrl;
	private int userId;
	private String manifestData;
	/**
	 * The setter stores this Date object as given and the getter returns that same object, so
	 * changing the Date through either reference also changes this manifest.
	 */
	private Date createdtimestamp;

	public MediaManifest() {
	}

	/**
	 * The arguments follow the declaration order of the fields up to userId. Six of them are
	 * Strings, so two of them passed in swapped order still compile and are stored in the wrong
	 * fields.
	 */
	public MediaManifest(int id, String token, String displayName, String description, String manifestUrl, String qds, String sourceUrl, int userId) {
		this.id = id;
		this.token = token;
		this.displayName = displayName;
		this.description = description;
		this.manifestUrl = manifestUrl;
		this.qds = qds;
		this.sourceUrl = sourceUrl;
		this.userId = userId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getManifestUrl() {
		return manifestUrl;
	}

	public void setManifestUrl(String manifestUrl) {
		this.manifestUrl = manifestUrl;
	}

	/**
	 * @return the query data string the manifest was built from, if any.
	 */
	public String getQds() {
		return qds;
	}

	public void setQds(String qds) {
		this.qds = qds;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the search query whose results the manifest lists.
	 */
	public String getManifestData() {
		return manifestData;
	}

	public void setManifestData(String manifestData) {
		this.manifestData = manifestData;
	}

	public Date getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Date createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Leaves out displayName, description, qds, manifestData, userId and the timestamp, so a
		// log line shows only the id, token and the two URLs.
		return "MediaManifest[id=" + id + ", token=" + token + ", manifestUrl=" + manifestUrl + ", sourceUrl=" + sourceUrl + "]";
	}
}
