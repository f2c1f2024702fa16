/*
 * Sends files to a remote media processor over HTTP and turns the processed results into stored
 * media records and editor view objects. For each pending element of a batch, it registers for an
 * upload ticket, posts the element's local file as multipart form data, and reads back a
 * serialized list of image files followed by a metadata JSON object. Those image files become
 * Media rows with one image resolution each through MediaService. The element status is then set,
 * the batch is saved, and MediaVo objects are built for the editor. Supplemental uploads attach
 * new resolutions to the element's existing media id, and book text reprocessing uses the same
 * ticket request. The processor URL, base media URL and directory, and supported formats come from
 * setters and are read on every call.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.SimpleDate;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.util.AllowedClassesObjectInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles the work around media upload.
 */
public class MediaProcessingManager implements MediaGeneratorDAO {

    private static final Logger logger = Logger.getLogger(MediaProcessingManager.class);

    /** The classes the media processor's answers hold: the list of image files and the metadata JSON. */
    private static final Set<String> RESPONSE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.ArrayList", ImageFile.class.getName(), "java.awt.Dimension", "net.sf.json.JSONObject",
            "net.sf.json.JSONArray", "net.sf.json.JSONNull", "org.apache.commons.collections.map.ListOrderedMap", "java.util.HashMap",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Double", "java.lang.Boolean"));
    
    /**
     * Both start as empty strings; baseMediaURL and the directory are handed together to
     * MediaManager when processed files are pushed to media storage.
     */
    private String baseMediaURL = "";
    private String baseMediaDir = "";
    /**
     * Base endpoint for every processor request; each method appends "?cmd=..." directly to it, so
     * it should carry no query string of its own.
     */
    private String mediaProcessorUrl;
    /**
     * Sent URL-encoded as the supportedFormats parameter when a ticket is registered, and left out
     * of the request when null.
     */
    private String supportedUploadFormats;
    
	/**
	 * Platform file separator, read once from the system property when the class loads.
	 */
	public static final String SEP = System.getProperty("file.separator");
    
    /**
     * Only logs the configured base directory, so the value injected through the setter can be
     * checked at startup.
     */
    public void initialize() {
    	logger.info("bmd:" + baseMediaDir);
    }
    
    /**
     * Generate a unique mediaId, based on current time in milliseconds for now.
     * 
     * @param cid The current session collection id.
     * @return a unique timestamp.
     */
    public long generateMediaId(String cid) {
        // The value is the wall-clock time in milliseconds; cid plays no part in it.
        return System.currentTimeMillis();
    }
    
    /**
     * Batch ids are not generated here.
     * 
     * @param cid The current session collection id.
     * @return always -1.
     */
	public int generateBatchId(String cid) {
		
		return -1;
	}
    
	public String getBaseMediaDir() {
		return baseMediaDir;
	}

	public void setBaseMediaDir(String baseMediaDir) {
    	logger.info(baseMediaDir);
		this.baseMediaDir = baseMediaDir;
	}

	public String getBaseMediaURL() {
		return baseMediaURL;
	}

	public void setBaseMediaURL(String baseMediaURL) {
		this.baseMediaURL = baseMediaURL;
	}


	/**
	 * Uploads every pending element of the batch and returns editor objects for the media created.
	 * fileList is not read; the files come from each element's source path.
	 */
	public List<MediaVo> processBatchMedia(Collection collection, MediaBatch newBatch, List<File> fileList) {
		List<JSONObject> mediaDataJsonArray = new ArrayList<JSONObject>();
	    //1. Prepare process-Batch data and Make-sql-batch-media-record with initial-status
	    //2. Get media-process-ticket (for-multiple-batches/media-files)
	    //3. For-each-batch-media-file - upload that file for processing
	    
	    //4. Update-batch-media-record with after-process-details
		try {
			// A user id is passed only for the default collection; for others 0 is sent, and
			// getMediaUploadTicket then leaves userId out of the request.
			String uploadTicketId = getMediaUploadTicket(newBatch.getCollection().getCollectionIdString(), newBatch.getBatchId(), 
					collection.isDefault() ? newBatch.getUserId() : 0L, 600000L, supportedUploadFormats, false);
			if(uploadTicketId == null) {
				throw new Exception("MediaVo Upload failed - Upload ticket could not be generated");
			}
			
			for(MediaBatchElement batchElement: newBatch.getBatchElements()) {
				// Status 0 marks an element not yet processed; elements already at 1 (done) or 2
				// (failed) are skipped, so a batch can be resubmitted without uploading the same
				// files again.
				if(batchElement.getElementStatus() == 0) {
					mediaDataJsonArray.add(processBatchElement(newBatch, batchElement, uploadTicketId, false, null));
				}
			}
			
			// The batch is persisted only when every step before it completed; an exception skips
			// this save but still reaches the return below.
			new MediaBatchService().updateMediaBatch(newBatch);
	    }
	    catch (Exception exc) {
	        logger.error("Batch creation failed ", exc); 
	    }
	    finally {
	    	// Because the return sits in finally, the method returns a list even after a failure.
	    	// If the ticket request fails, the JSON list stays empty and generateEditorMedia falls
	    	// back to the elements that were already at status 1.
	    	return generateEditorMedia(newBatch, mediaDataJsonArray);
	    }
	}

	/**
	 * Same flow as processBatchMedia, but the ticket is registered as supplemental and each upload
	 * names the source media, so new resolutions attach to media that already exists; nothing is
	 * returned.
	 */
	public void processSupplMedia(Collection collection, MediaBatch batch, List<File> fileList, MediaVo srcMedia) {
		List<JSONObject> mediaDataJsonArray = new ArrayList<JSONObject>();
	    //1. Prepare process-Batch data and Make-sql-batch-media-record with initial-status
	    //2. Get media-process-ticket (for-multiple-batches/media-files)
	    //3. For-each-batch-media-file - upload that file for processing
	    //4. Update-batch-media-record with after-process-details
		
		try {
			String uploadTicketId = getMediaUploadTicket(batch.getCollection().getCollectionIdString(), batch.getBatchId(), 
					collection.isDefault() ? batch.getUserId() : 0L, 600000L, supportedUploadFormats, true);
			if(uploadTicketId == null) {
				throw new Exception("MediaVo Upload failed - Upload ticket could not be generated");
			}
			
			for(MediaBatchElement batchElement: batch.getBatchElements()) {
				if(batchElement.getElementStatus() == 0) {
					// The source media's file name is sent as srcMediaName; the collected
					// responses are not used after the loop.
					JSONObject supplProcessResponse = processBatchElement(batch, batchElement, uploadTicketId, true, srcMedia.getFileName());
					mediaDataJsonArray.add(supplProcessResponse);
				}
			}
			
			new MediaBatchService().updateMediaBatch(batch);
		}
		catch (Exception exc) {
			logger.error("Batch creation failed ", exc); 
		}
	}
	
	/**
	 * Uploads one element and records the outcome on the element and the batch. The return is the
	 * processor's metadata JSON plus "mediaId" on success; it can be null when the upload throws
	 * before the metadata is read.
	 */
	private JSONObject processBatchElement(MediaBatch batch, MediaBatchElement batchElement, String uploadTicketId, 
			boolean isSupplementMedia, String srcMediaName) {
		boolean success = false;
		JSONObject metadataJson = null;
		
		try {
			Map uploadResponse = uploadMediaToProcessor(uploadTicketId, batchElement.getSrcFilePath(), srcMediaName);
			// The processor's second response object becomes the element's metadata.
			metadataJson = JSONObject.fromObject(uploadResponse.get("metadata"));
			List<ImageFile> imageFiles = (List<ImageFile>)uploadResponse.get("imageFiles");
			
			// With no image files, the element keeps status 0 and the JSON gets no mediaId, so
			// generateEditorMedia later skips it.
			if(imageFiles != null && imageFiles.size() > 0) {
				Media media = null;
				if(isSupplementMedia) {
					//TODO:  populate a field "supplementalMedia" or "supplMediaIdList"
					addMediaSupplData(batch, batchElement, imageFiles);
					// The return of addMediaSupplData is not used; the element's own media is
					// taken, and the new files go into the JSON under "supplFiles".
					media = batchElement.getMedia();
					metadataJson.accumulate("supplFiles", imageFiles);
				}
				else {
					media = addMediaFilesData(batch, imageFiles);
				}

				// A positive id means the database insert succeeded. Status 1 marks success and 2
				// marks failure; both values are tested in generateEditorMedia and the batch
				// methods.
				if(media.getMediaId() > 0) {
					//success
					batchElement.setElementStatus(1);
					batchElement.setProcessedTime(new SimpleDate());
					batchElement.setMedia(media);
					
					//set the generated-mediaId into the json object
					metadataJson.accumulate("mediaId", media.getMediaId());					
					success = true;
				}
				else {
					//error
					batchElement.setElementStatus(2);
				}
			}
		}
		catch (Exception exc) {
			logger.error("processBatchElement", exc); 
		}
		
		//Update the new batch status - if the batch status is still INITIAL.
		if(success)	{
			// A batch still below status 1 is raised to 1 on the first successful element, and a
			// higher status is left unchanged.
			if(batch.getBatchStatus() < 1) {
				batch.setBatchStatus(1);
			}	
		}
		
		return metadataJson;
	}

	
	/**
	 * Commit the media/metadata for an already uploaded + processed batch-element.
	 * 
	 * @param batch
	 * @param batchElement
	 * @param mediaResult
	 * @throws Exception
	 */
	private boolean commitImportedMedia(MediaBatch batch, MediaBatchElement batchElement, ProcessedMediaResults mediaResult) throws Exception {
		// Converts results already produced by the processor into image files and pushes them to
		// media storage. Rows are written only if that push succeeds; on failure false is returned
		// and the element is left untouched.
		List<ImageFile> imageFiles = generateImageFiles(mediaResult);
		boolean success = uploadMediaFilesToMediaManager(imageFiles, baseMediaDir);
		
		if(success) {
			Media media = addMediaFilesData(batch, imageFiles);

			if(media.getMediaId() > 0) {
				//success
				batchElement.setElementStatus(1);
				batchElement.setProcessedTime(new SimpleDate());
				batchElement.setMedia(media);
			}
			else {
				//error
				batchElement.setElementStatus(2);
			}	
		}
		
		return success;
	}
	
	private boolean uploadMediaFilesToMediaManager(List<ImageFile> imageFiles, String baseMediaDir) {
		try	{
			// A new MediaManager is created for each call. Only MediaSecurityIOException becomes a
			// false result; other exceptions reach the caller.
			MediaManagerDAO mediaManager = new MediaManager();
			mediaManager.uploadMediaFiles(imageFiles, baseMediaURL, baseMediaDir);
			return true;
		}
		catch (MediaSecurityIOException exc) {
			logger.error("Error while uploading the media files to MediaVo srvr", exc);
		}

		return false;
	}
	
	/**
	 * FIXME: divide this into three methods to handle three cases- 
	 * case 1: new media, case 2: supplemental media, case 3: reprocessing existing media.
	 */
	public Media addMediaFilesData(MediaBatch batch, List<ImageFile> mediaFiles) throws Exception {
		// Builds one new Media from the processor's image files and inserts it. The first file
		// supplies the media type and the file name, and each file becomes a resolution. The
		// result is null when the insert returns 0 or less.
		MediaService mediaService = new MediaService();
		
		boolean success = false;
		
		ImageFile firstimageFile = mediaFiles.get(0);

		// -1 is the id before the insert; createMedia returning a positive value is the success
		// test below.
		Media media = new Media(batch.getCollection().getId(), -1L, firstimageFile.mediaType, batch.getLps(), firstimageFile.filename);
		for(ImageFile imageFile:mediaFiles) {
			// The storage URL for each resolution comes from the collection, looked up by format
			// name, media type and resolution number, so every file's format must have a string
			// form in ImageFile.
			media.addImageResolution(1, 
					imageFile.filename, 
					imageFile.resolution,
					ImageFile.getFormatTypeToString(imageFile.format),
					imageFile.imageSize.width,
					imageFile.imageSize.height,
					batch.getCollection().getSps(1, ImageFile.getFormatTypeToString(imageFile.format), imageFile.mediaType, 
							imageFile.resolution).getUrl());
		}
		
		if(mediaService.createMedia(media) > 0) {
			success = true;
		}
		
		if(success) {
			return media;
		}
		else {
			return null;
		}
	}

	/**
	 * This does not add new media's to the database. It just adds new media-image-resolutions to already existing media.
	 * 
	 * TODO: check if we need to have two methods - addMediaFilesData()
	 * @param batch
	 * @param batchElement
	 * @param mediaFiles
	 * @return
	 * @throws Exception
	 */
	public Media addMediaSupplData(MediaBatch batch, MediaBatchElement batchElement, List<ImageFile> mediaFiles) throws Exception {
		// Same steps as addMediaFilesData, but the Media carries the element's existing media id
		// and each resolution also gets the file's own media type.
		MediaService mediaService = new MediaService();
		
		boolean success = false;
		
		ImageFile firstimageFile = mediaFiles.get(0);

		// Reusing batchElement.getMediaId() lets the new resolutions join existing media instead
		// of creating a new one.
		Media media = new Media(batch.getCollection().getId(), batchElement.getMediaId(), 
				firstimageFile.mediaType, batch.getLps(), firstimageFile.filename);
		for(ImageFile imageFile:mediaFiles) {
			media.addImageResolution(1, 
					imageFile.filename, 
					imageFile.resolution,
					ImageFile.getFormatTypeToString(imageFile.format),
					imageFile.mediaType,
					imageFile.imageSize.width,
					imageFile.imageSize.height,
					batch.getCollection().getSps(1, ImageFile.getFormatTypeToString(imageFile.format), imageFile.mediaType, 
							imageFile.resolution).getUrl());
		}
		
		if(mediaService.createMedia(media) > 0) {
			success = true;
		}
		
		if(success) {
			return media;
		}
		else {
			return null;
		}
	}

	/**
	 * Maps each processor resolution to an ImageFile, keeping its position in the array as the
	 * resolution number. Example: entries [a, null, b] give two files, with resolutions 0 and 2.
	 */
	private List<ImageFile> generateImageFiles(ProcessedMediaResults mediaResults) {
		boolean isBookMedia = false;
		List<ImageFile> imageFiles = new ArrayList<ImageFile>();

		// media type 7 is a book; its resolutions are stored as book pages (format 16)
		if(mediaResults.getMediaType() == 7) {
			isBookMedia = true;
		}
		
		ProcessedMediaResolutionResults[] generatedResolutions = mediaResults.getGeneratedResolutions();
		for(int j=0; (generatedResolutions != null && j < generatedResolutions.length);j++) {
			ProcessedMediaResolutionResults resolution = generatedResolutions[j];
			if(resolution != null) {
				// Book media forces every resolution to format 16 and type 7, whatever the
				// processor reported for that page.
				int format = (isBookMedia ? 16: resolution.format);
				int mediaType = (isBookMedia ? 7: resolution.mediaType);
				ImageFile imageFile = new ImageFile(resolution.generatedDimensions, j, 
						resolution.generatedFilepath, format, mediaType, resolution.filename);
				imageFiles.add(imageFile);
			}
		}
		
		return imageFiles;
	}
	
	/**
	 * Builds the editor list from database state alone, the same as passing no processor JSON.
	 */
	public List<MediaVo> generateEditorMedia(MediaBatch newBatch) {
		return generateEditorMedia(newBatch, null);
	}
	
	//TODO:  split this in two parts - first to combine mediaData(fileSize, dimensions, metadata) with mediaInfo 
	//        and then create json obj from it. Let json only be the transferObject format. 
	//	Also, this def should be in the class- MediaVo().
	public List<MediaVo> generateEditorMedia(MediaBatch newBatch, List<JSONObject> mediaDataJsonArray) {
		// Works in one of two modes: with no JSON it lists every element at status 1 that has
		// media, and with JSON it lists only media named by a "mediaId", adding that entry's
		// metadata.
		List<MediaVo> editorMediaList = new ArrayList<MediaVo>();
		
		//if mediaDataArr is not provided, simply return the editorMedia obj from the database details
		if(mediaDataJsonArray == null || mediaDataJsonArray.isEmpty()) {
			for(int i = 0, n = newBatch.getBatchElements().size(); i < n; i++) {
				MediaBatchElement batchElement = newBatch.getBatchElements().get(i);
				if(batchElement.getElementStatus() == 1 && batchElement.getMedia()!= null) {
					Media thisMedia = batchElement.getMedia();
					// The batch id is set on the shared Media object itself, so the element's
					// media keeps it after this call.
					thisMedia.setBatchId(newBatch.getBatchId());
					MediaVo mediaRecord = new MediaVo(thisMedia);
					editorMediaList.add(mediaRecord);
				}
			}
		}
		else {
			for(JSONObject mediaJsonObject: mediaDataJsonArray) {
				// Null or empty entries, and entries without "mediaId" (failed elements), are
				// skipped and produce no editor object.
				if(mediaJsonObject == null || mediaJsonObject.isEmpty() || !mediaJsonObject.containsKey("mediaId")) {
					continue;
				}
				
				//For each result - get the corresponding-mediaId
				long mediaId = mediaJsonObject.getLong("mediaId");
				
				//Find the existing-media obj. 
				Media thisMedia = null;
				
				// Linear search for the element whose media id matches. Example: JSON with mediaId
				// 42 picks the first element at status 1 whose media id is 42; if none matches,
				// the entry is dropped.
				for(int i = 0, n = newBatch.getBatchElements().size(); i < n; i++) {
					MediaBatchElement batchElement = newBatch.getBatchElements().get(i);
					if(batchElement.getElementStatus() == 1 && batchElement.getMedia() != null) {
						Media batchMedia = batchElement.getMedia();
						if(batchMedia.getMediaId() == mediaId) {
							thisMedia = batchMedia;
							
							thisMedia.setBatchId(newBatch.getBatchId());
							
							break;
						}
					}
				}
				
				if(thisMedia != null) {
					MediaVo mediaRecord = new MediaVo(thisMedia);
					if(mediaJsonObject.containsKey("metadata")) {
						// The full metadata is added first, and the summary, if present, is added
						// with the extra true flag.
						mediaRecord.addMetadata(JSONObject.fromObject(mediaJsonObject.get("metadata")));
					}
					if(mediaJsonObject.containsKey("metadataSummary")) {
						mediaRecord.addMetadata(JSONObject.fromObject(mediaJsonObject.get("metadataSummary")), true);
					}
					editorMediaList.add(mediaRecord);
				}
			}
		}
		
		return editorMediaList;
	}

	public String getMediaProcessorUrl() {
		return mediaProcessorUrl;
	}

	public void setMediaProcessorUrl(String mediaProcessorUrl) {
		this.mediaProcessorUrl = mediaProcessorUrl;
	}

	public String getSupportedUploadFormats() {
		return supportedUploadFormats;
	}

	public void setSupportedUploadFormats(String supportedUploadFormats) {
		this.supportedUploadFormats = supportedUploadFormats;
	}

	/**
	 * Get media-upload ticket from media-processor.<br>
	 * This ticket will be used in the subsequent uploadMediaFile web-service call.
	 * 
	 * @param collectionIdString
	 * @param batchId
	 * @param userId
	 * @param mediaUploadDuration
	 * @param supportedUploadFormats
	 * @param isSupplMedia
	 * @return the ticket id, or null if it could not be obtained
	 */
	private String getMediaUploadTicket(String collectionIdString, long batchId, long userId, long mediaUploadDuration, 
			String supportedUploadFormats, boolean isSupplMedia) {
		// Registers with the processor and reads back a ticket string that is sent with the later
		// upload or reprocess calls. Any failure on the way is logged and turned into null, which
		// the public methods treat as an abort.
		String ticketId = null;
		
	    try {
	    	StringBuffer finalUrl = new StringBuffer(mediaProcessorUrl + "?cmd=register&");

	    	try {
	    		// When formats are null this parameter is left out, and the next parameter follows
	    		// straight after the command.
	    		if(supportedUploadFormats != null) {
	    			finalUrl.append("supportedFormats=");
	    			finalUrl.append(URLEncoder.encode(supportedUploadFormats, "UTF-8"));
	    		}
	    		finalUrl.append("&duration=");
		    	finalUrl.append(URLEncoder.encode(String.valueOf(600000), "UTF-8"));
				finalUrl.append("&collectionId=");
				finalUrl.append(URLEncoder.encode(collectionIdString, "UTF-8"));
				finalUrl.append("&batchId=");
				finalUrl.append(URLEncoder.encode(String.valueOf(batchId), "UTF-8"));
				finalUrl.append("&isSupplMedia=");
		    	finalUrl.append(URLEncoder.encode(String.valueOf(isSupplMedia), "UTF-8"));
		    	// The user id is sent only when positive, so the 0 passed for non-default
		    	// collections omits it.
		    	if(userId > 0) {
		    		finalUrl.append("&userId=");
		    		finalUrl.append(URLEncoder.encode(String.valueOf(userId), "UTF-8"));
		    	}
			} catch (UnsupportedEncodingException e) {
				//control should never reach here
			}

	    	logger.debug("final media processor getTicketurl = --" + finalUrl + "--");

	    	URL destUrl = new URL(finalUrl.toString());
	    	URLConnection theUrlConnection = destUrl.openConnection();
	    	theUrlConnection.setDoOutput (true);
	    	theUrlConnection.setDoInput (true);
	    	theUrlConnection.setUseCaches (false);
	    	theUrlConnection.setRequestProperty ("Content-Language", "en-US");

	    	// For HTTP URLs, opening and closing the output stream with no bytes turns the request
	    	// into a POST with an empty body.
	    	DataOutputStream wr = new DataOutputStream (theUrlConnection.getOutputStream());
	    	wr.flush ();
	    	wr.close ();

		    InputStream is = theUrlConnection.getInputStream();
		    // The response is one serialized String; only the classes named in RESPONSE_CLASSES
		    // are given to the stream used to read it.
		    ObjectInputStream outputFromServlet = new AllowedClassesObjectInputStream(is, RESPONSE_CLASSES);
		    ticketId = (String)outputFromServlet.readObject();

		    outputFromServlet.close();
		    is.close();
	    }
	    catch (Exception exc) { 
	    	exc.printStackTrace();
	        logger.error("getMediaUploadTicket", exc); 
	        // Also resets the ticket when the failure came after it was read, for example while
	        // closing the streams.
	        ticketId = null;
	    }

	    return ticketId;
	}

	/**
	 * 
	 * @param ticketId - media-upload ticket
	 * @param mediaFilePath - local file path
	 * @param srcMediaName
	 * @return
	 * @throws Exception
	 */
	private Map uploadMediaToProcessor(String ticketId, String mediaFilePath, String srcMediaName) throws Exception {
		// Posts one local file to the processor under the given ticket and returns a map with
		// "imageFiles" and, when sent, "metadata". IO errors are logged and rethrown, so
		// processBatchElement handles them.
		Map uploadResponse = new HashMap();
		
		DataOutputStream postFormFile = null;
		boolean replace = true;
		
		try {
			// srcMediaName is added only when non-empty, which in this class happens only for
			// supplemental uploads.
			URL destUrl = new URL(mediaProcessorUrl + "?cmd=uploadmedia&ticket=" + ticketId + (StringUtils.isNotEmpty(srcMediaName) ? "&srcMediaName=" + URLEncoder.encode(srcMediaName, "UTF-8") : ""));
	        URLConnection theUrlConnection = destUrl.openConnection();
	    	theUrlConnection.setDoOutput (true);
	    	theUrlConnection.setDoInput (true);
	    	theUrlConnection.setUseCaches (false);

	    	String boundary = "--7d021a37605f0";
	    	theUrlConnection.setRequestProperty ("Connection", "Keep-Alive");
	    	// The header names the boundary without leading dashes, and the body prefixes "--" to
	    	// it at each part start and at the close.
	    	theUrlConnection.setRequestProperty ("Content-Type", "multipart/form-data; boundary=" + boundary);

	    	postFormFile = new DataOutputStream (theUrlConnection.getOutputStream());

	    	StringBuffer streamSend = new StringBuffer ();

	    	// A single form part named clientlocalfpath, whose filename attribute carries the full
	    	// local path, followed by the blank line that ends the part headers.
	    	streamSend.append("--" + boundary + "\r\n");
    		streamSend.append("Content-Disposition: form-data; name=\"");
    		streamSend.append("clientlocalfpath");
    		streamSend.append("\";");
    		
    		streamSend.append(" filename=\"");
    		streamSend.append(mediaFilePath + "\"\r\n");
    		streamSend.append("\r\n");

    		postFormFile.write(streamSend.toString().getBytes());

    		FileInputStream uploadFileReader = null;

    		try
    		{ 
    			uploadFileReader = new FileInputStream(mediaFilePath);

    			//Read up to 1024 bytes at once
    			int numBytesToRead = 1024;	
    			int availableBytesToRead = uploadFileReader.available();

    			// Copies the file in chunks of at most 1024 bytes, sized by what available()
    			// reports. Example: a 2500-byte file is sent as 1024, 1024 and 452 bytes.
    			while ((availableBytesToRead = uploadFileReader.available()) > 0) {
    				byte[] bufferBytesRead;

    				//Do not allocate more than the number of bytes left in the stream
    				if(availableBytesToRead >= numBytesToRead) {
    					bufferBytesRead = new byte[numBytesToRead];
    				}
    				else	{
    					bufferBytesRead = new byte[availableBytesToRead];
    				}

    				int numberOfBytesRead = uploadFileReader.read(bufferBytesRead);
    				if (numberOfBytesRead == -1) {
    					break;
    				}

    				postFormFile.write(bufferBytesRead);
    			}

    			// Closing here and again in finally is harmless, and the finally close also covers
    			// a failed read.
    			uploadFileReader.close();
    		}
    		catch (IOException ioe) {
    			logger.error("Caught exception while reading/writing media file: ", ioe);
    			throw ioe;
    		} finally {
    			if(uploadFileReader != null) {
    				try {
    					uploadFileReader.close();
    				} catch (Exception e) { }
    			}
    		}
	    	
	    	streamSend = new StringBuffer ();
    		// The closing delimiter ends with an extra "--", which tells the server the multipart
    		// body is complete.
    		streamSend.append("\r\n--" + boundary + "--\r\n" );
    		postFormFile.write(streamSend.toString().getBytes());
	    	
	    	postFormFile.flush();
	    	postFormFile.close();

	    	InputStream responseFromDestUrl = theUrlConnection.getInputStream();
	    	ObjectInputStream outputFromServlet = new AllowedClassesObjectInputStream(responseFromDestUrl, RESPONSE_CLASSES);

    		// The processor writes two objects in order, the list of ImageFile and then a
    		// JSONObject, and they must be read in that order.
    		List<ImageFile> imageFiles = (List<ImageFile>)(outputFromServlet.readObject());
    		
    		//add this to responseMap
    		uploadResponse.put("imageFiles", imageFiles);
    		
    		//read the second object in the stream, it should be the metadata in JSon object format
    		JSONObject metadata = (JSONObject)(outputFromServlet.readObject());
    		// A null metadata object leaves "metadata" out of the map.
    		if(metadata != null) {
    			//add this to responseMap
    			uploadResponse.put("metadata", metadata);

    			//TODO:  retrieve metadata related data from this - dimensions, size of the file
    		}
	    	
	    	outputFromServlet.close();
	    	responseFromDestUrl.close();
		}
		catch (IOException exc) {
			logger.error("Caught exception while uploading media file: ", exc);
			throw exc;
		} finally {
			// Runs on both success and failure; close errors are ignored so they cannot hide the
			// original exception.
			if(postFormFile != null) {
				try {
					postFormFile.flush();
					postFormFile.close();
				}
				catch (Exception e) { }
			}
		} 
		
		return uploadResponse;
	}
	
	/**
	 * 
	 * @param ticketId - media-upload ticket
	 * @param bookDirPath - local file path
	 * @return
	 * @throws Exception
	 */
	private String reprocessBookSearchText(String ticketId, String bookDirPath) throws Exception {
		// Asks the processor to rebuild search text for one book directory under the ticket. The
		// reply is a String holding JSON, and statusCode 1 returns its "status" text. Any other
		// code or any exception yields the "Error occurred in processing" message, so nothing is
		// thrown despite the signature.
		String message = null;
		
		try {
			StringBuffer finalUrl = new StringBuffer(mediaProcessorUrl + "?cmd=replaceBookSearchText&bookDirectory=" + URLEncoder.encode(String.valueOf(bookDirPath), "UTF-8") + "&ticket=" + ticketId);

			logger.debug("final media processor replaceBookSearchText url = --" + finalUrl + "--");

			URL destUrl = new URL(finalUrl.toString());
			URLConnection theUrlConnection = destUrl.openConnection();
			theUrlConnection.setDoOutput (true);
			theUrlConnection.setDoInput (true);
			theUrlConnection.setUseCaches (false);
			theUrlConnection.setRequestProperty ("Content-Language", "en-US");

			DataOutputStream wr = new DataOutputStream (theUrlConnection.getOutputStream());
			wr.flush ();
			wr.close ();

			InputStream is = theUrlConnection.getInputStream();
			ObjectInputStream outputFromServlet = new AllowedClassesObjectInputStream(is, RESPONSE_CLASSES);
			message = (String)outputFromServlet.readObject();

			outputFromServlet.close();
			is.close();

			// The parsed reply must contain "statusCode"; if it does not, the lookup throws and
			// the catch below builds the error message.
			JSONObject jsonObj = JSONObject.fromObject(message);
			if ( jsonObj.getInt("statusCode") == 1 ) {
				message = (String) jsonObj.get("status");
			} else {
				message = "Error occurred in processing: " + bookDirPath;
			}
		} catch (Exception exc) { 
			exc.printStackTrace();
			logger.error("reprocessBookSearchText", exc); 
			message = "Error occurred in processing: " + bookDirPath; 
		}

		return message;
	}

	/**
	 *
	 * @param collection
	 * @param bookDirList
	 */
	public void processBookTextOnly(Collection collection, List<String> bookDirList ) {
		// Registers one ticket with batch id 0 and user id 0, so userId is omitted, and reuses it
		// for every directory in order.
		try {
			String uploadTicketId = getMediaUploadTicket(collection.getCollectionIdString(), 0, 0L, 600000L, 
					supportedUploadFormats, false);
			if(uploadTicketId == null) {
				throw new Exception("processBookTextOnly failed - ticket could not be generated");
			}

			for ( String bookDir : bookDirList ) {
				logger.info("Requesting :" + bookDir + " to be updated.");
				// The returned message is not checked, so an error for one directory does not stop
				// the rest.
				reprocessBookSearchText(uploadTicketId, bookDir);
			}

		}
		catch (Exception exc) {
			logger.error("Batch creation failed ", exc);
		}
	}

}
