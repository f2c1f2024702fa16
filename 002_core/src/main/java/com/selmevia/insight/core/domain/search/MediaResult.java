package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.MediaFieldValue;

import java.util.List;

/**
 * A media found by a search or loaded for a page: its urls per size, type, display name and field
 * values, as the views and controllers read them whichever way it was found.
 */
public interface MediaResult extends Result {

	String getDisplayName();

	/** IMAGE, AUDIO, VIDEO, BOOK, ... */
	String getMediaType();

	boolean isImage();

	boolean isAudio();

	boolean isVideo();

	/**
	 * The sizes run from 0 to 4. Only sizes 3 and 4 can be set through this interface.
	 */
	String getUrlSize0();

	String getUrlSize1();

	String getUrlSize2();

	String getUrlSize3();

	void setUrlSize3(String url);

	String getUrlSize4();

	void setUrlSize4(String url);

	/**
	 * This interface has no matching getter.
	 */
	void setIiifManifestUrl(String url);

	/** All field values; changes to this list change the media. */
	List<MediaFieldValue> getFieldValues();

	/** The values of the collection's preview fields. */
	List<MediaFieldValue> getPreviewFieldValues();

	/** The values of the collection's summary fields. */
	List<MediaFieldValue> getSummaryFieldValues();

	/** Drops all field values, to send less. */
	void removeFieldValues();

	/** Drops all but the essential attributes, to send less. */
	void trimAttributes();
}
