/*
 * Keeps per-user web state in the HTTP session under fixed keys: who is signed in, paging and
 * resolution choices, per-collection sort, thumbnail and authority field choices, navigation
 * selections and OAuth data. Each static method calls request.getSession(), which creates a
 * session if none exists, and then reads or writes one attribute. The attribute name is the
 * toString() of a SessionAttributeNames constant. Some keys hold maps keyed by collection id
 * string, and some also by authority name. getCollectionIdsInContext builds the list of
 * collections the current subject may see from the signed-in entity and Shiro permissions, then
 * caches it. The other collection getters build on that list.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthAccessor;

import org.apache.shiro.SecurityUtils;
import org.springframework.util.CollectionUtils;

/**
 * Has no instance state. Everything lives in the servlet session, so two requests in the same
 * session see each other's writes.
 */
public class SessionManager {
	/**
	 * The toString() of each constant is the session attribute key. Renaming a constant changes
	 * its key, so data stored under the old name is no longer found in a live session.
	 */
	public static enum SessionAttributeNames {
		LIBRARY_AUTHENTICATED_ENTITY, LIBRARY_COLLECTIONS_IN_CONTEXT, LIBRARY_COLLECTION_SORT_FIELDS, LIBRARY_COLLECTION_SORT_FIELD_LIST, USER_COLLECTION_SORT_FIELD_LIST, USER_COLLECTION_THUMBNAIL_FIELD_LIST, LIBRARY_appUrlContext, LIBRARY_appConfig, LIBRARY_pgs, LIBRARY_res, LIBRARY_MEDIAIDS_TO_EDIT,
		LIBRARY_FILTER_ID, LIBRARY_FILTER_NAME, LIBRARY_LABEL_ID, LIBRARY_LABEL_NAME, LIBRARY_BATCH_ID, LIBRARY_BATCH_NAME, CURRENT_COLLECTION, LIBRARY_BROWSER_COMPATIBILITY_WARNED,
		AUTHENTICATED_ENTITY, OAUTH_ACCESSOR, OAUTH_ERROR, LIBRARY_AUTHORITY_DISPLAY_FIELDS, LIBRARY_AUTHORITY_SORT_FIELDS
	}

	/**
	 * Returns null when nobody is stored or the stored entity is another Authenticable type,
	 * because instanceof is false for null.
	 */
	public static User getUser(HttpServletRequest request) {
		Authenticable entity = getAuthenticatedEntity(request);
		if (entity instanceof User) {
			return (User) entity;
		}

		return null;
	}

	/**
	 * A User yields its merged credentials, while any other Authenticable yields its own
	 * getCredentials().
	 */
	public static Credentials getCredentials(HttpServletRequest request) {
		Authenticable entity = getAuthenticatedEntity(request);
		if (entity instanceof User) {
			return ((User) entity).getMergedCredentials();
		}
		return entity.getCredentials();
	}

	/**
	 * Returns null when the attribute is unset. The cast throws ClassCastException if something
	 * that is not an Authenticable was stored under this key.
	 */
	public static Authenticable getAuthenticatedEntity(HttpServletRequest request) {
		return (Authenticable) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString());
	}

	public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity) {
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString(), entity);
	}

	/**
	 * Uses the separate AUTHENTICATED_ENTITY key, so it is independent of
	 * LIBRARY_AUTHENTICATED_ENTITY. getUser and getCredentials never see what is stored here.
	 */
	public static Authenticable getLunaViewerAuthenticatedEntity(HttpServletRequest request) {
		return (Authenticable) request.getSession().getAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
	}

	public static void setLunaViewerAuthenticatedEntity(HttpServletRequest request, Authenticable entity) {
		request.getSession().setAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString(), entity);
	}

	public static ApplicationConfiguration getAppConfig(HttpServletRequest request) {
		return (ApplicationConfiguration) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_appConfig.toString());
	}

	public static void setAppConfig(HttpServletRequest request, ApplicationConfiguration appConfig) {
	}

	public static void setPageSize(HttpServletRequest request, Integer pageSize) {
		// Under the servlet API, storing null removes the attribute, so getPageSize then falls
		// back to its default.
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_pgs.toString(), pageSize);
	}

	public static int getPageSize(HttpServletRequest request) {
		Object pageSize = request.getSession().getAttribute(SessionAttributeNames.LIBRARY_pgs.toString());
		if (pageSize == null) {
			// Default used when no page size has been stored in this session.
			return 50;
		} else {
			return (Integer) pageSize;
		}
	}

	public static void setResolutionSize(HttpServletRequest request, Integer resolutionSize) {
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_res.toString(), resolutionSize);
	}

	public static Integer getResolutionSize(HttpServletRequest request) {
		// Has no default, unlike getPageSize, so callers get null until setResolutionSize stores a
		// value.
		return (Integer) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_res.toString());
	}

	@SuppressWarnings("unchecked")
	public static void setUserSortFields(HttpServletRequest request, LunaCollectionId collId, List<String> sortFields) {
		// The map from collection id string to sort fields is created on first use. For example,
		// setting collection A to [title] and then B to [date] keeps both entries, and setting A
		// again replaces only A's list.
		Object sessionSortObj = request.getSession().getAttribute(SessionAttributeNames.USER_COLLECTION_SORT_FIELD_LIST.toString());
		Map<String, List<String>> userSortFields = null;

		if (sessionSortObj == null) {
			userSortFields = new HashMap<String, List<String>>();
		} else {
			userSortFields = (Map<String, List<String>>) sessionSortObj;
		}

		userSortFields.put(collId.toString(), sortFields);
		// The map is stored back even when it was already in the session, so every change goes
		// through setAttribute.
		request.getSession().setAttribute(SessionAttributeNames.USER_COLLECTION_SORT_FIELD_LIST.toString(), userSortFields);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getUserSortFields(HttpServletRequest request, LunaCollectionId collId) {
		// Returns null when collId is null, when no map exists yet, or when the collection has no
		// entry.
		if (collId != null) {
			Object sessionSortObj = request.getSession().getAttribute(SessionAttributeNames.USER_COLLECTION_SORT_FIELD_LIST.toString());
			if (sessionSortObj != null) {
				return ((Map<String, List<String>>) sessionSortObj).get(collId.toString());
			}
		}
		return null;
	}
	
	
	public static void setUserThumbnailFields(HttpServletRequest request, LunaCollectionId collId, List<String> thumbnailFields) {
		// Follows the same create-on-first-use map pattern as setUserSortFields, but under the
		// thumbnail key.
		Object sessionThumbnailObj = request.getSession().getAttribute(SessionAttributeNames.USER_COLLECTION_THUMBNAIL_FIELD_LIST.toString());
		Map<String, List<String>> userThumbnailFields = null;

		if (sessionThumbnailObj == null) {
			userThumbnailFields = new HashMap<String, List<String>>();
		} else {
			userThumbnailFields = (Map<String, List<String>>) sessionThumbnailObj;
		}

		userThumbnailFields.put(collId.toString(), thumbnailFields);
		request.getSession().setAttribute(SessionAttributeNames.USER_COLLECTION_THUMBNAIL_FIELD_LIST.toString(), userThumbnailFields);
	}

	@SuppressWarnings("unchecked")
	public static List<String> getUserThumbnailFields(HttpServletRequest request, LunaCollectionId collId) {
		// Returns null in the same cases as getUserSortFields: null collId, no map yet, or no
		// entry.
		if (collId != null) {
			Object sessionThumbnailObj = request.getSession().getAttribute(SessionAttributeNames.USER_COLLECTION_THUMBNAIL_FIELD_LIST.toString());
			if (sessionThumbnailObj != null) {
				return ((Map<String, List<String>>) sessionThumbnailObj).get(collId.toString());
			}
		}
		return null;
	}

	/**
	 * Does nothing; the application context is read through {@link #getApplicationContext(HttpServletRequest)} from the message resources.
	 * 
	 * @param request
	 *            the servlet request
	 */
	public static void setApplicationContext(HttpServletRequest request) {
	}

	public static String getApplicationContext(HttpServletRequest request) {
		// The value comes from the message resources under APPLICATION_CONTEXT, not from the
		// session.
		return WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request);
	}

	public static String getDomain(HttpServletRequest request) {
		String domain = "";
		// Cuts the request URL at the last occurrence of the request URI, so only the scheme, host
		// and port part is left. For a URL made of that part followed by the URI, the URI is
		// dropped.
		domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
		return domain;
	}

	@SuppressWarnings("unchecked")
	public static void setCollectionIdsInContext(HttpServletRequest request, List<String> collectionIdList) {
		// A null or empty list is ignored and leaves any earlier list in place, so this cannot
		// clear the context.
		if (!CollectionUtils.isEmpty(collectionIdList)) {
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString(), collectionIdList);
		}
	}

	@SuppressWarnings("unchecked")
	public static void setCollectionsInContext(HttpServletRequest request, List<Collection> mediaCollections) {
		// Stores the collections' id strings rather than the Collection objects, and skips null
		// entries. Null or empty input leaves the earlier list untouched.
		if (!CollectionUtils.isEmpty(mediaCollections)) {
			List<String> userCollectionIdList = new ArrayList<String>();
			for (Collection coll : mediaCollections) {
				if (coll != null) {
					userCollectionIdList.add(coll.getCollectionIdString());
				}
			}
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString(), userCollectionIdList);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> getCollectionIdsInContext(HttpServletRequest request) {
		List<String> collectionIds = (List<String>) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString());
		// A cached non-empty list is returned directly. Otherwise the list is rebuilt on every
		// call.
		if (CollectionUtils.isEmpty(collectionIds)) {
			Authenticable authenticable = getAuthenticatedEntity(request);
			if (authenticable != null) {
				// collectionIds stays null when the entity has no media collections. The default
				// entry below then starts a new list.
				List<MediaCollection> lunaMediaCollections = authenticable.getMediaCollections();
				if (!CollectionUtils.isEmpty(lunaMediaCollections)) {
					collectionIds = new ArrayList<String>();
					for (MediaCollection lunaCollection : lunaMediaCollections) {
						// A collection is included when the current Shiro subject has either the
						// read:entity or the view:media permission for its id.
						if (SecurityUtils.getSubject().isPermitted("read:entity:" + lunaCollection.getId()) || SecurityUtils.getSubject().isPermitted("view:media:" + lunaCollection.getId())) {
							collectionIds.add(lunaCollection.getId());
						}
					}
				}
				// The default collection id is appended only when the subject may view its media.
				// Any exception from the permission check is printed and ignored, so the ids
				// gathered so far are still returned.
				try {
					if (SecurityUtils.getSubject().isPermitted("view:media:DEFAULT~0~0")) {
						if (collectionIds == null) {
							collectionIds = new ArrayList<String>();
						}
						collectionIds.add("DEFAULT~0~0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This caches the list only when it is non-empty, because
				// setCollectionIdsInContext ignores empty input. An empty result is therefore
				// recomputed on the next call. When no entity is signed in, the method returns
				// null or an empty list without caching.
				SessionManager.setCollectionIdsInContext(request, collectionIds);
			}
		}
		return collectionIds;
	}

	/**
	 * Retrieves the List of collection ids available to LunaViewer for this session. !! - this only returns LunaCollectionIds.
	 * 
	 * @param request
	 *            : HttpServletRequest
	 * @return a non-null List < LunaCollectionId >, may be empty
	 */
	public static List<LunaCollectionId> getLunaCollectionIdsInContext(HttpServletRequest request) {
		// convert the collection id strings to LunaCollectionIds
		List<String> collectionIdList = getCollectionIdsInContext(request);
		// Each id string is wrapped in a new LunaCollectionId in list order. Null or empty input
		// gives an empty list rather than null.
		List<LunaCollectionId> mediaCollectionIds = new ArrayList<LunaCollectionId>();
		if (!CollectionUtils.isEmpty(collectionIdList)) {
			for (String collIdString : collectionIdList) {
				mediaCollectionIds.add(new LunaCollectionId(collIdString));
			}
		}
		return mediaCollectionIds;
	}

	public static List<Collection> getCollectionsInContext(HttpServletRequest request) {
		List<String> collIdList = getCollectionIdsInContext(request);
		List<Collection> collectionList = null;
		// collectionList stays null when there are no ids in context.
		if ((collIdList != null) && !collIdList.isEmpty()) {
			collectionList = new ArrayList<Collection>();
			for (String collIdString : collIdList) {
				// Each id is looked up through CollectionService in context order, and the list is
				// then reordered by name.
				collectionList.add(CollectionService.getCollectionByLunaCollectionId(collIdString));
			}
		}
		CollectionUtil.sortCollectionByName(collectionList);
		return collectionList;
	}

	@SuppressWarnings("unchecked")
	public static void setMediaIdsToEdit(HttpServletRequest request, List<String> ids) {
		// Null or empty input is ignored, so the previously stored ids remain.
		if ((ids != null) && !ids.isEmpty()) {
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_MEDIAIDS_TO_EDIT.toString(), ids);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> getMediaIdsToEdit(HttpServletRequest request) {
		// Returns null until a non-empty list has been stored.
		return (List<String>) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_MEDIAIDS_TO_EDIT.toString());
	}

	public static void setLabel(HttpServletRequest request, Label label) {
		// Only a non-null label with a positive id is stored; otherwise the earlier label values
		// stay. The id is stored as a String, so id 7 becomes "7".
		if (label != null && (label.getId() > 0)) {
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_LABEL_ID.toString(), String.valueOf(label.getId()));
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_LABEL_NAME.toString(), label.getName());
		}
	}

	public static void setBatch(HttpServletRequest request, MediaBatch batch) {
		// Uses the same rule as setLabel: a batch id of 0 or less leaves the earlier batch values
		// in place.
		if (batch != null && (batch.getBatchId() > 0)) {
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_BATCH_ID.toString(), String.valueOf(batch.getBatchId()));
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_BATCH_NAME.toString(), batch.getBatchName());
		}
	}

	public static void setFilter(HttpServletRequest request, Filter filter) {
		// Uses the same rule as setLabel, keyed by filter id.
		if (filter != null && (filter.getId() > 0)) {
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_FILTER_ID.toString(), String.valueOf(filter.getId()));
			request.getSession().setAttribute(SessionAttributeNames.LIBRARY_FILTER_NAME.toString(), filter.getName());
		}
	}

	/**
	 * Removes all batch, label and filter related data stored in the session.
	 */
	public static void clearUserNavigationParams(HttpServletRequest request) {
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_FILTER_ID.toString());
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_FILTER_NAME.toString());
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_LABEL_ID.toString());
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_LABEL_NAME.toString());
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_BATCH_ID.toString());
		request.getSession().removeAttribute(SessionAttributeNames.LIBRARY_BATCH_NAME.toString());
	}

	// set the current collectionId
	public static void setCurrentCollection(HttpServletRequest request, String lcid) {
		// A null id removes the attribute, so getCurrentCollection then returns null.
		if (lcid != null) {
			request.getSession().setAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString(), lcid);
		} else {
			request.getSession().removeAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString());
		}
	}

	// return the current collectionId or null
	public static String getCurrentCollection(HttpServletRequest request) {
		return (String) request.getSession().getAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString());
	}

	public static boolean getIsBrowserCompatibilityWarned(HttpServletRequest request) {
		Boolean browserCompatibilityWarned = (Boolean) request.getSession().getAttribute(SessionAttributeNames.LIBRARY_BROWSER_COMPATIBILITY_WARNED.toString());
		// An unset flag counts as not yet warned.
		return browserCompatibilityWarned == null ? false : browserCompatibilityWarned.booleanValue();
	}

	public static void setIsBrowserCompatibilityWarned(HttpServletRequest request, boolean isWarned) {
		// The primitive is autoboxed to a Boolean, which is the type the getter casts back to.
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_BROWSER_COMPATIBILITY_WARNED.toString(), isWarned);
	}

	public static void setOAuthAccessor(HttpServletRequest request, OAuthAccessor accessor) {
		// The accessor is stored as given. Passing null removes it under the servlet API.
		request.getSession().setAttribute(SessionAttributeNames.OAUTH_ACCESSOR.toString(), accessor);
	}

	public static OAuthAccessor getOAuthAccessor(HttpServletRequest request) {
		// Returns null when no accessor has been stored.
		return (OAuthAccessor) request.getSession().getAttribute(SessionAttributeNames.OAUTH_ACCESSOR.toString());
	}

	public static void setOAuthError(HttpServletRequest request, String message) {
		// Stored as given. getOAuthError returns null when nothing has been stored or after null
		// was stored.
		request.getSession().setAttribute(SessionAttributeNames.OAUTH_ERROR.toString(), message);
	}

	public static String getOAuthError(HttpServletRequest request) {
		return (String) request.getSession().getAttribute(SessionAttributeNames.OAUTH_ERROR.toString());
	}

	/**
	 * Returns session stored fields used to display authority values for the specified collection and authority type.
	 * 
	 * @param request
	 *            : HttpServletRequest
	 * @param collId
	 *            : LunaCollectionId
	 * @param authorityName
	 *            : String
	 * @return List<String>
	 */
	public static List<String> getAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId collId, String authorityName) {
		// The outer map is keyed by collection id string and each inner map by authority name.
		@SuppressWarnings("unchecked")
		Map<String, Map<String, List<String>>> authorityDisplayFields = (Map<String, Map<String, List<String>>>) request.getSession().getAttribute(
				SessionAttributeNames.LIBRARY_AUTHORITY_DISPLAY_FIELDS.toString());

		// Returns null when collId or authorityName is null, when no map exists, or when the
		// collection has no inner map.
		if (collId != null && authorityName != null && authorityDisplayFields != null && authorityDisplayFields.get(collId.toString()) != null) {
			return authorityDisplayFields.get(collId.toString()).get(authorityName);
		} else {
			return null;
		}

	}

	/**
	 * Sets a user session variable used to persist the display fields that should be used when displaying authority values for the collection and field specified for authority values.
	 * 
	 * @param request
	 *            : HttpServletRequest
	 * @param collId
	 *            : LunaCollectionId
	 * @param authorityName
	 *            : String
	 * @param displayFields
	 *            : List<String>
	 */
	// Persists the user selection of display fields as a session var
	public static void setAuthorityDisplayFields(HttpServletRequest request, LunaCollectionId collId, String authorityName, List<String> displayFields) {
		if (collId == null) {
			// do not attempt to set display fields for null collection ID
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Map<String, List<String>>> authorityDisplayFields = (Map<String, Map<String, List<String>>>) request.getSession().getAttribute(
				SessionAttributeNames.LIBRARY_AUTHORITY_DISPLAY_FIELDS.toString());

		// if first time, instantiate the map
		if (authorityDisplayFields == null) {
			authorityDisplayFields = new HashMap<String, Map<String, List<String>>>();
		}

		// Each collection's inner map is created on first use. For example, setting (C1, Person,
		// [a, b]) and then (C1, Place, [c]) gives C1 mapped to {Person: [a, b], Place: [c]}.
		if (!authorityDisplayFields.containsKey(collId.toString())) {
			authorityDisplayFields.put(collId.toString(), new HashMap<String, List<String>>());
		}

		// A later call with the same collection and authority name replaces the earlier list.
		authorityDisplayFields.get(collId.toString()).put(authorityName, displayFields);
		// The outer map is stored back so the change goes through setAttribute, as in the other
		// setters.
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_AUTHORITY_DISPLAY_FIELDS.toString(), authorityDisplayFields);
	}

	/**
	 * Returns session stored fields used to sort authority values for the specified collection and authority type.
	 * 
	 * @param request
	 *            : HttpServletRequest
	 * @param collId
	 *            : LunaCollectionId
	 * @param authorityName
	 *            : String
	 * @return List<String>
	 */
	public static List<String> getAuthoritySortFields(HttpServletRequest request, LunaCollectionId collId, String authorityName) {
		// Uses the same two-level layout as the display-field map, but under the sort-field key.
		@SuppressWarnings("unchecked")
		Map<String, Map<String, List<String>>> authoritySortFields = (Map<String, Map<String, List<String>>>) request.getSession().getAttribute(
				SessionAttributeNames.LIBRARY_AUTHORITY_SORT_FIELDS.toString());

		// Returns null in the same cases as getAuthorityDisplayFields.
		if (collId != null && authorityName != null && authoritySortFields != null && authoritySortFields.get(collId.toString()) != null) {
			return authoritySortFields.get(collId.toString()).get(authorityName);
		} else {
			return null;
		}

	}

	/**
	 * Sets a user session variable used to persist the sort fields that should be used when displaying authority values for the collection and field specified for authority values.
	 * 
	 * @param request
	 *            : HttpServletRequest
	 * @param collId
	 *            : LunaCollectionId
	 * @param authorityName
	 *            : String
	 * @param sortFields
	 *            : List<String>
	 */
	public static void setAuthoritySortFields(HttpServletRequest request, LunaCollectionId collId, String authorityName, List<String> sortFields) {
		// Mirrors setAuthorityDisplayFields under the sort-field key.
		if (collId == null) {
			// do not attempt to set sort fields for null collection ID
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Map<String, List<String>>> authoritySortFields = (Map<String, Map<String, List<String>>>) request.getSession().getAttribute(
				SessionAttributeNames.LIBRARY_AUTHORITY_SORT_FIELDS.toString());

		// if first time, instantiate the map
		if (authoritySortFields == null) {
			authoritySortFields = new HashMap<String, Map<String, List<String>>>();
		}

		// Creates the inner map the first time a collection gets sort fields.
		if (!authoritySortFields.containsKey(collId.toString())) {
			authoritySortFields.put(collId.toString(), new HashMap<String, List<String>>());
		}

		// Replaces any earlier sort list for this collection and authority name.
		authoritySortFields.get(collId.toString()).put(authorityName, sortFields);
		// Storing the map back keeps this change visible through the session API.
		request.getSession().setAttribute(SessionAttributeNames.LIBRARY_AUTHORITY_SORT_FIELDS.toString(), authoritySortFields);
	}
}
