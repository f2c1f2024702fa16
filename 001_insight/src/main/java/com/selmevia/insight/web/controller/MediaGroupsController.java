/*
 * Serves the web requests for media groups: listing and searching public and personal groups,
 * creating, editing, cloning and deleting them, moving or copying media between groups, adding one
 * media item or a page of search results to a group, and exporting a group's media. The handlers
 * read request parameters and session state through ParameterManager and SessionManager, hand
 * storage and search to the injected InsightFacade, and return a ModelAndView whose view name
 * comes from the configurable fields. Viewing access goes through getGroupForViewing, which can
 * use a password that handleGroupPasswordRequest stored in the session. Editing access goes
 * through getGroupForEditing or validateUserGroupForEditing, both of which require the session
 * user to own the group. Several handlers fetch media whose collection id is DEFAULT~0~0
 * separately as ExternalMedia and splice them into the search results at their positions in the
 * group's id list.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.comparator.LunaMediaComparator;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * View names default to the literals below unless the setters at the end replace them. The success
 * and redirect views have no default, so they must be set before any handler builds a redirect or
 * path from them.
 */
public class MediaGroupsController
		extends BaseController
{

	private String mediaGroupsView = "mediaGroupsView";

	private String createMediaGroupView = "createMediaGroupView";

	private String editMediaGroupView = "editMediaGroupView";

	private String cloneMediaGroupView = "cloneMediaGroupView";

	private String cloneMediaGroupSuccessView;

	private String createMediaGroupSuccessView;

	private String editMediaGroupSuccessView;

	/**
	 * The goTo action of the manage page appends ?mgid=<target group id> to this value to form its
	 * destination.
	 */
	private String manageMediaGroupRedirectView;

	private String organizeMediaGroupRedirectView;

	private String manageMediaGroupView = "manageMediaGroupView";

	private String organizeMediaGroupView = "organizeMediaGroupView";

	private String reorderMediaGroupView = "reorderMediaGroupView";

	private String passwordRequiredView = "passwordRequiredView";

	private String actionTakeView = "actionTakeView";

	private String mediaExportView = "mediaExportView";

	private String mediaExportPowerPointView = "mediaExportPowerPointView";

	private String totalMediaGroupsView = "totalMediaGroupsView";

	private String accessErrorView = "accessErrorView";

	/**
	 * Spring treats a view name with this prefix as a client redirect to the rest of the name
	 * instead of rendering a view.
	 */
	private String REDIRECT = "redirect:";

	/**
	 * Caps how many public groups the listing shows. The fetch asks for three times this many so
	 * that the groups removed by the visibility filter can be made up from the rest.
	 */
	private int allGroupsCount;

	private InsightFacade insight;

	/**
	 * Picks how group contents are loaded: true uses mediaSearchResultByGroupAllCollections, false
	 * uses findMediaByGroupAllCollections. The organize, manage and export handlers all branch on
	 * it.
	 */
	protected boolean isLuna7 = true;

	/**
	 * Upper bound applied to the session page size when a page of search results is added to a
	 * group.
	 */
	private int maximumItemsPerPage = 1000;

	public ModelAndView handleMediaGroups(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{

		// Plain listing with no search; handleSearchMediaGroups fills the same model keys when a
		// search form is submitted.
		return constructMediaGroups(request, response, mediaGroupsView);
	}

	private ModelAndView constructMediaGroups(HttpServletRequest request, HttpServletResponse response, String view)
	{
		// Over-fetches and then filters, e.g. with allGroupsCount 10 up to 30 groups are read and
		// the first 10 publicly viewable ones in fetch order are kept. Sorting happens only after
		// the cut, so these are not the first 10 by name.
		List<MediaGroup> allMediaGroups = insight.getMediaGroups(allGroupsCount * 3);
		ArrayList<MediaGroup> publicMediaGroups = new ArrayList<MediaGroup>();
		for (MediaGroup mg : allMediaGroups) {
			if (mg.isPubliclyViewable()) {
				publicMediaGroups.add(mg);
			}
			// The check runs after every group, so the loop stops as soon as the cap is reached.
			// If fewer public groups exist, the list is simply shorter.
			if (publicMediaGroups.size() == allGroupsCount) {
				break;
			}
		}

		// sort the groups by display name
		Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));
		int totalGroupCount = insight.getTotalMediaGroup();
		List<MediaGroup> myMediaGroups = null;
		List<Folder> myFolders = null;
		User user = SessionManager.getUser(request);
		ModelAndView mv = new ModelAndView(view);
		// Anonymous visitors get null for both personal lists, and the view receives those nulls
		// as they are.
		if (user != null) {
			myMediaGroups = insight.getMediaGroups(user);
			myFolders = user.getFolders();
		}
		mv.addObject("publicMediaGroups", publicMediaGroups);
		mv.addObject("publicMediaGroupsSize", publicMediaGroups.size());
		mv.addObject("myMediaGroups", myMediaGroups);
		mv.addObject("myFolders", myFolders);
		mv.addObject("totalGroupCount", totalGroupCount);
		return mv;
	}

	public ModelAndView handleSearchMediaGroups(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String mySearchText = request.getParameter("mySearchText");
		String myIncludeLocked = request.getParameter("myIncludeLocked");
		String searchText = request.getParameter("searchText");
		String userSearchText = request.getParameter("userSearchText");
		String includeLocked = request.getParameter("includeLocked");
		SearchCriteria groupSearchCriteria = new SearchCriteria();
		SearchCriteria myGroupSearchCriteria = new SearchCriteria();
		groupSearchCriteria.setSearchText(searchText);
		groupSearchCriteria.setUserSearchText(userSearchText);
		boolean groupIncludeLocked = includeLocked != null;
		groupSearchCriteria.setIncludeLocked(groupIncludeLocked);
		// The page counts as a public search when either the group text or the owner text is
		// non-blank. The lock flag alone does not make it one.
		boolean pubSearch = !StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText);
		// The view comes from the base-class handleSubmit with both criteria objects. The fields
		// of myGroupSearchCriteria set below are assigned after this call, so those values are the
		// ones the personal query uses.
		ModelAndView mv = handleSubmit(groupSearchCriteria, myGroupSearchCriteria, request, mediaGroupsView, mediaGroupsView);

		boolean myGroupIncludeLocked = myIncludeLocked != null;
		myGroupSearchCriteria.setIncludeLocked(myGroupIncludeLocked);
		myGroupSearchCriteria.setSearchText(mySearchText);
		mv.addObject("publicSearch", pubSearch);

		/**
		 * Getting the search results from the Search Criteria.
		 */

		List<MediaGroup> publicMediaGroups = null;
		List<MediaGroup> myMediaGroups = null;
		List<Folder> myFolders = null;
		// Personal groups are searched only for a logged-in user with non-blank text. The owner
		// text is forced to that user's username, whatever the form sent.
		if (!StringUtils.isBlank(mySearchText) && SessionManager.getUser(request) != null) {
			User user = SessionManager.getUser(request);
			myGroupSearchCriteria.setUserSearchText(user.getUsername());
			myMediaGroups = insight.getMediaGroups(myGroupSearchCriteria, true);
			mv.addObject("mySearch", true);
			if (user != null) {
				myFolders = user.getFolders();
			}
		}
		else {
			User user = SessionManager.getUser(request);
			if (user != null) {
				myMediaGroups = insight.getMediaGroups(user);
				myFolders = user.getFolders();
			}
		}
		// Same capped, name-sorted public list as constructMediaGroups when no public search text
		// was given.
		if (StringUtils.isBlank(searchText) && StringUtils.isBlank(userSearchText)) {
			List<MediaGroup> allMediaGroups = insight.getMediaGroups(allGroupsCount * 3);
			publicMediaGroups = new ArrayList<MediaGroup>();
			for (MediaGroup mg : allMediaGroups) {
				if (mg.isPubliclyViewable()) {
					publicMediaGroups.add(mg);
				}
				if (publicMediaGroups.size() == allGroupsCount) {
					break;
				}
			}

			// sort the groups by display name
			Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));
		}
		else {
			// A real public search returns whatever the criteria match, without the allGroupsCount
			// cap or the name sort.
			publicMediaGroups = insight.getMediaGroups(groupSearchCriteria, false);
		}
		int totalGroupCount = insight.getTotalMediaGroup();
		mv.addObject("formBackingObject", groupSearchCriteria);
		mv.addObject("myFormBackingObject", myGroupSearchCriteria);
		mv.addObject("publicMediaGroupsSize", publicMediaGroups.size());
		mv.addObject("publicMediaGroups", publicMediaGroups);
		mv.addObject("myMediaGroups", myMediaGroups);
		mv.addObject("myFolders", myFolders);
		mv.addObject("totalGroupCount", totalGroupCount);
		return mv;
	}

	public ModelAndView handleReorderMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// Replies with an action-response object: it starts as FAILED and is switched to SUCCESS
		// only after the move and the save both complete.
		ModelAndView mv = new ModelAndView(reorderMediaGroupView);
		ActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(
				MessageManager.MessageKeys.GROUPS_MOVE_MEDIA_FAILED, request), ActionResponse.Status.FAILED);
		// atomic move operation
		User user = SessionManager.getUser(request);
		// Locking the session's User object serializes concurrent move requests that obtain the
		// same instance, so one request's load, move and save cannot interleave with another's.
		synchronized (user) {
			MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
			// Placed outside the try, so a non-owner gets AuthenticationFailureException instead
			// of the FAILED response.
			validateUserGroupForEditing(user, group);

			// move the media to its new position within the group
			try {
				// The wmid and pmid parameters give the media ids passed to moveMedia. The group
				// is saved only if the move did not throw.
				group.moveMedia(request.getParameter("wmid"), request.getParameter("pmid"));
				insight.saveMediaGroup(group);
				theResponse = new SimpleActionResponse(WebMessageManager.getMessage(
						MessageManager.MessageKeys.GROUPS_MOVE_MEDIA_SUCCESS, request), ActionResponse.Status.SUCCESS);
			}
			catch (Exception e) {
				// Any failure in the move or the save is logged, and the response keeps its FAILED
				// message.
				log.error(e);
			}
		}

		mv.addObject("object", theResponse);
		return mv;
	}

	public ModelAndView handleOrganizeMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(organizeMediaGroupView);
		User user = SessionManager.getUser(request);
		MediaGroup group = getGroupForEditing(request);

		String actionType = request.getParameter("actionType");
		// goTo only redirects to the organize page of the targetGroup parameter (-1 if absent).
		// The current group was still loaded, so ownership is checked even for a redirect.
		if (actionType != null && actionType.equals("goTo")) {
			return new ModelAndView(organizeMediaGroupRedirectView + "?mgid="
					+ ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1));
		}
		if (actionType != null && actionType.equals("sort")) {
			// Up to ten sort keys, read from sort1 to sort10. Slots that are not filled stay 0.
			int sortFieldIds[] = new int[10];

			// Reading stops at the first missing sortN, so sort1 and sort3 without sort2 use only
			// sort1.
			for (int i = 1; i < 11; i++) {
				if (request.getParameter("sort" + i) != null) {
					// A non-numeric value becomes -1. For example, sort1=5, sort2=abc and no sort3
					// give [5, -1, 0, 0, …], and each value read is echoed into the model so the
					// form can redisplay it.
					sortFieldIds[i - 1] = NumberUtils.toInt(request.getParameter("sort" + i), -1);

					mv.addObject("sort" + i, sortFieldIds[i - 1]);
				}
				else {
					break;
				}
			}

			// All of the group's media are sorted in memory by LunaMediaComparator over those
			// field ids. The resulting id order is then stored on the group and saved, which makes
			// the sort persistent.
			List<Media> allMedia = insight.getMediaForGroup(user, group, true);
			Collections.sort(allMedia, new LunaMediaComparator(sortFieldIds));
			ArrayList mediaIds = new ArrayList();
			for (Media m : allMedia) {
				mediaIds.add(m.getIdentity());
			}
			group.setSortedMediaIds(mediaIds);

			insight.saveMediaGroup(group);
		}
		mv.addObject("formBackingObject", group);
		// Offers sort fields from every collection the user has, not only the collections this
		// group draws from.
		mv.addObject("mediaFields", insight.getMediaFields(user.getMediaCollections()));
		mv.addObject("myMediaGroups", insight.getMediaGroups(user));

		List<MediaResult> results = null;

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		if (isLuna7) {
			MediaSearchResult sr = insight.mediaSearchResultByGroupAllCollections(authenticable, group);
			if (group != null) {
				results = sr.getResults();
			}
		}
		else {
			results = insight.findMediaByGroupAllCollections(authenticable, group);
		}

		List<String> myMediaIdList = null;
		// Gathers the group's non-numeric ids whose collection part is DEFAULT~0~0. The search
		// above does not return these, so they are fetched separately as ExternalMedia.
		int n = group.getMediaIds().size();
		for (int i = 0; i < n; i++) {
			String id = group.getMediaIds().get(i);

			if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
				if (myMediaIdList == null) {
					myMediaIdList = new ArrayList<String>();
				}
				myMediaIdList.add(id);
			}
		}
		if (myMediaIdList != null) {
			// Create URL to view images in the library
			String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
			List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user.getId(), lunaLibraryUrl, false);

			if (myMediaList != null) {
				for (ExternalMedia media : myMediaList) {

					// Each external item goes back to its index in the group's id list, or to the
					// end when that index is past the current results. For example, ids [a, X, b]
					// with results [a, b] put X at index 1, giving [a, X, b].
					int mediaIndex = group.getMediaIds().indexOf(media.getObjectId().toString());

					if (mediaIndex < results.size()) {
						((List) results).add(mediaIndex, media);
					}
					else {
						((List) results).add(media);
					}
				}
			}
		}

		mv.addObject("media", results);

		return mv;
	}

	public ModelAndView handleManageMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(manageMediaGroupView);
		String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
		User user = SessionManager.getUser(request);
		MediaGroup group = getGroupForEditing(request);

		String actionType = request.getParameter("actionType");
		if (actionType != null && actionType.equals("goTo")) {
			return new ModelAndView(manageMediaGroupRedirectView + "?mgid="
					+ ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1));
		}

		// Any actionType other than goTo reads the selection. Values other than copyTo, moveTo and
		// remove change nothing but still put targetGroup into the model.
		if (actionType != null && !actionType.equals("goTo")) {
			ArrayList<String> selectedMediaIds = new ArrayList<String>();
			// With no selectedMedia parameter the selection is empty, and the facade calls below
			// receive an empty list.
			if (request.getParameterValues("selectedMedia") != null) {
				selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));
			}
			List<String> myMediaIdList = new ArrayList<String>();
			int n = selectedMediaIds.size();
			for (int i = 0; i < n; i++) {
				String id = selectedMediaIds.get(i);

				// The subset of selected ids in the DEFAULT~0~0 collection, which is also passed
				// to the four-argument addMediaToGroup together with the library URL.
				if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
					myMediaIdList.add(id);
				}
			}

			int targetGroup = ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1);
			mv.addObject("targetGroup", targetGroup);

			// Copying requires the session user to own the target group. The current group was
			// already checked by getGroupForEditing.
			if (actionType.equals("copyTo")) {
				validateUserGroupForEditing(user, insight.getMediaGroup(targetGroup, user));
				insight.addMediaToGroup(selectedMediaIds, targetGroup, user);

				// Also add custom media to the Media Group
				if (myMediaIdList.size() > 0) {
					insight.addMediaToGroup(myMediaIdList, targetGroup, user, lunaLibraryUrl);
				}

				mv.addObject("alert", "mediaGroups.manage.copyToAlert");
			}
			else if (actionType.equals("moveTo")) {
				// A move is an add to the target followed by a removal from this group. If the add
				// throws, the removal never runs, so the media stay in the source group.
				validateUserGroupForEditing(user, insight.getMediaGroup(targetGroup, user));
				insight.addMediaToGroup(selectedMediaIds, targetGroup, user);

				// Also add custom media to the Media Group
				if (myMediaIdList.size() > 0) {
					insight.addMediaToGroup(myMediaIdList, targetGroup, user, lunaLibraryUrl);
				}
				insight.removeMediaFromGroup(group, selectedMediaIds, user);
				mv.addObject("alert", "mediaGroups.manage.moveToAlert");
			}
			else if (actionType.equals("remove")) {
				// Removing marks this group as modified in the session. Copy and move do not set
				// the flag.
				insight.removeMediaFromGroup(group, selectedMediaIds, user);
				SessionManager.setMediaGroupModifed(request, group.getId());
			}
		}
		mv.addObject("formBackingObject", group);
		mv.addObject("myMediaGroups", insight.getMediaGroups(user));

		List<MediaResult> results = null;

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		if (isLuna7) {
			MediaSearchResult sr = insight.mediaSearchResultByGroupAllCollections(authenticable, group);
			if (group != null) {
				results = sr.getResults();
			}
		}
		else {
			results = insight.findMediaByGroupAllCollections(authenticable, group);
		}

		// The page is rebuilt after the action using the same splice of external media as the
		// organize page.
		List<String> myMediaIdList = null;
		int n = group.getMediaIds().size();
		for (int i = 0; i < n; i++) {
			String id = group.getMediaIds().get(i);

			if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
				if (myMediaIdList == null) {
					myMediaIdList = new ArrayList<String>();
				}
				myMediaIdList.add(id);
			}
		}
		if (myMediaIdList != null) {
			List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user.getId(), lunaLibraryUrl, false);
			if (!CollectionUtils.isEmpty(myMediaList)) {
				for (ExternalMedia media : myMediaList) {

					int mediaIndex = group.getMediaIds().indexOf(media.getObjectId().toString());

					if (mediaIndex < results.size()) {
						((List) results).add(mediaIndex, media);
					}
					else {
						((List) results).add(media);
					}
				}
			}
		}

		mv.addObject("media", results);

		return mv;
	}

	public ModelAndView handleCloneMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// Cloning reuses the edit view with the cloneGroup flag set. Only viewing access is
		// needed, so a user can clone a group they do not own.
		ModelAndView mv = new ModelAndView(editMediaGroupView);
		MediaGroup group = getGroupForViewing(request);
		if (group == null) {
			throw new AuthenticationFailureException("Error: access is denied to clone this group.");
		}
		mv.addObject("formBackingObject", group);
		mv.addObject("cloneGroup", true);
		mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
		mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
		return mv;
	}

	public ModelAndView handleEditMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(editMediaGroupView);
		MediaGroup group = getGroupForEditing(request);
		// The cast assumes the authenticated entity is a User; the editing check above has already
		// required a session user.
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		mv.addObject("formBackingObject", group);
		mv.addObject("user", user);
		mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
		mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
		// Lets the form pre-check "default group" when this group is the user's current default.
		Boolean isDefault = user.getDefaultGroupId() == group.getId();
		mv.addObject("isDefaultGroup", isDefault);
		mv.addObject("editGroup", true);
		return mv;
	}

	public ModelAndView handleCreateMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(createMediaGroupView);
		mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
		// A folderId of -1 means the parameter was absent. Any id of 0 or above preselects that
		// folder in the form.
		int folderId = ParameterManager.getFolderId(request, -1);
		if (folderId >= 0) {
			mv.addObject("defaultFolderId", folderId);
		}
		// New groups are offered as the user's default, so the checkbox starts checked.
		mv.addObject("isDefaultGroup", true);
		mv.addObject("createGroup", true);
		mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
		return mv;

	}

	@SuppressWarnings("deprecation")
	public ModelAndView handleEditMediaGroupSubmit(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// Each of the three submit modes has its own success redirect and failure view. Only the
		// create success target can be overridden by the request's return URL.
		String submitEditMediaGroupSuccessView = REDIRECT + editMediaGroupSuccessView;
		String submitEditMediaGroupFailureView = editMediaGroupView;
		String submitCreateMediaGroupSuccessView = REDIRECT
				+ ParameterManager.getReturnUrl(request, createMediaGroupSuccessView);
		String submitCreateMediaGroupFailureView = createMediaGroupView;
		String submitCloneMediaGroupSuccessView = REDIRECT + cloneMediaGroupSuccessView;
		String submitCloneMediaGroupFailureView = cloneMediaGroupView;
		MediaGroup group;
		ModelAndView mv = null;
		int groupId = ParameterManager.getMediaGroupId(request, -1);

		// A missing or non-positive group id means create: a new group owned by the session user.
		if (groupId <= 0) {
			group = new MediaGroup();
			group.setUserId(SessionManager.getUser(request).getId());
			mv = handleSubmit(group, request, submitCreateMediaGroupSuccessView, submitCreateMediaGroupFailureView);
		}
		else if (request.getParameter("cloneGroup") != null) {
			MediaGroup sourceGroup = getGroupForViewing(request);
			if (sourceGroup == null) {
				throw new AuthenticationFailureException("Error: access is denied to clone this group.");
			}
			// Clone copies the viewable source bean, then resets the id to -1 and the owner to the
			// session user, so saving stores it as a new group instead of overwriting the source.
			group = (MediaGroup) BeanUtils.cloneBean(sourceGroup);
			group.setId(-1);
			group.setUserId(SessionManager.getUser(request).getId());
			mv = handleSubmit(group, request, submitCloneMediaGroupSuccessView, submitCloneMediaGroupFailureView);
			mv.addObject("cloneGroup", true);
		}
		else {
			group = getGroupForEditing(request);
			// Edit passes handleSubmit a bean copy of the owned group taken before the call,
			// alongside the group itself.
			mv = handleSubmit(group, BeanUtils.cloneBean(group), request, submitEditMediaGroupSuccessView, submitEditMediaGroupFailureView);
		}
		// Saving and the default-group update run only when handleSubmit put no "errors" entry in
		// the model.
		if (mv.getModelMap().get("errors") == null) {
			insight.saveMediaGroup(group);
			User user = SessionManager.getUser(request);
			group.setUserId(user.getId());

			user.getDefaultGroupId();
			// An empty defaultMediaGroup value means "this group". Its id is read after
			// saveMediaGroup, so a new group uses whatever id it holds once saved, e.g. 42 gives
			// default 42.
			String isDefaultGroup = request.getParameter("defaultMediaGroup");
			if ("".equals(isDefaultGroup))
			{
				isDefaultGroup = String.valueOf(group.getId());
			}
			// Any non-null value is parsed as the new default group id, and the session's
			// default-group name is set to this group's display name.
			if (isDefaultGroup != null)
			{
				user.setDefaultGroupId(Integer.parseInt(isDefaultGroup));
				SessionManager.setDefaultMediaGroupName(request, group.getDisplayName());
			}
			else if (isDefaultGroup == null && user.getDefaultGroupId() == group.getId())
			{
				// With the box unchecked, the default is cleared to -1 only when it currently
				// points at this group. For example, default 42 while editing group 42 becomes -1,
				// while default 7 stays 7.
				user.setDefaultGroupId(-1);
			}
			insight.saveUser(user);
		}
		else {
			// On validation errors the form is re-rendered, so it needs the folder list again.
			mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
		}
		User user = SessionManager.getUser(request);
		// Runs on success and on failure alike, refreshing the session's cached list of the user's
		// groups.
		SessionManager.setMediaGroups(request, insight.getMediaGroups(user));
		return mv;
	}

	public ModelAndView handleAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response)
	{
		ModelAndView mv = new ModelAndView(actionTakeView);
		SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(
				MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
		User user = SessionManager.getUser(request);
		String mid = ParameterManager.getMediaId(request);
		Media media = null;
		try {
			// Media in the DEFAULT~0~0 collection are fetched as external media by the numeric id
			// taken from the composite id. All other media are loaded with the user's credentials.
			if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))) {
				// Create URL to view images in the library
				String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);

				media = insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mid)), SessionManager.getUser(request).getId(), lunaLibraryUrl,
						false);
			}
			else {
				media = insight.getMedia(user.getCredentials(), mid);

			}
		}
		catch (DataAccessException e)
		{
			// ignore; a missing media is reported below
		}

		// media is still null when the lookup found nothing or threw DataAccessException, and that
		// case is answered with IMAGE_NOT_FOUND.
		if (media != null) {
			try {
				insight.addMediaToDefaultGroup(media, user);
				SessionManager.setMediaGroupModifed(request, user.getDefaultGroupId());
				theResponse.setStatus(ActionResponse.Status.SUCCESS);
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));

			}
			catch (DataRetrievalFailureException e) {
				// The facade signals a user without a default group with this exception, which is
				// why it is caught before the generic Exception.
				theResponse.setStatus(ActionResponse.Status.FAILED);
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NO_DEFAULT_GROUP, request));
			}
			catch (Exception e) {
				// Other failures are only logged, and the reply keeps its initial FAILED /
				// ADDED_IMAGE_FAILED message.
				log.error(e);
			}
		}
		else {
			theResponse.setStatus(ActionResponse.Status.FAILED);
			theResponse
					.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.IMAGE_NOT_FOUND, request));
		}
		mv.addObject("object", theResponse);
		return mv;
	}

	public ModelAndView handleAddSearchResultToGroup(HttpServletRequest request, HttpServletResponse response)
	{

		// Re-runs the search described by the request parameters and adds the ids of one page of
		// its results to group mgid.
		ModelAndView mv = new ModelAndView(actionTakeView);
		SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(
				MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		MessageManager.MessageKeys errorMessageKey = null;
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		User user = SessionManager.getUser(request);
		String query = ParameterManager.getQuery(request);
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		String searchUrl = ParameterManager.getSearchUrl(request);
		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = SessionManager.getPageSize(request);
		String sort = ParameterManager.getSort(request);
		
		// For example, a session page size of 5000 is cut to 1000, so at most that many results
		// are added per request.
		if (pageSize > maximumItemsPerPage)
		{
			pageSize = maximumItemsPerPage;
		}

		// full text search parameters
		String fullTextSearch = ParameterManager.getFullTextSearch(request);
		String fullTextSearchChecked = "";

		if (query != null) {
			query = query.trim();
		}

		// The full-text branch applies only when the parameter's value equals the enum name
		// itself.
		if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {

			fullTextSearchChecked = "checked";
			// A single-term query is rewritten as an OR over two fields. For "maps" with Q =
			// createCatalogDataFullTextQuery("maps"), the query becomes "simpleSearchField|Q OR
			// fullTextSearchField|Q". Multi-term queries are left as they are.
			List<String> terms = searchCriteria.parseTerms(query);
			if (terms.size() == 1) {
				query = InsightCoreUtils.createCatalogDataFullTextQuery(query);
				query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
			}
		}

		try {
			// When the query names no collections, the limit falls back to the collections already
			// in the session context. The resulting limit is written back to the session, so later
			// searches inherit it.
			searchCriteria.parse(query, authenticable.getMediaCollections(), false);
			if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
				searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
			}
			SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
		}
		catch (InvalidSearchQuery e) {
			// The message key depends only on whether the entity has a non-null collection list.
			// The reply returns at once with that message.
			if (authenticable.getMediaCollections() != null) {
				errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
			}
			else {
				errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
			}

			theResponse.setStatus(ActionResponse.Status.FAILED);
			theResponse.setMessage(WebMessageManager.getMessage(errorMessageKey, request));
			mv.addObject("object", theResponse);
			return mv;
		}

		// The field metadata comes from the effective collection limit, and both facets and sort
		// fields resolve against it.
		List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());

		if (!StringUtils.isBlank(searchUrl)) {
			MediaSearchUtils.addFacetsToSeachCriteria(searchUrl, searchCriteria);
		}
		// See addSortFieldsToSeachCriteria: an explicit sort parameter wins over a single context
		// collection's default sort.
		addSortFieldsToSeachCriteria(request, sort, searchCriteria, mediaFields);

		MediaSearchResult sr = null;
		// An empty criteria means nothing to search, and the reply uses IMAGE_NOT_FOUND.
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			searchCriteria.setMediaFields(mediaFields);
			// Only the page starting at offset with pageSize results is fetched, so a large result
			// set is added one page per request.
			sr = insight.findMedia(searchCriteria, offset, pageSize);

			List<String> mediaIds = new ArrayList<String>();
			for (MediaResult mr : sr.getResults()) {
				mediaIds.add((String) mr.getIdentity());
			}
			try {
				// Ownership of the target group is checked inside the try. An
				// AuthenticationFailureException is therefore caught by the generic handler and
				// logged, not propagated.
				validateUserGroupForEditing(user, insight.getMediaGroup(mgid, user));
				insight.addMediaToGroup(mediaIds, mgid, user);
				SessionManager.setMediaGroupModifed(request, user.getDefaultGroupId());
				theResponse.setStatus(ActionResponse.Status.SUCCESS);
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
			}
			catch (DataRetrievalFailureException e) {
				theResponse.setStatus(ActionResponse.Status.FAILED);
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NO_DEFAULT_GROUP, request));
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		else {
			theResponse.setStatus(ActionResponse.Status.FAILED);
			theResponse
					.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.IMAGE_NOT_FOUND, request));
		}
		mv.addObject("object", theResponse);
		return mv;
	}

	public ModelAndView handleExportMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(mediaExportView);

		Boolean validateRequest = false;
		// Request validation is a global application setting, read before any group access.
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		validateRequest = acp.isValidateRequestBeforeExport();
		MediaGroup mg = getGroupForViewing(request);
		if (mg == null) {
			throw new AuthenticationFailureException("Error: access is denied to export this group.");
		}
		// When export is not allowed, the handler falls through and returns the export view with
		// an empty model.
		if (SessionManager.getCredentials(request).isExportAllowed()) {
			String ua = request.getHeader("User-Agent");
			boolean isMSIE = (ua != null && ua.indexOf("MSIE") != -1);
			// Passes when validation is off, or when the session id is valid and either the user
			// agent contains MSIE or the referer contains the web-app context path.
			if (!validateRequest || (request.isRequestedSessionIdValid() && (isMSIE || (request
					.getHeader("referer") != null && request.getHeader("referer").contains(
					ParameterManager.getWebAppServletContext(request)))))) {

				User user = SessionManager.getUser(request);

				MediaSearchResult sr = null;
				// Both branches produce a MediaSearchResult. The non-Luna7 list is copied into a
				// new ArrayList so it can be wrapped.
				if (isLuna7) {
					sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request),
							mg);
				}
				else {
					List<MediaResult> results = new ArrayList<MediaResult>();
					results.addAll(insight.findMediaByGroupAllCollections(SessionManager
							.getAuthenticatedEntity(request), mg));
					sr = new MediaSearchResult(results);
				}

				// Collections the caller may not access; results from them are removed further
				// below.
				List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(SessionManager
						.getAuthenticatedEntity(request), mg);

				// srList is the result list that external media are spliced into and that the
				// filter and URL loops below walk.
				List srList = sr.getResults();
				List<String> myMediaIdList = null;
				int n = mg.getMediaIds().size();
				for (int i = 0; i < n; i++) {
					String id = mg.getMediaIds().get(i);

					if (!NumberUtils.isNumber(id)
							&& "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
						if (myMediaIdList == null) {
							myMediaIdList = new ArrayList<String>();
						}
						myMediaIdList.add(id);
					}
				}
				if (myMediaIdList != null) {
					// Create URL to view images in the library
					String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
					List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user.getId(),
							lunaLibraryUrl, true);

					if (!CollectionUtils.isEmpty(myMediaList)) {
						for (ExternalMedia media : myMediaList) {

							int mediaIndex = mg.getMediaIds().indexOf(media.getObjectId().toString());
							if (mediaIndex < srList.size()) {
								srList.add(mediaIndex, media);
							}
							else {
								srList.add(media);
							}
						}
					}
				}

				// Drops non-external results whose collection is unavailable to the caller. The
				// m-- makes the next pass re-examine the same index after a removal.
				for (int m = 0; m < srList.size(); m++) {
					if (srList.get(m).getClass() != ExternalMedia.class) {
						LuceneMediaResult lmr = (LuceneMediaResult) srList.get(m);
						MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils
								.getCollectionIdFromLunaMediaId(lmr.getId().toString()));
						if (unallowedCollections.contains(tempColl)) {
							sr.getResults().remove(lmr);
							m--;
						}
					}
				}

				List<String> exportUrlList = new ArrayList<String>();

				// The two credential lists run in parallel: the max export resolution for a
				// collection sits at the same index as that collection's id in the authorized
				// list.
				ArrayList maxRes = SessionManager.getCredentials(request).getMaxExportResolutions();
				ArrayList<String> authorizedCollections = SessionManager.getCredentials(request)
						.getAuthorizedCollectionIds();

				// A missing or non-numeric size becomes 0 through NumberUtils.toInt.
				int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
				// resolutions above 4 are capped at 4
				if (selectedResolution > 4) {
					selectedResolution = 4;
				}
				for (int m = 0; m < srList.size(); m++) {
					if (srList.get(m) instanceof ExternalMedia) {
						ExternalMedia em = (ExternalMedia) srList.get(m);
						Vector<String> exportUrls = null;
						// Ids prefixed DEFAULT~0~0 take their URLs from the item's own full-image
						// list. Other external ids ask the facade.
						if (em.getIdentity().toString().startsWith("DEFAULT~0~0")) { // my custom images
							exportUrls = new Vector<String>(em.getFullImageUrls());
						}
						else {
							exportUrls = insight.getExportUrls(em.getIdentity().toString());
						}
						// Clamps the chosen index to the last URL available. For example, 3 URLs
						// with selection 4 give index 2, and 5 URLs give index 4.
						exportUrlList.add(exportUrls.get((selectedResolution > exportUrls.size() - 1 ? exportUrls.size() - 1
								: selectedResolution)));
					}
					else {
						LuceneMediaResult lm = (LuceneMediaResult) srList.get(m);

						// BOOK media get no entry, so exportUrlList can be shorter than mediaList.
						if (!lm.getMediaType().equalsIgnoreCase("BOOK")) {
							String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(lm.getIdentity()
									.toString());
							int maxAllowedResolution = 0;

							try {
								// A lookup that throws, for example when the collection id is
								// absent from the authorized list, is handled below.
								maxAllowedResolution = Integer.valueOf(maxRes.get(
										authorizedCollections.indexOf(collectionId)).toString());
							}
							catch (Exception e) {
								// no max resolution found: skip the media unless its collection is public
								if (!insight.isPublicCollection(collectionId)) {
									// Without a per-collection limit, media from non-public
									// collections are logged and skipped entirely. Public
									// collections are allowed the full resolution 4.
									log.error("Unable to retrieve max export resolution for collection: "
											+ collectionId);
									log.error("skipping media: " + lm.getId());
									continue;
								}
								else {
									maxAllowedResolution = 4;
								}
							}

							Vector<String> exportUrls = new Vector<String>();

							// IMAGE media take JPEG URLs built from the search hit. Other media
							// types ask the facade by id.
							if (((LuceneMediaResult) srList.get(m)).getMediaType().equalsIgnoreCase("IMAGE")) {
								exportUrls = insight.getJpgExportUrlsFromLucene((LuceneMediaResult) srList.get(m));
							}
							else {
								exportUrls = insight.getExportUrls(lm.getIdentity().toString());
							}

							// Picks the index by this cascade. Fewer URLs than selected gives the
							// last URL. A selection within the allowed maximum gives the selected
							// URL. Fewer URLs than the maximum gives the last URL. Otherwise the
							// URL at the maximum is used. For example, 5 URLs, selection 3 and
							// maximum 1 give index 1.
							if (exportUrls.size() - 1 < selectedResolution) {
								exportUrlList.add(exportUrls.get(exportUrls.size() - 1));
							}
							else if (selectedResolution <= maxAllowedResolution) {
								exportUrlList.add(exportUrls.get(selectedResolution));
							}
							else if (exportUrls.size() - 1 < maxAllowedResolution) {
								exportUrlList.add(exportUrls.get(exportUrls.size() - 1));
							}
							else {
								exportUrlList.add(exportUrls.get(maxAllowedResolution));
							}
						}
					}
				}

				mv.addObject("exportUrlList", exportUrlList);
				mv.addObject("mediaList", srList);
				mv.addObject("displayName", mg.getDisplayName());
			}
			else {
				// A failed validation logs the request details and shows the access-error view
				// with EXPORT_VALIDATION_FAILED instead of the export.
				log.info("Not a valid export request!");
				log.info("Session is valid: " + request.isRequestedSessionIdValid());
				log.info("Referrer: " + request.getHeader("referer"));
				log.info("User-agent: " + ua);
				log.info("Requester's IP address: " + request.getRemoteAddr());
				log.info("Requested URL: " + request.getRequestURI() + "?"
						+ request.getQueryString());

				mv = new ModelAndView(accessErrorView);
				mv.addObject(
						"error",
						WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_VALIDATION_FAILED,
								request));
			}
		}
		return mv;
	}

	public ModelAndView handleExportPowerPointMediaGroup(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		ModelAndView mv = new ModelAndView(mediaExportPowerPointView);
		MediaGroup mg = getGroupForViewing(request);
		if (mg == null) {
			throw new AuthenticationFailureException("Error: access is denied to export this group.");
		}
		if (SessionManager.getCredentials(request).isExportAllowed()) {
			// Loads the media through the facade, unlike the URL export, which uses the search
			// result, and applies no per-collection filter.
			List<Media> mediaList = insight.getMediaForGroup(SessionManager.getAuthenticatedEntity(request), mg, true);
			// do not allow exporting of books
			List<Media> removedList = new ArrayList<Media>();
			// Books are collected first and removed afterwards, because removing from a list while
			// a for-each loop walks it throws ConcurrentModificationException.
			for (Media m : mediaList) {
				if (m.getMediaType().equalsIgnoreCase("BOOK")) {
					removedList.add(m);
				}
			}
			mediaList.removeAll(removedList);

			// Get external media not stored in LUNA
			List<String> myMediaIdList = null;
			int n = mg.getMediaIds().size();
			for (int i = 0; i < n; i++) {
				String id = mg.getMediaIds().get(i);

				if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
					if (myMediaIdList == null) {
						myMediaIdList = new ArrayList<String>();
					}
					myMediaIdList.add(id);
				}
			}
			if (myMediaIdList != null) {

				// Create URL to view images in the library
				String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
				List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, SessionManager
						.getUser(request).getId(), lunaLibraryUrl, true);

				if (myMediaList != null) {
					for (ExternalMedia media : myMediaList) {
						int mediaIndex = mg.getMediaIds().indexOf(media.getObjectId().toString());

						// Same positional splice of external media as the other handlers, using
						// indexes from the group's id list.
						if (mediaIndex < mediaList.size()) {
							mediaList.add(mediaIndex, media);
						}
						else {
							mediaList.add(media);
						}
					}
				}
			}

			mv.addObject("mediaList", mediaList);
			mv.addObject("displayName", mg.getDisplayName());
		}
		return mv;
	}

	public ModelAndView handleDeleteMediaGroupSubmit(HttpServletRequest request, HttpServletResponse response)
	{
		// Requires ownership; a non-owner gets AuthenticationFailureException before anything is
		// deleted.
		MediaGroup mg = getGroupForEditing(request);
		insight.deleteMediaGroup(mg);
		ActionResponse theResponse = new SimpleActionResponse("delete group", ActionResponse.Status.SUCCESS);
		if (theResponse.getStatusCode() == 1)
		{
			//Update default group for User
			User user = SessionManager.getUser(request);
			// Clears the default on the session's User when it pointed at the deleted group.
			if (user.getDefaultGroupId() == mg.getId())
			{
				user.setDefaultGroupId(-1);
			}
		}
		User user = SessionManager.getUser(request);
		// Refreshes the session's group list so the deleted group disappears from cached menus.
		SessionManager.setMediaGroups(request, insight.getMediaGroups(user));
		log.info(" deleted group ");
		RedirectView rv = new NewRedirectView("/luna/servlet/groups");
		return new ModelAndView(rv);
	}

	public ModelAndView handleGroupPasswordRequest(HttpServletRequest request, HttpServletResponse response)
	{
		if (ParameterManager.getMediaGroupPassword(request) != null) { // the prompt's answer, where the group's viewers read it
			int mgid = ParameterManager.getMediaGroupId(request, -1);
			// Stores the password in the session under the group id. getGroupForViewing reads it
			// back for that id after the redirect to the group page.
			SessionManager.storeMediaGroupPassword(request, mgid, ParameterManager.getMediaGroupPassword(request));
			return new ModelAndView(new NewRedirectView("/luna/servlet/view/group/" + mgid));
		}
		// Without a submitted password, the prompt view is shown.
		return new ModelAndView(passwordRequiredView);
	}

	public ModelAndView handleTotalMediaGroups(HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{

		String searchText = request.getParameter("searchText");
		String userSearchText = request.getParameter("userSearchText");
		String includeLocked = request.getParameter("includeLocked");
		String search = request.getParameter("search");
		String reset = request.getParameter("reset");
		boolean pubSearch = false;
		SearchCriteria searchCriteria = new SearchCriteria();
		List<MediaGroup> allMediaGroups = new ArrayList<MediaGroup>();
		ArrayList<MediaGroup> mediaGroups = new ArrayList<MediaGroup>();
		searchCriteria.setSearchText(searchText);
		searchCriteria.setUserSearchText(userSearchText);
		boolean searchIncludeLocked = includeLocked != null;
		searchCriteria.setIncludeLocked(searchIncludeLocked);
		// Counts as a public search when the group text is non-blank, or when the owner text is
		// non-blank and no reset was requested.
		pubSearch = !StringUtils.isBlank(searchText) || (!StringUtils.isBlank(userSearchText) && StringUtils.isBlank(reset));
		handleSubmit(searchCriteria, request, mediaGroupsView, mediaGroupsView);

		// The search runs only when the search parameter is set and some text is present.
		// Otherwise every group is loaded, and the form object becomes null so the form shows
		// empty.
		if ((StringUtils.isNotBlank(search)) && (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText))) {
			allMediaGroups = insight.getMediaGroups(searchCriteria, false);
		}
		else {
			allMediaGroups = insight.getAllMediaGroups();
			searchCriteria = null;
		}
		// keep the publicly viewable groups, sorted by display name
		for (MediaGroup mg : allMediaGroups) {
			if (mg.isPubliclyViewable()) {
				mediaGroups.add(mg);
			}
		}
		Collections.sort(mediaGroups, new ReflectiveComparator("getDisplayName", 2));
		ModelAndView mv = new ModelAndView(totalMediaGroupsView);
		mv.addObject("allMediaGroups", mediaGroups);
		mv.addObject("publicSearch", pubSearch);
		mv.addObject("formBackingObject", searchCriteria);
		return mv;
	}

	private MediaGroup getGroupForViewing(HttpServletRequest request)
			throws AuthenticationFailureException
	{
		// The group is loaded with the session user and any password stored for this id. A null
		// result, for example from a wrong or missing password, raises
		// AuthenticationFailureException, so callers never receive null.
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		User user = SessionManager.getUser(request);
		String password = SessionManager.getStoredMediaGroupPassword(request, mgid);
		MediaGroup group = insight.getMediaGroup(mgid, user, password);

		if (group == null) {
			throw new AuthenticationFailureException("Error: access is denied to view this group.");
		}
		return group;
	}

	private MediaGroup getGroupForEditing(HttpServletRequest request)
			throws AuthenticationFailureException
	{
		User user = SessionManager.getUser(request);
		MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
		// Denies anonymous users, missing groups, and groups whose owner id differs from the
		// session user's id.
		if (user == null || group == null || group.getUserId() != user.getId()) {
			throw new AuthenticationFailureException("Error: access is denied to edit this group.");
		}
		return group;
	}

	private MediaGroup validateUserGroupForEditing(User user, MediaGroup group)
			throws AuthenticationFailureException
	{
		// Same ownership rule as getGroupForEditing, applied to a group the caller has already
		// loaded, such as a move or copy target.
		if (user == null || group == null || group.getUserId() != user.getId()) {
			throw new AuthenticationFailureException("Error: access is denied to edit this group.");
		}
		return group;
	}

	private void addSortFieldsToSeachCriteria(HttpServletRequest request, String sortString,
			MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields)
	{

		// sortString is a comma-separated list of field names. Empty entries are skipped.
		if (sortString != null) {
			String[] fieldNames = StringUtils.split(sortString, ",");
			for (String fieldName : fieldNames) {
				if (StringUtils.isNotEmpty(fieldName)) {
					// A leading "-" sets one criteria-wide sort-order flag. For example,
					// "-title,date" sets the flag true and adds both title and date as sort
					// fields.
					if (fieldName.startsWith("-")) {
						fieldName = fieldName.substring(1);
						searchCriteria.setSortOrder(true);
					}
					// Each name is resolved against the effective collection limit before it is
					// added as a sort field.
					searchCriteria
							.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
					// Marks the sort as requested explicitly once at least one non-empty field
					// name has been seen.
					if (!searchCriteria.getSortByRequest()) {
						searchCriteria.setSortByRequest(true);
					}
				}
			}
		}
		else if (SessionManager.getCollectionsInContext(request).size() == 1
				&& SessionManager.getCollectionsInContext(request).get(0) != null) {
			// With no sort parameter, exactly one non-null collection in context supplies its
			// default sort fields. Otherwise no sort field is added.
			searchCriteria.addSortField(SessionManager.getCollectionsInContext(request).get(0)
					.getDefaultCollectionSortFields());
		}
	}

	public void setInsight(InsightFacade insight)
	{
		this.insight = insight;
	}

	public void setMediaGroupsView(String mediaGroupsView)
	{
		this.mediaGroupsView = mediaGroupsView;
	}

	public void setAllGroupsCount(int allGroupsCount)
	{
		this.allGroupsCount = allGroupsCount;
	}

	public void setCreateMediaGroupView(String createMediaGroupView)
	{
		this.createMediaGroupView = createMediaGroupView;
	}

	public void setEditMediaGroupView(String editMediaGroupView)
	{
		this.editMediaGroupView = editMediaGroupView;
	}

	public void setActionTakeView(String actionTakeView)
	{
		this.actionTakeView = actionTakeView;
	}

	public void setManageMediaGroupView(String manageMediaGroupView)
	{
		this.manageMediaGroupView = manageMediaGroupView;
	}

	public void setOrganizeMediaGroupView(String organizeMediaGroupView)
	{
		this.organizeMediaGroupView = organizeMediaGroupView;
	}

	public void setPasswordRequiredView(String passwordRequiredView)
	{
		this.passwordRequiredView = passwordRequiredView;
	}

	public void setMediaExportView(String mediaExportView)
	{
		this.mediaExportView = mediaExportView;
	}

	public void setTotalMediaGroupsView(String totalMediaGroupsView)
	{
		this.totalMediaGroupsView = totalMediaGroupsView;
	}

	public void setReorderMediaGroupView(String reorderMediaGroupView)
	{
		this.reorderMediaGroupView = reorderMediaGroupView;
	}

	public void setCloneMediaGroupSuccessView(String cloneMediaGroupSuccessView)
	{
		this.cloneMediaGroupSuccessView = cloneMediaGroupSuccessView;
	}

	public void setCreateMediaGroupSuccessView(String createMediaGroupSuccessView)
	{
		this.createMediaGroupSuccessView = createMediaGroupSuccessView;
	}

	public void setEditMediaGroupSuccessView(String editMediaGroupSuccessView)
	{
		this.editMediaGroupSuccessView = editMediaGroupSuccessView;
	}

	public void setCloneMediaGroupView(String cloneMediaGroupView)
	{
		this.cloneMediaGroupView = cloneMediaGroupView;
	}

	public void setManageMediaGroupRedirectView(String manageMediaGroupRedirectView)
	{
		this.manageMediaGroupRedirectView = manageMediaGroupRedirectView;
	}

	public void setOrganizeMediaGroupRedirectView(String organizeMediaGroupRedirectView)
	{
		this.organizeMediaGroupRedirectView = organizeMediaGroupRedirectView;
	}

}
