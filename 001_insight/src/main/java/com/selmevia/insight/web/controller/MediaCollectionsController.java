/*
 * Renders the media collections page for the session's authenticated entity. A collection named in
 * the request is first stored in the session as the collection in context, then the entity's
 * collections are split by their public flag into two lists that are added to the model. The view
 * name defaults to "mediaCollectionsView" and can be replaced through its setter.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class MediaCollectionsController extends BaseController
{

    /** the jsp view name to render */
    private String mediaCollectionsView = "mediaCollectionsView";
    private InsightFacade insight;
    
 
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

   
    /**
     * Replaces the view name that handleMediaCollections passes to its ModelAndView.
     */
    public void setMediaCollectionsView(String mediaCollectionsView)
    {
        this.mediaCollectionsView = mediaCollectionsView;
    }
   
    public ModelAndView handleMediaCollections(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        List<MediaCollection> collections = null;
                
        // Runs before the model is built, so a collection named in this request is already in the
        // session context when the view renders.
        updateCollectionsInContext(request);
        
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        collections = authenticable.getMediaCollections();
        
        ModelAndView mv = new ModelAndView(mediaCollectionsView);	//Pick the view here
        setCollections(request, mv);
        return mv;
    }   
  
    private void updateCollectionsInContext(HttpServletRequest request)
    {
        
        MediaCollection mc = ParameterManager.getMediaCollection(request);
        // When the request names no collection, the collection already in session context stays as
        // it was.
        if (mc != null) {
             SessionManager.setCollectionsInContext(request, mc);
        }
    }
    
    private void setCollections(HttpServletRequest request,ModelAndView mv) {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> privateCollectionList = null;
        List<MediaCollection> publicCollectionList = null;
        publicCollectionList = new ArrayList<MediaCollection>();
        privateCollectionList = new ArrayList<MediaCollection>();
        
        // Each collection goes into exactly one list, keeping the entity's order; for example A
        // (public), B (private), C (public) gives public [A, C] and private [B]. No collections
        // gives two empty lists, never null.
        for (MediaCollection mediaCollection : authenticable.getMediaCollections()) {
            if (mediaCollection.isPublicCollection()) {
                publicCollectionList.add(mediaCollection);
            } else {
                privateCollectionList.add(mediaCollection);
            }
        }
        mv.addObject("publicCollectionList",publicCollectionList);
        mv.addObject("privateCollectionList",privateCollectionList);
    }
}
