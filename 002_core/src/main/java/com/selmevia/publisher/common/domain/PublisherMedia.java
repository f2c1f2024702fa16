package com.selmevia.publisher.common.domain;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One published media as a search index document: the record's fields and the media's own fields
 * (urls and resolutions per size, media type, who/what/where/when, display labels, restrictions,
 * owner), each a list of values under its field name, plus the ids the document was built from.
 * The editor's publishing fills it and the exporter writes it to the shared Solr core; the front
 * end reads it back from there.
 */
public class PublisherMedia implements Cloneable {

	/** Catch-all field that simple (keyword) searches run against. */
	public static final String SIMPLE_SEARCH_FIELD = "simpleSearchField";

	/** Date field of the collection's default date field, searched by date range searches. */
	public static final String DEFAULT_DATE_FIELD = "defaultDateField";

	/** Suffix of the ISO date copy of a date field (a date field of the index). */
	public static final String _DATE = "_dt";

	/** Solr's date format, always in UTC, e.g. "2020-01-31T00:00:00Z". Safe to share between threads. */
	public static final DateFormat solrDateFormatter = new SolrDateFormat();

	private static final String ID_FIELD = "id";
	private static final String LAST_EDITED_FIELD = "_processedDateMilli";

	private String institutionId;
	private long collectionId;
	private int uniqueCollectionId;
	private long mediaId;
	private long objectId;
	private long userId;
	/**
	 * LinkedHashMap keeps each key at the position it was first added, also when a later addField
	 * with append false replaces its list.
	 */
	private Map<String, List<Object>> fields = new LinkedHashMap<String, List<Object>>();

	/**
	 * Adds a value to the field, after the values it already has. A collection adds each of its
	 * values; null adds nothing.
	 */
	public void addField(String name, Object value) {
		addField(name, value, true);
	}

	/**
	 * Adds a value to the field. With append false the field's earlier values are replaced.
	 */
	public void addField(String name, Object value, boolean append) {
		if (name == null) {
			return;
		}
		List<Object> values = fields.get(name);
		// With append false a fresh list is started even if the value adds nothing. So
		// addField(name, null, false) leaves the field present but empty.
		if (values == null || !append) {
			values = new ArrayList<Object>();
		}
		if (value instanceof Collection) {
			for (Object v : (Collection<?>) value) {
				if (v != null) {
					values.add(v);
				}
			}
		}
		else if (value != null) {
			values.add(value);
		}
		// With append true an empty result is not stored, so a null value or an empty collection
		// never creates the field.
		if (!values.isEmpty() || !append) {
			fields.put(name, values);
		}
	}

	/**
	 * The first value of the field as text, or null when the field has none. Dates are given in
	 * the Solr date format.
	 */
	public String getFieldValue(String name) {
		List<Object> values = fields.get(name);
		// A field that is present but empty gives null here, while getFieldValueList gives an
		// empty list for it.
		if (values == null || values.isEmpty()) {
			return null;
		}
		return asString(values.get(0));
	}

	/**
	 * All values of the field as text, or null when the document has no such field.
	 */
	public List<String> getFieldValueList(String name) {
		List<Object> values = fields.get(name);
		if (values == null) {
			return null;
		}
		List<String> toReturn = new ArrayList<String>(values.size());
		for (Object v : values) {
			toReturn.add(asString(v));
		}
		return toReturn;
	}

	/**
	 * All fields with their values, in the order they were first added; for writing the document
	 * to the index.
	 */
	public Map<String, List<Object>> getFields() {
		// The map cannot be changed through this view, but its value lists are this document's own
		// lists.
		return Collections.unmodifiableMap(fields);
	}

	/**
	 * The document id: institution~collection~uniqueCollection~record~media.
	 */
	public String id() {
		return getFieldValue(ID_FIELD);
	}

	/**
	 * When the record or media was last edited, as stored in the processed date field.
	 */
	public String getLastEditedTime() {
		return getFieldValue(LAST_EDITED_FIELD);
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public long getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(long collectionId) {
		this.collectionId = collectionId;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * The id of the user who published the media.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * A copy whose field value lists are separate from this one's, so fields added to the copy
	 * never show in the original.
	 */
	@Override
	public PublisherMedia clone() {
		try {
			PublisherMedia copy = (PublisherMedia) super.clone();
			// super.clone shares the map, so the map and each value list are replaced. The values
			// themselves stay shared.
			copy.fields = new LinkedHashMap<String, List<Object>>();
			for (Map.Entry<String, List<Object>> e : fields.entrySet()) {
				copy.fields.put(e.getKey(), new ArrayList<Object>(e.getValue()));
			}
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "PublisherMedia[id=" + id() + ", userId=" + userId + ", fields=" + fields + "]";
	}

	private static String asString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			// new Date(0) gives "1970-01-01T00:00:00Z".
			return solrDateFormatter.format((Date) value);
		}
		return String.valueOf(value);
	}

	/**
	 * The Solr date format in UTC; formatting and parsing are synchronized because the publisher
	 * converts media on several threads.
	 */
	private static class SolrDateFormat extends SimpleDateFormat {

		private static final long serialVersionUID = 1L;

		SolrDateFormat() {
			// 'Z' is a literal, not a zone pattern. It is only correct because the time zone is
			// set to UTC on the next line.
			super("yyyy-MM-dd'T'HH:mm:ss'Z'");
			setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * DateFormat.format(Date) and parse(String) end up in these two overloads, so locking them
		 * also covers the short forms. The shared Calendar is then never used by two threads at
		 * once.
		 */
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	}
}
