/*
 * Keeps per-user web state in the HTTP session, using the names of the SessionAttributeNames
 * constants as keys, through static get/set pairs that each take the current request. Most getters
 * cast the stored object back to its type and return null when nothing is stored. A few getters
 * supply a fallback instead: -1 for the tracked group and the download time, the app config's
 * thumbnail display, or the entity's own collections. Some values depend on each other: the
 * working presentation is visible only to the user who owns it, and the working slides only while
 * they belong to that presentation. postLogin seeds page size, resolution, the authenticated user
 * and the collection context in one step after sign-in.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.CollectionUtils;

/**
 * 
 * Web class for easily accessing Luna values from the session.
 * 
 *
 */
public class SessionManager {

	/**
	 * Each constant's toString() is its name, and that name is the exact session attribute key, so
	 * renaming a constant changes the key and values stored under the old name are no longer
	 * found.
	 */
	public static enum SessionAttributeNames {
		AUTHENTICATED_ENTITY,
		WORKING_MEDIA_COLLECTIONS, 
		WORKSPACE_IMAGES_TO_ADD, 
		WORKSPACE_IMAGES_SRC_GROUP_ID,
		WORKSPACE_PRESENTATION_TO_ADD,
		WORKING_PRESENTATION,
		WORKING_SLIDES,
		
		EXTENDED_COLLECTION_PROPERTIES, 
		LUNA_COLLECTIONS_IN_CONTEXT,
		DEFAULT_COLLECTION_SORT_FIELDS,
		DEFAULT_COLLECTION_SORT_FIELD_LIST,
		appUrlContext,
		appConfig,
		pgs,
		res,
		groupId,
		presentationId,
		mediaGroupPasswords,
		defaultMediaGroupName,
		presentationPasswords,
		TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION,
		TARGET_MEDIA_GROUP_CHANGED,
		COLLAPSE_STATE_FOR_TWO_STATE,
		COLLAPSE_STATE_FOR_THREE_STATE,
		displayHelpfulTips,
		mediaGroups,
		returnUrl,
		LAST_HIGH_RES_DOWNLOAD_TIME,
		ENCODED_REQUEST_URI,
		THUMBNAIL_DISPLAY,
		HAS_DATE_FIELDS,
		theme
	};
	
	/**
	 * Returns the session entity only when it is a User; any other Authenticable kind, or no
	 * entity at all, gives null.
	 */
	public static User getUser(HttpServletRequest request) {
		Authenticable entity = getAuthenticatedEntity(request);
		
		if (entity instanceof User) {
			return (User)entity;
		} 
		
		return null;
	}
	
	/**
	 * @return the users merged credentials or the default credentials in some cases 
	 */
	public static Credentials getCredentials(HttpServletRequest request) {
		Credentials credentials;
		
		Authenticable entity = getAuthenticatedEntity(request);
		
		if (entity == null) {
			return null;
		}
		
		// A User's merged credentials take precedence; any other entity, or a User without merged
		// credentials, falls back to getCredentials().
		if (entity instanceof User && ((User)entity).getMergedCredentials() != null) {
			credentials =  ((User)entity).getMergedCredentials();
		} else {
			credentials = entity.getCredentials();
		}
		
		return credentials;
	}
	
	public static Authenticable getAuthenticatedEntity(HttpServletRequest request) {
		Authenticable au = null;
		Object obj = null;
		
		// request.getSession() creates a session if none exists; any exception here, such as a
		// stored object that is not Authenticable or an invalidated session, is printed and null
		// is returned.
		try {
			obj = request.getSession().getAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
			
			au = obj != null ? (Authenticable)obj : null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return au;
	}
	
	public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity) {
		request.getSession().setAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString(), entity);
	}
	
	public static ApplicationConfiguration getAppConfig(HttpServletRequest request) {
		ApplicationConfiguration ac = null;
		Object obj = null;

		// Follows the same pattern as getAuthenticatedEntity: any failure is printed and the
		// result is null.
		try {
			obj = request.getSession().getAttribute(SessionAttributeNames.appConfig.toString());
			ac = obj != null ? (ApplicationConfiguration) obj : null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ac;
	}
	
	public static void setAppConfig(HttpServletRequest request, ApplicationConfiguration appConfig) {
		request.getSession().setAttribute(SessionAttributeNames.appConfig.toString(), appConfig);
	}
	
	public static String getReturnUrl(HttpServletRequest request) {
		Object obj = request.getSession().getAttribute(SessionAttributeNames.returnUrl.toString());
		return obj != null ? (String)obj : null;
	}
	
	public static void setReturnUrl(HttpServletRequest request, String url) {
		request.getSession().setAttribute(SessionAttributeNames.returnUrl.toString(), url);
	}
	
	public static void setPageSize(HttpServletRequest request, Integer pageSize) {
		request.getSession().setAttribute(SessionAttributeNames.pgs.toString(), pageSize);
	}
	
	public static void setMediaGroups(HttpServletRequest request, List groups) {
		request.getSession().setAttribute(SessionAttributeNames.mediaGroups.toString(), groups);
	}
	
	public static Integer getPageSize(HttpServletRequest request) {
		// Returns null when nothing was stored under the pgs key, so callers that unbox the result
		// must check for null first.
		return (Integer) request.getSession().getAttribute(SessionAttributeNames.pgs.toString());
	}
	
	public static void setResolutionSize(HttpServletRequest request, Integer resolutionSize) {
		request.getSession().setAttribute(SessionAttributeNames.res.toString(), resolutionSize);
	}
	
	public static Integer getResolutionSize(HttpServletRequest request) {
		return (Integer) request.getSession().getAttribute(SessionAttributeNames.res.toString());
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getImagesToAddToWorkpsace(HttpServletRequest request) {
		return (List<String>)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_IMAGES_TO_ADD.toString());
	}
	
	public static int getWorkspaceImagesSrcGroupId(HttpServletRequest request) {
		// The stored Integer is unboxed to int, so setWorkspaceImagesSrcGroupId must already have
		// run in this session; unboxing a missing value throws NullPointerException.
		return (Integer)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_IMAGES_SRC_GROUP_ID.toString());
	}
	
	public static void setImagesToAddToWorkpsace(HttpServletRequest request, List<String> imagesToAdd) {
		request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_IMAGES_TO_ADD.toString(), imagesToAdd);
	}
	
	public static void setWorkspaceImagesSrcGroupId(HttpServletRequest request, int mgid) {
		request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_IMAGES_SRC_GROUP_ID.toString(), mgid);
	}
	
	public static void setPresentationToAddToWorkspace(HttpServletRequest request, Presentation p) {
		request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_PRESENTATION_TO_ADD.toString(), p);
	}
	
	public static Presentation getPresentationToAddToWorkspace(HttpServletRequest request) {
		return (Presentation)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_PRESENTATION_TO_ADD.toString());
	}
	
	/**
	 * 
	 * Loads the working presentation into the session. 
	 * 
	 */
	public static void setWorkingPresentation(HttpServletRequest request, Presentation p) {
		User user = getUser(request);
		
		// A missing user, a missing presentation, or a presentation owned by another user id
		// leaves the session unchanged, so any earlier working presentation stays stored.
		if (user == null || p == null || p.getUserId() != user.getId()) {
			//we don't have anything
			return;
		}
		
		request.getSession().setAttribute(SessionAttributeNames.WORKING_PRESENTATION.toString(), p);
	}
	
	public static Presentation getWorkingPresentation(HttpServletRequest request) {
		User user = getUser(request);
		
		Presentation p = (Presentation)request.getSession().getAttribute(SessionAttributeNames.WORKING_PRESENTATION.toString());
		
		// Ownership is checked again on read, so if a different user becomes the authenticated
		// entity, the presentation left in the session is hidden from them.
		if (user == null || p == null || p.getUserId() != user.getId()) {
			//we don't have anything
			return null;
		} else {
			return p;
		}
	}
	
	/**
	 * 
	 * Returns the in progress slides set from the session, if it belongs to the working presentation.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static List<Slide> getWorkingSlides(HttpServletRequest request) {
		List<Slide> slides = (List<Slide>)request.getSession().getAttribute(SessionAttributeNames.WORKING_SLIDES.toString());
		
		Presentation p = getWorkingPresentation(request);
		
		//check that we have slides for the in-progress presentation
		if (p == null || CollectionUtils.isEmpty(slides) || slides.get(0).getPresentationId() != p.getId()) {
			return null;
		} else {
			return slides;
		}
	}
	
	/**
	 * 
	 * Convenience method for grabbing a specific working slide
	 * 
	 * @return the specify slide or null if it can't be found
	 */
	public static Slide getWorkingSlide(HttpServletRequest request, int slideId) {
		Slide toReturn = null;
		
		List<Slide> slides = getWorkingSlides(request);
		
		if (slides != null) {
			// Linear scan that returns the first non-null slide with a matching id; null entries
			// are skipped.
			for (Slide s : slides) {
				if (s != null && s.getId() == slideId) {
					toReturn = s;
					break;
				}
			}
		}
		
		return toReturn;
	}
	
	
	/**
	 * 
	 * Loads the in progress slides set into the session. When making any changes to slides,
	 * we should first load the slides set here. 
	 * 
	 */
	public static void setWorkingSlides(HttpServletRequest request, List<Slide> slides) {
		// The list is stored without any checks; getWorkingSlides later drops it if it does not
		// match the working presentation.
		request.getSession().setAttribute(SessionAttributeNames.WORKING_SLIDES.toString(), slides);
	}
	
	@SuppressWarnings("unchecked")
	public static void storeMediaGroupPassword(HttpServletRequest request, int groupId, String password) {
		// One map per session holds one password per group id; a second call for the same id
		// replaces the earlier password.
		HashMap<Integer, String> hashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.mediaGroupPasswords.toString());
		
		if (hashMap == null) {
			hashMap = new HashMap<Integer, String>();
		}
		
		hashMap.put(groupId, password);
		
		// Writing the map back is what stores it when it was just created above.
		request.getSession().setAttribute(SessionAttributeNames.mediaGroupPasswords.toString(), hashMap);
	}
	
	@SuppressWarnings("unchecked")
	public static String getStoredMediaGroupPassword(HttpServletRequest request, int groupId) {
		HashMap<Integer, String> groupHashMap;
		String password = null;
		
		groupHashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.mediaGroupPasswords.toString());
		
		if (groupHashMap != null) {
			// Null when no map exists yet or when no password was stored for this id.
			password = groupHashMap.get(groupId);
		}
		
		return password;
	}
	
	@SuppressWarnings("unchecked")
	public static void storePresentationPassword(HttpServletRequest request, int presentationId, String password) {
		// Uses the same per-id map scheme as storeMediaGroupPassword, but under a separate key, so
		// a group id and a presentation id with the same number do not overwrite each other.
		HashMap<Integer, String> presentationHashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.presentationPasswords.toString());
		
		if (presentationHashMap == null) {
			presentationHashMap = new HashMap<Integer, String>();
		}
		
		presentationHashMap.put(presentationId, password);
		
		request.getSession().setAttribute(SessionAttributeNames.presentationPasswords.toString(), presentationHashMap);
	}
	
	@SuppressWarnings("unchecked")
	public static String getStoredPresentationPassword(HttpServletRequest request, int presentationId) {
		HashMap<Integer, String> hashMap;
		String password = null;
		
		hashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.presentationPasswords.toString());
		
		if (hashMap != null) {
			password = hashMap.get(presentationId);
		}
		
		return password;
	}
	
	public static Object getMediaGroupId(HttpServletRequest request) {
		// Returned as a plain Object: setMediaGroupId stores a boxed Integer, and null means the
		// id was never set.
		return request.getSession().getAttribute(SessionAttributeNames.groupId.toString());
	}
	
	public static Object getPresentationId(HttpServletRequest request) {
		return request.getSession().getAttribute(SessionAttributeNames.presentationId.toString());
	}
	
	public static void setMediaGroupId(HttpServletRequest request, int id) {
		request.getSession().setAttribute(SessionAttributeNames.groupId.toString(), id);
	}
	
	public static void setPresentationId(HttpServletRequest request, int id) {
		request.getSession().setAttribute(SessionAttributeNames.presentationId.toString(), id);
	}
	
	public static void setApplicationContext(HttpServletRequest request) {
		// Stores the value in the servlet context rather than the session, so it is shared by
		// every session of the application.
		request.getSession().getServletContext().setAttribute(SessionAttributeNames.appUrlContext.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request));
	}
	
	public static String getApplicationContext(HttpServletRequest request) {
		// Looks the message up again on each call instead of reading the attribute stored by
		// setApplicationContext.
		return WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request);
	}
	
	public static String getDomain(HttpServletRequest request) {
		String domain = "";
		// Cuts the request URL at the last occurrence of the request URI, leaving scheme, host and
		// port; for a URL ending in /app/view whose URI is /app/view, the result is the text
		// before /app/view.
		domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
		return domain;
	}
	
	public static List<MediaCollection> getCollectionsInContext(HttpServletRequest request) {
		Object collectionsInContextObj = request.getSession().getAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString());
		List<MediaCollection> mediaCollections = null;
		
		// An attribute that is not a List is ignored, the same as a missing one.
		if (collectionsInContextObj instanceof List) {
			mediaCollections = (List<MediaCollection>)request.getSession().getAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString());
		}
		
		// When nothing usable is stored, the authenticated entity's collections are used and
		// stored for later calls; setCollectionsInContext ignores an empty list, so nothing is
		// stored in that case, and with no entity the result stays null.
		if (CollectionUtils.isEmpty(mediaCollections)) {
			Authenticable authenticable = getAuthenticatedEntity(request);
			if (authenticable != null) {
				mediaCollections = authenticable.getMediaCollections();
				setCollectionsInContext(request, mediaCollections);
			}
		} else {
			// A stored list is deduplicated through a HashSet, which relies on MediaCollection
			// equality and does not keep the original order; the copy is returned and the session
			// list is left as it is.
			mediaCollections = new ArrayList<MediaCollection>(new HashSet<MediaCollection>(mediaCollections));
		}
		
		return mediaCollections;
	}
	
	public static void setCollectionsInContext(HttpServletRequest request, List<MediaCollection> mediaCollections) {
		// A null or empty list is ignored, which leaves the previous context and its derived sort
		// and date attributes in place.
		if (!CollectionUtils.isEmpty(mediaCollections)) {
			request.getSession().setAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString(), mediaCollections);
			//we have to have a single media collection to set these values
			if (mediaCollections.size() == 1) {
				MediaCollection c = mediaCollections.get(0);
				//set attributes to determine the sorting fields
				List<MediaField> sortFields = c.getDefaultCollectionSortFields(4);
				List<MediaField> dateFields = c.getDateFields();
				// When sortFields is null, the earlier sort attributes are kept, because they are
				// neither replaced nor removed here.
				if (sortFields != null) {
					String sortFieldListValue = null;
					String sortFieldsValue = null;
					
					//set the session attribute to be used for sorting
					for (MediaField f : sortFields) {
						
						// Joins the field names with commas, so fields a, b and c give "a,b,c".
						if (sortFieldListValue == null) {
							sortFieldListValue = f.getFieldName();
						} else {
							sortFieldListValue += "," + f.getFieldName();
						}
					}
					
					// An empty sort list leaves sortFieldListValue null, so the earlier sort
					// attributes also stay as they were.
					if (sortFieldListValue != null) {
						try {
							// Encoding turns each comma into %2C, so "a,b" becomes "a%2Cb"; if
							// encoding throws, null is stored, which the Servlet API treats as
							// removing the attribute.
							sortFieldsValue = URLEncoder.encode(sortFieldListValue, "UTF-8");
						} catch (Exception e) {}
						
						request.getSession().setAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELDS.toString(), sortFieldsValue);
						request.getSession().setAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELD_LIST.toString(), sortFieldListValue);
					}
				}
				// HAS_DATE_FIELDS is only ever present with the value true; its absence means
				// there are no date fields.
				if (dateFields != null && dateFields.size() > 0) {
					request.getSession().setAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString(), true);
				} else {
					request.getSession().removeAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString());
				}
			} else {
				// With several collections there is no single default sort or date setting, so all
				// three derived attributes are dropped.
				request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELDS.toString());
				request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELD_LIST.toString());
				request.getSession().removeAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString());
			}
		}
	}
	
	/**
	 * Wraps one collection in a list so that it takes the single-collection path, which sets the
	 * sort and date attributes; a null collection is ignored.
	 */
	public static void setCollectionsInContext(HttpServletRequest request, MediaCollection mc) {
		if (mc != null) {
			List<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();
			mediaCollections.add(mc);
			setCollectionsInContext(request, mediaCollections);
		}
	}
	
	public static void setExtendedCollectionProperties(HttpServletRequest request, ExtendedCollectionProperties ecp) {
		request.getSession().setAttribute(SessionAttributeNames.EXTENDED_COLLECTION_PROPERTIES.toString(), ecp);
	}
	
	public static ExtendedCollectionProperties getExtendedCollectionProperties(HttpServletRequest request) {
		return (ExtendedCollectionProperties) request.getSession().getAttribute(SessionAttributeNames.EXTENDED_COLLECTION_PROPERTIES.toString());
	}
	
	/**
	 * 0 means closed 1 means opened
	 * @param request
	 */
	public static void setCollapseStateForTwoState(HttpServletRequest request, int state) {
		// The stored value is the opposite of the argument: 0 stores "1", 1 stores "0", and any
		// other number stores "1"; it is kept as a String.
		switch (state) {
		case 0:	
			state = 1;
			break;
		case 1:
			state = 0;
			break;
		default:
			state = 1;
		}
		request.getSession().setAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_TWO_STATE.toString(), String.valueOf(state));
	}
	
	
	public static Object getCollapseStateForTwoState(HttpServletRequest request) {
		return request.getSession().getAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_TWO_STATE.toString());
	}
	
	/**
	 * 
	 * @param request
	 * @param state
	 * 	0 means fully expanded
	 *  1 means partial
	 *  2 means collapsed
	 */
	public static void setCollapseStateForThreeState(HttpServletRequest request, int state) {
		// Stored as a String without any range check, so any int is kept exactly as given.
		request.getSession().setAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_THREE_STATE.toString(), String.valueOf(state));
	}
	
	public static Object getCollapseStateForThreeState(HttpServletRequest request) {
		return request.getSession().getAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_THREE_STATE.toString());
	}
	
	public static Object getDefaultMediaGroupName(HttpServletRequest request) {
		return request.getSession().getAttribute(SessionAttributeNames.defaultMediaGroupName.toString());
	}
	
	public static void setDefaultMediaGroupName(HttpServletRequest request, String name) {
		request.getSession().setAttribute(SessionAttributeNames.defaultMediaGroupName.toString(), name);
	}
	
	/**
	 * The changed flag is one session value rather than one per group, so it is cleared before a
	 * new target is tracked; otherwise a change to the previous target would carry over. An id of
	 * 0 or less stops tracking.
	 */
	public static void setTrackMediaGroupForModification(HttpServletRequest request, int mediaGroupId) {
		//clear if it has been updated
		SessionManager.clearMediaGroupModifed(request);
		if (mediaGroupId > 0) {
			request.getSession().setAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString(), mediaGroupId);
		} else {
			request.getSession().removeAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString());
		}
	}
	
	public static int getTrackedMediaGroupForModification(HttpServletRequest request) {
		// -1 stands for no tracked group and cannot match any positive tracked id.
		int toReturn = -1;
		
		if (request.getSession().getAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString()) != null) {
			toReturn = (Integer)request.getSession().getAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString());			
		}
		
		return toReturn;
	}
	
	public static void setMediaGroupModifed(HttpServletRequest request, int mediaGroupId) {
		// A change to any group other than the tracked one is ignored.
		if (SessionManager.getTrackedMediaGroupForModification(request) == mediaGroupId) {
			request.getSession().setAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString(), true);
		}
	}
	
	public static void clearMediaGroupModifed(HttpServletRequest request) {
		request.getSession().removeAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString());
	}
	
	public static boolean hasMediaGroupChanged(HttpServletRequest request, int mediaGroupId) {
		boolean toReturn = false; 
		
		// Both conditions must hold: the id must be the tracked one and the flag must be true. For
		// example, after tracking 7 and calling setMediaGroupModifed(7), hasMediaGroupChanged(7)
		// is true and hasMediaGroupChanged(8) is false.
		if (SessionManager.getTrackedMediaGroupForModification(request) == mediaGroupId) {
			Boolean modified = (Boolean)request.getSession().getAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString());
			
			//if it matches our target and it has changed
			if (modified != null && modified) {
				toReturn = true;
			}
		}
		
		return toReturn;
	}

	
	public static String getDisplayHelpfulTips(HttpServletRequest request) {
		return (String) request.getSession().getAttribute(SessionAttributeNames.displayHelpfulTips.toString());
	}

	public static void setDisplayHelpfulTips(HttpServletRequest request, String displayHelpfulTips) {
		request.getSession().setAttribute(SessionAttributeNames.displayHelpfulTips.toString(), displayHelpfulTips);
	}

	public static void setDisplayHelpfulTip(HttpServletRequest request, boolean value, int index) {
		// Rewrites the whole tip string through ParsingUtils.setStringIndex and stores the result,
		// so the flags for all indexes live in one session value.
		String newHelpfulTips = ParsingUtils.setStringIndex(SessionManager.getDisplayHelpfulTips(request), value, index);
		
		SessionManager.setDisplayHelpfulTips(request, newHelpfulTips);
	}
	
	public static boolean getDisplayHelpfulTip(HttpServletRequest request, int index) {
		// Returns false when no tip string is stored, without calling ParsingUtils.
		return (SessionManager.getDisplayHelpfulTips(request) != null && ParsingUtils.isStringIndex(SessionManager.getDisplayHelpfulTips(request), index));	
	}
	
	public static long getLastHighResDownloadTime(HttpServletRequest request) {
		// setLastHighResDownloadTime stores the time as a String, which is parsed back to a long
		// here; -1 means no time has been stored.
		long toReturn = -1;
		
		if (request.getSession().getAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString()) != null) {
			toReturn = Long.parseLong((String)request.getSession().getAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString()));
		}
		
		return toReturn;
	}
	
	public static void setLastHighResDownloadTime(HttpServletRequest request, long lastTime) {
		request.getSession().setAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString(), String.valueOf(lastTime));
	}
	
	public static String getThumbnailDisplay(HttpServletRequest request) {
		Object display = request.getSession().getAttribute(SessionAttributeNames.THUMBNAIL_DISPLAY.toString());
		// A choice made for this session overrides the application-wide default taken from the app
		// config.
		if(display == null) {
			display = getAppConfig(request).getThumbnailDisplay();
		}

		return (String)display;
	}
	
	public static void setThumbnailDisplay(HttpServletRequest request, String displayType) {
		request.getSession().setAttribute(SessionAttributeNames.THUMBNAIL_DISPLAY.toString(), displayType);
	}
	
	public static void postLogin(HttpServletRequest request, User user, MediaGroup mg, List<MediaGroup> mgs) {
		// A null user leaves the session untouched.
		if (user != null) {
			// set page size & resolution size
			setPageSize(request, user.getDefaultPageSize());
			// The user becomes the authenticated entity before the collections are set, so later
			// lookups such as getCollectionsInContext see this user.
			setResolutionSize(request, user.getDefaultThumbnailSize());
			
			// put the user into the session
			setAuthenticatedEntity(request, user);
			
			// Set the collections into the session
			if(!CollectionUtils.isEmpty(user.getDefaultMediaCollections())) {
				// The user's default collections are preferred; the full list is used only when
				// there are no defaults, and it is ignored too if it is empty.
				setCollectionsInContext(request, user.getDefaultMediaCollections());
			} else {
				setCollectionsInContext(request, user.getMediaCollections());
			}
			
			// Without a default group, neither its name nor the group list is stored.
			if(mg != null){
				setDefaultMediaGroupName(request, mg.getDisplayName());
				setMediaGroups(request, mgs);
				setDefaultMediaGroupName(request, mg.getDisplayName());
			}
				
		}
	}
	
	public static String getEncodedRequestUri(HttpServletRequest request) {
		return (String) request.getSession().getAttribute(SessionAttributeNames.ENCODED_REQUEST_URI.toString());
	}
	
	public static void setEncodedRequestUri(HttpServletRequest request) {
		
		try {
			String url = request.getRequestURI();
			// The whole URI is URL-encoded, slashes included, so /app/view becomes %2Fapp%2Fview;
			// Java always supports UTF-8, so the empty catch does not run in practice.
			url = URLEncoder.encode(request.getRequestURI(), "UTF-8");
			request.getSession().setAttribute(SessionAttributeNames.ENCODED_REQUEST_URI.toString(), url);
		} catch (UnsupportedEncodingException uee) {}
	}

	public static String getTheme(HttpServletRequest request) {
		Object obj = request.getSession().getAttribute(SessionAttributeNames.theme.toString());
		return obj != null ? (String)obj : null;
	}

	public static void setTheme(HttpServletRequest request, String theme) {
		request.getSession().setAttribute(SessionAttributeNames.theme.toString(), theme);
	}
	
}
