package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * A media found in the search index: the attributes of its index document (id, media type, urls
 * per size, restrictions, ...) and its field values, read without loading the media itself.
 */
public class LuceneMediaResult implements MediaResult {

	private static final String ID = "id";
	private static final String MEDIA_TYPE = "mediaType";
	private static final String DISPLAY_TITLE = "displayTitle";
	private static final String URL_SIZE = "urlSize";
	private static final String URL_SOURCE = "urlSource";
	private static final String CANONICAL_SERVER_ADDRESS = "canonicalServerAddress";
	private static final String IIIF_MANIFEST_URL = "iiifManifestUrl";
	private static final String MEDIA_RESTRICTED_TO = "_luna_media_restricted_to";
	private static final String RECORD_RESTRICTED_TO = "_luna_record_restricted_to";
	private static final String COLLECTION_OWNER = "_luna_collection_owner";

	/** The attributes trimAttributes keeps. */
	private static final List<String> ESSENTIAL_ATTRIBUTES = Arrays.asList(ID, MEDIA_TYPE, DISPLAY_TITLE,
			URL_SIZE + 0, URL_SIZE + 1, URL_SIZE + 2, URL_SIZE + 3, URL_SIZE + 4, URL_SOURCE, IIIF_MANIFEST_URL);

	private Map<String, Object> attributes;
	private List<MediaFieldValue> fieldValues;
	private MediaCollection collection;

	/**
	 * @param attributes the document's fields, a value or a list of values each
	 * @param fieldValues the values of the collection's fields
	 * @param collection the media's collection, whose preview and summary fields are used
	 */
	public LuceneMediaResult(Map<String, Object> attributes, List<MediaFieldValue> fieldValues, MediaCollection collection) {
		// The attributes are copied, so later changes to the caller's map do not reach this
		// result; the field values are kept as the given list.
		this.attributes = attributes == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(attributes);
		this.fieldValues = fieldValues == null ? new ArrayList<MediaFieldValue>() : fieldValues;
		this.collection = collection;
	}

	@Override
	public Object getIdentity() {
		return getId();
	}

	/** The media id: institution~collection~uniqueCollection~record~media. */
	public String getId() {
		return getAttribute(ID);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void putAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String getDisplayName() {
		String title = getAttribute(DISPLAY_TITLE);
		// Without a display title, the media id is shown.
		return title != null ? title : getId();
	}

	@Override
	public String getMediaType() {
		return getAttribute(MEDIA_TYPE);
	}

	@Override
	public boolean isImage() {
		// Compared ignoring case; a missing media type makes isImage, isAudio and isVideo all
		// false.
		return "IMAGE".equalsIgnoreCase(getMediaType());
	}

	@Override
	public boolean isAudio() {
		return "AUDIO".equalsIgnoreCase(getMediaType());
	}

	@Override
	public boolean isVideo() {
		return "VIDEO".equalsIgnoreCase(getMediaType());
	}

	@Override
	public String getUrlSize0() {
		return getAttribute(URL_SIZE + 0);
	}

	@Override
	public String getUrlSize1() {
		return getAttribute(URL_SIZE + 1);
	}

	@Override
	public String getUrlSize2() {
		return getAttribute(URL_SIZE + 2);
	}

	@Override
	public String getUrlSize3() {
		return getAttribute(URL_SIZE + 3);
	}

	@Override
	public void setUrlSize3(String url) {
		// The setters replace any list value with a single value.
		attributes.put(URL_SIZE + 3, url);
	}

	@Override
	public String getUrlSize4() {
		return getAttribute(URL_SIZE + 4);
	}

	@Override
	public void setUrlSize4(String url) {
		attributes.put(URL_SIZE + 4, url);
	}

	public String getUrlSource() {
		return getAttribute(URL_SOURCE);
	}

	/** The collection's own server address, when the media is served from another site. */
	public String getCanonicalServerAddress() {
		return getAttribute(CANONICAL_SERVER_ADDRESS);
	}

	@Override
	public void setIiifManifestUrl(String url) {
		attributes.put(IIIF_MANIFEST_URL, url);
	}

	/**
	 * Whether the current user may see the media: always when neither the media nor its record is
	 * restricted, otherwise only the users it is restricted to and the collection's owner.
	 */
	public boolean isPermitted() {
		List<String> restrictedTo = new ArrayList<String>();
		restrictedTo.addAll(getAttributeList(MEDIA_RESTRICTED_TO));
		restrictedTo.addAll(getAttributeList(RECORD_RESTRICTED_TO));
		// Only media or record restrictions hide a media. The collection owner is added to the
		// allowed users only then, and never restricts on its own.
		if (restrictedTo.isEmpty()) {
			return true;
		}
		restrictedTo.addAll(getAttributeList(COLLECTION_OWNER));
		try {
			Subject subject = SecurityUtils.getSubject();
			Object principal = subject == null ? null : subject.getPrincipal();
			// The principal's toString must equal a stored name exactly, case included.
			return principal != null && restrictedTo.contains(principal.toString());
		}
		catch (RuntimeException e) {
			// No security manager for this thread: nobody is known, so the media stays hidden.
			return false;
		}
	}

	@Override
	public List<MediaFieldValue> getFieldValues() {
		return fieldValues;
	}

	@Override
	public List<MediaFieldValue> getPreviewFieldValues() {
		return collection == null ? new ArrayList<MediaFieldValue>() : valuesOf(collection.getPreviewMediaFields());
	}

	@Override
	public List<MediaFieldValue> getSummaryFieldValues() {
		return collection == null ? new ArrayList<MediaFieldValue>() : valuesOf(collection.getSummaryDescriptionMediaFields());
	}

	@Override
	public void removeFieldValues() {
		// A new list is made, so a list got earlier from getFieldValues keeps its values;
		// removeFieldValues(List) instead removes from the current list in place.
		fieldValues = new ArrayList<MediaFieldValue>();
	}

	/**
	 * Drops the values of the named fields (names compared ignoring case).
	 */
	public void removeFieldValues(List<String> fieldNames) {
		if (fieldNames == null) {
			return;
		}
		for (Iterator<MediaFieldValue> it = fieldValues.iterator(); it.hasNext();) {
			MediaFieldValue mfv = it.next();
			// A value without a field has a null name and is never removed.
			String name = mfv == null || mfv.getField() == null ? null : mfv.getField().getFieldName();
			for (String fieldName : fieldNames) {
				if (fieldName != null && fieldName.equalsIgnoreCase(name)) {
					it.remove();
					break;
				}
			}
		}
	}

	@Override
	public void trimAttributes() {
		// This also drops the restriction and owner attributes, so isPermitted on a trimmed result
		// returns true; check it before trimming. getCanonicalServerAddress is null afterwards
		// too.
		attributes.keySet().retainAll(ESSENTIAL_ATTRIBUTES);
	}

	@Override
	public String toString() {
		return "LuceneMediaResult[" + getId() + "]";
	}

	/**
	 * The values of the given fields, in the order of the fields.
	 */
	private List<MediaFieldValue> valuesOf(Iterable<MediaField> fields) {
		List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
		if (fields == null) {
			return toReturn;
		}
		// Fields form the outer loop, so the result follows the collection's field order; a field
		// with several values gives all of them, in their stored order.
		for (MediaField field : fields) {
			for (MediaFieldValue mfv : fieldValues) {
				if (field != null && mfv != null && mfv.getField() != null
						&& field.getFieldName() != null && field.getFieldName().equalsIgnoreCase(mfv.getField().getFieldName())) {
					toReturn.add(mfv);
				}
			}
		}
		return toReturn;
	}

	/** The attribute as text; the first value of a list. */
	private String getAttribute(String name) {
		Object value = attributes.get(name);
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			// An empty list reads as a missing attribute.
			value = values.isEmpty() ? null : values.iterator().next();
		}
		return value == null ? null : value.toString();
	}

	private List<String> getAttributeList(String name) {
		List<String> toReturn = new ArrayList<String>();
		Object value = attributes.get(name);
		if (value instanceof Collection) {
			// Null entries of a list are skipped.
			for (Object v : (Collection<?>) value) {
				if (v != null) {
					toReturn.add(v.toString());
				}
			}
		}
		else if (value != null) {
			toReturn.add(value.toString());
		}
		return toReturn;
	}
}
