package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.domain.search.MediaResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One media item the front end shows (an image, a book, an audio or video file ...): its title,
 * description, collection, field values and the URLs of its sizes, 0 being the smallest.
 * The concrete kinds are {@link LunaMedia} (from the library) and {@link ExternalMedia}. As a
 * {@link MediaResult} it is shown in result lists like a media found in the search index.
 */
public abstract class Media implements MediaResult, Serializable {

	private static final long serialVersionUID = 1L;

	/** The number of size URLs a media item holds (sizes 0 to 8). */
	protected static final int URL_SIZES = 9;

	/** The sizes {@link #trimAttributes()} keeps (0 to 4). */
	private static final int ESSENTIAL_URL_SIZES = 5;

	/**
	 * The kinds of media, with the numeric media type codes of the image server's ImageFile.
	 */
	public enum MediaType {
		/**
		 * These codes must match the image server's ImageFile codes. No constant here has code 6.
		 */
		IMAGE(1),
		AUDIO(2),
		VIDEO(3),
		QTVR(4),
		MISC(5),
		BOOK(7);

		private final int imageFileMediaType;

		private MediaType(int imageFileMediaType) {
			this.imageFileMediaType = imageFileMediaType;
		}

		/**
		 * @return the ImageFile media type code of a media type name such as "IMAGE" or "book",
		 *         or 0 if the name is empty or unknown.
		 */
		public static int toImageFileMediaType(String mediaType) {
			MediaType type = fromString(mediaType);
			// An unknown, null or blank name gives 0, never an exception.
			return (type == null) ? 0 : type.imageFileMediaType;
		}

		/**
		 * @return the media type of the given name (case does not matter), or null.
		 */
		public static MediaType fromString(String mediaType) {
			if (mediaType != null) {
				for (MediaType type : values()) {
					// The input is trimmed and the case is ignored, so " book " gives BOOK. Only
					// exact constant names match.
					if (type.name().equalsIgnoreCase(mediaType.trim())) {
						return type;
					}
				}
			}
			return null;
		}
	}

	private int mediaId;
	private String mediaType;
	private String displayTitle;
	private String description;
	private MediaCollection collection;
	private List<MediaFieldValue> fieldValues = new ArrayList<MediaFieldValue>();
	private int sourceMediaGroupId;
	private String iiifManifestUrl;
	/**
	 * The array is final and always holds exactly 9 slots. Index i holds size i. The per-size
	 * setters are the only writers.
	 */
	private final String[] urlSizes = new String[URL_SIZES];

	/**
	 * @return what identifies this media across collections: the media id string
	 *         ("institution~collection~unique~mediaId") or the kind's own identifier.
	 */
	@Override
	public abstract Object getIdentity();

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * @return the media type name, such as "IMAGE" or "BOOK".
	 */
	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * @return the media type, or null if the type name is not set or unknown.
	 */
	public MediaType getType() {
		return MediaType.fromString(mediaType);
	}

	public boolean isImage() {
		return getType() == MediaType.IMAGE;
	}

	public boolean isBook() {
		return getType() == MediaType.BOOK;
	}

	public boolean isAudio() {
		return getType() == MediaType.AUDIO;
	}

	public boolean isVideo() {
		return getType() == MediaType.VIDEO;
	}

	/**
	 * @return the title set for this media or, when none is set, the value of its collection's
	 *         display-title field among its field values (as search results take their title).
	 */
	public String getDisplayTitle() {
		// The fallback runs only when no title was set. An empty string counts as set and is
		// returned unchanged.
		if (displayTitle == null && fieldValues != null) {
			for (MediaFieldValue value : fieldValues) {
				// The first qualifying value in field-value order wins. Values are turned into
				// text with String.valueOf.
				if (value != null && value.getField() != null && value.getField().isDisplayTitleField() && value.getValue() != null) {
					return String.valueOf(value.getValue());
				}
			}
		}
		return displayTitle;
	}

	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	/**
	 * @return the name to show for this media: its display title.
	 */
	public String getDisplayName() {
		return getDisplayTitle();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MediaCollection getCollection() {
		return collection;
	}

	public void setCollection(MediaCollection collection) {
		this.collection = collection;
	}

	public List<MediaFieldValue> getFieldValues() {
		return fieldValues;
	}

	public void setFieldValues(List<MediaFieldValue> fieldValues) {
		this.fieldValues = fieldValues;
	}

	/**
	 * @return the values of the collection's preview fields, in the order of those fields.
	 */
	@Override
	public List<MediaFieldValue> getPreviewFieldValues() {
		// A media item with no collection gets a new empty list, never null.
		return (collection == null) ? new ArrayList<MediaFieldValue>() : valuesOf(collection.getPreviewMediaFields());
	}

	/**
	 * @return the values of the collection's summary fields, in the order of those fields.
	 */
	@Override
	public List<MediaFieldValue> getSummaryFieldValues() {
		return (collection == null) ? new ArrayList<MediaFieldValue>() : valuesOf(collection.getSummaryDescriptionMediaFields());
	}

	/**
	 * Drops all field values, to send less.
	 */
	@Override
	public void removeFieldValues() {
		// A new list is assigned rather than clearing the old one, so a list handed out earlier
		// keeps its entries.
		fieldValues = new ArrayList<MediaFieldValue>();
	}

	/**
	 * Drops all but the essential attributes, to send less: the description and the URLs above
	 * size 4 go; identity, type, title, the URLs of sizes 0 to 4 and the field values stay.
	 */
	@Override
	public void trimAttributes() {
		description = null;
		// The loop starts at 5, so sizes 0 to 4 survive. Raising ESSENTIAL_URL_SIZES above
		// URL_SIZES would simply keep every size.
		for (int i = ESSENTIAL_URL_SIZES; i < urlSizes.length; i++) {
			urlSizes[i] = null;
		}
	}

	private List<MediaFieldValue> valuesOf(List<MediaField> fields) {
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		// With no fields or no values, the result is empty rather than null.
		if (fields == null || fieldValues == null) {
			return toReturn;
		}
		// The outer loop runs over fields, so the result follows field order, not value order. A
		// field that matches two values adds both, and a name listed twice adds its values twice.
		for (MediaField field : fields) {
			for (MediaFieldValue mfv : fieldValues) {
				if (field != null && field.getFieldName() != null && mfv != null && mfv.getField() != null
						&& field.getFieldName().equalsIgnoreCase(mfv.getField().getFieldName())) {
					toReturn.add(mfv);
				}
			}
		}
		return toReturn;
	}

	/**
	 * @return the URL of this media's IIIF manifest, once set for a result list.
	 */
	public String getIiifManifestUrl() {
		return iiifManifestUrl;
	}

	@Override
	public void setIiifManifestUrl(String iiifManifestUrl) {
		this.iiifManifestUrl = iiifManifestUrl;
	}

	/**
	 * @return the id of the media group this media was opened from, or 0.
	 */
	public int getSourceMediaGroupId() {
		return sourceMediaGroupId;
	}

	public void setSourceMediaGroupId(int sourceMediaGroupId) {
		this.sourceMediaGroupId = sourceMediaGroupId;
	}

	/**
	 * @return the URLs of the sizes that are set, smallest size first.
	 */
	public List<String> getFullImageUrls() {
		List<String> urls = new ArrayList<String>();
		// Unset sizes are skipped, so list positions are not size numbers. With sizes 0, 2 and 5
		// set, the list is [size0, size2, size5], and index 1 is size 2.
		for (String url : urlSizes) {
			if (url != null) {
				urls.add(url);
			}
		}
		return urls;
	}

	/**
	 * @return the URL of the largest size that is set, or null if none is.
	 */
	public String getLargestUrlAvailable() {
		// The scan runs from size 8 down, so the first non-null slot is the largest.
		for (int i = urlSizes.length - 1; i >= 0; i--) {
			if (urlSizes[i] != null) {
				return urlSizes[i];
			}
		}
		return null;
	}

	public String getUrlSize0() {
		return urlSizes[0];
	}

	public void setUrlSize0(String url) {
		urlSizes[0] = url;
	}

	public String getUrlSize1() {
		return urlSizes[1];
	}

	public void setUrlSize1(String url) {
		urlSizes[1] = url;
	}

	public String getUrlSize2() {
		return urlSizes[2];
	}

	public void setUrlSize2(String url) {
		urlSizes[2] = url;
	}

	public String getUrlSize3() {
		return urlSizes[3];
	}

	public void setUrlSize3(String url) {
		urlSizes[3] = url;
	}

	public String getUrlSize4() {
		return urlSizes[4];
	}

	public void setUrlSize4(String url) {
		urlSizes[4] = url;
	}

	public String getUrlSize5() {
		return urlSizes[5];
	}

	public void setUrlSize5(String url) {
		urlSizes[5] = url;
	}

	public String getUrlSize6() {
		return urlSizes[6];
	}

	public void setUrlSize6(String url) {
		urlSizes[6] = url;
	}

	public String getUrlSize7() {
		return urlSizes[7];
	}

	public void setUrlSize7(String url) {
		urlSizes[7] = url;
	}

	public String getUrlSize8() {
		return urlSizes[8];
	}

	public void setUrlSize8(String url) {
		urlSizes[8] = url;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[identity=" + getIdentity() + ", mediaType=" + mediaType + ", displayTitle=" + displayTitle + "]";
	}
}
