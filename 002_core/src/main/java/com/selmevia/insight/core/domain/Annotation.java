package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A note placed on a region of a media image. The region is given by its position (xPos, yPos) and
 * size (fWidth, fHeight) on an image shown at imgWidth x imgHeight. The group id (mgid) sets who
 * sees it: 0 for everyone, a group id for that group's viewers, a negative value for the owner
 * (userId) only.
 *
 * The bean properties are the columns of the annotation table, read and written by
 * JdbcAnnotationDao.
 */
public class Annotation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String mediaId;
	private int mgid;
	private int userId;
	private int xPos;
	private int yPos;
	private int fWidth;
	private int fHeight;
	private int imgWidth;
	private int imgHeight;
	private String annotation;
	private String color;
	private String password;

	/**
	 * A no-argument constructor so JdbcAnnotationDao can create the bean and fill it through the
	 * setters.
	 */
	public Annotation() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public int getMgid() {
		return mgid;
	}

	public void setMgid(int mgid) {
		this.mgid = mgid;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * By JavaBeans naming, getXPos defines the property "XPos", not "xPos", because the first two
	 * letters after "get" are capitals. Renaming it changes the property name bean tools see.
	 */
	public int getXPos() {
		return xPos;
	}

	public void setXPos(int xPos) {
		this.xPos = xPos;
	}

	public int getYPos() {
		return yPos;
	}

	public void setYPos(int yPos) {
		this.yPos = yPos;
	}

	/**
	 * The lower-case f keeps the bean property name "fWidth"; a getFWidth would define "FWidth"
	 * instead.
	 */
	public int getfWidth() {
		return fWidth;
	}

	public void setfWidth(int fWidth) {
		this.fWidth = fWidth;
	}

	public int getfHeight() {
		return fHeight;
	}

	public void setfHeight(int fHeight) {
		this.fHeight = fHeight;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * @return the password that locks the annotation, or null/empty when it is not locked.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// The note text, colour and password are left out, so logging an annotation does not write
		// them.
		return "Annotation[id=" + id + ", mediaId=" + mediaId + ", mgid=" + mgid + ", userId=" + userId
				+ ", xPos=" + xPos + ", yPos=" + yPos + ", fWidth=" + fWidth + ", fHeight=" + fHeight + "]";
	}
}
