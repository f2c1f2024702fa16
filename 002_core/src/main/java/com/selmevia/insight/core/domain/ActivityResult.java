package com.selmevia.insight.core.domain;

import com.selmevia.inscribe.domain.PublishEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the editor's publish log (the activity stream of published media), with the number
 * of the last page available.
 */
public class ActivityResult {

	private final List<PublishEntity> entities;
	private final int lastPageNumber;

	/**
	 * @param entities the publish log entries of this page; null is taken as an empty page.
	 * @param lastPageNumber the number of the last page (pages count from 0).
	 */
	public ActivityResult(List<PublishEntity> entities, int lastPageNumber) {
		// Null becomes an empty list, so getEntities never returns null. A non-null list is kept
		// as given, not copied.
		this.entities = entities != null ? entities : new ArrayList<PublishEntity>();
		this.lastPageNumber = lastPageNumber;
	}

	public List<PublishEntity> getEntities() {
		return entities;
	}

	public int getLastPageNumber() {
		return lastPageNumber;
	}
}
