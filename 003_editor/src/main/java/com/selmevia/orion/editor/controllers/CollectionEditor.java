/*
 * Serves the pages and JSON endpoints for listing, creating, editing and deleting media
 * collections, for uploading header graphics and for rebuilding indexes. Handlers that change data
 * check the current Shiro subject's permissions before touching any collection. They then read
 * collections from the cache held by the injected Editor and write changes in a fixed order: the
 * database through CollectionService, the schema document in the repository, the cache, and
 * finally an export to the viewer through MediaCollectionExporter. Creation and deletion also add
 * or purge permissions through PermissionSetupRequester. Form posts share private helpers that
 * turn parallel request lists into buy-link and OAI mapping maps. setInscribe must run before any
 * request, because it also builds the ControllerHelper used to resolve the current user.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.Sps;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.BookSearchTextRebuilder;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.MediaBatchElementsRebuilder;
import com.selmevia.orion.editor.domain.service.SolrIndexRebuilder;
import com.selmevia.orion.editor.domain.service.SourceCloudUploader;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.views.JsonView2;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Mapped under any path ending in /collection. The ModelAndView redirects in this class start at
 * /e/collection and leave any prefix to Spring, while the raw sendRedirect calls spell out a path
 * starting with /editor.
 */
@Controller
@RequestMapping("**/collection")
public class CollectionEditor {
	
	/**
	 * Gives access to the collection cache, schemas, templates, repository and exporter that
	 * nearly every handler goes through. Setting it also rebuilds controllerHelper.
	 */
	protected Editor inscribe;
	/**
	 * Rebuilds the library search index for one collection in refreshLibraryIndex, after that
	 * collection's old entries have been deleted from the searcher.
	 */
	protected SolrIndexRebuilder inscribeReIndexer;
	/**
	 * Used only by rebuildBookText. Whether the page offers that action is decided separately by
	 * bookTextRebuildEnabled.
	 */
	protected BookSearchTextRebuilder bookTextRebuilder;
	/**
	 * Consulted by refreshLibraryIndex, which calls rebuild only when isEnabled reports true.
	 */
	protected MediaBatchElementsRebuilder batchElementsRebuilder;
	/**
	 * View name rendered both for the collection edit page and for the creation form; the form
	 * sets isCreateNew so the view can tell the two apart.
	 */
	protected String view;
	/**
	 * Folder where header graphics are written, listed and deleted. File names are appended by
	 * plain string concatenation, so the value must end with a path separator.
	 */
	protected String graphicDirectoryPath;
	/**
	 * Public URL prefix; it is joined with "/" and a file name to build the graphic URLs returned
	 * to the page.
	 */
	protected String graphicUrlBasePath;
	/**
	 * Stays null until setInscribe runs, because it is built from the Editor.
	 */
	protected ControllerHelper controllerHelper = null;
	/**
	 * After a collection is created or deleted, this requests or purges its permissions. Each use
	 * logs in first, and a failed login is only logged.
	 */
	protected PermissionSetupRequester permissionSetupRequester;
	/**
	 * Passed to the collection page as isBookTextRebuildEnabled.
	 */
	protected boolean bookTextRebuildEnabled = false;
	
    private static final Logger log = Logger.getLogger(CollectionEditor.class);
    /**
     * Upper bound on media-count polls in refreshIndex. With a 3 second pause between polls, the
     * wait lasts at most 100 pauses, about 300 seconds.
     */
    private static final int MAX_RETRY = 100;
    /**
     * Batch size that refreshIndex hands to addToLunaIndex when it re-exports a collection; it can
     * be changed through setBatchSize.
     */
    private int batchSize = 500;
    
    /**
     * Resolves the localized text added to an upload result when a graphic with the same name
     * already exists.
     */
    private MessageSource messageSource;

    
    // Base URL calls

    @RequestMapping(value = "/collections", method = RequestMethod.GET)
    protected ModelAndView getCollections(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Landing handler. It filters the default entry out of the cache and then picks one of
    	// four outcomes. With no collections, a user who may create one goes to the creation form.
    	// If the session's current collection exists, it opens that collection. For a
    	// schema-editor request it opens the first collection. Otherwise it renders the plain
    	// list. The checks run in that order, so an empty cache never reaches the list branch for
    	// creators.
    	List<Collection> collectionCache = inscribe.getCollectionCache();
        List<Collection> collectionList = new ArrayList<Collection>();  
        
        // if schema editor is forced in the request
        String isSchemaEditorRequest = request.getParameter(ParameterManager.ParamNames.schemaEditor.toString());
        // Stays false for a missing or empty parameter, and for any value that
        // Boolean.parseBoolean does not read as a case-insensitive "true".
        boolean schemaEditorRequest = false;
        if (isSchemaEditorRequest != null && !isSchemaEditorRequest.isEmpty()) {
        	schemaEditorRequest = Boolean.parseBoolean(isSchemaEditorRequest);
        }
        
        // Collection id remembered in the session by getCollection. It may be null, in which case
        // it matches nothing below.
        String lcid = SessionManager.getCurrentCollection(request);
        boolean isValidCollection = false;
        
        // PERMISSION CHECK
        Subject subject = SecurityUtils.getSubject();
  		
		// Super admins may reach the creation form even without the create:collection permission.
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());
        
        // Drops the entry whose id string is "DEFAULT~0~0". Elsewhere that entry serves only as a
        // source of defaults (repository base path and SPS entries) and is never offered for
        // editing.
        if (collectionCache != null && !collectionCache.isEmpty()) {
        	collectionList = new ArrayList<Collection>();	       
	        Iterator<Collection> iter = collectionCache.iterator();
	     
	    	while (iter.hasNext()) {
	    		Collection col = iter.next();    	
	    		if (!(col.getCollectionIdString().equals("DEFAULT~0~0"))) {
	    			collectionList.add(col);			    		
	    		} 
	    	}
        } 
        
		// Only reached with an empty list. Users who cannot create collections fall through and
		// get the list view with nothing in it.
		if (collectionList == null || collectionList.size() == 0) {
			if (isSuperAdmin || subject.isPermitted("create:collection")) {
				// no collections yet and the user may create one, go to form
				return new ModelAndView("redirect:/e/collection/form");
			}
		}

		// if the current collection is valid, load its page immediately
		for (Collection col : collectionList) { 
			// The comparison ignores case, so a session id that differs only in case still counts
			// as a match; the redirect then uses the session value as stored.
			if (col.getCollectionIdString().equalsIgnoreCase(lcid)){
				isValidCollection = true;
				break;
			}
		}
		// Example: the session holds no valid id, schemaEditor=true, and the cache holds
		// collections A and B besides the default entry; the user is sent to A's page.
		if (isValidCollection) {
			return new ModelAndView("redirect:/e/collection/" + lcid);
		} else if (schemaEditorRequest && collectionList.size() > 0) {
			// default to the first collection if a correct collection is not set
			return new ModelAndView("redirect:/e/collection/" + collectionList.get(0).getId().toString());
		}
		
		// Reached when nothing above redirected: either there is no session match and no
		// schema-editor request, or the list is empty and the user has no create rights.
		ModelAndView collectionListView = new ModelAndView("schema/collectionList");
		collectionListView.addObject("collectionList", collectionList);
		collectionListView.addObject("isCollectionEditor", true);

		return collectionListView;
    }
    
    @RequestMapping(value = "/{lcid}", method = RequestMethod.GET)
    protected ModelAndView getCollection(HttpServletRequest request, HttpServletResponse response, @PathVariable(value = "lcid") String lcid) throws Exception {
    	// Builds the edit page for one collection from its schema, its cached Collection entry and
    	// the sidebar data for all other collections.
    	ModelAndView m = new ModelAndView(view);
    	
    	// check permissions first
   		Subject subject = SecurityUtils.getSubject();
        // Users without the collection-manager permission are sent away. Those who also lack the
        // template-manager permission go to the server root; those who can create, edit or delete
        // templates go to the template UI. A template manager with none of those three permissions
        // falls through and gets this page.
        if (!subject.isPermitted(PermissionManager.getLunaCollectionManager())) {
        	if (!subject.isPermitted(PermissionManager.getLunaTemplateManager())) {
        		// if user can't access both collection or template, redirect to the main page
        		return new ModelAndView("redirect:" + "http://" + request.getServerName() + (request.getServerPort() == 80 ? "" : ":" + request.getServerPort()));
        	} else {
        		if (subject.isPermitted("create:template") || subject.isPermitted("edit:template") || subject.isPermitted("delete:template")) {
        			// if user can manipulate templates, send to template ui
        			return new ModelAndView("redirect:/e/template/templates");
        		}
        	}  	
        } 
        
    	// The default entry never gets an edit page.
    	if (lcid.equals("DEFAULT~0~0")) {
    		return new ModelAndView("redirect:/e/collection/collections");
    	}

    	List<Collection> collectionCache = inscribe.getCollectionCache();
        List<Collection> collectionList = null;
        
    	// A missing schema means the repository does not know the id, so the user goes back to the
    	// list.
    	Schema collectionSchema = inscribe.getSchema(lcid);
    	if (collectionSchema == null) {
    		return new ModelAndView("redirect:/e/collection/collections");
    	}
    	// Super admins also see the schema's recorded creator, which editCollection lets them
    	// replace through the collectionOwner parameter.
    	if (subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
    		m.addObject("isSuperAdmin", true);
    		m.addObject("owner", CollectionTools.getCreator(collectionSchema.getDocument()));
    	}
    	    	    	
    	// get other related values regarding xml info
        HashMap<String,String> collectionInfoMap = new HashMap<String, String>();
       
        // Insertion order matters. The blank "--" choice and the media filename entry go in first,
        // then every template field keyed by its real name with its display name as the value, and
        // the whole map is reordered afterwards.
        Map<String,String> fieldMap = new LinkedHashMap<String, String>();
        fieldMap.put("", "--");
        fieldMap.put("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
       
        // use real name for field
        List<String> fieldList = collectionSchema.getTemplate().getFieldList();
        if (fieldList != null) {
	        for (String fn : fieldList) {
	            fieldMap.put(fn, collectionSchema.getTemplate().getDisplayName(fn));
	        }
        }

        // The date-field loop below walks this reordered map, so date choices appear in the same
        // order as the general field list.
        fieldMap = Template.MapUtil.sortByValue(fieldMap);

    	Collection thisCollection = null;
    	// get other collections and their information, for side bar purposes
        if (collectionCache != null && !collectionCache.isEmpty()){
	        // One pass serves three purposes: it builds the sidebar list without the default
	        // entry, finds the requested collection, and stores an XML info string for each
	        // collection that has a schema.
	        Iterator<Collection> iter = collectionCache.iterator();
	        collectionList = new ArrayList<Collection>();	        
	        while (iter.hasNext()) {
	        	Collection col = iter.next();  
	        	if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
	        		collectionList.add(col);
	        		if (col.getCollectionIdString().equals(lcid)){
	        			thisCollection = col;
	        		}
	        		Schema s = inscribe.getSchema(col.getCollectionIdString());
	        		if (s != null) {
	        			collectionInfoMap.put(col.getCollectionIdString(), CollectionTools.getXmlInfo(s.getDocument()));
	        		}
	        	}
	        }
        }
    	    		     		
    	// Covers a schema that exists while the cache has no matching entry; this also counts as
    	// an unknown collection. Only after this check is the id stored as the session's current
    	// collection, so getCollections will later jump straight back here.
    	if (thisCollection == null) {
    		return new ModelAndView("redirect:/e/collection/collections");
    	}
    	 
    	// set it in session context
        SessionManager.setCurrentCollection(request, lcid);
        
        String collectionName = thisCollection.getCollectionName();
        m.addObject("collName", collectionName);

        // get template name
        String pdname = collectionSchema.getTemplate().getPrimaryEntity().getDisplay();
        m.addObject("selectedTemplate", pdname);
        
        // put dc fields
	    LinkedHashMap<String, String> dcFieldMap = new LinkedHashMap<String, String>();
        // Fixed list of Dublin Core element names offered as OAI mapping targets.
        // getCollectionForm builds the same list, so both pages offer identical choices.
        dcFieldMap.put("Title", "Title");
        dcFieldMap.put("Creator", "Creator");
        dcFieldMap.put("Subject", "Subject");
        dcFieldMap.put("Description", "Description");
        dcFieldMap.put("Publisher", "Publisher");
        dcFieldMap.put("Contributor", "Contributor");
        dcFieldMap.put("Date", "Date");
        dcFieldMap.put("Type", "Type");
        dcFieldMap.put("Format", "Format");
        dcFieldMap.put("Identifier", "Identifier");
        dcFieldMap.put("Source", "Source");
        dcFieldMap.put("Language", "Language");
        dcFieldMap.put("Relation", "Relation");
        dcFieldMap.put("Coverage", "Coverage");
        dcFieldMap.put("Rights", "Rights");

        m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
        m.addObject("templates", inscribe.listTemplateNames());
        m.addObject("fieldList", fieldMap);
        m.addObject("dcFieldList", dcFieldMap);
     
        // begin to assign oai mappings and fixed fields
        HashMap<String, ArrayList<String>> oaiMappings = thisCollection.getOaiFieldMap();
        // Maps each source field to the DC elements it feeds, in the shape that buildOaiMappings
        // produces from the form's encoded entries.
        m.addObject("oaiMappings", oaiMappings);
        
        // all the who, what, where, when fields
        String titleField = thisCollection.getTitleField();
        List<String> whoFields = thisCollection.getWhoFields();
        List<String> whatFields = thisCollection.getWhatFields();
        List<String> whereFields = thisCollection.getWhereFields();
        List<String> whenFields = thisCollection.getWhenFields();
        List<String> summaryFields = thisCollection.getSummaryFields();
        
        m.addObject("titleField", titleField);
        m.addObject("whoFields", whoFields);
        m.addObject("whatFields", whatFields);
        m.addObject("whereFields", whereFields);
        m.addObject("whenFields", whenFields);
        m.addObject("summaryFields", summaryFields);
        
        // more fixed fields and gallery features
        String introductionText = thisCollection.getShortDescription();
        String headerGraphicUrl = thisCollection.getHeaderGraphicUrl();
        Integer defaultGroupId = thisCollection.getDefaultGroupId();
        Boolean useAsDefault = thisCollection.getUseAsDefault();
        String theme = thisCollection.getTheme();
        List<String> thumbFields = thisCollection.getThumbFields();
        List<String> sortFields = thisCollection.getSortFields();
        List<String> relatedItemFields = thisCollection.getRelatedItemFields();
        
        // more fields
        String canonicalServerAddress = thisCollection.getCanonicalServerAddress();
        String buyButtonBaseUrl = thisCollection.getBuyButtonBaseUrl();
        Map<String,String> buyButtonParams = thisCollection.getBuyButtonParamMap();
        String buyButtonCustomText = thisCollection.getBuyButtonCustomText(); 
        
        String defaultDateField = thisCollection.getDefaultDateField();
        List<String> dateFields = collectionSchema.getTemplate().getDateFields();
        // Date options keep the blank "--" first. They then take from fieldMap only the keys the
        // template lists as date fields, reusing their display names. Example: fieldMap with title
        // and created, and template date fields [created], gives {"": "--", "created": its display
        // name}.
        Map<String,String> dateFieldMap = new LinkedHashMap<String,String>();
        dateFieldMap.put("","--");
        if (!dateFields.isEmpty()) {
            for (String f : fieldMap.keySet()) {
            	if (dateFields.contains(f)) {
            		dateFieldMap.put(f, fieldMap.get(f));
            	}
            }
        }
        
        m.addObject("introductionText", introductionText);
        m.addObject("headerGraphicUrl", headerGraphicUrl);
        m.addObject("defaultGroupId", defaultGroupId);
        m.addObject("useAsDefault", useAsDefault);
        m.addObject("theme", theme);
        m.addObject("thumbFields", thumbFields);
        m.addObject("sortFields", sortFields);
        m.addObject("relatedItemFields", relatedItemFields); 
        
        m.addObject("canonicalServerAddress", canonicalServerAddress);        
        m.addObject("buyButtonBaseUrl", buyButtonBaseUrl);
        m.addObject("buyButtonParams", buyButtonParams);        
        m.addObject("buyButtonCustomText", buyButtonCustomText);  
        
        m.addObject("dateFields", dateFieldMap);
        m.addObject("defaultDateField", defaultDateField);
                
        boolean isUserDefinedFieldsDisplayed = thisCollection.getIsUserDefinedFieldsDisplayed();
        boolean isExifDisplayed = thisCollection.getIsExifDisplayed();
        boolean isIptcDisplayed = thisCollection.getIsIptcDisplayed();
        boolean isXmpDisplayed = thisCollection.getIsXmpDisplayed();
        boolean isUserDefinedFieldsSearchable = thisCollection.getIsUserDefinedFieldsSearchable();
        boolean isExifSearchable = thisCollection.getIsExifSearchable();
        boolean isIptcSearchable = thisCollection.getIsIptcSearchable();
        boolean isXmpSearchable = thisCollection.getIsXmpSearchable();
        boolean imageAnalysisEnabled = thisCollection.getImageAnalysisEnabled();
        boolean isUploadSource = thisCollection.getIsUploadSource();
        boolean isShared = thisCollection.getIsShared();
        
        m.addObject("isUserDefinedFieldsDisplayed", isUserDefinedFieldsDisplayed);
        m.addObject("isExifDisplayed", isExifDisplayed);
        m.addObject("isIptcDisplayed", isIptcDisplayed);
        m.addObject("isXmpDisplayed", isXmpDisplayed);
        m.addObject("isUserDefinedFieldsSearchable", isUserDefinedFieldsSearchable);
        m.addObject("isExifSearchable", isExifSearchable);
        m.addObject("isIptcSearchable", isIptcSearchable);
        m.addObject("isXmpSearchable", isXmpSearchable);
        m.addObject("imageAnalysisEnabled", imageAnalysisEnabled);
        m.addObject("isUploadSource", isUploadSource);
        m.addObject("isShared", isShared);

        // with image analysis field
        m.addObject("isLabelFacetEnabled", thisCollection.isLabelFacetEnabled());
        m.addObject("isLandmarkFacetEnabled", thisCollection.isLandmarkFacetEnabled());
        
        // for convenience
        m.addObject("lcid", lcid);
        
        m.addObject("lunaCollectionId", lcid);
        m.addObject("collectionInfoMap", collectionInfoMap);

        // this is the indicator of collection editor
        m.addObject("isCollectionEditor", true);
        
        // for image analysis field type
        m.addObject("labelFieldName", "IA_label");
        m.addObject("landmarkFieldName", "IA_landmark");
        
        // Get the cloud storage information for each media source/suppl
        CloudStorageProperty cloudProp = thisCollection.getCloudStorageProperty();
        // Decodes the cloud settings for the page from the per-element storage mode map. Mode 1
        // means upload and remove from local, mode 2 means upload only. Any other value, including
        // 0 or a missing entry, leaves both flags unchanged.
        if (cloudProp != null) {
        	m.addObject("isCloudEnabled", true);
        	if (cloudProp != null && cloudProp.getCloudType() != null) {
            	m.addObject("cloudType", cloudProp.getCloudType().toUpperCase());
            }
        	// only supports source OR suppl upload for now
            if (cloudProp.getMediaStorageModeMap() != null) {
            	// SOURCE and SUPPL modes are read from the same map. editCollection and
            	// createCollection write the same mode under both keys whenever they write any.
            	Integer sourceStorageMode = cloudProp.getMediaStorageModeMap().get(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString());
            	Integer supplStorageMode = cloudProp.getMediaStorageModeMap().get(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            	
            	boolean isSupplSrcInCloud = false;
            	boolean isRemoveSupplSrcFromLocal = false;

            	if (sourceStorageMode != null) {
            		if (sourceStorageMode.equals(1)) {
            			isSupplSrcInCloud = true;
            			isRemoveSupplSrcFromLocal = true;
            		} else if (sourceStorageMode.equals(2)) {
            			isSupplSrcInCloud = true;
            			isRemoveSupplSrcFromLocal = false;
            		}
            	}
            	
            	// The SUPPL mode is applied after the SOURCE mode and overwrites its result when
            	// present. Example: SOURCE 1 and SUPPL 2 show "in cloud" without "remove from
            	// local".
            	if (supplStorageMode != null) {
            		if (supplStorageMode.equals(1)) {
            			isSupplSrcInCloud = true;
            			isRemoveSupplSrcFromLocal = true;
            		} else if (supplStorageMode.equals(2)) {
            			isSupplSrcInCloud = true;
            			isRemoveSupplSrcFromLocal = false;
            		}
            	}
            	
            	// Keeps the remove flag set only while uploads to the cloud are on.
            	if (!isSupplSrcInCloud) {
            		isRemoveSupplSrcFromLocal = false;
            	}
            	
            	m.addObject("isSupplSrcInCloud", isSupplSrcInCloud);
                m.addObject("isRemoveSupplSrcFromLocal", isRemoveSupplSrcFromLocal);            	 
            }
        } else {
        	// With no cloud property, the in-cloud and remove flags are not added at all, so the
        	// view has to treat their absence as false.
        	m.addObject("isCloudEnabled", false);
        }
        
        m.addObject("isBookTextRebuildEnabled", bookTextRebuildEnabled);
        
       //display error message on page
        String errorMsg = request.getParameter("errorMsg");
		// errorMsg comes from the redirects in editCollection when validation fails; it holds an
		// HTML list that the container has already URL-decoded.
		if (!StringUtils.isEmpty(errorMsg)) {
			m.addObject("errorMsg", errorMsg);
		}
        
        return m;
    }

    @RequestMapping(value = "/{lcid}", method = RequestMethod.POST)
	protected ModelAndView editCollection(@Valid @ModelAttribute("collection")
		Collection editedColl, BindingResult result,
        @RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
        @RequestParam("buyLinkParamName") List<String> buyLinkParamName,
        @RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
        @RequestParam("buyButtonCustomText") String buyButtonCustomText,
        @RequestParam(value="collectionOwner", required=false) String owner,
		@PathVariable("lcid") String lcid, HttpServletRequest request, 
		HttpServletResponse response) throws Exception {
		
		// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
		// The principal is written into the rebuilt schema as its last modifier, through toString.
		Object username = subject.getPrincipal();
		// Uses a per-collection permission string, e.g. "edit:collection:" followed by the lcid
		// from the path.
		if (!subject.isPermitted("edit:collection:"+lcid)) {
			return new ModelAndView("redirect:/e/collection/" + lcid);
		}
		
		// Validation failures become an HTML list of field messages carried in the errorMsg query
		// parameter. Example: two failing fields give "<ul><li>msg1</li><li>msg2</li></ul>",
		// URL-encoded as UTF-8. Errors not tied to a field are left out of the list.
		if (result != null && result.hasErrors()) {
			String errorMsgs = "<ul>";
			for (ObjectError oe : result.getAllErrors()) {
				if ( oe instanceof FieldError) {
					errorMsgs += "<li>" + ((FieldError)oe).getDefaultMessage() + "</li>";
				}
			}
			errorMsgs += "</ul>";
			if (!StringUtils.isEmpty(lcid)) {
				response.sendRedirect("/editor/e/collection/" + lcid + "?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
			} else {
				response.sendRedirect("/editor/e/collection/form?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
			}
			// The response has already been redirected, so null is returned and Spring renders no
			// view.
			return null;
		}
		        
		// get collection field information from form
		Collection thisCollection = getCollectionById(lcid);  
		// The form-bound collection only carries the submitted values. copyTo writes them onto the
		// stored collection, and that collection is the one that gets saved.
		log.info("Updating collection: " + thisCollection.getCollectionName() + " id: " + thisCollection.getId());
		editedColl.copyTo(thisCollection);
		
		// The buy-link map is rebuilt on every save. If the counts of names and source fields
		// differ, it is set to null (see buildBuyLinkParams).
		Map<String, String> buyButtonParamMap = buildBuyLinkParams(buyLinkParamName, buyLinkParamSrcField);
		
		thisCollection.setBuyButtonParamMap(buyButtonParamMap);
		
		if(buyButtonCustomText != null) {
			thisCollection.setBuyButtonCustomText(buyButtonCustomText);
		}
		
		// clean up all the fields
		List<String> thumbFields = thisCollection.getThumbFields();
		List<String> summaryFields = thisCollection.getSummaryFields();
		List<String> sortFields = thisCollection.getSortFields();
		List<String> relatedItemFields = thisCollection.getRelatedItemFields();
		
		// Blank choices from the form's empty "--" options arrive as "" entries. removeAll with a
		// list of "" and null strips every occurrence of both. Example: ["title", "", "date"]
		// becomes ["title", "date"].
		thumbFields.removeAll(Arrays.asList("",null));
		summaryFields.removeAll(Arrays.asList("",null));
		sortFields.removeAll(Arrays.asList("",null));
		relatedItemFields.removeAll(Arrays.asList("", null));
		
		thisCollection.setThumbFields(thumbFields);
		thisCollection.setSummaryFields(summaryFields);
		thisCollection.setSortFields(sortFields);
		thisCollection.setRelatedItemFields(relatedItemFields);
        
        try {
        	// Malformed entries are skipped inside buildOaiMappings, so one bad entry does not
        	// drop the others. If building fails as a whole, the error is logged and the save goes
        	// on without calling setOaiFieldMap.
        	HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);

        	thisCollection.setOaiFieldMap(oaiFm);
        } catch (Exception e) {
        	log.error("Unable to set OAI mappings.");
        	e.printStackTrace();
        }
                
        // get cloud information and set up the CloudStorageProperty for the collection
        // for now, both source and suppl use the same storage mode
        boolean isCloudEnabled = ParameterManager.getIsCloudEnabled(request, false);
        boolean isSupplSrcInCloud = ParameterManager.getIsSupplSrcInCloud(request, false);
        boolean isRemoveSupplSrcFromLocal = ParameterManager.getIsRemoveSupplSrcFromLocal(request, false);
        String cloudType = ParameterManager.getCloudType(request);
              
        // A new CloudStorageProperty replaces the earlier one on each save with cloud enabled. The
        // storage mode is 2 when sources go to the cloud and 1 when they are also removed from
        // local. Modes are recorded only when sources go to the cloud, and the same mode goes to
        // both SOURCE and SUPPL. Example: in-cloud and remove both checked give mode 1 under both
        // keys, which getCollection reads back as both flags on.
        if (isCloudEnabled) {
        	CloudStorageProperty cloudProp = new CloudStorageProperty(); 
        	
            cloudProp.setCloudType(cloudType);
        	
            int storageMode = -1;
        	if (!isSupplSrcInCloud) {
        		storageMode = 0; // none
        	} else {
        		storageMode = 2; // upload
        		if (isRemoveSupplSrcFromLocal) {
        			storageMode = 1; // upload and remove from local
        		}
        	}
        	
        	if (isSupplSrcInCloud) {
        		cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString(), storageMode);
            	cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), storageMode);
        	}
            thisCollection.setCloudStorageProperty(cloudProp);       
        }  
                
        // find date fields and put them in the collection information
        Schema collectionSchema = inscribe.getSchema(lcid);
        // Date fields come from the collection's current template, not from the form, so they
        // always follow the template.
        List<String> dateFields = collectionSchema.getTemplate().getDateFields();
        thisCollection.setDateFields(dateFields);

        // update collection db
        CollectionService.updateCollection(thisCollection);
        
        // refresh the xml schema document
        String savedCreator = CollectionTools.getCreator(collectionSchema.getDocument());
        // Creator and created date are read from the old schema document before a new Schema is
        // built from the collection and template. They are then written back onto the new document
        // so they survive the rewrite; only the modifier becomes the current user.
        String savedCreatedDate = CollectionTools.getCreatedDate(collectionSchema.getDocument());
        
        Template currentTemplate = collectionSchema.getTemplate();
        // The schema is rebuilt from the updated collection and the unchanged template.
        Schema updatedCollectionSchema = new Schema(thisCollection, currentTemplate);
        
        // for super admin overrides, save the information
        if (subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
        	// only replace if a different owner is given
        	if (org.apache.commons.lang.StringUtils.isNotBlank(owner) && !org.apache.commons.lang.StringUtils.equals(savedCreator, owner)) {
        		// Super admins can reassign ownership. A blank owner, or the same name as the
        		// saved creator, keeps the saved creator.
        		savedCreator = owner;
        	}
		}
    	
    	CollectionTools.setSchemaCreator(updatedCollectionSchema.getDocument(), savedCreator);
    	CollectionTools.setSchemaModBy(updatedCollectionSchema.getDocument(), username.toString());
    	CollectionTools.setSchemaCreatedDate(updatedCollectionSchema.getDocument(), savedCreatedDate);
    	
    	// if cloud is enabled, create a bucket for the collection 
    	if (isCloudEnabled) {
    		// A bucket is created only when the cloud option is on in this post.
    		inscribe.createCloudCollectionBucket(thisCollection.getId());
    	}

        // The schema is written first, then the cache is updated, then the owner is refreshed. The
        // owner refresh comes after the schema write so it can see a creator changed above.
        inscribe.getRepository().writeCollectionSchema(thisCollection.getId(), updatedCollectionSchema);
   
        // update the local cache
        inscribe.updateCollectionCache(thisCollection);
        
        // refresh the collection owner
        inscribe.getCollectionOwner(thisCollection.getId().toString(), true);
        
        // update Luna Viewer
        MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
        MediaCollection mc = null;
        try {
        	// If mapping fails, mc stays null. The check below then logs its message and skips the
        	// export.
        	mc = CollectionMapper.createMediaCollection(thisCollection, currentTemplate, WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));	
        } catch (Exception e) {
        	log.error("Error in saving the collection.", e);
        }
        
        // The export is skipped in three cases, and each logs the same message: mapping failed,
        // the mapped collection's type is distribution, or the exporter cannot log in. Cached
        // authorization info is cleared only after an export attempt.
        if (mc == null || MediaCollection.CollectionType.distribution.toString().equals(mc.getCollectionType()) || !mce.login()) {
        	log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");     
		} else {
			try {
				mce.export(mc);
			} catch (Exception e) {
				log.error("Error in publishing changes to viewer.", e);		
			}
        	// clear the cached authorization info
        	try {
        		LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        	} catch (Exception e) {
        		log.debug("Error in clearing security cache!");
        		e.printStackTrace();
        	}
		}

        // redirect back to the collection page
        editedColl.setId(thisCollection.getId());
        // Redirects to the GET handler for the same lcid, which reloads the page from the updated
        // cache.
        return new ModelAndView("redirect:/e/collection/" + lcid);
	}

    // Rest API section
    @RequestMapping(value = "/distribution", method = RequestMethod.GET)
    public ResponseEntity<Boolean> testCollection(){
    	// Answers with status 201 and the header LibraryManagerStatus=created. The catch branch
    	// would answer 420 METHOD_FAILURE with "failed" instead.
    	HttpHeaders responseHeaders = new HttpHeaders();
    	ResponseEntity<Boolean> responseEntity = null;
    	boolean result = false;
    	try {
    		responseHeaders.set("LibraryManagerStatus", "created");
    		responseEntity = new ResponseEntity<Boolean>(result, responseHeaders, HttpStatus.CREATED); 
            result = new Boolean(true);
            
    		log.info("template saved: template name = ");
    	} catch(Exception e) {
            result = new Boolean(false);
    		responseHeaders.set("LibraryManagerStatus", "failed");
            responseEntity = new ResponseEntity<Boolean>(result, responseHeaders, HttpStatus.METHOD_FAILURE);
            e.printStackTrace();
    	}
        
	    return responseEntity;
    }
    	
    @RequestMapping(value = "/distribution", method = RequestMethod.POST, headers = "Accept=application/xml, application/json")
    public ResponseEntity<MediaCollection> saveDistributedCollection(@RequestBody MediaCollection mc, HttpServletRequest request, HttpServletResponse response) {
        // Creates a collection from a MediaCollection posted as XML or JSON. It reuses
        // createCollection with empty buy-link and OAI lists and echoes the MediaCollection back
        // with the new ids filled in.
        log.info("saveTemplate(..): POST, Passed collection name = " + mc.getCollectionName());
        
		Subject subject = SecurityUtils.getSubject();
		
		HttpHeaders responseHeaders = new HttpHeaders();
	    ResponseEntity<MediaCollection> responseEntity = null;
       		// Without create:collection the answer is 401 with an empty body. Failures, including
       		// a duplicate name, come back as 420 with the posted object and LunaStatus=failed.
       		if (subject.isPermitted("create:collection")) {
			try {
				log.debug("saveDistributedCollection(..): collection name = " + mc.getCollectionName());
				Collection newColl = convertMediaCollectionToLibraryManagerCollection(mc);
				
				// The template chosen by the "template" request parameter replaces any
				// templateName the conversion took from the media fields.
				String templateName = request.getParameter("template");
		        newColl.setTemplateName(templateName);
	        
		        List<String> oaiFieldMappings = new ArrayList<String>();
		        List<String> buyLinkParamName = new ArrayList<String>();
		        List<String> buyLinkParamSrcField =new ArrayList<String>();
				String buyButtonCustomText = null;
				
				
				List<Collection> collectionList = inscribe.getCollectionCache();
				String result = null;
				Collection existingCollection = null;
				 // Names are matched exactly and with case against every cached collection,
				 // including the default entry.
				 for (Collection c : collectionList) {
					 String collectionName = newColl.getCollectionName();
					 if (collectionName != null && collectionName.equals(c.getCollectionName())) {
						 existingCollection = c;
						 break;
					 }
				 }
				

				Object o = null;
				LunaCollectionId lcid = null;
				if (existingCollection != null) {
					throw new Exception("Collection already exists");
				} else {
					// createCollection gets a null BindingResult, so its validation branch is
					// skipped. It sets newColl's id once the collection has been stored, and it
					// redirects the response itself when something fails.
					o = createCollection(newColl, null, oaiFieldMappings, buyLinkParamName, buyLinkParamSrcField, buyButtonCustomText, request, response);
			        result = newColl.getId().toString();
			        lcid = newColl.getId();
			  
			        // The three id parts of the new LunaCollectionId are copied onto the posted
			        // object, so the caller learns the new ids.
			        if (lcid != null) {
				        mc.setInstitutionId(lcid.getInstitutionId());
				        mc.setCollectionId(lcid.getCollectionId());
				        mc.setUniqueCollectionId(lcid.getUniqueCollectionId());			        
			        }
			        

			        responseHeaders.set("LunaStatus", "created");
			        responseEntity = new ResponseEntity<MediaCollection>(mc, responseHeaders, HttpStatus.CREATED);
			        
		            log.info("template saved: collection name = " + mc.getCollectionName() + ", result = " + result);
				}
						        
			} catch (Exception e) {
		        responseHeaders.set("LunaStatus", "failed");
		        responseEntity = new ResponseEntity<MediaCollection>(mc, responseHeaders, HttpStatus.METHOD_FAILURE);
	    		log.error("Error in saving distributed collection!", e);
	            e.printStackTrace();
			}
		} else {
			responseHeaders.set("LunaStatus", "failed");
			responseEntity = new ResponseEntity<MediaCollection>(null, responseHeaders, HttpStatus.UNAUTHORIZED);	
		}
		
		return responseEntity;
    }
    
    /**
     * Builds a Collection from a MediaCollection in two layers. First come values taken directly
     * from the object and its extended properties. Then come field lists gathered from the media
     * fields into a multi-value map keyed by the Collection property names.
     */
    Collection convertMediaCollectionToLibraryManagerCollection(MediaCollection mc) {
	    class FieldConversion {
					
			Collection convert(MediaCollection mc) {
				Collection c = new Collection(mc);

				MultiValueMap<String, String> map = mediaFieldsToNameValuePairs(mc);
				
				ExtendedCollectionProperties ec = mc.getExtendedCollectionProperties();

				c.setBuyButtonBaseUrl(ec.getBuyButtonBaseUrl());
				c.setBuyButtonParamMap(ec.getBuyButtonParamMap());
				c.setCanonicalServerAddress(mc.getExtendedCollectionProperties().getCanonicalServerAddress());
				c.setHeaderGraphicUrl(ec.getHeaderGraphicUrl());
				c.setDefaultGroupId(ec.getDefaultGroupId());
				c.setUseAsDefault(ec.getUseAsDefault());
				
				// These display and search flags are switched on for every converted collection,
				// whatever the incoming object says.
				c.setIsExifSearchable(true);
				c.setIsIptcDisplayed(true);
				c.setIsUserDefinedFieldsDisplayed(true);
				c.setIsUserDefinedFieldsSearchable(true);
				c.setIsXmpDisplayed(true);
				c.setIsXmpSearchable(true);
				
				c.setShortDescription(ec.getIntroductionText());
				c.setTheme(ec.getTheme());
				c.setCollectionType(mc.getCollectionType());
				c.setIsShared(mc.isShared());
				
				// SPS entries from the incoming object are added first, followed by every SPS of
				// the default entry when that entry exists in the database.
				if (ec.getSpsList() != null) {
			    	for (Sps sps : ec.getSpsList()) {
			    		c.addSps(new com.selmevia.inscribe.domain.Sps(sps.getResolutionSize(), sps.getMediaType(), sps.getFormat(), sps.getUrl(), 2));
			    	}			    			
				}
				
				// also get those default SPS
				Collection defaultCollection = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
				if (defaultCollection != null) {
					for (com.selmevia.inscribe.domain.Sps sps : defaultCollection.getSpsMap().values()) {
						c.addSps(sps);
					}
				}

		    	// Each property is set only when the map has a key for it; otherwise the
		    	// Collection keeps what new Collection(mc) gave it. For the single-valued
		    	// titleField and templateName, the first collected value wins.
		    	String v = null;
		    	List<String> values = null;
			    if ((values = map.get("sortFields")) != null) {
			    	c.setSortFields(values);
			    }
		    	if ((values = map.get("summaryFields")) != null) {
					c.setSummaryFields(values);
		    	}
		    	if ((values = map.get("thumbFields")) != null) {
		    		c.setThumbFields(values);
		    	}
		    	if ((v = map.getFirst("titleField")) != null) {
		    			c.setTitleField(v);
		    	}
		    	if ((values = map.get("whatFields")) != null) {
		    			c.setWhatFields(values);
		    	}
		    	if ((values = map.get("whenFields")) != null) {
					c.setWhenFields(values);
		    	}
				if ((values = map.get("whereFields")) != null) {
					c.setWhereFields(values);
				}
				if ((values = map.get("whoFields")) != null) {
					c.setWhoFields(values);
				}
				if ((v = map.getFirst("templateName")) != null) {
					c.setTemplateName(v);
				}
								
				return c;
	    	}
	    	
	    	/**
	    	 * Collects field names, cleaned by Template.cleanName, under the keys that convert
	    	 * reads. Summary, sort and preview fields come from their own lists. Each media field
	    	 * is also added under its W4 type and, when it is a display title field, under
	    	 * titleField. Example: a field whose W4 type prints as "WHO" goes under "whoFields".
	    	 */
	    	MultiValueMap<String, String> mediaFieldsToNameValuePairs(MediaCollection mc) {
	        	MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>();
	        	// A null object is only logged here.
	        	if (mc == null) {
	                log.error("MediaCollection is not set.");
	        	}
	            if (mc.getSummaryDescriptionMediaFields() != null) {
                    for (MediaField mf : mc.getSummaryDescriptionMediaFields()) {
                        map.add("summaryFields", Template.cleanName(mf.getFieldName()));
                    }
	            }
	            if (mc.getDefaultCollectionSortFields() != null) {
                    for (MediaField mf : mc.getDefaultCollectionSortFields()) {
                        map.add("sortFields", Template.cleanName(mf.getFieldName()));
                    }
	            }
	            if (mc.getPreviewMediaFields() != null) {
                    for (MediaField mf : mc.getPreviewMediaFields()) {
                        map.add("thumbFields", Template.cleanName(mf.getFieldName()));
                    }
	            }
	            for (MediaField mf : mc.getMediaFields()) {
                    if (mf.getW4Type() != null) {
                        log.debug("mf.getW4Type() = " + mf.getW4Type());
                        // The key is built from the type's lowercase string form, so only types
                        // matching the who, what, where and when keys that convert reads take
                        // effect.
                        map.add(mf.getW4Type().toString().toLowerCase() + "Fields", Template.cleanName(mf.getFieldName()));
                    }
                    if (mf.isDisplayTitleField()) {
                            map.add("titleField", Template.cleanName(mf.getFieldName()));
	            	}	            	
	            }
	            return map;
	    	}    	
	    };

		return new FieldConversion().convert(mc);
	}

    
    // Collection API Section

    @RequestMapping(value = "/json/{lcid}", method = RequestMethod.GET)
    protected @ResponseBody String getTemplate(@PathVariable("lcid") String lcid,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response) throws Exception {
        // Returns the full collection schema as JSON. Super admins pass even without the
        // per-collection edit permission.
        Subject subject = SecurityUtils.getSubject();
        if (!subject.hasRole(PermissionManager.getRoleSuperAdmin()) && !subject.isPermitted("edit:collection:"+lcid)) {
        	throw new Exception("User does not have permission");
        }

        // get template configuration
        Schema collectionSchema = inscribe.getSchema(lcid);
        return collectionSchema.toJSON();
    }

    @RequestMapping(value = "/form", method = RequestMethod.GET)
   	protected ModelAndView getCollectionForm(HttpServletRequest request) {
       	// Uses the same view as the edit page; isCreateNew below tells the view to render the
       	// blank creation form.
       	ModelAndView m = new ModelAndView(view);
        String errorMsg = request.getParameter("errorMsg");
        // errorMsg is set by the error redirects in createCollection and editCollection.
        if (errorMsg != null) {
        	m.addObject("errorMsg", errorMsg);
        }
       	
       	List<Collection> collectionCache = inscribe.getCollectionCache();
    	List<Collection> collectionList = null;
       	 
       	// The sidebar shows only collections the user may see: super admins see all of them,
       	// others only those they hold edit or read permission for. The attribute is left out
       	// entirely when nothing qualifies.
       	if (collectionCache != null && !collectionCache.isEmpty()) {
       		collectionList = new ArrayList<Collection>();
       		
			// find existing permissions for collections
			Subject subject = SecurityUtils.getSubject();
			
			boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());
	        
	        Iterator<Collection> iter = collectionCache.iterator();
           
	        while (iter.hasNext()) {
	        	Collection col = iter.next();     	
	        	if (!(col.getCollectionIdString().equals("DEFAULT~0~0"))) {
	        		// whether a collection is viewable depends on the super admin role or the edit/read permission
	        		if (isSuperAdmin || subject.isPermitted("edit:collection:" + col.getId().toString()) || subject.isPermitted("read:collection:" + col.getId().toString())) {
	        			collectionList.add(col);
	        		}
	        	} 
	        }              
       	}
       	
       	// Same Dublin Core list as on the edit page.
       	LinkedHashMap<String, String> dcFieldMap = new LinkedHashMap<String, String>();
        dcFieldMap.put("Title", "Title");
        dcFieldMap.put("Creator", "Creator");
        dcFieldMap.put("Subject", "Subject");
        dcFieldMap.put("Description", "Description");
        dcFieldMap.put("Publisher", "Publisher");
        dcFieldMap.put("Contributor", "Contributor");
        dcFieldMap.put("Date", "Date");
        dcFieldMap.put("Type", "Type");
        dcFieldMap.put("Format", "Format");
        dcFieldMap.put("Identifier", "Identifier");
        dcFieldMap.put("Source", "Source");
        dcFieldMap.put("Language", "Language");
        dcFieldMap.put("Relation", "Relation");
        dcFieldMap.put("Coverage", "Coverage");
        dcFieldMap.put("Rights", "Rights");

        
       	if (collectionList != null && collectionList.size() > 0) {
       		m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
       	}
        m.addObject("templates", inscribe.listTemplateNames());      
        m.addObject("dcFieldList", dcFieldMap);

        m.addObject("isCollectionEditor", true);
        m.addObject("isCreateNew", true);
        m.addObject("labelFieldName", "IA_label");
        m.addObject("landmarkFieldName", "IA_landmark");
      	return m;
   	}

       
    @RequestMapping(value = "/new/creation", method = RequestMethod.POST)
    protected ModelAndView createCollection(@Valid @ModelAttribute("collection")
    Collection newColl, BindingResult result,
        @RequestParam("oaiFieldMappings") List<String> oaiFieldMappings,
        @RequestParam("buyLinkParamName") List<String> buyLinkParamName,
        @RequestParam("buyLinkParamSrcField") List<String> buyLinkParamSrcField,
        @RequestParam("buyButtonCustomText") String buyButtonCustomText,
        HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
		// PERMISSION CHECK
   		Subject subject = SecurityUtils.getSubject();
   		// The principal is recorded as both creator and modifier of the new schema.
   		Object username = subject.getPrincipal();
   		// The redirect is built from the servlet path, e.g. "/e/collection/collections" when the
   		// servlet path is "/e".
   		if (!subject.isPermitted("create:collection")) {
   			return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
   		}
   		
   		// Formats errors the same way as editCollection, but always sends the user back to the
   		// form.
   		if (result != null && result.hasErrors()) {
			String errorMsgs = "<ul>";
			for (ObjectError oe : result.getAllErrors()) {
				if ( oe instanceof FieldError) {
					errorMsgs += "<li>" + ((FieldError)oe).getDefaultMessage() + "</li>";
				}
			}
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;
		}

   		List<Collection> collectionCache = inscribe.getCollectionCache();
   		Iterator<Collection> i = collectionCache.iterator();
   		boolean collectionNameExists = false; 
   		// The duplicate check compares the raw submitted name, before sanitizing, exactly and with
   		// case. A match sends the user back to the form with the localized error.
   		while(i.hasNext()){
   			Collection col = i.next();
   			if (newColl.getCollectionName().equals(col.getCollectionName())){
   				collectionNameExists = true;
   				break;
   			}
   		}

   		if (collectionNameExists) {
   			String errorMsgs = "<ul>";
			errorMsgs += WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_COLLECTION_NAME_EXISTS, request);
			errorMsgs += "</ul>";
			response.sendRedirect("/editor/e/collection/form?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
			return null;
   		}

   		LunaCollectionId newId = newColl.getId();
   		// When the form carries no id, a new one is allocated from the institution id message and
   		// the existing repository paths.
   		if (newId == null) {
   			String institutionId = WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);
   	        newId = CollectionTools.getNextAvailableLunaCollectionId(institutionId, inscribe.getRepository().getAllCollectionRepositoryPath());
   		}
   		       	
       	// pull from the default information
       	Collection defaultCollection = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
       	// New collections take their repository base path from the default entry, so that entry
       	// must exist in the database. The name starts empty and is filled by copyTo below.
       	String defaultRepositoryBasePath = defaultCollection.getRepositoryBasePath();
       	Collection newCollection = new Collection(newId, "" , defaultRepositoryBasePath);
       	
        // set those that are set in the page first
       	newColl.copyTo(newCollection);
       		       	
       	// sanitize the collection name
       	newCollection.setCollectionName(UrlUtils.sanitize(newColl.getCollectionName()));   	
       	// The name is sanitized only after copyTo, so the sanitized value replaces the raw one
       	// copied from the form.
       	Map<String, String> buyButtonParamMap = buildBuyLinkParams(buyLinkParamName, buyLinkParamSrcField);
       	
       	newCollection.setBuyButtonParamMap(buyButtonParamMap);
		
        if (buyButtonCustomText != null) {
            newCollection.setBuyButtonCustomText(buyButtonCustomText);
        }
        
		List<String>thumbFields = newCollection.getThumbFields();
		List<String>summaryFields = newCollection.getSummaryFields();
		List<String>sortFields = newCollection.getSortFields();
		
		// Blank "--" choices are stripped as in editCollection.
		thumbFields.removeAll(Arrays.asList("",null));
		summaryFields.removeAll(Arrays.asList("",null));
		sortFields.removeAll(Arrays.asList("",null));
		
		newCollection.setThumbFields(thumbFields);
		newCollection.setSummaryFields(summaryFields);
		newCollection.setSortFields(sortFields);
		
		boolean isCloudEnabled = ParameterManager.getIsCloudEnabled(request, false);
	    boolean isSupplSrcInCloud = ParameterManager.getIsSupplSrcInCloud(request, false);
	    boolean isRemoveSupplSrcFromLocal = ParameterManager.getIsRemoveSupplSrcFromLocal(request, false);
	    String cloudType = ParameterManager.getCloudType(request);
	          
	    // Storage modes follow the same rules as in editCollection: 2 for upload, 1 for upload and
	    // remove, written under both SOURCE and SUPPL only when sources go to the cloud.
	    if (isCloudEnabled) {
	    	CloudStorageProperty cloudProp = new CloudStorageProperty(); 
	    	
	        cloudProp.setCloudType(cloudType);
	    	
	        int storageMode = -1;
	    	if (!isSupplSrcInCloud) {
	    		storageMode = 0; // none
	    	} else {
	    		storageMode = 2; // upload
	    		if (isRemoveSupplSrcFromLocal) {
	    			storageMode = 1; // upload and remove from local
	    		}
	    	}
	    	
	    	if (isSupplSrcInCloud) {
	    		cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString(), storageMode);
	        	cloudProp.addMediaStorageMode(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString(), storageMode);
	    	}
	        newCollection.setCloudStorageProperty(cloudProp);       
	    }  
       	
        try {
        	// Malformed mapping entries are skipped; if building fails as a whole, the collection
        	// is stored without an OAI map being set.
        	HashMap<String, ArrayList<String>> oaiFm = buildOaiMappings(oaiFieldMappings);

        	newCollection.setOaiFieldMap(oaiFm);
        } catch (Exception e) {
        	log.error("Unable to set OAI mappings.");
        	e.printStackTrace();
        }
        
			// store the new collection
			CollectionService.createNewCollection(newCollection);
										       
			// The template is looked up after the database insert. When no template matches, the
			// user is sent back to the form with an invalid-template message.
			Template t = inscribe.getTemplate(newCollection.getTemplateName());
			
			if (t == null) {
				String errorMsgs = "<ul>";
				errorMsgs += WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_INVALID_TEMPLATE, request);
				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
			}
				
	        // save the schema
	        Schema collectionSchema = new Schema(newCollection, t);
	       
	        // Creator and modifier are both set to the current principal; unlike the edit path, no
	        // created date is copied from an earlier document.
	        CollectionTools.setSchemaCreator(collectionSchema.getDocument(), username.toString());
	        CollectionTools.setSchemaModBy(collectionSchema.getDocument(), username.toString());

	        // Repository initialization, cache insert, bucket creation and the session update
	        // share one try block. Any failure sends the user back to the form with a generic
	        // error, and the later steps in the block do not run.
	        try {       	
	            // update the cache and the repository
	            inscribe.getRepository().initialize(newCollection, collectionSchema);
	            inscribe.addToCollectionCache(newCollection);     
	            
	            // if cloud is enabled, create a bucket for the collection 
	            if (isCloudEnabled) {
	            	inscribe.createCloudCollectionBucket(newCollection.getId());
	            }

				
				// re-create the collections-in-context and add this collection to it
				List<Collection> collectionList = SessionManager.getCollectionsInContext(request);
				// The session's list of collections in context is created on first use, and the
				// new collection is appended to it.
				if (collectionList == null) {
					collectionList = new ArrayList<Collection>();
				}
				collectionList.add(newCollection);
				SessionManager.setCollectionsInContext(request, collectionList);			
	        } catch (Exception e) {
	            e.printStackTrace();
				String errorMsgs = "<ul>";
				errorMsgs += WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_UNEXPECTED_ERROR, request);
				errorMsgs += "</ul>";
				response.sendRedirect("/editor/e/collection/form?errorMsg=" + URLEncoder.encode(errorMsgs, "UTF-8"));
				return null;
	        }
		
		// update the collection id based on what is stored through the service
		newColl.setId(newCollection.getId());
	
		
		// The export and the permission setup below each need their own login. A failed login is
		// only logged, and the collection stays created either way.
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
	    MediaCollection mc = CollectionMapper.createMediaCollection(newCollection, t, WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
	    
		// export the new collection to the viewer
	    if (mc != null) {
	        if (mce.login()) {
	        	mce.export(mc);			
	        } else {
	            log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");              
	        }
	    }   
	    
	    // set up the permissions for the new collection in WebAdmin
	    if (mc != null) {
	        // Passes the mapped collection together with the current user's name, resolved through
	        // controllerHelper, to the permission setup request.
	        if (permissionSetupRequester.login()) {
	        	// get user identification and pass it along
	        	User user = controllerHelper.getUser(request);
	        	permissionSetupRequester.requestPermissionSetup(mc, user.getUsername());        	
	        } else {
	            log.error("Failed logging in. Could not set up permission in WebAdmin. Check username or password.");            
	        }
	    }
	        
	    // WORKAROUND: re-enter this collection to session
	    // add the collection to be queried into session/context. do this last when everything is generated successfully
	    Authenticable u = SessionManager.getLunaViewerAuthenticatedEntity(request);	    
	    // The viewer-authenticated entity in the session gets the new MediaCollection appended and
	    // is stored back. Its list of media collections then includes the new one without another
	    // login.
	    if (u != null) {
			// need to refresh the number of authenticated media collections
		    ArrayList<MediaCollection> mcs = u.getMediaCollections();
            if (mcs == null) {
            	mcs = new ArrayList<MediaCollection>();
            }
	    	mcs.add(mc);
	    	u.setMediaCollections(mcs);
	    	SessionManager.setLunaViewerAuthenticatedEntity(request, u);
	    }
	    // END WORKAROUND
		
        return new ModelAndView("redirect:/e/collection/" + newId.toString());
    }


    @RequestMapping(value = "/fields/{templateName}", method = RequestMethod.GET)
	protected @ResponseBody String getTemplateFields(@PathVariable("templateName") String templateName, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Returns {"fieldMap": ..., "dateFieldMap": ...} for a template picked on the creation
    	// form. fieldMap holds the template's fields reordered by sortByValue, followed by the
    	// media filename entry; dateFieldMap is the subset whose keys are template date fields.
    	JSONObject data = new JSONObject();
    	JSONObject fieldMap = new JSONObject();
    	JSONObject dateFieldMap = new JSONObject();

        Template t = inscribe.getTemplate(templateName);
        fieldMap.accumulateAll(Template.MapUtil.sortByValue(t.getFieldDisplayMap()));
        fieldMap.accumulate("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
 
        if (t.getDateFields() != null) {
        	// Walks fieldMap's keys, so a date field that the display map lacks never appears in
        	// dateFieldMap.
        	for (Object k : fieldMap.keySet()) {
        		if (t.getDateFields().contains((String)k)) {
        			dateFieldMap.put((String)k, fieldMap.get(k));
        		}
        	}
        }
        data.put("fieldMap", fieldMap);
        data.put("dateFieldMap", dateFieldMap);
        
        return data.toString();
	}

    // Graphic IO section
    @RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.POST)
    public Object doUpload(@PathVariable("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);
    	
    	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        // Permission is checked for the collection in the path, though all collections share one
        // graphic folder.
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	throw new Exception("User does not have permission");
        } 

        // check if the multipart exists
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // A request that is not multipart gets a null payload rendered.
        if (isMultipart) {
        	// The cast relies on Spring's multipart resolver having wrapped the request.
        	MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		    MultiValueMap<String, MultipartFile> map = multipartRequest.getMultiFileMap();
		    
			List<Map<String, Object>> jsonObjects = new ArrayList<Map<String, Object>>();
			
			if (map != null) {
			    Iterator iter = map.keySet().iterator();
	            while (iter.hasNext()) {
	                String str = (String)iter.next(); 
			        List<MultipartFile> fileList = map.get(str);
	                for (MultipartFile mpf : fileList) {
	                	// Only names ending in .jpg, .jpeg, .gif or .png, in any case, are
	                	// accepted. Other files are skipped and add no entry to the result.
	                	if (StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".jpg") ||
	                			StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".jpeg") ||
	                			StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".gif") ||
	                			StringUtils.endsWithIgnoreCase(mpf.getOriginalFilename(), ".png")) {
						
							Map<String, Object> uploadResult = new HashMap<String, Object>();
		
	                		// keep only the file name so the upload stays in the graphic directory
	                		String fileName = new File(mpf.getOriginalFilename()).getName();
	                		// Example: an original name "dir/logo.png" is stored as "logo.png"
	                		// directly inside graphicDirectoryPath.
	                		File localFile = new File(graphicDirectoryPath + fileName);
	                		// An existing file is never overwritten. The result gets an error
	                		// entry with icon class licon-error and the localized message, and the
	                		// loop moves on to the next file.
	                		if (localFile.exists()) {
	                			uploadResult.put("icon_class","licon-error");
	                			uploadResult.put("error", (mpf.getOriginalFilename() + " " +  messageSource.getMessage("collectionEditor.header.graphic.already.exists", null, Locale.US)));
								jsonObjects.add(uploadResult);
								continue;
	                		}
	                		OutputStream out = new FileOutputStream(localFile);
			    			out.write(mpf.getBytes());
			                out.close();
			                // A successful entry holds only the public URL of the written file.
			                uploadResult.put("path", graphicUrlBasePath + "/" + fileName);
			            	jsonObjects.add(uploadResult);
			            } 
	                }
	            }
			}
		    // One entry per accepted image, in the order of the multipart map's keys and of each
		    // key's file list.
		    return JsonView2.Render(jsonObjects, request, response);
        }
        return JsonView2.Render(null, request, response);
	}

    // Config IO Section
    @RequestMapping(value = "/json/{lcid}", method = RequestMethod.POST)
    protected @ResponseBody String editCollectionTemplate(@PathVariable("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {   
    	
		Subject subject = SecurityUtils.getSubject();
		Object username = subject.getPrincipal();
		
        // Super admins skip the per-collection check.
        if (!subject.hasRole(PermissionManager.getRoleSuperAdmin()))
        	if (!subject.isPermitted("edit:collection:"+lcid)) {
        		throw new Exception("User does not have permission");
        	}
        
    	// get the collection and templating information
    	Collection thisCollection = getCollectionById(lcid);
      
        // get collection template json data from the POST parsed into a XML object
        String data = request.getParameter("value");
        
		// The posted "value" parameter is JSON describing the entities. It is turned into XML with
		// root "entities" and array items named "_e". Type hints are switched off, so no type
		// attributes end up in the XML that the template tools parse.
		JSON json = JSONSerializer.toJSON(data);
		
		XMLSerializer xmlSerializer = new XMLSerializer();
		xmlSerializer.setRootName("entities");
		xmlSerializer.setElementName("_e"); 

		xmlSerializer.setTypeHintsCompatibility(false);
		xmlSerializer.setTypeHintsEnabled(false);
		
		String xml = xmlSerializer.write(json);
    	Document updatedXml = DocumentHelper.parseText(xml);

		// The entities element is cloned, which detaches it from the parsed document before it is
		// handed to getFullTemplateDoc.
		Node updatedEntities = (Node) updatedXml.selectSingleNode("//descendant-or-self::entities").clone();

		// add in entity templates
		Document newTmplDoc = CollectionTools.getFullTemplateDoc((Element)updatedEntities);
		
		// remove blank fields and entities
		XmlUtil.normalize((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));

		// convert back to entity
		XmlUtil.renameElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"), "_e", "entity");

		// ensure order is maintained
		XmlUtil.orderElements((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		
		// Names are collected after normalizing, renaming and reordering. Duplicates are found by
		// comparing each list's size with the size of its set. Example: entities [a, b, a] give a
		// set of 2 against a list of 3, so nothing is saved.
		List<String> entityList = XmlUtil.getEntityList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		List<String> fieldList = XmlUtil.getFieldList((Element) newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
		Set<String> entitySet = new HashSet<String>(entityList);
		Set<String> fieldSet = new HashSet<String>(fieldList);
		// duplicate entity or field names: leave the template unchanged
		if (entitySet.size() < entityList.size()) {			
			// Answers 304 with the current template's JSON, so the client keeps its unchanged
			// template.
			response.setStatus(304);
			Template t = inscribe.getTemplate(lcid);
			return t.toJSON();
		} else if (fieldSet.size() < fieldList.size()) {			
			response.setStatus(304);
			Template t = inscribe.getTemplate(lcid);
			return t.toJSON();
		}

		String debug3 = BaseXMLDoc.prettyPrintXML(newTmplDoc);
		// Logs the final template document at debug level.
		log.debug(debug3);
		
		Schema collectionSchema = inscribe.getSchema(lcid);
		// Creator and created date are preserved the same way as in editCollection.
		String savedCreator = CollectionTools.getCreator(collectionSchema.getDocument());
        String savedCreatedDate = CollectionTools.getCreatedDate(collectionSchema.getDocument());
   	
        Template t = new Template(newTmplDoc);
        Schema updatedCollectionSchema = new Schema(thisCollection, t);
    	
    	CollectionTools.setSchemaCreator(updatedCollectionSchema.getDocument(), savedCreator);
    	CollectionTools.setSchemaModBy(updatedCollectionSchema.getDocument(), username.toString());
    	CollectionTools.setSchemaCreatedDate(updatedCollectionSchema.getDocument(), savedCreatedDate);
        
        // Only the schema in the repository is rewritten; neither the database nor the cache is
        // touched by this handler.
        inscribe.getRepository().writeCollectionSchema(thisCollection.getId(), updatedCollectionSchema);
        
    	// export to the remote server
        MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
        MediaCollection mc = CollectionMapper.createMediaCollection(thisCollection, updatedCollectionSchema.getTemplate(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
        
        // Any exception thrown by export is not caught here and reaches the caller. Clearing the
        // authorization cache is guarded separately.
        if (mc == null || !mce.login()) {
            log.error("Failed logging in. Could not export collection to Luna viewer. Check username or password.");
		} else {
			mce.export(mc);
        	// clear the cached authorization info
        	try {
        		LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        	} catch (Exception e) {
        		log.debug("Error in clearing security cache!");
        		e.printStackTrace();
        	}
		}
                                
        // Returns the rebuilt schema as JSON so the client sees the stored result.
        return updatedCollectionSchema.toJSON();
    }

    // Delete section
    @RequestMapping(value = "/{lcid}", method = RequestMethod.DELETE)
	protected ModelAndView deleteCollection(@PathVariable("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
 
        // PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
		// Without permission, the answer is the list page path rendered as JSON, in the same shape
		// as the success answers, so the client only has to navigate.
		if (!subject.isPermitted("delete:collection")) {
			return JsonView2.Render("/editor/e/collection/collections", request, response);
		}
		
		List<Collection> collectionCache = inscribe.getCollectionCache();
		List<Collection> collectionList = null;       		
    	Collection thisCollection = null;
    	
    	// get other collections
        if (collectionCache != null && !collectionCache.isEmpty()){
	        // One pass finds the target and collects every other non-default collection, to choose
	        // where to send the user afterwards.
	        Iterator<Collection> iter = collectionCache.iterator();
	        collectionList = new ArrayList<Collection>();	        
	        while (iter.hasNext()) {
	        	Collection col = iter.next();  
	        	if (col.getCollectionIdString().equals(lcid)) {
	        		thisCollection = col;
	        	}
	        	else if (!col.getCollectionIdString().equals("DEFAULT~0~0")) {
	        		collectionList.add(col);
	        	}
	        }
        }
        
        // The user lookup's result is not kept.
        controllerHelper.getUser(request);
        
        if (thisCollection != null) {
	        // perform the deletion of everything, starting with the library collection
	        inscribe.purgeLibraryCollection(thisCollection.getId());
	        
	        // remove the collection from the collections in context
			List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
			if (collectionIdsInContext != null) {
				collectionIdsInContext.remove(thisCollection.getCollectionIdString());
			}
        }

        if (thisCollection != null) {
        	// delete the medias and the collection from the database
        	try {
				MediaServiceFacade mfs = MediaServiceFacade.getInstance();
        		mfs.deleteAllMediasByCollection(thisCollection);
				CollectionService.deleteCollection(thisCollection);        		
        	} catch (Exception e) {
        		log.error("database deletion failed for collection " + thisCollection.getId(), e);
        	}
        	
	        // update local cache
        	inscribe.removeFromCollectionCache(thisCollection);
            
	        // update the remote solr server
	        MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
	        // Deletes by the collection id string and commits on the remote side.
	        if (mce.login()) {
	            mce.deleteTemplate(thisCollection.getCollectionIdString());
	            mce.commit();
	        } else {
	            log.error("Failed logging in. Could not delete collection from Luna viewer. Check username or password.");
	        }

	        // regenerate mediacollection and call delete permission
			Schema s = inscribe.getSchema(thisCollection.getId());
	    	// The MediaCollection is rebuilt from the schema so the permission purge knows which
	    	// collection to remove.
	    	MediaCollection mc = CollectionMapper.createMediaCollection(thisCollection, s.getTemplate(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));
	        if (permissionSetupRequester.login()) {
	        	permissionSetupRequester.requestPermissionPurge(mc);        	
	        } else {
	            log.error("Failed logging in. Could not delete permissions from WebAdmin. Check username or password.");            
	        }

	        // delete all instances of this collection from the publish log table
	        PublishLogService publishService = new PublishLogService();
	        // Finally removes every publish log entry for the collection.
	        publishService.deleteAllEntities(thisCollection.getId());	        
        }    

        // did we delete the last collection?
        if (collectionList == null || collectionList.size() == 0) {
        	// Sends the form path when no other collections remain; otherwise it sends the first
        	// remaining collection's page.
        	return JsonView2.Render("/editor/e/collection/form", request, response);
        } else {
        	return JsonView2.Render("/editor/e/collection/" + collectionList.get(0).getId().toString(), request, response);
        }
	}

    @RequestMapping(value = "/graphics", method = RequestMethod.GET)
	protected Object getAvailableGraphics(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Returns the URLs of all image files currently in the graphic folder.
        return JsonView2.Render(getAvailableGraphics(), request, response);
	}

    @RequestMapping(value = "/graphics/{lcid}", method = RequestMethod.DELETE)
	protected Object deleteGraphic(@PathVariable("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {    	
    	WebMessageManager.getMessage(MessageManager.MessageKeys.LIBRARY_INSTITUTION_ID, request);
    	
    	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        // Permission is checked for the collection in the path, although the file lives in the
        // shared graphic folder.
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	return new ModelAndView("redirect:/e/collection/collections");
       	} 
		
		// get possible collection filename if there is one
        String graphicUrl = request.getParameter("graphicUrl");
        // Keeps only the part after the last '/'. Example: "/graphics/logo.png" gives "logo.png".
        // A value without '/' is used whole, because lastIndexOf returns -1.
        String filename = graphicUrl.substring(graphicUrl.lastIndexOf('/') + 1);
    		
		// delete local file if available
		File ft = new File(graphicDirectoryPath + filename);
		if (ft.exists()) {
			// A missing file is ignored; either way the refreshed list is returned.
			ft.delete();
		}
				
        return JsonView2.Render(getAvailableGraphics(), request, response);
	}
    
    /**
     * Lists the graphic folder and keeps .jpg, .jpeg, .gif and .png names, ignoring case, each
     * turned into graphicUrlBasePath + "/" + name.
     */
    private ArrayList<String> getAvailableGraphics() {
	    File dir = new File(this.graphicDirectoryPath);
		String[] children = dir.list();
	    ArrayList<String> availableGraphicUrls = new ArrayList<String>();
		// File.list returns null when the path is not a readable directory, which yields an empty
		// list.
		if (children != null) {
			for (int i = 0; i < children.length; i++) {      
		    	if (StringUtils.endsWithIgnoreCase(children[i], ".jpg") ||
		    			StringUtils.endsWithIgnoreCase(children[i], ".jpeg") ||
		    			StringUtils.endsWithIgnoreCase(children[i], ".gif") ||
		    			StringUtils.endsWithIgnoreCase(children[i], ".png")) {
			        availableGraphicUrls.add(this.graphicUrlBasePath + "/" + children[i]);
		    	}
		    }
		}
        return availableGraphicUrls;
    }
    
    private Collection getCollectionById(String lcid) {
    	// The default entry is never looked up and yields null.
    	if ("DEFAULT~0~0".equals(lcid)) {
    		return null;
    	} else {
    		return inscribe.getCollectionById(new LunaCollectionId(lcid));
    	}	
    }
    
    /**
     * Pairs buy-link parameter names with source fields by position. Blank entries are first
     * removed from both lists, which changes the caller's lists. Example: names [a, "", b] and
     * fields [x, y] become {a: x, b: y}. Mismatched counts give null rather than an empty map, and
     * a repeated name keeps its last field.
     */
    private Map<String, String> buildBuyLinkParams(List<String> buyLinkParamName, List<String> buyLinkParamSrcField) {
    	Map<String,String> buyButtonParamMap = new HashMap<String,String>();
        buyLinkParamName.removeAll(Arrays.asList(new String[] { "", null }));
        buyLinkParamSrcField.removeAll(Arrays.asList(new String[] { "", null }));

        //------ check to see if the two listings are matched in terms of length
        if (buyLinkParamName.size() != buyLinkParamSrcField.size()) {
        	return null;
        }
    
    	//------ populate the map with the two listings
        for (int i = 0; i < buyLinkParamName.size(); i++) {
        	buyButtonParamMap.put(buyLinkParamName.get(i), buyLinkParamSrcField.get(i));
        }
      
        return buyButtonParamMap;
    }
    
    /**
     * Each entry encodes "sourceField]|#dcElement". Spring's StringUtils.split cuts at the first
     * delimiter and returns null when the delimiter is absent; such entries hit the catch and are
     * skipped. Example: "title]|#Creator" and "title]|#Subject" give {title: [Creator, Subject]}.
     */
    private HashMap<String, ArrayList<String>> buildOaiMappings(List<String> oaiFieldMappings) throws Exception {
    	HashMap<String, ArrayList<String>> oaiFm = new HashMap<String, ArrayList<String>>();
    	for (int i = 0; i < oaiFieldMappings.size(); i++) {
    		try {
    			String[] tokens = StringUtils.split(oaiFieldMappings.get(i), "]|#");
    			String srcField = tokens[0];
    			String dcFieldString = tokens[1];
    			
    			ArrayList<String> dcFieldList = oaiFm.get(srcField);
        		if (dcFieldList == null) {
    				dcFieldList = new ArrayList<String>();
        		}
        		dcFieldList.add(dcFieldString);
       			oaiFm.put(srcField, dcFieldList);
    		} catch (Exception e) {   			
    			continue;
    		}
    	}
    	return oaiFm;
    }

    // TODO this needs to be factored out to a service. Currently too much going on here.
    @RequestMapping(value="/index", method=RequestMethod.POST)
    protected Object refreshIndex(@RequestParam("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
      	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        // Re-exports a collection to the viewer index: purge, wait until the viewer reports zero
        // media, then add everything back in batches of batchSize.
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
       	} 
               
        // only do the operation if is not set to DEFAULT
       	if (lcid.equals("DEFAULT~0~0")) {
    		// The default entry is never re-indexed.
    		return new ModelAndView("redirect:/e/collection/collections");
    	}
    	
        // get the collection information
        List<Collection> collectionCache = inscribe.getCollectionCache();
        Collection mc = null;
        // Looks up the collection in the cache, ignoring case.
        for (Collection c : collectionCache) {
            if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
                mc = c;
                break;
            }        	
        }
        
        User user = controllerHelper.getUser(request);
        
        //deleting collection in Solr
        inscribe.purgeLunaIndex(mc.getId(),user);
        
        // wait until the viewer reports no media left for the collection before re-adding
        MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
        if (mce.login()) {
            // Polling trace: the first query runs at once, and each later one waits 3 seconds. The
            // loop ends when the count reaches 0 or after query number MAX_RETRY + 1 (101), so it
            // makes at most 100 pauses.
            int retry = 0;
            long mediaCount = -1;
            do {
            	if (retry > 0) {
            		Thread.sleep(3000); // 3 seconds    		
            	}
            	retry++;
            	mediaCount = mce.queryMediaCount(mc.getCollectionIdString());
            	if (retry > 0) {
            		log.warn("Current media count for [" + mc.getCollectionIdString() + "]: " + mediaCount + " Retry #" + retry);
            	}
            } while (retry <= MAX_RETRY && mediaCount != 0);

            // now let's export from the database
        	inscribe.addToLunaIndex(mc.getId(), user, batchSize);
        }
        
        return JsonView2.Render("", request, response);
    }

    @RequestMapping(value="/library/index", method=RequestMethod.POST)
    protected Object refreshLibraryIndex(@RequestParam("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
       	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        // Rebuilds the library search index: delete by collection id, rebuild, then rebuild batch
        // elements when that rebuilder is enabled. The delete must come first, or old entries
        // would remain next to the rebuilt ones.
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
       	} 

        // get the collection information
        List<Collection> collectionCache = inscribe.getCollectionCache();
        Collection mc = null;
        for (Collection c : collectionCache) {
            if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
                mc = c;
                break;
            }
        }
        
        User user = controllerHelper.getUser(request);
        
        // delete from Library Index
        inscribe.getSearcher().deleteByCollectionId(lcid);
                
        // add into Library Index
        inscribeReIndexer.rebuildIndex(new LunaCollectionId(lcid), user);
        
        // add media elements
        if(batchElementsRebuilder.isEnabled()) {
        	batchElementsRebuilder.rebuild(new LunaCollectionId(lcid), user);
        }

        return JsonView2.Render("", request, response);
    }


    @RequestMapping(value="/book/text", method=RequestMethod.POST)
    protected Object rebuildBookText(@RequestParam("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
       	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
       	} 

        // get the collection information
        List<Collection> collectionCache = inscribe.getCollectionCache();
        Collection mc = null;
        for (Collection c : collectionCache) {
            if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
                mc = c;
                break;
            }
        }
        
        User user = controllerHelper.getUser(request);
        
        // Rebuilds the book search text for the collection found in the cache with a
        // case-insensitive match.
        bookTextRebuilder.rebuildBooks(mc);
        
        return JsonView2.Render("", request, response);
    }

    @RequestMapping(value="/library/uploadToCloud", method=RequestMethod.GET)
    protected Object uploadSourceMediasToCloud(@RequestParam("lcid") String lcid, HttpServletRequest request, HttpServletResponse response) throws Exception {
       	// PERMISSION CHECK
		Subject subject = SecurityUtils.getSubject();
        if (!subject.isPermitted("edit:collection:"+lcid)) {
        	return new ModelAndView("redirect:" + request.getServletPath() + "/collection/collections");
       	} 
        // get the collection information
        List<Collection> collectionCache = inscribe.getCollectionCache();
        Collection mc = null;
        for (Collection c : collectionCache) {
            if (lcid.equalsIgnoreCase(c.getCollectionIdString())) {
                mc = c;
                break;
            }
        }
        
        User user = controllerHelper.getUser(request);

        // The collection as a whole and its SOURCE element type must both be cloud-enabled;
        // otherwise a message is returned and nothing is uploaded.
        if (!mc.isCloudEnabled() || !mc.getCloudStorageProperty().isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())) {
        	return JsonView2.Render("Cloud is not enabled for this collection.....", request, response);
        }
        
        // upload the source batch elements (their local files) to cloud.
        SourceCloudUploader.uploadSourceFiles(new LunaCollectionId(lcid), inscribe, user);
        
        // The message is rendered once uploadSourceFiles returns.
        return JsonView2.Render("Uploading source to Cloud.....", request, response);
    }

    // Spring injection methods
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        // Any controllerHelper built earlier is replaced, so it always wraps the current Editor.
        controllerHelper = new ControllerHelper(this.inscribe);
    }
    
    public void setView(String view) {
        this.view = view;
    }
    
    public void setGraphicDirectoryPath(String graphicDirectoryPath) {
        this.graphicDirectoryPath = graphicDirectoryPath;
    }
    
    public void setGraphicUrlBasePath(String graphicUrlBasePath) {
        this.graphicUrlBasePath = graphicUrlBasePath;
    }
    
    public void setPermissionSetupRequester(PermissionSetupRequester permissionSetupRequester) {
    	this.permissionSetupRequester = permissionSetupRequester;
    }

    /**
	 * @return the messageSource
	 */
	public MessageSource getMessageSource() {
		return messageSource;
	}

	/**
	 * @param messageSource the messageSource to set
	 */
    @Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}  
	
	/**
	 * @return the batchSize
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(int batchSize) {
		// The value is passed unchanged to addToLunaIndex by refreshIndex.
		this.batchSize = batchSize;
	}

    @Autowired
	public SolrIndexRebuilder getInscribeReIndexer() {
		return inscribeReIndexer;
	}

	public void setInscribeReIndexer(SolrIndexRebuilder inscribeReIndexer) {
		this.inscribeReIndexer = inscribeReIndexer;
	}

	@Autowired
	public MediaBatchElementsRebuilder getBatchElementsRebuilder() {
		return batchElementsRebuilder;
	}
	
	public void setBatchElementsRebuilder(MediaBatchElementsRebuilder batchElementsRebuilder) {
		this.batchElementsRebuilder = batchElementsRebuilder;
	}

    @Autowired
	public BookSearchTextRebuilder getBookTextRebuilder() {
		return bookTextRebuilder;
	}

	public void setBookTextRebuilder(BookSearchTextRebuilder bookTextRebuilder) {
		this.bookTextRebuilder = bookTextRebuilder;
	}

	/**
	 * @return the bookTextRebuildEnabled
	 */
	public boolean isBookTextRebuildEnabled() {
		return bookTextRebuildEnabled;
	}

	/**
	 * @param bookTextRebuildEnabled the bookTextRebuildEnabled to set
	 */
	public void setBookTextRebuildEnabled(boolean bookTextRebuildEnabled) {
		// Only controls the flag passed to the page; rebuildBookText does not check it.
		this.bookTextRebuildEnabled = bookTextRebuildEnabled;
	}
	
}
