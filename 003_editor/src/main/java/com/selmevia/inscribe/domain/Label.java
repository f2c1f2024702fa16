package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A label a user puts on media (a system label such as STARRED, or one of their own), with the
 * labelled media and the users it is shared with. Each shared user has a permission bit set whose
 * bits are the PERMISSION indexes.
 */
public class Label implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Permission index that makes a user the label's owner. */
	private static final int OWNER_INDEX = 4;

	public enum labelType {
		DEFAULT, SYSTEM
	}

	public enum systemLabel {
		STARRED
	}

	public enum PERMISSION {
		VIEW, EDIT;

		/**
		 * The bit of this permission in a shared user's bit set.
		 */
		public int getIndex() {
			// The indexes start at 1, not at the ordinal, so bit 0 of a bit set is never read.
			switch (this) {
				case VIEW:
					return 1;
				case EDIT:
					return 2;
				default:
					return -1;
			}
		}
	}

	/**
	 * A labelled media: collection id, record id and media id, each possibly empty.
	 */
	public static class LabelMedia implements Serializable {

		private static final long serialVersionUID = 1L;

		private String collectionIdString;
		private String recordId;
		private String mediaId;

		public LabelMedia(String collectionIdString, String recordId, String mediaId) {
			this.collectionIdString = collectionIdString;
			this.recordId = recordId;
			this.mediaId = mediaId;
		}

		public String getCollectionIdString() {
			return collectionIdString;
		}

		public String getRecordId() {
			return recordId;
		}

		public String getMediaId() {
			return mediaId;
		}
	}

	private int id;
	private long userId;
	private String name;
	private String description;
	private labelType type = labelType.DEFAULT;
	private List<LabelMedia> medias = new ArrayList<LabelMedia>();
	/**
	 * Null until the first user is added.
	 */
	private Map<String, BitSet> sharedUsers;

	public Label() {
	}

	public Label(int id, long userId, String name, labelType type) {
		this.id = id;
		this.userId = userId;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public long getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public labelType getType() {
		return type;
	}

	public List<LabelMedia> getMedias() {
		return medias;
	}

	public void addMedia(LabelMedia media) {
		medias.add(media);
	}

	/**
	 * The ids of the labelled media, each "&lt;collection&gt;~&lt;record&gt;~&lt;media&gt;" with empty parts
	 * where the label has none.
	 */
	public List<String> getMediaIds() {
		List<String> ids = new ArrayList<String>(medias.size());
		for (LabelMedia lm : medias) {
			// A null record or media id becomes empty. Collection "DEFAULT~0~0", record "r1" and
			// no media give "DEFAULT~0~0~r1~".
			ids.add(lm.getCollectionIdString() + "~" + (lm.getRecordId() == null ? "" : lm.getRecordId()) + "~"
					+ (lm.getMediaId() == null ? "" : lm.getMediaId()));
		}
		return ids;
	}

	/**
	 * Keys are user ids as strings. Null until the label is shared.
	 */
	public Map<String, BitSet> getSharedUsers() {
		return sharedUsers;
	}

	public void addUser(String userId, BitSet permission) {
		if (sharedUsers == null) {
			sharedUsers = new HashMap<String, BitSet>();
		}
		// Replaces any bit set the user already has.
		sharedUsers.put(userId, permission);
	}

	/**
	 * Shares the label with a user at a permission index. Below 1 the user is removed; the owner
	 * index makes the user the owner (and drops their share entry); a PERMISSION index gives the
	 * user that permission only.
	 */
	public void addUser(String userId, int accessType) {
		// An index of 3, or above 4, matches no branch and leaves the user's share as it was.
		if (accessType < 1) {
			removeUser(userId);
		} else if (accessType == OWNER_INDEX) {
			removeUser(userId);
			// Throws NumberFormatException for a non-numeric id. The previous owner is not added
			// as a shared user, so it loses access.
			this.userId = Long.parseLong(userId);
		} else if (isValidPermissionIndex(accessType)) {
			BitSet permission = new BitSet();
			// The bit set holds only this bit. EDIT does not bring VIEW, since checkPermission
			// tests each bit on its own.
			permission.set(accessType);
			addUser(userId, permission);
		}
	}

	public void removeUser(String userId) {
		if (sharedUsers != null) {
			sharedUsers.remove(userId);
		}
	}

	public static boolean isValidPermissionIndex(int accessType) {
		return accessType == PERMISSION.VIEW.getIndex() || accessType == PERMISSION.EDIT.getIndex();
	}

	/**
	 * True for the owner, and for a shared user whose bit set has the permission.
	 */
	public boolean checkPermission(long accessUserId, PERMISSION permission) {
		// The owner passes for every permission, whatever the bit sets hold.
		if (accessUserId == userId) {
			return true;
		}
		if (sharedUsers != null) {
			BitSet bits = sharedUsers.get(String.valueOf(accessUserId));
			return bits != null && bits.get(permission.getIndex());
		}
		return false;
	}

	/**
	 * True for the owner and for any user the label is shared with.
	 */
	public boolean hasAccess(long accessUserId) {
		// A shared user passes even with an empty bit set.
		return accessUserId == userId || (sharedUsers != null && sharedUsers.containsKey(String.valueOf(accessUserId)));
	}
}
