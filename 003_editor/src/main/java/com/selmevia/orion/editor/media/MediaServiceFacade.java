/*
 * Reads media and collections through the media and collection services, and copies or moves one
 * media record from a source collection to a destination collection. Both public copyMedia and
 * moveMedia get a destination batch from MediaImporter and pass it to the private copyMedia. That
 * method duplicates the image files, records a batch element, creates the new Media, and fills a
 * MediaVo with the source's fields, metadata and image analysis. The caller then saves that
 * MediaVo through the Editor and commits the index. A move also copies supplementary files and
 * deletes the source media (and its reference media) only after the destination has been saved.
 */
package com.selmevia.orion.editor.media;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Facade class for media services
 */

public class MediaServiceFacade {

    /**
     * Single shared instance, created lazily by getInstance; the private constructor means no
     * other instance can be built.
     */
    private static MediaServiceFacade thisInstance = null;
    private static final Logger logger = Logger.getLogger(MediaServiceFacade.class);
    private final static String movedMediaBatchPrefix = "MOVED-";

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * constructing their own instance.
     */
    public static MediaServiceFacade getInstance() {
        if (thisInstance == null) {
            synchronized (MediaServiceFacade.class) {
                if (thisInstance == null) {
                    thisInstance = new MediaServiceFacade();
                }
            }
        }
        return thisInstance;
    }

    private MediaServiceFacade() {
    }

    public List<Media> getMediasByRecord(String collectionId, String recordId) {

        return new ArrayList<Media>();

    }

    public List<Media> getAllMedias(LunaCollectionId collectionId) {

        List<Media> mediaList = null;
        MediaService mediaService = new MediaService();

        // Any failure from the service is logged, and the method then returns null instead of
        // throwing.
        try {
            mediaList = mediaService.getMediaByCollection(collectionId);
        }
        catch (Exception e) {
            logger.error("Could not get all medias for collection " + collectionId, e);
        }

        return mediaList;
    }

    public Media getMediaById(LunaCollectionId collectionId, long mediaId) throws Exception {
        Media media = null;
        MediaService mediaService = new MediaService();
        media = mediaService.getMediaById(collectionId, mediaId);

        return media;
    }

    public List<Media> getMediasByBatch(LunaCollectionId collectionId, String batchId) {
        List<Media> mediaList = null;
        MediaService mediaService = new MediaService();
        try {
            // The batch id is parsed inside the try, so a non-numeric id is logged like a lookup
            // failure and null is returned.
            mediaList = mediaService.getMediaByBatch(collectionId, Long.parseLong(batchId));
        }
        catch (Exception e) {
            logger.error("Could not get all medias for collection " + collectionId + " and batchId=" + batchId, e);
        }
        return mediaList;
    }

    public Map<String, Sps> getSpsByCollection(LunaCollectionId collectionId) {
        return CollectionService.getCollectionById(collectionId).getSpsMap();
    }

    public Hashtable<String, Collection> getAllCollections() {
        return CollectionService.getAllCollections();
    }

    public Hashtable<String, Collection> getAllMediaCollections() {
        return CollectionService.getAllCollections();
    }

    /**
     * Copies keep the source on the source side: isSkipSource is true, so SOURCE-format files are
     * left out. Unlike moveMedia, any exception is logged and rethrown to the caller.
     */
    public MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcCollId, MediaVo srcMediaVo, MediaVo refMediaVo, User user, Editor inscribe) throws Exception {

        MediaVo copiedMedia = null;

        try {
            MediaImporter mediaImporter = new MediaImporter(inscribe);
            MediaBatch copiedBatch = mediaImporter.getDefaultCopyBatch(destCollId, user, srcMediaVo.isBook(), srcMediaVo.getFileName());

            copiedMedia = copyMedia(destCollId, srcCollId, srcMediaVo, refMediaVo, copiedBatch, true, user, inscribe);

            String originalMediaId = srcMediaVo.getOriginalMediaId();

            if (originalMediaId == null) {
                // The id is built from the source collection and source id only when the source
                // carries none. A copy of a copy therefore keeps the original id already stored on
                // the source rather than pointing at the intermediate media.
                originalMediaId = InscribeMedia.constructId(srcCollId, null, srcMediaVo.getId());
            }

            copiedMedia.addOriginalMediaId(originalMediaId);
            copiedMedia.setStatus("1");

            // A copy is marked referenced only when no reference media was supplied and the source
            // itself is referenced.
            if (refMediaVo == null && srcMediaVo.isReferenced())
                copiedMedia.setReferenced(true);

            // Errors from this point are logged and passed on to the caller.
            inscribe.saveMedia(destCollId, copiedMedia, user, "Media " + srcMediaVo.getId() + " copied from " + srcCollId, true);

            // Runs after saveMedia so the index commit includes the newly saved copy.
            inscribe.commitIndex();

        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Media files could not be moved ", e);
            throw e;
        }

        return copiedMedia;
    }

    /**
     * A move copies every image file, including SOURCE, plus supplementary files, then removes the
     * source. Any exception at any step is logged and turns into a null return rather than
     * propagating.
     */
    public MediaVo moveMedia(LunaCollectionId destCollId, LunaCollectionId srcCollId, MediaVo srcMediaVo, MediaVo refMediaVo, User user, Editor inscribe) {
        MediaVo destMediaVo = null;
        try {

            MediaImporter mediaImporter = new MediaImporter(inscribe);
            MediaBatch movedBatch = mediaImporter.getDefaultMoveBatch(destCollId, user, srcMediaVo.isBook(), srcMediaVo.getFileName());

            // The seven-argument overload passes isSkipSource as false, so SOURCE-format
            // resolutions are carried over too.
            destMediaVo = copyMedia(destCollId, srcCollId, srcMediaVo, refMediaVo, movedBatch, user, inscribe);

            if (refMediaVo == null && srcMediaVo.isReferenced()) {
                destMediaVo.setReferenced(true);
            }

            // Must follow copyMedia, because it reads the batch id and media id that copyMedia set
            // on destMediaVo.
            copySupplFiles(srcCollId, destCollId, srcMediaVo, destMediaVo, user, inscribe);

            // Saving comes before deleting the source, so if the save throws, the source media is
            // never removed.
            inscribe.saveMedia(destCollId, destMediaVo, user, "Media moved  from " + srcCollId, true);

            // cleaning up old Media
            inscribe.deleteMedia(srcCollId, srcMediaVo.getId(), user, true, true);

            String srcRefMediaId = srcMediaVo.getReferenceMediaId();

            // A reference media id on the source is deleted too, but only when it is non-empty.
            if (StringUtils.isNotEmpty(srcRefMediaId)) {
                // deleting source reference media as well
                inscribe.deleteMedia(srcCollId, srcRefMediaId, user);
            }

            inscribe.commitIndex();
            return destMediaVo;
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Media files could not be moved ", e);
            return null;
        }
    }

    private MediaVo copySupplFiles(LunaCollectionId srcCollId, LunaCollectionId destCollId, MediaVo srcMediaVo, MediaVo destMediaVo, User user, Editor inscribe) throws Exception {

        // Both batches and both Media records are reloaded from the stored ids. A non-numeric id
        // in either MediaVo throws NumberFormatException out to moveMedia.
        MediaBatch srcMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(srcCollId), Long.parseLong(srcMediaVo.getBatchId()));
        MediaBatch destMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(destCollId), Long.parseLong(destMediaVo.getBatchId()));

        Media srcMedia = getMediaById(srcCollId, Long.parseLong(srcMediaVo.getId()));
        Media destMedia = getMediaById(destCollId, Long.parseLong(destMediaVo.getId()));

        List<MediaBatchElement> srcSupplElements = inscribe.getMediaManager().getSupplBatchElements(srcMediaBatch.getBatchId(), srcMedia.getMediaId(), srcCollId);

        MediaBatchService mediaBatchService = new MediaBatchService();

        // Looks up the destination batch element that holds the moved file by its file name. Its
        // id becomes the parent id of each copied supplementary element.
        MediaBatchElement parentElement = mediaBatchService
                .getMediaBatchElementByFilename(Long.parseLong(destMediaVo.getBatchId()), destMediaVo.getFileName(), inscribe.getCollectionById(destCollId));

        if (srcSupplElements != null) {

            Collection srcCol = inscribe.getCollectionById(srcCollId);
            Collection destCol = inscribe.getCollectionById(destCollId);

            CloudStorageProperty srcStorageProp = srcCol.getCloudStorageProperty();
            CloudStorageProperty destStorageProp = destCol.getCloudStorageProperty();

            // A collection with no storage property is treated as local-only for SUPPL elements:
            // local enabled, cloud disabled. For example, a null source property and a destination
            // with both enabled give a local copy but no cloud copy.
            boolean isSrcLocalEnabled = srcStorageProp == null || srcStorageProp.isLocalEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            boolean isSrcCloudEnabled = srcStorageProp != null && srcStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

            boolean isDstLocalEnabled = destStorageProp == null || destStorageProp.isLocalEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
            boolean isDstCloudEnabled = destStorageProp != null && destStorageProp.isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());

            // Never reset inside the loop, so once one element has been copied in the cloud, no
            // later element gets batch elements added by the local branch.
            boolean isSupplElementSaved = false;

            for (MediaBatchElement srcSupplEl : srcSupplElements) {
                // Each destination element copies the source file path, file name and processed
                // time, and gets the parent element's id narrowed to int.
                MediaBatchElement destSupplEl = new MediaBatchElement(-1, 1, srcSupplEl.getSrcFilePath(), srcSupplEl.getSrcFileName(), (int)parentElement.getBatchElementId(),
                        -1, null, srcSupplEl.getProcessedTime(), null);

                destSupplEl.setElementType(srcSupplEl.getElementType());

                // moving supplementmedia files in cloud
                if (isSrcCloudEnabled && isDstCloudEnabled) {
                    inscribe.copySupplFileInCloud(srcCollId, destCollId, srcMediaBatch.getBatchId(), destMediaBatch.getBatchId(), srcSupplEl, destSupplEl, srcMediaVo, destMediaVo, user);
                    isSupplElementSaved = true;
                }

                // The local copy is independent of the cloud copy, so with all four flags true,
                // each element is copied both ways.
                if (isSrcLocalEnabled && isDstLocalEnabled) {
                    File destFile = inscribe.getMediaManager().copySupplFile(srcMedia, srcSupplEl, destMedia, destSupplEl);

                    // Without destination cloud storage, the file is registered as a new
                    // supplementary media. With it, SOURCE elements are skipped here; for other
                    // elements the existing entry's local status is updated, and the file is added
                    // as new only if that update throws.
                    if (!isDstCloudEnabled) {
                        destMediaVo.addSupplMedia(destSupplEl.getSrcFileName(), destFile.length(), destSupplEl, null, user, null, null);
                    }
                    else if (!destSupplEl.getElementType().equals(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())) {
                        try {
                            destMediaVo.updateSupplMediaLocalStatus(destSupplEl.getSrcFileName(), destSupplEl.getElementType(), user);
                        }
                        catch (Exception e) {
                            destMediaVo.addSupplMedia(destSupplEl.getSrcFileName(), destFile.length(), destSupplEl, null, user, null, null);
                        }
                    }

                    // Local-only copies of non-SOURCE elements are registered as batch elements,
                    // together with a checksum of the copied file.
                    if (!isSupplElementSaved && !destSupplEl.getElementType().equals(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString())) {
                        List<File> fileList = new ArrayList<File>();
                        fileList.add(destFile);
                        Map<File, String> fileChecksumMap = buildChecksumMap(fileList);
                        inscribe.getMediaManager().addBatchElements(destCol, destMediaBatch.getBatchId(), destMedia.getMediaId(), fileChecksumMap, destSupplEl.getElementType());
                    }
                }
            }

            // db copy
            MediaService mediaService = new MediaService();
            // Only reached when the source lookup returned a list, even an empty one; it copies
            // the supplementary records at the database level after the file copies.
            mediaService.copySupplFiles(srcMedia, destMedia);

        }
        return destMediaVo;
    }

    private MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcCollId, MediaVo srcMediaVo, MediaVo refMediaVo, MediaBatch destBatch, User user, Editor inscribe)
            throws Exception {
        return copyMedia(destCollId, srcCollId, srcMediaVo, refMediaVo, destBatch, false, user, inscribe);
    }

    /**
     * Builds and persists the destination Media and its batch element, then returns a MediaVo that
     * the caller still has to save. When isSkipSource is true, resolutions whose format is SOURCE
     * are neither moved nor registered on the new media.
     */
    private MediaVo copyMedia(LunaCollectionId destCollId, LunaCollectionId srcCollId, MediaVo srcMediaVo, MediaVo refMediaVo, MediaBatch destBatch, boolean isSkipSource, User user, Editor inscribe)
            throws Exception {

        MediaVo destMediaVo = null;
        // Get old media reference

        MediaBatch srcMediaBatch = inscribe.getMediaManager().getBatch(inscribe.getCollectionById(srcCollId), Long.parseLong(srcMediaVo.getBatchId()));
        long srcMediaId = Long.parseLong(srcMediaVo.getId());
        Media srcMedia = getMediaById(srcCollId, srcMediaId);
        // The new Media starts with id -1 and an Lps tying it to the destination collection, the
        // acting user and the destination batch.
        Media destMedia = new Media(destCollId, -1, srcMedia.getType(), new Lps(destCollId, user.getId(), destBatch.getBatchId()), srcMedia.getFileName());

        // create copies of the image files for the destination media
        inscribe.getMediaManager().moveMediaFiles(srcMedia, destMedia, isSkipSource);

        // find the BatchElement corresponding to mediaId to copy its file
        // from...
        // create batchElement for the new BatchElement to be created
        MediaBatchElement copiedBatchElement = null;
        // There is no break, so if several elements share the media id, the element built from the
        // last match is kept.
        for (MediaBatchElement mbe : srcMediaBatch.getBatchElements()) {
            if (mbe.getMediaId() == srcMediaId) {
                copiedBatchElement = new MediaBatchElement(-1, 1, mbe.getSrcFilePath(), mbe.getSrcFileName(), -1, -1, null, mbe.getProcessedTime(), null);
            }
        }

        // Every resolution of the source is re-added to the destination with the same file name,
        // size, format and dimensions, except SOURCE when it is being skipped.
        for (ImageResFile imageResFile : srcMedia.getImageFiles()) {

            if (isSkipSource && imageResFile.getFormat().equals("SOURCE"))
                continue;

            destMedia.addImageResolution(1, imageResFile.getResFileName(), imageResFile.getResolutionSize(), imageResFile.getFormat(), imageResFile.getWidth(), imageResFile.getHeight());
        }

        MediaService mediaService = new MediaService();
        // A positive result with a positive media id marks the element status 1 and stamps the
        // current time. A positive result with a non-positive id marks it status 2. A non-positive
        // result leaves the status as constructed.
        if (mediaService.createMedia(destMedia) > 0) {
            if (destMedia.getMediaId() > 0) {
                copiedBatchElement.setElementStatus(1);
                copiedBatchElement.setProcessedTime(new SimpleDate()); // current
                                                                       // time
                                                                       // as
                                                                       // processed
                                                                       // time
                copiedBatchElement.setMedia(destMedia);
            }
            else {
                copiedBatchElement.setElementStatus(2);
            }
        }

        // The element is attached and the batch persisted whatever createMedia returned.
        destBatch.addBatchElement(copiedBatchElement);
        MediaBatchService.updateMediaBatch(destBatch);
        destMediaVo = new MediaVo(destMedia);
        destMediaVo.setOwner(user.getId());
        destMediaVo.setFileName(srcMedia.getFileName());
        destMediaVo.setBatchId(destBatch.getBatchId());

        // When a reference media is given, the new media's XML is pointed at that reference's id.
        if (refMediaVo != null) {
            inscribe.updateMediaXmlReferenceImage(destCollId, destMediaVo, refMediaVo.getId(), user);
        }

        Map<String, Object> fieldMap = srcMediaVo.getFieldMap();
        if (fieldMap != null && !fieldMap.isEmpty()) {
            // String values are added once, and List values are added one entry at a time so
            // multi-valued fields keep each value. Values of any other type are not copied.
            for (String key : fieldMap.keySet()) {
                Object v = fieldMap.get(key);
                if (v instanceof String) {
                    destMediaVo.addField(key, (String)v);
                }
                else if (v instanceof List) {
                    List<String> vList = (List<String>)v;
                    for (String s : vList) {
                        destMediaVo.addField(key, s);
                    }
                }
            }
        }

        // copies media summary map
        Map<String, String> metadataSummary = srcMediaVo.getMetadataSummaryMap();
        // The flat summary map is wrapped into a JSON object and added with the flag set to true.
        // The full metadata fetched with getMetaData(false) is added separately below.
        if (metadataSummary != null && !metadataSummary.isEmpty()) {
            JSONObject metadataSummaryJson = new JSONObject();
            metadataSummaryJson.accumulateAll(metadataSummary);
            destMediaVo.addMetadata(metadataSummaryJson, true);
        }

        JSONObject metadataJson = srcMediaVo.getMetaData(false);
        if (metadataJson != null && !metadataJson.isEmpty()) {
            destMediaVo.addMetadata(metadataJson);
        }

        // copies image analysis from src media
        ImageAnalysis ia = srcMediaVo.getImageAnalysis();
        if (ia != null) {
            destMediaVo.addImageAnalysis(ia);
        }

        destMediaVo.setStatus("1");

        return destMediaVo;
    }

    public void deleteAllMediasByCollection(Collection coll) throws Exception {
        MediaService mediaService = new MediaService();
        // Removes every media of the collection in one service call, identified only by the
        // collection's id.
        mediaService.deleteCollectionMedia(coll.getId());
    }

    // delete particular media resolution
    public void deleteMediaResolution(long mediaId, ImageResFile imageRes, LunaCollectionId collectionId) throws Exception {
        MediaService.deleteMediaResolution(mediaId, imageRes, collectionId);
    }

    // build map of checksum for corresponding file
    private Map<File, String> buildChecksumMap(List<File> mediaFiles) {

        Map<File, String> fileChecksumMap = new HashMap<File, String>();
        String checksumValue = null;

        // A file whose checksum throws IOException is logged and left out of the map, so the map
        // can hold fewer entries than the list; an empty list gives an empty map.
        for (File file : mediaFiles) {
            checksumValue = null;
            try {
                // generate encoded checksum value of media files
                checksumValue = ExternalStorageUtil.generate64EncodedCrc32C(file);
                fileChecksumMap.put(file, checksumValue);
            }
            catch (IOException e) {
                logger.error("error generating checksum");
            }
        }
        return fileChecksumMap;
    }
}
