package com.selmevia.orion.editor.domain;

import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A record template: the tree of entities and fields (entities/entity/field) that records of a
 * collection follow, parsed into look-up maps by entity and field name.
 */
public class Template extends BaseXMLDoc {

	/** The kinds of stored entities; also the names of the repository folders. */
	public enum entityType {
		/**
		 * The constant names are matched exactly, with case, by eType, and are used as folder
		 * names.
		 */
		Record, Media, Independent, InscribeMedia, Project, Schema, Category, File, Templates
	}

	/** Field value types, as written in a field's fType attribute. */
	public enum fieldType {
		STRING, NUMBER, INTEGER, LONG, FLOAT, DATE, LOC, HIDDEN;

		/**
		 * The patterns are tried in this order with strict parsing, so an out-of-range month or
		 * day is refused rather than rolled over.
		 */
		static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
				"yyyy-MM", "yyyy", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "dd MMM yyyy"};

		/** A blank value is always valid; otherwise it must parse as the type's value. */
		public static boolean validate(fieldType type, String value) {
			// STRING, LOC and HIDDEN values always pass, since their typed value is the text
			// itself.
			if (StringUtils.isBlank(value) || type == null) {
				return true;
			}
			return getTypedValue(type, value) != null;
		}

		/** True when first is greater than second, both read as the type's values. */
		public static boolean isGreaterThan(fieldType type, String first, String second) {
			return compare(type, first, second) > 0;
		}

		/** True when first is less than second, both read as the type's values. */
		public static boolean isLessThan(fieldType type, String first, String second) {
			return compare(type, first, second) < 0;
		}

		/**
		 * The value as it is indexed: a number for the numeric types, the trimmed text otherwise
		 * (also for a number that does not parse).
		 */
		public static Object getValueObject(fieldType type, String value) {
			if (value == null) {
				return null;
			}
			// A DATE value is kept as trimmed text, not turned into a Date.
			if (type == INTEGER || type == LONG || type == FLOAT || type == NUMBER) {
				Object typed = getTypedValue(type, value);
				if (typed != null) {
					return typed;
				}
			}
			return value.trim();
		}

		/**
		 * Returns null when the value does not parse. The value must not be null, and every caller
		 * checks that first.
		 */
		private static Comparable getTypedValue(fieldType type, String value) {
			String v = value.trim();
			try {
				switch (type) {
					case INTEGER:
						// "1.5" or a value beyond int range is invalid as INTEGER. The latter is
						// still valid as LONG.
						return Integer.valueOf(v);
					case LONG:
						return Long.valueOf(v);
					case FLOAT:
					case NUMBER:
						return Double.valueOf(v);
					case DATE:
						return DateUtils.parseDateStrictly(v, DATE_PATTERNS);
					default:
						return v;
				}
			} catch (NumberFormatException e) {
				return null;
			} catch (ParseException e) {
				return null;
			}
		}

		/**
		 * If either value fails to parse, both are compared as trimmed text, case-sensitively. For
		 * example, INTEGER "10" is greater than "9", while "10" against "x" is a text comparison.
		 * Null on either side counts as equal.
		 */
		private static int compare(fieldType type, String first, String second) {
			if (first == null || second == null) {
				return 0;
			}
			Comparable a = getTypedValue(type == null ? STRING : type, first);
			Comparable b = getTypedValue(type == null ? STRING : type, second);
			if (a == null || b == null) {
				return first.trim().compareTo(second.trim());
			}
			return a.compareTo(b);
		}
	}

	/** How a string field is edited: one line or a text area. */
	public enum textBoxType {
		SINGLE, MULTI
	}

	/** Map helpers for the display maps of the editor. */
	public static class MapUtil {

		/** A copy of the map ordered by its values (case-insensitive text order). */
		public static <K, V> Map<K, V> sortByValue(Map<K, V> map) {
			if (map == null) {
				return null;
			}
			List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
			Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
				public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
					// A null value sorts as the empty string, so it comes first.
					String v1 = o1.getValue() == null ? "" : o1.getValue().toString();
					String v2 = o2.getValue() == null ? "" : o2.getValue().toString();
					return v1.compareToIgnoreCase(v2);
				}
			});
			// The LinkedHashMap keeps the sorted order; the result is a new map.
			Map<K, V> sorted = new LinkedHashMap<K, V>();
			for (Map.Entry<K, V> e : entries) {
				sorted.put(e.getKey(), e.getValue());
			}
			return sorted;
		}
	}

	private static final Logger log = Logger.getLogger(Template.class);

	/** The root of the entity tree. */
	public Entity primaryEntity = null;
	/** Field name to display name, in template order. */
	public Map<String, String> fieldNames = new LinkedHashMap<String, String>();
	/** Entity name to display name, in template order. */
	public Map<String, String> entityNames = new LinkedHashMap<String, String>();

	private String name = null;
	private Map<String, Field> fields = new LinkedHashMap<String, Field>();
	private Map<String, Entity> entities = new LinkedHashMap<String, Entity>();
	private Map<String, Element> entityElements = new LinkedHashMap<String, Element>();

	public Template(Document templateDoc) {
		this(templateDoc, null);
	}

	public Template(Document templateDoc, String templateName) {
		this.xmlDoc = templateDoc;
		this.name = templateName;
		// The first entities element anywhere, including the root itself, is used. Without one,
		// the template has no entities and keeps the given name, which may be null.
		Element entitiesEl = (Element) templateDoc.selectSingleNode("//descendant-or-self::entities");
		if (entitiesEl == null) {
			return;
		}
		// the first top entity flagged is_primary is the primary one, else the first top entity
		boolean flagged = false;
		for (Element e : (List<Element>) entitiesEl.elements("entity")) {
			if (StringUtils.isBlank(e.attributeValue("name"))) {
				continue;
			}
			// Every top entity is parsed, not only the primary one, so all fields and entities
			// land in the look-up maps.
			Entity top = parseEntity(e, null);
			boolean isPrimary = "true".equalsIgnoreCase(e.elementTextTrim("is_primary"));
			// The first top entity is taken until a flagged one appears. Once a flagged one is
			// chosen, later flagged ones do not replace it.
			if (primaryEntity == null || (isPrimary && !flagged)) {
				primaryEntity = top;
				flagged = isPrimary;
			}
		}
		// Without a given name, the template takes the cleaned name of its primary entity.
		if (this.name == null && primaryEntity != null) {
			this.name = primaryEntity.getName();
		}
	}

	private Entity parseEntity(Element e, String parent) {
		Entity entity = new Entity();
		String entityName = cleanName(e.attributeValue("name"));
		entity.setName(entityName);
		entity.setDisplay(StringUtils.defaultString(e.elementText("display_name"), entityName));
		entity.setParent(parent);
		entity.setType(entityType.Record);
		if (StringUtils.isNotBlank(e.attributeValue("eType"))) {
			try {
				// eType is trimmed but matched with case, and an unknown value leaves the entity a
				// Record.
				entity.setType(entityType.valueOf(e.attributeValue("eType").trim()));
			} catch (IllegalArgumentException ex) {
				log.debug("Unknown entity type " + e.attributeValue("eType") + " of " + entityName);
			}
		}
		// The cleaned name is the key, so an entity whose cleaned name repeats replaces the
		// earlier one in the look-ups while both stay in the tree.
		entities.put(entityName, entity);
		entityElements.put(entityName, e);
		entityNames.put(entityName, entity.getDisplay());

		// Children are read in document order. Elements other than named field and entity elements
		// are skipped here.
		for (Element child : (List<Element>) e.elements()) {
			if ("field".equals(child.getName()) && StringUtils.isNotBlank(child.attributeValue("name"))) {
				Field f = new Field(entityName, child);
				// A field name repeated in another entity replaces the earlier field in the
				// look-ups.
				fields.put(f.getName(), f);
				fieldNames.put(f.getName(), f.getDisplay());
				entity.addSubField(f);
			} else if ("entity".equals(child.getName()) && StringUtils.isNotBlank(child.attributeValue("name"))) {
				entity.addSubField(parseEntity(child, entityName));
			}
		}
		return entity;
	}

	/** Lower case, with every character other than a-z, 0-9 and _ turned into _. */
	public static String cleanName(String name) {
		if (name == null) {
			return null;
		}
		// For example, " Date-Created" becomes "date_created". Different names such as "a b" and
		// "a-b" clean to the same key.
		return name.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
	}

	public String getName() {
		return name;
	}

	public Entity getPrimaryEntity() {
		return primaryEntity;
	}

	public String getPrimaryEntityName() {
		return primaryEntity == null ? null : primaryEntity.getName();
	}

	/** The first non-hidden field of the primary entity, which titles a record. */
	public String getTitleFieldName() {
		if (primaryEntity == null || primaryEntity.getSubFields() == null) {
			return null;
		}
		// Sub fields mix fields and entities; only fields can title a record.
		for (Object child : primaryEntity.getSubFields()) {
			if (child instanceof Field && ((Field) child).getFieldType() != fieldType.HIDDEN) {
				return ((Field) child).getName();
			}
		}
		return null;
	}

	public Field getField(String fieldName) {
		// Names are cleaned before the look-up, so "Title" finds the field "title".
		return fieldName == null ? null : fields.get(cleanName(fieldName));
	}

	public fieldType getFieldType(String fieldName) {
		Field f = getField(fieldName);
		return f == null ? null : f.getFieldType();
	}

	/** The display name of a field, or null when the template has no such field. */
	public String getDisplayName(String fieldName) {
		return fieldName == null ? null : fieldNames.get(cleanName(fieldName));
	}

	/** The display name of an entity, or null when the template has no such entity. */
	public String getEntityDisplayName(String entityName) {
		return entityName == null ? null : entityNames.get(cleanName(entityName));
	}

	/** Name of the entity that holds the field, or null for an unknown field. */
	public String getEntityName(String fieldName) {
		Field f = getField(fieldName);
		return f == null ? null : f.getEntityName();
	}

	/** Name of the entity's parent entity; null for a top entity or an unknown one. */
	public String getParentEntityName(String entityName) {
		Entity e = entityName == null ? null : entities.get(cleanName(entityName));
		return e == null ? null : e.getParent();
	}

	/** The type of the named entity, or null when the template has no such entity. */
	public entityType getEntityType(String entityName) {
		Entity e = entityName == null ? null : entities.get(cleanName(entityName));
		return e == null ? null : e.getType();
	}

	public List<String> getEntitiesByType(entityType type) {
		List<String> names = new ArrayList<String>();
		for (Entity e : entities.values()) {
			if (e.getType() == type) {
				names.add(e.getName());
			}
		}
		return names;
	}

	/** The names of the entity's direct child entities, in template order. */
	public ArrayList<String> listEntities(String entityName) {
		ArrayList<String> names = new ArrayList<String>();
		Entity e = entityName == null ? null : entities.get(cleanName(entityName));
		if (e != null && e.getSubFields() != null) {
			for (Object child : e.getSubFields()) {
				if (child instanceof Entity) {
					names.add(((Entity) child).getName());
				}
			}
		}
		return names;
	}

	/** True when entityName lies below ancestorName in the entity tree. */
	public boolean isEntityDescendent(String ancestorName, String entityName) {
		if (ancestorName == null) {
			return false;
		}
		String ancestor = cleanName(ancestorName);
		String parent = getParentEntityName(entityName);
		// The walk starts at the parent, so an entity is never its own descendant. Parents come
		// from XML nesting, so the walk ends at a top entity.
		while (parent != null) {
			if (parent.equals(ancestor)) {
				return true;
			}
			parent = getParentEntityName(parent);
		}
		return false;
	}

	/** The names of the fields defined directly in the entity. */
	public List<String> getEntityFields(String entityName) {
		List<String> names = new ArrayList<String>();
		// Entity names on fields are stored cleaned. A null name matches no field and gives an
		// empty list.
		String entity = cleanName(entityName);
		for (Map.Entry<String, Field> f : fields.entrySet()) {
			if (f.getValue().getEntityName().equals(entity)) {
				names.add(f.getKey());
			}
		}
		return names;
	}

	/** The template element of an Independent (authority) entity, or null. */
	public Element getAuthorityEntity(String entityName) {
		if (getEntityType(entityName) != entityType.Independent) {
			return null;
		}
		return entityElements.get(cleanName(entityName));
	}

	/** All field names, in template order. */
	public List<String> getFieldList() {
		// The list is a copy; changing it does not change the template.
		return new ArrayList<String>(fields.keySet());
	}

	public Map<String, String> getFieldDisplayMap() {
		return new LinkedHashMap<String, String>(fieldNames);
	}

	public List<String> getRequiredFields() {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Field> f : fields.entrySet()) {
			if (f.getValue().isRequired()) {
				names.add(f.getKey());
			}
		}
		return names;
	}

	public List<String> getDateFields() {
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, Field> f : fields.entrySet()) {
			if (f.getValue().getFieldType() == fieldType.DATE) {
				names.add(f.getKey());
			}
		}
		return names;
	}

	/**
	 * An entity may go below the pointer when the template declares it as a child of the pointer's
	 * entity; at the top (entityList) only the primary entity and authorities may start.
	 */
	public boolean canAddEntity(String entityName, Element pointer) {
		Entity e = entityName == null ? null : entities.get(cleanName(entityName));
		if (e == null || pointer == null) {
			return false;
		}
		// A pointer that is not an entity element stands for the top of the record.
		if (!"entity".equals(pointer.getName())) {
			return e == primaryEntity || e.getType() == entityType.Independent;
		}
		// Only a direct child of the pointer's entity may be added, not a deeper descendant.
		return StringUtils.equals(e.getParent(), cleanName(pointer.attributeValue("name")));
	}

	/** A field may go into the pointer's entity when the template defines it there. */
	public boolean canAddField(String fieldName, Element pointer) {
		Field f = getField(fieldName);
		if (f == null || pointer == null || !"entity".equals(pointer.getName())) {
			return false;
		}
		// The field must belong to that very entity, not to one of its children.
		return f.getEntityName().equals(cleanName(pointer.attributeValue("name")));
	}

	/**
	 * The entities element as JSON (json-lib: attributes as "@name" keys), the form the template
	 * editors post back and turn into XML again with an XMLSerializer.
	 */
	@Override
	public String toJSON() {
		Element entitiesEl = (Element) xmlDoc.selectSingleNode("//descendant-or-self::entities");
		if (entitiesEl == null) {
			return "[]";
		}
		XMLSerializer serializer = new XMLSerializer();
		// With type hints off, element values are read as plain strings rather than converted by
		// type attributes.
		serializer.setTypeHintsEnabled(false);
		serializer.setTypeHintsCompatibility(false);
		serializer.setSkipNamespaces(true);
		JSON json = serializer.read(entitiesEl.asXML());
		return json.toString();
	}
}
