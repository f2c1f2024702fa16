package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.FacetParams;

/**
 * Counts the values of the shared media core's who/what/where/when fields (and related item fields)
 * among the media a search finds, and the media of collections.
 */
public class SolrFacetsDao extends SolrBaseDao implements FacetsDao {

	/** Prefix of the index fields holding a media's related item values. */
	public static final String RELATED_ITEM_PREFIX = "_luna_ri_";

	/**
	 * The W4 facets of the media the result's criteria find.
	 *
	 * @param sortOption "index" sorts each group by value, anything else by count (highest first)
	 */
	@Override
	public Facets generateFacets(MediaSearchResult searchResult, String sortOption) {
		// A null result gives null criteria; the parser builds the query from that.
		MediaSearchCriteria criteria = searchResult == null ? null : searchResult.getSearchCriteria();
		return w4Facets(LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria), sortOption,
				MediaField.W4Type.values());
	}

	/**
	 * The W4 facets of the media the criteria find, by count.
	 */
	@Override
	public Facets generateFacets(MediaSearchCriteria criteria) {
		return w4Facets(LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria),
				FacetParams.FACET_SORT_COUNT, MediaField.W4Type.values());
	}

	/**
	 * The values of the related item field, in the collection, that start with the prefix (ignoring
	 * case), with the number of media having each; none when the entity may not see the collection.
	 */
	@Override
	public Facets generateRelatedItemFacets(MediaCollection mc, String relatedItemField, String prefix, Authenticable authenticable) {
		Facets facets = new Facets();
		// Only a collection the entity's list contains (by equals) is counted; otherwise the
		// result is empty.
		if (mc == null || StringUtils.isBlank(relatedItemField) || authenticable == null
				|| authenticable.getMediaCollections() == null || !authenticable.getMediaCollections().contains(mc)) {
			return facets;
		}
		String field = RELATED_ITEM_PREFIX + relatedItemField;
		// Count sort keeps the most used values first after the prefix filter.
		SolrQuery query = facetQuery(collectionQuery(Collections.singletonList(mc)), FacetParams.FACET_SORT_COUNT, field);
		for (FacetField.Count count : facetCounts(query(query), field)) {
			// A null prefix keeps every value. The filter runs here because the facet query has no
			// prefix.
			if (prefix == null || StringUtils.startsWithIgnoreCase(count.getName(), prefix)) {
				// Counts are cut to int.
				facets.add(new Facet(field, count.getName(), (int) count.getCount()));
			}
		}
		return facets;
	}

	/**
	 * @return the distinct W4 values of the whole index, sorted, for the W4 groups the fields belong
	 *         to (all four groups when no field has one).
	 */
	@Override
	public List<String> getFacetValues(List<MediaField> mediaFields) {
		Set<MediaField.W4Type> types = new LinkedHashSet<MediaField.W4Type>();
		if (mediaFields != null) {
			for (MediaField mf : mediaFields) {
				if (mf != null && mf.getType() != null) {
					types.add(mf.getType());
				}
			}
		}
		// No type among the fields means all four groups.
		if (types.isEmpty()) {
			Collections.addAll(types, MediaField.W4Type.values());
		}
		W4Facets facets = w4Facets("*:*", FacetParams.FACET_SORT_INDEX, types.toArray(new MediaField.W4Type[types.size()]));
		// Exact duplicates across groups are dropped here. Values differing only in case both
		// stay; the sort below just puts them side by side.
		Set<String> values = new LinkedHashSet<String>();
		for (Facet f : facets.getFacets()) {
			values.add(f.getValue());
		}
		List<String> toReturn = new ArrayList<String>(values);
		Collections.sort(toReturn, String.CASE_INSENSITIVE_ORDER);
		return toReturn;
	}

	@Override
	public int getMediaCount(List<MediaCollection> mediaCollections) {
		// Returns 0 here because collectionQuery on an empty list would match every media.
		if (mediaCollections == null || mediaCollections.isEmpty()) {
			return 0;
		}
		SolrQuery query = new SolrQuery(collectionQuery(mediaCollections));
		query.setRows(0);
		// Cut to int.
		return (int) query(query).getResults().getNumFound();
	}

	/**
	 * @return the values of the W4 group (of all groups when the type is null) that start with the
	 *         prefix, ignoring case: the value in lower case to the value as indexed, by value.
	 */
	@Override
	public Map<String, String> getUniqueValues(MediaField.W4Type type, String prefix) {
		// Null type means all groups, each sorted by value, in enum order.
		MediaField.W4Type[] types = type == null ? MediaField.W4Type.values() : new MediaField.W4Type[] { type };
		W4Facets facets = w4Facets("*:*", FacetParams.FACET_SORT_INDEX, types);
		Map<String, String> toReturn = new LinkedHashMap<String, String>();
		for (Facet f : facets.getFacets()) {
			String value = f.getValue();
			if (value != null && (prefix == null || StringUtils.startsWithIgnoreCase(value, prefix))
					&& !toReturn.containsKey(value.toLowerCase())) {
				toReturn.put(value.toLowerCase(), value);
			}
		}
		return toReturn;
	}

	private W4Facets w4Facets(String q, String sortOption, MediaField.W4Type... types) {
		String[] fields = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			fields[i] = w4FieldName(types[i]);
		}
		// One request faceting every field at once.
		QueryResponse response = query(facetQuery(q, sortOption, fields));
		W4Facets facets = new W4Facets();
		for (MediaField.W4Type type : types) {
			String field = w4FieldName(type);
			for (FacetField.Count count : facetCounts(response, field)) {
				facets.add(type, new Facet(field, count.getName(), (int) count.getCount()));
			}
		}
		return facets;
	}

	private static SolrQuery facetQuery(String q, String sortOption, String... fields) {
		SolrQuery query = new SolrQuery(q);
		// Zero rows: only facet counts are read.
		query.setRows(0);
		query.setFacet(true);
		query.addFacetField(fields);
		// Min count 1 drops values no matching media has. Limit -1 returns every value rather than
		// Solr's default cap.
		query.setFacetMinCount(1);
		query.setFacetLimit(-1);
		// Only "index" (any case) sorts by value; null or anything else sorts by count.
		query.setFacetSort(FacetParams.FACET_SORT_INDEX.equalsIgnoreCase(sortOption) ? FacetParams.FACET_SORT_INDEX
				: FacetParams.FACET_SORT_COUNT);
		return query;
	}

	private static List<FacetField.Count> facetCounts(QueryResponse response, String field) {
		FacetField ff = response.getFacetField(field);
		// A field missing from the response gives an empty list, so callers can loop without a
		// null check.
		return ff == null || ff.getValues() == null ? new ArrayList<FacetField.Count>() : ff.getValues();
	}

	private static String w4FieldName(MediaField.W4Type type) {
		// Example: the prefix followed by the type's name in lower case.
		return LuceneSearchCriteriaParserDeprecated.W4_FIELD_PREFIX + type.toString().toLowerCase();
	}
}
