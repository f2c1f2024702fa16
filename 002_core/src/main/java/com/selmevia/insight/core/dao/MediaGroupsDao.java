/*
 * Declares reads of media groups by id, by sample size, by owner, by search criteria or all, a
 * total count, save and delete, and removal of one media from groups.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.SearchCriteria;

import java.util.List;

/**
 * The media groups users make.
 */
public interface MediaGroupsDao {

	MediaGroup getMediaGroup(int groupId);

	/**
	 * The int is a sample size, not an id; compare getMediaGroup(int).
	 */
	List<MediaGroup> getMediaGroups(int sampleSize);

	List<MediaGroup> getMediaGroups(User user);

	/**
	 * The flag decides whether non-public groups may appear in the results.
	 */
	List<MediaGroup> getMediaGroups(SearchCriteria searchCriteria, boolean includeNonPublicGroups);

	List<MediaGroup> getAllMediaGroups();

	int getTotalMediaGroup();

	void saveMediaGroup(MediaGroup mediaGroup);

	void deleteMediaGroup(MediaGroup mediaGroup);

	/**
	 * Takes only a media id, so it is not limited to one group.
	 */
	void deleteMediaGroupsMedia(String mediaId);
}
