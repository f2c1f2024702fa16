package com.selmevia.inscribe.domain;

import java.util.Observable;

/**
 * A find-and-replace task: replace a value of a field in the records a query finds in a collection,
 * run in the background for a user. Its observers are told each time its status changes (0 queued,
 * 1 running, then the final status).
 */
public class FindReplace extends Observable {

	private long id;
	private String query;
	private String findField;
	private String findValue;
	private String replaceValue;
	private String type;
	private String collectionId;
	private long userId;
	private int pageSize;
	private int offset;
	private int status;

	/**
	 * The id stays 0 until setId, and the status stays 0 without any notification, because the
	 * constructor does not call setStatus.
	 */
	public FindReplace(String query, String findField, String findValue, String replaceValue, String type,
			String collectionId, long userId, int pageSize, int offset) {
		this.query = query;
		this.findField = findField;
		this.findValue = findValue;
		this.replaceValue = replaceValue;
		this.type = type;
		this.collectionId = collectionId;
		this.userId = userId;
		this.pageSize = pageSize;
		this.offset = offset;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getQuery() {
		return query;
	}

	public String getFindField() {
		return findField;
	}

	public String getFindValue() {
		return findValue;
	}

	public String getReplaceValue() {
		return replaceValue;
	}

	public String getType() {
		return type;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public long getUserId() {
		return userId;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status and notifies the observers.
	 */
	public void setStatus(int status) {
		this.status = status;
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag afterwards. Observers run on the calling thread and get the status as an
		// Integer.
		setChanged();
		notifyObservers(status);
	}
}
