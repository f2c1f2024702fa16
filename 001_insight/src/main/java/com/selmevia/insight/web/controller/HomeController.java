/*
 * Builds the homepage in three steps: it sorts the signed-in entity's media collections into
 * public and private lists, decides which collections are "in context" in the session, then runs a
 * randomized media search over them and adds a featured preview group. The three homepage handlers
 * share this path. They differ only in whether the session context is first replaced by all
 * collections or by the public ones. setCollections must run first, because the context-updating
 * helpers read the lists it puts into the model. A collection named on the request still overrides
 * the context inside constructHomepageView.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class HomeController extends MultiActionController {
    public static final String MEDIA_PLAYER = "mediaPlayer";
    /**
     * This is how many shuffled search results the homepage shows.
     */
    private int maximumNumberOfMedia = 8;
    /**
     * This is the upper bound applied to the media count before a random offset is chosen.
     */
    private int maximumSearchResults = 100000;
    /**
     * This sets the page size of each search, and it is also the margin subtracted from the count
     * when the offset is picked.
     */
    private int mediaPoolSize = 50;
    private String homepageView = "homepageView";
    private String maintenanceView = "maintenanceView";

    private InsightFacade insight;
    protected Log log = LogFactory.getLog(getClass());

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setHomepageView(String homepageView) {
        this.homepageView = homepageView;
    }

    public void setMaintenanceView(String maintenanceView) {
        this.maintenanceView = maintenanceView;
    }

    public void setMaximumNumberOfMedia(int maximumNumberOfMedia) {
        this.maximumNumberOfMedia = maximumNumberOfMedia;
    }

    public ModelAndView handleMediaTemplate(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        Object viewType = request.getParameter(ParameterManager.ParamNames.viewType.toString());
        // The media player flag is set as a request attribute, but the same placeholder view is
        // rendered either way.
        if (viewType != null && "mediaPlayer".equals(viewType.toString())) {
            request.setAttribute(MEDIA_PLAYER, "true");
        }
        return new ModelAndView("comingSoonView");
    }

    public ModelAndView handleComingSoon(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        return new ModelAndView("comingSoonView");
    }

    public ModelAndView handleMaintenanceMode(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        return new ModelAndView(maintenanceView);
    }

    public ModelAndView handleHomepage(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {

        ModelAndView mv = new ModelAndView(homepageView);
        setCollections(request, mv);
        constructHomepageView(request, response, mv);

        return mv;
    }

    public ModelAndView handleAllCollections(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {

        ModelAndView mv = new ModelAndView(homepageView);
        setCollections(request, mv);
        // get all private and public media collections from mv, store in all collections session and search
        updateAllCollectionsInContext(request, mv);
        constructHomepageView(request, response, mv);

        return mv;
    }

    public ModelAndView handlePublicCollections(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {

        ModelAndView mv = new ModelAndView(homepageView);
        setCollections(request, mv);
        // get all public media collections from mv, store them as collections in context and search
        updatePublicCollectionsInContext(request, mv);
        constructHomepageView(request, response, mv);

        return mv;
    }

    private void constructHomepageView(HttpServletRequest request, HttpServletResponse response, ModelAndView mv) throws ServletException, DataAccessException {

        ExtendedCollectionProperties extendedCollectionProperties = null;
        List<MediaResult> previewMedia = null;
        List<MediaCollection> collectionsInContext = null;
        MediaCollection mc = null;
        MediaSearchResult sr = null;
        Facets facets = null;
        List<MediaResult> randomizedResult = null;
        int randomizedOffset = 0;
        int mediaCount = 0;
        Random randomGenerator = new Random();

        try {
            // A collection given on the request replaces the session context before the extended
            // properties are looked up, so the properties match what is searched.
            updateCollectionsInContext(request);
            extendedCollectionProperties = getExtendedCollectionProperties(request);
            SessionManager.setExtendedCollectionProperties(request, extendedCollectionProperties);

            //Get collections in context.
            collectionsInContext = SessionManager.getCollectionsInContext(request);

            MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

            searchCriteria.findAllMedia(collectionsInContext);
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
            //Lookup whether there is already count info in the collection.
            mediaCount = insight.getMediaCount(collectionsInContext);

            if (mediaCount == 0) {
                sr = insight.findMedia(searchCriteria, 0, mediaPoolSize);

                String[] ids = sr.getResultIds();

                if (ids != null && ids.length > 0) {
                    mediaCount = sr.getResultIds().length;
                }
            }


            if (mediaCount > maximumSearchResults)
                mediaCount = maximumSearchResults;

            // Subtracting the pool size keeps the offset from running past the end of the results.
            // With the default pool of 50, a count of 120 becomes 70, so the offset is drawn from
            // 0 to 69. A draw of 65 gives 65 + 8 > 70 and is moved back to 62, and the page of 50
            // read from 62 then stays inside the 120 items.
            mediaCount = mediaCount > mediaPoolSize ? (mediaCount - mediaPoolSize) : mediaCount;

            //If media count bigger than zero then pick a random offset into the media
            if (mediaCount > 0)
                randomizedOffset = randomGenerator.nextInt(mediaCount);
            //If looking near the end of media, move the offset back so that 8 media remain
            if (((randomizedOffset + 8) > mediaCount) && mediaCount >= 8)
                randomizedOffset = (mediaCount - 8);

            //Execute the original search with the correct offset accounting for needing minimum of 8 results
            sr = insight.findMedia(searchCriteria, randomizedOffset, mediaPoolSize);
            //If search loaded results then randomly subset those results for display
            if (sr != null) {
                //Randomly shuffle the results for this search and subset the maximum number of results for display
                randomizedResult = sr.getResults();
                // Shuffling reorders the result list in place. subList then gives a view of its
                // first maximumNumberOfMedia items, or of all of them when there are fewer.
                Collections.shuffle(randomizedResult);
                randomizedResult = randomizedResult.size() > maximumNumberOfMedia ? randomizedResult.subList(0, maximumNumberOfMedia) : randomizedResult.subList(0, randomizedResult.size());
                //Pick off the canonical server
                if (collectionsInContext.size() == 1 && sr instanceof LuceneMediaSearchResult &&
                        ((LuceneMediaSearchResult) sr).getSize() > 0 &&
                        ((LuceneMediaSearchResult) sr).getResults().get(0) instanceof LuceneMediaResult &&
                        ((LuceneMediaResult) ((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress() != null) {
                    mv.addObject("canonicalServerAddress", ((LuceneMediaResult) ((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress());
                }
            }

            // get the count facets
            facets = insight.getMediaFacets(sr, "count");

            //Obtain the extendedCollectionProperties which contains the preview collection
            //Check for a default group id or default group by checking the default homepage
            int defaultGroupId = extendedCollectionProperties.getDefaultGroupId();
            // A group id below 1 means none was set, so the group id from the default extended
            // properties is used, if those properties exist.
            if (defaultGroupId < 1 && insight.getDefaultExtendedCollectionProperties() != null)
                defaultGroupId = insight.getDefaultExtendedCollectionProperties().getDefaultGroupId();
            //Get the preview media group from the group id
            MediaGroup mg = insight.getMediaGroup(defaultGroupId, SessionManager.getUser(request), null);
            //Load the media from the loaded media group
            previewMedia = insight.findMediaByGroup(SessionManager.getAuthenticatedEntity(request), mg);
            //Shuffle the list of featured media
            Collections.shuffle(previewMedia);
            // This total covers every collection of the authenticated entity, not just the ones in
            // context.
            mv.addObject("totalMediaCount", insight.getMediaCount(SessionManager.getAuthenticatedEntity(request).getMediaCollections()));

        } catch (InvalidSearchQuery e) {
        } catch (Exception e) {
            log.error("constructHomepageView()");
            e.printStackTrace();
        }

        mv.addObject("facets", facets);
        mv.addObject("searchResults", randomizedResult);
        mv.addObject("previewMedia", previewMedia);
        mv.addObject("mediaCollection", mc);
    }

    private void setCollections(HttpServletRequest request, ModelAndView mv) {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        List<MediaCollection> privateCollectionList = null;
        List<MediaCollection> publicCollectionList = null;
        publicCollectionList = new ArrayList<>();
        privateCollectionList = new ArrayList<>();

        // The facade refreshes each collection's media count before the split, so both lists carry
        // current counts. isPublicCollection decides the list, and every other collection is
        // treated as private.
        for (MediaCollection mediaCollection : authenticable.getMediaCollections()) {
            insight.setMediaCount(mediaCollection);
            if (mediaCollection.isPublicCollection()) {
                publicCollectionList.add(mediaCollection);
            } else {
                privateCollectionList.add(mediaCollection);
            }
        }

        // Both lists are ArrayLists, and the context helpers below depend on that when they cast
        // these model entries.
        mv.addObject("publicCollectionList", publicCollectionList);
        mv.addObject("privateCollectionList", privateCollectionList);
    }

    private ExtendedCollectionProperties getExtendedCollectionProperties(HttpServletRequest request) {
        ExtendedCollectionProperties toReturn = null;
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);

        // One collection in context uses its own properties, and several collections use the
        // shared all-collections properties. An empty or absent context, or a null result from
        // either branch, falls back to the default.
        if (!CollectionUtils.isEmpty(mcs) && mcs.size() == 1) {
            toReturn = mcs.get(0).getExtendedCollectionProperties();
        } else if (!CollectionUtils.isEmpty(mcs) && mcs.size() > 1) {
            toReturn = insight.getAllCollectionsExtendedCollectionProperties();
        }

        if (toReturn == null)
            toReturn = insight.getDefaultExtendedCollectionProperties();

        return toReturn;
    }

    private void updateCollectionsInContext(HttpServletRequest request) {
        // The session context changes only when the request resolves to a collection; otherwise
        // the earlier context stays.
        MediaCollection mc = ParameterManager.getMediaCollection(request, "/");
        if (mc != null)
            SessionManager.setCollectionsInContext(request, mc);
    }

    private void updateAllCollectionsInContext(HttpServletRequest request, ModelAndView mv) {
        ArrayList<MediaCollection> allCollections = new ArrayList<MediaCollection>();
        ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>) mv.getModel().get("privateCollectionList");
        ArrayList<MediaCollection> publicCollections = (ArrayList<MediaCollection>) mv.getModel().get("publicCollectionList");

        //Add private and public collection to all collections arraylist
        for (MediaCollection mc : privateCollections)
            allCollections.add(allCollections.size(), mc);

        for (MediaCollection mc : publicCollections)
            allCollections.add(allCollections.size(), mc);

        SessionManager.setCollectionsInContext(request, allCollections);
    }

    private void updatePublicCollectionsInContext(HttpServletRequest request, ModelAndView mv) {
        // Only the public list from the model becomes the session context.
        ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>) mv.getModel().get("publicCollectionList");
        SessionManager.setCollectionsInContext(request, privateCollections);
    }
}
