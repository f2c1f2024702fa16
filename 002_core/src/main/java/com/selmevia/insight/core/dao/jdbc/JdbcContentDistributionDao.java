package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shares collection definitions between libraries. A library publishes its public collections (with
 * their fields) as a JSON file; a distributor fetches those files from the configured URLs and stores
 * the collections it receives into the front end's collection tables (MEDIACOLLECTION, MEDIAFIELD,
 * MEDIAFIELDRELATION) as "distribution" collections, the same way a collection POSTed to /media_collection is stored.
 */
public class JdbcContentDistributionDao extends JdbcBaseDao implements ContentDistributionDao {

	/**
	 * The limit applies to connecting and to each read, not to the whole download.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/** The standard the OAI mappings of a collection map its fields to, as OAIController asks for it. */
	private static final String OAI_STANDARD = "DUBLIN CORE";

	/**
	 * Unknown JSON properties are ignored, so files from libraries with other fields still parse.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected List<MediaCollection> allLocalMediaCollections = new ArrayList<MediaCollection>();

	protected String pathToPublicContent = "data/public-content/public-collections.json";

	protected String externalContentDirectory = "data/public-content/external";

	public JdbcContentDistributionDao() {
		super();
	}

	/**
	 * The file this library's public collections are published to.
	 */
	public void setPathToPublicContent(String pathToPublicContent) {
		this.pathToPublicContent = pathToPublicContent;
	}

	/**
	 * The folder that keeps the content fetched from other libraries, one file per URL.
	 */
	public void setExternalContentDirectory(String externalContentDirectory) {
		this.externalContentDirectory = externalContentDirectory;
	}

	@Override
	public void setAllLocalMediaCollections(List<MediaCollection> localMediaCollections) {
		this.allLocalMediaCollections = localMediaCollections == null ? new ArrayList<MediaCollection>() : localMediaCollections;
	}

	/**
	 * @return the file holding this library's published public collections.
	 */
	@Override
	public String getPathToPublicContent() {
		return new File(pathToPublicContent).getAbsolutePath();
	}

	/**
	 * Fetches the published collections of each URL and keeps them for
	 * {@link #publishConsolidatedExternalPublicContent(List)}. A URL that fails is logged and skipped.
	 */
	@Override
	public void fetchExternalPublicContent(List<String> urls) throws DataAccessException {
		if (urls == null) {
			return;
		}
		for (String url : urls) {
			InputStream in = null;
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				in = connection.getInputStream();
				byte[] content = IOUtils.toByteArray(in);
				// The content is parsed before anything is written. A response that is not a
				// collection array fails as an IOException and leaves the previously fetched file
				// in place.
				MediaCollection[] collections = mapper.readValue(content, MediaCollection[].class);
				File file = fetchedFile(url);
				FileUtils.forceMkdir(file.getParentFile());
				// The parsed collections are written back, not the raw bytes.
				mapper.writeValue(file, collections);
				log.info("Fetched " + collections.length + " public collections from " + url);
			} catch (IOException e) {
				log.error("Unable to fetch public content from " + url, e);
			} finally {
				// in is still null when opening the connection failed.
				IOUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * Stores the collections fetched from the URLs as distribution collections (local collections are
	 * never overwritten) and publishes them, with the local public collections, as this library's
	 * public content.
	 */
	@Override
	public void publishConsolidatedExternalPublicContent(List<String> urls) throws DataAccessException {
		Map<String, MediaCollection> consolidated = new LinkedHashMap<String, MediaCollection>();
		// Local public collections go in first. isLocal skips any fetched id that matches a local
		// collection, ignoring case, even a collection that is not public.
		for (MediaCollection mc : allLocalMediaCollections) {
			if (mc.isPublicCollection()) {
				consolidated.put(mc.getId(), mc);
			}
		}
		if (urls != null) {
			for (String url : urls) {
				File file = fetchedFile(url);
				// A URL that was never fetched is skipped. Collections stored from it earlier are
				// not removed here.
				if (!file.isFile()) {
					log.info("No content fetched yet from " + url);
					continue;
				}
				try {
					for (MediaCollection mc : mapper.readValue(file, MediaCollection[].class)) {
						if (mc.getId() == null || isLocal(mc.getId())) {
							continue;
						}
						mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
						updateOrSaveMediaCollection(mc);
						// A later URL with the same id replaces the earlier entry, both here and
						// in the tables.
						consolidated.put(mc.getId(), mc);
					}
				} catch (IOException e) {
					log.error("Unable to read the content fetched from " + url, e);
				}
			}
		}
		// The file is written even when nothing was fetched, and then holds only the local public
		// collections.
		writePublicContent(new ArrayList<MediaCollection>(consolidated.values()));
	}

	/**
	 * Publishes the collections as this library's public content.
	 */
	@Override
	public void publishPublicContent(ArrayList<MediaCollection> mediaCollections) throws DataAccessException {
		writePublicContent(mediaCollections == null ? new ArrayList<MediaCollection>() : mediaCollections);
	}

	/**
	 * Stores the collection definition, its extended properties and its fields: the row of
	 * MEDIACOLLECTION under its id is updated or inserted, its EXTENDEDCOLLECTIONPROPERTIES and
	 * MEDIAFIELD and MEDIAFIELDRELATION rows are replaced.
	 */
	public void updateOrSaveMediaCollection(MediaCollection mc) throws DataAccessException {
		if (StringUtils.isBlank(mc.getId())) {
			if (mc.getInstitutionId() == null || mc.getCollectionId() == null) {
				throw new IllegalArgumentException("A collection needs an id");
			}
			// The id is institution id, collection id and unique collection id, joined by
			// ID_SEPARATOR.
			mc.setId(mc.getInstitutionId() + InsightCoreUtils.ID_SEPARATOR + mc.getCollectionId()
					+ InsightCoreUtils.ID_SEPARATOR + mc.getUniqueCollectionId());
		}
		// splitPreserveAllTokens keeps empty parts, so each part stays at its position even when
		// one is empty.
		String[] parts = StringUtils.splitPreserveAllTokens(mc.getId(), InsightCoreUtils.ID_SEPARATOR);
		if (mc.getInstitutionId() == null && parts.length > 0) {
			mc.setInstitutionId(parts[0]);
		}
		if (mc.getCollectionId() == null && parts.length > 1) {
			mc.setCollectionId(parts[1]);
		}
		// A unique collection id of 0 counts as unset.
		if (mc.getUniqueCollectionId() == 0 && parts.length > 2) {
			mc.setUniqueCollectionId(NumberUtils.toInt(parts[2]));
		}
		// A collection id that is not a number becomes 0.
		int collectionId = NumberUtils.toInt(mc.getCollectionId());
		try {
			saveObject(mc);
			// The field rows are deleted and then re-inserted below, so fields dropped from the
			// definition disappear.
			getQueryRunner().update("DELETE FROM MEDIAFIELD WHERE INSTITUTIONID = ? AND COLLECTIONID = ? AND UNIQUECOLLECTIONID = ?",
					mc.getInstitutionId(), Integer.valueOf(collectionId), Integer.valueOf(mc.getUniqueCollectionId()));
			ExtendedCollectionProperties ecp = mc.getExtendedCollectionProperties();
			// Without extended properties, the existing EXTENDEDCOLLECTIONPROPERTIES and
			// MEDIAFIELDRELATION rows are left untouched.
			if (ecp != null) {
				getQueryRunner().update("DELETE FROM " + getMetadataBean(ExtendedCollectionProperties.class).getTableName()
						+ " WHERE COLLECTIONID = ?", mc.getId());
				ecp.setCollectionId(mc.getId());
				insertObject(ecp);
				// the collection's OAI mappings (field -> Dublin Core fields) as the relations OAI reads
				getQueryRunner().update("DELETE FROM MEDIAFIELDRELATION WHERE SOURCESTANDARDID = ?", mc.getId());
				// The relations are removed even when there is no OAI map, so the collection then
				// has none.
				if (ecp.getOaiFieldMap() != null) {
					for (Map.Entry<String, ArrayList<String>> mapping : ecp.getOaiFieldMap().entrySet()) {
						for (String dcField : mapping.getValue()) {
							getQueryRunner().update("INSERT INTO MEDIAFIELDRELATION (SOURCESTANDARDID, SOURCEFIELDNAME, DESTSTANDARDID,"
									+ " DESTFIELDNAME) VALUES (?, ?, ?, ?)", mc.getId(), mapping.getKey(), OAI_STANDARD, dcField);
						}
					}
				}
			}
			if (mc.getMediaFields() != null) {
				for (MediaField field : mc.getMediaFields()) {
					// Each field takes the collection's keys, replacing whatever the JSON held.
					field.setInstitutionId(mc.getInstitutionId());
					field.setCollectionId(collectionId);
					field.setUniqueCollectionId(mc.getUniqueCollectionId());
					insertObject(field);
				}
			}
			log.info("Stored collection " + mc.getId() + " with " + (mc.getMediaFields() == null ? 0 : mc.getMediaFields().size()) + " fields");
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to store collection " + mc.getId(), e);
		}
	}

	private boolean isLocal(String id) {
		for (MediaCollection mc : allLocalMediaCollections) {
			if (id.equalsIgnoreCase(mc.getId())) {
				return true;
			}
		}
		return false;
	}

	private File fetchedFile(String url) {
		// The SHA-1 of the URL maps the same URL to the same file and gives every URL a usable
		// file name.
		return new File(externalContentDirectory, DigestUtils.sha1Hex(url) + ".json");
	}

	private void writePublicContent(List<MediaCollection> collections) {
		File file = new File(pathToPublicContent);
		try {
			// A bare file name has no parent folder to create.
			if (file.getParentFile() != null) {
				FileUtils.forceMkdir(file.getParentFile());
			}
			mapper.writeValue(file, collections.toArray(new MediaCollection[collections.size()]));
			log.info("Published " + collections.size() + " public collections to " + file.getAbsolutePath());
		} catch (IOException e) {
			log.error(e);
			// A publishing failure is thrown, whereas a fetch failure is only logged.
			throw new DataAccessResourceFailureException("Unable to publish the public content to " + file, e);
		}
	}
}
