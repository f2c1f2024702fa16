/*
 * Spring MVC handler methods that list, count, read, create, edit and delete annotations on media,
 * each putting its result under the model key "object" for the fetchedContentView view. Each
 * public handler reads request parameters through ParameterManager and the session user through
 * SessionManager, then delegates to a private helper that calls the InsightFacade injected by
 * setInsight, which must be set before any handler runs. Every write passes through
 * validateAnnotationForEditing, which throws AuthenticationFailureException on an ownership or
 * collection-rights failure. Creates and edits may first add the media to the requested media
 * group, but only when the user owns that group.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

public class AnnotationsController extends BaseController {
	protected final Log logger = LogFactory.getLog(getClass());
	private static final String ANNOTATION_VIEW = "annotationView";
	private static final String CREATE_ANNOTATION_VIEW = "createAnnotationView";
	private static final String EDIT_ANNOTATION_VIEW = "editAnnotationView";

	private String powerpointAnnotationExportView = "powerpointAnnotationExportView";
	private String keynoteAnnotationExportView = "keynoteAnnotationExportView";
	private String annotationPasswordRequiredView = "annotationPasswordRequiredView";
	private String actionTakeView = "actionTakeView";

	private InsightFacade insight;
	private int annotationSampleSize;

	private String annotationView = ANNOTATION_VIEW;
	private String createAnnotationView = CREATE_ANNOTATION_VIEW;
	private String editAnnotationView = EDIT_ANNOTATION_VIEW;
	private String cloneAnnotationView = "cloneAnnotationView";
	private String openAnnotationView = "openAnnotationView";
	protected String fetchedContentView = "fetchedContentView";
	private String editAnnotationSuccessView = "editAnnotationSuccessView";
	private String submitCreateAnnotationSuccess = "submitCreateAnnotationSuccess";;
	private String cloneAnnotationSuccessView = "cloneAnnotationSuccessView";
	private String totalAnnotationView = "totalAnnotationView";
	
	private Map mapAnnotationAspectRatios;
	private String defaultAnnotationAspectRatio;

	private String REDIRECT = "redirect:";

	public AnnotationsController() {
	}

	public void setEditAnnotationSuccessView(String editAnnotationSuccessView) {
		this.editAnnotationSuccessView = editAnnotationSuccessView;
	}

	public void setEditAnnotationView(String editAnnotationView) {
		this.editAnnotationView = editAnnotationView;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setAnnotationsView(String view) {
		this.annotationView = view;
	}

	public void setCreateAnnotationView(String createAnnotationView) {
		this.createAnnotationView = createAnnotationView;
	}

	public void setAnnotationSampleSize(int annotationSampleSize) {
		this.annotationSampleSize = annotationSampleSize;
	}
	public void setTotalAnnotationView(String totalAnnotationView) {
		this.totalAnnotationView = totalAnnotationView;
	}
	
	public void setMapAnnotationAspectRatios(Map mapAnnotationAspectRatios) {
		this.mapAnnotationAspectRatios = mapAnnotationAspectRatios;
	}

	public void setDefaultAnnotationAspectRatio(String defaultAnnotationAspectRatio) {
		this.defaultAnnotationAspectRatio = defaultAnnotationAspectRatio;
	}

	public ModelAndView handleAnnotations(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
		ModelAndView mv = new ModelAndView("fetchedContentView");
		logger.debug("handleAnnotations(..)");
		List<Annotation> annotations = getAnnotations(request);
		logger.debug("handleAnnotations(..) annotation size: "+annotations.size());
		mv.addObject("object", annotations);
		return mv;
	}
	
	/**
	 * Wraps the count as a decimal string in a SUCCESS response, so 12 annotations gives a
	 * response whose message is "12".
	 */
	public ModelAndView handleAnnotationCount(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
		ModelAndView mv = new ModelAndView("fetchedContentView");
		int lunaCount = getAnnotationCount(request);
		SimpleActionResponse theResponse = new SimpleActionResponse(Integer.toString(lunaCount),ActionResponse.Status.SUCCESS);
		mv.addObject("object",theResponse);
		return mv;
	}
	
	/**
	 * The legacy lookup uses only the media id; no session user is passed to the facade.
	 */
	public ModelAndView handleLegacyAnnotations(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		User user = null;
		ModelAndView mv = new ModelAndView("fetchedContentView");
		List<Annotation> annotations = getLegacyAnnotations(request);
		mv.addObject("object", annotations);
		return mv;
	}
	
	public ModelAndView handleAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
		ModelAndView mv = new ModelAndView("fetchedContentView");
		Annotation annotation = getAnnotation(request);
		mv.addObject("object", annotation);
		return mv;
		
	}

	/**
	 * Chooses the path by the sign of the annotation id: -1 creates a new annotation, while 0 or
	 * 42 takes the edit path, which must find an existing annotation the user may edit.
	 */
	public ModelAndView handleEditAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView("fetchedContentView");
		int anttid = ParameterManager.getAnnotationId(request);
		Annotation newAnnot = null;
		if (anttid < 0) {
			newAnnot = addAnnotation(request);
			if (newAnnot != null) {
				mv.addObject("object", newAnnot);
			}
		} else {
			saveAnnotation(request);
			// Re-reads after saving so the model holds the stored annotation rather than the
			// request values.
			Annotation editedAnnot = getAnnotation(request); 
			mv.addObject("object", editedAnnot);
		}

		return mv;
	}
	
	/**
	 * Creates the annotation but puts nothing in the model, unlike the create path of
	 * handleEditAnnotation.
	 */
	public ModelAndView handleAddAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView("fetchedContentView");
		addAnnotation(request);
		return mv;
	}
	
	/**
	 * The model stays empty whether or not an annotation was removed.
	 */
	public ModelAndView handleRemoveAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView("fetchedContentView");
		removeAnnotation(request);
		return mv;
	}

	public void setActionTakeView(String actionTakeView) {
		this.actionTakeView = actionTakeView;
	}

	/**
	 * Reads the group id with -1 as the second argument, whereas the write paths pass 0.
	 */
	private List<Annotation> getAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
		String mid = ParameterManager.getMediaId(request);
		int mgid = ParameterManager.getMediaGroupId(request,-1);
		User user = SessionManager.getUser(request);
		log.debug("getAnnotations(..): mid = "+mid+", mgid = "+mgid);
		return insight.getAnnotations(mid, mgid, user);
	}
	
	private int getAnnotationCount(HttpServletRequest request) {
		String mid = ParameterManager.getMediaId(request);
		int mgid = ParameterManager.getMediaGroupId(request,-1);
		User user = SessionManager.getUser(request);
		return insight.getAnnotationCount(mid, mgid, user);
	}	
	
	private List<Annotation> getLegacyAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
		String mid = ParameterManager.getMediaId(request);
		return insight.getLegacyAnnotations(mid);
	}
	
	/**
	 * Counts by loading the whole legacy list and taking its size; there is no separate count
	 * query.
	 */
	private int getLegacyAnnotationCount(HttpServletRequest request) throws AuthenticationFailureException {
		String mid = ParameterManager.getMediaId(request);
		List<Annotation> annotations = insight.getLegacyAnnotations(mid);
		return annotations.size();
	}

	private Annotation getAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		int anttid = ParameterManager.getAnnotationId(request);
		User user = SessionManager.getUser(request);
		return insight.getAnnotation(anttid, user);
	}

	/**
	 * Loads the stored annotation, overwrites its position, size, text, colour, group and media
	 * fields from the request, then saves it. A failed check throws before the facade save.
	 */
	private void saveAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		String mid = ParameterManager.getMediaId(request);
		int anttid = ParameterManager.getAnnotationId(request);
		int xpos = ParameterManager.getXPos(request);
		int ypos = ParameterManager.getYPos(request);
		int imgWidth = ParameterManager.getImgWidth(request);
		int imgHeight = ParameterManager.getImgHeight(request);
		String annotation = ParameterManager.getAnnotation(request);
		String color = ParameterManager.getColor(request);
		int mgid = ParameterManager.getMediaGroupId(request, 0);
		User user = SessionManager.getUser(request);

		// edit an existing annotation
		Annotation annot = validateAnnotationForEditing(user, insight.getAnnotation(anttid, user));
		if(mid!=null) annot.setMediaId(mid);
		// Ownership passes to the editing user, so an annotation stored with a non-positive user
		// id becomes owned by whoever edits it.
		if(user!=null) annot.setUserId(user.getId()); 
		annot.setImgHeight(imgHeight);
		annot.setImgWidth(imgWidth);
		annot.setXPos(xpos);
		annot.setYPos(ypos);
		annot.setAnnotation(annotation);
		annot.setMgid(mgid);
		annot.setColor(color);

		// Re-validates with the new group id and media id, so the collection rules apply to where
		// the annotation is moving, not only where it was.
		annot = validateAnnotationForEditing(user, annot);
		
		// media is only added to the group if the user owns the media group
		if (mgid > 0 ) {
			// Group ownership is checked only when the media is not yet in the group; if it
			// already is, nothing is added and no group check is made.
			if (!isMediaInGroup(request)) {
				MediaGroup group = insight.getMediaGroup(mgid, user);
				group = validateUserGroupForEditing(user,group);
				insight.addMediaToGroup(group.getId(),mid,user);
			}
		}
		// Runs only after every check and any group update have succeeded. A group that has
		// already been updated stays updated if the save itself fails.
		insight.saveAnnotation(annot, user);	
	}
	
	/**
	 * Builds a new annotation owned by the session user, so the ownership test always passes for a
	 * logged-in user. A null user makes validation throw, and with group id 0 the collection rules
	 * still apply.
	 */
	private Annotation addAnnotation(HttpServletRequest request)  throws AuthenticationFailureException {
		String mid = ParameterManager.getMediaId(request);
		int xpos = ParameterManager.getXPos(request);
		int ypos = ParameterManager.getYPos(request);
		int imgWidth = ParameterManager.getImgWidth(request);
		int imgHeight = ParameterManager.getImgHeight(request);
		String annotation = ParameterManager.getAnnotation(request);
		String color = ParameterManager.getColor(request);
		int mgid = ParameterManager.getMediaGroupId(request, 0);
		User user = SessionManager.getUser(request);

		// new annotation
		Annotation annot = new Annotation();

		if(mid!=null) annot.setMediaId(mid);
		if(user!=null) annot.setUserId(user.getId()); 
		
		annot.setImgHeight(imgHeight);
		annot.setImgWidth(imgWidth);
		annot.setXPos(xpos);
		annot.setYPos(ypos);
		annot.setAnnotation(annotation);
		annot.setMgid(mgid);
		annot.setColor(color);
		// Validation returns the same instance it was given, so the value returned below is the
		// annotation that was saved.
		annot = validateAnnotationForEditing(user, annot); 
		if (mgid > 0 ) {
			if (!isMediaInGroup(request)) {
				MediaGroup group = insight.getMediaGroup(mgid, user);
				group = validateUserGroupForEditing(user,group);
				insight.addMediaToGroup(group.getId(),mid,user);
			}
		}
		
		insight.saveAnnotation(annot, user);
		return annot;
	}
	
	/**
	 * An id that matches no annotation is ignored silently; a found one is deleted only if the
	 * user may edit it.
	 */
	private void removeAnnotation(HttpServletRequest request) throws AuthenticationFailureException  {
		User user = SessionManager.getUser(request);
		Annotation toRemove = getAnnotation(request);
		if (toRemove != null) {
			toRemove = validateAnnotationForEditing(user, toRemove);
			insight.deleteAnnotation(toRemove);
		}
	}

	/**
	 * Reads the group id from the request again, with -1 as the second argument. Returns false
	 * when no group is found or its media id list is null or empty, so the callers then try to add
	 * the media.
	 */
	private boolean isMediaInGroup(HttpServletRequest request) throws AuthenticationFailureException {
		User user = SessionManager.getUser(request);
		MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request,-1),user);
		if (group == null) {
			return false;
		}
		String mid = ParameterManager.getMediaId(request);
		List mediaIds = group.getMediaIds();
		if ( mediaIds != null && mediaIds.size() > 0 && mediaIds.contains(mid) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passes only when both arguments are non-null and the group's user id equals the user's id,
	 * so callers always receive a non-null group owned by that user.
	 */
	private MediaGroup validateUserGroupForEditing(User user,MediaGroup group) throws AuthenticationFailureException {
		if (user != null && group != null && group.getUserId()==user.getId()) {
			return group;
		} else {
			throw new AuthenticationFailureException("Error: access is denied to edit this group.");
		}
	}

	private Annotation validateAnnotationForEditing(User user,Annotation annot) throws AuthenticationFailureException {
		// Throws for a null user or null annotation, and for an annotation whose stored owner id
		// is positive and differs from the user's id. For example, user 7 may edit annotations
		// owned by 7, 0 or -1, but not one owned by 9.
		if (user == null || annot == null || !(user == null || annot == null || annot.getUserId() <= 0 || annot.getUserId() == user.getId())) {
			throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
		} else {
			// Checks on collection annotation
			if (annot != null && annot.getMgid() == 0) {
				ArrayList<Boolean> annotationEnabled = user.getCredentials().getAnnotationEnabled();
				ArrayList<String> authorizedCollectionIds = user.getCredentials().getAuthorizedCollectionIds();
				String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
				// The two credential lists are read as parallel by index. With ids ["A","B"] and
				// flags [true,false], collection "B" is found at index 1, its flag is false, and
				// the edit is refused; a collection missing from the ids is refused too. If either
				// list or the collection id is null, the check is skipped.
				if (annotationEnabled != null && authorizedCollectionIds != null && collectionId != null && (authorizedCollectionIds.indexOf(collectionId) < 0 || !annotationEnabled.get(authorizedCollectionIds.indexOf(collectionId)))) {
					throw new AuthenticationFailureException("Error: access is denied to edit this collection annotation.");
				}
			}
			return annot;
		}
	}
}
