/*
 * Serves the web service an upload client calls to create media, book and authority batches,
 * update their elements, register uploaded image files, save media and metadata into the
 * repository, link media to records, and delete media, records, supplemental files and batches.
 * Handlers mostly read plain form fields from a multipart request, turn XML fields into domain
 * objects with the injected JAXB marshaller, resolve the collection through CollectionService, and
 * delegate to the Editor held in `inscribe` or to the shared MediaBatchService. Results come back
 * as "1"/"0" strings, a new batch id with -1 meaning none, marshalled lists, raw JSON written to
 * the response, or a ResponseEntity with a custom status header. setInscribe must run before any
 * handler that looks up the user, and initialize must run before postInitialize and before
 * handlers that use the shared mediaBatchService.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.JsonObject;
import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.domain.jaxb.CollectionList;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.MediaBatchList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.batch.BatchRestrictionTrigger;
import com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaList;
import com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList;
import com.selmevia.orion.editor.domain.jaxb.SupplMediaList;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.web.SessionManager;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Spring keeps one instance of this controller for all requests, so every field below is shared
 * between concurrent requests; only saveMediaToEditorHandler takes the instance monitor, and only
 * for its save steps.
 */
@Controller
@RequestMapping(value = "**/uploaderwebservice")
public class UploaderWebServiceController {

	/**
	 * Editor facade that runs searches, saves, deletes, index commits and batch creation for most
	 * handlers; it is assigned only by setInscribe, which also builds controllerHelper from it.
	 */
	protected Editor inscribe;
	/**
	 * Stays null until setInscribe runs; every handler that resolves the current user through
	 * controllerHelper.getUser depends on that setter having been called first.
	 */
	protected ControllerHelper controllerHelper = null;
	
	/**
	 * Shared batch service created by initialize and used by the batch element, rename,
	 * restriction and lookup paths; a few handlers instead build a local MediaBatchService that
	 * carries no change listener.
	 */
	protected MediaBatchService mediaBatchService;
	/**
	 * Injected listener that initialize registers on the shared batch service so that batch
	 * changes reach the restriction logic; when injection leaves it null, no listener is added.
	 */
	@Autowired protected BatchRestrictionTrigger batchRestrictionTrigger;

    /**
     * Builds the shared service only when none exists yet, so a second call does nothing and
     * cannot register the trigger twice through this path.
     */
    public void initialize() {
    	if (mediaBatchService == null) {
    		mediaBatchService = new MediaBatchService();
    		if (batchRestrictionTrigger != null) {
    			mediaBatchService.addBatchChangeListener(batchRestrictionTrigger);
    		}
    	}
    }
	
    /**
     * Needs initialize to have run first; otherwise mediaBatchService is still null and this call
     * throws.
     */
    public void postInitialize() {
    	mediaBatchService.reNotifyBatchChangesOnStartup();
    }
    
	private static final Logger logger = Logger
			.getLogger(UploaderWebServiceController.class);

	/**
	 * Set through setJaxb2Marshaller and used to turn the XML form fields into MediaBatchElement,
	 * ImageResFileList, MediaBatch, StringMap and BatchRestrictionOptions objects; each caller
	 * catches unmarshal errors and prints them, leaving its target null.
	 */
	private Jaxb2Marshaller jaxb2Marshaller = null;
	/**
	 * Injected by setUserService and used only to look up the file extensions a user may upload.
	 */
	private UserService userService = null;

	public static final String SEP = System.getProperty("file.separator");
	
	/**
	 * Injected by setUploaderSecurityService; getPrivateKeyHandler is its only caller here.
	 */
	private UploaderSecurityService uploaderSecurityService = null;

	/**
	 * GET handler that returns one batch, with only its top-level elements for non-book batches,
	 * as filtered by the private getMediaBatchById.
	 */
	@RequestMapping(value = "/getMediaBatchById", method = RequestMethod.GET)
	@ResponseBody
	public MediaBatch getMediaBatchByIdHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId) throws Exception {

		// The private helper swallows lookup errors and can return null, which the checks below
		// turn into an empty MediaBatch.
		MediaBatch mediaBatch = getMediaBatchById(mediaBatchId, collectionId);
		User user = controllerHelper.getUser(request);
		// User batch restriction: if the user is not the owner of the
		// batch, an empty batch is returned.
		if(!new LunaCollectionId(collectionId).isValidCollection()){
			// The owner comparison runs only when the collection id is not a valid collection id,
			// so for a valid collection any user receives the batch.
			if (mediaBatch != null && mediaBatch.getUserId() != user.getId()) {
				mediaBatch = null;
			}
		}
		// Replacing null with a new empty MediaBatch means the client always gets a batch object
		// and must treat an empty one as "not found or not yours".
		if (mediaBatch == null) {
			return new MediaBatch();
		}
		return mediaBatch;
	}

    /**
     * GET handler that counts the media in a batch by reading a facet count from the index rather
     * than fetching the media themselves; every failure path answers "0".
     */
    @RequestMapping(value = "/getMediaResultCountByBatchId", method = RequestMethod.GET)
    @ResponseBody
    public String getMediaResultCountByBatchIdHandler(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
            @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String mediaBatchId)
            throws Exception {

        // Tildes in the collection id become hyphens before it is used in a query, so "abc~2" is
        // searched as "abc-2"; only the collection fallback branch uses this value.
        String lcId = lunaCollectionId.replaceAll("~", "-");
        // The query matches the batch id field when a batch id is given, otherwise the collection
        // field; because the parameter has a default of "", the batch branch is the one normally
        // taken.
        String query = mediaBatchId != null ?
                SearchDAO.INTERNAL._MEDIA_BATCHID.toString()+":"+mediaBatchId :
                SearchDAO.INTERNAL._COLLECTION.toString()+":"+lcId;
        // Restricts hits to the two media entity types, written as a space-separated group inside
        // parentheses after the type field.
        String filterQuery = SearchDAO.INTERNAL._TYPE+":("+
                Template.entityType.InscribeMedia.toString()+" "+
                Template.entityType.Media.toString()+")";
        // The same list is passed as both facet arguments, and its first entry is also the key
        // used to read the count back out of the facet map.
        List<String> facetFields = new ArrayList<String>();
        facetFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        try {
            User user = null;
            Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
            if (authObj instanceof com.selmevia.insight.core.domain.User) {
                user = (com.selmevia.insight.core.domain.User) authObj;
            }
            // Offset 0 and size 1 keep the document payload minimal, since only the facet counts
            // are read from the response.
            SearchResponseDAO mediaResults = inscribe.findRecords(null, null, null, query, filterQuery, facetFields, null, facetFields, 0, 1, user);
            if (mediaResults == null) return "0";
            // The facet map is keyed by field name; the value stored under the media id field is
            // returned as the count string, for example 42 gives "42".
            Map<String, Integer> mediaFacetMap = mediaResults.getFacetFields(1);
            if (mediaFacetMap == null || facetFields == null || facetFields.size() <= 0 || !mediaFacetMap.containsKey(facetFields.get(0))) {
                return "0";
            } else {
                return mediaFacetMap.get(facetFields.get(0)).toString();
            }
        } catch (Exception e) {
            // Any search error is logged and falls through to the final "0", so a failure cannot
            // be told apart from an empty batch.
            logger.error(e.toString());
        }
        return "0";
    }

    /**
     * POST handler that returns full media records for a list of file names in a batch, after
     * dropping names whose batch element exists with a status other than 4 in non-default
     * collections.
     */
    @RequestMapping(value = "/getRecordsByMediaFilenames", method = RequestMethod.POST)
    @ResponseBody
    public InscribeMediaRecordList getRecordsByMediaFilenamesHandler(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
            @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
            @RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
            @RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize) throws Exception {

        List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        // A blank collection id ends the call with a null body before any request parsing.
        if(lunaCollectionId == null || lunaCollectionId == null || StringUtils.isBlank(lunaCollectionId)){
            return null;
        }
        // The cast requires a multipart request; a plain form post fails here with
        // ClassCastException.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        Object paramValue = paramMap.get("nameList");
        String[] filenames = null;
        if (paramValue != null){
            // Only the first nameList value is used, split on the whole separator "]|#", so
            // "a.jpg]|#b.tif" yields {"a.jpg", "b.tif"}.
            String nameList = ((String[])paramValue)[0];
            filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
        }
        String[] fields= null;
        paramValue = paramMap.get("fieldList");
        if(paramValue != null){
            // StringUtils.split drops empty tokens, so "title,,date" yields {"title", "date"}.
            String fieldList = ((String[])paramValue)[0];
            fields = StringUtils.split(fieldList, ",");
        }
        // These nine fields are always requested; client fields are appended afterwards without
        // removing duplicates.
        List<String> recordFields = new ArrayList<String>();
        recordFields.add(SearchDAO.INTERNAL._ID.toString());
        recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
        recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
        recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        if(fields!=null && fields.length>0){
            for(String f : fields){
                recordFields.add(f);
            }
        }

        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
        // A fresh local service is built here rather than using the shared field, so no change
        // listener is attached to it; it is only read from.
        MediaBatchService mediaBatchService = new MediaBatchService();
        // Keep only filenames without a batch element or whose batch element has status 4
        List<String> filenameList = new ArrayList<String>();
        // The default collection skips this filter and keeps every posted name; for other
        // collections, a name is kept when it has no batch element in this batch or its element
        // has status 4.
        if(!collection.isDefault() && filenames != null){
            for(String fn : filenames){
                // Long.valueOf throws NumberFormatException when the batch id is empty or not
                // numeric, and the handler propagates it.
                MediaBatchElement mbe = mediaBatchService.getMediaBatchElementByFilename(Long.valueOf(batchId), fn, collection);
                if(mbe == null || mbe.getElementStatus() == 4){
                    filenameList.add(fn);
                }
            }
            // The filtered list replaces the original array, so for non-default collections an
            // empty result here leads to the empty response below.
            filenames = filenameList.toArray(new String[filenameList.size()]);
        }

       // An empty or missing name list returns an empty record list instead of querying with no
       // file names.
       if(filenames ==null || filenames.length == 0){
           List<InscribeMediaRecord> imrs = new ArrayList<InscribeMediaRecord>();
           return new InscribeMediaRecordList(imrs);
       }else{
           logger.debug("getFullMediaRecords(): "+StringUtils.join(filenames, ","));
           // The user resolved from the request is passed so the editor can apply its own access
           // rules to the lookup.
           inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId,
                   batchId,
                   recordFields,
                   filenames,
                   controllerHelper.getUser(request));
           return new InscribeMediaRecordList(inscribeMediaRecords);
       }
    }

	
	/**
	 * GET handler that pages through the media of a batch, optionally narrowed to one file name,
	 * and returns them as an InscribeMediaList.
	 */
	@RequestMapping(value = "/getMediasByBatch", method = RequestMethod.GET)
	@ResponseBody
	public InscribeMediaList getMediaByBatchHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
			@RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize,
			@RequestParam(value = "mediaFileName", required = true, defaultValue = "") String mediaFileName)
			throws Exception {

		User user = controllerHelper.getUser(request);
		InscribeMediaList inscribeMediaList = new InscribeMediaList();
		LunaCollectionId thisLunaCollId = null;
		// The parsed collection id is built only for a non-empty string; otherwise null is passed
		// to findMedia together with the raw string.
		if(StringUtils.isNotEmpty(lunaCollectionId)){
			thisLunaCollId = new LunaCollectionId(lunaCollectionId);
		}
		// The nine fields include the referencing flag and referenced media id, so the client can
		// tell reference images from ordinary media.
		List<String> fields = new ArrayList<String>(6);
		fields.add(SearchDAO.INTERNAL._ID.toString());
		fields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
		fields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
		fields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
		fields.add(MediaVo.INDEX_FIELD.IS_REFERENCED.toString());
		fields.add(SearchDAO.INTERNAL._REFERENCE_MEDIAID.toString());
		fields.add(SearchDAO.INTERNAL._MEDIA_STATUS.toString());

		String query = "";
		List<InscribeMedia> medias = null;
		if (batchId != null) {
		    query += SearchDAO.INTERNAL._MEDIA_BATCHID.toString() + ":" + batchId;
            if(mediaFileName!=null && StringUtils.isNotEmpty(mediaFileName)){
                query = query+" AND "+MediaVo.INDEX_FIELD.FILENAME+":"+mediaFileName;
            }
		    // pageOffset and pageSize go straight to the search, so the defaults return the first
		    // 1000 media of the batch.
		    InscribeMediaSearchResult mediaSearchResult = inscribe
					.findMedia(thisLunaCollId, lunaCollectionId, query, fields, null, null, pageOffset, pageSize, user);
			// A null result or an empty media list leaves medias null, so the response then
			// carries no list at all rather than an empty one.
			if (mediaSearchResult != null
					&& CollectionUtils.isNotEmpty(mediaSearchResult
							.getMediaList())) {
				medias = mediaSearchResult.getMediaList();
			}
		}
		inscribeMediaList.setMedias(medias);

		return inscribeMediaList;
	}

	/**
	 * GET handler that lists, for each element of a batch, the supplemental elements hanging off
	 * it; only the batch and collection ids reach the helper.
	 */
	@RequestMapping(value = "/getSupplMediasByBatch", method = RequestMethod.GET)
	@ResponseBody
	public BatchSupplMediaList getSupplMediaByBatchHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "pageOffset", required = true, defaultValue = "0") int pageOffset,
			@RequestParam(value = "pageSize", required = true, defaultValue = "1000") int pageSize,
			@RequestParam(value = "elementType", required = true, defaultValue = "") String elementType)
			throws Exception 
	{
		return getBatchElementsByType(batchId, lunaCollectionId, elementType);
	}

	/**
	 * GET handler that returns, as XML, the supplemental elements of one parent batch element
	 * wrapped in a single group.
	 */
	@RequestMapping(value = "/supplByParentId", method = RequestMethod.GET, produces="application/xml")
	@ResponseBody
	public BatchSupplMediaList getSupplByParentIdHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "mediaBatchElementId", required = true, defaultValue = "") String batchElementId)
			throws Exception 
	{
		return getSupplByParentId(batchId, lunaCollectionId, batchElementId);
	}
	
	/**
	 * POST handler that creates an ordinary media batch owned by the current user and answers with
	 * its id as a string.
	 */
	@RequestMapping(value = "/createMediaBatch", method = RequestMethod.POST)
	@ResponseBody
	public String createMediaBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		User user = null;
		// A non-multipart request skips creation entirely and answers "-1".
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;
		
		if (isMultipart)
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object paramCollectionId = paramMap.get("collectionId");
 
			// The collectionId field must be present; without it the array access throws before
			// the batch is created.
			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			user = controllerHelper.getUser(request);
			
			// Create the media batch
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			try
			{
				// The owner is passed as the user id converted to a string; the two null arguments
				// are passed through unchanged to the media manager.
				MediaBatch batch = inscribe.getMediaManager().createBatch(collection, null, String.valueOf(user.getId()), null);
				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			}
			catch (Exception e)
			{
				// A creation failure is logged and the handler still answers "-1", so the caller
				// must treat -1 as failure.
				logger.error("Batch creation failed", e);
			}
			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		
		return String.valueOf(newBatchId);
	}
	/*
	 * Create a new book batch for the collection
	 */
	@RequestMapping(value = "/createBookBatch", method = RequestMethod.POST)
	@ResponseBody
	public String createBookBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Same flow as createMediaBatchHandler, but the media manager is asked for a book batch;
		// the answer is the new id or "-1".
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;
		
		if (isMultipart)
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object paramCollectionId = paramMap.get("collectionId");
 
			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			user = controllerHelper.getUser(request);
			
			// Create the book batch
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			try
			{
				// Only this call differs from the ordinary batch path; a null batch or an
				// exception leaves newBatchId at -1.
				MediaBatch batch = inscribe.getMediaManager().createBookBatch(collection, null, String.valueOf(user.getId()), null);
				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			}
			catch (Exception e)
			{
				logger.error("Batch creation failed", e);
			}
			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		
		return String.valueOf(newBatchId);
	}
	
	/*
	 * Get InscribeMediaRecords by BatchId
	 */
    @RequestMapping(value = "/getRecordsByBatch", method = RequestMethod.POST)
    @ResponseBody
    public InscribeMediaRecordList getRecordsByBatchHandler(HttpServletRequest request, HttpServletResponse response,
                            @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                            @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId,
                            @RequestParam(value = "offset", required = false, defaultValue = "0") int offset,
                            @RequestParam(value = "size", required = false, defaultValue = "-1") int size,
                            @RequestParam(value = "isMediaOnly", required = false, defaultValue = "false") boolean isMediaOnly
    ) throws Exception
    {
        // The collection lookup and schema load happen before the multipart cast, so an unknown
        // collection fails before any form field is read.
        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
        Schema schema = inscribe.getSchema(collection.getCollectionIdString());
        List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        
        // The cast requires a multipart request, even though the paging parameters come through
        // Spring's parameter binding.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        Object paramValue = paramMap.get("fieldList");
        String[] fields= null;
        Object paramTicket = paramMap.get("ticket");
        if(paramValue != null){
            String fieldList = ((String[])paramValue)[0];
            fields = StringUtils.split(fieldList, ",");
        }
        // Six bookkeeping fields are always requested, then either the client's fields or, when
        // none are given, every field of the collection template.
        if(batchId!=null){
            List<String> recordFields = new ArrayList<String>();
            recordFields.add(SearchDAO.INTERNAL._ID.toString());
            recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
            recordFields.add(SearchDAO.INTERNAL._COMMIT.toString());
            recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
            recordFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
            recordFields.add(SearchDAO.INTERNAL._MEDIA_BATCHID.toString());
            if(fields!=null && fields.length>0){
                for(String f : fields){
                    recordFields.add(f);
                }
            }else if(schema!=null){
                List<String> flds = schema.getTemplate().getFieldList();
				recordFields.addAll(flds);
            }
            User user = controllerHelper.getUser(request);
            // offset and size (size -1 by default) plus isMediaOnly go to the editor, which does
            // the paging and the media-only filter.
            inscribeMediaRecords = inscribe.getFullMediaRecords(lunaCollectionId, batchId, recordFields, null, user, offset, size, isMediaOnly);
        }

        /*
         * Replace each InscribeMedia with a plain copy of it
         */
        if(inscribeMediaRecords!=null){
			for(InscribeMediaRecord imr: inscribeMediaRecords){
				Media m = imr.getMedia();
				
				// Only InscribeMedia instances are swapped; any other Media subtype stays attached
				// to its record unchanged.
				if(m instanceof InscribeMedia){
					InscribeMedia im = (InscribeMedia)m;
					InscribeMedia newIm = new InscribeMedia();
					// The new object starts from the no-argument constructor, so whatever copyFrom
					// does not carry over keeps its default value in the response.
					newIm.copyFrom(im);
					imr.setMedia(newIm);
				}
			}
        }
        
        return new InscribeMediaRecordList(inscribeMediaRecords);
    }
    /**
     * GET handler that counts the records in a batch from a facet on the record id field,
     * answering "0" on any failure.
     */
    @RequestMapping(value = "/getRecordCountByBatchId", method = RequestMethod.GET)
    @ResponseBody
    public String getRecordCountByBatchIdHandler(HttpServletRequest request, HttpServletResponse response,
                            @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                            @RequestParam(value = "mediaBatchId", required = true, defaultValue = "") String batchId
                            ) throws Exception
    {
		if (batchId != null) {
			// FacetFields for Records and InscribeMedia
			String lcId = lunaCollectionId.replaceAll("~", "-");
			// Here the query uses the record batch id field rather than the media batch id field
			// used by the media count handler.
			String query = batchId != null ? SearchDAO.INTERNAL._RECORD_BATCHID.toString() + ":" + batchId
					: SearchDAO.INTERNAL._COLLECTION.toString() + ":" + lcId;
			// Hits are limited to InscribeMedia and Record entities, so both record types
			// contribute to the facet.
			String filterQuery = SearchDAO.INTERNAL._TYPE + ":" + "("
					+ Template.entityType.InscribeMedia.toString() + " " + Template.entityType.Record.toString() + ")";
			List<String> facetFields = new ArrayList<String>();
			facetFields.add(SearchDAO.INTERNAL._RECORDID.toString());
			try {
				User user = null;
				Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
				if (authObj instanceof com.selmevia.insight.core.domain.User) {
					user = (com.selmevia.insight.core.domain.User) authObj;
				}
				// One row is enough because the count comes from the facet map, not from the
				// documents.
				SearchResponseDAO recordResults = inscribe.findRecords(null, null, null, query, filterQuery, facetFields, null, facetFields, 0, 1, user);
				if (recordResults == null)
					return "0";
				Map<String, Integer> recordIdFacetMap = recordResults.getFacetFields(1);
				// A missing map or a map without the record id key yields "0"; otherwise that
				// key's count is returned as text.
				if (recordIdFacetMap == null || !recordIdFacetMap.containsKey(facetFields.get(0))) {
					return "0";
				} else {
					return recordIdFacetMap.get(facetFields.get(0)).toString();
				}
			} catch (Exception e) {
				// The stack trace is printed and "0" returned, so the caller sees an empty batch
				// rather than an error.
				e.printStackTrace();
				return "0";
			}
		}
    	return "0";
    }

    /**
     * GET handler that returns the collection's record field names and display names as a
     * StringMap, optionally including independent fields.
     */
    @RequestMapping(value = "/fieldList", method = RequestMethod.GET)
    @ResponseBody
    public StringMap getFieldListHandler(HttpServletRequest request,
                                           HttpServletResponse response,
                                           @RequestParam(value = "includeIndependentFields", required = true, defaultValue = "true") Boolean includeIndependentFields,
                                           @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId)
        throws Exception 
    {
        // The schema is loaded by the raw request id here, unlike most handlers that first resolve
        // the collection; the cast assumes getRecordFields returns a LinkedHashMap and throws
        // ClassCastException otherwise.
        LinkedHashMap<String, String> m = (LinkedHashMap<String, String>) inscribe.getRecordFields(
                inscribe.getSchema(lunaCollectionId),
                null,
                includeIndependentFields.booleanValue(),
                false
        );
        return new StringMap(m);
    }

	@RequestMapping(value = "/authorityFieldList", method = RequestMethod.GET)
    @ResponseBody
    public StringMap authorityFieldsyNameHandler (HttpServletRequest request,
    											HttpServletResponse response,
                                           		@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
                                           		@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName)
        throws Exception 
    {
	   	// The collection is resolved first so the schema can be loaded by its internal id string.
	   	Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
        // The returned map carries the fields of the named authority entity, in insertion order,
        // straight into the response.
        LinkedHashMap<String,String> m = inscribe.getEntityFields(schema, authorityName);
        return new StringMap(m);
    }

	
	/**
	 * GET handler that lists the batches of a collection visible to the current user, split into
	 * book and non-book batches outside the default collection.
	 */
	@RequestMapping(value = "/getMediaBatches", method = RequestMethod.GET)
	@ResponseBody
	public MediaBatchList getMediaBatchesHandler(HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "isBook", required = false, defaultValue = "false") boolean isBook)
			throws Exception 
	{
        Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
        // An unknown collection id returns a null body rather than an empty list.
        if(collection == null) return null;
		MediaBatchList mediaBatchList = new MediaBatchList();

		try
		{
			List<MediaBatch> mediaBatches = null;
			User user = controllerHelper.getUser(request);
			// The default collection uses the two-argument lookup with no type filter; other
			// collections pass 1 when isBook is set and 0 otherwise.
			if(collection.isDefault()){
				mediaBatches = inscribe.getMediaBatches(collection.getId(), user);
			}else{
				if(isBook){
					mediaBatches = inscribe.getMediaBatches(collection.getId(), user, 1);
				}else{
					mediaBatches = inscribe.getMediaBatches(collection.getId(), user, 0);
				}
			}
			mediaBatchList.setMediaBatches(mediaBatches);
		}
		catch (Exception e)
		{
			// Errors are printed and an empty MediaBatchList is returned, so the client cannot
			// tell a failure from a collection without batches.
			e.printStackTrace();
		}
		
		return mediaBatchList;
	}
	
	/**
	 * POST handler that applies a posted batch element, sent as XML, to its batch and returns the
	 * reloaded batch on success.
	 */
	@RequestMapping(value = "/updateMediaBatchElement", method = RequestMethod.POST)
	@ResponseBody
	public MediaBatch updateMediaBatchElementHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object collectionId = paramMap.get("collectionId");
			Object paramBatchId = paramMap.get("batchId");
			Object paramMediaBatchElement = paramMap.get("mediaBatchElement");
			
			String lunaCollectionId = ((String[]) collectionId)[0];
			String mediaBatchId = ((String[]) paramBatchId)[0];
			// All three form fields are required; a missing one makes the array access throw
			// before anything is parsed.
			String mediaBatchElementXml = ((String[]) paramMediaBatchElement)[0];
			
			// The XML string is wrapped in a StreamSource so the JAXB marshaller can read it.
			Source source = new StreamSource(new StringReader(mediaBatchElementXml));
			MediaBatchElement thisMediaBatchElement = null;

			try {
				thisMediaBatchElement = (MediaBatchElement) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			// The restriction trigger is registered on the shared service again on every call
			// before the update runs.
			mediaBatchService.addBatchChangeListener(batchRestrictionTrigger);
			MediaBatch batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
			logger.debug("  thisMediaBatchElement: "+thisMediaBatchElement.getElementStatus());
			User user = controllerHelper.getUser(request);
			// The update is done by the service for this user; on success the batch is reloaded so
			// the response shows the stored state after the update.
			boolean success = mediaBatchService.updateBatchElement(batch, thisMediaBatchElement, user);
			if (success) {
				return mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
			}
		}
		// Both a non-multipart request and a failed update return a null body.
		return null;
	}
    /**
     * POST handler that saves a final version of a batch element and returns the media record
     * built for its source file, so the client can show the result at once.
     */
    @RequestMapping(value = "/finalizeMediaBatchElement", method = RequestMethod.POST)
    @ResponseBody
    public InscribeMediaRecordList finalizeMediaBatchElementHandler(HttpServletRequest request,
                                                                    HttpServletResponse response) throws Exception {
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (isMultipart) {
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            Map<String, String[]> paramMap = multipartRequest.getParameterMap();

            Object collectionId = paramMap.get("collectionId");
            Object paramBatchId = paramMap.get("batchId");
            Object paramMediaBatchElement = paramMap.get("mediaBatchElement");

            String lunaCollectionId = ((String[]) collectionId)[0];
            String mediaBatchId = ((String[]) paramBatchId)[0];
            String mediaBatchElementXml = ((String[]) paramMediaBatchElement)[0];

            Source source = new StreamSource(new StringReader(mediaBatchElementXml));
            MediaBatchElement thisMediaBatchElement = null;

            try {
                thisMediaBatchElement = (MediaBatchElement) jaxb2Marshaller.unmarshal(source);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
            // The id is parsed once here for the element lookup and parsed again from the string
            // for the batch lookup below.
            long batchId = Long.parseLong(mediaBatchId);
            //copy some hidden values
            MediaBatchElement batchElement = mediaBatchService.getMediaBatchElementByFilename
                    (batchId, thisMediaBatchElement.getSrcFileName(), collection);
            // The stored element for the same source file name supplies these four values, so
            // whatever the posted XML holds for them is replaced and updateBatchElement writes
            // back the stored checksum and cloud fields.
            if (batchElement != null) {
                thisMediaBatchElement.setCrc32c(batchElement.getCrc32c());
                thisMediaBatchElement.setGoogleCloudUploadTime(batchElement.getGoogleCloudUploadTime());
                thisMediaBatchElement.setGoogleCloudLastCheckTime(batchElement.getGoogleCloudLastCheckTime());
                thisMediaBatchElement.setGoogleCloudStatus(batchElement.getGoogleCloudStatus());
            }
            User user = controllerHelper.getUser(request);
            // The batch is loaded only after the element has been patched, then handed with the
            // element to the service update.
            MediaBatch batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
			boolean success = mediaBatchService.updateBatchElement(batch, thisMediaBatchElement, user);
            if (success) {
                String[] fields = null;
                Object paramValue = paramMap.get("fieldList");
                if (paramValue != null) {
                    String fieldList = ((String[]) paramValue)[0];
                    fields = StringUtils.split(fieldList, ",");
                }
                // The same nine base fields as getRecordsByMediaFilenamesHandler, plus any client
                // fields, so both handlers return records of the same shape.
                List<String> recordFields = new ArrayList<String>();
                recordFields.add(SearchDAO.INTERNAL._ID.toString());
                recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
                recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
                recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
                recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
                recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
                recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
                recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
                if (fields != null && fields.length > 0) {
                    for (String f : fields) {
                        recordFields.add(f);
                    }
                }
                // The lookup is narrowed to one name, the element's source file name, so the list
                // usually holds only the record for the file just finalized.
                List<InscribeMediaRecord> imrs = inscribe.getFullMediaRecords(lunaCollectionId, mediaBatchId,
                        recordFields,
                        new String[]{thisMediaBatchElement.getSrcFileName()},
                        controllerHelper.getUser(request));
                return new InscribeMediaRecordList(imrs);
            }
        }

        return null;
    }
    /**
     * POST handler that builds one Media from the resolutions listed in an ImageResFileList XML
     * field, resolves a storage URL for each, and creates it; the outcome is reported through the
     * status header and HTTP status.
     */
    @RequestMapping(value = "/addMediaFilesData", method = RequestMethod.POST)
	public ResponseEntity<Media> addMediaFilesDataHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<Media> responseEntity = null;
			
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object collectionId = paramMap.get("collectionId");
			Object paramBatchId = paramMap.get("batchId");
			// The imageResFileList field holds XML that is unmarshalled below into the list of
			// resolution files.
			Object paramImageResFileList = paramMap.get("imageResFileList");
			
			String lunaCollectionId = ((String[]) collectionId)[0];
			String mediaBatchId = ((String[]) paramBatchId)[0];
			String imageResFileListXml = ((String[]) paramImageResFileList)[0];
			
			Source source = new StreamSource(new StringReader(imageResFileListXml));
			ImageResFileList imageResFileList = null;
			
			try
			{
				imageResFileList = (ImageResFileList) jaxb2Marshaller.unmarshal(source);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			MediaBatch batch = null;
			
				// The batch provides the collection, whose storage settings give the URLs, and the
				// value passed as the Media's lps argument.
				batch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);
		
			List<ImageResFile> imageResFiles = imageResFileList.getImageResFiles();
			List<ImageFile> mediaFiles = new ArrayList<ImageFile>();
			
			// A null resolution list answers with HTTP 420 and the status header "imageResFiles is
			// null!".
			if (imageResFiles != null)
			{
				// The SPS number of the first entry is used for every resolution of this media.
				int spsNum = imageResFiles.get(0).getSpsNum();

				for (ImageResFile irf : imageResFiles) 
				{
					// Each entry becomes an ImageFile: width and height form the Dimension, and
					// the format string is turned into the int code ImageFile uses.
					ImageFile imageFile = new ImageFile(
						new Dimension(irf.getWidth(), irf.getHeight()),
						irf.getResolutionSize(),
						irf.getSpsUrl(),
						ImageFile.getFormatTypeToInt(irf.getFormat()),
						irf.getMediaType(),
						irf.getResFileName()
					);

					mediaFiles.add(imageFile);
				}
				
				try
				{
					ImageFile firstimageFile = mediaFiles.get(0);
					// The media is built from the first file's type and name, with -1L as its id
					// argument, and every resolution is attached to this one object.
					Media media = new Media(
						batch.getCollection().getId(),
						-1L,
						firstimageFile.mediaType,
						batch.getLps(),
						firstimageFile.filename
					);
					
					for (ImageFile imageFile : mediaFiles) 
					{
						// The format code is turned back into a string for the SPS lookup; one
						// resolution without an SPS aborts the whole media with a failure
						// response.
						Sps sps = batch.getCollection().getSps(spsNum, ImageFile.getFormatTypeToString(imageFile.format), imageFile.mediaType, imageFile.resolution);
						
						if (sps == null) {
							throw new Exception("addMediaFilesDataHandler(..): No SPS assigned to collection: "+collection.getCollectionIdString());
						}
						
						// Each resolution is recorded with its name, size, format and the URL of
						// its SPS.
						media.addImageResolution(spsNum, imageFile.filename, imageFile.resolution, ImageFile.getFormatTypeToString(imageFile.format), imageFile.imageSize.width, imageFile.imageSize.height, sps.getUrl());
					}
					
					MediaService mediaService = new MediaService();
					
					// A positive result from createMedia counts as success and answers 201 with
					// the media as body; anything else answers 420 with no body.
					if (mediaService.createMedia(media) > 0)
					{
						responseHeaders.set("LunaStatus", "created");
						responseEntity = new ResponseEntity<Media>(media, responseHeaders, HttpStatus.CREATED);
					}
					else
					{
						responseHeaders.set("LunaStatus", "could not create media!");
						responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
					}
				}
				catch (Exception e)
				{
					// Any error in the build or create steps, including a missing SPS, ends here
					// with HTTP 420 and the same header text as a failed create.
					responseHeaders.set("LunaStatus", "could not create media!");
					responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
					e.printStackTrace();
				}
			}
			else
			{
				responseHeaders.set("LunaStatus", "imageResFiles is null!");
				responseEntity = new ResponseEntity<Media>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}

		// A non-multipart request returns a null ResponseEntity.
		return responseEntity;
	}

	/**
	 * POST handler that replaces a batch's stored properties with a posted MediaBatch XML and
	 * returns the reloaded batch on success.
	 */
	@RequestMapping(value = "/updateMediaBatch", method = RequestMethod.POST)
	@ResponseBody
	public MediaBatch updateMediaBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object collectionId = paramMap.get("collectionId");
			Object mediaBatch = paramMap.get("mediaBatch");
			Object paramTicket = paramMap.get("ticket");

			String lunaCollectionId = ((String[]) collectionId)[0];
			String mediaBatchXml = ((String[]) mediaBatch)[0];

			Source source = new StreamSource(new StringReader(mediaBatchXml));
			MediaBatch thisMediaBatch = null;

			try {
				thisMediaBatch = (MediaBatch) jaxb2Marshaller.unmarshal(source);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			
			// The batch to update is identified by the id inside the posted XML, not by a separate
			// form field.
			boolean success = mediaBatchService.updateMediaBatch(thisMediaBatch);
			if (success) {
				// Reloading through the service returns the stored state rather than echoing the
				// posted object.
				return mediaBatchService.getMediaBatchByBatchId(thisMediaBatch.getBatchId(), collection);
			}
		}

		return null;
	}

	/**
	 * POST handler that turns an uploaded media into a repository media record: it renames it from
	 * its batch element, saves it, optionally copies the source to cloud storage and adds it as a
	 * reference image.
	 */
	@RequestMapping(value = "/saveMediaToEditor", method = RequestMethod.POST)
	@ResponseBody 
    public String saveMediaToEditorHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		long starttime = System.currentTimeMillis();
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		User user = controllerHelper.getUser(request);
		// "0" is returned unless saveMedia succeeds; the later cloud and reference-image steps do
		// not change the answer.
		String isSuccess = "0";

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object collectionId = paramMap.get("collectionId");
			Object paramBatchId = paramMap.get("batchId");
			Object paramMediaId = paramMap.get("mediaId");
			Object mediaAutoEnabled = paramMap.get("mediaAutoEnabled");
			Object paramRefImageOption = paramMap.get("refImageOption");

			String lunaCollectionId = ((String[]) collectionId)[0];
			String mediaBatchId = ((String[]) paramBatchId)[0];
			String mediaId = ((String[]) paramMediaId)[0];
			String mediaAutoEnabledValue = ((String[]) mediaAutoEnabled)[0];
			String refImageOption = ((String[])paramRefImageOption)[0];
			// parseBoolean yields true only for "true" in any letter case; any other value, such
			// as "1", gives false.
			boolean bMediaAutoEnabled = Boolean.parseBoolean(mediaAutoEnabledValue);
			int referenceImageOption =0;
			long lMediaId = 0, lBatchId = 0;
			// Each parse failure leaves its value at 0, so a batch id of "abc" looks up batch 0.
			try {
				referenceImageOption = Integer.parseInt(refImageOption);
			} catch (Exception ex) {
				// do nothing
			}
			try {
				lMediaId = Long.parseLong(mediaId);
			} catch (Exception ex) {
				// do nothing
			}
			try {
				lBatchId = Long.parseLong(mediaBatchId);
			} catch (Exception ex) {
				// do nothing
			}
				
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			MediaBatch mediaBatch = null;
			
				mediaBatch = mediaBatchService.getMediaBatchByBatchId(lBatchId, collection);
		
			MediaServiceFacade mediaServiceFacade = MediaServiceFacade.getInstance();
			// The media is fetched by collection id and the parsed media id; with id 0 after a
			// parse failure, the lookup is for media 0.
			Media media = mediaServiceFacade.getMediaById(collection.getId(), lMediaId);
			media.setBatchId(lBatchId);
			// Find the batch element related to the media element, and update the media file name
			// obtained from the batch element.
			for (Iterator<?> iter = mediaBatch.getBatchElements().iterator(); iter.hasNext();)
			{
				MediaBatchElement mbe = (MediaBatchElement) iter.next();
				// The first batch element with this media id and status 1 supplies the file name;
				// with auto-enable on, the media status is also set to 1.
				if (mbe.getMediaId() == lMediaId &&
					mbe.getElementStatus() == 1)
				{
					String originalFileName = mbe.getSrcFileName();
					media.setFileName(originalFileName);
					if (bMediaAutoEnabled) {
						media.setStatus((short) 1);
					}
					// The loop stops at the first match, so later elements with the same media id
					// are ignored.
					break;					
				}
			}

			// Synchronizing on the controller serializes the save, cloud and reference-image steps
			// across all requests, since Spring shares this one instance; other handlers do not
			// take this lock.
			synchronized(this)
			{
				//Save new media xml to the repository
				MediaVo mediaXml = new MediaVo(media);
				// The owner, the source tag and the "uploaded" meta info are set on the record
				// before it is saved.
				mediaXml.setOwner(user.getId());
				mediaXml.addMiscData("mediaSource", "UploaderClient");
				mediaXml.setMetaInfo(user, "uploaded");

				try {
					// The record is saved with an audit message; only when this call returns does
					// the answer become "1".
					inscribe.saveMedia(collection.getId(), mediaXml, user, "Media upload thru uploader", true);
					isSuccess = "1";
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("MediaVo Xml could not be saved in repository-" +e.toString());
				}
				//Add source image to cloud
				if(mediaXml.hasSource() && collection.isCloudEnabled() && collection.getCloudStorageProperty().isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())){
					inscribe.addSourceMediaToCloud(collection, mediaXml, user, true);
				}
			// Add the media to the batch reference images with the requested reference image option
				try {
					// This step has its own try block, so it runs even when saveMedia failed, and
					// its errors are only printed.
					inscribe.addReferenceImage(mediaXml.getFileName(), referenceImageOption, collection.getId(), mediaBatchId, user);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		logger.debug("Time elapsed in saveMediaToEditor(): " + (System.currentTimeMillis() - starttime) + "ms");
		return isSuccess;
	}

	/**
	 * POST handler that deletes one media by id and commits the index; "0" means the delete
	 * failed, "1" means success or a non-multipart request.
	 */
	@RequestMapping(value = "/deleteMediaById", method = RequestMethod.POST)
	@ResponseBody
	public String mediaDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramCollectionId = paramMap.get("collectionId");
			Object paramMediaId = paramMap.get("mediaId");
			Object paramTicket = paramMap.get("ticket");

			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			String mediaId = ((String[]) paramMediaId)[0];
            user = controllerHelper.getUser(request);
            // A null collection id becomes "0" before the lookup.
            if(lunaCollectionId == null) lunaCollectionId = String.valueOf(0);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			try {
                // The collection id is rebuilt from the resolved collection's id string before the
                // delete call.
                inscribe.deleteMedia(new LunaCollectionId(collection.getCollectionIdString()), mediaId, user);
                //commit index
                inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Media Deletion failed "+e.toString());
				return "0";
			}

			logger.info("Media deleted, mediaId = " + mediaId);
		}
		return "1";
	}
	
	/**
	 * POST handler that deletes one supplemental file of a media and commits the index.
	 */
	@RequestMapping(value = "/deleteSupplById", method = RequestMethod.POST)
	@ResponseBody
	public String supplDeleteHandler(HttpServletRequest request, HttpServletResponse response) {

		User user = null;
		SecurityUtils.getSubject();
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramCollectionId = paramMap.get("collectionId");
			Object paramMediaId = paramMap.get("mediaId");
			Object paramSupplId = paramMap.get("supplId");

			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			String mediaId = ((String[]) paramMediaId)[0];
			String supplElementId = ((String[]) paramSupplId)[0];
            user = controllerHelper.getUser(request);
            if(lunaCollectionId == null) lunaCollectionId = String.valueOf(0);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			// Both ids must be non-empty; otherwise nothing is deleted and the handler still
			// answers "1".
			if (StringUtils.isNotEmpty(mediaId) && StringUtils.isNotEmpty(supplElementId)) {
				try {
					// The index is committed right after the delete so searches stop showing the
					// supplemental file; any failure answers "0".
					inscribe.deleteSupplMedia(collection.getId(), mediaId, supplElementId, user);
					// commit index
					inscribe.commitIndex();
				} catch (Exception ex) {
					logger.error(
							"Error in deleting supplemental file: [Media ID: " + mediaId + ", Supplemental ID:"
									+ supplElementId + "]",
							ex);
					return "0";
				}
				logger.info("Supplemental file deleted, [Media ID: " + mediaId + ", Supplemental ID:" + supplElementId
						+ "]");
			}
		}
		return "1";
	}
	
	/**
	 * POST handler that deletes the contents of a batch, either the entities of a named authority
	 * or its media and records, and then removes the batch itself once the batch is empty.
	 */
	@RequestMapping(value = "/deleteMediaBatch", method = RequestMethod.POST)
	public ResponseEntity<String> mediaBatchDeleteHandler(HttpServletRequest request, HttpServletResponse response)
	{
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
			// The plain request parameter map is used here, so an ordinary form post works as well
			// as a multipart one.
			Map<String, String[]> paramMap = request.getParameterMap();
			Object pCollectionId = paramMap.get("collectionId");
			Object pBatchId = paramMap.get("batchId");
            Object pDeleteTarget = paramMap.get("deleteTarget");
            Object pEntityName = paramMap.get("entityName");
			
			String lunaCollectionId = ((String[])pCollectionId)[0];
			String batchId = ((String[])pBatchId)[0];
            // deleteTarget and entityName are optional; a missing one becomes null rather than
            // failing.
            String deleteTarget = pDeleteTarget != null ? ((String[])pDeleteTarget)[0] : null;
            String entityName = pEntityName != null ? ((String[])pEntityName)[0] : null;
            user = controllerHelper.getUser(request);
			
			try 
			{
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
                List<InscribeMedia> ims = null;
				List<String> idsToBeDeleted  = new ArrayList<String>();
                // With an entity name, the batch's authority entries of that entity are collected
                // by record id, deleted, and the batch is then queried again to see what remains.
                if(entityName!=null) {
                    // The batch id is parsed as an int here and as a long for deleteBatch below.
                    ims = inscribe.getAuthorities(collection.getId(), entityName, Integer.parseInt(batchId),0,-1, user);
                    if(ims!=null){
                        for(InscribeMedia im :ims){
                            idsToBeDeleted.add(im.getRecordId());
                        }
                        deleteRequest(collection.getId(), deleteTarget, idsToBeDeleted.toArray(new String[idsToBeDeleted.size()]), user);
                    }
                    ims = inscribe.getAuthorities(collection.getId(), entityName, Integer.parseInt(batchId),0,-1, user);
                }else{
                    // Without an entity name, the batch's media and records are collected by their
                    // combined ids, which deleteRequest splits into media and record parts.
                    ims = getInscribeMediaByBatchId(lunaCollectionId, user, batchId);
                    if(ims!=null){
                        for(InscribeMedia im :ims){
                            idsToBeDeleted.add(im.getId());
                        }
                        deleteRequest(collection.getId(), deleteTarget, idsToBeDeleted.toArray(new String[idsToBeDeleted.size()]), user);
                    }
                    //Get items in the batch again
                    ims = getInscribeMediaByBatchId(lunaCollectionId, user, batchId);
                }
                //check if items in the batch, if there is none, delete batch
                if(ims == null || ims.size() == 0){
                    // The batch is dropped only when the second query finds nothing left, for
                    // example when deleteTarget matched no branch in deleteRequest.
                    inscribe.getMediaManager().deleteBatch(collection, Long.parseLong(batchId));
                }
				responseHeaders.set("LunaStatus", "OK");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
			} 
			catch (Exception e) 
			{
				// A failure in any step, including the RuntimeException from
				// getInscribeMediaByBatchId, answers HTTP 420 with the status header "Could not
				// delete batch!".
				e.printStackTrace();
				logger.error("Batch deletion failed for batchId- " + batchId + "\n" + e.toString());
				responseHeaders.set("LunaStatus", "Could not delete batch!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
				responseHeaders.set("LunaStatus", "Could not delete batch!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);	
			}

		return responseEntity;
	}

	
	/**
	 * POST handler that deletes one element from a batch through the shared batch service.
	 */
	@RequestMapping(value = "/deleteMediaBatchElement", method = RequestMethod.POST)
	public ResponseEntity<String> mediaBatchElementDeleteHandler(HttpServletRequest request, HttpServletResponse response)
	{
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object paramCollectionId = paramMap.get("collectionId");
			Object paramBatchId = paramMap.get("batchId");
			Object paramBatchElementId = paramMap.get("batchElementId");
			
			String lunaCollectionId = ((String[])paramCollectionId)[0];
			String batchId = ((String[])paramBatchId)[0];
			String batchElementId = ((String[])paramBatchElementId)[0];
            user = controllerHelper.getUser(request);
			
			try 
			{
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				MediaBatchService mediaBatchService = this.mediaBatchService;
				// Both ids are parsed as longs; a non-numeric value throws and ends in the catch
				// below.
				mediaBatchService.deleteBatchElement(Long.parseLong(batchId), Long.parseLong(batchElementId));

				responseHeaders.set("LunaStatus", "OK");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
				// Success returns here, so the fallback below is reached only for a non-multipart
				// request or after a failure.
				return responseEntity;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.error("Batch element deletion failed for batchId- " + batchId + " batchElementId-" + batchElementId + "\n" + e.toString());
				responseHeaders.set("LunaStatus", "Could not delete batch!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);	
			}
		}

		// The fallback always sets this header text and status 420, replacing the header value
		// written in the catch.
		responseHeaders.set("LunaStatus", "Could not delete batch element!");
		responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
		return responseEntity;
	}


	/**
	 * POST handler that saves record-to-media links sent as a StringMap XML field, one pair at a
	 * time.
	 */
	@RequestMapping(value = "/saveMediaMappings", method = RequestMethod.POST)
	@ResponseBody
	public String saveMediaMappingsHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		User user = null;

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object collectionId = paramMap.get("collectionId");
			Object mappings = paramMap.get("recordToMediaMappings");

			String lunaCollectionId = ((String[]) collectionId)[0];
			StringMap stringMap = null;
			Map<String, String> recordToMediaMappings = null;

			Source source = new StreamSource(new StringReader(((String[]) mappings)[0]));

			try {
				stringMap = (StringMap) jaxb2Marshaller.unmarshal(source);
				// Each map key is a record id and its value the media id to link to it.
				recordToMediaMappings = stringMap.getFieldMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			user = controllerHelper.getUser(request);
			Schema schema = inscribe.getSchema(collection.getCollectionIdString());

			// Each pair is saved as a one-element media list; a failing pair is logged and the
			// loop moves on, and the handler answers "1" either way.
			for (Map.Entry<String, String> entry : recordToMediaMappings.entrySet()) {
				String recordId = entry.getKey();
				String mediaId = entry.getValue();

				logger.info("Media mappings to save: " + "recordId=" + recordId + " mediaId=" + mediaId);

				try {
					ArrayList<String> mediaIdList = new ArrayList<String>();
					mediaIdList.add(mediaId);
					//for multiple collection
					inscribe.saveRecordMediaMapping(schema, recordId, mediaIdList, null, user);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Media mappings cannot be saved-" +e.toString());
				}
			}
		}
		
		return "1";
	}

	@RequestMapping(value = "/listCollections", method = RequestMethod.GET, produces="application/xml")
	@ResponseBody
	public CollectionList collectionListHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// GET handler that returns the editor's cached collections as XML, or a null body when the
		// cache is missing or empty.
		List<Collection> collectionCache = inscribe.getCollectionCache();
		
		if (collectionCache != null && !collectionCache.isEmpty()) {
			// The response is built from a new ArrayList holding the cache's entries, not from the
			// cache list itself.
			List<Collection> collectionList = new ArrayList<Collection>(collectionCache);
			return new CollectionList(collectionList);
		}
		return null;
	}

	@RequestMapping(value = "/getCollectionById", method = RequestMethod.GET)
	@ResponseBody
	public Collection getCollectionHandler(HttpServletRequest request, 
						HttpServletResponse response,
						@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId)
						throws Exception {
		// GET handler that returns the collection for an id, or a null body when none is found.
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		if (collection == null) {
			return null;
		}
		return collection;
	}
	
	@RequestMapping(value = "/getCollectionName", method = RequestMethod.GET)
	@ResponseBody
	public String getCollectionNameHandler(HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId)
            throws Exception
	{
                //for multiple collections
                LunaCollectionId thisLunaCollId = new LunaCollectionId(lunaCollectionId);
			// GET handler that returns a collection's display name; the id is wrapped in a
			// collection id object before the lookup.
			String collName = inscribe.getCollectionName(thisLunaCollId);

		// A missing name becomes "" so the client always gets a string.
		return collName==null?"": collName;
	}

	@RequestMapping(value = "/changeBatchName", method = RequestMethod.POST)
	@ResponseBody
	public String changeBatchNameHandler(HttpServletRequest request, HttpServletResponse response)
	{
		// POST handler that renames a batch; "1" means the service reported success, "0" a failure
		// or a non-multipart request.
		boolean isSuccess = false;
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
	
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object paramCollectionId = paramMap.get("collectionId");
			Object paramBatchId = paramMap.get("batchId");
			Object paramBatchName = paramMap.get("batchName");

			String lunaCollectionId = ((String[])paramCollectionId)[0];
			String batchId = ((String[])paramBatchId)[0];
			String batchName = ((String[])paramBatchName)[0];
            user = controllerHelper.getUser(request);
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			Connection conn = null;
			CcMediaBatchDao mediaBatchDao = CcMediaBatchDao.getInstance();

			try 
			{
				// The DAO connection is taken only to load the batch; the rename itself goes
				// through the shared service.
				conn = mediaBatchDao.getConnection();
				MediaBatch mediaBatch = CcMediaBatchDao.getInstance().getMediaBatchByBatchId(Long.parseLong(batchId), collection, conn);
				mediaBatch.setBatchName(batchName);
				MediaBatchService mediaBatchService = this.mediaBatchService;
				isSuccess = mediaBatchService.updateMediaBatchName(mediaBatch);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return "0";
			}
			finally 
			{
				// The connection is closed on every path out of the try, including the early "0"
				// return from the catch.
				mediaBatchDao.closeConnection(conn);
			}
		}

		if(isSuccess)
			return "1";
		else
			return "0";
	}
	
	@RequestMapping(value = "/addMetadata", method = RequestMethod.POST)
	public ResponseEntity<String> addMetadataHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// POST handler that merges JSON metadata from an upload response into a stored media
		// record and saves it, reporting 201 or 420 through the status header.
		long starttime = System.currentTimeMillis();
		JSONObject jsonObject = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart)
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();
			Object collectionId = paramMap.get("collectionId");
			Object paramMediaId = paramMap.get("mediaId");
			Object uploadResponseJson = paramMap.get("uploadResponseJson");

			String lunaCollectionId = ((String[]) collectionId)[0];
			String mediaId = ((String[]) paramMediaId)[0];
			// The first value is read as a plain Object so json-lib can parse it whatever its
			// runtime type.
			Object uploadResponseJsonValue = ((Object[]) uploadResponseJson)[0];

			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			user = controllerHelper.getUser(request);
			try
			{
				jsonObject = JSONObject.fromObject(uploadResponseJsonValue);
			} catch (Exception e) {
				e.printStackTrace();
			}


			// The media record is loaded with the flag set to true; a missing record answers 420
			// "MediaVo Xml not found!".
			MediaVo mediaDoc =  inscribe.getMediaXml(collection.getId(), mediaId, true);
			if(mediaDoc!=null){
				// A metadataSummary object is merged with the extra true flag, a metadata object
				// without it; either key may be absent.
				if(jsonObject.get("metadataSummary")!=null){
					mediaDoc.addMetadata((JSONObject)jsonObject.get("metadataSummary"), true);
				}
				if(jsonObject.get("metadata")!=null){
					mediaDoc.addMetadata((JSONObject)jsonObject.get("metadata"));
				}
				try {
					// Saving uses the same audit message as saveMediaToEditorHandler; a failure
					// answers 420 and is logged.
					inscribe.saveMedia(collection.getId(), mediaDoc, user, "Media upload thru uploader", true);
					responseHeaders.set("LunaStatus", "created");
					responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
				} catch (Exception e) {
					responseHeaders.set("LunaStatus", "MediaVo Xml could not be saved");
					responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
					e.printStackTrace();
					logger.error("MediaVo Xml could not be saved in repository-" +e.toString());
				}
			}else{
				responseHeaders.set("LunaStatus", "MediaVo Xml not found!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}
		logger.debug("Time elapsed in addMetadataHandler(): " + (System.currentTimeMillis() - starttime) + "ms");
		return responseEntity;

	}

	@RequestMapping(value ="/getMetadata", method = RequestMethod.GET)
	@ResponseBody
	public void getMetadataHandler(HttpServletRequest request,
												 HttpServletResponse response,
												 @RequestParam(value="collectionId", required=true, defaultValue="")String collectionId,
												 @RequestParam(value="mediaId", required = true, defaultValue = "")String mediaId ) throws Exception {

		// GET handler that writes a media's metadata summary, metadata, transcript, labels and
		// landmarks as JSON straight to the response; a missing media gives "{}".
		JSONObject toReturn = new JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		MediaVo mediaDoc =  inscribe.getMediaXml(collection.getId(), mediaId, true);
		if(mediaDoc!=null){
			//Get metadata summary
            if( mediaDoc.getMediaType().equals(7)){
                // The summary is only read for media type 7.
                Map<String, String> metadataSummary = mediaDoc.getMetadataSummaryMap();
                if(metadataSummary!=null && !metadataSummary.isEmpty()){
                    JSONObject metadataSummaryJson = new JSONObject();
                    metadataSummaryJson.accumulateAll(metadataSummary);
                    // json-lib turns the summary map into a nested JSON object under the key
                    // metadataSummary.
                    toReturn.element("metadataSummary", metadataSummary);
                }
			}
			// The metadata is read with the flag set to false and added only when it is non-empty.
			JSONObject metadataJson = mediaDoc.getMetaData(false);
            if(metadataJson!=null && !metadataJson.isEmpty()) {
				toReturn.element("metadata", metadataJson);
		   }
			ImageAnalysis ia = mediaDoc.getImageAnalysis();
			if(ia!=null && ia.getTranscript()!=null){
				toReturn.element("transcript", ia.getTranscript());
			}
			if(ia!=null && ia.getLabels()!=null){
				for(String label : ia.getLabels()){
					// accumulate gives a single string for one label and an array for more, so
					// labels "a" and "b" become "label":["a","b"] while a lone "a" stays
					// "label":"a".
					toReturn.accumulate("label", label);
				}
			}
			if(ia!=null && ia.getLandmarks()!=null){
				// Landmarks pass through a HashSet, so duplicates are dropped and their output
				// order is not kept.
				Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
                for (String landmark : landMarkSet) {
                    toReturn.accumulate("landmark", landmark);
				}
			}
		}
		//Output
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());      
	}
	
	@RequestMapping(value ="/getSupplMetadata", method = RequestMethod.GET)
	@ResponseBody
	public void getSupplMetadataHandler(HttpServletRequest request,
												 HttpServletResponse response,
												 @RequestParam(value="collectionId", required=true, defaultValue="")String collectionId,
												 @RequestParam(value="mediaId", required = true, defaultValue = "")String mediaId,
												 @RequestParam(value="supplFileName", required = true, defaultValue = "")String supplFileName) throws Exception {

		// GET handler that writes the metadata of one supplemental file of a media, looked up by
		// file name, as JSON.
		JSONObject toReturn = new JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		// This first lookup only gates the work; the data itself is read from the lookup inside
		// the try.
		MediaVo mediaDoc =  inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDoc != null) {
			// Get supplemental metadata
			try {
				// First, try with current mediaXml document
				MediaVo mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, false);
				if (mediaXml == null) {
					// Reference media xml
					mediaXml = inscribe.getMediaXml(collection.getId(), mediaId, true);
				}
				toReturn.element("supplMetadata", mediaXml.getMediaSupplJson(supplFileName));
			} catch (Exception e) {
				// A failure is logged and the response stays "{}".
				logger.error("Error while retreiving the supplemental info for " + mediaId + "\n", e);
			}
		}
		// Output
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}
	
	@RequestMapping(value ="/getSupplMetadataById", method = RequestMethod.GET)
	@ResponseBody
	public void getSupplMetadataByIdHandler(HttpServletRequest request,
												 HttpServletResponse response,
												 @RequestParam(value="collectionId", required=true, defaultValue="")String collectionId,
												 @RequestParam(value="mediaId", required = true, defaultValue = "")String mediaId,
												 @RequestParam(value="supplId", required = true, defaultValue = "")String supplId) throws Exception {

		// GET handler that writes the JSON of one supplemental entry, found by its id, straight to
		// the response.
		JSONObject toReturn = new JSONObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		MediaVo mediaDoc =  inscribe.getMediaXml(collection.getId(), mediaId, true);
		if (mediaDoc != null) {
			// Get supplemental metadata
			toReturn = mediaDoc.getMediaSupplJsonById(supplId);
		}
		// Output
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());
	}

	@RequestMapping(value ="/getRecordById", method = RequestMethod.GET)
	@ResponseBody
	public void getRecordByIdHandler(HttpServletRequest request,
	                                HttpServletResponse response,
	                                @RequestParam(value="collectionId", required=true, defaultValue="")String collectionId,
	                                @RequestParam(value="recordId", required = true, defaultValue = "")String recordId)
	                                throws Exception {

		// GET handler that writes a record's display field map as JSON built with Gson, or "{}"
		// when no record is found.
		JsonObject toReturn = new JsonObject();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
	    Template.entityType recordType = Template.entityType.Record;
		Record r = inscribe.getRecord(collection.getId(), recordId, controllerHelper.getUser(request));
		if (r != null) {
			// JsonObject.add takes a JsonElement, so the display map arrives in a form Gson can
			// nest directly under fieldValueMap.
			toReturn.add("fieldValueMap", r.getFieldsDisplayMap());
		}
		//Output
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		PrintWriter pr = response.getWriter();
		pr.write(toReturn.toString());

	}
	@RequestMapping(value = "/deleteRecordById", method = RequestMethod.POST)
	@ResponseBody
	public String recordDeleteHandler(HttpServletRequest request, HttpServletResponse response) {
		// POST handler that deletes a record by id and commits the index; "0" means the delete
		// failed.
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramCollectionId = paramMap.get("collectionId");
			Object paramRecordId = paramMap.get("recordId");

			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			String recordId = ((String[]) paramRecordId)[0];
            user = controllerHelper.getUser(request);
			try {
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				// The delete and the commit share one try block, so a commit failure also answers
				// "0".
				inscribe.deleteRecord(collection.getId(), recordId, user); 
				//commit index
				inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Record Deletion failed "+e.toString());
				return "0";
			}

			logger.info("Record deleted, recordId = " + recordId);
		}
		return "1";
	}


	/*
	 * Runs auto linking for the media of a batch
	 */
	@RequestMapping(value = "/doAutoLinking", method = RequestMethod.POST)
	public ResponseEntity<String> autoLinkingHandler(HttpServletRequest request, HttpServletResponse response)
	{
		// POST handler that runs automatic linking over a batch with a numeric link option and a
		// link field, defaulting the field from the schema when none is given.
		int linkOption = 0;
		List<Media> newMedias = new ArrayList<Media>();
		List<Record> newRecords = new ArrayList<Record>();
		Schema schema = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
 
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramCollectionId = paramMap.get("collectionId");
			Object paramAutoLinkOption = paramMap.get("autoLinkOption");
			Object paramAutoLinkField = paramMap.get("autoLinkField");
			Object paramBatchId = paramMap.get("batchId");

			String lunaCollectionId = ((String[])paramCollectionId)[0];
			String autoLinkOption = ((String[])paramAutoLinkOption)[0];
			String autoLinkField = ((String[])paramAutoLinkField)[0];
			String batchId = ((String[])paramBatchId)[0];
            user = controllerHelper.getUser(request);
			
			try 
			{
				// The schema is loaded by the raw request id; a null schema or a lookup error
				// answers 420 at once.
				schema = inscribe.getSchema(lunaCollectionId);

				if (schema == null) 
				{
					responseHeaders.set("LunaStatus", "No schema exists!");
					return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
				}
			}
			catch (Exception e2) 
			{
				e2.printStackTrace();
				responseHeaders.set("LunaStatus", "Error in getting schema!");
				return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
			try {
				if (schema != null) {
					// A blank link field is replaced by the first template field equal to
					// "filename" ignoring case, so "FileName" qualifies; if none matches, the
					// blank value is passed on.
					if (autoLinkField == null || StringUtils.isBlank(autoLinkField)) {
						List<String> fieldList = schema.getTemplate().getFieldList();
						if (fieldList != null) {
							for (String field : fieldList) {
								if (StringUtils.equalsIgnoreCase(field, "filename")) {
									autoLinkField = field;
									break;
								}
							}
						}
					}
				}
			}catch(Exception e1) {
				e1.printStackTrace();
			}
			try 
			{
				// A non-numeric option throws here, and any error from the linking call lands in
				// the same catch, so both are reported as "Invalid linking option".
				linkOption = Integer.parseInt(autoLinkOption);
                inscribe.applyBatchLinking(linkOption, autoLinkField, lunaCollectionId, batchId, user);
				
				responseHeaders.set("LunaStatus", "created");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.error("Invalid linking option "+e.toString());
				responseHeaders.set("LunaStatus", "Invalid linking option");
				responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}

		return responseEntity;
	}
	
	@RequestMapping(value = "/links", method = RequestMethod.POST)
	public ResponseEntity<String> singleMediaLinkingHandler(HttpServletRequest request, HttpServletResponse response)
	{
		// POST handler that links one uploaded file by name, using the given link option and
		// field, and reports the number of links made in a response header.
		int linkOption = 0;
		Schema schema = null;
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
 
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramFilename = paramMap.get("filename");
			Object paramCollectionId = paramMap.get("collectionId");
			Object paramAutoLinkOption = paramMap.get("linkOption");
			Object paramAutoLinkField = paramMap.get("linkField");
			Object paramBatchId = paramMap.get("batchId");

			String filename = ((String[])paramFilename)[0];
			String lunaCollectionId = ((String[])paramCollectionId)[0];
			String sLinkOption = ((String[])paramAutoLinkOption)[0];
			String sLinkField = ((String[])paramAutoLinkField)[0];
			String batchId = ((String[])paramBatchId)[0];
            user = controllerHelper.getUser(request);
			
			try 
			{
				// As in autoLinkingHandler, a missing schema or a lookup error answers 420 before
				// any linking.
				schema = inscribe.getSchema(lunaCollectionId);

				if (schema == null) 
				{
					responseHeaders.set("LunaStatus", "No schema exists!");
					return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
				}
			}
			catch (Exception e2) 
			{
				e2.printStackTrace();
				responseHeaders.set("LunaStatus", "Error in getting schema!");
				return new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
			try 
			{
				linkOption = Integer.parseInt(sLinkOption);
				int numOfLinks = inscribe.applySingleMediaLinking(filename, linkOption, sLinkField, lunaCollectionId, batchId, user);
				responseHeaders.set("LunaStatus", "created");
				// The link count goes into a numOfLinks header next to the "created" status, with
				// an empty body.
				responseHeaders.set("numOfLinks", String.valueOf(numOfLinks));
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.CREATED);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.error("Invalid linking option "+e.toString());
				responseHeaders.set("LunaStatus", "Invalid linking option");
				responseEntity = new ResponseEntity<String>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
			}
		}

		return responseEntity;
	}
	
	
	@RequestMapping(value = "/getPrivateKey", method = RequestMethod.POST)
	@ResponseBody
	public String getPrivateKeyHandler(HttpServletRequest request, HttpServletResponse response,
								  @RequestParam(value="requestString", required=true, defaultValue="")String requestString,
								  @RequestParam(value="algorithm", required = true, defaultValue = "")String algorithm){
		// POST handler that asks the uploader security service for a key derived from the request
		// string; a blank algorithm is passed on as null.
		if(StringUtils.isBlank(algorithm)){
			algorithm = null; //default algorithm.
		}
		return uploaderSecurityService.generatePrivateKey(requestString, algorithm, request);
	}

    /**
     * Must run before any handler that needs the current user, because it is also where
     * controllerHelper is built from the new editor.
     */
    public void setInscribe(Editor editor)
    {
    	this.inscribe = editor;
    	controllerHelper = new ControllerHelper(this.inscribe);
    }

	public void setJaxb2Marshaller(Jaxb2Marshaller marshaller)
	{
		this.jaxb2Marshaller = marshaller;
	}

	/**
	 * Loads a batch and, for non-book batches, keeps only its top-level elements; errors are
	 * logged and whatever was loaded, possibly null, is returned.
	 */
	private MediaBatch getMediaBatchById(String mediaBatchId, String collectionId)
	{
		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		MediaBatch mediaBatch = null;
		
		try
		{
			mediaBatch = mediaBatchService.getMediaBatchByBatchId(Long.parseLong(mediaBatchId), collection);

			// Book batches keep every element; elements are filtered only when the list exists.
			if (mediaBatch != null && mediaBatch.getBatchElements() != null && !mediaBatch.isBookBatch()) {
				Iterator<MediaBatchElement> iterator = mediaBatch.getBatchElements().iterator();
				while (iterator.hasNext()) {
					MediaBatchElement mbe = iterator.next();
					// Use iterator to prevent concurrent modification exception
					if (mbe.getBatchElementId() != mbe.getParentElementId()) {
						iterator.remove();
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error in getMediaBatchByIdHandler()", e);
		}

		return mediaBatch;
	}

	/**
	 * Builds one group per batch element, named after its source file and holding its supplemental
	 * elements; errors are logged and null is returned.
	 */
	private BatchSupplMediaList getBatchElementsByType(String mediaBatchId, String collectionId, String elementType) {
		BatchSupplMediaList batchSupplList = null;

		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);

		try {
			// This uses the service's getMediaBatchById, not the getMediaBatchByBatchId used
			// elsewhere in this controller.
			MediaBatch batch = mediaBatchService.getMediaBatchById(Long.parseLong(mediaBatchId), collection);
			if (batch != null && batch.getBatchElements() != null) {
				batchSupplList = new BatchSupplMediaList(batch.getBatchElements().size());
				List<SupplMediaList> mediaSupplList = new ArrayList<SupplMediaList>();
				for (MediaBatchElement srcElement : batch.getBatchElements()) {
					SupplMediaList thisMedia = new SupplMediaList();
					thisMedia.setParentName(srcElement.getSrcFileName());
					List<MediaBatchElement> supplElements  = mediaBatchService.getMediaSupplElements(Long.parseLong(mediaBatchId),
									srcElement.getBatchElementId(), collection);
					// When the source element's cloud status is above 0, it is put at index 0 of
					// its own group, creating the list if the service returned null.
					if(srcElement.getGoogleCloudStatus()>0){
						if(supplElements == null){
							supplElements = new ArrayList<MediaBatchElement>();
						}
						supplElements.add(0, srcElement);
					}
					thisMedia.setBatchElements(supplElements);
					mediaSupplList.add(thisMedia);
				}
				batchSupplList.setMediaSupplItems(mediaSupplList);
			}
		} catch (Exception e) {
			logger.error("Error in getMediaBatchByIdHandler()");
			e.printStackTrace();
		}

		return batchSupplList;
	}
	
	/**
	 * Returns one unnamed group with the supplemental elements of the given parent element; on
	 * error it logs and returns what was built so far, which may be null.
	 */
	private BatchSupplMediaList getSupplByParentId(String mediaBatchId, String collectionId, String parentElementId) {
		BatchSupplMediaList batchSupplList = null;

		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);

		try {
			// The list is sized for one group because only the single parent element is looked up.
			batchSupplList = new BatchSupplMediaList(1);
			List<SupplMediaList> mediaSupplList = new ArrayList<SupplMediaList>();
			SupplMediaList thisMedia = new SupplMediaList();
			List<MediaBatchElement> supplElements  = mediaBatchService.getMediaSupplElements(Long.parseLong(mediaBatchId),
							Long.parseLong(parentElementId), collection);
			thisMedia.setBatchElements(supplElements);
			mediaSupplList.add(thisMedia);
			batchSupplList.setMediaSupplItems(mediaSupplList);
			
		} catch (Exception e) {
			logger.error("Error in getSupplByParentId()");
			e.printStackTrace();
		}
		return batchSupplList;
	}
	
	@RequestMapping(value = "/file/extensions/allowed", method = RequestMethod.GET)
	@ResponseBody
	public String getAllowedFileExtensions(HttpServletRequest request, 
										   HttpServletResponse response,
										   @RequestParam(value = "username", required = true, defaultValue = "") String username) throws Exception 
	{
		// GET handler that returns the allowed upload extensions for a user name, or "" when the
		// name is blank.
		String allowedFileExtensions = "";
		if (StringUtils.isNotBlank(username)) {
			allowedFileExtensions = userService.getAllowedFileExtensions(username);
		}
		return allowedFileExtensions;
	}

    /**
     * Loads every media and record of a batch in two searches, first for the total count and then
     * for exactly that many hits.
     */
    private List<InscribeMedia> getInscribeMediaByBatchId(String lunaCollectionId, User user, String batchId) {
        List<InscribeMedia> ims = null;
        List<String> recordFields = new ArrayList<String>();
        recordFields.add(SearchDAO.INTERNAL._ID.toString());
        recordFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE0.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE1.toString());
        recordFields.add(MediaVo.INDEX_FIELD.URLSIZE2.toString());
        recordFields.add(MediaVo.INDEX_FIELD.MEDIA_TYPE.toString());
        recordFields.add(SearchDAO.INTERNAL._STATUS.toString());
        recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
		recordFields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		// Both the media batch field and the record batch field are matched, joined by a space, so
		// media and records of the batch are both found.
		String query = batchId != null ?
				SearchDAO.INTERNAL._MEDIA_BATCHID.toString()+":"+batchId +" "+
				SearchDAO.INTERNAL._RECORD_BATCHID.toString()+":"+batchId :
				SearchDAO.INTERNAL._COLLECTION.toString()+":"+lunaCollectionId;
        List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>();
        lcids.add(new LunaCollectionId(lunaCollectionId));
        try {
            // The first search fetches one hit only to read the total number of results.
            InscribeMediaSearchResult imsr = inscribe.findRecordMedia(lcids, user, query, null, null, false, recordFields, null, null, 0, 1);
            int elementCount = imsr.getTotalResults();
            // The second search asks for that total, so a total of 37 requests 37 hits; a total of
            // 0 passes -1 instead.
            ims = inscribe.findRecordMedia(lcids, user, query, null, null, false, recordFields, null, null, 0, elementCount == 0 ? -1 : elementCount).getMediaList();
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are rethrown unchecked, so mediaBatchDeleteHandler's catch reports them as a
            // failed batch delete.
            throw new RuntimeException(e);
        }
        return ims;
    }

    /**
     * Deletes each id according to deleteTarget, logging and skipping any single failure, then
     * commits the index once.
     */
    private boolean deleteRequest(LunaCollectionId lunaCollectionId, String deleteTarget, String[] selectedIds, User user){
		boolean isDeleted = false;
		// Nothing is deleted when deleteTarget is empty or the id array is null or empty, but the
		// index is still committed below.
		if(StringUtils.isNotEmpty(deleteTarget) && selectedIds !=null && selectedIds.length >0)
		{
			for(String id : selectedIds)
			{
				// Each combined id is split into a media part and a record part; either part may
				// be null.
				String mediaId = InscribeMedia.getMediaId(id, true);
				String recordId = InscribeMedia.getRecordId(id, true);
				// The target names are compared case-sensitively, so "media" matches no branch and
				// the id is skipped.
				if(deleteTarget.equals("Media") && mediaId!=null)
				{
					try {
						inscribe.deleteMedia(lunaCollectionId, mediaId, user);
					} catch (Exception e) {
						logger.error("Error while deleting media- " + mediaId, e);
					}
				}
				else if(deleteTarget.equals("Record") && recordId!=null)
				{
					try {
	                    inscribe.deleteRecord(lunaCollectionId, recordId, user);
					} catch (Exception e) {
						logger.error("Error while deleting record- " + recordId, e);
					}
				}
				else if(deleteTarget.equals("Independent") && id!=null)
				{
					try {
                       inscribe.deleteRecord(lunaCollectionId, Template.entityType.Independent, id, user);
					} catch (Exception e) {
						logger.error("Error while deleting record- " + recordId, e);
					}
				}
				else if(deleteTarget.equals("xMediaRec"))
				{
					try {
						if(StringUtils.isNotEmpty(recordId) && StringUtils.isNotEmpty(mediaId)){
                            inscribe.deleteRecordAndMedia(lunaCollectionId, recordId, mediaId, user);
						}
						else if(StringUtils.isNotEmpty(recordId)){
                            inscribe.deleteRecord(lunaCollectionId, recordId, user);
						}
						else if(StringUtils.isNotEmpty(mediaId)){
                            inscribe.deleteMedia(lunaCollectionId, mediaId, user);
						}
					} catch (Exception e) {
						logger.error("Error while deleting media- " + mediaId, e);
					}
				}
			}
		}
        // One commit after the loop makes all deletions visible to searches at once.
        inscribe.commitIndex();
		return isDeleted;
	}

	@RequestMapping(value = "/fileimport/status", method = RequestMethod.POST)
	public ResponseEntity<FileImportStatusList> fileImportStatusHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value="batchId", required=true, defaultValue="")String mediaBatchId) throws Exception  {
		
		// POST handler that returns the import status of named files in a batch; any error,
		// including a non-numeric batch id, answers 420 with the status header "Invalid Ticket!".
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<FileImportStatusList> responseEntity = null;

		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, String[]> paramMap = multipartRequest.getParameterMap();
		Object paramValue = paramMap.get("fileNames");
		String[] filenames = null;
		if (paramValue != null) {
			String nameList = ((String[]) paramValue)[0];
			// File names use the same "]|#" separator as getRecordsByMediaFilenamesHandler;
			// without the field, null is passed on as the name list.
			filenames = StringUtils.splitByWholeSeparator(nameList, "]|#");
		}
           
		try 
		{
			long batchId = Long.parseLong(mediaBatchId);
			FileImportStatusList status = inscribe.getFileImportStatusList(batchId, filenames);
			responseHeaders.set("LunaStatus", "Success");
			responseEntity = new ResponseEntity<FileImportStatusList>(status, responseHeaders, HttpStatus.OK);
		}
		catch (Exception e) 
		{
			logger.error(e.toString());
			responseHeaders.set("LunaStatus", "Invalid Ticket!");
			responseEntity = new ResponseEntity<FileImportStatusList>(null, responseHeaders, HttpStatus.METHOD_FAILURE);
		}

		return responseEntity;
	}

	//Search the authorities of a batch
	@RequestMapping(value = "/authoritiesByName", method = RequestMethod.POST)
	public ResponseEntity<InscribeMediaRecordList> authoritiesByNameHandler(HttpServletRequest request, HttpServletResponse response,
                              @RequestParam(value="collectionId", required=true, defaultValue="")String lunaCollectionId,
                              @RequestParam(value="batchId", required=true, defaultValue="")String batchId
                              ) throws Exception 
    {
        // POST handler that returns the authority entries of a batch as records holding only the
        // requested or template fields, always with HTTP 200.
        Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);

        Schema schema = inscribe.getSchema(collection.getCollectionIdString());
        List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
        Map<String, String[]> paramMap = multipartRequest.getParameterMap();
        Object paramValue = paramMap.get("fieldList");
        String[] fields= null;
        if(paramValue != null){
            String fieldList = ((String[])paramValue)[0];
            fields = StringUtils.split(fieldList, ",");
        }
        // The entity type name is optional; null is passed on when the field is missing.
        String entityTypeName = null;
        paramValue = null;
        paramValue = paramMap.get("entityTypeName");
        if (paramValue != null){
        	entityTypeName = ((String[])paramValue)[0];
        }
        // An empty batch id skips the lookup and returns an empty list with a success status.
        if (StringUtils.isNotEmpty(batchId)) {
            List<String> recordFields = new ArrayList<String>();
            // Three bookkeeping fields come first, then the client's fields or, when none are
            // given, every template field.
            recordFields.add(SearchDAO.INTERNAL._ID.toString());
            recordFields.add(SearchDAO.INTERNAL._COLLECTION.toString());
            recordFields.add(SearchDAO.INTERNAL._COMMIT.toString());
            if(fields!=null && fields.length>0){
                for(String f : fields){
                    recordFields.add(f);
                }
            }else if(schema!=null){
                List<String> flds = schema.getTemplate().getFieldList();
				recordFields.addAll(flds);
            }
            User user = controllerHelper.getUser(request);
            inscribeMediaRecords = getAuthorities(collection.getId(), Integer.parseInt(batchId), entityTypeName, recordFields, user);
        }
        InscribeMediaRecordList inscribeMediaRecordList = new InscribeMediaRecordList(inscribeMediaRecords);
        HttpHeaders responseHeaders = new HttpHeaders();
        ResponseEntity<InscribeMediaRecordList> responseEntity = null;
        responseHeaders.set("LunaStatus", "Success");
        responseEntity = new ResponseEntity<InscribeMediaRecordList>(inscribeMediaRecordList, responseHeaders, HttpStatus.OK);
        return responseEntity;
    }

	@RequestMapping(value = "/authorityList", method = RequestMethod.GET)
    @ResponseBody
    public StringMap authorityListHandler(HttpServletRequest request,
                              HttpServletResponse response,
                              @RequestParam(value="collectionId", required=true, defaultValue="")String lunaCollectionId,
                              @RequestParam(value="mediaBatchId", required=true, defaultValue="")String mediaBatchId)
    					throws Exception 
    {
		// GET handler that maps each independent entity name of the collection's template to its
		// display name.
		LinkedHashMap<String,String> toReturn = new LinkedHashMap<String,String>();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		Schema schema = inscribe.getSchema(collection.getCollectionIdString());
		// A collection without a schema gives an empty map rather than a null body.
		if (schema == null) 
		{
			return new StringMap(toReturn);
		}

		List<String> authorities = schema.getTemplate().getEntitiesByType(Template.entityType.Independent);
		
		if (authorities != null)
		{
			try
			{
				// One failing display-name lookup stops the loop, and the map keeps only the names
				// added before it.
				for (String au : authorities)
				{
					String display = schema.getTemplate().getEntityDisplayName(au);
					toReturn.put(au, display);
				}
			}
			catch (Exception e)
			{
				logger.error(e.toString());
				e.printStackTrace();
			}
		}
		return new StringMap(toReturn);
    }

	@RequestMapping(value = "/authorityBatches", method = RequestMethod.POST)
	@ResponseBody
	public String createAuthorityBatch(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName) throws Exception 
	{
		// POST handler that creates an authority batch for the named authority, owned by the
		// current user; it answers with the new id, or "-1" when not multipart or on failure.
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		long newBatchId = -1;
		
		if (isMultipart)
		{
			user = controllerHelper.getUser(request);
			// Create the authority batch
			Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
			try
			{
				MediaBatch batch = inscribe.getMediaManager().createAuthorityBatch(collection, null, String.valueOf(user.getId()), authorityName);
				if (batch != null) {
					newBatchId = batch.getBatchId();
				}
			}
			catch (Exception e)
			{
				logger.error("Batch creation failed", e);
			}
			logger.info("New Batch Created, batchId = " + newBatchId);
		}
		
		return String.valueOf(newBatchId);
	}
	
	//List the batches of an authority
	@RequestMapping(value = "/authorityBatches", method = RequestMethod.GET)
	@ResponseBody 
	public MediaBatchList getAuthorityBatches(HttpServletRequest request, HttpServletResponse response, 
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String lunaCollectionId,
			@RequestParam(value = "authorityName", required = true, defaultValue = "") String authorityName ) throws Exception 
	{
		// GET handler that lists the batches created for a named authority; a lookup error leaves
		// the list empty.
		MediaBatchList mediaBatchList = new MediaBatchList();
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
		try
		{
			List<MediaBatch> batches = inscribe.getMediaManager().getBatchesByAuthorityName(collection, authorityName);
			mediaBatchList.setMediaBatches(batches);
		}
		catch (Exception e)
		{
			logger.error("Batch creation failed", e);
		}
		return mediaBatchList;
	}
	
    //Count the records linked to each listed authority entity
    @RequestMapping(value = "/linked/entities", method = RequestMethod.POST)
    @ResponseBody 
    public StringMap getLinkedAuthorities(HttpServletRequest request,
                              HttpServletResponse response
                              ) throws Exception 
	{
    	// POST handler that counts, for each listed authority entity, the records linked to it,
    	// using a facet on the related entity field.
    	Map<String, String[]> paramMap = request.getParameterMap();
		Object paramCollectionId = paramMap.get("collectionId");
		Object paramIdList = paramMap.get("idList");
        String collectionId = ((String[])paramCollectionId)[0];
        String sIdList = ((String[])paramIdList)[0];

		Source source = new StreamSource(new StringReader(sIdList));
		StringMap sm = null;
		List<String> entityIdList = new ArrayList<String>();
		LinkedHashMap<String,String> toReturn = new LinkedHashMap<String,String>();

    	Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		try
		{
			// Only the keys of the posted StringMap are used, as entity ids; the values are
			// ignored.
			sm = (StringMap) jaxb2Marshaller.unmarshal(source);
			if(sm!=null &&sm.getFieldMap()!=null){
				Map<String, String> m = sm.getFieldMap();
				for(String id : m.keySet()){
					entityIdList.add(id);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        String query = "";
        // The ids are joined with OR, so ids a and b give "<related field>:<id for a> OR <related
        // field>:<id for b>", each id being built with the collection id.
        for(String eid : entityIdList){
			if (query.length() >0){
				query+= " OR ";
				}
			query += SearchDAO.INTERNAL._RELATED_ENTITY.toString()+":"+CollectionTools.constructAuthorityId(collection.getId(), eid);
        }
		// The collection separator is escaped across the whole query before it is wrapped in
		// parentheses.
		query = "("+SolrRepositorySearcher.escapeCollectionSeparator(query)+")";
		String filterQuery = SearchDAO.INTERNAL._TYPE+":(" + Template.entityType.Record.toString() + ")";
		List<String> facetFields = new ArrayList<String>();
		facetFields.add(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
		try {
			User user = null;
			Authenticable authObj = SessionManager.getAuthenticatedEntity(request);
			if(authObj instanceof com.selmevia.insight.core.domain.User ){
				 user = (com.selmevia.insight.core.domain.User)authObj;
			}
            // Size -1 is passed so the search is not cut off before the facet counts are built.
            SearchResponseDAO entityResults = inscribe.findRecords(collection.getId(), null, null, query, filterQuery, facetFields, null, facetFields, 0, -1, user);
			if(entityResults!=null && entityResults.totalNumFound()>0){
				//Get the number of records for each listed records
				Map<String, Long>    entities = entityResults.getFacets(SearchDAO.INTERNAL._RELATED_ENTITY.toString());
				if(entities!=null){
					for(String e : entities.keySet()){
						// Only facet values whose authority id part is one of the posted ids are
						// kept, stored under the full facet value with the count as text.
						if(entityIdList.contains(CollectionTools.getAuthorityId(e))){
							toReturn.put(e,String.valueOf(entities.get(e)));
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
		}
    	return new StringMap(toReturn);
    }
    //Delete an authority record
    @RequestMapping(value = "/authority/record", method = RequestMethod.POST)
    @ResponseBody 
    public String deleteAuthorityRecord(HttpServletRequest request,
                              HttpServletResponse response
                              ) 
	{
		// POST handler that deletes one independent (authority) record and commits the index; "0"
		// means the delete failed.
		User user = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) 
		{
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object paramCollectionId = paramMap.get("collectionId");
			Object paramRecordId = paramMap.get("recordId");

			String lunaCollectionId = ((String[]) paramCollectionId)[0];
			String recordId = ((String[]) paramRecordId)[0];
            user = controllerHelper.getUser(request);
			try {
				Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
				inscribe.deleteRecord(collection.getId(), Template.entityType.Independent, recordId, user);
                //commit index
                inscribe.commitIndex();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Authority record deletion failed "+e.toString());
				return "0";
			}

			logger.info("Authority record deleted, recordId = " + recordId);
		}
		return "1";
	}
    
	/**
	 * Turns the authority entries of a batch into records that carry only the requested fields
	 * with non-empty values.
	 */
	private List<InscribeMediaRecord> getAuthorities(LunaCollectionId lunaCollectionId,
													   int batchId,
													   String entityName,
													   List<String> recordFields, User user) throws Exception {
		List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();
        List<InscribeMedia> ims = inscribe.getAuthorities(lunaCollectionId, entityName, batchId, 0, -1, user);
        if(ims!=null){
            for(InscribeMedia im : ims){
                LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
                if(im.getSummaryFields()!=null){
                    // The case-insensitive map lets a requested field "Name" match a summary key
                    // "name".
                    CaseInsensitiveMap map = new CaseInsensitiveMap(im.getSummaryFields());
                    for(String f : recordFields){
                        // Values are cast to String, so a non-string summary value would throw
                        // ClassCastException.
                        String value = (String)map.get(f);
                        if(StringUtils.isNotEmpty(value)){
                            fieldValueMap.put(f, value);
                        }
                    }
                    // Entries without summary fields are skipped entirely rather than returned as
                    // empty records.
                    inscribeMediaRecords.add(new InscribeMediaRecord(im.getRecordId(), lunaCollectionId,fieldValueMap, true));
                }
            }
        }
        return inscribeMediaRecords;
    }

	@RequestMapping(value = "/deleteSupplBatchElement", method = RequestMethod.POST)
	public ResponseEntity<String> supplBatchElementDeleteHandler(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplId", required = true, defaultValue = "") String supplId
			) throws Exception 
	{	
		// POST handler that deletes one supplemental media by id and commits the index, answering
		// 200 or 420 with a status header.
		User user = null;
		HttpHeaders responseHeaders = new HttpHeaders();
		ResponseEntity<String> responseEntity = null;
            user = controllerHelper.getUser(request);
			try 
			{
				Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
				inscribe.deleteSupplMedia(collection.getId(), mediaId, supplId, user);
				inscribe.commitIndex();
				responseHeaders.set("LunaStatus", "OK");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.OK);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.error("Batch element deletion failed for collectionId = " + collectionId + ", smediaId- " +
						mediaId + " batchElementId-" + supplId + "\n", e);
				responseHeaders.set("LunaStatus", "Could not delete batch!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);	
				responseHeaders.set("LunaStatus", "Could not delete batch element!");
				responseEntity = new ResponseEntity<String>("", responseHeaders, HttpStatus.METHOD_FAILURE);					
			}
		return responseEntity;
	}

	@RequestMapping(value = "/supplDownloadLink", method = RequestMethod.GET)
	@ResponseBody
	public String getSupplDownlinkLink(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mediaId", required = true, defaultValue = "") String mediaId,
			@RequestParam(value = "supplId", required = true, defaultValue = "") String supplId
			) throws Exception 
	{	
		// GET handler that builds a relative download path for a supplemental file, so ids "c1",
		// "m9" and "s2" give "/editor/e/c1/media/downloadSupplMedia?mediaId=m9&supplId=s2".
		User user = null;
		user = controllerHelper.getUser(request);
		String supplDownloadUrl = null;
			
		try 
			{
				Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
				supplDownloadUrl = "/editor/e/"+collectionId+"/media/downloadSupplMedia?mediaId="+mediaId+"&supplId="+supplId;
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Batch element deletion failed for collectionId = " + collectionId + ", smediaId- " +
						mediaId + " batchElementId-" + supplId + "\n", e);
			}
		return supplDownloadUrl;
	}	

	//Restrictions
	@RequestMapping(value = "/updateRestriction", method = RequestMethod.POST)
	@ResponseBody
	public String updateRestrictionHandler(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// POST handler that stores restriction options posted as XML; "1" means they were passed
		// to the editor, a null body means they were not parsed or the request was not multipart.
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		if (isMultipart) {
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
			Map<String, String[]> paramMap = multipartRequest.getParameterMap();

			Object options = paramMap.get("options");
			String optionsXml = ((String[]) options)[0];

			Source source = new StreamSource(new StringReader(optionsXml));
			BatchRestrictionOptions opt = null;

			try {
				opt = (BatchRestrictionOptions) jaxb2Marshaller.unmarshal(source);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(opt!=null){
				inscribe.updateBatchRestriction(opt);
				return "1";
			}
		}
		return null;
	}
	
	@RequestMapping(value = "/getRestriction", method = RequestMethod.GET)
	@ResponseBody
	public BatchRestrictionOptions getRestrictionHandler(@RequestParam(value = "batchId", required = true, defaultValue = "0") String batchIdString,
									HttpServletRequest request, HttpServletResponse response) throws Exception {

		// GET handler that returns a batch's restriction options for a positive id and a null body
		// otherwise; a non-numeric id throws NumberFormatException.
		if(Integer.valueOf(batchIdString)>0){
			return inscribe.getBatchRestriction(Integer.valueOf(batchIdString));
		}
		return null;
	}
	/**
	 * Spring injects the security service through this setter; getPrivateKeyHandler fails until it
	 * has run.
	 */
	@Autowired
	public void setUploaderSecurityService(UploaderSecurityService uploaderSecurityService) {
		this.uploaderSecurityService = uploaderSecurityService;
	}

	/**
	 * Spring injects the user service through this setter; it is needed only by
	 * getAllowedFileExtensions.
	 */
	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

}
