/*
 * Serves the workspace screen, where a user builds presentations from media. Each handler reads
 * parameters through ParameterManager and per-user state through SessionManager, calls the
 * InsightFacade, and returns a ModelAndView that names one of the configurable views and carries
 * the result under "object". Most handlers start from a FAILED SimpleActionResponse, then either
 * mark it successful or replace it with the fetched data, so an early exit answers with that
 * failure. The session holds the state that links the calls. One part is the working presentation
 * and its slides: handleFetchSlides loads them, and the slide handlers edit, reorder, clone and
 * save them. Another is a queue of media ids: handleAddImageToWorkspace fills it,
 * handleFetchAddImageToWorkspace resolves and empties it, and handleConfirmAddedImage trims it.
 * Media ids whose collection part is DEFAULT~0~0 go to the external media lookup, and all other
 * ids go to the regular media lookup.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.SlideUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Back-end controller for working with the workspace.  The workspace is the
 * part of the system in which a user is constructing a presentation.
 * 
 */
public class WorkspaceController extends BaseController
{
  /**
   * Passed as the prefix argument to SlideUtils.constrcutSlideFromRequest by both
   * handleFetchSlideFromRequestUrl and handleUpdateSlideImage, so both build slide media from the
   * request with the same value.
   */
  private static final String SLIDE_IMAGE_PREFIX = "sip";

  private static Log log = LogFactory.getLog(WorkspaceController.class);

  /**
   * Names of the views that the handlers return; each default can be replaced through its setter
   * below.
   */
  private String workspaceView = "workspaceView";
  private String fetchMediaView = "fetchMediaView";
  private String actionTakeView = "actionTakeView";
  private String fetchPresentationView = "fetchPresentationView";
  private String fetchMediaGroupView = "fetchMediaGroupView";

  /**
   * Every data access goes through this facade, and no handler checks it for null, so setInsight
   * must run before any request is handled.
   */
  private InsightFacade insight;
  private int maximumSearchedMedia = 20;
  /**
   * Maximum page count handed to PagedResults in handleFetchSearchImages, together with the page
   * size read from the session.
   */
  private int maximumNumberOfPages = 10;
  
  /**
   * Assign the insight facade instance.
   */
  public void setInsight(InsightFacade insight)
  {
    this.insight = insight;
  }


  /**
   * Override the default workspaceView.
   */
  public void setWorkspaceView(String workspaceView)
  {
    this.workspaceView = workspaceView;
  }

  
  /**
   * Override the default fetchMediaView.
   */
  public void setFetchMediaView(String fetchMediaView)
  {
    this.fetchMediaView = fetchMediaView;
  }


  /**
   * Override the default actionTakeView.
   */
  public void setActionTakeView(String actionTakeView)
  {
    this.actionTakeView = actionTakeView;
  }
  
  /**
   * Override the default fetchPresentationView.
   */
  public void setFetchPresentationView(String fetchPresentationView)
  {
    this.fetchPresentationView = fetchPresentationView;
  }

  /**
   * Override the default fetchMediaGroupView.
   */
  public void setFetchMediaGroupView(String fetchMediaGroupView)
  {
    this.fetchMediaGroupView = fetchMediaGroupView;
  }


  /**
   * Assign the maximum number of media to be returned by any image search
   * (default is 20).
   */
  public void setMaximumSearchedMedia(int maximumSearchedMedia)
  {
    this.maximumSearchedMedia = maximumSearchedMedia;
  }

  /**
   * Deletes the session's working presentation. It needs both a user and a working presentation;
   * otherwise, or when the delete or the reload throws, the caller gets the FAILED response built
   * with the SAVE_SLIDE_FAILED message.
   */
  public ModelAndView handleDeletePresentaiton(HttpServletRequest request,
      HttpServletResponse response) throws Exception 
  {
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    User user = SessionManager.getUser(request);
    Presentation p = SessionManager.getWorkingPresentation(request);
    if (p != null && user != null) 
    {
      try 
      {
        // The user's presentation list is fetched only after the delete has run, and on success
        // that list replaces the failure response under "object".
        insight.deletePresentation(p);

        List<Presentation> presentations = insight.getPresentations(user);
        mv.addObject("object", presentations);
      } 
      catch (Exception e) 
      {
        
      }
    }

    return mv;
  }
  
  /**
   * Copies the session's working presentation, its slides and their images into a new presentation
   * owned by the current user, and answers with the user's presentation list. Any exception during
   * the copy is logged and answered with the FAILED response.
   */
  public ModelAndView handleClonePresentaiton(HttpServletRequest request,
      HttpServletResponse response) throws Exception 
  {
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    User user = SessionManager.getUser(request);
    Presentation p = SessionManager.getWorkingPresentation(request);
    if (p != null && user != null) 
    {
      Presentation presentationClone = null;
      try 
      {
        // BeanUtils.cloneBean copies bean properties into a new instance without deep-copying
        // them. The id of -1 marks the copy as new, and the user id makes the requester its owner
        // whoever owned the source.
        presentationClone = (Presentation) 
            BeanUtils.cloneBean(p);
        presentationClone.setId(-1);
        presentationClone.setUserId(user.getId());
        // The display name becomes the localized clone prefix, a space, then the old name; a
        // prefix P and a name N give "P N".
        presentationClone.setDisplayName(WebMessageManager.getMessage(
            MessageManager.MessageKeys.PRESENTATION_CLONE_DISPLAY_NAME_PREFIX, 
              request) + " " + presentationClone.getDisplayName());
        
        insight.savePresentation(presentationClone);
        // Slides are read from the source presentation. Each slide copy takes the id that
        // presentationClone holds after savePresentation as its presentation id.
        List<Slide> sourceSlides = insight.getSlides(
            user, p, false);
        Slide slideClone = null;
        SlideImage imageClone = null;
       
        for (Slide slide: sourceSlides)
        {
          slideClone = 
              (Slide) BeanUtils.cloneBean(slide);
          slideClone.setId(-1);
          slideClone.setPresentationId(presentationClone.getId());
          insight.saveSlide(slideClone);
          // Each image is cast to SlideImage, so any other SlideMedia kind throws
          // ClassCastException here. That lands in the catch below, which removes a partial clone
          // that already has a positive id.
          List<SlideMedia> sourceImages = slide.getSlideImages();
          for (SlideMedia image: sourceImages)
          {
            imageClone = (SlideImage) 
                BeanUtils.cloneBean(image);
            // saveSlide has already run for slideClone, so each image copy takes the slide id the
            // copy holds after that save.
            imageClone.setSlideId(slideClone.getId());
            imageClone.setId(-1);
            slideClone.add(imageClone);
            
          }
          insight.saveSlideImages(slideClone);
          List<Presentation> presentations = 
              insight.getPresentations(user);
          mv.addObject("object", presentations);
        }
        
      } 
      catch (Exception e) 
      {
        log.error("Error while cloning the presentation", e);
        // the partial clone goes with its slides and images, and the failure is answered
        if (presentationClone != null && presentationClone.getId() > 0)
        {
          insight.deletePresentation(presentationClone);
        }
        mv.addObject("object", theResponse);
      }
    }

    return mv;
  }


  /**
   * Retrieve slide media groups.
   */
  public ModelAndView handleFetchMediaGroups(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Lists the user's media groups; without a user in session the FAILED response with the
    // ADDED_IMAGE_FAILED message is returned instead.
    ModelAndView mv = new ModelAndView(fetchMediaGroupView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    User user = SessionManager.getUser(request);
    if (user != null)
    {
      List<MediaGroup> mediaGroups = insight.getMediaGroups(user);
      mv.addObject("object", mediaGroups);
    }
    
    return mv;
  }
  

  /**
   * Static, so one value is shared by every instance and request. Handlers fill it lazily from the
   * first request that needs it, and later requests reuse that value instead of building it from
   * their own request.
   */
  private static String lunaLibraryUrl;
  
  /**
   * Initially retrieve the workspace.
   */
  public ModelAndView handleWorkspace(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Initial workspace page: the groups list is always in the model, empty when no user is logged
    // in, together with the embedded flag taken from the request.
    ModelAndView mv = new ModelAndView(workspaceView);

    List<MediaGroup> groups = new ArrayList<MediaGroup>();
    User user = SessionManager.getUser(request);
    if (user != null)
    {
      groups.addAll(insight.getMediaGroups(user));
    }

    String embed = ParameterManager.getEmbedded(request);

    mv.addObject("groups", groups);
    mv.addObject("embedded", embed);
    return mv;
  }

  
  /**
   * Fetch a single media item, falling back to external media for numeric ids.
   */
  public ModelAndView handleFetchImage(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Looks the media id up through the regular media lookup first, then tries the external lookup
    // for all-digit ids. The model gets null when neither finds anything.
    ModelAndView mv = new ModelAndView(fetchMediaView);

    Media media = null;
    String mid = ParameterManager.getMediaId(request);
    
    Authenticable au = SessionManager.getAuthenticatedEntity(request);
    try
    {
      // Without an authenticated entity the regular lookup is skipped. A DataAccessException also
      // leaves media null, which lets the fallback below run.
      media = au != null ? insight.getMedia(au.getCredentials(), mid, false, true) : null;
    }
    catch (DataAccessException e)
    {
    }
    
    
    // String.valueOf turns a null id into "null", which isDigits rejects, so a missing parameter
    // never reaches the external lookup. "12345" takes the fallback, while "a~1" does not.
    if (media == null && NumberUtils.isDigits(String.valueOf(mid)))
    {
      // This local shadows the static lunaLibraryUrl. It is built from the request on every call,
      // and the shared cache is left untouched.
      String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
      List<String> myMediaIdList = new ArrayList<String>();
      myMediaIdList.add(mid);
      
      List<ExternalMedia> myMediaList = 
          insight.getExternalMediaDetails(myMediaIdList,
          au != null? au.getId() : 0, lunaLibraryUrl, false);
      if (!myMediaList.isEmpty())
      {
        // Only the first external match is used.
        media = myMediaList.get(0);
      }
    }
        
    mv.addObject("recurse", 2);
    mv.addObject("object", media);

    return mv;
  }
  
  /**
   * Fetch the media of a media group, leaving out media from unavailable
   * collections and media that are not images, audio or video.
   */
  public ModelAndView handleFetchGroupImages(HttpServletRequest request, 
      HttpServletResponse response) throws ServletException
  {
    // Returns the media of one group. Results from collections the caller may not use are dropped,
    // external media are merged in near their position in the group, and only image, audio and
    // video entries are kept. Without a user in session the list is empty.
    ModelAndView mv = new ModelAndView(fetchMediaView);

    ArrayList<MediaResult> mediaresults = new ArrayList<MediaResult>();
    User user = SessionManager.getUser(request);
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

    if (user != null)
    {
      // A missing group id defaults to -1, and any id below 1 (0 included) falls back to the
      // user's default group.
      int mgid = ParameterManager.getMediaGroupId(request, -1);
      if (mgid < 1)
      {
        mgid = user.getDefaultGroupId();
      }

      MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
      
      // A null search result adds nothing, but the external-media step below still runs over the
      // group's own id list.
      MediaSearchResult msr = insight.mediaSearchResultByGroupAllCollections(
          SessionManager.getAuthenticatedEntity(request), mediaGroup);
      if (msr != null)
        mediaresults.addAll(msr.getResults());
      
      List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, mediaGroup);

      // srList is a raw view of the same list, so removing through mediaresults shortens the list
      // being walked. After a removal, i-- makes the next pass revisit the same index. For
      // example, with [A, B, C] and B in an unavailable collection, i=1 removes B to give [A, C],
      // and the next pass checks C at index 1.
      List srList = mediaresults;
      for(int i=0; i<srList.size(); i++)
      {
        // The class must equal ExternalMedia exactly. Every other entry is cast to
        // LuceneMediaResult, so the results must hold only these two kinds.
        if (srList.get(i).getClass() != ExternalMedia.class)
        {
          LuceneMediaResult lmr = (LuceneMediaResult)srList.get(i);

          MediaCollection tempColl = insight.getMediaCollection(
              InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString()));

          // Membership is decided by MediaCollection equality, so a result is dropped only when
          // its looked-up collection equals one in the unavailable list.
          if (unallowedCollections.contains(tempColl))
          {
            mediaresults.remove(lmr);
            i--;
          }
        }
      }

      // Collects the group ids that need the external lookup: non-numeric ids whose collection
      // part is DEFAULT~0~0. The list stays null when there are none, which skips both the library
      // URL and the external call.
      List<String> myMediaIdList = null;
      int n = mediaGroup.getMediaIds().size();
      for (int i = 0; i < n; i++)
      {
        String id = mediaGroup.getMediaIds().get(i);
        
        // NumberUtils.isNumber accepts forms such as "42" or "1.5", so purely numeric ids are
        // never sent to the external lookup here.
        if (!NumberUtils.isNumber(id) 
            && ("DEFAULT~0~0".equals(
                InsightCoreUtils.getCollectionIdFromLunaMediaId(
                    id))))
        {
          if (myMediaIdList == null)
          {
            myMediaIdList = new ArrayList<String>();
          }

          myMediaIdList.add(id);
        }
      }
      
      if (myMediaIdList != null)
      {
        if (lunaLibraryUrl == null)
        {
          lunaLibraryUrl = 
              InsightWebUtils.constructLibraryUrl(request);
        }
        List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(
            myMediaIdList, user != null? user.getId() : 0, 
                lunaLibraryUrl, true);
        if (!CollectionUtils.isEmpty(myMediaList))
        {
          // FIXME Messy and slow! Optimize.
          for (ExternalMedia media: myMediaList)
          {
            // The external item is placed at the index its object id has in the group's id list
            // when that index falls inside the current results, and appended otherwise. With group
            // ids [x, y, e, z] and results [x, y, z], e has index 2 and is inserted to give [x, y,
            // e, z]. An index of 5 against 3 results appends the item.
            int mediaIndex =
                mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
            
       
            if (mediaIndex < mediaresults.size())
            {
              ((ArrayList) mediaresults).add(mediaIndex, media);    
            }
            else
            {
              ((ArrayList) mediaresults).add(media);
            }
          }      
        }
      }
      
      // Iterator.remove lets entries be dropped during the walk without a
      // ConcurrentModificationException; null entries pass the check and stay in the list.
      Iterator<MediaResult> it = mediaresults.iterator();
      while (it.hasNext())
      {
        MediaResult m = it.next();
        
        if (m != null && !m.isImage() && !m.isAudio() && !m.isVideo())
        {
          it.remove();
        }
      }

      // Records the group in the session so that handleFetchModifiedMediaGroupImages can later ask
      // whether this group has changed.
      SessionManager.setTrackMediaGroupForModification(request, mgid);
    }

    mv.addObject("recurse", 2);
    mv.addObject("object", mediaresults);

    return mv;
  }
  
  /**
   * Fetch the media of a media group if the group has been modified since it
   * was last tracked.
   */
  public ModelAndView handleFetchModifiedMediaGroupImages(HttpServletRequest request, 
      HttpServletResponse response) throws ServletException
  {
    // Change poll for a group. Media are returned only for a positive group id that SessionManager
    // reports as changed, and there is no fallback to the default group. Clearing the flag
    // afterwards makes repeated polls return an empty list until the next change.
    ModelAndView mv = new ModelAndView(fetchMediaView);

    ArrayList media = new ArrayList();
    User user = SessionManager.getUser(request);
    if (user != null)
    {
      int mgid = ParameterManager.getMediaGroupId(request, -1);
      
      if (mgid > 0 && SessionManager.hasMediaGroupChanged(request, mgid))
      {
        MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
        media.addAll(insight.getMediaForGroup(user, mediaGroup, true));
        SessionManager.clearMediaGroupModifed(request);
      }
    }

    mv.addObject("recurse", 2);
    mv.addObject("object", media);

    return mv;
  }
  
  
  /**
   * Search for images.
   */
  public ModelAndView handleFetchSearchImages(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Runs a media search and returns the first page of hits. An unauthenticated caller, an empty
    // criteria, no hits or an InvalidSearchQuery all yield an empty list.
    ModelAndView mv = new ModelAndView(fetchMediaView);

    List results = new ArrayList();
    List media = new ArrayList();
    Authenticable authenticable = 
        SessionManager.getAuthenticatedEntity(request);
    
    if (authenticable != null)
    {
      String query = ParameterManager.getQuery(request);

      MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
      try
      {
        // The query is parsed against the collections in the session's context. The media fields
        // for the parsed collection limit are then set before the emptiness check.
        searchCriteria.parse(query, SessionManager.getCollectionsInContext(request));
        searchCriteria.setMediaFields(
            insight.getMediaFields(
                searchCriteria.getCollectionLimit()));
        if (!searchCriteria.isEmpty())
        {
          // The page size comes from the Integer session attribute "pgs". The search always starts
          // at offset 0, and PagedResults gets the full result so the request carries the paging
          // details.
          int pageSize = (Integer)request.getSession().getAttribute("pgs");
          MediaSearchResult sr = insight.findMedia(searchCriteria, 0, pageSize);
          if (!sr.isEmpty())
          {
            PagedResults pagedResults = 
                new PagedResults(maximumNumberOfPages, pageSize);
            pagedResults.initialize(request, sr);

            results = sr.getResults();
            int offset = 0;
            // Cuts the first page out of the hits. With 35 hits and a page size of 20 this is
            // subList(0, 20); with 12 hits Math.min caps it at subList(0, 12).
            List<MediaResult> resultSublist = results.subList(offset, 
                Math.min(offset + pageSize, results.size()));
            sr = new MediaSearchResult(resultSublist);
            
            media.addAll(sr.getResults());
          }
        }
      }
      catch (InvalidSearchQuery e)
      {
      }
    }

    mv.addObject("recurse", 2);
    mv.addObject("object", media);

    return mv;
  }

  /**
   * Retrieve a presentation and its associated images which should be
   * added into the workspace.
   */
  public ModelAndView handleFetchAddPresentationToWorkspace(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    ModelAndView mv = new ModelAndView(fetchPresentationView);

    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);
    
    // One-shot handoff: returns the presentation queued in the session for adding to the
    // workspace, or the FAILED response when none is queued.
    Presentation p = SessionManager.getPresentationToAddToWorkspace(request);
    if (p != null)
    {
      mv.addObject("object", p);
      
      // Clear out the request for the next time the client comes in
      SessionManager.setPresentationToAddToWorkspace(request, null);
    }
    
    return mv;
  }
  
  /**
   * Queue a media item to be added to the workspace.
   */
  public ModelAndView handleAddImageToWorkspace(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Checks one media id and, if it qualifies, appends it to the session queue of ids to add to
    // the workspace. It records the source group id from the request along with it.
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = 
          InsightWebUtils.constructLibraryUrl(request);
    }
    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    
    Authenticable authenticable = 
        SessionManager.getAuthenticatedEntity(request);
    // A missing queue starts as a new list, and it is written back to the session only when the id
    // is accepted.
    List<String> imagesToAdd =
        SessionManager.getImagesToAddToWorkpsace(request);
    if (imagesToAdd == null)
    {
      imagesToAdd = new ArrayList<String>();
    }

    String mid = ParameterManager.getMediaId(request);
    int mgid = ParameterManager.getMediaGroupId(request, -1);
    
    if (mid != null)
    {
      Media media = null;
    
      try
      {
        // Ids whose collection part is DEFAULT~0~0 go to the external lookup. That branch reads
        // the user id straight from the session user, so it expects a logged-in user.
        if ("DEFAULT~0~0".equals(
            InsightCoreUtils.getCollectionIdFromLunaMediaId(mid)))
        {
          media = insight.getExternalMediaDetails(String.valueOf(
              InsightCoreUtils.getMediaIdFromLunaMediaId(mid)),
                  SessionManager.getUser(request).getId(), 
                  lunaLibraryUrl, true);
        }
        else
        {
          media = insight.getMedia(authenticable.getCredentials(), mid, 
              false);
        }
      
        if (media != null)
        {
          // Luna media qualify only as image, video or audio and only when a URL source or a
          // largest available URL is present. Otherwise the insufficient-privilege message is set
          // and the queue is left unchanged.
          if ((media.isImage() || media.isVideo() ||  media.isAudio()) && 
              media instanceof LunaMedia)
          {
            if (StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource()) 
                || StringUtils.isNotEmpty(((LunaMedia) media).getLargestUrlAvailable()))
            {
              // Nothing stops the same id being queued twice. The source group id is overwritten
              // on every accepted add, so the queue keeps only the latest one.
              imagesToAdd.add(mid);
            
              SessionManager.setImagesToAddToWorkpsace(
                  request, imagesToAdd);
              SessionManager.setWorkspaceImagesSrcGroupId(request, mgid);
            
              theResponse.setStatus(ActionResponse.Status.SUCCESS);
              theResponse.setMessage(WebMessageManager.getMessage(
                  MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
            }
            else
            {
               theResponse.setMessage(WebMessageManager.getMessage(
                   MessageManager.MessageKeys.IMAGE_INSUFFICIENT_PRIVILEGE, 
                     request));
            }
          }
          else if (((media.isImage() || media.isVideo() ||  media.isAudio()) && 
              media instanceof ExternalMedia))
          {
            imagesToAdd.add(mid);
          
            SessionManager.setImagesToAddToWorkpsace(
                request, imagesToAdd);
            SessionManager.setWorkspaceImagesSrcGroupId(request, mgid);
            theResponse.setStatus(ActionResponse.Status.SUCCESS);
            theResponse.setMessage(WebMessageManager.getMessage(
                MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
          }
          else
          {
            // Reached for media that are not image, video or audio, and also for qualifying types
            // that are neither LunaMedia nor ExternalMedia.
            theResponse.setMessage(WebMessageManager.getMessage(
               MessageManager.MessageKeys.IMAGE_FORMAT_NOT_SUPPORTED, request));
          }
        }
        else
        {
          theResponse.setMessage(WebMessageManager.getMessage(
             MessageManager.MessageKeys.IMAGE_NOT_FOUND, request));
        }
      }
      catch (DataAccessException e)
      {
        // After a data access failure the response keeps its FAILED status and ADDED_IMAGE_FAILED
        // message.
        log.error("Error occured while adding image to workspace ", e);
      }
    }
     
    // A missing media id skips all checks and answers with the FAILED response.
    mv.addObject("object", theResponse);

    return mv;
  }

  /**
   * Retrieve an "added to workspace" media item.
   */
  public ModelAndView handleFetchAddImageToWorkspace(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Resolves every queued media id into a media object tagged with the queued source group. It
    // then empties the queue and resets the group id to -1, so each queued id is delivered at most
    // once.
    ModelAndView mv = new ModelAndView(fetchMediaView);
    
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = 
          InsightWebUtils.constructLibraryUrl(request);
    }
    
    Authenticable authenticable = 
        SessionManager.getAuthenticatedEntity(request);
    List<String> imagesToAdd = SessionManager.getImagesToAddToWorkpsace(request);
    int mgid = -1;
    try
    {
      // Any exception while reading the stored source group id leaves mgid at -1.
      mgid = SessionManager.getWorkspaceImagesSrcGroupId(request);
    }
    catch (Exception e)
    {
      
    }
    List<Media> mediaList = new ArrayList<Media>();
    if (!CollectionUtils.isEmpty(imagesToAdd))
    {
      for (String mid: imagesToAdd)
      {
        // Each id is resolved on its own. A failure for one is logged at info level and skipped,
        // and the others are still returned.
        try
        {
          Media media = null;          
          if ("DEFAULT~0~0".equals(
              InsightCoreUtils.getCollectionIdFromLunaMediaId(mid)))
          {
            media = insight.getExternalMediaDetails(String.valueOf(
                InsightCoreUtils.getMediaIdFromLunaMediaId(mid)), 
                    SessionManager.getUser(request).getId(), 
                    lunaLibraryUrl, true);
          }
          else
          {
            media = insight.getMedia(authenticable.getCredentials(), mid, false);
          }
          
          media.setSourceMediaGroupId(mgid);
          
          if (media != null)
          {
            mediaList.add(media);
          }
    
        }
        catch (Exception e)
        {
          log.info("Unable to get Image for workspace: " + mid, e);
        }
      }
    }
    
    
    // The queue is cleared after the pass whether or not every id resolved, so ids that failed
    // here are dropped rather than retried.
    if (imagesToAdd != null)
      imagesToAdd.clear();
    SessionManager.setImagesToAddToWorkpsace(
        request, imagesToAdd);
    SessionManager.setWorkspaceImagesSrcGroupId(
        request, -1);

    mv.addObject("recurse", 2);
    mv.addObject("object", mediaList);

    return mv;
  }
  
  /**
   * Confirm that a queued media item was added to the workspace.
   */
  public ModelAndView handleConfirmAddedImage(HttpServletRequest request,
      HttpServletResponse response) throws ServletException
  {
    // Removes one queued id once the client confirms it was added. List.remove drops only the
    // first occurrence of a duplicated id. Success is reported only when the id was actually in a
    // non-empty queue, and the queue is written back to the session either way.
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
           ActionResponse.Status.FAILED);
    
    List<String> imagesToAdd =
        SessionManager.getImagesToAddToWorkpsace(request);
    if (!CollectionUtils.isEmpty(imagesToAdd))
    {
      String mid = ParameterManager.getMediaId(request);
      if (imagesToAdd.remove(mid))
      {
        theResponse.setStatus(ActionResponse.Status.SUCCESS);
        theResponse.setMessage(WebMessageManager.getMessage(
            MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
      }

      SessionManager.setImagesToAddToWorkpsace(request, imagesToAdd);
    }
    mv.addObject("object", theResponse);

    return mv;
  }
  
  /**
   * Fetch the presentations of the current user.
   */
  public ModelAndView handleFetchPresentations(
      HttpServletRequest request, HttpServletResponse response) 
      throws Exception
  {
    // Returns the current user's presentations, or the FAILED response when no user is logged in.
    ModelAndView mv = new ModelAndView(fetchPresentationView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);
    

    User user = SessionManager.getUser(request);
    if (user != null)
    {
      List<Presentation> presentations = insight.getPresentations(user);
      mv.addObject("object", presentations);
    }
    
    return mv;
  }  
  
  /**
   * Fetch the slides of the given presentation into the workspace.
   */
  public ModelAndView handleFetchSlides(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Loads the slides of the requested presentation, sorted by display order. It stores them and
    // the presentation in the session as the working set that the slide handlers below read and
    // change.
    ModelAndView mv = new ModelAndView(fetchPresentationView);
    
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = 
          InsightWebUtils.constructLibraryUrl(request);
    }
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    // A missing presentation id defaults to -1. The password the session stored for that id is
    // passed along with the request's authenticated entity.
    int presentationId = ParameterManager.getPresentationId(request,
        -1);

    String password = SessionManager.getStoredPresentationPassword(request,
        presentationId);
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    
    Presentation p = insight.getPresentation(authenticable, presentationId, password);
    
    // The requested presentation could not be loaded, so fall back to the
    // working presentation in session.
    if (p == null)
    {
      p = SessionManager.getWorkingPresentation(request);
    }
    if (p != null)
    {
      List<Slide> slides = insight.getSlides(authenticable, p, false, lunaLibraryUrl);
      // Sorting by display order here makes list positions match display order for the handlers
      // that later insert or move slides by index.
      Collections.sort(slides, new ReflectiveComparator("getDisplayOrder", 
          2));
      
      // Detach the collection from Luna media before returning the slides
      for (Slide slide: slides)
      {
        List<SlideMedia> slideMedias = slide.getSlideImages();
        for (SlideMedia mediaFile: slideMedias)
        {
          if (mediaFile.getMedia() instanceof LunaMedia)
          {
            ((LunaMedia) mediaFile.getMedia()).setCollection(null);
          }
        }
      }

      // From here on, edit, clone, delete, create, save, reorder and slide-image handlers operate
      // on this session state.
      SessionManager.setWorkingSlides(request, slides);
      SessionManager.setWorkingPresentation(request, p);
      
      mv.addObject("recurse", 3);
      mv.addObject("object", slides);
    }

    return mv;
  }
  
  /**
   * Fetch the custom media field values of a media item.
   */
  public ModelAndView handleFetchMediaImageInfo(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    // Returns the custom field values stored for the given media id; when the id is missing, the
    // FAILED response is returned.
    ModelAndView mv = new ModelAndView(fetchPresentationView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);
    
    String mediaId = ParameterManager.getMediaId(request);

    if (mediaId != null)
    {
      // Retrieve the custom media field values for the objectId...
      List<MediaFieldValue> mediaFieldValues = insight.getMediaFieldValues(mediaId);
      
      mv.addObject("recurse", 3);
      mv.addObject("object", mediaFieldValues);
    }
    
    return mv;
  }
  
  /**
   * Updates a working slide in the session from the request and saves it. The slide is found
   * through the raw "id" parameter, which defaults to -1 when absent or not a number, unlike the
   * other slide handlers that use getSlideId.
   */
  public ModelAndView handleEditSlide(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    Presentation p = SessionManager.getWorkingPresentation(request);
    if (p != null)
    {
      try
      {
        int id = NumberUtils.toInt(request.getParameter("id"), -1);
        Slide slide = SessionManager.getWorkingSlide(request, id);
        if (slide != null)
        {
          // populateObject is given the slide and the request before the save. The reply is the
          // session's working slide list.
          populateObject(slide, request);
          insight.saveSlide(slide);
          
          List<Slide> slides = SessionManager.getWorkingSlides(request);
          mv.addObject("recurse", 2);
          mv.addObject("object", slides);
        }
      }
      catch (DataAccessException e)
      {
        log.error(e);
      }
    }

    return mv;
  }

  
  /**
   * Copies a working slide and its images, appends the copy to the session slide list and saves
   * it. The copy's display order is the slide count plus one; with 4 slides it gets 5.
   */
  public ModelAndView handleCloneSlide(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    Presentation p = SessionManager.getWorkingPresentation(request);
    if (p != null)
    {
      try
      {
        int id = ParameterManager.getSlideId(request, -1);
        Slide slide = SessionManager.getWorkingSlide(request, id);
        if (slide != null)
        {
          List<Slide> slides = SessionManager.getWorkingSlides(request);
          // BeanUtils.cloneBean does not deep-copy, so each image is cloned separately and the
          // slide copy gets its own SlideImage objects. The cast requires every image to be a
          // SlideImage.
          Slide clone = (Slide) BeanUtils.cloneBean(slide);
          clone.setPresentationId(p.getId());
          clone.setId(-1);
          clone.setDisplayOrder(slides.size() + 1);
          
          List<SlideMedia> sourceImages = slide.getSlideImages();
          for (SlideMedia image: sourceImages)
          {
            SlideImage imageClone = (SlideImage) 
                  BeanUtils.cloneBean(image);
            imageClone.setSlideId(clone.getId());
            imageClone.setId(-1);
            clone.setId(-1);
            clone.add(imageClone);
          }
          
          // The slide is saved before its images; then the copy is added to the session list that
          // becomes the reply.
          insight.saveSlide(clone);
          
          insight.saveSlideImages(clone);
          
          slides.add(clone);
          SessionManager.setWorkingSlides(request, slides);
          mv.addObject("recurse", 2);
          mv.addObject("object", slides);
        }
      }
      catch (DataAccessException e)
      {
        log.error(e);
      }
    }

    return mv;
  }

  
  /**
   * Delete a slide from its respective presentation.
   */
  public ModelAndView handleDeleteSlide(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Deletes a working slide, then reloads the presentation's slides from the facade. The reply
    // and the new session working set therefore come from stored state, sorted by display order,
    // rather than from editing the old session list.
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);
    
    User user = SessionManager.getUser(request);
    Presentation p = SessionManager.getWorkingPresentation(request);
    if (p != null && user != null)
    {
      try
      {
        int id = ParameterManager.getSlideId(request, -1);
        Slide slide = SessionManager.getWorkingSlide(request, id);
        if (slide != null)
        {
          insight.deleteSlide(slide);

          List<Slide> slides = insight.getSlides(user, p, false);
          Collections.sort(slides, new ReflectiveComparator("getDisplayOrder", 
              2));
          SessionManager.setWorkingSlides(request, slides);
          mv.addObject("recurse", 2);
          mv.addObject("object", slides);
        }
      }
      catch (DataAccessException e)
      {
        log.error(e);
      }
    }

    return mv;
  }
  
  /**
   * Inserts a new slide, built from the request, into the working presentation. Every slide is
   * renumbered, all are saved, and the stored slides are reloaded into the session.
   */
  public ModelAndView handleCreateSlide(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    ModelAndView mv = new ModelAndView(actionTakeView);
   
    ActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), 
            ActionResponse.Status.FAILED);
    mv.addObject("object", theResponse);

    String index = request.getParameter("index");
    log.info("index after which the slide needs to be created is " + index);
    Slide slide = new Slide();
    populateObject(slide, request);
    
    Presentation p = SessionManager.getWorkingPresentation(request);
    List<Slide> workingSlides = SessionManager.getWorkingSlides(request);
    User user = SessionManager.getUser(request);
    if (p != null)
    {
      try
      {
        // The position comes from the "index" parameter: "2" gives 3, so the slide goes right
        // after index 2. A non-numeric index appends after the working slides, and with no working
        // slides the position is 0.
        int displayOrder = 0;
        if (StringUtils.isNumeric(index))
        {
          displayOrder = Integer.parseInt(index) + 1;
        }
        else if (!CollectionUtils.isEmpty(workingSlides))
        {
          displayOrder = workingSlides.size();
        }
        slide.setPresentationId(p.getId());
        slide.setDisplayOrder(displayOrder);
        
        ReflectiveComparator rc = new ReflectiveComparator("getDisplayOrder", 
            2);
        // The list is sorted first so list positions match display order. The copy is a new list
        // holding the same slide objects, so renumbering below also changes the slides in the
        // session list.
        Collections.sort(workingSlides, rc);
        List<Slide> tempWorkingSlides = new ArrayList<Slide>(workingSlides);
        // A position beyond the list size makes add throw IndexOutOfBoundsException; for example,
        // "7" against 3 slides gives 8. The generic catch logs it and the FAILED response stands.
        tempWorkingSlides.add(displayOrder, slide);
        for (int i = 0; i <tempWorkingSlides.size(); i++)
        {
          slide = tempWorkingSlides.get(i);
          // Renumbering starts at 0: inserting into [s0, s1, s2] at 1 gives orders 0, 1, 2, 3 with
          // the new slide at 1.
          slide.setDisplayOrder(i);
        }
        // All renumbered slides are saved, then the list is read back so the session and the reply
        // hold the stored state.
        insight.saveSlides(tempWorkingSlides);
        List<Slide> slides = insight.getSlides(user, p, false);
        SessionManager.setWorkingSlides(request, slides);

        mv.addObject("recurse", 2);
        mv.addObject("object", slides);
      }
      catch (DataAccessException e)
      {
        log.error(e);
      }
      catch (Exception e)
      {
        log.error("Error while creating the slide", e);
      }
    }

    return mv;
  }
  
  /**
   * Save a slide back to its respective presentation.
   */
  public ModelAndView handleSaveSlide(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Writes the session's copy of one working slide to storage, the slide first and then its
    // images; slide image updates made by handleUpdateSlideImage are kept only in the session
    // until this runs. The response is added only at the end, with the FAILED default when the
    // slide is unknown or the save throws.
    ModelAndView mv = new ModelAndView(actionTakeView);

    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
            ActionResponse.Status.FAILED);

    int slideId = ParameterManager.getSlideId(request, -1);
    Slide slide = SessionManager.getWorkingSlide(request, slideId);
    if (slide != null)
    {
      try
      {
        insight.saveSlide(slide);
        insight.saveSlideImages(slide);

        theResponse.setStatus(ActionResponse.Status.SUCCESS);
        theResponse.setMessage(WebMessageManager.getMessage(
            MessageManager.MessageKeys.SAVE_SLIDE_SUCCESS, request));
      }
      catch (DataAccessException e)
      {
        log.error(e);
      }
    }
    
    mv.addObject("object", theResponse);
    
    return mv;
  }
  
  /**
   * Grabs slide information from the request and returns it back as a slide
   * object.
   */
  public ModelAndView handleFetchSlideFromRequestUrl(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Builds an unsaved slide from the slide media parameters in the request and returns it.
    // Nothing is stored in the session or through the facade.
    ModelAndView mv = new ModelAndView(actionTakeView);
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    }
    
    Slide slide = new Slide();
    
    List<SlideMedia> slideImages =  
        SlideUtils.constrcutSlideFromRequest(
        request, SLIDE_IMAGE_PREFIX, lunaLibraryUrl, 
        insight, SessionManager.getAuthenticatedEntity(request));

    Credentials credential = SessionManager.getCredentials(request);
    for (SlideMedia sm: slideImages)
    {
      try
      {
        // Only entries without media are looked up, using the session credentials. When a lookup
        // throws, that entry keeps null media and the loop moves on.
        if (sm.getMedia() == null)
        {
          
          sm.setMedia(insight.getMedia(credential, sm.getMediaId(), true));
        }
      }
      catch (DataAccessException e)
      {
        continue;
      }
    }
    
    slide.addAll(slideImages);
    mv.addObject("recurse", 3);
    mv.addObject("object", slide);
    return mv;
  }
  
  /**
   * Process a slide image update.
   */
  public ModelAndView handleUpdateSlideImage(
      HttpServletRequest request, HttpServletResponse response) 
      throws Exception
  {
    // Replaces all images of one working slide in the session with the slide media built from the
    // request. Nothing is saved here.
    ModelAndView mv = new ModelAndView(actionTakeView);
    if (lunaLibraryUrl == null)
    {
      lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    }
    
    
    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
        ActionResponse.Status.FAILED);
    // The response object is already in the model, so the status and message set later on the same
    // object are what the view sees.
    mv.addObject("object", theResponse);

    // Without a working presentation the request is still parsed, but no slide is changed and the
    // failure carries the NO_WORKING_PRESENTATION_SET message.
    boolean doUpdate = true;
    Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
    if (workingPresentation == null)
    {
      theResponse.setMessage(WebMessageManager.getMessage(
          MessageManager.MessageKeys.NO_WORKING_PRESENTATION_SET, request));
      doUpdate = false;
    }
    
    // -- Process the slide
    
    List<SlideMedia> slideImages =  
        SlideUtils.constrcutSlideFromRequest(
        request, SLIDE_IMAGE_PREFIX, lunaLibraryUrl, 
        insight, SessionManager.getAuthenticatedEntity(request));
    // No slide media in the request, or a slide id with no matching working slide, leaves the
    // FAILED response.
    if (!CollectionUtils.isEmpty(slideImages))
    {
      // Grab the working slide using the first slide image built (the slide IDs
      // should be identical across all slide images created).
      Slide slide = SessionManager.getWorkingSlide(request, 
          slideImages.get(0).getSlideId());

      // A null value for a slide in the below means that a user is trying to 
      // add an image to a slide which does NOT exist!
      if (doUpdate && slide != null)
      {
        // Wipe out all of the existing slide images first
        slide.getSlideImages().clear();

        // Now take the slide media files we received and replace all of the 
        // slides in the working slide
        slide.addAll(slideImages);
        theResponse.setStatus(ActionResponse.Status.SUCCESS);
        theResponse.setMessage(WebMessageManager.getMessage(
            MessageManager.MessageKeys.UPDATE_SLIDE_IMAGE, request));
      }
    }

    return mv;
  }
  
  /**
   * Process a slide image delete update.
   */
  public ModelAndView handleDeleteSlideImage(
      HttpServletRequest request, HttpServletResponse response) 
      throws Exception
  {
    // Deletes one image from a working slide through the facade. It needs a working presentation
    // and a working slide that matches the slide id read from the request.
    ModelAndView mv = new ModelAndView(actionTakeView);
    
    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
            ActionResponse.Status.FAILED);

    boolean doUpdate = true;
    Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
    if (workingPresentation == null)
    {
      theResponse.setMessage(WebMessageManager.getMessage(
          MessageManager.MessageKeys.NO_WORKING_PRESENTATION_SET, request));
      doUpdate = false;
    }
    
    // A SlideImage is populated from the request. Its slide id picks the working slide, and the
    // whole object is passed to deleteSlideImage.
    SlideMedia sm = new SlideImage();
    populateObject(sm, request);
    Slide slide = SessionManager.getWorkingSlide(request, sm.getSlideId());

    // A null value for a slide in the below means that the image belongs to
    // a slide which does NOT exist!
    if (doUpdate && slide != null)
    {
      // A DataAccessException is swallowed, which leaves the FAILED response with the
      // SAVE_SLIDE_FAILED message.
      try
      {
        insight.deleteSlideImage(slide, sm);

        theResponse.setStatus(ActionResponse.Status.SUCCESS);
        theResponse.setMessage(WebMessageManager.getMessage(
            MessageManager.MessageKeys.UPDATE_SLIDE_IMAGE, request));
      }
      catch (DataAccessException e)
      {
      }
        
    }

    mv.addObject("object", theResponse);

    return mv;
  }

  /**
   * Process a slide reorder request.
   */
  public ModelAndView handleSlideReorder(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Moves one working slide to a new index, renumbers all slides from 0 and saves them. On
    // success the message is an empty string.
    ModelAndView mv = new ModelAndView(actionTakeView);
    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(
           MessageManager.MessageKeys.SAVE_SLIDE_FAILED, request), 
            ActionResponse.Status.FAILED);

    Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
    if (workingPresentation == null)
    {
      theResponse.setMessage(WebMessageManager.getMessage(
          MessageManager.MessageKeys.NO_WORKING_PRESENTATION_SET, request));
    }
    else
    {
      int slideId = ParameterManager.getSlideId(request, -1);
      List<Slide> slides = SessionManager.getWorkingSlides(request);
      Slide slide = SessionManager.getWorkingSlide(request, slideId);
      // When the new index is absent it defaults to the slide count, which the clamp below turns
      // into the last position.
      int newIndex = ParameterManager.getNewIndexPosition(request,
          slides.size());

      if (slide != null)
      {
        ReflectiveComparator rc = new ReflectiveComparator("getDisplayOrder", 
            2);
        // The index is clamped to the range 0 to size - 1. With 5 slides a request for 9 becomes 4
        // and a request for -2 becomes 0.
        newIndex = Math.min(newIndex, (slides.size() - 1));
        newIndex = Math.max(newIndex, 0);
        log.info("Reorder slide " + slide.getId() + " index: " + newIndex);

        // Sorting before the remove and insert makes the target index mean a display position. For
        // example, moving the slide at order 0 to index 2 in [a, b, c, d] gives [b, c, a, d] with
        // orders 0 to 3.
        Collections.sort(slides, rc);
        slides.remove(slide);
        slides.add(newIndex, slide);

        for (int i = 0; i < slides.size(); i++)
        {
          slide = slides.get(i);
          slide.setDisplayOrder(i);
        }

        insight.saveSlides(slides);

        theResponse.setMessage("");
        theResponse.setStatus(ActionResponse.Status.SUCCESS);
      }
    }

    mv.addObject("object", theResponse);

    return mv;
  }
  
  /**
   * Process a request to get media info.
   */
  public ModelAndView handleMediaPlayer(HttpServletRequest request, 
      HttpServletResponse response) throws Exception
  {
    // Returns one media item to the media player view, whose name is fixed rather than
    // configurable. An empty or missing lunaMediaId leaves the model's media null.
    ModelAndView mv = new ModelAndView("mediaPlayerView");
    String lunaMediaId = request.getParameter("lunaMediaId");
    Media media = null;
    
    if (StringUtils.isNotEmpty(lunaMediaId))
    {
      if ("DEFAULT~0~0".equals(
          InsightCoreUtils.getCollectionIdFromLunaMediaId(lunaMediaId)))
      {
        if (lunaLibraryUrl == null)
        {
          lunaLibraryUrl = 
              InsightWebUtils.constructLibraryUrl(request);
        }
        // External ids are looked up with the session user's id, or 0 when no user is logged in.
        media = insight.getExternalMediaDetails(String.valueOf(
            InsightCoreUtils.getMediaIdFromLunaMediaId(lunaMediaId)),
                SessionManager.getUser(request) != null
                    ? SessionManager.getUser(request).getId() : 0, 
                lunaLibraryUrl, true);
      }
      else
      {
        // Other ids go through the regular lookup, which calls getCredentials directly on the
        // session's authenticated entity, so this branch expects one to be present.
        media = insight.getMedia(
            SessionManager.getAuthenticatedEntity(request).getCredentials(),
            lunaMediaId, true);
      }
    }

    mv.addObject("media", media);
    return mv;
  }

}
