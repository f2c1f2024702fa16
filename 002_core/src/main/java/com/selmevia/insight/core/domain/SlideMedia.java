package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A media item placed on a slide of a presentation: which media (by id, and once loaded the media
 * itself), which slide, and its place in the slide's stacking order (lowest first).
 */
public abstract class SlideMedia implements Serializable, Comparable<SlideMedia> {

	private static final long serialVersionUID = 1L;

	private int id;
	private int slideId;
	private String mediaId;
	private int displayOrder;
	/**
	 * The media takes no part in ordering or toString. It may stay null while only mediaId is
	 * known.
	 */
	private Media media;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSlideId() {
		return slideId;
	}

	public void setSlideId(int slideId) {
		this.slideId = slideId;
	}

	/**
	 * @return the id of the media ("institution~collection~unique~mediaId").
	 */
	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * @return the media, or null while it is not loaded (or cannot be).
	 */
	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	/**
	 * Orders by display order, so the media drawn first come first.
	 */
	@Override
	public int compareTo(SlideMedia other) {
		// Integer.compare avoids the overflow that subtracting extreme display orders could cause.
		// Equal orders compare as 0.
		return Integer.compare(displayOrder, other.displayOrder);
	}

	@Override
	public String toString() {
		// getSimpleName names the concrete subclass, for example SlideImage.
		return getClass().getSimpleName() + "[id=" + id + ", slideId=" + slideId + ", mediaId=" + mediaId + ", displayOrder=" + displayOrder + "]";
	}
}
