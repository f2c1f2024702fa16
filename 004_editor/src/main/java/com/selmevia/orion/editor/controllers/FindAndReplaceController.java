/*
 * Handles find-and-replace requests for a collection's records or media: it shows a field form,
 * previews matching field values, queues a bulk replace, saves one replacement and lists the
 * user's replace log. The bulk and preview handlers build their queries the same way. The
 * findField prefix picks the entity type and findReplaceOption picks the scope: the current page,
 * the whole search or the selected ids. That scope becomes a Solr query joined to an escaped
 * find-value clause. Bulk work is handed to FindReplaceManager as a FindReplace object.
 * setInscribe must run before any request, because it supplies both the Editor and the
 * ControllerHelper that every handler uses.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.FindReplace;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.FindReplaceLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.FindAndReplaceTask;
import com.selmevia.orion.editor.jobs.FindReplaceManager;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO.INTERNAL;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FindAndReplaceController {
    /**
     * Backend used for schemas, searches, loads and saves; assigning it through setInscribe also
     * rebuilds controllerHelper.
     */
    protected Editor inscribe;
    
    /**
     * View names: formView serves the form and the submit fallback, and statusView serves the
     * replace log.
     */
    protected String formView;
    protected String statusView;
    /**
     * Receives the bulk FindReplace jobs that replaceAll builds; nothing else here reads it.
     */
    protected FindReplaceManager findReplaceManager;
    /**
     * Stays null until setInscribe runs, and every handler dereferences it.
     */
    protected ControllerHelper controllerHelper = null;
    private static final Logger logger = Logger.getLogger(FindAndReplaceController.class);
 
    /**
     * Accepted values of the findReplaceOption parameter; any other number adds no scope clause,
     * so only the find clause limits the query.
     */
    public static final int FINDREPLACE_OPTION_CURRENT_PAGE = 1;
    public static final int FINDREPLACE_OPTION_SEARCH_RESULTS = 2;
    public static final int FINDREPLACE_OPTION_SELECTION = 3;
    
    
    /**
     * Copies the query-string values into the model, then adds the collection's field map sorted
     * by display value, the cached collection list and the collection id.
     */
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
        ModelAndView mv = new ModelAndView(getFormView());
        controllerHelper.populateModelFromQS(request, mv);
        
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        String part = controllerHelper.getPart(request);
        
        Map<String,String> fields = getSearchFields(schema, part);
 
        mv.addObject("FIELDS", fields);
        
        mv.addObject("collectionsInContext", inscribe.getCollectionCache());
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        return mv;
    }
    
    /**
     * Registers a task filled from the request and redirects to its watch page; if registration
     * throws, the error is only logged and the form view with FIELDS is returned instead.
     */
    @RequestMapping(value = "/replace/**", method = RequestMethod.POST)
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindingResult errors) throws ServletException, IOException, Exception {
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        String part = controllerHelper.getPart(request);
         
        ModelAndView mod = new ModelAndView(getFormView());
       
        Map<String,String> fields = getSearchFields(schema, part);
        mod.addObject("FIELDS",fields);
        
        FindAndReplaceTask frt = new FindAndReplaceTask();
        
        // The helper fills the task before the task parses the request itself; the task is then
        // checked with isValid before anything is registered.
        controllerHelper.populateTask(request,frt);
        frt.populateFromRequest(request);
        
        if(frt.isValid()){
            try {
                String jobid = inscribe.registerEvent(lunaCollectionId, frt);
                // For servlet path "/editor" and job id "42" the view becomes
                // "redirect:/editor/watch/Find_and_Replace/42".
                mod = new ModelAndView("redirect:"+request.getServletPath()+"/watch/Find_and_Replace/"+jobid);
                
            } catch (Exception e) {
                logger.error(" Find Replace failed",e);
            }
            // These attributes go on whichever view mod now holds, either the redirect or the
            // fallback form.
            mod.addObject("collectionsInContext", inscribe.getCollectionCache());
            mod.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
            return mod;
        } else {
            throw new Exception("find and replace missing require parameter");
        }
    }
    
            
    /**
     * Builds a Solr query covering every item to change and queues it as a FindReplace job, then
     * returns an empty JSON view without waiting; errors from the queue are only logged, so the
     * response looks the same either way.
     */
    @RequestMapping(value = "**/replace/all", method = RequestMethod.POST)
    protected ModelAndView replaceAll(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Subject subject = SecurityUtils.getSubject();
        
        ModelAndView mod = new ModelAndView(new JsonView());
                        
        FindAndReplaceTask frt = new FindAndReplaceTask();
        // The session's sort order is passed to the page search, which matters when offset and
        // pageSize choose a single page.
        List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
        //FOR the acrive collection  
        controllerHelper.populateTask(request,frt);
        
        // A null findField throws NullPointerException here. "$media_title" becomes "field_title"
        // with type Media, while anything else loses its first eight characters, so
        // "$record_title" becomes "title".
        String findField = request.getParameter("findField");
        Template.entityType type = Template.entityType.Record;
        
        if (findField.startsWith("$media_")){
            findField = "field_"+findField.substring("$media_".length());
            type = Template.entityType.Media;
        } else {
            findField = findField.substring("$record_".length());
        }
        
        //CHECK PERMISSION FOR THE COLLECTION 
        if((type == Template.entityType.Record && !subject.isPermitted("edit:entity:" + lunaCollectionId.toString()) && lunaCollectionId.isValidCollection())
        		|| (!lunaCollectionId.isValidCollection() && !subject.isPermitted("edit:media:" + lunaCollectionId.toString()))
        		|| (type==Template.entityType.Media && !subject.isPermitted("edit:media:" + lunaCollectionId.toString()))) {
        	
        	// Reached when records of a valid collection lack edit:entity permission, when a
        	// non-collection context lacks edit:media, or when media lacks edit:media; each
        	// permission string ends with the collection id.
        	throw new Exception("Replace Unauthoried ");	
        }
        
        // The page search fetches only the find field and the internal id, and the id is what the
        // current-page loop reads back.
        List<String> searchFields = new ArrayList<String>();
        searchFields.add(findField);
        searchFields.add(INTERNAL._ID.toString());
        String findValue = request.getParameter("findValue");
        String replaceValue = request.getParameter("repValue");
        String[] activeIds = request.getParameterValues("activeIds");
        String findReplaceOption = request.getParameter("findReplaceOption");
        String queryStr = request.getParameter("q");
        
        // Other scopes store these defaults in the job. The current-page branch resets them after
        // collecting ids, but if its search returns null the parsed page values stay and go with
        // the job.
        int pageSize = -1;
        int offset = 0;
        
        // Outside a valid collection, results are limited to media the user created, media shared
        // with the user, or public media; query "title:x" becomes "(title:x) AND (created:7 OR
        // shared:7 OR public:1* )" for user 7.
        if(!lunaCollectionId.isValidCollection()) {
        	queryStr = (StringUtils.isNotEmpty(queryStr) ? "(" + queryStr + ") AND " : "") + "("+INTERNAL._MEDIA_CREATED_BY+":"+user.getId()+" OR "+Project.INDEX_FIELD.SHARED_USER+":"+user.getId()+" OR "+MediaVo.INDEX_FIELD.IS_PUBLIC+":1* )";
        } 
       
        // The find value is trimmed and Solr-escaped, and each run of whitespace becomes AND, so
        // every word must occur: "red  barn" gives "title:(red AND barn)".
        StringBuilder q = new StringBuilder(findField).append(":(")
        .append(ClientUtils.escapeQueryChars(findValue.trim()).replaceAll("\\s+", " AND "))
        .append(")");
		// parseInt throws NumberFormatException when the option is missing or not numeric; there
		// is no default.
		int opt = Integer.parseInt(findReplaceOption);
        if (opt == FINDREPLACE_OPTION_CURRENT_PAGE) {
           
        	try {        		
         		// Integer.valueOf throws NumberFormatException for both null and bad text, so a
         		// missing pageSize or offset keeps -1 or 0.
         		pageSize = Integer.valueOf(request.getParameter("pageSize"));
         	}   catch(NumberFormatException e){
         		
         	}
        	
         	  try {
         		  offset = Integer.valueOf(request.getParameter("offset"));
         	  } catch(NumberFormatException e){
         	  }
         	  
        
        	// The user's search is rerun with the page's offset and size, limited to the three
        	// entity types, to learn which items are on the visible page.
        	if (StringUtils.isNotEmpty(queryStr)){    		
        		queryStr = "(" + queryStr + ") AND ";
        	}
        	queryStr = StringUtils.defaultString(queryStr) + INTERNAL._TYPE.toString()+":("+Template.entityType.InscribeMedia.toString()+" "+Template.entityType.Record.toString()+" "+Template.entityType.Media.toString()+") ";
            
            SearchResponseDAO srchRes = inscribe.findRecords(lunaCollectionId,null,null,queryStr,searchFields,sortFields,null,offset,pageSize);
            
            if(srchRes != null) { 
                Set<String> recordIds = new HashSet<String>();
                
                int n = srchRes.size();
                for (int i = 0; i < n; i++) {
                    Map<String, Collection<Object>> record = srchRes.getResults(i);
                    // Takes the first internal id of each hit and maps it to a record or media id;
                    // empty results are skipped, and the set keeps one entry when several hits
                    // share an item.
                    String id = ((List) record.get(INTERNAL._ID.toString())).get(0).toString();
                    
                    String recordId = (type==Template.entityType.Record)?InscribeMedia.getRecordId(id,true):InscribeMedia.getMediaId(id, true);
                    if (StringUtils.isNotEmpty(recordId)){
                        recordIds.add(recordId);
                    }
                }
                // Restricts the find query to the collected ids, separated by spaces, using the
                // record-id or media-id field to match the entity type.
                q.append(" AND ").append((type==Template.entityType.Record)?INTERNAL._RECORDID.toString():INTERNAL._MEDIAID.toString()).append(":(");
                for (String id:recordIds){
                    q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
                }
                q.append(")");
                pageSize = -1;
                offset = 0;
            }
            
        } else if (opt == FINDREPLACE_OPTION_SEARCH_RESULTS) {
            
        	// The whole user search, in parentheses, is ANDed before the find clause, with no
        	// paging.
        	if (StringUtils.isNotEmpty(queryStr)){    		
        		q.insert(0, "(" + queryStr + ") AND ");
        	}
        
        } else if (opt == FINDREPLACE_OPTION_SELECTION) {
           
         	// Selected ids are matched against the internal id field exactly as sent, after
         	// escaping; a request without activeIds throws NullPointerException in this loop.
         	q.append(" AND ").append(INTERNAL._ID.toString()).append(":(");
        	for (String id:activeIds){
        		q.append(ClientUtils.escapeQueryChars(id)).append(" ");
        	}
        	q.append(")");
        	 
        }
        
        // The job carries the final query, field, values, entity type, collection, user id and
        // page values. The task object is not passed on and only feeds the isValid check below.
        FindReplace findReplaceObj = new FindReplace(q.toString(),findField,findValue,replaceValue,type.toString(),lunaCollectionId.toString(),user.getId(),pageSize,offset);
        frt.setFindField(findField);
        frt.setFindValue(findValue);
        frt.setQuery(q.toString());
        frt.setReplaceField(findField);
        frt.setReplaceValue(replaceValue);
        // An invalid task throws and nothing is queued.
        if(frt.isValid()){
        	
            try {
            	findReplaceManager.add(findReplaceObj);
            } catch (Exception e) {
                logger.error("Find replace failed ",e);
            }
            
        } else {
            throw new Exception("find and replace missing require parameter");
        }
        return mod;
        
    }
    
    /**
     * Shows the current user's replace log in the reverse of the order the log service returns,
     * with a map from collection id to name built from the cached collections. On SQLException the
     * trace is printed and a null list reaches the view.
     */
    @RequestMapping(value = "**/replace/status", method = RequestMethod.GET)
    protected ModelAndView replaceStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        ModelAndView mv = new ModelAndView(statusView);
        User user = controllerHelper.getUser(request);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        List<FindReplace> findReplaceList = null;
        Map<String,String> collectionNames = new HashMap<String,String>();
        List<com.selmevia.inscribe.domain.Collection> collectionCache =  inscribe.getCollectionCache();
        if (collectionCache != null){
        	for (com.selmevia.inscribe.domain.Collection c:collectionCache){
        		collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
        	}
        }
        
        try {
        	findReplaceList = FindReplaceLogService.getFindReplaceLogByUserId(user.getId());
        	Collections.reverse(findReplaceList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
         
        mv.addObject("findReplaceList", findReplaceList);
        mv.addObject("lunaCollectionId", lunaCollectionId);
        mv.addObject("collectionNameMap", collectionNames);
        
        return mv;
    }

    /**
     * Previews matches. It builds a scoped query, finds the matching records or media, then
     * fetches their find-field values again and keeps only values containing the find value,
     * returning a JSON array of field-to-values maps under "object".
     */
    @RequestMapping(value = "**/replace/find", method = RequestMethod.POST)
    public ModelAndView findRecords(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        ModelAndView mv = new ModelAndView(new JsonView());
       
        User user = controllerHelper.getUser(request);
        String findField = request.getParameter("findField");
        Template.entityType type = Template.entityType.Record;
        
        List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
       
        if (findField.startsWith("$media_")){
            findField = "field_"+findField.substring("$media_".length());
            type = Template.entityType.Media;
        } else {
            findField = findField.substring("$record_".length());
        }
        
        List<String> searchFields = new ArrayList<String>();
        searchFields.add(INTERNAL._ID.toString());
        searchFields.add(INTERNAL._COLLECTION.toString());
        String findValue = request.getParameter("findValue");
        String[] activeIds = request.getParameterValues("activeIds");
        String findReplaceOption = request.getParameter("findReplaceOption");
        // defaultString turns a missing q into "", so the isNotEmpty checks below also cover null.
        String queryStr = StringUtils.defaultString(request.getParameter("q"));
        // The query starts as a type filter on InscribeMedia plus either Record or Media,
        // depending on the findField prefix.
        StringBuilder q = new StringBuilder(INTERNAL._TYPE.toString())
        .append(":(").append(Template.entityType.InscribeMedia.toString())
        .append(" ");
        
        if(type == Template.entityType.Record) {
        	q.append(Template.entityType.Record.toString());
        } else {
        	q.append(Template.entityType.Media.toString());
        }
        
        q.append(") ");
        
        int opt = Integer.parseInt(findReplaceOption);
        int pageSize = -1;
        int offset = 0;
        if (opt == FINDREPLACE_OPTION_CURRENT_PAGE) {
            
        	try {        		
         		pageSize = Integer.valueOf(request.getParameter("pageSize"));
         	}   catch(NumberFormatException e){
         		
         	}
        	
         	  try {
         		  offset = Integer.valueOf(request.getParameter("offset"));
         	  } catch(NumberFormatException e){
         	  }
         	  
        	// The user query is prefixed, without parentheses, to both the preview query and the
        	// page search.
        	if (StringUtils.isNotEmpty(queryStr)){
        		q.insert(0, queryStr + " AND ");
        		queryStr = queryStr + " AND ";
        	}
        	
        	queryStr = queryStr + INTERNAL._TYPE.toString()+":("+Template.entityType.InscribeMedia.toString()+" "+Template.entityType.Record.toString()+" "+Template.entityType.Media.toString()+") ";
            
            // Same page lookup as in replaceAll: the visible page's hits are turned into the
            // record or media ids that scope the preview.
            SearchResponseDAO srchRes = inscribe.findRecords(lunaCollectionId,null,null,queryStr,searchFields,sortFields,null,offset,pageSize);
            
            if(srchRes != null) {
                Set<String> recordIds = new HashSet<String>();
                
                int n = srchRes.size();
                for (int i = 0; i < n; i++) {
                    Map<String, Collection<Object>> record = srchRes.getResults(i);
                    String id = ((List) record.get(INTERNAL._ID.toString())).get(0).toString();
                    
                    String recordId = (type==Template.entityType.Record)?InscribeMedia.getRecordId(id,true):InscribeMedia.getMediaId(id, true);
                    if (StringUtils.isNotEmpty(recordId)){
                        recordIds.add(recordId);
                    }
                }
                q.append(" AND ").append((type==Template.entityType.Record)?INTERNAL._RECORDID.toString():INTERNAL._MEDIAID.toString()).append(":(");
                for (String id:recordIds){
                    q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
                }
                q.append(")");
            }
            
            // Reset so the media search below returns every match of the id-limited query rather
            // than one page.
            offset = 0;
            pageSize = -1;
            
        } else if (opt == FINDREPLACE_OPTION_SEARCH_RESULTS) {
            
        	
        	if (StringUtils.isNotEmpty(queryStr)){
        		q.insert(0, queryStr + " AND ");
        	}
        
        } else if (opt == FINDREPLACE_OPTION_SELECTION) {
           
        	// Selected ids are converted to record or media ids and duplicates removed, and ids
        	// that convert to empty are dropped.
        	Set<String> ids = new HashSet<String>();
        	for (String id:activeIds){
        		String thisId = null;
        		if(type == Template.entityType.Record) {
        			thisId= InscribeMedia.getRecordId(id,true);
        		} else {
        			thisId= InscribeMedia.getMediaId(id, true);
        		}
        		if (StringUtils.isNotEmpty(thisId)){
            		ids.add(thisId);
        		} 
        	}
        	
        	if (!ids.isEmpty()){
        		q.append(" AND ");
        		if (type == Template.entityType.Record){
        			q.append(INTERNAL._RECORDID.toString());
        		} else { 
        			q.append(INTERNAL._MEDIAID.toString());
        		}
        	}
        	q.append(":(");
        	for (String id:ids){
        		q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
        	}
        	q.append(")");
        	 
        }
       // The escaped find-value clause is appended last, after whichever scope clause was built.
       q.append(" AND ").append(findField).append(":(")
        .append(ClientUtils.escapeQueryChars(findValue.trim()).replaceAll("\\s+", " AND "))
        .append(")");
       
        // The preview search covers only the current collection.
        List<LunaCollectionId> currentCollectionIds = new ArrayList<LunaCollectionId>();
		currentCollectionIds.add(lunaCollectionId);
       
		// This first search decides which items match; the id and collection fields are requested.
		InscribeMediaSearchResult mediaResult = inscribe.findRecordMedia(currentCollectionIds, user, q.toString(),null,null,true,searchFields,sortFields,null,offset,pageSize);
                
        if(mediaResult != null && CollectionUtils.isNotEmpty(mediaResult.getMediaList())){
            
        	// Collects the record id, or the media id as text, of each matching item for the
        	// second lookup.
        	Set<String> ids = new HashSet<String>();
        	
        	JSONArray recordsListJson = new JSONArray();
            Map<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
            
            int n = mediaResult.getMediaList().size();
            for (int i = 0; i < n; i++) {
                InscribeMedia record = mediaResult.getMediaList().get(i);
            	if(type == Template.entityType.Record) {
	            	ids.add(record.getRecordId());
            	
	            } else {
	            	
	            	ids.add(String.valueOf(record.getMediaId()));
	            	 
	            }
            }
            StringBuilder matchedRecordsQuery = new StringBuilder();
            // The searchFields list is reused; the second query fetches the find field and the
            // internal id.
            searchFields.clear();
            searchFields.add(findField);
            searchFields.add(INTERNAL._ID.toString());
            for (String id:ids){
        		matchedRecordsQuery.append(id).append(" ");
        	}
            // Fetches every document of the matched ids, with offset 0 and size -1; the ids are
            // joined by spaces without escaping.
            SearchResponseDAO srchRes =  inscribe.findRecords(lunaCollectionId,null,null,(type==Template.entityType.Record?INTERNAL._RECORDID:INTERNAL._MEDIAID).toString()+":("+matchedRecordsQuery.toString()+")",searchFields,sortFields,null,0,-1);
            
            if(srchRes != null) {
                
                
                int y = srchRes.size();
                for (int x = 0; x < y; x++) {
                    Map<String, Collection<Object>> record = srchRes.getResults(x);
                    // Each non-id field of a hit is pruned to the values that contain the
                    // untrimmed find value, compared case-sensitively, and every value is cast to
                    // String.
                    for (String key : record.keySet()) {
                        Collection<Object> valueList = record.get(key);
                        
                        if (valueList.isEmpty()) continue;
                    
                        //keep only the values that actually contain the find value
                        if (!key.equals(INTERNAL._ID.toString())){
                            // Removing through the iterator edits the result's own collection in
                            // place.
                            Iterator<Object> valueItr = valueList.iterator();
                            while (valueItr.hasNext()){
                                String value = (String)valueItr.next();
                                if (!StringUtils.contains(value, findValue)){
                                    valueItr.remove();
                                } 
                            }
                        }
                        if (!valueList.isEmpty()){
                        	// Keys are cleaned with cleanFieldName, so the containsKey check below
                        	// compares findField against the cleaned name.
                        	fieldValueMap.put(srchRes.cleanFieldName(key), valueList);
                        } 
                    }
                    //determine if it contains the field, possibly the field is not first field index
                    if (fieldValueMap.containsKey(findField)){
                        recordsListJson.add(fieldValueMap);
                    }
                    fieldValueMap.clear();
                
                }
            }
            
            // "object" is set only when the first search found items; otherwise the JSON view has
            // no object.
            mv.addObject("object", recordsListJson );
        }
        
        return mv;
        
    }

    /**
     * Replaces one value of one record or media item named by activeId, and always returns an
     * empty JSON view.
     */
    @RequestMapping(value = "**/replace/save", method = RequestMethod.POST)
    public ModelAndView replaceSave(HttpServletRequest request, HttpServletResponse response ) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        Template.entityType type = Template.entityType.Record;

        String findField = request.getParameter("findField");
         
        if (findField.startsWith("$media_")){
             // The media prefix is stripped without adding "field_", so addOrReplaceValue receives
             // the bare name.
             findField = findField.substring("$media_".length());
            type = Template.entityType.Media;
        } else {
            findField = findField.substring("$record_".length());
        }
        
        String replaceValue = request.getParameter("repValue");
        String id = request.getParameter("activeId");
        int repValueIndex = 0;
        
        Subject subject = SecurityUtils.getSubject();
        // Permission depends only on entity type here; the collection's validity is not checked.
        if((type == Template.entityType.Record && !subject.isPermitted("edit:entity:" + lunaCollectionId.toString()))
        		|| (type==Template.entityType.Media && !subject.isPermitted("edit:media:" + lunaCollectionId.toString()))) {
        	
        	throw new Exception("Replace Unauthoried ");	
        }
        
        if(type == Template.entityType.Record) {
                                    
            // Loads the record by the record id derived from activeId; if no record is found,
            // nothing is saved and no error is raised.
            Record r = inscribe.getRecord(lunaCollectionId,InscribeMedia.getRecordId(id, true),user);
            if(r != null){
                  // repValueIndex chooses which value of the field to replace; a missing or
                  // non-numeric value falls back to 0 through NumberUtils.toInt.
                  repValueIndex = NumberUtils.toInt(request.getParameter("repValueIndex"),0);
                  r.addOrReplaceValue(findField, replaceValue,repValueIndex);
                  // The save records a note naming the field, and the index is committed after the
                  // save.
                  inscribe.saveRecord(inscribe.getSchema(lunaCollectionId), r, user, "Find Replace of field "+findField);
                  inscribe.commitIndex();
    
            }
        } else {
            // Media is loaded by the media id derived from activeId and saved with the same note;
            // a missing item is skipped.
            MediaVo media =inscribe.getMediaXml(lunaCollectionId, InscribeMedia.getMediaId(id, true), true);
            if(media != null) {
                    media.addOrReplaceValue(findField, replaceValue);
                    inscribe.saveMedia(lunaCollectionId, media, user, "Find Replace of field "+findField, true);
            }
        } 
        return new ModelAndView(new JsonView());
    }
    
    /**
     * Uses record fields of the given part for a valid collection and the collection's media
     * fields otherwise, then sorts the map by value for display.
     */
    private Map<String,String> getSearchFields(Schema schema, String part){
        Map<String,String> fields = null;
        
        if(schema.getLunaCollectionId().isValidCollection()) {
            fields = inscribe.getRecordFields(schema, part);
        } else {
            fields = inscribe.getCollectionMediaFields(schema.getLunaCollectionId());
        }
        fields = Template.MapUtil.sortByValue(fields);
        return fields;
    }

 
    /**
     * Each call builds a fresh ControllerHelper around the new Editor, so the two always refer to
     * the same backend.
     */
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        controllerHelper = new ControllerHelper(inscribe);
    }
    
    public String getFormView() {
        return formView;
    }

    public void setFormView(String formView) {
        this.formView = formView;
    }

    public String getStatusView() {
        return statusView;
    }

    public void setStatusView(String statusView) {
        this.statusView = statusView;
    }

    public FindReplaceManager getFindReplaceManager() {
        return findReplaceManager;
    }

    public void setFindReplaceManager(FindReplaceManager findReplaceManager) {
        this.findReplaceManager = findReplaceManager;
    }
    
}
