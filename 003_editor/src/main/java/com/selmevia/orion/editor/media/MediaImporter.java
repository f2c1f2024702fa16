package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.MediaManagerDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Brings uploaded files into a collection as media: adds them to a media batch, has the media
 * generator process them and saves the resulting media records. Also finds or creates the
 * per-user default, copy and move batches.
 */
public class MediaImporter {
	private static final Logger logger = Logger.getLogger(MediaImporter.class);

	/**
	 * Type codes passed to getBatchByName, so a book batch and a media batch with the same name
	 * are found apart.
	 */
	private static final int BATCH_TYPE_MEDIA = 0;
	private static final int BATCH_TYPE_BOOK = 1;
	/** MediaManager cuts batch names to this length, so names are looked up cut the same way. */
	private static final int BATCH_NAME_MAX_LENGTH = 50;

	private final Editor inscribe;

	public MediaImporter(Editor inscribe) {
		this.inscribe = inscribe;
	}

	/**
	 * The id of the user's default batch in the collection, named by the default batch prefix and
	 * the user name; the batch is created on first use.
	 */
	public long getDefaultBatchId(Collection collection, User user) throws Exception {
		MediaManagerDAO mediaManager = inscribe.getMediaManager();
		// The default batch is never a book, so no file name is needed.
		return getOrCreateBatch(collection, user, mediaManager.getDefaultBatchNamePrefix(), false, null).getBatchId();
	}

	/**
	 * The batch media copied into the collection by this user go to. A book gets a book batch of
	 * its own, named after the book.
	 */
	public MediaBatch getDefaultCopyBatch(LunaCollectionId destCollId, User user, boolean isBook, String fileName)
		throws Exception {
		// getOrCreateBatch throws "Unknown collection" when no collection has this id.
		return getOrCreateBatch(CollectionService.getCollectionById(destCollId), user,
			inscribe.getMediaManager().getCopiedBatchNamePrefix(), isBook, fileName);
	}

	/**
	 * The batch media moved into the collection by this user go to. A book gets a book batch of
	 * its own, named after the book.
	 */
	public MediaBatch getDefaultMoveBatch(LunaCollectionId destCollId, User user, boolean isBook, String fileName)
		throws Exception {
		return getOrCreateBatch(CollectionService.getCollectionById(destCollId), user,
			inscribe.getMediaManager().getMovedBatchNamePrefix(), isBook, fileName);
	}

	/**
	 * Creates an empty batch in the collection for the user; a blank name becomes the current date
	 * and time.
	 */
	public MediaBatch createBatch(LunaCollectionId lunaCollectionId, String batchName, String userId) throws Exception {
		Collection collection = CollectionService.getCollectionById(lunaCollectionId);
		// Checked here so an unknown id fails before the media manager is called.
		if (collection == null) {
			throw new Exception("Unknown collection " + lunaCollectionId);
		}
		return inscribe.getMediaManager().createBatch(collection, batchName, userId, null);
	}

	/**
	 * Adds the files to the batch, processes them into media and saves a media record for each one
	 * processed, owned by the user. Returns the saved media; files that could not be processed are
	 * left out, and a batch that cannot be used is logged and gives an empty list.
	 */
	public List<MediaVo> importMedia(long batchId, List<File> mediaFiles, Collection collection, User user,
		String logMessage) {
		List<MediaVo> imported = new ArrayList<MediaVo>();
		// Null or empty input returns before any batch work, so nothing is logged or committed.
		if (mediaFiles == null || mediaFiles.isEmpty()) {
			return imported;
		}
		try {
			MediaBatch batch = inscribe.getMediaManager().addBatchElements(collection, batchId, mediaFiles);
			if (batch == null) {
				// Caught below like any other failure: it is logged and an empty list is returned.
				throw new Exception("Media batch " + batchId + " not found in collection " + collection.getId());
			}

			List<MediaVo> processed = inscribe.getMediaGenerator().processBatchMedia(collection, batch, mediaFiles);

			// When nothing new was processed the generator answers with every media of the batch,
			// so only the media of the given files are kept; a media is named after its first
			// derivative (a.tif gives a.jpg), so the names are compared without extension.
			Set<String> fileNames = new HashSet<String>();
			for (File f : mediaFiles) {
				// "scan.tif" gives "scan". Files sharing a base name, such as a.tif and a.png,
				// match each other's media.
				fileNames.add(FilenameUtils.getBaseName(f.getName()));
			}
			for (MediaVo mediaXml : processed) {
				if (!fileNames.contains(FilenameUtils.getBaseName(mediaXml.getFileName()))) {
					continue;
				}
				// With a null user, the owner the generator set is kept.
				if (user != null) {
					mediaXml.setOwner(user.getId());
				}
				mediaXml.setMetaInfo(user, logMessage);
				inscribe.saveMedia(collection.getId(), mediaXml, user, logMessage, true);
				imported.add(mediaXml);
			}
		}
		catch (Exception e) {
			logger.error("Media import into batch " + batchId + " failed", e);
		}
		// One index commit for the whole import, skipped when nothing was saved.
		if (!imported.isEmpty()) {
			inscribe.commitIndex();
		}
		// The count is of every file given, so "2 of 3" means one file was left out or failed.
		logger.info("Imported " + imported.size() + " of " + mediaFiles.size() + " files into batch " + batchId);
		return imported;
	}

	/**
	 * Adds the files to the batch as supplemental files of srcMedia, processes them and lists them
	 * in the media's record, which is saved.
	 */
	public void importSupplMedia(long batchId, MediaVo srcMedia, List<File> supplFiles, Collection collection, User user,
		String logMessage) throws Exception {
		if (srcMedia == null) {
			throw new Exception("No media to add supplemental files to");
		}
		if (supplFiles == null || supplFiles.isEmpty()) {
			return;
		}
		// Long.parseLong throws NumberFormatException for a non-numeric media id before anything
		// is added.
		long srcMediaId = Long.parseLong(srcMedia.getId());

		Map<File, String> fileChecksumMap = new LinkedHashMap<File, String>();
		for (File f : supplFiles) {
			try {
				// A file whose checksum cannot be read stays out of the map, so it is neither
				// added to the batch nor listed in the record, though it is still passed to
				// processSupplMedia.
				fileChecksumMap.put(f, ExternalStorageUtil.generate64EncodedCrc32C(f));
			}
			catch (IOException e) {
				logger.error("Could not read supplemental file " + f.getPath(), e);
			}
		}

		MediaBatch batch = inscribe.getMediaManager().addBatchElements(collection, batchId, srcMediaId, fileChecksumMap,
			MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
		if (batch == null) {
			throw new Exception("Media batch " + batchId + " not found in collection " + collection.getId());
		}
		inscribe.getMediaGenerator().processSupplMedia(collection, batch, supplFiles, srcMedia);

		for (File f : fileChecksumMap.keySet()) {
			// Elements are matched by file name, so two supplemental files with the same name
			// resolve to one element.
			MediaBatchElement element = batch.getBatchElementByName(f.getName());
			if (element == null) {
				throw new Exception("Supplemental file " + f.getName() + " was not added to batch " + batchId);
			}
			// The fields below go into the last supplFile of the record. They land on this file
			// only while each addSupplMedia call puts its entry at the end.
			srcMedia.addSupplMedia(f, element, null, user, null, null);
			// the stored-file fields its readers (MediaVo.getMediaSupplJsonById) read; kept here, in no cloud
			String created = new com.google.api.client.util.DateTime(f.lastModified()).toStringRfc3339();
			String md5 = StringUtils.defaultString(CollectionTools.encrypt(f)); // the file's Base64 MD5
			String url = inscribe.getMediaManager().getSupplDownloadUrl(batchId, srcMedia, element, collection.getId());
			org.dom4j.Element stored = (org.dom4j.Element) srcMedia.getDocument().selectSingleNode("//supplFile[last()]");
			String[] fields = {"cloudSource", "", "storageClass", "", "storageUrl", StringUtils.defaultString(url),
				"createdDate", created, "crc32C", StringUtils.defaultString(fileChecksumMap.get(f)), "md5Hash", md5,
				"lastCrcCheckTime", created};
			// fields holds name and value pairs, so i steps by two. cloudSource and storageClass
			// stay empty for files kept outside a cloud.
			for (int i = 0; i < fields.length; i += 2) {
				stored.addElement(fields[i]).setText(fields[i + 1]);
			}
		}
		srcMedia.setMetaInfo(user, logMessage);
		inscribe.saveMedia(collection.getId(), srcMedia, user, logMessage, true);
		// Committed once after the record holds every supplemental file.
		inscribe.commitIndex();
	}

	/**
	 * Finds the batch named prefix + user name (or, for a book, prefix + book prefix + book name)
	 * in the collection, creating it when missing.
	 */
	private MediaBatch getOrCreateBatch(Collection collection, User user, String prefix, boolean isBook, String fileName)
		throws Exception {
		if (collection == null) {
			throw new Exception("Unknown collection");
		}
		MediaManagerDAO mediaManager = inscribe.getMediaManager();
		// A null user creates the batch with a null user id.
		String userId = user != null ? String.valueOf(user.getId()) : null;
		String name = StringUtils.defaultString(prefix);
		if (isBook) {
			// For example, prefix "Copied_", book prefix "Book_" and fileName "atlas.pdf" give
			// "Copied_Book_atlas".
			name += StringUtils.defaultString(mediaManager.getBookBatchPrefix()) + FilenameUtils.getBaseName(fileName);
		}
		else {
			// A null user gives "0", and an empty user name falls back to the user id.
			name += user == null ? "0" : StringUtils.defaultIfEmpty(user.getUsername(), userId);
		}
		// Cut like MediaManager cuts, so a created name is found again. Names differing only after
		// 50 characters share one batch.
		name = StringUtils.left(name, BATCH_NAME_MAX_LENGTH);

		MediaBatch batch = mediaManager.getBatchByName(collection, name, isBook ? BATCH_TYPE_BOOK : BATCH_TYPE_MEDIA);
		if (batch == null) {
			batch = isBook ? mediaManager.createBookBatch(collection, name, userId, null)
				: mediaManager.createBatch(collection, name, userId, null);
		}
		return batch;
	}
}
