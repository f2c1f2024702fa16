/*
 * Declares how media are fetched and cached, how external media are kept per user, and how export
 * URLs are listed for a media.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.springframework.dao.DataAccessException;

/**
 * The media of one kind of collection (keyed by collection type), and the external media users keep.
 */
public interface MediaDao {

	/**
	 * A setter: the full collection list is handed to the implementation instead of being passed
	 * to each call.
	 */
	void setAllMediaCollections(List<MediaCollection> allMediaCollections);

	/**
	 * Three overloads fetch a LunaMedia: from a PublisherMedia or an id with an explicit cache
	 * flag, or from an id alone.
	 */
	LunaMedia getLunaMedia(PublisherMedia pm, boolean updateCache) throws DataAccessException;

	LunaMedia getLunaMedia(String id, boolean updateCache);

	LunaMedia getLunaMedia(String id) throws DataAccessException;

	/**
	 * Returns nothing, so any files it fetches never reach the caller through this call.
	 */
	void getImageFiles(List<String> mediaIds);

	ExternalMedia getExternalMedia(String id);

	void saveExternalObjectData(ExternalMedia eod) throws DataAccessException;

	/**
	 * These three external-media calls throw checked SQLException, unlike the rest, which throw
	 * unchecked DataAccessException or nothing.
	 */
	List<ExternalMedia> getExternalMediaByUser(String userId, String mediaSource) throws SQLException;

	List<ExternalMedia> getExternalMedias(String query) throws SQLException;

	void removeExternalMedia(List<ExternalMedia> mediaList) throws SQLException;

	/**
	 * Export URLs come back as a Vector of strings, for external media by id and for images by id
	 * or PublisherMedia.
	 */
	Vector<String> getExternalMediaExportUrls(String mediaId) throws DataAccessException;

	Vector<String> getImageExportUrls(String mediaId) throws DataAccessException;

	Vector<String> getImageExportUrls(PublisherMedia pm) throws DataAccessException;
}
