/*
 * Declares the operations on a collection's media batches and the files behind them: creating
 * batches from uploaded files, a book, an Lps or an authority name; finding batches by id, name,
 * type, user, authority name or Lps value; adding elements; and deleting, copying, moving and
 * locating media and supplemental files. Batch-level methods take the Collection, while
 * element-level ones take its LunaCollectionId with the batch and media ids. Most batch and move
 * methods declare Exception, so callers must handle failures of the implementation.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.storage.GoogleStorageService;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.MediaSecurityIOException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Manages a collection's media batches and the media files on the media server: creates and finds
 * batches, adds their elements, and copies, moves and deletes media and supplemental files.
 */
public interface MediaManagerDAO {

	public void initialize();

	public String getBaseMediaURL();

	/** Fills in the URLs of processed image files under the media base URL and folder. */
	public List<ImageFile> uploadMediaFiles(List<ImageFile> mediaFiles, String mediaBaseUrl, String localMediaDir)
		throws MediaSecurityIOException;

	public MediaBatch createBatch(Collection collection, String batchName, String userId, List<File> fileList)
		throws Exception;

	/**
	 * Same as the overload above, with an Lps added; getBatchByLps later searches by an Lps value
	 * given as a string, not by this object.
	 */
	public MediaBatch createBatch(Collection collection, String batchName, Lps lps, String userId, List<File> fileList)
		throws Exception;

	public MediaBatch createBookBatch(Collection collection, String batchName, String userId, List<File> fileList)
		throws Exception;

	public MediaBatch createAuthorityBatch(Collection collection, String batchName, String userId, String authorityName)
		throws Exception;

	public MediaBatch getBatch(Collection collection, long batchId) throws Exception;

	/**
	 * The lazyLoad flag lets the caller choose lazy loading; the two-argument form leaves that
	 * choice to the implementation.
	 */
	public MediaBatch getBatch(Collection collection, long batchId, boolean lazyLoad) throws Exception;

	public MediaBatch getBatchByName(Collection collection, String batchName) throws Exception;

	/**
	 * Narrows the name lookup to one batch type, an int like the one getBatchList takes.
	 */
	public MediaBatch getBatchByName(Collection collection, String batchName, int batchType) throws Exception;

	public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName) throws Exception;

	public MediaBatch addBatchElements(Collection collection, long batchId, List<File> fileList) throws Exception;

	/**
	 * Unlike the file-list form, this one ties the new elements to an existing media by srcMediaId
	 * and takes a map from each file to a string plus an element type.
	 */
	public MediaBatch addBatchElements(Collection collection, long batchId, long srcMediaId,
		Map<File, String> filesCheckSumMap, String batchElementType) throws Exception;

	public List<MediaBatch> getBatchList(Collection collection) throws Exception;

	public List<MediaBatch> getBatchList(Collection collection, int batchType) throws Exception;

	public List<MediaBatch> getBatchListByUser(Collection collection, long userId) throws Exception;

	/** Deletes the batch and its media; returns the ids of the media deleted. */
	public List<String> deleteBatch(Collection collection, long batchId) throws Exception;

	public boolean deleteMedia(Collection collection, long mediaId) throws Exception;

	public List<MediaBatchElement> getSupplBatchElements(long mediaBatchId, long mediaId, LunaCollectionId lcId);

	/**
	 * Looks up a single supplemental element by its own id, where getSupplBatchElements lists
	 * those of the media.
	 */
	public MediaBatchElement getSupplBatchElementById(long mediaBatchId, long supplElementId, long mediaId,
		LunaCollectionId lcId);

	public boolean deleteSourceFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement,
		LunaCollectionId lcId);

	/**
	 * The overload with deleteFromCloud lets the caller choose whether cloud copies go too; the
	 * shorter form above leaves it to the implementation.
	 */
	public boolean deleteSourceFile(long batchId, MediaVo srcMedia, MediaBatchElement srcElement, LunaCollectionId lcId,
		boolean deleteFromCloud);

	public boolean deleteSupplFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement,
		LunaCollectionId lcId);

	/**
	 * The same deleteFromCloud choice as for source files.
	 */
	public boolean deleteSupplFile(long batchId, MediaVo srcMedia, MediaBatchElement supplElement,
		LunaCollectionId lcId, boolean deleteFromCloud);

	/**
	 * Returns the resulting File; the destination element is passed in by the caller, not created
	 * here.
	 */
	public File copySupplFile(Media srcMedia, MediaBatchElement srcSupplElement, Media destMedia,
		MediaBatchElement destSupplElement) throws Exception;

	public String getSupplDownloadUrl(long batchId, MediaVo srcMedia, MediaBatchElement supplElement,
		LunaCollectionId lcId);

	public boolean moveMediaFiles(Media srcMedia, Media destMedia) throws Exception;

	/**
	 * isSkipSource is a choice the two-argument form leaves to the implementation.
	 */
	public boolean moveMediaFiles(Media srcMedia, Media destMedia, boolean isSkipSource) throws Exception;

	public String generateLocalFilePath(Media srcMedia, ImageResFile imageResFile);

	public MediaBatch getBatchByLps(Collection collection, String lpsValue) throws Exception;

	/**
	 * The four prefix getters return plain strings for batch names.
	 */
	public String getDefaultBatchNamePrefix();

	public String getMovedBatchNamePrefix();

	public String getCopiedBatchNamePrefix();

	public String getBookBatchPrefix();

	public GoogleStorageService getGoogleStorageService();
}
