package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.File;

/**
 * Keeps uploaded files in a collection's store: saves a copy of a file and tells where a stored
 * file is.
 */
public interface FileManagerDAO {

	/** Copies the file into the collection's store, under its own name. */
	public void saveFile(LunaCollectionId lunaCollectionId, File f);

	/** The absolute path of the stored file of that name (version null for the current one). */
	public String getFullPath(LunaCollectionId lunaCollectionId, String name, String version);
}
