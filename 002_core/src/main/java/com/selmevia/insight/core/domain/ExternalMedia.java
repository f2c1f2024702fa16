package com.selmevia.insight.core.domain;

import java.util.List;

/**
 * A media item that is not a record of a library collection: an image a user uploaded to "my
 * media" (object id "DEFAULT~0~0~..."), a book page or an online image pulled into a group. Kept
 * in the EXTERNALMEDIA table or fetched from the editor's library, so it is a plain bean.
 */
public class ExternalMedia extends Media {

	private static final long serialVersionUID = 1L;

	/** The collection id of the media uploaded by users ("my media"). */
	private static final String MY_MEDIA_COLLECTION_ID = "DEFAULT~0~0";

	private String objectId;
	private String objectOwnerId;
	private String mediaSource;
	private String originatingUrl;
	private String copyright;
	private int status;
	private int groupId;
	private String urlSource;
	private String urlSize9;
	private String urlSize10;

	public ExternalMedia() {
		super();
	}

	/**
	 * @return the object id for media uploaded by users ("DEFAULT~0~0~..."), which is how groups
	 *         refer to them; otherwise the media id.
	 */
	@Override
	public Object getIdentity() {
		// Only the prefix is tested. For example, "DEFAULT~0~0~123" is returned as it is, because
		// groups refer to uploaded media by that string.
		if (objectId != null && objectId.startsWith(MY_MEDIA_COLLECTION_ID)) {
			return objectId;
		}
		// Every other media gets its numeric id boxed as an Integer. The identity is therefore a
		// String or an Integer, and callers comparing identities must use equals.
		return Integer.valueOf(getMediaId());
	}

	/**
	 * @return the media id.
	 */
	public int getId() {
		// Another name for the media id, so code that reads the property "id" finds it.
		return getMediaId();
	}

	/**
	 * Sets the media type name (for example "IMAGE").
	 */
	public void setType(String type) {
		// Lets a mapper that fills a property named "type" set the media type.
		setMediaType(type);
	}

	/**
	 * @return the id of the media this one comes from: the Luna media id of the book or the online
	 *         item it was pulled from, or the "DEFAULT~0~0~..." id of an uploaded media.
	 */
	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the id of the user who owns the media.
	 */
	public String getObjectOwnerId() {
		return objectOwnerId;
	}

	public void setObjectOwnerId(String objectOwnerId) {
		this.objectOwnerId = objectOwnerId;
	}

	/**
	 * @return where the media comes from, such as "Luna" or "Archive".
	 */
	public String getMediaSource() {
		return mediaSource;
	}

	public void setMediaSource(String mediaSource) {
		this.mediaSource = mediaSource;
	}

	/**
	 * @return the page the media was pulled from; null for uploaded media.
	 */
	public String getOriginatingUrl() {
		return originatingUrl;
	}

	public void setOriginatingUrl(String originatingUrl) {
		this.originatingUrl = originatingUrl;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the group the media was added to when it was pulled.
	 */
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getUrlSource() {
		return urlSource;
	}

	public void setUrlSource(String urlSource) {
		this.urlSource = urlSource;
	}

	public String getUrlSize9() {
		return urlSize9;
	}

	public void setUrlSize9(String urlSize9) {
		this.urlSize9 = urlSize9;
	}

	public String getUrlSize10() {
		return urlSize10;
	}

	public void setUrlSize10(String urlSize10) {
		this.urlSize10 = urlSize10;
	}

	/**
	 * @return the URLs of the sizes that are set, sizes 9 and 10 included, smallest first.
	 */
	@Override
	public List<String> getFullImageUrls() {
		List<String> urls = super.getFullImageUrls();
		// Added after the sizes Media lists, and 9 before 10, to keep the list smallest first.
		if (urlSize9 != null) {
			urls.add(urlSize9);
		}
		if (urlSize10 != null) {
			urls.add(urlSize10);
		}
		return urls;
	}

	/**
	 * @return the URL of the largest size that is set, sizes 9 and 10 included, or null.
	 */
	@Override
	public String getLargestUrlAvailable() {
		// Checked from the largest size down, so sizes 10 and 9 take precedence over every size
		// Media offers.
		if (urlSize10 != null) {
			return urlSize10;
		}
		if (urlSize9 != null) {
			return urlSize9;
		}
		return super.getLargestUrlAvailable();
	}
}
