/*
 * Repairs a collection's media-batch records from the media held in the repository. rebuild runs
 * rebuildMediaBatchElements and then commit. The first pass reads every media entry and makes sure
 * its batch exists. It adds a batch element when the database lacks one and resyncs the media's
 * resolution rows. commit then writes each batch that gained elements. The two passes share
 * mediaBatchMap, a cache of batches by id filled up front by loadMediaBatches, and
 * mediaBatchChangeList, the batches waiting to be written; nothing in the class clears either map,
 * so a second run on the same instance starts from the first run's batches.
 */
package com.selmevia.orion.editor.domain.service;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MediaBatchElementsRebuilder extends Editor {

    private static final Logger logger = Logger.getLogger(MediaBatchElementsRebuilder.class);
    /**
     * Prefix for the names of batches this class creates; generateBatchName appends the current
     * SimpleDate to it.
     */
    private static final String REBUILT_BATCH_NAME_PREFIX = "REBUILT ";

    private boolean enabled;
    private boolean isRebuildMediaResFiles = true; // build media res file info if not exist
    /**
     * Batches by batch id, filled by loadMediaBatches and by the main pass when a media names a
     * batch not yet seen; lookups fall back to this map after mediaBatchChangeList.
     */
    private Map<Long, MediaBatch> mediaBatchMap = new HashMap<Long, MediaBatch>();
    /**
     * Batches that gained at least one element during the pass, keyed by batch id; commit writes
     * exactly these. Putting the same batch again only replaces the entry, so each batch is
     * written once.
     */
    private Map<Long, MediaBatch> mediaBatchChangeList = new HashMap<Long, MediaBatch>();


    /**
     * Main process to iterate through media and see if there exists in the
     * media library if it belongs to a batch that has no elements.  This will
     * do a pass to check for inconsistencies and correct them.
     *
     * @param lunaCollectionId
     * @param user
     * @throws Exception
     */
    public void rebuildMediaBatchElements(LunaCollectionId lunaCollectionId, User user) throws Exception {

        MediaBatchService mediaBatchService = new MediaBatchService();

        // The ids come from the repository, which is the source the database rows are checked
        // against.
        List<String> mediaIdList = getAllMediaIds(lunaCollectionId);

        // The collection is resolved once and reused as the owner of created batches, for the
        // collection check on each batch and for every database lookup; batches are preloaded
        // right after, so known ones are found in mediaBatchMap instead of being fetched or
        // created again.
        Collection collection = CollectionService.getCollectionById(lunaCollectionId);

        // pre-load all media batches
        loadMediaBatches(collection);

        // A missing user is replaced with an empty User; the user is not read again in this
        // method.
        if (user == null) {
            user = new User();
        }

        if (mediaIdList != null) {

            for (String mediaId : mediaIdList) {

                // A null result from the repository skips the media silently.
                MediaVo mediaVo = getMediaXml(lunaCollectionId, mediaId, true);

                if (mediaVo != null) {

                    String sBatchId = mediaVo.getBatchId();
                    // Media without a batch id belong to no batch and need no element.
                    if (sBatchId == null) {
                        continue;
                    }

                    // This parse sits outside the per-media try, so a non-numeric batch id ends
                    // the whole pass; rebuild then logs it and still commits what was queued so
                    // far.
                    long batchId = Long.parseLong(sBatchId);
                    String qOwner = mediaVo.getOwner();
                    String filename = mediaVo.getFileName();
                    int batchType = mediaVo.isBook() ? 1 : 0;
                    int mediaType = 0;
                    // A missing or unparseable media type leaves mediaType at 0.
                    try {
                        mediaType = Integer.parseInt(mediaVo.getMediaType());
                    }catch(NumberFormatException nfe) {}
                    String lps = mediaVo.getLpsValue();

                    // Any failure from here on is logged for this media only, and the loop moves
                    // on to the next one.
                    try {

                        // now go through and see if we need to rebuild the batch elements
                        if (!mediaBatchMap.containsKey(batchId)) {

                            // go out to the media batch db and see if we can find one
                            MediaBatch mb = mediaBatchService.getMediaBatchByBatchId(batchId, collection);
                            // When the database has no batch with this id, one is created under
                            // the same id so the repository's reference stays valid; a null owner
                            // becomes -1 and the name is the REBUILT prefix plus the current date.
                            if (mb == null) {
                                // for this case, create a new batch...

                                mb = new MediaBatch(collection,
                                            qOwner == null ? -1 : Long.parseLong(qOwner), generateBatchName(), -2, new Lps(lps), null);
                                mb.setBatchId(batchId);
                                MediaBatchService.createMediaBatch(mb, false);
                            }
                            mediaBatchMap.put(batchId, mb);
                        }

                        // The queued batch takes precedence over the cached one, so elements added
                        // earlier in this pass to the same batch are kept when more are added.
                        MediaBatch thisBatch = mediaBatchChangeList.get(batchId);
                        if (thisBatch == null) {
                            thisBatch = mediaBatchMap.get(batchId);
                        }

                        // A batch from another collection is never modified; the media is skipped,
                        // and its resolutions are not checked either.
                        if (thisBatch.getCollection().getId() != collection.getId()) {
                            logger.error("Batch belongs to a different collection! [ID: " + batchId + "] Skipping media [ID:" + mediaId + "]");
                            continue; // this batch is not in this target collection, skip for now...
                        }

                        // media holds the element's Media when the cached batch already lists this
                        // id; otherwise it stays null and is built later if resolutions need
                        // rebuilding.
                        Media media = findMediaInBatch(Long.parseLong(mediaId), thisBatch);
                        // Presence is decided by the database row, not the cached batch; a
                        // database error also yields null and so leads to a new element.
                        MediaBatchElement mbe = findBatchElement(Long.parseLong(mediaId), thisBatch, collection);

                        if (mbe == null) {
                            // A new element gets status 1 and the media's type, LPS and file name
                            // from the repository; the batch is then queued so commit writes it.
                            media = new Media(lunaCollectionId, Long.parseLong(mediaId), mediaType, new Lps(lps), filename);
                            MediaBatchElement batchElement = new MediaBatchElement(null, filename);
                            batchElement.setMedia(media);
                            batchElement.setElementStatus(1);
                            thisBatch.addBatchElement(batchElement);

                            // queue the batch for commit
                            logger.info("Rebuilding Batch " + thisBatch.getBatchId() + " Batch Element " + batchElement.getBatchElementId() + " Filename: " + batchElement.getSrcFileName());
                            mediaBatchChangeList.put(batchId, thisBatch);
                        }

                        // if media row and media res row missing
                        List<ImageResFile> resFiles = findMediaResolutions(lunaCollectionId, Long.parseLong(mediaId));

                        if (isRebuildMediaResFiles) {

                            // Removing and adding resolutions need a Media with its collection id
                            // set, so one is built or completed here whichever path found it.
                            if (media == null) {
                                media = new Media(lunaCollectionId, Long.parseLong(mediaId), mediaType, new Lps(lps), filename);
                            } else if(media.getLunaCollectionId() == null) {
                                media.setLunaCollectionId(lunaCollectionId);
                            }

                            List<ImageResFile> repoResFiles = mediaVo.getMediaInfoList();
                            boolean isRebuildRequired = false;
                            // Only counts are compared. With 3 resolutions in the repository and 2
                            // rows in the database, the rows are deleted and the 3 written again;
                            // 3 and 3 leave the rows untouched even if their contents differ.
                            if(resFiles == null || resFiles.size() == 0) {
                                isRebuildRequired = true;
                            } else {
                                if (repoResFiles.size() != resFiles.size()) {
                                    isRebuildRequired = true;
                                    removeMediaResFiles(media);
                                }
                            }

                            if(isRebuildRequired) {
                                media.setImageFiles(repoResFiles);
                                logger.info("Rebuilding " + repoResFiles.size() + " resolution sizes for media: " + media.getMediaId() + " filename: " + media.getFileName());
                                addMediaResFiles(media);
                            }
                        }

                    } catch (Exception e) {
                        logger.error("Error in process media: " + mediaId, e);
                    }
                }
            }
        }
    }

    /**
     * Writes each queued batch; a SQLException on one is logged and the rest are still attempted,
     * while other exceptions are not caught here.
     */
    private void commit() {

        logger.info("Change List contains " + mediaBatchChangeList.size() + " batches to commit.");

        if (!mediaBatchChangeList.isEmpty()) {
            java.util.Collection<MediaBatch> mbs = mediaBatchChangeList.values();

            for (MediaBatch mb : mbs) {
                try {
                    logger.info("Committing batch: [" + mb.getBatchId() + "] " + mb.getBatchName());
                    MediaBatchService.updateMediaBatch(mb);
                } catch (SQLException e) {
                    logger.error("Error in committing batch: " + mb.getBatchId(), e);
                }
            }
        }
    }

    /**
     * Lists every media id the repository holds for the collection.
     */
    private List<String> getAllMediaIds(LunaCollectionId lunaCollectionId){
        return getRepository().getIds(lunaCollectionId, Template.entityType.Media);
    }

    /**
     * Entry point: commit runs even when the pass fails, so batches queued before the failure are
     * still written.
     */
    public void rebuild(LunaCollectionId lunaCollectionId, User user) {
        try {
            rebuildMediaBatchElements(lunaCollectionId, user);

        } catch (Exception e) {
            logger.error("Failed rebuilding batches for collection " + lunaCollectionId, e);
        }
        commit();
    }

    @Override
    public void initialize() {
    }

    /**
     * Lists the collection's batches, then loads each again by id and caches that result; on a
     * SQLException the error is printed and the map keeps whatever was loaded before it.
     */
    private void loadMediaBatches(Collection collection) {
        MediaBatchService mediaBatchService = new MediaBatchService();

        try {
            List<MediaBatch> mediaBatches = mediaBatchService.getMediaBatchesByCollection(collection);

            if (mediaBatches != null) {
                for (MediaBatch mb : mediaBatches) {

                    MediaBatch loadedBatch = mediaBatchService.getMediaBatchById(mb.getBatchId(), collection);
                    mediaBatchMap.put(mb.getBatchId(), loadedBatch);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private String generateBatchName() {
        return REBUILT_BATCH_NAME_PREFIX + new SimpleDate();
    }

    /**
     * Scans the batch's in-memory elements and returns the Media of the first one whose media id
     * matches; elements without a Media are passed over, and a null batch or element list gives
     * null.
     */
    private Media findMediaInBatch(long mediaId, MediaBatch mediaBatch) {
        if (mediaBatch != null) {
            List<MediaBatchElement> mbes = mediaBatch.getBatchElements();
            if (mbes != null) {
                for (MediaBatchElement mbe : mbes) {
                    if (mbe.getMedia() != null) {
                        if (mbe.getMediaId() == mediaId) {
                            return mbe.getMedia();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Asks the database for the raw element row of this batch and media; returns null when there
     * is none, when the batch is null or when the query fails.
     */
    private MediaBatchElement findBatchElement(long mediaId, MediaBatch mediaBatch, Collection collection){
        MediaBatchElement element = null;

        if (mediaBatch != null) {
            MediaBatchService mediaBatchService = new MediaBatchService();
            try {
                element = mediaBatchService.getRawMediaBatchElement(mediaBatch.getBatchId(), mediaId, collection);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return element;
    }

    private List<ImageResFile> findMediaResolutions(LunaCollectionId lunaCollectionId, long mediaId) {
        // The list starts empty, so a failing service call still returns a non-null list.
        List<ImageResFile> resFiles = new ArrayList<ImageResFile>();
        MediaService mediaService = new MediaService();
        try {
            resFiles = mediaService.getMediaResolutions(lunaCollectionId, mediaId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resFiles;
    }

    /**
     * Writes the media's image files as resolution rows; returns false when the service throws.
     */
    private boolean addMediaResFiles(Media media) {
        MediaService mediaService = new MediaService();
        boolean retValue = false;

        try {
            retValue = mediaService.addMediaResolutions(media);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * Deletes the resolution rows for the media id in the media's collection; failures are printed
     * and the pass continues.
     */
    private void removeMediaResFiles(Media media) {
        MediaService mediaService = new MediaService();

        try {
            mediaService.deleteMediaResolutions(media.getMediaId(), media.getLunaCollectionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRebuildMediaResFiles() {
        return isRebuildMediaResFiles;
    }

    public void setRebuildMediaResFiles(boolean rebuildMediaResFiles) {
        isRebuildMediaResFiles = rebuildMediaResFiles;
    }
}
