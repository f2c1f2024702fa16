/*
 * Holds what Jackson writes out for a collection's change stream. The constructor fixes the id and
 * the last page. The first page, the item count and the seeAlso list are set afterwards, so a
 * caller must set them before writing the object, or they come out null, 0 and empty.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The IIIF Change Discovery entry point of a collection: an ordered collection of the
 * collection's publish activities, pointing to its first and last page.
 */
public class ChangeCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String CONTEXT = "http://iiif.io/api/discovery/0/context.json";

	private String id;
	private ChangeObject first;
	private ChangeObject last;
	private int totalItems;
	private List<ChangeResource> seeAlso = new ArrayList<ChangeResource>();

	public ChangeCollection(String iiifBaseUrl, String collectionId, ChangeObject last) {
		// This is plain concatenation, so iiifBaseUrl needs its trailing slash: base "B/" and id
		// "C1" give "B/activitystream/collection/C1".
		this.id = iiifBaseUrl + "activitystream/collection/" + collectionId;
		this.last = last;
	}

	@JsonProperty("@context")
	public String getContext() {
		return CONTEXT;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return "OrderedCollection";
	}

	public ChangeObject getFirst() {
		return first;
	}

	public void setFirst(ChangeObject first) {
		this.first = first;
	}

	public ChangeObject getLast() {
		return last;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}

	public List<ChangeResource> getSeeAlso() {
		return seeAlso;
	}

	public void setSeeAlso(List<ChangeResource> seeAlso) {
		this.seeAlso = seeAlso;
	}
}
