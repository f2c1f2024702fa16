/*
 * Holds the collections that JAXB writes under collectionList, with one collection element per
 * list entry, through the annotated getter.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.Collection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML wrapper of a list of collections, as sent to the uploader.
 */
@XmlRootElement(name = "collectionList")
public class CollectionList {

	private List<Collection> collections = new ArrayList<Collection>();

	public CollectionList() {
	}

	/**
	 * Keeps the list it is given, not a copy, so later changes to that list show up in what is
	 * written.
	 */
	public CollectionList(List<Collection> collections) {
		this.collections = collections;
	}

	@XmlElement(name = "collection")
	public List<Collection> getCollections() {
		return collections;
	}

	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}
}
