package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * A cloud store that keeps the files of a collection in one bucket. Upload and copy answers are
 * maps keyed by the CLOUD_FILE_* constants below.
 */
public interface ExternalStorageDAO {

	/** Where a file stored in the cloud came from. */
	public enum CLOUD_SOURCE {
		GOOGLE
	}

	// keys of the map returned by insertIntoBucket and copyFile
	public static final int CLOUD_FILE_PATH = 1;
	/**
	 * Keys are ints and values are typed Object, so readers look them up by these constants and
	 * cast the value.
	 */
	public static final int CLOUD_FILE_CRC32C = 2;
	public static final int CLOUD_FILE_CREATION_TIME = 3;
	public static final int CLOUD_FILE_CONTENT_DISPOSITION = 4;
	public static final int CLOUD_FILE_CONTENT_LANGUAGE = 5;
	public static final int CLOUD_FILE_CONTENT_TYPE = 6;
	public static final int CLOUD_FILE_STORAGE_CLASS = 7;
	public static final int CLOUD_FILE_MD5HASH = 8;
	public static final int CLOUD_FILE_METADATA = 9;
	public static final int CLOUD_FILE_SIZE = 10;

	/** Creates the collection's bucket and returns its name. */
	public String createCollectionBucket(LunaCollectionId lcId, String cloudStorageType, Map<String, String> labels)
		throws Exception;

	/** Uploads a file to destination in the collection's bucket; null when the upload fails. */
	public Map<Integer, Object> insertIntoBucket(LunaCollectionId lcId, File file, String destination,
		Map<String, String> metadata, String checksum);

	/** Downloads a stored file into outputFile, or only reads its metadata when getMetadata is set. */
	public void downloadFile(LunaCollectionId lcId, String filePath, boolean getMetadata, File outputFile)
		throws DataAccessException;

	/** A time-limited URL to download a stored file. */
	public String getDownloadUrl(LunaCollectionId lcId, String filePath);

	/**
	 * Deletes the file at filePath in the collection's bucket. The result tells whether it was
	 * deleted.
	 */
	public boolean deleteFile(LunaCollectionId lcId, String filePath);

	/** Copies a stored file to another path or bucket; null when the copy fails. */
	public Map<Integer, Object> copyFile(LunaCollectionId srcLcId, String srcFilePath, LunaCollectionId destLcId,
		String destFilePath, Map<String, String> metadata, String checksum);

	/** The checksum the store compares files by. */
	public String getCheckSum(LunaCollectionId lcId, String filePath) throws IOException;

	/** Makes a name safe to use in a storage path. */
	public String cleanString(String input);
}
