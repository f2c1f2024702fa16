/*
 * Serves the web pages for listing, creating, cloning, editing, deleting, exporting and searching
 * presentations, and for entering a presentation password. Each handler reads request parameters
 * through ParameterManager and session state (user, stored presentation passwords, workspace
 * presentation) through SessionManager, loads or saves through the InsightFacade, and returns a
 * ModelAndView. Form handlers pass a target object to the inherited handleSubmit and decide
 * whether to persist by checking getValidationErrors on the returned model. The password handler
 * stores a password in the session, and the later view, clone and export lookups read it back by
 * presentation id.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Apart from the logger, all instance state is configuration set through setters (view names,
 * facade, sample size, aspect ratios); handlers keep per-request data in locals.
 */
public class PresentationController extends BaseController {
  protected final Log logger = LogFactory.getLog(getClass());
  /**
   * These constants also seed the matching configurable fields below; the search handlers and
   * create-failure path use the constants directly, so setters do not change them there.
   */
  private static final String PRESENTATION_VIEW = "presentationView";
  private static final String CREATE_PRESENTATION_VIEW = "createPresentationView";
  private static final String EDIT_PRESENTATION_VIEW = "editPresentationView";
  /**
   * The export view names have no setters and keep these defaults.
   */
  private String powerpointPresentationExportView = "powerpointPresentationExportView";
  private String keynotePresentationExportView = "keynotePresentationExportView";
  private String presentationPasswordRequiredView = "presentationPasswordRequiredView";
  private String actionTakeView = "actionTakeView";

  /**
   * Facade through which every presentation, slide, user and count is loaded or saved.
   */
  private InsightFacade insight;
  /**
   * Maximum number of public presentations requested for the listing and default search pages.
   */
  private int presentationSampleSize;
  private String presentationView = PRESENTATION_VIEW;
  private String createPresentationView = CREATE_PRESENTATION_VIEW;
  private String editPresentationView = EDIT_PRESENTATION_VIEW;
  private String clonePresentationView = "clonePresentationView";
  private String openPresentationView = "openPresentationView";
  private String editPresentationSuccessView = "editPresentationSuccessView";
  private String submitCreatePresentationSuccess = "submitCreatePresentationSuccess";
  private String clonePresentationSuccessView = "clonePresentationSuccessView";
  private String totalPresentationView = "totalPresentationView";
  /**
   * Aspect-ratio choices handed to the create form, both when it is first shown and when a create
   * submit fails validation.
   */
  private Map mapPresentationAspectRatios;
  /**
   * Fallback ratio used when the request carries none; handleSubmit parses it as "width:height",
   * so "16:9" gives width 16 and height 9.
   */
  private String defaultPresentationAspectRatio;
  /**
   * Spring's view-name prefix that turns a returned name or URL into a redirect.
   */
  private String REDIRECT = "redirect:";

  public void setEditPresentationSuccessView(String editPresentationSuccessView) {
    this.editPresentationSuccessView = editPresentationSuccessView;
  }

  public void setEditPresentationView(String editPresentationView) {
    this.editPresentationView = editPresentationView;
  }

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setPresentationsView(String view) {
    this.presentationView = view;
  }

  public void setCreatePresentationView(String createPresentationView) {
    this.createPresentationView = createPresentationView;
  }

  public void setPresentationSampleSize(int presentationSampleSize) {
    this.presentationSampleSize = presentationSampleSize;
  }

  public void setTotalPresentationView(String totalPresentationView) {
    this.totalPresentationView = totalPresentationView;
  }

  public void setMapPresentationAspectRatios(Map mapPresentationAspectRatios) {
    this.mapPresentationAspectRatios = mapPresentationAspectRatios;
  }

  public void setDefaultPresentationAspectRatio(String defaultPresentationAspectRatio) {
    this.defaultPresentationAspectRatio = defaultPresentationAspectRatio;
  }

  /**
   * Main listing page; delegates to constructPresentations with the configurable listing view.
   */
  public ModelAndView handlePresentations(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, DataAccessException, SQLException {
    return constructPresentations(request, response, presentationView);
  }

  /**
   * Builds the listing model: all users, a public sample of up to presentationSampleSize sorted by
   * display name, the site-wide total, and for a logged-in user their own presentations and
   * folders.
   */
  private ModelAndView constructPresentations(HttpServletRequest request, HttpServletResponse response, String view)
      throws ServletException, DataAccessException, SQLException {
    Map<Integer, String> users = insight.getAllUsers();
    List<Presentation> publicPresentations = insight.getPublicPresentations(presentationSampleSize);
    // Sorted in place after loading, so the order shown is by the value of getDisplayName and not
    // the facade's order.
    Collections.sort(publicPresentations, new ReflectiveComparator("getDisplayName", 2));
    Collection<Presentation> userPresentations = null;
    List<Folder> myFolders = null;

    int totalSize = insight.getTotalPresentation();

    // For anonymous visitors the user entries stay null, and the model still carries the keys with
    // null values.
    User user = SessionManager.getUser(request);
    if (user != null) {
      userPresentations = insight.getPresentations(user);
      myFolders = user.getFolders();
    }

    ModelAndView mv = new ModelAndView(view);
    mv.addObject("usersList", users);

    mv.addObject("publicPresentations", publicPresentations);
    mv.addObject("publicPresentationsCount", publicPresentations.size());
    mv.addObject("totalPresentationCount", totalSize);

    mv.addObject("userPresentations", userPresentations);
    mv.addObject("myFolders", myFolders);

    return mv;
  }

  /**
   * Shows the empty create form; expects a logged-in session user, since folders are read from it
   * without a null check.
   */
  public ModelAndView handleCreatePresentation(HttpServletRequest request, HttpServletResponse response)
      throws SQLException {
    Collection<Folder> folders = SessionManager.getUser(request).getFolders();
    ModelAndView mv = new ModelAndView(createPresentationView);
    mv.addObject("myFolders", folders);
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    mv.addObject("aspectRatios", mapPresentationAspectRatios);
    mv.addObject("defaultAspectRatio", defaultPresentationAspectRatio);
    return mv;
  }

  /**
   * Shows the clone form prefilled with the source presentation, loaded with the session-stored
   * password so protected presentations need a prior password entry.
   */
  public ModelAndView handleClonePresentation(HttpServletRequest request, HttpServletResponse response) {
    Presentation pres = getPresentationForViewing(request);
    Collection<Folder> folders = SessionManager.getUser(request).getFolders();
    ModelAndView mv = new ModelAndView(clonePresentationView);
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    mv.addObject("formBackingObject", pres);
    mv.addObject("myFolders", folders);
    mv.addObject("clonePresentation", true);
    return mv;
  }

  /**
   * Handles a clone request.
   */
  public ModelAndView handleClonePresentationSubmit(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Success redirects to the configured clone success view; failure redisplays the clone form.
    String submitClonePresentationSuccessView = REDIRECT + clonePresentationSuccessView;
    String submitClonePresentationFailureView = clonePresentationView;
    User user = SessionManager.getUser(request);
    Presentation sourcePresentation = new Presentation();
    // sourcePresentation starts empty and is given to the base-class handleSubmit; its name,
    // description, folder, password and visibility are read afterwards and override the copied
    // values on the clone.
    ModelAndView mv = handleSubmit(sourcePresentation, request, submitClonePresentationSuccessView,
        submitClonePresentationFailureView);

    mv.addObject("myFolders", user.getFolders());

    // On validation errors nothing is saved and the clone form is rebuilt, with the clone flag set
    // so the view still renders in clone mode.
    if (CollectionUtils.isNotEmpty(getValidationErrors(mv))) {
      mv.addObject("clonePresentation", true);
      log.info("clone of presentation " + sourcePresentation.getId() + " failed.");
      mv.addObject("formBackingObject", getPresentationForViewing(request, sourcePresentation.getId()));
      return mv;
    }

    // The source is reloaded by the request's presentation id (default -1) and the session-stored
    // password, separately from the form object.
    int sourcePresenationId = ParameterManager.getPresentationId(request, -1);
    Presentation p = insight.getPresentation(user, sourcePresenationId,
        SessionManager.getStoredPresentationPassword(request, sourcePresenationId));

    // Clone presentation
    Presentation presentationClone = (Presentation) BeanUtils.cloneBean(p);
    // Resetting the id to -1 before saving makes the copy a separate record; the slides below are
    // linked to whatever id the save leaves on presentationClone.
    presentationClone.setId(-1);
    presentationClone.setUserId(user.getId());
    presentationClone.setDisplayName(sourcePresentation.getDisplayName());
    presentationClone.setDescription(sourcePresentation.getDescription());
    presentationClone.setFolderId(sourcePresentation.getFolderId());
    presentationClone.setPassword(sourcePresentation.getPassword());
    presentationClone.setPubliclyViewable(sourcePresentation.isPubliclyViewable());
    insight.savePresentation(presentationClone);

    // get slides and any associated images for the source presenation.
    List<Slide> sourceSlides = insight.getSlides(user, p, false);
    Slide slideClone = null;
    SlideImage imageClone = null;

    // clone the source presentation slides
    for (Slide slide : sourceSlides) {
      // Each slide is copied property by property with BeanUtils, given id -1 and pointed at the
      // new presentation, then saved before its images so slideClone.getId() is available to them.
      slideClone = (Slide) BeanUtils.cloneBean(slide);
      slideClone.setId(-1);
      slideClone.setPresentationId(presentationClone.getId());
      insight.saveSlide(slideClone);

      // Clone images
      List<SlideMedia> sourceImages = slide.getSlideImages();
      for (SlideMedia image : sourceImages) {
        // Image copies get the new slide's id and id -1 and are attached to slideClone; they are
        // persisted together by the saveSlideImages call after the loop.
        imageClone = (SlideImage) BeanUtils.cloneBean(image);
        imageClone.setSlideId(slideClone.getId());
        imageClone.setId(-1);
        slideClone.add(imageClone);
      }

      insight.saveSlideImages(slideClone);
    }

    return mv;
  }

  /**
   * A single entry point for both steps: a form submit goes to handleEditPresentationSubmit,
   * otherwise the edit form is shown.
   */
  public ModelAndView handleEditPresentation(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    if (ParameterManager.isFormSubmit(request)) {
      return handleEditPresentationSubmit(request, response);
    }

    // getPresentationForEditing throws AuthenticationFailureException unless the session user owns
    // the presentation, so non-owners never reach the form.
    ModelAndView mv = new ModelAndView(editPresentationView);
    Presentation pres = getPresentationForEditing(request);

    mv.addObject("formBackingObject", pres);
    mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    return mv;
  }

  public ModelAndView handleEditPresentationSubmit(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Success redirects to the configured edit success view; failure redisplays the edit form.
    String submitEditPresentationSuccessView = REDIRECT + editPresentationSuccessView;
    String submitEditPresentationFailureView = editPresentationView;
    ModelAndView mv = null;
    Presentation pres = getPresentationForEditing(request);

    // handleSubmit receives both the owned presentation and a property copy of it taken before the
    // submit is processed.
    mv = handleSubmit(pres, BeanUtils.cloneBean(pres), request, submitEditPresentationSuccessView,
        submitEditPresentationFailureView);

    // The presentation is saved only when there are no validation errors; otherwise folders are
    // added back so the form can redraw its folder choice.
    if (CollectionUtils.isEmpty(getValidationErrors(mv))) {
      insight.savePresentation(pres);
      mv.addObject("formBackingObject", pres);
    }
    else {
      mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
    }

    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
    return mv;
  }

  /**
   * Deletes after the same owner check as editing, then redirects to the fixed presentations
   * listing path.
   */
  public ModelAndView handleDeletePresentationSubmit(HttpServletRequest request, HttpServletResponse response)
      throws DataAccessException, ServletException, SQLException {
    Presentation pres = getPresentationForEditing(request);
    insight.deletePresentation(pres);
    log.info(" deleted group ");
    RedirectView rv = new NewRedirectView("/luna/servlet/presentations");
    return new ModelAndView(rv);
  }

  /**
   * The password comes from the request parameter, not the session store used for viewing.
   * Ownership is a plain id comparison: a session user with id 7 asking for a presentation whose
   * userId is 9 gets an exception, as do anonymous users and unknown ids.
   */
  private Presentation getPresentationForEditing(HttpServletRequest request) throws AuthenticationFailureException {
    User user = SessionManager.getUser(request);
    Presentation pres = insight.getPresentation(user, ParameterManager.getPresentationId(request, -1),
        ParameterManager.getPresentationPassword(request));

    if (user == null || pres == null || pres.getUserId() != user.getId()) {
      throw new AuthenticationFailureException("Error: access is denied to edit this presentation.");
    }

    return pres;
  }

  /**
   * Shorthand that takes the presentation id from the request, defaulting to -1.
   */
  private Presentation getPresentationForViewing(HttpServletRequest request) throws AuthenticationFailureException {
    return getPresentationForViewing(request, ParameterManager.getPresentationId(request, -1));
  }

  /**
   * Unlike the editing check this needs no ownership, only that the facade returns a presentation
   * for this user, id and password; a null result becomes an AuthenticationFailureException.
   */
  private Presentation getPresentationForViewing(HttpServletRequest request, int pid) throws AuthenticationFailureException {
    User user = SessionManager.getUser(request);
    // The password is the one stored in the session under this id by
    // handlePresentationPasswordRequest.
    String password = SessionManager.getStoredPresentationPassword(request, pid);
    Presentation pres = insight.getPresentation(user, pid, password);

    if (pres == null) {
      throw new AuthenticationFailureException("Error: access is denied to view this presentation.");
    }

    return pres;
  }

  /**
   * Shows the open-presentation page; the presentations listing URL is built first so the page
   * always has a return target when the request gives none.
   */
  public ModelAndView handleOpenPresentation(HttpServletRequest request, HttpServletResponse response) {
    ModelAndView mv = new ModelAndView(openPresentationView);

    // calculate a default return url in the event no return Url is provided.
    String defaultUrl = InsightWebUtils.constructPresentationsUrl(SessionManager.getDomain(request),
        SessionManager.getApplicationContext(request), WebMessageManager.getXmlWebApplicationContext(request));

    // put the returnUrl into the model.
    mv.addObject("returnUrl", ParameterManager.getReturnUrl(request, defaultUrl));

    return mv;
  }

  /**
   * Create-form submit. A request carrying any clonePresentation parameter, even an empty one, is
   * routed to the clone handler instead.
   */
  public ModelAndView handleSubmit(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    if (request.getParameter("clonePresentation") != null) {
      return handleClonePresentationSubmit(request, response);
    }

    Presentation p = new Presentation();
    String successUrl = InsightWebUtils.constrcutOpenPresentationUrl(SessionManager.getDomain(request),
        SessionManager.getApplicationContext(request), WebMessageManager.getXmlWebApplicationContext(request));

    // append a returnUrl to be passed to the open presentation page (so we can come back where we
    // left off)
    successUrl = UrlUtils.appendParameter(successUrl, "returnUrl", ParameterManager.getReturnUrl(request));
    // The success target is the open-presentation URL with the caller's returnUrl appended, forced
    // to http, then prefixed with the redirect marker.
    successUrl = UrlUtils.forceHttp(successUrl);
    String submitCreatePresentationSuccessView = REDIRECT + successUrl;
    String submitCreatePresentationFailureView = CREATE_PRESENTATION_VIEW;
    ModelAndView mv = null;
    String aspectRatio = ParameterManager.getAspectRatio(request);
    if (StringUtils.isEmpty(aspectRatio)) {
      aspectRatio = defaultPresentationAspectRatio;
    }
    // Width and height are set only when the ratio has at least two parts; "4" alone leaves them
    // unset, and a non-numeric part such as "a:3" gives width 0 via NumberUtils.toInt.
    String[] split = aspectRatio.split(":");
    if (split.length > 1) {
      p.setWidth(NumberUtils.toInt(split[0]));
      p.setHeight(NumberUtils.toInt(split[1]));
    }

    // Base-class handleSubmit processes the new presentation against the success redirect and the
    // create form view.
    mv = handleSubmit(p, request, submitCreatePresentationSuccessView, submitCreatePresentationFailureView);
    if (CollectionUtils.isEmpty(getValidationErrors(mv))) {
      // Ownership goes to the authenticated entity's id, set after validation so the form cannot
      // supply it.
      p.setUserId(SessionManager.getAuthenticatedEntity(request).getId());
      insight.savePresentation(p);

      // create a first empty slide for the new presentation.
      Slide newEmptySlide = new Slide();
      newEmptySlide.setPresentationId(p.getId());
      newEmptySlide.setDescription(
          WebMessageManager.getMessage(MessageManager.MessageKeys.PRESENTATION_FIRST_SLIDE_DISPLAY_NAME, request));
      insight.saveSlide(newEmptySlide);

      // The new presentation is put in the session so a later page can add it to the user's
      // workspace.
      SessionManager.setPresentationToAddToWorkspace(request, p);
    }
    else {
      // Failure path: the create form needs its ratio choices again when redisplayed.
      mv.addObject("aspectRatios", mapPresentationAspectRatios);
      mv.addObject("defaultAspectRatio", defaultPresentationAspectRatio);
    }

    return mv;
  }

  /**
   * Export presentation to chosen format.
   */
  public ModelAndView handleExportPresentation(HttpServletRequest request, HttpServletResponse response) {
    // Only the exact value "keynote" selects the Keynote view; null or any other value falls back
    // to the PowerPoint view.
    String exportFormat = ParameterManager.getFormat(request);
    ModelAndView mv;
    if (exportFormat != null && exportFormat.equals("keynote")) {
      mv = new ModelAndView(keynotePresentationExportView);
    }
    else {
      mv = new ModelAndView(powerpointPresentationExportView);
    }

    // If the credentials disallow export, the export view is returned with no presentation or
    // slides in the model.
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    if (!authenticable.getCredentials().isExportAllowed()) {
      return mv;
    }

    int presId = ParameterManager.getPresentationId(request, -1);
    String password = SessionManager.getStoredPresentationPassword(request, presId);

    // Lookup uses the session-stored password; a presentation that cannot be loaded also yields
    // the empty export view.
    Presentation p = insight.getPresentation(authenticable, presId, password);
    if (p == null) {
      return mv;
    }

    mv.addObject("presentation", p);
    mv.addObject("displayName", p.getDisplayName());

    // The library URL built from the request is passed to the slide lookup along with the true
    // flag used only here.
    String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);

    mv.addObject("slideList", insight.getSlides(authenticable, p, true, lunaLibraryUrl));

    return mv;
  }

  /**
   * Search page for both the user's own presentations (the my-prefixed parameters) and public
   * ones, rendered on the shared listing view.
   */
  public ModelAndView handleSearchPresentations(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // The search string for my Presentations
    String mySearchText = request.getParameter("mySearchText");
    String myIncludeLocked = request.getParameter("myIncludeLocked");

    // The search string for public presentation.
    String searchText = request.getParameter("searchText");
    String userSearchText = request.getParameter("userSearchText");
    String includeLocked = request.getParameter("includeLocked");
    SearchCriteria presSearchCriteria = new SearchCriteria();
    SearchCriteria myPresSearchCriteria = new SearchCriteria();

    presSearchCriteria.setSearchText(searchText);
    presSearchCriteria.setUserSearchText(userSearchText);
    // The include-locked flags depend only on whether the parameter is present; any value, even an
    // empty one, counts as true.
    boolean presentationIncludeLocked = includeLocked != null ? true : false;
    presSearchCriteria.setIncludeLocked(presentationIncludeLocked);

    // publicSearch is true when either public search field contains non-whitespace text.
    boolean pubSearch = (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText)) ? true : false;

    // validate passed search fields..
    ModelAndView mv = handleSubmit(presSearchCriteria, myPresSearchCriteria, request, PRESENTATION_VIEW,
        PRESENTATION_VIEW);

    // no validation on the my[Field] values.
    boolean myPresentationIncludeLocked = myIncludeLocked != null ? true : false;
    myPresSearchCriteria.setIncludeLocked(myPresentationIncludeLocked);
    myPresSearchCriteria.setSearchText(mySearchText);

    mv.addObject("publicSearch", pubSearch);

    List<Presentation> publicPresentations = null;
    List<Presentation> myPresentations = null;
    List<Folder> myFolders = null;

    // A personal search runs only for a logged-in user with non-blank mySearchText, and is
    // restricted to that user by setting their username as the user search text; otherwise a
    // logged-in user gets all their presentations.
    if (!StringUtils.isBlank(mySearchText) && SessionManager.getUser(request) != null) {
      // We will search for presentations belonging to the user
      // and have the desired text.
      User user = SessionManager.getUser(request);
      myPresSearchCriteria.setUserSearchText(user.getUsername());
      myPresentations = insight.getPresentations(myPresSearchCriteria, user);
      mv.addObject("mySearch", true);

      if (user != null) {
        myFolders = user.getFolders();
      }
    }
    else {
      // Get all the "my presentations" for a logged user.
      User user = SessionManager.getUser(request);

      if (user != null) {
        myPresentations = insight.getPresentations(user);
        myFolders = user.getFolders();
      }
    }

    // Search all public presentations
    if (StringUtils.isBlank(searchText) && StringUtils.isBlank(userSearchText)) {
      // With no public search text, the sample is filtered to publicly viewable entries and capped
      // at presentationSampleSize.
      List<Presentation> allPresentations = insight.getPublicPresentations(presentationSampleSize);
      // keep only the publicly viewable ones, up to the sample size
      publicPresentations = new ArrayList<Presentation>();
      for (Presentation presentation : allPresentations) {
        if (presentation.isPubliclyViewable()) {
          publicPresentations.add(presentation);
        }
        // The cap is checked after each entry: with a size of 3 and entries public, private,
        // public, public, public, the first, third and fourth are kept and the loop stops.
        if (publicPresentations.size() == presentationSampleSize) {
          break;
        }
      }
      Collections.sort(publicPresentations, new ReflectiveComparator("getDisplayName", 2));
    }
    else {
      // A null user makes this a search across all users' presentations.
      publicPresentations = insight.getPresentations(presSearchCriteria, null);
    }

    int totalPresCount = insight.getTotalPresentation();

    // Input search values into model.
    mv.addObject("formBackingObject", presSearchCriteria);
    mv.addObject("myFormBackingObject", myPresSearchCriteria);

    // public presentations
    mv.addObject("publicPresentationsCount", publicPresentations.size());
    mv.addObject("publicPresentations", publicPresentations);

    // my presentations
    mv.addObject("userPresentations", myPresentations);
    mv.addObject("myFolders", myFolders);

    // total presentations.
    mv.addObject("totalPresentationCount", totalPresCount);

    return mv;
  }

  /**
   * Page listing all public presentations, optionally narrowed by a search.
   */
  public ModelAndView handleTotalPresentations(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    String searchText = request.getParameter("searchText");
    String userSearchText = request.getParameter("userSearchText");
    String includeLocked = request.getParameter("includeLocked");
    String search = request.getParameter("search");
    String reset = request.getParameter("reset");

    boolean pubSearch = false;

    SearchCriteria searchCriteria = new SearchCriteria();
    List<Presentation> allPresentations = new ArrayList<Presentation>();
    ArrayList<Presentation> presentations = new ArrayList<Presentation>();

    searchCriteria.setSearchText(searchText);
    searchCriteria.setUserSearchText(userSearchText);
    boolean presentationIncludeLocked = includeLocked != null ? true : false;
    searchCriteria.setIncludeLocked(presentationIncludeLocked);

    // By Java precedence this is true when searchText is non-blank, or when userSearchText is
    // non-blank and no reset parameter was sent.
    pubSearch = !StringUtils.isBlank(searchText)
        || !StringUtils.isBlank(userSearchText) && StringUtils.isBlank(reset);

    // The model returned by handleSubmit is discarded; the page model is built below.
    handleSubmit(searchCriteria, request, PRESENTATION_VIEW, PRESENTATION_VIEW);

    // A search runs only when the search parameter is set and some search text was given;
    // otherwise every presentation is loaded.
    if (StringUtils.isNotBlank(search) && (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText))) {
      allPresentations = insight.getPresentations(searchCriteria, null);
    }
    else {
      allPresentations = insight.getAllPresentations();
      // Nulling the criteria makes the view receive a null form object, so the search fields show
      // empty.
      searchCriteria = null;
    }

    // Either source is filtered to publicly viewable presentations and then sorted by display
    // name.
    for (Presentation presentation : allPresentations) {
      if (presentation.isPubliclyViewable()) {
        presentations.add(presentation);
      }
    }

    Collections.sort(presentations, new ReflectiveComparator("getDisplayName", 2));

    // pass the results to the view engine.
    ModelAndView mv = new ModelAndView(totalPresentationView);
    mv.addObject("presentations", presentations);
    mv.addObject("publicSearch", pubSearch);
    mv.addObject("formBackingObject", searchCriteria);

    return mv;
  }

  /**
   * Without a password parameter the prompt view is shown.
   */
  public ModelAndView handlePresentationPasswordRequest(HttpServletRequest request, HttpServletResponse response) {
    if (ParameterManager.getPresentationPassword(request) != null) { // the prompt's answer, where the viewers read it
      int pid = ParameterManager.getPresentationId(request, -1);
      // The password is stored in the session under the presentation id, which is where
      // getPresentationForViewing and the export handler read it back.
      SessionManager.storePresentationPassword(request, pid, ParameterManager.getPresentationPassword(request));
      // After storing, the browser is sent to the slideshow path for the same id, which then loads
      // with the stored password.
      return new ModelAndView(new NewRedirectView("/luna/servlet/slideShow/presentation/" + pid));
    }
    return new ModelAndView(presentationPasswordRequiredView);
  }

  public void setActionTakeView(String actionTakeView) {
    this.actionTakeView = actionTakeView;
  }

  public void setClonePresentationView(String clonePresentationView) {
    this.clonePresentationView = clonePresentationView;
  }

  public void setClonePresentationSuccessView(String clonePresentationSuccessView) {
    this.clonePresentationSuccessView = clonePresentationSuccessView;
  }

  public void setPresentationPasswordRequiredView(String presentationPasswordRequiredView) {
    this.presentationPasswordRequiredView = presentationPasswordRequiredView;
  }
}
