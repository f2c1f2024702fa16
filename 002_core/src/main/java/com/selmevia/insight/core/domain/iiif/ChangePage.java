package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a collection's IIIF change list: its activities in order, the previous and next
 * pages and the collection it is part of.
 */
public class ChangePage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private int pageNo;
	private ChangeObject prev;
	private ChangeObject next;
	private List<ChangeObject> partOf = new ArrayList<ChangeObject>();
	private List<ChangeItem> orderedItems;

	/**
	 * @param prev the previous page, or null on the first page
	 */
	public ChangePage(String iiifBaseUrl, String collectionId, int pageNo, ChangeObject prev, List<ChangeItem> orderedItems) {
		// The base URL must end with a slash. For example, "x/", "c1" and page 2 give
		// "x/activitystream/collection/c1/page/2".
		this.id = iiifBaseUrl + "activitystream/collection/" + collectionId + "/page/" + pageNo;
		this.pageNo = pageNo;
		this.prev = prev;
		// A null list becomes an empty one, so getOrderedItems never returns null. A list that is
		// passed in is kept as it is, so the caller's later changes to it show up here.
		this.orderedItems = (orderedItems == null) ? new ArrayList<ChangeItem>() : orderedItems;
	}

	/**
	 * This shares the context of the collection document.
	 */
	@JsonProperty("@context")
	public String getContext() {
		return ChangeCollection.CONTEXT;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return "OrderedCollectionPage";
	}

	public int getPageNo() {
		return pageNo;
	}

	public ChangeObject getPrev() {
		return prev;
	}

	public ChangeObject getNext() {
		return next;
	}

	/**
	 * next stays null unless this is called.
	 */
	public void setNext(ChangeObject next) {
		this.next = next;
	}

	public List<ChangeObject> getPartOf() {
		return partOf;
	}

	/**
	 * partOf starts as an empty list, but this setter can replace it with any list, including
	 * null.
	 */
	public void setPartOf(List<ChangeObject> partOf) {
		this.partOf = partOf;
	}

	public List<ChangeItem> getOrderedItems() {
		return orderedItems;
	}
}
