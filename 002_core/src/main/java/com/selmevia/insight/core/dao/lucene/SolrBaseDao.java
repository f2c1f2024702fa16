package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Base of the DAOs over the shared media core: the Solr server (an HttpSolrServer on the configured
 * URL, or any SolrServer handed in) and the query helpers they share.
 */
public abstract class SolrBaseDao {

	/**
	 * Logger named after the concrete subclass.
	 */
	protected final Logger log = Logger.getLogger(getClass());

	private SolrServer solrServer;

	/**
	 * Reads the core at the given URL, e.g. http://127.0.0.1:8080/solr/media.
	 */
	public void setSolrUrl(String solrUrl) {
		// Replaces any server set before; the last setter called wins.
		this.solrServer = new HttpSolrServer(solrUrl);
	}

	/**
	 * Reads the given server instead of one at a URL (e.g. an EmbeddedSolrServer).
	 */
	public void setSolrServer(SolrServer solrServer) {
		this.solrServer = solrServer;
	}

	protected SolrServer getSolrServer() {
		if (solrServer == null) {
			// Fails on first use rather than at wiring time.
			throw new IllegalStateException("No Solr server or URL is set on " + getClass().getSimpleName());
		}
		return solrServer;
	}

	/**
	 * Runs the query; a failure of the server becomes a DataAccessException.
	 */
	protected QueryResponse query(SolrQuery query) {
		try {
			log.debug("Solr query: " + query);
			return getSolrServer().query(query);
		}
		catch (SolrServerException e) {
			// Callers get Spring's unchecked DataAccessException, not the checked Solr exception.
			throw new DataAccessResourceFailureException("The media index could not be searched: " + query, e);
		}
	}

	/**
	 * @return a query matching the media of the given collections, or every media when none is given.
	 */
	protected static String collectionQuery(Collection<MediaCollection> collections) {
		List<String> ids = new ArrayList<String>();
		if (collections != null) {
			for (MediaCollection mc : collections) {
				// Collections without an id are skipped. If all are skipped, the query matches
				// every media.
				if (mc != null && mc.getId() != null) {
					ids.add(mc.getId());
				}
			}
		}
		return collectionIdQuery(ids);
	}

	/**
	 * @return a query matching the media of the collections with the given ids, or every media when
	 *         no id is given.
	 */
	protected static String collectionIdQuery(Collection<String> collectionIds) {
		if (collectionIds == null || collectionIds.isEmpty()) {
			// Matches everything: callers wanting 0 for no collections must check for that first,
			// as getMediaCount does.
			return "*:*";
		}
		StringBuilder sb = new StringBuilder(LuceneSearchCriteriaParserDeprecated.COLLECTION_ID_FIELD).append(":(");
		String sep = "";
		for (String id : collectionIds) {
			sb.append(sep).append(quote(id));
			sep = " OR ";
		}
		return sb.append(')').toString();
	}

	/**
	 * @return the value as a quoted Lucene phrase.
	 */
	protected static String quote(String value) {
		// Backslashes are escaped first so that the backslashes added for quotes aren't doubled.
		// Example: a"b becomes "a\"b".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * @return a stored value as text; dates in the Solr date format.
	 */
	protected static String asString(Object value) {
		if (value instanceof Date) {
			// Dates use the index's date format rather than Date.toString.
			return PublisherMedia.solrDateFormatter.format((Date) value);
		}
		// Null passes through as null.
		return value == null ? null : value.toString();
	}
}
