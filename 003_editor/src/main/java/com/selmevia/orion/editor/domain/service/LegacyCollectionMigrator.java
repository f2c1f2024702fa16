package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Converts the entities of a legacy (LAS) collection export into records and authorities of an
 * editor collection and saves them through the editor. An exported item is an "itemInfo" document
 * with an itemID, its media and its entities (entityTypeName, entityID, entityFieldValues with
 * fieldName and values); related entities are replaced by the full entities they point to.
 */
public class LegacyCollectionMigrator {

	private static final Logger logger = Logger.getLogger(LegacyCollectionMigrator.class);

	/** Legacy batch name to the LPS value of the batch its media were migrated into. */
	private final Map<String, String> batchNameLpsMapping = new HashMap<String, String>();

	/**
	 * Reads the batch names file of an export: every element that names a batch ("batchName" or
	 * "name") and its LPS ("lps" or "lpsValue"), as child elements or attributes.
	 */
	public void setBatchNameLpsMapping(String batchNameXml) throws Exception {
		Document d = CollectionTools.parseXml(batchNameXml);
		// Each call replaces the whole mapping. A batch name seen twice keeps the last LPS.
		batchNameLpsMapping.clear();
		for (Object o : d.selectNodes("//*")) {
			Element e = (Element) o;
			String name = value(e, "batchName", "name");
			String lps = value(e, "lps", "lpsValue");
			if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(lps)) {
				batchNameLpsMapping.put(name, lps);
			}
		}
		logger.info("batch name mapping: " + batchNameLpsMapping.size() + " batches");
	}

	private static String value(Element e, String... names) {
		for (String n : names) {
			// Child element text wins. An empty or missing child falls back to the attribute of
			// the same name.
			String v = e.elementTextTrim(n);
			if (StringUtils.isEmpty(v)) {
				v = e.attributeValue(n);
			}
			if (StringUtils.isNotEmpty(v)) {
				return v.trim();
			}
		}
		return null;
	}

	/**
	 * Converts one exported item into a record of the collection, linked to its migrated media,
	 * and saves it committed (its authorities are saved with it).
	 */
	public Record convertLasEntityToRecord(LunaCollectionId lunaCollectionId, Schema schema, String lasXml, User user,
		Editor editor) throws Exception {
		Document d = CollectionTools.parseXml(lasXml);
		Element root = d.getRootElement();
		String itemId = root.elementTextTrim(Record.ITEMID);
		if (StringUtils.isEmpty(itemId)) {
			throw new Exception("The item has no " + Record.ITEMID);
		}
		// Keeps the part after the last '-', so "abc-123" gives "123"; an itemId without '-' is
		// kept whole. The original itemId only goes into the save comment.
		String id = itemId.substring(itemId.lastIndexOf('-') + 1);
		List<Long> mediaIds = new ArrayList<Long>();
		// Media ids are collected before the loop below detaches the media elements. Null ids and
		// repeats are skipped.
		for (Object o : root.elements(Record.MEDIA)) {
			Long mediaId = findMediaId(lunaCollectionId, (Element) o, editor);
			if (mediaId != null && !mediaIds.contains(mediaId)) {
				mediaIds.add(mediaId);
			}
		}
		for (String part : new String[] {"indexProperty", Record.MEDIA, "collectionInfo"}) {
			// Loops so that every element of that name is removed, not only the first.
			while (root.element(part) != null) {
				root.element(part).detach();
			}
		}
		convertEntities(d);
		root.element(Record.ITEMID).setText(id);
		Record record = new Record(schema, id, d);
		for (Long mediaId : mediaIds) {
			record.addMedia(mediaId);
		}
		return editor.saveRecord(schema, record, user, "migrated from legacy item " + itemId);
	}

	/** Converts one exported authority entity and saves it as an Independent record. */
	public Record convertLasEntityToAuthority(LunaCollectionId lunaCollectionId, Schema schema, String lasXml, User user,
		Editor editor) throws Exception {
		Document d = CollectionTools.parseXml(lasXml);
		convertEntities(d);
		// The root itself if it is an entity, else the first entity found in the document.
		Element entity = "entity".equals(d.getRootElement().getName()) ? d.getRootElement()
			: (Element) d.selectSingleNode("//entity");
		if (entity == null || StringUtils.isEmpty(entity.attributeValue("id"))) {
			throw new Exception("The authority has no entity with an id");
		}
		String id = entity.attributeValue("id");
		// Uses a clone of the entity rather than the element still inside d.
		Record authority = new Record(schema, Template.entityType.Independent, (Element) entity.clone(), id, user);
		return editor.saveRecordInternal(schema, Template.entityType.Independent, id, authority, null, null, user,
			"migrated from legacy authority " + id, false, true);
	}

	/**
	 * The editor's id of a legacy media: found by the LPS its batch was migrated to and its file
	 * name, else the legacy media id itself.
	 */
	private Long findMediaId(LunaCollectionId lunaCollectionId, Element media, Editor editor) {
		String batchName = value(media, "batchName");
		String fileName = value(media, "fileName", "filename");
		String lps = batchName == null ? null : batchNameLpsMapping.get(batchName);
		if (lps != null && fileName != null) {
			try {
				MediaBatch batch = editor.getMediaManager().getBatchByLps(editor.getCollectionById(lunaCollectionId), lps);
				MediaBatchElement mbe = batch == null ? null : batch.getBatchElementByName(fileName);
				// Only a positive media id counts as found; otherwise the legacy media id is used.
				if (mbe != null && mbe.getMediaId() > 0) {
					return mbe.getMediaId();
				}
			} catch (Exception e) {
				logger.error("Could not find the migrated media " + fileName + " of batch " + batchName, e);
			}
		}
		String id = value(media, "mediaID", "mediaId");
		// Null when the legacy media id is absent or not all digits, so the media is not linked.
		return StringUtils.isNumeric(id) && StringUtils.isNotEmpty(id) ? Long.valueOf(id) : null;
	}

	/**
	 * Rewrites the legacy entities in the editor's form: entity elements named by their type,
	 * with their entity id as id attribute, and "field" elements (name attribute, value children)
	 * in place of the entity field values; related entity stubs give way to the full entities.
	 */
	private void convertEntities(Document d) {
		Map<String, Element> related = new HashMap<String, Element>();
		for (Object o : d.selectNodes("//descendant-or-self::relatedEntity")) {
			Element e = (Element) o;
			related.put(e.elementText("relatedEntityID") + "-" + e.elementText("relatedEntityTypeID"), e);
		}
		for (Object o : d.selectNodes("//descendant-or-self::entity")) {
			Element e = (Element) o;
			String typeName = e.elementText("entityTypeName");
			if (typeName != null) {
				e.addAttribute("name", fixName(typeName));
			}
			if (e.element("entityID") != null) {
				String entityId = e.elementTextTrim("entityID");
				// entityTypeID is read here, before the loop below detaches it; moving that loop
				// up would break the stub match.
				Element stub = related.get(entityId + "-" + e.elementText("entityTypeID"));
				// The full entity moves to the stub's grandparent and the stub is dropped. A stub
				// without a parent and grandparent leaves the entity in place.
				if (stub != null && stub.getParent() != null && stub.getParent().getParent() != null) {
					e.detach();
					stub.getParent().getParent().add(e);
					stub.detach();
				}
				e.addAttribute("id", entityId);
			}
			for (String part : new String[] {"entityID", "entityTypeName", "entityTypeID", "institutionID", "collectionID",
				"vcID"}) {
				if (e.element(part) != null) {
					e.element(part).detach();
				}
			}
			Element values = e.element("entityFieldValues");
			if (values == null) {
				continue;
			}
			for (Object fo : values.elements("entityFieldValue")) {
				Element f = (Element) fo;
				f.detach();
				String fieldName = f.elementText("fieldName");
				// An entry without a fieldName is dropped, since it is already detached.
				if (fieldName == null) {
					continue;
				}
				f.addAttribute("name", fixName(fieldName));
				f.element("fieldName").detach();
				f.setName("field");
				Element valueList = f.element("values");
				if (valueList != null) {
					for (Object vo : valueList.elements("value")) {
						Element v = (Element) vo;
						v.detach();
						f.add(v);
					}
					valueList.detach();
				}
				// A field with no child elements left is not added back.
				if (!f.elements().isEmpty()) {
					e.add(f);
				}
			}
			values.detach();
		}
		// Runs after all entities are handled, so the relEntities containers are dropped along
		// with whatever they still hold.
		for (Object o : d.selectNodes("//descendant-or-self::relEntities")) {
			((Element) o).detach();
		}
	}

	/** Lower case, with every non-word character made an underscore: "Entity Type" gives "entity_type". */
	private static String fixName(String name) {
		return name.toLowerCase().replaceAll("\\W", "_");
	}
}
