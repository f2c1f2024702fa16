package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.logic.Maintainable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.BeanProcessor;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * The media collections of the library, as the editor's publishing stores them: MEDIACOLLECTION
 * (a shared collection comes back as a {@link SharedMediaCollection}), their extended properties
 * (EXTENDEDCOLLECTIONPROPERTIES, by collection id) and their fields in their roles (MEDIAFIELD).
 * The collections are cached and read again when the cache is older than a minute, so newly
 * published collections show; a suspended collection stays out until the next maintenance.
 */
public class JdbcMediaCollectionDao extends JdbcBaseDao implements MediaCollectionDao, Maintainable {

	/**
	 * Lists can lag the table by up to this long. A single collection missed by id is read at once
	 * in getMediaCollection.
	 */
	private static final long REFRESH_MILLIS = 60 * 1000L;

	/**
	 * Null until the first read or after maintenance. It is a LinkedHashMap, so it keeps the
	 * query's sort order.
	 */
	private Map<String, MediaCollection> collections = null;
	private List<ExtendedCollectionProperties> allProperties = new ArrayList<ExtendedCollectionProperties>();
	/**
	 * Kept across refreshes; only endMaintenance clears it.
	 */
	private final Set<String> suspendedIds = new HashSet<String>();
	private long loadedAt = 0;

	public JdbcMediaCollectionDao() {
		super();
	}

	/**
	 * @return the collection of the id ("institution~collection~unique"), or null when there is
	 *         none or it is suspended.
	 */
	@Override
	public synchronized MediaCollection getMediaCollection(String id) throws DataAccessException {
		// Checked before the cache and the by-id read, so a suspended collection cannot come back
		// through that read.
		if (id == null || suspendedIds.contains(id)) {
			return null;
		}
		MediaCollection mc = getCollections().get(id);
		if (mc == null) {
			// published since the cache was read?
			List<MediaCollection> read = readCollections(" WHERE id = ?", id);
			if (!read.isEmpty()) {
				mc = read.get(0);
				// The call to getCollections above has left collections non-null.
				collections.put(id, mc);
			}
		}
		return mc;
	}

	/**
	 * @return every collection but the suspended ones, in their sort order.
	 */
	@Override
	public synchronized List<MediaCollection> getAllMediaCollections() throws DataAccessException {
		// A copy, so callers cannot change the cache.
		return new ArrayList<MediaCollection>(getCollections().values());
	}

	/**
	 * @return the collections of this library: neither shared by another institution nor received
	 *         from another installation.
	 */
	@Override
	public synchronized List<MediaCollection> getLocalMediaCollections() throws DataAccessException {
		List<MediaCollection> local = new ArrayList<MediaCollection>();
		for (MediaCollection mc : getCollections().values()) {
			// Compares the type's name as a string; a null type counts as local.
			if (!mc.isShared() && !MediaCollection.CollectionType.distribution.toString().equals(mc.getCollectionType())) {
				local.add(mc);
			}
		}
		return local;
	}

	/**
	 * @return the collections everyone may see.
	 */
	@Override
	public synchronized List<MediaCollection> getPublicMediaCollections() throws DataAccessException {
		List<MediaCollection> publicCollections = new ArrayList<MediaCollection>();
		for (MediaCollection mc : getCollections().values()) {
			if (mc.isPublicCollection()) {
				publicCollections.add(mc);
			}
		}
		return publicCollections;
	}

	/**
	 * Takes the collection out of service (its fields could not be read) until the next maintenance.
	 */
	@Override
	public synchronized void suspendMediaCollection(MediaCollection mc) {
		if (mc != null && mc.getId() != null) {
			log.warn("Suspending media collection " + mc);
			suspendedIds.add(mc.getId());
			// With no cache yet, or during maintenance, the id in suspendedIds alone keeps it out
			// of the next read.
			if (collections != null) {
				collections.remove(mc.getId());
			}
		}
	}

	/**
	 * @return the extended properties marked to be used as the default (the first in collection
	 *         order), or empty properties when none is.
	 */
	@Override
	public synchronized ExtendedCollectionProperties getDefaultExtendedCollectionProperties() throws DataAccessException {
		// Called for its side effect: a read fills allProperties.
		getCollections();
		for (ExtendedCollectionProperties ecp : allProperties) {
			if (ecp.getUseAsDefault()) {
				return ecp;
			}
		}
		return new ExtendedCollectionProperties();
	}

	/**
	 * @return the extended properties of a context of several collections: the library's default ones.
	 */
	@Override
	public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() throws DataAccessException {
		return getDefaultExtendedCollectionProperties();
	}

	@Override
	public synchronized void startMaintenance() throws Exception {
		// The next getter call reads again from the database; suspensions stay until
		// endMaintenance.
		collections = null;
		allProperties = new ArrayList<ExtendedCollectionProperties>();
	}

	@Override
	public synchronized void endMaintenance() throws Exception {
		// Cleared before the read so suspended collections come back.
		suspendedIds.clear();
		collections = null;
		getCollections();
	}

	/**
	 * @return the cached collections by id, read again when the cache is missing or old.
	 */
	private Map<String, MediaCollection> getCollections() throws DataAccessException {
		// Example: loaded at t, the first call after t + 60000 ms reads again.
		if (collections == null || System.currentTimeMillis() - loadedAt > REFRESH_MILLIS) {
			Map<String, MediaCollection> read = new LinkedHashMap<String, MediaCollection>();
			for (MediaCollection mc : readCollections("")) {
				if (!suspendedIds.contains(mc.getId())) {
					read.put(mc.getId(), mc);
				}
			}
			// Replaced whole, so rows removed from the table and collections added by id drop out
			// here.
			collections = read;
			loadedAt = System.currentTimeMillis();
		}
		return collections;
	}

	/**
	 * @return the collections the condition selects, with their extended properties and fields.
	 */
	private List<MediaCollection> readCollections(String where, Object... params) throws DataAccessException {
		try {
			List<MediaCollection> read = constructObject("SELECT * FROM " + getMetadataBean(MediaCollection.class).getTableName() + where
					+ " ORDER BY sortOrder, collectionName, id", new ResultSetHandler<List<MediaCollection>>() {
						@Override
						public List<MediaCollection> handle(ResultSet rs) throws SQLException {
							BeanProcessor processor = new BeanProcessor();
							List<MediaCollection> rows = new ArrayList<MediaCollection>();
							while (rs.next()) {
								// getBoolean gives false for SQL NULL, so such rows become plain
								// MediaCollection.
								rows.add(processor.toBean(rs, rs.getBoolean("SHARED") ? SharedMediaCollection.class : MediaCollection.class));
							}
							return rows;
						}
					}, params);
			// No rows: the properties and fields queries are skipped, and allProperties stays as
			// it was.
			if (read.isEmpty()) {
				return read;
			}

			Map<String, ExtendedCollectionProperties> propertiesById = new HashMap<String, ExtendedCollectionProperties>();
			List<ExtendedCollectionProperties> properties = constructObject("SELECT * FROM "
					+ getMetadataBean(ExtendedCollectionProperties.class).getTableName(),
					new BeanListHandler<ExtendedCollectionProperties>(ExtendedCollectionProperties.class));
			for (ExtendedCollectionProperties ecp : properties) {
				// One properties row per collection id; a later duplicate replaces an earlier one.
				propertiesById.put(ecp.getCollectionId(), ecp);
			}

			Map<String, List<MediaField>> fieldsByCollection = new HashMap<String, List<MediaField>>();
			List<MediaField> fields = constructObject("SELECT * FROM " + getMetadataBean(MediaField.class).getTableName()
					+ " ORDER BY displayOrder, fieldId", new BeanListHandler<MediaField>(MediaField.class));
			for (MediaField mf : fields) {
				String key = JdbcMediaFieldDao.getCollectionKey(mf);
				List<MediaField> list = fieldsByCollection.get(key);
				if (list == null) {
					list = new ArrayList<MediaField>();
					fieldsByCollection.put(key, list);
				}
				list.add(mf);
			}

			List<ExtendedCollectionProperties> ordered = new ArrayList<ExtendedCollectionProperties>();
			for (MediaCollection mc : read) {
				// Removed so that what is left afterwards belongs to no collection read.
				ExtendedCollectionProperties ecp = propertiesById.remove(mc.getId());
				if (ecp != null) {
					mc.setExtendedCollectionProperties(ecp);
					ordered.add(ecp);
				} else {
					// No properties row: the collection keeps the properties object it has, given
					// its id.
					mc.getExtendedCollectionProperties().setCollectionId(mc.getId());
				}
				List<MediaField> collectionFields = fieldsByCollection.get(JdbcMediaFieldDao.getCollectionKey(mc));
				// A collection without fields still gets empty role lists.
				JdbcMediaFieldDao.setFieldRoles(mc, collectionFields == null ? new ArrayList<MediaField>() : collectionFields);
			}
			// Only a full read replaces allProperties. A by-id read would otherwise shrink it to
			// one entry.
			if (where.length() == 0) {
				// properties of collections first, in collection order, then the others
				ordered.addAll(propertiesById.values());
				allProperties = ordered;
			}
			return read;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the media collections", e);
		}
	}
}
