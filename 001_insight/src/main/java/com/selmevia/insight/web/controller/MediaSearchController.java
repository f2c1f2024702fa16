/*
 * Serves a media search page and two follow-up requests: one for the fields that can be searched
 * and one for value suggestions. Each handler returns a ModelAndView for a configurable view name,
 * filled with model objects. The field and suggestion handlers both resolve the requested
 * collections through getSelectedCollections. The fields handler asks InsightFacade for fields
 * only when exactly one collection is selected. The suggestions handler uses the cached W4 type
 * fields only when more than one is selected.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class MediaSearchController extends MultiActionController {

  /**
   * Static, so one list is shared by every controller instance; it is filled by getW4MediaFields
   * whenever it is null or empty.
   */
  private static List<MediaField> W4MediaFields = null;

  private InsightFacade insight;
  private String mediaSearchView = "mediaSearchView";
  private String mediaSearchFieldsView = "mediaSearchFieldsView";
  private String mediaSearchSuggestionsView = "mediaSearchSuggestionsView";
  /**
   * Chooses which facade call handleMediaSearchFetchSuggestions uses for suggestion values;
   * protected, so subclasses can switch it.
   */
  protected boolean isLuna7 = true;

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setMediaSearchView(String mediaSearchView) {
    this.mediaSearchView = mediaSearchView;
  }

  public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {
    ModelAndView mv = new ModelAndView(mediaSearchView);

    List<MediaCollection> collectionsInContext = SessionManager.getCollectionsInContext(request);
    List<MediaField> mediaFields = this.insight.getMediaFields(collectionsInContext);
    SearchFieldValue.Operator[] operators = SearchFieldValue.Operator.values();
    MediaField.W4Type[] w4Types = MediaField.W4Type.values();
    List<String> uniqueValues = this.insight.getAllFacetValues();
    Authenticable auth = SessionManager.getAuthenticatedEntity(request);
    // Unlike collectionsInContext, which comes from the session, this is every collection of the
    // authenticated entity, so the view receives both lists.
    List<MediaCollection> allCollections = auth.getMediaCollections();

    mv.addObject("mediaFields", mediaFields);
    mv.addObject("operators", operators);
    mv.addObject("uniqueValues", uniqueValues);
    mv.addObject("w4Types", w4Types);
    mv.addObject("collectionsInContext", collectionsInContext);
    mv.addObject("allCollections", allCollections);

    return mv;
  }

  /**
   * Return List of Selected MediaCollections: the authenticated entity's collections whose id or
   * abbreviated name matches one of the requested collection ids.
   * 
   * @param request
   * @return
   */
  public List<MediaCollection> getSelectedCollections(HttpServletRequest request) {
    String Ids = ParameterManager.getCollectionIds(request);
    // Ids are split on bare commas with no trimming, so "a, b" yields " b", which matches no
    // collection.
    String[] collectionIds = Ids.split(",");

    Authenticable auth = SessionManager.getAuthenticatedEntity(request);
    List<MediaCollection> allCollections = auth.getMediaCollections();

    List<MediaCollection> collections = new ArrayList<MediaCollection>();
    // Results follow the entity's collection order, and matching ignores case. A collection is
    // added once per matching id, so "c1,C1" for a collection with id c1 adds it twice. That gives
    // a size of 2, which affects the size checks in both handlers.
    for (MediaCollection collection : allCollections) {
      for (int i = 0; i < collectionIds.length; i++) {
        if (StringUtils.equalsIgnoreCase(collectionIds[i], collection.getId())
            || StringUtils.equalsIgnoreCase(collectionIds[i], collection.getAbbreviatedName())) {
          collections.add(collection);
        }
      }
    }
    return collections;
  }

  /**
   * Return a copy of the search fields built from the W4 types (built once and cached).
   * 
   * @param request
   * @return
   */
  private List<MediaField> getW4MediaFields(HttpServletRequest request) {
    // isEmpty is true for both null and an empty list, so the list is built on the first call and
    // reused after that.
    if (CollectionUtils.isEmpty(W4MediaFields)) {
      W4MediaFields = new ArrayList<MediaField>();
      for (MediaField.W4Type w4 : MediaField.W4Type.values()) {
        MediaField mf = new MediaField();
        mf.setDisplayName(w4.getDisplayName());
        // The field name is the enum constant's name, which handleMediaSearchFetchSuggestions
        // compares case-insensitively against the requested field name.
        mf.setFieldName(w4.toString());
        mf.setW4Type(w4.toString());
        W4MediaFields.add(mf);
      }
    }

    // Returns a new list so callers can append to it without growing the cache; the MediaField
    // objects inside are still shared.
    return new ArrayList<MediaField>(W4MediaFields);
  }

  /**
   * Return search fields that may be used with one or more collections that are not W4 collections.
   * 
   * @param request
   * @return
   */
  private List<MediaField> getAnyFields(HttpServletRequest request) {
    List<MediaField> toReturnFields = new ArrayList<MediaField>();

    MediaField mf = new MediaField();
    mf.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_ALL_FIELDS_DISPLAY_NAME, request));
    mf.setFieldName("");

    MediaField mfd = new MediaField();
    mfd.setDisplayName(
        WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_TEXT_SEARCH_DISPLAY_NAME, request));
    mfd.setFieldName("fullTextSearchField");

    // The all-fields entry comes first, then the full-text entry; callers append both after the
    // other fields.
    toReturnFields.add(mf);
    toReturnFields.add(mfd);

    return toReturnFields;
  }

  public ModelAndView handleMediaSearchFetchFields(HttpServletRequest request, HttpServletResponse response) {

    ModelAndView mv = new ModelAndView(mediaSearchFieldsView);
    /*
     * Exactly one collection selected: the searchable fields of that collection, with its metadata
     * fields replaced by a single media metadata selection. Otherwise: the W4 type fields. In both
     * cases the "any" fields are appended.
     */
    List<MediaCollection> selectedCollections = getSelectedCollections(request);
    List<MediaField> searchFields;

    // getSelectedCollections never returns null, so only the size decides the branch, and
    // duplicate matches count toward it.
    if (selectedCollections != null && selectedCollections.size() == 1) {

      List<MediaField> fields = insight.getMediaFields(selectedCollections);

      searchFields = new ArrayList<MediaField>();

      if (CollectionUtils.isNotEmpty(fields)) {
        MediaField metaField = null;
        for (Iterator<MediaField> it = fields.iterator(); it.hasNext();) {
          MediaField field = it.next();
          String name = field.getFieldName();

          // Unsearchable fields are dropped. The four metadata fields collapse into one entry,
          // created on the first hit and given that field's display order.
          if (field.isSearchable()) {
            if (name.equals("MEDIA_CUSTOM") || name.equals("MEDIA_EXIF") || name.equals("MEDIA_XMP") || name.equals("MEDIA_IPTC")) {
              if (metaField == null) {
                metaField = new MediaField();
                metaField.setDisplayName(
                    WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_FIELD_MEDIA_METADATA_DISPLAY_NAME, request));
                metaField.setFieldName("_luna_media_metadata");
                metaField.setDisplayOrder(field.getDisplayOrder());
              }
            } else {
              searchFields.add(field);
            }
          }
        }
        if (metaField != null) {
          // The metadata entry is appended after all other searchable fields, whatever its display
          // order value.
          searchFields.add(metaField);
        }
      }
    } else {
      // Taken for zero or several selected collections.
      searchFields = getW4MediaFields(request);
    }
    // Works on either branch, because both the fresh list and the W4 copy can be modified.
    searchFields.addAll(getAnyFields(request));
    mv.addObject("object", searchFields);
    return mv;
  }

  /**
   * Fetch search suggestion values (media field values) for this request.
   * 
   * With more than one selected collection the media field is looked up among the W4 type fields by
   * name; otherwise it is fetched from Insight for the selected collections. The term is lower-cased
   * and the returned values are sorted.
   * 
   * @param request
   * @param response
   * @return
   */
  public ModelAndView handleMediaSearchFetchSuggestions(HttpServletRequest request, HttpServletResponse response) {
    ModelAndView mv = new ModelAndView(mediaSearchSuggestionsView);

    String term = ParameterManager.getTerm(request);
    String mediaFieldName = ParameterManager.getMediaFieldName(request);
    MediaField mediafield = null;
    List<MediaCollection> mcs = getSelectedCollections(request);

    // The size check alone decides this branch; the isNotEmpty test adds nothing.
    if (CollectionUtils.isNotEmpty(mcs) && mcs.size() > 1) {
      List<MediaField> w4MediaFields = getW4MediaFields(request);
      MediaField mf;
      // Takes the first W4 field whose name matches, ignoring case. If none matches, mediafield
      // stays null and is passed to the facade as null.
      for (Iterator iterator = w4MediaFields.iterator(); iterator.hasNext();) {
        mf = (MediaField) iterator.next();
        if (mf != null && mf.getFieldName().equalsIgnoreCase(mediaFieldName)) {
          mediafield = mf;
          break;
        }
      }
    } else {
      // Taken for zero or one selected collection.
      mediafield = insight.getMediaField(mcs, mediaFieldName);
    }

    // A null term is passed on unchanged.
    if (term != null) {
      term = term.toLowerCase();
    }

    List<String> values;
    if (isLuna7) {
      values = insight.mediaFieldSuggestionValues(mcs, mediafield, term);
      // Sorts the facade's list in place using natural String order, which is case-sensitive.
      Collections.sort(values);
      mv.addObject("object", values);
    } else {
      Map<String, String> suggestions = insight.getUniqueMediaFieldValues(term, mcs, mediafield);
      // Only the map's values are used and the keys are dropped. The values are copied into a new
      // list before sorting.
      values = new ArrayList<String>(suggestions.values());
      Collections.sort(values);
      mv.addObject("object", values);
    }

    return mv;
  }
}
