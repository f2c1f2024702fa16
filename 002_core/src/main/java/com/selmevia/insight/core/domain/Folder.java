package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A user's folder for organizing groups and presentations; folders nest through the parent
 * folder id (0 for a top-level folder). Filled from request parameters, so it is a plain bean.
 */
public class Folder implements Serializable {

	/**
	 * A fixed version id lets copies serialized before a compatible field change still load.
	 * Change it when a change is incompatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int userId;
	/**
	 * 0 marks a top-level folder. Any other value is the id of the folder this one sits in.
	 * Nothing here checks that the parent exists.
	 */
	private int parentFolderId;
	private String folderName;

	public Folder() {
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

	public int getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(int parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	@Override
	public String toString() {
		return "Folder[id=" + id + ", userId=" + userId + ", parentFolderId=" + parentFolderId + ", folderName=" + folderName + "]";
	}
}
