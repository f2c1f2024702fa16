/*
 * Serves the editor's search screens over HTTP. It builds JSON lists of record and media fields
 * for search and sort pickers, lists the owners of collections, returns value suggestions for a
 * typed prefix, and saves, shares, deletes and bookmarks stored search filters. Field lookups
 * resolve the collection from the request through controllerHelper, then ask the inherited
 * inscribe service for schemas and field maps; the two private helpers wrap the schema lookups and
 * return null when they fail. Filter changes first compare the stored filter's owner id with the
 * session user's id. Some handlers write JSON straight to the response stream, while others hand a
 * model to JsonView or AutoSuggestView.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The mapping matches any request path ending in /search, so the method mappings below resolve
 * relative to it.
 */
@Controller
@RequestMapping("**/search")

public class SearchController extends CollectionAwareMultiActionController {
	private static final Logger logger = Logger.getLogger(SearchController.class);

	/**
	 * Injected by Spring and used only by getOwners, to turn owner ids into User objects for the
	 * JSON reply.
	 */
	@Autowired
	private UserService userService = null;

	/**
	 * Inside a collection with no type, the method loads record fields from every record type,
	 * media fields and the primary entity's standard fields, unless authorityName is given. In
	 * that case it loads only that entity's fields. A type of Media loads only media fields, and
	 * Record loads only record fields; any other type leaves both maps empty. Outside a
	 * collection, it merges media and record fields from each collection in the session context,
	 * and a later collection overwrites an earlier one that shares a key.
	 */
	@RequestMapping("getSearchFields")
	public void getSearchFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String type = request.getParameter("type"); // Record only, or a Media only list?
		final String authorityName = request.getParameter("authorityName");
		LunaCollectionId lunaCollectionId = null;

		// get the Record fields
		Map<String, String> recordFields = new LinkedHashMap<String, String>();
		// Stays null until a branch loads it, so a missing media map and an empty one are handled
		// the same way further down.
		Map<String, String> mediaFields = null;
		Map<String, String> recordSimpleFields = null;
		lunaCollectionId = this.controllerHelper.getCollectionId(request);

		boolean addMediaMetadataField = false;
		if (lunaCollectionId != null) {
			// this is a user inside of a collection
			if (StringUtils.isEmpty(type)) {
				Map<String, String> thisRecordFieldList = null;
				if (StringUtils.isBlank(authorityName)) {
					thisRecordFieldList = getRecordFields(lunaCollectionId);
					mediaFields = this.inscribe.getCollectionMediaFields(lunaCollectionId);
					recordSimpleFields = getRecordStandardFields(lunaCollectionId);
				} else {
					// try to find the entity schema by identifier
					Schema s = this.inscribe.getSchema(lunaCollectionId);
					thisRecordFieldList = this.inscribe.getEntityFields(s, authorityName);
				}

				if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
					recordFields.putAll(thisRecordFieldList);
				}
			} else if (type.equals(Template.entityType.Media.toString())) {
				mediaFields = this.inscribe.getCollectionMediaFields(lunaCollectionId);
			} else if (type.equals(Template.entityType.Record.toString())) {
				Map<String, String> thisRecordFieldList = getRecordFields(lunaCollectionId);
				if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
					recordFields.putAll(thisRecordFieldList);
				}
			}
			// An empty map here lets the metadata entry below be emitted even when the collection
			// has no media fields.
			if (mediaFields == null) {
				mediaFields = new HashMap<String, String>();
			}

			// If any of the collection's EXIF, IPTC or XMP search flags is set, one extra
			// "mediaMetadata" choice is offered for media searches.
			Collection collection = CollectionService.getCollectionById(lunaCollectionId);
			if (collection.getIsExifSearchable() || collection.getIsIptcSearchable()
				|| collection.getIsXmpSearchable()) {
				addMediaMetadataField = true;
			}
		} else {
			// collection name aware context
			mediaFields = new HashMap<String, String>();
			List<LunaCollectionId> collectionIds = SessionManager.getLunaCollectionIdsInContext(request);
			if (collectionIds != null) {
				for (LunaCollectionId thisLunaCollId : collectionIds) {
					Map<String, String> thisFieldList = this.inscribe.getCollectionMediaFields(thisLunaCollId);
					if (thisFieldList != null && !thisFieldList.isEmpty()) {
						mediaFields.putAll(thisFieldList);
					}
					Map<String, String> thisRecordFieldList = getRecordFields(thisLunaCollId);
					if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
						recordFields.putAll(thisRecordFieldList);
					}
				}
			}
		}

		try {
			JSONObject fields = new JSONObject();
			// send fields...

			if (recordFields != null && !recordFields.isEmpty()) {
				// Sorting by value orders the fields by display label. Names and labels are then
				// read from the same sorted map, so they stay index-aligned: a key "title" shown
				// as "Title" becomes "$record_title" at the same position as "Title". The
				// "$record_" prefix keeps record names apart from the "$media_" ones.
				recordFields = Template.MapUtil.sortByValue(recordFields);
				JSONArray recordFieldNames = new JSONArray();
				for (String name : recordFields.keySet()) {
					recordFieldNames.add("$record_" + name);
				}
				fields.put("recordFieldsName", recordFieldNames);
				fields.put("recordFieldsDisplay", JSONArray.fromObject(recordFields.values()));
			}

			if (recordSimpleFields != null && !recordSimpleFields.isEmpty()) {
				recordSimpleFields = Template.MapUtil.sortByValue(recordSimpleFields);
				JSONArray recordSimpleFieldsName = new JSONArray();
				for (String name : recordSimpleFields.keySet()) {
					recordSimpleFieldsName.add("$record_" + name);
				}
				fields.put("recordSimpleFieldsName", recordSimpleFieldsName);
				fields.put("recordSimpleFieldsDisplay", JSONArray.fromObject(recordSimpleFields.values()));
			}

			JSONArray mediaFieldNames = new JSONArray(), mediaFieldValues = null;
			if (mediaFields != null && !mediaFields.isEmpty()) {
				mediaFields = Template.MapUtil.sortByValue(mediaFields);
				mediaFieldValues = JSONArray.fromObject(mediaFields.values());
				for (String name : mediaFields.keySet()) {
					mediaFieldNames.add("$media_" + name);
				}
			} else {
				mediaFieldValues = new JSONArray();
			}

			// This entry is appended after the sorted media fields, so it always comes last, and
			// it adds one element to each array to keep names and labels aligned.
			if (addMediaMetadataField) {
				mediaFieldNames.add("mediaMetadata");
				mediaFieldValues
					.add(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_MEDIA_METADATA_FIELDS, request));
			}

			// The media keys are omitted entirely when there are neither media fields nor a
			// metadata entry.
			if (!mediaFieldNames.isEmpty()) {
				fields.put("mediaFieldsName", mediaFieldNames);
				fields.put("mediaFieldsDisplay", mediaFieldValues);
			}

			// UTF-8 is set on the response and on the writer, so the declared charset matches the
			// bytes written.
			response.setCharacterEncoding("UTF-8");
			OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
			outToCaller.write(fields.toString());
			outToCaller.flush();
			outToCaller.close();

		} catch (final Exception e) {
			// On any failure while the JSON is built or written, the error is only logged, and the
			// caller may get an empty body.
			logger.error("getSearchFields", e);
		}
	}

	/**
	 * For a valid collection, the sort choices are its record fields. For an id that is not a
	 * valid collection, they are the media fields for that id. With no collection id at all,
	 * "fields" is an empty object. The user's earlier sort selection from the session is added as
	 * "selectedSort" when one exists.
	 */
	@RequestMapping("getSortFields")
	public ModelAndView getSortFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> sortFields = new HashMap<String, String>();
		final LunaCollectionId lunaCollectionId = this.controllerHelper.getCollectionId(request);
		if (lunaCollectionId != null) {
			// if collection is real...
			if (lunaCollectionId.isValidCollection()) {
				Map<String, String> thisRecordFieldList = getRecordFields(lunaCollectionId);
				if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
					sortFields.putAll(thisRecordFieldList);
				}
			} else {
				sortFields.putAll(this.inscribe.getCollectionMediaFields(lunaCollectionId));
			}
		}
		JSONObject returnData = new JSONObject();
		// accumulate on a key that is not yet present stores the value as a plain entry, the same
		// as put.
		returnData.accumulate("fields", sortFields);
		List<String> selectedSortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
		if (selectedSortFields != null) {
			returnData.accumulate("selectedSort", selectedSortFields);
		}
		ModelAndView mv = new ModelAndView(new JsonView());
		mv.addObject("object", returnData);
		return mv;
	}

	/**
	 * Returns a JSON array of the users who own the given collections, or an empty array when
	 * there are no owners.
	 */
	@RequestMapping("getOwners")
	public void getOwners(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String collectionids = request.getParameter("collectionIds");
		LunaCollectionId lunaCollectionId = null;
		List<User> userList = new ArrayList<User>();
		List<String> userIds;
		List<String> collectionIds = new ArrayList<String>();

		// Collection ids come from the collectionIds parameter when it is sent; otherwise they are
		// gathered from the request or the session context.
		if (StringUtils.isEmpty(collectionids)) {
			lunaCollectionId = this.controllerHelper.getCollectionId(request);
			if (lunaCollectionId == null) {
				collectionIds.addAll(SessionManager.getCollectionIdsInContext(request));
			} else {
				collectionIds.add(lunaCollectionId.toString());
			}
		} else {
			// The parameter is split on commas, and entries are trimmed with blanks skipped, so
			// "12, ,34" yields ["12", "34"].
			for (String id : StringUtils.split(collectionids, ",")) {
				if (StringUtils.isNotBlank(id)) {
					collectionIds.add(id.trim());
				}
			}
		}

		userIds = this.inscribe.getAllOwnersByCollections(collectionIds);
		if (userIds != null && !userIds.isEmpty()) {
			userList = this.userService.getUsersById(userIds);
		}

		final OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
		outToCaller.write(JSONArray.fromObject(userList).toString());
		outToCaller.flush();
		outToCaller.close();
	}

	/**
	 * The type parameter defaults to Record, and valueOf throws on a name that is not an entity
	 * type. The size defaults to 20 when the parameter is missing or not numeric, because parseInt
	 * of null also throws NumberFormatException. No lookup is made unless the prefix has at least
	 * two characters.
	 */
	@RequestMapping("autoSuggest")
	public ModelAndView autoSuggest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final LunaCollectionId lunaCollectionId = this.controllerHelper.getCollectionId(request);
		ModelAndView mv = new ModelAndView(new AutoSuggestView());

		final User user = this.controllerHelper.getUser(request);
		final String field = request.getParameter(ControllerHelper.params.FINDFIELD.toString());

		final String entityTypeStr = request.getParameter(ControllerHelper.params.TYPE.toString());
		Template.entityType entityType = Template.entityType.Record;
		if (entityTypeStr != null) {
			entityType = Template.entityType.valueOf(entityTypeStr);
		}
		int num = 20;
		try {
			num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
		} catch (NumberFormatException nfe) {
		}

		final String prefix = request.getParameter(ControllerHelper.params.PREFIX.toString());
		if (prefix != null && prefix.length() > 1) {
			final java.util.Collection<String> results =
				this.inscribe.listValuesForField(lunaCollectionId, entityType, null, field, prefix, num, user);

			JSONObject ret = new JSONObject();
			JSONArray jsa = new JSONArray();
			for (final String r : results) {
				try {
					// Each stored value carries a suffix after "&&&", and only the part before it
					// is returned, so "Paris&&&42" becomes "Paris". A value without the marker
					// gives indexOf -1, which makes substring throw, so that value is skipped.
					jsa.add(r.substring(0, r.indexOf("&&&")));
				} catch (final Exception ex) {
				}
			}
			ret.accumulate("results", jsa);
			mv.addObject(ControllerHelper.params.RECORD.toString(), ret);
		}
		// The collection id is added to the model in every case, even when the prefix was too
		// short to search.
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		return mv;
	}

	@RequestMapping(value = "saveSearch", method = RequestMethod.POST)
	public void saveSearch(HttpServletRequest request, HttpServletResponse response) {
		User user = this.controllerHelper.getUser(request);
		String filterId = request.getParameter("filterId");
		String query = request.getParameter("query");
		String filterName = request.getParameter("filterName");
		String isPublic = request.getParameter("isPublic");
		String inQuickList = request.getParameter("addToQuickList");

		// An empty filterId gives -1, which marks a new filter.
		int id = StringUtils.isEmpty(filterId) ? -1 : Integer.parseInt(filterId);
		// The filter is public only for the exact string "true". It goes on the quick list
		// whenever addToQuickList is present, whatever its value.
		Filter filter = new Filter(id, filterName, query,
			user.getId(), (isPublic != null && isPublic.equals("true")), inQuickList != null);
		try {
			// When an existing id is given and the stored filter belongs to someone else, the
			// method returns without saving. When no stored filter has that id, the save goes
			// ahead.
			if (id != -1) {
				Filter existing = new MediaFilterService().getFilter(id);
				if (existing != null && existing.getOwnerId() != user.getId()) {
					return;
				}
			}
			this.inscribe.saveFilter(filter);
		} catch (Exception e) {
			logger.error("Filter save failed ", e);
		}

	}

	/**
	 * The actions are "delete", "share" (make public) and "shareX" (make private). They apply only
	 * when the session user owns the filter, and any other action does nothing. The response
	 * always redirects to manageFilters under the same servlet path.
	 */
	@RequestMapping(value = "filter", method = RequestMethod.POST)
	public ModelAndView filter(HttpServletRequest request, HttpServletResponse response) {
		User user = this.controllerHelper.getUser(request);
		String filterId = request.getParameter("filterId");
		String action = request.getParameter("actionReq");
		if (action != null) {
			MediaFilterService filterService = new MediaFilterService();
			try {
				Filter filter = filterService.getFilter(Integer.parseInt(filterId));
				if (filter != null && filter.getOwnerId() == user.getId()) {
					if (action.equals("delete")) {
						filterService.deleteFilter(Integer.parseInt(filterId));
					} else if (action.equals("share")) {
						filter.setPublic(true);
						filterService.updateFilter(filter);
					} else if (action.equals("shareX")) {
						filter.setPublic(false);
						filterService.updateFilter(filter);
					}
				}
			} catch (Exception e) {
				logger.error("Filter delete failed ", e);
			}
		}
		return new ModelAndView("redirect:" + request.getServletPath() + "/media/manageFilters");
	}

	/**
	 * The action "add" puts a filter on the user's quick list, but only if the user owns it or it
	 * is public. Any other action, including none, removes the user's association. An id of zero
	 * or below is ignored, and a non-numeric id is caught and logged.
	 */
	@RequestMapping(value = "qsList", method = RequestMethod.POST)
	public void qsList(HttpServletRequest request, HttpServletResponse response) {
		User user = this.controllerHelper.getUser(request);
		String filterIdString = request.getParameter("filterId");
		String action = request.getParameter("actionReq");

		MediaFilterService filterService = new MediaFilterService();
		try {
			int filterId = Integer.parseInt(filterIdString);
			if (filterId > 0) {
				if (action != null && action.equals("add")) {
					Filter filter = filterService.getFilter(filterId);
					if (filter != null && (filter.getOwnerId() == user.getId() || filter.isPublic())) {
						filterService.addFilterForUser(filterId, user.getId());
					}
				} else {
					// just remove associtation
					filterService.removeFilterForUser(filterId, String.valueOf(user.getId()));
				}
			}
		} catch (Exception e) {
			logger.error("Filter delete failed ", e);
		}

	}

	/**
	 * If the lookup fails, the model carries no "object" entry.
	 */
	@RequestMapping(value = "getFilters", method = RequestMethod.POST)
	public ModelAndView getFilters(HttpServletRequest request, HttpServletResponse response) {
		User user = this.controllerHelper.getUser(request);
		ModelAndView mv = new ModelAndView(new JsonView());

		MediaFilterService filterService = new MediaFilterService();
		List<Filter> filterList = null;
		try {
			filterList = filterService.getAllFiltersForUser(user.getId());
		} catch (Exception e) {
			logger.error("Filter delete failed ", e);
		}
		if (filterList != null) {
			JSONArray filterArray = JSONArray.fromObject(filterList);
			mv.addObject("object", filterArray);
		}

		return mv;
	}

	/**
	 * Returns null when the collection has no schema or the lookup throws, which is why each
	 * caller null-checks the result.
	 */
	private Map<String, String> getRecordFields(LunaCollectionId lunaCollectionId) {
		Map<String, String> recordFields = null;
		try {
			Schema schema = this.inscribe.getSchema(lunaCollectionId);
			if (schema != null) {
				// recordType is null, so we get list of fields from all recordTypes
				recordFields = this.inscribe.getRecordFields(schema, null, true);
			}
		} catch (Exception e) {
			logger.error("Failed loading record fields", e);
		}
		return recordFields;
	}

	/**
	 * Reads the display map of the template's primary entity. It returns null when there is no
	 * schema or when any step throws.
	 */
	private Map<String, String> getRecordStandardFields(LunaCollectionId lunaCollectionId) {
		Map<String, String> normalFields = null;
		try {
			Schema schema = this.inscribe.getSchema(lunaCollectionId);
			if (schema != null) {
				normalFields = schema.getTemplate().getPrimaryEntity().getFieldDisplayMap(true, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return normalFields;
	}

}
