package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.User;

import java.util.List;

/**
 * The folders users sort their groups and presentations into.
 */
public interface FoldersDao {

	/**
	 * Folders are listed per user.
	 */
	List<Folder> getFolders(User user);

	void saveFolder(Folder folder);

	void deleteFolder(Folder folder);
}
