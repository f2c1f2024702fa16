/*
 * Keeps media batches and their files in step across the batch and media services, the local media
 * directory, a remote media server and cloud storage. The create methods name a batch, turn files
 * into batch elements and save it, while the read methods can attach each element's Media record.
 * The delete methods remove database records first and then post the files' relative paths to
 * baseMediaURL, along with mediaSecurityKey, so that the server deletes them. Those relative paths
 * come from the "mediafile=" parameter that fillInMediaUrls writes into file URLs. The copy and
 * path methods build local paths as baseMediaDir/folder/LPS value/file name, so baseMediaDir,
 * baseMediaURL, mediaSecurityKey and the storage service must be set through their setters before
 * use.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages media batches and the media files that belong to them.
 */
public class MediaManager implements MediaManagerDAO
{
    
    private static final Logger logger = Logger.getLogger(MediaManager.class);
    
    /**
     * Endpoint that deleteUploadedMediaFiles posts to; while it stays empty, new URL("") throws
     * inside that method's try, so file deletions only log and return false.
     */
    private String baseMediaURL = "";
    /**
     * Root of the local media layout used by the copy and path methods, and passed into every new
     * MediaBatch.
     */
    private String baseMediaDir = "";
    /**
     * The three batch-name prefixes and bookBatchPrefix below are only stored and returned through
     * their getters in this class.
     */
    private String defaultBatchNamePrefix = "";
    private String movedBatchNamePrefix = "";
    private String copiedBatchNamePrefix = "";
    /**
     * Sent with every delete request to the media server; it is appended outside the try block, so
     * a null value throws out of deleteUploadedMediaFiles.
     */
    private String mediaSecurityKey = "";
    private String bookBatchPrefix = "";
    /**
     * Stays null until setGoogleStorageService is called; all cloud delete and download branches
     * reach it through the getter.
     */
    private GoogleStorageService googleStorageService = null; 
    
    /**
     * Platform separator for local disk paths only; URLs built in fillInMediaUrls always use '/'.
     */
    public static final String SEP = System.getProperty("file.separator");
    
    private static final Pattern bookUrlRegex = Pattern.compile("(\\w+)://(\\S+)/(\\S+).book$");  
    /**
     * Fallback for paths without a scheme: "a/b/vol1.book" gives group 1 "a/b" and group 2 "vol1".
     */
    private static final Pattern bookRelativeUrlRegex = Pattern.compile("(\\S+)/(\\S+).book$");
    
    public void initialize()
    {
        // Only logs the configured directory and sets nothing up.
        logger.info("bmd:" + baseMediaDir);
    }
    
    /**
     * Generates a media id from the current time.
     * 
     * @param cid - Collection Id whose media ID needs to be generated.
     */
    public long generateMediaId(String cid)
    {
        // The id is the wall-clock time in milliseconds, and the collection id is not used.
        return System.currentTimeMillis();
    }
    
    /**
     * Always returns -1.
     * 
     * @param cid - Collection Id whose batch ID needs to be generated.
     */
    public int generateBatchId(String cid)
    {
        return -1;
    }
    
    public String getBaseMediaDir()
    {
        return baseMediaDir;
    }
    
    public void setBaseMediaDir(String baseMediaDir)
    {
        // Logs every new directory value before it is stored.
        logger.info(baseMediaDir);
        this.baseMediaDir = baseMediaDir;
    }
    
    public String getBaseMediaURL()
    {
        return baseMediaURL;
    }
    
    public void setBaseMediaURL(String baseMediaURL)
    {
        this.baseMediaURL = baseMediaURL;
    }
    
    public List<ImageFile> uploadMediaFiles(List<ImageFile> mediaFiles, String mediaBaseUrl, String localMediaDir) throws MediaSecurityIOException
    {
        // Returns null, not an empty list, when the input is null or empty.
        List<ImageFile> mediaFilesToSave = null;
        if (mediaFiles != null && mediaFiles.size() > 0)
        {
            // The ImageFile objects themselves get rewritten URLs; see fillInMediaUrls.
            mediaFilesToSave = fillInMediaUrls(mediaFiles, mediaBaseUrl, localMediaDir);
        }
        return mediaFilesToSave;
    }
    
    /**
     * Builds one element per file from its full path and name, saves the batch through the static
     * service call, and judges success by the id found on the batch afterwards.
     */
    public MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList) throws Exception
    {
        if (StringUtils.isEmpty(batchName))
        {
            // A null or empty name becomes the current date and time in the default locale's
            // format.
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }
        // Names are capped at 50 characters; a 63-character name keeps its first 50.
        if (batchName.length() > 50)
        {
            batchName = batchName.substring(0, 50);
        }
        
        // A null userId, or one that does not parse, is stored as 0; a parse error such as "abc"
        // is only logged.
        long userIdLong = 0L;
        if (userId != null)
        {
            try
            {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e)
            {
                logger.error("Invalid userId " + userId);
            }
        }
        
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2,
                baseMediaDir);
        
        if (fileList != null)
        {
            for (File mediaFile : fileList)
            {
                // The element keeps the file's full path; createBookBatch stores the parent
                // directory instead.
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getPath(), mediaFile.getName());
                
                newBatch.addBatchElement(batchElement);
            }
        }
        
        // The id is read from newBatch after this call, so any id of zero or less, including one
        // never set, turns into an exception after the save attempt.
        MediaBatchService.createMediaBatch(newBatch);
        if (newBatch.getBatchId() <= 0)
        {
            throw new Exception("Batch could not be created");
        }
        
        return newBatch;
    }
    
    /**
     * Same steps as the other createBatch; the only difference is that the Lps is given to the
     * MediaBatch constructor.
     */
    public MediaBatch createBatch(Collection collection, String batchName, Lps lps, String userId, List<File> fileList) throws Exception
    {
        if (StringUtils.isEmpty(batchName))
        {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }        
        if (batchName.length() > 50)
        {
            batchName = batchName.substring(0, 50);
        }
        
        long userIdLong = 0L;
        if (userId != null)
        {
            try
            {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e)
            {
                logger.error("Invalid userId " + userId);
            }
        }
        
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2,
                lps, baseMediaDir);
        
        if (fileList != null)
        {
            for (File mediaFile : fileList)
            {
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getPath(), mediaFile.getName());
                
                newBatch.addBatchElement(batchElement);
            }
        }
        
        // The same id check as above decides success here.
        MediaBatchService.createMediaBatch(newBatch);
        if (newBatch.getBatchId() <= 0)
        {
            throw new Exception("Batch could not be created");
        }
        
        return newBatch;
    }
    
   /**
    * Book batches are marked with batch type 1, and each element records the directory that holds
    * the file rather than its full path.
    */
   public MediaBatch createBookBatch(Collection collection, String batchName, String userId, List<File> fileList) 
            throws Exception
   {
        if (StringUtils.isEmpty(batchName))
        {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }
        if (batchName.length() > 50)
        {
            batchName = batchName.substring(0, 50);
        }
        
        long userIdLong = 0L;
        if (userId != null)
        {
            try
            {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e)
            {
                logger.error("Invalid userId " + userId);
            }
        }
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, 
                baseMediaDir);
        // The type is set before the save so it is stored with the batch.
        newBatch.setBatchType(1);    
        
        if (fileList != null)
        {
            for (File mediaFile : fileList)
            {
                // File.getParent returns null for a bare name such as "a.book", so such an element
                // gets a null path.
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getParent(), mediaFile.getName());
                
                newBatch.addBatchElement(batchElement);
            }
        }
        
        MediaBatchService.createMediaBatch(newBatch);
        if (newBatch.getBatchId() <= 0)
        {
            throw new Exception("Batch could not be created");
        }
        
        return newBatch;
   }
    
   
    /**
     * Authority batches get batch type 2 and no elements; the authority name goes into the URL
     * prefix field.
     */
    public MediaBatch createAuthorityBatch(Collection collection, String batchName, String userId, String authorityName) 
            throws Exception
   {
        if (StringUtils.isEmpty(batchName))
        {
            batchName = SimpleDateFormat.getDateTimeInstance().format(new Date());
        }
        if (batchName.length() > 50)
        {
            batchName = batchName.substring(0, 50);
        }
        
        long userIdLong = 0L;
        if (userId != null)
        {
            try
            {
                userIdLong = Long.parseLong(userId);
            } catch (NumberFormatException e)
            {
                logger.error("Invalid userId " + userId);
            }
        }
        MediaBatch newBatch = new MediaBatch(collection, userIdLong, batchName, -2, 
                baseMediaDir);
        newBatch.setBatchType(2);    
        // getBatchesByAuthorityName looks batches up by the value stored here.
        newBatch.setUrlPrefix(authorityName);
        
        MediaBatchService.createMediaBatch(newBatch);
        if (newBatch.getBatchId() <= 0)
        {
            throw new Exception("Batch could not be created");
        }
        
        return newBatch;
   }
    
    public MediaBatch getBatch(Collection collection, long batchId) throws Exception
    {
        // Defaults to eager loading, which costs one extra media query.
        return getBatch(collection, batchId, false);
    }
   
    /**
     * With lazyLoad false, each element also gets its Media record; the batch itself may come back
     * null.
     */
    public MediaBatch getBatch(Collection collection, long batchId, boolean lazyLoad) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        MediaBatch batch = mediaBatchService.getMediaBatchById(batchId, collection);
        
        // Skips the matching when loading lazily, when no batch was found, or when it has no
        // elements.
        if (lazyLoad == false && batch != null && batch.getBatchElements() != null && batch.getBatchElements().size() > 0 )
        {
            List<MediaBatchElement> batchElements = batch.getBatchElements();
            
            MediaService mediaService = new MediaService();
            // One query fetches all media of the batch, and a nested loop then pairs them: 3
            // elements and 2 media take at most 6 comparisons.
            List<Media> mediaList = mediaService.getMediaByBatch(collection.getId(),batchId);
            
            // Match up the media elements to their batch entries.
            for(MediaBatchElement batchElement : batchElements )
            {
                for (Media media : mediaList)
                {
                    // The first media with the same id wins, and elements with no match keep no
                    // media.
                    if (batchElement.getMediaId() == media.getMediaId())
                    {
                        batchElement.setMedia(media);
                        break;
                    }                    
                }
            }
        }
        
        return batch;
    }
    
    public MediaBatch getBatchByName(Collection collection, String batchName) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        // Returns whatever the service finds, possibly null.
        MediaBatch batch = mediaBatchService.getMediaBatchByName(batchName, collection);
            
        return batch;
    }
    
    public MediaBatch getBatchByName(Collection collection, String batchName, int batchType) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        // The type narrows the lookup, for example 1 for book batches or 2 for authority batches
        // as set by the create methods.
        MediaBatch batch = mediaBatchService.getMediaBatchByName(batchName, batchType, collection);
            
        return batch;
    }
    
    public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        // Finds the batches whose URL prefix holds the given authority name, as set by
        // createAuthorityBatch.
        List<MediaBatch> batches = mediaBatchService.getBatchesByAuthorityName(collection, authorityName);
            
        return batches;
    } 
    
    
    public MediaBatch addBatchElements(Collection collection, long batchId, List<File> fileList) throws Exception
    {
        // Loads the batch eagerly and appends one element per file; if the batch or the list is
        // null, nothing is saved and the batch is returned as is.
        MediaBatch batch = getBatch(collection, batchId);
        if (batch != null && fileList != null)
        {
            for (File mediaFile : fileList)
            {
                MediaBatchElement batchElement = new MediaBatchElement(mediaFile.getPath(), mediaFile.getName());
                
                batch.addBatchElement(batchElement);
            }
            
            MediaBatchService mediaService = new MediaBatchService();
            // A single update saves all the appended elements together.
            mediaService.updateBatchElement(batch);
        }
        
        return batch;
    }
    
    public MediaBatch addBatchElements(Collection collection, long batchId, long srcMediaId, Map<File, String> filesCheckSumMap, String batchElementType) throws Exception
    {
        // Adds or updates source and supplemental elements under the element of srcMediaId,
        // storing each file's checksum from the map value.
        MediaBatch batch = getBatch(collection, batchId);
        if (batch != null && filesCheckSumMap != null)
        {
            //get ParentElementId for the selected media ID 
            int parentElementId = 0;
            // The parent is the existing element for srcMediaId; if none matches, parentElementId
            // stays 0 and nothing is added or saved.
            for (MediaBatchElement mbe: batch.getBatchElements())
            {
                if (mbe.getMediaId() == srcMediaId)
                {
                    // The element id is narrowed to int, so only ids within int range keep their
                    // value.
                    parentElementId = (int)mbe.getBatchElementId();
                    break;
                }
            }
            if (parentElementId > 0)
            {
                for (Map.Entry<File, String> fileChecksum : filesCheckSumMap.entrySet()) 
                {
                    MediaBatchElement batchElement = null;
                    //check if the file exists in the batch already
                    batchElement = batch.getBatchElementByName(fileChecksum.getKey().getName());
                    // Retries with the URL-decoded name, so a file named "my%20file.tif" finds an
                    // existing element "my file.tif".
                    if (batchElement == null) 
                    {
                        batchElement = batch.getBatchElementByName(URLDecoder.decode(fileChecksum.getKey().getName(), "UTF-8"));
                    }
                    // A new element is made only when neither name lookup matched; a matched
                    // element is updated in place.
                    if (batchElement == null)
                    {
                        batchElement = new MediaBatchElement(fileChecksum.getKey().getPath(), 
                                fileChecksum.getKey().getName(), parentElementId);
                    }
                    // Type and checksum are overwritten on both new and existing elements.
                    batchElement.setElementType(batchElementType);
                    batchElement.setCrc32c(fileChecksum.getValue());
                    // Only SOURCE or SUPPL elements with a positive source id get the source Media
                    // attached, and it is fetched again for each file.
                    if (srcMediaId > 0 
                            && (MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString().equals(batchElementType)
                            || MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString().equals(batchElementType))) 
                    {
                        MediaService mediaService = new MediaService();
                        Media media = mediaService.getMediaById(collection.getId(), srcMediaId);
                        batchElement.setMedia(media);
                    }
                    batch.addBatchElement(batchElement);
                }

                MediaBatchService mediaService = new MediaBatchService();
                // All additions and updates are saved in one call, and only when a parent was
                // found.
                mediaService.updateBatchElement(batch);
            }            
    }
        
        return batch;
    }    
    
    public List<MediaBatch> getBatchList(Collection collection) throws Exception
    {
        MediaBatchService mediaService = new MediaBatchService();
        // Gets every batch of the collection as returned by the service.
        List<MediaBatch> batchList = mediaService.getMediaBatchesByCollection(collection);
        
        return batchList;
    }   
    
    public List<MediaBatch> getBatchList(Collection collection, int batchType) throws Exception
    {
        MediaBatchService mediaService = new MediaBatchService();
        // Gets the collection's batches of one type, such as 1 for book or 2 for authority.
        List<MediaBatch> batchList = mediaService.getMediaBatchesByCollection(collection, batchType);
        
        return batchList;
    }
    
    public List<MediaBatch> getBatchListByUser(Collection collection, long userId) throws Exception
    {
        MediaBatchService mediaService = new MediaBatchService();
        // Gets the batches of one user within the collection.
        List<MediaBatch> batchList = mediaService.getMediaBatchesByUser(collection, userId);
            
        return batchList;
    }
    
    /**
     * Returns the deleted media ids as strings, or null when the media list is null or the batch
     * delete fails. It also returns null when the batch had no media, because the list is only
     * created for a non-empty media list.
     */
    @Override
    public List<String> deleteBatch(Collection collection, long batchId) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        MediaService mediaService = new MediaService();
        // The media are read before the batch delete; because of the short-circuit && that delete
        // runs only when this list is not null.
        List<Media> mediaList = mediaService.getMediaByBatch(collection.getId(), batchId);
        List<String> mediaIds  = null;
        
        if (mediaList != null && mediaBatchService.deleteMediaBatch(batchId,collection) == true)
        {
            // Delete the uploaded media files of each media.
            if (mediaList.size() > 0)
            {
                mediaIds = new ArrayList<String>(mediaList.size());
                for (Media thisMedia : mediaList)
                {
                    String url = null;
                    mediaIds.add(String.valueOf(thisMedia.getMediaId()));
                    List<String> urlList = new ArrayList<String>();
                    // Walks the image files from the last index down, so 3 files ask for sizes 2,
                    // 1, then 0.
                    for (int i = thisMedia.getImageFiles().size(); i > 0 ; i--)
                    {
                       url = thisMedia.getUrlBySize(i-1);
                       if (url != null)
                       {
                           // Extract the media relative url
                           String relativePath = getRelativePathFromUrl(url);
                           // URLs without a "mediafile=" parameter give null and are left out of
                           // the request.
                           if (relativePath != null)
                           {
                               urlList.add(relativePath);
                           }
                       }
                    }
                    // One delete request is sent per media; a false result is not checked, so the
                    // database delete stands even if the server call fails.
                    deleteUploadedMediaFiles(urlList, mediaSecurityKey);
                }
            }
        }    
        else
        {
            return null;
        }
        
        return mediaIds;
    }
    
    /**
     * Deletes the media record first and then its uploaded files, returning true whatever the file
     * delete reports.
     */
    public boolean deleteMedia(Collection collection, long mediaId) throws Exception
    {
        MediaService mediaService = new MediaService();
        
        // The record is read before it is deleted so its file URLs are still at hand.
        Media media = mediaService.getMediaById(collection.getId(), mediaId);
        
        mediaService.deleteMediaById(mediaId, collection.getId());
        // Delete the uploaded media files.
        String url = null;
        List<String> urlList = new ArrayList<String>();
       
        if (media.getLps() != null)
        {//media without an Lps has no files to delete
            // Same size-by-size URL walk as in deleteBatch.
            for (int i = media.getImageFiles().size(); i > 0 ; i--)
            {
               url = media.getUrlBySize(i-1);
               if (url != null)
               {
                   // Extract the media relative url
                   String relativePath = getRelativePathFromUrl(url);
                   if (relativePath != null)
                   {
                       urlList.add(relativePath);
                   }
               }
            }
    
            deleteUploadedMediaFiles(urlList, mediaSecurityKey);
        }
        
        return true;
    }
    
    public List<MediaBatchElement> getSupplBatchElements(long mediaBatchId,  long mediaId, LunaCollectionId lcId) 
    {
        // Stays null, not an empty list, when no source element matches.
        List<MediaBatchElement> supplElements = null;
        MediaBatchService mediaBatchService = new MediaBatchService();
        Collection collection = CollectionService.getCollectionById(lcId);
        
        try
        {
            // Any exception from here on is only logged, and whatever was collected so far is
            // returned.
            MediaBatch batch = mediaBatchService.getMediaBatchById(mediaBatchId, collection);

            if (batch!= null && batch.getBatchElements() != null)
            {
                for (MediaBatchElement srcElement : batch.getBatchElements())
                {
                    if (srcElement.getMediaId() == mediaId)
                    {
                        // An element is a source when its parent id equals its own id; only
                        // sources have supplemental elements fetched.
                        if (srcElement.getParentElementId() == srcElement.getBatchElementId()) // Get Supplementry items only for Source Media
                        {
                            if (supplElements == null)
                            {
                                supplElements = new ArrayList<MediaBatchElement>(); 
                            }
                            // If several source elements match the media, their supplemental lists
                            // are joined.
                            supplElements.addAll(mediaBatchService.getMediaSupplElements(mediaBatchId, srcElement.getBatchElementId(), collection));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error in getMediaBatchByIdHandler()");
            e.printStackTrace();
        }
        
        return supplElements;
    }
    
    public MediaBatchElement getSupplBatchElementById(long mediaBatchId, long supplElementId, long mediaId, LunaCollectionId lcId) 
    {
        List<MediaBatchElement> supplElements = null;
        try
        {
            supplElements = getSupplBatchElements(mediaBatchId, mediaId, lcId);
        }
        catch (Exception e) 
        { 
            e.printStackTrace();
        }
            
        // Linear search by element id; null when there is no list or no match.
        if (supplElements != null && !supplElements.isEmpty())
        {
            for (MediaBatchElement mbe: supplElements)
            {
                if (mbe.getBatchElementId() == supplElementId)
                {
                    return mbe;
                }
            }
        }
        
        return null;
    }
    
    public boolean deleteSourceFile(long batchId,  MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId) {  
        
        // The four-argument form always deletes from cloud storage as well.
        return deleteSourceFile(batchId, srcMedia, supplElement, lcId, true);
    }
    
    /**
     * Works in two phases: a cloud delete whose failure is only logged, then the batch-element
     * reference and the local uploaded file. Only a failure in the second phase returns false.
     */
    public boolean deleteSourceFile(long batchId,  MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId, boolean deleteFromCloud) {  
        
        Collection collection = CollectionService.getCollectionById(lcId); 
        // A non-numeric media id throws here, before either try block, so it leaves the method.
        long srcMediaId = Long.parseLong(srcMedia.getId());
        
        if (deleteFromCloud) 
        {
            //Delete from cloud storage 
            try 
            {
                // Only SOURCE elements are removed from the cloud here; other types skip the cloud
                // step.
                if (supplElement != null && supplElement.getElementType().equals("SOURCE")) 
                {           
                    String cloudFileDir[] = null;    
                    // For batch 42 the cloud directory parts are {"SOURCE", "42"}, followed by the
                    // element's source file name.
                    cloudFileDir = new String [] {supplElement.getElementType(), String.valueOf(batchId)};
                    getGoogleStorageService().deleteFile(lcId,  
                        ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, supplElement.getSrcFileName(), getGoogleStorageService()));
                }
                    
            } 
            catch (Exception e1) 
            { 
                logger.error("Deleting the source file for element ID=" + supplElement.getBatchElementId() 
                    + " of src MediaId=" + srcMedia.getId());
            }
        }
        
        try 
        {
             //get the image files of the source media
             MediaService mediaService = new MediaService();
             Media media;
             media = mediaService.getMediaById(collection.getId(), srcMediaId);
             // The image files are captured before the batch-element reference is removed.
             List<ImageResFile> imageFiles = media.getImageFiles();

             //Delete reference from batch elements table
             MediaBatchService.deleteSupplBatchElement(batchId, media, supplElement, collection.getId());
             
             // Delete the uploaded media file.
             String url = null;
             List<String> urlList = new ArrayList<String>();

             // Media without an Lps have no local files to delete.
             if (media.getLps() != null)
             {
                 for (ImageResFile imageFile: imageFiles) 
                 {
                    // Picks the first SOURCE image file whose name equals the element's source
                    // file name; the break stops after that one.
                    if (imageFile.getFormat().equals("SOURCE") 
                            && imageFile.getResFileName().equals(supplElement.getSrcFileName()))
                    {
                        url = media.getResFileUrl(imageFile);
                        if (url != null)
                        {
                           // Extract the media relative url
                           String relativePath = getRelativePathFromUrl(url);
                           if (relativePath != null)
                           {
                               urlList.add(relativePath);
                           }
                        }
                        break;
                    }
                }
                // The result of the server delete is not checked.
                deleteUploadedMediaFiles(urlList, mediaSecurityKey);
            }
        }
        catch (Exception e) 
        {
            logger.error("Deleting srcMedia's " + srcMediaId + "supplement elementId = " + supplElement.getBatchElementId(), e);
            return false;
        }
        return true;
    }

    public boolean deleteSupplFile(long batchId,  MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId) {  
        
        // Defaults to deleting the cloud copy too.
        return deleteSupplFile(batchId, srcMedia, supplElement, lcId, true);
    } 
    
    /**
     * Same two phases as deleteSourceFile, but for SUPPL elements, whose files sit under a folder
     * named after the source media.
     */
    public boolean deleteSupplFile(long batchId,  MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId, boolean deleteFromCloud) {  
        
        Collection collection = CollectionService.getCollectionById(lcId); 
        long srcMediaId = Long.parseLong(srcMedia.getId());
        
        if (deleteFromCloud) 
        {
            //Delete from cloud storage 
            try 
            {
                String srcMediaName = srcMedia.getFileName();
                if (supplElement != null && supplElement.getElementType().equals("SUPPL")) 
                {           
                    String cloudFileDir[] = null;    
                    // For source file "photo.tif" in batch 42 the parts are {"SUPPL", "42",
                    // "photo"}; a name without a dot makes substring throw, which is caught and
                    // logged, so the cloud file stays.
                    cloudFileDir = new String [] {supplElement.getElementType(), String.valueOf(batchId), srcMediaName.substring(0,srcMediaName.lastIndexOf("."))};
                    getGoogleStorageService().deleteFile(lcId,  
                        ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, supplElement.getSrcFileName(), getGoogleStorageService()));
                }
                    
            } 
            catch (Exception e1) 
            { 
                logger.error("Deleting the supplid=" + supplElement.getBatchElementId() + " of src MediaId=" + srcMedia.getId());
            }
        }
        
        try 
        {
             //get List of Supplemental file objects 
             MediaService mediaService = new MediaService();
             // Supplemental files come from their own query, separate from the media record.
             List<ImageResFile> supplFiles = mediaService.getSupplFiles(collection.getId(), srcMediaId); 
             Media media = mediaService.getMediaById(collection.getId(), srcMediaId);

             //Delete reference from batch elements table
             MediaBatchService.deleteSupplBatchElement(batchId, media, supplElement, collection.getId());
             
             // Delete the uploaded media file.
             String url = null;
             List<String> urlList = new ArrayList<String>();

             if (media.getLps() != null)
             {
                 for (ImageResFile supplFileInfo: supplFiles) 
                 {
                     // Matches by file name only, stopping at the first match.
                     if (supplFileInfo.getResFileName().equals(supplElement.getSrcFileName())) 
                     {
                        url = media.getSupplFileUrl(supplFileInfo);
                        if (url != null)
                        {
                           // Extract the media relative url
                           String relativePath = getRelativePathFromUrl(url);
                           if (relativePath != null)
                           {
                               urlList.add(relativePath);
                           }
                        }
                        break;
                    }
                }
                // The server delete result is ignored here as well.
                deleteUploadedMediaFiles(urlList, mediaSecurityKey);
            }
        }
        catch (Exception e) 
        {
            logger.error("Deleting srcMedia's " + srcMediaId + "supplement elementId = " + supplElement.getBatchElementId(), e);
            return false;
        }
        return true;
    }
    
    
    /**
     * Copies one source or supplemental file from the source media's LPS folder to the same layout
     * under the destination media's LPS value.
     */
    public File copySupplFile(Media srcMedia, MediaBatchElement srcSupplElement, Media destMedia, MediaBatchElement destSupplElement) throws Exception
    {
        String dirName = "";
        String subFolder = "";
        String filename = "";
        if (srcSupplElement.getElementType().equals("SOURCE")) 
        {            
            dirName = "SOURCE";
            // Source files are stored under URL-encoded names, so "my file.tif" is looked for as
            // "my+file.tif".
            filename = URLEncoder.encode(srcSupplElement.getSrcFileName(), "UTF-8");
        }
        else if (srcSupplElement.getElementType().equals("SUPPL")) 
        {            
            dirName = "SUPPL";
            // Supplemental files sit in a subfolder named after the source media's base name with
            // spaces turned into underscores, e.g. "my photo.tif" gives "my_photo".
            subFolder = cleanString(FilenameUtils.getBaseName(srcMedia.getFileName()));
            filename = cleanString(srcSupplElement.getSrcFileName());
        }
        
        String srcDirPath = baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue() + (subFolder.length()>0 ? SEP+subFolder : "");
        String destDirPath = baseMediaDir + SEP + dirName + SEP + destMedia.getLps().getLpsValue() + (subFolder.length()>0 ? SEP+subFolder : "");
        
        //Make dir
        new File(destDirPath).mkdirs();
    
        // The destination folders are created first so that the copy can write into them.
        File srcMediaFile = new File(srcDirPath + SEP + filename);
        File destMediaFile = new File(destDirPath + SEP + filename);
        
        // Commons IO copyFile throws an IOException if the source file is missing.
        FileUtils.copyFile(srcMediaFile, destMediaFile);
        
        return destMediaFile;
    }
    
    //returns URL to download a Supplimental or Source file
    public String getSupplDownloadUrl(long batchId,  MediaVo srcMedia, MediaBatchElement supplElement, LunaCollectionId lcId) {  
        
        // Returns null for a null element, for types other than SUPPL and SOURCE, and for any
        // failure in the local branch.
        String previewUrl = null;
        String srcMediaName = srcMedia.getFileName();
        
        if (supplElement != null && 
            (supplElement.getElementType().equals("SUPPL") 
                || supplElement.getElementType().equals("SOURCE"))) 
        {
            int status = supplElement.getGoogleCloudStatus();
            // elements with status 3 or 2 are looked up in cloud storage
            if (status == 3 
                || status == 2) 
            {
                // The cloud path is built the same way as in the delete methods, so the URL points
                // at the same object.
                String cloudFileDir[] = null;    
                if (supplElement.getElementType().equals("SUPPL")) 
                {
                    cloudFileDir = new String [] {supplElement.getElementType(), String.valueOf(batchId), 
                        srcMediaName.substring(0,srcMediaName.lastIndexOf("."))};
                }
                else 
                {
                    cloudFileDir = new String [] {supplElement.getElementType(), String.valueOf(batchId)};
                }
                previewUrl = getGoogleStorageService().getDownloadUrl(lcId,  
                    ExternalStorageUtil.getStoragePath(lcId, cloudFileDir, supplElement.getSrcFileName(), getGoogleStorageService()));
            }
            else
            {
                try
                {
                    // Other statuses get a local URL built by ImageExportProcessor.
                    Collection collection = CollectionService.getCollectionById(lcId);
                    if (supplElement.getElementType().equals("SUPPL")) 
                    {
                        previewUrl = ImageExportProcessor.getSupplUrl(collection, srcMedia, supplElement.getSrcFileName());
                    }
                    else
                    {
                        Object [] imagePathInfo = null;                            
                        // The first entry of the returned array is used as the URL, and an empty
                        // array gives null.
                        imagePathInfo = ImageExportProcessor.buildImagePath(collection, srcMedia, 101);
                        
                        if (imagePathInfo.length <= 0)
                        {
                            return null;
                        }
                        previewUrl = (String) imagePathInfo[0];
                    }
                }
                catch (Exception e)
                { 
                    logger.error(e.getMessage());
                    return null;
                }
            }
        }
        return previewUrl;
    } 

   /**
    * Returns the input unchanged when it is empty or the base URL is null or empty. Otherwise it
    * returns a new list of the same ImageFile objects with rewritten URLs.
    */
   private List fillInMediaUrls(List mediaFiles, String mediaBaseUrl, String localMediaDirectory) 
   {
        List mediaFilesWithUrls = mediaFiles;
        if (mediaFiles != null && mediaFiles.size() != 0)
        {
            if (mediaBaseUrl != null && !mediaBaseUrl.equals(""))
            {
                mediaFilesWithUrls = new ArrayList(mediaFiles.size());

                for (int i = 0; i < mediaFiles.size(); i++)
                {
                    ImageFile iFile = (ImageFile)mediaFiles.get(i);
                    try
                    {
                        String filePath = iFile.URL;

                        if (!filePath.toLowerCase().startsWith("http://"))
                        {
                            // Strips the local directory: "/data/media" and
                            // "/data/media/Size1/123/a.jpg" give "/Size1/123/a.jpg". A null
                            // directory throws here, which is caught and logged while the file is
                            // still added.
                            if (filePath.startsWith(localMediaDirectory))
                            {
                                filePath = filePath.substring(localMediaDirectory.length());
                            }

                            // Backslash separators on Windows become '/'.
                            if (File.separatorChar != '/')
                            {
                                filePath = filePath.replace(File.separatorChar,'/');
                            }

                            // getRelativePathFromUrl later reads back the "mediafile" value set
                            // here; the path is not URL-encoded.
                            iFile.URL = mediaBaseUrl + "?" + "mediafile" + "=" + filePath;
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error("Exception while filling in media URL: ", e);
                    }

                    // Both branches add the file, and type 7 files also get their URL copied into
                    // filename.
                    if (iFile.getMediaType() != 7)
                    {
                        mediaFilesWithUrls.add(iFile);
                    }
                    else
                    {
                        iFile.filename = iFile.URL;
                        mediaFilesWithUrls.add(iFile);
                    }
                }
            }//end if
        }//end if

        return mediaFilesWithUrls;
   }//end fillInMediaUrls()


   /**
    * Collects local file URLs for files of media type 1 or 7 or of resolution 2, and returns null
    * for a null list.
    */
   private List getMediaFileLocations(List mediaFiles)
   {
        if (mediaFiles == null)
        {
            return null;
        }


        List fileLocations = new ArrayList();
        // The flag is shared by formats 13 and 1, so once either one is added, later files of both
        // formats are skipped.
        boolean addedJP2 = false;

        for (int i = 0; i < mediaFiles.size(); i++)
        {
            ImageFile file = (ImageFile)mediaFiles.get(i);
            if (!file.URL.toLowerCase().startsWith("http://")
                &&
                 (
                   (file.getMediaType() == 1) ||
                   (file.getMediaType() == 7)  ||
                   (file.getResolution() == 2)
                 )
               )
            {
                try
                {
                    // only the first file of formats 13 and 1 is added
                    if (file.getFormat() == 13 ||
                        file.getFormat() == 1)
                    {
                        if (!addedJP2)
                        {
                            fileLocations.add(file.URL);
                            addedJP2 = true;
                        }
                    }
                    else
                    {
                        fileLocations.add(file.URL);
                    }
                }
                catch (Exception e)
                {
                    // On an exception an empty string is added, so a failed file still takes up an
                    // entry.
                    fileLocations.add("");
                }
            }
        }
        return fileLocations;
    }//end getMediaFileLocations()

    /**
     * Returns true for a null or empty list without contacting the server, true after a completed
     * POST, and false on any exception.
     */
    protected boolean deleteUploadedMediaFiles(List<String> relativeUrls, String securityKey) 
    {
        if (relativeUrls == null|| relativeUrls.size() == 0) 
        {
            return true;
        }
        StringBuffer streamSend = new StringBuffer("cmd=deletemedia");
        for (int i = 0; i < relativeUrls.size(); i++) 
        {
            // Two paths give "&deletefile0=...&deletefile1=..."; the one-argument
            // URLEncoder.encode uses the platform default charset.
            streamSend.append("&deletefile" + i + "=" + URLEncoder.encode(relativeUrls.get(i)));
        }

        // the security key is left out of the debug log
        int securityKeyStart = streamSend.length();
        streamSend.append("&mediasecuritykey=" + URLEncoder.encode(securityKey));
        
        DataOutputStream postFormFile = null;
        try 
        {
            // An empty or malformed baseMediaURL throws here and is turned into a false result.
            URL destUrl = new URL(baseMediaURL);
            HttpURLConnection theUrlConnection = (HttpURLConnection)destUrl.openConnection();

            theUrlConnection.setDoOutput(true);
            theUrlConnection.setDoInput(true);
            theUrlConnection.setUseCaches(false);

            //Set HTTP Request method
            theUrlConnection.setRequestMethod("POST");
            theUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            logger.debug("Before DataOutputStream");

            postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());

            // The whole form body is written at once, and only the part before the key is logged.
            postFormFile.write(streamSend.toString().getBytes());
            logger.debug("Data Stream\n" + streamSend.substring(0, securityKeyStart));
            postFormFile.flush();
            postFormFile.close();

            // Getting the input stream completes the request and throws for HTTP error statuses,
            // which gives false; the response body is not read.
            InputStream responseFromDestUrl = theUrlConnection.getInputStream();

            responseFromDestUrl.close();
            logger.debug("After https stream close");
        }
        catch (Exception e)
        {
            logger.error("Exception in deleteUploadedMediaFiles(): \n", e);
            return false;
        }
        finally {
            // Closes the stream again in case the write failed partway; any error from this second
            // close is swallowed.
            if (postFormFile != null) {
                try 
                { 
                    postFormFile.flush();
                    postFormFile.close();
                } 
                catch (Exception e) {}
            }
        }
        return true;
    }//end deleteUploadedMediaFiles

   public boolean moveMediaFiles(Media srcMedia, Media destMedia) throws Exception
   {
        // Defaults to copying SOURCE files too.
        return moveMediaFiles(srcMedia, destMedia,false);
   }
   
   /**
    * Copies each image file from the source media's LPS folder to the destination's under the same
    * folder name; the source files are left in place.
    */
   public boolean moveMediaFiles(Media srcMedia, Media destMedia, boolean isSkipSource) throws Exception
   {
        boolean isMoved = false; 
        boolean isJp2kAdded=false;
        for (ImageResFile imageResFile: srcMedia.getImageFiles()) 
        {
            if(isSkipSource && imageResFile.getFormat().equals("SOURCE"))
                continue;
            
            // The default folder is "Size" plus the resolution size, e.g. "Size2".
            String dirName = "Size"+imageResFile.getResolutionSize();
            //For JP2K I put the folder Name
            if(imageResFile.getFormat().equals("JP2"))
            {
                // Only the first JP2 file is copied, into the JP2K folder.
                if (isJp2kAdded)
                    continue; // Do not copy/add another JP2K file
                dirName = "JP2K";
                isJp2kAdded = true;
            }
            else if(imageResFile.getFormat().equals("SOURCE"))
            {
                dirName = "SOURCE";
            }            
            else if ("AUDIO".equals(imageResFile.getFormat()))
            {
                dirName = "AUDIO";
            }
            else if ("AUDIO".equals(imageResFile.getFormat())
                    || "VIDEO".equals(imageResFile.getFormat())
                    || "MISC".equals(imageResFile.getFormat()))
            {
                dirName = imageResFile.getFormat();
            }
            else if ("BOOK".equals(imageResFile.getFormat()) 
                    && imageResFile.getResolutionSize() >= 3)
            {
                String bookName = imageResFile.getResFileName();
                Matcher matcher = bookUrlRegex.matcher(bookName);
                if (matcher.find())
                {
                    //we match scheme://a/b/c.book, group 3 gives c
                    try {
                      bookName = matcher.group(3);
                    } catch (IndexOutOfBoundsException ie) {
                      //if there is no group 3
                    }
                } else {
                    //file name is relative unix file path, we just need foo.book
                    matcher = bookRelativeUrlRegex.matcher(bookName);
                    if (matcher.find()) {
                      try {
                        bookName = matcher.group(2);
                      } catch (IndexOutOfBoundsException ie)
                      {};
                    }
                }
                if (StringUtils.isNotEmpty(bookName)) {
                    File srcBookFolder = new File (baseMediaDir + SEP + "BOOK" + SEP
                            + srcMedia.getLps().getLpsValue() + SEP + bookName);
                    File destBookFolder = new File (baseMediaDir + SEP + "BOOK" + SEP
                            + destMedia.getLps().getLpsValue() + SEP + bookName);
                    destBookFolder.mkdirs(); //if it is not there, create it
                    // Commons IO copyDirectory copies the whole book folder and throws if the
                    // source folder does not exist.
                    FileUtils.copyDirectory(srcBookFolder, destBookFolder);
                }
                // The .book file itself is not copied, because the folder copy already covers it.
                continue; //we've already handled bundled book, don't need the .book file
            } 

            String srcDirPath = baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue();
            String destDirPath = baseMediaDir + SEP + dirName + SEP + destMedia.getLps().getLpsValue();

            //Make dir
            new File(destDirPath).mkdirs();

            File srcMediaFile = new File(srcDirPath + SEP + imageResFile.getResFileName());
            File destMediaFile = new File(destDirPath + SEP + imageResFile.getResFileName());

            // Fails with an IOException if the source file is not on disk.
            FileUtils.copyFile(srcMediaFile, destMediaFile);
        }
        return isMoved;
   }
   
   public String generateLocalFilePath(Media srcMedia, ImageResFile imageResFile)
   {
        // Uses the same folder mapping as moveMediaFiles, minus the JP2 dedupe: a JPEG of
        // resolution 3 under LPS 12345 maps to base/Size3/12345/name.
        String dirName = "Size"+imageResFile.getResolutionSize();
        //For JP2K I put the folder Name
        if(imageResFile.getFormat().equals("JP2"))
        {
            dirName = "JP2K";
        }
        else if(imageResFile.getFormat().equals("SOURCE"))
        {
            dirName = "SOURCE";
        }
        else if ("AUDIO".equals(imageResFile.getFormat()))
        {
            dirName = "AUDIO";
        }
        else if ("AUDIO".equals(imageResFile.getFormat()) 
                || "VIDEO".equals(imageResFile.getFormat())
                || "MISC".equals(imageResFile.getFormat()))
        {
            dirName = imageResFile.getFormat();
        }
        else if ("BOOK".equals(imageResFile.getFormat())
                    && imageResFile.getResolutionSize() >= 3)
        {
            // Bundled books of resolution 3 or more have no single local file, so null is
            // returned.
            return null;
        }

        String srcFilePath = baseMediaDir + SEP + dirName + SEP + srcMedia.getLps().getLpsValue() + SEP + 
                imageResFile.getResFileName();
        
        return srcFilePath;
    }

    public MediaBatch getBatchByLps(Collection collection, String lpsValue) throws Exception
    {
        MediaBatchService mediaBatchService = new MediaBatchService();
        // Returns the service's batch for that LPS value, possibly null.
        MediaBatch batch = mediaBatchService.getMediaBatchByLps(collection, lpsValue);
            
        return batch;
    }
    
    //Get the relative path (e.g. AUDIO\12345\mediaFile.mp3) from the a download Url by
    //parsing out the "mediafile=" parameter.
    private String getRelativePathFromUrl(String url)
    {
        String relativeUrl = null;
        String urlSubstring = "mediafile" + "=";
        int substringIndex = url.indexOf(urlSubstring);
                              
        if ( substringIndex > -1)
        {
            relativeUrl  = url.substring(substringIndex + urlSubstring.length());
            substringIndex = relativeUrl.indexOf("&");
            if (substringIndex > -1)
            {
                relativeUrl = relativeUrl.substring(0, substringIndex);
            }
        }
        
        return relativeUrl;
    }
    
    public String cleanString(String input) 
    {
        // Only spaces are replaced; other characters stay as they are.
        return input.replaceAll(" ", "_");
    }

    // Getter/Setter methods
    public String getDefaultBatchNamePrefix()
    {
        return defaultBatchNamePrefix;
    }

    public void setDefaultBatchNamePrefix(String defaultBatchNamePrefix)
    {
        this.defaultBatchNamePrefix = defaultBatchNamePrefix;
    }

    public String getMediaSecurityKey()
    {
        return mediaSecurityKey;
    }

    public void setMediaSecurityKey(String mediaSecurityKey)
    {
        this.mediaSecurityKey = mediaSecurityKey;
    }
    
    public String getMovedBatchNamePrefix()
    {
        return movedBatchNamePrefix;
    }

    public void setMovedBatchNamePrefix(String movedBatchPrefix)
    {
        this.movedBatchNamePrefix = movedBatchPrefix;
    }

    public String getCopiedBatchNamePrefix()
    {
        return copiedBatchNamePrefix;
    }

    public void setCopiedBatchNamePrefix(String copiedBatchNamePrefix)
    {
        this.copiedBatchNamePrefix = copiedBatchNamePrefix;
    }

    public String getBookBatchPrefix()
    {
        return bookBatchPrefix;
    }
    
    public void setBookBatchPrefix(String bookBatchPrefix)
    {
        this.bookBatchPrefix = bookBatchPrefix;
    }

    public GoogleStorageService getGoogleStorageService() {
        // The cloud delete and download paths call this getter, so the service must be set before
        // they run.
        return googleStorageService;
    }

    public void setGoogleStorageService(GoogleStorageService googleStorageService) {
        this.googleStorageService = googleStorageService;
    }

}//end class MediaManager()
