package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a media search looks for: either the terms of a parsed query, given media, or all media,
 * within a set of collections; plus the W4 facet values chosen, the fields to load and the sort.
 * It stays empty (isEmpty) until one of parse, findAllMedia or findSpecificMedia succeeds.
 */
public class MediaSearchCriteria extends SearchCriteria {

	private Authenticable authenticable;
	private List<SearchFieldValue> terms = new ArrayList<SearchFieldValue>();
	private List<String> specificMediaIds = new ArrayList<String>();
	private boolean allMedia;
	private String description = "";
	private List<MediaCollection> collectionLimit = new ArrayList<MediaCollection>();
	private List<MediaField> mediaFields = new ArrayList<MediaField>();
	private Map<MediaField.W4Type, List<String>> facets = new LinkedHashMap<MediaField.W4Type, List<String>>();
	private List<MediaField> sortFields = new ArrayList<MediaField>();
	private boolean sortOrder;
	private boolean sortByRequest;
	private boolean w4FilteredSearch = true;

	/**
	 * Parses a query; without a LIMIT clause the search covers the given collections, and an empty
	 * query finds all their media.
	 */
	public void parse(String query, List<MediaCollection> collections) throws InvalidSearchQuery {
		parse(query, collections, true);
	}

	/**
	 * Parses a query (see LuceneSearchCriteriaParserDeprecated for its language). A LIMIT clause
	 * chooses, among the given collections, those whose id or abbreviated name it lists. Without
	 * one, the search covers the given collections when limitToCollections is set, and otherwise
	 * has no collection limit yet (the caller sets it).
	 *
	 * @throws InvalidSearchQuery when the query is not valid, or leaves no collection to search
	 */
	public void parse(String query, List<MediaCollection> collections, boolean limitToCollections) throws InvalidSearchQuery {
		// Only with limitToCollections does a blank or null query mean all media; otherwise it
		// reaches the parser, which rejects it as empty.
		if (limitToCollections && (query == null || query.trim().isEmpty())) {
			reset();
			findAllMedia(collections);
			return;
		}
		LuceneSearchCriteriaParserDeprecated.ParsedQuery parsed = LuceneSearchCriteriaParserDeprecated.getInstance().parse(query);

		// The limit is built apart from the fields and assigned only after reset, so a query that
		// throws leaves the earlier criteria as they were.
		List<MediaCollection> limit = new ArrayList<MediaCollection>();
		if (!parsed.getCollectionLimit().isEmpty()) {
			if (collections != null) {
				// Matched collections keep the order of the given list, not the LIMIT order; each
				// is added once even when both its id and its abbreviated name are listed.
				for (MediaCollection mc : collections) {
					for (String id : parsed.getCollectionLimit()) {
						if (mc != null && !limit.contains(mc)
								&& (id.equalsIgnoreCase(mc.getId()) || id.equalsIgnoreCase(mc.getAbbreviatedName()))) {
							limit.add(mc);
						}
					}
				}
			}
			if (limit.isEmpty()) {
				throw new InvalidSearchQuery("None of the collections " + parsed.getCollectionLimit() + " can be searched.");
			}
		}
		else if (limitToCollections) {
			if (collections == null || collections.isEmpty()) {
				throw new InvalidSearchQuery("There is no collection to search.");
			}
			limit.addAll(collections);
		}

		reset();
		terms.addAll(parsed.getTerms());
		// Only a query made of LIMIT clauses has no terms, so it finds all media of the chosen
		// collections.
		allMedia = terms.isEmpty();
		collectionLimit = limit;
		// E.g. the terms red and OR rose give "red OR rose"; collections A and B give "A, B".
		description = allMedia ? describe(limit) : describe(terms);
	}

	/**
	 * The words and phrases of a query, without AND/OR/NOT and LIMIT clauses; e.g. one word for a
	 * single-term query.
	 */
	public List<String> parseTerms(String query) {
		List<String> toReturn = new ArrayList<String>();
		for (String token : LuceneSearchCriteriaParserDeprecated.getInstance().tokenize(query)) {
			// LIMIT tokens are matched by prefix, ignoring case, as the parser does. Quoted tokens
			// keep their quotes and a leading "-" stays, so title|"red rose" OR -tulip LIMIT:x
			// gives title|"red rose" and -tulip.
			if (!token.equalsIgnoreCase("AND") && !token.equalsIgnoreCase("OR") && !token.equalsIgnoreCase("NOT")
					&& !token.regionMatches(true, 0, LuceneSearchCriteriaParserDeprecated.LIMIT, 0,
							LuceneSearchCriteriaParserDeprecated.LIMIT.length())) {
				toReturn.add(token);
			}
		}
		return toReturn;
	}

	/**
	 * Searches every media of the given collections; terms or media ids already chosen are kept
	 * and searched within them.
	 *
	 * @throws InvalidSearchQuery when no collection is given
	 */
	public void findAllMedia(List<MediaCollection> collections) throws InvalidSearchQuery {
		// Null entries are dropped, so a list of only nulls, or the single-collection form given
		// null, counts as no collection.
		List<MediaCollection> limit = nonNull(collections);
		if (limit.isEmpty()) {
			throw new InvalidSearchQuery("There is no collection to search.");
		}
		// Unlike parse and findSpecificMedia this does not reset: terms or ids already chosen stay
		// and are only limited to these collections.
		allMedia = terms.isEmpty() && specificMediaIds.isEmpty();
		collectionLimit = limit;
		if (allMedia) {
			description = describe(limit);
		}
	}

	public void findAllMedia(MediaCollection collection) throws InvalidSearchQuery {
		findAllMedia(Collections.singletonList(collection));
	}

	/**
	 * Searches the given media ids, keeping those of the given collections; the collection limit
	 * becomes the collections those media belong to.
	 *
	 * Ids that are all external media ids (not of the Luna format) give criteria that find nothing.
	 *
	 * @throws InvalidSearchQuery when no given media belongs to the given collections
	 */
	public void findSpecificMedia(List ids, List<MediaCollection> collections) throws InvalidSearchQuery {
		List<String> found = new ArrayList<String>();
		List<MediaCollection> limit = new ArrayList<MediaCollection>();
		// This starts true only for a non-empty list; any id in the Luna format turns it false.
		boolean onlyExternal = ids != null && !ids.isEmpty();
		if (ids != null) {
			for (Object id : ids) {
				String mediaId = id == null ? null : String.valueOf(id);
				onlyExternal &= !InsightCoreUtils.isValidLunaMediaIdFormat(mediaId);
				for (MediaCollection mc : nonNull(collections)) {
					// The "~" keeps collection "A" from claiming the ids of collection "AB":
					// "AB~1" does not start with "A~".
					if (mediaId != null && mc.getId() != null && mediaId.startsWith(mc.getId() + "~")) {
						// A duplicate id is kept once; an id matched by several collections adds
						// each of them to the limit.
						if (!found.contains(mediaId)) {
							found.add(mediaId);
						}
						if (!limit.contains(mc)) {
							limit.add(mc);
						}
					}
				}
			}
		}
		// Ids that are all external pass with nothing found. The criteria end empty with no
		// collection limit, and the query generator turns that into a query finding nothing.
		if (found.isEmpty() && !onlyExternal) {
			throw new InvalidSearchQuery("None of the media " + ids + " is in a collection that can be searched.");
		}
		reset();
		specificMediaIds.addAll(found);
		collectionLimit = limit;
		// One id is shown as itself; several, or none, as the list text, e.g. "[a, b]" or "[]".
		description = found.size() == 1 ? found.get(0) : String.valueOf(found);
	}

	/**
	 * Whether there is nothing to search for yet.
	 */
	public boolean isEmpty() {
		// allMedia on its own counts as something to search.
		return !allMedia && terms.isEmpty() && specificMediaIds.isEmpty();
	}

	/**
	 * A readable account of the search: the query terms, the media ids, or the collection names.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Keeps only media with the given value in the who, what, where or when field.
	 */
	public void addFacet(MediaField.W4Type type, String value) {
		// Blank values are ignored; values are stored trimmed, each once per type.
		if (type == null || value == null || value.trim().isEmpty()) {
			return;
		}
		List<String> values = facets.get(type);
		if (values == null) {
			values = new ArrayList<String>();
			facets.put(type, values);
		}
		if (!values.contains(value.trim())) {
			values.add(value.trim());
		}
	}

	/** The W4 facet values chosen, by type. */
	public Map<MediaField.W4Type, List<String>> getFacets() {
		return facets;
	}

	/** The parsed query terms. */
	public List<SearchFieldValue> getTerms() {
		return terms;
	}

	/** The media ids searched by findSpecificMedia. */
	public List<String> getSpecificMediaIds() {
		return specificMediaIds;
	}

	public List<MediaCollection> getCollectionLimit() {
		return collectionLimit;
	}

	public void setCollectionLimit(List<MediaCollection> collectionLimit) {
		// Null entries are dropped into a new list; a null list becomes empty.
		this.collectionLimit = nonNull(collectionLimit);
	}

	public List<MediaField> getMediaFields() {
		return mediaFields;
	}

	public void setMediaFields(List<MediaField> mediaFields) {
		// The given list is kept itself, not copied.
		this.mediaFields = mediaFields == null ? new ArrayList<MediaField>() : mediaFields;
	}

	public Authenticable getAuthenticable() {
		return authenticable;
	}

	public void setAuthenticable(Authenticable authenticable) {
		this.authenticable = authenticable;
	}

	/**
	 * Sorts by the field after the sort fields already given; null is ignored.
	 */
	public void addSortField(MediaField field) {
		// A field already present keeps its first position.
		if (field != null && !sortFields.contains(field)) {
			sortFields.add(field);
		}
	}

	/**
	 * Sorts by each of the fields, in their order, after the sort fields already given.
	 */
	public void addSortField(Collection<MediaField> fields) {
		if (fields != null) {
			for (MediaField field : fields) {
				addSortField(field);
			}
		}
	}

	public List<MediaField> getSortFields() {
		return sortFields;
	}

	/** Whether the sort is descending. */
	public boolean getSortOrder() {
		return sortOrder;
	}

	/** True sorts descending, false ascending. */
	public void setSortOrder(boolean sortOrder) {
		this.sortOrder = sortOrder;
	}

	/** Whether the sort fields were asked for in the request (rather than the default sort). */
	public boolean getSortByRequest() {
		return sortByRequest;
	}

	public void setSortByRequest(boolean sortByRequest) {
		this.sortByRequest = sortByRequest;
	}

	/** Whether the search is narrowed by W4 facets (the facet browsing searches); true by default. */
	public boolean isW4FilteredSearch() {
		return w4FilteredSearch;
	}

	public void setW4FilteredSearch(boolean w4FilteredSearch) {
		this.w4FilteredSearch = w4FilteredSearch;
	}

	/**
	 * Clears only what is searched for; facets, media fields, sort settings and the authenticable
	 * survive a new parse.
	 */
	private void reset() {
		terms = new ArrayList<SearchFieldValue>();
		specificMediaIds = new ArrayList<String>();
		allMedia = false;
	}

	private static List<MediaCollection> nonNull(List<MediaCollection> collections) {
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
		if (collections != null) {
			for (MediaCollection mc : collections) {
				if (mc != null) {
					toReturn.add(mc);
				}
			}
		}
		return toReturn;
	}

	/**
	 * Collections are joined by ", " and other items by " "; a term joined by OR is prefixed "OR
	 * ".
	 */
	private static String describe(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			String text;
			if (item instanceof MediaCollection) {
				text = ((MediaCollection) item).getCollectionName();
			}
			else if (item instanceof SearchFieldValue && ((SearchFieldValue) item).isOr()) {
				text = "OR " + item;
			}
			else {
				text = String.valueOf(item);
			}
			if (sb.length() > 0) {
				sb.append(item instanceof MediaCollection ? ", " : " ");
			}
			sb.append(text);
		}
		return sb.toString();
	}
}
