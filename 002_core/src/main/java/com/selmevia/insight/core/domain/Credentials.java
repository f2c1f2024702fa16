package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a user or an IP range may do: the collections it is authorized for and, per collection,
 * the highest viewing and export resolution and whether annotations are enabled, plus global
 * export and upload rights.
 *
 * The per-collection lists are index-aligned with {@link #getAuthorizedCollectionIds()}: entry i
 * of each list belongs to the collection at position i.
 */
public class Credentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returned for a collection that these credentials do not authorize. */
	private static final int NOT_AUTHORIZED = -1;

	private int id;
	/**
	 * The setters replace each list on its own. Set the id list and the value lists together, or
	 * value i will belong to another collection.
	 */
	private ArrayList<String> authorizedCollectionIds = new ArrayList<String>();
	private ArrayList<Integer> maxResolutions = new ArrayList<Integer>();
	private ArrayList<Integer> maxExportResolutions = new ArrayList<Integer>();
	/**
	 * Has no lookup helper like valueFor; read it by the index of the collection in
	 * authorizedCollectionIds.
	 */
	private ArrayList<Boolean> annotationEnabled = new ArrayList<Boolean>();
	/**
	 * Global rights, apart from the per-collection export resolutions, so a collection can have an
	 * export resolution while export is off.
	 */
	private boolean exportAllowed;
	private boolean uploadAllowed;
	private boolean publicContentAllowed;
	private String supportedUploadFormats;

	public Credentials() {
	}

	/**
	 * @return the highest viewing resolution allowed in the collection, or -1 if the collection is
	 *         not authorized.
	 */
	public int retrieveMaxResolution(String collectionId) {
		return valueFor(maxResolutions, collectionId);
	}

	/**
	 * @return the highest export resolution allowed in the collection, or -1 if the collection is
	 *         not authorized.
	 */
	public int retrieveMaxExportResolution(String collectionId) {
		return valueFor(maxExportResolutions, collectionId);
	}

	private int valueFor(ArrayList<Integer> values, String collectionId) {
		// The null check keeps a null id from matching a null entry in the list. indexOf returns
		// the first match, so a duplicated id always uses the values at its first position.
		int index = collectionId == null ? -1 : authorizedCollectionIds.indexOf(collectionId);
		// A null list, a list shorter than the ids, or a null entry all give -1 rather than an
		// exception. For example, ids ["a","b"] with resolutions [5] give -1 for "b".
		if (index < 0 || values == null || index >= values.size() || values.get(index) == null) {
			return NOT_AUTHORIZED;
		}
		// Returns the stored value as is. Callers must test for -1 before comparing the result as
		// a resolution.
		return values.get(index).intValue();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ArrayList<String> getAuthorizedCollectionIds() {
		return authorizedCollectionIds;
	}

	public void setAuthorizedCollectionIds(ArrayList<String> authorizedCollectionIds) {
		this.authorizedCollectionIds = authorizedCollectionIds;
	}

	public ArrayList<Integer> getMaxResolutions() {
		return maxResolutions;
	}

	public void setMaxResolutions(ArrayList<Integer> maxResolutions) {
		this.maxResolutions = maxResolutions;
	}

	public ArrayList<Integer> getMaxExportResolutions() {
		return maxExportResolutions;
	}

	public void setMaxExportResolutions(ArrayList<Integer> maxExportResolutions) {
		this.maxExportResolutions = maxExportResolutions;
	}

	public ArrayList<Boolean> getAnnotationEnabled() {
		return annotationEnabled;
	}

	public void setAnnotationEnabled(ArrayList<Boolean> annotationEnabled) {
		this.annotationEnabled = annotationEnabled;
	}

	public boolean isExportAllowed() {
		return exportAllowed;
	}

	public void setExportAllowed(boolean exportAllowed) {
		this.exportAllowed = exportAllowed;
	}

	public boolean isUploadAllowed() {
		return uploadAllowed;
	}

	public void setUploadAllowed(boolean uploadAllowed) {
		this.uploadAllowed = uploadAllowed;
	}

	public boolean isPublicContentAllowed() {
		return publicContentAllowed;
	}

	public void setPublicContentAllowed(boolean publicContentAllowed) {
		this.publicContentAllowed = publicContentAllowed;
	}

	/**
	 * @return the file formats a user may upload, separated by semicolons (for example "jpg;tif").
	 */
	public String getSupportedUploadFormats() {
		return supportedUploadFormats;
	}

	public void setSupportedUploadFormats(String supportedUploadFormats) {
		this.supportedUploadFormats = supportedUploadFormats;
	}

	@Override
	public String toString() {
		return "Credentials[id=" + id + ", authorizedCollectionIds=" + authorizedCollectionIds
				+ ", maxResolutions=" + maxResolutions + ", maxExportResolutions=" + maxExportResolutions
				+ ", annotationEnabled=" + annotationEnabled + ", exportAllowed=" + exportAllowed
				+ ", uploadAllowed=" + uploadAllowed + ", publicContentAllowed=" + publicContentAllowed
				+ ", supportedUploadFormats=" + supportedUploadFormats + "]";
	}
}
