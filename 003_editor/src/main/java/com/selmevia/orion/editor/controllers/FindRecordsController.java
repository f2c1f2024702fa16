package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.LibrarySearchField;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.util.SolrRecordUtil;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controls operations on records for independent authorities
 */
@Controller
@RequestMapping("/find/**")
public class FindRecordsController extends AbstractFindRecordsController {
	/**
	 * Passed as the first argument to every PagedResults built by listRecords.
	 */
	final private static int maximumNumberOfPages = 10;

	/**
	 * Everything after query and paging setup sits in one try block, so a schema or search failure
	 * is only logged; the view still gets the query, paging and action values added at the end.
	 */
	@Override
	protected ModelAndView listRecords(HttpServletRequest request, HttpServletResponse response, Template.entityType t, String type,
			ModelAndView mod) {
		User user = controllerHelper.getUser(request);
		ModelAndView mv = mod;
		controllerHelper.populateModelFromQS(request, mv);
		String lunaCollectionId = controllerHelper.getCollectionIdString(request);
		String part = controllerHelper.getPart(request);
			
		String q = request.getParameter("q");
		boolean isQuickSearch = request.getParameter("search") != null;
		String batchId = request.getParameter("batchId");
		int start = 0;
		// Starts as the path part; only the all/all path clears it, and a blank name also skips
		// the batch list lookup below.
		String entityName = part;
			
		LinkedHashMap<String, Object> recordIdFieldValueMap = new LinkedHashMap<String, Object>();
	
		// The path ending in "all" wins over batchId, which wins over term parsing; a quick search
		// (the search parameter is present) keeps q as sent. For example, a path ending in
		// person/all gives q "*:*" and keeps entityName "person".
		if (request.getPathInfo().toLowerCase().endsWith("all")) {
			// Search across all fields  
			q = "*:*";
			if (part.equalsIgnoreCase("all")) {
				entityName = "";
			}
		} 

		else if( batchId != null) {
			  // An empty batchId leaves q as the raw parameter and still skips term parsing.
			  if(!batchId.isEmpty()) {
				  // For example, batchId 42 gives ln_RECORD_BATCHID:42.
				  q = "ln_RECORD_BATCHID:" + batchId;
			  }
		}	 else if (!isQuickSearch) {
			List<String> searchClauses = inscribe.parseTerms(q);
			LibrarySearchField.cleanRedundantSearchTerms(searchClauses);
			StringBuilder query = new StringBuilder();
			// Clauses are appended with no separator, so any spacing or operators between them
			// must come from the clauses themselves.
			for (String eachClause : searchClauses) {
				if (eachClause.startsWith("$record_")) {
					// record entry clause: strip the prefix
					eachClause = eachClause.substring("$record_".length());
					query.append(eachClause);
				} else if (LibrarySearchField.isValidSearchField(eachClause)) {
					eachClause = LibrarySearchField.getInternalSearchClause(eachClause);
					// A recognised field clause that maps to null is dropped from the query.
					if (eachClause != null) {
						query.append(eachClause);
					}
				} else {
					query.append(eachClause);
				}
			}
			q = query.toString();
		}

		int num = inscribe.getDefaultResultsSize();
		// Offset is read before page size, so a failure while reading the page size keeps the
		// parsed offset and the default size.
		try {
			// A missing or non-numeric offset becomes 0 instead of throwing.
			start = NumberUtils.toInt(request.getParameter(PagedResults.PARAMETER_OFFSET), 0);
			num = SessionManager.getPageSize(request);
		} catch (Exception e) {
			// keep the default paging values
		}

		try {
			Schema schema = inscribe.getSchema(lunaCollectionId);
			List<String> authorityDisplayFields = 
					SessionManager.getAuthorityDisplayFields(request,
							controllerHelper.getCollectionId(request), entityName);
			List<String> authoritySortFields = 
					SessionManager.getAuthoritySortFields(request,
							controllerHelper.getCollectionId(request), entityName);

			mv.addObject(ControllerHelper.params.USER_THUMBNAIL_FIELDS.toString(), authorityDisplayFields);
			mv.addObject(ControllerHelper.params.USER_SORT_FIELDS.toString(), authoritySortFields);
			
			Map<String, String> entityFields = inscribe.getEntityFields(schema, entityName);
			entityFields = Template.MapUtil.sortByValue(entityFields);
			List<String> searchFields = new ArrayList<String>();
			List<String> sortFields = new ArrayList<String>();

			// get internal id and commit information
			searchFields.add(SearchDAO.INTERNAL._ID.toString());
			searchFields.add(SearchDAO.INTERNAL._COMMIT.toString());

			// A non-empty session list replaces the schema's entity fields completely; sort fields
			// follow the same rule on their own.
			if(authorityDisplayFields != null && authorityDisplayFields.size() > 0)
				searchFields.addAll(authorityDisplayFields);
			else
				searchFields.addAll(entityFields.keySet());
				
			if(authoritySortFields != null && authoritySortFields.size() > 0)
				sortFields.addAll(authoritySortFields);
			else
				sortFields.addAll(entityFields.keySet());
					
			SearchResponseDAO srch = inscribe.findRecords(controllerHelper.getCollectionId(request),
	    			Template.entityType.Independent, entityName,
	    			q, searchFields, sortFields, null, start, num, user);
		
			Collection<String> fields = searchFields;
			LinkedHashMap<String, String> displayFieldMap = new LinkedHashMap<String, String>();
			LinkedHashMap<String, String> internalFieldMap = new LinkedHashMap<String, String>();

			
			// j counts display fields taken; only the first four become column labels in
			// displayFieldMap, which also sets the order used by sortFieldValues, while
			// internalFieldMap gets every field.
			int j = 0;
			if(authorityDisplayFields != null && authorityDisplayFields.size() > 0) {
				for(String fieldName: authorityDisplayFields) {
					String displayName = schema.getTemplate().getDisplayName(fieldName);
		
					if (j < 4) {
						displayFieldMap.put(fieldName, displayName);
					}
					j++;
					
					// Maps the display field to the internal name of the first requested field
					// whose cleaned name matches; a display field with no match gets no internal
					// entry.
					for(String f :fields) {
						if(StringUtils.equals(srch.cleanFieldName(f), fieldName)) {
							internalFieldMap.put(inscribe.getSearcher().getInternalFieldName(f, schema.getTemplate(), Template.entityType.Record), displayName);
							break;
						}
					}
				}
			} else if (fields != null) {
				for (String f : fields) {
					String fieldName = f;
					String displayName = schema.getTemplate().getDisplayName(fieldName);
					// Fields without a display name and internal key fields are skipped and do not
					// count toward the four columns.
					if (displayName == null || SearchDAO.INTERNAL.isKey(f))
						continue;
	
					if (j < 4) {
						displayFieldMap.put(fieldName, displayName);
					}
	
					j++;
					internalFieldMap.put(inscribe.getSearcher().getInternalFieldName(f, schema.getTemplate(), Template.entityType.Record), displayName);
				}
			}
	
			List<Map<String, Collection<Object>>> fieldValueMaps = new ArrayList<Map<String, Collection<Object>>>();
			for (int i = 0; i < srch.size(); i++) {
				Map<String, Collection<Object>> resultMap = srch.getResults(i);
				Map<String, Collection<Object>> fvMap = new LinkedHashMap<String, Collection<Object>>();
				for (String f : internalFieldMap.keySet()) {
					if (resultMap.containsKey(f)) {
						fvMap.put(srch.cleanFieldName(f), resultMap.get(f));
					}
				}
				fieldValueMaps.add(fvMap);
			}
	
			// The values of recordIdFieldValueMap are cast to LinkedHashMap, so they must be that
			// type. Each one is reordered so that displayFieldMap's fields come first, in column
			// order.
			SolrRecordUtil.constructFieldValueMap(srch, recordIdFieldValueMap, true);
			for (String rid : recordIdFieldValueMap.keySet()) {
				sortFieldValues((LinkedHashMap<String, Object>) recordIdFieldValueMap.get(rid), displayFieldMap);
			}
	
			
			// Batches are looked up only when an entity is named.
			if (StringUtils.isNotBlank(entityName)) { //singly grouped records
				com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				List<MediaBatch> batches = inscribe.getMediaManager().getBatchesByAuthorityName(collection, entityName);
				mv.addObject("batchList", batches);
			} 								
			
				mv.addObject("entityName", entityName);
				mv.addObject("displayFieldMap", displayFieldMap);
				mv.addObject("recordIdFieldValueMap", recordIdFieldValueMap);
				// Paging uses the total hit count and the offset that was actually searched.
				PagedResults pagedResults = new PagedResults(maximumNumberOfPages, num);
				pagedResults.initialize(request, srch.totalNumFound(), start);
					
				mv.addObject("pagedResults", pagedResults);
				// The full entity field list, sorted by value, is offered for both sort and
				// thumbnail choices whatever the session has selected.
				Map<String, String> entityFieldList = inscribe.getEntityFields(schema, entityName);
				entityFieldList = Template.MapUtil.sortByValue(entityFieldList);  
				mv.addObject(ControllerHelper.params.FIELDS_FOR_SORT.toString(), entityFieldList);
				mv.addObject(ControllerHelper.params.FIELDS_FOR_THUMBNAIL.toString(), entityFieldList);
			
		} catch (Exception e) {
			logger.error(e);
		}
		
		// add the find/replace specific information
		mv.addObject("checkbox", true);
		mv.addObject(ControllerHelper.params.ACTION.toString(), this.formAction);
		

		mv.addObject(ControllerHelper.params.FIELDS.toString(), request.getParameter(ControllerHelper.params.FIELDS.toString()));
		mv.addObject(ControllerHelper.params.SORT.toString(), request.getParameter(ControllerHelper.params.SORT.toString()));
		// The rewritten query is returned rather than the raw q parameter, so the view sees what
		// was actually searched.
		mv.addObject(ControllerHelper.params.QUERY.toString(), q);
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(request));
		mv.addObject(ControllerHelper.params.START.toString(), start);
		mv.addObject(ControllerHelper.params.SIZE.toString(), num);
		
		mv.addObject("inListView", true);
		return mv;
	}

	@RequestMapping(value="**/find/records", method = RequestMethod.POST)
	public void findRecords(HttpServletRequest request, HttpServletResponse response) throws Exception {
		controllerHelper.getCollectionId(request);
		ModelAndView mv = new ModelAndView(new AutoSuggestView());
		
		User user = controllerHelper.getUser(request);

		String findField = request.getParameter("findField");
		// The prefix is removed by length without checking it, so a value shorter than "$record_"
		// throws StringIndexOutOfBoundsException.
		findField = findField.substring("$record_".length());
		List<String> searchFields = new ArrayList<String>();
		searchFields.add(findField);

		String findValue = request.getParameter("findValue");
		String repValue = request.getParameter("repValue");
		
		String activeIds[] = request.getParameterValues("activeIds");
		//search across activeIds
		StringBuilder q = new StringBuilder(findField).append(":").append(findValue);
		q.append(" ").append(SearchDAO.INTERNAL._ID.toString()).append("(");
		for(String id : activeIds) {
			q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
		}
		q.append(")");
		
		
		// The one-field list serves as both search and sort fields, with offset 0 and size -1.
		SearchResponseDAO srch = inscribe.findRecords(controllerHelper.getCollectionId(request),
    			Template.entityType.Record, null,
    			q.toString(), searchFields, searchFields, null, 0, -1, user);

		
	}
	/**
	 * Reorder the fields based on the display order information.
	 */
	private static void sortFieldValues(LinkedHashMap<String, Object> fieldValueMap, LinkedHashMap<String, String> orderMap) {
		// A null or empty map on either side leaves fieldValueMap unchanged.
		if (fieldValueMap == null || fieldValueMap.size() == 0 || orderMap == null || orderMap.size() == 0)
			return;

		LinkedHashMap<String, Object> newFieldValueMap = new LinkedHashMap<String, Object>();
		// Keys in orderMap come first, in orderMap order, and absent keys are skipped; leftovers
		// keep their old order. For example, values {c, a, b} with order {a, b} become {a, b, c}.
		for (String s : orderMap.keySet()) {
			if (fieldValueMap.containsKey(s)) {
				newFieldValueMap.put(s, fieldValueMap.get(s));
				fieldValueMap.remove(s);
			}
		}
		newFieldValueMap.putAll(fieldValueMap);

		// The map is rebuilt in place, so the same object held in recordIdFieldValueMap shows the
		// new order.
		fieldValueMap.clear();
		fieldValueMap.putAll(newFieldValueMap);
		return;
	}

}
