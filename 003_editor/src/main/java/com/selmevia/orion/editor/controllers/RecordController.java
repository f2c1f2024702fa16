/*
 * Serves the editor's HTTP endpoints for records and authorities. It reads a record or its draft
 * for display, saves form data, copies, deletes, edits several selections at once, uploads and
 * links media, sets access restrictions, and migrates legacy entities from uploaded zip files.
 * Most handlers get the collection id, user and version from the request through ControllerHelper,
 * choose an entity type with getRecordType, call the Editor held in inscribe, and call commitIndex
 * after most writes. Each pair of mappings, with and without {part}, hands off to one private
 * method, where a null part means a plain record. Form JSON is turned into dom4j XML and walked by
 * the static processEntity, while group save walks the Gson tree with the other overload.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.LegacyCollectionMigrator;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchDAO.INTERNAL;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.util.GsonXmlSerializer;
import com.selmevia.orion.editor.util.ZipFileUtil;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.views.RESTView;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RecordController {
	
	/**
	 * Editor service that every handler delegates to; set by setInscribe together with
	 * controllerHelper.
	 */
	protected Editor inscribe;
	/**
	 * Stays null until setInscribe runs; the handlers read the collection id, user, version and
	 * file extension through it.
	 */
	protected ControllerHelper controllerHelper = null;
	protected int maxUploadSize = 8000000;
	
	/**
	 * Directory where uploadMedia and groupdistribution write uploaded files before processing
	 * them; it can be replaced through setMediaUploadDir.
	 */
	private String mediaUploadDir = "C:/temp1";
	/**
	 * Number of successfully converted zip entries between commitIndex calls in groupdistribution;
	 * it is also passed to addToLunaIndex as that call's batch size.
	 */
	private static final int MIGRATION_COMMT_BATCH_SIZE = 500;
	/**
	 * Injected by setCollectionMigrator and used by groupdistribution, which depends on the
	 * batch-name mapping being set on this shared instance; distribution builds its own migrator
	 * instead.
	 */
	protected LegacyCollectionMigrator collectionMigrator;
		
	/**
	 * Builds the ControllerHelper from the same editor, so both use one service instance.
	 */
	@Autowired
	@Resource(name="inscribe")
	public void setInscribe(Editor inscribe ) {
		this.inscribe = inscribe;
		controllerHelper = new ControllerHelper(inscribe);
	}
	
    private static final Logger  logger = Logger.getLogger(RecordController.class);     
	
    /**
     * Mapping without a part: part is passed as null, so getRecordType resolves it to a plain
     * Record.
     */
    @RequestMapping(value={"**/record/get/{id}"}, method=RequestMethod.GET)
    public ModelAndView get(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String id) throws Exception      
    {
    	logger.error("******************************************" + id);
		return handleGet(req, resp, null, id);
    }
    
    /**
     * Mapping with a part, which getRecordType turns into an authority, category, schema or
     * template entity type.
     */
    @RequestMapping(value={"**/record/get/{part}/{id}"}, method=RequestMethod.GET)
    public ModelAndView get1(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String part, @PathVariable String id) throws Exception      
    {
    	logger.error("******************************************" + id);
    	return handleGet(req, resp, part, id);
    }

    /**
     * Builds a RESTView model holding the requested category, schema or record. getRecordType runs
     * on the id before its extension is stripped, so the part-equals-id check sees the raw id.
     */
    public ModelAndView handleGet(HttpServletRequest req, HttpServletResponse resp, String part, String id) throws Exception{
    	ModelAndView mv = null;
		int version = controllerHelper.getVersion(req);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
		String type = controllerHelper.getFileExtension(req);
		Schema schema = inscribe.getSchema(lunaCollectionId);
		User user = controllerHelper.getUser(req);
		entityType recordType = getRecordType(id, part, schema);
		
		// With an extension such as "xml", an id "123.xml" becomes "123"; an id without a dot
		// stays as it is.
		if (type != null){
			if (id.indexOf(".") != -1)
				id = id.substring(0,id.lastIndexOf("."));
		}
		logger.debug("type:"+type+" id:"+id);
		
		// The model carries the extension and collection id next to the record so the view can
		// pick the output format.
		mv = new ModelAndView(new RESTView());
		mv.addObject(ControllerHelper.params.EXT.toString(), type);
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		
		ControllerHelper.params reqParam;

		switch(recordType){
			case Category:
				// A category is fetched at the requested version, not through the draft and
				// committed lookups.
				Category c = inscribe.getCategory(lunaCollectionId, id, user, version);
				mv.addObject(ControllerHelper.params.RECORD.toString(), c);
				break;
			case Schema:
				// For the Schema type the id is ignored and the collection's own schema is
				// returned.
				Schema record = inscribe.getSchema(lunaCollectionId);
				mv.addObject(ControllerHelper.params.RECORD.toString(),record);
				break;				
			default:
				// A missing parameter parses as false, so the draft path is the default.
				boolean showCommitted = Boolean.parseBoolean(req.getParameter("showCommitted"));
				Record r=null;
				// Version -1 first tries the lookup whose last argument is true; the record found
				// there is marked as a draft below.
				if (version == -1){
					r = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, -1, true);
				}
				
				// showCommitted repeats the lookup with false and replaces any draft found above,
				// so the caller sees the committed state.
				if (showCommitted){
					r = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, -1, false);
				}
				
				// Fallback when nothing was found or a specific version was asked for: that
				// version is fetched with an empty part and left unmarked. For example, version 3
				// without showCommitted skips both lookups above and lands here.
				if (r == null){
					r = inscribe.getRecord(lunaCollectionId, recordType, "", id, user, version, false);
				}
				else{
					// The draft flag is true when the record came from the version -1 lookup and
					// false when showCommitted replaced it.
					r.setDraft(!showCommitted);
				}
				
				reqParam = ControllerHelper.params.RECORD;
				mv.addObject(reqParam.toString(),r);
				break;
		}

		return mv;
	}

    /**
     * Adds or removes media ids on the record's mapped list, resolves the resulting ids to media
     * XML, and passes them to saveRecordMapping. On removal the removed ids are passed as well; on
     * add that argument is null. With an empty id list or a null record, the mapping is saved with
     * a null media list.
     */
    private void updateMediaMapping(List<String> mediaIdList, Record record, Schema schema, User user, boolean isAdd) throws Exception{
		List<String> mediaIds = null;
		if (mediaIdList != null && !mediaIdList.isEmpty() && record != null){
			// The list returned by getMappedMedias is edited directly; a new list is used only
			// when it returns null.
			mediaIds = record.getMappedMedias();
			if (mediaIds == null){
				mediaIds = new ArrayList<String>();
			}
			// Adding skips ids already present: mapped [1,2] plus [2,3] gives [1,2,3].
			if (isAdd){
				for(String mediaId : mediaIdList){
					if (!mediaIds.contains(mediaId))
						mediaIds.add(mediaId);
				}
			}
			else{
				// List.remove drops the first occurrence of each id; ids not present are ignored.
				for(String mediaId : mediaIdList){
					mediaIds.remove(mediaId);
				}
			}
		}
		
		List<MediaVo> linkedMedias = null;
		// Ids whose media XML lookup returns null are left out of the saved mapping.
		if(CollectionUtils.isNotEmpty(mediaIds)){
			LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
			linkedMedias = new ArrayList<>(mediaIds.size());
			for(String mediaId : mediaIds){
				MediaVo mediaXml=inscribe.getMediaXml(lunaCollectionId, mediaId, true);
				if(mediaXml!=null){
					linkedMedias.add(mediaXml);					
				}
			}			
		}
		
		inscribe.saveRecordMapping(schema, record, linkedMedias, isAdd?null:mediaIdList, user);
	}
	
    /**
     * Stores the uploaded files, imports them into the record's batch or the collection default,
     * links them to an existing record, and writes the record's media as a JSON array. The request
     * must be multipart because it is cast to MultipartHttpServletRequest.
     */
    @RequestMapping(value={"**/record/uploadMedia/{id}"}, method=RequestMethod.POST)
    public void uploadMedia(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String id) throws Exception      
    {
		int version = controllerHelper.getVersion(req);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
		User user = controllerHelper.getUser(req);
		Collection collection = CollectionService.getCollectionById(lunaCollectionId);
		
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)req;

		List<File> mediaFiles = null;
		Iterator<String> fileNames = multipartRequest.getFileNames();
		if(fileNames != null){
			mediaFiles = new ArrayList<File>();
			while(fileNames.hasNext()){
				MultipartFile uploadedFile = multipartRequest.getFile(fileNames.next());
				if(uploadedFile != null){
					// Only the last path segment of the client's file name is kept, so the file is
					// written directly inside mediaUploadDir.
					File currentFile = new File(mediaUploadDir, new File(uploadedFile.getOriginalFilename()).getName());
					uploadedFile.transferTo(currentFile);
					mediaFiles.add(currentFile);
				}
			} 
		}
		
		if(mediaFiles != null && !mediaFiles.isEmpty()){
			MediaImporter mediaImporter= new MediaImporter(inscribe);
			Record record = null;
			long batchId = -1;
			// The id "new" means no stored record yet; otherwise the batch comes from the existing
			// record's batch id.
			if(!id.equals("new")){
				record = inscribe.getRecord(lunaCollectionId, Template.entityType.Record, "", id, user, version);
				String batchIdStr = record.getBatchId();
				if(StringUtils.isNotEmpty(batchIdStr))
					batchId = Integer.parseInt(batchIdStr);
			}
			
			// A missing, empty or non-positive batch id falls back to the user's default batch for
			// the collection.
			if(batchId < 1){
				batchId = mediaImporter.getDefaultBatchId(collection, user);
			}
				
			// The import description includes the record id, or "new" for an unsaved record.
			List<MediaVo> mediaList = mediaImporter.importMedia(batchId, mediaFiles, collection, user, "Media import thru record edit " + id);
			
			// The temporary copies are deleted once importMedia returns, whatever media it
			// produced.
			for(File f : mediaFiles)
				f.delete();
			
			// The response is written only when the import returned media; otherwise the body
			// stays empty.
			if (mediaList != null && !mediaList.isEmpty()){
				if(!id.equals("new")){
					// The record is read again after the import, and its existing media are
					// appended to the new list so the saved mapping keeps both.
					record = inscribe.getRecord(lunaCollectionId, Template.entityType.Record, "", String.valueOf(id), user, version);
					List<String> linkedMediaIds = record.getMappedMedias();
					if(CollectionUtils.isNotEmpty(linkedMediaIds)){
						for(String mediaId : linkedMediaIds){
							MediaVo mediaXml = inscribe.getMediaXml(lunaCollectionId, mediaId, true);
							if(mediaXml != null)
								mediaList.add(mediaXml);
						}
					}
					inscribe.saveRecordMapping(inscribe.getSchema(lunaCollectionId), record, mediaList, null, user);
				}
				
				//search the index and build media details again
				StringBuilder mediaQuery = new StringBuilder(SearchDAO.INTERNAL._RECORDID.toString()).append(":").append(id);
				InscribeMediaSearchResult mediaSearchResult = inscribe.findMedia(lunaCollectionId, mediaQuery.toString(), null, null, null, user);
				OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream());
				
				if(mediaSearchResult != null && CollectionUtils.isNotEmpty(mediaSearchResult.getMediaList()))
					outToCaller.write(JSONArray.fromObject(mediaSearchResult.getMediaList()).toString());
				
				outToCaller.flush();
				outToCaller.close();
			}
		}		
    }
    
    @RequestMapping(value={"**/record/copy/{id}"}, method=RequestMethod.POST)
    public void copyRecord(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String id) throws Exception      
	{
		copy(req, resp, null, id);
    }

    @RequestMapping(value={"**/record/copy/{part}/{id}"}, method=RequestMethod.POST)
    public void copyAuthority(HttpServletRequest req, HttpServletResponse resp,
    		@PathVariable String part, @PathVariable String id) throws Exception      
	{
		copy(req, resp, part, id);
    }
    
    /**
     * Copies a record or authority and answers with JSON holding returnUrl and activeIds. It
     * answers with an empty object, and status 420 on an exception, when the copy fails or the
     * source is not found.
     */
    private void copy(HttpServletRequest req, HttpServletResponse resp, String part, String id) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        User user = controllerHelper.getUser(req);
        String newRecId=null;
		JSONObject toReturn=new JSONObject();

        try {
	        Schema schema = inscribe.getSchema(lunaCollectionId);
	        entityType recordType = getRecordType(id, part, schema);

	        // The draft lookup (true) is tried first, so the copy takes unsaved edits when there
	        // are any; the committed version is the fallback.
	        Record record = inscribe.getRecord(lunaCollectionId,recordType,part, id, user, -1, true);
	        if(record==null){
				record = inscribe.getRecord(lunaCollectionId,recordType, part, id, user, -1, false);	        	
	        }

			if(record!=null){			
				Record newRec = record.cloneRecord(schema, false);
				// A copy without a batch goes into the user's default batch for the collection.
				if(newRec.getBatchId()==null) {
					MediaImporter mediaImporter= new MediaImporter(inscribe);
					long batchId = mediaImporter.getDefaultBatchId(CollectionService.getCollectionById(lunaCollectionId), user);
					newRec.setBatchId(batchId);
				}
				newRec = inscribe.saveRecord(schema, newRec, user, "Record copied from Record-" + id);
				inscribe.commitIndex();
				if(newRec!=null){				
					// The full id is built from the collection id and the new record id with no
					// media part; this is the id format that the edit endpoints accept.
					newRecId=InscribeMedia.constructId(lunaCollectionId, newRec.getId(), null);
				}
			}
        }
        catch (Exception e) {
			logger.error("Record copy failed ", e);
			// Every failure in lookup, cloning or saving ends here, so the caller receives status
			// 420 with an empty JSON object.
			resp.setStatus(420);
        }
		if(StringUtils.isNotEmpty(newRecId)){
			// Authority copies return to /authority/edit/{lcid}/{part}, which editCopiedAuthority
			// serves using activeIds; plain records return to the media editor.
			if(part!=null){
				toReturn.put("returnUrl", req.getContextPath()+req.getServletPath()+"/authority/edit/"+lunaCollectionId+"/"+part);
			} else {
				toReturn.put("returnUrl", req.getContextPath()+req.getServletPath()+"/"+lunaCollectionId+"/media/getMediaEdit");
			}
			toReturn.put("activeIds", newRecId);
		}
		// The JSON is written even when it is empty, so the caller always gets a parseable body.
		OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream());
		outToCaller.write(toReturn.toString());
		outToCaller.flush();
    }
    
    /** The record list's rows (resultSetTag) link here with the record's full id: the record's editor. */
    @RequestMapping(value={"/edit/{lcid}/{id}"}, method=RequestMethod.GET)
    public void edit(HttpServletRequest req, HttpServletResponse resp, @PathVariable String lcid, @PathVariable String id)
        throws Exception {
        // The full id is URL-encoded because it travels as the activeIds query value of the media
        // editor.
        resp.sendRedirect(req.getContextPath()+req.getServletPath()+"/"+lcid+"/media/getMediaEdit?activeIds="
            +URLEncoder.encode(id, "UTF-8"));
    }

    /**
     * The authority list's rows (resultSetTag) link here with the authority's full id: the authority's page, its draft
     * when there is one.
     */
    @RequestMapping(value={"/edit/{lcid}/{part}/{fullId}"}, method=RequestMethod.GET)
    public ModelAndView editAuthority(HttpServletRequest req, @PathVariable String part, @PathVariable String fullId)
        throws Exception {
        // Reduces the full id to its record id before the type lookup and fetch.
        String id = InscribeMedia.getRecordId(fullId, true);
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        User user = controllerHelper.getUser(req);
        entityType recordType = getRecordType(id, part, inscribe.getSchema(lunaCollectionId));
        // The draft is shown when one exists and is marked as a draft; otherwise the committed
        // record is loaded.
        Record record = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, -1, true);
        if (record == null) {
            record = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, -1, false);
        } else {
            record.setDraft(true);
        }
        // The view gets user settings and the part first; RecordEditorHelper then fills the rest
        // of the model for version -1.
        ModelAndView mv = new ModelAndView("recordEditorView");
        controllerHelper.populateModelForUserSettings(req, mv);
        mv.addObject("part", part);
        new RecordEditorHelper().constructModelAndView(mv, user, lunaCollectionId, record, -1, recordType,
            req.getRequestURI(), inscribe, req);
        return mv;
    }

    /** An authority copy's returnUrl: the page of the authority its activeIds names. */
    @RequestMapping(value={"/authority/edit/{lcid}/{part}"}, method=RequestMethod.GET)
    public ModelAndView editCopiedAuthority(HttpServletRequest req, @PathVariable String part,
        @RequestParam("activeIds") String activeIds) throws Exception {
        // activeIds holds the full id built by copy, so it is passed on as editAuthority's fullId.
        return editAuthority(req, part, activeIds);
    }

    /**
     * Returns JSON with the record's restrictedTo users and the combined restrictedTo users of the
     * listed media. Duplicates across media are kept. Any failure outside the per-media loop makes
     * the body null.
     */
    @RequestMapping(value={"**/record/permitted"},method=RequestMethod.GET)
	public @ResponseBody
	String getPermittedUsers(HttpServletRequest request, HttpServletResponse response,
	        @RequestParam("recordId") String recordId,
	        @RequestParam("mediaIds") String mediaIds) throws Exception{
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);

		List<String> permittedMediaUsers = new ArrayList<String>();
		List<String> permittedRecordUsers = new ArrayList<String>();
		// The single-argument split breaks on whitespace, so the ids are space-separated; an empty
		// string gives an empty array and no media lookups.
		String[] mediaIdArr = StringUtils.split(mediaIds);
		try {
			Record r= inscribe.getRecord(lunaCollectionId, recordId,user);
			if(r!=null){
				permittedRecordUsers.addAll(r.getRestrictedTo());
			}
				
			for (int i = 0; i < mediaIdArr.length; i++) {
				// Each media lookup has its own try, so one bad id does not stop the remaining
				// ones.
				try {
					MediaVo mediaXml=inscribe.getMediaXml(lunaCollectionId, mediaIdArr[i], true);
					if(mediaXml!=null){
						permittedMediaUsers.addAll(mediaXml.getRestrictedTo());					
					}
				}
				catch (Exception e) {
					
				}
			}
			JSONObject toReturn = new JSONObject();
			toReturn.put("permittedRecordUsers", permittedRecordUsers);
			toReturn.put("permittedMediaUsers", permittedMediaUsers);
			return toReturn.toString();
		}
		catch (Exception e) {
			logger.error("Getting permitted users failed ", e);
		}
		return null;
	}
	
	/**
	 * Applies a user restriction to a record and media ids after permission checks. A super admin
	 * skips both checks. The media check applies only when media ids are given, and the record
	 * check only when recordId is non-empty. Failed checks throw to the caller.
	 */
	@RequestMapping(value={"**/record/restrictions"},method=RequestMethod.POST)
	public void saveRestrictions(HttpServletRequest request, HttpServletResponse response,
	        @RequestParam("userList") String userList,
	        @RequestParam("recordId") String recordId,
	        @RequestParam("mediaIds") String mediaIds,
	        @RequestParam("restrictionOption") int restrictionOption) throws Exception{
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(request);

		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());

        // Media ids here are comma-separated, unlike the whitespace-separated list in
        // getPermittedUsers.
        String[] mediaIdList=StringUtils.split(mediaIds, ',');
        if(!isSuperAdmin && mediaIdList!=null && mediaIdList.length>0
        		&& !subject.isPermitted("edit:media:"+lunaCollectionId.toString())){
			throw new Exception("User cannot edit media");
        }

        if(!isSuperAdmin && !recordId.isEmpty() && !subject.isPermitted("edit:entity:"+lunaCollectionId.toString())){
			throw new Exception("User cannot edit record");
        }
        
		List<String> permittedUserList = new ArrayList<String>();
		// Each of the characters ']', '|' and '#' is a separator and empty pieces are dropped:
		// "a]|#b" and "a|b" both give [a, b].
		String[] userArray=StringUtils.split(userList,"]|#");
		for(int i=0;i<userArray.length;i++){
			permittedUserList.add(userArray[i]);			
		}
		// The super-admin flag is passed on so applyRestriction can apply its own rules for that
		// role.
		inscribe.applyRestriction(user,lunaCollectionId, schema, mediaIdList, recordId, permittedUserList, restrictionOption, subject!=null && subject.hasRole(PermissionManager.getRoleSuperAdmin()));
	}
	
    @RequestMapping(value={"**/record/save/{id}"}, method=RequestMethod.POST)
    public void saveRecord(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id) throws Exception      
    {
		save(req, resp, null, id);
    }

    @RequestMapping(value={"**/record/save/{part}/{id}"}, method=RequestMethod.POST)
    public void saveAuthority(HttpServletRequest req, HttpServletResponse resp, @PathVariable String part, @PathVariable String id) throws Exception      
    {
		save(req, resp, part, id);
    }
    
    /**
     * Handles record and authority saves in two phases. An actionReq request parameter can trigger
     * addMedia, remMedia or status on the stored record and return early. Otherwise the JSON form
     * is converted to a Record, the action (commit, saveDraft or rollback) is applied, and the
     * record is read again and written back as JS.
     */
    private void save(HttpServletRequest req, HttpServletResponse resp, String part, String id) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(req);
        int version = controllerHelper.getVersion(req);
        String action=req.getParameter("actionReq");
        
        if(action!=null) {
        	// Requires a stored record of type Record; the action is rejected with an exception
        	// when it cannot be found.
        	Record record = inscribe.getRecord(schema.getLunaCollectionId(), Template.entityType.Record, "", id, user, version);
        	if(record==null){
        		throw new Exception("Invalid record");
        	}
        	
        	if(action.equals("addMedia") || action.equals("remMedia")){
				String[] mediaIdArray = req.getParameterValues("mediaId");
				// The session's edit list is updated before the mapping so that its ids already
				// carry this record id.
				updateMediaIdsToEdit(req, mediaIdArray, id);
				updateMediaMapping(new ArrayList<String>(Arrays.asList(mediaIdArray)), record, schema, user, action.equals("addMedia")?true:false);
				return;
			}
			else if(action.equals("status")){
				String status = req.getParameter("status");
				// An empty status does nothing, but the request still returns without going on to
				// the form save.
				if(StringUtils.isNotEmpty(status)){
					record.setStatus(status);
					inscribe.saveRecordStatus(schema, record, user);
					inscribe.commitIndex();
				}
				return ;
			}
        }
        
		// The "value" parameter holds the form JSON. It is serialized to XML with root "_r" and
		// array items "_e", and processEntity reads the json_type and json_class attributes of
		// that XML.
		String data = req.getParameter("value");
		
		JsonParser jsonParser = new JsonParser();
		JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();
		GsonXmlSerializer gsonSerializer=new GsonXmlSerializer();
		gsonSerializer.setRootName("_r");
		gsonSerializer.setElementName("_e");
		gsonSerializer.setTypeHintsCompatibility(false);
		
		entityType recordType = getRecordType(id, part, schema);
		
		String xml = gsonSerializer.write(gsonObj);
		
		Document jsxml = DocumentHelper.parseText(xml);

		logger.info("RC: SAVE - " + schema.getLunaCollectionId() + "> " + recordType.toString() + " > "+ part + " : " + id );
		// A fresh Record is built from the form contents and given the batch id of the stored
		// version.
		Record record = new Record(schema, recordType, part, id, user);
		if(recordType == Template.entityType.Record)
		{
			// New records go into the user's default batch; existing Record and Independent
			// entries copy the stored batch id, and other types get none.
			if ("new".equals(id)){
				MediaImporter mediaImporter= new MediaImporter(inscribe);
				long batchId = mediaImporter.getDefaultBatchId(CollectionService.getCollectionById(lunaCollectionId), user);
				record.setBatchId(batchId);
			}
			else {
				Record oldRec = inscribe.getRecord(schema.getLunaCollectionId(), Template.entityType.Record,"", id, user, version);
				if(oldRec!=null && oldRec.getBatchId()!=null){
					record.setBatchId(Long.parseLong(oldRec.getBatchId()));
				}
			}
		}
		else if(recordType == Template.entityType.Independent){
			Record r = inscribe.getRecord(lunaCollectionId, recordType, "", id, user, version);
			if(r!=null && r.getBatchId()!=null){
				record.setBatchId(Long.parseLong(r.getBatchId()));
			}
		}
		
		// Only root children whose name matches this start name, ignoring case, are parsed as
		// entity fields: the primary entity for records, the part otherwise.
		String start = schema.getTemplate().getPrimaryEntityName();
		if(recordType != Template.entityType.Record) 
			start = part;

		if(jsxml.getRootElement().getName().equals("_r"))
		{
			Element rootElement = jsxml.getRootElement();
			if(rootElement.elements().size() >=1)
			{
				for(int i=0;i<rootElement.elements().size();i++)
				{			
					Element entity =(Element)(rootElement.elements().get(i));
					if(start.equalsIgnoreCase(entity.getName()))
					{
						processEntity(record,entity,false);
					}
					else if("mediaList".equalsIgnoreCase(entity.getName()) && entity.getTextTrim().length()>0){
		    			String mediaList = entity.getText();
		    		
		    			Element mediaListElement = record.getDocument().getRootElement().addElement("mediaList");
			    		StringTokenizer tokenizer = new StringTokenizer(mediaList,",");
			    		while(tokenizer.hasMoreTokens())
			    		{
			    			Element medElement = mediaListElement.addElement("mediaId");
			    			medElement.setText(tokenizer.nextToken());
			    		}
					}
					else if("record_status".equals(entity.getName()) && entity.getTextTrim().length()>0){
						String recordStatus = entity.getTextTrim();
						Element statusElement = record.getDocument().getRootElement().element("status");
						if(statusElement == null)
							statusElement = record.getDocument().getRootElement().addElement("status");						
						statusElement.setText(recordStatus);
					}
					else if("actionReq".equalsIgnoreCase(entity.getName()) && entity.getTextTrim().length()>0){
						// An actionReq inside the form data overrides the request parameter read
						// above.
						action = entity.getTextTrim();
					}
				}
			}
		}
		
        Record recordResponse = null;
		// On commit the saved record's id replaces the path id below, so a "new" record is read
		// back under its real id.
		if("commit".equals(action)) {
		        recordResponse = inscribe.saveRecord(schema, record, user, "edited");  
		        inscribe.commitIndex();
		}
		else if("saveDraft".equals(action))  {
			// A new plain record has no id for a draft. A user with edit permission first saves an
			// empty record to get one; in every other case the id stays "new" and the next check
			// rejects the request.
			if("new".equals(id) && part==null && SecurityUtils.getSubject().isPermitted("edit:entity:"+lunaCollectionId.toString())){
				Record emptyRecord = new Record(schema, recordType, schema.getTemplate().getPrimaryEntityName(), record.getId(), user);
				emptyRecord = inscribe.saveRecord(schema, emptyRecord, user, "Empty new Record for save as draft");
				record.setId(emptyRecord.getId());
				id=record.getId();
			}
			
			if("new".equals(id)){
				throw new UnauthorizedException("User does not have the permission");				
			} else {
				inscribe.saveRecordDraft(schema, record, user, "");	
				inscribe.commitIndex();	
			}
			
		}
		else if("rollback".equals(action)) {
				// Rollback uses the record's id; no other action value saves anything and only
				// leads to the re-read below.
				inscribe.revertRecord(lunaCollectionId, recordType, record.getId(), user);
				inscribe.commitIndex();
		}
		
		if(recordResponse != null) 
			id = recordResponse.getId();
		
		//retrieve the record again from inscribe to display the values to user
		recordResponse = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, version, true);
		if(recordResponse == null){
			recordResponse = inscribe.getRecord(lunaCollectionId, recordType, part, id, user, -1, false);
		}
		else{
			recordResponse.setDraft(true);
		}
			
		// Written as UTF-8 in the JS form of the record.
		OutputStreamWriter outToCaller = new OutputStreamWriter(resp.getOutputStream(), "UTF8");
		outToCaller.write(recordResponse.toString(BaseXMLDoc.types.js));
		outToCaller.flush();
    }

    @RequestMapping(value={"**/record/delete/{id}"}, method=RequestMethod.DELETE)
    public void deleteRecord(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String id) throws Exception      
    {
		delete(req,resp,null,id);
    }  
    
    @RequestMapping(value={"**/record/delete/{part}/{id}"}, method=RequestMethod.DELETE)
    public void deleteAuthority(HttpServletRequest req, HttpServletResponse resp,
    		@PathVariable String part, @PathVariable String id) throws Exception      
    {
		delete(req,resp,part,id);
    }
    
    /**
     * Batch delete over the activeIds parameters. Null entries are skipped and each id is deleted
     * and committed separately through delete.
     */
    @RequestMapping(value={"**/record/delete/{part}"}, method=RequestMethod.POST)
    public void deleteAuthorities(HttpServletRequest req, HttpServletResponse resp,
    		@PathVariable String part) throws Exception      
    {
		String[] selectedIds = req.getParameterValues("activeIds");
		if (selectedIds != null){
			for (int i=0;i< selectedIds.length;i++){
				if (selectedIds[i] != null)
					delete(req,resp,part,selectedIds[i]);
			}
		}
    }    
    
    /**
     * Deletes one record or typed entity, commits, and removes "lcid~id" from the session's edit
     * list. Category and Schema types are ignored. Failures are logged but not thrown, so a batch
     * carries on with the next id.
     */
    private void delete(HttpServletRequest req, HttpServletResponse resp, String part, String id) throws Exception{
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(req);
        entityType recordType = getRecordType(id, part, schema);
        switch(recordType){
        	
        	//TODO: write a controller for entities only
			case Category:
				break;
			case Schema:
				break;
			default:
				try{
					// With a part the typed delete is used; without one the plain record delete is
					// used.
					if  (StringUtils.isNotEmpty(part)){
						inscribe.deleteRecord(lunaCollectionId, recordType, id, user);
					}
					else{
						inscribe.deleteRecord(lunaCollectionId, id, user);
					}
					
					inscribe.commitIndex();
					
					List<String> recordIdList = SessionManager.getMediaIdsToEdit(req);
							
					if ((recordIdList!= null) && (!recordIdList.isEmpty())){
						recordIdList.remove(lunaCollectionId+"~"+id);
					    SessionManager.setMediaIdsToEdit(req, recordIdList);
					}					
				}catch (Exception e) {
					logger.error("Failed deleting record "+id, e);
				}
				break;
		}    	
    }
    
	/**
	 * Builds the group editor from the selected activeIds: the distinct record ids, the distinct
	 * media ids, a count of records with uncommitted drafts, one shared empty form, the media list
	 * and the user's starred label. Errors after the id parsing are logged and the view is
	 * returned with whatever was already added.
	 */
	@RequestMapping("**/record/groupEdit")
	public ModelAndView groupEdit(HttpServletRequest req, HttpServletResponse resp) {
		ModelAndView mv = new ModelAndView("groupRecordEditorView");
		
		controllerHelper.populateModelForUserSettings(req,mv);

		LunaCollectionId lunaCollectionId = controllerHelper
				.getCollectionId(req);
		mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
		User user = controllerHelper.getUser(req);
		String[] recordIds = req
				.getParameterValues("activeIds");

		List<String> recordIdList = new ArrayList<String>();
		List<String> mediaIdList = new ArrayList<String>();
		List<String> activeIds = new ArrayList<String>();
		// Selections sharing a record id give one activeIds entry in record-id form but each
		// contribute their media id; selections without a record id are kept as given.
		for (String eachid : recordIds) {
			String recordId = InscribeMedia.getRecordId(eachid, true);
			String mediaId = InscribeMedia.getMediaId(eachid, false);
			if (StringUtils.isNotEmpty(mediaId))
				if (!mediaIdList.contains(mediaId))
					mediaIdList.add(mediaId);			
			if (StringUtils.isNotEmpty(recordId)) {
				if (!recordIdList.contains(recordId)) {
					recordIdList
							.add(recordId);
					activeIds.add(InscribeMedia.getRecordId(eachid,false));
				}
			} else
				activeIds.add(eachid);
		}
		StringBuilder query = null;
		
		if (recordIdList != null && (!recordIdList.isEmpty())) {
			// For record ids 5 and 9 this produces record-id-field:(5 9 ) AND commit-field:false,
			// matching only entries that are not committed.
			query = new StringBuilder(SearchDAO.INTERNAL._RECORDID.toString()+":(");
			for (String id : recordIdList){
				query.append(id);		
				query.append(" ");
			}
			query.append(") AND ").append(INTERNAL._COMMIT.toString()).append(":false");
		}
		
		int totalDraft=0;
		try {
			if (query != null){
				List<String> fields = new ArrayList<String>();
				fields.add(INTERNAL._RECORDID.toString());
				// The results start at 0 and are capped at the number of selected records, and
				// only the record id field is requested.
				SearchResponseDAO searchResults = inscribe.findRecords(lunaCollectionId, null, null, query.toString(), fields, null, null, 0, recordIdList.size(), user);
				if (searchResults != null && searchResults.size()>0 ){
					List<String> draftRecordIds = new ArrayList<String>();
					for (int i = 0, n = searchResults.size(); i < n; i++) {
						Map<String,java.util.Collection<Object>> result =searchResults.getResults(i);
						// The first value of the record id field identifies the result row;
						// repeated ids are counted once in totalDraft.
						String id = (String)((List)result.get(INTERNAL._RECORDID.toString())).get(0);
						if (!draftRecordIds.contains(id))
							draftRecordIds.add(id);
					}
					totalDraft = draftRecordIds.size();
				}
			}
			
			// A single empty "new" record is rendered as the form for the whole selection.
			Record emptyRecord = inscribe.getRecord(lunaCollectionId, "new", user);

			String form = emptyRecord.toJSONForm(inscribe, "",true,user, req);				
			mv.addObject(ControllerHelper.params.RECORD.toString(), form);
			
			mv.addObject("total", activeIds.size());			
			mv.addObject("activeIds", activeIds);
			// totalDraft is added only when at least one selected record has a draft.
			if (totalDraft > 0)
				mv.addObject("totalDraft", String.valueOf(totalDraft));
			
			query = null;
			if (mediaIdList != null && (!mediaIdList.isEmpty())) {
				mv.addObject("mediaList", inscribe.getMediaList(lunaCollectionId, mediaIdList, user));
			}
						
			Label starredLabelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
			if(starredLabelDetails != null)
				mv.addObject("starLabelId", starredLabelDetails.getId());				
		}
		catch (Exception e) {
			logger.error("Group Record edit failed", e);
		}
      
		return mv;
	}
	
    /**
     * Applies one form to many selected ids and returns, through JsonView, the ids it saved.
     * Existing records get the chosen fields and status as a draft or a commit. Selections without
     * a record id become new records holding their media. Errors inside the loop are logged and
     * the ids saved so far are still returned.
     */
    @RequestMapping(value={"**/record/groupSave"}, method=RequestMethod.POST)
    public ModelAndView groupSave(HttpServletRequest req, HttpServletResponse resp) throws Exception      
    {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(req);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(req);
		Subject subject = SecurityUtils.getSubject();
        ModelAndView mv = new ModelAndView(new JsonView());
        List<String> idList = new ArrayList<String>(); 
        
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
    	String data = req.getParameter("value");
		JsonParser jsonParser = new JsonParser();
		JsonObject gsonObj = jsonParser.parse(data).getAsJsonObject();
		GsonXmlSerializer gsonSerializer=new GsonXmlSerializer();
		gsonSerializer.setRootName("_r");
		gsonSerializer.setElementName("_e");
		gsonSerializer.setTypeHintsCompatibility(false);
		
		String activeIds = gsonObj.get("activeIds").getAsString();
		JsonArray jsonMediaIds = gsonObj.getAsJsonArray("mediaIds");
		boolean commit = false;
		String action = gsonObj.get("actionReq").getAsString();
		// Committing needs commit permission on the collection; without it the request fails
		// before anything is saved.
		if ("commit".equals(action)){
			if(!subject.isPermitted("commit:entity:"+lunaCollectionId.toString())){
				logger.error("User does not have permission to commit. Group save failed for ids "+ idList);
				throw new Exception("User does not have permission to commit. ");
			}
			commit = true;
		}
		String status = null;
		// A status is used only with enable permission and only when it is "1" or "0"; any other
		// value is discarded.
		if(gsonObj.get("record_status") != null && subject.isPermitted("enable:entity:"+lunaCollectionId.toString())){
    		status = gsonObj.get("record_status").getAsString();
			if(!"1".equals(status) && !"0".equals(status))
				status = null;
		}
		
		if (StringUtils.isNotEmpty(activeIds)) {
			// activeIds arrives bracketed: "[a,b]" becomes "a" and "b" once the first and last
			// characters are dropped.
			String[] idArray = activeIds.substring(1, activeIds.length() - 1)
					.split(",");

			JsonObject fieldJson = (JsonObject) gsonObj
					.get(schema.getTemplate().getPrimaryEntityName());

			Iterator<Entry<String, JsonElement>> it = fieldJson.entrySet()
					.iterator();
			Map<String, JsonElement> fieldMap = new LinkedHashMap<String, JsonElement>();
			logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Group Save- getting request data &&&&&&&&&&&&&&&&&&&&&&&\n\n\n ");
			while (it.hasNext()) {
				Map.Entry<String, JsonElement> fieldEntry = it
						.next();
				JsonArray fieldUpdateJson = (JsonArray) fieldEntry
						.getValue();
				// Each field comes as [value, flag] and is applied only when the flag is true:
				// {"title":["X",true],"date":["Y",false]} keeps only title. The LinkedHashMap
				// keeps the form's field order.
				if (fieldUpdateJson != null && fieldUpdateJson.size() != 0
						&& fieldUpdateJson.get(1).getAsBoolean())
					fieldMap.put(fieldEntry.getKey(),
							fieldUpdateJson.get(0));
			}
			boolean orphanMedia;			
			try {
				long batchId = -1;
				List<String> mediaIdList = new ArrayList<String>();
				// Media ids come from the JSON mediaIds array and from the media part of each
				// selected id; the status update near the end uses all of them.
				if (jsonMediaIds.size() != 0){
					for(int i=0,n=jsonMediaIds.size();i<n;i++){
						mediaIdList.add(jsonMediaIds.get(i).getAsString());
					}
				}
				
				for (String id : idArray) {
					String recordId = InscribeMedia.getRecordId(id,true);
					String mediaId = InscribeMedia.getMediaId(id,true);
					
					if(StringUtils.isNotEmpty(mediaId)){
						mediaIdList.add(mediaId);
					}
					
					// Ids are written only when there are fields or a status to apply; otherwise
					// they just contribute their media ids.
					if (!fieldMap.isEmpty() || !StringUtils.isEmpty(status)) {
						logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!saving record = "+ id );
						orphanMedia = false;	
						// A selection without a record id becomes a new record in the default
						// batch; that batch is looked up once and reused for later selections.
						if (StringUtils.isEmpty(recordId)) {
							recordId = "new";
							if (batchId == -1){
								MediaImporter mediaImporter= new MediaImporter(inscribe);
								batchId = mediaImporter.getDefaultBatchId(CollectionService.getCollectionById(lunaCollectionId), user);
							}
							orphanMedia=true;
						}
						else {
							idList.add(id);
						}
						logger.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Group Save- Starting for id "+ recordId );
						// The draft (true) is edited when one exists, otherwise the committed
						// record.
						Record record = inscribe.getRecord(lunaCollectionId, recordId.trim(), user,true);
						if (record == null) {
							record = inscribe.getRecord(lunaCollectionId, recordId.trim(), user);
						} 
						
						if (record != null) {
							// A record without a batch id gets the current batchId value.
							if (StringUtils.isEmpty(record.getBatchId()))
								record.setBatchId(batchId);
							// Fields are applied at the primary entity, which is created first on
							// an empty record; the JSON overload of processEntity replaces plain
							// values.
							if (!fieldMap.isEmpty()) {
								if (!record.isEmpty())
									record.moveToPrimaryEntity();
								else
									record.addEntity(schema.getTemplate()
											.getPrimaryEntityName());
								for (Map.Entry<String, JsonElement> fieldEntry : fieldMap
										.entrySet())
									processEntity(record, fieldEntry, false);
								record.moveToPrimaryEntity();
							}
							
							if (orphanMedia)
								record.addMedia(Long.parseLong(mediaId));
							if (status != null)
								record.setStatus(status);
							
							// A non-commit save of an existing record stores a draft. A
							// status-only change to an existing record uses saveRecordStatus. A
							// commit, or any new orphan-media record, is fully saved.
							if(!commit && !orphanMedia) {
								inscribe.saveRecordDraft(schema, record, user,
										"group edited");
							} else if(!orphanMedia && fieldMap.isEmpty() && !StringUtils.isEmpty(status)) {
								record.setMetaInfo(user, "Group Edited Status");
								inscribe.saveRecordStatus(schema, record, user);
							} else {
								record = inscribe.saveRecord(schema, record, user, "group edited");
								if (orphanMedia)
									idList.add(InscribeMedia.constructId(lunaCollectionId, record.getId(), InscribeMedia.getMediaId(id, true)));
							}
						}
						logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!saved record = "+ id );
					}
				}
				
				// A single index commit covers all records saved in the loop.
				if(!fieldMap.isEmpty() || !StringUtils.isEmpty(status))
					inscribe.commitIndex();
				
				// updating media status
				if(StringUtils.isNotEmpty(status) && !mediaIdList.isEmpty()){
					// The status is also applied to every collected media id, followed by its own
					// index commit.
					inscribe.updateMediaStatus(lunaCollectionId, user, mediaIdList, status);
					inscribe.commitIndex();
				}				
				
			} catch (Exception e) {
				logger.error("Group save failed for ids "+ idList,e);
			}
		}
		mv.addObject("object", idList);
		logger.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Group Save complete &&&&&&&&&&&&&&&&&&&&&&&\n\n\n ");
		return mv;
    }
    
	/**
	 * Converts one legacy entity XML from the request body into a record of collection collId. It
	 * returns "1" on success and "0" when the user has neither create permission or the conversion
	 * throws.
	 */
	@RequestMapping( value = {"{collId}/record/distribution"}, method = RequestMethod.POST )
    public @ResponseBody
    String distribution(@RequestBody String collectionRecordXml, @PathVariable String collId, HttpServletRequest request)
    {
		String response = "0";
        LunaCollectionId lunaCollectionId = new LunaCollectionId(collId);
        User user = controllerHelper.getUser(request);
        Subject subject = SecurityUtils.getSubject();
        if(!subject.isPermitted("create:collection") && !subject.isPermitted("create:entity")){
        	return response;
        }
        LegacyCollectionMigrator migrator;
        try {
			migrator = new LegacyCollectionMigrator();
			migrator.convertLasEntityToRecord(lunaCollectionId, inscribe.getSchema(lunaCollectionId), collectionRecordXml, user, inscribe);
			inscribe.commitIndex();
	        response = "1";
		} 
        catch (Exception e) {
        	e.printStackTrace();
		}      
    	return response;
    }

	
	/**
	 * Migrates a collection from uploaded zip files, each holding one entity XML per entry plus
	 * optional template and batchNames entries. Entries are converted to records or authorities
	 * and committed in batches of MIGRATION_COMMT_BATCH_SIZE. Afterwards the repository's max
	 * entity id is cleared and the collection reinitialized. The result is "1", "0", or a message
	 * when permission is missing.
	 */
	@RequestMapping( value = {"record/distribution/all"}, method = RequestMethod.POST )
    public @ResponseBody
    String groupdistribution(@RequestParam( value = "collectionId", required = true) String collId, HttpServletRequest request)
    {
        Logger migrationLogger = Logger.getLogger(LegacyCollectionMigrator.class);
        migrationLogger.warn("****Migration started for collection "+collId);
        
        String response = "0";
        LunaCollectionId lunaCollectionId;
        User user = controllerHelper.getUser(request);
        Subject subject = SecurityUtils.getSubject();
        Schema schema = null;
        int recordsMigrated = 0;
		int recordsNotCommitted = 0;

        if(!subject.isPermitted("create:collection") && !subject.isPermitted("create:entity")){
        	response="This user does not have permission";
        } else {
        //Initialize the necessary objects
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			File f = null;
			// A request that is not multipart does nothing and returns "0", skipping the cleanup
			// below as well.
			if(isMultipart) {
				lunaCollectionId = new LunaCollectionId(collId);
				try {
					schema = inscribe.getSchema(lunaCollectionId);

					MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;

					MultiValueMap<String, MultipartFile> fileMap = multipartRequest.getMultiFileMap();
					
					if(fileMap != null){
				 		Iterator<String> iter = fileMap.keySet().iterator();
				 		while(iter.hasNext()){
				 			String formKey = iter.next();
				 			List<MultipartFile> fileList = fileMap.get(formKey);
				 			for(MultipartFile mpf:fileList){
				 				
				 				f = new File(mediaUploadDir, new File(mpf.getOriginalFilename()).getName());				 				
			    	    		mpf.transferTo(f);
				 				
								try (ZipFile mediaRecordsZipFile = new ZipFile(f)) {
								// The prefix drops the first four and last eight characters of the
								// file name: "xxxxcoll1yyyyyyyy" gives "coll1". A name shorter
								// than twelve characters throws, is caught below, and the response
								// stays "0".
								String collectionPrefix = f.getName().substring(4, f.getName().length() - 8);
								String authorityPrefix = "authority-" + collectionPrefix;
								try {
									// The batchNames entry is optional; errors while reading it
									// are logged and the migration continues.
									ZipEntry entry = mediaRecordsZipFile.getEntry("batchNames-"+collectionPrefix+".xml");
									if(entry!=null){
										StringBuilder batchNameXml = ZipFileUtil.readZipEntry(mediaRecordsZipFile, entry);
										if(batchNameXml !=null){
											collectionMigrator.setBatchNameLpsMapping(batchNameXml.toString());
										}
									}
								}
								catch (Exception e) {
									migrationLogger.error("Error while processing the batch Names file",e);
								}
								Enumeration<?> entries = mediaRecordsZipFile.entries();
								int i = 1;
								// Used only in the progress log text; two is subtracted for the
								// template- and batchNames- entries that the loop skips.
								int totalfiles = mediaRecordsZipFile.size() - 2;
								while (entries.hasMoreElements()) {
									ZipEntry entry = (ZipEntry)entries.nextElement();
									if(entry.getName().startsWith("template-") || entry.getName().startsWith("batchNames-"))
										continue;
									
									migrationLogger.info(" processing " + i++ +" of " + totalfiles + "------>" + entry.getName() );

									StringBuilder zipEntryContent= ZipFileUtil.readZipEntry(mediaRecordsZipFile,entry);
		            	  			//convert the entry into a record or authority
				            	    try{
				            	    	Record record = null;
				            	    	// Entries named "authority-<prefix>..." are converted as
				            	    	// authorities and every other entry as a record.
				            	    	if(entry.getName().startsWith(authorityPrefix)){
				            	    		record = collectionMigrator.convertLasEntityToAuthority(lunaCollectionId, schema, zipEntryContent.toString(), user, inscribe);
				            	    	} else {
				            	    		record = collectionMigrator.convertLasEntityToRecord(lunaCollectionId, schema, zipEntryContent.toString(), user, inscribe);
				            	    	}
				            	    	
				            	    	recordsMigrated++;
										recordsNotCommitted++;
										// Only successful conversions count toward the batch; a
										// failed entry is logged and skipped without a commit.
										if(recordsNotCommitted == MIGRATION_COMMT_BATCH_SIZE) {
											migrationLogger.info("Committing "+recordsNotCommitted+" records!!!!");
											inscribe.commitIndex();
											migrationLogger.info("Committed "+recordsNotCommitted+" records!!!!");
											recordsNotCommitted = 0;
										}
						        	}
				            	    catch(Exception e){
				            	    	migrationLogger.error("Creating record "+entry.getName()+" failed!!!!",e);
				            	    }
								}
								}
				    		}
				 		}
					}

					//Flush all the remaining records
					if(recordsNotCommitted>0) {
						inscribe.commitIndex();
					}
					
					inscribe.addToLunaIndex(lunaCollectionId, user, MIGRATION_COMMT_BATCH_SIZE);
					
					migrationLogger.warn("Migration completed for collection "+collId);
					migrationLogger.warn("Migrated "+recordsMigrated+" records");
		            response = "1";
				}
		        catch (Exception e) {
					migrationLogger.error("Error during migration ", e);
		        } 
				finally{		
					// Removes the uploaded file held in f, then reinitializes the repository with
					// the schema when clearMaxEntityId reports true; errors there are only logged.
					if(f!=null && f.exists())
						f.delete();
					try{
		            	if(inscribe.getRepository().clearMaxEntityId(lunaCollectionId)){
		            		inscribe.getRepository().initialize(lunaCollectionId, schema);
		            	}
		        	}
		        	catch(Exception e){
		        		migrationLogger.error("Error during initialization of the collection after migration ", e);
		        	}
				}
			}
		}
    	return response;
    }

	/**
	 * Resolves the entity type. An empty part gives Record. A part that differs from the id, or
	 * equals "new", is matched first as an entityType constant name, then through the template.
	 * Anything unresolved, including a part equal to the id, falls back to Record. For example,
	 * part "Category" with id "12" gives Category.
	 */
	private entityType getRecordType(String id, String part, Schema schema) {
		entityType recordType = null;
		if (StringUtils.isEmpty(part))
			recordType = entityType.Record;
		else if (!part.equals(id) || part.equals("new")) //Authority
			try {
				recordType = entityType.valueOf(part);
			}
			catch (Exception e) {
				recordType = schema.getTemplate().getEntityType(part);
			}
		if (recordType == null)
			recordType = entityType.Record;
		return recordType;
	}
       	    		
	public static boolean processEntity(Record r, Element element, boolean addEntity) throws Exception {
		boolean hasEntityFieldsBeenAdded = false, hasEntityBeenAdded = false;
		if(addEntity){
			String entityId=null;
			if(element.element("@id")!=null){
				entityId = element.elementText("@id");
			}
			// An "id" attribute overrides an "@id" child when both are present.
			if(element.attribute("id")!=null){
				entityId = element.attributeValue("id");
			}
			try{
				r.addEntity(element.getName(),entityId);
			}
			catch(Exception e){
				return false;
			}
		}
		List<Element> childElements = element.elements();
		for (Element f : childElements) {
			// Only children with a json_type attribute and non-blank text become fields; the "@id"
			// child is skipped because it has already been used as the entity id.
			if (f.attributeValue("json_type") != null && f.getTextTrim() != null && f.getTextTrim().length()> 0 && !f.getName().equalsIgnoreCase("@id")) {
				r.addField(f.getName(), f.getText());
				hasEntityFieldsBeenAdded = true;
			}
		}
		boolean hasThisEntityBeenAdded = false;
		for (Element t : childElements) {
			if (t.attributeValue("json_class") != null) {
				String eName = t.getName();
				for (Element e : (List<Element>) t.elements()) {
					if (e.getName().equals("_e")) {
						// An "_e" item with json_type is one value of the multi-valued field named
						// by its parent; one without it is a nested entity.
						if (e.attributeValue("json_type") != null && !e.getName().equalsIgnoreCase("@id")) {
							if (e.getTextTrim() != null && e.getTextTrim().length() > 0) {
								r.addField(eName, e.getText());
								hasEntityFieldsBeenAdded = true;
							}
						} else {
							// The item is renamed to its parent's name so the recursive call opens
							// an entity with that name.
							e.setName(eName);
							e.addAttribute("id", e.attributeValue("id"));
							hasThisEntityBeenAdded = processEntity(r, e,true);
							hasEntityBeenAdded = hasEntityBeenAdded|| hasThisEntityBeenAdded;
							// A nested entity that received nothing is removed while it is still
							// current; otherwise the cursor moves back to the parent so the next
							// sibling is added at the right level.
							if (!hasEntityFieldsBeenAdded && !hasThisEntityBeenAdded && addEntity && r.getCurrentEntityName().equals(eName))
								r.removeCurrentEntity();
							else
								r.moveToParentEntity();
						}
					}
				}
			}
		}
		if (!hasEntityFieldsBeenAdded && !hasEntityBeenAdded && addEntity) {
			hasEntityBeenAdded = false;
		}
		return hasEntityBeenAdded || hasEntityFieldsBeenAdded;
	}    	
    	
	public void processEntity(Record record, Entry<String, JsonElement> fieldNameValue, boolean addEntity)
			throws Exception {
		JsonArray fieldArray = null;
		JsonElement jsonValue = fieldNameValue.getValue();
		String jsonKey = fieldNameValue.getKey();
		if(jsonValue.isJsonPrimitive() || jsonValue.isJsonObject()){
			record.removeField(jsonKey);
			String fieldValue = jsonValue.getAsString();
			if (StringUtils.isNotEmpty(fieldValue))
				record.addField(jsonKey, fieldValue);
			return;
		}
		
		fieldArray = (JsonArray) jsonValue;
		if (fieldArray != null && fieldArray.size() > 0) {
			for (int i = 0, n = fieldArray.size(); i < n; i++) {
				JsonElement fieldObj = fieldArray.get(i);
				if (fieldObj.isJsonObject()) {
					String entityId = null;
					if (((JsonObject) fieldObj).has("@id"))
						entityId = ((JsonObject) fieldObj).get("@id")
								.getAsString();
					record.addEntity(jsonKey, entityId);
					Iterator<Entry<String, JsonElement>> thisFieldIterator = ((JsonObject) fieldObj)
							.entrySet().iterator();
					while (thisFieldIterator.hasNext()) {
						Map.Entry<String, JsonElement> fieldEntry = thisFieldIterator.next(); 
						if (!"@id".equals(fieldEntry.getKey()))
							processEntity(record, fieldEntry,true);
					}
					// Returns to the parent after each child entity so the next array item is
					// added beside it, not inside it.
					record.moveToParentEntity();

				} else if (fieldObj.isJsonArray()) {
					for (JsonElement jsonValueObj : fieldObj.getAsJsonArray()) {
						String fieldValue = jsonValueObj.getAsString();
						if (StringUtils.isNotEmpty(fieldValue))
							record.addField(jsonKey, fieldValue);
					}
				} else if (fieldObj.isJsonPrimitive()) {
					String fieldValue = fieldObj.getAsString();
					if (StringUtils.isNotEmpty(fieldValue))
						record.addField(jsonKey, fieldValue);
				}
			}
		} 
	}
	
	/**
	 * Rewrites the session's list of ids being edited. Every entry whose media id is among the
	 * given ids is rebuilt with this record id, and all other entries are kept in order. Nothing
	 * changes when either list is empty.
	 */
	private void updateMediaIdsToEdit(HttpServletRequest request, String[] mediaIdArray, String recordId){
		if(mediaIdArray!=null && mediaIdArray.length!=0){
			List<String> editingIds = SessionManager.getMediaIdsToEdit(request);
			if(editingIds!=null && editingIds.size()!=0){
				List<String> newMediaIdsToEdit=new ArrayList<String>();
        		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
				List<String> mediaIdsList = Arrays.asList(mediaIdArray);
				for(String id : editingIds){
					String mid=CollectionTools.getMediaId(id);
					if(mid!=null && mediaIdsList.contains(mid)){
						newMediaIdsToEdit.add(CollectionTools.constructLunaMediaId(lunaCollectionId, recordId, mid));
					}
					else{
						newMediaIdsToEdit.add(id);						
					}
				}
				SessionManager.setMediaIdsToEdit(request, newMediaIdsToEdit);
			}
		}		
	}	
	
	public String getMediaUploadDir() {
		return mediaUploadDir;
	}

	public void setMediaUploadDir(String mediaUploadDir) {
		this.mediaUploadDir = mediaUploadDir;
	}
	
	@Autowired
	public void setCollectionMigrator(LegacyCollectionMigrator migrator){
		this.collectionMigrator = migrator;
	}
}
