/*
 * Indexes editor records, authority entities and media into a Solr core and queries them back.
 * initialize must run before any other call: it builds an embedded server from configPath, or an
 * HTTP client from configURL when configPath is empty, and captures the index's field names. The
 * save methods turn domain objects into SolrInputDocuments through createSolrDocument and
 * createSolrDocumentForMedia. They map every field name through getInternalFieldName, which adds
 * type suffixes such as _s, _sort and _autocomplete. findRecords rewrites field:value terms in
 * user queries into those internal names and adds type, collection and entity clauses. Most
 * failures are logged rather than thrown; saveMedia rethrows.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.util.RefCounted;
import org.dom4j.Element;

public class
	   SolrRepositorySearcher
		implements SearchDAO {
	private static final Logger logger = Logger.getLogger(SolrRepositorySearcher.class);
	/**
	 * Assigned only in initialize; every read, write, delete and commit below goes through it.
	 */
	private SolrServer server;
	/**
	 * Replaced in initialize when configPath is set; initialize's field-name lookup and shutdown
	 * read it.
	 */
	protected CoreContainer    container        = new CoreContainer();
	/**
	 * Stays null until initialize reads the field names from the core's searcher;
	 * getAllIndexedFieldNames returns it as it is.
	 */
	protected Collection<String> initialFieldList = null;
	/**
	 * Facet values with fewer hits than this are left out of responses.
	 */
	protected int minFacetCount = 1;
	/**
	 * Used as the facet limit only when findRecords gets no facet fields.
	 */
	protected int maxFacets = 10;

	protected static int LABEL_LENGTH = 100;

	/**
	 * Solr home directory; while it is non-empty, initialize takes the embedded branch and
	 * configURL is ignored.
	 */
	private String configPath = "/tmp/solr/";
	private String configURL  = null;

	/**
	 * Core used both for the embedded server and for reading the indexed field names.
	 */
	private final String CORE_NAME="library";

	/**
	 * Connects to Solr and records the indexed field names; a failure at any step is logged and
	 * leaves the instance partly set up instead of throwing.
	 */
	@Override
	public void initialize()
	{

		// The embedded path wins over the URL, so configURL matters only when configPath is empty
		// or null.
		if(!StringUtils.isEmpty(configPath)) {
			File home = new File(configPath);
			File solrXmlFile = new File(home,"solr.xml");
			try {
				// The container is loaded from the solr.xml under configPath before the embedded
				// server is bound to the core by name.
				container = new CoreContainer(configPath);
				container.load();
				server = new EmbeddedSolrServer(container, CORE_NAME);

				container.isLoaded(CORE_NAME);
				SolrCore.log.info("CORES="+container + " : " +container.getCoreNames());
				logger.debug("isloaded: Core- "+CORE_NAME+" "+container.isLoaded(CORE_NAME));
				logger.debug("container.getSolrHome(): "+container.getSolrHome());
				logger.debug("container.getCoreRootDirectory(): "+container.getCoreRootDirectory());
				logger.debug("container.getDefaultCoreName(): "+container.getDefaultCoreName());
				logger.debug("container.getAdminPath(): "+container.getAdminPath());
				logger.debug("container.getConfig(): "+container.getConfig());
				logger.debug("container.getCoreNames(): "+container.getCoreNames());
			} catch(Exception ex) {
				// If loading fails, server stays null and control falls through to the error
				// branch below.
				logger.error(ex);
			}
		} else if(!StringUtils.isEmpty(configURL)) {
			server = new HttpSolrServer(configURL);
		}
		// Reached when neither setting is given or when the embedded load failed.
		if(server == null) {
			try {
				throw new Exception("solr requires either a URL or a path");
			} catch(Exception ex) {
				logger.error("initialize", ex);
			}
		} else {

			try {
				// The field names come through the container, not the server. Any failure here is
				// only logged, and initialFieldList then stays null.
				SolrCore core =  container.getCore(CORE_NAME);
				RefCounted<SolrIndexSearcher> searcher = core.getSearcher();
				SolrIndexSearcher indexSearcher = searcher.get();
				this.initialFieldList = indexSearcher.getFieldNames();
			}	catch (Exception e)	{
				logger.error("Error while getting solr indexed fields", e);
			}
		}
	}

	private File getSolrXml() throws Exception{
		return new File(configPath,"solr.xml");
	}

	/**
	 * For Record types, this method first removes every document indexed for this record in the
	 * collection and then writes the new ones. With linked media, it writes one combined document
	 * per media (media fields plus record fields), removes the record's own document and the
	 * standalone media documents, and then re-indexes orphaned media as standalone entries. Other
	 * types get a single document. The commit in finally runs even when an earlier step failed and
	 * was logged.
	 */
	@Override public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id,
		Record record, List<String> relatedEnties, List<MediaVo> mediasToBelinked, List<MediaVo> unlinkedOrphanMedias, User user, boolean commit) {
		// Besides returning the document, createSolrDocument appends the ids of related entities
		// to relatedEnties.
		SolrInputDocument sid = createSolrDocument(lcid, template, type, id, record, relatedEnties, user);
		try {
			if (type.equals(entityType.Record)) {
				List<String> deleteIds = new ArrayList<String>();
				// _RECORDID goes on every document derived from this record, so the delete queries
				// below can find them all.
				sid.addField(INTERNAL._RECORDID.toString(), id);
				if (CollectionUtils.isNotEmpty(mediasToBelinked)) {
					// The query has the form _COLLECTION:<collection> AND _RECORDID:<escaped id>
					// AND _TYPE:InscribeMedia, with '~' in the collection id turned into '-' (for
					// example "ABC~1~2" becomes "ABC-1-2"). It clears earlier combined documents
					// before the new ones are added.
					StringBuilder deleteOldLinkedRecord = new StringBuilder(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
					deleteOldLinkedRecord.append(" AND ").append(INTERNAL._RECORDID.toString()).append(":").append(ClientUtils.escapeQueryChars(id)).append(" AND ");
					deleteOldLinkedRecord.append(INTERNAL._TYPE.toString()).append(":").append(entityType.InscribeMedia.toString());
					server.deleteByQuery(deleteOldLinkedRecord.toString());
					for (MediaVo eachMedia : mediasToBelinked) {
						SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(eachMedia, lcid);
						mediaSolrDoc.addField(INTERNAL._TYPE.toString(), entityType.InscribeMedia.toString());
						// The combined id carries both the record id and the media id, so each
						// record–media pair gets its own document.
						mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, eachMedia.getId()));
						// putAll copies the record's fields over the media fields; where both
						// define a key, the record's value wins, for example _FIND_REPLACE_ID when
						// the record has one.
						mediaSolrDoc.putAll(sid);
						this.server.add(mediaSolrDoc);
						// The standalone id form (null record part) matches the id saveMedia uses,
						// so the media's own entry is removed once it is linked.
						deleteIds.add(CollectionTools.constructLunaMediaId(lcid, null, eachMedia.getId()));
					}
					// the record's own document is replaced by the linked media documents
					deleteIds.add(CollectionTools.constructLunaMediaId(lcid, id, null));
				} else {
					// With no linked media, every document carrying this record id in the
					// collection is deleted, including previously linked media documents, before
					// the plain record document is added.
					StringBuilder recordDeleteQuery = new StringBuilder(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
					recordDeleteQuery.append(" AND ").append(INTERNAL._RECORDID + ":" + ClientUtils.escapeQueryChars(id));
					this.server.deleteByQuery(recordDeleteQuery.toString());
					sid.addField(INTERNAL._TYPE.toString(), type.toString());
					sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, null));
					this.server.add(sid);
				}

				// The id deletes run after the adds, so the combined documents are in place before
				// the record's and media's own entries go.
				if (!deleteIds.isEmpty()) {
					this.server.deleteById(deleteIds);
				}

				// Orphans are saved without committing; each failure is logged separately, so one
				// bad media does not stop the rest.
				if (CollectionUtils.isNotEmpty(unlinkedOrphanMedias)) {
					for (MediaVo eachMediaVo : unlinkedOrphanMedias) {
						try {
							this.saveMedia(lcid, eachMediaVo.getId(), eachMediaVo, user, false);
						} catch (Exception e) {
							logger.error("Error while saving media " + eachMediaVo.getId(), e);
						}
					}
				}
			} else {
				// For non-Record types nothing is deleted first; the document is simply added
				// under its computed id.
				sid.addField(INTERNAL._TYPE.toString(), type.toString());
				if (entityType.Record.equals(type)) {
					sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, null));
				} else {
					sid.addField(INTERNAL._ID.toString(), CollectionTools.constructAuthorityId(lcid, id));
				}
				this.server.add(sid);
			}
		} catch(SolrServerException ex) {
			logger.error(ex);
		} catch(IOException ex) {
			logger.error(ex);
		} catch(Exception ex) {
			logger.error(ex);
		} finally {
			try {
				// Commits only when asked; the overload below passes false, so its callers must
				// call commit() themselves.
				if(commit) {this.server.commit();}
			} catch(SolrServerException ex) {
				logger.error(ex);
			} catch(IOException ex) {
				logger.error(ex);
			}
		}
	}

	@Override public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id,
		Record record, List<String> relatedEntites, List<MediaVo> linkedMedias, List<MediaVo> unlinkedOrphanMedias,
		User user) {
		// Same save with commit=false.
		this.saveRecord(lcid, template, type, id, record, relatedEntites, linkedMedias, unlinkedOrphanMedias, user, false);
	}

	/**
	 * Should always be run by explicit append of a definig parent VO. This will not
	 * update the parent vo if present. will only add the fields of the particualr vo, that is
	 * passed
	 */
	@Override public void updateInscribeMedia(LunaCollectionId lunaCollectionId, Template template, Record record,
		MediaVo media, User user, boolean commit) {
		// No related-entity list is passed, so no related ids are collected. Unlike saveRecord, no
		// existing document is deleted, so the record's own document and the standalone media
		// document stay in the index.
		SolrInputDocument sid = createSolrDocument(lunaCollectionId, template, entityType.Record, record.getId(), record, null, user);

		try {
			sid.addField(INTERNAL._RECORDID.toString(), record.getId());
			SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(media, lunaCollectionId);
			mediaSolrDoc.addField(INTERNAL._TYPE.toString(), entityType.InscribeMedia.toString());
			// The id has the same record+media form that saveRecord uses, so a later saveRecord
			// with this media deletes and rewrites this document.
			mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lunaCollectionId, record.getId(), media.getId()));
			mediaSolrDoc.putAll(sid);
			this.server.add(mediaSolrDoc);
		} catch(SolrServerException ex) {
			logger.error(ex);
		} catch(IOException ex) {
			logger.error(ex);
		} catch(Exception ex) {
			logger.error(ex);
		} finally {
			try {
				if(commit) {this.server.commit();}
			} catch(SolrServerException ex) {
				logger.error(ex);
			} catch(IOException ex) {
				logger.error(ex);
			}
		}
	}

	/**
	 * Add Methods will always overwrite the existing
	 */
	@Override public void saveMedia(LunaCollectionId lunaCollectionId, String id, MediaVo media, User user,
		boolean commit) throws Exception {
		// The result is a standalone Media document whose id has a null record part; saveRecord
		// deletes this id once the media is linked to a record.
		SolrInputDocument sid = createSolrDocumentForMedia(media, lunaCollectionId);

		sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lunaCollectionId, null, id));
		sid.addField(INTERNAL._TYPE.toString(), entityType.Media.toString());
		sid.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));
		// The status and commit values are also written under the record-level keys, alongside the
		// _MEDIA_ fields set in createSolrDocumentForMedia, so the same filters apply to media and
		// records.
		sid.addField(INTERNAL._STATUS.toString(), media.getStatus() );
		sid.addField(INTERNAL._COMMIT.toString(), media.getCommit());

		try {
			this.server.add(sid);
			if(commit) {this.server.commit();}
		} catch(Exception ex) {
			logger.error(ex);
			throw ex;
		}
	}

	@Override
	public void deleteRecord(String id, boolean commit)
	{
		try {
			// The id must be a full document id as built by the CollectionTools helpers, not a
			// bare record id.
			this.server.deleteById(id);
			if(commit) {this.server.commit();}
		} catch(SolrServerException ex) {
			logger.error(ex);
		} catch(IOException ex) {
			logger.error(ex);
		}
	}

	@Override
	public void deleteByIds(List<String> idList, boolean commit)
	{
		try {
			// The whole list is sent in one request; a failure is logged and nothing is committed.
			this.server.deleteById(idList);
			if(commit) {this.server.commit();}
		} catch(SolrServerException e) {
			logger.error("Delete failed", e);
		} catch (IOException e) {
			logger.error("Delete failed", e);
		}
	}


	@Override
	public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName, String query, Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num)
	{
		// Same search with no filter query.
		return findRecords(lunaCollectionId, template, type, entityName, query, null, fields, sort, facets, start, num);
	}

	/**
	 * Rewrites the query text, adds scoping clauses, maps the sort, field and facet names to
	 * internal names and runs the search. num <= 0 means return every hit. Solr errors are logged
	 * and a response wrapping null (or the first query's result) is returned.
	 */
	@Override
	public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName, String query, String filterQuery, Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num)
	{
		String q = query;
		// Group 1 is an optional leading '-', group 2 a field name of word characters, '|' or '_',
		// and group 3 the value up to the next whitespace. For a quoted phrase, group 3 holds only
		// its first word.
		Pattern p = Pattern.compile("(\\-?)([\\w|\\_]+)\\:([^\\s]+)");
		if (!StringUtils.isEmpty(q)) {
			Matcher m = p.matcher(q);
			int strt = 0;
			String nq = "";
			boolean exactMatchSearch = false;
			while (m.find(strt)) {
				// This is the text between the previous match and this field name; if the previous
				// term was an exact (quoted) match, its phrase tail up to the closing quote is
				// lowercased here.
				String value = String.valueOf(q.subSequence(strt, m.start(2)));
				if (exactMatchSearch) {
					int endOfSearchTerm = value.lastIndexOf("\"");
					if (endOfSearchTerm > -1) {
						//Lowercase beyond the exact match within the double quotes
						value = value.substring(0, endOfSearchTerm).toLowerCase() + value.substring(endOfSearchTerm);
					}
				}
				// Trace for `editor:"Cinema Journal" AND year:1990`, with names Template.cleanName
				// leaves unchanged. The first match maps editor to editor_autocomplete and appends
				// `:"cinema`. The next gap becomes ` journal" AND `, and year maps to year_s. The
				// result is `editor_autocomplete:"cinema journal" AND year_s:1990`.
				nq += value;

				exactMatchSearch = false;
				logger.debug(m.group(1) + ":" + m.group(2));

				if (m.groupCount() > 2 && m.group(3).startsWith("\"")) {
					exactMatchSearch = true;
				}
				String n = m.group(2);
				String fieldName = getInternalFieldName(m.group(2), template, exactMatchSearch ? "_autocomplete":null, type);
				// If the name comes back unchanged (an internal key or an index field stored
				// as-is), no _autocomplete field exists, so the value keeps its case.
				if (n.equals(fieldName)) {
					exactMatchSearch = false;
				}
				nq += fieldName;

				if (exactMatchSearch) {
					// Lowercase for the exact match value also (This is applicable only to exact match search ex: editor:"cinema journal")
					nq += StringUtils.lowerCase(String.valueOf(q.subSequence(m.end(2), m.end())));
				} else {
					nq += q.subSequence(m.end(2), m.end());
				}
				strt = m.end();
			}
			// Handles the text after the last match, for example the rest of a quoted phrase that
			// ends the query.
			if (exactMatchSearch) {
				// Lowercase for the exact match value also (This is applicable only to exact match search ex: editor:"cinema journal")
				nq += q.substring(strt).toLowerCase();
			} else {
				nq += q.substring(strt);
			}
			q = nq;
		} else {
			// An empty or null query matches every document before the scoping clauses below
			// narrow it.
			q = "*:*";
		}
		if (type != null) {
			// A query that starts with '-' is not wrapped in parentheses: "-status_s:x" becomes
			// "-status_s:x AND _TYPE:Record", while "title_s:a" becomes "(title_s:a) AND
			// _TYPE:Record".
			q = ((q.startsWith("-") ? q+" AND " : "("+q+") AND ") + INTERNAL._TYPE.toString() + ":" + type.toString());
		}
		if (lunaCollectionId != null) {
			q = ((q.startsWith("-") ? q+" AND " : "("+q+") AND ") + INTERNAL._COLLECTION.toString() + ":" + cleanCollectionId(lunaCollectionId.toString()) + " ");
		}
		// The entity clause is added only together with a type; an entity name without a type is
		// ignored.
		if (type != null && !StringUtils.isEmpty(entityName)) {
			q += " AND " + INTERNAL._ENTITY.toString() + ":" + entityName;
		}
		SolrQuery sq  = new SolrQuery(q)
			.setFacetLimit(CollectionUtils.isEmpty(facets) ? maxFacets : -1)
			.setFacetMinCount(minFacetCount)
			.setFacetSort("count");
		sq.setStart(start);

		// Each entry is "name", "name asc" or "name desc", ascending by default. For example,
		// "title desc" becomes title_sort descending for a STRING field or when the template has
		// no type for it. _ID, "*" and _LAST_MODIFIED are passed through unmapped.
		if (sort != null && sort.size() > 0) {
			for (String sort_ : sort) {
				String fld = sort_;
				SolrQuery.ORDER order = SolrQuery.ORDER.asc;
				if (fld.indexOf(" asc") != -1) {
					fld = fld.substring(0, fld.indexOf(" asc"));
				}
				if (fld.indexOf(" desc") != -1) {
					fld = fld.substring(0, fld.indexOf(" desc"));
					order = SolrQuery.ORDER.desc;
				}
				if (!fld.equalsIgnoreCase(INTERNAL._ID.toString()) &&
					!fld.equals("*") && !fld.equalsIgnoreCase(INTERNAL._LAST_MODIFIED.toString())) {
					// Media fields that are not built-in index fields are sorted on their "field_"
					// name.
					if (type==entityType.Media && !MediaVo.INDEX_FIELD.isIndexField(fld)) {
						fld = "field_" + fld;
					}
					fld = getInternalFieldName(fld, template, "_sort", type);
				}
				sq.addSortField(fld, order);
			}
		}

		// For non-Media types, plain names map to their _s form (title becomes title_s); if
		// mapping throws, the raw name is kept. For other cases, the media naming is used only
		// when the collection id is present but not a valid collection. Otherwise names are kept
		// as given, and an empty list requests all fields.
		if (fields != null && fields.size() > 0) {
			for (String field : fields) {
				String fld = field;
				if (type != Template.entityType.Media &&
					!INTERNAL.isKey(fld) &&
					!field.equals("*") &&
					!field.endsWith("*") &&
					!StringUtils.isEmpty(field)) {
					try {
						fld = getInternalFieldName(field, template, type);
					} catch (Exception ex) {
						logger.debug(fld + " not defined in schema");
					}
				} else if (lunaCollectionId != null && !lunaCollectionId.isValidCollection() &&
					!MediaVo.INDEX_FIELD.isIndexField(fld) &&
					!INTERNAL.isKey(fld) &&
					!field.equals("*") &&
					!field.endsWith("*") &&
					!StringUtils.isEmpty(field)) {
					fld = MediaVo.getSolrInternalFieldName(field);
				} else if (field.equals("*")) {
					fld = "*";
				}
				sq.addField(fld);
			}
		} else {
			sq.addField("*");
		}
		if (StringUtils.isNotEmpty(filterQuery)) {
			sq.addFilterQuery(filterQuery);
		}
		logger.info("QUERY:" + sq.getQuery() +
					"\n    start:" + start +
					" num:" + num +
					"\n    display fields:" + sq.getFields().toString() +
					"\n    facet   fields:" + sq.getFacetSortString() +
					"\n    sort fields:" + sq.getSortField() +
					"\n    filter :" + Arrays.toString(sq.getFilterQueries()));
		// Facets use the null-hint mapping, so they are computed on the _s fields.
		if (facets != null) {
			for (String facet : facets) {
				sq.addFacetField(getInternalFieldName(facet, template, type));
			}
		}
		QueryResponse rsp = null;
		try {
			// With num <= 0, a one-row query first learns numFound and the query is then re-run
			// with that many rows (250 hits means 250 rows). The long count is cast to int.
			if (num > 0) {
				sq.setRows(num);
			} else {
				sq.setRows(1);
			}
			rsp = this.server.query(sq);
			if (num <= 0 && rsp != null) {
				sq.setRows((int)rsp.getResults().getNumFound());
				rsp = this.server.query(sq);
			}
		} catch(SolrServerException ex) {
			logger.error("findRecords", ex);
		} catch(SolrException e) {
			logger.error("findRecords", e);
		}
		return new SolrSearchResponse(rsp);
	}

	@Override
	public void shutdown()
	{
		// Shuts down the container held in the field, that is the embedded cores when initialize
		// took that branch.
		container.shutdown();
	}

	@Override
	public void commit()
	{
		try {
			// Used by callers that saved with commit=false.
			this.server.commit();
		} catch (SolrServerException e) {
			logger.error("Commit failed", e);
		} catch (IOException e) {
			logger.error("Commit failed", e);
		}
	}

	// escapeCollectionSeparator
	public static String cleanCollectionId(String lunaCollectionId) {
		// Replaces every '~' with '-', so "ABC~1~2" becomes "ABC-1-2". Indexed _COLLECTION values
		// and every collection clause in the queries use this form and must stay in step.
		return lunaCollectionId.replace('~','-');
	}

	/**
	 * Builds the record-level fields shared by record and combined media documents. It detaches
	 * field elements from the record's DOM, so the Record object is changed by this call. It also
	 * appends to relatedEntities when the list is non-null.
	 */
	private SolrInputDocument createSolrDocument(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String identifier, Record record, List<String> relatedEntities, User user)
	{
		SolrInputDocument doc = new SolrInputDocument();
		logger.debug("SSD:" + type.toString() + "> " + identifier);
		doc.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));
		if (record.getCreatedBy() != null) {
			doc.addField(INTERNAL._RECORD_CREATED_BY.toString(), record.getCreatedBy());
		}
		if (record.getlastModifiedBy() != null) {
			doc.addField(INTERNAL._RECORD_MODIFIED_BY.toString(), record.getlastModifiedBy());
		}

		// "NOW" is Solr date-math text that Solr resolves when it indexes the field.
		doc.addField(INTERNAL._LAST_MODIFIED.toString(), "NOW");
		if (record.getStatus() != null) {
			doc.addField(INTERNAL._STATUS.toString(), record.getStatus());
		}
		doc.addField(INTERNAL._COMMIT.toString(), record.getCommit());
		if (record.getFindReplaceIds() != null) {
			doc.addField(INTERNAL._FIND_REPLACE_ID.toString(), record.getFindReplaceIds());
		}

		// Each relation is stored as "id|reltype", one value per relationship element.
		if (record.getDocument().getRootElement().element(Record.RELATIONS) != null) {
			for (Element rel : (ArrayList<Element>)record
					.getDocument().getRootElement()
					.element(Record.RELATIONS).elements(Record.RELATIONSHIP) ) {
				doc.addField(INTERNAL._RELATED_RECORD.toString(),
					rel.attributeValue("id") + "|" + rel.attributeValue(Record.RELTYPE));
			}
		}
		if (record.getBatchId() != null) {
			doc.addField(INTERNAL._RECORD_BATCHID.toString(), record.getBatchId());
		}

		try {
			// The digest is taken before the field elements are detached below, so it covers the
			// full document; if hashing fails, the document is indexed without a digest.
			String dig = CollectionTools.encrypt(record.getDocument());
			doc.addField(INTERNAL._DIGEST.toString(), dig );
		} catch(Exception e){
			e.printStackTrace();
		}

		// The fallback to the template's primary entity applies only to Record types; for others a
		// null name may be indexed.
		String rootEntityName = record.getRootEntityName();
		if(rootEntityName == null && type == Template.entityType.Record ) {
			rootEntityName = template.getPrimaryEntityName();
		}
		doc.addField(INTERNAL._ENTITY.toString(), rootEntityName);

		// fields and values
		List<String> addedField = null;
		// Only entities with a non-empty id are visited. For Record types, each field is indexed
		// here and then detached, so the second loop below sees only fields that were not handled
		// here.
		for ( Element entity : (List<Element>)record.getDocument().selectNodes("//descendant::entity[@id!='']") ) {
			if (type == Template.entityType.Record) {
				for ( Element field : (List<Element>)entity.elements("field") ) {
					String name = field.attributeValue("name");

					// elementText reads only the first value child, so extra values of a
					// multi-valued field are not indexed here.
					String value = field.elementText("value");
					if (StringUtils.isNotEmpty(value)) {
						// addedField makes each field name get exactly one _sort value, taken from
						// its first non-empty value.
						if (addedField == null || !addedField.contains(name)) {
							if (addedField == null) {
								addedField = new ArrayList<String>();
							}
							doc.addField( getInternalFieldName(name, template, "_sort", type), value);
							addedField.add(name);
						}
					}
					doc.addField( getInternalFieldName(name, template, type), value);
					//added for autocomplete search and case insensitive search
					doc.addField(getInternalFieldName(name, template,"_autocomplete", type), StringUtils.lowerCase(value));
					field.detach();
				}
			}

			// Every entity is listed except the one whose id equals the identifier and whose name
			// is the primary entity. For record R1, a nested entity A5 is added as an authority
			// id, but the R1 primary entity is not.
			if (relatedEntities != null && (!identifier.equals(entity.attributeValue("id")) ||
				!template.getPrimaryEntityName().equals( entity.attributeValue("name") ) )) {
				relatedEntities.add(CollectionTools.constructAuthorityId(lunaCollectionId, entity.attributeValue("id")));
			}
		}

		// This loop picks up the remaining fields, which for non-Record types means all of them,
		// and converts each value to the template's field type before indexing.
		for ( Element field : (List<Element>)record.getDocument().selectNodes("//descendant-or-self::field") ) {
			String name = field.attributeValue("name");
			String altName = getInternalFieldName(name, template, (String) null , type);
			for (Element value : (List<Element>)field.elements("value")) {
				Object valObj = null;
				if (value != null && StringUtils.isNotEmpty(value.getText())) {
					valObj = Template.fieldType.getValueObject(template.getFieldType(field.attributeValue("name")), value.getText());
				}

				// addedField is shared with the loop above, so a name already given a _sort value
				// there is skipped.
				if (valObj != null && (addedField == null || !addedField.contains(name))) {
					if (addedField == null) {
						addedField = new ArrayList<String>();
					}
					doc.addField(getInternalFieldName(name, template, "_sort", type), valObj.toString().toLowerCase());
					addedField.add(name);
				}
				// Only names that map to an _s suffix get a lowercase _autocomplete copy; "date_s"
				// yields "date_autocomplete".
				if (valObj != null && altName.endsWith("_s")) {
					doc.addField(altName.substring(0, (altName.length()-2))+"_autocomplete", valObj.toString().toLowerCase());
				}

				// The value is converted again here without the empty check, so an empty value is
				// passed to getValueObject as it is.
				doc.addField(altName, Template.fieldType.getValueObject(template.getFieldType(field.attributeValue("name")), value.getText()));
			}
		}

		// These include both the caller's entries and those collected from the entities above.
		if (relatedEntities != null) {
			for (String id : relatedEntities) {
				doc.addField(INTERNAL._RELATED_ENTITY.toString(), id);
			}
		}
		List<String> rTUsernames = record.getRestrictedTo();
		if (rTUsernames != null && rTUsernames.size() > 0 ) {
			for (String un : rTUsernames) {
				doc.addField(INTERNAL._RECORD_RESTRICTED_TO.toString(), un);
			}
		}
		return doc;
	}



	/**
	 * Builds the media fields of a search document.
	 */
	private SolrInputDocument createSolrDocumentForMedia(MediaVo mediaXmlDoc, LunaCollectionId lcid)
	{
		SolrInputDocument sid = new SolrInputDocument();
		com.selmevia.inscribe.domain.Collection
			collection = CollectionService.getCollectionByLunaCollectionId(lcid.toString());
		boolean isExifKeywordSearchable = collection.getIsExifSearchable();
		boolean isIptcKeywordSearchable = collection.getIsIptcSearchable();
		boolean isXmpKeywordSearchable = collection.getIsXmpSearchable();

		sid.addField(INTERNAL._MEDIAID.toString(), mediaXmlDoc.getId());
		sid.addField(INTERNAL._MEDIA_BATCHID.toString(), mediaXmlDoc.getBatchId());
		sid.addField(INTERNAL._MEDIA_STATUS.toString(), mediaXmlDoc.getStatus());
		sid.addField(INTERNAL._MEDIA_COMMIT.toString(), mediaXmlDoc.getCommit());

		String owner = mediaXmlDoc.getOwner();

		sid.addField(INTERNAL._MEDIA_CREATED_BY.toString(), owner );
		String lastModifyBy = mediaXmlDoc.getlastModifiedBy();
		// When no modifier is recorded, the owner is indexed as the modifier.
		sid.addField(INTERNAL._MEDIA_MODIFIED_BY.toString(),
			(lastModifyBy == null)? owner: lastModifyBy);

		sid.addField(INTERNAL._FIND_REPLACE_ID.toString(), mediaXmlDoc.getFindReplaceIds() );
		sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString(), mediaXmlDoc.getFileName());
		sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString()+"_autocomplete", mediaXmlDoc.getFileName());
		sid.addField(MediaVo.INDEX_FIELD.IS_PUBLIC.toString(), mediaXmlDoc.getAccessType());
		String mediaType = mediaXmlDoc.getMediaType();
		if (mediaType != null) {
			sid.addField(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString(), mediaType);
		}
		Map<String, Object> fieldMap = mediaXmlDoc.getFieldMap();
		if (fieldMap != null) {
			for (String fieldName : fieldMap.keySet()) {
				// Derived names drop the last two characters of the internal name, so an internal
				// name like caption_s yields caption_autocomplete and caption_sort. Values that
				// are neither String nor List are skipped.
				String solrFieldName = MediaVo.getSolrInternalFieldName(fieldName);
				Object fvObj = fieldMap.get(fieldName);
				if (fvObj instanceof String) {
					String fieldValue = (String)fvObj;
					sid.addField(solrFieldName, fieldValue);

					if (StringUtils.isNotEmpty(fieldValue)) {
						sid.addField(solrFieldName.substring(0, (solrFieldName.length() - 2)) + "_autocomplete", fieldValue.toLowerCase());
						sid.addField(solrFieldName.substring(0, (solrFieldName.length()-2))+ "_sort", fieldValue.toLowerCase()); // case insensitive search
					}
				} else if (fvObj instanceof List<?>){
					List<String> fvList = (List<String>)fvObj;
					for (String fv : fvList) {
						sid.addField(solrFieldName, fv);

						if (StringUtils.isNotEmpty(fv)) {
							sid.addField(solrFieldName.substring(0, (solrFieldName.length() - 2)) + "_autocomplete", fv.toLowerCase());
							sid.addField(solrFieldName.substring(0, (solrFieldName.length()-2))+ "_sort", fv.toLowerCase()); // case insensitive search
						}
					}
				}
			}

		}
		// Each enabled map appends its values with a leading space. If nothing is appended, the
		// metadata field is left out.
		StringBuilder metadataString = new StringBuilder();
		if (isExifKeywordSearchable) {
			Map<String, String>  metaData = mediaXmlDoc.getMetadataSummaryMap();
			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" " + eachMetaValue);
				}
			}
		}
		if (isIptcKeywordSearchable) {
			Map<String, String> metaData = mediaXmlDoc.getMetadataIptcMap();
			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" " + eachMetaValue);
				}
			}
		}

		if (isXmpKeywordSearchable) {
			Map<String, String> metaData = mediaXmlDoc.getMetadataXmpMap();
			if (metaData != null) {
				for (String eachMetaValue : metaData.values()) {
					metadataString.append(" " + eachMetaValue);
				}
			}
		}

		if (metadataString.length() > 0) {
			// With no template and a name that is not an index field, this maps to
			// mediaMetadata_s.
			sid.addField(getInternalFieldName("mediaMetadata", null, entityType.Media), metadataString.toString());
		}

		// The source and supplement flags are indexed as the strings "1" and "0".
		if (mediaXmlDoc.hasSource()) {
			sid.addField(MediaVo.INDEX_FIELD.HAS_SOURCE.toString(), "1");
		} else {
			sid.addField(MediaVo.INDEX_FIELD.HAS_SOURCE.toString(), "0");
		}

		if (mediaXmlDoc.hasSuppl()) {
			sid.addField(MediaVo.INDEX_FIELD.HAS_SUPPL.toString(), "1");
		} else {
			sid.addField(MediaVo.INDEX_FIELD.HAS_SUPPL.toString(), "0");
		}
		sid.addField(MediaVo.INDEX_FIELD.SOURCE_STATUS.toString(), mediaXmlDoc.sourceStatus());
		sid.addField(MediaVo.INDEX_FIELD.SUPPL_STATUS.toString(), mediaXmlDoc.supplStatus());

		// Media that reference another media get their size URLs from the four-argument getUrlSize
		// and also index the referenced id.
		if (mediaXmlDoc.getReferenceMediaId() != null && StringUtils.isNotBlank(mediaXmlDoc.getReferenceMediaId())) {
			sid.addField(INTERNAL._REFERENCE_MEDIAID.toString(), mediaXmlDoc.getReferenceMediaId());
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE0.toString(),
				mediaXmlDoc.getUrlSize(0, false, false, true));
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE1.toString(),
				mediaXmlDoc.getUrlSize(1, false, false, true));
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE2.toString(),
				mediaXmlDoc.getUrlSize(2, false, false, true));
		} else {
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE0.toString(), mediaXmlDoc.getUrlSize(0));
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE1.toString(), mediaXmlDoc.getUrlSize(1));
			sid.addField(MediaVo.INDEX_FIELD.URLSIZE2.toString(), mediaXmlDoc.getUrlSize(2));
		}
		if (mediaXmlDoc.isReferenced()) {
			sid.addField(MediaVo.INDEX_FIELD.IS_REFERENCED.toString(), mediaXmlDoc.isReferenced());
		}

		ImageAnalysis ia = mediaXmlDoc.getImageAnalysis();
		// Image-analysis labels, transcript and landmarks are indexed only when the media has no
		// field map.
		if (ia != null && fieldMap == null) {
			List<String> labelList = ia.getLabels();
			String transcript = ia.getTranscript();
			List<String> landmarkList = ia.getLandmarks();
			if (transcript != null) {
				String solrFieldName = MediaVo.getSolrInternalFieldName("transcript");
				sid.addField(solrFieldName, transcript);

				if (StringUtils.isNotEmpty(transcript)) {
					sid.addField(solrFieldName.substring(0, (solrFieldName.length() - 2)) + "_autocomplete", transcript.toLowerCase());
					sid.addField(solrFieldName.substring(0, (solrFieldName.length()-2))+ "_sort", transcript.toLowerCase()); // case insensitive search
				}
			}

			if (labelList != null) {
				String solrFieldName = MediaVo.getSolrInternalFieldName("label");
				for (String label : labelList) {
					sid.addField(solrFieldName, label);

					if (StringUtils.isNotEmpty(label)) {
						sid.addField(solrFieldName.substring(0, (solrFieldName.length() - 2)) + "_autocomplete", label.toLowerCase());
						sid.addField(solrFieldName.substring(0, (solrFieldName.length()-2))+ "_sort", label.toLowerCase()); // case insensitive search
					}
				}
			}
			if (landmarkList != null) {
				String solrFieldName = MediaVo.getSolrInternalFieldName("landmark");

				for (String landmark : landmarkList) {
					sid.addField(solrFieldName, landmark);
					if (StringUtils.isNotEmpty(landmark)) {
						sid.addField(solrFieldName.substring(0, (solrFieldName.length() - 2)) + "_autocomplete", landmark.toLowerCase());
						sid.addField(solrFieldName.substring(0, (solrFieldName.length()-2))+ "_sort", landmark.toLowerCase()); // case insensitive search
					}
				}
			}
		}
		List<String> rTUsernames  =	mediaXmlDoc.getRestrictedTo();
		if( rTUsernames != null && rTUsernames.size() > 0 ) {
			for (String un : rTUsernames) {
				sid.addField(INTERNAL._MEDIA_RESTRICTED_TO.toString(), un);

			}
		}

		return sid;
	}


	@Override
	public String getInternalFieldName(String name, Template template, entityType type) {
		return getInternalFieldName(name, template, null, type);
	}


	/**
	 * Internal keys, and index fields of Media, Project or untyped lookups, are returned
	 * unchanged. Other names are cleaned and typed from the template, defaulting to STRING. The
	 * "_sort" hint then adds a type suffix (price becomes price_f for FLOAT, title becomes
	 * title_sort for STRING). The "_autocomplete" hint adds _autocomplete, and any other hint or
	 * null adds _s.
	 */
	public String getInternalFieldName(String name, Template template, String hint, entityType type)
	{
		String ret = name;
		if (INTERNAL.isKey(ret) || name.equals(INTERNAL._RELATED_ENTITY)) {
			return ret;
		}
		// these are keywords and stored as is
		if ((type == null && MediaVo.INDEX_FIELD.isIndexField(name)) ||
			(entityType.Media == type && MediaVo.INDEX_FIELD.isIndexField(name)) ||
			(entityType.Project == type && Project.INDEX_FIELD.isIndexField(name)) ) {
			return name;
		}
		// The template lookup uses the cleaned name, not the raw one.
		ret = Template.cleanName(name);
		Template.fieldType fTypes = null;
		if (template != null) {
			fTypes = template.getFieldType(ret);
		}
		if (fTypes == null) {
			fTypes = Template.fieldType.STRING;
		}
		if (hint != null) {
			if (hint.equals("_sort")) {
				switch (fTypes) {
					case STRING:
					case NUMBER:
					case DATE:
						ret = ret + "_sort";
						break;
					case FLOAT:
						ret = ret + "_f";
						break;
					case INTEGER:
						ret = ret + "_i";
						break;
					case LOC:
						ret = ret + "_p";
						break;
					case LONG:
						ret = ret + "_l";
						break;
					default:
						ret = ret + "_s";
						break;
				}
				return ret;
			} else if (hint.equals("_autocomplete")) {
				return ret = ret + "_autocomplete";
			}
		}

		return ret + "_s";
	}


	/**
	 * Must be called before initialize to take effect; an empty or null path switches initialize
	 * to the URL branch.
	 */
	public void setConfigPath(String path) { this.configPath = path ; }

	/**
	 * This is only when you need to load the facet values with labels. in
	 * simple use cases only facet values are displayed
	 * NOTE this should be used only for small number of facet values
	 */

	@Override
	public SearchResponseDAO getUniqueAuthorityList(LunaCollectionId lcid, Template template, entityType type, String entityName, String field, String prefix, int num)
	{
		logger.debug("UVL: " + lcid + " " + type.toString() + " > " + entityName + " > " + field + ":" + prefix + " (" + num + ")");
		String fld = getInternalFieldName(field, template, type);
		String fld_vl = fld.substring(0, (fld.length()-2)) + "_vl";
		String fld_lc = fld.substring(0, (fld.length()-2)) + "_lc";
		StringBuilder query = new StringBuilder(fld_lc);

		// The prefix is lowercased and escaped, then escaped spaces are restored: prefix "Van G"
		// on creator gives creator_lc:van g*.
		query.append(":").append(ClientUtils.escapeQueryChars(prefix.toLowerCase()).replace("\\ ", " ")).append("*");
		// InscribeMedia is always included. Record and Independent add both of those types, Media
		// adds Media, and any other type leaves InscribeMedia alone.
		query.append(" AND ").append(INTERNAL._TYPE.toString()).append(":(").append(entityType.InscribeMedia.toString()).append(" ");
		if (type == Template.entityType.Record || type == Template.entityType.Independent) {
			query.append(entityType.Record.toString()).append(" ").append(entityType.Independent.toString());
		} else if (type == Template.entityType.Media) {
			query.append(type.toString());
		}
		query.append(") AND ");
		query.append(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
		if (entityName != null) {
			query.append(" AND ").append(INTERNAL._ENTITY.toString()).append(":").append(entityName);
		}
		SolrQuery sq  = new SolrQuery(query.toString()).setFacetMinCount(minFacetCount);
		sq.setFacetLimit(-1);
		sq.setStart(0);
		sq.addSortField(getInternalFieldName(field, template, "_sort", type), SolrQuery.ORDER.asc);
		sq.addFacetField(fld_vl);
		sq.setFacetSort(fld_vl);
		logger.info("QUERY:" + sq.getQuery());

		QueryResponse rsp = null;

		try {
			// With num <= 0, a zero-row query counts the hits and the query is re-run with that
			// many rows; with an empty prefix, the facet limit is also set to that count.
			if (num > 0) {
				sq.setRows(num);
			} else {
				sq.setRows(0);
			}
			rsp = this.server.query(sq);
			if (num <= 0 && rsp != null) {
				int count = (int) rsp.getResults().getNumFound();
				sq.setRows(count);
				if (prefix.isEmpty() ) {
					sq.setFacetLimit(count);
				}
				rsp = this.server.query(sq);
			}
		} catch(SolrServerException ex) {
			logger.error("getUniqueValueList", ex);
		}
		return new SolrSearchResponse(rsp);
	}

	/**
	 * This is only when you need to get facets for unique values. in
	 * simple use cases we want to get the unique value list of field items
	 * NOTE this should be used only for small number of facet values
	 */

	@Override
	public SearchResponseDAO getUniqueValueList(LunaCollectionId lcid, Template template, entityType type, String entityName, String field, String prefix, int num)
	{
		logger.debug("UVL: " + lcid + " " + type.toString() + " > " + entityName + " > " + field + ":" + prefix + " (" + num + ")");
		String fld = getInternalFieldName(field, template, type);
		String fld_vl = fld.substring(0, (fld.length()-2)) + "_vl";
		String fld_s = fld.substring(0, (fld.length()-2)) + "_s";
		StringBuilder query = new StringBuilder(fld_s);


		query.append(":").append(ClientUtils.escapeQueryChars(prefix.toLowerCase()).replace("\\ ", " ")).append("*");
		query.append(" AND ").append(INTERNAL._TYPE.toString()).append(":(").append(entityType.InscribeMedia.toString()).append(" ");
		if (type == Template.entityType.Record || type == Template.entityType.Independent) {
			query.append(entityType.Record.toString()).append(" ").append(entityType.Independent.toString());
		} else if (type == Template.entityType.Media) {
			query.append(type.toString());
		}
		query.append(") AND ");
		query.append(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
		if (entityName != null) {
			query.append(" AND ").append(INTERNAL._ENTITY.toString()).append(":").append(entityName);
		}
		SolrQuery sq  = new SolrQuery(query.toString()).setFacetMinCount(minFacetCount);
		sq.setStart(0);
		sq.addSortField(getInternalFieldName(field, template, "_sort", type), SolrQuery.ORDER.asc);
		sq.setFacetLimit(-1);
		sq.addFacetField(fld_vl);
		sq.setFacetSort(fld_vl);
		logger.info("QUERY:" + sq.getQuery());
		QueryResponse rsp = null;

		try {
			sq.setRows(0);
			rsp = this.server.query(sq);
		} catch(SolrServerException ex) {
			logger.error("getUniqueValueList", ex);
		}
		return new SolrSearchResponse(rsp);
	}

	@Override
	public Collection<String> getAllIndexedFieldNames()
	{
		// Holds the names read once during initialize, or null if that lookup failed.
		return this.initialFieldList;
	}

	public static String escapeCollectionSeparator( String s)
	{
		// Prefixes each '~' with a backslash: "A~B" becomes "A\~B". unescapeCollectionSeparator
		// reverses it.
		return s.replace("~", "\\~");
	}

	public static String unescapeCollectionSeparator( String s)
	{
		return s.replace("\\~", "~");
	}

	@Override public void deleteByCollectionId(String collectionId)
	{
		try {
			if (collectionId == null) {
				return;
			}
			String queryStr = INTERNAL._COLLECTION.toString() + ":" +
				cleanCollectionId(collectionId);
			this.server.deleteByQuery(queryStr);
			this.server.commit();
		} catch (SolrServerException e) {
			logger.error("Delete failed", e);
		} catch (IOException e) {
			logger.error("Delete failed", e);
		}
	}

	public static boolean isWildCardSearch( String value)
	{
		if (value != null && (value.contains("*") || value.contains("?"))) {
			// Check it was not an escaped value.
			value = value.replace("\\*","").replace("\\?","");
			if (value.contains("*") || value.contains("?")) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
