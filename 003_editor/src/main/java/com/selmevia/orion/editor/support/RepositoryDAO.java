package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template.entityType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * The editor's store of record, media, schema and export documents, organised by collection and
 * entity type.
 */
public interface RepositoryDAO {

	/** Registers the collection's store at its repository path and loads its schema. */
	public boolean initialize(Collection c, Schema newCollectionSchema) throws Exception;

	/** Loads (or, given a schema, creates) the collection's schema and stores. */
	public boolean initialize(LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception;

	/** The current committed document of an entity. */
	public Document getRecord(LunaCollectionId lunaCollectionId, entityType type, String entityName, String id, User user)
		throws Exception;

	/**
	 * commit chooses whether this save is committed or stays a draft.
	 */
	public void saveRecord(LunaCollectionId lunaCollectionId, entityType type, String id, Document record, User user,
		boolean commit) throws Exception;

	/**
	 * Same save, with rotate passed by the caller; the shorter overload leaves rotate to the
	 * implementation.
	 */
	public void saveRecord(LunaCollectionId lunaCollectionId, entityType type, String id, Document record, User user,
		boolean commit, boolean rotate) throws Exception;

	/** The ids of all stored entities of the type, or null when there are none. */
	public List<String> getIds(LunaCollectionId lunaCollId, entityType type);

	/** The media fields configured for the collection, or null. */
	public List<String> getMediaFields(LunaCollectionId lunaCollectionId);

	/** The file an export writes to. */
	public File getExportFile(LunaCollectionId lunaCollectionId, long exportId, String filename);

	/** Resets the collection's highest entity ids, so ids are counted again. */
	public boolean clearMaxEntityId(LunaCollectionId lunaCollectionId);

	/** Replaces the collection's schema, keeping a dated backup. */
	public void writeCollectionSchema(LunaCollectionId lunaCollectionId, Schema updatedCollectionSchema)
		throws Exception;

	/** A copy of the repository path of every known collection. */
	public Map<LunaCollectionId, String> getAllCollectionRepositoryPath();
}
