/*
 * Wraps a dom4j schema document for a collection, either adopting existing XML or building it from
 * a Collection's settings and a Template. The first constructor keeps the given document and, for
 * any collection other than the default one, derives a Template from a copy of its entities
 * subtree; with no document it asks CollectionTools for a new one. The second constructor starts
 * from a new schema, fills collectionInfo with settings, field lists, OAI mappings and flags, and
 * adds cloud storage and index properties at the root. It then replaces the entities with a copy
 * taken from the template. The string constants give the tag names used throughout that document.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.CloudStorageProperty;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class Schema extends BaseXMLDoc {
    public static final String ROOT = "schema";
    public static final String COLLECTIONINFO = "collectionInfo";
    public static final String INDEXPROPERTY = "indexProperty";
    public static final String COLLECTIONTYPE = "collectionType";
    public static final String COLLECTIONNAME = "collectionName";
    public static final String UNIQUECOLLECTIONID = "uniqueCollectionId";
    public static final String COLLECTIONID = "collectionId";
    public static final String INSTITUTIONID = "institutionId";
    public static final String INTRODUCTIONTEXT = "introductionText";
    public static final String HEADERGRAPHICURL = "headerGraphicUrl";
    public static final String DEFAULTGROUPID = "defaultGroupId";
    public static final String USEASDEFAULT = "useAsDefault";
    public static final String THEME = "theme";
    public static final String THUMB_FIELDS = "thumb_fields";
    public static final String SORT_FIELDS = "sort_fields";
    public static final String RELATED_ITEM_FIELDS = "related_item_fields";
    public static final String DEFAULT_DATE_FIELD = "default_date_field";
    public static final String FIELD_NAME = "name";
    public static final String OAI_MAPPINGS = "oai_mappings";
    public static final String OAI_MAP = "oai_map";
    public static final String SRC_FIELD_NAME = "src_field_name";
    public static final String DC_FIELD_NAME = "dc_field_name";
    public static final String CANONICALSERVERADDRESS = "canonicalServerAddress";
    public static final String BUY_BUTTON = "buy_button";
    public static final String BUY_BUTTON_CUSTOM_TEXT = "buy_button_custom_text";
    public static final String BASE_URL = "base_url";
    public static final String PARAMETER = "parameter";
    public static final String PARAMNAME = "name";
    public static final String PARAMVALUE = "value";
    public static final String IS_USER_DEFINED_FIELDS_DISPLAYED = "is_user_defined_fields_displayed";
    public static final String IS_USER_DEFINED_FIELDS_SEARCHABLE = "is_user_defined_fields_searchable";
    public static final String IS_EXIF_DISPLAYED = "is_exif_displayed";
    public static final String IS_EXIF_SEARCHABLE = "is_exif_searchable";
    public static final String IS_IPTC_DISPLAYED = "is_iptc_displayed";
    public static final String IS_IPTC_SEARCHABLE = "is_iptc_searchable";
    public static final String IS_XMP_DISPLAYED = "is_xmp_displayed";
    public static final String IS_XMP_SEARCHABLE = "is_xmp_searchable";
    public static final String IS_IMAGE_ANALYSIS_ENABLED = "is_image_analysis_enabled";
    public static final String IS_UPLOAD_SOURCE = "is_upload_source";
    public static final String CLOUD_STORAGE = "cloud_storage";
    public static final String CLOUD_TYPE = "cloud_type";
    public static final String CLOUD_STORAGE_MODE = "storage_mode";
    public static final String CLOUD_MEDIA_TYPE = "media_type";
    public static final String CLOUD_MEDIA_TYPE_NAME = "name";

    public static final String SUMMARY = "summary";
    public static final String TITLE = "title";
    public static final String WHAT = "what";
    public static final String WHERE = "where";
    public static final String WHO = "who";
    public static final String WHEN = "when";
    public static final String DATE = "date";

    /**
     * Stays null for the default collection in the first constructor. The second constructor reads
     * entities from it, so it must not be null there.
     */
    public Template template = null;

    private LunaCollectionId lunaCollectionId = null;

    private static final Logger logger = Logger.getLogger(Schema.class);

    public Schema(LunaCollectionId lunaCollectionId, Document schemaXml) {
        this.lunaCollectionId = lunaCollectionId;
        if (schemaXml != null) {
            this.xmlDoc = schemaXml;
            // The default collection id gets no template, so getTemplate returns null for it.
            if (!Collection.DEFAULT_LCID.equals(lunaCollectionId)) {
                // The schema must contain an entities element, because the lookup result is cloned
                // without a null check. Cloning gives the template builder a detached copy, which
                // leaves the schema document's own entities as they are.
                Node entityList = (Node) schemaXml.selectSingleNode("//descendant-or-self::entities").clone();

                Element primaryEntity = (Element) schemaXml.selectSingleNode("//descendant-or-self::entities/entity");
                Document templateXmlDoc = CollectionTools.getFullTemplateDoc((Element) entityList);
                this.template = new Template(templateXmlDoc);
            }
        }
        else {
            this.xmlDoc = CollectionTools.createNewSchema(lunaCollectionId);
        }
    }

    /**
     * builds a new schema from the collection settings and the template
     */
    public Schema(Collection collection, Template template) {
        this.lunaCollectionId = collection.getId();
        this.template = template;
        // Each following lookup assumes the new schema already has a collectionInfo element.
        this.xmlDoc = CollectionTools.createNewSchema(collection.getId());

        Element collectionRoot = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        collectionRoot.addElement(COLLECTIONNAME).setText(collection.getCollectionName());
        collectionRoot.addElement(Schema.INTRODUCTIONTEXT).setText(collection.getShortDescription());
        collectionRoot.addElement(Schema.HEADERGRAPHICURL).setText(collection.getHeaderGraphicUrl());
        collectionRoot.addElement(Schema.DEFAULTGROUPID).setText(String.valueOf(collection.getDefaultGroupId()));
        if (collection.getUseAsDefault() != null) {
            // useAsDefault is written as "1" when true and "0" when false; the element is left out
            // only when the value is null.
            collectionRoot.addElement(Schema.USEASDEFAULT).setText(collection.getUseAsDefault() ? "1" : "0");
        }
        collectionRoot.addElement(Schema.THEME).setText(collection.getTheme());
        collectionRoot.addElement(Schema.CANONICALSERVERADDRESS).setText(collection.getCanonicalServerAddress());
        collectionRoot.addElement("collectionType").setText(collection.getCollectionType());

        // Each list becomes a wrapper holding one name child per entry, in list order; e.g. thumb
        // fields title and creator give thumb_fields with two name children. The lists are
        // iterated without null checks, so the collection must return non-null lists.
        Element thumb = DocumentHelper.createElement(THUMB_FIELDS);
        for (String el : collection.getThumbFields()) {
            Element name = thumb.addElement(FIELD_NAME);
            name.setText(el);
        }
        Element sort = DocumentHelper.createElement(SORT_FIELDS);
        for (String el : collection.getSortFields()) {
            Element name = sort.addElement(FIELD_NAME);
            name.setText(el);
        }
        Element related = DocumentHelper.createElement(RELATED_ITEM_FIELDS);
        for (String el : collection.getRelatedItemFields()) {
            Element name = related.addElement(FIELD_NAME);
            name.setText(el);
        }

        // default_date_field is always added, and it stays empty when no default date is set, so
        // readers can rely on it being present.
        Element defaultDateEl = DocumentHelper.createElement(DEFAULT_DATE_FIELD);
        if (collection.getDefaultDateField() != null) {
            Element name = defaultDateEl.addElement(FIELD_NAME);
            name.setText(collection.getDefaultDateField());
        }

        // The wrappers are appended after the simple settings, so they follow collectionType
        // inside collectionInfo.
        collectionRoot.add(thumb);
        collectionRoot.add(sort);
        collectionRoot.add(related);
        collectionRoot.add(defaultDateEl);

        Element oaimappings = DocumentHelper.createElement(OAI_MAPPINGS);

        Map<String, ArrayList<String>> oaiFieldMap = collection.getOaiFieldMap();

        // Each map entry becomes one oai_map. A source field "creator" mapped to dc:creator and
        // dc:contributor yields src_field_name creator followed by two dc_field_name elements. The
        // map's iteration order decides the order of the oai_map elements.
        for (Map.Entry<String, ArrayList<String>> entry : oaiFieldMap.entrySet()) {

            Element oaiEl = DocumentHelper.createElement(OAI_MAP);
            Element srcFieldNameEl = oaiEl.addElement(SRC_FIELD_NAME);
            srcFieldNameEl.setText(entry.getKey());

            List<String> dcFields = entry.getValue();
            for (String dcf : dcFields) {
                Element dcFieldNameEl = oaiEl.addElement(DC_FIELD_NAME);
                dcFieldNameEl.setText(dcf);
            }

            oaimappings.add(oaiEl);

        }

        // add oaimappings to the collection info
        collectionRoot.add(oaimappings);

        // A null, empty or whitespace-only base URL leaves out the whole buy_button element. The
        // parameter map is optional, and each entry becomes a parameter element with a name and a
        // value.
        if (StringUtils.isNotBlank(collection.getBuyButtonBaseUrl())) {
            Element buyBtn = DocumentHelper.createElement(BUY_BUTTON);
            buyBtn.addElement(BASE_URL).setText(collection.getBuyButtonBaseUrl());
            buyBtn.addElement(BUY_BUTTON_CUSTOM_TEXT).setText(collection.getBuyButtonCustomText());
            Map<String, String> buyBtnParams = collection.getBuyButtonParamMap();
            if (buyBtnParams != null) {
                for (Map.Entry<String, String> entry : buyBtnParams.entrySet()) {
                    Element parameter = DocumentHelper.createElement(PARAMETER);
                    parameter.addElement(PARAMNAME).setText(entry.getKey());
                    parameter.addElement(PARAMVALUE).setText(entry.getValue());
                    buyBtn.add(parameter);
                }
            }
            collectionRoot.add(buyBtn);
        }
        collectionRoot.addElement(IS_USER_DEFINED_FIELDS_DISPLAYED)
                .setText(Boolean.toString(collection.getIsUserDefinedFieldsDisplayed()));
        collectionRoot.addElement(IS_USER_DEFINED_FIELDS_SEARCHABLE)
                .setText(Boolean.toString(collection.getIsUserDefinedFieldsSearchable()));

        collectionRoot.addElement(IS_EXIF_DISPLAYED).setText(Boolean.toString(collection.getIsExifDisplayed()));
        collectionRoot.addElement(IS_EXIF_SEARCHABLE).setText(Boolean.toString(collection.getIsExifSearchable()));

        collectionRoot.addElement(IS_IPTC_DISPLAYED).setText(Boolean.toString(collection.getIsIptcDisplayed()));
        collectionRoot.addElement(IS_IPTC_SEARCHABLE).setText(Boolean.toString(collection.getIsIptcSearchable()));

        collectionRoot.addElement(IS_XMP_DISPLAYED).setText(Boolean.toString(collection.getIsXmpDisplayed()));
        collectionRoot.addElement(IS_XMP_SEARCHABLE).setText(Boolean.toString(collection.getIsXmpSearchable()));

        collectionRoot.addElement(IS_IMAGE_ANALYSIS_ENABLED)
                .setText(Boolean.toString(collection.getImageAnalysisEnabled()));

        collectionRoot.addElement(IS_UPLOAD_SOURCE).setText(Boolean.toString(collection.getIsUploadSource()));

        // Cloud storage goes directly under the root, not under collectionInfo. Each media type
        // becomes a media_type element with its name and storage mode number, and the mode is
        // unboxed for Integer.toString, so a null mode fails.
        CloudStorageProperty cloudStorageProperty = collection.getCloudStorageProperty();

        if (cloudStorageProperty != null) {
            Element cloudStoragePropEl = DocumentHelper.createElement(CLOUD_STORAGE);
            cloudStoragePropEl.addElement(CLOUD_TYPE).setText(cloudStorageProperty.getCloudType());
            Map<String, Integer> cloudLocationMap = cloudStorageProperty.getMediaStorageModeMap();

            if (cloudLocationMap != null) {
                for (String mediaType : cloudLocationMap.keySet()) {
                    Element mediaTypeEl = DocumentHelper.createElement(CLOUD_MEDIA_TYPE);
                    mediaTypeEl.addElement(CLOUD_MEDIA_TYPE_NAME).setText(mediaType);
                    mediaTypeEl.addElement(CLOUD_STORAGE_MODE).setText(Integer.toString(cloudLocationMap.get(mediaType)));
                    cloudStoragePropEl.add(mediaTypeEl);
                }
            }
            this.xmlDoc.getRootElement().add(cloudStoragePropEl);
        }

        // A schema built here always starts with private access.
        collectionRoot.addElement("accessLevel").setText("private");
        Element indexProperty = DocumentHelper.createElement(INDEXPROPERTY);
        // indexProperty holds one title, then the summary, what, when, where, who and date
        // elements in that group order, one per configured field.
        indexProperty.addElement(TITLE).setText(collection.getTitleField());
        for (String el : collection.getSummaryFields()) {

            indexProperty.addElement(SUMMARY).setText(el);

        }
        for (String el : collection.getWhatFields()) {

            indexProperty.addElement(WHAT).setText(el);

        }
        for (String el : collection.getWhenFields()) {

            indexProperty.addElement(WHEN).setText(el);

        }
        for (String el : collection.getWhereFields()) {

            indexProperty.addElement(WHERE).setText(el);

        }

        for (String el : collection.getWhoFields()) {

            indexProperty.addElement(WHO).setText(el);

        }
        for (String el : collection.getDateFields()) {

            indexProperty.addElement(DATE).setText(el);

        }

        // dom4j's elements() list is backed by the root, so inserting into it places the name
        // element in the tree directly before collectionInfo rather than at the end.
        List el = this.xmlDoc.getRootElement().elements();
        DefaultElement nameElement = new DefaultElement("name");
        nameElement.setText(collection.getCollectionName());
        el.add(el.indexOf(collectionRoot), nameElement);

        // Appended after the name insertion, so indexProperty lands at the end of the root, after
        // any cloud_storage element.
        this.xmlDoc.getRootElement().add(indexProperty);
        // Removes any entities element the new schema came with, so that only the template's copy
        // remains. The template must have an entities element, because its lookup result is cloned
        // without a check.
        if (this.xmlDoc.selectSingleNode("//descendant-or-self::entities") != null) {
            this.xmlDoc.selectSingleNode("//descendant-or-self::entities").detach();
        }
        this.xmlDoc.getRootElement()
                .add((Node) template.getDocument().selectSingleNode("//descendant-or-self::entities").clone());
    }

    public LunaCollectionId getLunaCollectionId() {
        return this.lunaCollectionId;
    }

    /**
     * Delegates to BaseXMLDoc's serialisation of xmlDoc.
     */
    @Override
    public String toXML() {
        return super.toXML();
    };

    public Template getTemplate() {
        return this.template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }
}
