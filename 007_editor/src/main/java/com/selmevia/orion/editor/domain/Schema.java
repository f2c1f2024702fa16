/*
 * Builds and reads an XML document describing a collection, held in the inherited xmlDoc. The
 * document has a collectionInfo section of display and behavior settings, an indexProperty section
 * naming the fields used for title, summary, who/what/where/when and date indexing, the template's
 * entities, and an optional cloud_storage block. One constructor adopts a given document, or asks
 * CollectionTools for a fresh one, and derives a Template from its entities. The other writes
 * every setting of a Collection into a new document and copies in a given Template's entities. The
 * getters query the document with XPath and log and swallow failures, so callers get null or a
 * possibly empty list instead of an exception.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

/**
 * Every method reads or writes the xmlDoc field inherited from BaseXMLDoc, and the Collection
 * constructor mutates that document in place.
 */
public class Schema extends BaseXMLDoc {

	// the root of the document
	public final static String ROOT = "schema";
	/**
	 * Single-value getters look up collectionInfo, and index getters look up indexProperty, with a
	 * descendant-or-self XPath, so the first matching element anywhere in the document is used,
	 * not necessarily a direct child of the root.
	 */
	public final static String COLLECTIONINFO = "collectionInfo";
	public final static String INDEXPROPERTY = "indexProperty";

	// collection properties
	public final static String COLLECTIONTYPE = "collectionType";
	public final static String COLLECTIONNAME = "collectionName";
	public final static String UNIQUECOLLECTIONID = "uniqueCollectionId";
	public final static String COLLECTIONID = "collectionId";
	public final static String INSTITUTIONID = "institutionId";
	public final static String INTRODUCTIONTEXT = "introductionText";
	public final static String HEADERGRAPHICURL = "headerGraphicUrl";
	public final static String DEFAULTGROUPID = "defaultGroupId";
	public final static String USEASDEFAULT = "useAsDefault";
	public final static String THEME = "theme";
	public final static String THUMB_FIELDS = "thumb_fields";
	public final static String SORT_FIELDS = "sort_fields";
	public final static String RELATED_ITEM_FIELDS = "related_item_fields";
	public final static String FACET_FIELDS = "facet_fields";
	/**
	 * Each facet_field carries a 1-based order attribute plus display_name and name children, and
	 * getFacetFields rebuilds the facet ordering from that attribute.
	 */
	public final static String FACET_FIELD = "facet_field";
	public final static String PRIMARY_FACET_FIELD = "primary_facet_field";
	public final static String ORDER = "order";
	public final static String DISPLAY_NAME = "display_name";
	public final static String DEFAULT_DATE_FIELD = "default_date_field";
	/**
	 * FIELD_NAME, PARAMNAME and CLOUD_MEDIA_TYPE_NAME share the element name "name", so they are
	 * told apart only by the parent element they sit under.
	 */
	public final static String FIELD_NAME = "name";

	// oai mapping elements
	public final static String OAI_MAPPINGS = "oai_mappings";
	public final static String OAI_MAP = "oai_map";
	public final static String SRC_FIELD_NAME = "src_field_name";
	/**
	 * One oai_map holds a single src_field_name and may hold several dc_field_name children, one
	 * per mapped target.
	 */
	public final static String DC_FIELD_NAME = "dc_field_name";

	// canonical server address
	public final static String CANONICALSERVERADDRESS = "canonicalServerAddress";

	// buy button elements
	public final static String BUY_BUTTON = "buy_button";
	public final static String BUY_BUTTON_CUSTOM_TEXT = "buy_button_custom_text";
	public final static String BASE_URL = "base_url";
	public final static String PARAMETER = "parameter";
	public final static String PARAMNAME = "name";
	public final static String PARAMVALUE = "value";

	// boolean collection properties
	public final static String IS_USER_DEFINED_FIELDS_DISPLAYED = "is_user_defined_fields_displayed";
	public final static String IS_USER_DEFINED_FIELDS_SEARCHABLE = "is_user_defined_fields_searchable";
	public final static String IS_EXIF_DISPLAYED = "is_exif_displayed";
	public final static String IS_EXIF_SEARCHABLE = "is_exif_searchable";
	public final static String IS_IPTC_DISPLAYED = "is_iptc_displayed";
	public final static String IS_IPTC_SEARCHABLE = "is_iptc_searchable";
	public final static String IS_XMP_DISPLAYED = "is_xmp_displayed";
	public final static String IS_XMP_SEARCHABLE = "is_xmp_searchable";
	public final static String IS_IMAGE_ANALYSIS_ENABLED = "is_image_analysis_enabled";
	public final static String IS_UPLOAD_SOURCE = "is_upload_source";
	public final static String IS_SHARED = "is_shared";

	// Cloud Storage properties
	public final static String CLOUD_STORAGE = "cloud_storage";
	public final static String CLOUD_TYPE = "cloud_type";
	public final static String CLOUD_STORAGE_MODE = "storage_mode";
	public final static String CLOUD_MEDIA_TYPE = "media_type";
	public final static String CLOUD_MEDIA_TYPE_NAME = "name";

	// index id/property
	public final static String ALPHASORT = "alphasort";
	public final static String SUMMARY = "summary";
	public final static String TITLE = "title";
	public final static String WHAT = "what";
	public final static String WHERE = "where";
	public final static String WHO = "who";
	public final static String WHEN = "when";
	public final static String DATE = "date";


	// Maintain a reference to the template
	public Template template = null;
	/**
	 * Set only by a constructor, either from the argument or, for a loaded document given no id,
	 * from the text of its first id element; it stays null if neither source supplies one. The
	 * public template field beside it stays null for the default collection and for newly created
	 * documents.
	 */
	private LunaCollectionId lunaCollectionId = null;


	private static final Logger logger = Logger.getLogger(Schema.class);

	/**
	 * A null fileXml means a new collection: a fresh schema document is created for the id, and
	 * template stays null.
	 */
	public Schema(LunaCollectionId lunaCollectionId, Document fileXml) {
		this.lunaCollectionId = lunaCollectionId;

		if (fileXml != null) {
			// Case 1: Existing collection
			// Load file
			xmlDoc = fileXml;

			// Set Id, if none was given
			if (lunaCollectionId == null) {
				// The id element is searched for anywhere in the document; if none exists, the id
				// stays null and the default-id check below compares against null.
				Element idEl = (Element) fileXml
						.selectSingleNode("//descendant-or-self::id");
				if (idEl != null) {
					lunaCollectionId = new LunaCollectionId(idEl.getText());
					this.lunaCollectionId = lunaCollectionId;
				}
			}

			// The default collection gets no Template. Any other id requires an entities element,
			// because its clone is cast and passed on without a null check. Cloning leaves
			// fileXml's own entities in place while CollectionTools builds the template document
			// from the copy.
			if (!Collection.DEFAULT_LCID.equals(lunaCollectionId)) {
				// Parse Template
				// First copy the entities out of fileXml
				Node entities = (Node) fileXml.selectSingleNode(
						"//descendant-or-self::entities").clone();
				Element primaryEntity = (Element) fileXml
						.selectSingleNode("//descendant-or-self::entities/entity");

				// Now build a full template document from the entities
				Document templateXmlDoc = CollectionTools
						.getFullTemplateDoc( (Element) entities);

				// This populates the data structures
				template = new Template(templateXmlDoc);
			}
		} else {
			// Case 2: New collection
			// Create Default File
			xmlDoc = CollectionTools.createNewSchema(lunaCollectionId);
		}

	}

	/**
	 * The skeleton from createNewSchema must already contain a collectionInfo element, because it
	 * is used without a null check. Children are appended in the order of the statements below, so
	 * that sequence fixes document order.
	 */
	@SuppressWarnings("unchecked")
	public Schema(Collection c, Template t) {
		this.lunaCollectionId = c.getId();

		// Set Template
		this.template = t;

		// Create Default File
		xmlDoc = CollectionTools.createNewSchema(c.getId());

		// Now generate collectionInfo Info
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		collectionInfo.addElement(Schema.COLLECTIONNAME).setText(
				c.getCollectionName());
		collectionInfo.addElement(Schema.INTRODUCTIONTEXT).setText(
				c.getShortDescription());
		collectionInfo.addElement(Schema.HEADERGRAPHICURL).setText(
				c.getHeaderGraphicUrl());
		collectionInfo.addElement(Schema.DEFAULTGROUPID).setText(
				String.valueOf(c.getDefaultGroupId()));
		// useAsDefault is written as "1" or "0" and is left out entirely when the Collection value
		// is null.
		if (c.getUseAsDefault() != null) {
			collectionInfo.addElement(Schema.USEASDEFAULT).setText(
					c.getUseAsDefault().booleanValue() ? "1" : "0");
		}
		collectionInfo.addElement(Schema.THEME).setText(c.getTheme());
		collectionInfo.addElement(Schema.CANONICALSERVERADDRESS).setText(
				c.getCanonicalServerAddress());
		collectionInfo.addElement(Schema.COLLECTIONTYPE).setText(
				c.getCollectionType());

		// The thumb, sort and related-item lists each become a container with one name child per
		// entry, in list order. They are attached to collectionInfo only after the facet, primary
		// facet and default date elements are built.
		Element thumbFields = DocumentHelper.createElement(THUMB_FIELDS);
		for (String s : c.getThumbFields()) {
			thumbFields.addElement(FIELD_NAME).setText(s);
		}

		Element sortFields = DocumentHelper.createElement(SORT_FIELDS);
		for (String s : c.getSortFields()) {
			sortFields.addElement(FIELD_NAME).setText(s);
		}

		Element relatedItemFields = DocumentHelper
				.createElement(RELATED_ITEM_FIELDS);
		for (String s : c.getRelatedItemFields()) {
			relatedItemFields.addElement(FIELD_NAME).setText(s);
		}

		// order starts at 1 and rises by one per facet key. For a map iterated as Creator,
		// Subject, the elements get order 1 and 2, so the iteration order of getFacetFieldMap
		// fixes the display order.
		int order = 1;
		Element facetFields = DocumentHelper.createElement(FACET_FIELDS);

		// Get the alphasorted facet fields
		List<String> alphasortedFacetFields = c.getAlphasortedFacetFields();

		// Write each facet field with its position as the order attribute
		for (String s : c.getFacetFieldMap().keySet()) {
			Element facetField = DocumentHelper.createElement(FACET_FIELD);
			facetField.addAttribute(ORDER, String.valueOf(order));
			facetField.addElement(DISPLAY_NAME).setText(s);
			facetField.addElement(FIELD_NAME).setText(
					c.getFacetFieldMap().get(s));

			// Flag the field as alphasorted, if
			// alphasortedFacetFields list contains the field name
			if (alphasortedFacetFields != null) {
				if (alphasortedFacetFields.contains(s)) {
					facetField.addAttribute(ALPHASORT, "1");
				}
			}

			facetFields.add(facetField);
			order++;
		}

		// primary_facet_field and default_date_field are always added, but they get a name child
		// only when the Collection has a value; otherwise the element is empty, and the matching
		// getters fall back to the element's own text.
		Element primaryFacetField = DocumentHelper
				.createElement(PRIMARY_FACET_FIELD);
		if (c.getPrimaryFacetField() != null) {
			primaryFacetField.addElement(FIELD_NAME).setText(
					c.getPrimaryFacetField());
		}
		
		Element defaultDateField = DocumentHelper.createElement(DEFAULT_DATE_FIELD);
		if (c.getDefaultDateField() != null) {
			defaultDateField.addElement(FIELD_NAME).setText(c.getDefaultDateField());
		}

		// Add all collection properties fields to collectionInfo XML doc
		collectionInfo.add(thumbFields);
		collectionInfo.add(sortFields);
		collectionInfo.add(relatedItemFields);
		collectionInfo.add(facetFields);
		collectionInfo.add(primaryFacetField);
		collectionInfo.add(defaultDateField);

		// Handle the OAI map and DC fields
		// <oai_mappings>
		// <oai_map>
		// <src_field_name>barcode</src_field_name>
		// <dc_field_name>title</dc_field_name>
		// </oai_map>
		// <oai_map>
		// <src_field_name>dateTimeOriginal</src_field_name>
		// <dc_field_name>date</dc_field_name>
		// </oai_map>
		// </oai_mappings>
		// Create the doc fragment
		Element oaiMappings = DocumentHelper.createElement(OAI_MAPPINGS);

		// Get the oaiFieldMap
		Map<String, ArrayList<String>> oaiFieldMap = c.getOaiFieldMap();

		// Add each src and dc fields to xml doc fragment
		for (Map.Entry<String, ArrayList<String>> entry : oaiFieldMap.entrySet()) {
			// Each map key becomes one oai_map, and its value list expands into repeated
			// dc_field_name elements; key barcode with [title] gives the first block in the
			// example above. The map itself is iterated without a null check.
			Element oaiMap = DocumentHelper.createElement(OAI_MAP);
			oaiMap.addElement(SRC_FIELD_NAME).setText(entry.getKey());
			List<String> dcFields = (List<String>) entry.getValue();
			for (String dcf : dcFields) {
				oaiMap.addElement(DC_FIELD_NAME).setText(dcf);
			}
			oaiMappings.add(oaiMap);
		}

		// add oai_mappings xmlDoc fragment to collectionInfo
		collectionInfo.add(oaiMappings);

		// Handle the buy button (optional)
		if (StringUtils.isNotBlank(c.getBuyButtonBaseUrl())) {
			Element buyButton = DocumentHelper.createElement(BUY_BUTTON);
			// add base_url elem and custom text elem
			buyButton.addElement(BASE_URL).setText(c.getBuyButtonBaseUrl());
			buyButton.addElement(BUY_BUTTON_CUSTOM_TEXT).setText(
					c.getBuyButtonCustomText());

			Map<String, String> buyButtonParams = c.getBuyButtonParamMap();
			if (buyButtonParams != null) {
				for (Map.Entry<String, String> entry : buyButtonParams.entrySet()) {
					Element parameter = DocumentHelper
							.createElement(PARAMETER);
					parameter.addElement(PARAMNAME).setText(entry.getKey());
					parameter.addElement(PARAMVALUE).setText(entry.getValue());
					buyButton.add(parameter);
				}

			}
			collectionInfo.add(buyButton);

		}

		// Handle boolean attributes for the collection
		collectionInfo.addElement(IS_USER_DEFINED_FIELDS_DISPLAYED).setText(
				Boolean.toString(c.getIsUserDefinedFieldsDisplayed()));
		collectionInfo.addElement(IS_USER_DEFINED_FIELDS_SEARCHABLE).setText(
				Boolean.toString(c.getIsUserDefinedFieldsSearchable()));
		collectionInfo.addElement(IS_EXIF_DISPLAYED).setText(
				Boolean.toString(c.getIsExifDisplayed()));
		collectionInfo.addElement(IS_EXIF_SEARCHABLE).setText(
				Boolean.toString(c.getIsExifSearchable()));
		collectionInfo.addElement(IS_IPTC_DISPLAYED).setText(
				Boolean.toString(c.getIsIptcDisplayed()));
		collectionInfo.addElement(IS_IPTC_SEARCHABLE).setText(
				Boolean.toString(c.getIsIptcSearchable()));
		collectionInfo.addElement(IS_XMP_DISPLAYED).setText(
				Boolean.toString(c.getIsXmpDisplayed()));
		collectionInfo.addElement(IS_XMP_SEARCHABLE).setText(
				Boolean.toString(c.getIsXmpSearchable()));
		collectionInfo.addElement(IS_IMAGE_ANALYSIS_ENABLED).setText(
				Boolean.toString(c.getImageAnalysisEnabled()));
		collectionInfo.addElement(IS_UPLOAD_SOURCE).setText(
				Boolean.toString(c.getIsUploadSource()));
		collectionInfo.addElement(IS_SHARED).setText(
				Boolean.toString(c.getIsShared()));

		// Update Cloud Storage info, if present
		CloudStorageProperty cloudStorageProperty = c.getCloudStorageProperty();
		// cloud_storage is appended to the schema root, not to collectionInfo. Each media type
		// becomes a media_type element holding its name and its integer storage mode as text.
		if (cloudStorageProperty != null) {
			Element cloudStoragePropEl = DocumentHelper
					.createElement(CLOUD_STORAGE);
			// Add cloud_type
			cloudStoragePropEl.addElement(CLOUD_TYPE).setText(
					cloudStorageProperty.getCloudType());

			// Add the media_type if available
			Map<String, Integer> cloudLocationMap = cloudStorageProperty
					.getMediaStorageModeMap();
			if (cloudLocationMap != null) {
				for (String mediaType : cloudLocationMap.keySet()) {
					Element mediaTypeEl = DocumentHelper
							.createElement(CLOUD_MEDIA_TYPE);
					mediaTypeEl.addElement(CLOUD_MEDIA_TYPE_NAME).setText(
							mediaType);
					mediaTypeEl.addElement(CLOUD_STORAGE_MODE).setText(
							Integer.toString(cloudLocationMap.get(mediaType)));
					cloudStoragePropEl.add(mediaTypeEl);
				}
			}

			// Add cloud_storage property to schema root
			xmlDoc.getRootElement().add(cloudStoragePropEl);
		}

		// Make dummy accessLevel
		collectionInfo.addElement("accessLevel").setText("private");

		// Make indexProperty element
		Element indexProperty = DocumentHelper
				.createElement(Schema.INDEXPROPERTY);

		// indexProperty gets exactly one title element plus one element per entry in each field
		// list. getTitleField reads the title back, and getSummaryFields, getW4Fields and
		// getDateFields read the lists.
		indexProperty.addElement(Schema.TITLE).setText(c.getTitleField());
		for (String s : c.getSummaryFields()) {
			indexProperty.addElement(Schema.SUMMARY).setText(s);
		}
		for (String s : c.getWhatFields()) {
			indexProperty.addElement(Schema.WHAT).setText(s);
		}
		for (String s : c.getWhenFields()) {
			indexProperty.addElement(Schema.WHEN).setText(s);
		}
		for (String s : c.getWhereFields()) {
			indexProperty.addElement(Schema.WHERE).setText(s);
		}
		for (String s : c.getWhoFields()) {
			indexProperty.addElement(Schema.WHO).setText(s);
		}
		for (String s : c.getDateFields()) {
			indexProperty.addElement(Schema.DATE).setText(s);
		}

		// Insert a <name> element based on collectionName before collectionInfo
		List elements = xmlDoc.getRootElement().elements();
		DefaultElement nameEl = new DefaultElement("name");
		nameEl.setText(c.getCollectionName());
		elements.add(elements.indexOf(collectionInfo), nameEl);

		// Append indexProperty to the schema root
		xmlDoc.getRootElement().add(indexProperty);

		// Add Template to Schema
		if (xmlDoc.selectSingleNode("//descendant-or-self::entities") != null) {
			// Only the first entities element found is detached before t's entities are cloned in,
			// so the template's own document is left unchanged. t's document must contain an
			// entities element.
			xmlDoc.selectSingleNode("//descendant-or-self::entities").detach();
		}
		xmlDoc.getRootElement().add(
				(Node) t.getDocument().selectSingleNode(
						"//descendant-or-self::entities").clone());
	}

	/**
	 * Returns null when collectionName is absent. If collectionInfo itself is missing, the
	 * dereference throws inside the try, and the error is logged before returning null. The theme,
	 * header graphic, introduction text, server address and collection type getters below follow
	 * the same pattern.
	 */
	public String getCollectionName() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.COLLECTIONNAME) == null)
				return null;
			return ((Element) collectionInfo
					.selectSingleNode(Schema.COLLECTIONNAME)).getText();
		} catch (Exception e) {
			logger.error("Could not get collection name", e);
			return null;
		}
	}

	public String getTheme() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.THEME) == null)
				return null;
			return ((Element) collectionInfo.selectSingleNode(Schema.THEME))
					.getText();
		} catch (Exception e) {
			logger.error("Could not get theme", e);
			return null;
		}
	}

	public String getHeaderGraphicUrl() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.HEADERGRAPHICURL) == null)
				return null;
			return ((Element) collectionInfo
					.selectSingleNode(Schema.HEADERGRAPHICURL)).getText();
		} catch (Exception e) {
			logger.error("Could not get header graphric url", e);
			return null;
		}
	}

	public String getShortDescription() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.INTRODUCTIONTEXT) == null)
				return null;
			return ((Element) collectionInfo
					.selectSingleNode(Schema.INTRODUCTIONTEXT)).getText();
		} catch (Exception e) {
			logger.error("Could not get introduction text", e);
			return null;
		}
	}

	public String getCanonicalServerAddress() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo
					.selectSingleNode(Schema.CANONICALSERVERADDRESS) == null)
				return null;
			return ((Element) collectionInfo
					.selectSingleNode(Schema.CANONICALSERVERADDRESS)).getText();
		} catch (Exception e) {
			logger.error("Could not get canonical server address", e);
			return null;
		}
	}

	public String getCollectionType() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.COLLECTIONTYPE) == null)
				return null;
			return ((Element) collectionInfo
					.selectSingleNode(Schema.COLLECTIONTYPE)).getText();
		} catch (Exception e) {
			logger.error("Could not get collection type", e);
			return null;
		}
	}

	/**
	 * Same pattern as the collectionInfo getters, but reads the single title element under
	 * indexProperty.
	 */
	public String getTitleField() {
		Element indexProp = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::indexProperty");
		try {
			if (indexProp.selectSingleNode(Schema.TITLE) == null)
				return null;
			return ((Element) indexProp.selectSingleNode(Schema.TITLE))
					.getText();
		} catch (Exception e) {
			logger.error("Could not get title field", e);
			return null;
		}
	}

	/**
	 * Collects the text of each sort_fields/name child in document order and skips blank ones; a
	 * missing collectionInfo is logged and gives an empty list. The thumb and related-item getters
	 * work the same way.
	 */
	public List<String> getSortFields() {
		List<String> toReturn = new ArrayList<String>();
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			for (Element e : (List<Element>) collectionInfo
					.selectNodes("sort_fields/name")) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get sort fields", e);
		}
		return toReturn;
	}

	public List<String> getThumbFields() {
		List<String> toReturn = new ArrayList<String>();
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			for (Element e : (List<Element>) collectionInfo
					.selectNodes("thumb_fields/name")) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get thumb fields", e);
		}
		return toReturn;
	}

	public List<String> getRelatedItemFields() {
		List<String> toReturn = new ArrayList<String>();
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			for (Element e : (List<Element>) collectionInfo
					.selectNodes("related_item_fields/name")) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get related item fields", e);
		}
		return toReturn;
	}

	/**
	 * Rebuilds facet order by inserting each pair at index order-1 into a list that grows as it
	 * goes. With attributes in document order (1, 2, 3), each pair lands at the end. With
	 * attributes 2 then 1, the first insert at index 1 into an empty list throws, the error is
	 * logged, and the map comes back empty; a missing or non-numeric order attribute fails the
	 * same way.
	 */
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, String> getFacetFields() {
		LinkedHashMap<String, String> toReturn = new LinkedHashMap<String, String>();
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			List<Element> facetFields = (List<Element>) collectionInfo
					.selectNodes("facet_fields/facet_field");

			if (facetFields != null) {
				ArrayList<MutablePair> orderedList = new ArrayList<MutablePair>(
						facetFields.size());
				for (Element facetField : facetFields) {
					int order = Integer.valueOf(facetField
							.attributeValue("order"));
					Element displayName = (Element) facetField
							.selectSingleNode("display_name");
					Element fieldName = (Element) facetField
							.selectSingleNode("name");
					orderedList.add(order - 1, new MutablePair(displayName
							.getText(), fieldName.getText()));
				}
				// Keys are display names and values are field names; a repeated display name keeps
				// its first position but takes the later field name.
				for (MutablePair<String, String> p : orderedList) {
					if (p != null) {
						toReturn.put(p.left, p.right);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not get facet fields", e);
		}
		return toReturn;
	}

	@SuppressWarnings("unchecked")
	public List<String> getAlphasortedFacetFields() {
		List<String> toReturn = new ArrayList<String>();
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			List<Element> facetFields = (List<Element>) collectionInfo
					.selectNodes("facet_fields/facet_field[@alphasort='1']");
			if (facetFields != null) {
				ArrayList<MutablePair> orderedList = new ArrayList<MutablePair>(
						facetFields.size());
				for (Element facetField : facetFields) {
					Element displayName = (Element) facetField
							.selectSingleNode("display_name");
					toReturn.add(displayName.getText());
				}

			}
		} catch (Exception e) {
			logger.error("Could not get alphasorted facet fields", e);
		}
		return toReturn;
	}

	public List<String> getSummaryFields() {
		List<String> toReturn = new ArrayList<String>();
		Element indexProp = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::indexProperty");
		try {
			for (Element e : (List<Element>) indexProp
					.selectNodes(Schema.SUMMARY)) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get summary fields", e);
		}
		return toReturn;
	}
	
	/**
	 * Prefers the name child written by the Collection constructor and otherwise returns the
	 * element's own text. For an element with no name child, that text can be empty rather than
	 * null.
	 */
	public String getDefaultDateField() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.DEFAULT_DATE_FIELD) == null)
				return null;
			Element dateFieldEl = (Element) collectionInfo
					.selectSingleNode(Schema.DEFAULT_DATE_FIELD);
			Element dateNameEl = dateFieldEl.element(FIELD_NAME);
			return dateNameEl != null ? dateNameEl.getText() : dateFieldEl
					.getText();
		} catch (Exception e) {
			logger.error("Could not get default date field", e);
			return null;
		}
	}	

	/**
	 * w4Type is evaluated as a relative XPath below indexProperty, so passing WHO, WHAT, WHERE,
	 * WHEN, SUMMARY or DATE returns that list. Blank entries are skipped, and a failed lookup
	 * returns whatever was collected before the failure, usually nothing.
	 */
	public List<String> getW4Fields(String w4Type) {
		List<String> toReturn = new ArrayList<String>();
		Element indexProp = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::indexProperty");
		try {
			for (Element e : (List<Element>) indexProp.selectNodes(w4Type)) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get " + w4Type + " fields", e);
		}
		return toReturn;
	}

	/**
	 * Resolves like getDefaultDateField: the name child if present, otherwise the element's own
	 * text.
	 */
	public String getPrimaryFacetField() {
		Element collectionInfo = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::collectionInfo");
		try {
			if (collectionInfo.selectSingleNode(Schema.PRIMARY_FACET_FIELD) == null)
				return null;
			Element facetFieldEl = (Element) collectionInfo
					.selectSingleNode(Schema.PRIMARY_FACET_FIELD);
			Element facetNameEl = facetFieldEl.element(FIELD_NAME);
			return facetNameEl != null ? facetNameEl.getText() : facetFieldEl
					.getText();
		} catch (Exception e) {
			logger.error("Could not get primary facet field", e);
			return null;
		}
	}

	/**
	 * Gives the same result as getW4Fields(DATE).
	 */
	public List<String> getDateFields() {
		List<String> toReturn = new ArrayList<String>();
		Element indexProp = (Element) xmlDoc
				.selectSingleNode("//descendant-or-self::indexProperty");
		try {
			for (Element e : (List<Element>) indexProp
					.selectNodes(Schema.DATE)) {
				if (StringUtils.isNotBlank(e.getText()))
					toReturn.add(e.getText());
			}
		} catch (Exception e) {
			logger.error("Could not get date fields", e);
		}
		return toReturn;
	}

	/**
	 * Returns the id fixed at construction, which can be null for a loaded document that had
	 * neither a given id nor an id element.
	 */
	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	@Override
	public String toXML() {
		return super.toXML();
	}

	public Template getTemplate() {
		return template;
	}

	/**
	 * Replaces only the in-memory Template; the entities stored in xmlDoc are not touched, so the
	 * two can diverge.
	 */
	public void setTemplate(Template template) {
		this.template = template;
	}

}
