/*
 * Indexes editor records, their linked media and authority entities into Solr, and runs the
 * searches that read them back. initialize must run first: it sets the shared server field to an
 * embedded multicore server built from configPath, or to an HTTP server for configURL, and every
 * other method sends its requests through that field. Save paths build a SolrInputDocument from
 * record XML (createSolrDocument) or media data (createSolrDocumentForMedia), add type and id
 * fields, delete stale documents, then add and optionally commit. Search paths turn user field
 * names into suffixed schema names through getInternalFieldName, add type, collection and entity
 * filter queries, and wrap the QueryResponse in SolrSearchResponse. Most failures are logged
 * rather than thrown.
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
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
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
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.search.SolrIndexSearcher;
import org.dom4j.Element;

public class SolrRepositorySearcher implements SearchDAO {

    private static final Logger logger = Logger.getLogger(SolrRepositorySearcher.class);

    private SolrServer server;

    /**
     * Created eagerly. The embedded server, the indexed-field lookup in initialize and shutdown
     * all use this one container.
     */
    protected CoreContainer container = new CoreContainer();

    //indexed fields from the schema.xml file
    protected Collection<String> initialFieldList = null;

    /**
     * Facet values with fewer hits than this are left out of facet results in findRecords and the
     * unique-value queries.
     */
    protected int minFacetCount = 1;
    // Max facets returned by solr
    protected int maxFacets = 10;

    protected static int LABEL_LENGTH = 100;


    /**
     * Because this default is non-empty, initialize takes the embedded branch unless setConfigPath
     * has set it to null or an empty string first.
     */
    private String configPath = "/tmp/solr/";
    /**
     * Read only when configPath is empty.
     */
    private String configURL = null;

    /**
     * Must be called once, before any save, delete or search, since those all use server without a
     * null check. No exception escapes: a failed load, a malformed URL or a missing setting is
     * only logged, which can leave server null.
     */
    public void initialize() {
        if (!StringUtils.isEmpty(configPath)) {
            //Create a multicore solr server
            File home = new File(configPath);
            File f = new File(home, "solr.xml");
            try {
                // A load failure is only logged; the embedded server below is still built over
                // this container.
                container.load(configPath, f);//attempt to load coreobjects
            } catch (Exception ex) {
                logger.error(ex);
            }
            // Every embedded request goes to the core named "objects"; the field-name lookup below
            // reads that same core.
            server = new EmbeddedSolrServer(container, "objects");
        } else if (!StringUtils.isEmpty(configURL)) {
            try {
                this.server = new CommonsHttpSolrServer(configURL);
            } catch (MalformedURLException ex) {
                logger.error("initialize", ex);
            }
        }
        // server is null here only when neither branch could build one. The error is logged and
        // not thrown, so the caller carries on.
        if (server == null) {
            try {
                throw new Exception("solr requires either a URL or a path");
            } catch (Exception ex) {
                logger.error("initialize", ex);
            }
        } else {
            try {
                // Reads the field names known to the current searcher of the "objects" core, which
                // getAllIndexedFieldNames returns later. If this lookup throws, the list stays
                // null.
                this.initialFieldList = ((SolrIndexSearcher) container.getCore("objects").getSearcher().get()).getFieldNames();
            } catch (Exception e) {
                logger.error("Error while getting solr indexed fields", e);
            }

        }

    }

    /**
     * For a Record, a document is written for each linked media with the record's fields merged
     * into it, or one record-only document when there is no linked media. Other types get one
     * document keyed by an authority id. Failures are logged, not thrown, and the commit in
     * finally still runs.
     */
    public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id, Record record,
                           List<String> relatedEnties, List<MediaVo> mediasToBelinked, List<MediaVo> unlinkedOrphanMedias, User user, boolean commit) {

        // Also appends authority ids of the record's other entities to relatedEnties, so the
        // caller's list grows as a side effect.
        SolrInputDocument sid = createSolrDocument(lcid, template, type, id, record, relatedEnties, user);

        try {
            if (type.equals(Template.entityType.Record)) {
                List<String> deleteIds = new ArrayList<String>();
                // _RECORDID is set on every document for this record, media-linked or not. This is
                // what lets the delete queries below find all of them.
                sid.addField(INTERNAL._RECORDID.toString(), id);
                /*we do not need to delete record here , as it would delete media
                just delete record if no media is related to it
                 */
                if (CollectionUtils.isNotEmpty(mediasToBelinked)) {
                    //first delete old  media containing old record child data
                    StringBuilder deleteOldLinkedRecord = new StringBuilder(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
                    // The full query reads _COLLECTION:<cleaned id> AND _RECORDID:<id> AND
                    // _TYPE:InscribeMedia. It removes the earlier media-plus-record documents
                    // before they are re-added.
                    deleteOldLinkedRecord.append(" AND ").append(INTERNAL._RECORDID.toString()).append(":").append(id).append(" AND ");
                    deleteOldLinkedRecord.append(INTERNAL._TYPE.toString()).append(":").append(Template.entityType.InscribeMedia.toString());
                    // The delete has to come before the adds in the loop; in the other order it
                    // would remove the documents just written.
                    server.deleteByQuery(deleteOldLinkedRecord.toString());

                    for (MediaVo eachMedia : mediasToBelinked) {
                        SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(eachMedia, lcid);
                        mediaSolrDoc.addField(INTERNAL._TYPE.toString(), Template.entityType.InscribeMedia.toString());
                        // The id combines collection, record and media id, so each record and
                        // media pair is its own document. It is rebuilt on each save, which
                        // replaces any document with the same id.
                        mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, eachMedia.getId()));
                        // Copies the record fields onto the media document. A key present in both,
                        // such as _FIND_REPLACE_ID, ends up with the record's value because putAll
                        // replaces map entries.
                        mediaSolrDoc.putAll(sid);
                        server.add(mediaSolrDoc);
                        // The standalone media document (null record part) is queued for deletion,
                        // since this media is now indexed inside the linked document.
                        deleteIds.add(CollectionTools.constructLunaMediaId(lcid, null, eachMedia.getId()));

                    }
                    // The record-only document (null media part) is queued too, because the record
                    // now lives only inside the linked media documents.
                    deleteIds.add(CollectionTools.constructLunaMediaId(lcid, id, null));
                } else {
                    // In this case it means media are NOT related with this Record.
                    // Now, only this Record document need to be deleted 
                    StringBuilder recordDeleteQuery = new StringBuilder(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
                    // Deletes every document in the collection with this record id, including
                    // media-linked ones from an earlier save, before the single record-only
                    // document is added.
                    recordDeleteQuery.append(" AND ").append(INTERNAL._RECORDID + ":" + id);
                    server.deleteByQuery(recordDeleteQuery.toString());

                    sid.addField(INTERNAL._TYPE.toString(), type.toString());
                    // A null media part gives the record-only id, the same id queued for deletion
                    // at the media branch above.
                    sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, null));

                    server.add(sid);
                }
                // deleteIds stays empty in the no-media branch, so no delete call is made there.
                if (!deleteIds.isEmpty()) {
                    server.deleteById(deleteIds);
                }
                // for orphan media documents we need to update them with new record information
                if (CollectionUtils.isNotEmpty(unlinkedOrphanMedias)) {
                    for (MediaVo eachMediaVo : unlinkedOrphanMedias) {
                        try {
                            // Each orphan is re-indexed as a standalone Media document without its
                            // own commit. saveMedia rethrows, so one failure is logged here and
                            // the loop moves on to the next media.
                            saveMedia(lcid, eachMediaVo.getId(), eachMediaVo, user, false);
                        } catch (Exception e) {
                            logger.error("Error while saving media " + eachMediaVo.getId(), e);
                        }
                    }
                }
            } else {
                // Non-Record entities are written as one document and delete nothing first; adding
                // with an existing id replaces that document.
                sid.addField(INTERNAL._TYPE.toString(), type.toString());
                if (Template.entityType.Record.equals(type)) {
                    sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lcid, id, null));
                } else {
                    // Authority documents get an id from constructAuthorityId, so they never share
                    // an id with record or media documents built by constructLunaMediaId.
                    sid.addField(INTERNAL._ID.toString(), CollectionTools.constructAuthorityId(lcid, id));
                }
                server.add(sid);
            }

        } catch (SolrServerException ex) {
            // Solr and IO errors are only logged; the caller gets no signal that the save failed.
            logger.error(ex);
        } catch (IOException ex) {
            logger.error(ex);
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            try {
                // Commit sits in finally so adds and deletes made before an exception are still
                // flushed when commit is true.
                if (commit)
                    this.server.commit();
            } catch (SolrServerException ex) {
                logger.error(ex);
            } catch (IOException ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Same as the full overload with commit false: changes become visible only after a later
     * commit() or another committing call.
     */
    public void saveRecord(LunaCollectionId lcid, Template template, Template.entityType type, String id, Record record,
                           List<String> relatedEntites, List<MediaVo> linkedMedias, List<MediaVo> unlinkedOrphanMedias, User user) {
        saveRecord(lcid, template, type, id, record, relatedEntites, linkedMedias, unlinkedOrphanMedias, user, false);

    }

    /**
     * Re-indexes a single record and media pair in place, using the same id and merge as
     * saveRecord. No other documents are deleted. Related entities are passed as null, so no
     * _RELATED_ENTITY values are written.
     */
    public void updateInscribeMedia(LunaCollectionId lunaCollectionId, Template template, Record record, MediaVo media, User user, boolean commit) {
        SolrInputDocument sid = createSolrDocument(lunaCollectionId, template, Template.entityType.Record, record.getId(), record, null, user);
        try {
            sid.addField(INTERNAL._RECORDID.toString(), record.getId());
            SolrInputDocument mediaSolrDoc = createSolrDocumentForMedia(media, lunaCollectionId);
            mediaSolrDoc.addField(INTERNAL._TYPE.toString(), Template.entityType.InscribeMedia.toString());
            mediaSolrDoc.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lunaCollectionId, record.getId(), media.getId()));
            // Record fields overwrite same-named media fields, as in saveRecord.
            mediaSolrDoc.putAll(sid);

            server.add(mediaSolrDoc);

        } catch (SolrServerException ex) {
            logger.error(ex);
        } catch (IOException ex) {
            logger.error(ex);
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            try {
                if (commit)
                    this.server.commit();
            } catch (SolrServerException ex) {
                logger.error(ex);
            } catch (IOException ex) {
                logger.error(ex);
            }
        }

    }

    /**
     * Writes a standalone Media document with no record fields merged in. Unlike the other save
     * methods, it rethrows after logging; saveRecord relies on this to log each orphan separately.
     */
    public void saveMedia(LunaCollectionId lunaCollectionId, String id, MediaVo media, User user, boolean commit) throws Exception {
        SolrInputDocument sid = createSolrDocumentForMedia(media, lunaCollectionId);
        // A null record part gives the standalone media id. saveRecord deletes this id when the
        // media becomes linked.
        sid.addField(INTERNAL._ID.toString(), CollectionTools.constructLunaMediaId(lunaCollectionId, null, id));
        sid.addField(INTERNAL._TYPE.toString(), Template.entityType.Media.toString());
        // Collection, status and commit are set here directly, because no record document is
        // merged in to supply them.
        sid.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));
        sid.addField(INTERNAL._STATUS.toString(), media.getStatus());
        sid.addField(INTERNAL._COMMIT.toString(), media.getCommit());
        try {
            server.add(sid);
            if (commit)
                this.server.commit();
        } catch (Exception ex) {
            logger.error(ex);
            throw ex;
        }
    }

    /**
     * id must be the full document id as built by the CollectionTools id helpers, not a bare
     * record id. Errors are logged only.
     */
    public void deleteRecord(String id, boolean commit) {
        try {
            server.deleteById(id);
            if (commit) {
                server.commit();
            }
        } catch (SolrServerException ex) {
            logger.error(ex);
        } catch (IOException ex) {
            logger.error(ex);
        }
    }

    /**
     * Deletes all listed document ids in one request; commits only when asked, and logs failures.
     */
    public void deleteByIds(List<String> idList, boolean commit) {

        try {
            this.server.deleteById(idList);
            if (commit) {
                server.commit();
            }
        } catch (SolrServerException e) {
            logger.error("Delete failed", e);
        } catch (IOException e) {
            logger.error("Delete failed", e);
        }
    }


    /**
     * Same as the full overload with no extra filter query.
     */
    public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName,
                                          String query, Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num) {
        return findRecords(lunaCollectionId, template, type, entityName, query, null, fields, sort, facets, start, num);
    }

    /**
     * Rewrites each field:value term of the query to the schema field name, adds filters, sort,
     * field list and facets, and runs it. On a Solr error the response wraps a null QueryResponse
     * instead of throwing.
     */
    public SolrSearchResponse findRecords(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String entityName,
                                          String query, String filterQuery, Collection<String> fields, Collection<String> sort, Collection<String> facets, int start, int num) {
        String q = query;
        // Group 1 is an optional leading '-', group 2 the field name (word characters, '|' or
        // '_'), group 3 the value up to the next whitespace. For "-title:foo bar" this gives "-",
        // "title" and "foo".
        Pattern p = Pattern.compile("(\\-?)([\\w|\\_]+)\\:([^\\s]+)");
        // A null or empty query becomes "*:*", which matches every document before the filters
        // apply.
        if (!StringUtils.isEmpty(q)) {
            Matcher m = p.matcher(q);
            int strt = 0;
            String nq = "";
            boolean exactMatchSearch = false;
            // Text between matches is copied through, and only the field names are replaced. strt
            // moves to each match end, so the scan never goes back.
            while (m.find(strt)) {
                // The text from the previous match end up to the field name, including a leading
                // '-' if one is present.
                String value = String.valueOf(q.subSequence(strt, m.start(2)));

                // When the previous value opened a quoted phrase, the phrase carries on into this
                // gap. Text before its last quote is lowercased: for title:"Old Map" AND x:1 the
                // gap ' Map" AND ' becomes ' map" AND '.
                if (exactMatchSearch) {
                    int endOfSearchTerm = value.lastIndexOf("\"");
                    if (endOfSearchTerm > -1) {
                        value = value.substring(0, endOfSearchTerm).toLowerCase() + value.substring(endOfSearchTerm);
                    }
                }

                nq += value;
                exactMatchSearch = false;

                logger.debug(m.group(1) + ":" + m.group(2));
                if (m.groupCount() > 2) {
                    // A value starting with a quote turns on exact-match mode, which picks the
                    // _autocomplete field and lowercases the phrase to match how that field is
                    // indexed.
                    if (m.group(3).startsWith("\"")) {
                        exactMatchSearch = true;
                    }
                }
                String n = m.group(2);
                String fieldName = getInternalFieldName(m.group(2), template, (exactMatchSearch) ? "_autocomplete" : null, type);
                // An unchanged name means an internal key or index field that has no _autocomplete
                // companion, so exact-match mode is dropped and case is kept.
                if (n.equals(fieldName)) {
                    exactMatchSearch = false;
                }
                nq += fieldName;//name

                if (exactMatchSearch) {
                    // The slice from the end of the field name to the match end is ":" plus the
                    // value; for a quoted term it is lowercased.
                    nq += StringUtils.lowerCase(String.valueOf(q.subSequence(m.end(2), m.end())));
                } else {
                    nq += q.subSequence(m.end(2), m.end());
                }

                strt = m.end();
            }
            // Copies whatever follows the last match, lowercased if a quoted phrase is still open.
            if (exactMatchSearch) {
                nq += q.substring(strt).toLowerCase();
            } else {
                nq += q.substring(strt);
            }
            q = nq;
        } else {
            //this is a empty query
            q = "*:*";
        }

        // With no facets requested, the facet limit is maxFacets (10); with facets it is -1,
        // meaning no limit. Values below minFacetCount hits are dropped.
        SolrQuery sq = new SolrQuery(q).setFacetLimit(CollectionUtils.isEmpty(facets) ? maxFacets : -1).setFacetMinCount(minFacetCount);

        //Add entity type definition
        if (type != null) {
            sq.addFilterQuery(INTERNAL._TYPE.toString() + ":" + type.toString());
        }

        if (lunaCollectionId != null) {
            // The collection id goes through the same '~' to '-' replacement used at index time,
            // or the filter would not match stored values.
            sq.addFilterQuery(INTERNAL._COLLECTION.toString() + ":" + cleanCollectionId(lunaCollectionId.toString()));
        }
        //Add entity definition
        if (type != null && !StringUtils.isEmpty(entityName)) {
            // The entity filter is added only together with a type.
            sq.addFilterQuery(INTERNAL._ENTITY.toString() + ":" + entityName);
        }


        sq.setStart(start);

        // Each entry is "field", "field asc" or "field desc"; for example "date desc" sorts on the
        // sort field for date in descending order, and no suffix means ascending.
        if ((sort != null) && (sort.size() > 0)) {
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

                // _ID, "*" and _LAST_MODIFIED are used as given. Any other name is mapped to its
                // sort field, for a STRING field the cleaned name plus "_sort".
                if (!fld.equalsIgnoreCase(INTERNAL._ID.toString()) && !fld.equals("*") && !fld.equalsIgnoreCase(INTERNAL._LAST_MODIFIED.toString())) {
                    if (type == Template.entityType.Media && !MediaVo.INDEX_FIELD.isIndexField(fld)) {
                        // Media fields that are not built-in index fields get the "field_" prefix
                        // before the _sort mapping.
                        fld = "field_" + fld;
                    }
                    fld = getInternalFieldName(fld, template, "_sort", type);
                }
                sq.addSortField(fld, order);
            }
        }

        if ((fields != null) && (fields.size() > 0)) {
            for (String field : fields) {
                String fld = field;
                // Record field names map to their "_s" form. If the mapping throws, the raw name
                // is kept and the error is logged only at debug level.
                if (type != Template.entityType.Media && !INTERNAL.isKey(fld) && !field.equals("*") && !field.endsWith("*") && !StringUtils.isEmpty(field)) {
                    try {
                        fld = getInternalFieldName(field, template, type);
                    } catch (Exception ex) {
                        logger.debug(fld + " not defined in schema");
                    }
                } else if (lunaCollectionId != null && !lunaCollectionId.isValidCollection() &&
                        (!MediaVo.INDEX_FIELD.isIndexField(fld)) &&
                        !INTERNAL.isKey(fld) && !field.equals("*") && !field.endsWith("*") && !StringUtils.isEmpty(field)) {

                    // When the collection id reports itself as not valid, non-index, non-internal
                    // names use the media naming from MediaVo.
                    fld = MediaVo.getSolrInternalFieldName(field);

                } else if (field.equals("*")) {//allow media field
                    // "*" is passed through so media fields come back alongside the rest.
                    fld = "*";
                }
                sq.addField(fld);
            }
        } else {
            // With no requested fields, every stored field is returned.
            sq.addField("*");

        }

        if (StringUtils.isNotEmpty(filterQuery)) {
            // The caller's filter is added raw, with no field-name translation.
            sq.addFilterQuery(filterQuery);
        }

        logger.info("QUERY:" + sq.getQuery() +
                "\n    start:" + start + " num:" + num +
                "\n    display fields:" + sq.getFields().toString() +
                "\n    facet   fields:" + sq.getFacetSortString() +
                "\n    sort fields:" + sq.getSortField() +
                "\n    filter :" + Arrays.toString(sq.getFilterQueries()));


        if (facets != null) {
            for (String facet : facets) {
                // Facets are mapped to the default "_s" field names, after the log line above has
                // been written.
                sq.addFacetField(getInternalFieldName(facet, template, type));
            }
        }

        QueryResponse rsp = null;
        try {
            // num of 0 or less means return every hit. A first query with one row learns numFound,
            // then the query is run again with that many rows; a count of 250 means a second query
            // with 250 rows.
            if (num > 0) {
                sq.setRows(num);
            } else {
                sq.setRows(1);
            }
            // On SolrServerException rsp stays null and is still wrapped in the response returned
            // below.
            rsp = this.server.query(sq);

            if (num <= 0) {
                if (rsp != null) {
                    sq.setRows((int) rsp.getResults().getNumFound());
                    rsp = this.server.query(sq);
                }
            }
        } catch (SolrServerException ex) {
            logger.error("findRecords", ex);
        }
        return new SolrSearchResponse(rsp);
    }

    /**
     * Closes the cores held by the embedded container; it has no effect on an HTTP server.
     */
    public void shutdown() {
        this.container.shutdown();
    }

    /**
     * Flushes pending adds and deletes from any save or delete called with commit false; failures
     * are logged only.
     */
    public void commit() {
        try {
            this.server.commit();
        } catch (SolrServerException e) {
            logger.error("Commit failed", e);
        } catch (IOException e) {
            logger.error("Commit failed", e);
        }
    }

    /**
     * Turns '~' into '-', so "abc~1" becomes "abc-1". Both indexing and every query run collection
     * ids through this, so stored and searched values agree. A null argument throws
     * NullPointerException.
     */
    public static String cleanCollectionId(String lunaCollectionId) {
        return lunaCollectionId.replace('~', '-');
    }

    /**
     * Builds the record document: bookkeeping fields, relations, a digest, then each XML field
     * under its value, sort and autocomplete names. It changes the record's XML, because fields
     * inside entities with an id are detached while being indexed.
     */
    private SolrInputDocument createSolrDocument(LunaCollectionId lunaCollectionId, Template template, Template.entityType type, String identifier, Record record,
                                                 List<String> relatedEntities, User user) {
        SolrInputDocument doc = new SolrInputDocument();

        logger.debug("SSD:" + type.toString() + "> " + identifier);

        doc.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lunaCollectionId.toString()));
        doc.addField(INTERNAL._RECORD_CREATED_BY.toString(), record.getCreatedBy());
        doc.addField(INTERNAL._RECORD_MODIFIED_BY.toString(), record.getlastModifiedBy());
        // The literal "NOW", which Solr resolves to the index time when the field is a date field.
        doc.addField(INTERNAL._LAST_MODIFIED.toString(), "NOW");
        doc.addField(INTERNAL._STATUS.toString(), record.getStatus());
        doc.addField(INTERNAL._COMMIT.toString(), record.getCommit());
        doc.addField(INTERNAL._FIND_REPLACE_ID.toString(), record.getFindReplaceIds());
        
        // Each relationship becomes one value "id|reltype", for example "r12|partOf".
        if(record.getDocument().getRootElement().element(Record.RELATIONS) != null){
        	for (Element rel : (ArrayList<Element>) record.getDocument().getRootElement().element(Record.RELATIONS).elements(Record.RELATIONSHIP)){
        		doc.addField(INTERNAL._RELATED_RECORD.toString(),  rel.attributeValue("id") + "|" + rel.attributeValue(Record.RELTYPE));
        	}
        }
        if (record.getBatchId() != null) {
            doc.addField(INTERNAL._RECORD_BATCHID.toString(), record.getBatchId());
        }

        try {
            // The digest is taken from the whole document before any field is detached further
            // down; computed later, it would cover a stripped document. A failure is printed and
            // the document is saved without _DIGEST.
            String dig = CollectionTools.encrypt(record.getDocument());

            doc.addField(INTERNAL._DIGEST.toString(), dig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String rootEntityName = record.getRootEntityName();

        // A Record without its own root entity name falls back to the template's primary entity.
        if (rootEntityName == null && type == Template.entityType.Record) {
            rootEntityName = template.getPrimaryEntityName();
        }
        doc.addField(INTERNAL._ENTITY.toString(), rootEntityName);

        // Records which field names already have a sort value, so each name gets only its first
        // non-empty value as sort value, across both loops.
        List<String> addedField = null;
        // Visits every entity element whose id attribute is non-empty. Its fields are indexed only
        // when type is Record.
        for (Element entity : record.getDocument().selectNodes("//descendant::entity[@id!='']")) {
            if (type == Template.entityType.Record) {
                for (Element field : entity.elements("field")) {

                    String name = field.attributeValue("name");
                    String value = field.elementText("value");

                    if (StringUtils.isNotEmpty(value)) {
                        if (addedField == null || !addedField.contains(name)) {
                            if (addedField == null) {
                                addedField = new ArrayList<String>();
                            }
                            // The sort value here is the raw text; the second loop below stores a
                            // lowercased sort value instead.
                            doc.addField(getInternalFieldName(name, template, "_sort", type), value);
                            addedField.add(name);
                        }
                    }
                    // The "_s" and "_autocomplete" values are added for every field, even when
                    // value is empty or null.
                    doc.addField(getInternalFieldName(name, template, type), value);
                    // A field with no value element gives a null value here, which is passed on
                    // as null.
                    doc.addField(getInternalFieldName(name, template, "_autocomplete", type), StringUtils.lowerCase(value));
                    // Detaching removes the field from the document, so the
                    // descendant-or-self::field pass below does not index it a second time.
                    field.detach();
                }
            }

            // Every entity except the one being saved (same id and named as the template's primary
            // entity) is added as an authority id to the caller's list; duplicates are not
            // filtered.
            if (relatedEntities != null && (!(identifier.equals(entity.attributeValue("id")) && template.getPrimaryEntityName().equals(entity.attributeValue("name"))))) {
                //not the current enity             
                relatedEntities.add(CollectionTools.constructAuthorityId(lunaCollectionId, entity.attributeValue("id")));
            }
        }

        // Indexes the fields still in the document: those outside entities with an id, or all
        // fields when type is not Record.
        for (Element field : record.getDocument().selectNodes("//descendant-or-self::field")) {
            String name = field.attributeValue("name");
            String altName = getInternalFieldName(name, template, type);

            for (Element value : field.elements("value")) {
                Object valObj = null;
                if ((value != null) && (StringUtils.isNotEmpty(value.getText()))) {
                    // Text is converted through the template's field type for this name; empty
                    // text gives no value here.
                    valObj = Template.fieldType.getValueObject(template.getFieldType(field.attributeValue("name")), value.getText());
                }
                if (valObj != null) {
                    if (addedField == null || !addedField.contains(name)) {
                        if (addedField == null) {
                            addedField = new ArrayList<String>();
                        }

                        doc.addField(getInternalFieldName(name, template, "_sort", type),
                                valObj.toString().toLowerCase());
                        addedField.add(name);
                    }
                    // An "_s" name also gets a lowercased "_autocomplete" companion: for
                    // "title_s", "title_autocomplete".
                    if (altName.endsWith("_s")) {
                        doc.addField(altName.substring(0, altName.length() - 2) + "_autocomplete",
                                valObj.toString().toLowerCase());
                    }

                }
                // Added for every value element, including empty ones, with whatever
                // getValueObject returns for that text.
                doc.addField(altName, Template.fieldType.getValueObject(template.getFieldType(field.attributeValue("name")), value.getText()));
            }
        }

        // This list includes entries the caller passed in as well as those added while scanning
        // entities above.
        if (relatedEntities != null) {
            for (String id : relatedEntities) {
                //add all related entity id-s
                doc.addField(INTERNAL._RELATED_ENTITY.toString(), id);
            }
        }

        return doc;
    }


    /**
     * Builds the media part of a document: ids, status, owner, file name, custom fields,
     * searchable metadata, flags, image URLs and image-analysis terms. Which metadata maps are
     * indexed depends on three flags of the collection found for lcid.
     */
    private SolrInputDocument createSolrDocumentForMedia(MediaVo mediaXmlDoc, LunaCollectionId lcid) {


        SolrInputDocument sid = new SolrInputDocument();
        com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(lcid.toString());
        boolean isExifKeywordSearchable = collection.getIsExifSearchable();
        boolean isIptcKeywordSearchable = collection.getIsIptcSearchable();
        boolean isXmpKeywordSearchable = collection.getIsXmpSearchable();
        sid.addField(INTERNAL._MEDIAID.toString(), mediaXmlDoc.getId());
        sid.addField(INTERNAL._MEDIA_BATCHID.toString(), mediaXmlDoc.getBatchId());
        sid.addField(INTERNAL._MEDIA_STATUS.toString(), mediaXmlDoc.getStatus());
        sid.addField(INTERNAL._MEDIA_COMMIT.toString(), mediaXmlDoc.getCommit());

        String owner = mediaXmlDoc.getOwner();
        sid.addField(INTERNAL._MEDIA_CREATED_BY.toString(), owner); //<= owner
        String lastModifyBy = mediaXmlDoc.getlastModifiedBy();
        // If no last modifier is set, the owner is used.
        sid.addField(INTERNAL._MEDIA_MODIFIED_BY.toString(), lastModifyBy == null ? owner : lastModifyBy);

        sid.addField(INTERNAL._FIND_REPLACE_ID.toString(), mediaXmlDoc.getFindReplaceIds());

        //add filename for id search
        sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString(), mediaXmlDoc.getFileName());
        // The file name is copied to its _autocomplete field unchanged, not lowercased as the
        // other autocomplete values are.
        sid.addField(MediaVo.INDEX_FIELD.FILENAME.toString() + "_autocomplete", mediaXmlDoc.getFileName());
        sid.addField(MediaVo.INDEX_FIELD.IS_PUBLIC.toString(), mediaXmlDoc.getAccessType());

        String mediaType = mediaXmlDoc.getMediaType();
        if (mediaType != null) {
            sid.addField(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString(), mediaType);
        }


        Map<String, Object> fieldMap = mediaXmlDoc.getFieldMap();
        if (fieldMap != null) {
            for (String fieldName : fieldMap.keySet()) {
                String solrFieldName = "";
                // The code assumes the internal name ends in a two-character suffix such as "_s";
                // it swaps those two characters for "_autocomplete" and "_sort", so "x_s" gives
                // "x_autocomplete" and "x_sort".
                solrFieldName = MediaVo.getSolrInternalFieldName(fieldName);

                Object fvObj = fieldMap.get(fieldName);

                // Only String and List values are indexed; values of other types are skipped.
                if (fvObj instanceof String) { //String
                    String fieldValue = (String) fvObj;
                    sid.addField(solrFieldName, fieldValue);
                    if (StringUtils.isNotEmpty(fieldValue)) {
                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_autocomplete", fieldValue.toLowerCase());

                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_sort", fieldValue.toLowerCase());

                    }
                } else if (fvObj instanceof List)//List<String>
                {
                    // Each list element is treated as a String; every non-empty element also gets
                    // lowercased autocomplete and sort values.
                    List<String> fvList = (List<String>) fvObj;
                    for (String fv : fvList) {
                        sid.addField(solrFieldName, fv);
                        if (StringUtils.isNotEmpty(fv)) {
                            sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                    "_autocomplete", fv.toLowerCase());

                            sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                    "_sort", fv.toLowerCase());

                        }
                    }
                }
            }
        }//End of fieldMap

        // Values from each enabled metadata map are joined into one string, each preceded by a
        // space, and indexed as one text field.
        StringBuilder metadataString = new StringBuilder();

        if (isExifKeywordSearchable) {
            Map<String, String> metaData = mediaXmlDoc.getMetadataSummaryMap();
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
            // With Media type and no template, the name is returned unchanged if it is a media
            // index field; otherwise it becomes the cleaned name plus "_s".
            sid.addField(getInternalFieldName("mediaMetadata", null, Template.entityType.Media), metadataString.toString());
        }

        if (mediaXmlDoc.hasSource()) {
            // Stored as the strings "1" and "0" rather than booleans.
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


        // A media pointing at a reference media gets its three URL sizes from the four-argument
        // getUrlSize; otherwise the one-argument form is used.
        if (mediaXmlDoc.getReferenceMediaId() != null && StringUtils.isNotBlank(mediaXmlDoc.getReferenceMediaId())) {
            sid.addField(INTERNAL._REFERENCE_MEDIAID.toString(), mediaXmlDoc.getReferenceMediaId());
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE0.toString(), mediaXmlDoc.getUrlSize(0, false, false, true));
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE1.toString(), mediaXmlDoc.getUrlSize(1, false, false, true));
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE2.toString(), mediaXmlDoc.getUrlSize(2, false, false, true));
        } else {
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE0.toString(), mediaXmlDoc.getUrlSize(0));
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE1.toString(), mediaXmlDoc.getUrlSize(1));
            sid.addField(MediaVo.INDEX_FIELD.URLSIZE2.toString(), mediaXmlDoc.getUrlSize(2));
        }

        //Check if the media is used as a reference by derivative res
        if (mediaXmlDoc.isReferenced()) {
            // Written only when true, so unreferenced media have no IS_REFERENCED field at all.
            sid.addField(MediaVo.INDEX_FIELD.IS_REFERENCED.toString(), mediaXmlDoc.isReferenced());
        }

        //Add Image Analysis values to the SOLR document
        ImageAnalysis ia = mediaXmlDoc.getImageAnalysis();
        // Transcript, label and landmark terms are indexed only when the media has no field map.
        // Each gets the same value, autocomplete and sort trio as custom fields.
        if (ia != null && fieldMap == null) {
            List<String> labelList = ia.getLabels();
            String transcript = ia.getTranscript();
            List<String> landmarkList = ia.getLandmarks();

            if (transcript != null) {
                String solrFieldName = MediaVo.getSolrInternalFieldName("transcript");
                sid.addField(solrFieldName, transcript);
                if (StringUtils.isNotEmpty(transcript)) {
                    sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                            "_autocomplete", transcript.toLowerCase());

                    sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                            "_sort", transcript.toLowerCase());
                }
            }

            if (labelList != null) {
                String solrFieldName = MediaVo.getSolrInternalFieldName("label");
                for (String label : labelList) {
                    sid.addField(solrFieldName, label);
                    if (StringUtils.isNotEmpty(label)) {
                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_autocomplete", label.toLowerCase());

                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_sort", label.toLowerCase());
                    }
                }
            }

            if (landmarkList != null) {
                String solrFieldName = MediaVo.getSolrInternalFieldName("landmark");
                for (String landmark : landmarkList) {
                    sid.addField(solrFieldName, landmark);
                    if (StringUtils.isNotEmpty(landmark)) { //autocomplete
                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_autocomplete", landmark.toLowerCase());
                        //Duplicated for sort
                        sid.addField(solrFieldName.substring(0, solrFieldName.length() - 2) +
                                "_sort", landmark.toLowerCase());
                    }
                }
            }
        }//End Of fieldMap == null
        return sid;
    }


    /**
     * Same as the four-argument form with no hint, which always ends in "_s" unless the name
     * passes through unchanged.
     */
    public String getInternalFieldName(String name, Template template, Template.entityType type) {
        return getInternalFieldName(name, template, null, type);
    }

    /**
     * Maps a user field name to a schema name. Internal keys and media or project index fields
     * come back unchanged. Otherwise the cleaned name gets a suffix: with hint "_sort" it depends
     * on the template type (DATE, STRING, NUMBER give "_sort"; INTEGER "_i"; FLOAT "_f"; LOC "_p";
     * LONG "_l"; others "_s"), "_autocomplete" gives "_autocomplete", and anything else gives
     * "_s".
     */
    public String getInternalFieldName(String name, Template template, String hint, Template.entityType type) {
        String ret = name;
        if ((INTERNAL.isKey(ret)) || name.equals(INTERNAL._RELATED_ENTITY)) {
            return ret;
        }

        //for media return the field names as they are for default internal fields       
        if ((type == null && MediaVo.INDEX_FIELD.isIndexField(name)) ||
                (Template.entityType.Media == type && MediaVo.INDEX_FIELD.isIndexField(name)) ||
                (Template.entityType.Project == type && Project.INDEX_FIELD.isIndexField(name))) {
            // With a null type, a media index-field name is returned unchanged as well.
            return name;  //Possibly for multiple media or support entity
        }

        ret = Template.cleanName(name);

        Template.fieldType fTypes = null;
        if (template != null) {
            fTypes = template.getFieldType(ret);
        }

        // A missing template or an unknown field counts as STRING, so its sort name ends in
        // "_sort".
        if (fTypes == null) {
            fTypes = Template.fieldType.STRING;
        }

        if (hint != null) {
            if (hint.equals("_sort")) {
                switch (fTypes) {
                    case DATE:
                    case STRING:
                    case NUMBER: {
                        ret += "_sort";
                        break;
                    }
                    case INTEGER:
                        ret += "_i";
                        break;
                    case FLOAT:
                        ret += "_f";
                        break;
                    case LOC:
                        ret += "_p";
                        break;
                    case LONG:
                        ret += "_l";
                        break;
                    default:
                        ret += "_s";
                }
                return ret;
            } else if (hint.equals("_autocomplete")) {
                ret += "_autocomplete";
                return ret;
            }
        }

        // Reached for a null hint or any hint other than "_sort" and "_autocomplete".
        ret += "_s";
        return ret;
    }

    /**
     * Must be called before initialize to have any effect; null or an empty string selects the URL
     * branch.
     */
    public void setConfigPath(String path) {
        this.configPath = path;
    }

    /**
     * Lists distinct values of a field that start with prefix. It matches the lowercased prefix
     * against the field's "_lc" form and facets on its "_vl" form, so "name_s" becomes "name_lc"
     * and "name_vl". prefix must not be null.
     */
    public SearchResponseDAO getUniqueAuthorityList(LunaCollectionId lcid, Template template, Template.entityType type,
                                                    String entityName, String field, String prefix, int num) {
        logger.debug("UVL: " + lcid + " " + type.toString() + " > " + entityName + " > " + field + ":" + prefix + " (" + num + ")");
        String fld = getInternalFieldName(field, template, type);
        String fld_vl = fld.substring(0, fld.length() - 2) + "_vl";
        String fld_lc = fld.substring(0, fld.length() - 2) + "_lc";

        StringBuilder query = new StringBuilder(fld_lc);
        query.append(":").append(ClientUtils.escapeQueryChars(prefix.toLowerCase())).append("*");

        // The type clause always includes InscribeMedia, then Record and Independent for those
        // types, or Media for Media; any other type matches InscribeMedia only.
        query.append(" AND ").append(INTERNAL._TYPE.toString()).append(":(").append(Template.entityType.InscribeMedia.toString()).append(" ");

        if (type == Template.entityType.Record || type == Template.entityType.Independent) {
            query.append(Template.entityType.Record.toString()).append(" ").append(Template.entityType.Independent.toString());
        } else if (type == Template.entityType.Media) {
            query.append(type.toString());
        }
        query.append(") AND ");

        query.append(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
        if (entityName != null) {
            query.append(" AND ").append(INTERNAL._ENTITY.toString()).append(":").append(entityName);
        }

        // Facets need at least minFacetCount hits and are sorted by the string fld_vl.
        SolrQuery sq = new SolrQuery(query.toString()).setFacetMinCount(this.minFacetCount);
        sq.setFacetLimit(-1);//no limit to facet returned
        sq.setStart(0);
        sq.addSortField(getInternalFieldName(field, template, "_sort", type), SolrQuery.ORDER.asc);

        sq.addFacetField(fld_vl);
        sq.setFacetSort(fld_vl);
        logger.info("QUERY:" + sq.getQuery());
        QueryResponse rsp = null;

        try {
            if (num > 0) {
                sq.setRows(num);
            } else {
                // num of 0 or less asks first for zero rows to learn the hit count, then reruns
                // with that many rows. With an empty prefix the facet limit is also set to that
                // count.
                sq.setRows(0);
            }
            rsp = this.server.query(sq);

            if (num <= 0) {
                if (rsp != null) {
                    int count = (int) rsp.getResults().getNumFound();
                    sq.setRows(count);
                    if (prefix.isEmpty()) {
                        sq.setFacetLimit(count);
                    }
                    rsp = this.server.query(sq);
                }
            }
        } catch (SolrServerException ex) {
            logger.error("getUniqueValueList", ex);
        }
        return new SolrSearchResponse(rsp);
    }

    /**
     * Same query as getUniqueAuthorityList, except the prefix is matched against the "_s" field
     * and exactly zero rows are fetched, so only facet counts come back; num is used only in the
     * log line.
     */
    public SearchResponseDAO getUniqueValueList(LunaCollectionId lcid, Template template, Template.entityType type, String entityName,
                                                String field, String prefix, int num) {
        logger.debug("UVL: " + lcid + " " + type.toString() + " > " + entityName + " > " + field + ":" + prefix + " (" + num + ")");
        String fld = getInternalFieldName(field, template, type);

        String fld_vl = fld.substring(0, fld.length() - 2) + "_vl";
        String fld_s = fld.substring(0, fld.length() - 2) + "_s";

        StringBuilder query = new StringBuilder(fld_s);
        query.append(":").append(ClientUtils.escapeQueryChars(prefix.toLowerCase())).append("*");

        query.append(" AND ").append(INTERNAL._TYPE.toString()).append(":(").append(Template.entityType.InscribeMedia.toString()).append(" ");

        if (type == Template.entityType.Record || type == Template.entityType.Independent) {
            query.append(Template.entityType.Record.toString()).append(" ").append(Template.entityType.Independent.toString());
        } else if (type == Template.entityType.Media) {
            query.append(type.toString());
        }
        query.append(") AND ");

        query.append(INTERNAL._COLLECTION.toString()).append(":").append(cleanCollectionId(lcid.toString()));
        if (entityName != null) {
            query.append(" AND ").append(INTERNAL._ENTITY.toString()).append(":").append(entityName);
        }

        SolrQuery sq = new SolrQuery(query.toString()).setFacetMinCount(this.minFacetCount);
        sq.setStart(0);
        sq.addSortField(getInternalFieldName(field, template, "_sort", type), SolrQuery.ORDER.asc);
        sq.setFacetLimit(-1);//no limit to facet returned
        sq.addFacetField(fld_vl);
        sq.setFacetSort(fld_vl);
        logger.info("QUERY:" + sq.getQuery());
        QueryResponse rsp = null;

        try {
            sq.setRows(0);
            rsp = this.server.query(sq);
        } catch (SolrServerException ex) {
            logger.error("getUniqueValueList", ex);
        }
        return new SolrSearchResponse(rsp);
    }

    /**
     * Null when initialize did not run or could not read the field names.
     */
    public Collection<String> getAllIndexedFieldNames() {
        return this.initialFieldList;
    }

    /**
     * Escapes '~' with a backslash, so "a~b" becomes "a\~b", which keeps the query parser from
     * reading it as its fuzzy or proximity operator.
     */
    public static String escapeCollectionSeparator(String s) {
        return s.replace("~", "\\~");
    }

    /**
     * Deletes every document of the collection and commits at once. Errors are logged only.
     */
    @Override
    public void deleteByCollectionId(String collectionId) {
        try {
            //do not delete all the docs if collectionId is null
            if (collectionId == null) {
                // A null id returns early; building the query would otherwise call
                // cleanCollectionId on null.
                return;
            }
            String queryStr = INTERNAL._COLLECTION.toString() + ":" + cleanCollectionId(collectionId);
            this.server.deleteByQuery(queryStr);
            server.commit();
        } catch (SolrServerException e) {
            logger.error("Delete failed", e);
        } catch (IOException e) {
            logger.error("Delete failed", e);
        }
    }

    //This method is for solr search based on search field
    public static boolean isWildCardSearch(String value) {
        // Escaped wildcards are removed before checking again: "ab*" gives true, "ab\*" gives
        // false, and null gives false.
        if (value != null && (value.contains("*") || value.contains("?"))) {
            // ignore escaped wildcard characters
            value = value.replace("\\*", "").replace("\\?", "");
            return value.contains("*") || value.contains("?");
        }
        return false;
    }
}
