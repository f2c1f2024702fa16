package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.orion.editor.domain.MediaVo;
import com.talrabex.insight.server.ImageFile;

import java.io.File;
import java.util.List;

/**
 * Turns uploaded files into media: sends the files of a batch to the media processor, stores the
 * processed resolutions and builds the editor's media records from them.
 */
public interface MediaGeneratorDAO {

	/**
	 * Returns an int, while the batch lookups of MediaManagerDAO take a long id.
	 */
	public int generateBatchId(String cid);

	/**
	 * This folder and getBaseMediaURL are both given by the implementation; callers use them as
	 * bases under which media are found.
	 */
	public String getBaseMediaDir();

	public String getBaseMediaURL();

	/** The file extensions uploads may have. */
	public String getSupportedUploadFormats();

	/** Processes the batch's new elements; returns the media records made from them. */
	public List<MediaVo> processBatchMedia(Collection collection, MediaBatch newBatch, List<File> fileList);

	/** Processes the batch's new elements as supplemental files of srcMedia. */
	public void processSupplMedia(Collection collection, MediaBatch batch, List<File> fileList, MediaVo srcMedia);

	/** Stores a new media made of the processed image files in the batch. */
	public Media addMediaFilesData(MediaBatch batch, List<ImageFile> mediaFiles) throws Exception;

	/** The media records of the batch's processed elements. */
	public List<MediaVo> generateEditorMedia(MediaBatch newBatch);

	/** Re-extracts only the searchable text of the given book folders. */
	public void processBookTextOnly(Collection collection, List<String> bookDirList);
}
