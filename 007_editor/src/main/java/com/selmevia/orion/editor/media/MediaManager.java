/*
 * Manages media batches and the media files behind them for one collection. Batch records are
 * built from file lists and saved through MediaBatchService, and batches are loaded back with
 * their Media records attached. Batches, media, source files and supplemental files are removed
 * from the database, from the media server and optionally from cloud storage. Local files sit
 * under baseMediaDir as format directory, then the media's Lps value, then the file name, and the
 * copy, move and path methods all build paths that way. Server-side deletion always goes through
 * deleteUploadedMediaFiles, so baseMediaDir, baseMediaURL, mediaSecurityKey and the storage
 * service must be set before use, since they start empty or null.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.exporter.ImageExportProcessor;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;
import com.selmevia.orion.editor.media.storage.GoogleStorageService;
import com.selmevia.orion.editor.support.MediaManagerDAO;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All configuration lives in instance fields set through setters, so every call on one instance
 * shares the same directory, server URL, key and storage service.
 */
public class MediaManager implements MediaManagerDAO {


    private static final Logger logger = Logger.getLogger(MediaManager.class);

    /**
     * Base URL of the media server; deleteUploadedMediaFiles posts its delete requests to it, and
     * getBaseMediaURL hands it to callers.
     */
    private String baseMediaURL = "";
    /**
     * Root of the local media tree; every copy and path method prefixes it to the format
     * directory, Lps value and file name, and new batches are created with it.
     */
    private String baseMediaDir = "";
    /**
     * Only stored and returned here, like the moved, copied and book batch prefixes below.
     */
    private String defaultBatchNamePrefix = "";
    private String movedBatchNamePrefix = "";
    private String copiedBatchNamePrefix = "";
    /**
     * Sent with every delete request to the media server; the debug log shows it only as ****.
     */
    private String mediaSecurityKey = "";
    private String bookBatchPrefix = "";
    /**
     * Null until setGoogleStorageService is called; the cloud delete and download paths call
     * methods on it and so need it set.
     */
    private GoogleStorageService googleStorageService = null;
    /**
     * Used only for local file paths; URLs sent to the media server always use forward slashes.
     */
    public static final String SEP = System.getProperty("file.separator");

    // Patterns for matching Book media
    private static final Pattern bookUrlRegex = Pattern.compile("(\\w+)://(\\S+)/(\\S+).book$");
    private static final Pattern bookRelativeUrlRegex = Pattern.compile("(\\S+)/(\\S+).book$");
    
    /**
     * Only createBatch, createBookBatch and createAuthorityBatch use this field, so initialize
     * must run before them; every other method builds its own MediaBatchService.
     */
    private MediaBatchService mediaBatchService;


    @Override
    public void initialize() {
        logger.info("bmd:" + baseMediaDir);
        // A service set earlier is kept; one is created only when none exists, so the
        // batch-creating methods always have one to call.
        if(mediaBatchService == null){
        	mediaBatchService = new MediaBatchService();
        }
    }


    /**
     * Static, so all instances share it; it holds the last id handed out, which keeps ids strictly
     * increasing within this JVM.
     */
    private static final AtomicLong lastMediaId = new AtomicLong();

    public long generateMediaId(String cid) {
        // Ids are based on the current time in milliseconds; a call within the same millisecond
        // as an earlier one gets the next unused value. cid does not affect the result.
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastMediaId.get();
            // Example: with now 1000 and last 1000 the id is 1001; a second call in the same
            // millisecond gets 1002; a call at 1005 gets 1005 again.
            long next = Math.max(now, last + 1);
            // compareAndSet fails when another thread changed the value after get, and the loop
            // then retries with the new last value and the same now.
            if (lastMediaId.compareAndSet(last, next)) {
                return next;
            }
        }
    }


    /**
     * Batch ids are not generated here; always returns -1.
     *
     * @param cid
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


    @Override
    public String getBaseMediaURL() {
        return baseMediaURL;
    }


    public void setBaseMediaURL(String baseMediaURL) {
        this.baseMediaURL = baseMediaURL;
    }


    @Override
    public List<ImageFile> uploadMediaFiles(List<ImageFile> mediaFiles, String mediaBaseUrl, String localMediaDir) throws MediaSecurityIOException {
        // Returns null, not an empty list, when mediaFiles is null or empty; otherwise it returns
        // fillInMediaUrls' result, which holds the same ImageFile objects with URLs rewritten in
        // place.
        List<ImageFile> mediaFilesToSave = null;

        if (mediaFiles != null && mediaFiles.size() > 0) {
            mediaFilesToSave = fillInMediaUrls(mediaFiles, mediaBaseUrl, localMediaDir);
        }

        return mediaFilesToSave;
    }


    /**
     * Create a media batch with an element for each given file
     *
     * @param batchName
     * @param userId
     */
    @Override
    public MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList) throws Exception {
        // A null or empty name becomes the current date and time in the default locale's date-time
        // format.
        if (StringUtils.isEmpty(batchName)) {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }

        // Names keep only their first 50 characters, e.g. a 60-character name loses its last 10.
        if (batchName.length() > 50) {
            batchName = batchName.substring(0, 50);
        }

        // A null or non-numeric userId leaves the owner as 0; a parse failure is only logged, and
        // the batch is still created.
        long userIdLong = 0;

        if (userId != null) {
            try {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                logger.error("Invalid userId " + userId);
            }
        }

        // The batch takes baseMediaDir as it stands, so an unset directory is saved as an empty
        // string.
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, baseMediaDir);
        if (fileList != null) {
            for (File mediaFile : fileList) {
                // Each element records the file's full path and its bare name.
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getPath(), mediaFile.getName());

                newBatch.addBatchElement(batchElement);
            }
        }

        // Uses the field set by initialize; the id checked below is read from newBatch after this
        // save.
        mediaBatchService.createMediaBatch(newBatch);

        // An id of 0 or below after saving counts as failure and is raised as a plain Exception,
        // so callers never get an unsaved batch.
        if (newBatch.getBatchId() <= 0) {
            throw (new Exception("Batch could not be created"));
        }

        return newBatch;

    }
    
    
    @Override
    public MediaBatch createBatch(Collection collection, String batchName, Lps lps,  String userId, List<File> fileList) throws Exception {
        
    	// Name defaulting, 50-character truncation and userId parsing work exactly as in the other
    	// createBatch.
    	if (StringUtils.isEmpty(batchName)) {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }

        if (batchName.length() > 50) {
            batchName = batchName.substring(0, 50);
        }

        long userIdLong = 0;

        if (userId != null) {
            try {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                logger.error("Invalid userId " + userId);
            }
        }

        // This variant alone passes the given Lps into the new batch.
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, lps, baseMediaDir);
        if (fileList != null) {
            for (File mediaFile : fileList) {
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getPath(), mediaFile.getName());

                newBatch.addBatchElement(batchElement);
            }
        }

        mediaBatchService.createMediaBatch(newBatch);

        if (newBatch.getBatchId() <= 0) {
            throw (new Exception("Batch could not be created"));
        }

        return newBatch;

    }


    @Override
    public MediaBatch createBookBatch(Collection collection, String batchName, String userId, List<File> fileList) throws Exception {
        if (StringUtils.isEmpty(batchName)) {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }

        if (batchName.length() > 50) {
            batchName = batchName.substring(0, 50);
        }

        long userIdLong = 0;

        if (userId != null) {
            try {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                logger.error("Invalid userId " + userId);
            }
        }

        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, baseMediaDir);
        // Sets the batch type to 1, where createAuthorityBatch sets 2 and the plain createBatch
        // methods leave the type as the constructor set it.
        newBatch.setBatchType(1);

        if (fileList != null) {
            for (File mediaFile : fileList) {
                // Only the parent directory path of the MEDIA checked in is stored
                // in mediabatch file column. The full bookpath can be built
                // by adding the filename saved in the mediaelement table with the
                // bacth path.
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getParent(), mediaFile.getName());

                newBatch.addBatchElement(batchElement);
            }
        }

        mediaBatchService.createMediaBatch(newBatch);

        if (newBatch.getBatchId() <= 0) {
            throw (new Exception("Batch could not be created"));
        }

        return newBatch;
    }


    @Override
    public MediaBatch createAuthorityBatch(Collection collection, String batchName,
                                           String userId, String authorityName) throws Exception {
        // Name defaulting, truncation and userId parsing match the createBatch methods.
        if (StringUtils.isEmpty(batchName)) {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }

        if (batchName.length() > 50) {
            batchName = batchName.substring(0, 50);
        }

        long userIdLong = 0;

        if (userId != null) {
            try {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                logger.error("Invalid userId " + userId);
            }
        }

        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, baseMediaDir);
        newBatch.setBatchType(2);
        newBatch.setUrlPrefix(authorityName);
        // An Authority MediaBatch is created without any elements; it is only
        // marked as an Authority media batch.
        mediaBatchService.createMediaBatch(newBatch);

        if (newBatch.getBatchId() <= 0) {
            throw (new Exception("Batch could not be created"));
        }

        return newBatch;
    }


    @Override
    public MediaBatch getBatch(Collection collection, long batchId)  throws Exception {
        // Defaults to eager loading, so callers get elements with their Media attached.
        return getBatch(collection, batchId, false);
    }


    @Override
    public MediaBatch getBatch(Collection collection, long batchId, boolean lazyLoad)  throws Exception {
    	// Builds its own service instead of using the field, so this works whether or not
    	// initialize has run.
    	MediaBatchService mediaBatchService = new MediaBatchService();
        MediaBatch batch = mediaBatchService.getMediaBatchById(batchId, collection);
        // If Lazyloading is not enabled then return the batch with the media
        // info as well. This is the default behavior
        if (!lazyLoad) {
            // Media are attached only when eager loading is on and the batch has at least one
            // element; a null batch is returned as null.
            if (batch != null && batch.getBatchElements() != null && batch.getBatchElements().size() > 0) {
                List<MediaBatchElement> batchElements = batch.getBatchElements();
                MediaService mediaService = new MediaService();
                // One query loads all Media of the batch, and each element then takes the first
                // Media with the same id; an element with no match never gets setMedia called.
                List<Media> mediaList = mediaService.getMediaByBatch(collection.getId(), batchId);
                for (MediaBatchElement batchElement : batchElements) {
                    for (Media media : mediaList) {
                        if (batchElement.getMediaId() == media.getMediaId()) {
                            batchElement.setMedia(media);
                            break;
                        }
                    }
                }
            }

        }
        return batch;
    }


    @Override
    public MediaBatch getBatchByName(Collection collection, String batchName)  throws Exception {
    	MediaBatchService mediaBatchService = new MediaBatchService();
    	return mediaBatchService.getMediaBatchByName(batchName, collection);
    }


    @Override
    public MediaBatch getBatchByName(Collection collection, String batchName, int batchType)  throws Exception {
    	// Same name lookup as above, narrowed by batchType.
    	MediaBatchService mediaBatchService = new MediaBatchService();
    	return mediaBatchService.getMediaBatchByName(batchName, batchType, collection);
    }

    
    @Override
    public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName)  throws Exception {
    	MediaBatchService mediaBatchService = new MediaBatchService();
    	return mediaBatchService.getBatchesByAuthorityName(collection, authorityName);
    }


    @Override
    public MediaBatch addBatchElements(Collection collection, long batchId, List<File> fileList) throws Exception{
    	// Get the batch for this
        MediaBatch batch = getBatch(collection, batchId);

        // The batch is loaded with its Media first; if it is not found, the files are ignored and
        // null is returned.
        if (batch != null && fileList != null) {
            for (File imageFile : fileList) {
                MediaBatchElement batchElement = new MediaBatchElement(imageFile.getPath(), imageFile.getName());
                // Elements are appended to the in-memory batch and then written together by the
                // static updateBatchElement, which receives the whole batch.
                batch.addBatchElement(batchElement);
            }
            MediaBatchService mediaBatchService = new MediaBatchService();
            MediaBatchService.updateBatchElement(batch);
        }

        return batch;
    }
    
    
    /**
     * Adds elements with their checksums to the batch, under the element of the source media.
     */
    @Override
    public MediaBatch addBatchElements(Collection collection, long batchId, long srcMediaId, Map<File, String> filesCheckSumMap, String batchElementType) throws Exception{
    	// Get the batch for this
        MediaBatch batch = getBatch(collection, batchId);

        // Nothing is saved unless the batch exists and one of its elements holds srcMediaId; new
        // elements are then placed under that element.
        if (batch != null && filesCheckSumMap != null) {
        	int parentElementId = 0;
        	// The first element whose media id equals srcMediaId becomes the parent, and its long
        	// id is cast to int.
        	for(MediaBatchElement mbe: batch.getBatchElements()){
        		if(mbe.getMediaId() == srcMediaId){
        			parentElementId = (int)mbe.getBatchElementId();
        			break;
        		}
        	}
        	
        	// parentElementId stays 0 when no element matches, which skips the whole update and
        	// returns the batch as loaded.
        	if(parentElementId>0){
        		for (Map.Entry<File, String> fileChecksum : filesCheckSumMap.entrySet()) {
        			MediaBatchElement batchElement = null;
        			// An element already in the batch is found by the file name as given, then by
        			// its URL-decoded form, e.g. "a%20b.jpg" is also tried as "a b.jpg", so a
        			// known file is updated instead of added twice.
        			batchElement = batch.getBatchElementByName(fileChecksum.getKey().getName());
        			if(batchElement == null){
        				batchElement = batch.getBatchElementByName(URLDecoder.decode(fileChecksum.getKey().getName(), "UTF-8"));
            		}
        			if(batchElement == null){// create a new element
        				// Only newly created elements get the parent id; elements found by name
        				// keep the parent they already had.
        				batchElement = new MediaBatchElement(fileChecksum.getKey().getPath(), fileChecksum.getKey().getName(),parentElementId);
        			}
        			// Type and checksum are set on found and new elements alike.
        			batchElement.setElementType(batchElementType);
    			    batchElement.setCrc32c(fileChecksum.getValue());
    				// For SOURCE or SUPPL types with a positive srcMediaId, the source Media is
    				// loaded again for every file in the map.
    				if (srcMediaId > 0 && (MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString().equals(batchElementType) || MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString().equals(batchElementType))) {
    					MediaService mediaService = new MediaService();
    					Media media = mediaService.getMediaById(collection.getId(), srcMediaId);
    					// Set the Media Object for the element
    					batchElement.setMedia(media);
    				}
    				batch.addBatchElement(batchElement);
        		}
        		MediaBatchService mediaBatchService = new MediaBatchService();
            	// Update the batch elements table (mediabatchelement)
            	MediaBatchService.updateBatchElement(batch);
        	}
        }
        return batch;
    }

    
    

    /**
     * Get the list of media batches of the collection
     *
     * @param collection: the collection
     */
    @Override
    public List<MediaBatch> getBatchList(Collection collection) throws Exception {
        MediaBatchService mediaService = new MediaBatchService();
        return mediaService.getMediaBatchesByCollection(collection);
    }


    @Override
    public List<MediaBatch> getBatchList(Collection collection, int batchType) throws Exception {
    	MediaBatchService mediaService = new MediaBatchService();
        return mediaService.getMediaBatchesByCollection(collection, batchType);
    }


    @Override
    public List<MediaBatch> getBatchListByUser(Collection collection, long userId) throws Exception {
    	MediaBatchService mediaService = new MediaBatchService();
        return mediaService.getMediaBatchesByUser(collection, userId);
    }


    @Override
    public List<String> deleteBatch(Collection collection, long batchId) throws Exception {
    	MediaBatchService mediaBatchService = new MediaBatchService();
    	MediaService mediaService = new MediaService();
        // Media are read before deleteMediaBatch runs, so their URLs are still at hand for
        // removing files afterwards.
        List<Media> mediaList = mediaService.getMediaByBatch(collection.getId(), batchId);
        List<String> mediaIds = null;

        // Returns null when the media query gives null, in which case the batch is not deleted, or
        // when deleteMediaBatch reports false.
        if (mediaList == null || !mediaBatchService.deleteMediaBatch(batchId, collection)) {
            return null;
        } else {
            // An empty media list also ends in null, since mediaIds is only allocated when there
            // is at least one Media.
            if (mediaList.size() > 0) {
                mediaIds = new ArrayList(mediaList.size());

                for (Media thisMedia : mediaList) {
                	String url = null;
                    mediaIds.add(String.valueOf(thisMedia.getMediaId()));
                    List<String> urlList = new ArrayList<String>();
                    // Walks the image files from the last index down to 0, e.g. three files give
                    // indexes 2, 1 and 0, and keeps each URL's mediafile path.
                    for(int i = thisMedia.getImageFiles().size(); i > 0; i--){
                    	url = thisMedia.getUrlBySize(i-1);
                    	if (url != null) {
                            String relativePath = getRelativePathFromUrl(url);
                            if (relativePath != null) {
                                urlList.add(relativePath);
                            }
                        }
                    }
                    // One delete request is sent per Media; its boolean result is ignored, so the
                    // ids are returned even when file removal failed.
                    deleteUploadedMediaFiles(urlList, mediaSecurityKey);
                }
            }
            
            return mediaIds;
        }
    }


    /**
     * delete the media from the Orion media table and its files from the media server.
     *
     * @param mediaId
     */
    @Override
    public boolean deleteMedia(Collection collection, long mediaId) throws Exception {
    	MediaService mediaService = new MediaService();
        // The record is read before it is deleted so its Lps and URLs can still be used below.
        Media media = mediaService.getMediaById(collection.getId(), mediaId);
        mediaService.deleteMediaById(mediaId, collection.getId());
        
        String url = null;
        List<String> urlList = new ArrayList<String>();
        // Media without an Lps have no files removed, yet the method still returns true.
        if (media.getLps() != null) {
            // A media with one file that is neither image nor book uses its largest available URL
            // instead of walking the sizes.
            if (media.getImageFiles().size() == 1 && !media.isImage() && !media.isBook()) {
                // Media records with media types misc or audio or video
                // get stored as one entry in the ImageFile list.
                url = media.getLargestUrlAvailable();
                if (url != null) {
                    String relativePath = getRelativePathFromUrl(url);
                    if (relativePath != null) {
                        urlList.add(relativePath);
                    }
                }
            } else {
            // All other media collect the URL of every size, from the highest index down.
            for (int i = media.getImageFiles().size(); i > 0; i--) {
                url = media.getUrlBySize(i - 1);
                if (url != null) {
                    String relativePath = getRelativePathFromUrl(url);
                    if (relativePath != null) {
                        urlList.add(relativePath);
                    }
                }
            }
          }
            deleteUploadedMediaFiles(urlList, mediaSecurityKey);
        }

        // true means no exception was thrown; a failed media server delete does not change it.
        return true;
    }


    @Override
    public List<MediaBatchElement> getSupplBatchElements(long mediaBatchId, long mediaId, LunaCollectionId lcId) {
        List<MediaBatchElement> supplElements = new ArrayList<MediaBatchElement>();
        MediaBatchService mediaBatchService = new MediaBatchService();
        // The collection is resolved from lcId on every call.
        Collection collection = CollectionService.getCollectionById(lcId);
        try {
            MediaBatch batch = mediaBatchService.getMediaBatchById(mediaBatchId, collection);
            if (batch != null && batch.getBatchElements() != null) {
                for (MediaBatchElement srcElement : batch.getBatchElements()) {
                    // Only elements of this media whose parent id equals their own id are used,
                    // and for each the service loads the supplemental elements under it.
                    if (srcElement.getMediaId() == mediaId &&
                            srcElement.getParentElementId() == srcElement.getBatchElementId()) {
                        supplElements.addAll(mediaBatchService.getMediaSupplElements(mediaBatchId, srcElement.getBatchElementId(),
                                collection));
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get whatever was gathered so far,
            // possibly an empty list, but never null.
            logger.error("Error in getMediaBatchByIdHandler()");
            e.printStackTrace();
        }
        return supplElements;
    }

    @Override
    public MediaBatchElement getSupplBatchElementById(long mediaBatchId, long supplElementId, long mediaId, LunaCollectionId lcId) {
        List<MediaBatchElement> supplElements = null;
        try {
            supplElements = getSupplBatchElements(mediaBatchId, mediaId, lcId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A linear search by element id; null when the id is absent or no elements were found.
        if(supplElements != null && !supplElements.isEmpty()) {
            for (MediaBatchElement mbe: supplElements) {
                if (mbe.getBatchElementId() == supplElementId) {
                    return mbe;
                }
            }
        }
        return null;
    }


    @Override
    public boolean deleteSourceFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId){
    	// Defaults to removing the cloud copy as well.
    	return deleteSourceFile(batchId, srcMedia, supplElement, lcId, true);
    }
    
    // Deletes the source element, optionally its copy in the cloud, and its file on the media server
    @Override
    public boolean deleteSourceFile(long batchId, MediaVo srcMedia, MediaBatchElement srcElement, LunaCollectionId lcId, boolean deleteFromCloud){
    	Collection collection = CollectionService.getCollectionById(lcId);
    	// srcMedia's id must be a numeric string; Long.parseLong throws otherwise, before any
    	// catch.
    	long srcMediaId = Long.parseLong(srcMedia.getId());
    	if(deleteFromCloud){
	    	try {
				// The cloud copy is removed only for SOURCE elements, at a path built from the
				// type and batch id plus the file name; a failure there is only logged and local
				// deletion still runs.
				if(srcElement!=null && srcElement.getElementType().equals("SOURCE")){
					String[] cloudFileDir = null;
		    		cloudFileDir = new String[]{srcElement.getElementType(), String.valueOf(batchId)};
					getGoogleStorageService().deleteFile(lcId, ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, srcElement.getSrcFileName(), getGoogleStorageService()));
				}
			} catch (Exception e1) {
				logger.error("Deleting the source file for element ID="+srcElement.getBatchElementId()+" of src MediaId="+srcMedia.getId());
			}
    	}
    	try{ 
    		MediaService mediaService = new MediaService();
            // The Media and its image file list are read before deleteSupplBatchElement changes
            // the database.
            Media media = mediaService.getMediaById(collection.getId(), srcMediaId);
		    List<ImageResFile> imageFiles = media.getImageFiles();
		    
		    MediaBatchService.deleteSupplBatchElement(batchId, media, srcElement, collection.getId());
		    
		    String url = null;
		    List<String> urlList = new ArrayList<String>();
		    if (media.getLps() != null){
		    	for(ImageResFile imageFile: imageFiles) {
		    		// Only the first SOURCE-format image file whose name equals the element's
		    		// source file name is removed from the media server.
		    		if(imageFile.getFormat().equals("SOURCE") && imageFile.getResFileName().equals(srcElement.getSrcFileName())) {
		    			url = media.getResFileUrl(imageFile);
		                if (url != null) {
		                    String relativePath = getRelativePathFromUrl(url);
		                    if (relativePath != null) {
		                        urlList.add(relativePath);
		                    }
		                }
		                break;
		    		}
		    	}
		    	deleteUploadedMediaFiles(urlList, mediaSecurityKey);
		    }
    	} catch (Exception e) {
	    	// A failure in the database or server steps returns false; a false result from
	    	// deleteUploadedMediaFiles itself does not.
	    	logger.error("Deleting srcMedia's "+srcMediaId+"supplement elementId = "+srcElement.getBatchElementId(), e);
	    	return false;
		}
    	return true;
    }
    
    // Deletes the supplemental file from the cloud and the media server
    @Override
    public boolean deleteSupplFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId){
    	// Defaults to removing the cloud copy as well.
    	return deleteSupplFile(batchId, srcMedia, supplElement, lcId, true);
    }
    
    // Deletes the supplemental element, optionally its copy in the cloud, and its file on the media server
    @Override
    public boolean deleteSupplFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId, boolean deleteFromCloud){
    	Collection collection = CollectionService.getCollectionById(lcId);
    	long srcMediaId = Long.parseLong(srcMedia.getId());
    	if(deleteFromCloud){
	    	try {
	    		String srcMediaName = srcMedia.getFileName();
	    		if(supplElement!=null && supplElement.getElementType().equals("SUPPL")){ 
		    		String[] cloudFileDir = null;
		    		// The cloud folder adds the source file name without its extension, e.g.
		    		// "photo.jpg" gives "photo"; a name without a dot throws here, which is only
		    		// logged.
		    		cloudFileDir = new String[]{supplElement.getElementType(), String.valueOf(batchId), srcMediaName.substring(0,srcMediaName.lastIndexOf("."))};
					getGoogleStorageService().deleteFile(lcId, ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, supplElement.getSrcFileName(), getGoogleStorageService()));
		    	}
			} catch (Exception e1) {
				logger.error("Deleting the supplid="+supplElement.getBatchElementId()+" of src MediaId="+srcMedia.getId());
			}
    	}
    	 try{ 
    		MediaService mediaService = new MediaService();
            // Supplemental file info is read before the element is deleted, then matched by name
            // to build the URL to remove.
            List<ImageResFile> supplFiles = mediaService.getSupplFiles(collection.getId(), srcMediaId);
            Media media = mediaService.getMediaById(collection.getId(), srcMediaId);
            MediaBatchService.deleteSupplBatchElement(batchId, media, supplElement, collection.getId());
            String url = null;
            List<String> urlList = new ArrayList<String>();
            if (media.getLps() != null) {
            	for(ImageResFile supplFileInfo: supplFiles) {
            		// Stops at the first file whose name equals the element's source file name.
            		if(supplFileInfo.getResFileName().equals(supplElement.getSrcFileName())) {
            			url = media.getSupplFileUrl(supplFileInfo);
		                if (url != null) {
		                    String relativePath = getRelativePathFromUrl(url);
		                    if (relativePath != null) {
		                        urlList.add(relativePath);
		                    }
		                }
		                break;
            		}
            	}
            	// Delete the supplementary file from the media server 
            	deleteUploadedMediaFiles(urlList, mediaSecurityKey);
            }
    	} catch (Exception e) {
	    	logger.error("Deleting srcMedia's "+srcMediaId+"supplement elementId = "+supplElement.getBatchElementId(), e);
	    	return false;
		}
    	return true;
    }
    

    
    @Override
    public File copySupplFile(Media srcMedia, MediaBatchElement srcSupplElement, Media destMedia, MediaBatchElement destSupplElement) throws Exception{
    	String dirName = "";
    	String subFolder = "";
    	String filename = "";
    	// SOURCE files keep a URL-encoded name directly under the Lps directory, e.g. "my
    	// file.pdf" becomes "my+file.pdf".
    	if(srcSupplElement.getElementType().equals("SOURCE")){
    		dirName = "SOURCE";
    		filename = URLEncoder.encode(srcSupplElement.getSrcFileName(),"UTF-8");
    	} else if(srcSupplElement.getElementType().equals("SUPPL")){
			dirName = "SUPPL";
			// SUPPL files sit in a subfolder named after the source media's base name, with spaces
			// turned into underscores in both folder and file name.
			subFolder = cleanString(FilenameUtils.getBaseName(srcMedia.getFileName()));
			filename = cleanString(srcSupplElement.getSrcFileName());
		} 	
    	// Example: baseMediaDir /media, type SUPPL, Lps value L1 and source "My Photo.jpg" give
    	// /media/SUPPL/L1/My_Photo where the separator is /.
    	String srcDirPath = this.baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue() + (subFolder.length()>0 ? SEP+subFolder  : "");
    	String destDirPath = this.baseMediaDir + SEP + dirName + SEP + destMedia.getLps().getLpsValue() + (subFolder.length()>0 ? SEP+subFolder  : "");
    	new File(destDirPath).mkdirs();
    	File srcMediaFile = new File(srcDirPath + SEP + filename);
    	File destMediaFile = new File(destDirPath + SEP + filename);
    	// This copies; the source file stays where it was.
    	FileUtils.copyFile(srcMediaFile, destMediaFile);
    	return destMediaFile;
    }
    
    
    @Override
    public String getSupplDownloadUrl(long batchId, MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId){
    	// Returns null for a null element, for types other than SUPPL and SOURCE, and when the
    	// local lookup fails.
    	String srcMediaName = srcMedia.getFileName();
    	if(supplElement!=null && (supplElement.getElementType().equals("SUPPL") || supplElement.getElementType().equals("SOURCE"))){
    		int status = supplElement.getGoogleCloudStatus();
    		if(status==3 || status==2) { // file is in google cloud
	    		String[] cloudFileDir = null;
	    		if(supplElement.getElementType().equals("SUPPL")){
	    			// Cloud folders follow the same layout as deleteSupplFile and
	    			// deleteSourceFile, so a file is looked up at the path it is deleted from.
	    			cloudFileDir = new String[]{supplElement.getElementType(), String.valueOf(batchId), srcMediaName.substring(0,srcMediaName.lastIndexOf("."))};
	    		} else{
	    			cloudFileDir = new String[]{supplElement.getElementType(), String.valueOf(batchId)};
	    		}
	    		return getGoogleStorageService().getDownloadUrl(lcId, ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, supplElement.getSrcFileName(), getGoogleStorageService()));
	    	} else {
	    		try{ // file is in media directory
	    			Collection collection = CollectionService.getCollectionById(lcId);
					if(supplElement.getElementType().equals("SUPPL")){
						// SUPPL files get their URL from ImageExportProcessor; SOURCE files take
						// the first entry of buildImagePath called with 101, and an empty result
						// gives null.
						return ImageExportProcessor.getSupplUrl(collection, srcMedia, supplElement.getSrcFileName());
					} else{
						Object[] imagePathInfo = null;						
						imagePathInfo = ImageExportProcessor.buildImagePath(collection, srcMedia, 101);
						if(imagePathInfo.length <= 0) return null;
						return (String)imagePathInfo[0];
					}
				} catch(Exception e){
					// Errors are logged by message only and lead to a null result.
					logger.error(e.getMessage());
				}
	    	}
    	}
    	return null;
    }
    

    /**
     * Fill in the Urls for each media file
     * Return a new list contaning the media files with the
     * urls in their URL attribute
     *
     * @param mediaFiles:         list of media files upload info
     * @param mediaBaseUrl:       absolute base media url
     * @param localMediaDirectory
     */
    private List fillInMediaUrls(List mediaFiles, String mediaBaseUrl, String localMediaDirectory) {
        // The input list itself comes back when it is empty or no base URL is given, and its URLs
        // are left unchanged.
        List mediaFilesWithUrls = mediaFiles;

        if ((mediaFiles == null) || (mediaFiles.size() == 0)) {
            return mediaFilesWithUrls;
        }

        if (mediaBaseUrl == null || mediaBaseUrl.equals("")) {
            return mediaFilesWithUrls;
        }

        // The new list holds the same ImageFile objects, whose URL fields are changed in place.
        mediaFilesWithUrls = new ArrayList(mediaFiles.size());
        String filePath;

        for (int i = 0; i < mediaFiles.size(); i++) {
            ImageFile iFile = (ImageFile) mediaFiles.get(i);

            try {
                filePath = iFile.URL;
                if (!filePath.toLowerCase().startsWith("http://")) {
                    // Example: local dir C:\media and file C:\media\Size1\a.jpg with base URL B
                    // give the path \Size1\a.jpg, then /Size1/a.jpg, and the URL
                    // B?mediafile=/Size1/a.jpg.
                    if (filePath.startsWith(localMediaDirectory)) {
                        // Strip off the base (local) media directory, leaving just the path from there
                        filePath = filePath.substring(localMediaDirectory.length());
                    }

                    // Make sure we use slashes in the filepath, not system-specific separators (WIn32)
                    if (File.separatorChar != '/') {
                        filePath = filePath.replace(File.separatorChar, '/');
                    }

                    // Note: change filename (as URL here) to be a relative path from the server's base dir
                    iFile.URL = mediaBaseUrl + "?" +
                            "mediafile" + "=" + filePath;
                }
            } catch (Exception e) {
                // A failure for one file is logged, and that file is still added with whatever URL
                // it has.
                logger.error("Exception while filling in media URL: ", e);
            }

            // Both branches add the file; media type 7 also copies its URL into filename.
            if (iFile.getMediaType() != 7) {
                mediaFilesWithUrls.add(iFile);
            } else {
                iFile.filename = iFile.URL;
                mediaFilesWithUrls.add(iFile);
            }

        }

        return mediaFilesWithUrls;
    }


    private List getMediaFileLocations(List mediaFiles) {
        // A null list gives null rather than an empty list.
        if (mediaFiles == null) {
            return null;
        }

        List fileLocations = new ArrayList();
        boolean addedJP2 = false;

        for (int i = 0; i < mediaFiles.size(); i++) {
            ImageFile file = (ImageFile) mediaFiles.get(i);
            // Only local files are collected, those of media type 1 or 7 or of resolution 2.
            if (!file.URL.toLowerCase().startsWith("http://") &&
                    (file.getMediaType() == 1 ||
                            file.getMediaType() == 7 ||
                            file.getResolution() == 2)) {
                try {
                    // Formats 13 and 1 count as one group: only the first such file's URL is
                    // added, e.g. three files of format 13 add one entry.
                    if (file.getFormat() == 13 ||
                            file.getFormat() == 1) {
                        if (!addedJP2) {
                            fileLocations.add(file.URL);
                            addedJP2 = true;
                        }
                    } else {
                        fileLocations.add(file.URL);
                    }
                } catch (Exception e) {
                    // A failure while reading the format adds an empty string in that file's
                    // place.
                    fileLocations.add("");
                }
            }
        }
        return fileLocations;
    }



    protected boolean deleteUploadedMediaFiles(List<String> relativeUrls, String securityKey)
    {
        // A null or empty list counts as success, and no request is sent.
        if ((relativeUrls == null) || (relativeUrls.size() == 0)) {
            return true;
        }

        StringBuffer streamSend = new StringBuffer("cmd" + "=" +
                "deletemedia");

        for (int i = 0;  i < relativeUrls.size(); i ++) {
            // The body is a form: cmd=deletemedia, then deletefile0, deletefile1 and so on, each
            // value URL-encoded; the one-argument URLEncoder.encode uses the platform default
            // encoding.
            streamSend.append("&deletefile" +  i + "=" + URLEncoder.encode(relativeUrls.get(i)));
        }

        // Logged form of the request, without the media security key
        String loggedStream = streamSend.toString() + "&" + "mediasecuritykey" + "=****";

        // Add the media security key
        streamSend.append("&" + "mediasecuritykey" + "=" + URLEncoder.encode(securityKey));
        DataOutputStream postFormFile = null;

        try {
            // Posts to baseMediaURL, so that must be set.
            URL destUrl = new URL(baseMediaURL);

            HttpURLConnection theUrlConnection = (HttpURLConnection) destUrl.openConnection();
            theUrlConnection.setDoOutput(true);
            theUrlConnection.setDoInput(true);
            theUrlConnection.setUseCaches(false);
            theUrlConnection.setRequestMethod("POST");
            theUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            logger.debug("Before DataOutputStream");
            postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());

            // getBytes uses the platform default charset, which is harmless here because
            // URL-encoded text is plain ASCII.
            postFormFile.write(streamSend.toString().getBytes());

            logger.debug("Data Stream\n" + loggedStream);

            postFormFile.flush();
            postFormFile.close();

            // The response is opened and closed unread; getInputStream completes the request and
            // throws on an HTTP error status, which turns into false.
            InputStream responseFromDestUrl = theUrlConnection.getInputStream();
            responseFromDestUrl.close();

            logger.debug("After https stream close");
        } catch (Exception e) {
            logger.error("Exception in deleteUploadedMediaFiles(): \n", e);
            return false;
        } finally {
            // Matters when an exception skipped the close above; errors from this second close are
            // ignored.
            if (postFormFile != null) {
                try {
                    postFormFile.flush();
                    postFormFile.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        return true;
    }

    @Override
    public boolean moveMediaFiles(Media srcMedia, Media destMedia) throws Exception{
    	// Defaults to including SOURCE files.
    	return moveMediaFiles(srcMedia, destMedia, false);
    }
       
    @Override
    public boolean moveMediaFiles(Media srcMedia, Media destMedia, boolean isSkipSource) throws Exception {
        String srcDirPath;
        String destDirPath;
        boolean isMoved = false;
        boolean isJp2kAdded = false;

        // Each file is copied, not removed, from the source media's Lps directory to the
        // destination's under the same format directory.
        for(ImageResFile imageResFile : srcMedia.getImageFiles()) {
            // With isSkipSource set, SOURCE files are left out.
            if(isSkipSource && imageResFile.getFormat().equals("SOURCE")) continue;

            // The default directory is Size plus the resolution size, e.g. size 3 gives Size3.
            String dirName = "Size" + imageResFile.getResolutionSize();

            // All JP2 files share one JP2K directory, so only the first JP2 file is copied.
            if(imageResFile.getFormat().equals("JP2")) {
                if(isJp2kAdded) continue;
                dirName = "JP2K";
                isJp2kAdded = true;
            } else if(imageResFile.getFormat().equals("SOURCE")) {
                dirName = "SOURCE";
            } else if ("AUDIO".equals(imageResFile.getFormat())) {
                dirName = "AUDIO";
            } else if("AUDIO".equals(imageResFile.getFormat()) ||
                      "VIDEO".equals(imageResFile.getFormat()) ||
                      "MISC".equals(imageResFile.getFormat())) {
                      // No size dir under format for these types
                      // Format directory directly under the media dir
                      dirName = imageResFile.getFormat();
          }
       else if ("BOOK".equals(imageResFile.getFormat()) && imageResFile.getResolutionSize() >= 3) {
                // BOOK entries of resolution size 3 or more copy a whole folder named after the
                // book, e.g. a name ending in /name.book copies BOOK/<lps>/name; a name matching
                // neither pattern is used as the folder name unchanged.
                String bookName = imageResFile.getResFileName();
                Matcher matcher = bookUrlRegex.matcher(bookName);
                if (matcher.find()) {
                    try {
                        bookName = matcher.group(3);
                    } catch (IndexOutOfBoundsException ioob) {
                        // Do nothing
                    }
                } else {
                    matcher = bookRelativeUrlRegex.matcher(bookName);
                    if (matcher.find()) {
                        try {
                            bookName = matcher.group(2);
                        } catch (IndexOutOfBoundsException ioob) {
                            // Do nothing
                        }
                    }
                }

                // An empty book name skips the copy but still skips the single-file copy below.
                if (StringUtils.isNotEmpty(bookName)) {
                    File srcBookFolder = new File(baseMediaDir + SEP + "BOOK" + SEP +
                            srcMedia.getLps().getLpsValue() + SEP + bookName);

                    File destBookFolder = new File(baseMediaDir + SEP + "BOOK" + SEP +
                            destMedia.getLps().getLpsValue() + SEP + bookName);

                    destBookFolder.mkdirs();

                    FileUtils.copyDirectory(srcBookFolder, destBookFolder);
                }

                continue;
            }
            srcDirPath = this.baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue();
            destDirPath = this.baseMediaDir + SEP + dirName + SEP +  destMedia.getLps().getLpsValue();
            new File(destDirPath).mkdirs();
            File srcMediaFile = new File(srcDirPath + SEP + imageResFile.getResFileName());
            File destMediaFile = new File(destDirPath + SEP + imageResFile.getResFileName());
            FileUtils.copyFile(srcMediaFile, destMediaFile);
        }

        return isMoved;
    }
    
    @Override
    public String generateLocalFilePath(Media srcMedia, ImageResFile imageResFile) {
        String srcFilePath = null;
        String dirName = "Size" + imageResFile.getResolutionSize();

        if(imageResFile.getFormat().equals("JP2")) {
            dirName = "JP2K";
        } else if(imageResFile.getFormat().equals("SOURCE")) {
            dirName = "SOURCE";
        } else if ("AUDIO".equals(imageResFile.getFormat())) {
            dirName = "AUDIO";
        } else if("AUDIO".equals(imageResFile.getFormat()) ||
                "VIDEO".equals(imageResFile.getFormat()) ||
                "MISC".equals(imageResFile.getFormat())) {
            // No size dir under format for these types
            // Format directory directly under the media dir
            dirName = imageResFile.getFormat();
        } else if ("BOOK".equals(imageResFile.getFormat()) && imageResFile.getResolutionSize() >= 3) {
            // moveMediaFiles copies a whole folder for these entries, so no single file path is
            // returned.
            return null;
        }
        srcFilePath = this.baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue() + SEP + imageResFile.getResFileName();

        return srcFilePath;
    }

    @Override
    public MediaBatch getBatchByLps(Collection collection, String lpsValue)  throws Exception {
    	MediaBatchService mediaBatchService = new MediaBatchService();
    	return mediaBatchService.getMediaBatchByLps(collection, lpsValue);
    }


    private String getRelativePathFromUrl(String url) {
        String relativeUrl = null;
        String urlSubstring = "mediafile" + "=";
        // Returns the text after mediafile= up to the next &, or null when there is none, e.g.
        // "B?mediafile=/Size1/a.jpg&x=1" gives "/Size1/a.jpg"; this reverses the URL form built by
        // fillInMediaUrls and does not URL-decode.
        int substringIndex = url.indexOf(urlSubstring);
        if (substringIndex > -1) {
            relativeUrl = url.substring(substringIndex + urlSubstring.length());
            substringIndex = relativeUrl.indexOf("&");
            if (substringIndex > -1) {
                relativeUrl = relativeUrl.substring(0, substringIndex);
            }
        }
        return relativeUrl;
    }


    public String cleanString(String input){
    	// Only spaces become underscores, and every other character is kept; copySupplFile relies
    	// on it to build SUPPL folder and file names.
    	return input.replaceAll(" ", "_");
    }
    
    
    @Override
    public String getDefaultBatchNamePrefix() {
        return defaultBatchNamePrefix;
    }


    public void setDefaultBatchNamePrefix(String defaultBatchNamePrefix) {
        this.defaultBatchNamePrefix = defaultBatchNamePrefix;
    }


    public String getMediaSecurityKey() {
        return mediaSecurityKey;
    }


    public void setMediaSecurityKey(String mediaSecurityKey) {
        this.mediaSecurityKey = mediaSecurityKey;
    }


    @Override
    public String getMovedBatchNamePrefix() {
        return movedBatchNamePrefix;
    }


    public void setMovedBatchNamePrefix(String movedBatchNamePrefix) {
        this.movedBatchNamePrefix = movedBatchNamePrefix;
    }


    @Override
    public String getCopiedBatchNamePrefix() {
        return copiedBatchNamePrefix;
    }


    public void setCopiedBatchNamePrefix(String copiedBatchNamePrefix) {
        this.copiedBatchNamePrefix = copiedBatchNamePrefix;
    }


    @Override
    public String getBookBatchPrefix() {
        return bookBatchPrefix;
    }


    public void setBookBatchPrefix(String bookBatchPrefix) {
        this.bookBatchPrefix = bookBatchPrefix;
    }


	@Override
	public GoogleStorageService getGoogleStorageService() {
		return googleStorageService;
	}

	/**
	 * Must be called before any cloud delete or cloud download URL is requested.
	 */
	public void setGoogleStorageService(GoogleStorageService googleStorageService) {
		this.googleStorageService = googleStorageService;
	}

}
