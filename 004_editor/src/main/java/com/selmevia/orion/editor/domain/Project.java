/*
 * Holds a project's title, description, status, owner, linked media ids and per-user permission
 * bits, and converts them to and from a dom4j XML document. The XML constructor fills the fields
 * by XPath lookups, toXml writes them back under a project root, and the add, remove and enable
 * methods edit the shared-user map in between. Permissions are BitSets keyed by user id as a
 * string, where bit 1, 2 or 3 stands for view, edit or commit as given by PERMISSION.getIndex. The
 * owner is kept apart from that map.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.util.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class Project extends BaseXMLDoc {
	
	private int id;
	
	// xml based fields
	private String title;
	private String description;
	/**
	 * Keeps the value "1" when the XML has no status element.
	 */
	private String status = "1";
	private User owner;
	private User lastModBy;
	private List<String> mediaIds; // media ids
	/**
	 * Stays null until the first user is added, so readers must check for null. Keys are decimal
	 * user ids, because checkPermission and hasAccess compare them with String.valueOf of the
	 * numeric id.
	 */
	private Map<String, BitSet> sharedUsers = null; // maps user id to their
													// permissions
	
	public enum PERMISSION {
	    VIEW, EDIT, COMMIT;
	    
		/**
		 * These are the bit positions used in each user's BitSet, so bit 0 is never given to a
		 * permission. The default branch cannot be reached with the three constants.
		 */
		public int getIndex() {
			switch (this) {
				case VIEW:
					return 1;
				case EDIT:
					return 2;
				case COMMIT:
					return 3;
				default:
					return -1;
			}
		}
		
		@Override
		public String toString() {
			switch (this) {
				case VIEW:
					return "Can View";
				case EDIT:
					return "Can Edit";
				case COMMIT:
					return "Commit";
				default:
					return "No Access";
			}
		}
	}
	
	public enum INDEX_FIELD {
		TITLE, SHARED_USER;
		@Override
		public String toString() {
			switch (this) {
				case TITLE:
					return "title";
				case SHARED_USER:
					return "sharedUser";
			}
			return null;
		}
		
		/**
		 * check if a field name is an index field
		 */
		public static boolean isIndexField(String fieldName) {
			// Matching is exact and case-sensitive against "title" and "sharedUser".
			if (TITLE.toString().equals(fieldName) || SHARED_USER.toString().equals(fieldName)) {
				return true;
			}
			return false;
		}
	}
	
	public enum systemLabels {
		UNCOMMITTED, ORPHAN_MEDIA, ORPHAN_IMAGE, UNREFERENCED_ORPHAN_IMAGE, UNREFERENCED_ORPHAN_MEDIA;
		
		public static boolean isSystemLabel(String labelName) {
			try {
				// valueOf throws for any unknown name and for null, and both cases end in false.
				// Names must match the constant spelling exactly, e.g. "ORPHAN_MEDIA" matches but
				// "orphan_media" does not.
				systemLabels.valueOf(labelName);
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
	}
	
	public Project() {
	
	}
	
	public Project(String name, String description) {
		this.title = name;
		this.description = description;
	}
	
	@SuppressWarnings("unchecked")
	public Project(int id, Document schemaXmlDoc) throws Exception {
		if (id < 1 || schemaXmlDoc == null) {
			throw new Exception("Invalid Project");
		}
		
		this.id = id;
		Element rootElement = schemaXmlDoc.getRootElement();
		// The title and ownerId lookups have no null check, so the document must contain both;
		// description and status are optional. The descendant-or-self XPath finds elements at any
		// depth, so reading does not depend on the element order toXml writes.
		this.title = rootElement.selectSingleNode("//descendant-or-self::" + INDEX_FIELD.TITLE.toString()).getText();
		
		// descripton
		Node descriptionNode = rootElement.selectSingleNode("//descendant-or-self::description");
		if (descriptionNode != null) {
			this.description = descriptionNode.getText();
		}
		
		// status
		Node statusNode = rootElement.selectSingleNode("//descendant-or-self::status");
		if (statusNode != null) {
			this.status = statusNode.getText();
		}
		
		// owner
		this.owner = new User();
		this.owner.setId(Integer.parseInt(rootElement.selectSingleNode("//descendant-or-self::ownerId").getText()));
		
		// media Ids
		List<Node> relatedEntities = rootElement.selectNodes("//descendant-or-self::relatedEntity/entityId");
		if (CollectionUtils.isNotEmpty(relatedEntities)) {
			for (Node node : relatedEntities) {
				addMediaId(node.getText());
			}
		}
		
		// sharedUser
		List<Node> sharedUserNodes = rootElement.selectNodes("//descendant-or-self::accessRights/user");
		if (CollectionUtils.isNotEmpty(sharedUserNodes)) {
			for (Node eachNode : sharedUserNodes) {
				// Each user element carries an id attribute and a permission string that
				// BitSetUtil turns into bits. If an id repeats, the last one read wins, because
				// addUser replaces map entries.
				BitSet userPermission = BitSetUtil.binaryStringToBitSet(eachNode.getText());
				addUser(((Element) eachNode).attributeValue("id"), userPermission);
			}
		}
		
	}
	
	public void addUser(String userId, BitSet userPermission) {
		if (sharedUsers == null) {
			sharedUsers = new HashMap<String, BitSet>();
		}
		// Replaces any earlier BitSet for the same id rather than merging the bits.
		sharedUsers.put(userId, userPermission);
	}
	
	/**
	 * Maps an access level to a single bit. Below 1 removes the user, and 1 to 3 grants exactly
	 * that bit (2 gives a set holding only bit 2, EDIT). Above 3 makes the id the new owner and
	 * drops it from the shared map, so userId must then be numeric for Integer.parseInt.
	 */
	public void addUser(String userId, int accessType) {
		if (accessType < 1) {
			this.removeUser(userId);
		}
		else if (accessType > 3) { // this is owner
			this.removeUser(userId);
			this.owner = new User();
			this.owner.setId(Integer.parseInt(userId));
		}
		else {
			BitSet userPermission = new BitSet();
			userPermission.set(accessType);
			this.addUser(userId, userPermission);
		}
	}
	
	public void removeUser(String userId) {
		if (sharedUsers != null) {
			sharedUsers.remove(userId);
		}
	}
	
	public void enablePermission(String userId, short permT, boolean bit) {
		if (sharedUsers == null) {
			sharedUsers = new HashMap<String, BitSet>();
		}
		// Creates an empty entry when the user is unknown, so even clearing a bit for a new user
		// adds them, and hasAccess then counts them.
		BitSet labelPermission = sharedUsers.get(userId);
		if (labelPermission == null) {
			labelPermission = new BitSet();
			sharedUsers.put(userId, labelPermission);
		}
		
		labelPermission.set(permT, bit);
		
	}
	
	public Document toXml() {
		Document xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement("project");
		Element root = xmlDoc.getRootElement();
		// Writes projectId, ownerId, title, description, relatedEntity, accessRights and status in
		// that order. The owner must be set before this call because its id is read directly.
		root.addElement("projectId").setText(String.valueOf(id));
		root.addElement("ownerId").setText(String.valueOf(owner.getId()));
		root.addElement(INDEX_FIELD.TITLE.toString()).setText(title);
		
		if (description != null) {
			root.addElement("description").setText(description);
		}
		
		// relatedEntitys
		if (CollectionUtils.isNotEmpty(mediaIds)) {
			Element relatedEntityElem = root.addElement("relatedEntity");
			// All media ids go under one relatedEntity element, which matches the
			// relatedEntity/entityId path the constructor reads.
			for (String id : mediaIds) {
				relatedEntityElem.addElement("entityId").setText(id);
			}
		}
		
		// access rights
		if (sharedUsers != null && !sharedUsers.isEmpty()) {
			Element accessRightsElem = root.addElement("accessRights");
			Set<String> userList = sharedUsers.keySet();
			for (String userId : userList) {
				Element usersElem = accessRightsElem.addElement("user");
				usersElem.addAttribute("id", userId);
				usersElem.setText(BitSetUtil.bitSetToString(sharedUsers.get(userId)));
			}
		}
		
		root.addElement("status").setText(status);
		
		return xmlDoc;
		
	}
	
	public boolean checkPermission(User accessUser, PERMISSION accessType) {
		boolean isValid = false;
		
		// The shared map is consulted only when the user is not the owner. For a match the result
		// is the bit at the permission's index, e.g. COMMIT reads bit 3; a user absent from the
		// map gives false.
		if (this.getOwner().getId() != accessUser.getId()) {
			if (this.getSharedUsers() != null) {
				for (String eachSharedUser : this.getSharedUsers().keySet()) {
					if (eachSharedUser.equals(String.valueOf(accessUser.getId()))) {
						isValid = this.getSharedUsers().get(eachSharedUser).get(accessType.getIndex());
						break;
					}
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * check if the label access index is valid
	 */
	public static boolean isValidPermissionIndex(int accessType) {
		// Accepts exactly 1, 2 and 3.
		if (accessType == PERMISSION.VIEW.getIndex() || accessType == PERMISSION.EDIT.getIndex()
				|| accessType == PERMISSION.COMMIT.getIndex()) {
			return true;
		}
		return false;
	}
	
	/**
	 * check if the user is owner of label
	 */
	public boolean isOwner(User accessUser) {
		return this.getOwner().getId() == accessUser.getId();
	}
	
	/**
	 * check if the user is the owner of the label or one of its shared users
	 */
	public boolean hasAccess(User accessUser) {
		// Any entry in the shared map counts as access, even when the user's BitSet has no bits
		// set.
		if (this.getOwner().getId() == accessUser.getId()
				|| (sharedUsers != null && sharedUsers.containsKey(String.valueOf(accessUser.getId())))) {
			return true;
		}
		return false;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Map<String, BitSet> getSharedUsers() {
		return sharedUsers;
	}
	
	@Override
	public String getStatus() {
		return status;
	}
	
	@Override
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getName() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public User getOwner() {
		return owner;
	}
	
	public void setOwner(User owner) {
		this.owner = owner;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public List<String> getMediaIds() {
		return mediaIds;
	}
	
	public void setMediaIds(List<String> mediaIds) {
		this.mediaIds = mediaIds;
	}
	
	public void addMediaId(String mediaId) {
		if (this.mediaIds == null) {
			mediaIds = new ArrayList<String>();
		}
		
		// Keeps ids unique with a linear contains check. setMediaIds skips this check and stores
		// the given list as it is.
		if (!mediaIds.contains(mediaId)) {
			mediaIds.add(mediaId);
		}
	}
	
	public void removeMediaId(String mediaId) {
		if (this.mediaIds != null) {
			this.mediaIds.remove(mediaId);
		}
	}
	
	public static boolean isSystemLabel(String labelName) {
		return systemLabels.isSystemLabel(labelName);
	}
	
	public User getLastModBy() {
		return lastModBy;
	}
	
	public void setLastModBy(User lastModBy) {
		this.lastModBy = lastModBy;
	}
	
}
