package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A user's group of media: its name and description, owner, optional password, whether others
 * may view it, the folder it is kept in and the ids of its media in their order (each id at most
 * once). Filled from request parameters, so it is a plain bean.
 */
public class MediaGroup implements Serializable {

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
	 * This list is never null, because setMediaIds always installs a fresh list. Ids are stored as
	 * strings, so an id given as 5 and one given as "5" count as the same media.
	 */
	private ArrayList<String> mediaIds = new ArrayList<String>();

	public MediaGroup() {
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

	/**
	 * @return the ids of the group's media, in the group's order (the live list).
	 */
	public ArrayList<String> getMediaIds() {
		return mediaIds;
	}

	/**
	 * Replaces the media of the group with a copy of the given ids (null empties the group).
	 */
	public void setMediaIds(ArrayList<String> mediaIds) {
		// The given list is copied, not kept, so later edits to either list do not affect the
		// other. Duplicates in the input are dropped by addMedia.
		this.mediaIds = new ArrayList<String>();
		if (mediaIds != null) {
			addMedia(mediaIds);
		}
	}

	/**
	 * Appends a media (by its id or identity) unless the group already holds it.
	 */
	public void addMedia(Object mediaId) {
		// A collection passed as a single Object is unpacked so that each element is added.
		// Otherwise the collection's own string form would be stored as one id.
		if (mediaId instanceof Collection) {
			addMedia(new ArrayList<Object>((Collection<?>) mediaId));
			return;
		}
		if (mediaId != null) {
			String id = String.valueOf(mediaId);
			// contains is a linear scan, so adding n ids costs up to n*n comparisons.
			if (!mediaIds.contains(id)) {
				mediaIds.add(id);
			}
		}
	}

	/**
	 * Appends each media id of the list that the group does not hold yet.
	 */
	public void addMedia(List<?> ids) {
		if (ids != null) {
			for (Object mediaId : ids) {
				addMedia(mediaId);
			}
		}
	}

	/**
	 * Removes the media of the given ids from the group.
	 */
	public void removeMedia(List<?> ids) {
		if (ids != null) {
			for (Object mediaId : ids) {
				if (mediaId != null) {
					// Ids are unique here, so this removes the only match. Ids the group does not
					// hold are ignored.
					mediaIds.remove(String.valueOf(mediaId));
				}
			}
		}
	}

	/**
	 * Moves a media of the group to just after another one (drag and drop); with no (or an
	 * unknown) previous media it becomes the first.
	 *
	 * @param mediaId the id of the media to move
	 * @param previousMediaId the id of the media it is to follow, or null
	 * @throws IllegalArgumentException if the group does not hold the media to move
	 */
	public void moveMedia(String mediaId, String previousMediaId) {
		// Removing first also checks that the media is in the group. As a result, the index below
		// is computed on the list one shorter.
		if (mediaId == null || !mediaIds.remove(mediaId)) {
			throw new IllegalArgumentException("Media " + mediaId + " is not in group " + id);
		}
		// An unknown previous id gives -1, and -1 + 1 puts the media first, the same as null. The
		// media's own id also gives -1, since it was just removed. For example, moving c after a
		// in [a,b,c] gives [a,c,b].
		int index = (previousMediaId == null) ? -1 : mediaIds.indexOf(previousMediaId);
		mediaIds.add(index + 1, mediaId);
	}

	/**
	 * Puts the group's media in the order of the given (sorted) ids; media of the group that the
	 * list leaves out follow in their previous order, and ids the group does not hold are ignored.
	 */
	public void setSortedMediaIds(ArrayList<?> sortedMediaIds) {
		ArrayList<String> sorted = new ArrayList<String>();
		if (sortedMediaIds != null) {
			for (Object mediaId : sortedMediaIds) {
				String id = (mediaId == null) ? null : String.valueOf(mediaId);
				// Null, unknown and repeated ids are skipped, so the result holds exactly the
				// group's ids, each once.
				if (id != null && mediaIds.contains(id) && !sorted.contains(id)) {
					sorted.add(id);
				}
			}
		}
		// For example, group [a,b,c,d] sorted by [c,x,a] becomes [c,a,b,d].
		for (String mediaId : mediaIds) {
			if (!sorted.contains(mediaId)) {
				sorted.add(mediaId);
			}
		}
		// The list is replaced, not edited in place. A list obtained earlier from getMediaIds no
		// longer reflects the group.
		mediaIds = sorted;
	}

	@Override
	public String toString() {
		return "MediaGroup[id=" + id + ", userId=" + userId + ", displayName=" + displayName + ", media=" + mediaIds.size() + "]";
	}
}
