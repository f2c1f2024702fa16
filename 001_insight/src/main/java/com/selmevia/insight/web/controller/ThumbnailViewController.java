/*
 * Serves the thumbnail grid pages of a Spring multi-action web controller: browsing all media in
 * the session's collections, one collection, a query, a saved media group and a user's own
 * uploads, plus small fragment responses for summary fields, group image lists, export lists and
 * collapse state. Search-style handlers build a MediaSearchCriteria, record its collections in the
 * session through SessionManager, and hand it to constructThumbnailModelAndView, which runs the
 * search through the InsightFacade and computes facets and paging. populateModelView then adds the
 * title, per-collection page metadata and the user's groups. checkForAlternateParentView swaps in
 * rss, simple or ticker views for blank-template requests. Handlers need the facade from
 * setInsight, and the library URL is built once and then reused.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.ParameterManager.ParamNames;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Each handler method takes the request and response and returns a ModelAndView. View names and
 * limits start from the constructor defaults, and most can be replaced through the setters at the
 * end of the class.
 */
public class ThumbnailViewController extends MultiActionController {

    /**
     * Built in the constructor for the runtime class. The debug output in
     * constructThumbnailModelAndView goes through the inherited Spring logger instead.
     */
    protected Log log;
    
    protected AbstractMessageSource messageSource;

    /**
     * Logical view names that Spring's view resolver turns into templates. Each handler picks one
     * as its base view before checkForAlternateParentView may replace it.
     */
    private String thumbnailView;
    private String groupThumbnailView;
    private String searchThumbnailView;
    private String collectionThumbnailView;
    private String mediaSummaryView;
    private String mediaExportView;
    private String fetchMediaView;
    private String myMediaThumbnailView;
    
    /**
     * Built from the first request that needs it, in the group, fetch-group and my-media handlers.
     * Later requests on this controller instance reuse it.
     */
    private String lunaLibraryUrl = null;
    
    /**
     * Returned only by checkForAlternateParentView, and only for blank-template requests.
     */
    private String rssView;
    private String tickerView;
    private String simpleView;
    
    /**
     * Page size for the single offset-0 search in handleExportSearchMedia, so an export never
     * holds more than this many items.
     */
    private int maximumExportedMedia;
    /**
     * Passed as the first constructor argument to each PagedResults built in this class.
     */
    private int maximumNumberOfPages;
    /**
     * Caps the session page size in constructThumbnailModelAndView only. The group and my-media
     * pages read the "pgs" session attribute directly and are not capped.
     */
    private int maximumItemsPerPage;
    private InsightFacade insight;
    /**
     * When true, the group page loads its media through mediaSearchResultByGroupAllCollections.
     * When false, it wraps the results of findMediaByGroupAllCollections in a new
     * MediaSearchResult.
     */
    protected boolean isLuna7 = true;

    /**
     * Default view names match their field names. Default limits: 200 exported items, 5 paging
     * pages and 250 items per page.
     */
    public ThumbnailViewController() {
        log = LogFactory.getLog(getClass());
        thumbnailView = "thumbnailView";
        groupThumbnailView = "groupThumbnailView";
        searchThumbnailView = "searchThumbnailView";
        collectionThumbnailView = "collectionThumbnailView";
        mediaSummaryView = "mediaSummaryView";
        mediaExportView = "mediaExportView";
        fetchMediaView = "fetchMediaView";
        myMediaThumbnailView = "myMediaThumbnailView";
        
        rssView = "rssView";
        tickerView = "tickerView";
        simpleView = "simpleView";        

        maximumExportedMedia = 200;
        maximumNumberOfPages = 5;
        maximumItemsPerPage = 250;
    }

    /**
     * Builds find-all criteria over every collection currently in the session context and renders
     * them with the default thumbnailView, which may be replaced by an alternate view. If
     * findAllMedia rejects the input, the criteria stay empty, no search runs, and the view gets
     * null searchResult and pagedResults.
     */
    public ModelAndView handleViewAll(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv;

        MessageKeys errorMessageKey = null;
        String title = WebMessageManager.getMessage(MessageKeys.BROWSE_ALL_TITLE, request);

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        try {
            // Each collection gets its media fields from the facade before findAllMedia, so the
            // criteria are built from collections that carry their fields.
            List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
            for (MediaCollection mc : mcs) {
                mc.setMediaFields(insight.getMediaFields(mc));
            }
            searchCriteria.findAllMedia(mcs);
        }
        catch (InvalidSearchQuery e) {
        }

       
		mv = constructThumbnailModelAndView(searchCriteria, request,
				response);
        
		// Runs after the search so the title and per-collection metadata are added to the model
		// that constructThumbnailModelAndView just built.
		populateModelView(mv, title, request);
        mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
        mv.addObject("viewAll", true);
        mv.addObject("showShareIIIFLink",true);
        if (errorMessageKey != null) {
            mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
        }

        return mv;
    }

    /**
     * When the request asks for a blank template, returns the alternate view
     * matching the rss mode or the simple/ticker widget format; otherwise
     * returns the given view.
     * 
     * @param request the current request
     * @param mode the view to use when no alternate view applies
     * @param response the response, whose content type is set for rss
     * @return the view name
     */
	
    public String checkForAlternateParentView(HttpServletRequest request, String mode, HttpServletResponse response) {
    	
    	if (ParameterManager.isBlankTemplate(request)) {    		
    		// The rss mode is checked before widgetFormat, so mode=rss wins even when a
    		// widgetFormat is also given. A widgetFormat other than simple or ticker falls through
    		// to the given mode.
    		if (request.getParameter("mode") != null
                    && request.getParameter("mode").equals("rss")) {    				
                response.setContentType("application/atom+xml");                
                return rssView;
            }
    		else if (request.getParameter("widgetFormat") != null
                    && request.getParameter("widgetFormat").equals("simple")) {    				
            	return simpleView;
            }
    		else if (request.getParameter("widgetFormat") != null
                    && request.getParameter("widgetFormat").equals("ticker")) {    				
            	return tickerView;
            }
        }
    	    	
        return mode;
    }

    /**
     * A null collection from the request parameters is handled as denied access, and the handler
     * throws instead of rendering. Otherwise the collection is searched on its own and becomes the
     * session's only collection in context.
     */
    public ModelAndView handleViewCollection(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv;
        MediaCollection mc = ParameterManager.getMediaCollection(request);
        if (mc == null) {
        	throw new AuthenticationFailureException("Error: access is denied to view this collection.");
        }        

        String title = "";
        MessageManager.MessageKeys errorMessageKey = null;
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        try {
            searchCriteria.findAllMedia(mc);
            title = mc.getCollectionName();
            // This must happen before the view is built. addSortFieldsToSeachCriteria and
            // populateModelView read the context, and with exactly one collection they apply its
            // default sort fields and its meta keywords, description and facet label.
            SessionManager.setCollectionsInContext(request, mc);
            
        }
        catch (InvalidSearchQuery e) {
            // shouldn't be able to happen because we're creating the search
            // criteria by ourselves above
        }

        mv = constructThumbnailModelAndView(checkForAlternateParentView(request, collectionThumbnailView, response), searchCriteria, request, response);
        populateModelView(mv, title, request);
        mv.addObject("mediaCollection", mc);
        mv.addObject("collectionName", mc.getAbbreviatedName());
        mv.addObject("thumbnailViewUrlKey", "link.view.collection.url");
        if (errorMessageKey != null) {
            mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
        }

        return mv;
    }

    /**
     * Looks up one media item for the authenticated entity and exposes its summary field values as
     * "object", with a "recurse" depth of 4, for the fragment view. A DataAccessException is
     * swallowed, and the view then renders without either object.
     */
    public ModelAndView handleMediaSummary(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaSummaryView, response));
        try {

            String mediaId = ParameterManager.getMediaId(request);
            MediaResult mr = insight.findMedia(mediaId, SessionManager.getAuthenticatedEntity(request));
            List<MediaFieldValue> list = mr.getSummaryFieldValues();

            mv.addObject("recurse", 4);
            mv.addObject("object", list);
        }
        catch (DataAccessException e) {
        }
        
        return mv;
    }

    /**
     * Stores a collapse state in the session for a two-state or three-state container. A missing
     * ccType is treated as "2", and any value other than 2 or 3 changes nothing. The result reuses
     * mediaSummaryView, possibly swapped for an alternate view, and carries no model data.
     */
    public ModelAndView handleSetCollapsibleContainerState(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaSummaryView, response));        
        
        String ccType = request.getParameter("ccType");
        String ccState = request.getParameter("ccState");//state value,1 or 2 or 3
        
        if (ccType == null) {
        	ccType = "2";
        }
        
        if (ccType.equalsIgnoreCase("2")) {
        	// On first use the two-state value starts at 1. Later calls parse the stored value as
        	// an int and store it back, and ccState is not read in this branch.
        	Object currState = SessionManager.getCollapseStateForTwoState(request);//state value 1 or 2
        	if (currState == null) {
        		SessionManager.setCollapseStateForTwoState(request, 1);
        	}
        	else {
        		SessionManager.setCollapseStateForTwoState(request, Integer.parseInt(currState.toString()));        	
        	}        	
        }
        else if (ccType.equalsIgnoreCase("3")) {
        	// On first use the three-state value starts at 1 and ccState is ignored. Later calls
        	// store Integer.parseInt(ccState), which throws NumberFormatException when ccState is
        	// missing or not numeric.
        	Object currState = SessionManager.getCollapseStateForThreeState(request);//state value 1 or 2 or 3
        	if (currState == null) {
        		SessionManager.setCollapseStateForThreeState(request, 1);
        	}
        	else {
        		SessionManager.setCollapseStateForThreeState(request, Integer.parseInt(ccState));
        	}
        }        
                
        return mv;
    }

    /**
     * Runs a query typed by the user. The full-text and date-range options rewrite the query
     * before parsing. The session's authenticated entity must be present, because its collections
     * are read both when parsing and in the error branch.
     */
    public ModelAndView handleSearchView(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        ModelAndView mv = null;
        MessageKeys errorMessageKey = null;

        String query = ParameterManager.getQuery(request);
        String fullTextSearchChecked = "";
        String dateRangeSearchChecked = "";
        String dateRangeStart = null;
        String dateRangeEnd = null;
        
        String fullTextSearch = ParameterManager.getFullTextSearch(request);
        String dateRangeSearch = ParameterManager.getDateRangeSearch(request);

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

        if (query != null) {
            query = query.trim();
        }

        // The full-text option is checked first, so when both options are sent the date-range one
        // is ignored.
        if (ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
        	fullTextSearchChecked = "checked";
        	List<String> terms = searchCriteria.parseTerms(query);
        	
        	/*
        	When a user searches on a single term they are presumed to be searching both the simpleSearchField and
        	the fullTextSearchField.
        	
        	We check here to see if there is just one search term and then reformat the query to search both the simpleSearchField and the
        	fullTextSearchField
        	*/
        	if (terms.size() == 1) {            	
        		// Example: the single term rome becomes X =
        		// createCatalogDataFullTextQuery("rome"), and the query becomes
        		// "simpleSearchField|X OR fullTextSearchField|X". Queries with two or more terms
        		// pass through unchanged.
        		query = InsightCoreUtils.createCatalogDataFullTextQuery(query);
            	query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;        		
        	}            
        }
        else if (ParamNames.dateRangeSearch.toString().equals(dateRangeSearch)) {
            dateRangeSearchChecked = "checked";
            dateRangeStart = ParameterManager.getDateRangeStart(request);
            dateRangeEnd = ParameterManager.getDateRangeEnd(request);
            // Example: start 1900 and end 1950 give "defaultDateField=1900...1950". A missing
            // bound is concatenated as the text null.
            query = "" + dateRangeStart + "..." + dateRangeEnd; // unquoted so that similar date values also match
            query = "defaultDateField=" + query.trim(); // search the default date field
        }

        try {
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);
            
            // A query that names no collections is limited to the collections already in context.
            // The resulting limit is then written back to the session, so later view-all, sort and
            // metadata logic see the same collections.
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
            }
            
            searchCriteria.setW4FilteredSearch(false);
            SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
        }
        catch (InvalidSearchQuery e) {
            // An entity with a non-null collection list gets NO_MEDIA_COLLECTION_ERROR, and one
            // with a null list gets INVALID_QUERY_ERROR. The page is still built from whatever the
            // criteria hold.
            if (authenticable.getMediaCollections() != null) {
                errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
            }
            else {
                errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
            }
        }
        
        mv = constructThumbnailModelAndView(checkForAlternateParentView(request, searchThumbnailView, response), searchCriteria, request, response);
        
        // The title is the parsed criteria's own description, not the raw query text.
        populateModelView(mv, searchCriteria.getDescription(), request);
        mv.addObject("thumbnailViewUrlKey", "link.view.search.url");
        mv.addObject("fullTextSearchChecked", fullTextSearchChecked);
        mv.addObject("dateRangeSearchChecked", dateRangeSearchChecked);
        mv.addObject("showShareIIIFLink",true);        
        // Only non-null bounds are added. On non-date searches both stay null, so the form fields
        // are filled only in date-range mode.
        if (dateRangeStart != null) {
            mv.addObject("dateRangeStart", dateRangeStart);
        }
        if (dateRangeEnd != null) {
            mv.addObject("dateRangeEnd", dateRangeEnd);
        }
        if (errorMessageKey != null) {
            mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
        }

        return mv;
    }

    /**
     * Adds the title to every view. Collection metadata keyed by collection id, and the
     * related-item fields, are added only when exactly one collection is in context. When the
     * authenticated entity is a User, the user, their groups and the group looked up by their
     * default group id are also added. Other Authenticable types get none of these. The group page
     * calls this twice on error, and the second call overwrites the title.
     */
    public void populateModelView(ModelAndView mv, String title, HttpServletRequest request) {

        ApplicationConfiguration acp = insight.getApplicationConfiguration();
        mv.addObject("title", title);
        List<MediaCollection> collections = SessionManager.getCollectionsInContext(request);
        if (collections != null && collections.size() == 1) {
            String key = collections.get(0).getId();
            mv.addObject("metaKeywords", acp.getMetaKeywords(key));
            mv.addObject("metaDescription", acp.getMetaDescription(key));
            mv.addObject("thumbnailFacetLabel", acp.getThumbnailFacetLabel(key));
            mv.addObject("relatedItemFields", collections.get(0).getRelatedItemMediaFields());
        }
        
        
        
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        if(authenticable instanceof User) {            
            User user = (User) authenticable;
            List<MediaGroup> myGroups = new ArrayList<MediaGroup>();
            myGroups = insight.getMediaGroups(user);
            MediaGroup defaultGroup = insight.getMediaGroup(user.getDefaultGroupId(), user);
            mv.addObject("myGroups", myGroups);
            mv.addObject("user", user);
            mv.addObject("defaultGroup", defaultGroup);
        }
    }
    
    private String formatQuery(String query) {
        String toReturn = "";
        String[] qList = StringUtils.split(query);
        boolean withinQuote = false;

        for (int i = 0; i < qList.length; i++) {
            if (qList[i].contains("\"")) {
                withinQuote = !withinQuote;
            }
            if (withinQuote == false) {
                if (i + 1 < qList.length && !qList[i + 1].trim().equalsIgnoreCase("and")
                        && !qList[i].trim().equalsIgnoreCase("or")) {

                    toReturn += qList[i] + " ";
                    if (!qList[i].equalsIgnoreCase("and") && !qList[i + 1].trim().equalsIgnoreCase("or")) {
                        toReturn += " and ";
                    }
                }
                else {
                    toReturn += " " + qList[i] + " ";
                }
            }
            else {
                toReturn += " " + qList[i] + " ";
            }
        }
        return toReturn;
    }

    /**
     * Fills mediaList only when an authenticated entity is present and its credentials allow
     * export. Otherwise the export view renders without a list. The query is parsed against the
     * session's collections, with the request's facet filters added, and a query that fails to
     * parse or stays empty skips the search.
     */
    public ModelAndView handleExportSearchMedia(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaExportView, response));
        ArrayList<Media> media = new ArrayList<Media>();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
                
        if (authenticable != null && authenticable.getCredentials().isExportAllowed()) { 
        	
        	  String query = ParameterManager.getQuery(request);
        	
        	  MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        	  try { searchCriteria.parse(query, SessionManager.getCollectionsInContext(request));
        	  
        	  MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria); }
        	  catch (InvalidSearchQuery e) { 
        	  
        	  }
        	  if (!searchCriteria.isEmpty()) { MediaSearchResult sr =
        	  insight.findMedia(searchCriteria, 0, maximumExportedMedia);
        	  media.addAll(insight.getMediaFromSearchResult(sr, authenticable));
        																		
        	  mv.addObject("mediaList", media); mv.addObject("displayName",
        	  "search results"); }
        	  		        	

            
        }       
      

        return mv;
    }

    /**
     * Group order is fixed by the group's id list, so sorting is hidden on this page.
     */
    public ModelAndView handleViewGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException {

    	ModelAndView mv = constructGroupThumbnailModelAndView(request, response);
        mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
        mv.addObject("hideSort", true);
        
        return mv;
    }
    
    /**
     * Loads the group for the session user with any stored password, then builds its full result
     * list. In order, it removes items from collections unavailable to the entity, merges in the
     * user's own uploads at their group positions, reorders everything to match the group's id
     * list, cuts out the requested page and computes the highest export resolution. A missing
     * group id becomes -1, and a null group yields GROUP_NOT_FOUND with a default title.
     */
    private ModelAndView constructGroupThumbnailModelAndView(HttpServletRequest request, HttpServletResponse response) {    	
    	
    	ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, groupThumbnailView, response));
        MediaGroup mediaGroup = null;
        String title = null;
        MessageKeys errorMessageKey = null;
        
        User user = SessionManager.getUser(request);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        
        int groupId = ParameterManager.getMediaGroupId(request, -1);

        String password = SessionManager.getStoredMediaGroupPassword(request,groupId);
                
        mediaGroup = insight.getMediaGroup(groupId, user, password);
        				
        if (mediaGroup == null) {
        	errorMessageKey = MessageKeys.GROUP_NOT_FOUND;
        }
		else {

            // Page size comes straight from the "pgs" session attribute, and unboxing throws
            // NullPointerException if it is absent. Any offset below one page size becomes 0. For
            // example, with pageSize 50, offset 30 becomes 0, while 50 or 100 are kept.
            int offset = ParameterManager.getOffset(request, -1);
            int pageSize = (Integer) request.getSession().getAttribute("pgs");
            PagedResults pagedResults = null;            
            MediaSearchResult sr = null;

            if (offset < pageSize) {
                offset = 0;
            }
            
            List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());
            Facets facets = null;

            if (isLuna7) {
                sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
            }
            else {
	            List<MediaResult> results = new ArrayList<MediaResult>();
	            if (isLuna7) {
                    sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
	            } 
	            else {
	            	results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
	            	sr = new MediaSearchResult(results);
	            }
            
            }            
            // Non-ExternalMedia items are cast to LuceneMediaResult. Each item whose collection,
            // derived from its media id, is unavailable is removed through sr.getResults(), and m
            // is stepped back so slot m of srList is examined again. The class checks use exact
            // equality, so subclasses of ExternalMedia take the first branch.
            List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, mediaGroup);
            
            List<MediaResult> srList = sr.getResults();
            if (unallowedCollections != null && !unallowedCollections.isEmpty()) {
	            for (int m=0;m<srList.size();m++) {
	            	if(srList.get(m).getClass()!=ExternalMedia.class) {
		            	LuceneMediaResult lmr = (LuceneMediaResult)srList.get(m);
		            	MediaCollection tempColl  = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString()));
		            	if(unallowedCollections.contains(tempColl)) {
		            		sr.getResults().remove(lmr);
		            		m--;
		            	}
	            	}
	            	else if(srList.get(m).getClass()==ExternalMedia.class) {
	            		ExternalMedia em = (ExternalMedia)srList.get(m);	            		
	            		MediaCollection tempColl  = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(em.getObjectId()));
		            	if(unallowedCollections.contains(tempColl)) {
		            		sr.getResults().remove(em);
		            		m--;
		            	}
	            	}
	            }            
            }
            
            // Non-numeric group ids whose collection part equals DEFAULT~0~0 are collected for the
            // lookup below. Numeric ids and ids from other collections are skipped.
            List<String> myMediaIdList = null;
            int n = mediaGroup.getMediaIds().size();
            for (int i =0; i<n; i++) {
                String id = mediaGroup.getMediaIds().get(i);
                if(!NumberUtils.isNumber(id)) {
                    if("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                        if(myMediaIdList == null) {
                            myMediaIdList = new ArrayList<String>();
                        }
                        myMediaIdList.add(id);
                    }
                }
            }
            
            //Add external media from my Media
            if(myMediaIdList!=null) {
                if(lunaLibraryUrl == null){
                    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                }
                // An anonymous request passes user id 0. Each returned item keeps only its
                // MEDIA_CUSTOM field values.
                List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user!=null?user.getId():0, lunaLibraryUrl, true);
                if(!CollectionUtils.isEmpty(myMediaList)) {
                    for(ExternalMedia media :myMediaList) {
                        Iterator<MediaFieldValue> iterMfvs = media.getFieldValues().iterator();
                        while(iterMfvs.hasNext()) {
                            MediaFieldValue mfv = iterMfvs.next();
                            if(mfv.getField().getFieldGrp() != MediaField.fieldGroupType.MEDIA_CUSTOM) {
                                iterMfvs.remove();
                            }
                        }
                        // Inserts at the item's position in the group id list when that index is
                        // below the current size, and appends otherwise. For example, with ids [a,
                        // b, c] and two results, c at index 2 is appended. The total is then reset
                        // to the merged size.
                        int mediaIndex = mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
                        if(mediaIndex < sr.getSize()) {
                            sr.getResults().add(mediaIndex, media);
                        }
                        else {
                            sr.add(media);
                        }
                    }
                    sr.setTotalNumberOfResults(sr.getSize());
                }
            }
            
            
            //To ensure media in group is not shown out of order, the search result should be sorted by group mediaIds order.
            Map<String, MediaResult> idToResultMap = new HashMap<String, MediaResult>();
            List<MediaResult> sortedResult = new ArrayList<MediaResult>();
            
            // Results are keyed by their identity as text. A later result with the same identity
            // replaces an earlier one. Results whose identity is not in the group's id list are
            // dropped, and an id listed twice repeats its result.
            for(MediaResult mr :sr.getResults()) {
                idToResultMap.put(mr.getIdentity()+"", mr);
            }
            
            for(Object id:mediaGroup.getMediaIds()) {
                if(idToResultMap.containsKey(id+"")) {
                    sortedResult.add(idToResultMap.get(id+""));
                }
            }
            
            sr = new MediaSearchResult(sortedResult);
            
            // Paging is initialized from the whole reordered list, and then only this page is
            // kept. For example, 120 results with pageSize 50 and offset 100 keep indices 100 to
            // 119. An empty list sets GROUP_NO_MEDIA_FOUND_ERROR.
            if (sr != null && !sr.isEmpty()) {
                pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
                pagedResults.initialize(request, sr);
                List<MediaResult> results = sr.getResults();
                List<MediaResult> resultSublist = results.subList(offset, Math.min(offset + pageSize, results.size()));
                sr = new MediaSearchResult(resultSublist);
            }
            else {
                errorMessageKey = MessageKeys.GROUP_NO_MEDIA_FOUND_ERROR;
            }
            
            // Iterates srList, the list read before reordering and paging, so the value covers the
            // group rather than the shown page. An empty list leaves -1.
            int maxAllowedResolution = -1;            
            for (int m=0;m<srList.size();m++) {
            	int currentAllowedResolution = 0;
            	if(srList.get(m).getClass()==ExternalMedia.class) {
            		ExternalMedia em = (ExternalMedia)srList.get(m);
            		List<String>urls = em.getFullImageUrls();
            		// For uploaded media, the level is the number of full image URLs minus one,
            		// and non-images get -1.
            		currentAllowedResolution = urls.size() - 1;
            		if(!em.getMediaType().equalsIgnoreCase("IMAGE")) {
            			currentAllowedResolution = -1;
            		}
            	}
            	else {    
                    Vector<String> imageExportUrls = insight.getJpgExportUrlsFromLucene((LuceneMediaResult)srList.get(m));            		        		
            		Credentials cred = SessionManager.getAuthenticatedEntity(request).getCredentials();
            		
            		// For indexed media, the level is the credential's limit for the item's
            		// collection, capped at the number of JPEG export URLs minus one. For example,
            		// a limit of 3 with two URLs gives 1. A negative level in a public collection
            		// becomes 4, and non-images get -1.
            		currentAllowedResolution = cred.retrieveMaxExportResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId((String)((LuceneMediaResult) srList.get(m)).getIdentity()));
            		if((imageExportUrls.size() - 1) < currentAllowedResolution) {
            			currentAllowedResolution = imageExportUrls.size() - 1;
            		}
            		String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((LuceneMediaResult) srList.get(m)).getId().toString());
            		if (currentAllowedResolution < 0 && insight.isPublicCollection(collectionId)) {
            			currentAllowedResolution=4;            			
            		}
	            	if(!((LuceneMediaResult) srList.get(m)).getMediaType().equalsIgnoreCase("IMAGE")) {
	        			currentAllowedResolution = -1;
	        		}
            	}
            	
            	if(maxAllowedResolution < currentAllowedResolution) {
            		maxAllowedResolution = currentAllowedResolution;
            	}            	
            }
            
            // The highest level across the items is capped at 4.
            if(maxAllowedResolution>4) {
            	maxAllowedResolution = 4;
            }

            title = WebMessageManager.getMessage(MessageKeys.GROUPS_TITLE, mediaGroup.getDisplayName(),request);
            String embed = ParameterManager.getEmbedded(request);

            mv.addObject("searchResult", sr);            
            // Facets stay null on this page and are added only so the shared template finds the
            // key.
            mv.addObject("facets", facets);
            mv.addObject("mediaFields", mediaFields);
            
            populateModelView(mv, title, request);
            mv.addObject("pagedResults", pagedResults);
            mv.addObject("group", mediaGroup);
            mv.addObject("embedded", embed);
            mv.addObject("unavailableCollections",unallowedCollections);
            mv.addObject("maxExportResolution",maxAllowedResolution);
            // The IIIF manifest path is relative and built from the group id.
            mv.addObject("mediaIIIFManifestUrl","collection/g/"+groupId);
            mv.addObject("showShareIIIFLink",true);        
        }
        
        // On error the title becomes the default groups title and populateModelView runs again.
        // For a missing group, the model gets no searchResult or paging.
        if (errorMessageKey != null) {
            title = WebMessageManager.getMessage(MessageKeys.GROUPS_DEFAULT_TITLE,request);
            populateModelView(mv, title, request);
            mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
        }

        SessionManager.setEncodedRequestUri(request);
        
        return mv;
    }
    

    /**
     * Returns the media of a group as a flat "object" list, with a "recurse" depth of 2, for the
     * fetch view. Only a logged-in user gets any items. A group id below 1 falls back to the
     * user's default group. Search results come first, then the user's uploads are inserted by
     * their group position, and their field values are kept whole, unlike on the group page.
     */
    public ModelAndView handleFetchGroupImages(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, fetchMediaView, response));

        ArrayList<MediaResult> mediaresults = new ArrayList<MediaResult>();        

        User user = SessionManager.getUser(request);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        if (user != null) {
            int mgid = ParameterManager.getMediaGroupId(request, -1);
            if (mgid < 1) {
            	mgid = user.getDefaultGroupId();
            }
            MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
                                    
            MediaSearchResult msr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
            if (msr != null) {
            	mediaresults.addAll(msr.getResults());
            }
            
            List<String> myMediaIdList = null;
            int n = mediaGroup.getMediaIds().size();
            for (int i =0; i<n; i++) {
                String id = mediaGroup.getMediaIds().get(i);
                if(!NumberUtils.isNumber(id)) {
                    if("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                        if(myMediaIdList == null) {
                            myMediaIdList = new ArrayList<String>();
                        }
                        myMediaIdList.add(id);
                    }
                }
            }
            
            if(myMediaIdList!=null) {
                if(lunaLibraryUrl == null){
                    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                }
                List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user.getId(), lunaLibraryUrl, false);
                if(myMediaList!=null) {
                    for(ExternalMedia media: myMediaList) {
                        int mediaIndex = mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
                        if(mediaIndex < mediaresults.size()) {
                            mediaresults.add(mediaIndex, media);
                        }
                        else {
                            mediaresults.add(media);
                        }
                    }
                }
            }
            
            
            // Only non-external items are checked against the unavailable collections, so the
            // user's uploads are kept. The loop steps i back after each removal so the element
            // shifted into slot i is examined.
            List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, mediaGroup);
            List<MediaResult> srList = mediaresults;
            for (int i=0;i<srList.size();i++) {
            	if(srList.get(i).getClass()!=ExternalMedia.class) {
	            	MediaResult lmr = srList.get(i);
	            	MediaCollection tempColl  = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getIdentity().toString()));
	            	if(unallowedCollections.contains(tempColl)) {
	            		mediaresults.remove(lmr);
	            		i--;	            		
	            	}	            	
            	}
            }
        	
            // Records the resolved id, which may be the default group, as the group being
            // modified.
            SessionManager.setTrackMediaGroupForModification(request, mgid);
        }

        mv.addObject("recurse", 2);
        mv.addObject("object", mediaresults);

        return mv;
    }

    /**
     * Uses thumbnailView as the base name. The name passes through checkForAlternateParentView
     * again at the end. For a blank-template request both calls give the same alternate view, and
     * otherwise the name is unchanged.
     */
    private ModelAndView constructThumbnailModelAndView(MediaSearchCriteria searchCriteria, HttpServletRequest request, HttpServletResponse response) {
        return constructThumbnailModelAndView(checkForAlternateParentView(request, thumbnailView, response), searchCriteria, request, response);
    }

    /**
     * Runs the search for non-empty criteria and builds the shared thumbnail model: results,
     * facets, paging, fields, embed flag and total media count. If the showFirstDetail parameter
     * is set and there are hits, it instead returns a redirect to the first hit's detail page.
     */
    private ModelAndView constructThumbnailModelAndView(String view, MediaSearchCriteria searchCriteria, HttpServletRequest request, HttpServletResponse response) {

        int offset = ParameterManager.getOffset(request, 0);
        int pageSize = SessionManager.getPageSize(request);

        // The offset check uses the session size before it is capped. For example, with size 50,
        // offset 20 becomes 0 and offset 100 is kept. With size 400 and offset 300, the offset
        // becomes 0 and the size is then capped to 250.
        if (offset < pageSize) {
            offset = 0;
        }
        
        if(pageSize>maximumItemsPerPage) {
            pageSize = maximumItemsPerPage;
        }

        List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());
        
        // Facet filters and sort fields from the request are added before the search, so both
        // shape the single findMedia call.
        MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
        addSortFieldsToSeachCriteria(request, searchCriteria, mediaFields);

        MediaSearchResult sr = null;
        Facets facets = null;
        PagedResults pagedResults = null;
        MessageKeys errorMessageKey = null;
                
        String domain;                
        
        // Empty criteria skip the search and leave results, facets and paging null without an
        // error message.
        if (searchCriteria != null && !searchCriteria.isEmpty()) {

            searchCriteria.setMediaFields(mediaFields);
            sr = insight.findMedia(searchCriteria, offset, pageSize);
                                                            
            if (ParameterManager.showFirstDetail(request) && sr != null && !sr.isEmpty()) {
            	
            	MediaResult mediaResult = sr.getResults().get(0);
            	mediaResult.getIdentity();
            	// The redirect URL is absolute, because RedirectView is built with contextRelative
            	// false.
            	domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI())); // scheme, host and port
     
            	String url = InsightWebUtils.constructDetailUrl(domain,
            			request.getContextPath() + request.getServletPath(),
            			WebMessageManager.getMessage(MessageKeys.VIEW_DETAIL_URL,request),
            			mediaResult.getIdentity().toString(), mediaResult.getDisplayName(), "");
            	
            	return new ModelAndView(new RedirectView(url, false));
            }
            
            if (sr != null && !sr.isEmpty()) {

                // Facets are computed with "count" ordering. For W4Facets, each W4 type whose
                // show-all flag is set in the request is re-sorted by value, ascending.
                facets = insight.getMediaFacets(sr, "count");
                
                if(facets!=null && facets instanceof W4Facets) {
                	for(MediaField.W4Type type : MediaField.W4Type.values()) {
                		if(ParameterManager.isShowAll(request, type)) {
                            ((W4Facets)facets).sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC, type);
                		}
                	}
                }

                pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
                pagedResults.initialize(request, sr);
            }
            else {
                errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_FOUND_ERROR;
            }
        }
	    	
    	String embed = ParameterManager.getEmbedded(request);	    		 
    	logger.debug("constructThumbnailModelAndView(..): view = " + view);
       
    	ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, view, response));
    	
    	mv.addObject("searchResult", sr);
    	mv.addObject("facets", facets);            
    	mv.addObject("pagedResults", pagedResults);
    	mv.addObject("mediaFields", mediaFields);
    	mv.addObject("embedded", embed);
    	
    	// The total counts all media in the collection limit, whatever the query matched.
    	mv.addObject("totalMediaCount", insight.getMediaCount(searchCriteria.getCollectionLimit()));
    	
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        
        // Short-circuit && lets each type and size check run before the cast it guards. The
        // address is added only when exactly one collection is in context and the first hit
        // carries one.
        if (mcs !=null && mcs.size() == 1 && sr instanceof LuceneMediaSearchResult && ((LuceneMediaSearchResult)sr).getSize() > 0 
        		&& ((LuceneMediaSearchResult)sr).getResults().get(0) instanceof LuceneMediaResult && 
        		((LuceneMediaResult)((LuceneMediaSearchResult)sr).getResults().get(0)).getCanonicalServerAddress() != null) {
        	mv.addObject("canonicalServerAddress", ((LuceneMediaResult)((LuceneMediaSearchResult)sr).getResults().get(0)).getCanonicalServerAddress());	     
        }
                	              
       
        if (errorMessageKey != null) {
            mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
        }
                        
        // Called on this path as well as on the empty-criteria path, but the detail redirect above
        // returns first.
        SessionManager.setEncodedRequestUri(request);
        
        return mv;        
    }

    /**
     * Reads a comma-separated sort parameter. For example, "-date,title" adds the date and title
     * fields and calls setSortOrder(true). A leading minus on any field sets that flag for the
     * whole criteria. Without the parameter, a single collection in context gives its default sort
     * fields. StringUtils.split drops empty tokens between commas.
     */
    private void addSortFieldsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {

        if (ParameterManager.getSort(request) != null) {
            String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");
            for (String fieldName : fieldNames) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    if (fieldName.startsWith("-")) {
                        fieldName = fieldName.substring(1);
                        searchCriteria.setSortOrder(true);
                    }
                    searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
                    if(searchCriteria.getSortByRequest() == false) {
                        searchCriteria.setSortByRequest(true);
                    }
                }
            }
        }
        else if(SessionManager.getCollectionsInContext(request).size() == 1 && SessionManager.getCollectionsInContext(request).get(0) != null) {
            searchCriteria.addSortField(SessionManager.getCollectionsInContext(request).get(0).getDefaultCollectionSortFields());
        }
    }

    /**
     * Shows the user's own uploads. It needs a logged-in user whose credentials allow upload, and
     * otherwise renders accessErrorView with MYMEDIA_ACCESS_ERROR. Only one page is fetched, but
     * the total is set to the full count so paging spans every upload.
     */
    public ModelAndView handleMyMediaView(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = null;
        String title = null;
        MessageKeys errorMessageKey = null;
                
        User user = SessionManager.getUser(request);
        
        if(user != null && SessionManager.getCredentials(request).isUploadAllowed()) {
            mv = new ModelAndView(myMediaThumbnailView);
            
            int offset = ParameterManager.getOffset(request, -1);
            int pageSize = (Integer) request.getSession().getAttribute("pgs");
            PagedResults pagedResults = null;
            MediaSearchResult sr = null;
            List<MediaResult> results = new ArrayList<MediaResult>();
            
            if(lunaLibraryUrl == null){
                lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
            }
            int mediaCount = insight.getExternalMediaCountByUser(user.getId(), lunaLibraryUrl);
            if(mediaCount > 0) {
                // Example: with 130 uploads, an offset of 200 restarts at 0, while 100 fetches the
                // last 30.
                if (offset >= mediaCount) {
                    offset = 0;
                }
                results.addAll(insight.getExternalMediaByUser(user.getId(), lunaLibraryUrl, pageSize, offset));
            }
            sr = new MediaSearchResult(results);
            sr.setTotalNumberOfResults(mediaCount);
            
            if (sr != null && !sr.isEmpty()) {
                pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
                pagedResults.initialize(request, sr);
                results = sr.getResults();                
                sr = new MediaSearchResult(results);
            }
            else {
                errorMessageKey = MessageKeys.MYMEDIA_NO_MEDIA_FOUND_ERROR;
            }

            title = WebMessageManager.getMessage(MessageKeys.MYMEDIA_TITLE,request);

            mv.addObject("searchResult", sr);
            populateModelView(mv, title, request);
            mv.addObject("pagedResults", pagedResults);            
            mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
            mv.addObject("hideThumbnailLink", true);
            mv.addObject("hideShareThisLink", true);
            mv.addObject("hideSort", true);
            if (errorMessageKey != null) {
                mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
            }
        } else {
            mv = new ModelAndView("accessErrorView");
            mv.addObject("error", WebMessageManager.getMessage(MessageKeys.MYMEDIA_ACCESS_ERROR, request));
        }
        
        SessionManager.setEncodedRequestUri(request);
        
        return mv;
    }

    /**
     * Most handlers call the facade, so it must be set before requests are served.
     */
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setThumbnailView(String view) {
        this.thumbnailView = view;
    }

    public void setMaximumNumberOfPages(int maximumNumberOfPages) {
        this.maximumNumberOfPages = maximumNumberOfPages;
    }

    public void setGroupThumbnailView(String groupThumbnailView) {
        this.groupThumbnailView = groupThumbnailView;
    }

    public void setSearchThumbnailView(String searchThumbnailView) {
        this.searchThumbnailView = searchThumbnailView;
    }

    public void setCollectionThumbnailView(String collectionThumbnailView) {
        this.collectionThumbnailView = collectionThumbnailView;
    }

    public void setMediaExportView(String mediaExportView) {
        this.mediaExportView = mediaExportView;
    }

    public void setMaximumExportedMedia(int maximumExportedMedia) {
        this.maximumExportedMedia = maximumExportedMedia;
    }

    public void setMaximumItemsPerPage(int maximumItemsPerPage) {
        this.maximumItemsPerPage = maximumItemsPerPage;
    }

    public String getFetchMediaView() {
        return fetchMediaView;
    }

    public void setFetchMediaView(String fetchMediaView) {
        this.fetchMediaView = fetchMediaView;
    }
}
