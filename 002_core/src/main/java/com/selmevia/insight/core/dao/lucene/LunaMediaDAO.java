package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * The published library media (PublisherMedia documents) of the shared Solr core, read by id, counted
 * by collection and searched for field value suggestions.
 *
 * @param <F> the kind of facets the front end reads beside these media
 * @param <ID> the type of the media and collection ids
 */
public class LunaMediaDAO<F extends Facets, ID> extends SolrBaseDao {

	/** The most documents read to gather suggestions. */
	private static final int SUGGESTION_DOCUMENTS = 500;

	/**
	 * @return the media document with the given id (institution~collection~unique~record~media), or
	 *         null when the index has none.
	 */
	public PublisherMedia findByMediaId(ID mediaId) {
		// A blank id would make an empty phrase, so it returns null before querying.
		if (mediaId == null || StringUtils.isBlank(mediaId.toString())) {
			return null;
		}
		SolrQuery query = new SolrQuery(LuceneSearchCriteriaParserDeprecated.ID_FIELD + ":" + quote(mediaId.toString()));
		// Ids are unique, so one row is enough.
		query.setRows(1);
		SolrDocumentList docs = query(query).getResults();
		if (docs == null || docs.isEmpty()) {
			return null;
		}
		return toPublisherMedia(docs.get(0));
	}

	/**
	 * @return the number of media of the collection with the given id (inst~coll~unique).
	 */
	public long getCountByCollectionId(ID collectionId) {
		if (collectionId == null) {
			return 0;
		}
		List<String> ids = new ArrayList<String>();
		ids.add(collectionId.toString());
		SolrQuery query = new SolrQuery(collectionIdQuery(ids));
		// Zero rows: only the hit count is needed.
		query.setRows(0);
		return query(query).getResults().getNumFound();
	}

	/**
	 * @return the distinct values of the field, among the media of the collections, that start with
	 *         the prefix or have a word starting with it (ignoring case), in the order found.
	 */
	public List<String> suggestions(List<MediaCollection> collections, String fieldName, String prefix) {
		List<String> toReturn = new ArrayList<String>();
		if (StringUtils.isBlank(fieldName)) {
			return toReturn;
		}
		// Lower case so that matches() can compare against lower-cased values.
		String p = prefix == null ? "" : prefix.trim().toLowerCase();
		// With no prefix, any document that has the field matches.
		SolrQuery query = new SolrQuery(p.isEmpty() ? fieldName + ":[* TO *]" : fieldName + ":(" + prefixQuery(p) + ")");
		query.addFilterQuery(collectionQuery(collections));
		query.setFields(fieldName);
		query.setRows(SUGGESTION_DOCUMENTS);
		Set<String> seen = new LinkedHashSet<String>();
		for (SolrDocument doc : query(query).getResults()) {
			Collection<Object> values = doc.getFieldValues(fieldName);
			if (values == null) {
				continue;
			}
			for (Object v : values) {
				String value = asString(v);
				// Duplicates are found ignoring case; the first spelling seen is the one kept,
				// e.g. "Oak" then "oak" yields only "Oak".
				if (value != null && matches(value, p) && seen.add(value.toLowerCase())) {
					toReturn.add(value);
				}
			}
		}
		return toReturn;
	}

	/**
	 * @return the document as a PublisherMedia: every stored field, and the ids read from its id.
	 */
	protected PublisherMedia toPublisherMedia(SolrDocument doc) {
		PublisherMedia pm = new PublisherMedia();
		for (String name : doc.getFieldNames()) {
			pm.addField(name, doc.getFieldValues(name));
		}
		// Tokens are preserved, so an empty segment still counts: "a~~3~4~5" gives five parts.
		// With any other count the ids stay unset. Non-numeric parts become 0.
		String[] parts = StringUtils.splitPreserveAllTokens(pm.id(), '~');
		if (parts != null && parts.length == 5) {
			pm.setInstitutionId(parts[0]);
			pm.setCollectionId(NumberUtils.toLong(parts[1]));
			pm.setUniqueCollectionId(NumberUtils.toInt(parts[2]));
			pm.setObjectId(NumberUtils.toLong(parts[3]));
			pm.setMediaId(NumberUtils.toLong(parts[4]));
		}
		return pm;
	}

	private static boolean matches(String value, String prefix) {
		if (prefix.isEmpty()) {
			return true;
		}
		String v = value.toLowerCase();
		if (v.startsWith(prefix)) {
			return true;
		}
		// Splits on anything but letters and digits: "red-oak table" gives red, oak and table.
		for (String word : v.split("[^\\p{L}\\p{N}]+")) {
			if (word.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the words of the prefix, all required, the last one as a prefix itself.
	 */
	private static String prefixQuery(String prefix) {
		// The prefix is trimmed and non-empty here, so there is no empty leading word. Example:
		// "red ca" gives "red AND ca*".
		String[] words = prefix.split("\\s+");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words.length; i++) {
			sb.append(i > 0 ? " AND " : "").append(escape(words[i]));
			if (i == words.length - 1) {
				// Added after escaping, so the star acts as a wildcard and not as a literal.
				sb.append('*');
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes Lucene's special characters of a word.
	 */
	private static String escape(String word) {
		StringBuilder sb = new StringBuilder();
		for (char c : word.toCharArray()) {
			// Space is escaped too, so a word never splits into two terms.
			if ("\\+-!():^[]\"{}~*?|&/; ".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
