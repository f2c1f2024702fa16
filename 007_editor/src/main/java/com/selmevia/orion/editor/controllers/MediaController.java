/*
 * Serves the editor's media pages and JSON endpoints under any path ending in /media. These cover
 * the thumbnail listing, single and group media editing, record editing, status changes, deletes,
 * copies and moves between collections, labels and stars, reference thumbnails, supplemental
 * files, and image analysis annotations. Handlers get the user and collection id from the
 * inherited controllerHelper, act through the inherited inscribe service, and then either fill a
 * ModelAndView for a named view or write JSON straight to the response stream. Many media reads
 * fetch the draft version first and fall back to the committed one. Session values set through
 * SessionManager (filter, batch, ids queued for editing) carry state from one request to the next
 * between get and getMediaEdit.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selmevia.inscribe.domain.AnnotationObj;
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
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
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
import com.selmevia.publisher.distribution.exporter.AnnotationExporter;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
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
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@Controller
@RequestMapping("**/media")
public class MediaController extends CollectionAwareMultiActionController {

  /**
   * Supplies the project media id lists that get() turns into include and exclude search filters.
   * It is set through setProjectEditor, and get() calls it for the default listing.
   */
  private ProjectEditor projectEditor;
  /**
   * Staging directory where referenceMedia, supplementMedia and supplemental first write each
   * upload under its base file name, before the file manager copies it into the collection's
   * folder.
   */
  private String mediaUploadDir;
  /**
   * Stays null unless autowired. While it is null, buildImageAnalysis skips the analysis request
   * and returns a model with no annotations.
   */
  private GoogleVisionService googleVisionService = null;
  /**
   * Used only by the private publishAnnotation, which logs in on every call before it exports.
   */
  private AnnotationExporter annotationExporter = null;

  private static final Logger logger = Logger.getLogger(MediaController.class);

  /**
   * Builds the thumbnail page in a fixed order. First it applies any action named in actionReq
   * (commit, revert, delete, or any other value as a status change). Then it fills the list from
   * exactly one source: a batch, a label, or a query built from a filter, a quick search or the
   * default listing. Last, it flags starred media and adds paging, copy/move flags and upload
   * formats to the model.
   */
  @RequestMapping("/get")
  public ModelAndView get(HttpServletRequest request, HttpServletResponse resp) throws Exception {
    logger.info("Inside get media list");
    User user = controllerHelper.getUser(request);
    String idString = controllerHelper.getCollectionIdString(request);
    // A collection id string that resolves to no collection redirects to the listing without a
    // collection, so the view is never rendered for an unknown id.
    if (idString != null) {
      Collection collection = inscribe.getCollectionById(new LunaCollectionId(idString));
      if (collection == null) {
        return new ModelAndView("redirect:/e/media/get");
      }
    }
    ModelAndView mv = new ModelAndView("thumbnailView");
    controllerHelper.populateModelForUserSettings(request, mv);
    controllerHelper.populateModelForPermissions(request, mv);

    boolean isValidLunaCollection = false;
    // The page offset defaults to 0 here, and the page size comes from the session, so paging
    // settings persist across requests.
    int pageOffset = ParameterManager.getPageOffset(request, 0);
    int pageSize = SessionManager.getPageSize(request);

    // get the collection
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    // isValidLunaCollection stays false for a null or invalid id as well as for a non-collection
    // id. Later branches use that false value to treat the id as a project and apply project media
    // filters.
    if (lunaCollectionId != null && lunaCollectionId.isValid())
      isValidLunaCollection = lunaCollectionId.isValidCollection();

    mv.addObject("isValidCollection", Boolean.valueOf(isValidLunaCollection));
    if (lunaCollectionId != null)
      mv.addObject("lunaCollectionId", lunaCollectionId);

    String batchId = request.getParameter("batchId");
    String filterId = request.getParameter("filterId");
    String[] selectedIds = request.getParameterValues("activeIds");
    String actionType = request.getParameter("actionReq");
    int labelId = 0;
    // clear the filters, labels and batches
    SessionManager.clearUserNavigationParams(request);

    // Only a non-empty labelId is parsed. A non-numeric value throws NumberFormatException out of
    // the handler. labelId otherwise stays 0, which the label branch treats as "no label".
    if (request.getParameter("labelId") != null
        && StringUtils.isNotEmpty(request.getParameter("labelId")))
      labelId = Integer.parseInt(request.getParameter("labelId"));

    if (actionType != null) {
      if (actionType.equals("commit")) {
        if (selectedIds != null && selectedIds.length > 0) {
          for (String id : selectedIds) {
            // A selected id may carry a record part or only a media part. When the record part is
            // non-empty the record is committed; otherwise the media part is committed as a Media
            // entity, in the collection parsed from the same id.
            String recordId = InscribeMedia.getRecordId(id, true);
            LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
            if (StringUtils.isNotEmpty(recordId))
              inscribe.commitRecord(collectionId, Template.entityType.Record, recordId, user);
            else {
              String recordMediaId = InscribeMedia.getMediaId(id, true);
              inscribe.commitRecord(collectionId, Template.entityType.Media, recordMediaId, user);
            }
          }
        }
      } else if (actionType.equals("revert")) {
        if (selectedIds != null && selectedIds.length > 0) {
          for (String id : selectedIds) {
            // Mirrors the commit loop: ids with a record part revert the record, and the rest
            // revert the media alone.
            String recordId = InscribeMedia.getRecordId(id, true);
            LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
            if (StringUtils.isNotEmpty(recordId))
              inscribe.revertRecord(collectionId, Template.entityType.Record, recordId, user);
            else {
              String recordMediaId = InscribeMedia.getMediaId(id, true);
              inscribe.revertRecord(collectionId, Template.entityType.Media, recordMediaId, user);
            }
          }
        }
      } else if (actionType.equals("delete")) {
        // deleteRequest returns false when nothing was requested, or when any permitted delete
        // reported failure. Either case surfaces here as an exception. On success, returning null
        // renders no view.
        String deleteTarget = request.getParameter("target");
        boolean isDeleted = deleteRequest(deleteTarget, selectedIds, user);
        if (!isDeleted)
          throw new Exception("Media delete failed");
        return null;
      } else {
        // Any other action is a status change. previousActiveIds arrives as a bracketed list: for
        // example "[12, 15]" loses its brackets and is split on comma and space characters into
        // ["12", "15"]. Those are the ids that were active before the user's edits.
        String oldIdString = request.getParameter("previousActiveIds");
        String[] oldActiveIds = null;
        if (oldIdString != null) {
          oldIdString = StringUtils.removeStart(StringUtils.removeEnd(oldIdString, "]"), "[");
          oldActiveIds = StringUtils.split(oldIdString, ", ");
        }
        changeMediaStatus(selectedIds, oldActiveIds, lunaCollectionId, user);
      }
    }

    InscribeMediaSearchResult searchResult = null;
    // Display fields are kept per collection, because one search can span several collections in
    // the session context.
    Map<LunaCollectionId, List<String>> collectionDisplayFields =
        MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);
    List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

    // With no collection in the request, the search covers every collection id the session holds
    // in context. Otherwise it covers just the one collection.
    List<LunaCollectionId> collectionIdsToSearch = null;
    if (lunaCollectionId == null)
      collectionIdsToSearch = SessionManager.getLunaCollectionIdsInContext(request);
    else {
      collectionIdsToSearch = new ArrayList<LunaCollectionId>();
      collectionIdsToSearch.add(lunaCollectionId);
    }

    String query = "";

    if (batchId != null) {
      // No filters and labels
      SessionManager.clearUserNavigationParams(request);
      MediaBatch batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);
      if (batch != null) {
        SessionManager.setBatch(request, batch);
        query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId + " OR "
            + SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId;
        searchResult = handleSearch(query, null, null, user, collectionIdsToSearch, true, pageOffset,
            pageSize, collectionDisplayFields, sortFields);
      }
    } else if ((actionType == null || actionType.equals("labelRemove")) && labelId > 0) {
      Label labelDetails = inscribe.getLabel(labelId, user);
      if (labelDetails != null)
        searchResult = inscribe.getMediaList(labelDetails.getMediaIds(), pageOffset, pageSize, user);
      mv.addObject("labelSelected", labelDetails);
    } else {
      String excludeMediaFilter = "";
      String searchQuery = request.getParameter("q");

      // Fetch Project Media list to be excluded if lunaCollectionId is virtual
      if (!isValidLunaCollection) {
        // For a project id, media already in the project are excluded. Each id loses its first
        // character and is rebuilt as a collection media id with escaped separators. The result
        // has the shape " -(<_ID>:( id1 id2 )) ", which findRecordMedia receives as the exclude
        // filter.
        List<String> excludeMediaList =
            projectEditor.getProjectMediaList(lunaCollectionId, user, false);
        if (excludeMediaList != null && !excludeMediaList.isEmpty()) {
          excludeMediaFilter +=
              " -(" + SearchDAO.INTERNAL._ID.toString() + ":( ";
          for (String excludeMediaId : excludeMediaList)
            excludeMediaFilter +=
                SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools
                    .constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1)))
                    + " ";
          excludeMediaFilter += ")) ";
        }
      }

      // A saved filter replaces any q parameter with its stored query and is remembered in the
      // session.
      if (StringUtils.isNotEmpty(filterId)) {
        Filter filter = inscribe.getFilter(Integer.parseInt(filterId), user);
        if (filter != null) {
          searchQuery = filter.getQuery();
          SessionManager.setFilter(request, filter);
        }
      }
      // Default listing: no q, no filter query, and no search parameter. A project id restricts
      // the results to media the user created, projects shared with the user, or media whose
      // public flag value starts with 1. Otherwise every document matches ("*:*"). In both cases
      // the project's own media list becomes the include filter.
      if (!StringUtils.isNotEmpty(searchQuery) && request.getParameter("search") == null) {
        if ((StringUtils.isEmpty(filterId) && StringUtils.isEmpty(query))) {
          String includeMediaFilter = "";

          // Fetch Project Media List to be included for Valid Project Id
          List<String> includeMediaList = null;
          includeMediaList = projectEditor.getProjectMediaList(lunaCollectionId, user, true);
          if (includeMediaList != null && !includeMediaList.isEmpty()) {
            includeMediaFilter += " (ln_ID:( ";
            for (String excludeMediaId : includeMediaList)
              includeMediaFilter +=
                  SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools
                      .constructLunaMediaId(lunaCollectionId, null, excludeMediaId.substring(1)))
                      + " ";
            includeMediaFilter += ")) ";
          }

          if (user != null && lunaCollectionId != null && !lunaCollectionId.isValidCollection())
            query = "(" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId() + " OR "
                + Project.INDEX_FIELD.SHARED_USER + ":" + user.getId() + " OR "
                + MediaVo.INDEX_FIELD.IS_PUBLIC + ":1* )";
          else
            query = "*:* ";
          searchResult = handleSearch(query, includeMediaFilter, excludeMediaFilter, user,
              collectionIdsToSearch, true, pageOffset, pageSize, collectionDisplayFields, sortFields);
        }
      } else if (request.getParameter("search") != null) {
        // "myuploads" asks for the user's media with status 1, and "myitems" for everything the
        // user created. Other search values keep q as typed.
        if (request.getParameter("search").equals("myuploads"))
          searchQuery = new StringBuilder().append(SearchDAO.INTERNAL._MEDIA_CREATED_BY)
              .append(":").append(user.getId()).append(" AND ")
              .append(SearchDAO.INTERNAL._STATUS).append(":").append("1").toString();
        else if (request.getParameter("search").equals("myitems"))
          searchQuery = SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId();
        // allCollections appends the session's collection ids as a comma list. For example, q
        // "cat" with contexts c1 and c2 becomes "cat LIMIT:c1,c2".
        if (request.getParameter("allCollections") != null) {
          searchQuery += " LIMIT:";
          boolean addComma = false;
          for (String collectionIdString : SessionManager.getCollectionIdsInContext(request)) {
            if (addComma) {
              searchQuery += "," + collectionIdString;
            } else {
              searchQuery += collectionIdString;
              addComma = true;
            }
          }
        }
        // The explicit search branch passes true as the quick-search flag. A plain q without a
        // search parameter falls to the last call with false. Both use the exclude filter but no
        // include filter.
        searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch,
            true, pageOffset, pageSize, collectionDisplayFields, sortFields);
      } else
        searchResult = handleSearch(searchQuery, null, excludeMediaFilter, user, collectionIdsToSearch,
            false, pageOffset, pageSize, collectionDisplayFields, sortFields);

      // When the query carries a restriction option, exactly one character after its "=" is copied
      // back to the view. For example "q_library_restrictionOption=2 AND x" yields the clause
      // "q_library_restrictionOption=2". This happens only when the search also returned facets.
      if (searchQuery != null
          && searchQuery.contains("q_library_restrictionOption" + "=")
          && (searchResult != null && searchResult.getFacetList() != null)) {

        mv.addObject(
            "searchByRestrictionOptionClause",
            "q_library_restrictionOption"
                + "="
                + searchQuery.substring(searchQuery.indexOf("q_library_restrictionOption")
                    + "q_library_restrictionOption".length() + 1,
                    searchQuery.indexOf("q_library_restrictionOption")
                        + "q_library_restrictionOption".length() + 2));
        mv.addObject("searchByPermittedUserClause", "q_library_permittedUser" + "=");
        mv.addObject("restrictionFacets", searchResult.getFacetList());
      }

    }

    // Thumbnail extras and the starred label id are added even when the search found nothing, so
    // the page can still offer starring.
    MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);
    Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
    if (starredLabelDetails != null)
      mv.addObject("starLabelId", Integer.valueOf(starredLabelDetails.getId()));

    if (searchResult != null && CollectionUtils.isNotEmpty(searchResult.getMediaList())) {
      List<InscribeMedia> medialist = searchResult.getMediaList();
      mv.addObject("mediaList", medialist);
      MediaThumbnailHelper.setPaging(searchResult, mv, request);
      if (lunaCollectionId != null)
        MediaThumbnailHelper.setFlagForCopyMove(searchResult, mv, inscribe);
      List<String> labelSearchFields = new ArrayList<String>();
      labelSearchFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());

      List<String> starredIds = null;
      if (starredLabelDetails != null) {
        starredIds = starredLabelDetails.getMediaIds();
        if (starredIds != null && !starredIds.isEmpty())
          for (InscribeMedia media : medialist) {
            if (starredIds.contains(media.getId())) {
              media.setStarred(true);
              continue;
            }

            if (StringUtils.isNotEmpty(media.getRecordId()) && media.getMediaId() > 0
                && (starredIds.contains(InscribeMedia.constructId(media.getLunaCollectionId(),
                    media.getRecordId(), null)) || starredIds.contains(InscribeMedia.constructId(
                    media.getLunaCollectionId(), null, String.valueOf(media.getMediaId())))))
              media.setStarred(true);
            else
              media.setStarred(false);
          }
      }
      // For a real collection the list is walked again, and any media whose own id is in the
      // starred list is set starred.
      if (isValidLunaCollection) {
        for (InscribeMedia media : medialist) {
          if (starredIds != null && starredIds.contains(media.getId()))
            media.setStarred(true);
        }
      }
    }
    // The upload formats the media generator supports are exposed so the page can check file types
    // before upload.
    mv.addObject("allowedExtensions", inscribe.getMediaGenerator().getSupportedUploadFormats());
    return mv;
  }

  /**
   * Writes a JSON array with one object per requested media id. Ids that throw, or that have
   * neither version, are left out rather than failing the request. Nothing is written at all when
   * no mediaId parameter is sent.
   */
  @RequestMapping("/getMediaDetails")
  public void getMediaDetails(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    boolean showDraft = Boolean.parseBoolean(req.getParameter("showDraft"));
    String[] mediaIdList = req.getParameterValues("mediaId");
    boolean forZoom = Boolean.parseBoolean(req.getParameter("zoom"));

    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
    Collection collection = null;

    if (mediaIdList != null && mediaIdList.length > 0) {
      JsonArray mediaList = new JsonArray();
      if (lunaCollectionId != null)
        collection = CollectionService.getCollectionById(lunaCollectionId);

      MediaBatchService mediaBatchService = new MediaBatchService();

      for (String id : mediaIdList) {
        String mediaId = null;

        // A new Id request
        if (!StringUtils.isNumeric(id)) {
          mediaId = InscribeMedia.getMediaId(id, true);
          if (lunaCollectionId == null)
            collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
        } else
          mediaId = id;
        try {
          // The two fetches pass opposite flags, so showDraft swaps which version lands in
          // mediaDraft and which in mediaCommitted. Elsewhere in this controller the flag true is
          // used to fetch the committed version. If only the second fetch finds something, it is
          // used as both versions.
          MediaVo mediaDraft = inscribe.getMediaXml(collection.getId(), mediaId, !showDraft);
          MediaVo mediaCommitted = inscribe.getMediaXml(collection.getId(), mediaId, showDraft);
          if (mediaDraft == null && mediaCommitted == null)
            continue;
          else if (mediaDraft == null && mediaCommitted != null)
            mediaDraft = mediaCommitted;

          JsonObject mediaJson = null;
          mediaJson = mediaDraft.toJSONForm(collection.getId(), inscribe, mediaCommitted);

          List<ImageResFile> imageResInfos = inscribe.getMediaInfoList(lunaCollectionId, mediaDraft);

          // Orders resolutions ascending by resolution size. When sizes are equal, the entry
          // passed first is placed first if its format is "JPEG", else the other one if it is
          // "JPEG", so JPEG files come ahead at a shared size.
          Comparator<ImageResFile> ImageResComparator = new Comparator<ImageResFile>() {
            @Override
            public int compare(ImageResFile imgRes1, ImageResFile imgRes2) {
              if (imgRes1.getResolutionSize() == imgRes2.getResolutionSize()) {
                if (StringUtils.equals(imgRes1.getFormat(), "JPEG"))
                  return -1;
                else if (StringUtils.equals(imgRes2.getFormat(), "JPEG"))
                  return 1;
                else
                  return 0;
              } else
                return imgRes1.getResolutionSize() - imgRes2.getResolutionSize();
            }
          };

          Collections.sort(imageResInfos, ImageResComparator);
          // The slot array is at least 4 long. Without zoom it is exactly 4; with zoom it is the
          // number of resolutions, but never under 4. For example, 6 resolutions with zoom give 6
          // slots, and without zoom only the 4 smallest sorted entries are placed.
          int maxResSize = (forZoom == true) ? imageResInfos.size() : 3;
          if (maxResSize < 4)
            maxResSize = 4;

          ImageResFile[] sortedImgResInfos = new ImageResFile[maxResSize];

          // Each entry goes into the slot numbered by its own resolution size, so gaps stay null
          // and the JSON keeps position equal to size. A size at or above the slot count throws
          // ArrayIndexOutOfBoundsException, which the outer catch logs, and that media is skipped.
          for (int i = 0; i < Math.min(imageResInfos.size(), maxResSize); i++)
            sortedImgResInfos[imageResInfos.get(i).getResolutionSize()] = imageResInfos.get(i);

          for (int j = 0; j < sortedImgResInfos.length; j++) {
            if (sortedImgResInfos[j] != null) {
              // A name that parses as an absolute URL is kept. MalformedURLException marks a
              // relative name: the URL is then rebuilt from the media's size URL with the
              // collection filled in. If that returns null, the slot is emptied.
              try {
                URL u = new URL(sortedImgResInfos[j].getResFileName());
                u.toURI();
              } catch (MalformedURLException me) {
                String url =
                    MediaVo.fillSpsInUrl(mediaDraft.getUrlSize(
                        sortedImgResInfos[j].getResolutionSize(), true, false, false), collection);
                if (url != null)
                  sortedImgResInfos[j].setResFileName(url);
                else
                  sortedImgResInfos[j] = null;
              }
            }
          }

          // The batch id must be numeric and must resolve to a batch. Otherwise Long.valueOf or
          // getBatchName throws, and the media is skipped by the outer catch.
          String batchIdStr = mediaDraft.getBatchId();
          MediaBatch mb =
              mediaBatchService.getMediaBatchById(Long.valueOf(batchIdStr).longValue(), collection,
                  true);
          mediaJson.add("batchId", new JsonPrimitive(batchIdStr));
          mediaJson.add("batchName", new JsonPrimitive(mb.getBatchName()));
          mediaJson.add("supplFileList",
              new Gson().toJsonTree(mediaDraft.getMediaSupplListJson()));
          mediaJson.add("mediaType", new JsonPrimitive(mediaDraft.getMediaType()));
          mediaJson.add("fileName", new JsonPrimitive(mediaDraft.getFileName()));
          mediaJson.add("imageInfo", new Gson().toJsonTree(Arrays.asList(sortedImgResInfos)));

          // The extension is the text after the last dot: "scan.tif" gives "tif". A name with no
          // dot has lastIndexOf -1, so the whole name is returned.
          String filename = mediaDraft.getFileName();
          if (StringUtils.isNotEmpty(filename))
            mediaJson.add("fileExt", new JsonPrimitive(filename.substring(filename.lastIndexOf(".") + 1)));
          mediaList.add(mediaJson);
        } catch (Exception e) {
          logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
        }
      }

      // The output is encoded as UTF-8 both in the header and in the writer, so non-ASCII field
      // values arrive intact.
      resp.setCharacterEncoding("UTF-8");
      resp.setContentType(MediaType.APPLICATION_JSON.toString());
      OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write(mediaList.toString());
      outToCaller.flush();
      outToCaller.close();
    }

  }

  /**
   * Compares the active ids after an edit with those before it, disables only the ids that were
   * dropped and enables only the ids that were added. For example, new [a, b] and old [b, c] give
   * disable [c] and enable [a]. b is untouched.
   */
  private void changeMediaStatus(String[] newActiveIds, String[] oldActiveIds,
      LunaCollectionId lunaCollectionId, User user) throws Exception {
    List<String> idsToBeDisabled = null, idsToBeEnabled = null;

    if ((newActiveIds != null && newActiveIds.length > 0)
        || (oldActiveIds != null && oldActiveIds.length > 0)) {
      if (newActiveIds != null)
        idsToBeEnabled = new ArrayList<String>(Arrays.asList(newActiveIds));
      else
        idsToBeEnabled = new ArrayList<String>(1);

      if (oldActiveIds != null)
        idsToBeDisabled = new ArrayList<String>(Arrays.asList(oldActiveIds));
      else
        idsToBeDisabled = new ArrayList<String>(1);
      // The copy is taken before idsToBeDisabled is shrunk. Without it, the removal from
      // idsToBeEnabled would use the already-reduced list and would re-enable ids that were active
      // before.
      List<String> copyOfOldIds = new ArrayList<String>(idsToBeDisabled);
      idsToBeDisabled.removeAll(idsToBeEnabled);
      idsToBeEnabled.removeAll(copyOfOldIds);

    } else if (oldActiveIds != null && oldActiveIds.length > 0)
      idsToBeDisabled = Arrays.asList(oldActiveIds);

    else if (newActiveIds != null && newActiveIds.length > 0)
      idsToBeEnabled = Arrays.asList(newActiveIds);

    // Status "0" goes to the dropped ids and "1" to the added ones. The index is committed
    // afterwards so the next search sees the new statuses.
    if (idsToBeDisabled != null)
      inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeDisabled, "0");

    if (idsToBeEnabled != null)
      inscribe.updateMediaStatus(lunaCollectionId, user, idsToBeEnabled, "1");

    inscribe.commitIndex();

  }

  /**
   * Lists every saved filter of the current user for the filter management page, passing the
   * collection id string through for links back.
   */
  @RequestMapping("/manageFilters")
  public ModelAndView manageFilters(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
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
   * Opens the single-media editor, or the record editor when the selection holds records. Ids come
   * from one of three places: the session list when paging, a batch when no ids are selected, or
   * the selected activeIds. Media are shown as a list, records one per page, and an empty
   * selection falls back to the thumbnail page.
   */
  @RequestMapping("/getMediaEdit")
  public ModelAndView getMediaEdit(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    ModelAndView mv = new ModelAndView("mediaEditorView");
    controllerHelper.populateModelForUserSettings(request, mv);
    User user = controllerHelper.getUser(request);

    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    // Without a valid collection id, the collection returned by getCollectionByUniqueId(0) is
    // used, and its id replaces the request's id for the rest of the method.
    Collection collection = null;
    if (lunaCollectionId != null && lunaCollectionId.isValid())
      collection = CollectionService.getCollectionById(lunaCollectionId);
    else {
      collection = CollectionService.getCollectionByUniqueId(0);
      lunaCollectionId = collection.getId();
    }

    mv.addObject(ControllerHelper.params.EXT.toString(), "xml");
    mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);

    // Here the default is -1. A non-negative offset means the user is paging through records
    // stored in the session by an earlier call. Anything else is a fresh selection, and the offset
    // is reset to 0.
    int pageOffset = ParameterManager.getPageOffset(request, -1);

    String actionTarget = request.getParameter("target");
    String batchId = request.getParameter("batchId");
    List<String> recordIdList = null, mediaIdList = null;
    String[] mediaIdArray = null;

    MediaBatch batch = null;

    if (pageOffset >= 0) {
      recordIdList = SessionManager.getMediaIdsToEdit(request);

    } else {
      pageOffset = 0;
      mediaIdArray = request.getParameterValues("activeIds");

      // With no selection but a batch id, the batch's media ids are found through a search on the
      // media batch field. Each result row's first _ID value is taken, and duplicates are skipped.
      if (mediaIdArray == null && StringUtils.isNotEmpty(batchId)) {
        batch = inscribe.getMediaBatch(lunaCollectionId, batchId, user);
        if (batch != null) {
          String query = SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
          List<LunaCollectionId> collectionIdsToSearch = new ArrayList<LunaCollectionId>();
          collectionIdsToSearch.add(lunaCollectionId);
          List<String> idFields = new ArrayList<String>();
          idFields.add(SearchDAO.INTERNAL._ID.toString());

          SearchResponseDAO mediaSearchResult =
              inscribe.findRecords(lunaCollectionId, null, null, query, idFields, null, null, user);
          if (mediaSearchResult != null) {
            int n = mediaSearchResult.size();
            mediaIdList = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
              Map<String, java.util.Collection<Object>> resultRow = mediaSearchResult.getResults(i);
              String mediaId =
                  (String) ((List<Object>) resultRow.get(SearchDAO.INTERNAL._ID.toString())).get(0);
              if (!mediaIdList.contains(mediaId))
                mediaIdList.add(mediaId);
            }
          }
        }

      } else if (mediaIdArray != null && mediaIdArray.length > 0) {
        mediaIdList = new ArrayList<String>();
        recordIdList = new ArrayList<String>();

        // An id goes to the media list when its collection id is valid and either is not a real
        // collection (a project) or the target is "media". Every other id goes to the record list:
        // in the form returned with false, deduplicated, when a record part exists, and as is
        // otherwise.
        for (String eachid : mediaIdArray) {
          LunaCollectionId collectionId = InscribeMedia.getCollectionId(eachid);
          if (collectionId.isValid()
              && (collectionId.isValidCollection() == false || (actionTarget != null && actionTarget
                  .equalsIgnoreCase("media")))) {
            mediaIdList.add(eachid);
            continue;
          } else {
            String recordId = InscribeMedia.getRecordId(eachid, true);
            if (StringUtils.isNotEmpty(recordId)) {
              String recordIdString = InscribeMedia.getRecordId(eachid, false);
              if (!recordIdList.contains(recordIdString))
                recordIdList.add(recordIdString);
            } else
              recordIdList.add(eachid);
          }
        }
        // The record ids are stored in the session, so a later request with a page offset can step
        // through the same list.
        if (recordIdList != null && !recordIdList.isEmpty())
          SessionManager.setMediaIdsToEdit(request, recordIdList);
      }
    }

    boolean showCommitted = Boolean.parseBoolean(request.getParameter("showCommitted"));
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
          // Without showCommitted, a second fetch gets the committed version for comparison. When
          // no draft exists the committed version is shown instead, and isDraft becomes false so
          // the editor knows no draft exists.
          MediaVo mediaRecord = inscribe.getMediaXml(collectionId, mediaId, showCommitted);
          MediaVo mediaRecordCommitted = null;
          boolean isDraft = true;
          if (!showCommitted)
            mediaRecordCommitted = inscribe.getMediaXml(collectionId, mediaId, true);
          else
            mediaRecordCommitted = mediaRecord;

          if (mediaRecord == null && mediaRecordCommitted != null) {
            mediaRecord = mediaRecordCommitted;
            isDraft = false;
          }

          // Media with no committed version are skipped. In the default collection, media the user
          // neither owns nor may edit publicly are skipped too, so they never reach the editor.
          if (mediaRecordCommitted == null
              || (collection.isDefault()
                  && !(String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner()) || mediaRecordCommitted
                      .isPublicEdit())))
            continue;

          // Both sizes are passed through fillSpsInUrl with the request's collection before they
          // go to the view.
          mediaDetails.put("urlSize1",
              MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(1), collection));
          mediaDetails.put("urlSize0",
              MediaVo.fillSpsInUrl(mediaRecord.getUrlSize(0), collection));

          mediaDetails.put("mediaType", mediaRecord.getMediaType());

          mediaDetails.put("mediaId", mediaId);
          mediaDetails.put("isDraft", Boolean.toString(isDraft));
          mediaDetails.put("status", mediaRecord.getStatus());
          mediaDetails.put("fileName", mediaRecord.getFileName());

          String filename = mediaRecord.getFileName();
          if (StringUtils.isNotEmpty(filename))
            mediaDetails.put("fileExt", filename.substring(filename.lastIndexOf(".") + 1));

          mediaDetails.put("mediaFields",
              mediaRecord.toJSONForm(lunaCollectionId, inscribe, mediaRecordCommitted).toString());
          // isOwner is set only for the owner. For any other user the key is absent, not "false".
          if (String.valueOf(user.getId()).equals(mediaRecordCommitted.getOwner()))
            mediaDetails.put("isOwner", Boolean.toString(true));
          mediaDetails.put("id", mediaIdString);
          // The image flag is true only for media type "1" and the book flag only for type "7".
          // Any other type gets "false" for both.
          mediaDetails.put("image",
              mediaRecord.getMediaType().equals(String.valueOf(1)) ? "true"
                  : "false");
          mediaDetails.put("book",
              mediaRecord.getMediaType().equals(String.valueOf(7)) ? "true"
                  : "false");

          mediaList.add(mediaDetails);

          // A reference media's two size URLs are added when one is linked. The map is already in
          // mediaList, so the entries still reach the view.
          if (mediaRecord.getReferenceMediaId() != null) {
            List<String> idList = new ArrayList<String>();
            idList.add(mediaRecord.getReferenceMediaId());
            List<InscribeMedia> ims = inscribe.getMediaList(collection.getId(), idList, user);
            if (ims != null) {
              mediaDetails.put("referenceMediaUrlSize0", ims.get(0).getUrlSize0());
              mediaDetails.put("referenceMediaUrlSize1", ims.get(0).getUrlSize1());
            }
          }

          // The batch loaded for a batch request is reused. Otherwise each media's own batch is
          // looked up, and a non-numeric batch id throws into the catch below.
          if (StringUtils.isNotEmpty(batchId) && batch != null) {
            mediaDetails.put("batchId", batchId);
            mediaDetails.put("batchName", batch.getBatchName());
          } else {
            String mediaBatchId = mediaRecord.getBatchId();
            mb =
                mediaBatchService.getMediaBatchById(Long.valueOf(mediaBatchId).longValue(),
                    collection, true);
            mediaDetails.put("batchId", mediaBatchId);
            mediaDetails.put("batchName", mb.getBatchName());
          }

        } catch (Exception e) {
          // A failure for one media is logged and that media is left out, but the loop goes on
          // with the rest. A map already added to mediaList stays in it.
          e.printStackTrace();
          logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
        }
      }

      mv.addObject("mediaList", mediaList);

      Label labelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
      if (labelDetails != null)
        mv.addObject("starLabelId", Integer.valueOf(labelDetails.getId()));

      // Set IM Model for the default collection
      if (collection.isDefault()) {
        RecordEditorHelper editorHelper = new RecordEditorHelper();
        editorHelper.constructIMIModelAndView(mv, user, lunaCollectionId, mediaList, inscribe,
            request);
      }
    } else if (recordIdList == null || recordIdList.isEmpty())
      return get(request, response);
    else {
      /*
       * If recordIdList contains more than one record then show paged result. Use the page offset to
       * find the position of the current record.
       */
      mv.setViewName("recordEditorView");
      // With several records a pager of one item per page is added, and an offset past the end is
      // clamped. For example, 3 ids and offset 5 give offset 2.
      if (recordIdList.size() > 1) {
        if (pageOffset >= recordIdList.size())
          pageOffset = recordIdList.size() - 1;
        PagedResults pagedResults = new PagedResults(recordIdList.size(), 1);
        pagedResults.initialize(request, recordIdList.size(), pageOffset);
        mv.addObject("pagedResults", pagedResults);
      }
      try {
        String id = recordIdList.get(pageOffset);
        LunaCollectionId collectionId = InscribeMedia.getCollectionId(id);
        String recordId = InscribeMedia.getRecordId(id, true);

        Record record = null;
        // An id without a record part opens a new record with that media attached. Long.parseLong
        // needs a numeric media id there.
        if (recordId == null) {
          record =
              inscribe.getRecord(collectionId, Template.entityType.Record, "", "new", user, -1,
                  true);

          String mediaId = InscribeMedia.getMediaId(id, true);
          record.addMedia(Long.parseLong(mediaId));
        } else {
          // The call with true is tried first. When it returns a record, that record is marked as
          // a draft; otherwise the call with false supplies it.
          record =
              inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user,
                  -1, true);
          if (record == null)
            record =
                inscribe.getRecord(collectionId, Template.entityType.Record, "", recordId, user,
                    -1, false);
          else
            record.setDraft(true);
        }
        RecordEditorHelper editorHelper = new RecordEditorHelper();
        // The editor's action URL is built from the collection and record id, so the save goes
        // back to the record controller.
        editorHelper.constructModelAndView(
            mv,
            user,
            collectionId,
            record,
            -1,
            Template.entityType.Record,
            "/editor/e/record/" + collectionId.toString() + "/" + record.getId(), inscribe, request);
      } catch (Exception e) {
        logger.error("Failed to populate media edits ", e);
      }
    }
    return mv;
  }

  /**
   * Returns one JSON object listing field differences between draft and committed versions: record
   * fields first, then media fields from the same composite id. A media key equal to a record key
   * replaces the record entry.
   */
  @RequestMapping("/getRecordMediaChangeInfo")
  public ModelAndView getRecordMediaChangeInfo(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    User user = controllerHelper.getUser(request);

    String id = request.getParameter("id");
    LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
    String recordId = InscribeMedia.getRecordId(id, true);

    ModelAndView mv = new ModelAndView(new JsonView());
    JsonObject changesMade = new JsonObject();
    Record recordDraft = null;
    if (StringUtils.isNotEmpty(recordId)) {
      recordDraft = inscribe.getRecord(lunaCollectionId, recordId, user, true);
      Record committedRecord = inscribe.getRecord(lunaCollectionId, recordId, user);
      // A record with no committed version produces no comparison, so a brand-new record reports
      // no record changes.
      JsonObject fieldsComparison = committedRecord == null ? null
          : committedRecord.compareFieldsGson(recordDraft,
              inscribe.getSchema(lunaCollectionId).getTemplate());

      if (fieldsComparison != null)
        for (Map.Entry<String, JsonElement> eachFieldInfo : fieldsComparison.entrySet())
          changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
    }
    String mediaId = InscribeMedia.getMediaId(id, true);
    if (StringUtils.isNotEmpty(mediaId)) {
      MediaVo mediaDraft = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
      MediaVo mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

      JsonObject mediaFields = null;

      // Media differences are reported only when both versions exist.
      if (mediaDraft != null && mediaRecordCommitted != null)
        mediaFields = mediaRecordCommitted.compareFields(mediaDraft);

      if (mediaFields != null)
        for (Map.Entry<String, JsonElement> eachFieldInfo : mediaFields.entrySet())
          changesMade.add(eachFieldInfo.getKey(), eachFieldInfo.getValue());
    }

    mv.addObject("object", changesMade);
    return mv;
  }

  /**
   * Commits or reverts the record and the media named by one composite id, in that order. Any
   * other action, or none, does nothing and writes no body.
   */
  @RequestMapping("/saveRecord")
  public void saveRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
    User user = controllerHelper.getUser(request);

    String id = request.getParameter("id");
    LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);
    String recordId = InscribeMedia.getRecordId(id, true);
    String mediaId = InscribeMedia.getMediaId(id, true);

    String action = request.getParameter("action");
    if (StringUtils.isNotEmpty(action)) {
      if (action.equals("commit")) {
        inscribe.commitRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
        inscribe.commitRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
      } else if (action.equals("revert")) {
        inscribe.revertRecord(lunaCollectionId, Template.entityType.Record, recordId, user);
        inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
      }
    }
  }

  /**
   * Deletes one media only when the subject holds the Shiro permission "delete:media:<collection
   * id>". Without it the request silently does nothing. The index commit follows so searches drop
   * the media.
   */
  @RequestMapping(value = "/delete", method = RequestMethod.POST)
  public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
    User user = controllerHelper.getUser(request);
    String mediaId = request.getParameter("mediaId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    Subject subject = SecurityUtils.getSubject();

    if (StringUtils.isNotEmpty(mediaId)
        && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {

      inscribe.deleteMedia(lunaCollectionId, mediaId, user);
      inscribe.commitIndex();
    }
  }

  /**
   * Has two modes. A status parameter only changes status, commits the index and returns.
   * Otherwise the JSON in value replaces the media's fields and access flags, runs the requested
   * save, and writes the resulting media back as JSON with an isDraft flag.
   */
  @RequestMapping(value = "/saveMediaDetails", method = RequestMethod.POST)
  public void saveMediaDetails(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    if (lunaCollectionId == null || lunaCollectionId.isValid() == false)
      lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();

    String mediaId = null, action = null;
    String status = request.getParameter("status");
    if (StringUtils.isNotEmpty(status)) {
      mediaId = request.getParameter("mediaId");
      List<String> mediaIdList = null;
      if (StringUtils.isNotEmpty(mediaId)) {
        mediaIdList = new ArrayList<String>();
        mediaIdList.add(mediaId);
      }
      inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
      inscribe.commitIndex();
      return;
    }

    try {
      String data = request.getParameter("value");
      JsonParser jsonParser = new JsonParser();
      JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();
      mediaId = gsonObj.get("mediaId").getAsString();

      if (StringUtils.isNotEmpty(mediaId)) {
        JsonArray gsonfieldArray = gsonObj.getAsJsonArray("fields");
        // Retreive the media record
        MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
        if (mediaRecord == null)
          mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

        // Every existing field is removed before the payload's fields are added. A field missing
        // from the payload is therefore dropped, not kept.
        mediaRecord.removeAllFields();

        // Go through the fields
        int n = gsonfieldArray.size();
        for (int i = 0; i < n; i++) {
          JsonArray gsonfieldNameValuePair =
              gsonfieldArray.get(i).getAsJsonObject().getAsJsonArray("field_name_value_pair");

          // Each entry is an array whose element 0 is the field name. Element 1 is taken as the
          // value only when the array has exactly 3 elements; otherwise the value is empty.
          // Entries with an empty name are ignored.
          String gsonfieldName = gsonfieldNameValuePair.get(0).getAsString();
          if (StringUtils.isNotEmpty(gsonfieldName)) {
            String gsonfieldValue = "";
            if (gsonfieldNameValuePair.size() == 3)
              gsonfieldValue = gsonfieldNameValuePair.get(1).getAsString();
            mediaRecord.addField(gsonfieldName, gsonfieldValue);
          }
        }

        action = gsonObj.get("actionReq").getAsString();

        boolean isPublic = false, isPublicRead = false, isPublicEdit = false, isPublicDelete = false;

        // An access array makes the media public, and its elements 1, 2 and 3 give read, edit and
        // delete. Without it the media becomes non-public, and the three flags are left unchanged.
        if (gsonObj.has("access") && gsonObj.get("access").isJsonArray()) {
          JsonArray accessPermissionValue = (JsonArray) gsonObj.get("access");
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

        mediaRecord.setPublic(isPublic);
        if (isPublic) {
          mediaRecord.setPublicRead(isPublicRead);
          mediaRecord.setPublicEdit(isPublicEdit);
          mediaRecord.setPublicDelete(isPublicDelete);
        }

        // "commit" saves and commits, and "saveDraft" saves without committing. "rollback"
        // reverts, which discards the field changes made above. Any other value saves nothing.
        if ("commit".equals(action)) {
          inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", true);
        } else if ("saveDraft".equals(action)) {
          inscribe.saveMedia(lunaCollectionId, mediaRecord, user, "Media fields edited", false);
        } else if ("rollback".equals(action))
          inscribe.revertRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
      }
    } catch (Exception e) {
      logger.error("Media update failed ", e);
      // The failure is logged and rethrown, so no JSON is written for a failed update.
      throw e;
    }

    try {
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(response.getOutputStream(), "UTF8");

      boolean isDraft = true;

      // The media is read back after the save so the client gets what was stored, preferring the
      // draft and marking isDraft false when only the committed version exists.
      MediaVo mediaRecord = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
      MediaVo mediaRecordCommitted = null;
      mediaRecordCommitted = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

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
   * Writes the media's metadata as one JSON object. Custom fields go under a localized title,
   * followed by the media's own metadata and any image analysis transcript, labels and landmarks.
   */
  @SuppressWarnings("unchecked")
  @RequestMapping(value = "getMediaMetaData", method = RequestMethod.GET)
  public void getMediaMetaData(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String mediaId = request.getParameter("mediaId");

    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    if (lunaCollectionId == null || lunaCollectionId.isValid() == false)
      lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();

    // The draft version is preferred, with the committed one as fallback. If neither exists,
    // getFieldMapJson throws out of the handler.
    MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
    if (mediaXml == null)
      mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

    response.setCharacterEncoding("UTF-8");
    OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

    JSONObject mediaMetadata = new JSONObject();
    JSONObject mediaFields = mediaXml.getFieldMapJson();
    if (mediaFields != null)
      mediaMetadata.accumulate(
          WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_INFO_CUSTOM_FIELDS_TITLE, request),
          mediaFields);

    mediaMetadata.accumulateAll(mediaXml.getMetaData(true));

    ImageAnalysis ia = mediaXml.getImageAnalysis();
    if (ia != null && ia.getTranscript() != null)
      mediaMetadata.accumulate("transcript", ia.getTranscript());
    // JSONObject.accumulate turns a repeated key into an array. Several labels therefore give
    // "label": [..] while a single label stays a plain string.
    if (ia != null && ia.getLabels() != null)
      for (String label : ia.getLabels()) {
        mediaMetadata.accumulate("label", label);
      }
    if (ia != null && ia.getLandmarks() != null) {
      // Landmarks go through a HashSet, so duplicates are dropped and their order is not kept.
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
   * Writes one supplemental file's JSON under a localized title. A download URL is added only when
   * the user may export sources and the link ends in ".vtt", ignoring case.
   */
  @SuppressWarnings("unchecked")
  @RequestMapping(value = "getSupplMetaData", method = RequestMethod.GET)
  public void getSupplMetaData(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = controllerHelper.getUser(request);
    String mediaId = request.getParameter("mediaId");
    String supplFileName = request.getParameter("supplFileName");

    JSONObject supplJson = null;
    String supplId = null;
    Subject subject = SecurityUtils.getSubject();
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    if (lunaCollectionId == null || lunaCollectionId.isValid() == false)
      lunaCollectionId = CollectionService.getCollectionByUniqueId(0).getId();

    try {
      MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
      if (mediaXml == null)
        mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
      supplJson = mediaXml.getMediaSupplJson(supplFileName);

      if (supplJson.has("supplElementId")) {
        supplId = supplJson.getString("supplElementId");
        try {
          if (supplId != null
              && subject.isPermitted("export:source:" + lunaCollectionId.toString())) {
            String supplDownloadUrl =
                inscribe.getSupplDownloadLink(lunaCollectionId, mediaId, supplId, user);
            if (StringUtils.endsWithIgnoreCase(supplDownloadUrl, ".vtt"))
              supplJson.accumulate("URL", supplDownloadUrl);
          }
        } catch (Exception e) {
          logger.error("Error while getting full url for suppl Media, supplId =  " + supplId
              + ", mediaId = " + mediaId + "\n", e);
        }
      }

    } catch (Exception e) {
      logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
    }

    // The response is written even when the lookup above failed and was logged, so the client
    // always gets an object with the title key.
    response.setCharacterEncoding("UTF-8");
    OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

    JSONObject mediaMetadata = new JSONObject();
    mediaMetadata.accumulate(
        WebMessageManager.getMessage(MessageManager.MessageKeys.SUPPL_INFO_TITLE, request), supplJson);

    outToCaller.write(mediaMetadata.toString());
    outToCaller.flush();
    outToCaller.close();
  }

  /**
   * Adds media to a label named by id or by name. It does nothing unless there are ids and either
   * the name is non-empty or the id is positive. The final true selects adding.
   */
  private void addMediaToLabel(String[] mediaIdsToLabel, int labelId, String label, Label.labelType type,
      User user) throws Exception {

    if (mediaIdsToLabel != null && mediaIdsToLabel.length > 0
        && (StringUtils.isNotEmpty(label) || labelId > 0))
      inscribe.updateMediaLabel(user, Arrays.asList(mediaIdsToLabel), labelId, label, type, true);
  }

  /**
   * Removal needs a positive label id, since no name is passed. The final false selects removal.
   */
  private void removeMediaFromLabel(String[] mediaIds, int labelId, Label.labelType type, User user)
      throws Exception {

    if (mediaIds != null && mediaIds.length > 0 && labelId > 0)
      inscribe.updateMediaLabel(user, Arrays.asList(mediaIds), labelId, null, type, false);
  }

  /**
   * Has three modes, in order of precedence: a field/value search, a label's media, or one of four
   * system filters. The result is a JSON array of media, or an empty body when nothing is found.
   * Exceptions go to stderr and the client still gets the status already set.
   */
  @RequestMapping(value = "searchMedia", method = RequestMethod.GET)
  public void searchMedia(HttpServletRequest request, HttpServletResponse response) {
    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    InscribeMediaSearchResult mediaSearchResult = null;
    int pageOffset = ParameterManager.getPageOffset(request, 0);
    int pageSize = SessionManager.getPageSize(request);

    try {
      String field = request.getParameter("field");
      String value = request.getParameter("value");
      // A value without any query syntax character is wrapped in quotes and searched as a phrase.
      // "sunset beach" becomes "\"sunset beach\"", while "sun*" stays unquoted so the wildcard
      // keeps working.
      value =
          (StringUtils.isNotEmpty(value) && StringUtils.containsNone(value, new char[] { '+', '-',
              '&', '|', '!', '(', ')', '{', '}', '[', ']', '^', '\"', '~', '*', '?', ':', '\\' })) ? "\""
              + value + "\""
              : value;

      if (StringUtils.isNotEmpty(value)) {
        String searchQuery = StringUtils.isEmpty(field) ? value : field + ":" + value;

        List<String> fields = new ArrayList<String>();
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

        mediaSearchResult =
            inscribe.findMedia(lunaCollectionId, searchQuery, fields, null, null, user);
      } else if (request.getParameter("label") != null) {
        Label labelDetails = inscribe.getLabel(Integer.parseInt(request.getParameter("label")), user);
        if (labelDetails != null && labelDetails.getMediaIds() != null) {
          List<String> mediaIds = new ArrayList<String>();
          // Label ids starting with "-" are kept as is. Others are reduced to their media part, so
          // record-only ids that yield null are dropped, and duplicates collapse.
          for (String id : labelDetails.getMediaIds()) {
            // get only media ids from this label
            if (!id.startsWith("-"))
              id = InscribeMedia.getMediaId(id, false);

            if (id != null && !mediaIds.contains(id))
              mediaIds.add(id);
          }
          mediaSearchResult = inscribe.getMediaList(mediaIds, pageOffset, pageSize, user);
        }
      } else if (request.getParameter("filter") != null) {
        // special filter
        String query = "";
        List<String> fields = new ArrayList<String>();
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        // Orphan filters all match Media entities. The image variants add mediaType:1, and the
        // unreferenced variants add NOT IS_REFERENCED:true. For example, UNREFERENCED_ORPHAN_IMAGE
        // yields "<type>:Media AND mediaType:1 AND NOT <referenced>:true". An unknown filter
        // leaves the query blank, so no search runs.
        if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_MEDIA.toString())) {
          query += SearchDAO.INTERNAL._TYPE.toString() + ":"
              + Template.entityType.Media.toString();
        } else if (request.getParameter("filter").equals(Project.systemLabels.ORPHAN_IMAGE.toString())) {
          query += SearchDAO.INTERNAL._TYPE.toString() + ":"
              + Template.entityType.Media.toString();
          query = query + " AND " + "mediaType" + ":"
              + 1;
        } else if (request.getParameter("filter").equals(
            Project.systemLabels.UNREFERENCED_ORPHAN_IMAGE.toString())) {
          query += SearchDAO.INTERNAL._TYPE.toString() + ":"
              + Template.entityType.Media.toString();
          query = query + " AND " + "mediaType" + ":"
              + 1;
          query += " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":true";
        } else if (request.getParameter("filter").equals(
            Project.systemLabels.UNREFERENCED_ORPHAN_MEDIA.toString())) {
          query += SearchDAO.INTERNAL._TYPE.toString() + ":"
              + Template.entityType.Media.toString();
          query += " AND NOT " + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":true";
        }

        if (StringUtils.isNotBlank(query))
          mediaSearchResult =
              inscribe.findMedia(lunaCollectionId, query, fields, null, null, 0, -1, user);
      }

      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList()))
        outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
      outToCaller.flush();
      outToCaller.close();

    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e);

    }
  }

  /**
   * Runs the thumbnail search. It returns null when there is no collection to search; otherwise it
   * calls findRecordMedia with the include and exclude filters, the quick-search flag, paging and
   * sort fields. displayFields must hold an entry for each searched collection or be empty for it.
   */
  private InscribeMediaSearchResult handleSearch(String searchQuery, String includeMediaFilter,
      String excludeMediaFilter, User user, List<LunaCollectionId> collectionIds,
      boolean isQuickSearch, int start, int maxResults,
      Map<LunaCollectionId, List<String>> displayFields, List<String> sortFields) throws Exception {
    if (collectionIds != null && !collectionIds.isEmpty()) {

      // fetch minimum fields for getmedialist
      List<String> fields = new ArrayList<String>();
      fields.add(SearchDAO.INTERNAL._ID.toString());
      fields.add(SearchDAO.INTERNAL._COLLECTION.toString());

      if (CollectionUtils.isNotEmpty(collectionIds))
        for (LunaCollectionId lunaCollectionId : collectionIds) {
          if (CollectionUtils.isNotEmpty(displayFields.get(lunaCollectionId)))
            fields.addAll(displayFields.get(lunaCollectionId));
        }

      // Facets on media id and restricted-to are requested. get() passes the facet list on to the
      // view as restriction facets.
      List<String> mediaFacets = new ArrayList<String>(1);
      mediaFacets.add(SearchDAO.INTERNAL._MEDIAID.toString().toString());
      mediaFacets.add(SearchDAO.INTERNAL._MEDIA_RESTRICTED_TO.toString().toString());


      return inscribe.findRecordMedia(collectionIds, user, searchQuery, includeMediaFilter,
          excludeMediaFilter, isQuickSearch, fields, displayFields, sortFields, mediaFacets, start, maxResults);
    }

    return null;
  }

  /**
   * Applies a label, a star or an unstar to the selected ids and answers {"response":"saved"}. A
   * labelId takes precedence over the star actions.
   */
  @RequestMapping(value = "processEntity", method = RequestMethod.POST)
  public void processEntity(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // get the object to be processed
    String[] objectId = request.getParameterValues("activeIds");
    String labelId = request.getParameter("labelId");
    String action = request.getParameter("actionReq");
    try {

      User user = controllerHelper.getUser(request);

      if (StringUtils.isNotEmpty(labelId)) {
        // label it
        addMediaToLabel(objectId, Integer.parseInt(labelId), null, Label.labelType.SYSTEM, user);
      } else if (action != null && (action.equals("star") || action.equals("xstar"))) {
        Label label = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
        // With no starred label yet, the id is -1. "star" still works because the label name is
        // passed too, while "xstar" does nothing because removal needs a positive id.
        int starredLabelId = (label == null) ? -1 : label.getId();
        if (action.equals("star"))
          addMediaToLabel(objectId, starredLabelId, Label.systemLabel.STARRED.toString(),
              Label.labelType.SYSTEM, user);
        else if (action.equals("xstar"))
          removeMediaFromLabel(objectId, starredLabelId, Label.labelType.SYSTEM, user);
      }
      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      JSONObject json = new JSONObject();
      json.put("response", "saved");
      outToCaller.write(json.toString());
      outToCaller.flush();
      outToCaller.close();
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.toString());
      throw e;
    }

  }

  /**
   * Only the "delete" action with a non-empty id does anything. A non-numeric id throws
   * NumberFormatException.
   */
  @RequestMapping(value = "updateFilter", method = RequestMethod.POST)
  public void updateFilter(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String filterId = request.getParameter("id");
    String action = request.getParameter("actionReq");

    MediaFilterService filterService = new MediaFilterService();
    if (action != null && StringUtils.isNotEmpty(filterId) && action.equals("delete"))
      filterService.deleteFilter(Integer.parseInt(filterId));
  }

  /**
   * Deletes each selected id as a media, a record, or both ("xMediaRec"), checking the matching
   * delete permissions per id. The result starts true and is ANDed with each delete's return, so
   * one failed delete makes it false. Exceptions and ids without permission are only logged or
   * skipped and leave the result as it was. It returns false when the target is empty or there are
   * no ids.
   */
  private boolean deleteRequest(String deleteTarget, String[] selectedIds, User user) {
    boolean isDeleted = false;
    Subject subject = SecurityUtils.getSubject();

    if (StringUtils.isNotEmpty(deleteTarget) && selectedIds != null && selectedIds.length > 0) {
      isDeleted = true;
      for (String id : selectedIds) {
        String mediaId = InscribeMedia.getMediaId(id, true);
        String recordId = InscribeMedia.getRecordId(id, true);
        LunaCollectionId lunaCollectionId = InscribeMedia.getCollectionId(id);

        if (deleteTarget.equals("Media")
            && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
          try {
            isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;
          } catch (Exception e) {
            logger.error("Error while deleting media- " + mediaId, e);
          }
        } else if (deleteTarget.equals("Record")
            && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())) {
          try {
            isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
          } catch (Exception e) {
            logger.error("Error while deleting record- " + recordId, e);
          }
        } else if (deleteTarget.equals("xMediaRec")
            && subject.isPermitted("delete:entity:" + lunaCollectionId.toString())
            && subject.isPermitted("delete:media:" + lunaCollectionId.toString())) {
          try {
            // For xMediaRec, an id with both parts deletes record and media together, and an id
            // with only one part deletes that part. An id with neither changes nothing.
            if (StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId))
              isDeleted =
                  inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user)
                      && isDeleted;
            else if (StringUtils.isNotEmpty(recordId))
              isDeleted = inscribe.deleteRecord(lunaCollectionId, recordId, user) && isDeleted;
            else if (StringUtils.isNotEmpty(mediaId))
              isDeleted = inscribe.deleteMedia(lunaCollectionId, mediaId, user) && isDeleted;
          } catch (Exception e) {
            logger.error("Error while deleting media- " + mediaId, e);
          }
        }
        // The index is committed after every id, and once more after the loop. The final commit
        // also runs when nothing was deleted.
        inscribe.commitIndex();
      }
    }
    inscribe.commitIndex();
    return isDeleted;
  }

  /**
   * Copies the selected media into the collection in destCollId after checking "create:media" on
   * it. It answers with a localized success text, or the failure text if any id failed.
   */
  @RequestMapping("/copy")
  public void copy(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String copyToCollIdString = request.getParameter("destCollId");
    String[] selectedIds = request.getParameterValues("activeIds");
    User user = controllerHelper.getUser(request);
    Subject subject = SecurityUtils.getSubject();
    if (!subject.isPermitted("create:media:" + copyToCollIdString)) {
      throw new Exception("User cannot copy media");
    }

    if (copyToCollIdString != null && selectedIds != null) {
      LunaCollectionId copyToCollId = new LunaCollectionId(copyToCollIdString);
      List<String> mediaIds = new ArrayList<String>();

      // Ids are reduced to their collection and media part with the record part dropped. Two ids
      // naming the same media through different records therefore copy it only once.
      for (String id : selectedIds) {
        String mediaId = InscribeMedia.getMediaId(id, true);
        if (StringUtils.isNotEmpty(mediaId)) {
          String mediaIdString = InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId);
          if (!mediaIds.contains(mediaIdString))
            mediaIds.add(mediaIdString);
        }
      }

      List<String> failedIds = new ArrayList<String>();
      for (String id : mediaIds) {
        try {
          String mediaId = InscribeMedia.getMediaId(id, true);
          MediaVo srcMedia = null;
          LunaCollectionId lunaCollectionId = null;
          if (StringUtils.isNotEmpty(mediaId)) {
            lunaCollectionId = InscribeMedia.getCollectionId(id);
            srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
          }

          // A missing source, or a book headed for a target that is not a real collection, counts
          // as a failure without any copy attempt.
          if (srcMedia == null || (!copyToCollId.isValidCollection() && srcMedia.isBook()))
            failedIds.add(id);
          else {
            MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
            Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));

            // When the media service cannot find the media by id, the media's original media id,
            // if set, supplies the collection and id to copy from.
            if (media == null) {
              String originaSrcMediaId = srcMedia.getOriginalMediaId();
              if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                lunaCollectionId = InscribeMedia.getCollectionId(originaSrcMediaId);
                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
              }
            }

            // The reference (thumbnail) media is copied first, so the main media's copy can be
            // linked to the copied reference rather than the source one.
            String refMediaId = srcMedia.getReferenceMediaId();
            MediaVo destRefMediaVo = null;
            if (StringUtils.isNotEmpty(refMediaId)) {
              MediaVo srcRefMedia = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
              destRefMediaVo =
                  mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcRefMedia, null,
                      user, inscribe);
            }

            MediaVo destMediaVo =
                mediaServiceFacade.copyMedia(copyToCollId, lunaCollectionId, srcMedia,
                    destRefMediaVo, user, inscribe);
            if (destMediaVo == null)
              throw new Exception("media move failed");
          }
        } catch (Exception e) {
          failedIds.add(id);
          logger.error("Copy failed for media " + id, e);
        }
      }

      String responseText =
          WebMessageManager.getMessage(
              MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_SUCCEEDED, request);

      if (!failedIds.isEmpty())
        responseText =
            WebMessageManager.getMessage(
                MessageManager.MessageKeys.THUMBNAIL_MEDIA_COPY_FAILED, request);

      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      JSONObject json = new JSONObject();
      json.put("response", responseText);
      outToCaller.write(json.toString());
      outToCaller.flush();
      outToCaller.close();
    }
  }

  /**
   * Moves the selected media from the request's collection to destCollId. It refuses a move into
   * the same collection, or one without delete rights at the source and create rights at the
   * target.
   */
  @RequestMapping("/move")
  public void move(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String moveToCollIdString = request.getParameter("destCollId");
    String[] selectedIds = request.getParameterValues("activeIds");
    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    LunaCollectionId moveToCollId = new LunaCollectionId(moveToCollIdString);

    Subject subject = SecurityUtils.getSubject();
    if (lunaCollectionId.toString().equals(moveToCollIdString)
        || !subject.isPermitted("delete:media:" + lunaCollectionId.toString())
        || !subject.isPermitted("create:media:" + moveToCollIdString)) {
      throw new Exception("User cannot copy media");
    }

    String responseText = null;
    List<String> failedIds = new ArrayList<String>();
    Collection srcCol = inscribe.getCollectionById(lunaCollectionId);
    Collection destCol = inscribe.getCollectionById(moveToCollId);
    CloudStorageProperty srcStorageProp = srcCol.getCloudStorageProperty();
    CloudStorageProperty destStorageProp = destCol.getCloudStorageProperty();
    // Only cloud support for SUPPL elements is compared. A cloud-enabled source with a non-cloud
    // target is refused with its own message, and nothing moves.
    boolean isSrcCloudEnabled =
        (srcStorageProp != null && srcStorageProp
            .isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString()));
    boolean isDstCloudEnabled =
        (destStorageProp != null && destStorageProp
            .isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString()));
    /*
     * prevent move of media in case of source collection having cloud enabled but dest does not
     */
    if (isSrcCloudEnabled
        && !isDstCloudEnabled)
      responseText =
          WebMessageManager.getMessage(
              MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_CLOUD_NOT_ENABLED, request);
    else if (moveToCollIdString != null && selectedIds != null) {
      List<String> mediaIds = new ArrayList<String>();

      for (String id : selectedIds) {
        String mediaId = InscribeMedia.getMediaId(id, true);
        if (StringUtils.isNotEmpty(mediaId)) {
          String mediaIdString = InscribeMedia.constructId(InscribeMedia.getCollectionId(id), null, mediaId);
          if (!mediaIds.contains(mediaIdString))
            mediaIds.add(mediaIdString);
        }
      }

      // The loop variable is reset to the source collection on every pass, because the
      // original-media fallback below may point it at another collection for one id.
      final LunaCollectionId srcCollectionId = lunaCollectionId;
      for (String id : mediaIds) {

        try {
          lunaCollectionId = srcCollectionId;
          String mediaId = InscribeMedia.getMediaId(id, true);
          MediaVo srcMedia = null;
          if (StringUtils.isNotEmpty(mediaId))
            srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

          if (srcMedia == null || (!moveToCollId.isValidCollection() && srcMedia.isBook())) {
            failedIds.add(id);
          } else {


            MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
            Media media = mediaServiceFacade.getMediaById(lunaCollectionId, Long.parseLong(mediaId));

            if (media == null) {
              String originaSrcMediaId = srcMedia.getOriginalMediaId();
              if (StringUtils.isNotEmpty(originaSrcMediaId)) {
                mediaId = InscribeMedia.getMediaId(originaSrcMediaId, true);
                lunaCollectionId = InscribeMedia.getCollectionId(originaSrcMediaId);
                srcMedia = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
              }
            }

            String refMediaId = srcMedia.getReferenceMediaId();
            MediaVo destRefMediaVo = null;
            if (StringUtils.isNotEmpty(refMediaId)) {
              MediaVo srcRefMedia = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
              destRefMediaVo =
                  mediaServiceFacade.moveMedia(moveToCollId, lunaCollectionId, srcRefMedia, null,
                      user, inscribe);
            }

            MediaVo destMediaVo =
                mediaServiceFacade.moveMedia(moveToCollId, lunaCollectionId, srcMedia,
                    destRefMediaVo, user, inscribe);

            if (destMediaVo == null)
              throw new Exception("media move failed");
          }
        } catch (Exception e) {
          failedIds.add(id);
          logger.error("move failed for media " + id, e);
        }
        // The success text is set after each id. Any failure replaces it after the loop, so one
        // failed id makes the whole answer the failure text.
        responseText =
            WebMessageManager.getMessage(
                MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_SUCCEEDED, request);
      }
    }
    if (!failedIds.isEmpty())
      responseText =
          WebMessageManager.getMessage(MessageManager.MessageKeys.THUMBNAIL_MEDIA_MOVE_FAILED,
              request);

    OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
    JSONObject json = new JSONObject();
    json.put("response", responseText);
    outToCaller.write(json.toString());
    outToCaller.flush();
    outToCaller.close();

  }

  /**
   * Opens the group editor for the selected media. It searches them, splits them into the user's
   * own, shared-editable and uneditable lists, counts drafts among the editable ones, and builds
   * the list of field names to offer.
   */
  @RequestMapping("/groupEdit")
  public ModelAndView groupEdit(HttpServletRequest request, HttpServletResponse response) {
    ModelAndView mv = new ModelAndView("groupMediaEditorView");
    controllerHelper.populateModelForUserSettings(request, mv);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
    User user = controllerHelper.getUser(request);

    Collection collection = CollectionService.getCollectionById(lunaCollectionId);
    String[] mediaIds = request.getParameterValues("activeIds");

    List<String> mediaIdList = new ArrayList<String>();

    // Ids with a media part are reduced to it and deduplicated. Ids without one are added as is.
    for (String eachid : mediaIds) {
      String mediaId = InscribeMedia.getMediaId(eachid, true);
      if (StringUtils.isNotEmpty(mediaId)) {
        if (!mediaIdList.contains(mediaId))
          mediaIdList.add(mediaId);
      } else
        mediaIdList.add(eachid);
    }
    StringBuffer query = null;

    // The query matches all selected ids at once. For a project, it also requires that the user
    // created the media or that its public flag value starts with "111".
    if (mediaIdList != null && !mediaIdList.isEmpty()) {
      query = new StringBuffer(SearchDAO.INTERNAL._ID.toString() + ":" + "(");
      for (String id : mediaIdList) {
        query.append(SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools
            .constructLunaMediaId(lunaCollectionId, null, id)));

        query.append(" ");

      }
      query.append(")");

      if (lunaCollectionId != null && !lunaCollectionId.isValidCollection()) {
        query.append(" AND (" + SearchDAO.INTERNAL._MEDIA_CREATED_BY + ":" + user.getId()
            + " OR ");
        query.append(MediaVo.INDEX_FIELD.IS_PUBLIC + ":111*)");
      }

    }

    List<String> mediaFieldList = new ArrayList<String>();
    // The collection's media fields come first. Field names found on the results are appended
    // after them.
    List<String> defaultMediaList = inscribe.getRepository().getMediaFields(lunaCollectionId);
    if (defaultMediaList != null)
      mediaFieldList.addAll(defaultMediaList);

    List<InscribeMedia> myMedia = new ArrayList<InscribeMedia>();
    List<InscribeMedia> sharedMedia = new ArrayList<InscribeMedia>();
    List<InscribeMedia> unEditableMedia = new ArrayList<InscribeMedia>();
    List<String> editMediaIds = null;
    int totalDraft = 0;
    try {
      SearchResponseDAO searchResults =
          inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null, query.toString(),
              null, null, null, 0, mediaIdList.size(), user);

      if (searchResults != null && searchResults.size() > 0) {
        editMediaIds = new ArrayList<String>();
        int n = searchResults.size();
        for (int i = 0; i < n; i++) {
          boolean commit = true;
          // Only index keys starting with "field_" and not ending in "_autocomplete" become
          // display names. The "field_" prefix and the last two characters are cut off,
          // underscores become spaces, and words are capitalized. For example,
          // "field_date_taken_s" becomes "Date Taken".
          for (String key : searchResults.getResults(i).keySet()) {
            if (!key.toLowerCase().startsWith("field_"))
              continue;

            if (key.toLowerCase().endsWith("_autocomplete"))
              continue;
            if (mediaFieldList.contains(key))
              continue;

            String display =
                WordUtils.capitalize(StringUtils.replace(key.substring(6, key.length() - 2), "_",
                    " "));
            if (!mediaFieldList.contains(display))
              mediaFieldList.add(display);
          }
          // The first _COMMIT value is parsed. A media whose value is not "true" is counted as a
          // draft when it is editable.
          commit =
              Boolean.parseBoolean((String) ((List<Object>) searchResults.getResults(i).get(
                  SearchDAO.INTERNAL._COMMIT.toString())).get(0));
          InscribeMedia thisMedia = inscribe.constructMedia(searchResults.getResults(i), collection, user);

          editMediaIds.add(String.valueOf(thisMedia.getMediaId()));
          // Media created by the user are editable. Other media are shared-editable only when the
          // third character of their public flag value is '1', and uneditable otherwise.
          if (String.valueOf(user.getId()).equals(
              (String) ((List<Object>) searchResults.getResults(i).get(
                  SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString())).get(0))) {
            myMedia.add(thisMedia);
            if (!commit)
              totalDraft += 1;

          } else {
            String publicAccess =
                (String) ((List<Object>) searchResults.getResults(i).get(
                    MediaVo.INDEX_FIELD.IS_PUBLIC.toString())).get(0);
            if (publicAccess.charAt(2) == '1') {
              sharedMedia.add(thisMedia);
              if (!commit)
                totalDraft += 1;
            } else
              unEditableMedia.add(thisMedia);
          }
        }
      }

      JSONArray fieldNameValueObject = null;
      JSONArray fieldList = new JSONArray();
      // Each field becomes an object holding a one-element field_name_value_pair array, the same
      // key name saveMediaDetails reads.
      if (mediaFieldList != null && !mediaFieldList.isEmpty()) {
        for (String eachField : mediaFieldList) {
          fieldNameValueObject = new JSONArray();
          fieldNameValueObject.add(eachField);

          fieldList.add(new JSONObject().accumulate("field_name_value_pair", fieldNameValueObject));
        }
      }
      JSONObject mediaJson = new JSONObject();
      mediaJson.accumulate("fields", fieldList);

      mv.addObject("mediaFields", mediaJson.toString());

      mv.addObject("total", Integer.valueOf(editMediaIds.size()));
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
   * Applies one set of edits to many media. It renames or sets fields, removes fields, changes
   * access and status, and saves each media with commit only when actionReq is "commit". When
   * there are no field or access changes, only the status is updated, in bulk.
   */
  @RequestMapping(value = "/groupSave", method = RequestMethod.POST)
  public void groupSave(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);
    Subject subject = SecurityUtils.getSubject();

    String data = request.getParameter("value");
    JsonParser jsonParser = new JsonParser();

    JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();
    String mediaIds = gsonObj.get("activeIds").getAsString();
    boolean commit = false;
    String action = gsonObj.get("actionReq").getAsString();
    String status = gsonObj.get("record_status").getAsString();
    if (StringUtils.isEmpty(status))
      status = null;

    if ("commit".equals(action))
      commit = true;

    if (StringUtils.isNotEmpty(mediaIds)) {
      // activeIds arrives as a bracketed list. "[4, 9]" loses its first and last characters and
      // splits into "4" and " 9", and each id is trimmed where it is used.
      String[] recordIdArray = mediaIds.substring(1, mediaIds.length() - 1).split(",");
      // Retreive the fields to be edited

      Map<String, String> fieldMap = new LinkedHashMap<String, String>();
      List<String> removeFieldList = new ArrayList<String>();

      JsonArray fieldJsonArray = (JsonArray) gsonObj.get("fields");
      JsonArray deletedFields = (JsonArray) gsonObj.get("deletedFields");
      JsonArray accessPermission = (JsonArray) gsonObj.get("accessCombine");

      if (fieldJsonArray != null) {
        int n = fieldJsonArray.size();
        for (int i = 0; i < n; i++) {
          Set<Map.Entry<String, JsonElement>> fieldUpdateJsonSet =
              ((JsonObject) fieldJsonArray.get(i)).entrySet();
          Iterator<Map.Entry<String, JsonElement>> fieldUpdateJsonIt = fieldUpdateJsonSet.iterator();

          while (fieldUpdateJsonIt.hasNext()) {
            Map.Entry<String, JsonElement> fieldEntry = fieldUpdateJsonIt.next();

            // Each field entry is [newName, value, apply, oldName]. Only entries whose apply flag
            // is true are used. A differing old name is removed, so ["Title", "X", true,
            // "Heading"] sets Title to X and removes Heading.
            JsonArray fieldUpdateJson = fieldEntry.getValue().getAsJsonArray();
            if (fieldUpdateJson != null && fieldUpdateJson.size() > 0
                && fieldUpdateJson.get(2).getAsBoolean()) {
              fieldMap.put(fieldUpdateJson.get(0).getAsString(), fieldUpdateJson.get(1)
                  .getAsString());

              if (!fieldUpdateJson.get(0).getAsString()
                  .equals(fieldUpdateJson.get(3).getAsString()))
                removeFieldList.add(fieldUpdateJson.get(3).getAsString());
            }
          }
        }
      }
      if (deletedFields != null && deletedFields.size() > 0) {
        int n = deletedFields.size();
        for (int i = 0; i < n; i++) {
          removeFieldList.add(deletedFields.get(i).getAsString());
        }
      }
      boolean updateAccess = false, isPublic = false, isPublicRead = false, isPublicEdit = false, isPublicDelete =
          false;
      // accessCombine element 1 says whether access changes at all. Element 0, when it is an
      // array, makes the media public, with its elements 1 to 3 as read, edit and delete. When
      // element 0 is not an array, the update makes the media non-public.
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

      if (fieldMap.isEmpty() && removeFieldList.isEmpty() && !updateAccess) {
        if (status != null) {
          List<String> mediaIdList = new ArrayList<String>();
          List<String> fields = new ArrayList<String>();
          fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
          // Without the super admin role, the status change is limited to ids the search finds as
          // created by this user. Each id is quoted through quoteQueryValue so it cannot alter the
          // query. A super admin updates every id given.
          if (!(subject.hasRole(PermissionManager.getRoleSuperAdmin()))) {

            StringBuilder query = new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString());
            query.append(":(");
            for (String id : recordIdArray)
              query.append(quoteQueryValue(id.trim())).append(" ");

            query.append(")");
            query.append(" AND ").append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString())
                .append(":").append(user.getId());

            SearchResponseDAO sr =
                inscribe.findRecords(lunaCollectionId, Template.entityType.Media, null,
                    query.toString(), fields, null, null, 0, recordIdArray.length, user);
            if (sr != null && sr.size() > 0)
              for (int i = 0; i < sr.size(); i++) {
                String id =
                    (String) sr.getResults(i).get(
                        SearchDAO.INTERNAL._MEDIAID.toString()).iterator().next();
                mediaIdList.add(id);
              }
          } else
            for (String id : recordIdArray)
              mediaIdList.add(id);

          inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
          inscribe.commitIndex();
        }
      } else {
        List<String> mediaFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        // Field edits run only when the collection defines media fields. Each media is loaded
        // draft first, then committed.
        if (mediaFields != null && !mediaFields.isEmpty())
          for (final String id : recordIdArray) {
            MediaVo media = inscribe.getMediaXml(lunaCollectionId, id.trim(), false);
            if (media == null)
              media = inscribe.getMediaXml(lunaCollectionId, id.trim(), true);

            // Each media is edited only by its owner or when it allows public edits. Others are
            // skipped silently.
            if (media != null
                && (String.valueOf(user.getId()).equals(media.getOwner()) || media.isPublicEdit())) {

              if (!(fieldMap.isEmpty() && removeFieldList.isEmpty())) {

                // A media with no fields first gets its image analysis transcript, labels and
                // landmarks copied in as fields. The group edit then keeps them instead of saving
                // a media with only the edited fields.
                if (!media.hasFields()) {
                  ImageAnalysis ia = media.getImageAnalysis();
                  if (ia != null && ia.getTranscript() != null)
                    media.addField("transcript", ia.getTranscript());
                  if (ia != null && ia.getLabels() != null)
                    for (String label : ia.getLabels()) {
                      media.addField("label", label);
                    }
                  if (ia != null && ia.getLandmarks() != null) {
                    Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
                    for (String landmark : landMarkSet) {
                      media.addField("landmark", landmark);
                    }
                  }
                }

                // Removals run before additions, so a renamed field's old name is dropped and its
                // new name is then set.
                for (String removeField : removeFieldList)
                  media.removeField(removeField);

                for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                  media.addField(fieldEntry.getKey(), fieldEntry.getValue());
                }
              }

              if (updateAccess) {
                media.setPublic(isPublic);
                if (isPublic) {
                  media.setPublicRead(isPublicRead);
                  media.setPublicEdit(isPublicEdit);
                  media.setPublicDelete(isPublicDelete);
                }
              }

              // Only the owner's media get the new status. Public-edit users can change fields and
              // access but not status.
              if (String.valueOf(user.getId()).equals(media.getOwner()) && status != null)
                media.setStatus(status);

              inscribe.saveMedia(lunaCollectionId, media, user, "group edited", commit);
            }

          }
      }
    }
  }

  /**
   * Quotes a value for the search query. Backslashes are doubled before quotes are escaped, so the
   * added escapes are not doubled again. For example, a"b\c becomes "a\"b\\c".
   */
  private static String quoteQueryValue(String value) {
    return "\"" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "\"", "\\\"") + "\"";
  }

  /**
   * Sets a reference (custom thumbnail) media on the media in id. The reference is either an
   * uploaded file, imported into the media's batch, or an existing media named by refMediaId. Both
   * media are saved, and the updated media is returned as a JSON array.
   */
  @RequestMapping(value = "/referenceMedia", method = RequestMethod.POST)
  public void referenceMedia(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);

    Collection collection = CollectionService.getCollectionById(lunaCollectionId);

    MultipartHttpServletRequest multipartRequest = null;
    Iterator<String> fileNames = null;
    List<File> mediaFiles = null;

    List<InscribeMedia> media = null;
    List<String> idList = new ArrayList<String>();
    String id = request.getParameter("id");
    String refMediaId = request.getParameter("refMediaId");

    idList.add(id);
    media = inscribe.getMediaList(lunaCollectionId, idList, user);

    if (request instanceof MultipartHttpServletRequest) {
      // cast the HttpServletRequest as MultipartHttpServletRequest
      // to work with the upload files
      multipartRequest = (MultipartHttpServletRequest) request;
      fileNames = multipartRequest.getFileNames();
    }

    if (fileNames != null) {
      mediaFiles = new ArrayList<File>();

      while (fileNames.hasNext()) {
        MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

        if (uploadedFile != null) {
          // create the temporary file
          File currentFile = new File(mediaUploadDir, FilenameUtils.getName(uploadedFile.getOriginalFilename()));
          uploadedFile.transferTo(currentFile);

          // copy the file to the collection dir
          inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
          // After saving into the collection, the list holds the copy in the collection's folder,
          // not the staged file.
          currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId, currentFile.getName(), null));

          mediaFiles.add(currentFile);
        }
      }
    }
    List<MediaVo> refMediaList = new ArrayList<MediaVo>();
    // mediaFiles == null is for when reference media is selected from pop-up mediaList, not file.
    if (mediaFiles != null && !mediaFiles.isEmpty()) {

      MediaImporter mediaImporter = new MediaImporter(inscribe);
      long batchId = -1;

      idList.add(id);
      media = inscribe.getMediaList(lunaCollectionId, idList, user);
      if (media != null && media.size() > 0)
        batchId = media.get(0).getBatchId();

      // A batch id below 1 means the media has no usable batch, so the importer's default batch
      // for the collection and user is used.
      if (batchId < 1)
        batchId = mediaImporter.getDefaultBatchId(collection, user);

      refMediaList =
          mediaImporter.importMedia(batchId, mediaFiles, collection, user,
              "Media import thru adding custom thumbnail " + id);
    } else if (refMediaId != null) {
      MediaVo thisRefMediaXml = inscribe.getMediaXml(lunaCollectionId, refMediaId, true);
      refMediaList.add(thisRefMediaXml);
    }

    // reference media

    if (refMediaList != null && !refMediaList.isEmpty()) {

      // Only the first imported or selected media becomes the reference. It is marked referenced
      // and saved before the link is made, so the unreferenced-orphan filters leave it out.
      MediaVo refMediaXml = refMediaList.get(0);
      refMediaXml.setReferenced(true);

      // Save the reference media
      inscribe.saveMedia(lunaCollectionId, refMediaXml, user, "Custom Thumbnail uploaded", true);
      // The media is read at index 0 of the list fetched for id, so id must resolve to at least
      // one media here.
      MediaVo mediaXml =
          inscribe
              .getMediaXml(lunaCollectionId, String.valueOf(media.get(0).getMediaId()), true);
      // link the reference image to the media
      inscribe.updateMediaXmlReferenceImage(lunaCollectionId, mediaXml, refMediaXml.getId(), user);

      // Save the media
      inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Custom Thumbnail Added", true);

      StringBuilder mediaQuery =
          new StringBuilder(SearchDAO.INTERNAL._MEDIAID.toString()).append(":").append(mediaXml.getId());

      InscribeMediaSearchResult mediaSearchResult =
          inscribe.findMedia(lunaCollectionId, mediaQuery.toString(), null, null, null, user);

      OutputStreamWriter outToCaller =
          new OutputStreamWriter(response.getOutputStream());
      if (mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList()))
        outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
      outToCaller.flush();
      outToCaller.close();
    }
  }

  /**
   * Unlinks the reference media and echoes the media id. On failure it answers 405 with an empty
   * body.
   */
  @RequestMapping(value = "/unlinkReferenceMedia", method = RequestMethod.POST)
  public void unlinkReferenceMedia(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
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
    } catch (Exception e) {
      logger.error("Could not unlink reference media!", e);
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
      outToCaller.write("");
      outToCaller.flush();
      outToCaller.close();
    }
  }


  /**
   * Imports uploaded files as supplemental files of the media in id, into that media's batch or
   * the default batch. It throws when the media has no committed version. Nothing is written back.
   */
  @RequestMapping(value = "/supplementMedia", method = RequestMethod.POST)
  public void supplementMedia(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);

    Collection collection = CollectionService.getCollectionById(lunaCollectionId);

    MultipartHttpServletRequest multipartRequest = null;
    Iterator<String> fileNames = null;
    List<File> mediaFiles = null;

    String id = request.getParameter("id");
    MediaVo srcMedia =
        inscribe.getMediaXml(lunaCollectionId, InscribeMedia.getMediaId(id, true), true);
    if (srcMedia == null)
      throw new Exception("Invalid Media");

    if (request instanceof MultipartHttpServletRequest) {
      // cast the HttpServletRequest as MultipartHttpServletRequest
      // to work with the upload files
      multipartRequest = (MultipartHttpServletRequest) request;
      fileNames = multipartRequest.getFileNames();
    }

    if (fileNames != null) {
      mediaFiles = new ArrayList<File>();

      while (fileNames.hasNext()) {
        MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

        if (uploadedFile != null) {
          // create the temporary file
          File currentFile = new File(mediaUploadDir, FilenameUtils.getName(uploadedFile.getOriginalFilename()));
          uploadedFile.transferTo(currentFile);

          // copy the file to the collection dir
          inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
          currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId, currentFile.getName(), null));

          mediaFiles.add(currentFile);
        }
      }
    }
    if (mediaFiles != null && !mediaFiles.isEmpty()) {

      MediaImporter mediaImporter = new MediaImporter(inscribe);
      // The media's batch id must be numeric, or parseLong throws before any import.
      long batchId = Long.parseLong(srcMedia.getBatchId());
      if (batchId < 1)
        batchId = mediaImporter.getDefaultBatchId(collection, user);

      mediaImporter.importSupplMedia(batchId, srcMedia, mediaFiles, collection, user,
          "Media import thru adding custom thumbnail " + id);
    }
  }

  /**
   * Deletes one supplemental file when both ids are given and "delete:source" is permitted. On
   * failure it answers 400 with the exception message as the body.
   */
  @RequestMapping(value = "/deleteSuppl", method = RequestMethod.POST)
  public void deleteSuppl(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    User user = controllerHelper.getUser(request);
    String mediaId = request.getParameter("mediaId");
    String supplElementId = request.getParameter("supplId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    Subject subject = SecurityUtils.getSubject();

    if (StringUtils.isNotEmpty(mediaId) && StringUtils.isNotEmpty(supplElementId)
        && subject.isPermitted("delete:source:" + lunaCollectionId.toString())) {
      try {
        inscribe.deleteSupplMedia(lunaCollectionId, mediaId, supplElementId, user);
        inscribe.commitIndex();
      } catch (Exception ex) {
        logger.error("Error in deleting supplemental file: [Media ID: " + mediaId + ", Supplemental ID:" + supplElementId + "]", ex);

        response.setCharacterEncoding("UTF-8");
        response.setContentType(MediaType.APPLICATION_JSON.toString());
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        OutputStreamWriter outToCaller =
            new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        outToCaller.write(ex.getMessage());
        outToCaller.flush();
        outToCaller.close();
      }
    }
  }

  /**
   * Imports uploaded files as supplementals of srcMediaId and echoes that id on success, or
   * answers 417 with an empty body when the import fails. The request must be multipart, or the
   * cast throws.
   */
  @RequestMapping(value = "/supplemental", method = RequestMethod.POST)
  public void supplemental(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);

    Collection collection = CollectionService.getCollectionById(lunaCollectionId);

    MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
    List<File> supplFiles = null;
    MediaVo srcMedia = null;

    String srcMediaId = request.getParameter("srcMediaId");

    Iterator<String> fileNames = multipartRequest.getFileNames();
    if (fileNames != null) {
      srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, false);
      if (srcMedia == null)
        srcMedia = inscribe.getMediaXml(lunaCollectionId, srcMediaId, true);

      supplFiles = new ArrayList<File>();

      while (fileNames.hasNext()) {
        MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());

        if (uploadedFile != null) {
          // create the temporary file
          File currentFile = new File(mediaUploadDir, FilenameUtils.getName(uploadedFile.getOriginalFilename()));
          uploadedFile.transferTo(currentFile);

          // copy the file to the collection dir
          inscribe.getFileManager().saveFile(lunaCollectionId, currentFile);
          currentFile = new File(inscribe.getFileManager().getFullPath(lunaCollectionId, currentFile.getName(), null));

          supplFiles.add(currentFile);
        }
      }
    }
    if (supplFiles != null && !supplFiles.isEmpty()) {

      MediaImporter mediaImporter = new MediaImporter(inscribe);
      long batchId = -1;
      // With no source media found, the batch id stays -1, so the default batch is used and the
      // importer receives a null source media.
      if (srcMedia != null)
        batchId = Long.parseLong(srcMedia.getBatchId());
      if (batchId < 1)
        batchId = mediaImporter.getDefaultBatchId(collection, user);

      try {
        mediaImporter.importSupplMedia(batchId, srcMedia, supplFiles, collection, user,
            "Supplement import thru Media Editor");

        response.setCharacterEncoding("UTF-8");
        OutputStreamWriter outToCaller =
            new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        outToCaller.write(srcMediaId);
        outToCaller.flush();
        outToCaller.close();
      } catch (Exception e) {
        logger.error("Error in importing suppl media", e);
        response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
        OutputStreamWriter outToCaller =
            new OutputStreamWriter(response.getOutputStream(), "UTF-8");
        outToCaller.write("");
        outToCaller.flush();
        outToCaller.close();
      }
    }

  }

  /**
   * Collects the supplemental batch elements of each requested media into one JSON array. It finds
   * each media's raw batch element first and then the supplementals under it in the same batch.
   * Ids that fail are logged and skipped.
   */
  @RequestMapping("/getSupplementals")
  public void getSupplementals(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String[] mediaIdList = req.getParameterValues("mediaId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
    Collection collection = null;
    MediaBatchService mediaBatchService = new MediaBatchService();

    if (mediaIdList != null && mediaIdList.length > 0) {
      List<MediaBatchElement> supplElements = new ArrayList<MediaBatchElement>();

      if (lunaCollectionId != null)
        collection = CollectionService.getCollectionById(lunaCollectionId);

      for (String id : mediaIdList) {
        String mediaId = null;

        // A new Id request
        if (!StringUtils.isNumeric(id)) {
          mediaId = InscribeMedia.getMediaId(id, true);
          if (lunaCollectionId == null)
            collection = CollectionService.getCollectionById(InscribeMedia.getCollectionId(id));
        } else
          mediaId = id;
        try {
          MediaVo mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, false);
          if (mediaXml == null)
            mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, true);

          MediaBatchElement mbe =
              mediaBatchService.getRawMediaBatchElement(Long.valueOf(mediaXml.getBatchId()),
                  Long.valueOf(mediaId),
                  collection);
          supplElements.addAll(mediaBatchService
              .getMediaSupplElements(Long.valueOf(mediaXml.getBatchId()).longValue(),
                  mbe.getBatchElementId(),
                  collection));
        } catch (Exception e) {
          logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);

        }
      }
      resp.setCharacterEncoding("UTF-8");
      resp.setContentType(MediaType.APPLICATION_JSON.toString());
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write(JSONArray.fromObject(supplElements).toString());
      outToCaller.flush();
      outToCaller.close();
    }

  }

  @RequestMapping("/getSupplInfo")
  public void getSupplInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String mediaId = req.getParameter("mediaId");
    String supplId = req.getParameter("supplId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

    // Both ids are required. Their absence is logged and thrown instead of answered with an empty
    // body.
    if (StringUtils.isEmpty(mediaId) || StringUtils.isEmpty(supplId)) {
      logger.error("mediaid or supplId is not provided");
      throw new Exception("mediaid or supplId is not provided");
    }

    try {
      MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, false);
      if (mediaXml == null) {
        mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
      }
      // The supplemental's JSON object is wrapped by JSONArray.fromObject, so the client receives
      // an array.
      JSONObject supplJson = mediaXml.getMediaSupplJsonById(supplId);
      resp.setCharacterEncoding("UTF-8");
      resp.setContentType(MediaType.APPLICATION_JSON.toString());
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write(JSONArray.fromObject(supplJson).toString());
      outToCaller.flush();
      outToCaller.close();
    } catch (Exception e) {
      logger.error("Error while retreiving the media info for " + mediaId + "\n", e);
    }
  }

  /**
   * Streams one supplemental file as an attachment named after its source file name, only when
   * "export:source" is permitted. Returning null renders no view, since the body was already
   * written; without permission the response is left empty.
   */
  @RequestMapping("/downloadSupplMedia")
  public ModelAndView downloadSupplMedia(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String mediaId = req.getParameter("mediaId");
    String supplId = req.getParameter("supplId");
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
    User user = controllerHelper.getUser(req);
    Subject subject = SecurityUtils.getSubject();

    try {
      if (subject.isPermitted("export:source:" + lunaCollectionId.toString())) {
        String supplDownloadUrl =
            inscribe.getSupplDownloadLink(lunaCollectionId, mediaId, supplId, user);
        MediaBatchElement mbe = inscribe.getSupplElement(lunaCollectionId, mediaId, supplId, user);

        resp.setContentType("application/x-download");
        resp.setHeader("Content-Disposition", "attachment; filename=" + mbe.getSrcFileName());
        // The remote download URL is fetched and copied straight into this response, so the file
        // passes through the server rather than redirecting the client.
        processRequest(new URI(supplDownloadUrl), resp);

        resp.getOutputStream().flush();
        resp.getOutputStream().close();
      }
    } catch (Exception e) {
      logger.error("Error while downloading suppl Media, supplId =  " + supplId + ", mediaId = "
          + mediaId + "\n", e);
    }
    return null;
  }

  /**
   * Returns every annotation from the image analysis of each requested media as one JSON array. A
   * media without analysis throws, and the whole request is then logged with no body written.
   */
  @RequestMapping("/annotations")
  public void getAnnotations(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String[] mediaIds = req.getParameterValues("mediaId");
    List<Annotation> annotList = new ArrayList<Annotation>();

    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);

    if (mediaIds == null) {
      logger.error("mediaid is not provided");
      throw new Exception("mediaid is not provided");
    }

    try {
      for (int i = 0; i < mediaIds.length; i++) {
        MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaIds[i], false);
        if (mediaXml == null) {
          mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaIds[i], true);
        }
        ImageAnalysis ia = mediaXml.getImageAnalysis();
        annotList.addAll(ia.getAnnotations());
      }
      resp.setCharacterEncoding("UTF-8");
      resp.setContentType(MediaType.APPLICATION_JSON.toString());
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write(JSONArray.fromObject(annotList).toString());
      outToCaller.flush();
      outToCaller.close();
    } catch (Exception e) {
      logger.error("Error while retreiving annotations for " + mediaIds + "\n", e);
    }
  }

  /**
   * Replaces the text of one annotation, found by its temporary id, in the committed media's image
   * analysis and saves it committed. It answers 420 when the media is missing or the content is
   * blank, and always writes "{}".
   */
  @RequestMapping(value = "/annotation", method = RequestMethod.POST)
  public void editAnnotation(HttpServletRequest req, HttpServletResponse resp,
      @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
      @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId,
      @RequestParam(value = "annotContent", required = true, defaultValue = "") String annotContent)
          throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
    User user = controllerHelper.getUser(req);

    logger.error(" In edit annotation ");

    try {
      String mediaId = CollectionTools.getMediaId(id);
      MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
      if (mediaXml != null && StringUtils.isNotBlank(annotContent)) {
        ImageAnalysis ia = mediaXml.getImageAnalysis();
        AnnotationObj aObj = ia.getAnnotationById(tempId);
        if (aObj != null) {
          aObj.setAnnotation(annotContent);
          ia.updateAnnotation(tempId, aObj);
          mediaXml.addImageAnalysis(ia);

          try {
            // A save failure is only logged, and status 200 is still set below.
            inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Annotation edit", true);
          } catch (Exception e) {
            logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
          }

          resp.setStatus(200);
        }
      } else {
        resp.setStatus(420);
      }
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write("{}");
      outToCaller.flush();
      outToCaller.close();

    } catch (Exception e) {
      logger.error("Cannot edit annotation " + tempId + "\n", e);
    }

  }

  /**
   * Removes one annotation by temporary id from the committed media's analysis and saves it. The
   * status is 200 only when the removal reported success, and the deleted id is always echoed
   * back.
   */
  @RequestMapping(value = "/annotation", method = RequestMethod.DELETE)
  public void deleteAnnotation(HttpServletRequest request, HttpServletResponse response,
      @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
      @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId)
          throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);

    logger.error(" In delete annotation ");

    try {
      String mediaId = CollectionTools.getMediaId(id);
      MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
      if (mediaXml != null) {
        /*
         * Delete annotation from the media's image analysis
         */
        boolean deleted = false;
        try {
          ImageAnalysis ia = mediaXml.getImageAnalysis();
          deleted = ia.deleteAnnotationById(tempId);
          mediaXml.addImageAnalysis(ia);
          inscribe.saveMedia(lunaCollectionId, mediaXml, user, "Annotation delete", true);
        } catch (Exception e) {
          logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
        }

        if (deleted)
          response.setStatus(HttpServletResponse.SC_OK);
        else {
          response.setStatus(420);
        }
      }
      response.setCharacterEncoding("UTF-8");
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      JSONObject toReturn = new JSONObject();
      toReturn.put("deletedId", tempId);
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(response.getOutputStream(), "UTF-8");
      outToCaller.write(toReturn.toString());
      outToCaller.flush();
      outToCaller.close();

    } catch (Exception e) {
      logger.error("Cannot delete annotation " + tempId + "\n", e);
    }
  }

  /**
   * Publishes one annotation once for each record that uses the media, with the record folded into
   * the annotation's media id. It answers 200 when at least one publish returned an annotation,
   * and 420 otherwise.
   */
  @RequestMapping(value = "/annotation/publish", method = RequestMethod.POST)
  public void publishAnnotation(HttpServletRequest request, HttpServletResponse resp,
      @RequestParam(value = "mediaId", required = true, defaultValue = "") String id,
      @RequestParam(value = "tempId", required = true, defaultValue = "") String tempId)
          throws Exception {
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    User user = controllerHelper.getUser(request);
    List<String> recordIds = new ArrayList<String>();

    try {
      String mediaId = CollectionTools.getMediaId(id);
      MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);

      SearchResponseDAO sr = null;
      // Records are searched only in a real collection. For a project id the record list stays
      // empty, nothing is published, and the answer is 420.
      if (lunaCollectionId.isValidCollection() == true) {
        // If collection is valid get recordIds which contains requested mediaId.
        List<String> fields = new ArrayList<String>();
        fields.add(SearchDAO.INTERNAL._RECORDID.toString());
        fields.add(SearchDAO.INTERNAL._STATUS.toString());
        fields.add(SearchDAO.INTERNAL._COMMIT.toString());
        sr =
            inscribe.findRecords(lunaCollectionId, Template.entityType.InscribeMedia,
                null,
                SearchDAO.INTERNAL._MEDIAID.toString() + ":" + mediaId, null, fields, null, null, 0, -1, user);
      }

      if (sr != null && sr.size() > 0) {
        int n = sr.size();
        for (int i = 0; i < n; i++) {
          Map<String, java.util.Collection<Object>> eachResult = sr.getResults(i);
          String recordId =
              (String) ((List<Object>) eachResult.get(SearchDAO.INTERNAL._RECORDID.toString())).get(0);
          recordIds.add(recordId);
        }
      }

      if (mediaXml != null) {
        ImageAnalysis ia = mediaXml.getImageAnalysis();
        AnnotationObj aObj = ia.getAnnotationById(tempId);
        if (aObj != null) {
          boolean isPublished = false;

          Annotation publishedAnnot = null;

          for (String recordId : recordIds) {

            aObj.setMediaId(CollectionTools.constructLunaMediaId(lunaCollectionId, recordId, mediaId));
            logger.debug("Publishing annotation: " + aObj.getTempId() + " for item: " + aObj.getMediaId());
            // Scale annotation to original image height and width.
            aObj = scaleRegion(aObj, mediaXml);

            publishedAnnot = publishAnnotation(aObj);
            if (publishedAnnot != null)
              isPublished = true;
          }
          if (isPublished)
            resp.setStatus(200);
          else {
            resp.setStatus(420);
          }
        }
      }
      OutputStreamWriter outToCaller =
          new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
      outToCaller.write("{}");
      outToCaller.flush();
      outToCaller.close();
    } catch (Exception e) {
      logger.error("Cannot delete annotation " + tempId + "\n", e);
    }
  }

  /**
   * Assume this is an image already loaded into Luna
   */
  @RequestMapping(value = "/imageAnalysis", method = RequestMethod.POST)
  public ModelAndView buildImageAnalysis(HttpServletRequest request, HttpServletResponse response,
      @RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId)
          throws Exception {
    // Runs the analysis service on a media, stores the result in the committed media, and returns
    // its annotations as JSON.
    ImageAnalysis ia = null;

    String collectionId = controllerHelper.getCollectionIdString(request);
    String[] options = request.getParameterValues("options");

    List<Integer> features = new ArrayList<Integer>();

    if (StringUtils.isEmpty(mediaId) || StringUtils.isEmpty(collectionId) || (options == null)) {
    }

    LunaCollectionId lcid = new LunaCollectionId(collectionId);
    Collection collection = CollectionService.getCollectionById(lcid);

    // Each known option name, matched ignoring case, adds its feature code, and unknown names add
    // nothing. A null options array throws at this loop.
    for (String f : options) {
      if (f.equalsIgnoreCase("LABEL_DETECTION")) {
        features.add(1);
      }
      if (f.equalsIgnoreCase("LANDMARK_DETECTION")) {
        features.add(3);
      }
      if (f.equalsIgnoreCase("TEXT_DETECTION")) {
        features.add(2);
      }
      if (f.equalsIgnoreCase("DOCUMENT_TEXT_DETECTION")) {
        features.add(8);
      }
    }

    User user = controllerHelper.getUser(request);
    MediaVo mediaXml = inscribe.getMediaXml(lcid, mediaId, true);

    if (mediaXml == null) {
      logger.error("Unable to locate local file for media: " + mediaId);
    }

    String[] idList = new String[] { mediaId };
    List<InscribeMedia> ims = inscribe.getMediaList(lcid, Arrays.asList(idList), user);

    // With no service or no recognized feature, no analysis runs and the returned model has no
    // annotations.
    if (googleVisionService != null && features.size() > 0) {
      Media m = inscribe.constructMedia(mediaXml, collection, user);
      m.setLunaCollectionId(lcid);
      InscribeMedia im = new InscribeMedia(lcid, ims.get(0).getRecordId(), m);
      ia = googleVisionService.requestAnalysis(im, lcid, mediaXml, features);
      // save the analysis in the media and the repository

      if (ia != null) {
        mediaXml.addImageAnalysis(ia);
        // The analysis is saved committed, and a failed save is only logged, so the annotations
        // are still returned to the client.
        try {
          inscribe.saveMedia(collection.getId(), mediaXml, user, "Image Analysis added thru uploader", true);
        } catch (Exception e) {
          logger.error("MediaVo Xml could not be saved in repository-" + e.toString());
        }
      }
    }

    ModelAndView mv = new ModelAndView(new MappingJackson2JsonView());
    if (ia != null && ia.getAnnotations() != null)
      mv.addObject(ia.getAnnotations());
    return mv;
  }

  /**
   * Assume this is an image already loaded into Luna
   */
  @RequestMapping(value = "/imageAnalysis", method = RequestMethod.GET)
  public ModelAndView fetchImageAnalysis(HttpServletRequest request, HttpServletResponse response,
      @RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId)
          throws Exception {

    // Returns the annotations already stored in the committed media's image analysis without
    // running a new analysis.
    String collectionId = controllerHelper.getCollectionIdString(request);

    if (StringUtils.isEmpty(mediaId) || StringUtils.isEmpty(collectionId)) {
    }

    LunaCollectionId lcid = new LunaCollectionId(collectionId);

    MediaVo mediaXml = inscribe.getMediaXml(lcid, mediaId, true);

    if (mediaXml == null) {
      logger.error("Unable to locate local file for media: " + mediaId);
    }

    ImageAnalysis ia = mediaXml.getImageAnalysis();

    ModelAndView mv = new ModelAndView(new MappingJackson2JsonView());
    if (ia != null && ia.getAnnotations() != null)
      mv.addObject(ia.getAnnotations());
    return mv;
  }

  /**
   * Fetches the URI with GET and copies the body into the servlet response. The status is set to
   * 200 before the fetch starts, and the request callback adds nothing to the outgoing request.
   */
  private void processRequest(URI uri, HttpServletResponse response) {

    RestTemplate restTemplate = new RestTemplate();

    response.setStatus(HttpServletResponse.SC_OK);

    restTemplate.execute(uri, HttpMethod.GET, new RequestCallback() {
      @Override
      public void doWithRequest(ClientHttpRequest requestCallback) throws IOException {

        // nothing
      }

    }, new ResponseExtractor<Void>() {
      @Override
      public Void extractData(ClientHttpResponse responseExtractor) throws IOException {
        IOUtils.copy(responseExtractor.getBody(), response.getOutputStream());
        return null;
      }
    }

        );
  }

  /**
   * Logs in to the exporter and, only on success, exports the annotation. A failed login is logged
   * with the exporter's create URL, and null is returned, which the publish endpoint counts as not
   * published.
   */
  private Annotation publishAnnotation(Annotation annot) {
    logger.info("mce = " + annotationExporter);
    Annotation publishedAnnot = null;
    // Log in to the exporter before publishing.
    if (annotationExporter.login()) {
      publishedAnnot = annotationExporter.export(annot);
    } else {
      // handle login failure
      logger.error("Unable to login! Url: " + annotationExporter.getCreateUrl());
    }
    return publishedAnnot;
  }

  /**
   * Rescales an annotation drawn on a displayed image to the media's full size. A single ratio,
   * maximum height over the drawn image's height, is used for position and size alike. For
   * example, an image drawn 500 high on a 2000-high original gives a scale of 4, so an x position
   * of 100 becomes 400 and a height of 50 becomes 200.
   */
  private AnnotationObj scaleRegion(AnnotationObj annot, MediaVo mediaXml) {
    int maxHeight = mediaXml.getMaxHeight();
    int maxWidght = mediaXml.getMaxWidth();

    int annotImgH = annot.getImgHeight();
    annot.getImgWidth();

    double scale = (double) maxHeight / annotImgH;

    annot.setfHeight((int) (annot.getfHeight() * scale));
    annot.setfWidth((int) (annot.getfWidth() * scale));
    // The stored image size becomes the media's maximum, so scaling this object again gives a
    // ratio of 1.
    annot.setImgHeight(maxHeight);
    annot.setImgWidth(maxWidght);
    annot.setxPos((int) (annot.getxPos() * scale));
    annot.setyPos((int) (annot.getyPos() * scale));

    return annot;
  }

  /**
   * -1 tells Spring that this controller does not report a last-modified time, so each response is
   * built fresh.
   */
  @Override
  public long getLastModified(HttpServletRequest request) {
    return -1;
  }

  /**
   * Injects the project editor that get() needs for project include and exclude lists.
   */
  public void setProjectEditor(ProjectEditor projectEditor) {
    this.projectEditor = projectEditor;
  }

  /**
   * Sets the staging directory used by the three upload handlers.
   */
  public void setMediaUploadDir(String mediaUploadDir) {
    this.mediaUploadDir = mediaUploadDir;
  }

  @Autowired
  public void setGoogleVisionService(GoogleVisionService googleVisionService) {
    this.googleVisionService = googleVisionService;
  }

  @Autowired
  public void setAnnotationExporter(AnnotationExporter annotationExporter) {
    this.annotationExporter = annotationExporter;
  }
}
