package com.selmevia.insight.core.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the collection category tree: the collections filed under it, each with its position
 * in the category, and its child categories.
 *
 * The collection ids and sequences are index-aligned: sequence i is the position of collection i.
 */
public class Category {

	private int id;
	private List<String> collectionIds = new ArrayList<String>();
	/**
	 * Must change along with collectionIds. The two setters replace the lists separately, so set
	 * both together.
	 */
	private List<Integer> collectionSequences = new ArrayList<Integer>();
	/**
	 * Starts empty, so a leaf has a non-null, empty child list unless the setter passes null.
	 */
	private List<Category> children = new ArrayList<Category>();

	public Category() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<String> getCollectionIds() {
		return collectionIds;
	}

	public void setCollectionIds(List<String> collectionIds) {
		this.collectionIds = collectionIds;
	}

	public List<Integer> getCollectionSequences() {
		return collectionSequences;
	}

	public void setCollectionSequences(List<Integer> collectionSequences) {
		this.collectionSequences = collectionSequences;
	}

	public List<Category> getChildren() {
		return children;
	}

	public void setChildren(List<Category> children) {
		this.children = children;
	}
}
