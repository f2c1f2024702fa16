/*
 * Stores a collection's schema, records, media entities, categories, templates and loose files as
 * XML and plain files on disk, one directory tree per collection id. mapIdToDir turns a
 * collection, entity type and id into a folder, using the pair-tree layout for most types, and
 * childOf keeps names from leaving the folder they are resolved against. Saving a record splits
 * its document into record, meta, fields and mediaMapping files, and getRecord joins them back
 * together; committed fields are rotated by writeFile into numbered older copies. initialize must
 * run for a collection before the other calls, because it registers the repository path they
 * resolve from and fills the schema, name and media-field caches. Template files live under a
 * Templates folder derived from the default collection's path.
 */
package com.selmevia.orion.editor.repository;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.SpsVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.Template.entityType;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.repository.paths.PairTreePathAlgorithm;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Provides an implementation of the RepositoryDAO which saves data records in a file based data store. Saves the
 * records into folders laid out by the pair-tree path algorithm.
 */
public class FileRepository implements RepositoryDAO , FileManagerDAO {
	private static final Logger logger = Logger.getLogger (FileRepository.class);
	/**
	 * Read by rotateFile: with 5, the copies kept are name.1.xml to name.5.xml, and the copy at .5
	 * is deleted on the next rotation.
	 */
	private static int ROTATE_MAX = 5;       // how many rotated copies of a file to keep
	/**
	 * Passed to PairTreePathAlgorithm and also used by getLastId to tell a prefix folder (a name
	 * at least this long) from a folder that ends an id, so both must agree with the layout
	 * already on disk.
	 */
	public int pairLength = 3;              // length of strings to use for given path segments

	// The ENTITY keys
	public static final String RECORD_FILE = "record";                                // key for saveRecord

	/**
	 * Name of the meta.xml file and also of the root child element that saveRecord cuts out into
	 * it and getRecord puts back.
	 */
	public static final String META_FILE = "meta";                                    // key for metadata of each record
	/**
	 * saveRecord writes uncommitted fields to fields_draft.xml without rotation; committing
	 * deletes the draft and writes fields.xml with rotation, whose older copies such as
	 * fields.1.xml are what listVersions finds.
	 */
	public static final String RECORD_FIELDS_DRAFT = "fields_draft";
	public static final String RECORD_FIELDS = "fields";
	/**
	 * Holds the mediaList element of Record entities only.
	 */
	public static final String RECORD_MEDIA_MAPPING_FILE = "mediaMapping";
	public static final String RELATIONS_FILE = "relations";

	public static final String DOTXML = ".xml";

	/**
	 * The schema file name is the collection id followed by this suffix and .xml, stored directly
	 * in the Schema folder.
	 */
	public static final String SCHEMA_SUFFIX = "-collection-template";
	public static final String TEMPLATE_SUFFIX = "-template";
	/**
	 * Appended to record.xml, and checked on category file names in listCategories, to mark a
	 * soft-deleted entity.
	 */
	public static final String DELETED_SUFFIX = ".deleted";
	public static final String EXPORT_DIR = "Exports";

	/**
	 * In-memory caches keyed by collection id or template name; getSchema, getTemplate,
	 * getCollectionName and getMediaFields read from these rather than from disk.
	 */
	protected HashMap<LunaCollectionId, Schema> schema = new HashMap<LunaCollectionId, Schema> ();
	protected HashMap<String, Template> templates = new HashMap<String, Template> ();
	protected HashMap<LunaCollectionId, String> collectionName = new HashMap<LunaCollectionId, String> ();
	protected Map<LunaCollectionId, List<String>> mediaFieldList = new HashMap<LunaCollectionId, List<String>> ();
	/**
	 * Root folder of each collection, put in by initialize(Collection); every mapIdToDir call
	 * resolves against it and gives null for a collection missing here.
	 */
	public Map<LunaCollectionId, String> collectionRepositoryPath = new HashMap<LunaCollectionId, String> ();

	public Document getRecord (LunaCollectionId lunaCollectionId, entityType type, String entityName, String id,
		User user
	) throws Exception {
		// Version -1 selects the unnumbered current file, and true selects committed fields rather
		// than the draft.
		return getRecord (lunaCollectionId, type, entityName, id, user, -1, true);
	}

	public Document getRecord (LunaCollectionId lunaCollectionId, entityType type, String entityName, String id,
		User user, boolean isCommitted
	) throws Exception {
		return getRecord (lunaCollectionId, type, entityName, id, user, -1, isCommitted);
	}

	/**
	 * Builds the versioned suffix: addVersion(3, ".xml") gives ".3.xml", while 0 or -1 gives just
	 * ".xml", the current file, matching the names rotateFile produces.
	 */
	public String addVersion (int v, String end) {
		String ret = "";
		if (v > 0) {
			ret += "." + v;
		}
		return ret + end;
	}

	/**
	 * Lists one meta element per committed fields file of an entity, each extended with the file
	 * name and a version label, so callers can pick a version for getRecord. Throws
	 * FileNotFoundException when the entity folder does not exist.
	 */
	public Collection<Element> listVersions (entityType type, LunaCollectionId lunaCollectionId, String id, User user
	) throws FileNotFoundException {
		Collection<Element> ret = new ArrayList<Element> ();
		File dFile = mapIdToDir (lunaCollectionId, type, id, false);

		if (!dFile.exists ()) {
			throw new FileNotFoundException ("file " + dFile.getAbsolutePath () + " does not exist");
		}

		// listFiles returns entries in no set order, so versions come back in whatever order the
		// file system gives.
		for (File f : dFile.listFiles ()) {
			if (f.getName ().startsWith ("fields") && f.getName ().endsWith (DOTXML)) {
				// fields.3.xml gives ".3.xml", cut at the last dot to ".3", then the dot dropped
				// to "3"; fields.xml gives "" and becomes -1, the current file. fields_draft.xml
				// leaves "_draft", which fails parseInt and is dropped by the empty catch.
				String vers = f.getName ().substring ("fields".length ());
				vers = vers.substring (0, vers.lastIndexOf ("."));
				if (vers.length () > 0 && vers.startsWith (".")) {
					vers = vers.substring (1);
				}
				if (vers.equals ("")) {
					vers = "-1";
				}
				try {
					// The full record for that version is loaded only to copy its meta element;
					// any failure, including a null result when record.xml is missing, skips the
					// file without notice.
					Document d = getRecord (lunaCollectionId, type, null, id, user, Integer.parseInt (vers), true);
					// Cloned so the element has no parent and can be extended and returned apart
					// from the loaded document.
					Element r = (Element) d.getRootElement ().element (META_FILE).clone ();
					if (vers.trim ().length () == 0 || vers.equals ("-1")) {
						vers = "current";
					}
					r.addElement ("file").setText (f.getName ());
					r.addElement ("version").setText (vers);
					ret.add (r);
				}
				catch (Exception e) {}
			}
		}
		return ret;
	}

	public Document getRelationships (LunaCollectionId lunaCollectionId, entityType type, String entity, String id,
		User user
	) throws Exception {
		// Relations live beside the record in relations.xml; a missing file yields null rather
		// than an empty document, and the folder is not created here.
		File dFile = new File (mapIdToDir (lunaCollectionId, type, id, false), RELATIONS_FILE + DOTXML);
		if (dFile.exists ()) {
			return DocumentHelper.parseText (FileUtils.readFile (dFile));
		} else {
			return null;
		}
	}

	public void saveRelationships (LunaCollectionId lunaCollectionId, entityType type, String entity,
		String id, Document d, User user
	) throws Exception {
		// Uses the folder-creating lookup and rotates the old relations.xml into numbered copies.
		writeFile (new File (mapIdToDir (lunaCollectionId, type, id), RELATIONS_FILE + DOTXML), d, true);
	}

	public String getPart (LunaCollectionId lunaCollectionId, entityType type, String entityName, String id, User user,
		String partName
	) throws Exception {
		// partName is resolved with childOf, so a name that leads outside the entity folder throws
		// IllegalArgumentException; a missing part comes back as an empty string from readFile.
		return readFile (childOf (mapIdToDir (lunaCollectionId, type, id, false), partName));
	}

	public Document getRecord (LunaCollectionId lunaCollectionId, entityType type, String entityName, String id,
		User user, int version
	) throws Exception {
		return getRecord (lunaCollectionId, type, entityName, id, user, version, true);
	}

	/**
	 * Assembles one entity document. For Record, Media and Independent types the stable record.xml
	 * is the base, and the root elements of the fields (or draft) file, meta.xml and, for Record
	 * only, mediaMapping.xml are appended to its root, undoing the split done by saveRecord.
	 */
	public Document getRecord (LunaCollectionId lunaCollectionId, entityType type1, String entityName, String identifier,
		User user, int version, boolean isCommitted
	) throws Exception {
		logger.debug ("FR: getting file:" + lunaCollectionId + " > " + type1.toString () + "[" + entityName + "]" + " > " +
			identifier + " (" + version + ")");
		Document doc = null;
		// The id "new" does not touch disk: it returns a blank document of the right kind, built
		// from the collection schema for ordinary entities.
		if ("new".equals (identifier)) {
			switch (type1) {
				case Schema:
					doc = CollectionTools.createNewSchema (lunaCollectionId);
					break;
				case Category:
					doc = new com.selmevia.orion.editor.domain.Category (
						Category.type.LIST, lunaCollectionId, identifier, user
					)
						.getDocument ();
					break;
				default:
					doc = new Record (getSchema (lunaCollectionId), type1, entityName, identifier, user).getDocument ();
					break;
			}
			return doc;
		}
		File dFile;
		switch (type1) {
			case Schema:
				// The Schema folder is flat, so identifier plays no part in the path; version
				// picks a rotated copy such as <id>-collection-template.2.xml.
				doc = DocumentHelper.parseText (readFile (new File (mapIdToDir (
					lunaCollectionId, type1, identifier, false), lunaCollectionId + SCHEMA_SUFFIX + addVersion (
					version, DOTXML
				))));
				break;
			case Category:
				// Each category has its own folder named by its id, holding <id>.xml and its
				// rotated copies.
				doc = DocumentHelper.parseText (readFile (childOf (mapIdToDir (
					lunaCollectionId, type1, identifier, false), identifier + addVersion (version, DOTXML))));
				break;
			case Record:
			case Media:
			case Independent:
				// now, get the fields file
				File fieldsFile = new File (mapIdToDir (lunaCollectionId, type1, identifier, false), (isCommitted? RECORD_FIELDS:
					RECORD_FIELDS_DRAFT) + addVersion (version, DOTXML)
				);
				if (fieldsFile.exists ()) {
					dFile = new File (mapIdToDir (lunaCollectionId, type1, identifier, false), RECORD_FILE + DOTXML);
					// If fields exist but record.xml does not, doc stays null and null is returned
					// after the switch.
					if (dFile.exists ()) {
						// this is the portion of the record that does not vary with versioning.
						doc = DocumentHelper.parseText (readFile (dFile));
						if (fieldsFile.exists ()) {
							Document fieldDoc = DocumentHelper.parseText (readFile (fieldsFile));
							doc.getRootElement ().add (fieldDoc.getRootElement ());
						}
						File metaFile = new File (mapIdToDir (lunaCollectionId, type1, identifier, false), META_FILE + DOTXML);
						if (metaFile.exists ()) {
							Document fieldDoc = DocumentHelper.parseText (readFile (metaFile));
							doc.getRootElement ().add (fieldDoc.getRootElement ());
						}
						// Only Record entities carry a media mapping; Media and Independent
						// entities skip it.
						if (type1 == entityType.Record) {
							// now checking if mediaMapping exists
							File mediaMappingFile = new File (
								mapIdToDir (lunaCollectionId, type1, identifier, false), RECORD_MEDIA_MAPPING_FILE +
								DOTXML
							);
							if (mediaMappingFile.exists ()) {
								Document fieldDoc = DocumentHelper.parseText (readFile (mediaMappingFile));
								doc.getRootElement ().add (fieldDoc.getRootElement ());
							}
						}
					}
				}
				else {
					// if no fields file exists, then we didn't find a record of this version.
					return null;
				}
				break;
			default:
				// generic files...
				dFile = new File (mapIdToDir (lunaCollectionId, type1, identifier, false), RECORD_FILE + DOTXML);
				if (dFile.exists ()) {
					doc = DocumentHelper.parseText (readFile (dFile));
				}
				break;
		}
		return doc;
	}

	public void saveRecord (LunaCollectionId lunaCollectionId, entityType type, String id, Document record, User user)
		throws Exception {
		saveRecord (lunaCollectionId, type, id, record, user, true);
	}

	public void saveRecord (LunaCollectionId lunaCollectionId, entityType type, String id, Document record,
		User user, boolean commit
	) throws Exception {
		boolean rotate = true;
		// Through this overload, Project entities and drafts of anything but a schema are written
		// without rotation, so only committed saves and schema saves build up the numbered
		// history.
		if (type == entityType.Project || (type != entityType.Schema && !commit)) {
			rotate = false;
		}
		saveRecord (lunaCollectionId, type, id, record, user, commit, rotate);
	}

	/**
	 * Splits the document across files so that versioning applies only to fields: meta, fields and
	 * media mapping are detached from the passed document and written separately, and what remains
	 * is written as record.xml. The caller's Document is changed by this and loses those elements.
	 */
	public void saveRecord (LunaCollectionId lunaCollectionId, entityType type, String id, Document record,
		User user, boolean commit, boolean rotate
	) throws Exception {
		logger.debug ("FR: saving file:" + lunaCollectionId + " > " + type.toString () + " > " + id);
		Element root = record.getRootElement ();
		if (type == entityType.Schema) {
			// Type Schema has no 'fields'
			writeFile (new File (mapIdToDir (
				lunaCollectionId, type, id), lunaCollectionId + SCHEMA_SUFFIX + DOTXML
			), record, rotate);
		}
		else {
			if (entityType.Record == type || entityType.Media == type || entityType.Independent == type) {
				// Metadata of the record needs to be saved separately
				Element recordMeta = root.element (META_FILE);
				// Detached before record.xml is written at the end, so the meta element is stored
				// only in meta.xml; with no meta element nothing is written and the old meta.xml
				// stays.
				saveRecordMeta (lunaCollectionId, type, id, recordMeta);

				// The fields element is named entityList for Record and Independent and
				// mediaFieldList for Media; getRecord reattaches whatever root the fields file
				// holds.
				String fieldElement = "entityList";
				Element mediaMappingElement = null;
				if (entityType.Media == type) {
					fieldElement = "mediaFieldList";
				}
				else if (entityType.Record == type) {
					mediaMappingElement = root.element ("mediaList");
				}

				Element recordFields = root.element (fieldElement);

				// Without a fields element no fields file is written, and an entity that has no
				// fields file yet will then read back as null from getRecord.
				if (null != recordFields) {
					recordFields.detach ();
					Document fieldsDoc = DocumentHelper.createDocument ();
					fieldsDoc.add (recordFields);
					if (!commit) {
						writeFile (
							new File (mapIdToDir (lunaCollectionId, type, id), RECORD_FIELDS_DRAFT + DOTXML),
							fieldsDoc, false
						);
					}
					else {
						// delete draft version
						deleteDraft (lunaCollectionId, type, id);
						// committed metadata fields record (rotates versions)
						writeFile (new File (mapIdToDir (lunaCollectionId, type, id), RECORD_FIELDS + DOTXML), fieldsDoc,
							rotate
						);
					}
				}
				// save mediaMapping separately
				if (null != mediaMappingElement) {
					// The mapping file is overwritten without rotation, so only the latest mapping
					// is kept; a Record saved without a mediaList leaves the previous
					// mediaMapping.xml in place.
					mediaMappingElement.detach ();
					Document mediaMappingDoc = DocumentHelper.createDocument ();
					mediaMappingDoc.add (mediaMappingElement);
					writeFile (new File (mapIdToDir (
						lunaCollectionId, type, id), RECORD_MEDIA_MAPPING_FILE + DOTXML
					), mediaMappingDoc, false);
				}
			}
			// record.xml holds only the parts that do not vary between versions and is written
			// without rotation.
			writeFile (new File (mapIdToDir (lunaCollectionId, type, id), RECORD_FILE + DOTXML), record, false);
		}
	}

	public void saveRecordMediaMapping (
		LunaCollectionId lunaCollectionId, String id, Document mediaMappingXml
	)
		throws Exception {
		// Replaces the mapping of a Record entity without touching its fields or meta.
		writeFile (new File (mapIdToDir (
			lunaCollectionId, entityType.Record, id), RECORD_MEDIA_MAPPING_FILE + DOTXML
		), mediaMappingXml, false);
	}

	public void saveStatus (LunaCollectionId lunaCollectionId, entityType type, String id, Document doc) throws Exception {
		// Overwrites record.xml with the given document as it stands, without splitting out meta
		// or fields.
		writeFile (new File (mapIdToDir (lunaCollectionId, type, id), RECORD_FILE + DOTXML), doc, false);
	}

	public void saveRecordMeta (
		LunaCollectionId lunaCollectionId, entityType type, String id, Element recordMeta
	)
		throws Exception {
		if (null != recordMeta) {
			// Detaching moves the element out of the caller's document into the new one, since a
			// dom4j node belongs to one parent at a time.
			recordMeta.detach ();
			Document metaDoc = DocumentHelper.createDocument ();
			metaDoc.add (recordMeta);
			writeFile (new File (mapIdToDir (lunaCollectionId, type, id), META_FILE + DOTXML), metaDoc, false);
		}
	}

	public void deleteRecordMediaMapping (LunaCollectionId lunaCollectionId, String id) throws Exception {
		// Uses the non-creating folder lookup; the result of delete is not reported, so a missing
		// mapping is not an error.
		new File (mapIdToDir (lunaCollectionId, entityType.Record, id, false), RECORD_MEDIA_MAPPING_FILE + DOTXML)
			.delete ();
	}

	public boolean deleteDraft (LunaCollectionId lunaCollectionId, entityType type, String id) throws Exception {
		// Returns false when there was no draft to delete.
		return new File (mapIdToDir (lunaCollectionId, type, id, false), RECORD_FIELDS_DRAFT + DOTXML).delete ();
	}

	/**
	 * Soft delete: record.xml is renamed to record.xml.deleted, replacing an earlier deleted copy,
	 * while fields, meta and their rotated versions stay; unDeleteRecord renames it back.
	 */
	public boolean deleteRecord (LunaCollectionId lunaCollectionId, entityType type, String id, User user) {
		File f = null;
		f = new File (mapIdToDir (lunaCollectionId, type, id, false), RECORD_FILE + DOTXML);
		File deletedFile = new File (f.getAbsolutePath () + DELETED_SUFFIX);

		if (deletedFile.exists ()) {
			deletedFile.delete ();
		}
		f.renameTo (deletedFile);
		return true;
	}

	public Document unDeleteRecord (LunaCollectionId lunaCollectionId, entityType type, String id, User user
	) throws Exception {
		File dir = mapIdToDir (lunaCollectionId, type, id, false);
		File f = new File (dir, RECORD_FILE + DOTXML + DELETED_SUFFIX);
		File restored = new File (dir, RECORD_FILE + DOTXML);
		// The restored record.xml is parsed and returned; if no deleted copy existed but
		// record.xml is present, the current file is returned as it is.
		f.renameTo (restored);
		return DocumentHelper.parseText (readFile (restored));
	}

	public Schema getSchema (LunaCollectionId lunaCollectionId) {
		return getSchema (lunaCollectionId, -1);
	}

	public Schema getSchema (LunaCollectionId lunaCollectionId, int version) {
		// Loads lazily only for the current version; a request for a numbered version returns
		// whatever is cached, or null. A failed load is logged and leaves the cache empty, so this
		// call returns null and the next one tries again.
		if (!schema.containsKey (lunaCollectionId) && version < 1) {
			try {
				// The id passed is null because the Schema folder ignores it.
				schema.put (lunaCollectionId, new Schema (
					lunaCollectionId, getRecord (lunaCollectionId, entityType.Schema, null, null, null, true)
				));
			}
			catch (Exception ex) {
				logger.error ("getSchema", ex);
			}
		}
		return schema.get (lunaCollectionId);
	}

	public Template getTemplate (String templateName) {
		return templates.get (templateName);
	}

	public MediaVo getMedia (LunaCollectionId lunaCollectionId, String id, boolean isCommitted) {
		MediaVo mediaVo = null;
		try {
			// Returns null both when the media entity has no fields file and when loading throws,
			// so callers cannot tell the two apart.
			Document mediaXml = getRecord (lunaCollectionId, entityType.Media, null, id, null, isCommitted);
			if (mediaXml != null) {
				mediaVo = new MediaVo (id, mediaXml);
			}
		}
		catch (Exception e) {
			logger.error ("Error while loading media " + id, e);
		}

		return mediaVo;
	}

	public String generateId (LunaCollectionId lunaCollectionId, entityType type) throws Exception {
		// Ids come from the counter held by CollectionService, not from the folders; initialize
		// seeds that counter from disk when it is below 1.
		return String.valueOf (CollectionService.generateNextEntityId (lunaCollectionId, type.toString ()));
	}
	
	public boolean clearMaxEntityId(LunaCollectionId lunaCollectionId) {
		// Resets the Record and Independent counters to -1 so the next initialize rescans the
		// folders; only the outcome of the Record reset is returned.
		CollectionService.setMaxEntityId (lunaCollectionId, Template.entityType.Independent.toString (), -1L);
		return CollectionService.setMaxEntityId (
				lunaCollectionId, entityType.Record.toString (), -1L);
	}
	
	/** Map the given id to a directory path in content store.
	 * @param id
	 * @return a File that relates to the idPath
	 */
	private File mapIdToDir (LunaCollectionId lunaCollectionId, entityType type, String id) {
		return mapIdToDir (lunaCollectionId, type, id, true);
	}

	/**
	 * Layout: <repo>/<type> for Schema, <repo>/<type>/<id> for Category and File, and a pair-tree
	 * path below <repo>/<type> for all other types, with folders created only when mkDirs is true.
	 * Readers pass false so lookups do not create empty folders.
	 */
	private File mapIdToDir (LunaCollectionId lunaCollectionId, entityType type, String id, boolean mkDirs) {
		File file = null;

		if (collectionRepositoryPath != null) {
			logger.info (lunaCollectionId + " - " + type.toString () + " - " + id);
			// A collection that was never registered gives null.
			if (collectionRepositoryPath.containsKey (lunaCollectionId)) {
				file = new File (new File (collectionRepositoryPath.get (lunaCollectionId)), type.toString ());

				// determine if a subfolder is required.
				switch (type) {
					case Schema:
						return file;
					case Category:
					case File:
						// childOf refuses ids that resolve outside the type folder; an empty id
						// resolves to the type folder itself, which listCategories relies on.
						return childOf (file, id);
					default:
						try {
							file = PairTreePathAlgorithm.formatToPath (
								collectionRepositoryPath.get (lunaCollectionId), pairLength, type.toString (), id,
								mkDirs
							);
							logger.info (file.getAbsolutePath ());
							return file;
						}
						catch (Exception ex) {
							logger.error ("mapidToDir", ex);
						}
						break;
				}
			}
		}

		return file;
	}

	public File getExportFile (LunaCollectionId lunaCollectionId, long exportId, String filename) {
		String id = String.valueOf (exportId);
		// Export files go under a pair-tree path of the export id inside the Exports folder, which
		// is created here; filename goes through childOf.
		return childOf (mapIdToDir (lunaCollectionId, EXPORT_DIR, id, true), filename);
	}

	/** Resolve the given name below the given folder, refusing names that lead outside of it.
	 * @param base the folder the name is relative to
	 * @param name the relative name
	 * @return a File for the name inside base
	 */
	private static File childOf (File base, String name) {
		File f = new File (base, name);
		// With no base the current working directory is the root, matching how new File(null,
		// name) resolves a relative name.
		File root = base != null ? base : new File ("").getAbsoluteFile ();
		try {
			// Canonical paths resolve .. segments and links, so a name such as "../x" below
			// /r/Category/a becomes /r/Category/x, fails the prefix test and throws
			// IllegalArgumentException.
			String rootPath = root.getCanonicalPath ();
			String path = f.getCanonicalPath ();
			// The separator is added before the prefix test so a sibling such as /r/ab is not
			// taken as inside /r/a; the base itself is allowed, which lets an empty name through.
			if (!path.equals (rootPath) && !path.startsWith (rootPath.endsWith (File.separator) ? rootPath :
				rootPath + File.separator)) {
				throw new IllegalArgumentException ("path is outside of " + root.getPath () + ": " + name);
			}
		}
		catch (IOException e) {
			throw new IllegalArgumentException ("could not resolve path: " + name, e);
		}
		return f;
	}

	public void deleteExportDir (LunaCollectionId lunaCollectionId, long exportId) {
		// The folder path is created if missing before being deleted; a failure is printed and not
		// thrown.
		File f = mapIdToDir (lunaCollectionId, EXPORT_DIR, String.valueOf (exportId));
		try {
			org.apache.commons.io.FileUtils.deleteDirectory (f);
		}
		catch (IOException e) {
			e.printStackTrace ();
		}
	}

	/** Map the given path to a directory path in content store
	 * @param ptPath
	 * @return a File that relates to the ptPath
	 */
	private File mapIdToDir (LunaCollectionId lunaCollectionId, String dir, String ptPath) {
		return mapIdToDir (lunaCollectionId, dir, ptPath, true);
	}

	/**
	 * Same as the typed variant but always pair-tree formats ptPath under the named folder; on
	 * failure the plain <repo>/<dir> folder is returned.
	 */
	private File mapIdToDir (LunaCollectionId lunaCollectionId, String dir, String ptPath, boolean mkDirs) {
		File file = null;
		if (collectionRepositoryPath != null) {
			logger.info (lunaCollectionId + " - " + dir + " - " + ptPath);
			if (collectionRepositoryPath.containsKey (lunaCollectionId)) {
				file = new File (new File (collectionRepositoryPath.get (lunaCollectionId)), dir);
				try {
					file = PairTreePathAlgorithm.formatToPath (
						collectionRepositoryPath.get (lunaCollectionId), pairLength, dir, ptPath, mkDirs
					);
					logger.info (file.getAbsolutePath ());
					return file;
				}
				catch (Exception ex) {
					logger.error ("mapidToDir", ex);
				}
			}
		}
		return file;
	}

	public void writeFile (File file, Document d, boolean rotate) {
		// Pretty-prints before delegating, so the string writer decides on the temp file, rotation
		// and the empty case.
		writeFile (file.getAbsolutePath (), BaseXMLDoc.prettyPrintXML (d).toString (), rotate);
	}

	public static void writeFile (String name, StringBuffer pageContent, boolean rotate) {
		writeFile (name, pageContent.toString (), rotate);
	}

	/**
	 * Shifts a file into numbered copies: with ROTATE_MAX 5, name.5.xml is deleted, name.4.xml
	 * becomes .5 and so on down to name.1.xml becoming .2, and finally name.xml becomes
	 * name.1.xml. Nothing happens when name.xml does not exist, and the name must contain a dot,
	 * which marks the extension.
	 */
	static void rotateFile (String name) {
		File current = new File (name);
		String ext = name.substring (name.lastIndexOf ("."));
		String base = name.substring (0, name.lastIndexOf ("."));
		if (current.exists ()) {
			for (int i = ROTATE_MAX; i > 0; i--) {
				File ft = new File (base + "." + i + ext);
				// For i below ROTATE_MAX a missing copy makes renameTo fail quietly, which leaves
				// any gaps in the numbering as they are.
				if (ft.exists () && i == ROTATE_MAX) {
					ft.delete ();
				}
				else {
					ft.renameTo (new File (base + "." + (i + 1) + ext));
				}
			}
			current.renameTo (new File (base + ".1" + ext));
		}
	}

	/**
	 * Moves an existing file into place under name, rotating first. renameTo is tried first and
	 * the commons-io move, which can copy across file systems, is the fallback. An empty data file
	 * is left where it is, though by then the rotation has already moved the current file to .1.
	 */
	static void writeFile (String name, File data, boolean rotate) throws IOException {
		if (rotate) {
			rotateFile (name);
		}
		if (data.length () > 0) {
			File newFile = new File (name);
			newFile.getParentFile ().mkdirs ();
			if (!data.renameTo (newFile)) {
				org.apache.commons.io.FileUtils.moveFile (data, newFile);
			}
		}
	}

	/**
	 * Writes string content to a .tmp file beside the target, rotates only after that write
	 * succeeded, then moves the temp file over the target. Empty content writes nothing but still
	 * rotates when asked, so the current file then becomes name.1.xml with no new current file.
	 */
	static void writeFile (String name, String data, boolean rotate) {
		if (data.length () > 0) {
			File tmp = new File (name + ".tmp");
			try {
				// The name must contain File.separator; callers in this class pass absolute paths
				// from getAbsolutePath.
				File f = new File (name.substring (0, name.lastIndexOf (File.separator)));
				f.mkdirs ();
				// written beside the target first, so a failed write leaves the current file in place
				org.apache.commons.io.FileUtils.write (tmp, data, "UTF-8");
				if (rotate) {
					rotateFile (name);
				}
				java.nio.file.Files.move (tmp.toPath (), new File (name).toPath (),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ex) {
				tmp.delete ();
				logger.error ("writeFile", ex);
				// After the temp file is removed, the IOException is rethrown unchecked, so
				// callers of the Document and StringBuffer forms see it without a throws clause.
				throw new RuntimeException ("could not write file: " + name, ex);
			}
		}
		else if (rotate) {
			rotateFile (name);
		}
	}

	public String readFile (File fn) throws IOException {
		return readFile (fn, false);
	}

	/**
	 * escapeInvalidXml runs the content through BaseXMLDoc before returning it; the one-argument
	 * form passes false.
	 */
	public String readFile (File fn, boolean escapeInvalidXml
	) throws IOException {
		logger.debug ("reading: " + fn.getAbsolutePath ());
		String fileContent = readFile (fn.getAbsoluteFile ().getAbsolutePath ()).toString ();
		if (escapeInvalidXml) {
			return BaseXMLDoc.escapeInvalidXMLCharacters (fileContent);
		}
		else {
			return fileContent;
		}
	}

	/**
	 * Reads UTF-8 text line by line and appends CRLF after each line, the last one included, so
	 * lone LF endings become CRLF. A missing or unreadable file is logged and gives an empty or
	 * partial buffer, not an exception.
	 */
	public StringBuffer readFile (String fn) {
		logger.debug (fn);
		StringBuffer data = new StringBuffer ();
		String s = "";
		BufferedReader in = null;
		try {
			in = new BufferedReader (new InputStreamReader (new FileInputStream (fn), "UTF-8"));
			while ((s = in.readLine ()) != null) {
				data.append (s + "\r\n");
			}
		}
		catch (IOException e) {
			logger.error ("readFile", e);
		}
		finally {
			if (in != null) {
				try {
					in.close ();
				}
				catch (IOException e) {
					logger.error ("readFile", e);
				}
			}
		}
		return data;
	}

	public String getCollectionName (LunaCollectionId lunaCollectionId) {
		return collectionName.get (lunaCollectionId);
	}

	/**
	 * Prepares one collection whose path is already in collectionRepositoryPath: creates its
	 * folder, loads or creates its schema, seeds the id counters from disk when the database has
	 * none, and loads the Sps and media-field settings. Errors are logged and rethrown.
	 */
	public boolean initialize (LunaCollectionId lunaCollectionId,
		Schema newCollectionSchema
	) throws Exception {
		logger.info ("initializing:" + lunaCollectionId.toString ());
		try {
			if (!lunaCollectionId.isValid ()) {
				throw new Exception ("Could not initialize Collection because collectionId or instiutionId were empty");
			}

			// Depends on initialize(Collection) having put the path first; with no entry, new
			// File((String) null) throws NullPointerException.
			File repo = new File (collectionRepositoryPath.get (lunaCollectionId));
			mkdir (repo);
			String thisCollectionRecordId = null;
			String thisCollectionEntityId = null;
			// The default collection gets an empty Schema and no id seeding.
			if (!lunaCollectionId.equals (com.selmevia.inscribe.domain.Collection.DEFAULT_LCID)) {
				loadSchema (lunaCollectionId, newCollectionSchema);
				long startTime = System.currentTimeMillis ();
				logger.info ("Getting the last record id for the collection " + lunaCollectionId + "  ..................");
				long thisCollectionsRecordIdFromDb = CollectionService.getMaxEntityId (
					lunaCollectionId, entityType.Record.toString ());

				// Only a counter below 1 triggers the folder scan, for example after
				// clearMaxEntityId set it to -1; a scan finding ids 7 and 12 stores 12.
				if (thisCollectionsRecordIdFromDb < 1) {
					thisCollectionRecordId = getLastId (new File (repo, entityType.Record.toString ()));
					// An empty scan result means no numbered folders, and the counter is left as
					// it is.
					if (StringUtils.isNotEmpty (thisCollectionRecordId)) {
						thisCollectionsRecordIdFromDb = Long.parseLong (thisCollectionRecordId);
						CollectionService.setMaxEntityId (
							lunaCollectionId, entityType.Record.toString (), thisCollectionsRecordIdFromDb);
						logger.info ("Time to get the last record id for the collection " + lunaCollectionId + " = " +
							(System.currentTimeMillis () - startTime));
					} //else nothing to do ... no records
				}

				long thisCollectionsEntityIdFromDb = CollectionService.getMaxEntityId (
					lunaCollectionId, entityType.Independent.toString ());

				if (thisCollectionsEntityIdFromDb < 1) {
					// Independent entities keep their own counter and are seeded the same way from
					// their own folder.
					thisCollectionEntityId = getLastId (new File (repo, entityType.Independent.toString ()));
					if (StringUtils.isNotEmpty (thisCollectionEntityId)) {
						CollectionService.setMaxEntityId (
							lunaCollectionId, entityType.Independent.toString (),
							Long.parseLong (thisCollectionEntityId)
						);
					}
					logger.info ("Time to get the last record id for the collection " + lunaCollectionId + " = " +
						(System.currentTimeMillis () - startTime));
				}
			}
			else {
				schema.put (lunaCollectionId, new Schema (lunaCollectionId, null));
			}

			// Sps and media fields are loaded for every collection, the default one included.
			loadSps (lunaCollectionId);
			loadMediaFields (lunaCollectionId);
			return true;
		}
		catch (Exception e) {
			logger.error ("Error while initializing the collection-" + lunaCollectionId, e);
			throw e;
		}
	}

	private String getLastId (File sub) {
		// Walks the pair-tree directories and returns the highest numeric id found
		String thisMaxId = "";
		if (null != sub && sub.isDirectory ()) {

			StringComparator comparator = new StringComparator ();
			File subDirs[] = sub.listFiles (new FilenameFilter () {

				public boolean accept (File dir, String name) {
					File thisFile = new File (dir.getPath () + File.separator + name);
					// Skips plain files, obj folders and a new folder so only id segments are
					// compared; every remaining name must parse as an Integer for
					// StringComparator.
					return (thisFile.isDirectory () && !name.equals ("obj") && !name.equalsIgnoreCase ("new"));
				}
			});

			if (null == subDirs || subDirs.length == 0) {
				return thisMaxId;
			}
			else {
				// Starts at -1 so any real id compares higher; a folder with no subfolders returns
				// the empty string, which the caller appends as nothing.
				thisMaxId = "-1";
				for (int incr = 0; incr < subDirs.length; incr++) {
					// A folder name shorter than pairLength ends an id; longer or equal names are
					// prefixes whose best nested id is appended. With pairLength 3 and folders
					// 123/45, 123/7 and 98, the 123 folder yields 45 over 7, giving 12345, which
					// beats 98.
					if (subDirs[ incr ].getName ().length () < pairLength) {
						if (comparator.compare (subDirs[ incr ].getName (), thisMaxId) > 0) {
							thisMaxId = subDirs[ incr ].getName ();
						}
					}
					else {
						String nestedMaxId = subDirs[ incr ].getName () + getLastId (subDirs[ incr ]);
						if (comparator.compare (nestedMaxId, thisMaxId) > 0) {
							thisMaxId = nestedMaxId;
						}
					}
				}
			}
		}
		return thisMaxId;
	}

	public void shutdown () {}

	protected File getFilePath (LunaCollectionId lunaCollectionId, entityType type) {
		return new File (new File (collectionRepositoryPath.get (lunaCollectionId)), type.toString ());
	}

	/**
	 * Reads the schema file into the cache, or when it is missing creates it from
	 * newCollectionSchema or a fresh default and writes it, then validates it and caches its name
	 * element as the collection name.
	 */
	protected void loadSchema (LunaCollectionId lunaCollectionId, Schema newCollectionSchema) throws Exception {
		File schemaFile = getFilePath (lunaCollectionId, entityType.Schema);
		mkdir (schemaFile);
		schemaFile = new File (schemaFile, lunaCollectionId + SCHEMA_SUFFIX + DOTXML);
		if (!schemaFile.exists ()) {
			if (newCollectionSchema == null) {
				schema.put (lunaCollectionId, new Schema (
					lunaCollectionId, CollectionTools.createNewSchema (lunaCollectionId)));
			}
			else {
				schema.put (lunaCollectionId, newCollectionSchema);
			}

			writeFile (schemaFile, schema.get (lunaCollectionId).getDocument (), true);
		}
		else {
			schema.put (
				lunaCollectionId, new Schema (lunaCollectionId, DocumentHelper.parseText (readFile (schemaFile)))
			);
		}

		Document doc = schema.get (lunaCollectionId).getDocument ();
		CollectionTools.validateSchema (doc, lunaCollectionId);
		collectionName.put (lunaCollectionId, doc.getRootElement ().elementText ("name"));
	}

	public void loadTemplate (String templateName) throws Exception {
		loadTemplate (templateName, null, null);
	}

	public void loadTemplate (String templateName, String templateDescription, String username) throws Exception {
		// Templates live in a Templates folder beside the default collection's folder: for a
		// default path /data/repo/DEFAULT~0~0 the folder is /data/repo/Templates.
		String imiRepositoryPath = collectionRepositoryPath.get (new LunaCollectionId ("DEFAULT~0~0"));
		File templateFile = new File (
			StringUtils.substring (
				imiRepositoryPath, 0, StringUtils.indexOf (imiRepositoryPath, "DEFAULT~0~0")),
			entityType.Templates.toString ()
		);

		mkdir (templateFile);
		// A missing template file is created from a blank template and written; an existing one is
		// parsed. Either way it ends in the cache, and validateTemplate runs after any write.
		templateFile = childOf (templateFile, templateName + TEMPLATE_SUFFIX + DOTXML);
		if (!templateFile.exists ()) {
			templates.put (
				templateName, new Template (CollectionTools.createNewTemplate (templateName, templateDescription,
					username
				))
			);
			writeFile (templateFile, templates.get (templateName).getDocument (), true);
		}
		else {
			templates.put (templateName, new Template (DocumentHelper.parseText (readFile (templateFile))));
		}

		Document doc = templates.get (templateName).getDocument ();
		CollectionTools.validateTemplate (doc, templateName);
	}

	public boolean deleteTemplate (String templateName) throws Exception {
		String imiRepositoryPath = collectionRepositoryPath.get (new LunaCollectionId ("DEFAULT~0~0"));
		File templateFile = new File (
			StringUtils.substring (
				imiRepositoryPath, 0, StringUtils.indexOf (imiRepositoryPath, "DEFAULT~0~0")),
			entityType.Templates.toString ()
		);
		templateFile = childOf (templateFile, templateName + TEMPLATE_SUFFIX + DOTXML);
		if (templateFile.exists ()) {
			// The cache entry is dropped before the delete is tried, so a failed delete returns
			// false with the template gone from memory but still on disk.
			templates.remove (templateName);
			if (templateFile.delete ()) {
				return true;
			}
		}
		return false;
	}

	public Collection<LunaCollectionId> listCollections () {
		// Returns the live key set of the schema cache, so it reflects later initialize calls.
		return schema.keySet ();
	}

	public Set<String> listTemplateNames () {
		Set<String> templateNames = templates.keySet ();
		// Sorted without regard to case; names differing only in case collapse to one entry.
		TreeSet<String> sortedTemplateNames = new TreeSet<String> (String.CASE_INSENSITIVE_ORDER);
		for (String tn : templateNames) {
			sortedTemplateNames.add (tn);
		}

		return sortedTemplateNames;
	}

	public boolean initialize (com.selmevia.inscribe.domain.Collection c) throws Exception {
		return initialize (c, null);
	}

	public boolean initialize (com.selmevia.inscribe.domain.Collection c,
		Schema newCollectionSchema
	) throws Exception {
		// Collections without a repository path are skipped and reported as false.
		String collectionRepositoryPath = c.getRepositoryPath ();
		if (collectionRepositoryPath != null) {
			this.collectionRepositoryPath.put (c.getId (), collectionRepositoryPath);
			return initialize (c.getId (), newCollectionSchema);
		}
		else {
			return false;
		}
	}

	/**
	 * Ensures the template folder exists, then loads every file whose name contains -template.xml
	 * after at least one character. loadTemplate looks each file up under the Templates folder
	 * derived from the default collection, not under templateBasePath.
	 */
	public void initializeTemplates (String templateBasePath) throws Exception {
		File dir = new File (templateBasePath);

		String[] children = dir.list ();

		if (children == null) {
			logger.error ("Invalid Template Directory.");
			logger.error ("Creating template directory: " + templateBasePath);
			mkdir (dir);
		}

		children = dir.list ();

		if (children != null) {
			// Either it's a new template base path or an existing template base path
			for (int i = 0; i < children.length; i++) {
				String filename = children[ i ];

				// For example report-template.xml gives the name report, while a file named just
				// -template.xml has index 0 and is skipped.
				if (StringUtils.indexOf (filename, TEMPLATE_SUFFIX + DOTXML) > 0) {
					String templateName = StringUtils.substring (
						filename, 0, StringUtils.indexOf (filename, TEMPLATE_SUFFIX + DOTXML));
					if (StringUtils.isNotBlank (templateName)) {
						loadTemplate (templateName);
					}
				}
			}
		}
		else {
			throw new Exception ("Invalid Template Directory.");
		}
	}

	/**
	 * File.mkdirs reports failure by returning false rather than throwing, so the catch covers
	 * only exceptions such as a SecurityException.
	 */
	protected void mkdir (File dir) throws Exception {
		if (!dir.exists ()) {
			try {
				dir.mkdirs ();
			}
			catch (Exception e) {
				throw new Exception ("could not create repository directory:" + dir.getAbsolutePath (), e);
			}
		}
	}

	public void logEvent (LunaCollectionId lunaCollectionId, entityType type, String identifier, String event, User user
	) {
		// The folder is not created here, so logging against an entity that was never saved fails
		// with an IOException that is only logged.
		File f = mapIdToDir (lunaCollectionId, type, identifier, false);
		try {
			// Runs of CR, LF and tab become two spaces so each event stays on one tab-separated
			// line of date, user and event.
			event = event.replaceAll ("(\r|\n|\t)+", "  ");
			FileWriter fw = new FileWriter (new File (f, "log.txt"), true);
			fw.write (CollectionTools.formatDate () + "\t" + user + "\t" + event + "\n");
			fw.close ();
		}
		catch (IOException ioe) {
			logger.error ("IOException: " + ioe.getMessage ());
		}
	}

	public List<String> getEvents (LunaCollectionId lunaCollectionId, entityType type, String identifier, String event,
		String user
	) {
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public Collection<String> listCategories (LunaCollectionId lunaCollectionId) {
		ArrayList<String> ret = new ArrayList<String> ();
		// An empty id makes mapIdToDir return the Category folder itself.
		File dir = mapIdToDir (lunaCollectionId, entityType.Category, "", false);
		for (String f : dir.list ()) {
			// Hidden entries and categories whose <name>.xml.deleted exists are left out.
			if (!f.startsWith (".") && !new File (new File (dir, f), f + ".xml" + DELETED_SUFFIX).exists ()) {
				ret.add (f);
			}
		}
		return ret;
	}

	public String getFile (LunaCollectionId lunaCollectionId, String name, String version) throws IOException {
		// Reads File/<name>/<name> as resolved by getFullPath.
		return FileUtils.readFile (new File (getFullPath (lunaCollectionId, name, version)));
	}

	public void saveFile (LunaCollectionId lunaCollectionId, File f) {
		try {
			// Moves f into File/<name>/<name>, creating folders and rotating the previous copy;
			// after a successful move f no longer exists at its old place.
			writeFile (
				new File (
					mapIdToDir (lunaCollectionId, entityType.File, f.getName ()), f.getName ()).getAbsolutePath (),
				f, true
			);
		}
		catch (IOException ex) {
			logger.error ("saveFile", ex);
		}
	}

	public void saveFile (LunaCollectionId lunaCollectionId, String dir, String ptPath, File f) {
		try {
			// The destination is the file name inside the pair-tree path of ptPath under dir, with
			// the name checked by childOf.
			writeFile (childOf (mapIdToDir (lunaCollectionId, dir, ptPath), f.getName ()).getAbsolutePath (), f, true);
		}
		catch (IOException ex) {
			logger.error ("saveFile", ex);
		}
	}

	public void saveFile (LunaCollectionId lunaCollectionId, entityType entityType, File f) {
		try {
			// Same move as the File-type save but for any entity type, so most types place the
			// file under the pair-tree path of its own name.
			writeFile (new File (mapIdToDir (
				lunaCollectionId, entityType, f.getName ()), f.getName ()).getAbsolutePath (), f, true
			);
		}
		catch (IOException ex) {
			logger.error ("saveFile", ex);
		}
	}

	public void saveDocument (LunaCollectionId lunaCollectionId, entityType entityType, Document document,
		String docName
	) {
		// Written without rotation, so the previous document of that name is replaced.
		writeFile (
			childOf (mapIdToDir (lunaCollectionId, entityType, docName), docName + DOTXML), document, false);
	}

	public void initializeManager (LunaCollectionId lunaCollectionId) {

	}

	public void initializeManager () {
	}

	public Collection<LunaCollectionId> listFiles (LunaCollectionId lunaCollectionId) {
		throw new UnsupportedOperationException ("Not supported yet.");
	}

	public String getFullPath (LunaCollectionId lunaCollectionId, String name, String version) {
		return childOf (mapIdToDir (lunaCollectionId, entityType.File, name, false), name).getAbsolutePath ();
	}

	private void loadSps (LunaCollectionId lunaCollectionId) throws Exception {
		// Sps entries come from MediaServiceFacade; each reload empties the Media/Sps folder and
		// writes sps.xml from them.
		Map<String, Sps> collectionsSps = MediaServiceFacade.getInstance ().getSpsByCollection (lunaCollectionId);

		File spsFolder = new File (getFilePath (lunaCollectionId, entityType.Media), "Sps");

		// Clean up the old mapping if it exists for reloading
		if (spsFolder.exists ()) {
			// Only plain files and empty folders directly inside are removed, since File.delete
			// does not remove a folder that still has contents.
			File filesToBeRemoved[] = spsFolder.listFiles ();
			for (File file : filesToBeRemoved) {
				file.delete ();
			}
		}
		mkdir (spsFolder);

		File spsFile = new File (spsFolder, "sps.xml");

		Map<String, String> spsMap = null;
		if (null != collectionsSps) {
			spsMap = new HashMap<String, String> ();
			SpsVo spsXml = new SpsVo ();
			for (String spsKey : collectionsSps.keySet ()) {
				spsXml.addSps (collectionsSps.get (spsKey));
				spsMap.put (spsKey, collectionsSps.get (spsKey).getUrl ());
			}

			// The folder was just cleared, so sps.xml is normally written again here; nothing is
			// written when the facade returns null.
			if (!spsFile.exists ()) {
				writeFile (spsFile, spsXml.getDocument (), false);
			}
		}
	}

	private void loadMediaFields (LunaCollectionId lunaCollectionId) throws Exception {
		// Field names come from the first column of Media/MediaFields.csv, read through JDBCReader
		// as comma-separated data; blank cells are skipped.
		File mediaFieldsFile = new File (getFilePath (lunaCollectionId, entityType.Media), "MediaFields.csv");
		List<String> fieldList = null;

		if (mediaFieldsFile.exists ()) {
			JDBCReader reader = new JDBCReader ();
			reader.configureCSV (mediaFieldsFile.getPath (), ",");
			ResultSet results = reader.getFileResults ();
			if (results != null) {
				fieldList = new ArrayList<String> ();
				while (results.next ()) {
					if (StringUtils.isNotBlank (results.getString (1))) {
						fieldList.add (results.getString (1));
					}
				}
			}
		}
		// Only a non-empty list is cached, so getMediaFields returns null for a collection without
		// the CSV or with only blank cells, unless an earlier load cached one.
		if (fieldList != null && !fieldList.isEmpty ()) {
			mediaFieldList.put (lunaCollectionId, fieldList);
		}
	}

	public List<String> getMediaFields (LunaCollectionId lunaCollectionId) {
		return mediaFieldList.get (lunaCollectionId);
	}

	/**
	 * Lists every id of a type by walking its pair-tree folders; returns null when the type folder
	 * is missing or holds no numeric folders.
	 */
	public List<String> getIds (LunaCollectionId lunaCollId, entityType type) {
		List<String> idList = null;
		File entityDir = new File (collectionRepositoryPath.get (lunaCollId), type.toString ());
		if (null != entityDir && entityDir.exists () && entityDir.isDirectory ()) {
			idList = getNestedIds (entityDir);
		}
		return idList;
	}

	/**
	 * Turns numeric pair-tree folders back into ids: a folder with no numeric subfolders is an id
	 * on its own, otherwise its name prefixes each nested id, and if it also holds an obj folder
	 * its own name is an id too. With folders 123/45 and 123/obj the result holds 12345 and 123.
	 */
	private List<String> getNestedIds (File dir) {
		List<String> ret = null;
		if (dir.isDirectory ()) {
			File subDirs[] = dir.listFiles (new FilenameFilter () {

				public boolean accept (File dir, String name) {
					File thisFile = new File (dir.getPath () + File.separator + name);
					return (thisFile.isDirectory () && StringUtils.isNumeric (name));
				}
			});

			if (null == subDirs || subDirs.length == 0) {
				return null;
			}
			else {
				ret = new ArrayList<String> ();
				for (File eachidDir : subDirs) {
					List<String> nestedSubDirs = getNestedIds (eachidDir);
					if (null == nestedSubDirs) {
						ret.add (eachidDir.getName ());
					}
					else {
						for (String childDir : nestedSubDirs) {
							ret.add (eachidDir.getName () + childDir);
						}
						File[] objDir = eachidDir.listFiles (new FilenameFilter () {

							public boolean accept (File dir, String name) {
								File thisFile = new File (dir.getPath () + File.separator + name);
								return (thisFile.isDirectory () && "obj".equals (name));
							}
						});
						if (null != objDir && objDir.length > 0) {
							ret.add (eachidDir.getName ());
						}
					}
				}
			}
		}
		return ret;
	}

	public void saveUser (User user) {

	}

	/**
	 * Caches and writes a template into the Templates folder beside the default collection's
	 * folder, rotating the previous file; unlike loadTemplate it does not validate the document.
	 */
	public void writeTemplate (String templateName, Document templateDoc) throws Exception {
		String imiRepositoryPath = collectionRepositoryPath.get (new LunaCollectionId ("DEFAULT~0~0"));
		File templateFile = new File (
			StringUtils.substring (
				imiRepositoryPath, 0, StringUtils.indexOf (imiRepositoryPath, "DEFAULT~0~0")),
			entityType.Templates.toString ()
		);

		mkdir (templateFile);
		templateFile = childOf (templateFile, templateName + TEMPLATE_SUFFIX + DOTXML);
		Template t = new Template (templateDoc, templateName);
		templates.put (templateName, t);
		writeFile (templateFile, templateDoc, true);
	}

	public void writeCollectionSchema (LunaCollectionId lunaCollectionId, Schema updatedCollectionSchema
	) throws Exception {
		// Writes updatedCollectionSchema into place, then validates the cached schema and
		// refreshes the cached collection name.
		File schemaFile = getFilePath (lunaCollectionId, entityType.Schema);
		mkdir (schemaFile);

		// keep one dated backup of the schema per day
		Calendar calendar = new GregorianCalendar ();
		SimpleDateFormat formatter = new SimpleDateFormat ("-yyyy-MMM-dd");

		File backupSchemaFile = new File (
			schemaFile, lunaCollectionId + SCHEMA_SUFFIX + formatter.format (calendar.getTime ()) + DOTXML);
		// The dated file is written only on the first save of a day and holds the updated schema;
		// its -yyyy-MMM-dd part uses the default locale, so the month is a localized abbreviation.
		if (!backupSchemaFile.exists () && updatedCollectionSchema != null) {
			writeFile (backupSchemaFile, updatedCollectionSchema.getDocument (), false);
		}

		schemaFile = new File (schemaFile, lunaCollectionId + SCHEMA_SUFFIX + DOTXML);
		// The main file and the cache change only when the schema file already exists; otherwise
		// the cached schema is validated unchanged.
		if (schemaFile.exists () && updatedCollectionSchema != null) {
			schema.put (lunaCollectionId, updatedCollectionSchema);
			writeFile (schemaFile, updatedCollectionSchema.getDocument (), true);
		}

		Document doc = schema.get (lunaCollectionId).getDocument ();
		CollectionTools.validateSchema (doc, lunaCollectionId);
		collectionName.put (lunaCollectionId, doc.getRootElement ().elementText ("name"));
	}

	public Map<LunaCollectionId, String> getAllCollectionRepositoryPath() {
		// Returns a copy, so changes to the result do not alter the registered paths.
		Map<LunaCollectionId, String> paths = new HashMap<LunaCollectionId, String> ();
		for (Map.Entry<LunaCollectionId, String> entry : collectionRepositoryPath.entrySet()) {
			paths.put(entry.getKey(), entry.getValue());
		}
		return paths;
	}

    public void purgeCollection(LunaCollectionId lunaCollectionId) {
		if (collectionRepositoryPath.containsKey (lunaCollectionId)) {
			File file = new File (collectionRepositoryPath.get (lunaCollectionId));
			// Deletes the collection folder with everything in it, ignoring failures; the cached
			// schema, path and other entries for the collection are kept.
			if (file.isDirectory()) {
				org.apache.commons.io.FileUtils.deleteQuietly(file);
			}
		}
    }

    /**
     * Orders id strings numerically, so "98" sorts below "123" although it is greater as text;
     * both strings must parse as Integer.
     */
    class StringComparator implements Comparator<String> {

        @Override
        public int compare(String str1, String str2) {
            return Integer.valueOf(str1).compareTo(Integer.valueOf(str2));
        }
    }
}
