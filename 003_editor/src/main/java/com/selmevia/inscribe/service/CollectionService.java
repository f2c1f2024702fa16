package com.selmevia.inscribe.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

/**
 * The editor's collection definitions, kept in the table INSCRIBE_COLLECTION: the id, its unique
 * number, name, template, repository folder and type as columns, and the whole collection (gallery,
 * field and facet settings, SPS list, cloud storage) as a JSON document. Also keeps the per
 * collection counters of the record and entity ids (INSCRIBE_ENTITY_ID). Collection names are
 * unique. Database failures are thrown as IllegalStateException, as the callers handle no checked
 * exception.
 */
public class CollectionService {

	private static final Logger logger = Logger.getLogger(CollectionService.class);

	/**
	 * Only the JSON column is read back, and every collection is rebuilt from it. The other
	 * columns serve lookups and uniqueness checks, so create and update must write them together
	 * with SETTINGS.
	 */
	private static final String COLUMNS = "SELECT SETTINGS FROM INSCRIBE_COLLECTION";

	/**
	 * The id is stored as its string form and read back through the string constructor, so
	 * toString and that constructor must round-trip. nullSafe lets an absent id be written and
	 * read as JSON null.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(LunaCollectionId.class, new TypeAdapter<LunaCollectionId>() {
				@Override
				public void write(JsonWriter out, LunaCollectionId value) throws IOException {
					out.value(value.toString());
				}

				@Override
				public LunaCollectionId read(JsonReader in) throws IOException {
					return new LunaCollectionId(in.nextString());
				}
			}.nullSafe()).create();

	private static final ResultSetHandler<List<Collection>> LIST_HANDLER = new ResultSetHandler<List<Collection>>() {
		public List<Collection> handle(ResultSet rs) throws SQLException {
			List<Collection> list = new ArrayList<Collection>();
			while (rs.next()) {
				// Each row is one whole JSON document. A NULL SETTINGS column gives a null entry
				// in the list.
				list.add(GSON.fromJson(rs.getString(1), Collection.class));
			}
			return list;
		}
	};

	/**
	 * An instance method so the data source can be injected. The lookups themselves are static.
	 */
	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * The collection with the given id string ("inst~coll~unique"), or null.
	 */
	public static Collection getCollectionByLunaCollectionId(String lunaCollectionId) {
		// A null id returns null without a query.
		if (lunaCollectionId == null) {
			return null;
		}
		return first(COLUMNS + " WHERE ID = ?", lunaCollectionId);
	}

	public static Collection getCollectionById(LunaCollectionId lunaCollectionId) {
		return lunaCollectionId == null ? null : getCollectionByLunaCollectionId(lunaCollectionId.toString());
	}

	/**
	 * The collection whose id has the given unique collection number (0 is the default
	 * collection), or null.
	 */
	public static Collection getCollectionByUniqueId(int uniqueCollectionId) {
		// Several ids may share one unique number. ORDER BY ID picks the one with the lowest id
		// string.
		return first(COLUMNS + " WHERE UNIQUE_ID = ? ORDER BY ID", uniqueCollectionId);
	}

	/**
	 * All collections, the default one included, keyed by their id string.
	 */
	public static Hashtable<String, Collection> getAllCollections() {
		Hashtable<String, Collection> all = new Hashtable<String, Collection>();
		for (Collection c : query(COLUMNS + " ORDER BY ID")) {
			// Keyed by the id string taken from the JSON, not from the ID column. A later row with
			// the same key replaces an earlier one.
			all.put(c.getCollectionIdString(), c);
		}
		return all;
	}

	/**
	 * Stores a new collection. Refused (IllegalArgumentException) without a valid id, or when a
	 * collection with the same id or name exists.
	 */
	public static void createNewCollection(Collection collection) {
		LunaCollectionId id = collection.getId();
		// Checked before any database work, so an invalid id never reaches the query.
		if (id == null || !id.isValid()) {
			throw new IllegalArgumentException("Collection id is not valid: " + id);
		}
		try {
			QueryRunner run = InscribeDataSource.runner();
			// One count covers both rules: a match on either the id or the name refuses the
			// collection.
			Long existing = run.query("SELECT COUNT(*) FROM INSCRIBE_COLLECTION WHERE ID = ? OR NAME = ?",
					new ScalarHandler<Long>(), id.toString(), collection.getCollectionName());
			if (existing != null && existing > 0) {
				throw new IllegalArgumentException("A collection with the id " + id + " or the name \""
						+ collection.getCollectionName() + "\" exists");
			}
			// UNIQUE_ID is taken from the id, not from the settings. The whole collection, id
			// included, goes to SETTINGS as JSON.
			run.update("INSERT INTO INSCRIBE_COLLECTION (ID, UNIQUE_ID, NAME, TEMPLATE_NAME, REPOSITORY_BASE_PATH,"
					+ " COLLECTION_TYPE, SETTINGS) VALUES (?, ?, ?, ?, ?, ?, ?)", id.toString(),
					id.getUniqueCollectionId(), collection.getCollectionName(), collection.getTemplateName(),
					collection.getRepositoryBasePath(), collection.getCollectionType(), GSON.toJson(collection));
		} catch (SQLException e) {
			throw new IllegalStateException("Could not create collection " + id, e);
		}
	}

	/**
	 * Saves the collection over the stored one with the same id; false when there is none. A name
	 * another collection has is refused (IllegalArgumentException).
	 */
	public static boolean updateCollection(Collection collection) {
		// The id is only the key. ID and UNIQUE_ID are never changed here, so a collection whose
		// id changed finds no row and returns false.
		String id = collection.getCollectionIdString();
		try {
			QueryRunner run = InscribeDataSource.runner();
			// Leaves out the collection's own row, so keeping its current name is allowed.
			Long others = run.query("SELECT COUNT(*) FROM INSCRIBE_COLLECTION WHERE NAME = ? AND ID <> ?",
					new ScalarHandler<Long>(), collection.getCollectionName(), id);
			if (others != null && others > 0) {
				throw new IllegalArgumentException("A collection named \"" + collection.getCollectionName() + "\" exists");
			}
			return run.update("UPDATE INSCRIBE_COLLECTION SET NAME = ?, TEMPLATE_NAME = ?, REPOSITORY_BASE_PATH = ?,"
					+ " COLLECTION_TYPE = ?, SETTINGS = ? WHERE ID = ?", collection.getCollectionName(),
					collection.getTemplateName(), collection.getRepositoryBasePath(), collection.getCollectionType(),
					GSON.toJson(collection), id) > 0;
		} catch (SQLException e) {
			throw new IllegalStateException("Could not update collection " + id, e);
		}
	}

	/**
	 * Deletes the collection and its id counters.
	 */
	public static boolean deleteCollection(Collection collection) {
		String id = collection.getCollectionIdString();
		try {
			QueryRunner run = InscribeDataSource.runner();
			// The counters are deleted even when no collection row matches. The result only tells
			// whether the collection row was deleted.
			run.update("DELETE FROM INSCRIBE_ENTITY_ID WHERE COLLECTION_ID = ?", id);
			return run.update("DELETE FROM INSCRIBE_COLLECTION WHERE ID = ?", id) > 0;
		} catch (SQLException e) {
			throw new IllegalStateException("Could not delete collection " + id, e);
		}
	}

	/**
	 * The last id given out for an entity type (Record, Independent, ...) of the collection; 0 when
	 * none is stored.
	 */
	public static long getMaxEntityId(LunaCollectionId lunaCollectionId, String entityType) {
		try {
			Long max = InscribeDataSource.runner().query(
					"SELECT MAX_ID FROM INSCRIBE_ENTITY_ID WHERE COLLECTION_ID = ? AND ENTITY_TYPE = ?",
					new ScalarHandler<Long>(), lunaCollectionId.toString(), entityType);
			// A missing row reads as null and counts as 0, so the next id given out is 1.
			return max == null ? 0 : max;
		} catch (SQLException e) {
			throw new IllegalStateException("Could not read the last " + entityType + " id of " + lunaCollectionId, e);
		}
	}

	/**
	 * Sets the last id given out for an entity type of the collection (-1 resets it).
	 */
	public static synchronized boolean setMaxEntityId(LunaCollectionId lunaCollectionId, String entityType, long maxId) {
		try {
			QueryRunner run = InscribeDataSource.runner();
			// Update first and insert only when no row matched, so each collection and entity type
			// pair keeps one row.
			int n = run.update("UPDATE INSCRIBE_ENTITY_ID SET MAX_ID = ? WHERE COLLECTION_ID = ? AND ENTITY_TYPE = ?",
					maxId, lunaCollectionId.toString(), entityType);
			if (n == 0) {
				n = run.update("INSERT INTO INSCRIBE_ENTITY_ID (COLLECTION_ID, ENTITY_TYPE, MAX_ID) VALUES (?, ?, ?)",
						lunaCollectionId.toString(), entityType, maxId);
			}
			return n > 0;
		} catch (SQLException e) {
			// Logged and returned as false, not thrown. generateNextEntityId turns false into an
			// exception.
			logger.error("Could not set the last " + entityType + " id of " + lunaCollectionId, e);
			return false;
		}
	}

	/**
	 * Gives out the next id of an entity type of the collection: one more than the last one, 1 for
	 * the first.
	 */
	public static synchronized long generateNextEntityId(LunaCollectionId lunaCollectionId, String entityType) {
		// Math.max turns a reset value of -1, or any negative, into 0, so the next id is 1. With
		// 41 stored, the next is 42. Both methods are static synchronized and share the class
		// lock, so two callers in this process never get the same id.
		long next = Math.max(getMaxEntityId(lunaCollectionId, entityType), 0) + 1;
		if (!setMaxEntityId(lunaCollectionId, entityType, next)) {
			throw new IllegalStateException("Could not store the next " + entityType + " id of " + lunaCollectionId);
		}
		return next;
	}

	private static Collection first(String sql, Object... params) {
		List<Collection> list = query(sql, params);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Collection> query(String sql, Object... params) {
		try {
			return InscribeDataSource.runner().query(sql, LIST_HANDLER, params);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not read collections", e);
		}
	}
}
