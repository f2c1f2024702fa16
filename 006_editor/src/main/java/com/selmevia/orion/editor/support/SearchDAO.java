/*
 * Declares the search-index contract the editor works through: saving records with their related
 * entities and media, saving and deleting media and documents, committing, searching with user
 * filters, facets and paging, and listing distinct field values. The nested INTERNAL enum names
 * reserved index fields and can test whether a key is one of them. The string constants give
 * shared field-name suffixes and query pieces to every implementer. Both the record-saving and
 * record-finding operations come as overload pairs, each differing by one extra parameter.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrSearchResponse;

import java.util.Collection;
import java.util.List;

public interface SearchDAO {

    /**
     * Each constant names a reserved index field, and toString renders it with an "ln" prefix, so
     * _ID becomes "ln_ID" and _RECORD_RESTRICTED_TO becomes "ln_RECORD_RESTRICTED_TO".
     */
    public enum INTERNAL {
        _ID, _COLLECTION, _TYPE, _ENTITY, _TEXT, _LAST_MODIFIED, _DIGEST, _RECORDID, _RELATED_ENTITY, _RELATED_RECORD,
        _STATUS, _COMMIT, _MEDIAID, _MEDIA_STATUS, _MEDIA_COMMIT, _RECORD_BATCHID, _MEDIA_BATCHID, _RECORD_CREATED_BY,
        _MEDIA_CREATED_BY, _RECORD_MODIFIED_BY, _MEDIA_MODIFIED_BY, _REFERENCE_MEDIAID, _FIND_REPLACE_ID,
        _RECORD_RESTRICTED_TO, _MEDIA_RESTRICTED_TO;

        public String toString() {
            return "ln" + this.name().toUpperCase();
        }

        /**
         * Accepts either the rendered form or the bare constant name, in any case: "ln_id" becomes
         * "_id", which uppercases to "_ID" and matches, and "_status" matches directly. "id"
         * becomes "ID", which matches no constant, so the result is false.
         */
        public static boolean isKey(String key) {
            // Only the two "ln" characters are cut, which keeps the leading underscore that every
            // constant name begins with.
            if (key.startsWith("ln_")) {
                key = key.substring(2);
            }
            try {
                INTERNAL.valueOf(key.toUpperCase());
            }
            catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Fields declared in an interface are implicitly public, static and final, so these suffixes
     * are constants shared by all implementers, with or without the modifiers written out.
     */
    public final String STRING_SUFFIX = "_s";
    public final String AUTO_SUFFIX = "_autocomplete";
    public final String SORT_SUFFIX = "_sort";
    public final String INT_SUFFIX = "_i";
    public final String LOC_SUFFIX = "_p";
    public final String FLOAT_SUFFIX = "_f";
    public final String LONG_SUFFIX = "_l";
    public final String DATE_SUFFIX = "_dt";
    /**
     * "*:*" is the Lucene and Solr query syntax that matches every document.
     */
    public static final String FIND_ALL = "*:*";
    public static final String LOWERCASE_SUFFIX = "_lc";
    public static final String VALUE_SUFFIX = "_vl";
    public static final String LIBRARY_SEARCH_PARAM_PREFIX = "q_library_";

    public void initialize();

    public void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType, String recordId,
                           Record record, List<String> relatedEntities, List<MediaVo> mediaToSave,
                           List<MediaVo> mediaToDelete, User editor);

    /**
     * Same as the overload above, plus the inscribeUpdate flag.
     */
    public void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType, String recordId,
                           Record record, List<String> relatedEntities, List<MediaVo> mediaToSave,
                           List<MediaVo> mediaToDelete, User editor, boolean inscribeUpdate);

    public void updateInscribeMedia(LunaCollectionId collectionId, Template template, Record record,
                                    MediaVo media, User editor, boolean liveSolrCommit);

    public void saveMedia(LunaCollectionId collectionId, String recordId, MediaVo media, User editor,
                          boolean liveSolrCommit) throws Exception;

    public void deleteRecord(String docId, boolean liveSolrCommit);

    public void deleteByIds(List<String> ids, boolean commitWithinMode);

    public void shutdown();

    public void commit();

    /**
     * start and rows select the result window as an offset and a page size, in the Solr manner.
     * The overload below adds sortField.
     */
    public SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                                          String searchText, String searchType, Collection<String> searchIndexFields,
                                          Collection<String> userFilters, Collection<String> searchFacets, int start, int rows);

    public SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                                          String searchText, String searchType, String sortField,
                                          Collection<String> searchIndexFields, Collection<String> userFilters,
                                          Collection<String> searchFacets, int start, int rows);

    public String getInternalFieldName(String fieldName, Template template, Template.entityType entityType);

    /**
     * Returns a SearchResponseDAO rather than a SolrSearchResponse, with maxRows passed along as
     * the row limit.
     */
    public SearchResponseDAO getUniqueValueList(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                                                String fieldName, String searchText, String searchType, int maxRows);

    public SearchResponseDAO getUniqueAuthorityList(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                                                    String fieldName, String searchText, String searchType, int maxRows);

    public Collection<String> getAllIndexedFieldNames();

    public void deleteByCollectionId(String collectionId);

}
