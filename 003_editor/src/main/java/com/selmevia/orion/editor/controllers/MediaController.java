package com.selmevia.orion.editor.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/media")
public class MediaController extends CollectionAwareMultiActionController {
    /**
     * Injected through setProjectEditor; get() asks it for a collection's project media list,
     * which becomes either an exclusion filter or an inclusion filter for the thumbnail search.
     */
    private ProjectEditor projectEditor;
    /**
     * Directory that receives each uploaded multipart file before the file manager stores it; set
     * through setMediaUploadDir and used by referenceMedia, supplementMedia and supplemental.
     */
    private String  mediaUploadDir ; 
    private static final Logger logger = Logger.getLogger(MediaController.class);
    
    /**
     * Builds the thumbnail page in three stages: it first applies an optional bulk action named by
     * actionReq (commit, revert, delete, or any other value, which is treated as an active-status
     * change), then runs one search chosen by priority (batch, query/filter/search preset, default
     * project listing, or label), and finally adds paging, copy/move flags and star flags to the
     * result list. The delete action returns null once deleteRequest succeeds, so no view is
     * rendered for it.
     */
    @RequestMapping(value = "/get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse resp) throws Exception {
        logger.info("Inside get media list");
        User user = controllerHelper.getUser(request);
        
        //Accept only valid collection id values
        String idString = controllerHelper.getCollectionIdString(request);
        // A collection id string that names no existing collection causes a redirect to the plain
        // list, so the rest of the method never runs with an unknown collection.
        if(idString != null) {
        Collection collection = inscribe.getCollectionById(new LunaCollectionId(idString));
        if(collection == null)
            return new ModelAndView("redirect:/e/media/get");
        }
        
        ModelAndView mv = new ModelAndView("thumbnailView");
        controllerHelper.populateModelForUserSettings(request, mv);
        controllerHelper.populateModelForPermissions(request, mv);

        // Stays false when the id is absent or not valid; false is later read as project context,
        // which turns on the project media exclusion filter in the search branch.
        boolean isValidLunaCollection = false;
        int pageOffset = ParameterManager.getPageOffset(request, 0);
        int pageSize = SessionManager.getPageSize(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId != null && lunaCollectionId.isValid()) {
            isValidLunaCollection = lunaCollectionId.isValidCollection();
        }
        mv.addObject("isValidCollection", isValidLunaCollection);
        if (lunaCollectionId != null)
            mv.addObject("lunaCollectionId", lunaCollectionId);
        // All of these parameters are optional; a null batchId, filterId or actionReq simply skips
        // the matching branch below.
        String batchId = request.getParameter("batchId");
        String filterId = request.getParameter("filterId");
        String[] selectedIds = request.getParameterValues("activeIds");
        String actionType = request.getParameter("actionReq");
        int labelId = 0;
        // Navigation parameters are cleared on every visit, so earlier paging or navigation state
        // in the session does not leak into this listing.
        SessionManager.clearUserNavigationParams(request);

        // A non-empty, non-numeric labelId makes Integer.parseInt throw out of the handler; an
        // absent or empty one keeps labelId at 0, which never selects the label branch.
        if (request.getParameter("labelId") != null && StringUtils.isNotEmpty(request.getParameter("labelId"))) {
            labelId = Integer.parseInt(request.getParameter("labelId"));
        }

        // Commit and revert leave the method to continue into the search below, so the page is
        // re-rendered with the updated items; only delete returns early.
        if (actionType != null) {
            if (actionType.equals("commit")) {
                if (selectedIds != null && selectedIds.length > 0) {
                    for (String id : selectedIds) {
                        // A selected id with a non-empty record part is handled as a Record
                        // entity; otherwise its media part is handled as a Media entity. The
                        // revert branch below uses the same split.
                        String recordId = InscribeMedia.getRecordId(id, true);
                        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                        if (StringUtils.isNotEmpty(recordId)) {
                            inscribe.commitRecord(collectionId, Template.entityType.Record, recordId, user);
                        } else {
                            String recordMediaId = InscribeMedia.getMediaId(id, true);
                            inscribe.commitRecord(collectionId, Template.entityType.Media, recordMediaId, user);
                        }
                    }
                }

            }
            else if (actionType.equals("revert")) {
                if (selectedIds != null && selectedIds.length > 0) {
                    for (String id : selectedIds) {
                        String recordId = InscribeMedia.getRecordId(id, true);
                        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
                        if (StringUtils.isNotEmpty(recordId)) {
                            inscribe.revertRecord(collectionId, Template.entityType.Record, recordId, user);
                        } else {
                            String recordMediaId = InscribeMedia.getMediaId(id, true);
                            inscribe.revertRecord(collectionId, Template.entityType.Media, recordMediaId, user);
                        }
                    }
                }

            }

            else if (actionType.equals("delete")) {
                // deleteRequest reports false when target or ids are missing or any attempted
                // delete returns false, and that is turned into an exception here.
                String deleteTarget = (String) request.getParameter("target");
                boolean isDeleted = deleteRequest(deleteTarget, selectedIds, user);
                if (!isDeleted)
                    throw new Exception("Media delete failed");
                return null;
            }
            else {
                // previous active ids arrive as "[a, b, c]"
                String oldIdString = request.getParameter("previousActiveIds");
                String[] oldActiveIds = null;

                if (oldIdString != null) {
                    // Worked example: "[a, b, c]" loses its trailing "]" and leading "[" to give
                    // "a, b, c"; StringUtils.split treats both the comma and the space as
                    // separator characters, so the result is ["a", "b", "c"].
                    oldIdString = StringUtils.removeStart(StringUtils.removeEnd(oldIdString, "]"), "[");
                    oldActiveIds = StringUtils.split(oldIdString, ", ");
                }

                // Ids in the new selection but not the old become active, ids in the old but not
                // the new become inactive; see changeMediaStatus.
                changeMediaStatus(selectedIds, oldActiveIds, lunaCollectionId, user);
            }

        }

        InscribeMediaSearchResult searchResult = null;
        // Display fields are keyed by collection id; handleSearch later adds each searched
        // collection's fields to the requested field list.
        Map<LunaCollectionId, List<String>> collectionDisplayFields = MediaThumbnailHelper.getDisplayFields(
                lunaCollectionId, request);

        // Sort fields come from the session for the current collection and are passed unchanged to
        // every search below.
        List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

        List<LunaCollectionId> collectionIdsToSearch = null;

        // With no collection in the request, every collection id in the session context is
        // searched; otherwise only the requested one.
        if (lunaCollectionId == null) {
            collectionIdsToSearch = SessionManager.getLunaCollectionIdsInContext(request);
        }
        else {
            collectionIdsToSearch = new ArrayList<LunaCollectionId>();
            collectionIdsToSearch.add(lunaCollectionId);
        }
        String query = "";
        // A batch id takes priority over query, filter and label. If the batch cannot be loaded,
        // searchResult stays null and the page shows no media.
        if (batchId != null) {
            SessionManager.clearUserNavigationParams(request);
            MediaBatch batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);

            if (batch != null) {
                SessionManager.setBatch(request, batch);
                // Matches items whose media batch or record batch is this batch; for batchId 42
                // the query is the _MEDIA_BATCHID field name followed by ":42 OR " and the
                // _RECORD_BATCHID field name followed by ":42".
                query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId + " OR "
                        + SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId;
                searchResult = handleSearch(query, null, null, user, collectionIdsToSearch, true, pageOffset,
                        pageSize, collectionDisplayFields, sortFields);
            }
        }
        else if ((actionType != null && actionType.equals("labelRemove") == false) || labelId <= 0) {
            String excludeMediaFilter = "";
            String searchQuery = (String) request.getParameter("q");
            //exclude Media only for project
            if(!isValidLunaCollection) {
                List<String> excludeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user,false);
                if(excludeMediaList != null && !excludeMediaList.isEmpty()) {
                    excludeMediaFilter = excludeMediaFilter + " -(" + SearchDAO.INTERNAL._ID.toString() + ":( ";
                    for(String excludeMediaId : excludeMediaList) {
                        excludeMediaFilter  =  excludeMediaFilter + SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1))) + " ";
                    }
                    excludeMediaFilter = excludeMediaFilter + ")) ";
                }
            }
            
            // A stored filter, when found, replaces the q parameter entirely and is remembered in
            // the session; an unknown filter id leaves q untouched.
            if (StringUtils.isNotEmpty(filterId)) {
                Filter filter = inscribe.getFilter(Integer.parseInt(filterId), user);
                if (filter != null) {
                    searchQuery = filter.getQuery();
                    SessionManager.setFilter(request, filter);
                }
            }

            // A search parameter forces the quick-search path even with an empty q; without it a
            // non-empty q runs a non-quick search.
            if (StringUtils.isNotEmpty(searchQuery) || request.getParameter("search") != null) {
                if (request.getParameter("search") != null) {
                    if (request.getParameter("search").equals("myuploads")) {
                        // "myuploads" lists this user's media with status 1, "myitems" lists
                        // everything this user created; any other search value keeps the q or
                        // filter query as it stands.
                        searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " AND "
                                + SearchDAO.INTERNAL._STATUS + ":" + "1";
                    } else if (request.getParameter("search").equals("myitems")) {
                        searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId();
                    }
                    // Appends a LIMIT clause listing every collection in context, comma-joined
                    // without spaces; for contexts c1 and c2 the query gains " LIMIT:c1,c2". The
                    // addComma flag puts a comma before every id except the first.
                    if(request.getParameter("allCollections") != null) {
                        searchQuery += " LIMIT:";
                        boolean addComma = false;
                        for(String collectionIdString : SessionManager.getCollectionIdsInContext(request)) {
                            if(addComma)
                                searchQuery += "," + collectionIdString;
                            else {
                                searchQuery += collectionIdString;
                                addComma = true;
                            }
                        }
                            
                    }
                    // Quick search (true) is used for the preset searches; the exclusion filter
                    // built above is passed in both calls and is empty outside project context.
                    searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch, true,
                            pageOffset, pageSize, collectionDisplayFields, sortFields);
                } else {
                    searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch, false,
                            pageOffset, pageSize, collectionDisplayFields, sortFields);
                }
                
                // When the query holds a restriction-option clause and facets came back, the view
                // receives that clause, a permitted-user clause prefix and the facet list.
                if(searchQuery != null && searchQuery.contains("q_library_restrictionOption" + "=") && 
                        searchResult != null && searchResult.getFacetList() != null) {
                    // The substring keeps exactly one character after
                    // "q_library_restrictionOption=": for "q_library_restrictionOption=2 AND x"
                    // the start index skips the name and the "=", the end is one further, so the
                    // clause becomes "q_library_restrictionOption=2".
                    mv.addObject("searchByRestrictionOptionClause", "q_library_restrictionOption" + "=" +
                            searchQuery.substring(searchQuery.indexOf("q_library_restrictionOption") +
                                    "q_library_restrictionOption".length() + 1,
                                    searchQuery.indexOf("q_library_restrictionOption") +
                                    "q_library_restrictionOption".length() + 2));
                    mv.addObject("searchByPermittedUserClause", "q_library_permittedUser" + "=");
                    mv.addObject("restrictionFacets", searchResult.getFacetList());
                }
                
            } else {
                // Default listing, used only when neither a filter id nor a query was given; a
                // filter id that matched no filter therefore leaves searchResult null.
                if(StringUtils.isEmpty(filterId)  && StringUtils.isEmpty(query)) {
                    String includeMediaFilter = "";
                    List<String> includeMediaList = null;
                    // The true flag asks for the list to include, in contrast to the false call
                    // above used for exclusion; the ids are built into a "(ln_ID:( ... )) " filter
                    // the same way, first character dropped.
                    includeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user,true);
                    
                    if(includeMediaList != null && !includeMediaList.isEmpty()) {
                        includeMediaFilter = includeMediaFilter + " (" + "ln_ID" + ":( ";
                        for(String excludeMediaId : includeMediaList) {
                            includeMediaFilter  =  includeMediaFilter + SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1))) + " ";
                        }
                        includeMediaFilter = includeMediaFilter + ")) ";
                    }
                    // For a project (collection id present but not a valid collection) the query
                    // keeps media created by, shared with, or public to the user, where public
                    // means an IS_PUBLIC value beginning with "1"; otherwise every document is
                    // matched with "*:*".
                    if (user != null && lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
                        query = "(" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR "
                                + Project.INDEX_FIELD.SHARED_USER + ":" + user.getId() + " OR "
                                + MediaVo.INDEX_FIELD.IS_PUBLIC + ":1* )";
                    }
                    else
                        query = "*:* ";

                    searchResult = handleSearch(query, includeMediaFilter,excludeMediaFilter, user, collectionIdsToSearch, true, pageOffset, pageSize,
                            collectionDisplayFields, sortFields);
                }
            }

        } else {
            // label selected
            Label labelDetails = inscribe.getLabel(labelId, user);
            // A missing label gives no result list; labelSelected is still added, possibly as
            // null, so the view can tell a label was requested.
            if (labelDetails != null) {
                searchResult = inscribe.getMediaList(labelDetails.getMediaIds(), pageOffset, pageSize, user);
            }
            mv.addObject("labelSelected", labelDetails);
        }

        // Adds collection-dependent settings for the thumbnail page regardless of whether any
        // media were found.
        MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);

        // The starred label id is exposed to the view even when the result list is empty, so star
        // actions on the page have a target.
        Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
        if (starredLabelDetails != null) {
            mv.addObject("starLabelId", starredLabelDetails.getId());

        }

        // Paging, copy/move flags and star flags are only set when at least one media came back.
        if (searchResult != null && CollectionUtils.isNotEmpty(searchResult.getMediaList())) {
            List<InscribeMedia> medialist = searchResult.getMediaList();
            mv.addObject("mediaList", medialist);

            // Paging totals and offsets come from the search result, not from pageOffset/pageSize
            // alone.
            MediaThumbnailHelper.setPaging(searchResult, mv, request);

            // Copy/move flags depend on a concrete collection id; in multi-collection context they
            // are not set.
            if (lunaCollectionId != null) {
                MediaThumbnailHelper.setFlagForCopyMove(searchResult, mv, inscribe);
            }

            List<String> labelSearchFields = new ArrayList<String>();
            labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());

            // Star flags are only touched when the starred label has ids; with an empty or missing
            // label every media keeps whatever starred value it came with.
            List<String> starredIds = null;
            if (starredLabelDetails != null) {
                starredIds = starredLabelDetails.getMediaIds();
                if (starredIds != null && !starredIds.isEmpty()) {
                    for (InscribeMedia media : medialist) {
                        if (!starredIds.contains(media.getId())) {
                            // A media is marked starred when its own id is in the label, or when
                            // it has a non-empty record id, a positive media id, and either the
                            // record-only id or the media-only id built by constructId is in the
                            // label. Any other media is explicitly marked unstarred.
                            if (!StringUtils.isNotEmpty(media.getRecordId()) || media.getMediaId() <= 0
                                    || (!starredIds.contains(InscribeMedia.constructId(media.getLunaCollectionId(),
                                            media.getRecordId(), null)) && !starredIds
                                            .contains(InscribeMedia.constructId(media.getLunaCollectionId(), null,
                                                    String.valueOf(media.getMediaId()))))) {
                                media.setStarred(false);
                            } else
                                media.setStarred(true);
                        }
                        else
                            media.setStarred(true);
                    }
                }
            }

            // For real collections, media whose own id is in the starred list are set to starred;
            // this loop never clears a flag.
            if (isValidLunaCollection) { // TODO: set star label
                for (InscribeMedia media : medialist) {

                    if (starredIds != null && starredIds.contains(media.getId())) {
                        media.setStarred(true);
                    }
                }

            }
        }

        // Upload formats supported by the media generator are passed to the view for its upload
        // control.
        mv.addObject("allowedExtensions", inscribe.getMediaGenerator().getSupportedUploadFormats());
        return mv;

    }

    /**
     * Writes a UTF-8 JSON array with one object per requested media id: the media's form JSON plus
     * batch id and name, supplemental list, media type, file name, extension and a
     * resolution-indexed imageInfo array. Ids may be numeric, used with the request's collection,
     * or composite, from which the media id and, without a request collection, the collection are
     * parsed. Any exception for one id is logged and that id is left out, so the array can be
     * shorter than the request; with no mediaId parameters nothing is written.
     */
    @RequestMapping("/getMediaDetails")
    public void getMediaDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Boolean.parseBoolean returns false for null or any text other than "true", so showDraft
        // and zoom default to false.
        boolean showDraft = Boolean.parseBoolean((String) req.getParameter("showDraft"));
        String[] mediaIdList = req.getParameterValues("mediaId");
        boolean forZoom = Boolean.parseBoolean((String) req.getParameter("zoom"));
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Collection collection = null;

        // The response is written only inside this block, so a request without mediaId gets an
        // empty body.
        if (mediaIdList != null && mediaIdList.length > 0) {
            JsonArray mediaList = new JsonArray();

            // When the request names a collection, that collection is used for every id, including
            // composite ids from other collections.
            if (lunaCollectionId != null) {
                collection = CollectionService.getCollectionById(lunaCollectionId);
            }
            MediaBatchService mediaBatchService = new MediaBatchService(); 
            for (String id : mediaIdList) {
                String mediaId = null;
                // Numeric ids are used directly as media ids; anything else is parsed as a
                // composite id.
                if (!StringUtils.isNumeric(id)) {
                    mediaId = InscribeMedia.getMediaId(id, true);
                    if (lunaCollectionId == null)
                        collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
                } else
                    mediaId = id;
                // Everything per id sits in this try, so a missing collection, media, batch or
                // image list for one id only drops that id.
                try {

                    // The first call uses !showDraft and the second showDraft, so the two results
                    // swap roles with the flag; by default (showDraft false) mediaDraft holds the
                    // getMediaXml(..., true) result.
                    MediaVo mediaDraft = inscribe.getMediaXml(collection.getId(), mediaId, !showDraft);
                    MediaVo mediaCommitted = inscribe.getMediaXml(collection.getId(), mediaId, showDraft);

                    if (mediaDraft != null || mediaCommitted != null) {

                        // If only the second version exists it stands in for the first; if neither
                        // exists the id produces no entry.
                        if (mediaDraft == null && mediaCommitted != null) {

                            mediaDraft = mediaCommitted;
                        }

                        JsonObject mediaJson = null;

                        // The second version is passed along so the form JSON can be built against
                        // it.
                        mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted);

                        // Image resolution entries are looked up with the request's collection id,
                        // which may be null for composite ids.
                        List<ImageResFile> imageResInfos = inscribe.getMediaInfoList(lunaCollectionId, mediaDraft);
                        // sort the ImageRes objects by image size; for equal
                        // sizes in different formats, prefer JPEG.
                        Comparator<ImageResFile> ImageResComparator = new Comparator<ImageResFile>() {
                            @Override
                            public int compare(ImageResFile imgRes1, ImageResFile imgRes2) {
                                // Orders entries by ascending resolution size; for equal sizes a
                                // JPEG entry sorts first. Example: (2, PNG), (1, JPEG), (2, JPEG)
                                // sorts to (1, JPEG), (2, JPEG), (2, PNG).
                                if (imgRes1.getResolutionSize() == imgRes2.getResolutionSize()) {
                                    if (StringUtils.equals(imgRes1.getFormat(), "JPEG")) {
                                        return -1;
                                    } else if (StringUtils.equals(imgRes2.getFormat(), "JPEG")) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                } else {
                                    return imgRes1.getResolutionSize() - imgRes2.getResolutionSize();
                                }
                            }
                        };
                        // Sorting before the fill below decides which entries are among the first
                        // maxResSize copied.
                        Collections.sort(imageResInfos, ImageResComparator);

                        // Slot count: for zoom it is the number of entries, otherwise 3; either
                        // way it is raised to at least 4. Example: zoom with 6 entries gives 6
                        // slots, zoom with 2 entries gives 4, non-zoom always gives 4.
                        int maxResSize = forZoom ? imageResInfos.size() : 3;
                        if (maxResSize < 4) {
                            maxResSize = 4;
                        }
                        // The array is indexed by resolution size, so a missing size leaves a null
                        // slot that is serialised as null in imageInfo.
                        ImageResFile[] sortedImgResInfos = new ImageResFile[maxResSize];
                        for (int i = 0; i < Math.min(imageResInfos.size(), maxResSize); i++) {
                            // Each entry lands at the index equal to its resolution size, not at
                            // position i; a size-2 entry always occupies slot 2 whatever its sort
                            // position.
                            sortedImgResInfos[imageResInfos.get(i).getResolutionSize()] = imageResInfos.get(i);
                        }

                        // Entries whose file name already parses as a URL are kept as they are;
                        // others are replaced with a size URL built from the media.
                        for (int j = 0; j < sortedImgResInfos.length; j++) {
                            if (sortedImgResInfos[j] != null) {
                                // new URL throws MalformedURLException for relative paths or names
                                // without a scheme; a URISyntaxException from toURI is not caught
                                // here and reaches the per-id handler, dropping the media.
                                try {
                                    URL u = new URL(sortedImgResInfos[j].getResFileName());
                                    u.toURI();
                                }
                                catch (MalformedURLException me) {

                                    // The size URL for this resolution is built by getUrlSize and
                                    // completed with collection values by fillSpsInUrl; a null
                                    // result empties the slot.
                                    String url = MediaVo.fillSpsInUrl(mediaDraft.getUrlSize(
                                            sortedImgResInfos[j].getResolutionSize(), true, false, false), collection);
                                    if (url != null) {
                                        sortedImgResInfos[j].setResFileName(url);
                                    }
                                    else {
                                        sortedImgResInfos[j] = null;
                                    }
                                }
                            }
                        }

                        // The batch id must parse as a long and the batch must load, otherwise the
                        // exception drops this media from the array.
                        String batchIdStr = mediaDraft.getBatchId();
                        MediaBatch mb = mediaBatchService.getMediaBatchById(Long.valueOf(batchIdStr), collection, true);
                        mediaJson.add("batchId", new JsonPrimitive(batchIdStr));
                        mediaJson.add("batchName", new JsonPrimitive(mb.getBatchName()));
                        // Gson turns the supplemental list into a JSON tree; each call creates its
                        // own Gson instance.
                        mediaJson.add("supplFileList", new Gson().toJsonTree(mediaDraft.getMediaSupplListJson()));

                        mediaJson.add("mediaType", new JsonPrimitive(mediaDraft.getMediaType()));

                        mediaJson.add("fileName", new JsonPrimitive(mediaDraft.getFileName()));
                        // Arrays.asList keeps the null slots, so imageInfo always has maxResSize
                        // elements.
                        mediaJson.add("imageInfo", new Gson().toJsonTree(Arrays.asList(sortedImgResInfos)));
                        // add file extension
                        String filename = mediaDraft.getFileName();
                        // The extension is everything after the last dot: "scan.v2.tif" gives
                        // "tif". A name without a dot yields lastIndexOf -1, so the whole name is
                        // used.
                        if (StringUtils.isNotEmpty(filename))
                            mediaJson.add("fileExt",
                                    new JsonPrimitive(filename.substring(filename.lastIndexOf(".") + 1)));

                        mediaList.add(mediaJson);
                    }
                } catch (Exception e) {
                    // Logged per id; the loop continues with the next id.
                    logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
                }

            }
            // Charset and content type are set before the writer is opened so the JSON is sent as
            // UTF-8 application/json.
            resp.setCharacterEncoding("UTF-8");
            resp.setContentType(MediaType.APPLICATION_JSON.toString());
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            outToCaller.write(mediaList.toString());
            outToCaller.flush();
            outToCaller.close();
        }
    }

    /**
     * Activates ids that are new in the selection and deactivates ids that dropped out of it,
     * leaving ids present in both unchanged. Example: old [a, b], new [b, c] gives disable [a] and
     * enable [c]. Status "1" is written for enabled ids and "0" for disabled ids, and the index is
     * committed at the end of every call.
     */
    private void changeMediaStatus(String[] newActiveIds, String[] oldActiveIds, LunaCollectionId lunaCollectionId,
            User user) throws Exception {
        List<String> idsToBeDisabled = null;
        List<String> idsToBeEnabled = null;

        // When both arrays are null or empty, neither list is created and no status update is
        // sent; only the index commit runs.
        if ((newActiveIds != null && newActiveIds.length > 0) || (oldActiveIds != null && oldActiveIds.length > 0)) {
            if (newActiveIds != null) {
                idsToBeEnabled = new ArrayList<String>(Arrays.asList(newActiveIds));
            } else {
                idsToBeEnabled = new ArrayList<String>(1);
            }

            if (oldActiveIds != null) {
                idsToBeDisabled = new ArrayList<String>(Arrays.asList(oldActiveIds));
            } else {
                idsToBeDisabled = new ArrayList<String>(1);
            }
            // The copy is taken before idsToBeDisabled is reduced, because the second removeAll
            // must subtract the full old selection; using the reduced list would re-enable ids
            // that were already active.
            List<String> copyOfOldIds = new ArrayList<String>(idsToBeDisabled);
            // Removes ids still selected, leaving only those no longer selected.
            idsToBeDisabled.removeAll(idsToBeEnabled);
            idsToBeEnabled.removeAll(copyOfOldIds);
        }

        else {
            if (oldActiveIds != null && oldActiveIds.length > 0) {
                idsToBeDisabled = Arrays.asList(oldActiveIds);
            } else if (newActiveIds != null && newActiveIds.length > 0) {
                idsToBeEnabled = Arrays.asList(newActiveIds);
            }
        }

        // A null list means there was nothing to change in that direction.
        if (idsToBeDisabled != null)
            inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeDisabled, "0");

        if (idsToBeEnabled != null)
            inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeEnabled, "1");
        // Committing the index makes the status changes visible to the searches that render the
        // page afterwards.
        inscribe.commitIndex();

    }

    /**
     * Renders the filter management view with every filter of the current user and the raw
     * collection id string from the request.
     */
    @RequestMapping(value = "/manageFilters")
    public ModelAndView manageFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView("manageFilterView");
        controllerHelper.populateModelForUserSettings(request, mv);
        User user = controllerHelper.getUser(request);

        List<Filter> filterList = inscribe.getAllFiltersForUser(user);
        mv.addObject("filterList", filterList);
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        return mv;
    }

    /**
     * Opens editing for the selected items. Media ids produce a list of string maps for the media
     * editor view; otherwise record ids switch the view to the record editor, one record per page.
     * Without a pageOffset parameter (default -1) the selection comes fresh from activeIds or
     * batchId; with one, the record ids stored in the session by an earlier call are reused. If
     * nothing to edit is found, the request is handed to get().
     */
    @RequestMapping(value = "/getMediaEdit")
    public ModelAndView getMediaEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView("mediaEditorView");
        controllerHelper.populateModelForUserSettings(request, mv);
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Collection collection = null;
        // A missing or invalid collection id falls back to the collection with unique id 0, and
        // its id replaces the request's id for the rest of the method.
        if (lunaCollectionId != null && lunaCollectionId.isValid())
            collection = CollectionService.getCollectionById(lunaCollectionId);
        else {
            collection = CollectionService.getCollectionByUniqueId(0);
            lunaCollectionId = collection.getId();
        }

        // The view always receives "xml" as the EXT parameter along with the resolved collection
        // id.
        mv.addObject(ControllerHelper.params.EXT.toString(), "xml");
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

        // -1 marks a first entry; any offset of 0 or more means paging through the session list.
        int pageOffset = ParameterManager.getPageOffset(request, -1);

        String actionTarget = request.getParameter("target");
        String batchId = request.getParameter("batchId");
        List<String> recordIdList = null;
        List<String> mediaIdList = null;
        String[] mediaIdArray = null;
        MediaBatch batch = null;
        // On paging only the session record ids are used; mediaIdList stays null, so the record
        // editor branch is taken.
        if (pageOffset >= 0) {
            recordIdList = SessionManager.getMediaIdsToEdit(request);

        } else {
            pageOffset = 0; // initialize.
            // Reset to 0 so the first record is shown after a fresh selection.
            mediaIdArray = request.getParameterValues("activeIds");

            // A batch id is only used when no ids were selected.
            if (mediaIdArray == null && StringUtils.isNotEmpty(batchId)) {
                batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);

                if (batch != null) {
                    String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;

                    List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
                    collectionIdsToSearch.add(lunaCollectionId);
                    List<String> idFields = new ArrayList<String>();
                    idFields.add(SearchDAO.INTERNAL._ID.toString());
                    // Only the _ID field is requested; each row's first _ID value is collected,
                    // skipping ids already seen.
                    SearchResponseDAO mediaSearchResult = inscribe.findRecords(lunaCollectionId, null, null, query,
                            idFields, null, null, user);
                    if (mediaSearchResult != null) {
                        int n = mediaSearchResult.size();
                        mediaIdList = new ArrayList<String>();
                        for (int i = 0; i < n; i++) {
                            // Each result row maps a field name to a collection of values; the
                            // cast assumes the _ID values come as a List.
                            Map<String, java.util.Collection<Object>> resultRow = mediaSearchResult.getResults(i);
                            String mediaId = (String) ((List<?>) resultRow.get(SearchDAO.INTERNAL._ID.toString()))
                                    .get(0);
                            if (!mediaIdList.contains(mediaId)) {
                                mediaIdList.add(mediaId);
                            }
                        }
                    }
                }
            }

            else if (mediaIdArray != null && mediaIdArray.length > 0) {
                mediaIdList = new ArrayList<String>();
                recordIdList = new ArrayList<String>();
                // Each selected id goes to exactly one of the two lists, so a mix of media and
                // records is possible; mediaIdList wins later because it is checked first.
                for (String eachid : mediaIdArray) {
                    LunaCollectionId collectionId = InscribeMedia.getCollectionId(eachid);

                    // An id whose collection part is valid goes to the media list when that
                    // collection is a project or when target is "media"; everything else is
                    // treated as a record.
                    if (collectionId.isValid()
                            && (!collectionId.isValidCollection() || (actionTarget != null && actionTarget
                                    .equalsIgnoreCase("media")))) {
                        mediaIdList.add(eachid);
                    } else {

                        // Record ids are stored in the form returned with the false flag and
                        // de-duplicated; ids without a record part are stored whole and later open
                        // a new record for that media.
                        String recordId = InscribeMedia.getRecordId(eachid, true);
                        if (StringUtils.isNotEmpty(recordId)) {
                            String recordIdString = InscribeMedia.getRecordId(eachid, false);
                            if (!recordIdList.contains(recordIdString)) {
                                recordIdList.add(recordIdString);
                            }
                        } else {
                            //get record
                            recordIdList.add(eachid);
                        }

                    }
                }

                // Stored only when there is something to page through; the paging call reads this
                // list back via getMediaIdsToEdit.
                if (recordIdList != null && !recordIdList.isEmpty())
                    SessionManager.setMediaIdsToEdit(request, recordIdList);
            }
        }

        // showCommitted defaults to false, so the first fetch asks for getMediaXml(..., false) and
        // the committed copy is fetched separately.
        boolean showCommitted = Boolean.parseBoolean((String) request.getParameter("showCommitted"));
        List<Map<String, String>> mediaList = null;
        if (mediaIdList != null && !mediaIdList.isEmpty()) {
            mediaList = new ArrayList<Map<String, String>>();
            MediaBatchService mediaBatchService = new MediaBatchService(); 
            MediaBatch mb = null;
            for (String mediaIdString : mediaIdList) {
                Map<String, String> mediaDetails = new HashMap<String, String>();
                LunaCollectionId collectionId = InscribeMedia.getCollectionId(mediaIdString);
                String mediaId = InscribeMedia.getMediaId(mediaIdString, true);
                try {
                    // Failures for one media are caught below, so a bad id only drops that entry.
                    MediaVo mediaRecord = inscribe.getMediaXml(collectionId, mediaId, showCommitted);
                    MediaVo mediaRecordCommitted = null;
                    boolean isDraft = true;
                    // With showCommitted the same object is reused as the committed copy; without
                    // it a second fetch is needed to compare and to check ownership.
                    if (showCommitted == false)
                        mediaRecordCommitted = inscribe.getMediaXml(collectionId, mediaId, true);
                    else
                        mediaRecordCommitted = mediaRecord;
                    // A media with only a committed version is shown from that version and flagged
                    // isDraft=false.
                    if (mediaRecord == null && mediaRecordCommitted != null) {
                        mediaRecord = mediaRecordCommitted;
                        isDraft = false;
                    }

                    // Only media with a committed version get an entry; a media that exists only
                    // as a draft is skipped entirely.
                    if (mediaRecordCommitted != null) {
                        // in the default collection only the owner or public edit
                        // permission allows editing the media
                        if (collection.isDefault() && !String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner())
                                && !mediaRecordCommitted.isPublicEdit()) {
                            //do not add to list.
                            continue;
                        }
                        
                        // Both size URLs are completed with values from the resolved collection,
                        // which may differ from a composite id's own collection.
                        mediaDetails.put("urlSize1", MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(1), collection));
                        mediaDetails.put("urlSize0", MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(0), collection));
                        mediaDetails.put("mediaType", mediaRecord.getMediaType());
                        mediaDetails.put("mediaId", mediaId);
                        mediaDetails.put("isDraft", Boolean.toString(isDraft));
                        mediaDetails.put("status", mediaRecord.getStatus());
                        mediaDetails.put("fileName", mediaRecord.getFileName());
                        
                        String filename = mediaRecord.getFileName();
                        if(StringUtils.isNotEmpty(filename))
                            mediaDetails.put("fileExt", filename.substring(filename.lastIndexOf(".")+1));
                        
                        mediaDetails.put("mediaFields",
                                mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted).toString());
                        // isOwner is only put when true; the view has to treat a missing key as
                        // not owner.
                        if (String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner()))
                            mediaDetails.put("isOwner", Boolean.toString(true));
                        mediaDetails.put("id", mediaIdString);
                        // Media type "1" sets image=true and "7" sets book=true; all other types
                        // get "false" for both.
                        mediaDetails.put("image", mediaRecord.getMediaType().equals(String.valueOf(1)) == true ? "true"
                                : "false");
                        mediaDetails.put("book", mediaRecord.getMediaType().equals(String.valueOf(7)) == true ? "true"
                                : "false");
                        mediaList.add(mediaDetails);
                        // Only the first media returned for the reference id is used for the
                        // reference URLs, and the lookup uses the resolved collection.
                        if(mediaRecord.getReferenceMediaId() != null){
                            List<String> idList = new ArrayList<String>();
                            idList.add(mediaRecord.getReferenceMediaId());
                            List<InscribeMedia> ims = inscribe.getMediaList(collection.getId(), idList, user);
                            if (ims != null) {
                                mediaDetails.put("referenceMediaUrlSize0", ims.get(0).getUrlSize0());
                                mediaDetails.put("referenceMediaUrlSize1", ims.get(0).getUrlSize1());
                            }
                        }

                        // Batch name comes from the batch loaded from batchId when one was
                        // requested; otherwise each media's own batch is looked up, and a
                        // non-numeric batch id throws into the per-media catch after the entry was
                        // already added.
                        if (StringUtils.isNotEmpty(batchId) && batch != null) {
                            mediaDetails.put("batchId", batchId);
                            mediaDetails.put("batchName", batch.getBatchName());
                        }
                        else {
                            String mediaBatchId = mediaRecord.getBatchId();
                                mb = mediaBatchService.getMediaBatchById(Long.valueOf(mediaBatchId), collection, true);
                                mediaDetails.put("batchId", mediaBatchId);
                                mediaDetails.put("batchName", mb.getBatchName());
                      
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
                }
            }
            // The list may be empty if every media was skipped; the view still receives it.
            mv.addObject("mediaList", mediaList);

            Label labelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
            if (labelDetails != null) {
                mv.addObject("starLabelId", labelDetails.getId());
            }

            // In the default collection the helper adds its extra model entries built from the
            // collected media list.
            if (collection.isDefault()) {
                RecordEditorHelper editorHelper = new RecordEditorHelper();
                editorHelper.constructIMIModelAndView(mv, user, lunaCollectionId, mediaList, inscribe, request);
            }
        }

        else if (recordIdList == null || recordIdList.isEmpty()) {
            // No media and no records to edit: the thumbnail page is rendered instead, with the
            // same request.
            return get(request, response);
        } else {

            // Record editing: one record per page, selected by pageOffset in the session list.
            mv.setViewName("recordEditorView");

            // Paging is only shown for more than one record; an offset past the end is clamped to
            // the last record, so with 3 records an offset of 5 shows record index 2.
            if (recordIdList.size() > 1) {
                if (pageOffset >= recordIdList.size()) {
                    pageOffset = recordIdList.size() - 1;
                }
                // Page size is 1, so each page is exactly one record.
                PagedResults pagedResults = new PagedResults(recordIdList.size(), 1);
                pagedResults.initialize(request, recordIdList.size(), pageOffset);
                mv.addObject("pagedResults", pagedResults);
            }

            try {

                // we need to check if we are in request mode or actual edit
                // mode:
                String id = recordIdList.get(pageOffset);
                // The collection id is parsed from the chosen id, so records from different
                // collections can be paged through.
                LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);

                String recordId = InscribeMedia.getRecordId(id, true);
                Record record = null;

                // Without a record part the id is a media id, and a new record is created and
                // linked to it; the media id must parse as a long.
                if (recordId == null) {
                    // Request mode. so we need to create a new record.
                    record = inscribe.getRecord(collectionId, Template.entityType.Record, "", "new", user, -1, true);
                    String mediaId = InscribeMedia.getMediaId(id, true);
                    // Links the media to the newly created record by numeric id.
                    record.addMedia(Long.parseLong(mediaId));
                }

                // a rec already exist
                else {
                    // The true flag fetches the draft; a found draft is marked as such, and only a
                    // missing one falls back to the committed record.
                    record = inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1, true);
                    if (record == null) {
                        // no draft, fall back to the committed record.
                        record = inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user, -1,
                                false);
                    } else {
                        // the draft record version was found
                        record.setDraft(true);
                    }
                }

                // The helper fills the record editor model and gets the record's own editor path
                // built from collection id and record id.
                RecordEditorHelper editorHelper = new RecordEditorHelper();
                editorHelper.constructModelAndView(mv, user, collectionId, record, -1, Template.entityType.Record,
                        "/editor/e/record/" + collectionId.toString() + "/" + record.getId(), inscribe, request);
            } catch (Exception e) {
                // Any failure here leaves the record editor view without record data rather than
                // failing the request.
                logger.error("Failed to populate media edits ", e);
            }

        }

        return mv;
    }

    /**
     * Returns a JSON view whose "object" holds per-field differences between committed and draft
     * versions, first for the record part of the id and then for its media part. Both sets go into
     * one JsonObject, so a media field with the same key as a record field replaces it.
     */
    @RequestMapping(value = "/getRecordMediaChangeInfo")
    public ModelAndView getRecordMediaChangeInfo(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        User user = controllerHelper.getUser(request);
        String id = request.getParameter("id");

        LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
        String recordId = InscribeMedia.getRecordId(id, true);
        // JsonView renders the model as JSON, so no template is involved.
        ModelAndView mv = new ModelAndView(new JsonView());
        JsonObject changesMade = new JsonObject();

        Record recordDraft = null;
        if (StringUtils.isNotEmpty(recordId)) {
            // The true flag fetches the draft record; the overload without a flag fetches the
            // committed one.
            recordDraft = inscribe.getRecord(lunaCollectionId, recordId, user, true);
            Record committedRecord = inscribe.getRecord(lunaCollectionId, recordId, user);
            // Without a committed record there is nothing to compare against, so no record
            // differences are reported.
            JsonObject fieldsComparison = committedRecord == null ? null : committedRecord.compareFieldsGson(
                    recordDraft, inscribe.getSchema(lunaCollectionId).getTemplate());
            if (fieldsComparison != null) {
                for (Map.Entry<String, JsonElement> eachFieldInfo : fieldsComparison.entrySet()) {
                    changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
                }
            }
        }

        // The media part is compared independently of the record part; an id with only one part
        // reports only that part.
        String mediaId = InscribeMedia.getMediaId(id, true);
        if (StringUtils.isNotEmpty(mediaId)) {
            MediaVo mediaDraft = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            MediaVo mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
            JsonObject mediaFields = null;
            // Differences are reported only when both media versions exist.
            if (mediaDraft != null && mediaRecordCommitted != null)
                mediaFields = mediaRecordCommitted.compareFields(mediaDraft);
            if (mediaFields != null) {
                for (Map.Entry<String, JsonElement> eachFieldInfo : mediaFields.entrySet()) {
                    changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
                }
            }
        }

        // An id with no parts or no differences yields an empty object.
        mv.addObject("object", changesMade);
        return mv;
    }

    /**
     * Commits or reverts both the record and the media part of the id in one request; any other
     * action, or none, does nothing, and no response body is written.
     */
    @RequestMapping(value = "/saveRecord")
    public void saveRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);

        String id = request.getParameter("id");

        LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
        String recordId = InscribeMedia.getRecordId(id, true);
        String mediaId = InscribeMedia.getMediaId(id, true);

        String action = request.getParameter("action");

        // Record and media calls run even if one part of the id is empty; the inscribe calls
        // receive whatever getRecordId and getMediaId returned.
        if (StringUtils.isNotEmpty(action)) {
            if (action.equals("commit")) {
                inscribe.commitRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
                inscribe.commitRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
            }

            else if (action.equals("revert")) {
                inscribe.revertRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
                inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);

            }
        }

    }

    /**
     * Deletes one media in the request's collection and commits the index; without a mediaId or
     * without the "delete:media:" permission for that collection the request does nothing and
     * reports nothing.
     */
    @RequestMapping(value = "/delete", method = { RequestMethod.POST })
    public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);
        String mediaId = request.getParameter("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        // Shiro resolves the subject bound to the current request thread.
        Subject subject = SecurityUtils.getSubject();
        if (StringUtils.isNotEmpty(mediaId)
                && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
            inscribe.deleteMedia(lunaCollectionId, mediaId, user);
            inscribe.commitIndex();
        }
    }

    /**
     * Works in two modes. With a non-empty status parameter it only updates that status for the
     * given mediaId (or with a null list when none is given), commits the index and returns
     * without a body. Otherwise it reads a JSON payload from "value", replaces all fields of the
     * media, sets public access, then commits, saves a draft or rolls back per actionReq, and
     * finally writes the current media JSON with an isDraft flag.
     */
    @RequestMapping(value = "/saveMediaDetails", method = { RequestMethod.POST })
    public void saveMediaDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        // The default collection (unique id 0) is used when no valid collection id is given.
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
        }

        String mediaId = null; 
        String action = null;
        // The status path returns before the JSON payload is read, so a request carrying both only
        // changes status.
        String status  = request.getParameter("status");
        if(StringUtils.isNotEmpty(status))
        {
            mediaId = (String)request.getParameter("mediaId");
            List<String> mediaIdList = null;
            if (StringUtils.isNotEmpty(mediaId)) {

                mediaIdList = new ArrayList<String>();
                mediaIdList.add(mediaId);
            }

            // The index is committed immediately so the status change is searchable.
            inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
            inscribe.commitIndex();
            return;
            
        }
        
        
        try {
            // Expected payload example:
            // {"mediaId":"12","fields":[{"field_name_value_pair":["Title","Sunset",x]}],"actionReq":"saveDraft","access":[x,true,false,false]}.
            String data = (String) request.getParameter("value");
            JsonParser jsonParser = new JsonParser();
            JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();
            mediaId  = gsonObj.get("mediaId").getAsString();
            if (StringUtils.isNotEmpty(mediaId)) {
                JsonArray gsonfieldArray  = gsonObj.getAsJsonArray("fields");
                
                // Edits start from the draft if one exists, otherwise from the committed version.
                MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
                if (mediaRecord == null)
                    mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                // All fields are cleared first, so any field left out of the payload is removed
                // from the media.
                mediaRecord.removeAllFields();
                int n = gsonfieldArray.size();
                for(int i=0;i<n;i++)
                {
                    // Only element 0 (name) and, for three-element pairs, element 1 (value) are
                    // read; entries with an empty name are skipped.
                    JsonArray gsonfieldNameValuePair = gsonfieldArray.get(i).getAsJsonObject().getAsJsonArray("field_name_value_pair");
                    String gsonfieldName = gsonfieldNameValuePair.get(0).getAsString();
                    if(StringUtils.isNotEmpty(gsonfieldName))
                    {
                        String gsonfieldValue="";
                        // A pair of any size other than 3 stores an empty value;
                        // ["Title","Sunset",x] stores "Sunset", ["Title","Sunset"] stores "".
                        if(gsonfieldNameValuePair.size()==3)
                            gsonfieldValue = gsonfieldNameValuePair.get(1).getAsString();
                        mediaRecord.addField(gsonfieldName, gsonfieldValue);
                    } 
                }
                
                // actionReq is read from the payload, not from the request parameters; a missing
                // member makes get() return null and the call throw into the catch below.
                action = gsonObj.get("actionReq").getAsString();
                boolean isPublic = false;
                boolean isPublicRead = false;
                boolean isPublicEdit = false;
                boolean isPublicDelete = false;

                // The presence of an access array makes the media public; indexes 1, 2 and 3 set
                // read, edit and delete, and index 0 is not read here.
                if (gsonObj.has("access") && gsonObj.get("access").isJsonArray()) {
                    JsonArray accessPermissionValue = (JsonArray)gsonObj.get("access");
                    isPublic = true;
                    if (accessPermissionValue.get(1).getAsBoolean()) {
                        isPublicRead = true;
                    }

                    if (accessPermissionValue.get(2).getAsBoolean()) {
                        isPublicEdit = true;
                    }

                    if (accessPermissionValue.get(3).getAsBoolean()) {
                        isPublicDelete = true;
                    }
                }

                // Without an access array public is set to false and the read, edit and delete
                // flags keep their previous values.
                mediaRecord.setPublic(isPublic);
                if (isPublic) {
                    mediaRecord.setPublicRead(isPublicRead);
                    mediaRecord.setPublicEdit(isPublicEdit);
                    mediaRecord.setPublicDelete(isPublicDelete);
                }

                // commit saves with true, saveDraft with false, rollback reverts the media entity;
                // any other action changes nothing even though the fields were edited in memory.
                if ("commit".equals(action)) {

                    inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", true);
                } else if ("saveDraft".equals(action)) {
                    inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", false);
                } else if ("rollback".equals(action)) {
                    // refresh with previous.
                    inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
                }
            }
        } catch (Exception e) {
            // A failed update is only logged; the response below is still attempted.
            logger.error("Media update failed ", e);
        }

        // The response describes the media as stored after the update, re-read from the
        // repository.
        try {
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF8");
            boolean isDraft = true;

            // The draft version is preferred; isDraft stays true while it exists.
            MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
            MediaVo mediaRecordCommitted = null;

            mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

            // Without a draft the committed version is returned with isDraft=false.
            if (mediaRecord == null && mediaRecordCommitted != null) {
                mediaRecord = mediaRecordCommitted;
                isDraft = false;
            }
            JsonObject mediaJson = mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted);
            mediaJson.add("isDraft", new JsonPrimitive(isDraft));
            outToCaller.write(mediaJson.toString());
            outToCaller.flush();
            outToCaller.close();

        } catch (IOException e) {
            logger.error("Error while sending the response", e);
        }
    }

    /**
     * Writes one json-lib object for a media: custom fields under a localised title key, basic
     * metadata from getMetaData(true), then the image analysis transcript, labels and landmarks.
     * json-lib's accumulate turns a repeated key into an array, so labels ["cat", "dog"] become
     * "label":["cat","dog"] while a single label stays a plain value.
     */
    @RequestMapping(value = "getMediaMetaData", method = RequestMethod.GET)
    public void getMediaMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mediaId = request.getParameter("mediaId");

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
        }

        // Draft first, committed as fallback, in the default collection when the request has no
        // valid collection id.
        MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);

        if (mediaXml == null)
            mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

        // Only the charset is set here; no content type is given for the JSON.
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        JSONObject mediaMetadata = new JSONObject();

        // The custom fields are nested under a message key looked up for the request's locale.
        JSONObject mediaFields = mediaXml.getFieldMapJson();
        if (mediaFields != null) {
            mediaMetadata.accumulate(WebMessageManager.getMessage(
                    MessageManager.MessageKeys.MEDIA_INFO_CUSTOM_FIELDS_TITLE, request), mediaFields);
        }
        // get basic metadata
        mediaMetadata.accumulateAll(mediaXml.getMetaData(true));

        // Image analysis results are optional; each part is added only when present.
        ImageAnalysis ia = mediaXml.getImageAnalysis();

        if (ia != null && ia.getTranscript() != null) {
            mediaMetadata.accumulate("transcript", ia.getTranscript());
        }

        // Each label accumulates under the same "label" key, keeping analysis order and
        // duplicates.
        if (ia != null && ia.getLabels() != null) {
            for (String label : ia.getLabels()) {
                mediaMetadata.accumulate("label", label);
            }
        }

        if (ia != null && ia.getLandmarks() != null) {
            // Landmarks are de-duplicated through a HashSet, so their output order is not the
            // analysis order.
            Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
            for (String landmark : landMarkSet) {
                mediaMetadata.accumulate("landmark", landmark);
            }
        }

        outToCaller.write(mediaMetadata.toString());
        outToCaller.flush();
        outToCaller.close();
    }

    /**
     * Writes supplemental metadata for one supplemental file of a media under a localised title
     * key. A lookup failure is logged and the null supplJson is still accumulated and written.
     */
    @RequestMapping(value = "getSupplMetaData", method = RequestMethod.GET)
    public void getSupplMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mediaId = request.getParameter("mediaId");
        String supplFileName = request.getParameter("supplFileName");
        JSONObject supplJson = null;
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
            lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();
        }

        try {
            MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);

            if (mediaXml == null)
                mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

            // The supplemental file is selected by its file name within the media.
            supplJson = mediaXml.getMediaSupplJson(supplFileName);
        } catch (Exception e) {
            logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
        }
        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        JSONObject mediaMetadata = new JSONObject();

        // The title key is looked up through WebMessageManager for the request's locale.
        mediaMetadata.accumulate(
                WebMessageManager.getMessage(MessageManager.MessageKeys.SUPPL_INFO_TITLE, request), supplJson);

        outToCaller.write(mediaMetadata.toString());
        outToCaller.flush();
        outToCaller.close();
    }

    /**
     * Adds media to a label through updateMediaLabel with add=true. The call runs when there are
     * ids and a label name, or whenever labelId is positive; processEntity passes -1 with the
     * STARRED name when the user has no starred label yet.
     */
    private void addMediaToLabel(String[] mediaIdsToLabel, int labelId, String label, Label.labelType type, User user)
            throws Exception {
        // With labelId > 0 the call runs even for a null or empty id array; the id array is passed
        // through Arrays.asList.
        if ((mediaIdsToLabel != null && mediaIdsToLabel.length > 0 && StringUtils.isNotEmpty(label)) || labelId > 0) {
            inscribe.updateMediaLabel(user, Arrays.asList(mediaIdsToLabel), labelId, label, type, true);
        }
    }

    /**
     * Removes media from an existing label (add=false); it needs ids and a positive label id, so
     * unstarring without a starred label does nothing.
     */
    private void removeMediaFromLabel(String[] mediaIds, int labelId, Label.labelType type, User user) throws Exception {
        if (mediaIds != null && mediaIds.length > 0 && labelId > 0) {
            inscribe.updateMediaLabel(user, Arrays.asList(mediaIds), labelId, null, type, false);
        }
    }

    /**
     * Writes a JSON array of matching media for pickers. The source is chosen by priority: a value
     * search (optionally on one field), then a label's media, then one of four system filters. No
     * match, an unknown filter, or any exception leaves the body empty.
     */
    @RequestMapping(value = "searchMedia", method = RequestMethod.GET)
    public void searchMedia(HttpServletRequest request, HttpServletResponse response) {
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        // pageOffset and pageSize only apply to the label path; the value and filter searches pass
        // their own limits.
        int pageOffset = ParameterManager.getPageOffset(request, 0);
        int pageSize = SessionManager.getPageSize(request);

        InscribeMediaSearchResult mediaSearchResult = null;

        try {
            String field = (String) request.getParameter("field");
            String value = (String) request.getParameter("value");

            // A non-empty value containing none of the query syntax characters is wrapped in
            // double quotes for a phrase match: sunset beach becomes "sunset beach". A value like
            // title:x contains ':' and is passed through as written.
            value = StringUtils.isNotEmpty(value)
                    && StringUtils.containsNone(value, new char[] { '+', '-', '&', '|', '!',
                            '(', ')', '{', '}', '[', ']', '^', '"', '~', '*', '?', ':', '\\' }) ? "\"" + value
                    + "\"" : value;

            if (StringUtils.isNotEmpty(value)) {
                // Field prefix example: field fileName and value sunset beach give
                // fileName:"sunset beach"; without a field the value is searched alone.
                String searchQuery = StringUtils.isEmpty(field) ? value : field + ":" + value;
                List<String> fields = new ArrayList<String>();
                fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

                // Only the media id, file name, smallest URL, media type and status fields are
                // returned.
                mediaSearchResult = inscribe.findMedia(lunaCollectionId, searchQuery, fields, null, null, user);
            } else if (request.getParameter("label") != null) {
                // A non-numeric label parameter throws NumberFormatException, caught below, so the
                // body stays empty.
                Label labelDetails = inscribe.getLabel(Integer.parseInt(request.getParameter("label")), user);
                if (labelDetails != null && labelDetails.getMediaIds() != null) {
                    List<String> mediaIds = new ArrayList<String>();
                    // Ids not starting with "-" are cut to begin at their first "-": "abc-12"
                    // becomes "-12"; ids already starting with "-" are kept. Duplicates after
                    // cutting are dropped.
                    for (String id : labelDetails.getMediaIds()) {
                        if (!id.startsWith("-"))
                            id = id.substring(id.indexOf("-"));
                        if (!mediaIds.contains(id))
                            mediaIds.add(id);
                    }
                    // The label's media are fetched page by page using the session page size.
                    mediaSearchResult = inscribe.getMediaList(mediaIds, pageOffset, pageSize, user);
                }
            } else if (request.getParameter("filter") != null) {
                String query = "";
                List<String> fields = new ArrayList<String>();
                fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                // The four filters build on a media-type query: ORPHAN_IMAGE adds "AND
                // mediaType:1", the UNREFERENCED variants add "AND NOT" IS_REFERENCED ":true", and
                // UNREFERENCED_ORPHAN_IMAGE adds both.
                if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_MEDIA.toString())) {
                    query = query + SearchDAO.INTERNAL._TYPE.toString() + ":"
                            + Template.entityType.Media.toString();
                } else if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_IMAGE.toString())) {
                    query = query + SearchDAO.INTERNAL._TYPE.toString() + ":"
                            + Template.entityType.Media.toString();
                    query = query + " AND " + "mediaType" + ":"
                            + 1;
                } else if (request.getParameter("filter").equals(
                        Project.systemLabels.UNREFERENCED_ORPHAN_IMAGE.toString())) {
                    query = query + SearchDAO.INTERNAL._TYPE.toString() + ":"
                            + Template.entityType.Media.toString();
                    query = query + " AND " + "mediaType" + ":"
                            + 1;
                    query = query + " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":true";
                } else if (request.getParameter("filter").equals(
                        Project.systemLabels.UNREFERENCED_ORPHAN_MEDIA.toString())) {
                    query = query + SearchDAO.INTERNAL._TYPE.toString() + ":"
                            + Template.entityType.Media.toString();
                    query = query + " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":true";
                }

                // An unrecognised filter leaves the query blank and no search runs; otherwise all
                // matches are fetched with start 0 and limit -1.
                if (StringUtils.isNotBlank(query))
                    mediaSearchResult = inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1, user);

            }

            // The writer uses the platform default charset.
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());

            if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList()))
                outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
            outToCaller.flush();
            outToCaller.close();

        } catch (Exception e) {
            // Errors are printed and not rethrown, so the client gets an empty 200 response.
            e.printStackTrace();
            System.err.println(e);
        }

    }

    /**
     * Runs the combined record/media search over the given collections. The returned fields are
     * the id, the collection and every display field configured for each collection, and facets
     * are requested on media id and the restricted-to field. Returns null when there is no
     * collection to search, which callers treat as no results.
     */
    private InscribeMediaSearchResult handleSearch(String searchQuery, String includeMediaFilter, String excludeMediaFilter,
            User user, List<LunaCollectionId> collectionIds, boolean isQuickSearch, int start, int maxResults,
            Map<LunaCollectionId, List<String>> displayFields, List<String> sortFields) throws Exception {
        // An empty list means there is nothing to search, so no search call is made.
        if (collectionIds != null && !collectionIds.isEmpty()) {
            List<String> fields = new ArrayList<String>();

            fields.add(SearchDAO.INTERNAL._ID.toString());
            fields.add(SearchDAO.INTERNAL._COLLECTION.toString());
            // Display fields are looked up per collection in the map; collections with none
            // configured contribute nothing.
            if (CollectionUtils.isNotEmpty(collectionIds)) {
                for (LunaCollectionId lunaCollectionId : collectionIds) {
                    if (CollectionUtils.isNotEmpty(displayFields.get(lunaCollectionId))) {
                        fields.addAll(displayFields.get(lunaCollectionId));
                    }
                }
            }
            // The facets feed the restriction facets that get() shows when the query holds a
            // restriction clause.
            List<String> mediaFacets = new ArrayList<String>(1);
            mediaFacets.add(SearchDAO.INTERNAL._MEDIAID.toString().toString());
            mediaFacets.add(SearchDAO.INTERNAL._MEDIA_RESTRICTED_TO.toString().toString());

            // Include and exclude filters, the quick-search flag and paging are passed through
            // unchanged.
            return inscribe.findRecordMedia(collectionIds, user, searchQuery, includeMediaFilter,
                    excludeMediaFilter, isQuickSearch, fields, displayFields, sortFields, mediaFacets, start, maxResults);
        }

        return null;
    }

    /**
     * Applies a label change to the selected ids and answers {"response":"saved"}. A labelId
     * parameter adds the ids to that label; otherwise actionReq "star" adds them to the user's
     * starred label and "xstar" removes them. Other actions change nothing but still answer
     * "saved"; exceptions are logged and rethrown.
     */
    @RequestMapping(value = "processEntity", method = RequestMethod.POST)
    public void processEntity(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] objectId = request.getParameterValues("activeIds");
        String labelId = (String) request.getParameter("labelId");
        String action = (String) request.getParameter("actionReq");
        try {
            User user = controllerHelper.getUser(request);
            // A non-numeric labelId throws NumberFormatException, which is logged and rethrown by
            // the catch below.
            if (StringUtils.isNotEmpty(labelId))
                addMediaToLabel(objectId, Integer.parseInt(labelId), null, Label.labelType.SYSTEM, user);
            else {
                if (action != null && (action.equals("star") || action.equals("xstar"))) {
                    Label label = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
                    // -1 marks a missing starred label; add then relies on the label name, remove
                    // does nothing.
                    int starredLabelId = label == null ? -1 : label.getId();

                    if (action.equals("star"))
                        addMediaToLabel(objectId, starredLabelId, Label.systemLabel.STARRED.toString(),
                                Label.labelType.SYSTEM, user);
                    else if (action.equals("xstar"))
                        removeMediaFromLabel(objectId, starredLabelId, Label.labelType.SYSTEM, user);
                }
            }

            // The response is written only after the label update succeeded.
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("response", "saved");

            outToCaller.write(json.toString());
            outToCaller.flush();
            outToCaller.close();

        } catch (Exception e) {
            // Rethrowing lets the framework turn the failure into an error response instead of
            // "saved".
            e.printStackTrace();
            logger.error(e.toString());
            throw (e);
        }

    }

    /**
     * Only actionReq "delete" with a non-empty id deletes a filter; anything else is ignored and
     * no body is written.
     */
    @RequestMapping(value = "updateFilter", method = RequestMethod.POST)
    public void updateFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filterId = (String) request.getParameter("id");
        String action = (String) request.getParameter("actionReq");
        MediaFilterService filterService = new MediaFilterService();

        if (action != null && StringUtils.isNotEmpty(filterId) && action.equals("delete"))
            filterService.deleteFilter(Integer.parseInt(filterId));

    }

    /**
     * Deletes each selected id according to deleteTarget and reports whether every attempted
     * delete succeeded. It returns false when target or ids are missing; ids whose permission
     * check fails are skipped without affecting the result, and exceptions are logged without
     * changing it. Example: three ids where the second delete returns false gives false, yet the
     * third delete still runs.
     */
    private boolean deleteRequest(String deleteTarget, String[] selectedIds, User user) {
        boolean isDeleted = false;
        Subject subject = SecurityUtils.getSubject();
        // isDeleted starts true and can only turn false, so it is the conjunction of every delete
        // result.
        if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
            isDeleted = true;

            for (String id : selectedIds) {
                String mediaId = InscribeMedia.getMediaId(id, true);
                String recordId = InscribeMedia.getRecordId(id, true);
                LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
                // "Media" deletes the media part, "Record" the record part, and "xMediaRec"
                // whatever parts are present; each target has its own permission check per
                // collection.
                if (deleteTarget.equals("Media") && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) { 
                    try {
                        // The delete call is the left operand, so it runs even after an earlier
                        // failure set isDeleted to false; with the operands swapped, && would skip
                        // every delete after the first failure.
                        isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;

                    }
                    catch (Exception e) {
                        logger.error("Error while deleting media- " + mediaId, e);
                    }
                } else if (deleteTarget.equals("Record") && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())) {
                    try {
                        isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
                    }
                    catch (Exception e) {
                        logger.error("Error while deleting record- " + recordId, e);
                    }
                }

                else if (deleteTarget.equals("xMediaRec") && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())
                        && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
                    try {

                        // With both parts present they are deleted together in one call; otherwise
                        // only the part that exists is deleted.
                        if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)) {
                            isDeleted = inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user) && isDeleted;

                        } else if (StringUtils.isNotEmpty(recordId)) {
                            isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
                        } else if (StringUtils.isNotEmpty(mediaId)) {
                            isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;
                        }
                    } catch (Exception e) {
                        logger.error("Error while deleting media- " + mediaId, e);
                    }

                }
                // The index is committed after each id so later ids operate on an up-to-date
                // index.
                inscribe.commitIndex();
            }
        }
        // A final commit also runs when nothing was attempted.
        inscribe.commitIndex();
        return isDeleted;
    }

    /**
     * Copies the selected media into the destination collection and answers with a localised
     * success or failure message in {"response": ...}. Selected ids are reduced to composite
     * media-only ids, each source media is read in its committed version, and a referenced
     * thumbnail media is copied before the media that points at it. Any single failure switches
     * the reply to the failure message; successful copies are kept.
     */
    @RequestMapping(value = "/copy")
    public void copy(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String copyToCollIdString = (String) request.getParameter("destCollId");
        String[] selectedIds = request.getParameterValues("activeIds");
        User user = controllerHelper.getUser(request);
        Subject subject = SecurityUtils.getSubject();
        // The create permission on the destination is checked before anything else; without it the
        // request fails with an exception.
        if (!subject.isPermitted("create:media:" + copyToCollIdString)) {
            throw new Exception("User cannot copy media");
        }
        if (copyToCollIdString != null && selectedIds != null) {

            LunaCollectionId copyToCollId = new LunaCollectionId(copyToCollIdString);
            List<String> mediaIds = new ArrayList<String>();
            // Ids without a media part are dropped, so selecting a record without media copies
            // nothing for it.
            for (String id : selectedIds) {
                String mediaId = InscribeMedia.getMediaId(id, true);
                if (StringUtils.isNotEmpty(mediaId) && !mediaIds.contains((mediaId))) {
                    mediaIds.add(InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId));
                }

            }
            // Collects ids that could not be copied; only its emptiness affects the reply.
            List<String> failedIds = new ArrayList<String>();
            for (String id : mediaIds) {
                try {
                    String mediaId = InscribeMedia.getMediaId(id, true);
                    MediaVo srcMedia = null;
                    LunaCollectionId lunaCollectionId = null;
                    if (StringUtils.isNotEmpty(mediaId)) {
                        lunaCollectionId = InscribeMedia.getCollectionId(id);
                        // The committed version is the copy source; a media with no committed
                        // version fails.
                        srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                    }
                    // copying books to a project is not supported
                    if (srcMedia == null || (!copyToCollId.isValidCollection() && srcMedia.isBook())) {
                        failedIds.add(id);
                    }

                    else {
                        // Books are not copied into projects; that and a missing source are
                        // counted as failures without an exception.
                        MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
                        // The facade lookup decides whether the media exists as stored media; if
                        // not, its original media id, when present, replaces both the media id and
                        // the source collection.
                        Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
                        if (media == null) {
                            // fall back to the original media
                            String originaSrcMediaId = srcMedia.getOriginalMediaId();
                            // Without an original id the copy continues with the source as first
                            // loaded.
                            if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                                mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                                lunaCollectionId = InscribeMedia.getCollectionId(originaSrcMediaId);
                                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                            }
                        }

                        // A referenced media is copied first so the copied media can be linked to
                        // the destination copy instead of the source one.
                        String refMediaId = srcMedia.getReferenceMediaId();
                        MediaVo destRefMediaVo = null;
                        // The reference media is read from the same source collection as the
                        // media, in its committed version.
                        if (StringUtils.isNotEmpty(refMediaId)) {
                            MediaVo srcRefMedia = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
                            destRefMediaVo = mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcRefMedia,
                                    null, user, inscribe);
                        }

                        // A null result counts as failure through the exception below, caught with
                        // the other errors.
                        MediaVo destMediaVo = mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcMedia,
                                destRefMediaVo, user, inscribe);
                        if (destMediaVo == null) {
                            throw new Exception("media move failed");
                        }
                    }
                } catch (Exception e) {
                    // Every exception for an id, including the one thrown above, is logged and
                    // recorded, and the loop goes on.
                    failedIds.add(id);
                    logger.error("Copy failed for media " + id, e);
                }
            }

            // The message key is looked up for the request locale; failure overrides success if
            // any id failed.
            String responseText = WebMessageManager.getMessage(
                    MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_SUCCEEDED, request);
            if (!failedIds.isEmpty()) {
                responseText = WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_FAILED,
                        request);
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("response", responseText);

            outToCaller.write(json.toString());
            outToCaller.flush();
            outToCaller.close();

        }
    }

    /**
     * Moves the selected media from the request's collection to the destination collection. It
     * requires different source and destination, delete permission on the source and create
     * permission on the destination, and refuses the whole move when the source stores
     * supplemental files in the cloud but the destination does not. Otherwise each media is moved
     * like in copy, with its referenced media moved first, and the reply carries a localised
     * message in {"response": ...}.
     */
    @RequestMapping(value = "/move")
    public void move(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String moveToCollIdString = request.getParameter("destCollId");
        String[] selectedIds = request.getParameterValues("activeIds");
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        // The destination id is built before the permission check; the check compares the source
        // id's string form with the raw parameter.
        LunaCollectionId moveToCollId = new LunaCollectionId(moveToCollIdString);

        Subject subject = SecurityUtils.getSubject();

        // Any failed condition makes the request throw instead of writing a reply.
        if (!lunaCollectionId.toString().equals(
                moveToCollIdString)
                && subject.isPermitted("delete:media:" + lunaCollectionId.toString())
                && subject.isPermitted("create:media:" + moveToCollIdString)) {
            String responseText = null;
            List<String> failedIds = new ArrayList<String>();
            
            Collection srcCol = inscribe.getCollectionById(lunaCollectionId);
            Collection destCol = inscribe.getCollectionById(moveToCollId);

            // Cloud support is checked for the supplemental element type only; a collection
            // without cloud properties counts as not cloud enabled.
            CloudStorageProperty srcStorageProp = srcCol.getCloudStorageProperty();
            CloudStorageProperty destStorageProp = destCol.getCloudStorageProperty();
            boolean isSrcCloudEnabled = srcStorageProp != null && srcStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            boolean isDstCloudEnabled = destStorageProp != null && destStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            
            // Source cloud-enabled and destination not: nothing is moved and only the "cloud not
            // enabled" message is returned. Every other combination proceeds.
            if(isSrcCloudEnabled && !isDstCloudEnabled){
                responseText = WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_CLOUD_NOT_ENABLED, request);
            }
            
            else {
                // Without a destination id or selected ids nothing is moved.
                if (moveToCollIdString != null && selectedIds != null) {

                    List<String> mediaIds = new ArrayList<String>();
                    for (String id : selectedIds) {
                        String mediaId = InscribeMedia.getMediaId(id, true);
                        if (StringUtils.isNotEmpty(mediaId) && !mediaIds.contains((mediaId))) {
                            mediaIds.add(InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId));
                        }

                    }

                    // Every media id is processed even after failures; each failure is recorded
                    // for the reply.
                    for (String id : mediaIds) {
                        try {
                            String mediaId = InscribeMedia.getMediaId(id, true);
                            MediaVo srcMedia = null;
                            if (StringUtils.isNotEmpty(mediaId)) {
                                // Media are read from the request's collection, so composite ids
                                // from other collections are still looked up there.
                                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
                            }
                            // moving books to a project is not supported
                            if (srcMedia == null || (!moveToCollId.isValidCollection() && srcMedia.isBook())) {
                                failedIds.add(id);
                            }

                            else {
                                MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
                                // srcCollId starts as the request collection and only changes when
                                // the original media fallback below applies.
                                LunaCollectionId srcCollId = lunaCollectionId;
                                Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));
                                // A media the facade cannot find is replaced by its original
                                // media, in the original's collection, when one is recorded.
                                if (media == null) {
                                    // fall back to the original media
                                    String originaSrcMediaId = srcMedia.getOriginalMediaId();
                                    if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                                        mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                                        srcCollId = InscribeMedia.getCollectionId(originaSrcMediaId);
                                        srcMedia = inscribe.getMediaXml(srcCollId, mediaId, true);
                                    }
                                }

                                // Moving the referenced media first lets the moved media point at
                                // its new location.
                                String refMediaId = srcMedia.getReferenceMediaId();
                                MediaVo destRefMediaVo = null;
                                if (StringUtils.isNotEmpty(refMediaId)) {
                                    MediaVo srcRefMedia = inscribe.getMediaXml(srcCollId, refMediaId, true);
                                    destRefMediaVo = mediaServiceFacade.moveMedia(moveToCollId, srcCollId,
                                            srcRefMedia, null, user, inscribe);
                                }

                                // A null result is turned into an exception so it is counted as a
                                // failure.
                                MediaVo destMediaVo = mediaServiceFacade.moveMedia(moveToCollId, srcCollId,
                                        srcMedia, destRefMediaVo, user, inscribe);
                                if (destMediaVo == null) {
                                    throw new Exception("media move failed");
                                }
                            }
                        } catch (Exception e) {
                            failedIds.add(id);
                            logger.error("move failed for media " + id, e);
                        }

                        // The success message is set after each processed id; the failure check
                        // after the loop replaces it if any id failed.
                        responseText = WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_SUCCEEDED,
                                request);
                    }
                }

            }
            // Any failed id, including one from the early book/missing check, selects the failure
            // message.
            if (!failedIds.isEmpty()) {
                responseText = WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_FAILED,
                        request);
            }
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("response", responseText);

            outToCaller.write(json.toString());
            outToCaller.flush();
            outToCaller.close();

        }

        else
            throw new Exception("User cannot copy media");

    }

    /**
     * Prepares the group editor for the selected media. Ids are reduced to unique media ids,
     * searched in the request's collection (for projects limited to the user's own or fully public
     * media), and split into the user's media, media shared for editing, and media the user cannot
     * edit, with drafts counted for the first two. The union of configured media fields and field
     * names found in the results is sent as a JSON field list for the editor.
     */
    @RequestMapping(value = "/groupEdit")
    public ModelAndView groupEdit(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mv = new ModelAndView("groupMediaEditorView");
        controllerHelper.populateModelForUserSettings(request, mv);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);
        String[] mediaIds = request.getParameterValues("activeIds");
        List<String> mediaIdList = new ArrayList<String>();
        // Ids with a media part contribute that part once; ids without one are added whole,
        // without de-duplication.
        for (String eachid : mediaIds) {

            String mediaId = InscribeMedia.getMediaId(eachid, true);
            if (StringUtils.isNotEmpty(mediaId)) {
                if (!mediaIdList.contains(mediaId)) {
                    mediaIdList.add(mediaId);
                }
            } else {
                mediaIdList.add(eachid);
            }
        }

        // The query is only built when there are ids; it has the form "<_ID field>:(id1 id2 )"
        // with each id built from collection id and media id and escaped.
        StringBuffer query = null;
        if (mediaIdList != null && !mediaIdList.isEmpty()) {
            query = new StringBuffer(SearchDAO.INTERNAL._ID.toString() + ":(");
            for (String id : mediaIdList) {
                query.append(SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(
                        lunaCollectionId, null, id)));
                query.append(" ");
            }
            query.append(")");
            // In a project only media created by the user or with an IS_PUBLIC value starting
            // "111" are returned.
            if (lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
                query.append(" AND (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR ");
                query.append(MediaVo.INDEX_FIELD.IS_PUBLIC + ":111*)");
            }

        }

        List<String> mediaFieldList = new ArrayList<String>();

        // Configured media fields come first in the field list; fields found only in the results
        // are appended after them.
        List<String> defaultMediaList = inscribe.getRepository().getMediaFields(lunaCollectionId);

        if (defaultMediaList != null)
            mediaFieldList.addAll(defaultMediaList);

        // The three lists are disjoint: each result goes to exactly one of them.
        List<InscribeMedia> myMedia = new ArrayList<InscribeMedia>();
        List<InscribeMedia> sharedMedia = new ArrayList<InscribeMedia>();
        List<InscribeMedia> unEditableMedia = new ArrayList<InscribeMedia>();
        List<String> editMediaIds = null;
        int totalDraft = 0;
        try {

            // Results are limited to as many rows as there are requested ids.
            SearchResponseDAO searchResults = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null,
                    query.toString(), null, null, null, 0, mediaIdList.size(), user);

            if (searchResults != null && searchResults.size() > 0) {
                editMediaIds = new ArrayList<String>();

                int n = searchResults.size();
                for (int i = 0; i < n; i++) {

                    boolean commit = true;
                    for (String key : searchResults.getResults(i).keySet()) {
                        // Result keys starting with "field_" (any case) and not ending with
                        // "_autocomplete" are indexed media fields; their display names are
                        // appended once.
                        if (key.toLowerCase().startsWith("field_")
                                && !key.toLowerCase().endsWith("_autocomplete")) {
                            if (!mediaFieldList.contains(key)) {
                                // Display name example: "field_photo_credit_s" loses the
                                // 6-character prefix and the last 2 characters to give
                                // "photo_credit", underscores become spaces and WordUtils
                                // capitalises each word, giving "Photo Credit".
                                String display = WordUtils.capitalize(StringUtils.replace(
                                        key.substring(6, key.length() - 2), "_", " "));
                                if (!mediaFieldList.contains(display))
                                    mediaFieldList.add(display);
                            }
                        }
                    }

                    // The first _COMMIT value of the row decides whether the media counts as a
                    // draft: a value other than "true" means draft.
                    commit = Boolean.parseBoolean((String) ((List<?>) searchResults.getResults(i).get(
                            SearchDAO.INTERNAL._COMMIT.toString())).get(0));

                    InscribeMedia thisMedia = inscribe.constructMedia(searchResults.getResults(i), collection, user);
                    editMediaIds.add(String.valueOf(thisMedia.getMediaId()));
                    // Media created by the current user go to myMedia, compared as the string form
                    // of the user id.
                    if (String.valueOf(user.getId()).equals(
                            (String) ((List<?>) searchResults.getResults(i).get(
                                    SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString())).get(0))) {
                        myMedia.add(thisMedia);

                        if (!commit)
                            totalDraft++;
                    } else {
                        String publicAccess = (String) ((List<?>) searchResults.getResults(i).get(
                                MediaVo.INDEX_FIELD.IS_PUBLIC.toString())).get(0);

                        // For other users' media the third character of the stored IS_PUBLIC value
                        // decides: '1' puts it in sharedMedia (and counts drafts), anything else
                        // in unEditableMedia.
                        if (publicAccess.charAt(2) == '1') {
                            sharedMedia.add(thisMedia);
                            if (!commit)
                                totalDraft++;
                        } else
                            unEditableMedia.add(thisMedia);

                    }
                }
            }
            // Each field becomes {"field_name_value_pair":[name]}, giving a payload like
            // {"fields":[{"field_name_value_pair":["Title"]}, ...]}.
            JSONArray fieldNameValueObject = null;
            JSONArray fieldList = new JSONArray();
            if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
                for (String eachField : mediaFieldList) {
                    fieldNameValueObject = new JSONArray();
                    fieldNameValueObject.add(eachField);
                    fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
                }
            }

            // The model receives the field JSON, the number and ids of found media, the non-empty
            // groups, and the draft count only when it is positive.
            JSONObject mediaJson = new JSONObject();
            mediaJson.accumulate("fields", fieldList);
            mv.addObject("mediaFields", mediaJson.toString());
            mv.addObject("total", editMediaIds.size());
            mv.addObject("activeIds", editMediaIds);
            if (!myMedia.isEmpty())
                mv.addObject("myMedia", myMedia);
            if (!sharedMedia.isEmpty())
                mv.addObject("sharedMedia", sharedMedia);
            if (!unEditableMedia.isEmpty())
                mv.addObject("unEditableMedia", unEditableMedia);
            if (totalDraft > 0)
                mv.addObject("totalDraft", String.valueOf(totalDraft));

        } catch (Exception e) {
            logger.error("Failed to retreive the medias ", e);
        }

        return mv;

    }

    /**
     * Applies one group edit to many media from a JSON "value" payload. If the payload changes no
     * fields and no access, only the record_status is applied: super admins update every listed
     * id, others only the ids they created. Otherwise each listed media the user owns or may
     * publicly edit gets renamed, set and removed fields, optional access flags and, for owners,
     * the status, and is saved with commit when actionReq is "commit".
     */
    @RequestMapping(value = "/groupSave", method = RequestMethod.POST)
    public void groupSave(HttpServletRequest request, HttpServletResponse response) throws Exception {

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Subject subject = SecurityUtils.getSubject();

        String data = (String) request.getParameter("value");
        JsonParser jsonParser = new JsonParser();
        JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();

        // activeIds arrives as one string such as "[12, 15]"; it is split further below.
        String mediaIds = gsonObj.get("activeIds").getAsString();
        
        boolean commit = false;
        String action = gsonObj.get("actionReq").getAsString();
        // An empty status becomes null, which means no status change on either path.
        String status  = gsonObj.get("record_status").getAsString();
        if(StringUtils.isEmpty(status))
            status = null;
        
        if ("commit".equals(action)) {
            commit = true;
        }

        if (StringUtils.isNotEmpty(mediaIds)) {
            // The first and last characters are dropped and the rest split on ",": "[12, 15]"
            // gives ["12", " 15"]; the ids are trimmed where they are used.
            String[] recordIdArray = mediaIds.substring(1, mediaIds.length() - 1).split(",");

            // LinkedHashMap keeps the payload order of fields; a repeated field name keeps its
            // first position but takes the last value.
            Map<String, String> fieldMap = new LinkedHashMap<String, String>();
            List<String> removeFieldList = new ArrayList<String>();

            JsonArray fieldJsonArray = (JsonArray) gsonObj.get("fields");
            JsonArray deletedFields = (JsonArray) gsonObj.get("deletedFields");
            JsonArray accessPermission = (JsonArray) gsonObj.get("accessCombine");
            if (fieldJsonArray != null) {
                int n = fieldJsonArray.size();

                for (int i = 0; i < n; i++) {

                    // Each field entry's value is an array [newName, value, changed, oldName];
                    // only element 2 decides whether it is applied.
                    Iterator<Map.Entry<String, JsonElement>> fieldUpdateJsonIt = ((JsonObject) fieldJsonArray.get(i))
                            .entrySet().iterator();

                    while (fieldUpdateJsonIt.hasNext()) {
                        Map.Entry<String, JsonElement> fieldEntry = fieldUpdateJsonIt.next();
                        JsonArray fieldUpdateJson = fieldEntry.getValue().getAsJsonArray();
                        if (fieldUpdateJson != null && fieldUpdateJson.size() > 0) {
                            // Entries with changed=false are ignored, so untouched fields in the
                            // editor are not written.
                            if (fieldUpdateJson.get(2).getAsBoolean()) {
                                fieldMap.put(fieldUpdateJson.get(0).getAsString(), fieldUpdateJson.get(1).getAsString());
                                // A differing old name is a rename: the old name goes to the
                                // removal list and the new name gets the value.
                                if (!fieldUpdateJson.get(0).getAsString().equals(fieldUpdateJson.get(3).getAsString())) {
                                    removeFieldList.add(fieldUpdateJson.get(3).getAsString());
                                }
                            }
                        }
                    }

                }
            }

            // Explicitly deleted field names join the removal list.
            if (deletedFields != null && deletedFields.size() > 0) {
                int n = deletedFields.size();
                for (int i = 0; i < n; i++) {
                    removeFieldList.add(deletedFields.get(i).getAsString());
                }
            }

            boolean updateAccess = false;
            boolean isPublic = false;
            boolean isPublicRead = false;
            boolean isPublicEdit = false;
            boolean isPublicDelete = false;

            // accessCombine is [access, update]; access is changed only when update is true. An
            // array in element 0 means public with read, edit and delete flags at indexes 1 to 3;
            // anything else means not public.
            if (accessPermission.get(1).getAsBoolean()) {
                updateAccess = true;
                if (accessPermission.get(0).isJsonArray()) {
                    isPublic = true;
                    JsonArray accessPermissionValue = accessPermission.get(0).getAsJsonArray();
                    if (accessPermissionValue.get(1).getAsBoolean()) {
                        isPublicRead = true;
                    }

                    if (accessPermissionValue.get(2).getAsBoolean()) {
                        isPublicEdit = true;
                    }

                    if (accessPermissionValue.get(3).getAsBoolean()) {
                        isPublicDelete = true;
                    }
                }
            }

            // With no field changes and no access update the request is a status-only update; with
            // a null status it does nothing.
            if (fieldMap.isEmpty() && removeFieldList.isEmpty() && !updateAccess) { // it is record status update
                if (status != null) {
                    List<String> mediaIdList = new ArrayList<String>();
                    List<String> fields = new ArrayList<String>();
                    fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                    // Non-super-admins are limited to media they created: the listed ids are
                    // searched with that creator condition and only the returned ids are updated.
                    if (!subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
                        StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
                        query.append(":(");
                        for (String id : recordIdArray) {
                            query.append(escapeQueryTerm(id.trim())).append(" ");
                        }
                        query.append(")");
                        query.append(" AND ").append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":")
                                .append(user.getId());

                        SearchResponseDAO sr = inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null,
                                query.toString(), fields, null, null, 0, recordIdArray.length, user);

                        if (sr != null && sr.size() > 0) {
                            for (int i = 0; i < sr.size(); i++) {
                                String id = (String) sr.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString()).iterator()
                                        .next();
                                mediaIdList.add(id);
                            }
                        }
                    } else {
                        // Super admins update every listed id as given, untrimmed.
                        for (String id : recordIdArray) {
                            mediaIdList.add(id);
                        }
                    }
                    inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
                    inscribe.commitIndex();
                }
            } else {
                // Field and access edits require configured media fields for the collection; with
                // none, no media is saved.
                List<String> mediaFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
                if (mediaFields != null && !mediaFields.isEmpty()) {
                    for (String id : recordIdArray) {
                        MediaVo media = inscribe.getMediaXml(lunaCollectionId, id.trim(), false);
                        if(media == null)
                            media = inscribe.getMediaXml(lunaCollectionId, id.trim(), true);
                        // Only the owner or a media with public edit is changed; others are
                        // skipped without error.
                        if (media != null && (String.valueOf(user.getId()).equals(media.getOwner()) || media.isPublicEdit())) {
                            if (!fieldMap.isEmpty() || !removeFieldList.isEmpty()) {
                                // A media without fields first gets its analysis transcript,
                                // labels and de-duplicated landmarks as fields, so a group edit
                                // does not leave it with only the edited fields.
                                if (!media.hasFields()) {
                                    // hack to load transcription and labels as
                                    // initial values
                                    ImageAnalysis ia = media.getImageAnalysis();
                                    if (ia != null && ia.getTranscript() != null) {
                                        media.addField("transcript", ia.getTranscript());
                                    }

                                    if (ia != null && ia.getLabels() != null) {
                                        for (String label : ia.getLabels()) {
                                            media.addField("label", label);
                                        }
                                    }

                                    if (ia != null && ia.getLandmarks() != null) {
                                        Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
                                        for (String landmark : landMarkSet) {
                                            media.addField("landmark", landmark);
                                        }
                                    }
                                }
                                // Removals run before additions, so a field that is both removed
                                // (e.g. an old name equal to another entry's new name) and set
                                // ends up set.
                                for (String removeField : removeFieldList) {
                                    media.removeField(removeField);
                                }
                                for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                                    media.addField(fieldEntry.getKey(), fieldEntry.getValue());

                                }
                            }
                            // The read, edit and delete flags are only changed when the media is
                            // made public; making it non-public leaves them as they were.
                            if (updateAccess) {
                                media.setPublic(isPublic);
                                if (isPublic) {

                                    media.setPublicRead(isPublicRead);
                                    media.setPublicEdit(isPublicEdit);
                                    media.setPublicDelete(isPublicDelete);

                                }
                            }
                            
                            // Status is applied only by the owner, even when public edit allowed
                            // the other changes.
                            if (String.valueOf(user.getId()).equals(media.getOwner()) && status != null)
                                    media.setStatus(status);
                            
                            // Saved as committed only for actionReq "commit"; every other action
                            // saves without commit.
                            inscribe.saveMedia(lunaCollectionId, media, user, "group edited", commit);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a custom thumbnail (reference media) for the media given by id. Uploaded files are
     * imported as new media into that media's batch, or the collection's default batch when its
     * batch id is below 1; without uploads an existing refMediaId is used. The first reference
     * media is marked referenced and saved committed, the target media's committed version is
     * pointed at it and saved, and the target is returned as a JSON array from a media search.
     * With neither files nor refMediaId nothing is saved and the body stays empty.
     */
    @RequestMapping(value = "/referenceMedia", method = RequestMethod.POST)
    public void referenceMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        MultipartHttpServletRequest multipartRequest = null;
        Iterator<String> fileNames = null;
        List<File> mediaFiles = null;
        List<InscribeMedia> media = null;
        List<String> idList = new ArrayList<String>();
        String id = (String) request.getParameter("id");
        String refMediaId = (String) request.getParameter("refMediaId");
        idList.add(id);
        // The target media is looked up before any upload handling.
        media = inscribe.getMediaList(lunaCollectionId, idList, user);

        // Only multipart requests can carry files; a plain request goes straight to the refMediaId
        // path.
        if (request instanceof MultipartHttpServletRequest) {
            multipartRequest = (MultipartHttpServletRequest) request;
            fileNames = multipartRequest.getFileNames();
        }

        if (fileNames != null) {
            mediaFiles = new ArrayList<File>();

            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());
                if ((uploadedFile != null)) {
                    // keep only the file name part to stay inside the upload directory
                    File currentFile = new File(mediaUploadDir, new File(uploadedFile.getOriginalFilename()).getName());
                    // transferTo writes the upload into mediaUploadDir; the file manager then
                    // stores it for the collection.
                    uploadedFile.transferTo(currentFile);
                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    // The importer receives the file manager's copy, not the temporary file in
                    // mediaUploadDir.
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));
                    mediaFiles.add(currentFile);
                }
            }
        }
        // Starts empty so the later check also covers the no-upload, no-refMediaId case.
        List<MediaVo> refMediaList = new ArrayList<MediaVo>();
        if (mediaFiles != null && !mediaFiles.isEmpty()) {
            MediaImporter mediaImporter = new MediaImporter(inscribe);

            // -1 marks no batch found; any batch id below 1 falls back to the collection's default
            // batch.
            long batchId = -1;
            idList.add(id);
            media = inscribe.getMediaList(lunaCollectionId, idList, user);
            if (media != null && media.size() > 0)
                batchId = media.get(0).getBatchId();
            if (batchId < 1)
                batchId = mediaImporter.getDefaultBatchId(collection, user);
            // The import returns the created media; only the first one becomes the reference.
            refMediaList = mediaImporter
                    .importMedia(batchId, mediaFiles, collection, user, "Media import thru adding custom thumbnail " + id);


         } else if (refMediaId != null) {

            // An existing media is used as reference in its committed version.
            MediaVo thisRefMediaXml = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);

            refMediaList.add(thisRefMediaXml);


        }
        // Only the first entry is linked even when several files were uploaded.
        if (refMediaList != null && !refMediaList.isEmpty()) {
            MediaVo refMediaXml = refMediaList.get(0);

            // Marking the media as referenced lets searches such as the unreferenced orphan
            // filters in searchMedia tell it apart.
            refMediaXml.setReferenced(true);

            inscribe.saveMedia(lunaCollectionId, refMediaXml, user, "Custom Thumbnail uploaded", true);


          // The committed version of the target media is updated, using the numeric media id of
          // the first listed entry.
          MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, String.valueOf(media.get(0).getMediaId()), true);
    
          // The reference is recorded before saving so the commit includes it.
          inscribe.updateMediaXmlReferenceImage(lunaCollectionId, mediaXml, refMediaXml.getId(), user);

   
          inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Custom Thumbnail Added", true);

          // The query is the _MEDIAID field name, ":" and the target media id.
          StringBuilder mediaQuery = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString()).append(":")
                .append(mediaXml.getId());

          InscribeMediaSearchResult mediaSearchResult =  inscribe.findMedia(lunaCollectionId, mediaQuery.toString(), null, null, null, user);

          OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());

          // Only a non-empty result is written; otherwise the body is empty.
          if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList()))
              outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
          outToCaller.flush();
          outToCaller.close();


        }
    }

    /**
     * Removes the reference media link from a media. Success echoes the media id as the body;
     * failure is logged and answered with status 405 and an empty body.
     */
    @RequestMapping(value = "/unlinkReferenceMedia", method = RequestMethod.POST)
    public void unlinkReferenceMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);
        String mediaId = request.getParameter("mediaId");

        try {
            inscribe.unlinkReferenceMedia(collection.getId(), mediaId, user);

            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            outToCaller.write(mediaId);
            outToCaller.flush();
            outToCaller.close();
        }

        catch (Exception e) {
            logger.error("Could not unlink reference media!", e);
            // The status is set before the body is written, since it cannot change once output is
            // committed.
            response.setStatus(405);
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
            outToCaller.write("");
            outToCaller.flush();
            outToCaller.close();

        }
    }

    /**
     * Attaches uploaded files as supplemental files of an existing media, in the media's batch or
     * the default batch when its batch id is below 1. The media must have a committed version,
     * otherwise an exception is thrown before any upload is handled; no response body is written.
     */
    @RequestMapping(value = "/supplementMedia", method = RequestMethod.POST)
    public void supplementMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        MultipartHttpServletRequest multipartRequest = null;
        Iterator<String> fileNames = null;
        List<File> mediaFiles = null;
        String id = request.getParameter("id");

        // The committed version of the media is the one the supplemental files are attached to.
        MediaVo srcMedia = inscribe.getMediaXml(lunaCollectionId, InscribeMedia.getMediaId(id, true), true);
        if (srcMedia == null) {
            throw new Exception("Invalid Media");
        }

        if (request instanceof MultipartHttpServletRequest) {
            multipartRequest = (MultipartHttpServletRequest) request;
            fileNames = multipartRequest.getFileNames();
        }

        if (fileNames != null) {
            mediaFiles = new ArrayList<File>();

            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());
                if ((uploadedFile != null)) {
                    // keep only the file name part to stay inside the upload directory
                    File currentFile = new File(mediaUploadDir, new File(uploadedFile.getOriginalFilename()).getName());
                    uploadedFile.transferTo(currentFile);
                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));
                    mediaFiles.add(currentFile);
                }
            }
        }
        
        if (mediaFiles != null && !mediaFiles.isEmpty() ) {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            // The media's batch id must parse as a long; values below 1 select the collection's
            // default batch.
            long batchId = Long.parseLong(srcMedia.getBatchId());
            if (batchId < 1)
                batchId = mediaImporter.getDefaultBatchId(collection, user);
            mediaImporter.importSupplMedia(batchId, srcMedia, mediaFiles, collection, user,
                    "Media import thru adding custom thumbnail " + id);

        }
       

    }

    /**
     * Deletes one supplemental element of a media when both ids are given and the user has
     * "delete:source:" permission on the collection; the index is committed afterwards. A failure
     * answers with status 400 and the exception message as a UTF-8 JSON-typed body; missing ids or
     * permission give an empty reply.
     */
    @RequestMapping(value = "/deleteSuppl", method = { RequestMethod.POST })
    public void deleteSuppl(HttpServletRequest request, HttpServletResponse response) throws Exception {
        User user = controllerHelper.getUser(request);
        String mediaId = request.getParameter("mediaId");
        String supplElementId = request.getParameter("supplId");

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        Subject subject = SecurityUtils.getSubject();

        // Both ids must be non-empty before the permission is checked.
        if (StringUtils.isNotEmpty(mediaId)
                && StringUtils.isNotEmpty(supplElementId)
                && subject.isPermitted("delete:source:" + lunaCollectionId.toString())) {

            try {
                inscribe.deleteSupplMedia(lunaCollectionId, mediaId, supplElementId, user);
                inscribe.commitIndex();

            } catch (Exception ex) {
                logger.error("Error in deleting supplemental file: [Media ID: " + mediaId + ", Supplemental ID:"
                        + supplElementId + "]", ex);
                response.setCharacterEncoding("UTF-8");
                response.setContentType(MediaType.APPLICATION_JSON.toString());
                // Headers and status are set before the writer is opened so they reach the client.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

                outToCaller.write(ex.getMessage());
                outToCaller.flush();
                outToCaller.close();
            }

        }

    }

    /**
     * Imports uploaded files as supplemental files of the media named by srcMediaId, reading it
     * draft first and committed as fallback. The batch comes from that media or, when missing or
     * below 1, the collection's default batch. Success echoes srcMediaId; an import failure is
     * logged and answered with status 417 and an empty body.
     */
    @RequestMapping(value = "/supplemental", method = RequestMethod.POST)
    public void supplemental(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        // The request is cast without a check, so only multipart requests reach the import logic.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        List<File> supplFiles = null;
        MediaVo srcMedia = null;
        String srcMediaId = request.getParameter("srcMediaId");
        Iterator<String> fileNames = multipartRequest.getFileNames();

        // The source media is only loaded when the request has a file-name iterator.
        if (fileNames != null) {
            srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, false);
            if (srcMedia == null)
                srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, true);
            supplFiles = new ArrayList<File>();
            while (fileNames.hasNext()) {
                MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());
                if ((uploadedFile != null)) {
                    // keep only the file name part to stay inside the upload directory
                    File currentFile = new File(mediaUploadDir, new File(uploadedFile.getOriginalFilename()).getName());
                    uploadedFile.transferTo(currentFile);
                    inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
                    currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId,
                            currentFile.getName(), null));
                    supplFiles.add(currentFile);
                }
            }
        }

        if (supplFiles != null && !supplFiles.isEmpty()) {

            MediaImporter mediaImporter = new MediaImporter(inscribe);
            // -1 selects the default batch when no source media was found.
            long batchId = -1;
            if (srcMedia != null)
                batchId = Long.parseLong(srcMedia.getBatchId());

            if (batchId < 1) {
                batchId = mediaImporter.getDefaultBatchId(collection, user);
            }

            try {
                mediaImporter.importSupplMedia(batchId, srcMedia, supplFiles, collection, user,
                        "Supplement import thru Media Editor");
                response.setCharacterEncoding("UTF-8");
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

                outToCaller.write(srcMediaId);
                outToCaller.flush();
                outToCaller.close();

            } catch (Exception e) {
                logger.error("Error in importing suppl media", e);
                // The status is set before the body is written.
                response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
                outToCaller.write("");
                outToCaller.flush();
                outToCaller.close();
            }

        }
    }

    /**
     * Writes a UTF-8 JSON array of all supplemental batch elements of the requested media. For
     * each id the media's batch element is found by batch id and file name, and its supplemental
     * elements are appended, so the output concatenates the lists in request order. Ids that fail
     * are logged and contribute nothing; with no mediaId parameter nothing is written.
     */
    @RequestMapping("/getSupplementals")
    public void getSupplementals(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String[] mediaIdList = req.getParameterValues("mediaId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Collection collection = null;
        MediaBatchService mediaBatchService = new MediaBatchService();
        if (mediaIdList != null && mediaIdList.length > 0) {
            List<MediaBatchElement> supplElements = new ArrayList<MediaBatchElement>();

            if (lunaCollectionId != null) {
                collection = CollectionService.getCollectionById(lunaCollectionId);
            }
            for (String id : mediaIdList) {
                String mediaId = null;
                if (!StringUtils.isNumeric(id)) {
                    mediaId = InscribeMedia.getMediaId(id, true);
                    // Composite ids set the collection only when the request names none, the same
                    // rule as in getMediaDetails.
                    if (lunaCollectionId == null)
                        collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
                } else
                    mediaId = id;
                try {

                    MediaVo mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, false);

                    if (mediaXml == null)
                        mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, true);

                    // The media's own batch element is located by its file name inside its batch;
                    // a non-numeric batch id throws into the per-id catch.
                    MediaBatchElement mbe = mediaBatchService.getMediaBatchElementByFilename(Long.valueOf(mediaXml.getBatchId()), mediaXml.getFileName(), collection);
                    supplElements.addAll(mediaBatchService.getMediaSupplElements(Long.valueOf(mediaXml.getBatchId()), mbe.getBatchElementId(), collection));

                } catch (Exception e) {
                    logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
                }

            }
            resp.setCharacterEncoding("UTF-8");
            resp.setContentType(MediaType.APPLICATION_JSON.toString());
            OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            // json-lib serialises the collected batch elements as a JSON array.
            outToCaller.write(JSONArray.fromObject(supplElements).toString());
            outToCaller.flush();
            outToCaller.close();
        }
    }

    /**
     * Writes the supplemental file description with the given supplemental id of one media, read
     * draft first and committed as fallback. Lookup or write errors are logged and leave the body
     * empty; a missing mediaId or supplId is logged and thrown.
     */
    @RequestMapping("/getSupplInfo")
    public void getSupplInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String mediaId = req.getParameter("mediaId");
        String supplId = req.getParameter("supplId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
    
            // Both ids are required before any lookup.
            if (!StringUtils.isEmpty(mediaId) && !StringUtils.isEmpty(supplId)) {
                try {

                    MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);

                    if (mediaXml == null)
                        mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

                    JSONObject supplJson = mediaXml.getMediaSupplJsonById(supplId);

                    resp.setCharacterEncoding("UTF-8");
                    resp.setContentType(MediaType.APPLICATION_JSON.toString());
                    OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
                    outToCaller.write(JSONArray.fromObject(supplJson).toString());
                    outToCaller.flush();
                    outToCaller.close();

                } catch (Exception e) {
                    logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
                }
            }
            else {
                // Missing ids end the request with an exception rather than an empty reply.
                logger.error("mediaid or supplId is not provided");
                throw new Exception("mediaid or supplId is not provided");
            }

    }

    /**
     * Redirects to a download link for a supplemental file when the user has "export:source:"
     * permission on the collection. Without permission, or on any error while building the link,
     * it returns null and no redirect happens.
     */
    @RequestMapping("/downloadSupplMedia")
    public ModelAndView downloadSupplMedia(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String mediaId = req.getParameter("mediaId");
        String supplId = req.getParameter("supplId");
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        User user = controllerHelper.getUser(req);
        Subject subject = SecurityUtils.getSubject();

        String supplDownloadUrl = null;
        try {
            // The permission check comes first, so no link is created for a user without export
            // permission.
            if (!subject.isPermitted("export:source:" + lunaCollectionId.toString())) {
                return null;
            }
            // The link comes from inscribe and is used as the redirect target as it is.
            supplDownloadUrl = inscribe.getSupplDownloadLink(lunaCollectionId, mediaId, supplId, user);
            return new ModelAndView("redirect:" + supplDownloadUrl);
        }
        catch (Exception e) {
            logger.error("Error while downloading suppl Media, supplId =  " + supplId + ", mediaId = " + mediaId
                    + "\n", e);
        }
        return null;
    }

    /**
     * Called by the container to supply the project editor used by get().
     */
    public void setProjectEditor(ProjectEditor projectEditor) {
        this.projectEditor = projectEditor;
    }

    /**
     * Escapes a term for the search query syntax by putting a backslash before each special
     * character and each whitespace character. Example: "a b-1" becomes "a\ b\-1". Used by
     * groupSave for ids inside the status-update query.
     */
    private static String escapeQueryTerm(String term) {
        StringBuilder sb = new StringBuilder();
        for (char c : term.toCharArray()) {
            // The listed characters are the query syntax characters handled here, including '/';
            // whitespace is escaped so a term cannot split into several.
            if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returning -1 tells the servlet framework the last-modified time is unknown, so conditional
     * requests are never answered with "not modified".
     */
    @Override
    public long getLastModified(HttpServletRequest request) {
        return -1;
    }
    
    /**
     * Called by the container to supply the upload directory used for temporary copies of uploaded
     * files.
     */
    public void setMediaUploadDir(String mediaUploadDir) {
        this.mediaUploadDir = mediaUploadDir; 
    }
    

}
