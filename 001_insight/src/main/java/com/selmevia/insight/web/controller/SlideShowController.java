/*
 * Serves slide shows for media groups, search results, collections and presentations as Spring
 * multi-action handlers that fill a ModelAndView for a named view. The first request for a group,
 * search or collection builds only the first batch and the total count; when the batch parameter
 * is positive, the same handler passes the request to a batch handler. The group and search batch
 * handlers read the media ids to show from a comma-separated idList parameter. Group and search
 * results pass through getAndFilterMedia, which drops media from unavailable collections and
 * non-image external media and re-renders field text. The handlers share the injected
 * InsightFacade, the view names set through the setters, and the isLuna7 switch.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.tags.RenderComplexText;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * 
 * Class that displays a slide show for presentations, search results, collections or groups.
 *
 */
public class SlideShowController extends MultiActionController {

    /** Batching size for slide show images. */
    private static final int MEDIA_GROUP_BATCH_SIZE = 20;
    
    /** Max number to search in search slide show */
    private static final int MAX_SEARCH_RESULTS = 2000;

    /** The maximum size of word */
    private static final int SLIDE_SHOW_MAX_WORD_LENGTH = 27;
    
    /** Backing business logic worker. */
    private InsightFacade insight;

    /** View to use with after retrieving media group slide show */
    private String slideShowView = "slideShowView";
    /**
     * View name for presentation slide shows; it can be replaced through its setter.
     */
    private String presentationSlideShowView = "presentationSlideShowView";
    /**
     * View used by the group, search and collection batch responses; it can be replaced through
     * setSlideShowBatchView.
     */
    private String slideShowBatchView = "slideShowBatchView";
    
    /**
     * View used by handleFetchSlidesForSlideShow for both the sorted slide list and the default
     * failure response.
     */
    private String fetchPresentationView = "fetchPresentationView";
    /** 
     * Selects the search-result based lookup of group media instead of the older lookup.
     */
    protected boolean isLuna7 = true;
    
    /**
     * Sets the insight.
     *
     * @param insight the new insight
     */
    public void setInsight(final InsightFacade insight) {
        // Each handler calls through this facade, so it must be set before any request is handled.
        this.insight = insight;
    }

    public void setSlideShowView(String slideShowView) {
        this.slideShowView = slideShowView;
    }

    public void setPresentationSlideShowView(String presentationSlideShowView) {
        this.presentationSlideShowView = presentationSlideShowView;
    }

    public void setFetchPresentationView(String fetchPresentationView) {
        this.fetchPresentationView = fetchPresentationView;
    }

    /**
     * Controller that handles media groups slide show
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     * @throws JSONException 
     */
    public ModelAndView handleGroupSlideShow(final HttpServletRequest request,
                    final HttpServletResponse response) throws ServletException,
                    DataAccessException, JSONException {
        
        // The authenticated entity is taken before the batch check, but only the full-page path
        // below uses it.
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        // The batch parameter defaults to -1, so a request without it builds the first page. Any
        // positive value hands the whole request to the batch handler.
        int batch = ParameterManager.getBatch(request,-1);
        if (batch > 0) {
            return handleGroupSlideShowBatch(request, response);
        }
        
        ModelAndView mv = new ModelAndView(slideShowView);
        // A missing group id becomes -1.
        int mgid = ParameterManager.getMediaGroupId(request,-1);
        User user = SessionManager.getUser(request);
        // The session may hold a password for this group. It is passed with the user so the facade
        // can resolve a protected group.
        String password = SessionManager.getStoredMediaGroupPassword(request,mgid);
        // When the facade returns no group, the view is still returned, but with no model objects.
        final MediaGroup group = insight.getMediaGroup(mgid, user, password);
       
        if (group != null) {
        	List<MediaResult> results = new ArrayList<MediaResult>();
            // isLuna7 selects the search-result based lookup. Otherwise the older group lookup is
            // used. Both paths narrow the results with filterForMediaType.
            if(isLuna7){
            	MediaSearchResult searchResult = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), group);
            	results = insight.filterForMediaType(searchResult);
            }else{
            	results = insight.findMediaByGroupAllCollections(authenticable, group);
            	results =  insight.filterForMediaType(results);
            }
            
            // External media that belong to the group are spliced into the results at positions
            // that follow the group's id order.
            addGroupExternalMediaToResults(request, group.getMediaIds(), results);
            int offset = 0;
            
            
            // The batch size comes from the request and defaults to MEDIA_GROUP_BATCH_SIZE (20).
            int testSize = ParameterManager.getBatchSize(request,MEDIA_GROUP_BATCH_SIZE);
            // The first page takes the smaller of the result count and the batch size. For
            // example, 35 results with a batch of 20 give 20, and 12 results give 12.
            int num = results.size() <= testSize ? results.size() : testSize;
            
            List<MediaResult> reducedResults = new ArrayList<MediaResult>();
            // The results are wrapped so the collection filter can remove entries before the id
            // list is built. The id list and maxNumMedia therefore count only allowed media.
            MediaSearchResult sr = new MediaSearchResult(results);          
            List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, group);
            filterMediaByAllowedCollection(sr, unallowedCollections);
            
            //Sets up idList
            ArrayList<Object> idList = new ArrayList<Object>();
                     
            // The list is read again after filtering, so the removals made by
            // filterMediaByAllowedCollection are reflected.
            results = sr.getResults();
        	
            for (int i = 0; i < results.size(); i++) {
            	Object identity =  null; 
            	// A string identity in Luna media id format is kept as it is. Any other identity
            	// is added as its toString value.
            	if(results.get(i).getIdentity() instanceof String && InsightWebUtils.isValidLunaMediaIdFormat((String)results.get(i).getIdentity())){
            		identity = results.get(i).getIdentity();
            	}else{
            		identity = results.get(i).getIdentity().toString();
            	}
            	// Entry i of idList matches entry i of the filtered results, which keeps the full
            	// id list in display order.
            	idList.add(i, identity);
            }
                
            //Sets the first twenty
            results = sr.getResults();
            if(results.size() > 0) {
                // With offset fixed at 0, this copies the first num filtered results.
                for (int i = offset; i < offset+num&&i < results.size(); i++) {
                    reducedResults.add(i, results.get(i));
                }
            }
            for(int i = 0; i < reducedResults.size(); i++) {
                // Each first-page result is replaced by its full Media record, fetched with the
                // caller's credentials. When getMedia returns null, the search result stays in
                // place.
                Media m = insight.getMedia(authenticable.getCredentials(), (reducedResults.get(i).getIdentity()),true);
                if(m != null) {
                    ((List) reducedResults).set(i, m);
                }
            }
            
            // The already fetched unavailable collections are passed in, so getAndFilterMedia does
            // not look them up again. It still filters and renders the reduced list.
            mv = getAndFilterMedia(request, user, new MediaSearchResult(reducedResults), group, unallowedCollections, slideShowView);
            
            String embed = ParameterManager.getEmbedded(request);
            
            mv.addObject("embedded", embed);
            String appContext = SessionManager.getApplicationContext(request);
            // The domain is the request URL with the request URI removed from its last occurrence,
            // which leaves the scheme, host and port.
            String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
            //verify that return url param is set, if not, reconstruct url
            String retUrl = isUsableReturnUrl(ParameterManager.getReturnUrl(request)) ? ParameterManager.getReturnUrl(request) : 
                InsightWebUtils.constructMediaGroupsUrl(domain, appContext, WebMessageManager.getMessage(MessageManager.MessageKeys.GROUPS_PAGE, null, request)); 
            
            //add return url to view, and set it as a request param so that we can still use
            //selected elements view
            mv.addObject("returnUrl", retUrl);
            // The checked return URL is also set as a request attribute so views that read it from
            // the request see the same value.
            request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);
            // The full list of allowed ids is exposed. The batch handlers take the ids they render
            // from an idList request parameter.
            mv.addObject("completeIdList", idList);
            // The total shown is the count after media-type and collection filtering, not the size
            // of the first batch.
            mv.addObject("maxNumMedia", results.size());
        }
        
        return mv; 
    }
    
    /**
     * 
     * @param request
     * @param user
     * @param sr
     * @param group
     * @param view
     * @return
     */
    @SuppressWarnings("unchecked")
    private ModelAndView getAndFilterMedia(HttpServletRequest request, User user, MediaSearchResult sr, MediaGroup group, String view) {
        // Overload for callers that have not yet fetched the group's unavailable collections. The
        // search handlers pass a null group here.
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, group);
        return getAndFilterMedia(request, user, sr, group, unallowedCollections, view);
    }
    
    /**
     * Shared model builder. It filters sr in place, rewrites its field text, and exposes it under
     * both "sr" and "object" for the given view.
     */
    @SuppressWarnings("unchecked")
    private ModelAndView getAndFilterMedia(HttpServletRequest request, User user, MediaSearchResult sr, MediaGroup group, List<MediaCollection> unallowedCollections, String view) {
        
        // The caller's view name decides whether a full slide show page or a batch fragment is
        // rendered.
        ModelAndView mv = new ModelAndView(view);
        
        // Filtering runs before rendering, so text is only rendered for results that stay in the
        // list.
        filterMediaByAllowedCollection(sr, unallowedCollections);
        renderComplextText(sr);
        List<MediaResult> mediaResults = null;
        
        // Title and group are added only for group slide shows. Search results have no group.
        if (group != null) {
            mv.addObject("title", group.getDisplayName());
            mv.addObject("group", group);
        }
        
        mv.addObject("sr", sr);
        mv.addObject("object", sr);
        mv.addObject("recurse", 2);
        mv.addObject("unavailableCollections",unallowedCollections);
        
        return mv;
    }
    
    /**
     * Controller that handles media group batches for slide show.
     * Gets necessary media and sends it to the view
     * 
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     */
    @SuppressWarnings("unchecked")
    public ModelAndView handleGroupSlideShowBatch(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, DataAccessException {
        // Resolves the group the same way as handleGroupSlideShow, using the session user and any
        // stored group password.
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        int mgid = ParameterManager.getMediaGroupId(request,-1);
        User user = SessionManager.getUser(request);
        String password = SessionManager.getStoredMediaGroupPassword(request,mgid);
        MediaGroup group = insight.getMediaGroup(mgid, user, password);
        
        //Gets the current group of media, while the rest is hidden in a form
        String ids = request.getParameter("idList"); 
        // String.split drops trailing empty tokens, so a trailing comma in idList adds no id.
        ArrayList<String> idList = new ArrayList<String>();
        for(String s : ids.split(",")) {
            idList.add(s);
        }

        // The offset defaults to 0 and the batch size to MEDIA_GROUP_BATCH_SIZE.
        int offset = ParameterManager.getOffset(request, 0);        
    	int num = ParameterManager.getBatchSize(request, MEDIA_GROUP_BATCH_SIZE);	
        // A temporary group holding only the posted ids lets the facade search exactly those
        // media, paged by offset and num.
        MediaGroup temp = new MediaGroup();
        temp.setMediaIds(idList);
        List<MediaResult> results = new ArrayList<MediaResult>();
        // The search uses num as read from the request, because the negative check below comes
        // after this call.
        MediaSearchResult sr = insight.mediaSearchByGroupAllCollections(authenticable, temp,offset,num);
        
        // A negative batch size widens the external-media window to the whole group.
        if(num < 0) {
            num = group.getMediaIds().size();
        }
        // The window covers offset up to min(offset + num, group size). For example, with 45 ids,
        // offset 20 and num 20 give ids 20 to 39, and offset 40 gives ids 40 to 44.
        List mids = new ArrayList(group.getMediaIds());
        List partialIdList = mids.subList(offset, Math.min(num+offset,group.getMediaIds().size()));
        // External media whose ids fall in this window are inserted into the search results.
        addGroupExternalMediaToResults(request, partialIdList,sr.getResults());     
        List<MediaResult> fullResults = new ArrayList<MediaResult>(sr.getResults().size());
        // Each result is replaced by its full Media record when one is found, and kept as it is
        // otherwise. Order and count are unchanged.
        for(int i = 0; i < sr.getResults().size(); i++) {
            Media m = insight.getMedia(authenticable.getCredentials(),(sr.getResults().get(i).getIdentity()),true);
            if(m != null) {
            	((List) fullResults).add(m);
            }else{
            	fullResults.add(sr.getResults().get(i));
            }
        }
        // The result is wrapped again so getAndFilterMedia can filter it and add it to the model.
        sr = new MediaSearchResult(fullResults);
        
        // This overload looks up the unavailable collections for the real group before filtering
        // the batch.
        return getAndFilterMedia(request, user, sr, group, slideShowBatchView);
    }
    
    /**
     * Initially set up slide show structure for search results and
     * call this slide show batch in order to spawn more batches
     * 
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     * @throws JSONException 
     */
    public ModelAndView handleSearchSlideShow(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, DataAccessException, JSONException {
        // Same dispatch rule as the group slide show: a positive batch value goes to the batch
        // handler.
        int batch = ParameterManager.getBatch(request, -1);
        if (batch > 0) { //add additional search slide batch
            return handleSearchSlideShowBatch(request, response);
        }
        ModelAndView mv = new ModelAndView(slideShowView);
        
        // The query is parsed against the collections in the session context. Field definitions
        // are loaded for its collection limit, and facets come from the request.
        String query = ParameterManager.getQuery(request);
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        try {
            searchCriteria.parse(query, SessionManager.getCollectionsInContext(request));
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
            MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
        } catch (InvalidSearchQuery e) {
            // Just ignore this.  It means there was no query.
        } 
        // Sort fields are added even when parsing failed, using whatever media fields the criteria
        // already holds.
        addSortFieldsToSeachCriteria(request, searchCriteria, searchCriteria.getMediaFields());

        MediaSearchResult sr = null;
        // An invalid or absent query leaves the criteria empty, and an empty result is used
        // instead.
        if (searchCriteria != null && !searchCriteria.isEmpty()) {
            // At most MAX_SEARCH_RESULTS (2000) hits are fetched, starting from the first one.
            sr = insight.findMedia(searchCriteria, 0, MAX_SEARCH_RESULTS);
        } else {
            sr = new MediaSearchResult(new ArrayList<MediaResult>());
        }
        
        // The first page holds up to this many results, 20 by default.
        int batchSize = ParameterManager.getBatchSize(request, MEDIA_GROUP_BATCH_SIZE);
        User user = SessionManager.getUser(request);
        
        List<MediaResult> reducedResults = new ArrayList<MediaResult>();
        
        List<MediaResult> results = sr.getResults();
        
        // Only results kept by filterForMediaType are paged and counted. The collection filter
        // later applies only to the reduced first batch.
        results = insight.filterForMediaType(sr);
        
        //Sets the first twenty
        for (int i = 0; i < batchSize && i < results.size(); i++) {
            reducedResults.add(i, results.get(i));       
        }
        
        sr = new MediaSearchResult(reducedResults);
        // A null group means no title or group in the model, and the unavailable collections are
        // looked up with a null group.
        mv = getAndFilterMedia(request,user, sr, null, slideShowView);
        
        String appContext = SessionManager.getApplicationContext(request);
        // Same domain extraction as the group handler: the request URL with the request URI
        // removed.
        String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
        
        //verify that return url param is set, if not, reconstruct url
        String retUrl = isUsableReturnUrl(ParameterManager.getReturnUrl(request)) ? ParameterManager.getReturnUrl(request) : 
                InsightWebUtils.constructBrowseAllUrl(domain, appContext, WebMessageManager.getMessage
                		(MessageManager.MessageKeys.VIEW_ALL_URL, null, request));
        
        //add return url to view, and set it as a request param so that we can still use
        //selected elements view
        mv.addObject("returnUrl", retUrl);
        request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);
        // maxNumMedia is the media-type-filtered count of up to 2000 hits, taken before the
        // collection filter that runs in getAndFilterMedia.
        mv.addObject("maxNumMedia", results.size());
        
        return mv;
    }
    
   
    /**
     * Additional search slide batch requests.
     * 
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     */
    @SuppressWarnings("unchecked")
    public ModelAndView handleSearchSlideShowBatch(HttpServletRequest request, HttpServletResponse response) 
                    throws ServletException, DataAccessException {  
        // Later search batches do not repeat the query. They load the posted ids directly.
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        User user = SessionManager.getUser(request);
        int offset = ParameterManager.getOffset(request, 0);
        
        // The offset defaults to 0 and the batch size to MEDIA_GROUP_BATCH_SIZE.
        int num = ParameterManager.getBatchSize(request, MEDIA_GROUP_BATCH_SIZE);
        
        
    	//Gets the current group of media, while the rest is hidden in a form
        String ids = request.getParameter("idList"); 
        // Each comma-separated token becomes one id. Trailing empty tokens are dropped by
        // String.split.
        ArrayList<String> idList = new ArrayList<String>();
        for(String s : ids.split(",")) {
            idList.add(s);
        }
        
        // A temporary group carrying the posted ids is searched with offset and num.
        MediaGroup temp = new MediaGroup();
        temp.setMediaIds(idList);
        
        List<MediaResult> results = new ArrayList<MediaResult>();
        // Unlike the group batch, these results are not swapped for full Media records, and no
        // external media are added.
        results = insight.findMediaByGroupAllCollections(authenticable, temp, offset, num);
        MediaSearchResult sr = new MediaSearchResult(results);
        // No group is passed, so the batch is filtered with the unavailable collections looked up
        // for a null group.
        return getAndFilterMedia(request,user, sr, null, slideShowBatchView);
        
    }
    
    /**
     * Controller for collection slide shows
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     * @throws JSONException 
     */
    public ModelAndView handleCollectionSlideShow(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, DataAccessException, JSONException {
        // Same dispatch rule: a positive batch value goes to handleCollectionSlideShowBatch.
        int batch = ParameterManager.getBatch(request, -1);
        if (batch > 0) {
            return handleCollectionSlideShowBatch(request, response);
        }
                
        ModelAndView mv = new ModelAndView(slideShowView);
        
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        // The collection to show is resolved from the request parameters.
        MediaCollection mc = ParameterManager.getMediaCollection(request);
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        try {
            // The criteria are set to match every media item in the collection, with the field
            // definitions for its collection limit.
            searchCriteria.findAllMedia(mc);
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
        } catch (InvalidSearchQuery e) {
            // Just ignore this.  It means there was no query.
        } 
        
        MediaSearchResult sr = null;
        if (searchCriteria != null && !searchCriteria.isEmpty()) {
            // Up to MAX_SEARCH_RESULTS hits are fetched, starting from the first one.
            sr = insight.findMedia(searchCriteria, 0, MAX_SEARCH_RESULTS);
        }
        
        int batchSize = ParameterManager.getBatchSize(request, MEDIA_GROUP_BATCH_SIZE);
        // The facade turns at most batchSize hits into Media objects for the first page.
        List<Media> media = insight.getMediaFromSearchResult(sr, authenticable, batchSize, false);
                  
        mv.addObject("mediaCollection", mc);
        mv.addObject("title", mc.getCollectionName());
        mv.addObject("media", media);
        // The total is the hit count from the search, capped at 2000 by the search limit.
        mv.addObject("maxNumMedia", sr.getResults().size());
        
        return mv;
    }
    
    /**
     * Handles batches for collection slide show
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     */
    public ModelAndView handleCollectionSlideShowBatch(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, DataAccessException {
        
        // Collection batches render a list of Media into the batch view under "object".
        ModelAndView mv = new ModelAndView(slideShowBatchView);
        
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        MediaCollection mc = ParameterManager.getMediaCollection(request);
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        try {
            searchCriteria.findAllMedia(mc);
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
        } catch (InvalidSearchQuery e) {
            // Just ignore this.  It means there was no query.
        } 
        
        MediaSearchResult sr = null;
        if (searchCriteria != null && !searchCriteria.isEmpty()) {
            // The offset and batch size go straight to findMedia, so the search itself returns
            // only this page.
            int offset = ParameterManager.getOffset(request, 0);
            int num = ParameterManager.getBatchSize(request, MEDIA_GROUP_BATCH_SIZE);
            sr = insight.findMedia(searchCriteria, offset, num);
            
        }
        // This call converts the page's hits to Media without the batch-size argument used on the
        // first page.
        List<Media> media = insight.getMediaFromSearchResult(sr, authenticable);
          
        mv.addObject("object",media);
        
        return mv;
    }

    /**
     * Sets view to point to within spring for Spring retrieval
     * @param slideShowBatchView
     */
    public void setSlideShowBatchView(String slideShowBatchView) {
        this.slideShowBatchView = slideShowBatchView;
    }
    
    
    /**
     * Controller that handles presentation slide show
     * @param request
     * @param response
     * @return
     * @throws ServletException
     * @throws DataAccessException
     * @throws JSONException 
     */
    public ModelAndView handlePresentationSlideShow(final HttpServletRequest request,
                    final HttpServletResponse response) throws ServletException,
                    DataAccessException, JSONException {
        
        // Builds only the page frame. The slides are fetched separately by
        // handleFetchSlidesForSlideShow.
        ModelAndView mv = new ModelAndView(presentationSlideShowView);
        // A missing presentation id becomes -1. Any password stored in the session for that id is
        // passed to the lookup.
        int pid = ParameterManager.getPresentationId(request,-1);
        String password = SessionManager.getStoredPresentationPassword(request,pid);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        
        Presentation presentation = insight.getPresentation(authenticable, pid,password);
       
        // When the presentation cannot be resolved, the view is returned with no model objects.
        if (presentation != null) {
        	
        	// The unavailable collections are exposed so the view can treat slides from those
        	// collections differently.
        	List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForPresentation(authenticable, presentation);
        	String embed = ParameterManager.getEmbedded(request);
            
            mv.addObject("title", presentation.getDisplayName());
            mv.addObject("presentation", presentation);
            // The presentation itself is exposed as "media", alongside "presentation".
            mv.addObject("media", presentation);
            // "slides" is set to null here. The slide list comes from
            // handleFetchSlidesForSlideShow.
            mv.addObject("slides", null);
            mv.addObject("embedded", embed);
            mv.addObject("unavailableCollections",unallowedCollections);
            
            String appContext = SessionManager.getApplicationContext(request);
            // Same domain extraction as the other handlers: the request URL with the request URI
            // removed.
            String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
            //verify that return url param is set, if not, reconstruct url
            String retUrl = isUsableReturnUrl(ParameterManager.getReturnUrl(request)) ? ParameterManager.getReturnUrl(request) : 
                InsightWebUtils.constructPresentationsUrl(domain, appContext, WebMessageManager.getMessage(MessageManager.MessageKeys.PRESENTATIONS_PAGE, null, request)); 
            
            //add return url to view, and set it as a request param so that we can still use
            //selected elements view
            mv.addObject("returnUrl", retUrl);
            // The checked return URL is also set as a request attribute so the selected-elements
            // view can read it.
            request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);
        }
        
        return mv; 
    }
    
    /**
     * Returns a presentation's slides in display order, or a failure response when no presentation
     * can be resolved.
     */
    public ModelAndView handleFetchSlidesForSlideShow(HttpServletRequest request,
                    HttpServletResponse response) throws Exception {
        ModelAndView mv = new ModelAndView(fetchPresentationView);
        
        // The model starts with a FAILED response under "object". It is replaced by the slides
        // only when a presentation is found.
        ActionResponse theResponse = new SimpleActionResponse( 
                WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request),
                ActionResponse.Status.FAILED);

        mv.addObject("object", theResponse);
        int presentationId = ParameterManager.getPresentationId(request,-1);
        String password = SessionManager.getStoredPresentationPassword(request,presentationId);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        
        Presentation p = insight.getPresentation(authenticable, presentationId,password);
        // When the stored lookup returns nothing, for example with id -1, the session's working
        // presentation is used instead.
        if (p == null) {
            p = SessionManager.getWorkingPresentation(request);
        }
        
        if (p != null) {
            // The false flag is passed through to the facade's getSlides.
            List<Slide> slides = insight.getSlides(authenticable, p, false);
            // Slides are ordered by the value returned from getDisplayOrder, read through
            // reflection by ReflectiveComparator.
            Collections.sort(slides, new ReflectiveComparator("getDisplayOrder", 2));
            mv.addObject("recurse", 2);
            mv.addObject("object", slides);
        }

        return mv;
    }
    
    /*
     * private helper method that adds sort fields to search criteria
     */
    private void addSortFieldsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria,
            Collection<MediaField> mediaFields) {
        // The sort parameter is a comma-separated list of field names, applied in the order given.
        if (ParameterManager.getSort(request) != null) {
            // StringUtils.split already drops empty tokens, so the check below only guards against
            // empty names.
            String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");
            for (String fieldName : fieldNames) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    // Each name is resolved against the criteria's collection limit before it is
                    // added as a sort field.
                    searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
                }
            }
        }
    }
    
    /**
     * Accepts a non-blank return url that is relative or uses the http or https scheme.
     */
    private static boolean isUsableReturnUrl(String url) {
        // A null or blank value returns false, so the caller rebuilds the return URL.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        // Every character at or below the space character is dropped before the scheme is checked.
        // Spaces and control characters therefore cannot hide a scheme.
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ') {
                sb.append(c);
            }
        }
        String s = sb.toString();
        int colon = s.indexOf(':');
        // A URL with no colon is relative and is accepted. For example, "/app/groups" returns
        // true.
        if (colon < 0) {
            return true;
        }
        int delim = StringUtils.indexOfAny(s, "/?#");
        // A '/', '?' or '#' before the first colon means the colon is not part of a scheme. For
        // example, "page?a=b:c" is accepted.
        if (delim >= 0 && delim < colon) {
            return true;
        }
        String scheme = s.substring(0, colon);
        // Otherwise only http and https are accepted, in any letter case. "HTTPS:..." returns true
        // and "mailto:..." returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    
    /**
     * private method to filter media results by allowed collection
     * @param sr
     * @param unallowedCollections
     */
    private void filterMediaByAllowedCollection(MediaSearchResult sr, List<MediaCollection> unallowedCollections) {
    	// Entries are matched by exact class, so any other result type is left in the list
    	// untouched.
    	List srList = sr.getResults();
    	for(int m = 0; m < srList.size(); m++){
    		if(srList.get(m).getClass() == LuceneMediaResult.class) {
                    LuceneMediaResult lmr = (LuceneMediaResult)srList.get(m);
                    // Each Lucene result is trimmed, loses three internal fields and has its
                    // fields sorted. This happens even if it is removed afterwards.
                    lmr.trimAttributes();
                    List<String> fieldsToRemove = new ArrayList<String>();
                    fieldsToRemove.add("_processedDate");
                    fieldsToRemove.add("_processedDateMilli");
                    fieldsToRemove.add("canonicalServerAddress");
                    lmr.removeFieldValues(fieldsToRemove);
                    insight.sortFieldsInMediaResult(lmr);
			// The collection is found from the collection id part of the result's Luna media id.
			MediaCollection tempColl = insight.getMediaCollection(
					InsightWebUtils.getCollectionIdFromLunaMediaId(lmr
							.getId().toString()));
			// Membership relies on MediaCollection equality with the entries of the unavailable
			// list.
			if (unallowedCollections.contains(tempColl)) {
				sr.getResults().remove(lmr);
				// The index steps back after a removal so the element now at position m is checked
				// next.
				m--;
			}
		} else if (srList.get(m).getClass() == LunaMedia.class) {
			// LunaMedia carries its collection directly, so no id parsing is needed.
			LunaMedia lm = (LunaMedia) srList.get(m);
			MediaCollection tempColl = lm.getCollection();
			if (unallowedCollections.contains(tempColl)) {
				sr.getResults().remove(lm);
				m--;
			}
		} else if (srList.get(m).getClass() == ExternalMedia.class) {
			ExternalMedia media = (ExternalMedia) srList.get(m);
			// External media are kept only when their type is "Image", in any letter case. Their
			// collection is not checked.
			if (!media.getMediaType().equalsIgnoreCase("Image")) {
				sr.getResults().remove(media);
				m--;
			}
		}
	}


    }

    /**
     * A null result set is ignored, so the method can be called without checking for one.
     */
    private void renderComplextText(MediaSearchResult sr) {
        if (sr == null) {
            return;
        }
        List<MediaResult> mrs = sr.getResults();
        for (MediaResult mr : mrs) {
            List<MediaFieldValue> mfvs = mr.getFieldValues();
            if (mfvs != null) {
                for (MediaFieldValue mfv : mfvs) {
                    Object obj = mfv.getValue();
                    // String values are used as they are, and list values are joined with ';', so
                    // ["a","b"] becomes "a;b". Any other value becomes an empty string.
                    String value = "";
                    if (obj instanceof String) {
                        value = (String)mfv.getValue();
                    } else if (obj instanceof List) {
                        value = StringUtils.join((List)mfv.getValue(), ";");
                    }
                    RenderComplexText rct = new RenderComplexText();
                    // Text is rendered with a maximum word length of SLIDE_SHOW_MAX_WORD_LENGTH
                    // (27), and the rendered string replaces the field's value.
                    rct.setMaxWordLength(SLIDE_SHOW_MAX_WORD_LENGTH);
                    rct.setValue(value);
                    value = rct.getRenderedText();
                    mfv.setValue(value);
                }
            }
        }
    }
    
    private void addGroupExternalMediaToResults(HttpServletRequest request,List<String> idList,List<MediaResult> results) {
    	// When no user is in the session, user id 0 is passed to the external media lookup.
    	User user = SessionManager.getUser(request);
    	List<String> myMediaIdList = null;
    	// A null list is replaced only within this method, so media added to it do not reach the
    	// caller.
    	if(results == null){
    		results = new ArrayList<MediaResult>();
    	}
        int n = idList.size();
        for (int i = 0; i < n; i++) {
        	String id = idList.get(i);
        	// Only non-numeric ids whose collection part equals DEFAULT~0~0 are collected. The
        	// list is created on the first match.
        	if(!NumberUtils.isNumber(id)){
        		if("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))){
        			if(myMediaIdList == null){
        				myMediaIdList = new ArrayList<String>();
        			}
        			myMediaIdList.add(id);
        		}
        	}
        }
        if(myMediaIdList != null) {
        	// The library url is built from this request.
        	String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        	// Details for all matching ids are fetched in one call.
        	List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList,  user == null ? 0 : user.getId(),
                    lunaLibraryUrl, true);
        	if(!CollectionUtils.isEmpty(myMediaList)) {
        		for(ExternalMedia media : myMediaList) {
        			// The media's position in idList is used as its insertion index. For example,
        			// index 3 with 10 results inserts at slot 3, while index 12 with 10 results
        			// appends at the end.
        			int mediaIndex = idList.indexOf(media.getObjectId().toString());
        			if(mediaIndex < results.size()) {
        				((List) results).add(mediaIndex, media);
        			} else {
        				((List) results).add(media);
        			}
        		}
        	}

        }
        
    }
    
}
