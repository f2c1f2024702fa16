/*
 * Holds one restriction request as plain state. The constructor fixes the query and the collection
 * id, which have no setters, and every other field is set afterwards through its setter. Nothing
 * here runs the query or checks any value; other code reads the fields back through the getters.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A restriction run on the media a query finds in a collection: which users may still see them
 * (the option and the permitted users), the page of results it covers, who asked for it and its
 * status (0 queued, 1 done, 2 failed).
 */
public class RestrictionAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String query;
	private String collectionId;
	private long userId;
	/**
	 * Starts at 0, the queued status, because the constructor does not set it.
	 */
	private int status;
	private String searchType;
	/**
	 * Starts at -1, not 0, so an action whose page size was never set differs from one set to
	 * zero; with offset left at 0, such an action starts at the first result.
	 */
	private int pageSize = -1;
	private int offset;
	private String option;
	/**
	 * Stays null until set, since the constructor does not fill it, so readers must handle a null
	 * list as well as an empty one.
	 */
	private List<String> permittedUserList;
	private String modificationName;
	private String description;

	public RestrictionAction(String query, String collectionId, long userId) {
		this.query = query;
		this.collectionId = collectionId;
		this.userId = userId;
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

	public String getCollectionId() {
		return collectionId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public List<String> getPermittedUserList() {
		return permittedUserList;
	}

	public void setPermittedUserList(List<String> permittedUserList) {
		this.permittedUserList = permittedUserList;
	}

	public String getModificationName() {
		return modificationName;
	}

	public void setModificationName(String modificationName) {
		this.modificationName = modificationName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
