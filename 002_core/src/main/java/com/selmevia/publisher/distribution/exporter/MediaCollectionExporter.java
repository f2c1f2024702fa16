package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.dao.jdbc.JdbcContentDistributionDao;
import com.selmevia.insight.core.dao.lucene.SolrMediaSearchDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Publishes to the front end: writes PublisherMedia documents into the shared Solr media core that
 * the front end reads (LunaMediaDAO, SolrMediaSearchDao, SolrFacetsDao), and collection definitions
 * into its collection tables (the same path as JdbcContentDistributionDao).
 */
public class MediaCollectionExporter {

	private static final Logger log = Logger.getLogger(MediaCollectionExporter.class);

	/**
	 * SORTABLE_AS_IS and SINGLE_VALUED differ only in urlSource. urlSource is written with one
	 * value but still gets a sort copy.
	 */
	private static final String SORT_SUFFIX = SolrMediaSearchDao.SORT_SUFFIX;

	/** Fields the index sorts on as they are (as SolrMediaSearchDao sorts them); they get no sort copy. */
	private static final Pattern SORTABLE_AS_IS = Pattern.compile("id|mediaCollectionId|mediaType|_processedDateMilli|.*_i|.*" + SORT_SUFFIX);

	/** Single-valued fields of the media schema: only their first value is written. */
	private static final Pattern SINGLE_VALUED = Pattern.compile("id|mediaCollectionId|mediaType|_processedDateMilli|urlSource|.*_i|.*" + SORT_SUFFIX);

	/** Fields Solr fills itself (version, copy field target, score, random sort fields): never written. */
	private static final Pattern NOT_WRITTEN = Pattern.compile("_version_|text|score|random_.*");

	/** Longest sort value kept, well below Lucene's limit on the size of one term. */
	private static final int MAX_SORT_LENGTH = 1000;

	/** Most ids or patterns in one delete query, below Lucene's limit of boolean clauses. */
	private static final int MAX_DELETE_CLAUSES = 500;

	private static final int LOGIN_TIMEOUT_SECONDS = 10;

	private SolrServer solrServer;

	private DataSource dataSource;

	private JdbcContentDistributionDao collectionDao;

	private Function<String, String> collectionOwners;

	/**
	 * Writes to the core at the given URL, e.g. http://127.0.0.1:8080/solr/media.
	 */
	public void setSolrUrl(String solrUrl) {
		this.solrServer = new HttpSolrServer(solrUrl);
	}

	/**
	 * Writes to the given server instead of one at a URL (e.g. an EmbeddedSolrServer).
	 */
	public void setSolrServer(SolrServer solrServer) {
		this.solrServer = solrServer;
	}

	/**
	 * The front end's database, which holds its collection tables.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		this.collectionDao = new JdbcContentDistributionDao();
		this.collectionDao.setDataSource(dataSource);
	}

	/**
	 * Gives the owner (creator) of a collection by its id, for collections exported without a user name.
	 */
	public void setCollectionOwners(Function<String, String> collectionOwners) {
		this.collectionOwners = collectionOwners;
	}

	/**
	 * @return whether both targets, the media core and the database, are set and answer.
	 */
	public boolean login() {
		if (solrServer == null || dataSource == null) {
			log.error("The exporter needs both a Solr server (or URL) and a DataSource");
			return false;
		}
		try {
			solrServer.ping();
		} catch (Exception e) {
			log.error("The media index cannot be reached", e);
			return false;
		}
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			if (!conn.isValid(LOGIN_TIMEOUT_SECONDS)) {
				log.error("The database does not answer");
				return false;
			}
			return true;
		} catch (SQLException e) {
			log.error("The database cannot be reached", e);
			return false;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Writes (adds or replaces) the media's document; the core's soft commit makes it visible.
	 */
	public void export(PublisherMedia pm) throws DataAccessException {
		SolrInputDocument doc = toDocument(pm);
		if (doc == null) {
			// A missing id is a caller error, reported as IllegalArgumentException rather than
			// DataAccessException. Nothing is committed here.
			throw new IllegalArgumentException("A media document needs an id: " + pm);
		}
		try {
			getSolrServer().add(doc);
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to export media " + pm.id(), e);
		}
	}

	/**
	 * Writes the documents of all the media in one request and commits them. Media without an id
	 * are logged and left out.
	 */
	public void bulkExport(List<PublisherMedia> medias) throws DataAccessException {
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		if (medias != null) {
			for (PublisherMedia pm : medias) {
				// Null entries and entries without an id are both logged and skipped, so one bad
				// media does not stop the batch.
				SolrInputDocument doc = pm == null ? null : toDocument(pm);
				if (doc == null) {
					log.error("Not exported, no id: " + pm);
				} else {
					docs.add(doc);
				}
			}
		}
		// When every entry was skipped, no request and no commit is sent.
		if (docs.isEmpty()) {
			return;
		}
		try {
			getSolrServer().add(docs);
			// One hard commit for the whole batch. If add fails, this call commits nothing.
			getSolrServer().commit();
			log.info("Exported " + docs.size() + " media");
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to export " + docs.size() + " media", e);
		}
	}

	/**
	 * Stores the collection definition (with its fields and extended properties) in the front
	 * end's collection tables, with its owner as user name when it has none.
	 */
	public void export(MediaCollection mc) throws DataAccessException {
		if (mc.getUserName() == null && collectionOwners != null) {
			// This changes the given collection. A blank owner becomes null, and a user name that
			// is already set is never replaced.
			mc.setUserName(StringUtils.trimToNull(collectionOwners.apply(mc.getId())));
		}
		getCollectionDao().updateOrSaveMediaCollection(mc);
	}

	/**
	 * Deletes the documents of the ids: "inst~coll~unique~record~media" is one document,
	 * "inst~coll~unique~~media" that media under every record, "inst~coll~unique~record~" (or
	 * without the last separator) every media of the record.
	 */
	public void deleteRecords(List<String> ids) throws DataAccessException {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		List<String> exact = new ArrayList<String>();
		List<String> patterns = new ArrayList<String>();
		for (String id : ids) {
			if (StringUtils.isBlank(id)) {
				continue;
			}
			// Empty parts are kept, so "i~1~2~~7" gives [i, 1, 2, "", 7] and the empty record can
			// be detected.
			String[] parts = StringUtils.splitPreserveAllTokens(id, InsightCoreUtils.ID_SEPARATOR);
			if (parts.length == 5 && parts[3].isEmpty() && !parts[4].isEmpty()) {
				// "i~1~2~~7" gives the pattern i\~1\~2\~*\~7, which matches media 7 under any
				// record.
				patterns.add(idPrefix(parts, 3) + "*" + ClientUtils.escapeQueryChars(InsightCoreUtils.ID_SEPARATOR + parts[4]));
			} else if ((parts.length == 5 && parts[4].isEmpty() && !parts[3].isEmpty()) || parts.length == 4) {
				// "i~1~2~5~" and "i~1~2~5" both give i\~1\~2\~5\~*. Ids of any other shape,
				// including ones with both the record and the media empty, are deleted as exact
				// ids.
				patterns.add(idPrefix(parts, 4) + "*");
			} else {
				exact.add(id);
			}
		}
		try {
			if (!exact.isEmpty()) {
				getSolrServer().deleteById(exact);
			}
			// At most MAX_DELETE_CLAUSES patterns per query. If a later chunk fails, the earlier
			// chunks have already been sent.
			for (int i = 0; i < patterns.size(); i += MAX_DELETE_CLAUSES) {
				List<String> chunk = patterns.subList(i, Math.min(patterns.size(), i + MAX_DELETE_CLAUSES));
				// Everything but the * is escaped, so only the * acts as a wildcard.
				getSolrServer().deleteByQuery(LuceneSearchCriteriaParserDeprecated.ID_FIELD + ":(" + StringUtils.join(chunk, " OR ") + ")");
			}
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to delete media " + ids, e);
		}
	}

	/**
	 * Deletes the documents of every media of the collection (inst~coll~unique).
	 */
	public void deleteRecordsByCollection(String collectionId) throws DataAccessException {
		if (StringUtils.isBlank(collectionId)) {
			return;
		}
		try {
			// Matches on the collection field and also on the id prefix "inst~coll~unique~".
			// Documents that lack the collection field are deleted as well.
			getSolrServer().deleteByQuery(collectionQuery(collectionId) + " OR " + LuceneSearchCriteriaParserDeprecated.ID_FIELD + ":"
					+ ClientUtils.escapeQueryChars(collectionId + InsightCoreUtils.ID_SEPARATOR) + "*");
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to delete the media of collection " + collectionId, e);
		}
	}

	/**
	 * Removes the collection (inst~coll~unique) from the front end: its row, extended properties and
	 * fields in the collection tables, and its media from the index.
	 */
	public void deleteTemplate(String collectionId) throws DataAccessException {
		String[] parts = StringUtils.splitPreserveAllTokens(collectionId, InsightCoreUtils.ID_SEPARATOR);
		// splitPreserveAllTokens gives null for a null id.
		if (parts == null || parts.length < 3) {
			throw new IllegalArgumentException("Not a collection id: " + collectionId);
		}
		requireDataSource();
		QueryRunner runner = new QueryRunner(dataSource);
		try {
			// NumberUtils.toInt gives 0 for a part that is not a number, so such an id matches
			// collection 0. The collection row itself is deleted last.
			runner.update("DELETE FROM MEDIAFIELD WHERE INSTITUTIONID = ? AND COLLECTIONID = ? AND UNIQUECOLLECTIONID = ?", parts[0],
					Integer.valueOf(NumberUtils.toInt(parts[1])), Integer.valueOf(NumberUtils.toInt(parts[2])));
			runner.update("DELETE FROM EXTENDEDCOLLECTIONPROPERTIES WHERE COLLECTIONID = ?", collectionId);
			runner.update("DELETE FROM MEDIACOLLECTION WHERE ID = ?", collectionId);
			log.info("Deleted collection " + collectionId);
		} catch (SQLException e) {
			throw new DataAccessResourceFailureException("Unable to delete collection " + collectionId, e);
		}
		// Runs only after all three table deletes have succeeded. On an SQL failure the media stay
		// in the index.
		deleteRecordsByCollection(collectionId);
	}

	/**
	 * Commits the changes sent to the index, making them durable and visible.
	 */
	public void commit() throws DataAccessException {
		try {
			getSolrServer().commit();
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to commit the media index", e);
		}
	}

	/**
	 * @return the number of media of the collection (inst~coll~unique) in the index.
	 */
	public long queryMediaCount(String collectionId) throws DataAccessException {
		SolrQuery query = new SolrQuery(collectionQuery(collectionId));
		// Only numFound is needed, so no documents are fetched.
		query.setRows(0);
		try {
			return getSolrServer().query(query).getResults().getNumFound();
		} catch (Exception e) {
			throw new DataAccessResourceFailureException("Unable to count the media of collection " + collectionId, e);
		}
	}

	/**
	 * @return the media's document: every field with its values as text (dates in the Solr date
	 *         format), the first value only for single-valued fields, and the single-valued sort copy
	 *         (first value) of each field that cannot be sorted on as it is; null without an id.
	 */
	private SolrInputDocument toDocument(PublisherMedia pm) {
		if (StringUtils.isBlank(pm.id())) {
			return null;
		}
		SolrInputDocument doc = new SolrInputDocument();
		for (String name : pm.getFields().keySet()) {
			if (NOT_WRITTEN.matcher(name).matches()) {
				continue;
			}
			List<String> values = new ArrayList<String>();
			// Never null here, because the name comes from the document's own key set.
			for (String v : pm.getFieldValueList(name)) {
				if (v != null) {
					values.add(v);
				}
			}
			if (values.isEmpty()) {
				continue;
			}
			if (SINGLE_VALUED.matcher(name).matches()) {
				// setField keeps only the first value. Any further values are dropped.
				doc.setField(name, values.get(0));
			} else {
				for (String v : values) {
					doc.addField(name, v);
				}
			}
			// A media that already carries name + SORT_SUFFIX has that field written by this loop
			// itself, so no copy is made that could overwrite it.
			if (!SORTABLE_AS_IS.matcher(name).matches() && !pm.getFields().containsKey(name + SORT_SUFFIX)) {
				// The copy is the first value, trimmed and cut to MAX_SORT_LENGTH. A
				// 1500-character title sorts on its first 1000 characters.
				doc.setField(name + SORT_SUFFIX, StringUtils.left(values.get(0).trim(), MAX_SORT_LENGTH));
			}
		}
		return doc;
	}

	/**
	 * @return the first count parts of the id, each escaped, each followed by the separator.
	 */
	private static String idPrefix(String[] parts, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(ClientUtils.escapeQueryChars(parts[i] + InsightCoreUtils.ID_SEPARATOR));
		}
		return sb.toString();
	}

	private static String collectionQuery(String collectionId) {
		// String.valueOf turns a null id into the query text "null" rather than throwing.
		return LuceneSearchCriteriaParserDeprecated.COLLECTION_ID_FIELD + ":" + ClientUtils.escapeQueryChars(String.valueOf(collectionId));
	}

	private SolrServer getSolrServer() {
		if (solrServer == null) {
			throw new IllegalStateException("No Solr server or URL is set on the exporter");
		}
		return solrServer;
	}

	private void requireDataSource() {
		if (dataSource == null) {
			throw new IllegalStateException("No DataSource is set on the exporter");
		}
	}

	private JdbcContentDistributionDao getCollectionDao() {
		requireDataSource();
		return collectionDao;
	}
}
