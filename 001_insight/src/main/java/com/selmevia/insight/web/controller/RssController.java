/*
 * Builds a feed of media results for one request. handleMediaSearch reads paging, media group,
 * query and collection limits from the request and builds a MediaSearchCriteria, adding facets and
 * then sort fields through addSortFieldsToSeachCriteria. It then either lists a media group's
 * members or runs a paged search through the InsightFacade. Non-image results are fetched in full,
 * and the view gets the results, collections, total count and a summary message. dispatchRequest
 * is the handler entry and simply delegates; the facade and view name are the only state, injected
 * through setters.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@SuppressWarnings({"unchecked", "rawtypes"})
public class RssController extends MultiActionController {

  // Every search, count and lookup goes through this facade, so it must be injected before any
  // request is handled.
  protected InsightFacade insight;

  // Name of the view rendered for every feed; setViewName can replace this default.
  protected String viewName = "simpleContentAtomView";

  // Caps the page size. It is also the page size given to PagedResults and the ceiling for the
  // "showing recent" count.
  public static final int MAXIMUMITEMSPERPAGE = 250;

  // Field that results are sorted on, descending, when the request names no sort fields.
  public static final String TIMESTAMP_FIELD_NAME = "_processedDateMilli";

  public void setViewName(String viewName) {
    this.viewName = viewName;
  }

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  // Takes the request and response pair expected of MultiActionController handler methods.
  public ModelAndView dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
    return handleMediaSearch(request, response);
  }

  private ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    ModelAndView mv = new ModelAndView(viewName);
    // Defaults are offset 0 and page size 250; a group id of -1 means no group, so the search
    // branch runs.
    int offset = ParameterManager.getOffset(request, 0);
    int pageSize = ParameterManager.getPageSize(request, MAXIMUMITEMSPERPAGE);
    int mgid = ParameterManager.getMediaGroupId(request, -1);
    int totalMediaCount = -1;
    String query = ParameterManager.getQuery(request);
    String fullTextSearch = ParameterManager.getFullTextSearch(request);
    String isFullData = request.getParameter("fullData");
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    List<Media> multimedia = new ArrayList<Media>();

    // Model metadata for the view: mgid is always present, while isFullData is present only when
    // the request carries that parameter.
    HashMap meta = new HashMap<String, Object>();
    meta.put("mgid", mgid);

    if (isFullData != null) {
      meta.put("isFullData", isFullData);
    }

    // For example, a requested page size of 1000 becomes 250.
    if (pageSize > MAXIMUMITEMSPERPAGE) {
      pageSize = MAXIMUMITEMSPERPAGE; // no more than 250 items for RSS.
    }

    List<MediaCollection> lc = new ArrayList<MediaCollection>();
    // An explicit limitCollections parameter selects from the authenticated entity's collections;
    // otherwise the collections stored in the session are reused.
    if (ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0) {

      lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(),
          ParameterManager.getLimitCollections(request));
    }
    else if (SessionManager.getCollectionsInContext(request).size() > 0) {
      lc = SessionManager.getCollectionsInContext(request);
    }
    // With no collection to search, null is returned and no model or view is built.
    if (lc.size() == 0) {
      return null;
    }

    MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

    try {
      if (StringUtils.isNotEmpty(query)) {
        // A single-term full-text query is widened to both search fields. For example, cat becomes
        // "simpleSearchField|cat OR fullTextSearchField|cat".
        if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
          List<String> terms = searchCriteria.parseTerms(query);
          if (terms.size() == 1) {
            query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
          }
        }
        searchCriteria.parse(query, lc, false);
        if (CollectionUtils.isNotEmpty(lc)) {
          searchCriteria.setCollectionLimit(lc);
        }
        searchCriteria.setW4FilteredSearch(false);
        // Stores the resulting collection limit in the session, where the fallback above finds it
        // on later requests.
        SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());

      }
    } catch (InvalidSearchQuery e) {
      // TODO: set errors here
    }
    MediaSearchResult sr = null;
    List<MediaResult> mrs = null;

    List<MediaField> mediaFields = new ArrayList<MediaField>();
    try {
      // If the lookup fails, the field list stays empty and is still handed to the search.
      mediaFields = insight.getMediaFields(lc);
    } catch (Exception e) {
      // ignored; the field list stays empty
    }
    // With no query, or a failed parse, the criteria has no limit yet, so it falls back to the
    // selected collections; the sort-field lookup below depends on this limit.
    if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
      searchCriteria.setCollectionLimit(lc);
    }

    MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
    addSortFieldsToSeachCriteria(request, searchCriteria, mediaFields);

    try {

      // The group branch ignores the query, offset and page size, and returns every member of the
      // group across collections.
      if (mgid > 0) {
        MediaGroup mediaGroup = insight.getMediaGroup(mgid, null, "");
        meta.put("groupName", mediaGroup.getDisplayName());

        List<MediaResult> results = new ArrayList<MediaResult>();

        results.addAll(insight.findMediaByGroupAllCollections(
            SessionManager.getAuthenticatedEntity(request), mediaGroup));

        List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(
            SessionManager.getAuthenticatedEntity(request), mediaGroup);

        // removing results that are not allowed collections for the user
        List<MediaResult> srList = results;
        // srList and results are the same list. After a removal, i-- makes the loop revisit the
        // element that shifted into the freed index: removing at i=2 sends the next check back to
        // index 2. Entries of exactly the ExternalMedia class are kept without a check.
        for (int i = 0; i < srList.size(); i++) {

          if (srList.get(i).getClass() != ExternalMedia.class) {
            MediaResult lmr = srList.get(i);
            MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils
                .getCollectionIdFromLunaMediaId(lmr.getIdentity().toString()));
            if (unallowedCollections.contains(tempColl)) {
              results.remove(lmr);
              i--;
            }
          }
        }

        // The total count here is the size of the filtered list.
        sr = new MediaSearchResult(results);

        mrs = sr.getResults();
        totalMediaCount = sr.getSize();

      }
      else {

        searchCriteria.setMediaFields(mediaFields);

        sr = insight.findMedia(searchCriteria, offset, pageSize);
        mrs = sr.getResults();
        // With a query, the total comes from PagedResults; without one, it is the count of all
        // media in the collection limit.
        if (StringUtils.isNotEmpty(query)) {
          PagedResults pagedResults = new PagedResults(MAXIMUMITEMSPERPAGE, pageSize);
          pagedResults.initialize(request, sr);
          totalMediaCount = pagedResults.getTotalNumberOfResults();
        }
        else {
          totalMediaCount = insight.getMediaCount(searchCriteria.getCollectionLimit());
        }
      }

      // Only non-image results are fetched again in full, using the caller's credentials, and
      // collected for the view.
      for (MediaResult mr : mrs) {
        if (!mr.isImage()) {

          multimedia.add(insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mr.getIdentity().toString()));
        }
      }
    } catch (Exception e) {
      // A failure in either branch, or in the full fetch, becomes a ServletException.
      throw new ServletException("Could not build the feed", e);
    }

    String additionalMessage = WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_MEDIA_COUNT, request) + " " + totalMediaCount;

    // The parameters are read again with default 0, so "showing recent" appears only when neither
    // offset nor page size is given. For example, a total of 900 shows 250, while a total of 40
    // shows 40.
    if (ParameterManager.getOffset(request, 0) == 0 && ParameterManager.getPageSize(request, 0) == 0) {
      additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_SHOWING_RECENT, request) + " "
          + (totalMediaCount > MAXIMUMITEMSPERPAGE ? MAXIMUMITEMSPERPAGE : totalMediaCount);
    }
    else {

      // Shows the requested offset and the raw requested page size, not the capped value.
      additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_START_FROM, request) + ParameterManager.getOffset(request, 0);

      additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_PAGE_SIZE, request) + ParameterManager.getPageSize(request, 0);

    }

    if (mrs != null) {
      mv.addObject("objects", mrs);
    }
    else {
      mv.addObject("objects", null);
    }

    mv.addObject("meta", meta);
    mv.addObject("multimedia", multimedia);
    mv.addObject("collections", lc);
    mv.addObject("totalMediaCount", totalMediaCount);
    mv.addObject("additionalMessage", additionalMessage);

    return mv;
  }

  /**
   * Adds the requested sort fields, or a descending timestamp sort if none are requested.
   * 
   * @param request
   * @param searchCriteria
   * @param mediaFields
   */
  private void addSortFieldsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {
    if (ParameterManager.getSort(request) != null) {
      // The sort parameter is a comma-separated list of field names, and a leading "-" marks
      // descending order.
      String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");

      for (String fieldName : fieldNames) {
        if (StringUtils.isNotEmpty(fieldName)) {
          // If the string starts with '-', we want to sort in descending order,
          // otherwise ascending
          if (fieldName.startsWith("-")) {
            fieldName = fieldName.substring(1);
            // The order is set on the whole criteria rather than per field. For example,
            // "-date,title" sorts both fields with descending set to true.
            searchCriteria.setSortOrder(true);
          }

          // The field is resolved by name against the criteria's collection limit.
          searchCriteria.addSortField(insight.getMediaField(searchCriteria
              .getCollectionLimit(), fieldName));

          if (!searchCriteria.getSortByRequest()) {
            searchCriteria.setSortByRequest(true);
          }
        }
      }
    }
    else { // by default sort by timestamp desc.
      // The default timestamp field is built directly with zero ids rather than looked up through
      // the facade.
      searchCriteria.addSortField(new MediaField(0, 0, TIMESTAMP_FIELD_NAME, TIMESTAMP_FIELD_NAME, 0));
      searchCriteria.setSortOrder(true);
    }

  }
}
