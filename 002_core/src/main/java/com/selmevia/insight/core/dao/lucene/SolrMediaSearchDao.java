package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;

/**
 * Searches the shared media core with the query the search criteria give (keywords, fields, date
 * ranges, collections, W4 facet values), a page at a time, sorted by the criteria's sort fields or
 * in a random order.
 */
public class SolrMediaSearchDao extends SolrBaseDao implements MediaSearchDao {

	/** Suffix of the single-valued, case-folded copy of a field that the index sorts on. */
	public static final String SORT_SUFFIX = "_sort";

	/** Prefix of the index's random sort fields; the rest of the name seeds the order. */
	private static final String RANDOM_PREFIX = "random_";

	/** Fields the index can sort on as they are (single-valued ones). */
	private static final Pattern SORTABLE_AS_IS = Pattern.compile("id|mediaCollectionId|mediaType|_processedDateMilli|.*_i|.*" + SORT_SUFFIX);

	/** Field names that can be listed in a field list as they are. */
	private static final Pattern PLAIN_FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** The document fields the results need beside the collection's fields, unless full data is asked. */
	private static final String[] RESULT_FIELDS = { "id", "mediaCollectionId", "mediaType", "displayTitle", "urlSize*",
			"urlSource", "canonicalServerAddress", "iiifManifestUrl", "_processedDateMilli", "_luna_media_restricted_to",
			"_luna_record_restricted_to", "_luna_collection_owner" };

	@Override
	public MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments) {
		// Without full data: only RESULT_FIELDS and the collections' fields are read.
		return findMedia(criteria, offset, maximumNumberOfDocuments, false);
	}

	/**
	 * @param fullData whether the results carry every field of their documents, rather than the ones
	 *        the result pages use and the collection's fields
	 */
	@Override
	public MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean fullData) {
		SolrQuery query = createQuery(criteria, offset, maximumNumberOfDocuments, fullData);
		// One shared direction for all sort fields: true means descending.
		for (MediaField field : criteria == null ? new ArrayList<MediaField>() : criteria.getSortFields()) {
			if (field != null && field.getFieldName() != null) {
				query.addSort(sortFieldName(field), criteria.getSortOrder() ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
			}
		}
		// No usable sort field: rank by relevance.
		if (query.getSorts().isEmpty()) {
			query.addSort("score", SolrQuery.ORDER.desc);
		}
		// Id as the last tie-breaker keeps equal-ranked media in a stable order, so pages at
		// different offsets neither repeat nor skip any.
		query.addSort(LuceneSearchCriteriaParserDeprecated.ID_FIELD, SolrQuery.ORDER.asc);
		return toResult(criteria, query(query));
	}

	/**
	 * @return up to the given number of media the criteria find, in an order the seed decides.
	 */
	@Override
	public MediaSearchResult findMediaRandomized(MediaSearchCriteria criteria, int maximumNumberOfDocuments, String seed) {
		SolrQuery query = createQuery(criteria, 0, maximumNumberOfDocuments, false);
		// Non-alphanumerics are stripped, so "a-b" and "ab" give the same order. A null seed uses
		// "0". The same seed gives the same order.
		query.addSort(RANDOM_PREFIX + (seed == null ? "0" : seed.replaceAll("[^A-Za-z0-9]", "")), SolrQuery.ORDER.asc);
		return toResult(criteria, query(query));
	}

	/**
	 * @return the index field a sort on the field uses: the field itself when it is single-valued,
	 *         otherwise its sort copy.
	 */
	protected static String sortFieldName(MediaField field) {
		String name = field.getFieldName();
		// Example: "year_i" stays as is; "title" becomes "title_sort".
		return SORTABLE_AS_IS.matcher(name).matches() ? name : name + SORT_SUFFIX;
	}

	private SolrQuery createQuery(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean fullData) {
		String q = LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria);
		SolrQuery query = new SolrQuery(q);
		// Negative offset or row count is raised to 0; a count of 0 returns only the total.
		query.setStart(Math.max(0, offset));
		query.setRows(Math.max(0, maximumNumberOfDocuments));
		// Null criteria reads every field, as does full data.
		if (!fullData && criteria != null) {
			query.setFields(RESULT_FIELDS);
			for (MediaField field : allMediaFields(criteria)) {
				if (field == null || field.getFieldName() == null) {
					continue;
				}
				if (PLAIN_FIELD_NAME.matcher(field.getFieldName()).matches()) {
					// The criteria's fields come first, then each collection's, all after
					// RESULT_FIELDS.
					query.addField(field.getFieldName());
				}
				else {
					// A name the field list cannot hold: read every field instead.
					query.setFields("*");
					// setFields replaces the list built so far, so every field is returned.
					break;
				}
			}
		}
		return query;
	}

	private LuceneMediaSearchResult toResult(MediaSearchCriteria criteria, QueryResponse response) {
		LuceneMediaSearchResult result = new LuceneMediaSearchResult();
		for (SolrDocument doc : response.getResults()) {
			result.add(toMediaResult(criteria, doc));
		}
		// The total of all matches, not just of this page.
		result.setTotalNumberOfResults(response.getResults().getNumFound());
		result.setSearchCriteria(criteria);
		return result;
	}

	/**
	 * @return the document as a result: its fields as attributes (one value, or a list of values),
	 *         and the values of its collection's fields.
	 */
	private LuceneMediaResult toMediaResult(MediaSearchCriteria criteria, SolrDocument doc) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		for (String name : doc.getFieldNames()) {
			Collection<Object> values = doc.getFieldValues(name);
			List<String> texts = new ArrayList<String>();
			for (Object v : values) {
				texts.add(asString(v));
			}
			// One value is stored as a string; zero or several as a list.
			attributes.put(name, texts.size() == 1 ? texts.get(0) : texts);
		}
		String collectionId = asString(doc.getFirstValue(LuceneSearchCriteriaParserDeprecated.COLLECTION_ID_FIELD));
		MediaCollection collection = null;
		if (criteria != null && collectionId != null) {
			for (MediaCollection mc : criteria.getCollectionLimit()) {
				// The collection id is matched ignoring case, only among the criteria's collection
				// limit.
				if (mc != null && collectionId.equalsIgnoreCase(mc.getId())) {
					collection = mc;
					break;
				}
			}
		}
		// The collection's fields, then the fields the criteria ask for (e.g. the processed date)
		List<MediaField> fields = new ArrayList<MediaField>();
		if (collection != null && collection.getMediaFields() != null) {
			fields.addAll(collection.getMediaFields());
		}
		if (criteria != null && criteria.getMediaFields() != null) {
			fields.addAll(criteria.getMediaFields());
		}
		List<MediaFieldValue> fieldValues = new ArrayList<MediaFieldValue>();
		List<String> done = new ArrayList<String>();
		for (MediaField field : fields) {
			String name = field == null ? null : field.getFieldName();
			// The first field with a name wins, ignoring case, so a collection's field shadows a
			// criteria field of the same name.
			if (name == null || done.contains(name.toLowerCase())) {
				continue;
			}
			done.add(name.toLowerCase());
			Collection<Object> values = doc.getFieldValues(name);
			// A document without the field adds no value.
			if (values != null) {
				for (Object v : values) {
					fieldValues.add(new MediaFieldValue(field, asString(v)));
				}
			}
		}
		return new LuceneMediaResult(attributes, fieldValues, collection);
	}

	private static List<MediaField> allMediaFields(MediaSearchCriteria criteria) {
		// The criteria's own fields first, then each collection's; duplicates are kept.
		List<MediaField> fields = new ArrayList<MediaField>(criteria.getMediaFields());
		for (MediaCollection mc : criteria.getCollectionLimit()) {
			if (mc != null && mc.getMediaFields() != null) {
				fields.addAll(mc.getMediaFields());
			}
		}
		return fields;
	}
}
