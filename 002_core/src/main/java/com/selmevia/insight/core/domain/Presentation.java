package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A user's presentation (slide show): its name and description, owner, optional password,
 * whether others may view it, the folder it is kept in and its aspect ratio (width:height).
 * Filled from request parameters, so it is a plain bean.
 */
public class Presentation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	private String username;
	private String displayName;
	private String description;
	private String password;
	private boolean publiclyViewable;
	private int folderId;
	/**
	 * Width and height hold the aspect ratio, for example 16 and 9. Both are 0 until set, so check
	 * for zero before dividing. Divide as doubles, because 16 / 9 in int arithmetic gives 1.
	 */
	private int width;
	private int height;

	public Presentation() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the user name of the owner, filled in for listings.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPubliclyViewable() {
		return publiclyViewable;
	}

	public void setPubliclyViewable(boolean publiclyViewable) {
		this.publiclyViewable = publiclyViewable;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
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

	@Override
	public String toString() {
		// The output leaves out the password and the description.
		return "Presentation[id=" + id + ", userId=" + userId + ", displayName=" + displayName + ", publiclyViewable=" + publiclyViewable + "]";
	}
}
