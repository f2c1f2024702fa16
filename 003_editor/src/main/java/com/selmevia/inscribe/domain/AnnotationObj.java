package com.selmevia.inscribe.domain;

import com.selmevia.insight.core.domain.Annotation;

/**
 * An annotation found on a media image by image analysis (or edited by hand) before it is published
 * to the library front end: an annotation with a temporary id, kept in the media's analysis XML,
 * and the URI of the analysed image.
 */
public class AnnotationObj extends Annotation {

	private static final long serialVersionUID = 1L;

	private String tempId;
	private String imageUri;

	public AnnotationObj() {
	}

	public String getTempId() {
		return tempId;
	}

	public void setTempId(String tempId) {
		this.tempId = tempId;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	/**
	 * Bean introspection names getXPos the property "XPos", since two leading capitals are kept.
	 * These accessors expose it as "xPos" and "yPos" for binding by name.
	 */
	public int getxPos() {
		return getXPos();
	}

	public void setxPos(int xPos) {
		setXPos(xPos);
	}

	public int getyPos() {
		return getYPos();
	}

	public void setyPos(int yPos) {
		setYPos(yPos);
	}
}
