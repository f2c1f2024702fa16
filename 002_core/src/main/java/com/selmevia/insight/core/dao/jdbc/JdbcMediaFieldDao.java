package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.lucene.SolrMediaSearchDao;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The fields of the collections of one collection type (MEDIAFIELD, kept per collection in a cache
 * read again after a minute), and the values their media hold, read from the media's documents in
 * the shared Solr core (a record field is the document field of the same name; the media file's
 * own metadata are the _luna_media_exif_/iptc_/xmp_/custom_ fields).
 */
public class JdbcMediaFieldDao extends JdbcBaseDao implements MediaFieldDao, Maintainable {

	private static final long REFRESH_MILLIS = 60 * 1000L;
	/**
	 * Cap on getUniqueValues results.
	 */
	private static final int MAX_UNIQUE_VALUES = 100;
	private static final String MEDIA_FIELD_PREFIX = "_luna_media_";
	private static final String DISPLAY_PREFIX = "_luna_display_";

	/**
	 * Used when no type is set; ofType keeps only collections of this type.
	 */
	private String collectionType = MediaCollection.CollectionType.legacy.toString();
	private SolrServer solrServer;
	/**
	 * Keyed by getCollectionKey. The lists are unmodifiable because every caller shares them.
	 */
	private final Map<String, List<MediaField>> fieldCache = new HashMap<String, List<MediaField>>();
	private long cacheTime = 0;

	public JdbcMediaFieldDao() {
		super();
	}

	/**
	 * The collection type ("legacy", "lunaLibrary", "distribution") whose collections this DAO serves.
	 */
	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	/**
	 * The shared Solr core the media documents are in.
	 */
	public void setSolrServer(SolrServer solrServer) {
		this.solrServer = solrServer;
	}

	/**
	 * @return the fields of the collection in display order (a list of the caller's own).
	 */
	@Override
	public List<MediaField> getAllMediaFields(MediaCollection mc) throws DataAccessException {
		// The cached list is unmodifiable and shared, so callers get a copy.
		return new ArrayList<MediaField>(getFields(mc));
	}

	/**
	 * @return for the given collections of this DAO's type, the fields every one of them has (by
	 *         name, ignoring case), as the first collection defines them.
	 */
	@Override
	public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mediaCollections) throws DataAccessException {
		List<MediaField> common = new ArrayList<MediaField>();
		List<MediaCollection> ofType = ofType(mediaCollections);
		if (ofType.isEmpty()) {
			return common;
		}
		for (MediaField mf : getFields(ofType.get(0))) {
			boolean inAll = true;
			// The first collection supplies the candidates. The loop stops at the first collection
			// lacking the name.
			for (int i = 1; i < ofType.size() && inAll; i++) {
				inAll = findField(getFields(ofType.get(i)), mf.getFieldName()) != null;
			}
			// Also drops a second field of the same name within the first collection.
			if (inAll && findField(common, mf.getFieldName()) == null) {
				common.add(mf);
			}
		}
		return common;
	}

	/**
	 * @return the preview (thumbnail) fields of the given collections of this DAO's type, once per
	 *         name, in their preview order.
	 */
	@Override
	public List<MediaField> getPreviewMediaFields(List<MediaCollection> mediaCollections) throws DataAccessException {
		List<MediaField> preview = new ArrayList<MediaField>();
		for (MediaCollection mc : ofType(mediaCollections)) {
			for (MediaField mf : getFields(mc)) {
				if (mf.isPreviewField() && findField(preview, mf.getFieldName()) == null) {
					preview.add(mf);
				}
			}
		}
		Collections.sort(preview, new Comparator<MediaField>() {
			@Override
			public int compare(MediaField f1, MediaField f2) {
				// Ascending. Collections.sort is stable, so equal sorts keep collection order.
				return f1.getPreviewFieldSort() - f2.getPreviewFieldSort();
			}
		});
		return preview;
	}

	/**
	 * @return the fields of the collection that belong to a who/what/where/when category.
	 */
	@Override
	public List<MediaField> getW4MediaFields(MediaCollection mc) throws DataAccessException {
		List<MediaField> w4 = new ArrayList<MediaField>();
		for (MediaField mf : getFields(mc)) {
			if (mf.getType() != null) {
				w4.add(mf);
			}
		}
		return w4;
	}

	/**
	 * @return the fields of the collection of the id, in their display order, from the cache.
	 */
	@Override
	public List<MediaField> getFieldOrderFromCache(String collectionId) throws DataAccessException {
		// A collection built only from the id so that getFields can derive its key.
		MediaCollection mc = new MediaCollection();
		mc.setId(InsightCoreUtils.getCollectionIdFromLunaMediaId(collectionId));
		String[] parts = StringUtils.splitPreserveAllTokens(mc.getId(), InsightCoreUtils.ID_SEPARATOR);
		// Example: "A~12~3" sets institution A, collection 12, unique 3. Any other part count
		// leaves them unset, and the key falls back to the id. toInt gives 0 for a non-number.
		if (parts.length == 3) {
			mc.setInstitutionId(parts[0]);
			mc.setCollectionId(parts[1]);
			mc.setUniqueCollectionId(NumberUtils.toInt(parts[2]));
		}
		return new ArrayList<MediaField>(getFields(mc));
	}

	@Override
	public List<MediaFieldValue> getMediaFieldValues(LunaMedia media) throws DataAccessException {
		return getMediaFieldValues((Media) media);
	}

	/**
	 * @return the values the media holds in its collection's fields, in the fields' order, then
	 *         the metadata of its media file; a media of no library collection keeps the values it has.
	 */
	@Override
	public List<MediaFieldValue> getMediaFieldValues(Media media) throws DataAccessException {
		List<MediaFieldValue> values = new ArrayList<MediaFieldValue>();
		if (media == null) {
			return values;
		}
		// A null identity becomes "null", which takes the branch below.
		String id = String.valueOf(media.getIdentity());
		// Not a library id: nothing is read from Solr. The media's own values, or an empty list,
		// come back.
		if (!InsightCoreUtils.isValidLunaMediaIdFormat(id)) {
			return media.getFieldValues() == null ? values : media.getFieldValues();
		}
		SolrDocument doc = getDocument(id);
		if (doc == null) {
			return values;
		}
		MediaCollection mc = media.getCollection();
		// Its parts stay unset, so getFields parses the id derived from the media id.
		if (mc == null) {
			mc = new MediaCollection();
			mc.setId(InsightCoreUtils.getCollectionIdFromLunaMediaId(id));
		}
		for (MediaField mf : getFields(mc)) {
			Object value = toValue(doc.getFieldValues(mf.getFieldName()));
			if (value != null) {
				values.add(new MediaFieldValue(mf, value));
			}
		}
		// 0 when the collection id is not a number.
		int collectionId = NumberUtils.toInt(mc.getCollectionId());
		for (String name : doc.getFieldNames()) {
			MediaField.fieldGroupType group = getFieldGroup(name);
			Object value = toValue(doc.getFieldValues(name));
			if (group != null && value != null) {
				// Example: "_luna_media_exif_Make" looks up "_luna_display_media_exif_Make".
				// Without it, the name after the kind's underscore is used: "Make".
				Object display = doc.getFirstValue(DISPLAY_PREFIX + name.substring("_luna_".length()));
				String displayName = display == null ? name.substring(name.indexOf('_', MEDIA_FIELD_PREFIX.length()) + 1) : display.toString();
				values.add(new MediaFieldValue(new MediaField(collectionId, 0, name, displayName, 1, group.toString(), group), value));
			}
		}
		return values;
	}

	/**
	 * @return the distinct values of the field in the collection's media that start with the term
	 *         (ignoring case), at most a hundred, each keyed by its lower-case form.
	 */
	@Override
	public Map<String, String> getUniqueValues(String term, MediaCollection mc, MediaField mf) throws DataAccessException {
		Map<String, String> unique = new LinkedHashMap<String, String>();
		if (solrServer == null || mc == null || mf == null || mf.getFieldName() == null) {
			return unique;
		}
		// An empty or null term matches every value.
		String prefix = StringUtils.trimToEmpty(term).toLowerCase();
		SolrQuery query = new SolrQuery("*:*");
		// Escaped so characters such as the id separator are not read as query syntax.
		query.addFilterQuery("mediaCollectionId:" + ClientUtils.escapeQueryChars(mc.getId()));
		// No documents are wanted, only the facet counts.
		query.setRows(0);
		query.setFacet(true);
		query.addFacetField(mf.getFieldName());
		// No limit, so the prefix filter below sees every value. Index sort returns them in term
		// order.
		query.setFacetLimit(-1);
		query.setFacetMinCount(1);
		query.setFacetSort("index");
		try {
			FacetField facet = solrServer.query(query).getFacetField(mf.getFieldName());
			if (facet != null && facet.getValues() != null) {
				for (FacetField.Count count : facet.getValues()) {
					String value = count.getName();
					// Values differing only in case keep the first spelling met.
					if (value != null && value.toLowerCase().startsWith(prefix) && !unique.containsKey(value.toLowerCase())) {
						unique.put(value.toLowerCase(), value);
						if (unique.size() >= MAX_UNIQUE_VALUES) {
							break;
						}
					}
				}
			}
		} catch (SolrServerException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to read the values of field " + mf.getFieldName() + " in " + mc, e);
		}
		return unique;
	}

	@Override
	public synchronized void startMaintenance() throws Exception {
		// Both clear the cache. endMaintenance also restarts the minute, so the next read is
		// fresh.
		fieldCache.clear();
	}

	@Override
	public synchronized void endMaintenance() throws Exception {
		fieldCache.clear();
		cacheTime = System.currentTimeMillis();
	}

	/**
	 * @return the "institution~collection~unique" key of the collection a field belongs to.
	 */
	static String getCollectionKey(MediaField mf) {
		// Example: institution A, collection 12, unique 3 gives "A~12~3".
		return mf.getInstitutionId() + InsightCoreUtils.ID_SEPARATOR + mf.getCollectionId() + InsightCoreUtils.ID_SEPARATOR
				+ mf.getUniqueCollectionId();
	}

	/**
	 * @return the key its fields carry for the collection (its id when its parts are not set).
	 */
	static String getCollectionKey(MediaCollection mc) {
		// parseInt drops leading zeros, so "012" gives the same key as a field's 12.
		if (mc.getInstitutionId() == null || !NumberUtils.isDigits(mc.getCollectionId())) {
			return mc.getId();
		}
		return mc.getInstitutionId() + InsightCoreUtils.ID_SEPARATOR + Integer.parseInt(mc.getCollectionId())
				+ InsightCoreUtils.ID_SEPARATOR + mc.getUniqueCollectionId();
	}

	/**
	 * Gives the collection its fields (in display order) and, from the fields' flags, its preview,
	 * summary, default sort, date, who/what/where/when and related item fields.
	 */
	static void setFieldRoles(MediaCollection mc, List<MediaField> fields) {
		List<MediaField> preview = new ArrayList<MediaField>();
		List<MediaField> summary = new ArrayList<MediaField>();
		List<MediaField> sort = new ArrayList<MediaField>();
		List<MediaField> dates = new ArrayList<MediaField>();
		List<MediaField> w4 = new ArrayList<MediaField>();
		List<MediaField> related = new ArrayList<MediaField>();
		for (MediaField mf : fields) {
			if (mf.isPreviewField()) {
				preview.add(mf);
			}
			if (mf.isSummaryDescriptionField()) {
				summary.add(mf);
			}
			// Only a positive value marks a default sort field.
			if (mf.getDefaultCollectionSort() > 0) {
				sort.add(mf);
			}
			if (mf.isDateField()) {
				dates.add(mf);
			}
			if (mf.getType() != null) {
				w4.add(mf);
			}
			if (mf.isRelatedItemField()) {
				related.add(mf);
			}
		}
		Collections.sort(preview, new Comparator<MediaField>() {
			@Override
			public int compare(MediaField f1, MediaField f2) {
				return f1.getPreviewFieldSort() - f2.getPreviewFieldSort();
			}
		});
		Collections.sort(summary, new Comparator<MediaField>() {
			@Override
			public int compare(MediaField f1, MediaField f2) {
				return f1.getSummaryDescriptionFieldSort() - f2.getSummaryDescriptionFieldSort();
			}
		});
		Collections.sort(sort, new Comparator<MediaField>() {
			@Override
			public int compare(MediaField f1, MediaField f2) {
				return f1.getDefaultCollectionSort() - f2.getDefaultCollectionSort();
			}
		});
		// A copy, so later changes to the caller's list do not reach the collection.
		mc.setMediaFields(new ArrayList<MediaField>(fields));
		mc.setPreviewMediaFields(preview);
		mc.setSummaryDescriptionMediaFields(summary);
		mc.setDefaultCollectionSortFields(sort);
		mc.setDateFields(dates);
		mc.setW4MediaFields(w4);
		mc.setRelatedItemFields(related);
	}

	/**
	 * @return the cached fields of the collection, read when missing or when the cache is old.
	 */
	private synchronized List<MediaField> getFields(MediaCollection mc) throws DataAccessException {
		// The whole cache expires at once, not per entry.
		if (System.currentTimeMillis() - cacheTime > REFRESH_MILLIS) {
			fieldCache.clear();
			cacheTime = System.currentTimeMillis();
		}
		String key = getCollectionKey(mc);
		List<MediaField> fields = fieldCache.get(key);
		if (fields == null) {
			String[] parts = key == null ? new String[0] : StringUtils.splitPreserveAllTokens(key, InsightCoreUtils.ID_SEPARATOR);
			// Keys not made of three parts with numeric second and third parts get a new empty
			// list, are not cached, and run no query.
			if (parts.length != 3 || !NumberUtils.isDigits(parts[1]) || !NumberUtils.isDigits(parts[2])) {
				return new ArrayList<MediaField>();
			}
			try {
				fields = constructObject("SELECT * FROM " + getMetadataBean(MediaField.class).getTableName()
						+ " WHERE institutionId = ? AND collectionId = ? AND uniqueCollectionId = ? ORDER BY displayOrder, fieldId",
						new BeanListHandler<MediaField>(MediaField.class), parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
			} catch (SQLException e) {
				log.error(e);
				throw new DataRetrievalFailureException("Unable to retrieve the fields of collection " + key, e);
			}
			fields = Collections.unmodifiableList(fields);
			fieldCache.put(key, fields);
		}
		return fields;
	}

	private List<MediaCollection> ofType(List<MediaCollection> mediaCollections) {
		List<MediaCollection> ofType = new ArrayList<MediaCollection>();
		if (mediaCollections != null) {
			for (MediaCollection mc : mediaCollections) {
				// A null type matches only when this DAO's type is null too.
				if (mc != null && StringUtils.equals(collectionType, mc.getCollectionType())) {
					ofType.add(mc);
				}
			}
		}
		return ofType;
	}

	private static MediaField findField(List<MediaField> fields, String fieldName) {
		for (MediaField mf : fields) {
			if (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
				return mf;
			}
		}
		return null;
	}

	private SolrDocument getDocument(String id) throws DataAccessException {
		if (solrServer == null) {
			log.warn("No Solr server set, no field values for " + id);
			return null;
		}
		try {
			// The first document for the id is taken.
			QueryResponse response = solrServer.query(new SolrQuery("id:" + ClientUtils.escapeQueryChars(id)));
			SolrDocumentList docs = response.getResults();
			return docs == null || docs.isEmpty() ? null : docs.get(0);
		} catch (SolrServerException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to read the document of media " + id, e);
		}
	}

	/**
	 * @return the group of a media file metadata field (_luna_media_exif_..., and so on), or null; null
	 *         for the sort copy (..._sort) the publishing adds to each such field.
	 */
	private static MediaField.fieldGroupType getFieldGroup(String name) {
		// Sort copies are left out so each field appears once.
		if (name.startsWith(MEDIA_FIELD_PREFIX) && !name.endsWith(SolrMediaSearchDao.SORT_SUFFIX)) {
			String rest = name.substring(MEDIA_FIELD_PREFIX.length());
			for (MediaField.fieldGroupType group : MediaField.fieldGroupType.values()) {
				// A group whose lower-cased name without "media_" is "exif" matches
				// "_luna_media_exif_...". DEFAULT never matches.
				String kind = group.name().toLowerCase().replace("media_", "");
				if (group != MediaField.fieldGroupType.DEFAULT && rest.startsWith(kind + "_")) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * @return a single value as a String, several as a List of Strings, none as null.
	 */
	private static Object toValue(Collection<Object> values) {
		if (values == null || values.isEmpty()) {
			return null;
		}
		if (values.size() == 1) {
			// A single value comes back as a String, not a one-element list.
			return String.valueOf(values.iterator().next());
		}
		List<String> list = new ArrayList<String>();
		for (Object v : values) {
			list.add(String.valueOf(v));
		}
		return list;
	}
}
