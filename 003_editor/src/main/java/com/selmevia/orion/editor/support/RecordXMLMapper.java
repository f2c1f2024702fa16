package com.selmevia.orion.editor.support;

import com.selmevia.orion.editor.domain.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Maps a record's stored XML (entityList / entity[@name] / field[@name] / value) to and from the
 * plain XML of the API, in which each entity and each field is an element named after it and a
 * field with several values is repeated:
 * <pre>
 *   &lt;entity name="Work" id="1"&gt;&lt;field name="title"&gt;&lt;value&gt;A&lt;/value&gt;&lt;value&gt;B&lt;/value&gt;&lt;/field&gt;&lt;/entity&gt;
 *   &lt;Work id="1"&gt;&lt;title&gt;A&lt;/title&gt;&lt;title&gt;B&lt;/title&gt;&lt;/Work&gt;
 * </pre>
 */
public class RecordXMLMapper {

	private static final String ENTITY = "entity";
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	private static final String NAME = "name";
	private static final String ID = "id";
	/** Name of the id child the JSON form of a record may carry instead of an id attribute. */
	private static final String JSON_ID = "@id";

	private RecordXMLMapper() {
	}

	/**
	 * True when the element has child elements, that is, it is an entity rather than a field.
	 */
	public static boolean hasChildren(Element element) {
		// A field in API form holds only text, so it has no child elements and counts as a field.
		return element != null && !element.elements().isEmpty();
	}

	/**
	 * The API form of the record's primary entity (the first entity of the entityList), built on a
	 * copy, so the record is left as it is; null when there is no entity.
	 */
	public static Element convertToApiXml(Element entityList) {
		if (entityList == null) {
			return null;
		}
		Element primary = entityList.element(ENTITY);
		if (primary == null) {
			return null;
		}
		Element api = primary.createCopy();
		// The primary entity is cleaned first and renamed last; cleanEntity renames only the
		// sub-entities.
		cleanEntity(api);
		renameEntity(api);
		return api;
	}

	/**
	 * Turns the children of an entity of the record, in place, into the API form: every field
	 * becomes one element per value, every sub-entity an element named after it. The entity itself
	 * keeps its name and attributes, so the caller can still find and rename it.
	 */
	public static void cleanRecordXML(Element entity, Record r) {
		if (entity != null) {
			cleanEntity(entity);
		}
	}

	/**
	 * Turns a record element of the API, in place, into the form the record editor's JSON forms
	 * post (see RecordController.processEntity): the element is named after the primary entity,
	 * each field that occurs once gets json_type="string", and repeated fields and sub-entities
	 * are gathered under an element json_class="array" named after them, whose items are "_e"
	 * elements (fields with json_type, entities converted the same way).
	 */
	public static void convertToInputEx(Element record, String primaryEntityName) {
		if (record == null) {
			return;
		}
		// A null or empty name keeps the element's own name.
		if (primaryEntityName != null && primaryEntityName.length() > 0) {
			record.setName(primaryEntityName);
		}
		convertChildrenToInputEx(record);
	}

	private static void convertChildrenToInputEx(Element parent) {
		// group the children by name, in the order the names first occur
		Map<String, List<Element>> byName = new LinkedHashMap<String, List<Element>>();
		for (Element child : (List<Element>) parent.elements()) {
			if (JSON_ID.equalsIgnoreCase(child.getName())) {
				continue;
			}
			List<Element> group = byName.get(child.getName());
			if (group == null) {
				group = new ArrayList<Element>();
				byName.put(child.getName(), group);
			}
			group.add(child);
		}

		for (Map.Entry<String, List<Element>> entry : byName.entrySet()) {
			List<Element> group = entry.getValue();
			Element first = group.get(0);
			// Only a single leaf stays in place. One sub-entity still goes into an array with one
			// "_e" item, so entities always come as arrays.
			if (group.size() == 1 && !hasChildren(first)) {
				first.addAttribute("json_type", "string");
				continue;
			}
			// elements() is dom4j's live list, so inserting into it inserts into the parent. The
			// array takes the place of the group's first member.
			List<Element> siblings = parent.elements();
			Element array = DocumentHelper.createElement(entry.getKey());
			array.addAttribute("json_class", "array");
			siblings.add(siblings.indexOf(first), array);
			for (Element item : group) {
				// A dom4j node can have only one parent, so each item is detached before it is
				// added to the array.
				item.detach();
				item.setName("_e");
				if (hasChildren(item)) {
					convertChildrenToInputEx(item);
				}
				else {
					item.addAttribute("json_type", "string");
				}
				array.add(item);
			}
		}
	}

	/**
	 * Replaces each field child by one element per value and renames each sub-entity after its
	 * name attribute, recursively.
	 */
	private static void cleanEntity(Element entity) {
		// The loop inserts and detaches children, so it walks a copy of the list.
		List<Element> children = new ArrayList<Element>(entity.elements());
		for (Element child : children) {
			if (FIELD.equals(child.getName())) {
				String name = child.attributeValue(NAME);
				// A field without a name attribute is dropped together with its values.
				if (name != null) {
					// the values go in where the field was, before it is removed
					List<Element> content = entity.elements();
					int pos = content.indexOf(child);
					for (Element value : (List<Element>) child.elements(VALUE)) {
						Element apiField = DocumentHelper.createElement(name);
						// Only the value's text is kept; any attributes or children of the value
						// are lost.
						apiField.setText(value.getText());
						// pos++ keeps the value order. With the field at index 2 holding A and B,
						// A goes to 2, B to 3, and the field moves to 4 before it is detached.
						content.add(pos++, apiField);
					}
				}
				child.detach();
			}
			else if (ENTITY.equals(child.getName())) {
				cleanEntity(child);
				renameEntity(child);
			}
		}
	}

	/**
	 * Names the entity element after its name attribute, which is removed; the id attribute stays.
	 */
	private static void renameEntity(Element entity) {
		// An entity without a name attribute keeps the element name "entity".
		Attribute name = entity.attribute(NAME);
		if (name != null) {
			entity.setName(name.getValue());
			entity.remove(name);
		}
	}
}
