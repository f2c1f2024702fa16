/*
 * Spring multi-action controller that serves a media detail page, adds a media item to a user's
 * group, and builds download links for exporting one media item. handleDetailView picks a view and
 * hands the model to populateModelAndView. That method loads the media, rewrites book reader URLs,
 * and adds buy-button, georeferencer, export-cap, search-result and group data.
 * handleExportDetailView first applies session and rate-limit checks, then chooses one export URL
 * per media kind, capped by the caller's credentials. The injected facade must be set before any
 * handler runs, and lunaLibraryUrl is written by populateModelAndView and later read by the export
 * handler.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class DetailViewController extends MultiActionController{
	
	protected Log log = LogFactory.getLog(getClass());
	private InsightFacade insight;
	/**
	 * View names default to these strings; the setters below can replace some of them through
	 * configuration.
	 */
	private String detailView = "detailView";
	private String detailViewSubmit = "detailViewSubmit";
	private String mediaExportView = "mediaExportView";
	private String simpleView = "simpleView";
	private String fancyView = "fancyView";
	private String accessErrorView = "accessErrorView";
	/**
	 * Library base URL rebuilt from each detail request in populateModelAndView; the export
	 * handler reads whatever value the last detail request stored here, because it does not
	 * compute its own.
	 */
	private String lunaLibraryUrl;
	

    /**
     * Injects the facade that every handler uses for media lookup, group updates, configuration
     * and activity records; it must be set before any request is handled.
     */
    public void setInsight(InsightFacade insight)
    {
        this.insight = insight;
    }
	
    public void setDetailView(String view){
        this.detailView = view;
    }

	public void setDetailViewSubmit(String view){
        this.detailViewSubmit = view;
    }

    public void setMediaExportView(String mediaExportView)
    {
        this.mediaExportView = mediaExportView;
    }
    
    /**
     * Renders the detail page: chooses the view, fills the model through populateModelAndView,
     * then adds two page flags. Returns null after forwarding to the login page when population
     * fails with a DataAccessException.
     */
    public ModelAndView handleDetailView(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	ModelAndView mv = new ModelAndView(detailView);
    	String fullTextSearch = ParameterManager.getFullTextSearch(request);
    	String fullTextSearchChecked = "";
    	// The checkbox is marked only when the parameter value equals the enum constant's name;
    	// any other value, including null, leaves it empty.
    	if(ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)){
    		fullTextSearchChecked = "checked";
    	}
    	// A blank template combined with widgetFormat "simple" or "fancy" switches to the matching
    	// widget view; any other combination keeps the default detail view.
    	if ((ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat") != null && request.getParameter("widgetFormat").equals("simple"))) {
    	    mv = new ModelAndView(simpleView);  
    	}
        if ((ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat") != null && request.getParameter("widgetFormat").equals("fancy"))) {
            mv = new ModelAndView(fancyView);  
        }
    	log.debug(mv.getViewName());
    
        try {
            populateModelAndView(request, response, mv);
        } catch (DataAccessException e) {
            // The login path is the servlet path followed by a localized message value, so the
            // target can change per locale without code changes.
            String loginUrl = request.getServletPath() + WebMessageManager.getMessage(MessageKeys.LOGIN_URL, request);
            RequestDispatcher rd = request.getRequestDispatcher(loginUrl);
           	rd.forward(request, response);
           	// Null tells Spring that the response was already handled by the forward, so no view
           	// is rendered on top of it.
           	return null;
        }
        // These flags are added only after population succeeds, so the forward branch never sees
        // them.
        mv.addObject("showShareIIIFLink", true);
        mv.addObject("fullTextSearchChecked", fullTextSearchChecked);
        return mv;
    }

	/**
	 * Adds one media item to a media group for the session user and returns a success or failure
	 * response object to the submit view.
	 */
	public ModelAndView handleDetailViewSubmit(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        ModelAndView mv = new ModelAndView(detailViewSubmit);
        // The response starts as FAILED with the generic message, so every path that does not
        // reach the success lines reports failure.
        SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED,request), ActionResponse.Status.FAILED);
        
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        String mid = ParameterManager.getMediaId(request);
        
        // A negative group id or a missing media id skips the facade call entirely.
        if (mgid > -1 && mid != null)
        {
        	try 
            {
        		this.insight.addMediaToGroup(mgid,mid,SessionManager.getUser(request));
                // The group is flagged as modified in the session only after the add succeeds,
                // because the add call comes first and throws before this line on failure.
                SessionManager.setMediaGroupModifed(request, mgid);

        		theResponse.setStatus(ActionResponse.Status.SUCCESS);
            	theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_SUCCESSFULLY,request));
		    } 
		    catch (Exception e) 
            {
            	log.error("Unable to add Media id=" + mid + " to Group id=" + mgid + " for Username=" + SessionManager.getUser(request).getUsername() + ".");
            	theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TOGROUP,request));
		        log.error(e);
		    }
        }
        else
        {
            theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED,request));
        }
        
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Returns the export view with one download URL for the requested media. It may instead return
     * the access-error view when session validation fails, when the export rate limit is hit, or
     * when lookup fails. If the credentials do not allow export, the view carries no model data.
     */
    public ModelAndView handleExportDetailView(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        ModelAndView mv = new ModelAndView(mediaExportView);

        String mediaId = ParameterManager.getMediaId(request);
        
        Boolean validateRequest = false;
        Boolean validateByIP = false;
        ApplicationConfiguration acp = this.insight.getApplicationConfiguration();   
        validateRequest =  acp.isValidateRequestBeforeExport();
        validateByIP = acp.isValidateExportByIP();

        // A missing media id is rejected with an exception before any validation or lookup.
        if(mediaId == null) {
            throw new AuthenticationFailureException("Error: access is denied to export this group.");
        }
        
        // With validation enabled, a request whose session id does not match a valid session gets
        // the access-error view, and the request details are logged.
        if (validateRequest && !request.isRequestedSessionIdValid()) {
            log.info("Not a valid export request!");
            log.info("Session is valid: " + request.isRequestedSessionIdValid());
            log.info("Requester's IP address: " + request.getRemoteAddr());
            log.info("Requested URL: " + request.getRequestURI().toString()
                    + "?" + request.getQueryString());
            mv = new ModelAndView(accessErrorView);
            mv.addObject("error", WebMessageManager.getMessage(MessageKeys.EXPORT_VALIDATION_FAILED, request));
            return mv;
        }
        
        // NumberUtils.toInt returns 0 for a null or unparsable value, so a missing resolution
        // parameter behaves like the smallest size.
        int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));        
        Authenticable authenticated = SessionManager.getAuthenticatedEntity(request);
            // Rate limiting applies only when validation is on and the requested size is at or
            // above the configured threshold; smaller exports skip every frequency check.
            if (validateRequest && selectedResolution >= acp.getValidateExportSize())
            {
                // The configured interval is scaled by 1000 so it can be compared with millisecond
                // differences; a setting of 30 gives 30000 ms.
                long exportInterval = (acp.getValidateExportInterval() * 1000);
                boolean canExport = true;
                // Limit export frequency by IP address if configured, otherwise by
                // authenticated user, otherwise by session.
                if ( validateByIP && request.getRemoteAddr() != null && request.getRemoteAddr().length() > 0) {
                    UserActivity userActivity = this.insight.getUserActivity(request.getRemoteAddr());
                    // A stored time of 0 counts as no earlier export. Example: with a 30000 ms
                    // interval and a last export 10000 ms ago, 10000 < 30000, so the export is
                    // denied.
                    if (userActivity != null && userActivity.getLastExportTimeMilli() > 0 
                            && (System.currentTimeMillis() - userActivity.getLastExportTimeMilli()) < exportInterval) {
                        log.info("Export Denied: [" + mediaId + "] : by IP : " + userActivity.toString());
                        canExport = false;
                    } else {
                        //Save/replace export record in database
                        this.insight.saveUserActivity(authenticated instanceof User ? (User)authenticated:null, selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
                    }
                } else if (authenticated instanceof User){
                    // track by user
                    User sessionUser = (User)authenticated;
                    // Without IP tracking, a logged-in User is tracked by user id, using the same
                    // interval test as the IP branch.
                    UserActivity userActivity = this.insight.getUserActivity(sessionUser.getId());
                    if (userActivity != null && userActivity.getLastExportTimeMilli() > 0 
                            && (System.currentTimeMillis() - userActivity.getLastExportTimeMilli()) < exportInterval) {
                        log.info("Export Denied: [" + mediaId + "] : by user : " + userActivity.toString());
                        canExport = false;
                    } else {
                        //Save/replace export record in database
                        this.insight.saveUserActivity(sessionUser, selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
                    }
                } else {   
                    // Anonymous requests without IP tracking fall back to a timestamp kept in the
                    // HTTP session, which resets when the session ends.
                    if (SessionManager.getLastHighResDownloadTime(request) > 0
                            && (System.currentTimeMillis() - SessionManager.getLastHighResDownloadTime(request)) < exportInterval) {
                        log.info("Export Denied: [" + mediaId + "] : by session : " + request.getRemoteAddr());
                        canExport = false;
                    } else {
                        SessionManager.setLastHighResDownloadTime(request, System.currentTimeMillis());
                    }
                }
                if (canExport == false) {
                    mv = new ModelAndView(accessErrorView);
                    mv.addObject("error", WebMessageManager.getMessage(MessageKeys.EXPORT_LIMIT_EXCEEDED, request));
                    return mv;
                }
            }
        
        // Everything below runs only when the session credentials permit export; otherwise the
        // export view is returned with an empty model.
        if(SessionManager.getCredentials(request).isExportAllowed()) {
            Media media = null;
            List<Media> mediaList = new ArrayList<Media>();
            List<String>exportUrlList=new ArrayList<String>();
            User user = SessionManager.getUser(request);
            try{
                // A collection id of "DEFAULT~0~0" sends the lookup to the external-media call,
                // passing user id 0 for anonymous callers. Every other id goes through the
                // credential-checked getMedia.
                if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))){
                    media = insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)),
                            user == null ? 0 : user.getId(), lunaLibraryUrl, true);
                } 
                else {
                    media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
                }
                mediaList.add(media);
                if (media instanceof ExternalMedia){
                    Vector<String> exportUrls = null;
                    // This re-reads the same parameter parsed earlier, so it yields the same
                    // value.
                    selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
                    // External media under the default collection take their URLs from the media's
                    // full image list; other external media ask the facade for export URLs.
                    if (media.getIdentity().toString().startsWith("DEFAULT~0~0")) {
                        exportUrls = new Vector<String>(media.getFullImageUrls());
                    } else {
                        exportUrls = insight.getExportUrls(mediaId);
                    }                    
                    // A request past the end selects the last URL. Example: 3 URLs and a request
                    // of 7 give index 2. External media skip the credential cap used in the image
                    // branch.
                    exportUrlList.add(
                            exportUrls.get(
                                    selectedResolution > (exportUrls.size()-1)? (exportUrls.size()-1) : selectedResolution
                                    ));
                } 
                else if (media.getMediaType().equalsIgnoreCase("BOOK")){
                    // Book media are treated as LunaMedia. Archive books export the
                    // downloadBookUrl entry from the book details map, and other books export the
                    // files entry.
                    Map bookDetails = BookInfoManager.getBookDetails(((LunaMedia)media).getUrlSource(), 
                                                                     WebMessageManager.getMessage(MessageKeys.BOOK_ARCHIVE_PROCESSING_FOLDER, request));
                    if (ArchiveBookManager.isArchiveMedia(((LunaMedia)media).getUrlSource())){
                        exportUrlList.add((String) bookDetails.get("downloadBookUrl"));
                    } else {
                        exportUrlList.add((String) bookDetails.get("files"));
                    }
                } 
                else {
            
                    // The max-resolution list and the authorized-collection list are read in
                    // parallel: the collection's position in one list selects its cap in the
                    // other.
                    ArrayList maxRes = SessionManager.getCredentials(request).getMaxExportResolutions();
                    ArrayList<String> authorizedCollections = SessionManager.getCredentials(request).getAuthorizedCollectionIds();
                    String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
                    int maxAllowedResolution = 0;
                    try {
                        // If the collection is not authorized, indexOf returns -1 and get throws,
                        // so the catch decides. Public collections get cap 4, and any other
                        // collection keeps cap 0.
                        maxAllowedResolution = Integer.valueOf(maxRes.get(authorizedCollections.indexOf(collectionId)).toString());
                    } catch (Exception e) {
                        if (insight.isPublicCollection(collectionId)) {
                            // do not prevent if the collection is public
                            maxAllowedResolution = 4;
                        } else {
                            log.error("Unable to retrieve max export resolution for collection: " + collectionId);
                            log.error("skipping media: " + media.getIdentity());
                        }
                    }
                    selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
                    Vector<String> exportUrls = insight.getExportUrls(mediaId);
                    // Rule order: a request past the end of the URL list gets the last URL only
                    // when the permission cap allows it; otherwise the cap applies. Example: 3 URLs
                    // (indexes 0-2), request 5, allowed 1 yields index 1.
                    if (((Vector)exportUrls).size()-1 < selectedResolution && ((Vector)exportUrls).size()-1 <= maxAllowedResolution) { 
                    	exportUrlList.add(exportUrls.get(((Vector)exportUrls).size()-1));
                    } else if (selectedResolution <= maxAllowedResolution ) {
                    	exportUrlList.add(exportUrls.get(selectedResolution));
                    } else {
                    	if ((((Vector)exportUrls).size()-1) < maxAllowedResolution){
                    	    exportUrlList.add(exportUrls.get(((Vector)exportUrls).size()-1));
                    	} else {
                    	    exportUrlList.add(exportUrls.get(maxAllowedResolution));
                    	}
                    }
                }
            }
            catch(Exception e) {
                log.error("Unable to export Media id=" + mediaId);
                e.printStackTrace();
                mv = new ModelAndView(accessErrorView);
                mv.addObject("error", WebMessageManager.getMessage(MessageKeys.EXPORT_FAILED, request));
                return mv;
            }

            // The model carries both the single media and a one-element list, so the view can use
            // either form.
            mv.addObject("exportUrlList", exportUrlList);
            mv.addObject("mediaList", mediaList);
            mv.addObject("media", media);
            mv.addObject("displayName", media.getDisplayName());
        }
        return mv;
    }

    /**
     * Encodes a value for a URL path or fragment. URLEncoder uses form encoding, which turns
     * spaces into '+', so those are replaced with %20: "red fox" becomes "red%20fox". A literal
     * '+' in the input is already encoded as %2B, so the replacement does not touch it. UTF-8 is a
     * charset every Java platform supports, so the catch turns a checked exception into an
     * unchecked one.
     */
    private static String encodeUrlPart(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills the detail model. It loads the media and, for books, rewrites the reader URL with the
     * page and search term. Image media get buy-button and georeferencer links. It also computes
     * the export resolution cap, the matching search result and the user's groups. The model
     * attributes at the end are always added, even when no media was found. A DataAccessException
     * escapes only when the caller is anonymous.
     */
    private void populateModelAndView(HttpServletRequest request, HttpServletResponse response, ModelAndView mv) throws DataAccessException
    {
    	Media media = null;
        User user = SessionManager.getUser(request);
        MediaGroup defaultGroup = null;
    	String buyLinkBaseUrl = "";
    	String queryString = "";
    	String buyButtonText = null;
    	int maxAllowedResolution = 0;
    	String mediaId = ParameterManager.getMediaId(request);
        // The manifest link is relative and built straight from the raw media id parameter.
        mv.addObject("mediaIIIFManifestUrl", "m/"+mediaId+"/manifest");
    	// This stores the library URL in the shared field that the export handler later uses for
    	// external media.
    	lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);

    	try {
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))){
                media = insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)),
                        user == null ? 0 : user.getId(), lunaLibraryUrl, true);
            } 
            else {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
            } 
	    	// A null media or a media id of -1 is treated as not found. Media is reset to null so
	    	// the catch and the later steps see no media.
	    	if (media == null || media.getMediaId() == -1)
	    	{
	    		media = null;
	    		throw new AuthenticationFailureException("Invalid Login");
	    	}
            
            if(media != null && media instanceof LunaMedia && media.getMediaType().equalsIgnoreCase("BOOK")){
                // A book without a source URL is reported as unknown or lacking privilege.
                if(((LunaMedia) media).getUrlSource() == null){
                    throw new InsufficientPermissionException(WebMessageManager.getMessage(MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
                }
                StringBuffer bookUrl = new StringBuffer(((LunaMedia) media).getUrlSource());
                // Cuts "$$lunaThumbnail" and everything after it. Example: "abc$$lunaThumbnailXYZ"
                // becomes "abc".
                if(bookUrl.indexOf("$$lunaThumbnail") > -1){
                    bookUrl.delete(bookUrl.indexOf("$$lunaThumbnail"), bookUrl.length()); // remove variable
                }
                // updating url for book to open to a specific page otherwise it will open to the first page by default.
                if(request.getParameter("page") != null){
                    if (ArchiveBookManager.isArchiveMedia(bookUrl.toString())){
                        // Archive books get the page written into their URL by ArchiveBookManager;
                        // the page parameter must parse as an integer.
                        bookUrl.replace(0, bookUrl.length(), ArchiveBookManager.setPageInUrl(bookUrl.toString(), Integer.parseInt(request.getParameter("page"))));
                    }
                    else {
                        // Other books replace the whole source URL with the size-3 URL plus a page
                        // fragment. Example: page 5 gives "…#page/n5".
                        bookUrl.replace(0, bookUrl.length(), media.getUrlSize3().concat("#page/n"+ encodeUrlPart(request.getParameter("page"))));
                    }
                }
                String fullTextSearch = ParameterManager.getFullTextSearch(request);
                if(StringUtils.isNotEmpty(fullTextSearch) && ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)){
                    String query = ParameterManager.getQvq(request);
                    // query parts are ';'-separated; the search term is the part starting with "q:"
                    String[] searchCriteria = StringUtils.split(query, ";");
                    String searchTerm = null;
                    // The loop stops at the first part starting with "q:". Example: "a:b;q:red
                    // fox" gives the search term "red fox".
                    for(int j=0; searchTerm == null && searchCriteria != null && j < searchCriteria.length; j++){
                        if(searchCriteria[j].indexOf("q:") == 0){
                            searchTerm = searchCriteria[j].substring(2);
                        }
                    }
                    if(StringUtils.isNotEmpty(searchTerm)){
                        searchTerm = encodeUrlPart(searchTerm);
                        // An existing fragment gets the search inserted right after '#'. Example:
                        // "#page/n5" becomes "#search/red%20fox/page/n5"; without a fragment,
                        // "#search/red%20fox" is appended.
                        if(bookUrl.indexOf("#") > -1){ // url already has a fragment
                            bookUrl.insert(bookUrl.indexOf("#") + 1, "search/" + searchTerm + "/");
                        } else {
                            bookUrl.append("#search/" + searchTerm);
                        }
                    }
                }
                ((LunaMedia) media).setUrlSource(bookUrl.toString());
            } 
        } 
        catch (DataAccessException e) {
            // The caller's maximum resolution for the collection decides the error shown.
            Credentials c = SessionManager.getAuthenticatedEntity(request).getCredentials();
            int maxResolution = c.retrieveMaxResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId));
            // A book viewed with a maximum resolution below 5 shows the exception's own message.
            // Otherwise an anonymous caller gets the exception rethrown, which sends
            // handleDetailView to the login page. A logged-in caller with no media gets the
            // privilege message.
            if (media != null && media.getMediaType().equalsIgnoreCase("BOOK") && maxResolution < 5) {
                mv.addObject("errorMessage", e.getMessage());
            } else {
                if (user == null) {
                    throw e;
                } else if (media == null) {
                    mv.addObject("errorMessage", WebMessageManager.getMessage(MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
                }
            }
        }

        // A failure anywhere in this block is only logged: the remaining steps in the block are
        // skipped, but groups, referer and the final model attributes are still set.
        try {
            
            // Begin build buy button
            if (media != null && media.getMediaType().equalsIgnoreCase("IMAGE")) {
            	ApplicationConfiguration acp = this.insight.getApplicationConfiguration();		
            	buyLinkBaseUrl = acp.getBuyLinkBaseUrl();
            	String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(ParameterManager.getMediaId(request));
            	Vector<String> buyLinkParamName = acp.getBuyLinkParamName();
            	Vector<String> buyLinkParamSrcField = acp.getBuyLinkParamSrcField();
            	Vector<String> buyLinkCollectionId = acp.getBuyLinkCollectionId();
            	Vector<String> buyButtonCustomText = acp.getBuyButtonCustomText();
            	Vector<String> buyButtonCollectionId = acp.getBuyButtonCollectionId();
            	Vector<String> buyButtonBaseUrls = acp.getBuyButtonBaseUrl();
            	
            	// The three buy-link vectors are parallel, so index i pairs a parameter name, a
            	// source field and a collection. Each entry matching this collection adds
            	// name=value, form-encoded and joined with '&'. Example: entries id→42 and t→"A B"
            	// give "id=42&t=A+B".
            	for(int i=0;i<buyLinkParamName.size();i++){

 	            	if(collectionId.equals(buyLinkCollectionId.get(i))){  //Collection ok
 		            	if(queryString.length()>0){
 		        			queryString = queryString + "&";
 		        		}
 	            		queryString =   queryString + URLEncoder.encode(buyLinkParamName.get(i), "UTF-8") + "=" + URLEncoder.encode(insight.getFieldValueByMedia(media,buyLinkParamSrcField.get(i)), "UTF-8"); 
 	  	            }
            	}
            	// When several entries match the collection, the last matching custom text wins.
            	for(int i=0;i<buyButtonCustomText.size();i++){
	            	if(collectionId.equals(buyButtonCollectionId.get(i))){  //Collection ok
		            	if(buyButtonCustomText != null && buyButtonCustomText.size() > i){	        			
		            		buyButtonText = buyButtonCustomText.get(i);
	        			}
		            }	           
            		
            	}
            	// A matching collection entry replaces the default base URL from the
            	// configuration; the last match wins.
            	for(int i=0;i<buyButtonBaseUrls.size();i++){

	            	if(collectionId.equals(buyButtonCollectionId.get(i))){  //Collection ok
    	            	if(buyButtonBaseUrls != null && buyButtonBaseUrls.size() > i){	        			
    	            		buyLinkBaseUrl = buyButtonBaseUrls.get(i);
    	        			}
	            	}	            		
            	}
            	mv.addObject("buyLinkBaseUrl", buyLinkBaseUrl);
            	mv.addObject("buyLinkQueryString", queryString);
            	mv.addObject("buyButtonCustomText", buyButtonText);
    			// End build buy button

            	// Begin Check if the media is georeferenced
    			String gfBaseUrl = acp.getGeoreferencerBaseUrl();
    			String gfIdField = acp.getGeoreferencerIdField();
    			String gfFieldValue = insight.getFieldValueByMedia(media,gfIdField);
    			// The georeferencer link is set only when both the base URL and the id field are
    			// configured. It is the base URL followed by the media's field value.
    			String gfItemUrl = (gfBaseUrl != null && gfIdField != null)?  gfBaseUrl+gfFieldValue:null;
    			mv.addObject("georeferencerItemUrl", gfItemUrl);
    			// End Check if the media is georeferenced
            }
            

			// External media may export any of their full image URLs. Example: 3 URLs give a cap
			// of 2.
			if (media instanceof ExternalMedia){
				List<String> urls = media.getFullImageUrls();
				maxAllowedResolution = urls.size() -1;
			} else if (media != null){
				Vector<String> imageExportUrls = insight.getExportUrls((String)media.getIdentity());
				Credentials cred = SessionManager.getAuthenticatedEntity(request).getCredentials();
				// Other media use the credential cap for their collection. A public collection
				// with a negative cap is raised to 4, then clamped to the last export URL index.
				// Example: cap 4 with 3 URLs gives 2. With no media, the cap stays 0.
				maxAllowedResolution = cred.retrieveMaxExportResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId((String)media.getIdentity()));
                if (insight.isPublicCollection(InsightCoreUtils.getCollectionIdFromLunaMediaId((String)media.getIdentity())) &&  maxAllowedResolution < 0) {
                    // set 4 if collection is public
                    maxAllowedResolution = 4;
                }
				if((((Vector)imageExportUrls).size()-1) < maxAllowedResolution){
					maxAllowedResolution = ((Vector)imageExportUrls).size()-1;
				}
			}
			
			// Just in case we ask lucene to see if there's a canonical server address to use
		    if (media != null){
				// The canonical server address is added only when the lookup returns a Lucene
				// result that has one.
				MediaResult mr = insight.findMedia(mediaId, SessionManager.getAuthenticatedEntity(request));
			    if (mr != null && mr instanceof LuceneMediaResult && ((LuceneMediaResult)mr).getCanonicalServerAddress() != null){
					mv.addObject("canonicalServerAddress", ((LuceneMediaResult)mr).getCanonicalServerAddress());			    	
			    }
		    }
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			// Add to MediaSearchResult media in context so we can display custom metadata field label		  
			List<MediaCollection> lc = authenticable.getMediaCollections();
			// Only look up the search result when exactly one collection is in context
			if (SessionManager.getCollectionsInContext(request).size()>0){
				// Collections in the session context take precedence over the authenticated
				// entity's own collections when the context is not empty.
				lc=SessionManager.getCollectionsInContext(request);
			} 
			if(lc!=null && lc.size()==1){
				MediaSearchCriteria criteria = null;
				List<String> mediaIds = new ArrayList<String>();
				mediaIds.add(mediaId);
				criteria = new MediaSearchCriteria();
				// The criteria limit the search to this one media id within the single collection
				// and include that collection's fields, so the view can show custom field labels.
				criteria.findSpecificMedia(mediaIds, lc);
				criteria.setMediaFields(insight.getMediaFields(lc));
				criteria.setAuthenticable(user);
				MediaSearchResult msr = insight.findMedia(criteria, 0, 1);
				if(!msr.isEmpty()){
					// Only the first entry of a non-empty result is exposed as "result".
					mv.addObject("result", msr.getResults().get(0));
				} 
			}
			// END MediaSearchResult Lucene
		} catch (Exception e) {
            this.log.error(e.getMessage(), e);
		}

		List<MediaGroup> myGroups = new ArrayList<MediaGroup>();
    	// Anonymous callers get an empty group list and a null default group.
    	if (user != null)
		{
    		myGroups = insight.getMediaGroups(user);
    		defaultGroup = insight.getMediaGroup(user.getDefaultGroupId(), user);
		} 

    	String embed = ParameterManager.getEmbedded(request);
    	String previous = request.getHeader("referer");    	
		// The referer is decoded, sanitized and checked against the collections in context before
		// it is offered as the "previous" link. An empty or missing referer is passed on
		// unchanged.
		if(StringUtils.isNotEmpty(previous)){
			previous = UrlUtils.decodeAndSanitize(previous);
			previous = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(request), previous);
		}
    	
    	// Every attribute below is added whether or not media was found; the view receives null
    	// media and cap 0 when nothing loaded.
    	mv.addObject("maxExportResolution", maxAllowedResolution);
    	mv.addObject("embedded", embed);
    	mv.addObject("myGroups", myGroups);
    	mv.addObject("user", user);
    	mv.addObject("media", media);
    	mv.addObject("defaultGroup", defaultGroup);
    	mv.addObject("previous", previous);
    }
}
