package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class AjaxServicesController extends MultiActionController
{
    protected InsightFacade insight;
    protected final String FETCHED_CONTENT_VIEW = "fetchedContentView";
    protected String fetchedContentView = FETCHED_CONTENT_VIEW;
    protected final String SEPARATOR = "]|";
    protected boolean isLuna7 = true;

    private String lunaLibraryUrl = null;
    
    /**
     * Comparator for sorting (FieldValue) field values for display.
     */
    private static Comparator fieldValueDisplayOrderComparator = new Comparator()
            {
                public int compare(Object f1, Object f2)
                {
                    int d1 = ((MediaFieldValue) f1).getField().getDisplayOrder();
                    int d2 = ((MediaFieldValue) f2).getField().getDisplayOrder();

                    return d1 < d2 ? -1 : d1 == d2 ? 0 : 1;
                }
            };

    // IOC
    public void setInsight(InsightFacade insight)
    {
        this.insight = insight;
    }

    // IOC
    public void setView(String view)
    {
        fetchedContentView = view;
    }

    /**
     * Handles media search from both ajax submission and request params.
     */
    public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException
    {

        ModelAndView mv = new ModelAndView(fetchedContentView);

        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        HashMap<String, String> meta = new HashMap<String, String>();
        
        toReturn = doMediaSearch(request, meta, mv, false, false, null);
        
        // The lightweight view strips field values and trims attributes unless fullData is "true"
        // (any case) or "1". External media always keep their full data.
        if (fetchedContentView.equals(FETCHED_CONTENT_VIEW) && (request.getParameter("fullData") == null || !(request.getParameter("fullData").equalsIgnoreCase("true") || request.getParameter("fullData").equals("1"))))
        {
            //empty results except for 5. if you want all fields, enter fullData=1. 
            for (MediaResult mr:toReturn)
            {
                //if results are external media just leave full results.
                if (!(mr instanceof ExternalMedia)) 
                {
                    mr.removeFieldValues();  //don't want the extra information
                    mr.trimAttributes(); //don't want to return too much
                }	    	
            }
        }
        else if (toReturn.size() <= 5)
        {
            //return image sizes from the full media 
            for (int i = 0; i < toReturn.size(); i++)
            {    
                MediaResult mr = toReturn.get(i);
                Media media = insight.getMedia(SessionManager.getCredentials(request), mr.getIdentity(), true);
                mr.setUrlSize3(media.getUrlSize3());
                mr.setUrlSize4(media.getUrlSize4());
            }
        }

        if (ParameterManager.isIncludeIiifManifest(request))
        {
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            for (MediaResult mr : toReturn)
            {
                mr.setIiifManifestUrl(iiifBaseUrl + "m/" + mr.getIdentity() + "/manifest");
            }
        }
        
        mv.addObject("recurse", 0);		
        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);

        return mv;
    }


    /**
     * This version also includes facets.
     * It is essentially the same as handleMediaSearch
     * in terms of the core search. 
     */
    public ModelAndView handleViewerApiSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException
    {
        ModelAndView mv = new ModelAndView(fetchedContentView);

        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        HashMap<String, String> meta = new HashMap<String, String>();
        Facets facets = null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        toReturn = doMediaSearch(request, meta, mv, true, true, data);
        MediaSearchResult sr = (MediaSearchResult) data.get("mediaResult");

        boolean skipFacets = ParameterManager.isExcludeFacets(request);
        if (!skipFacets && sr != null && !sr.isEmpty())
        {
            // Facets are built only from a non-empty result and only when they are not excluded. A
            // W4Type asked to show all its values gets its facets sorted by value in ascending
            // order.
            facets = insight.getMediaFacets(sr, "count");
            if (facets != null && facets instanceof W4Facets)
            {
                for (MediaField.W4Type type : MediaField.W4Type.values())
                {
                    if (ParameterManager.isShowAll(request, type)) 
                    {
                        ((W4Facets) facets).sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC, type);
                    }
                }
            }
        }

        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        for (MediaResult mr : toReturn)
        {
            mr.setIiifManifestUrl(iiifBaseUrl + "m/" + mr.getIdentity() + "/manifest");
            //sort field values
            if (mr != null && mr.getFieldValues() != null)
            {
                Collections.sort(mr.getFieldValues(), fieldValueDisplayOrderComparator);
            }
        }

        mv.addObject("recurse", 0);		
        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);
        mv.addObject("facets", facets);
        mv.addObject("version", 1);

        return mv;
    }

     /**
     * Handles searching for media group searches.
     * <p/>
     * Assumes user is logged in otherwise it returns default (public) groups.
     *
     * @throws javax.servlet.ServletException
     *
     * @throws org.springframework.dao.DataAccessException
     *
     */
    public ModelAndView handleMediaGroupSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException
    {
        List<Object> toReturn = new ArrayList<Object>();

        User user = SessionManager.getUser(request);

        // Fetches up to three times the target so enough public groups are likely to remain after
        // private and non-viewable groups are filtered out. The loop stops once 100 public groups
        // are collected; private groups do not count toward that limit.
        int allGroupsCount = 100;
        List<MediaGroup> allMediaGroups = insight.getMediaGroups(allGroupsCount * 3);

        List<MediaGroup> publicMediaGroups = new ArrayList<MediaGroup>();
        List<MediaGroup> privateMediaGroups = new ArrayList<MediaGroup>();

        for (MediaGroup mg : allMediaGroups)
        {
            // Groups owned by the current user go in the private list even when they are also
            // publicly viewable, so no group is listed twice.
            if (user != null && mg.getUserId() == user.getId())
            {
                privateMediaGroups.add(mg);
            }
            else if (mg.isPubliclyViewable())
            {
                publicMediaGroups.add(mg);
            }

            if(publicMediaGroups.size() == allGroupsCount) break;
        }

        Collections.sort(privateMediaGroups, new ReflectiveComparator("getDisplayName", 2));
        Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));

        // Private groups are listed before public ones, and each list is sorted by display name.
        for(MediaGroup mg : privateMediaGroups)
        {
            Map<String, Object> g = new HashMap<String, Object>();
            g.put("id", mg.getId());
            g.put("name", mg.getDisplayName());
            g.put("userId", mg.getUserId());
            g.put("username", mg.getUsername());
            toReturn.add(g);
        }

        for(MediaGroup mg : publicMediaGroups)
        {
            Map<String, Object> g = new HashMap<String, Object>();
            g.put("id", mg.getId());
            g.put("name", mg.getDisplayName());
            g.put("userId", mg.getUserId());
            g.put("username", mg.getUsername());
            toReturn.add(g);
        }

        response.setStatus(HttpServletResponse.SC_OK);

        // The JSON is written straight to the response. Returning null tells Spring MVC that no
        // view should be rendered.
        SimpleJsonView.render(toReturn, request, response);

        return null;
    }

    /**
     * Selects the collections whose id or abbreviated name is in the given list.
     *
     * @param mcs the collections to choose from
     * @param identities comma separated ids or abbreviated names
     * @return the matching collections
     */
    protected List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String identities)
    {
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        if (mcs != null && identities != null)
        {
            String[] ids = ParsingUtils.splitIgnoreCaseTrim(identities, ",");

            for (MediaCollection mc : mcs)
            {
                for (int i = 0; i < ids.length; i++)
                {
                    // A collection matches when an id equals either its id or its abbreviated
                    // name, ignoring case. A collection that matches more than one of the given
                    // ids is added once for each match.
                    if ((StringUtils.equalsIgnoreCase(ids[i], mc.getId())) || (StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName())))
                    {
                        toReturn.add(mc);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Handles facet requests for related items.
     * The javascript call this and it is based on a saved search. It is used for
     * building the links on the object view page.
     *
     * @throws javax.servlet.ServletException
     *
     * @throws org.springframework.dao.DataAccessException
     *
     */
    public ModelAndView handleRelatedItemFacets(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException
    {
        ModelAndView mv = new ModelAndView(fetchedContentView);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);


        HashMap<String, String> meta = new HashMap<String, String>();
        List<Facet> toReturn = new ArrayList<Facet>();

        String field = ParameterManager.getMediaFieldName(request);   //field we are looking for related items on
        String prefix = ParameterManager.getPrefix(request);   //value of that field
        List<MediaCollection> lc = authenticable.getMediaCollections();

        // Collections are chosen by priority: an explicit limitCollections parameter first, then
        // the collections in the session context, and otherwise all collections of the
        // authenticated entity.
        if (ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0)
        {
            lc = getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
        }
        else if (SessionManager.getCollectionsInContext(request).size() > 0)
        {
            lc = SessionManager.getCollectionsInContext(request); //limit by context collections
        }		
 
        if (lc != null && lc.size() > 0)
        {
            //favoring facet search for performance
            if (!field.contains(SEPARATOR))
            {
                Facets facets = insight.getRelatedItemFacets(lc.get(0), field, prefix, authenticable);
                List<Facet>fs = facets.getFacets();
                for (Facet f:fs)
                {	    
                    //because facets to a prefex search also bring back matches who have a value as a token
                    //we must make sure the string matches exactly if the user wants a match on the exact string
                    if (prefix.equalsIgnoreCase(f.getValue()))
                    {
                        toReturn.add(f);
                    }
                }
                // The count is the size of the whole facet set, not the number of exact matches
                // kept above.
                meta.put("count", String.valueOf(facets.getSize()));
            }
            //if we have multiple fields and values then do a search
            else
            {
                MediaSearchCriteria msc = relatedItemQueryParser(field, prefix, request);
                // Fetches only one result, since only the total count is used.
                // relatedItemQueryParser returns null when the field and value counts differ.
                MediaSearchResult sr = insight.findMedia(msc,0,1);
                //we use the size of results (via count field in meta) so there is only a count of one result
                meta.put("count", String.valueOf(sr.getTotalNumberOfResults()));
                // Returns a single synthetic facet that carries the prefix and the total hit
                // count.
                toReturn.add(new Facet(null, prefix,(int)sr.getTotalNumberOfResults()));
            }
        }
        
        mv.addObject("recurse", 0);		
        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);

        return mv;
    }

    /**
     * Setup objects needed for media search that are common to facet and media result search.
     *
     * @param request
     * @param msc
     * @return MediaSearchCriteria
     */
    private MediaSearchCriteria handleCommonSearchSetup(HttpServletRequest request, MediaSearchCriteria msc )
    {
        //get collection filterable fields based on collection filter (for facets on filter)
        List<MediaField> mediaFields = insight.getMediaFields(msc.getCollectionLimit());
        //put facets on the search criteria so we can search on them
        MediaSearchUtils.addFacetsToSeachCriteria(request, msc);

        //We sort by processed date for bookmarked list so items keep their order in reverse sort
        //this method is called when user bookmarks an item. This keeps them orderd properly on reload
        //These sort strings put on the bottom of page and file the bookmarkForm
        if (!fetchedContentView.equals(FETCHED_CONTENT_VIEW) && (ParameterManager.getSort(request) == null || ParameterManager.getSort(request).equals("")))
        {
            msc.setSortOrder(true);
            MediaSearchUtils.addSortFieldsToSeachCriteria("_processedDateMilli", msc, mediaFields);
        }
        //user requests sort so use that
        else if ((ParameterManager.getSort(request) != null && !ParameterManager.getSort(request).equals("")) || ParameterManager.getLimitCollections(request) == null)
        {
            MediaSearchUtils.addSortFieldsToSeachCriteria(ParameterManager.getSort(request), msc, mediaFields);
        }
        //use the default collection sort for limited search
        else
        {
            Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
            List<MediaCollection> mcs = authenticable.getMediaCollections();
            // In this branch limitCollections is non-null, so it is either non-empty or empty.
            // When it is empty, the context collections are used, or else all collections.
            if (ParameterManager.getLimitCollections(request).length() > 0)
            {
                mcs = getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
            }
            else if (SessionManager.getCollectionsInContext(request).size() > 0)
            {
                mcs = SessionManager.getCollectionsInContext(request);
            }		
            //we should only really have one collection chosen
            if (!mcs.isEmpty())
            {
                msc.addSortField(mcs.get(0).getDefaultCollectionSortFields());
            }
        }
        //Allows sort by request sort fields. The sort fields are different from sort params, 
        //the sort param are just strings chosen by user in navbar. 
        msc.setSortByRequest(true);
        //make sure search has w4 load up
        msc.setMediaFields(mediaFields);

	    return msc;	
    }

    
    /**
     * Parse the query for related item lookup
     * @param paramField - a field name (can have a list of fields separated by ]|
     * @param paramValue - a value for that field (can have a list of values separated by ]|
     * @param request
     * @return the search criteria, or null if fields and values don't match up
     */
    private MediaSearchCriteria relatedItemQueryParser(String paramField, String paramValue, HttpServletRequest request)
    {
        MediaSearchCriteria msc = new MediaSearchCriteria();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        // StringUtils.split treats each character of "]|" as a separator rather than the
        // two-character string, and it drops empty tokens.
        String [] fieldNames = StringUtils.split(paramField, SEPARATOR);
        String [] searchValues = StringUtils.split(paramValue, SEPARATOR);

        // Returns null when the number of fields and values differs or either input is null. The
        // caller then passes that null criteria to findMedia.
        if (fieldNames == null || searchValues == null || fieldNames.length != searchValues.length)
        {
            return null;
        }
        String q = "";
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (q.length() > 0)
            {
                q += " OR ";
            }
            // Builds a query such as "a=1 OR b=2" for fields "a]|b" and values "1]|2".
            q += fieldNames[i] + "=" + searchValues[i];

        }
        try
        {
            msc.parse(q, authenticable.getMediaCollections(), false);
        }
        catch (InvalidSearchQuery e)
        {
            // A query that fails to parse is only printed. The criteria is still returned with its
            // collection limit and fields set.
            e.printStackTrace();
        }
        msc.setCollectionLimit(SessionManager.getCollectionsInContext(request));
        msc.setMediaFields(insight.getMediaFields(msc.getCollectionLimit()));
        msc.setW4FilteredSearch(false);
        return msc;    
    }
    
    private String buildManifestUrl(HttpServletRequest request)
    {
        String baseUrl = ParameterManager.getWebAppServletContext(request);
        String iiifBaseUrl = baseUrl + "/iiif/";
        StringBuilder queryStr = null;

        int offset = ParameterManager.getOffset(request, 0);
        int batchSize = ParameterManager.getBatchSize(request, 10);
        String query = ParameterManager.getQuery(request);
        String sort = ParameterManager.getSort(request);

        int groupId = ParameterManager.getMediaGroupId(request, -1);
        // A positive group id is served from the group's own manifest url, and no manifest is
        // saved.
        if (groupId > 0)
        {
            return iiifBaseUrl + "collection/g/" + groupId;
        }

        String sourceUrl = baseUrl + "/view/" + (StringUtils.isEmpty(query) ? "all" : "search");

        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.os.toString(), offset);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.pgs.toString(), batchSize);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.q.toString(), query);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.sort.toString(), sort);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> mcs = authenticable.getMediaCollections();
        if (ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0)
        {
            mcs = getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
        }
        else if (SessionManager.getCollectionsInContext(request).size() > 0)
        {
            mcs = SessionManager.getCollectionsInContext(request);
        }

        String cic = "";

        for (MediaCollection mc : mcs)
        {
            if (cic.length() != 0)
            {
                cic += ",";
            }
            cic += mc.getAbbreviatedName();
        }

        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.cic.toString(), cic);

        if (query != null)
        {
            queryStr = new StringBuilder(query.trim());
        }
        else
        {
            queryStr = new StringBuilder();
        }

        // The abbreviated collection names are added as a " LIMIT:" clause so the saved manifest
        // query covers the same collections.
        if (StringUtils.isNotEmpty(cic))
        {
            queryStr.append(" LIMIT:").append(cic);
        }

        MediaManifest manifest = insight.saveManifest(iiifBaseUrl, sourceUrl, authenticable.getId(), queryStr.toString());

        // Returns null when saving the manifest gave no result.
        return manifest == null ? null : manifest.getManifestUrl();
    }


    /**
     * Filter mediaIds list to only include those matches that are in allowed collections.
     *
     * @param mediaGroup the MediaGroup entity with the mediaIds
     * @param offset the first result to get from filteredList
     * @param pageSize number of items to get from filteredList
     * @param authenticable the authenticated entity
     *
     * @return The filtered collectionsIds based on params and permissions
     */
    private List<String> getMediaGroupItems
            (MediaGroup mediaGroup, int offset, int pageSize, Authenticable authenticable)
    {	
        List<String> midList = mediaGroup.getMediaIds();
        List<String> toReturn = new ArrayList<String>();
        List<MediaCollection> allowedCollections = authenticable.getMediaCollections();
        List<MediaCollection> mcs;
        int thisOffset = 0;

        for (String mid : midList)
        {
            String cid = InsightCoreUtils.getCollectionIdFromLunaMediaId(mid);
            mcs = MediaCollectionUtils.getSelectedCollections(allowedCollections, cid);
            // Skips ids whose collection is not exactly one of the allowed collections.
            if(mcs.size()!=1)continue; //make sure its in this collection

            // The offset counts only allowed ids, so skipped ids do not use up the offset. With
            // offset 2, the first two allowed ids are passed over.
            if (thisOffset < offset) //start offset
            {
                thisOffset++;
                continue;
            }
            else
            {
                toReturn.add(mid);
            }

            if (toReturn.size() == pageSize) break; //reached page size
        }

        return toReturn;
    }

    /**
     * This is a sharred method that does the search for both handleMediaSearch and
     * handleViewerApiSearch. The boolean value specifies whether we are doing a simple search
     * or not.
     */
    private List<MediaResult> doMediaSearch(HttpServletRequest request, HashMap<String, String> meta, ModelAndView mv, boolean isW4FilteredSearch, boolean isIncludeAllSolrFields, HashMap<String, Object> data)
    {

        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        MediaSearchResult sr = null;

        String query = ParameterManager.getQuery(request);
        int groupId = ParameterManager.getMediaGroupId(request, -1);
        int offset = ParameterManager.getOffset(request, 0);
        int pageSize = ParameterManager.getBatchSize(request, 10);
        boolean random = Boolean.parseBoolean(request.getParameter("random"));
        String res = ParameterManager.getResolutionSize(request);
        // The resolution size is stored in the session only when it is between 0 and 2 inclusive.
        // A non-numeric value makes Integer.valueOf throw.
        if (res != null && Integer.valueOf(res) >= 0 && Integer.valueOf(res) <=2)
        {
            SessionManager.setResolutionSize(request, Integer.valueOf(res));
        }

        meta.put("offset", Integer.toString(offset));
        meta.put("pageSize", Integer.toString(pageSize));
        meta.put("random", Boolean.toString(random));

        List<MediaCollection> lc = authenticable.getMediaCollections();

        if (ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0)
        {
            lc = getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
        }
        else if (SessionManager.getCollectionsInContext(request).size() > 0)
        {
            lc = SessionManager.getCollectionsInContext(request); //limit by context collections
        }

        //put collections on page so display can access them
        mv.addObject("collections", lc);

        //check for my media from ajax search
        boolean isMyMedia = Boolean.valueOf(request.getParameter("myMedia"));

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

        String fullTextSearch = ParameterManager.getFullTextSearch(request);
        String mid = ParameterManager.getMediaId(request);

        //if no search and no collections return empty list
        if ((!StringUtils.isNotEmpty(query) && !CollectionUtils.isNotEmpty(lc)) || groupId >= 0 || isMyMedia)
        {
            if (groupId > 0)
            {	   	
                User user = SessionManager.getUser(request);
                String password = SessionManager.getStoredMediaGroupPassword(request, groupId);

                MediaGroup mediaGroup = insight.getMediaGroup(groupId, user, password);

                if (mediaGroup != null)
                {                   
                    List<String> mediaIds = new ArrayList<String>();
                    mediaIds.addAll(mediaGroup.getMediaIds());

                    removeUnallowedMedia(mediaIds, lc); 
                    
	    			meta.put("groupId", Integer.toString(groupId));
                    meta.put("groupName", mediaGroup.getDisplayName());
                    meta.put("groupDescription", mediaGroup.getDescription());
                    
                    List<MediaResult> results = null;

                    if (random)
                    {	    								    								    	
                        if (isLuna7)
                        {
                            sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
                            results = sr.getResults();
                        }
                        else
                        {
                            results = new ArrayList<MediaResult>();
                            results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
                        }
                        
	    				// The total comes from sr, which only the isLuna7 branch assigns; the
	    				// other branch fills results but leaves sr as set earlier in this method.
	    				long totalNumberOfResults = sr.getTotalNumberOfResults();
	    				meta.put("totalNumberOfResults", Long.toString(totalNumberOfResults));

	    				for (int i = 0; i < pageSize && !sr.getResults().isEmpty(); i++)
	    				{
                            // Picks a random index into the returned results for each of
                            // pageSize draws, so the same item can come back more than once. With
                            // 7 results and pageSize 10, ten picks are drawn from indices 0 to 6.
                            int num = (int) Math.floor(Math.random() * sr.getResults().size());
                            toReturn.add(sr.getResults().get(num));
	    				}
	    			}
                    else if (offset < mediaIds.size())  
                    {
                        if (isLuna7)
                        {
                            sr = insight.mediaSearchByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup, 0, -1);	    		   
                        }
                        else
                        {
                            results = new ArrayList<MediaResult>();
                            results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
                            sr= new MediaSearchResult(results);
                        }
                        
                        
                        //if not in index, remove from list so that count is accurate
                        removeMediaNotInIndex(mediaIds, sr.getResults());
                        
                        // Takes the requested page of ids after unallowed and unindexed ids are
                        // dropped. With 23 ids, offset 20 and pageSize 10, the page is ids 20 to
                        // 22. The offset < mediaIds.size() check above keeps the start of the
                        // subList in range.
                        List<String> idList = mediaIds.subList(offset, Math.min(offset + pageSize, mediaIds.size()));
                        // Removes every search hit whose identity is not on the current page, so
                        // sr ends up holding only this page's items.
                        Iterator<MediaResult> ri = sr.getResults().iterator();	    			
                        while (ri.hasNext())
                        {
                            MediaResult result = ri.next();
                            if (!idList.contains(String.valueOf(result.getIdentity())))
                            {
                                ri.remove();	    				    
                            }
                        }
                        
                        List<String> myMediaIdList = null;

                        int n = idList.size();
                        for (int i = 0; i < n; i ++)
                        {
                            String id = idList.get(i);
                            // Only non-numeric ids can name a collection; old-style numeric ids
                            // are skipped here and are expected to be matched by the index search.
                            if (!NumberUtils.isNumber(id))
                            {
                                // Ids whose collection part is "DEFAULT~0~0" are external media
                                // that are not in the index. They are gathered here so they can be
                                // fetched separately.
                                if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id)))
                                {
                                    if (myMediaIdList == null)
                                    {
                                        myMediaIdList = new ArrayList<String>();
                                    }

                                    myMediaIdList.add(id);
                                }
                            }
                        }
                                               
                        if (myMediaIdList != null)
                        {
                            // The library url is built once from the first request that needs it
                            // and then cached on the controller for all later requests.
                            if (lunaLibraryUrl == null)
                            {
                                lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                            }

                            if (sr == null)
                            {
                                sr = new MediaSearchResult();
                            }

                            List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, (user != null) ? user.getId() : 0, lunaLibraryUrl, true);

                            if (myMediaList != null)
                            {
                                for (ExternalMedia media : myMediaList)
                                {
                                    // Inserts each external item at its position on the page so
                                    // the original group order is kept. If that position is past
                                    // the current end of the results, the item is appended
                                    // instead.
                                    int mediaIndex = idList.indexOf(media.getObjectId().toString());

                                    if (mediaIndex < sr.getResults().size())
                                    {
                                        sr.getResults().add(mediaIndex, media);
                                    }
                                    else
                                    {
                                        sr.getResults().add(media);
                                    }
                                }
                            }
                        }
                        
                        toReturn = sr.getResults();
                        // The total reported here is the size of this page only, not the size of
                        // the whole group.
                        meta.put("totalNumberOfResults", String.valueOf(toReturn.size()));

                    }	
                    
                    mv.addObject("iiifUrl", this.buildManifestUrl(request));
                }
            }
            else if (isMyMedia)
            {
                User user = SessionManager.getUser(request);
                if (user != null)
                {
                    List<ExternalMedia> results = insight.getExternalMediaByUser(user.getId(), InsightWebUtils.constructLibraryUrl(request), pageSize, offset);
                    toReturn.addAll(results);
                }
            }
        }
        else  //we have a search (media id and query) find those medias
        {
            try
            {
                if (StringUtils.isNotEmpty(query))
                {
                    // A single-term full-text query is widened to search both the simple and the
                    // full-text field, for example "rose" becomes "simpleSearchField|rose OR
                    // fullTextSearchField|rose".
                    if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch))
                    {
                        List<String> terms = searchCriteria.parseTerms(query);
                        if (terms.size() == 1) 
                        {
                            query = "simpleSearchField|" + query + " OR " + 
                            "fullTextSearchField|" + query;
                        }
                        
                    }
                        
                    searchCriteria.parse(query, authenticable.getMediaCollections(), false);
                    if (!CollectionUtils.isEmpty(lc))
                    {
                        searchCriteria.setCollectionLimit(lc);
                    }
                    else
                    {
                        searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
                    }

                    if (!isW4FilteredSearch)
                    {
                        searchCriteria.setW4FilteredSearch(false);
                    }
                    
                    // The collection limit that was finally used is written back to the session,
                    // so later requests start with the same context collections.
                    SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());

                }
                else if(mid != null && mid.length() > 0)
                {
                    ArrayList<String> mids = new ArrayList<String>();

                    //No longer support image number in urls. Just strip it. 
                    if (mid.indexOf(":") != -1) mid = mid.substring(0, mid.indexOf(":"));	    
                    mids.add(mid);
                    searchCriteria.findSpecificMedia(mids, lc);
                }
                else
                {
                    searchCriteria.findAllMedia(lc);
                }

                searchCriteria = handleCommonSearchSetup(request, searchCriteria);

                // A random search first runs at offset 0, only to learn the total number of hits.
                // It then searches again at a random offset below.
                sr = insight.findMedia(searchCriteria, random ? 0 : offset, pageSize, isIncludeAllSolrFields);

                long totalNumberOfResults = sr.getTotalNumberOfResults();
                meta.put("totalNumberOfResults", Long.toString(totalNumberOfResults));
                meta.put("searchDescription", searchCriteria.getDescription());
                meta.put("offset", Integer.toString(offset));
                meta.put("pageSize", Integer.toString(pageSize));
                meta.put("random", Boolean.toString(random));

                if (random)
                {
                    int randomizedOffset = 0;
                    Random randomGenerator = new Random();
                    if (totalNumberOfResults > 0)
                    {
                        // The total is clamped so the cast to int stays positive for nextInt. If
                        // there are no hits, the offset stays 0.
                        if (totalNumberOfResults > Integer.MAX_VALUE) totalNumberOfResults = Integer.MAX_VALUE;
                        randomizedOffset = randomGenerator.nextInt((int)totalNumberOfResults);
                    }

                    sr = insight.findMedia(searchCriteria, randomizedOffset, pageSize, isIncludeAllSolrFields);
                    if (sr != null)
                    {
                        toReturn = sr.getResults();
                        // The page starts at the random offset, and shuffling then mixes the order
                        // within that page.
                        Collections.shuffle(toReturn);
                    }
                }
                else
                {
                    for (Iterator<MediaResult> it = sr.getResults().iterator(); it.hasNext();)
                    {
                        MediaResult m = it.next();
                        toReturn.add(m);
                    }
                    
                    try
                    {
                        // This is called inside its own try, so a failure while saving the
                        // manifest leaves the search results in place.
                        mv.addObject("iiifUrl", this.buildManifestUrl(request));
                    }
                    catch (Exception e)
                    {
                        // Don't let IIIF problems break the search.
                        logger.error("Error in building manifest", e); 
                    }
                }
            }
            catch (InvalidSearchQuery e)
            {
                // an invalid query returns what has been found so far
            }
        }		    
        // Passes the raw search result back to the caller, for example for facets. It is null when
        // the group or my-media path did not set it.
        if (data != null) data.put("mediaResult", sr);
        
        return toReturn;
    }
    
    
    /*
     * Get rid of the items that are not in the user's media collections
     */
    private void removeUnallowedMedia(List<String> mediaIds, List<MediaCollection> mcs)
    {
        Iterator<String> i = mediaIds.iterator();
        
        while (i.hasNext())
        {
            String mid = i.next();
            //if media is my media then keep in list for search
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid)))
            {
                continue;
            }

            //If old style numberic id then keep it around for the search
            if (NumberUtils.isDigits(mid))
            {
                continue;
            }

            //make sure media is in user's media collections
            if (!InsightWebUtils.isMediaInCollections(mid, mcs))
            {
                i.remove();
            }
        }
    }

    
    /*
     * Remove from the set of mediaIds those not in the index
     */
    private void removeMediaNotInIndex(List<String> mediaIds, List<MediaResult> results)
    {
        if (mediaIds == null || results == null)
        {
            return;
        }
        // Collects the identities of the results as strings so they can be compared with the
        // string media ids.
        List<String> resultIds = new ArrayList<String>();
        Iterator<MediaResult> i = results.iterator();
        Iterator<String> j = mediaIds.iterator();

        while (i.hasNext())
        {
            MediaResult r = i.next();
            resultIds.add(String.valueOf(r.getIdentity()));
        }
        
        while (j.hasNext())
        {
            String mid = j.next();
            //if media is my media then keep it
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid)))
            {
                continue;
            }

            //If old style numberic id then keep it around for the search
            if (NumberUtils.isDigits(mid))
            {
                continue;
            }

            //make sure media is in the index results
            if (!resultIds.contains(mid))
            {
                j.remove();
            }
        }
    }

}
