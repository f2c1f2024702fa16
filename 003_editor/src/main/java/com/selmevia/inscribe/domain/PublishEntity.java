package com.selmevia.inscribe.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevia.insight.core.domain.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A publishing task of the editor and its log entry: the ids of the records or media to publish to
 * the library front end, their collection, the user, the action and, once handled, its status and
 * time. The log entries are also read back by the front end as its change activity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum actionType {
		UPDATE, BATCH_UPDATE, PURGE, DELETE
	}

	public enum statusType {
		PROCESSED, FAILED
	}

	private long id;
	/**
	 * Empty until set; the full constructor puts the given list in its place.
	 */
	private List<String> ids = new ArrayList<String>();
	private Collection collection;
	private String collectionId;
	private User user;
	private long userId;
	private actionType action;
	private statusType status;
	private String timestamp;

	public PublishEntity() {
	}

	public PublishEntity(List<String> ids, Collection collection, User user, actionType action) {
		this.ids = ids;
		// Goes through the setters so that collectionId and userId are taken from the objects.
		setCollection(collection);
		setUser(user);
		this.action = action;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<String> getIds() {
		return ids;
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	/**
	 * Only collectionId and userId go to JSON. An entry read back from JSON has no Collection or
	 * User object.
	 */
	@JsonIgnore
	public Collection getCollection() {
		return collection;
	}

	@JsonIgnore
	public void setCollection(Collection collection) {
		this.collection = collection;
		// A null collection leaves the earlier collectionId in place.
		if (collection != null) {
			this.collectionId = collection.getCollectionIdString();
		}
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	@JsonIgnore
	public User getUser() {
		return user;
	}

	@JsonIgnore
	public void setUser(User user) {
		this.user = user;
		// A null user leaves the earlier userId in place.
		if (user != null) {
			this.userId = user.getId();
		}
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public actionType getAction() {
		return action;
	}

	public void setAction(actionType action) {
		this.action = action;
	}

	/**
	 * The action as an activity type of the IIIF change discovery stream: "Delete" for a purge or
	 * a removal, "Update" otherwise.
	 */
	@JsonIgnore
	public String getActionTypeString() {
		// BATCH_UPDATE and an unset action both give "Update".
		return action == actionType.PURGE || action == actionType.DELETE ? "Delete" : "Update";
	}

	public statusType getStatus() {
		return status;
	}

	public void setStatus(statusType status) {
		this.status = status;
	}

	/**
	 * When the entry was logged, as an ISO 8601 date and time.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
