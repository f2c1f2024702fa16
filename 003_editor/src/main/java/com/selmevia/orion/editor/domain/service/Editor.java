/*
 * Coordinates the editor's records, authorities and media across three stores: the file repository
 * that keeps their XML as committed versions and drafts, the search index written through the
 * searcher, and the front end reached through the publish queue and the media collection exporter.
 * The save paths write to the repository first and log the event, then index, and last publish or
 * unpublish. A record's index entry carries its linked media as getMediaXml loads them, and
 * committed media are served from mediaCache until a save or delete drops them. Collections are
 * read once into collectionCache, and labels live in a map that is written back to a serialized
 * file after each change made here. initialize expects the setters to have wired the
 * collaborators, and background jobs run on a Quartz scheduler that the first registerEvent
 * creates and shutdown stops.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.dao.BatchRestrictionOptionsDao;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.FindReplace;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.jaxb.FileImportStatusList;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.RestrictionActionService;
import com.selmevia.inscribe.service.SpsFixer;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaRecord;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.exporter.CsvExportProcessor;
import com.selmevia.orion.editor.exporter.ImageExportProcessor;
import com.selmevia.orion.editor.exporter.RecordDataExportManager;
import com.selmevia.orion.editor.exporter.XmlExportProcessor;
import com.selmevia.orion.editor.importer.JDBCLoader;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.orion.editor.jobs.AsyncJob;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.publisher.LibraryPublishManager;
import com.selmevia.orion.editor.publisher.ServiceProvider;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.restriction.RestrictionActionManager;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchDAO.INTERNAL;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The editor's facade (Spring bean "inscribe"): records, authorities and media of the collections,
 * kept as XML in the repository and indexed in the editor's own search core, with the services,
 * labels, filters, exports, publishing and restriction jobs around them.
 */
public class Editor implements ApplicationContextAware {

	private static final Logger logger = Logger.getLogger(Editor.class);

	/** How findAndReplace changes a value: the whole matching value, or the matching text inside it. */
	public enum replaceMode {
		VALUE, TEXT
	}

	/**
	 * Static, so getApplicationContext can serve code that holds no reference to this bean;
	 * registerEvent also puts it into the scheduler context under AsyncJob's key for the jobs it
	 * runs.
	 */
	private static ApplicationContext applicationContext;

	/** Query parameters of the library search language, as in "q_library_label=12". */
	private static final Pattern LIBRARY_PARAM = Pattern.compile(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX + "(\\w+)=([^&\\s]*)");

	/**
	 * Typed as FileRepository, though getRepository hands it out as a RepositoryDAO; record,
	 * media, template, draft and event-log calls all go through it.
	 */
	protected FileRepository repository;
	/**
	 * The editor's own index. The save paths write to it after the repository, and publishEntity
	 * commits it before queuing, so the queue's consumers find the new entries.
	 */
	protected SearchDAO searcher;
	protected FileManagerDAO fileManager;
	protected MediaManagerDAO mediaManager;
	protected MediaGeneratorDAO mediaGenerator;
	protected ExternalStorageDAO externalStorage;
	protected MediaCollectionExporter mediaCollectionExporter;
	protected RecordDataExportManager exportManager;
	/**
	 * May be null: publish then returns without queuing anything, and the records are still saved
	 * and indexed.
	 */
	protected LibraryPublishManager publishManager;
	protected RestrictionActionManager restrictionActionManager;

	protected CollectionService collectionService;
	protected MediaService mediaService;
	protected MediaBatchService mediaBatchService;
	protected ExportService exportService;
	protected MediaFilterService mediaFilterService;
	protected RestrictionActionService restrictionActionService;

	/** Committed media documents by "collection~mediaId"; dropped whenever the media changes. */
	protected Map<String, Document> mediaCache = new ConcurrentHashMap<String, Document>();

	/**
	 * Null until getCollectionCache first reads the collection service; initialize sets it back to
	 * null so that read happens again. Once filled it is a synchronized list, and the loops that
	 * walk it lock on it.
	 */
	protected List<Collection> collectionCache = null;
	/**
	 * Collection id string to the creator found in its schema, filled by getCollectionOwner. An
	 * entry is dropped when a refresh finds no owner or the collection is purged; a missing owner
	 * is not cached, so the schema is read again on the next call.
	 */
	protected Map<String, String> collectionOwners = new ConcurrentHashMap<String, String>();

	private List<String> datePatterns;
	private int defaultResultsSize = 50;
	private String watchDir;
	private String templatePath;
	private String defaultRepositoryBasePath;
	private String jobLogPath;
	private String labelStorePath;
	/**
	 * Compared in lower case by isValidDataFileExtension; loadDataFile reads "xls" as a
	 * spreadsheet, "csv" with commas, and any other extension as tab separated text.
	 */
	private List<String> dataFileExtensions = Arrays.asList("csv", "txt", "tab", "xls");
	private List<String> superAdminList = new ArrayList<String>();
	/**
	 * Null until the first registerEvent creates and starts it; shutdown stops it when it exists.
	 */
	private Scheduler scheduler;

	/**
	 * Label id to label, in insertion order. loadLabels fills it from labelStorePath, the methods
	 * that change it write it back through storeLabels, and new ids come from nextLabelId.
	 */
	private final Map<Integer, Label> labels = new LinkedHashMap<Integer, Label>();

	// ---------------------------------------------------------------------------------------
	// Start and stop
	// ---------------------------------------------------------------------------------------

	public static ApplicationContext getApplicationContext() {
		// Null until Spring has called setApplicationContext on an Editor bean.
		return applicationContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		// Written to the static field, so every Editor bean shares the context that was set last.
		applicationContext = ctx;
	}

	/**
	 * Init method: loads the collections into the cache and registers each one with the
	 * repository, reads the templates and the labels, and hands this facade to the publisher.
	 */
	public void initialize() throws Exception {
		// the default collection's folder is where new collections and the templates go
		if (StringUtils.isNotEmpty(defaultRepositoryBasePath)
			&& CollectionService.getCollectionById(Collection.DEFAULT_LCID) == null) {
			// Creates the default collection on its configured folder when a base path is set and
			// no default collection exists yet.
			CollectionService.createNewCollection(new Collection(Collection.DEFAULT_LCID, "DEFAULT", defaultRepositoryBasePath));
			// Setting the cache to null makes getCollectionCache read the service again, so the
			// list includes the new collection.
			collectionCache = null;
		}
		// May be null when no base path is configured and no default collection exists;
		// addMediaServerSps returns false for null, so nothing is written then.
		Collection defaultCollection = CollectionService.getCollectionById(Collection.DEFAULT_LCID);
		// Only a default collection with no SPS entries gets the media server's entries, and only
		// then is it written back and the cache emptied for a fresh read.
		if (addMediaServerSps(defaultCollection)) {
			CollectionService.updateCollection(defaultCollection);
			collectionCache = null;
		}
		// Fills the cache before the loop below; it stays null when the service failed or returned
		// no map.
		getCollectionCache();
		if (collectionCache != null) {
			for (Collection c : collectionCache) {
				// A collection that fails to initialize is logged and skipped, so one broken
				// collection does not stop the others or the start-up.
				try {
					repository.initialize(c, null);
				} catch (Exception e) {
					logger.error("Could not initialize collection " + c.getId(), e);
				}
			}
		}
		if (StringUtils.isNotEmpty(templatePath)) {
			// Templates are read only when a template path is configured.
			repository.initializeTemplates(templatePath);
		}
		loadLabels();
		// Done after the loading steps, so the facade is handed over with the collections,
		// templates and labels already in place.
		new ServiceProvider().setInscribe(this);
	}

	public void shutdown() {
		// The scheduler is stopped first; a failure there is logged and does not keep the searcher
		// and repository from shutting down.
		try {
			if (scheduler != null) {
				scheduler.shutdown();
			}
		} catch (Exception e) {
			logger.error("shutdown", e);
		}
		searcher.shutdown();
		repository.shutdown();
	}

	// ---------------------------------------------------------------------------------------
	// Collaborators
	// ---------------------------------------------------------------------------------------

	public RepositoryDAO getRepository() {
		return repository;
	}

	public SearchDAO getSearcher() {
		return searcher;
	}

	public FileManagerDAO getFileManager() {
		return fileManager;
	}

	public MediaManagerDAO getMediaManager() {
		return mediaManager;
	}

	public MediaGeneratorDAO getMediaGenerator() {
		return mediaGenerator;
	}

	public MediaCollectionExporter getMediaCollectionExporter() {
		return mediaCollectionExporter;
	}

	public List<String> getDatePatterns() {
		return datePatterns;
	}

	public int getDefaultResultsSize() {
		return defaultResultsSize;
	}

	public String getWatchDir() {
		return watchDir;
	}

	/** Media files can be imported only when a media generator is configured. */
	public boolean canProcessMedia() {
		// The media generator is set through setMediaGenerator and may be left unset.
		return mediaGenerator != null;
	}

	public boolean isValidDataFileExtension(String ext) {
		// Null-safe and case-insensitive: "CSV" and "csv" both match the default list.
		return ext != null && dataFileExtensions.contains(ext.toLowerCase());
	}

	public boolean isInSuperAdminList(User user) {
		// Matches the username exactly as written in the configured list, with no case folding.
		return user != null && user.getUsername() != null && superAdminList.contains(user.getUsername());
	}

	public void commitIndex() {
		// Makes pending index writes visible; loadDataFile calls it every 500 loaded records and
		// at the end, and replaceAll and mergeRecords call it once after their loops.
		searcher.commit();
	}

	// ---------------------------------------------------------------------------------------
	// Collections, schemas and templates
	// ---------------------------------------------------------------------------------------

	/** The collections the editor works on, read from the collection service on first use. */
	public synchronized List<Collection> getCollectionCache() {
		// The method is synchronized, so two first callers cannot both fill the cache.
		if (collectionCache == null) {
			try {
				// On an exception, or when the service returns null, the cache stays null and the
				// next call tries again.
				Map<String, Collection> all = collectionService.getAllCollections();
				if (all != null) {
					// Wrapped in a synchronized list; callers that iterate it still lock on the
					// list itself, as iteration of such a list requires.
					collectionCache = Collections.synchronizedList(new ArrayList<Collection>(all.values()));
				}
			} catch (Exception e) {
				logger.error("Could not read the collections", e);
			}
		}
		return collectionCache;
	}

	public void addToCollectionCache(Collection collection) {
		// A collection without SPS entries gets the media server's entries and is written back
		// before it is cached.
		if (addMediaServerSps(collection)) {
			CollectionService.updateCollection(collection);
		}
		SpsFixer.addCollectionBookSps(collection); // books are served as its images are (media type 7)
		List<Collection> cache = getCollectionCache();
		// A null cache means the service could not be read; an empty list is started so the
		// collection is still held.
		if (cache == null) {
			collectionCache = cache = Collections.synchronizedList(new ArrayList<Collection>());
		}
		// Removing by id first makes an add of a changed collection replace the old entry instead
		// of adding a second one.
		removeFromCollectionCache(collection);
		cache.add(collection);
	}

	/**
	 * Gives a collection that has no SPS entries those of the media server at the media manager's URL
	 * (editor.media.url), where the media processor puts the files: JPEG sizes 0-4 in Size0-Size4,
	 * the source (size 5) in SOURCE, JPEG 2000 (size 0) in JP2K, audio, video and other files (size 3)
	 * in AUDIO, VIDEO and MISC, and supplemental files (size 0, by their format and media type) in
	 * SUPPL. True when it added them.
	 */
	private boolean addMediaServerSps(Collection collection) {
		// Nothing is added to a null collection, one that has any SPS entry, or when there is no
		// media manager or it has no base URL.
		if (collection == null || !collection.getSpsMap().isEmpty() || mediaManager == null
			|| StringUtils.isEmpty(mediaManager.getBaseMediaURL())) {
			return false;
		}
		// With a base URL B each entry points to B?mediafile= plus a folder name, for example
		// B?mediafile=Size0 up to B?mediafile=Size4 for the loop below.
		String url = mediaManager.getBaseMediaURL() + "?mediafile=";
		// Five JPEG entries, resolutions 0 to 4; with the entries after the loop, a collection
		// gets 20 SPS entries in all.
		for (int res = 0; res < 5; res++) {
			collection.addSps(new Sps(res, 1, "JPEG", url + "Size" + res, 1));
		}
		collection.addSps(new Sps(5, 1, "SOURCE", url + "SOURCE", 1));
		collection.addSps(new Sps(0, 1, "JP2", url + "JP2K", 1));
		collection.addSps(new Sps(3, 2, "AUDIO", url + "AUDIO", 1));
		collection.addSps(new Sps(3, 3, "VIDEO", url + "VIDEO", 1));
		collection.addSps(new Sps(3, 5, "MISC", url + "MISC", 1));
		// Five formats share the SUPPL folder at resolution 0; the loop further down adds three
		// more SUPPL entries under another media type.
		for (String format : new String[] {"GIF", "PNG", "TIFF", "BMP", "MISC"}) {
			collection.addSps(new Sps(0, 1, format, url + "SUPPL", 1));
		}
		collection.addSps(new Sps(0, 2, "AUDIO", url + "SUPPL", 1));
		collection.addSps(new Sps(0, 3, "VIDEO", url + "SUPPL", 1));
		for (String format : new String[] {"PDF", "HTML", "MISC"}) {
			collection.addSps(new Sps(0, 5, format, url + "SUPPL", 1));
		}
		return true;
	}

	public void updateCollectionCache(Collection collection) {
		// Goes through addToCollectionCache, which drops the entry with the same id before adding,
		// so the update replaces it.
		addToCollectionCache(collection);
	}

	public void removeFromCollectionCache(Collection collection) {
		List<Collection> cache = getCollectionCache();
		if (cache != null && collection != null) {
			// Iterating a synchronized list needs the lock held by the caller; the list's own
			// methods lock on the same object.
			synchronized (cache) {
				// Walks backwards so remove(i) only shifts entries already checked; every entry
				// with the id is removed, duplicates included.
				for (int i = cache.size() - 1; i >= 0; i--) {
					if (cache.get(i).getId().equals(collection.getId())) {
						cache.remove(i);
					}
				}
			}
		}
	}

	public Collection getCollectionById(LunaCollectionId lunaCollectionId) {
		// A null id gives null without touching the cache or the service.
		if (lunaCollectionId == null) {
			return null;
		}
		List<Collection> cache = getCollectionCache();
		if (cache != null) {
			// The same lock as removeFromCollectionCache, so a concurrent removal cannot change
			// the list during the scan.
			synchronized (cache) {
				for (Collection c : cache) {
					if (lunaCollectionId.equals(c.getId())) {
						return c;
					}
				}
			}
		}
		// Not found in the cache: read from the service directly; the result is returned but not
		// added to the cache.
		try {
			return collectionService.getCollectionById(lunaCollectionId);
		} catch (Exception e) {
			logger.error("Could not read collection " + lunaCollectionId, e);
			return null;
		}
	}

	public String getCollectionName(LunaCollectionId lunaCollectionId) {
		return repository.getCollectionName(lunaCollectionId);
	}

	public String getCollectionOwner(String lunaCollectionId) {
		return getCollectionOwner(lunaCollectionId, false);
	}

	/**
	 * The owner of a collection is the creator recorded in its schema; refresh reads it again
	 * after the schema has changed.
	 */
	public String getCollectionOwner(String lunaCollectionId, boolean refresh) {
		if (lunaCollectionId == null) {
			return null;
		}
		// Reads the schema only when asked to refresh or when no owner is cached for the id.
		if (refresh || !collectionOwners.containsKey(lunaCollectionId)) {
			Schema schema = getSchema(lunaCollectionId);
			// A missing schema or schema document counts as having no owner.
			String owner = schema == null || schema.getDocument() == null ? null : CollectionTools.getCreator(schema.getDocument());
			if (owner == null) {
				// Dropped rather than kept, so a refresh that finds no owner does not leave the
				// old owner in place.
				collectionOwners.remove(lunaCollectionId);
				return null;
			}
			collectionOwners.put(lunaCollectionId, owner);
		}
		return collectionOwners.get(lunaCollectionId);
	}

	/** The ids of the users who created records or media in the given collections. */
	public List<String> getAllOwnersByCollections(List<String> collectionIds) {
		// A LinkedHashSet, so a user found in both facets is listed once, in the order first seen.
		Set<String> owners = new LinkedHashSet<String>();
		if (collectionIds == null || collectionIds.isEmpty()) {
			return new ArrayList<String>(owners);
		}
		// Builds a disjunction of cleaned ids: for collections "a~b~c" and "d~e~f" the clause ends
		// ":(a-b-c OR d-e-f)".
		StringBuilder q = new StringBuilder(INTERNAL._COLLECTION.toString()).append(":(");
		for (int i = 0; i < collectionIds.size(); i++) {
			q.append(i > 0 ? " OR " : "").append(cleanCollectionId(collectionIds.get(i)));
		}
		q.append(")");
		List<String> facets = Arrays.asList(INTERNAL._MEDIA_CREATED_BY.toString(), INTERNAL._RECORD_CREATED_BY.toString());
		// Asks for a single row with the id field only; the owners come from the facet counts, not
		// the rows.
		com.selmevia.orion.editor.support.SearchResponseDAO r =
			searcher.findRecords(null, null, null, null, q.toString(), Arrays.asList(INTERNAL._ID.toString()), null, facets, 0, 1);
		for (String facet : facets) {
			// A facet missing from the response is logged at debug level and the other facet is
			// still read.
			try {
				owners.addAll(r.getFacets(facet).keySet());
			} catch (Exception e) {
				logger.debug("no facet " + facet);
			}
		}
		return new ArrayList<String>(owners);
	}

	public Schema getSchema(LunaCollectionId lunaCollectionId) {
		// A null id gives null without calling the repository.
		return lunaCollectionId == null ? null : repository.getSchema(lunaCollectionId);
	}

	public Schema getSchema(String lunaCollectionId) {
		// An empty or null id string gives null instead of building a LunaCollectionId from it.
		return StringUtils.isEmpty(lunaCollectionId) ? null : getSchema(new LunaCollectionId(lunaCollectionId));
	}

	public Template getTemplate(String templateName) {
		return repository.getTemplate(templateName);
	}

	public Set<String> listTemplateNames() {
		return repository.listTemplateNames();
	}

	/** Field name to display name for the fields of one entity of the schema. */
	public LinkedHashMap<String, String> getEntityFields(Schema schema, String entityName) {
		// The schema must not be null; the map keeps the template's field order.
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		Template t = schema.getTemplate();
		for (String f : t.getEntityFields(entityName)) {
			ret.put(f, t.getDisplayName(f));
		}
		return ret;
	}

	public Map<String, String> getRecordFields(Schema schema, String part) {
		return getRecordFields(schema, part, false);
	}

	/**
	 * Field name to display name for the record part (the primary entity when part is empty) and
	 * its nested entities; authority (Independent) entities are included only when asked.
	 */
	public Map<String, String> getRecordFields(Schema schema, String part, boolean includeAuthorities) {
		return getRecordFields(schema, part, includeAuthorities, true);
	}

	/** As getRecordFields, leaving out the hidden fields unless includeHidden. */
	public Map<String, String> getRecordFields(Schema schema, String part, boolean includeAuthorities,
		boolean includeHidden) {
		Template t = schema.getTemplate();
		// An empty or null part starts from the template's primary entity.
		String start = StringUtils.isEmpty(part) ? t.getPrimaryEntityName() : part;
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		// If two entities share a field name, the later display name wins but the field keeps its
		// first position, as LinkedHashMap.put keeps an existing key where it is.
		addEntityFields(t, start, includeAuthorities, includeHidden, ret);
		return ret;
	}

	private void addEntityFields(Template t, String entityName, boolean includeAuthorities, boolean includeHidden,
		Map<String, String> ret) {
		// Hidden fields are left out unless includeHidden; with it, every field of the entity is
		// listed.
		for (String f : t.getEntityFields(entityName)) {
			if (includeHidden || t.getFieldType(f) != Template.fieldType.HIDDEN) {
				ret.put(f, t.getDisplayName(f));
			}
		}
		// Depth-first over child entities; an Independent child is skipped together with its whole
		// subtree unless includeAuthorities is set.
		for (String child : t.listEntities(entityName)) {
			if (includeAuthorities || t.getEntityType(child) != Template.entityType.Independent) {
				addEntityFields(t, child, includeAuthorities, includeHidden, ret);
			}
		}
	}

	/** Media field name to display name for the media fields configured for a collection. */
	public Map<String, String> getCollectionMediaFields(LunaCollectionId lunaCollectionId) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		// A null field list from the repository gives an empty map.
		List<String> fields = repository.getMediaFields(lunaCollectionId);
		if (fields != null) {
			for (String f : fields) {
				// Keys are the cleaned names; two raw names that clean to the same key leave one
				// entry, with the later display name.
				ret.put(MediaVo.cleanMediaFieldName(f), MediaVo.cleanMediaFieldNameForDisplay(f));
			}
		}
		return ret;
	}

	public Category getCategory(LunaCollectionId lunaCollectionId, String id, User user, int version) throws Exception {
		// The id "new" gives an empty category of type LIST without reading the repository.
		Category c = new Category(Category.type.LIST, lunaCollectionId, id, user);
		if (!"new".equals(id)) {
			Document d = repository.getRecord(lunaCollectionId, Template.entityType.Category, null, id, user, version);
			if (d != null) {
				// The root is detached first because a dom4j element can only be set as root of
				// another document once it has no parent.
				c.getDocument().setRootElement((Element) d.getRootElement().detach());
			}
		}
		return c;
	}

	public java.util.Collection<String> listCategories(LunaCollectionId lunaCollectionId) {
		return repository.listCategories(lunaCollectionId);
	}

	/** Creates the collection's bucket in the external storage when the collection uses the cloud. */
	public boolean createCloudCollectionBucket(LunaCollectionId lunaCollectionId) {
		Collection collection = getCollectionById(lunaCollectionId);
		// Returns false when the collection is unknown, not cloud enabled, or no external storage
		// is wired.
		if (collection == null || !collection.isCloudEnabled() || externalStorage == null) {
			return false;
		}
		try {
			Map<String, String> bucketLabels = new HashMap<String, String>();
			// The bucket is labelled with the cleaned id in lower case: "A~B~C" becomes "a-b-c".
			bucketLabels.put("collection", cleanCollectionId(lunaCollectionId.toString()).toLowerCase());
			// Success is a non-null answer from the storage; exceptions are logged and also give
			// false.
			return externalStorage.createCollectionBucket(lunaCollectionId,
				collection.getCloudStorageProperty().getCloudType(), bucketLabels) != null;
		} catch (Exception e) {
			logger.error("Could not create the bucket of " + lunaCollectionId, e);
			return false;
		}
	}

	/** Removes everything the editor holds for a collection: index, media rows and files. */
	public void purgeLibraryCollection(LunaCollectionId lunaCollectionId) throws Exception {
		// Index entries go first, then the media store's rows, then the repository's files.
		searcher.deleteByCollectionId(lunaCollectionId.toString());
		mediaService.deleteCollectionMedia(lunaCollectionId);
		repository.purgeCollection(lunaCollectionId);
		// The whole cache is cleared, since its keys would have to be scanned for the collection;
		// entries of other collections are read again on demand.
		mediaCache.clear();
		collectionOwners.remove(lunaCollectionId.toString());
	}

	/** Queues every active media of the collection (in records or unlinked) for publishing, batchSize ids at a time. */
	public void addToLunaIndex(LunaCollectionId lunaCollectionId, User user, int batchSize) throws Exception {
		Collection collection = getCollectionById(lunaCollectionId);
		// Selects committed entries with media status 1 that are neither Independent authorities
		// nor Project entries.
		String query = "-" + INTERNAL._TYPE + ":" + Template.entityType.Independent + " AND -" + INTERNAL._TYPE + ":"
			+ Template.entityType.Project + " AND " + INTERNAL._COMMIT + ":true AND " + INTERNAL._MEDIA_STATUS + ":1";
		com.selmevia.orion.editor.support.SearchResponseDAO r = searcher.findRecords(lunaCollectionId, null, null, null,
			query, Arrays.asList(INTERNAL._RECORDID.toString(), INTERNAL._MEDIAID.toString()), null, null, 0, -1);
		List<String> ids = new ArrayList<String>();
		int n = r.size();
		for (int i = 0; i < n; i++) {
			Map<String, java.util.Collection<Object>> doc = r.getResults(i);
			// A row without a record id gives a media-only id, as constructId is passed a null
			// record id.
			ids.add(InscribeMedia.constructId(lunaCollectionId, first(doc, INTERNAL._RECORDID), first(doc, INTERNAL._MEDIAID)));
			// Queues a chunk each time batchSize ids have gathered: 250 ids with batchSize 100 are
			// queued as 100 and 100, and the remaining 50 go after the loop. A batchSize of 0 or
			// less queues all ids in one entity.
			if (batchSize > 0 && ids.size() >= batchSize) {
				publish(ids, collection, user, PublishEntity.actionType.BATCH_UPDATE);
				ids = new ArrayList<String>();
			}
		}
		if (!ids.isEmpty()) {
			publish(ids, collection, user, PublishEntity.actionType.BATCH_UPDATE);
		}
	}

	/** Queues the removal of the whole collection from the front end's index. */
	public void purgeLunaIndex(LunaCollectionId lunaCollectionId, User user) throws Exception {
		// An empty id list with the PURGE action; an unknown collection makes publish return
		// without queuing.
		publish(new ArrayList<String>(), getCollectionById(lunaCollectionId), user, PublishEntity.actionType.PURGE);
	}

	private void publish(List<String> ids, Collection collection, User user, PublishEntity.actionType action) {
		// Nothing is queued without a publish manager, for an unknown collection, or for a
		// collection id that is not a valid collection.
		if (publishManager == null || collection == null || !collection.getId().isValidCollection()) {
			return;
		}
		try {
			publishManager.addPublishEntity(new PublishEntity(ids, collection, user, action), user);
		} catch (InterruptedException e) {
			// The entity is dropped, and the interrupt flag is set again so code further up the
			// thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/** Publishes one record (all its media) or one unlinked media to the front end. */
	private void publishEntity(LunaCollectionId lunaCollectionId, String recordId, String mediaId, User user) {
		// UPDATE is the action of the plain save paths.
		publishEntity(lunaCollectionId, recordId, mediaId, user, PublishEntity.actionType.UPDATE);
	}

	/** Queues the action (UPDATE, or DELETE to take it off the front end) for one record or media. */
	private void publishEntity(LunaCollectionId lunaCollectionId, String recordId, String mediaId, User user,
		PublishEntity.actionType action) {
		try {
			searcher.commit(); // the queue's consumers look the record's media up in the index
			List<String> ids = new ArrayList<String>();
			// One id per call: a record id with null media id for a record, a null record id for
			// an unlinked media.
			ids.add(InscribeMedia.constructId(lunaCollectionId, recordId, mediaId));
			publish(ids, getCollectionById(lunaCollectionId), user, action);
		} catch (Exception e) {
			logger.error("publish " + recordId + "/" + mediaId, e);
		}
	}

	private static String cleanCollectionId(String lunaCollectionId) {
		// "a~b~c" becomes "a-b-c", the form matched against the index's collection field in the
		// queries here and used for bucket labels.
		return lunaCollectionId.replace('~', '-');
	}

	private static String first(Map<String, java.util.Collection<Object>> doc, INTERNAL key) {
		// A null document, missing field or empty value list gives null.
		java.util.Collection<Object> v = doc == null ? null : doc.get(key.toString());
		// Only the first value counts: a field holding [42, 43] gives "42".
		return v == null || v.isEmpty() ? null : String.valueOf(v.iterator().next());
	}

	// ---------------------------------------------------------------------------------------
	// Records and authorities
	// ---------------------------------------------------------------------------------------

	public String generateId(LunaCollectionId lunaCollectionId) throws Exception {
		return generateId(lunaCollectionId, Template.entityType.Record);
	}

	public String generateId(LunaCollectionId lunaCollectionId, Template.entityType type) throws Exception {
		// The repository hands out the next id for the entity type; saveRecordInternal and
		// processAuthorities call this for ids that are empty or "new".
		return repository.generateId(lunaCollectionId, type);
	}

	public Record getRecord(LunaCollectionId lunaCollectionId, String id, User user) throws Exception {
		return getRecord(lunaCollectionId, Template.entityType.Record, "", id, user, -1, false);
	}

	/** With draft set, the draft of the record, or null when it has none. */
	public Record getRecord(LunaCollectionId lunaCollectionId, String id, User user, boolean draft) throws Exception {
		return getRecord(lunaCollectionId, Template.entityType.Record, "", id, user, -1, draft);
	}

	public Record getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String id,
		User user, int version) throws Exception {
		return getRecord(lunaCollectionId, type, entityName, id, user, version, false);
	}

	/** A version of a committed record, or with draft set its draft (as the controllers ask); null when that file does not exist. */
	public Record getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String id,
		User user, int version, boolean draft) throws Exception {
		// The repository's flag means committed, so it is the inverse of draft.
		boolean isCommitted = !draft;
		Document d = repository.getRecord(lunaCollectionId, type, entityName, id, user, version, isCommitted);
		if (d == null) {
			return null;
		}
		// The record is built with the collection's current schema, whatever version was read.
		Record r = new Record(getSchema(lunaCollectionId), id, d, type);
		// The draft flag lets callers tell the draft file from the committed one.
		if (!isCommitted) {
			r.setDraft(true);
		}
		return r;
	}

	public java.util.Collection<Element> listVersions(Template.entityType type, LunaCollectionId lunaCollectionId, String id,
		User user) throws Exception {
		return repository.listVersions(type, lunaCollectionId, id, user);
	}

	public Record saveRecord(Schema schema, Record record, User user, String event) throws Exception {
		// Uses the record's own type and id, committed, with authority processing.
		return saveRecord(schema, record.getType(), record.getId(), record, user, event, false);
	}

	public Record saveRecord(Schema schema, Template.entityType type, String id, Document doc, User user, String event)
		throws Exception {
		// Wraps a raw document in a Record of the schema before the same committed save.
		return saveRecord(schema, type, id, new Record(schema, id, doc, type), user, event, false);
	}

	public Record saveRecordDraft(Schema schema, Record record, User user, String event) throws Exception {
		// The same path as saveRecord but written as a draft, so it is not published.
		return saveRecord(schema, record.getType(), record.getId(), record, user, event, true);
	}

	/**
	 * Saves a record with its authorities: every authority entity inside it is saved as an
	 * Independent record of its own, and the media it lists are indexed with it.
	 */
	private Record saveRecord(Schema schema, Template.entityType type, String id, Record record, User user, String event,
		boolean draft) throws Exception {
		ArrayList<String> related = new ArrayList<String>();
		// Only full records carry authorities; start is the primary entity, so the record's own
		// entity is not saved as one.
		if (type == Template.entityType.Record) {
			processAuthorities(schema, record.getDocument().getRootElement(), related, event, user,
				schema.getTemplate().getPrimaryEntityName(), draft, 0);
		}
		List<String> mediaIds = record.getMappedMedias();
		if (type == Template.entityType.Record && record.getDocument().getRootElement().element(Record.MEDIALIST) == null
			&& StringUtils.isNotEmpty(id) && !"new".equals(id)) {
			// posted without a media list (the record page): the repository keeps the stored mapping, so it is indexed
			Record stored = getRecord(schema.getLunaCollectionId(), id, user);
			// A stored record that cannot be read leaves the media ids null, and loadMedia then
			// passes null on.
			mediaIds = stored == null ? null : stored.getMappedMedias();
		}
		// Indexing is on; the loaded media are the committed ones, and missing ids are skipped by
		// loadMedia.
		return saveRecordInternal(schema, type, id, record, related, loadMedia(schema.getLunaCollectionId(), mediaIds), user,
			event, draft, true);
	}

	public Record saveRecordInternal(Schema schema, Template.entityType type, String id, Record record,
		List<String> relatedEntities, List<MediaVo> linkedMedias, User user, String event, boolean draft, boolean index)
		throws Exception {
		// No unlinked media: only saveMapping passes those.
		return saveRecordInternal(schema, type, id, record, relatedEntities, linkedMedias, null, user, event, draft, index);
	}

	/**
	 * Writes the record to the repository (a draft, or a new committed version), logs the event,
	 * indexes it with its linked media (unlinked media are indexed on their own again) and
	 * publishes a committed record.
	 */
	private Record saveRecordInternal(Schema schema, Template.entityType type, String id, Record record,
		List<String> relatedEntities, List<MediaVo> linkedMedias, List<MediaVo> unlinkedMedias, User user, String event,
		boolean draft, boolean index) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		// An empty id or "new" gets a fresh id, so a posted "new" record returns with its
		// generated id set.
		if (StringUtils.isEmpty(id) || "new".equals(id)) {
			id = generateId(lcid, type);
		}
		record.setId(id);
		record.setMetaInfo(user, event);
		record.setDraft(draft);
		// The repository gets a clone, so nothing it does to the document reaches the record
		// returned to the caller; the last argument marks a committed save.
		repository.saveRecord(lcid, type, id, (Document) record.getDocument().clone(), user, !draft);
		// Logged after the write, so an event is only logged for a save that did not throw.
		repository.logEvent(lcid, type, id, event, user);
		if (index) {
			searcher.saveRecord(lcid, schema.getTemplate(), type, id, record, relatedEntities, linkedMedias, unlinkedMedias,
				user, false);
		}
		// Only committed full records are published; drafts and authorities are not.
		if (!draft && type == Template.entityType.Record) {
			publishEntity(lcid, id, null, user);
		}
		return record;
	}

	/** Stores a changed status of a record without a new version of its fields. */
	public void saveRecordStatus(Schema schema, Record record, User user) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		// The same event text is used for the log entry below, for example "status changed to X"
		// for status X.
		record.setMetaInfo(user, "status changed to " + record.getStatus());
		Document d = (Document) record.getDocument().clone();
		// These parts are cut from the copy only, so the stored status file has no fields, meta,
		// entities or media, while the record object keeps them for indexing.
		for (String part : new String[] {"meta", "entityList", "mediaFieldList", Record.MEDIALIST}) {
			Element e = d.getRootElement().element(part);
			if (e != null) {
				e.detach();
			}
		}
		repository.saveStatus(lcid, record.getType(), record.getId(), d);
		repository.logEvent(lcid, record.getType(), record.getId(), "status changed to " + record.getStatus(), user);
		searcher.saveRecord(lcid, schema.getTemplate(), record.getType(), record.getId(), record, new ArrayList<String>(),
			loadMedia(lcid, record.getMappedMedias()), null, user, false);
		// Published only when the record is committed, so a draft's status change stays off the
		// front end.
		if (record.getType() == Template.entityType.Record && record.getCommit()) {
			publishEntity(lcid, record.getId(), null, user);
		}
	}

	/** Links the given media to the record and unlinks the listed ids, then saves it committed. */
	public void saveRecordMapping(Schema schema, Record record, List<MediaVo> linkedMedias, List<String> unlinkMediaIds,
		User user) throws Exception {
		List<String> link = new ArrayList<String>();
		// A null list links nothing; only the ids of the given media are passed on.
		if (linkedMedias != null) {
			for (MediaVo m : linkedMedias) {
				link.add(m.getId());
			}
		}
		saveMapping(schema, record, link, unlinkMediaIds, user);
	}

	public void saveRecordMediaMapping(Schema schema, String recordId, List<String> mediaToLink, List<String> mediaToUnlink,
		User user) throws Exception {
		Record r = getRecord(schema.getLunaCollectionId(), recordId, user);
		// A record that cannot be read stops the change before anything is written.
		if (r == null) {
			throw new Exception("Record " + recordId + " not found");
		}
		saveMapping(schema, r, mediaToLink, mediaToUnlink, user);
	}

	private void saveMapping(Schema schema, Record r, List<String> link, List<String> unlink, User user) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		// A null mapping starts an empty list; ids added below are tracked in it so an id given
		// twice is linked once.
		List<String> mapped = r.getMappedMedias() == null ? new ArrayList<String>() : r.getMappedMedias();
		if (link != null) {
			for (String id : link) {
				if (!mapped.contains(id)) {
					// Ids must be numeric: a non-numeric one throws before anything is saved.
					r.addMedia(Long.parseLong(id));
					mapped.add(id);
				}
			}
		}
		List<MediaVo> unlinked = new ArrayList<MediaVo>();
		if (unlink != null) {
			for (String id : unlink) {
				// Only ids actually removed from the record are reloaded and unpublished; others
				// are ignored.
				if (r.removeMedia(Long.parseLong(id))) {
					// The committed media XML is kept so the indexer can index the media on its
					// own again.
					MediaVo m = getMediaXml(lcid, id, true);
					if (m != null) {
						unlinked.add(m);
					}
					// The record-media pair leaves the front end at once, before the record is
					// saved.
					unpublish(lcid, Arrays.asList(InscribeMedia.constructId(lcid, r.getId(), id)));
				}
			}
		}
		// an empty list (not null) lets the indexer keep the record's links to its authorities
		saveRecordInternal(schema, Template.entityType.Record, r.getId(), r, new ArrayList<String>(),
			loadMedia(lcid, r.getMappedMedias()), unlinked, user, "media mapping changed", false, true);
	}

	/** The committed media of the given ids; ids without media are skipped. */
	private List<MediaVo> loadMedia(LunaCollectionId lcid, List<String> mediaIds) {
		// Null or empty input gives null, not an empty list; callers pass that on to the indexer
		// as is.
		if (mediaIds == null || mediaIds.isEmpty()) {
			return null;
		}
		List<MediaVo> ret = new ArrayList<MediaVo>(mediaIds.size());
		for (String id : mediaIds) {
			// Reads the committed version only, so a media that exists only as a draft is skipped.
			MediaVo m = getMediaXml(lcid, id, true);
			if (m != null) {
				ret.add(m);
			}
		}
		return ret;
	}

	/**
	 * Saves every authority entity found below the given element (the start entity excepted) as
	 * an Independent record, giving new ones an id, and adds their authority ids to related.
	 */
	public void processAuthorities(Schema schema, Element entity, ArrayList<String> related, String event, User user,
		String start, boolean draft, long batchId) throws Exception {
		Template t = schema.getTemplate();
		LunaCollectionId lcid = schema.getLunaCollectionId();
		List<Element> entities = new ArrayList<Element>();
		// Collects every nested "entity" element, authorities inside authorities included, in
		// document order.
		collectEntities(entity, entities);
		for (Element e : entities) {
			String name = e.attributeValue("name");
			// Skipped: elements without a name, the start entity, entities that are not
			// Independent, and empty entities, which are not saved.
			if (name == null || name.equals(start) || t.getEntityType(name) != Template.entityType.Independent
				|| e.elements().isEmpty()) {
				continue;
			}
			String id = e.attributeValue("id");
			// A new id is written into the element itself, so the parent record saved afterwards
			// refers to the authority by that id.
			if (StringUtils.isEmpty(id)) {
				id = generateId(lcid, Template.entityType.Independent);
				e.addAttribute("id", id);
			}
			// Cloned, so the authority record's document does not take the element out of the
			// parent record.
			Record authority = new Record(schema, Template.entityType.Independent, (Element) e.clone(), id, user);
			// A positive batch id is stored on the authority, which getAuthorities then finds by
			// the batch field.
			if (batchId > 0) {
				authority.addBatchId(batchId);
			}
			// Saved without related entities or media, as a draft when the parent is, and indexed
			// on its own.
			saveRecordInternal(schema, Template.entityType.Independent, id, authority, null, null, null, user, event, draft, true);
			// The collected authority ids go into the parent record's index entry.
			related.add(CollectionTools.constructAuthorityId(lcid, id));
		}
	}

	private static void collectEntities(Element parent, List<Element> into) {
		// Recurses into every child, entity or not, so entities nested under plain elements are
		// found too; a parent comes before its children.
		for (Object o : parent.elements()) {
			Element child = (Element) o;
			if ("entity".equals(child.getName())) {
				into.add(child);
			}
			collectEntities(child, into);
		}
	}

	/** Makes the draft of a record or media the committed version. */
	public void commitRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String id, User user)
		throws Exception {
		// A media draft is saved again as committed; with no draft nothing happens, and records
		// are not looked up for this type.
		if (type == Template.entityType.Media) {
			MediaVo draft = getMediaXml(lunaCollectionId, id, false);
			if (draft != null) {
				saveMedia(lunaCollectionId, draft, user, "committed", true);
			}
			return;
		}
		Record draft = getRecord(lunaCollectionId, type, "", id, user, -1, true);
		if (draft != null) {
			// Goes through the private saveRecord, so authorities are saved and the record is
			// published as for any committed save.
			saveRecord(getSchema(lunaCollectionId), type, id, draft, user, "committed", false);
		}
	}

	/** Throws the draft of a record or media away and indexes the committed version again. */
	public void revertRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String id, User user)
		throws Exception {
		// The committed file is only rewritten when a draft was actually deleted.
		if (repository.deleteDraft(lunaCollectionId, type, id)) {
			// record.xml still holds the <commit>false</commit> the draft save wrote: committed again
			Document d = DocumentHelper.parseText(repository.getPart(lunaCollectionId, type, null, id, user,
				FileRepository.RECORD_FILE + ".xml"));
			// makeElement creates the commit element when it is missing, so the flag is set either
			// way.
			DocumentHelper.makeElement(d.getRootElement(), BaseXMLDoc.COMMIT).setText("true");
			repository.saveStatus(lunaCollectionId, type, id, d);
			// Dropped so the next read loads the restored committed media.
			mediaCache.remove(lunaCollectionId + "~" + id);
		}
		// Logged even when there was no draft to delete.
		repository.logEvent(lunaCollectionId, type, id, "draft reverted", user);
		// The committed version is indexed again, replacing what the draft's save indexed.
		if (type == Template.entityType.Media) {
			MediaVo m = getMediaXml(lunaCollectionId, id, true);
			if (m != null) {
				indexMedia(lunaCollectionId, m, user);
			}
		} else {
			Record r = getRecord(lunaCollectionId, type, "", id, user, -1, false);
			if (r != null) {
				searcher.saveRecord(lunaCollectionId, getSchema(lunaCollectionId).getTemplate(), type, id, r,
					new ArrayList<String>(), loadMedia(lunaCollectionId, r.getMappedMedias()), null, user, false);
			}
		}
	}

	public boolean deleteRecord(LunaCollectionId lunaCollectionId, String id, User user) throws Exception {
		return deleteRecord(lunaCollectionId, Template.entityType.Record, id, user);
	}

	/**
	 * Deletes a record or authority from the repository and the index; the media of a record stay,
	 * indexed on their own again, and leave the front end.
	 */
	public boolean deleteRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String id, User user)
		throws Exception {
		List<String> ids = new ArrayList<String>();
		if (type == Template.entityType.Record) {
			Record r = getRecord(lunaCollectionId, id, user);
			List<String> mediaIds = r == null ? null : r.getMappedMedias();
			// The record's own entry (no media part) plus one entry per linked media; the same ids
			// are used for the index and the front end.
			ids.add(CollectionTools.constructLunaMediaId(lunaCollectionId, id, null));
			if (mediaIds != null) {
				for (String mediaId : mediaIds) {
					ids.add(CollectionTools.constructLunaMediaId(lunaCollectionId, id, mediaId));
				}
			}
			// Removes the record's entries from the index before its media are indexed again.
			searcher.deleteByIds(ids, false);
			// The record's media are committed ones; each is indexed alone, as it no longer has a
			// record.
			List<MediaVo> orphans = loadMedia(lunaCollectionId, mediaIds);
			if (orphans != null) {
				for (MediaVo m : orphans) {
					searcher.saveMedia(lunaCollectionId, m.getId(), m, user, false);
				}
			}
			unpublish(lunaCollectionId, ids);
		} else if (type == Template.entityType.Media) {
			// Media go through deleteMedia, which logs its own event, and return its result here.
			return deleteMedia(lunaCollectionId, id, user);
		} else if (type != Template.entityType.Project) { // a project's entry is the repository's, by its bare id
			// Authorities are indexed under their authority id, not their bare id.
			searcher.deleteRecord(CollectionTools.constructAuthorityId(lunaCollectionId, id), false);
		}
		// The event is logged before the repository delete, so it is written even when the delete
		// then fails.
		repository.logEvent(lunaCollectionId, type, id, "deleted", user);
		return repository.deleteRecord(lunaCollectionId, type, id, user);
	}

	public boolean deleteRecordAndMedia(LunaCollectionId lunaCollectionId, String recordId, String mediaId, User user)
		throws Exception {
		// The && means the media is only deleted when the record delete returned true.
		return deleteRecord(lunaCollectionId, recordId, user) && deleteMedia(lunaCollectionId, mediaId, user);
	}

	/** Removes published documents from the front end's index. */
	private void unpublish(LunaCollectionId lcid, List<String> ids) {
		// Nothing is sent without an exporter, with no ids, or for an id that is not a valid
		// collection.
		if (mediaCollectionExporter == null || ids.isEmpty() || !lcid.isValidCollection()) {
			return;
		}
		try {
			// Locks the shared exporter so one thread's login, delete and commit are not
			// interleaved with another's.
			synchronized (mediaCollectionExporter) {
				mediaCollectionExporter.login();
				mediaCollectionExporter.deleteRecords(ids);
				mediaCollectionExporter.commit();
			}
		} catch (Exception e) {
			logger.error("Could not remove " + ids + " from the front end", e);
		}
	}

	/**
	 * Merges records into one: the values and media of every record of mergeIds are added to the
	 * record id, which is saved, and the merged records are deleted.
	 */
	public void mergeRecords(Schema schema, Template.entityType type, String entityName, String id,
		java.util.Collection<String> mergeIds, User user, LogObject log) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		id = StringUtils.defaultIfEmpty(InscribeMedia.getRecordId(id, true), id); // a full id, as the merge pages post
		// The target is read committed; when it is missing the merge stops before anything is
		// deleted.
		Record target = getRecord(lcid, type, entityName, id, user, -1, false);
		if (target == null) {
			log.log("record " + id + " not found\r\n");
			return;
		}
		Element targetList = target.getDocument().getRootElement().element("entityList");
		List<String> media = new ArrayList<String>();
		for (String mergeId : mergeIds) {
			mergeId = StringUtils.defaultIfEmpty(InscribeMedia.getRecordId(mergeId, true), mergeId);
			// Merging a record into itself is skipped, so the target is never deleted.
			if (mergeId.equals(id)) {
				continue;
			}
			Record other = getRecord(lcid, type, entityName, mergeId, user, -1, false);
			if (other == null) {
				log.log("record " + mergeId + " not found\r\n");
				continue;
			}
			Element otherList = other.getDocument().getRootElement().element("entityList");
			// Only the first entity of each entity list is merged, and only when both records have
			// a list.
			if (targetList != null && otherList != null) {
				mergeEntity(targetList.element("entity"), otherList.element("entity"));
			}
			if (other.getMappedMedias() != null) {
				media.addAll(other.getMappedMedias());
			}
			// The merged record is deleted before the target is saved; its media are indexed alone
			// until the target's save indexes them with it.
			deleteRecord(lcid, type, mergeId, user);
			log.log("merged " + mergeId + " into " + id + "\r\n");
		}
		// Media ids must be numeric; the ids of every merged record are added to the target.
		for (String m : media) {
			target.addMedia(Long.parseLong(m));
		}
		// The event lists the ids as given, for example "merged [12, 15]" for a list of 12 and 15.
		saveRecord(schema, type, id, target, user, "merged " + mergeIds, false);
		commitIndex();
	}

	/** Adds the field values of source that target does not have yet. */
	private static void mergeEntity(Element target, Element source) {
		// Either side missing leaves the target as it is.
		if (target == null || source == null) {
			return;
		}
		for (Object o : source.elements()) {
			Element field = (Element) o;
			// Nested entities are copied whole, not merged field by field.
			if ("entity".equals(field.getName())) {
				// Cloned because an element can belong to only one parent.
				target.add((Element) field.clone());
				continue;
			}
			boolean present = false;
			for (Object t : target.elements(field.getName())) {
				// Serialized XML is compared, so a field with the same name but any other value or
				// attribute is added as a further element.
				if (((Element) t).asXML().equals(field.asXML())) { // the same field (name) with the same values
					present = true;
				}
			}
			if (!present) {
				target.add((Element) field.clone());
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Media
	// ---------------------------------------------------------------------------------------

	/**
	 * The committed media XML or its draft; null when there is none. The media id may be given as
	 * the workspace's full id ("inst~coll~unique~record~media").
	 */
	public MediaVo getMediaXml(LunaCollectionId lunaCollectionId, String mediaId, boolean isCommitted) {
		if (lunaCollectionId == null || StringUtils.isEmpty(mediaId)) {
			return null;
		}
		// A full id is cut down to its media part; one that yields no media part gives null.
		if (mediaId.contains("~")) {
			mediaId = InscribeMedia.getMediaId(mediaId, true);
			if (mediaId == null) {
				return null;
			}
		}
		// Cache key of collection and media id: collection "a~b~c" and media "42" give "a~b~c~42".
		String key = lunaCollectionId + "~" + mediaId;
		// Only committed media are cached; drafts are read from the repository each time.
		if (isCommitted) {
			Document cached = mediaCache.get(key);
			if (cached != null) {
				// A clone is handed out, so a caller changing its MediaVo cannot change the cached
				// document.
				return new MediaVo(mediaId, (Document) cached.clone());
			}
		}
		MediaVo m = repository.getMedia(lunaCollectionId, mediaId, isCommitted);
		// A missing media is not cached, so the next call asks the repository again.
		if (m != null && isCommitted) {
			// The cache keeps its own clone, separate from the document returned.
			mediaCache.put(key, (Document) m.getDocument().clone());
		}
		return m;
	}

	/** As getMediaXml, but null when the media is restricted to other users. */
	public MediaVo getMediaXml(LunaCollectionId lunaCollectionId, String mediaId, boolean isCommitted, User user,
		boolean isSuperAdmin) {
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, isCommitted);
		// Super admins see any media; others only media that canAccess allows.
		if (m == null || isSuperAdmin || canAccess(m.getRestrictedTo(), m.getOwner(), user)) {
			return m;
		}
		return null;
	}

	private static boolean canAccess(List<String> restrictedTo, String owner, User user) {
		// An empty or missing restriction list leaves the item open to everyone, anonymous callers
		// included.
		if (restrictedTo == null || restrictedTo.isEmpty()) {
			return true;
		}
		// A restricted item is closed to a null user.
		if (user == null) {
			return false;
		}
		// Allowed when the list holds the username or the user id, or the user is the owner: with
		// list ["jo"], user 7 and owner "7", access is granted.
		return restrictedTo.contains(user.getUsername()) || restrictedTo.contains(String.valueOf(user.getId()))
			|| String.valueOf(user.getId()).equals(owner);
	}

	/**
	 * Writes the media XML (committed, or as draft), indexes it alone or with the records it is
	 * linked to, and publishes it when committed and active (takes it off the front end when inactive).
	 */
	public void saveMedia(LunaCollectionId lunaCollectionId, MediaVo media, User user, String event, boolean commit)
		throws Exception {
		media.setMetaInfo(user, event);
		media.setCommit(commit);
		// The repository gets a clone; commit decides between the committed file and the draft.
		repository.saveRecord(lunaCollectionId, Template.entityType.Media, media.getId(),
			(Document) media.getDocument().clone(), user, commit);
		repository.logEvent(lunaCollectionId, Template.entityType.Media, media.getId(), event, user);
		// The cached entry is dropped after the write, so the next read loads the saved version.
		mediaCache.remove(lunaCollectionId + "~" + media.getId());
		// Indexing returns the linked record ids, which decide the publish calls below.
		List<String> recordIds = indexMedia(lunaCollectionId, media, user);
		if (commit && !"1".equals(media.getStatus())) {
			// only active media are published (as MediaRecordMapper selects them); an inactive one leaves
			// the front end from every record it is linked to
			publishEntity(lunaCollectionId, null, media.getId(), user, PublishEntity.actionType.DELETE);
		} else if (commit) {
			// A media linked to no record is published on its own id.
			if (recordIds.isEmpty()) {
				publishEntity(lunaCollectionId, null, media.getId(), user);
			}
			// One publish per linked record, so each record-media pair on the front end is
			// updated.
			for (String recordId : recordIds) {
				publishEntity(lunaCollectionId, recordId, media.getId(), user);
			}
		}
	}

	/** Indexes a media alone, or with each record it is linked to; returns those record ids. */
	private List<String> indexMedia(LunaCollectionId lcid, MediaVo media, User user) throws Exception {
		// The links come from the index, so they reflect the last indexed state of the records.
		List<String> recordIds = findLinkedRecordIds(lcid, media.getId());
		if (recordIds.isEmpty()) {
			searcher.saveMedia(lcid, media.getId(), media, user, false);
		} else {
			// The schema is read once for all linked records.
			Schema schema = getSchema(lcid);
			for (String recordId : recordIds) {
				Record r = getRecord(lcid, recordId, user);
				if (r != null) {
					// A record that cannot be read is skipped; the media is then not indexed with
					// it.
					searcher.updateInscribeMedia(lcid, schema.getTemplate(), r, media, user, false);
				}
			}
		}
		return recordIds;
	}

	private List<String> findLinkedRecordIds(LunaCollectionId lcid, String mediaId) {
		List<String> ids = new ArrayList<String>();
		// Searches InscribeMedia entries whose media id equals the escaped id and fetches only
		// their record ids.
		com.selmevia.orion.editor.support.SearchResponseDAO r = searcher.findRecords(lcid, null,
			Template.entityType.InscribeMedia, null, INTERNAL._MEDIAID + ":" + ClientUtils.escapeQueryChars(mediaId),
			Arrays.asList(INTERNAL._RECORDID.toString()), null, null, 0, -1);
		int n = r.size();
		for (int i = 0; i < n; i++) {
			String id = first(r.getResults(i), INTERNAL._RECORDID);
			// Duplicate record ids are dropped, keeping first-seen order.
			if (id != null && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	public void updateMediasInSolr(LunaCollectionId lunaCollectionId, List<MediaVo> medias, User user, boolean commit)
		throws Exception {
		for (MediaVo m : medias) {
			indexMedia(lunaCollectionId, m, user);
		}
		// One commit after all media are indexed instead of one per media.
		if (commit) {
			searcher.commit();
		}
	}

	public boolean deleteMedia(LunaCollectionId lunaCollectionId, String mediaId, User user) {
		// The plain delete unlinks the media from its records and deletes its files.
		return deleteMedia(lunaCollectionId, mediaId, user, true, false);
	}

	/**
	 * Deletes a media: unlinks it from its records (when asked), removes its XML, index entry and
	 * published copies, and its row in the media store, with its files unless keepFiles (the files
	 * were moved elsewhere).
	 */
	public boolean deleteMedia(LunaCollectionId lunaCollectionId, String mediaId, User user, boolean unlinkRecords,
		boolean keepFiles) {
		try {
			List<String> recordIds = findLinkedRecordIds(lunaCollectionId, mediaId);
			// Records are unlinked first; each one is saved and its pair taken off the front end,
			// so no record lists the media once its XML is gone.
			if (unlinkRecords && !recordIds.isEmpty()) {
				Schema schema = getSchema(lunaCollectionId);
				for (String recordId : recordIds) {
					saveRecordMediaMapping(schema, recordId, null, Arrays.asList(mediaId), user);
				}
			}
			repository.deleteRecord(lunaCollectionId, Template.entityType.Media, mediaId, user);
			repository.logEvent(lunaCollectionId, Template.entityType.Media, mediaId, "deleted", user);
			mediaCache.remove(lunaCollectionId + "~" + mediaId);
			// The media's own entry, with no record part, leaves the index.
			searcher.deleteRecord(CollectionTools.constructLunaMediaId(lunaCollectionId, null, mediaId), false);
			unpublish(lunaCollectionId, Arrays.asList(InscribeMedia.constructId(lunaCollectionId, null, mediaId)));
			// With keepFiles only the media store's row is deleted; otherwise the media manager
			// deletes the media.
			if (keepFiles) {
				mediaService.deleteMediaById(Long.parseLong(mediaId), lunaCollectionId);
			} else {
				mediaManager.deleteMedia(getCollectionById(lunaCollectionId), Long.parseLong(mediaId));
			}
			return true;
		} catch (Exception e) {
			logger.error("Could not delete media " + mediaId + " of " + lunaCollectionId, e);
			return false;
		}
	}

	/** Sets the status (0 disabled, 1 enabled) of each media and saves it committed. */
	public void updateMediaStatus(LunaCollectionId lunaCollectionId, User user, List<String> mediaIds, String status)
		throws Exception {
		for (String id : mediaIds) {
			// Media without a committed version are skipped without error.
			MediaVo m = getMediaXml(lunaCollectionId, id, true);
			if (m != null) {
				m.replaceStatus(status);
				saveMedia(lunaCollectionId, m, user, "status changed to " + status, true);
			}
		}
	}

	/** Changes the descriptive values of a media; empty values are left as they are. */
	public void updateMedia(LunaCollectionId lunaCollectionId, User user, String mediaId, String title, String description,
		String copyright, String tag, String status, boolean commit) throws Exception {
		// The draft is preferred, so edits build on unsaved changes before falling back to the
		// committed version.
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, false);
		if (m == null) {
			m = getMediaXml(lunaCollectionId, mediaId, true);
		}
		if (m == null) {
			throw new Exception("Media " + mediaId + " not found");
		}
		if (title != null) {
			replaceField(m, "title", m.getTitle(), title);
		}
		if (description != null) {
			replaceField(m, "description", m.getDescription(), description);
		}
		if (copyright != null) {
			replaceField(m, "copyright", m.getCopyright(), copyright);
		}
		if (StringUtils.isNotEmpty(tag)) {
			m.updateField("tag", tag);
		}
		if (StringUtils.isNotEmpty(status)) {
			m.replaceStatus(status);
		}
		// commit decides whether the edited media is saved as committed or as a draft.
		saveMedia(lunaCollectionId, m, user, "media edited", commit);
	}

	/** Sets a field of the media XML to the value: replaced when it has one (MediaVo's setters add values), else added. */
	private static void replaceField(MediaVo m, String name, String current, String value) throws Exception {
		// No current value: the field is added; otherwise its value is updated.
		if (current == null) {
			m.addField(name, value);
		} else {
			m.updateField(name, value);
		}
	}

	/** Makes refMediaId the reference (thumbnail) image of the media, and marks it referenced. */
	public void updateMediaXmlReferenceImage(LunaCollectionId lunaCollectionId, MediaVo media, String refMediaId, User user)
		throws Exception {
		// The reference must exist as a committed media, or nothing is changed.
		MediaVo ref = getMediaXml(lunaCollectionId, refMediaId, true);
		if (ref == null) {
			throw new Exception("Reference media " + refMediaId + " not found");
		}
		// Any existing reference image is removed first, so the new one replaces it.
		if (media.getReferenceMediaId() != null) {
			media.removeReferenceImage();
		}
		// The reference is stored in the media XML as a built Media; the edited media itself is
		// not saved here, so the caller saves it.
		media.addReferenceImage(constructMedia(ref, getCollectionById(lunaCollectionId), user));
		// The reference media is only saved when it is not already marked referenced.
		if (!ref.isReferenced()) {
			ref.setReferenced(true);
			saveMedia(lunaCollectionId, ref, user, "used as reference image of " + media.getId(), true);
		}
	}

	public void unlinkReferenceMedia(LunaCollectionId lunaCollectionId, String mediaId, User user) throws Exception {
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, true);
		if (m == null) {
			throw new Exception("Media " + mediaId + " not found");
		}
		String refId = m.getReferenceMediaId();
		// A media without a reference image throws before anything is saved.
		if (refId == null) {
			throw new Exception("Media " + mediaId + " has no reference image");
		}
		m.removeReferenceImage();
		saveMedia(lunaCollectionId, m, user, "reference image removed", true);
		// An empty reference id skips the update of the former reference media.
		MediaVo ref = StringUtils.isEmpty(refId) ? null : getMediaXml(lunaCollectionId, refId, true);
		if (ref != null) {
			ref.setReferenced(false);
			saveMedia(lunaCollectionId, ref, user, "no longer reference image of " + mediaId, true);
		}
	}

	/**
	 * Pairs a newly uploaded file with the media of the batch that share its base name: with
	 * option 1 the new media becomes their reference image, with option 2 they become its
	 * reference image; 0 does nothing.
	 */
	public void addReferenceImage(String fileName, int option, LunaCollectionId lunaCollectionId, String batchId, User user)
		throws Exception {
		// An option of 0 or below, or no file name, does nothing.
		if (option <= 0 || StringUtils.isEmpty(fileName)) {
			return;
		}
		String base = baseName(fileName);
		Map<String, String> batchMedia = getBatchMediaFiles(lunaCollectionId, batchId);
		String uploadedId = null;
		// The uploaded media is found by its exact file name; with several matches the last one
		// wins.
		for (Map.Entry<String, String> e : batchMedia.entrySet()) {
			if (fileName.equals(e.getValue())) {
				uploadedId = e.getKey();
			}
		}
		if (uploadedId == null) {
			return;
		}
		for (Map.Entry<String, String> e : batchMedia.entrySet()) {
			// Pairs on the base name, ignoring case: "Page1.tif" pairs with "page1.jpg".
			if (e.getKey().equals(uploadedId) || !base.equalsIgnoreCase(baseName(e.getValue()))) {
				continue;
			}
			// Upload "page1.tif" as media 11 beside "page1.jpg" as media 10: option 1 gives media
			// 10 the reference 11, and any other positive option gives 11 the reference 10.
			String target = option == 1 ? e.getKey() : uploadedId;
			String ref = option == 1 ? uploadedId : e.getKey();
			MediaVo m = getMediaXml(lunaCollectionId, target, true);
			if (m != null) {
				updateMediaXmlReferenceImage(lunaCollectionId, m, ref, user);
				// Saved here because updateMediaXmlReferenceImage only changes the media in
				// memory.
				saveMedia(lunaCollectionId, m, user, "reference image added", true);
			}
		}
	}

	private static String baseName(String fileName) {
		// Cuts at the last dot: "a.b.jpg" gives "a.b"; a name without a dot, or starting with its
		// only dot like ".x", stays whole.
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** Media id to file name for the media of one batch, from the index. */
	private Map<String, String> getBatchMediaFiles(LunaCollectionId lcid, String batchId) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		String fileField = MediaVo.INDEX_FIELD.FILENAME.toString();
		// Fetches the media id and file name of every indexed entry of the batch.
		com.selmevia.orion.editor.support.SearchResponseDAO r = searcher.findRecords(lcid, null, null, null,
			INTERNAL._MEDIA_BATCHID + ":" + ClientUtils.escapeQueryChars(batchId),
			Arrays.asList(INTERNAL._MEDIAID.toString(), fileField), null, null, 0, -1);
		int n = r.size();
		for (int i = 0; i < n; i++) {
			Map<String, java.util.Collection<Object>> doc = r.getResults(i);
			String id = first(doc, INTERNAL._MEDIAID);
			java.util.Collection<Object> f = doc.get(fileField);
			// Entries without a media id or file name are skipped; only the first file name value
			// is kept.
			if (id != null && f != null && !f.isEmpty()) {
				ret.put(id, String.valueOf(f.iterator().next()));
			}
		}
		return ret;
	}

	/** Links every media of a batch to the records whose link field holds its file name. */
	public int applyBatchLinking(int linkOption, String linkField, String lunaCollectionId, String batchId, User user)
		throws Exception {
		int links = 0;
		// Each file name is handled by applySingleMediaLinking, which reads the batch's files
		// again from the index.
		for (String fileName : getBatchMediaFiles(new LunaCollectionId(lunaCollectionId), batchId).values()) {
			// The total is the sum of records linked per file.
			links += applySingleMediaLinking(fileName, linkOption, linkField, lunaCollectionId, batchId, user);
		}
		return links;
	}

	/**
	 * Links the media of the batch with this file name to the records whose link field equals
	 * the file name (option 1) or the name without extension (option 2); returns the number of
	 * records linked.
	 */
	public int applySingleMediaLinking(String fileName, int linkOption, String linkField, String lunaCollectionId,
		String batchId, User user) throws Exception {
		LunaCollectionId lcid = new LunaCollectionId(lunaCollectionId);
		String mediaId = null;
		for (Map.Entry<String, String> e : getBatchMediaFiles(lcid, batchId).entrySet()) {
			// The media is found by exact file name; with several matches the last one wins.
			if (e.getValue().equals(fileName)) {
				mediaId = e.getKey();
			}
		}
		// Without a matching media or a link field nothing is linked and 0 is returned.
		if (mediaId == null || StringUtils.isEmpty(linkField)) {
			return 0;
		}
		Schema schema = getSchema(lcid);
		// Option 2 matches the name without extension, any other option the full file name:
		// "page1.jpg" gives "page1" or "page1.jpg".
		String value = linkOption == 2 ? baseName(fileName) : fileName;
		// A phrase query on the link field with quotes escaped, excluding authorities: link field
		// "ref" and value "page1" give ref:"page1" AND a negated Independent type clause.
		com.selmevia.orion.editor.support.SearchResponseDAO r = searcher.findRecords(lcid, schema.getTemplate(), null, null,
			linkField + ":\"" + value.replace("\"", "\\\"") + "\" AND -" + INTERNAL._TYPE + ":"
				+ Template.entityType.Independent,
			Arrays.asList(INTERNAL._RECORDID.toString()), null, null, 0, -1);
		// A record matched by several entries, one per linked media, is counted once.
		Set<String> recordIds = new LinkedHashSet<String>();
		int n = r.size();
		for (int i = 0; i < n; i++) {
			String id = first(r.getResults(i), INTERNAL._RECORDID);
			if (id != null) {
				recordIds.add(id);
			}
		}
		for (String recordId : recordIds) {
			// Each record is saved committed; one that already lists the media is saved again
			// without a new link, and is still counted.
			saveRecordMediaMapping(schema, recordId, Arrays.asList(mediaId), null, user);
		}
		return recordIds.size();
	}

	/** The resolution files of a media as stored in the media store, else as its XML lists them. */
	public List<ImageResFile> getMediaInfoList(LunaCollectionId lunaCollectionId, MediaVo media) throws Exception {
		// The media id must be numeric; the store's files are used when it has any.
		Media m = mediaService.getMediaById(lunaCollectionId, Long.parseLong(media.getId()));
		if (m != null && m.getImageFiles() != null && !m.getImageFiles().isEmpty()) {
			return m.getImageFiles();
		}
		return media.getMediaInfoList();
	}

	/** A media of the media store built from its XML: files, URLs, descriptive values and restriction. */
	public Media constructMedia(MediaVo mediaVo, Collection collection, User user) throws Exception {
		LunaCollectionId lcid = collection.getId();
		// StringUtils.isNumeric is true for an empty string in commons-lang 2, so isNotEmpty is
		// needed too; an empty or non-numeric type becomes 1.
		int type = StringUtils.isNumeric(mediaVo.getMediaType()) && StringUtils.isNotEmpty(mediaVo.getMediaType())
			? Integer.parseInt(mediaVo.getMediaType()) : 1;
		String lps = null;
		try {
			// An exception while reading the LPS value is treated as no LPS.
			lps = mediaVo.getLpsValue();
		} catch (Exception e) {
			lps = null;
		}
		Media m = new Media(lcid, Long.parseLong(mediaVo.getId()), type, StringUtils.isEmpty(lps) ? null : new Lps(lps),
			mediaVo.getFileName());
		// A batch id that is empty or not numeric leaves the batch unset.
		if (StringUtils.isNumeric(mediaVo.getBatchId()) && StringUtils.isNotEmpty(mediaVo.getBatchId())) {
			m.setBatchId(Long.parseLong(mediaVo.getBatchId()));
		}
		m.setImageFiles(mediaVo.getMediaInfoList());
		boolean hasRef = StringUtils.isNotEmpty(mediaVo.getReferenceMediaId());
		// Five URLs, sizes 0 to 4, each filled in from the collection's SPS entries.
		for (int i = 0; i <= 4; i++) {
			m.addMediaUrl(MediaVo.fillSpsInUrl(mediaVo.getUrlSize(i, false, false, hasRef), collection));
		}
		m.setTitle(mediaVo.getTitle());
		m.setDescription(mediaVo.getDescription());
		m.setCopyright(mediaVo.getCopyright());
		// An empty or non-numeric status leaves the Media's default.
		if (StringUtils.isNumeric(mediaVo.getStatus()) && StringUtils.isNotEmpty(mediaVo.getStatus())) {
			m.setStatus(Short.parseShort(mediaVo.getStatus()));
		}
		m.setReferenced(mediaVo.isReferenced());
		m.setPermittedUsers(mediaVo.getRestrictedTo());
		// The owner comes from the schema through the owner cache.
		m.setCollectionOwner(getCollectionOwner(lcid.toString()));
		return m;
	}

	/**
	 * The non-internal fields of one search result. A Solr document's field map answers get() only: its field
	 * names are then those the collection's template gives the index.
	 */
	private Map<String, String> summaryFields(Map<String, java.util.Collection<Object>> result, LunaCollectionId lcid) {
		List<String> names = new ArrayList<String>();
		try {
			// A map that does not support keySet throws UnsupportedOperationException, which
			// switches to the template's field list.
			names.addAll(result.keySet());
		} catch (UnsupportedOperationException e) {
			Schema schema = getSchema(lcid);
			if (schema != null && schema.getTemplate().getFieldList() != null) {
				for (String f : schema.getTemplate().getFieldList()) {
					// Each template field is asked for under its index name, as for a Record
					// entity.
					names.add(searcher.getInternalFieldName(f, schema.getTemplate(), Template.entityType.Record));
				}
			}
		}
		Map<String, String> summary = new LinkedHashMap<String, String>();
		for (String name : names) {
			java.util.Collection<Object> values = result.get(name);
			// Internal keys and fields without values are left out; several values are joined, so
			// ["a", "b"] gives "a; b".
			if (!INTERNAL.isKey(name) && values != null && !values.isEmpty()) {
				summary.put(name, StringUtils.join(values, "; "));
			}
		}
		return summary;
	}

	/**
	 * An InscribeMedia from one search result: the media with its record, commit flag, status and
	 * summary fields; the status is the media's own, the record's for a record without media.
	 */
	public InscribeMedia constructMedia(Map<String, java.util.Collection<Object>> result, Collection collection, User user)
		throws Exception {
		String mediaId = first(result, INTERNAL._MEDIAID);
		String recordId = first(result, INTERNAL._RECORDID);
		String commit = first(result, INTERNAL._COMMIT);
		String status = first(result, INTERNAL._STATUS);
		Map<String, String> summary = summaryFields(result, collection.getId());
		// The committed media is preferred; its draft is used when only a draft exists.
		MediaVo mediaVo = mediaId == null ? null : getMediaXml(collection.getId(), mediaId, true);
		if (mediaVo == null && mediaId != null) {
			mediaVo = getMediaXml(collection.getId(), mediaId, false);
		}
		Media media = mediaVo == null ? null : constructMedia(mediaVo, collection, user);
		InscribeMedia im;
		if (recordId != null) {
			// The status is the media's own when there is a media, else the result's status field,
			// and 0 when that is missing or not numeric.
			im = new InscribeMedia(collection.getId(), recordId, media, Boolean.parseBoolean(commit),
				media != null ? media.getStatus()
					: StringUtils.isNumeric(status) && StringUtils.isNotEmpty(status) ? Short.parseShort(status) : 0, summary,
				getCollectionOwner(collection.getId().toString()));
		} else {
			// A result without a record id is a media-only item; its status is not set here.
			im = new InscribeMedia(collection.getId(), null, media);
			im.setCommitted(Boolean.parseBoolean(commit));
			im.setSummaryFields(summary);
		}
		return im;
	}

	// ---------------------------------------------------------------------------------------
	// Search
	// ---------------------------------------------------------------------------------------

	/**
	 * Turns the library parameters of a query ("q_library_label=3", "q_library_batch=12",
	 * "q_library_permittedUser=jo", "q_library_restrictionOption=1", other "q_library_field=value")
	 * into index clauses; the rest of the query stays as written.
	 */
	protected String translateQuery(String query) {
		if (StringUtils.isBlank(query)) {
			return query;
		}
		// Matches the prefix, a word name, "=", and a value up to the next "&" or whitespace.
		Matcher m = LIBRARY_PARAM.matcher(query);
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		while (m.find()) {
			found = true;
			String name = m.group(1);
			String value = m.group(2).replaceAll("&+$", "");
			String clause;
			if ("label".equals(name)) {
				clause = labelClause(value);
			} else if ("batch".equals(name)) {
				clause = INTERNAL._MEDIA_BATCHID + ":" + ClientUtils.escapeQueryChars(value);
			} else if ("permittedUser".equals(name)) {
				clause = INTERNAL._MEDIA_RESTRICTED_TO + ":" + ClientUtils.escapeQueryChars(value);
			} else if ("restrictionOption".equals(name)) {
				// "1" keeps only media whose restriction field has any value; any other value
				// negates the clause and keeps only unrestricted media.
				clause = ("1".equals(value) ? "" : "-") + INTERNAL._MEDIA_RESTRICTED_TO + ":[* TO *]";
			} else {
				// Any other name is taken as an index field and its value escaped.
				clause = name + ":" + ClientUtils.escapeQueryChars(value);
			}
			// quoteReplacement keeps backslashes and "$" in the clause from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(clause));
		}
		m.appendTail(sb);
		// The remaining "&" joiners become AND: "q_library_batch=12&title:x" turns into the batch
		// clause, " AND ", then "title:x".
		return found ? sb.toString().replace("&", " AND ").trim() : query;
	}

	private String labelClause(String labelId) {
		// A label id that is empty, not numeric or unknown gives no label.
		Label label = StringUtils.isNumeric(labelId) && StringUtils.isNotEmpty(labelId) ? labels.get(Integer.valueOf(labelId)) : null;
		List<String> ids = label == null ? null : label.getMediaIds();
		if (ids == null || ids.isEmpty()) {
			// A missing or empty label gives a clause on media id "-1", so the label filter stays
			// in the query rather than falling away.
			return INTERNAL._MEDIAID + ":\"-1\"";
		}
		StringBuilder sb = new StringBuilder(INTERNAL._MEDIAID.toString()).append(":(");
		for (int i = 0; i < ids.size(); i++) {
			// Only the last part of each stored id counts: "a~b~c~5~42" and "a~b~c~~43" give ":(42
			// OR 43)".
			String[] parts = ids.get(i).split("~", -1);
			sb.append(i > 0 ? " OR " : "").append(ClientUtils.escapeQueryChars(parts[parts.length - 1]));
		}
		return sb.append(")").toString();
	}

	/** Escapes the words of a quick search, keeping wildcards. */
	private static String quickSearch(String text) {
		// A blank text, or one with a colon (taken as a field query), is passed on as written.
		if (StringUtils.isBlank(text) || text.contains(":")) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		for (String term : StringUtils.split(text)) {
			// Each word is escaped and then "*" is set free again, so "c++ map*" becomes "c\+\+
			// map*".
			sb.append(sb.length() > 0 ? " " : "").append(ClientUtils.escapeQueryChars(term).replace("\\*", "*"));
		}
		return sb.toString();
	}

	private com.selmevia.orion.editor.support.SearchResponseDAO search(LunaCollectionId lcid, Template.entityType type,
		String entityName, String query, String filterQuery, List<String> fields, List<String> sort, List<String> facets,
		int start, int num) {
		// Without a collection no template is passed, so field names are not translated through
		// one.
		Schema schema = lcid == null ? null : getSchema(lcid);
		// Library parameters are translated in the query only; the filter query is passed as
		// given.
		return searcher.findRecords(lcid, schema == null ? null : schema.getTemplate(), type, entityName,
			translateQuery(query), filterQuery, fields, sort, facets, start, num);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, List<String> fields, List<String> sort,
		List<String> facets) {
		// From row 0 with num -1, as the other full searches here pass.
		return search(lunaCollectionId, type, entityName, query, null, fields, sort, facets, 0, -1);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, List<String> fields, List<String> sort,
		List<String> facets, User user) {
		return search(lunaCollectionId, type, entityName, query, null, fields, sort, facets, 0, -1);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, List<String> fields, List<String> sort,
		List<String> facets, int start, int num) {
		return search(lunaCollectionId, type, entityName, query, null, fields, sort, facets, start, num);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, List<String> fields, List<String> sort,
		List<String> facets, int start, int num, User user) {
		return search(lunaCollectionId, type, entityName, query, null, fields, sort, facets, start, num);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, String filterQuery, List<String> fields,
		List<String> sort, List<String> facets, int start, int num) {
		return search(lunaCollectionId, type, entityName, query, filterQuery, fields, sort, facets, start, num);
	}

	public com.selmevia.orion.editor.support.SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId,
		Template.entityType type, String entityName, String query, String filterQuery, List<String> fields,
		List<String> sort, List<String> facets, int start, int num, User user) {
		return search(lunaCollectionId, type, entityName, query, filterQuery, fields, sort, facets, start, num);
	}

	/** The fields of the first match, or an empty map. */
	public Map<String, java.util.Collection<Object>> findRecord(LunaCollectionId lunaCollectionId, Template.entityType type,
		String entityName, String query, List<String> fields, List<String> sort, List<String> facets) {
		com.selmevia.orion.editor.support.SearchResponseDAO r =
			search(lunaCollectionId, type, entityName, query, null, fields, sort, facets, 0, 1);
		// Asks for one row; no match gives an empty map, not null.
		return r.size() > 0 ? r.getResults(0) : new HashMap<String, java.util.Collection<Object>>();
	}

	public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String query, List<String> fields,
		List<String> sort, List<String> facets, int start, int num) throws Exception {
		return findMedia(lunaCollectionId, null, query, fields, sort, facets, start, num, null);
	}

	public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String query, List<String> fields,
		List<String> sort, List<String> facets, User user) throws Exception {
		return findMedia(lunaCollectionId, null, query, fields, sort, facets, 0, -1, user);
	}

	public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String query, List<String> fields,
		List<String> sort, List<String> facets, int start, int num, User user) throws Exception {
		return findMedia(lunaCollectionId, null, query, fields, sort, facets, start, num, user);
	}

	/** Media (linked to a record or not) of one collection matching the query, one page. */
	public InscribeMediaSearchResult findMedia(LunaCollectionId lunaCollectionId, String entityName, String query,
		List<String> fields, List<String> sort, List<String> facets, int start, int num, User user) throws Exception {
		List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>();
		lcids.add(lunaCollectionId);
		// Runs as a one-collection search without filters, quick search or display fields.
		return findRecordMedia(lcids, user, query, null, null, false, fields, null, sort, facets, start, num);
	}

	public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> collectionIds, User user, String query,
		String includeMediaFilter, String excludeMediaFilter, boolean isQuickSearch, List<String> fields,
		List<String> sort, List<String> facets, int start, int num) throws Exception {
		// Without display fields, each item keeps all its summary fields.
		return findRecordMedia(collectionIds, user, query, includeMediaFilter, excludeMediaFilter, isQuickSearch, fields,
			null, sort, facets, start, num);
	}

	/**
	 * Media of several collections matching the query and the include/exclude filters; the
	 * summary fields of each media are the collection's display fields when given. The facet
	 * counts are those of the media restrictions when asked for, else of the first facet.
	 */
	public InscribeMediaSearchResult findRecordMedia(List<LunaCollectionId> collectionIds, User user, String query,
		String includeMediaFilter, String excludeMediaFilter, boolean isQuickSearch, List<String> fields,
		Map<LunaCollectionId, List<String>> displayFields, List<String> sort, List<String> facets, int start, int num)
		throws Exception {
		// records without media are items of their own (an id with no media part), as constructMedia reads them
		StringBuilder fq = new StringBuilder(INTERNAL._TYPE.toString()).append(":(").append(Template.entityType.Media)
			.append(" OR ").append(Template.entityType.InscribeMedia).append(" OR ").append(Template.entityType.Record).append(")");
		// Maps the cleaned id found in each result back to the collection id it came from.
		Map<String, LunaCollectionId> byCleanId = new HashMap<String, LunaCollectionId>();
		if (collectionIds != null && !collectionIds.isEmpty()) {
			// For "a~b~c" the filter gains " AND " plus the collection field and ":(a-b-c)".
			fq.append(" AND ").append(INTERNAL._COLLECTION).append(":(");
			int i = 0;
			for (LunaCollectionId lcid : collectionIds) {
				byCleanId.put(cleanCollectionId(lcid.toString()), lcid);
				fq.append(i++ > 0 ? " OR " : "").append(cleanCollectionId(lcid.toString()));
			}
			fq.append(")");
		}
		if (StringUtils.isNotBlank(includeMediaFilter)) {
			// The include filter is wrapped in parentheses and joined with AND.
			fq.append(" AND (").append(includeMediaFilter.trim()).append(")");
		}
		if (StringUtils.isNotBlank(excludeMediaFilter)) {
			// The exclude filter is joined with a space only, so it must carry its own operator,
			// as in "-field:value".
			fq.append(" ").append(excludeMediaFilter.trim());
		}
		List<String> flds = null;
		// When fields are requested, the five internal fields constructMedia reads are added; a
		// null or empty list is passed as null.
		if (fields != null && !fields.isEmpty()) {
			flds = new ArrayList<String>(fields);
			for (INTERNAL k : new INTERNAL[] {INTERNAL._MEDIAID, INTERNAL._RECORDID, INTERNAL._COLLECTION, INTERNAL._COMMIT,
				INTERNAL._STATUS}) {
				if (!flds.contains(k.toString())) {
					flds.add(k.toString());
				}
			}
		}
		// A single collection is passed to search so its template translates the query; several
		// give no template.
		LunaCollectionId single = collectionIds != null && collectionIds.size() == 1 ? collectionIds.get(0) : null;
		com.selmevia.orion.editor.support.SearchResponseDAO r = search(single, null, null,
			isQuickSearch ? quickSearch(query) : query, fq.toString(), flds, sort, facets, start, num);
		List<InscribeMedia> medias = new ArrayList<InscribeMedia>();
		int n = r.size();
		for (int i = 0; i < n; i++) {
			Map<String, java.util.Collection<Object>> doc = r.getResults(i);
			String clean = first(doc, INTERNAL._COLLECTION);
			// A result whose collection field is missing or unknown falls back to the single
			// collection, if any.
			LunaCollectionId lcid = clean != null && byCleanId.containsKey(clean) ? byCleanId.get(clean) : single;
			Collection collection = lcid == null ? null : getCollectionById(lcid);
			// Results of unknown collections are skipped, so a page can hold fewer items than the
			// total found suggests.
			if (collection == null) {
				continue;
			}
			InscribeMedia im = constructMedia(doc, collection, user);
			// Keeps only the display fields, in their given order, that the item's summary has.
			if (displayFields != null && displayFields.get(lcid) != null && im.getSummaryFields() != null) {
				Map<String, String> summary = new LinkedHashMap<String, String>();
				for (String f : displayFields.get(lcid)) {
					if (im.getSummaryFields().containsKey(f)) {
						summary.put(f, im.getSummaryFields().get(f));
					}
				}
				im.setSummaryFields(summary);
			}
			medias.add(im);
		}
		InscribeMediaSearchResult result = new InscribeMediaSearchResult(r.totalNumFound(), medias);
		if (facets != null && !facets.isEmpty()) {
			// The restriction facet wins when it was asked for; otherwise only the first requested
			// facet is returned.
			String facet = facets.contains(INTERNAL._MEDIA_RESTRICTED_TO.toString())
				? INTERNAL._MEDIA_RESTRICTED_TO.toString() : facets.get(0);
			try {
				result.setFacetList(r.getFacets(facet));
			} catch (Exception e) {
				logger.debug("no facet " + facet);
			}
		}
		return result;
	}

	public List<InscribeMedia> getMediaList(LunaCollectionId lunaCollectionId, List<String> mediaIds) throws Exception {
		return getMediaList(lunaCollectionId, mediaIds, null);
	}

	/**
	 * The media of the given ids (full ids, media ids or a project's "record-media"), each with the first record it is
	 * linked to.
	 */
	public List<InscribeMedia> getMediaList(LunaCollectionId lunaCollectionId, List<String> mediaIds, User user)
		throws Exception {
		List<InscribeMedia> ret = new ArrayList<InscribeMedia>();
		Collection collection = getCollectionById(lunaCollectionId);
		for (String given : mediaIds) {
			// Three id forms: a full "~" id gives its media part, "5-42" gives "42", and "42"
			// stays "42".
			String id = given != null && given.contains("~") ? InscribeMedia.getMediaId(given, true)
				: given != null && given.contains("-") ? StringUtils.substringAfterLast(given, "-") : given;
			MediaVo m = getMediaXml(lunaCollectionId, id, true);
			// Committed means a committed version exists; a draft-only media is listed as not
			// committed.
			boolean committed = m != null;
			if (m == null) {
				m = getMediaXml(lunaCollectionId, id, false);
			}
			// Missing media are skipped, and with an unknown collection every id is.
			if (m == null || collection == null) {
				continue;
			}
			List<String> records = findLinkedRecordIds(lunaCollectionId, id);
			// Only the first linked record is attached, as found by findLinkedRecordIds.
			InscribeMedia im = new InscribeMedia(lunaCollectionId, records.isEmpty() ? null : records.get(0),
				constructMedia(m, collection, user));
			im.setCommitted(committed);
			ret.add(im);
		}
		return ret;
	}

	/**
	 * One page of media given by label ids ("collection~record~media"; "-" may stand for "~"),
	 * with the total count of ids.
	 */
	public InscribeMediaSearchResult getMediaList(List<String> ids, int offset, int size, User user) throws Exception {
		List<InscribeMedia> page = new ArrayList<InscribeMedia>();
		int from = Math.max(offset, 0);
		// A size of 0 or less takes every id from the offset: offset 10 with size 5 over 12 ids
		// reads ids 10 and 11.
		int to = size > 0 ? Math.min(ids.size(), from + size) : ids.size();
		for (int i = from; i < to; i++) {
			// A leading "-" or "~" is dropped and both separators split: "a~b~c~5~42" gives
			// collection "a~b~c" and media "42"; fewer than four parts are skipped.
			String[] parts = ids.get(i).replaceFirst("^[-~]", "").split("[~-]", -1);
			if (parts.length < 4) {
				continue;
			}
			LunaCollectionId lcid = new LunaCollectionId(parts[0] + "~" + parts[1] + "~" + parts[2]);
			page.addAll(getMediaList(lcid, Arrays.asList(parts[parts.length - 1]), user));
		}
		// The total is the number of ids given, not the number of media found.
		return new InscribeMediaSearchResult(ids.size(), page);
	}

	/** The authority records of one entity created by one upload batch, as media-like entries. */
	public List<InscribeMedia> getAuthorities(LunaCollectionId lunaCollectionId, String entityName, int batchId, int start,
		int num, User user) throws Exception {
		com.selmevia.orion.editor.support.SearchResponseDAO r = search(lunaCollectionId, Template.entityType.Independent,
			entityName, INTERNAL._RECORD_BATCHID + ":" + batchId, null, null, null, null, start, num);
		List<InscribeMedia> ret = new ArrayList<InscribeMedia>();
		int n = r.size();
		for (int i = 0; i < n; i++) {
			Map<String, java.util.Collection<Object>> doc = r.getResults(i);
			// The authority id is cut from the index id.
			String id = CollectionTools.getAuthorityId(first(doc, INTERNAL._ID));
			Map<String, String> summary = summaryFields(doc, lunaCollectionId);
			InscribeMedia im = new InscribeMedia(lunaCollectionId, id, null);
			im.setCommitted(Boolean.parseBoolean(first(doc, INTERNAL._COMMIT)));
			im.setSummaryFields(summary);
			ret.add(im);
		}
		return ret;
	}

	public List<InscribeMediaRecord> getFullMediaRecords(String lunaCollectionId, String batchId, List<String> recordFields,
		String[] filenames, User user) throws Exception {
		return getFullMediaRecords(lunaCollectionId, batchId, recordFields, filenames, user, 0, -1, false);
	}

	/**
	 * The media of a batch (or of the given file names, as the uploader sends them) with the values of the requested
	 * record fields of the record each one is linked to; mediaOnly leaves the record values out.
	 */
	public List<InscribeMediaRecord> getFullMediaRecords(String lunaCollectionId, String batchId, List<String> recordFields,
		String[] filenames, User user, int start, int num, boolean mediaOnly) throws Exception {
		LunaCollectionId lcid = new LunaCollectionId(lunaCollectionId);
		StringBuilder q = new StringBuilder();
		if (StringUtils.isNotEmpty(batchId)) {
			// For batch "7" and files ["a.jpg", "b.jpg"] the query is the batch clause for 7, "
			// AND ", then the file name clause ":(a.jpg OR b.jpg)".
			q.append(INTERNAL._MEDIA_BATCHID).append(":").append(ClientUtils.escapeQueryChars(batchId));
		}
		if (filenames != null && filenames.length > 0) {
			q.append(q.length() > 0 ? " AND " : "").append(MediaVo.INDEX_FIELD.FILENAME).append(":(");
			for (int i = 0; i < filenames.length; i++) {
				q.append(i > 0 ? " OR " : "").append(ClientUtils.escapeQueryChars(filenames[i]));
			}
			q.append(")");
		}
		List<String> fields = new ArrayList<String>();
		if (!mediaOnly && recordFields != null) {
			fields.addAll(recordFields);
		}
		// With neither batch nor files the query is empty; an empty field list is passed as null.
		InscribeMediaSearchResult r = findMedia(lcid, null, q.toString(), fields.isEmpty() ? null : fields, null, null,
			start, num, user);
		List<InscribeMediaRecord> ret = new ArrayList<InscribeMediaRecord>();
		for (InscribeMedia im : r.getMediaList()) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			if (!mediaOnly && im.getSummaryFields() != null) {
				values.putAll(im.getSummaryFields());
			}
			// An empty record id is stored as null, for media linked to no record.
			String recordId = StringUtils.isEmpty(im.getRecordId()) ? null : im.getRecordId();
			InscribeMediaRecord imr = new InscribeMediaRecord(recordId, lcid, values, false);
			imr.setMedia(im);
			ret.add(imr);
		}
		return ret;
	}

	/** Values of a field starting with prefix, as "value&&&count". */
	public java.util.Collection<String> listValuesForField(LunaCollectionId lunaCollectionId, Template.entityType type,
		String entityName, String field, String prefix, int num, User user) {
		Schema schema = getSchema(lunaCollectionId);
		return valueList(searcher.getUniqueValueList(lunaCollectionId, schema == null ? null : schema.getTemplate(), type,
			entityName, field, prefix, num), prefix, num);
	}

	/** The facet values of a value-list response that start with prefix, as "value&&&count". */
	private static java.util.Collection<String> valueList(com.selmevia.orion.editor.support.SearchResponseDAO r, String prefix,
		int num) {
		List<String> ret = new ArrayList<String>();
		// The num limit counts across all facet fields, and 0 or below means no limit.
		for (String facet : r.getFacetFields(0).keySet()) {
			for (Map.Entry<String, Long> e : r.getFacets(facet).entrySet()) {
				// The prefix match ignores case, and each entry reads like "Paris&&&12" for value
				// Paris counted 12 times.
				if ((num <= 0 || ret.size() < num) && (StringUtils.isEmpty(prefix) || StringUtils.startsWithIgnoreCase(e.getKey(), prefix))) {
					ret.add(e.getKey() + "&&&" + e.getValue());
				}
			}
		}
		return ret;
	}

	/** Values of an authority field starting with prefix, each cut to maxLength characters. */
	public java.util.Collection<String> listValuesForEntity(LunaCollectionId lunaCollectionId, String entityName,
		String field, String prefix, int num, int maxLength, User user) {
		Schema schema = getSchema(lunaCollectionId);
		java.util.Collection<String> values = valueList(searcher.getUniqueAuthorityList(lunaCollectionId,
			schema == null ? null : schema.getTemplate(), Template.entityType.Independent, entityName, field, prefix, num),
			prefix, num);
		List<String> ret = new ArrayList<String>();
		for (String v : values) {
			// Cuts the whole "value&&&count" string with StringUtils.abbreviate: with maxLength 8,
			// "Saint-Germain&&&3" gives "Saint...", count included in the cut. abbreviate throws
			// for a maxLength below 4.
			ret.add(maxLength > 0 && v.length() > maxLength ? StringUtils.abbreviate(v, maxLength) : v);
		}
		return ret;
	}

	/** Splits a query into its clauses: quoted phrases and field:value terms stay whole. */
	public List<String> parseTerms(String query) {
		List<String> ret = new ArrayList<String>();
		if (StringUtils.isBlank(query)) {
			return ret;
		}
		// Three alternatives: field:"phrase" (optionally negated), "phrase", or any run of
		// non-spaces.
		Matcher m = Pattern.compile("-?[\\w.]+:\"[^\"]*\"|\"[^\"]*\"|\\S+").matcher(query);
		while (m.find()) {
			String t = m.group();
			// Only the exact upper-case AND is dropped; OR and NOT stay as terms: title:"new york"
			// AND paris gives [title:"new york", paris].
			if (!"AND".equals(t)) {
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * Record id to its matching media (one InscribeMedia, or a list of them) for one page of a
	 * search; a media linked to no record is keyed by its own id ("~mediaId"). A quick search
	 * ("qs") treats the query as words.
	 */
	public LinkedHashMap<String, Object> getRecordAndMediaIds(User user, String query, Collection collection,
		String searchType, int pageSize, int offset, List<String> sortFields) throws Exception {
		List<LunaCollectionId> lcids = new ArrayList<LunaCollectionId>();
		lcids.add(collection.getId());
		// "qs" makes a quick search; a negative offset is clamped to 0.
		InscribeMediaSearchResult r = findRecordMedia(lcids, user, query, null, null, "qs".equals(searchType),
			Arrays.asList(INTERNAL._ID.toString()), sortFields, null, Math.max(offset, 0), pageSize);
		LinkedHashMap<String, Object> ret = new LinkedHashMap<String, Object>();
		for (InscribeMedia im : r.getMediaList()) {
			// A media-only item is keyed "~" plus its media id, which applyRestriction tells apart
			// by the leading "~".
			String key = StringUtils.isEmpty(im.getRecordId()) ? "~" + im.getMediaId() : im.getRecordId();
			Object v = ret.get(key);
			if (v == null) {
				ret.put(key, im);
			} else if (v instanceof InscribeMedia) {
				List<InscribeMedia> list = new ArrayList<InscribeMedia>();
				list.add((InscribeMedia) v);
				list.add(im);
				ret.put(key, list);
			} else {
				@SuppressWarnings("unchecked")
				List<InscribeMedia> list = (List<InscribeMedia>) v;
				list.add(im);
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------
	// Batches, supplements and cloud copies
	// ---------------------------------------------------------------------------------------

	public MediaBatch getMediaBatch(LunaCollectionId lunaCollectionId, String batchId, User user) throws Exception {
		// The batch id must be numeric.
		return mediaManager.getBatch(getCollectionById(lunaCollectionId), Long.parseLong(batchId));
	}

	public List<MediaBatch> getMediaBatches(LunaCollectionId lunaCollectionId, User user) {
		try {
			return mediaManager.getBatchList(getCollectionById(lunaCollectionId));
		} catch (Exception e) {
			logger.error("Could not list the batches of " + lunaCollectionId, e);
			return new ArrayList<MediaBatch>();
		}
	}

	public List<MediaBatch> getMediaBatches(LunaCollectionId lunaCollectionId, User user, int batchType) throws Exception {
		return mediaManager.getBatchList(getCollectionById(lunaCollectionId), batchType);
	}

	/** The processing status of each file of a batch; -1 for a file the batch does not have. */
	public FileImportStatusList getFileImportStatusList(long batchId, String[] filenames) throws Exception {
		FileImportStatusList ret = new FileImportStatusList(batchId);
		Collection owner = null;
		List<Collection> cache = getCollectionCache();
		if (cache != null) {
			// Walks a copy of the cache so the lock is not held during the service calls.
			for (Collection c : new ArrayList<Collection>(cache)) {
				// The first collection that knows the batch is used; later collections are not
				// queried once it is found.
				if (owner == null && mediaBatchService.getMediaBatchByBatchId(batchId, c) != null) {
					owner = c;
				}
			}
		}
		for (String fn : filenames) {
			MediaBatchElement mbe = owner == null ? null : mediaBatchService.getMediaBatchElementByFilename(batchId, fn, owner);
			// Files without an element, or all files when no collection knows the batch, get
			// status -1.
			ret.addFileImportStatus(fn, mbe == null ? -1 : mbe.getElementStatus());
		}
		return ret;
	}

	public MediaBatchElement getSupplElement(LunaCollectionId lunaCollectionId, String mediaId, String supplId, User user)
		throws Exception {
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, true);
		if (m == null) {
			return null;
		}
		// The batch id is read from the media XML; the batch, supplement and media ids must all be
		// numeric.
		return mediaManager.getSupplBatchElementById(Long.parseLong(m.getBatchId()), Long.parseLong(supplId),
			Long.parseLong(mediaId), lunaCollectionId);
	}

	public String getSupplDownloadLink(LunaCollectionId lunaCollectionId, String mediaId, String supplId, User user)
		throws Exception {
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, true);
		// Both the media and its element must exist, or the link is null.
		MediaBatchElement mbe = getSupplElement(lunaCollectionId, mediaId, supplId, user);
		if (m == null || mbe == null) {
			return null;
		}
		return mediaManager.getSupplDownloadUrl(Long.parseLong(m.getBatchId()), m, mbe, lunaCollectionId);
	}

	/** Deletes a supplement or source file of a media and takes it out of the media XML. */
	public void deleteSupplMedia(LunaCollectionId lunaCollectionId, String mediaId, String supplId, User user)
		throws Exception {
		MediaVo m = getMediaXml(lunaCollectionId, mediaId, true);
		MediaBatchElement mbe = getSupplElement(lunaCollectionId, mediaId, supplId, user);
		if (m == null || mbe == null) {
			throw new Exception("Supplement " + supplId + " of media " + mediaId + " not found");
		}
		long batchId = Long.parseLong(m.getBatchId());
		// A SOURCE element removes the source file and its entry in the XML; any other type is
		// handled as a supplement.
		if (MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString().equals(mbe.getElementType())) {
			mediaManager.deleteSourceFile(batchId, m, mbe, lunaCollectionId);
			m.removeSourceMedia();
		} else {
			mediaManager.deleteSupplFile(batchId, m, mbe, lunaCollectionId);
			m.removeSupplMedia(mbe.getSrcFileName(), mbe.getElementType(), user);
		}
		// The changed media is saved committed, so it is indexed and published again.
		saveMedia(lunaCollectionId, m, user, "supplement " + mbe.getSrcFileName() + " deleted", true);
	}

	/** The folders of a batch element inside the collection's bucket. */
	private static String[] cloudDir(MediaBatchElement mbe, long batchId, MediaVo media) {
		// A supplement lives under its type, the batch id and the media's base name: batch 7 and
		// "page1.tif" give {type, "7", "page1"}; any other element goes under {SOURCE, batch id}.
		if (MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString().equals(mbe.getElementType())) {
			return new String[] {mbe.getElementType(), String.valueOf(batchId), baseName(media.getFileName())};
		}
		return new String[] {MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString(), String.valueOf(batchId)};
	}

	private static ExternalStorageDAO.CLOUD_SOURCE cloudSource(Collection collection) {
		try {
			// The collection's cloud type is matched by its upper-cased name.
			return ExternalStorageDAO.CLOUD_SOURCE.valueOf(collection.getCloudStorageProperty().getCloudType().toUpperCase());
		} catch (Exception e) {
			// Any failure, such as an unknown name or a missing storage property, falls back to
			// the first constant.
			return ExternalStorageDAO.CLOUD_SOURCE.values()[0];
		}
	}

	/**
	 * Uploads the source file of a media to the collection's bucket and records the cloud copy in
	 * the media XML; unless keepLocal, the local file is removed when the collection keeps sources
	 * in the cloud only.
	 */
	public void addSourceMediaToCloud(Collection collection, MediaVo media, User user, boolean keepLocal) {
		LunaCollectionId lcid = collection.getId();
		String source = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString();
		try {
			// The batch id must be numeric, or the exception below ends the copy before any
			// upload.
			long batchId = Long.parseLong(media.getBatchId());
			Media m = constructMedia(media, collection, user);
			// the source elements of the media, and its own element: untyped, it holds the file kept as its SOURCE
			List<MediaBatchElement> elements = new ArrayList<MediaBatchElement>();
			MediaBatchElement own = new MediaBatchService().getRawMediaBatchElement(batchId, m.getMediaId(), collection);
			// The media's own element is only used when its parent id equals its own id.
			if (own != null && own.getParentElementId() == own.getBatchElementId()) {
				elements.add(own);
			}
			List<MediaBatchElement> suppl = mediaManager.getSupplBatchElements(batchId, m.getMediaId(), lcid);
			elements.addAll(suppl == null ? Collections.<MediaBatchElement>emptyList() : suppl);
			for (MediaBatchElement mbe : elements) {
				// An element without a type counts as SOURCE; all other types are skipped.
				if (!source.equals(StringUtils.defaultIfEmpty(mbe.getElementType(), source))) {
					continue;
				}
				ImageResFile irf = null;
				for (ImageResFile f : m.getImageFiles()) {
					// The matching image file is the last SOURCE file with the element's file
					// name.
					if (source.equals(f.getFormat()) && f.getResFileName().equals(mbe.getSrcFileName())) {
						irf = f;
					}
				}
				String localPath = irf == null ? null : mediaManager.generateLocalFilePath(m, irf);
				File file = localPath == null ? null : new File(localPath);
				// Elements without a local file on disk are skipped.
				if (file == null || !file.exists()) {
					continue;
				}
				String destination = com.selmevia.orion.editor.media.storage.ExternalStorageUtil.getStoragePath(lcid,
					cloudDir(mbe, batchId, media), mbe.getSrcFileName(), externalStorage);
				// The file's CRC32C, Base64 encoded, is sent with the upload.
				Map<Integer, Object> response = externalStorage.insertIntoBucket(lcid, file, destination, null,
					com.selmevia.orion.editor.media.storage.ExternalStorageUtil.generate64EncodedCrc32C(file));
				// A failed upload skips only this file; the others are still tried.
				if (response == null) {
					logger.error("Upload of " + file + " to the cloud failed");
					continue;
				}
				media.addSupplMedia(file, mbe, cloudSource(collection), user, response, null);
				// The local file is deleted only when keepLocal is off and the collection does not
				// keep SOURCE files locally.
				if (!keepLocal && !collection.getCloudStorageProperty().isLocalEnabled(source)) {
					file.delete();
				}
			}
			// Saved once after the loop, even when no file was uploaded.
			saveMedia(lcid, media, user, "source copied to the cloud", true);
		} catch (Exception e) {
			logger.error("Could not copy the source of media " + media.getId() + " to the cloud", e);
		}
	}

	/** Copies a supplement file from one collection's bucket to another's and records it in the destination media. */
	public void copySupplFileInCloud(LunaCollectionId srcCollId, LunaCollectionId destCollId, long srcBatchId,
		long destBatchId, MediaBatchElement srcElement, MediaBatchElement destElement, MediaVo srcMedia, MediaVo destMedia,
		User user) throws Exception {
		// Both paths are built with cloudDir, the same layout the upload uses.
		String srcPath = com.selmevia.orion.editor.media.storage.ExternalStorageUtil.getStoragePath(srcCollId,
			cloudDir(srcElement, srcBatchId, srcMedia), srcElement.getSrcFileName(), externalStorage);
		String destPath = com.selmevia.orion.editor.media.storage.ExternalStorageUtil.getStoragePath(destCollId,
			cloudDir(destElement, destBatchId, destMedia), destElement.getSrcFileName(), externalStorage);
		// The source element's CRC32C is passed with the copy; a null answer throws.
		Map<Integer, Object> response = externalStorage.copyFile(srcCollId, srcPath, destCollId, destPath, null,
			srcElement.getCrc32c());
		if (response == null) {
			throw new Exception("Copy of " + srcPath + " to " + destCollId + " failed");
		}
		long size = 0;
		try {
			// The size is read from the source media's supplement JSON; when it is missing the
			// size stays 0.
			size = Long.parseLong(srcMedia.getMediaSupplJsonById(String.valueOf(srcElement.getBatchElementId()))
				.getString("fileSize"));
		} catch (Exception e) {
			logger.debug("no size for " + srcPath);
		}
		// The destination media changes in memory only; the caller saves it.
		destMedia.addSupplMedia(destElement.getSrcFileName(), size, destElement, cloudSource(getCollectionById(destCollId)),
			user, response, null);
	}

	// ---------------------------------------------------------------------------------------
	// Labels (kept in a file of serialized labels)
	// ---------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private synchronized void loadLabels() {
		// A missing path or file keeps the map as it is, empty at start.
		if (StringUtils.isEmpty(labelStorePath) || !new File(labelStorePath).exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(labelStorePath))) {
			// Cleared only once the file is open, so a reload replaces the labels; if reading then
			// fails the map stays empty.
			labels.clear();
			labels.putAll((Map<Integer, Label>) in.readObject());
		} catch (Exception e) {
			logger.error("Could not read the labels from " + labelStorePath, e);
		}
	}

	private synchronized void storeLabels() {
		if (StringUtils.isEmpty(labelStorePath)) {
			return;
		}
		File f = new File(labelStorePath);
		// Creates the parent folders so the first write can succeed.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			// Writes a copy of the whole map, rewriting the file on each call.
			out.writeObject(new LinkedHashMap<Integer, Label>(labels));
		} catch (Exception e) {
			logger.error("Could not write the labels to " + labelStorePath, e);
		}
	}

	/** The label, when the user owns it or it is shared with them. */
	public synchronized Label getLabel(int labelId, User user) {
		Label l = labels.get(labelId);
		// A null user gets the label without an access check.
		return l != null && (user == null || l.hasAccess(user.getId())) ? l : null;
	}

	public synchronized List<Label> getLabelsByOwner(User user) {
		List<Label> ret = new ArrayList<Label>();
		for (Label l : labels.values()) {
			// The user must not be null; only labels the user owns are listed.
			if (l.getUserId() == user.getId()) {
				ret.add(l);
			}
		}
		return ret;
	}

	public List<Label> getLabelsForUserByType(User user, Label.labelType type) {
		return getLabelsForUserByType(user, type, Label.PERMISSION.VIEW);
	}

	/** Labels of the type the user owns or has the permission on, by name. */
	public synchronized List<Label> getLabelsForUserByType(User user, Label.labelType type, Label.PERMISSION permission) {
		List<Label> ret = new ArrayList<Label>();
		if (user == null) {
			return ret;
		}
		for (Label l : labels.values()) {
			if (l.getType() == type && l.checkPermission(user.getId(), permission)) {
				ret.add(l);
			}
		}
		// Sorted by name ignoring case; a null name sorts as the text "null".
		Collections.sort(ret, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
		return ret;
	}

	/** The user's system label (as STARRED), created empty on first use. */
	public synchronized Label getSystemLabelByUser(User user, Label.systemLabel systemLabel) {
		if (user == null) {
			return null;
		}
		for (Label l : labels.values()) {
			// A system label is found by type, owner and name.
			if (l.getType() == Label.labelType.SYSTEM && l.getUserId() == user.getId()
				&& systemLabel.toString().equals(l.getName())) {
				return l;
			}
		}
		// Created and stored right away, so repeated calls return the same label.
		Label l = new Label(nextLabelId(), user.getId(), systemLabel.toString(), Label.labelType.SYSTEM);
		labels.put(l.getId(), l);
		storeLabels();
		return l;
	}

	private int nextLabelId() {
		// The highest key plus one: keys {1, 4, 7} give 8 and an empty map gives 1; deleting the
		// highest label lets its id be used again.
		int max = 0;
		for (Integer id : labels.keySet()) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	/** The ids of the user's labels that hold any of the given media ids. */
	public synchronized List<String> getLabelIdsForObjectList(User user, String[] mediaIds) {
		List<String> ret = new ArrayList<String>();
		Set<String> wanted = new LinkedHashSet<String>();
		for (String id : mediaIds) {
			// Only the last part of each id counts: "a~b~c~5~42" is wanted as "42".
			String[] parts = id.split("~", -1);
			wanted.add(parts[parts.length - 1]);
		}
		for (Label l : labels.values()) {
			if (!l.hasAccess(user.getId())) {
				continue;
			}
			for (Label.LabelMedia lm : l.getMedias()) {
				if (wanted.contains(lm.getMediaId())) {
					ret.add(String.valueOf(l.getId()));
					// A label is listed once even when it holds several of the wanted media.
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Adds media ("collection~record~media" ids) to a label, or removes them; a label id below 1
	 * with a name creates a new label of the user. Returns the label id.
	 */
	public synchronized int updateMediaLabel(User user, List<String> mediaIds, int labelId, String labelName,
		Label.labelType type, boolean isAdd) throws Exception {
		// A label id of 0 or below, or an unknown one, creates a new label when a name is given;
		// otherwise it throws.
		Label l = labelId > 0 ? labels.get(labelId) : null;
		if (l == null) {
			if (StringUtils.isEmpty(labelName)) {
				throw new Exception("Label " + labelId + " not found");
			}
			l = new Label(nextLabelId(), user.getId(), labelName, type);
			labels.put(l.getId(), l);
		} else if (!l.checkPermission(user.getId(), Label.PERMISSION.EDIT)) {
			throw new Exception("User " + user.getId() + " cannot edit label " + labelId);
		}
		List<String> present = l.getMediaIds();
		for (String id : mediaIds) {
			String[] parts = id.split("~", -1);
			String mediaId = parts[parts.length - 1];
			// "a~b~c~5~42" gives collection "a~b~c", record "5" and media "42"; four parts give no
			// record, and a bare "42" gives neither.
			String recordId = parts.length >= 5 ? parts[parts.length - 2] : "";
			String coll = parts.length >= 4 ? parts[0] + "~" + parts[1] + "~" + parts[2] : "";
			Label.LabelMedia lm = new Label.LabelMedia(coll, recordId, mediaId);
			String key = coll + "~" + recordId + "~" + mediaId;
			// Media already held under the same key are not added again; added keys are tracked so
			// duplicates within one call are skipped too.
			if (isAdd && !present.contains(key)) {
				l.addMedia(lm);
				present.add(key);
			} else if (!isAdd) {
				// Removal goes by media id alone, so every entry of that media is removed whatever
				// its record.
				for (int i = l.getMedias().size() - 1; i >= 0; i--) {
					if (mediaId.equals(l.getMedias().get(i).getMediaId())) {
						l.getMedias().remove(i);
					}
				}
			}
		}
		// Stored once after all ids are handled.
		storeLabels();
		return l.getId();
	}

	/** Stores the changed name and description of a label. */
	public synchronized void updateMediaLabel(User user, Label label) throws Exception {
		Label l = labels.get(label.getId());
		// An existing label needs the EDIT permission; an unknown id is stored as given.
		if (l != null && !l.checkPermission(user.getId(), Label.PERMISSION.EDIT)) {
			throw new Exception("User " + user.getId() + " cannot edit label " + label.getId());
		}
		if (l == null) {
			labels.put(label.getId(), label);
		} else {
			// Only name and description are copied onto an existing label.
			l.setName(label.getName());
			l.setDescription(label.getDescription());
		}
		storeLabels();
	}

	/** Replaces the users a label is shared with; only the owner may. */
	public synchronized void updateMediaLabelUsers(User user, int labelId, Map<String, BitSet> sharedUsers) throws Exception {
		Label l = labels.get(labelId);
		// Only the owner may change sharing; an unknown label throws the same way.
		if (l == null || l.getUserId() != user.getId()) {
			throw new Exception("User " + user.getId() + " cannot share label " + labelId);
		}
		// Not cleared when the given map is the label's own map, which would empty the input.
		if (l.getSharedUsers() != null && l.getSharedUsers() != sharedUsers) {
			l.getSharedUsers().clear();
		}
		if (sharedUsers != null) {
			// Iterates a copy, so adding to the label cannot disturb the iteration when the given
			// map is the label's own.
			for (Map.Entry<String, BitSet> e : new HashMap<String, BitSet>(sharedUsers).entrySet()) {
				l.addUser(e.getKey(), e.getValue());
			}
		}
		storeLabels();
	}

	public synchronized void deleteLabel(int labelId, User user) throws Exception {
		Label l = labels.get(labelId);
		// Only the owner may delete; an unknown label throws the same way.
		if (l == null || l.getUserId() != user.getId()) {
			throw new Exception("User " + user.getId() + " cannot delete label " + labelId);
		}
		labels.remove(labelId);
		storeLabels();
	}

	// ---------------------------------------------------------------------------------------
	// Saved search filters
	// ---------------------------------------------------------------------------------------

	/** The filter, when it is public or the user's own. */
	public Filter getFilter(int filterId, User user) throws Exception {
		Filter f = mediaFilterService.getFilter(filterId);
		// A null user gets the filter whatever its owner or visibility.
		return f != null && (f.isPublic() || user == null || f.getOwnerId() == user.getId()) ? f : null;
	}

	public List<Filter> getAllFiltersForUser(User user) throws Exception {
		return mediaFilterService.getAllFiltersForUser(user.getId());
	}

	/** The user's filters marked for the quick list. */
	public List<Filter> getFilterQuickListForUser(User user) {
		List<Filter> ret = new ArrayList<Filter>();
		if (user == null) {
			return ret;
		}
		try {
			// A failure is logged and the filters collected so far are returned.
			for (Filter f : getAllFiltersForUser(user)) {
				if (f.isInQuickList()) {
					ret.add(f);
				}
			}
		} catch (Exception e) {
			logger.error("Could not list the filters of user " + user.getId(), e);
		}
		return ret;
	}

	/** Adds a new saved search, or saves an existing one. */
	public void saveFilter(Filter filter) throws Exception {
		mediaFilterService.saveFilter(filter);
	}

	// ---------------------------------------------------------------------------------------
	// Background jobs: data loads, find and replace
	// ---------------------------------------------------------------------------------------

	/**
	 * Runs a task in the background: the task gets this facade and the collection's schema and is
	 * run by an AsyncJob, which logs to "<jobLogPath>/<job id>.log". Returns the job id.
	 */
	public synchronized String registerEvent(String lunaCollectionId, GenericTask task) throws Exception {
		// The method is synchronized, so only one scheduler is created.
		if (scheduler == null) {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			// The context goes in before start, so jobs find it from their first run.
			scheduler.getContext().put(AsyncJob.APPLICATION_CONTEXT_KEY, applicationContext);
			scheduler.start();
		}
		// A random id names the job, its trigger and its log file.
		String jobId = UUID.randomUUID().toString();
		task.setInscribe(this);
		// The argument fills the task's collection only when the task has none.
		if (task.getLunaCollectionId() == null && StringUtils.isNotEmpty(lunaCollectionId)) {
			task.setLunaCollectionId(new LunaCollectionId(lunaCollectionId));
		}
		if (task.getSchema() == null && task.getLunaCollectionId() != null) {
			task.setSchema(getSchema(task.getLunaCollectionId()));
		}
		ArrayList<GenericTask> jobs = new ArrayList<GenericTask>();
		jobs.add(task);
		JobDataMap data = new JobDataMap();
		data.put(AsyncJob.ID_KEY, jobId);
		// The job data holds a one-task list, the job id and the log folder.
		data.put(AsyncJob.JOBS_KEY, jobs);
		data.put(AsyncJob.LOGPATH_KEY, jobLogPath);
		// The collection id is the job and trigger group; a null group means Quartz's default
		// group.
		JobDetail detail = JobBuilder.newJob(AsyncJob.class).withIdentity(jobId, lunaCollectionId).usingJobData(data).build();
		scheduler.scheduleJob(detail, TriggerBuilder.newTrigger().withIdentity(jobId, lunaCollectionId).startNow().build());
		return jobId;
	}

	/**
	 * Loads a data file (CSV, tab separated text or spreadsheet) saved by the file manager: each
	 * row becomes a record of the schema, logged to the log object.
	 */
	public void loadDataFile(Schema schema, Template.entityType type, String entityName, String fileName, User user,
		LogObject log) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		String path = fileManager.getFullPath(lcid, fileName, null);
		// The text after the last dot in lower case: "data.CSV" gives "csv".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		JDBCReader reader = new JDBCReader();
		if ("xls".equals(ext)) {
			reader.configureXLS(path);
		} else {
			// "csv" is read with commas, any other non-xls extension with tabs.
			reader.configureCSV(path, "csv".equals(ext) ? "," : "\t");
		}
		int count = 0;
		try {
			ResultSet rs = reader.getFileResults();
			// Authority mode needs the Independent type and an entity name; anything else loads
			// records.
			boolean authority = type == Template.entityType.Independent && StringUtils.isNotEmpty(entityName);
			JDBCLoader loader = authority ? new JDBCLoader(this, schema, rs, fileName, log, 0, entityName)
				: new JDBCLoader(this, schema, rs, fileName, log);
			// A file whose columns do not fit stops before any row; the finally block still logs
			// "loaded 0".
			if (!(authority ? loader.validateAuthority(null) : loader.validateStructure())) {
				log.log("The columns of " + fileName + " do not match the collection's fields\r\n");
				return;
			}
			while (loader.hasMore()) {
				if (authority ? loader.constructAuthority(user, entityName, 0, null) : loader.constructRecord(user)) {
					count++;
				}
				// Commits after every 500 successful rows, so long loads become searchable as they
				// go.
				if (count > 0 && count % 500 == 0) {
					commitIndex();
				}
			}
		} finally {
			reader.close();
			commitIndex();
			log.log("loaded " + count + " records from " + fileName + "\r\n"); // the caller closes its log
		}
	}

	/** Runs a logged find and replace request; its status moves to 1 (running), then 2 (done) or 3 (failed). */
	public void findAndReplace(FindReplace request, User user) {
		// Status 1 is set before the work starts, so a request seen during the run shows as
		// running.
		request.setStatus(1);
		try {
			LunaCollectionId lcid = new LunaCollectionId(request.getCollectionId());
			// An unknown type name throws here and the request ends with status 3.
			Template.entityType type = Template.entityType.valueOf(request.getType());
			// Requests run in VALUE mode, with no entity name, and with the request's own offset,
			// page size and id.
			int changed = replaceAll(getSchema(lcid), type, null, request.getQuery(), request.getFindField(),
				request.getFindValue(), request.getReplaceValue(), replaceMode.VALUE, user, null, request.getOffset(),
				request.getPageSize(), request.getId());
			logger.info("find and replace " + request.getId() + " changed " + changed);
			request.setStatus(2);
		} catch (Exception e) {
			logger.error("find and replace " + request.getId() + " failed", e);
			request.setStatus(3);
		}
	}

	public void findAndReplace(Schema schema, Template.entityType type, String entityName, String query, String findField,
		String findValue, String replaceValue, replaceMode mode, User user, LogObject log) throws Exception {
		// Scans every match, with no page and no request id in the event.
		int changed = replaceAll(schema, type, entityName, query, findField, findValue, replaceValue, mode, user, log, 0, -1, 0);
		if (log != null) {
			log.log("changed " + changed + " " + type + " entries\r\n");
		}
	}

	/**
	 * Replaces findValue by replaceValue in findField of every record or media matching the
	 * query (one page when pageSize > 0); returns how many were changed.
	 */
	private int replaceAll(Schema schema, Template.entityType type, String entityName, String query, String findField,
		String findValue, String replaceValue, replaceMode mode, User user, LogObject log, int offset, int pageSize,
		long findReplaceId) throws Exception {
		LunaCollectionId lcid = schema.getLunaCollectionId();
		boolean media = type == Template.entityType.Media;
		boolean record = type == Template.entityType.Record; // indexed as InscribeMedia once it has media
		INTERNAL idField = media ? INTERNAL._MEDIAID : INTERNAL._RECORDID;
		// Media and Record searches pass no type; Record adds a filter that also matches its
		// InscribeMedia entries, and other types filter by their type.
		com.selmevia.orion.editor.support.SearchResponseDAO r = search(lcid, media || record ? null : type, entityName, query,
			record ? INTERNAL._TYPE + ":(" + type + " OR " + Template.entityType.InscribeMedia + ")" : null,
			Arrays.asList(idField.toString(), INTERNAL._ID.toString()), null, null, Math.max(offset, 0), pageSize);
		// A record found once per linked media is handled once.
		Set<String> ids = new LinkedHashSet<String>();
		int n = r.size();
		for (int i = 0; i < n; i++) {
			Map<String, java.util.Collection<Object>> doc = r.getResults(i);
			// Authorities are identified by the id cut from their index id.
			String id = type == Template.entityType.Independent ? CollectionTools.getAuthorityId(first(doc, INTERNAL._ID))
				: first(doc, idField);
			if (id != null) {
				ids.add(id);
			}
		}
		int changed = 0;
		// The event names the field, and the request id when there is one: "Find Replace of field
		// title (17)".
		String event = "Find Replace of field " + findField + (findReplaceId > 0 ? " (" + findReplaceId + ")" : "");
		for (String id : ids) {
			try {
				if (media) {
					MediaVo m = getMediaXml(lcid, id, true);
					if (m != null) {
						if (mode == replaceMode.TEXT) {
							// TEXT mode on media replaces inside each value: "Paris, France" with
							// France to FR becomes "Paris, FR".
							for (String v : m.getFieldValues(findField) == null ? new ArrayList<String>() : m.getFieldValues(findField)) {
								if (v.contains(findValue)) {
									m.replaceValue(findField, v, v.replace(findValue, replaceValue));
								}
							}
						} else {
							m.replaceValue(findField, findValue, replaceValue);
						}
						// A media that exists is saved and counted whether or not a value changed.
						saveMedia(lcid, m, user, event, true);
						changed++;
					}
				} else {
					Record rec = getRecord(lcid, type, entityName, id, user, -1, false);
					if (rec != null) {
						String before = rec.toXML();
						replaceInRecord(rec, findField, findValue, replaceValue, mode);
						if (!before.equals(rec.toXML())) { // saved and counted only when a value changed
							saveRecord(schema, type, id, rec, user, event, false);
							changed++;
						}
					}
				}
				if (log != null) {
					log.log("replaced in " + id + "\r\n");
				}
			} catch (Exception e) {
				logger.error("find and replace in " + id + " failed", e);
				if (log != null) {
					log.log("failed on " + id + ": " + e.getMessage() + "\r\n");
				}
			}
		}
		// One commit after all changes.
		commitIndex();
		return changed;
	}

	private static void replaceInRecord(Record rec, String field, String findValue, String replaceValue, replaceMode mode) {
		if (mode == replaceMode.VALUE) {
			rec.replaceValue(field, findValue, replaceValue);
			return;
		}
		// Apostrophes are removed from the field name so it cannot end the XPath's quoted literal:
		// "o'brien" is looked up as "obrien".
		for (Object o : rec.getDocument().selectNodes("//field[@name='" + field.replace("'", "") + "']/value")) {
			Element v = (Element) o;
			if (v.getText().contains(findValue)) {
				v.setText(v.getText().replace(findValue, replaceValue));
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Exports
	// ---------------------------------------------------------------------------------------

	/**
	 * Logs an export of the search results (format 1 CSV, 2 XML, 3 images) and queues it; the
	 * file lands in the collection's export folder.
	 */
	public void exportRecords(String query, Collection collection, User user, List<String> fields, List<String> sortFields,
		int exportFormat, String searchType, int resolutionSize, int batchSize, int pageSize, int offset) throws Exception {
		Export export = new Export();
		export.setCollectionId(collection.getCollectionIdString());
		export.setUserId(user.getId());
		export.setQuery(query);
		export.setSearchType(searchType);
		export.setPageSize(pageSize);
		export.setOffset(offset);
		// The stamp follows the pattern yyyyMMdd-HHmmss.
		String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
		// The cleaned collection id is cut to the allowed length: "a~b~c" starts the file name
		// "a-b-c-".
		String name = StringUtils.left(cleanCollectionId(collection.getCollectionIdString()), RecordDataExportManager.FILENAME_MAX_LENGTH);
		export.setFilename(name + "-" + stamp + (exportFormat == 1 ? ".csv" : ".zip")); // XML comes zipped (XmlExportProcessor)
		// The export is stored first, so the processor carries its id.
		export.setId(exportService.createExport(export));
		// Format 3 makes images, 2 zipped XML, and any other value CSV.
		if (exportFormat == 3) {
			ImageExportProcessor p = new ImageExportProcessor(export, collection, user, this, fields, sortFields);
			p.setImageSize(resolutionSize);
			exportManager.add(p);
		} else if (exportFormat == 2) {
			XmlExportProcessor p = new XmlExportProcessor(export, collection, user, this, fields, sortFields);
			// A batch size is only set when positive; otherwise the processor's own is used.
			if (batchSize > 0) {
				p.setBatchSize(batchSize);
			}
			exportManager.add(p);
		} else {
			exportManager.add(new CsvExportProcessor(export, collection, user, this, fields, sortFields));
		}
	}

	public void deleteExport(LunaCollectionId lunaCollectionId, Integer exportId) {
		// exportId must not be null, as it is unboxed.
		repository.deleteExportDir(lunaCollectionId, exportId.longValue());
	}

	// ---------------------------------------------------------------------------------------
	// Restrictions
	// ---------------------------------------------------------------------------------------

	/**
	 * Restricts a record and its media to users: option 0 lifts the restriction, 1 sets the
	 * permitted users, 2 adds them, 3 removes them. Only a super admin, or a user the item is not
	 * already restricted away from, may change it.
	 */
	public void applyRestriction(User user, LunaCollectionId lunaCollectionId, Schema schema, String[] mediaIds,
		String recordId, List<String> permittedUsers, int option, boolean isSuperAdmin) throws Exception {
		// An id starting with "~" stands for a media-only item and has no record to restrict.
		if (StringUtils.isNotEmpty(recordId) && !recordId.startsWith("~")) {
			Record r = getRecord(lunaCollectionId, recordId, user);
			if (r != null) {
				// Checked against the record's restriction and creator; super admins skip the
				// check.
				if (!isSuperAdmin && !canAccess(r.getRestrictedTo(), r.getCreatedBy(), user)) {
					throw new Exception("User " + user.getId() + " cannot restrict record " + recordId);
				}
				// The record is rewritten and saved committed, so it is indexed and published
				// again.
				restrict(r.getDocument(), permittedUsers, option);
				saveRecord(schema, Template.entityType.Record, recordId, r, user, "restriction changed", false);
			}
		}
		if (mediaIds != null) {
			for (String mediaId : mediaIds) {
				MediaVo m = getMediaXml(lunaCollectionId, mediaId, true);
				// Media that cannot be read are skipped.
				if (m == null) {
					continue;
				}
				if (!isSuperAdmin && !canAccess(m.getRestrictedTo(), m.getOwner(), user)) {
					// Stops at the first media the user may not change; media handled before stay
					// changed.
					throw new Exception("User " + user.getId() + " cannot restrict media " + mediaId);
				}
				restrict(m.getDocument(), permittedUsers, option);
				saveMedia(lunaCollectionId, m, user, "restriction changed", true);
			}
		}
	}

	/** Rewrites the restrictedTo list under the root of a document. */
	private static void restrict(Document d, List<String> users, int option) {
		Element root = d.getRootElement();
		// The current users are read and the old list detached, then the list is rebuilt.
		Element list = root.element("restrictedTo");
		Set<String> current = new LinkedHashSet<String>();
		if (list != null) {
			for (Object o : list.elements("user")) {
				current.add(((Element) o).getTextTrim());
			}
			list.detach();
		}
		List<String> given = users == null ? new ArrayList<String>() : users;
		// Starting from [a, b]: option 0 gives [], 1 with [c] gives [c], 2 with [b, c] gives [a,
		// b, c], 3 with [a] gives [b]; other options keep [a, b].
		if (option == 0) {
			current.clear();
		} else if (option == 1) {
			current = new LinkedHashSet<String>(given);
		} else if (option == 2) {
			current.addAll(given);
		} else if (option == 3) {
			current.removeAll(given);
		}
		// An empty result leaves no restrictedTo element; a rebuilt one goes at the end of the
		// root.
		if (!current.isEmpty()) {
			list = root.addElement("restrictedTo");
			for (String u : current) {
				list.addElement("user").setText(u);
			}
		}
	}

	/**
	 * Stores the restriction options of a batch (its own media when they name no query); the
	 * BatchRestrictionTrigger schedules the restriction at their run time once the batch is
	 * processed, and again after a restart until it has run.
	 */
	public void updateBatchRestriction(BatchRestrictionOptions options) throws Exception {
		MediaBatch batch = null;
		List<Collection> cache = getCollectionCache();
		if (cache != null) {
			// Walks a copy of the cache and stops asking once a collection knows the batch.
			for (Collection c : new ArrayList<Collection>(cache)) {
				if (batch == null) {
					batch = mediaBatchService.getMediaBatchByBatchId(options.getBatchId(), c);
				}
			}
		}
		if (batch == null) {
			throw new Exception("Batch " + options.getBatchId() + " not found");
		}
		if (StringUtils.isEmpty(options.getQuery())) {
			// The default query uses the library parameter that translateQuery turns into a batch
			// clause.
			options.setQuery(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX + "batch=" + options.getBatchId());
		}
		new BatchRestrictionOptionsDao().save(options);
	}

	public BatchRestrictionOptions getBatchRestriction(Integer batchId) {
		try {
			// The id must not be null; a database error is logged and gives null.
			return new BatchRestrictionOptionsDao().findById(batchId.longValue());
		} catch (SQLException e) {
			logger.error("Could not read the restriction options of batch " + batchId, e);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Publishing helpers
	// ---------------------------------------------------------------------------------------

	/**
	 * The text found in the media of an entity ("collection~record~media" or "record~media"):
	 * its transcript, labels and landmarks from image analysis, for the front end's simple
	 * search; null when there is none.
	 */
	public String getGeneratedSummary(String entityId) {
		try {
			String[] parts = entityId.split("~", -1);
			// Fewer than two parts, or an empty last part, gives null.
			if (parts.length < 2 || StringUtils.isEmpty(parts[parts.length - 1])) {
				return null;
			}
			// Only ids of five or more parts name a collection: "a~b~c~5~42" gives collection
			// "a~b~c" and media "42"; shorter ids return null.
			LunaCollectionId lcid = parts.length >= 5 ? new LunaCollectionId(parts[0] + "~" + parts[1] + "~" + parts[2]) : null;
			if (lcid == null) {
				return null;
			}
			MediaVo m = getMediaXml(lcid, parts[parts.length - 1], true);
			ImageAnalysis ia = m == null ? null : m.getImageAnalysis();
			if (ia == null) {
				return null;
			}
			// Transcript first, then labels, then landmarks, joined by single spaces.
			List<String> text = new ArrayList<String>();
			if (StringUtils.isNotBlank(ia.getTranscript())) {
				text.add(ia.getTranscript());
			}
			if (ia.getLabels() != null) {
				text.addAll(ia.getLabels());
			}
			if (ia.getLandmarks() != null) {
				text.addAll(ia.getLandmarks());
			}
			return text.isEmpty() ? null : StringUtils.join(text, " ");
		} catch (Exception e) {
			// Any failure is logged and gives null.
			logger.error("summary of " + entityId, e);
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Spring setters
	// ---------------------------------------------------------------------------------------

	public void setRepository(FileRepository repository) {
		this.repository = repository;
	}

	public void setSearcher(SearchDAO searcher) {
		this.searcher = searcher;
	}

	public void setFileManager(FileManagerDAO fileManager) {
		this.fileManager = fileManager;
	}

	public void setMediaManager(MediaManagerDAO mediaManager) {
		this.mediaManager = mediaManager;
	}

	public void setMediaGenerator(MediaGeneratorDAO mediaGenerator) {
		this.mediaGenerator = mediaGenerator;
	}

	public void setExternalStorage(ExternalStorageDAO externalStorage) {
		this.externalStorage = externalStorage;
	}

	public void setMediaCollectionExporter(MediaCollectionExporter mediaCollectionExporter) {
		this.mediaCollectionExporter = mediaCollectionExporter;
		// The exporter is handed this facade's owner lookup, so it reads owners through the cache
		// kept here.
		if (mediaCollectionExporter != null) {
			mediaCollectionExporter.setCollectionOwners(this::getCollectionOwner);
		}
	}

	public void setExportManager(RecordDataExportManager exportManager) {
		this.exportManager = exportManager;
	}

	public void setPublishManager(LibraryPublishManager publishManager) {
		this.publishManager = publishManager;
	}

	public void setRestrictionActionManager(RestrictionActionManager restrictionActionManager) {
		this.restrictionActionManager = restrictionActionManager;
	}

	public void setCollectionService(CollectionService collectionService) {
		this.collectionService = collectionService;
	}

	public void setMediaService(MediaService mediaService) {
		this.mediaService = mediaService;
	}

	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

	public void setExportService(ExportService exportService) {
		this.exportService = exportService;
	}

	public void setMediaFilterService(MediaFilterService mediaFilterService) {
		this.mediaFilterService = mediaFilterService;
	}

	public void setRestrictionActionService(RestrictionActionService restrictionActionService) {
		this.restrictionActionService = restrictionActionService;
	}

	public void setDatePatterns(List<String> datePatterns) {
		this.datePatterns = datePatterns;
	}

	public void setDefaultResultsSize(int defaultResultsSize) {
		this.defaultResultsSize = defaultResultsSize;
	}

	public void setWatchDir(String watchDir) {
		this.watchDir = watchDir;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public void setDefaultRepositoryBasePath(String defaultRepositoryBasePath) {
		this.defaultRepositoryBasePath = defaultRepositoryBasePath;
	}

	public void setJobLogPath(String jobLogPath) {
		this.jobLogPath = jobLogPath;
	}

	public void setLabelStorePath(String labelStorePath) {
		this.labelStorePath = labelStorePath;
	}

	public void setDataFileExtensions(List<String> dataFileExtensions) {
		this.dataFileExtensions = dataFileExtensions;
	}

	public void setSuperAdminList(List<String> superAdminList) {
		this.superAdminList = superAdminList;
	}
}
