/*
 * Fills a Spring ModelAndView for the record editor page and for a media picker.
 * constructModelAndView adds the record's identity, title, JSON form, starred-label id and status.
 * For Record entities it then runs two index searches: first the media already linked to the
 * record, then other media excluding that linked set. It also adds the collection's media field
 * map and the supported upload formats. For saved records it renders an HTML list of versions.
 * constructIMIModelAndView repeats the picker search, excluding the ids in a given list of maps;
 * both methods read everything through the Editor passed in and keep no state between calls.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.springframework.web.servlet.ModelAndView;

public class RecordEditorHelper {
    private static final Logger log = Logger.getLogger(RecordEditorHelper.class);

    public RecordEditorHelper() {
    }

    /**
     * Populates the editor model for one record or entity, in this order: identity and form data,
     * status, then (for Record type only) linked and pickable media, then the version list for
     * saved records.
     */
    public void constructModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, Record record, int version,
                                      Template.entityType type, String requestPath, Editor inscribe, HttpServletRequest request) throws Exception {
        mv.addObject("id", record.getId());
        mv.addObject("lunaCollectionId", lunaCollectionId);

        mv.addObject("type", type.toString());
        mv.addObject("ename", inscribe.getSchema(lunaCollectionId).getTemplate().getPrimaryEntityName());

        // A version of -1 leaves the "version" key out of the model entirely, rather than adding
        // it with that value.
        if (version != -1) {
            mv.addObject("version", version);
        }

        mv.addObject(ControllerHelper.params.TITLE.toString(), record.getTitle());
        // String.replace swaps every occurrence, so a path like "/e/edit/x" becomes "/e/record/x"
        // before it is handed to the JSON form builder.
        String newpath = requestPath.replace("/edit/", "/record/");
        String form = record.toJSONForm(inscribe, newpath, false, user, request);
        mv.addObject(ControllerHelper.params.RECORD.toString(), form);
        // When the user has no starred system label, "starLabelId" is simply not added.
        Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);

        if (starredLabelDetails != null) {
            mv.addObject("starLabelId", starredLabelDetails.getId());
        }

        // Status falls back to "0" both when the root has no status element and when that
        // element's trimmed text is empty.
        String status = "0";

        if (record.getDocument().getRootElement().element("status") != null) {
            status = record.getDocument().getRootElement().element("status").getTextTrim();

            if ((status == null) || (status.length() == 0)) {
                status = "0";
            }
        }

        mv.addObject("status", status);

        // All media lookups below happen only for Record entities; other entity types get no media
        // keys in the model.
        if (Template.entityType.Record == type) {

            /**
             * To populate linked media list.
             */
            List<InscribeMedia> linkedMediaList = null;

            if (CollectionUtils.isNotEmpty(record.getMappedMedias())) {

                StringBuilder mediaQuery = new StringBuilder();

                // An unsaved record ("new") cannot be found by record id in the index, so the
                // query lists each mapped media's constructed id instead. Ids are escaped and
                // space-joined, giving "<_ID>:(id1 id2 )"; a saved record is matched by its record
                // id plus the media type.
                if (record.getId().equals("new")) {
                    mediaQuery.append(SearchDAO.INTERNAL._ID.toString()).append(":(");

                    for (String mediaId : record.getMappedMedias()) {
                        mediaQuery.append(SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(lunaCollectionId, null, mediaId))).append(" ");
                    }

                    mediaQuery.append(")");
                } else {
                    mediaQuery.append(SearchDAO.INTERNAL._RECORDID.toString()).append(":").append(record.getId()).append(" AND ");
                    mediaQuery.append(SearchDAO.INTERNAL._TYPE.toString()).append(":").append(Template.entityType.InscribeMedia.toString());
                }

                List<String> fields = new ArrayList<String>();

                fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
                fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());
                fields.add(MediaVo.INDEX_FIELD.IS_REFERENCED.toString());
                fields.add(SearchDAO.INTERNAL._REFERENCE_MEDIAID.toString());

                SearchResponseDAO linkedMediaSearchResult = inscribe.findRecords(lunaCollectionId, null, null, mediaQuery.toString(), fields, null, null, 0, -1, user);

                // linkedMediaList stays null when the search returns nothing, and that null is
                // still put into the model below.
                if (linkedMediaSearchResult != null && linkedMediaSearchResult.size() > 0) {
                    linkedMediaList = new ArrayList<InscribeMedia>();

                    int n = linkedMediaSearchResult.size();

                    for (int i = 0; i < n; i++) {
                        // Each hit is turned into an InscribeMedia through the editor, with the
                        // collection looked up again on every iteration.
                        linkedMediaList.add(inscribe.constructMedia(linkedMediaSearchResult.getResults(i), CollectionService.getCollectionById(lunaCollectionId), user));
                    }
                }

                mv.addObject("linkedMediaList", linkedMediaList);
            }

            // The base clause matches any document that has a media id; linked ids 7 and 9 extend
            // it to "...:[* TO *] AND -<_MEDIAID>:(7 9 )" so the picker omits media already
            // attached.
            StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
            query.append(":").append("[* TO *]");

            if (CollectionUtils.isNotEmpty(linkedMediaList)) {
                query.append(" AND -").append(SearchDAO.INTERNAL._MEDIAID.toString()).append(":(");

                for (Media media : linkedMediaList) {
                    query.append(media.getMediaId()).append(" ");
                }

                query.append(")");
            }

            List<String> fieldList = new ArrayList<String>();

            fieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
            fieldList.add(MediaVo.INDEX_FIELD.FILENAME.toString());
            fieldList.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
            fieldList.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
            fieldList.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
            fieldList.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
            fieldList.add(MediaVo.INDEX_FIELD.IS_REFERENCED.toString());
            fieldList.add(SearchDAO.INTERNAL._REFERENCE_MEDIAID.toString());
            fieldList.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

            InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, (query != null ? query.toString() : null),
                    null, fieldList, null, null, 0, 50, user);

            // "mediaList" is added only when non-empty, so the view sees the key absent rather
            // than an empty list.
            if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
                mv.addObject("mediaList", mediaSearchResult.getMediaList());
            }

            Map<String, String> collectionMediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
            // Collection field keys are prefixed, for example "creator" becomes "field_creator".
            // LinkedHashMap keeps them in collection order, with the filename entry appended last.
            Map<String, String> mediaFieldMap = new LinkedHashMap<String, String>(0);

            if (collectionMediaFields != null && !collectionMediaFields.isEmpty()) {
                for (Map.Entry<String, String> fieldEntry : collectionMediaFields.entrySet()) {
                    mediaFieldMap.put("field_" + fieldEntry.getKey(), fieldEntry.getValue());
                }
            }

            // Added after the loop, so this entry overwrites any collection field that produced
            // the same key.
            mediaFieldMap.put(MediaVo.INDEX_FIELD.FILENAME.toString(), "fileName");
            mv.addObject("mediaFieldList", mediaFieldMap);

            mv.addObject("allowedExtensions", inscribe.getMediaGenerator().getSupportedUploadFormats());
        }

        /* Add version data if any, so we can populate this in the page
         */
        if (!(record.getId().equals("new"))) {
            // Version links are built only for records that already exist; "new" records have no
            // history.
            String vlist = "";
            Collection<Element> versions = new ArrayList<Element>();

            // A failure to list versions is swallowed and yields an empty list, so the page shows
            // an empty <ul> instead of an error.
            try {
                versions = inscribe.listVersions(type, lunaCollectionId, record.getId(), user);
            } catch (Exception e) {
                // So, if we can't get version data, just return it as none
                versions = new ArrayList<Element>();
            }

            vlist = "<ul>\n";

            for (Element vers : versions) {
                String v = vers.elementText("version");
                String w = vers.elementText("lastModBy");
                String d = vers.elementText("lastModDate");
                String v_ = v;

                // "current" and "-1" link to the plain edit URL; any other version adds ",<v>", so
                // version 3 gives ".../edit/<coll>/<id>,3".
                if (v_.equals("current") || v_.equals("-1")) {
                    v_ = "";
                } else {
                    v_ = "," + v_;
                }

                // The visible version, date and user text is passed through escapeHtml before
                // being concatenated into the markup.
                vlist = vlist + "<li><a href=\"/editor/e/edit/" + lunaCollectionId + "/" + record.getId() + v_ + "\">"
                        + StringEscapeUtils.escapeHtml(v) + " - (modified " + StringEscapeUtils.escapeHtml(d) + " by "
                        + StringEscapeUtils.escapeHtml(w) + ") </a></li>\n";
            }

            vlist = vlist + "</ul>";
            mv.addObject(ControllerHelper.params.VERSIONS.toString(), vlist);
        }
    }

    /**
     * Same picker setup as in constructModelAndView, for a given media list. Every entry's
     * "mediaId" is excluded. If the list is empty, no exclusion clause is added.
     */
    public void constructIMIModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, List<Map<String, String>> mediaList, Editor inscribe,
                                         HttpServletRequest request) throws Exception {
        mv.addObject("lunaCollectionId", lunaCollectionId);

        // Same any-media-id clause as the record page, followed by an exclusion of each map's
        // "mediaId" value.
        StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
        query.append(":").append("[* TO *]");

        if (CollectionUtils.isNotEmpty(mediaList)) {
            query.append(" AND -").append(SearchDAO.INTERNAL._MEDIAID.toString()).append(":(");

            for (Map<String, String> m : mediaList) {
                query.append(m.get("mediaId")).append(" ");
            }

            query.append(")");
        }

        List<String> fieldList = new ArrayList<String>();

        // Unlike the record page's picker, this list also requests _ID and leaves out
        // IS_REFERENCED and _REFERENCE_MEDIAID.
        fieldList.add(SearchDAO.INTERNAL._ID.toString());
        fieldList.add(SearchDAO.INTERNAL._MEDIAID.toString());
        fieldList.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        fieldList.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        fieldList.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        fieldList.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        fieldList.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        fieldList.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

        InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, (query != null ? query.toString() : null),
                null, fieldList, null, null, 0, 50, user);

        if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList())) {
            // Stored under "imiMediaList", a separate key from the record page's "mediaList", and
            // only when non-empty.
            mv.addObject("imiMediaList", mediaSearchResult.getMediaList());
        }

        Map<String, String> collectionMediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
        Map<String, String> mediaFieldMap = new LinkedHashMap<String, String>(0);

        if (collectionMediaFields != null && !collectionMediaFields.isEmpty()) {
            for (Map.Entry<String, String> fieldEntry : collectionMediaFields.entrySet()) {
                mediaFieldMap.put("field_" + fieldEntry.getKey(), fieldEntry.getValue());
            }
        }

        mediaFieldMap.put(MediaVo.INDEX_FIELD.FILENAME.toString(), "fileName");
        mv.addObject("mediaFieldList", mediaFieldMap);
    }
}
