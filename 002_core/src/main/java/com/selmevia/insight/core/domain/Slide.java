package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One slide of a presentation: its place in the presentation, its description and the media
 * placed on it. Slides are filled from request parameters and cloned as beans, so the list of
 * media has a getter only (a clone starts with an empty list of its own).
 */
public class Slide implements Serializable, Comparable<Slide> {

	private static final long serialVersionUID = 1L;

	private int id;
	private int presentationId;
	private int displayOrder;
	private String description;
	/**
	 * The list is final so it can never be swapped out. Edits made through getSlideImages change
	 * the slide itself.
	 */
	private final List<SlideMedia> slideImages = new ArrayList<SlideMedia>();

	public Slide() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPresentationId() {
		return presentationId;
	}

	public void setPresentationId(int presentationId) {
		this.presentationId = presentationId;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the media placed on this slide (the live list).
	 */
	public List<SlideMedia> getSlideImages() {
		return slideImages;
	}

	public void add(SlideMedia slideMedia) {
		slideImages.add(slideMedia);
	}

	public void addAll(List<SlideMedia> slideMedias) {
		// A null list throws NullPointerException, as ArrayList.addAll does.
		slideImages.addAll(slideMedias);
	}

	/**
	 * Orders by display order, the order of the slides in their presentation.
	 */
	@Override
	public int compareTo(Slide other) {
		// Integer.compare avoids the overflow that subtraction could hit with extreme values.
		// Slides with equal display orders compare as 0, and a stable sort such as
		// Collections.sort keeps them in their current order.
		return Integer.compare(displayOrder, other.displayOrder);
	}

	@Override
	public String toString() {
		return "Slide[id=" + id + ", presentationId=" + presentationId + ", displayOrder=" + displayOrder + ", images=" + slideImages.size() + "]";
	}
}
