package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.util.AllowedClassesObjectInputStream;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.ParameterManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for uploading, listing, editing and deleting the media of the library collection.
 */
@Controller
@RequestMapping("**/library")
public class LibraryMediaController extends CollectionAwareMultiActionController {

	/**
	 * The Editor behind the media handlers; it is assigned only in setInscribe and stays null
	 * until then.
	 */
	protected Editor inscribe;

	/** Helper util to resolve the current user of a request */
	protected ControllerHelper controllerHelper = null;

	/**
	 * Resolved once, when the class loads, by unique id 0 and shared by all instances. The upload,
	 * listing, count, edit, delete and details handlers all work on this collection; createBatch
	 * uses Collection.DEFAULT_LCID instead.
	 */
	private static Collection collection = CollectionService.getCollectionByUniqueId(0);

	/** Logger. */
	private static final Logger logger = Logger.getLogger(LibraryMediaController.class);

	/** Classes that may occur in the serialized JSONObject of an upload request. */
	private static final Set<String> UPLOAD_REQUEST_CLASSES = new HashSet<String>(Arrays.asList(
			"net.sf.json.JSONObject", "net.sf.json.JSONArray", "net.sf.json.JSONNull", "net.sf.json.JSONFunction",
			"org.apache.commons.collections.map.ListOrderedMap", "java.util.ArrayList", "java.util.HashMap",
			"java.util.LinkedHashMap", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Double", "java.lang.Float", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean",
			"java.lang.Character", "java.math.BigDecimal", "java.math.BigInteger", "[Ljava.lang.String;"));

	/**
	 * Hands UPLOAD_REQUEST_CLASSES to AllowedClassesObjectInputStream; myMediaUploadHandler is the
	 * only caller.
	 */
	private static ObjectInputStream openUploadRequestStream(InputStream in) throws IOException {
		return new AllowedClassesObjectInputStream(in, UPLOAD_REQUEST_CLASSES);
	}

	/** Handles the upload of media files. The request body holds a serialized JSONObject describing
	 * the batch, the user and the resolutions of every media; the ids of the created media are written
	 * back as a serialized JSONArray.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("myMediaUpload")
	public void myMediaUploadHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = null;
		String batchId = null;
		String clientLocalDir = null;
		// Taken from the static collection before the body is parsed; every saveMedia call below
		// uses this id.
		LunaCollectionId lunaCollectionId = collection.getId();
		JSONArray mediaResultList = null; 
		try {
			// Exactly one object is read and the stream is closed at once. A top-level object that
			// is not a JSONObject fails the cast with a ClassCastException, which the catch blocks
			// below do not handle.
			ObjectInputStream objInput = openUploadRequestStream(request.getInputStream());
			JSONObject jsonObject = (JSONObject) objInput.readObject();
			objInput.close();
			userId = jsonObject.getString("userId");
			batchId = jsonObject.getString("batchId");
			clientLocalDir = jsonObject.getString("clientDir");
			mediaResultList = jsonObject.getJSONArray("mediaResults");
			
		} catch (IOException e) {
			// Read failures are printed and rethrown, so nothing is uploaded and no response body
			// is written.
			e.printStackTrace();
			throw e;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		JSONArray updatedMediaIds = new JSONArray();
		// batchId must parse as a long, and the batch is loaded from the static collection.
		MediaBatch mediaBatch = inscribe.getMediaManager().getBatch(collection, Long.parseLong(batchId));
		// The loaded batch's elements are reset before the loop adds one element for each entry of
		// mediaResults in this request.
		mediaBatch.setBatchElements(null);
		/* upload all media files including different reslutions */
		if(mediaResultList != null && mediaResultList.size() > 0) {
			int size = mediaResultList.size();
			// One User carrying only the id parsed from userId serves as owner and editor of every
			// saved media in this request.
			User user = new User();
			user.setId(Integer.parseInt(userId));
			for(int i=0;i<size;i++) {
				JSONObject mediaInfo = mediaResultList.getJSONObject(i);
				String srcFilename = mediaInfo.getString("fileName");
				String srcFilepath = mediaInfo.getString("srcFilepath");
				
				// The element joins the batch before its resolutions are examined, so an entry
				// whose resolutions all lack a filepath still ends up in the in-memory batch.
				MediaBatchElement thisBatchElement = new MediaBatchElement(srcFilepath, srcFilename);
				mediaBatch.addBatchElement(thisBatchElement);
				// Kept as a string and parsed with Integer.parseInt for each resolution, so a
				// non-numeric mediaType fails only when the first resolution with a filepath is
				// reached.
				String mediaType = mediaInfo.getString("mediaType");
				JSONArray resolutionList = mediaInfo.getJSONArray("mediaResolutions");
				int maxResSize = resolutionList.size();
				List<ImageFile> imageResolutionDetails = new ArrayList<ImageFile>();
				List<String> finalProcessedFilePaths = new ArrayList<String>();
				
				/* merge all mediaresolutions with a file path for an individual image to one list */
				for(int j=0;j<maxResSize;j++) {
					JSONObject resolutionInfo = resolutionList.getJSONObject(j);
					String clientFilePath = (String) resolutionInfo.get("filepath");
					String clientFilename = (String) resolutionInfo.get("fileName");
					// These casts expect JSON integers; a missing key unboxes null and throws
					// NullPointerException, and a non-integer value throws ClassCastException.
					int format = (Integer)resolutionInfo.get("format");
					int width = (Integer)resolutionInfo.get("width");
					int height = (Integer)resolutionInfo.get("height");
					int resSize = (Integer)resolutionInfo.get("size");
					// Resolutions without a filepath are skipped entirely and produce no
					// ImageFile.
					if(clientFilePath != null) {
						// construct the right file path without client machine local directory
						String relativePath = "";
						if(clientFilePath != null && clientLocalDir != null && clientFilePath.startsWith(clientLocalDir)) {
							relativePath = clientFilePath.substring(clientLocalDir.length());
						}
						/* convert forward slashes to backward slashes for MSWindows servers only*/
						if(File.separatorChar=='\\'){
							relativePath = relativePath.replace('/', File.separatorChar);
						}
						String finalFilePath = InsightUtilities.concatFilepath(this.inscribe.getMediaGenerator().getBaseMediaDir(), relativePath);
						// The resolved file must lie strictly below the canonical base directory
						// plus a separator. For example, a relative path "/../x.jpg" resolves
						// beside the base directory and throws. That exception ends the whole
						// request, even though media handled in earlier iterations are already
						// saved.
						String canonicalBaseDir = new File(this.inscribe.getMediaGenerator().getBaseMediaDir()).getCanonicalPath();
						if(!new File(finalFilePath).getCanonicalPath().startsWith(canonicalBaseDir + File.separator)) {
							throw new IOException("Invalid media file path");
						}
						// The Dimension comes from width and height. The client file name travels
						// with the server path so the generator can keep it.
						ImageFile imageFile = new ImageFile(new Dimension(width, height), resSize,  finalFilePath , format, Integer.parseInt(mediaType), clientFilename);
						finalProcessedFilePaths.add(finalFilePath);
						imageResolutionDetails.add(imageFile);
					}
				}
				// uploadMediaFiles is called even when no resolution had a filepath; its result is
				// used only when the list below is non-empty.
				List<ImageFile> imageInfos = inscribe.getMediaManager().uploadMediaFiles(imageResolutionDetails, this.inscribe.getMediaGenerator().getBaseMediaURL(), this.inscribe.getMediaGenerator().getBaseMediaDir());
				if(imageResolutionDetails != null && imageResolutionDetails.size() >0) {
					Media media = inscribe.getMediaGenerator().addMediaFilesData(mediaBatch, imageInfos);
					// A positive media id marks the element as processed (status 1) and adds
					// {mediaId, filename, url} to the response, with url taken from urlSize0. Any
					// other id marks it with status 2 and adds nothing to the response.
					if(media.getMediaId() > 0) {
						thisBatchElement.setElementStatus(1);
						thisBatchElement.setProcessedTime(new SimpleDate());
						thisBatchElement.setMedia(media);
						JSONObject mediaJson = new JSONObject();
						mediaJson.accumulate("mediaId", media.getMediaId());
						mediaJson.accumulate("filename", media.getFileName());
						mediaJson.accumulate("url", media.getUrlSize0());
						updatedMediaIds.add(mediaJson);
					}
						
					else {
						thisBatchElement.setElementStatus(2);
					}
					
					// The batch is persisted after each media, so it holds every element added so
					// far, including failed ones.
					MediaBatchService.updateMediaBatch(mediaBatch);
					// Editor media are generated from the whole batch, not only the current
					// element. The metadata and settings of the current mediaInfo are applied to
					// each returned item.
					List<MediaVo> editorMediaList = inscribe.getMediaGenerator().generateEditorMedia(mediaBatch);
					if(editorMediaList != null && editorMediaList.size() > 0) {
						for(MediaVo mediaXml : editorMediaList) {
							mediaXml.addMiscData("mediaSource", "MyMediaUploads");
							// metadata and metadataSummary arrive as JSON strings and are parsed
							// here; the summary is added with the extra true flag.
							if(mediaInfo.containsKey("metadata")) {
								mediaXml.addMetadata(JSONObject.fromObject(mediaInfo.getString("metadata")));
							}
							if(mediaInfo.containsKey("metadataSummary")) {
								mediaXml.addMetadata(JSONObject.fromObject(mediaInfo.getString("metadataSummary")), true);
							}
							try {
								mediaXml.setTitle("");
								mediaXml.setDescription("");
								mediaXml.setCopyright("");
								mediaXml.setMetaInfo(user, "Luna Uploader");
								mediaXml.setOwner(user.getId());
								mediaXml.setStatus("1");
								mediaXml.setPublic(true);
								mediaXml.setPublicRead(true);
								mediaXml.addMiscData("mediaSource", "Luna My Uploads");
								inscribe.saveMedia(lunaCollectionId, mediaXml, user,
										"Media upload thru myUploads", true);
							} catch (Exception e) {
								// A failed save is logged and the loop goes on with the next item,
								// so one bad item does not stop the rest of the batch.
								logger.error("MediaVo Xml could not be saved in repository-",
										e);
							}
						}
					}
				}
				
			}
		}
		// The response is written even when nothing succeeded, as an empty JSONArray; write
		// failures are only printed.
		try {
			ObjectOutputStream outToCaller = new ObjectOutputStream(response.getOutputStream());
			outToCaller.writeObject(updatedMediaIds);
			outToCaller.flush();
			outToCaller.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pageOffset defaults to 0, and pageSize falls back to 50 when it is absent or not a number.
	 * userId must be all digits; NumberUtils.isDigits rejects null and empty strings.
	 */
	@RequestMapping(value = "getMyMedia", method = RequestMethod.GET)
	public ModelAndView getMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		int pageOffset = ParameterManager.getPageOffset(request, 0);
		int pageSize = NumberUtils.toInt(request.getParameter("pageSize"), 50);
		if(!NumberUtils.isDigits(userId)) {
			throw new Exception("Invalid userId");
		}
		JSONArray mediaJsonArray = null;
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		
		StringBuilder query = new StringBuilder();
		query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":").append(userId);
		query.append(" AND ").append(SearchDAO.INTERNAL._STATUS.toString()).append(":").append("1");
		
		String[] mediaIdArray = request.getParameterValues("mediaId");
		// For userId 42 and mediaId values a and b, the query becomes "<createdBy>:42 AND
		// <status>:1 AND <id>:(A B  )". Here A and B are the escaped, collection-qualified ids.
		if (mediaIdArray != null && mediaIdArray.length > 0) {
			query.append(" AND ").append(SearchDAO.INTERNAL._ID.toString()).append(":(");
			int n = mediaIdArray.length;
			for (int i = 0; i < n; i++) {
				String mediaId = mediaIdArray[i];
				// Each raw id is turned into a collection-qualified media id, and its collection
				// separator is escaped for the query syntax.
				query.append(SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(
						collection.getId(), null, mediaId))).append(" ");
			}
			query.append(" )");
		}

		SearchResponseDAO searchResult = inscribe.findRecords(collection.getId(), null, null, query.toString(), fields, null, null, pageOffset, pageSize, null);
		// With no hits, the JSON "object" stays null rather than an empty array.
		if(searchResult != null && searchResult.size() > 0) {
			mediaJsonArray = new JSONArray();
			int n = searchResult.size();
			for (int i = 0; i < n; i++) {
				// The _MEDIAID field of a hit is expected to be a list; only its first value is
				// used.
				String mediaId = (String) ((List) searchResult.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
				JSONObject mediaJson = inscribe.getMediaXml(collection.getId(), mediaId, true).toJSONObject(false);
				// Only urlSize0 to urlSize4 are rewritten through fillSpsInUrl, and keys that are
				// missing are left out. The details handler rewrites urlSize0 to urlSize7.
				for(int j=0; j<5; j++) {
					if (mediaJson.has("urlSize" + j)) {
						mediaJson.put("urlSize" + j,
								MediaVo.fillSpsInUrl(mediaJson.getString("urlSize" + j), collection));
					}
				}
				mediaJsonArray.add(mediaJson);
			}
		}
		ModelAndView mv = new ModelAndView(new JsonView());
		mv.addObject("object", mediaJsonArray);
		return mv;
	}
	
	/**
	 * Runs the same creator and status query as getMyMedia but asks for a single row, because only
	 * totalNumFound is reported. A null search result yields an empty JSON object with no "total".
	 */
	@RequestMapping(value = "getMyMediaCount", method = RequestMethod.GET)
	public ModelAndView getMyMediaCountHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		if(!NumberUtils.isDigits(userId)) {
			throw new Exception("Invalid userId");
		}
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		
		StringBuilder query = new StringBuilder();
		query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":").append(userId);
		query.append(" AND ").append(SearchDAO.INTERNAL._STATUS.toString()).append(":").append("1");
		
		SearchResponseDAO searchResult = inscribe.findRecords(collection.getId(), null, null, query.toString(), fields, null, null, 0, 1, null);
		JSONObject mediaCountJson = new JSONObject();
		if (searchResult != null) {
			mediaCountJson.accumulate("total", searchResult.totalNumFound());
		}
		ModelAndView mv = new ModelAndView(new JsonView());
		mv.addObject("object", mediaCountJson);
		return mv;
	}

	/**
	 * Reads numbered parameter groups mediaId0, mediaId1 and so on, and stops at the first missing
	 * or empty mediaId. For example, if mediaId0 and mediaId1 are present but mediaId2 is absent,
	 * two updates run, the reply is "2", and any mediaId3 is ignored.
	 */
	@RequestMapping(value = "editMyMedia", method = RequestMethod.POST)
	public void editMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Edits are attributed to the user that controllerHelper resolves from the request.
		User user = controllerHelper.getUser(request);
		int i=0;
		boolean isValidMedia = true;
		while(isValidMedia) {
			String mediaId = request.getParameter("mediaId"+i);
			if(StringUtils.isNotEmpty(mediaId)) {
				String description = request.getParameter("description"+i);
				String copyright = request.getParameter("copyright"+i);
				String title = request.getParameter("title"+i);
				String tagValue = request.getParameter("tag"+i);
			
				inscribe.updateMedia(collection.getId(), user, mediaId, title,
						description, copyright, tagValue, null, true);
				i++;
			} else {
				isValidMedia = false;
			}
		}
		ObjectOutputStream outToCaller = new ObjectOutputStream(response.getOutputStream());
		outToCaller.writeObject(String.valueOf(i)); // the number of media edited, a serialized String as the front end reads it
		outToCaller.close();
	}
	
	@RequestMapping(value = "deleteMyMedia", method = RequestMethod.POST)
	public void deleteMyMediaHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Deletes run as the request's user. Empty ids are skipped, and no response body is
		// written.
		User user = controllerHelper.getUser(request);
		String[] mediaIdList = request.getParameterValues("mediaId");
		if (mediaIdList != null && mediaIdList.length > 0) {
			try {
				for (String mediaId : mediaIdList) {
					if(StringUtils.isNotEmpty(mediaId)) {
						inscribe.deleteMedia(collection.getId(), mediaId, user);
					}
				}
			} finally {
				inscribe.commitIndex();
			}
		}
	}
	
	/**
	 * userId is optional here; when present it must be all digits. Nothing is written to the
	 * response when no mediaId is given.
	 */
	@RequestMapping(value = "getMyMediaDetails", method = RequestMethod.GET)
	public void getMyMediaDetailsHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] mediaIdList = request.getParameterValues("mediaId");
		String userId = request.getParameter("userId");
		boolean loadFullDetails =  Boolean.parseBoolean(request.getParameter("loadFully"));
		if(userId != null && !NumberUtils.isDigits(userId)) {
			throw new Exception("Invalid userId");
		}
		JSONArray mediaListJson = null;
		if (mediaIdList != null && mediaIdList.length > 0) {
			StringBuilder query = new StringBuilder();
			// With userId 42 the query is " (<createdBy>:42 OR <isPublic>:1*) AND <status>:1 AND
			// <id>:(...)". Without a userId, only public media match.
			query.append(" (");
			if(userId!=null){
				query.append(SearchDAO.INTERNAL._MEDIA_CREATED_BY.toString()).append(":").append(userId);
				query.append(" OR ").append(MediaVo.INDEX_FIELD.IS_PUBLIC.toString()).append(":1*");
			} else {
				query.append(MediaVo.INDEX_FIELD.IS_PUBLIC.toString()).append(":1*");
			}
			query.append(") AND ");			
			query.append(SearchDAO.INTERNAL._STATUS.toString()).append(":").append("1");
			query.append(" AND  ").append(SearchDAO.INTERNAL._ID.toString()).append(":(");
			for(String mediaId : mediaIdList) {
				query.append(SolrRepositorySearcher.escapeCollectionSeparator(CollectionTools.constructLunaMediaId(collection.getId(), null, mediaId))).append(" ");
			}
			query.append(")");
			List<String> fields = new ArrayList<String>();
			fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
			// Without loadFully, the stored fields needed by InscribeMedia.toJSONObject are
			// requested. With loadFully, only the media id is requested, and the full XML is
			// loaded for each hit.
			if(!loadFullDetails){
				fields.add("fileName");
				fields.add("urlSize0");
				fields.add("urlSize1");
				fields.add("urlSize2");
				fields.add("field_title");
				fields.add("field_description");
				fields.add("field_copyright");
			}
			User user = controllerHelper.getUser(request);
			// The row limit equals the number of ids requested, so duplicate ids only shrink the
			// space left for other matches.
			InscribeMediaSearchResult searchResult = inscribe.findMedia(collection.getId(),  query.toString(), fields, null, null, 0, mediaIdList.length, user);
			// Created before the search, so a query with no hits still writes "[]".
			mediaListJson = new JSONArray();
			if(searchResult != null && searchResult.getTotalResults() > 0) {

				for(InscribeMedia media : searchResult.getMediaList()) {
					JSONObject mediaJson = null;
					if(loadFullDetails){
						mediaJson = inscribe.getMediaXml(collection.getId(), String.valueOf(media.getMediaId()), true).toJSONObject(true);
						// Up to eight URL sizes (urlSize0 to urlSize7) are rewritten here, and
						// sizes absent from the XML are left out.
						for(int i=0; i<8; i++) {
							// for metadataonly media xml,there may no urlsize0 etc. Video/Audio media file may not present for metadata xml
							if (mediaJson.has("urlSize" + i)) {
								mediaJson.put("urlSize" + i,
										MediaVo.fillSpsInUrl(mediaJson.getString("urlSize" + i), collection));
							}
						}
					}else{
						mediaJson = media.toJSONObject();
					} 
					if(mediaJson != null){
						mediaListJson.add(mediaJson);
					}
				}
			}
			
			try {
				// Written as UTF-8 JSON text, unlike the serialized Java objects returned by the
				// upload, edit and createBatch handlers; write errors are only logged.
				OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(),Charset.forName("UTF-8"));
				outToCaller.write(mediaListJson.toString());
				outToCaller.flush();
				outToCaller.close();
			} catch (Exception e) {
				logger.error("Error while retreiving the media info  ",e);
			}
		}		
	}
	
	@RequestMapping(value = "createBatch", method = RequestMethod.GET)
	public void createBatchHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String userId = request.getParameter("userId");
		// Batches are created under Collection.DEFAULT_LCID rather than the static collection's
		// id, and userId is passed on unchecked.
		LunaCollectionId collectionId = Collection.DEFAULT_LCID;
		MediaImporter mediaImporter = new MediaImporter(inscribe);
		MediaBatch newBatch = mediaImporter.createBatch(collectionId, null, userId);
		long batchId = -1;
		if(newBatch != null) {
			batchId = newBatch.getBatchId();
		}
		
		// Only a positive batch id is sent back, as a serialized String holding the JSON {batchId,
		// collectionId}; otherwise the body stays empty.
		if(batchId > 0) {
			ObjectOutputStream outToCaller = null;
			try {
				outToCaller = new ObjectOutputStream(response.getOutputStream());
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("batchId", batchId);
				jsonObject.accumulate("collectionId", collectionId.toString());
				outToCaller.writeObject(jsonObject.toString());
				outToCaller.flush();
			} catch(Exception e) {
				logger.error(e);
			} finally {
				if(outToCaller != null) {
					outToCaller.close();
				}
			}
		}
	}
	
	
	/**
	 * Both pageNo and lastId default to -1. A positive lastId takes priority and fetches pageSize
	 * entries before it; otherwise a non-negative pageNo selects a page; with neither, an empty
	 * list is returned.
	 */
	@RequestMapping(value = "activities", method = RequestMethod.GET)
	@ResponseBody
	public List<PublishEntity> getActivityHandler(HttpServletRequest request, HttpServletResponse response,
																	@RequestParam(value = "collectionId", required = true, defaultValue = "") List<String> cids,
																	@RequestParam(value = "status", required = true, defaultValue = "") String status,
																	@RequestParam(value = "offset", required = true, defaultValue = "-1") int offset,
																	@RequestParam(value = "pageNo", required = true, defaultValue = "-1") int pageNo,
																	@RequestParam(value = "pageSize", required = true, defaultValue = "") int pageSize,
																	@RequestParam(value = "lastId", required = true, defaultValue = "-1") int lastId) throws Exception {
		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>Received request: getActivityHandler"); 

		long startTime = System.currentTimeMillis();

		PublishLogService publishService = new PublishLogService();
		// The total count ignores paging and is sent in the "Total" header, so clients can page
		// through the entities without a second call.
		int count = publishService.getPublishLogCount( cids, status);
		logger.debug("Count: " + count);
		List<PublishEntity> entities = new ArrayList<PublishEntity>();

		if(lastId > 0){
			entities = publishService.getPublishLogsBeforeLastId(cids, status, lastId, pageSize);
		}else if(pageNo >=0){
			entities = publishService.getPublishLogs( cids, status, pageNo, pageSize);
		}


		// Headers are set before returning, because Spring writes the returned list as the body
		// afterwards.
		response.setContentType(MediaType.APPLICATION_JSON.toString());
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Total", String.valueOf(count));

		logger.debug("Library time elapsed: " + (System.currentTimeMillis() - startTime) + "ms Pagesize: " + pageSize );


		return entities;
	}
	
	/**
	 * Returns the schema as XML, or null when the id is empty, the collection is not valid, or
	 * loading fails (failures are logged).
	 */
	@RequestMapping(value = "schema", method = RequestMethod.GET)
	@ResponseBody
	public String getSchema(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String cid) throws Exception {
		if(StringUtils.isNotEmpty(cid)) {
			LunaCollectionId collectionId = new LunaCollectionId(cid);
			if(collectionId.isValidCollection()) {
				try {
					Schema s = inscribe.getSchema(collectionId);
					return s.toXML();
				} catch(Exception e) {
					logger.error("Could not obtain shared schema for "+cid, e);
				}
			}
		}
		return null;
	}
	
	@Override
	public void setInscribe(Editor editor) {
		inscribe = editor;
		// controllerHelper is built from the same editor, so every handler that resolves a user
		// depends on this setter having run.
		this.controllerHelper = new ControllerHelper(inscribe);
	}
}
