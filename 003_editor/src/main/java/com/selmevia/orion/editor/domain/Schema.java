/*
 * Wraps a collection schema held as a dom4j document in the inherited xmlDoc, together with the
 * collection id and a Template derived from the schema's entities. One constructor adopts an
 * existing document, reading the id from it when none is passed and building the template from its
 * entities block unless the id is the default collection's. The other builds a new document from a
 * Collection and a given Template by filling in collectionInfo, indexProperty, optional cloud
 * storage and the template's entities. The field getters search for collectionInfo or
 * indexProperty on every call, so they see later edits to xmlDoc; on lookup errors they log and
 * return null or the list gathered so far.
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

/**
 * Reads and writes only through xmlDoc, which both constructors always set, so the getters can
 * assume a document is present.
 */
public class Schema extends BaseXMLDoc {

    /**
     * Element names used in the schema XML. Several names are reused under different parents:
     * FIELD_NAME, PARAMNAME and CLOUD_MEDIA_TYPE_NAME are all "name", so the enclosing element
     * decides what a "name" child means.
     */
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
    /**
     * Child used for each entry of the thumb, sort, related-item and default-date field lists.
     */
    public static final String FIELD_NAME = "name";
    public static final String OAI_MAPPINGS = "oai_mappings";
    public static final String OAI_MAP = "oai_map";
    public static final String SRC_FIELD_NAME = "src_field_name";
    public static final String DC_FIELD_NAME = "dc_field_name";
    public static final String CANONICALSERVERADDRESS = "canonicalServerAddress";

    /**
     * Children of the optional buy_button element; each parameter holds one name/value pair.
     */
    public static final String BUY_BUTTON = "buy_button";
    public static final String BUY_BUTTON_CUSTOM_TEXT = "buy_button_custom_text";
    public static final String BASE_URL = "base_url";
    public static final String PARAMETER = "parameter";
    public static final String PARAMNAME = "name";
    public static final String PARAMVALUE = "value";

    /**
     * Flags written under collectionInfo as the text "true" or "false" by the Collection-based
     * constructor.
     */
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
    public static final String IS_SHARED = "is_shared";

    /**
     * Children of the cloud_storage element, which is attached to the document root rather than to
     * collectionInfo.
     */
    public static final String CLOUD_STORAGE = "cloud_storage";
    public static final String CLOUD_TYPE = "cloud_type";
    public static final String CLOUD_STORAGE_MODE = "storage_mode";
    public static final String CLOUD_MEDIA_TYPE = "media_type";
    public static final String CLOUD_MEDIA_TYPE_NAME = "name";

    /**
     * Children of indexProperty. Only title is written once; the others repeat, one element per
     * configured field.
     */
    public static final String SUMMARY = "summary";
    public static final String TITLE = "title";
    public static final String WHAT = "what";
    public static final String WHERE = "where";
    public static final String WHO = "who";
    public static final String WHEN = "when";
    public static final String DATE = "date";

    /**
     * Stays null when the file-based constructor loads the default collection, or when it is given
     * no document.
     */
    public Template template = null;

    /**
     * Either the id passed in or, for a loaded document without one, the text of its first id
     * element; it can remain null.
     */
    private LunaCollectionId lunaCollectionId = null;

    private static final Logger logger = Logger.getLogger(Schema.class);

    /**
     * Passing a document adopts it as is. Passing null creates a new schema for the id through
     * CollectionTools, and in that case template stays null.
     */
    public Schema(LunaCollectionId lunaCollectionId, org.dom4j.Document fileXml)
    {

        this.lunaCollectionId = lunaCollectionId;

        if (fileXml != null) {
            this.xmlDoc = fileXml;

            // Only runs when no id was supplied. If the document has no id element, the id stays
            // null and the default-collection check below treats it as a normal collection.
            if(lunaCollectionId == null)
            {
                Element idEl = (Element) fileXml.selectSingleNode("//descendant-or-self::id");
                if(idEl != null) {
                    lunaCollectionId = new LunaCollectionId(idEl.getText());
                    // The parameter is reassigned as well, so the default-collection check that
                    // follows compares the id found in the document, not the null that was passed.
                    this.lunaCollectionId = lunaCollectionId;
                }
            }

            // build the template from the schema's entities, except for the default collection
            if(!Collection.DEFAULT_LCID.equals(lunaCollectionId)) {
                // The document must contain an entities element here; if it does not,
                // selectSingleNode returns null and clone throws. The clone lets the template
                // document own its own copy of the entities instead of sharing nodes with this
                // schema.
                Node entities = (Node) fileXml.selectSingleNode("//descendant-or-self::entities").clone();
                Element primaryEntity = (Element)fileXml.selectSingleNode("//descendant-or-self::entities/entity");
                // The template is derived entirely from the cloned entities, so later edits to
                // xmlDoc do not reach it.
                Document templateXmlDoc = CollectionTools.getFullTemplateDoc((Element) entities);
                template = new Template(templateXmlDoc);
            }
        } else {
            this.xmlDoc = CollectionTools.createNewSchema(lunaCollectionId);
        }
    }

    /**
     * Requires the document from createNewSchema to contain a collectionInfo element. The
     * collection's list and map getters must not return null, and the Boolean flag getters used
     * below must not either, because they are iterated or unboxed without checks.
     */
    public Schema(Collection c, Template t){
        this.lunaCollectionId = c.getId();
        this.template = t;
        this.xmlDoc = CollectionTools.createNewSchema(c.getId());
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);

        collectionInfo.addElement(COLLECTIONNAME).setText(c.getCollectionName());
        collectionInfo.addElement(INTRODUCTIONTEXT).setText(c.getShortDescription());
        collectionInfo.addElement(HEADERGRAPHICURL).setText(c.getHeaderGraphicUrl());
        collectionInfo.addElement(DEFAULTGROUPID).setText(String.valueOf(c.getDefaultGroupId()));

        // Unlike the flags further down, useAsDefault is written as "1" or "0", and the element is
        // left out entirely when the value is null.
        if(c.getUseAsDefault() != null)
            collectionInfo.addElement(USEASDEFAULT).setText(c.getUseAsDefault() ? "1" : "0");

        collectionInfo.addElement(THEME).setText(c.getTheme());
        collectionInfo.addElement(CANONICALSERVERADDRESS).setText(c.getCanonicalServerAddress());
        collectionInfo.addElement(COLLECTIONTYPE).setText(c.getCollectionType());

        /* writing the config to xml*/
        Element thumbFields = DocumentHelper.createElement(THUMB_FIELDS);
        // Each field becomes its own name child; for example thumb fields [title, creator] produce
        // thumb_fields containing two name elements, in list order.
        for (String s : c.getThumbFields()){
            thumbFields.addElement(FIELD_NAME).setText(s);
        }
        Element sortFields = DocumentHelper.createElement(SORT_FIELDS);
        for (String s : c.getSortFields()){
            sortFields.addElement(FIELD_NAME).setText(s);
        }
        Element relatedItemFields = DocumentHelper.createElement(RELATED_ITEM_FIELDS);
        for (String s : c.getRelatedItemFields()){
            relatedItemFields.addElement(FIELD_NAME).setText(s);
        }
        // The default_date_field element is always added. When no default date is set it stays
        // empty, which is why getDefaultDateField then returns null.
        Element defaultDateField = DocumentHelper.createElement(DEFAULT_DATE_FIELD);
        if(c.getDefaultDateField() != null)
            defaultDateField.addElement(FIELD_NAME).setText(c.getDefaultDateField());

        // The four list containers are appended after the scalar elements, in this order.
        collectionInfo.add(thumbFields);
        collectionInfo.add(sortFields);
        collectionInfo.add(relatedItemFields);
        collectionInfo.add(defaultDateField);

        /* writing the oai mappings to xml */
        Element oaiMappings = DocumentHelper.createElement(OAI_MAPPINGS);
        // Each map entry becomes one oai_map: a src_field_name followed by one dc_field_name per
        // listed target. For example {title: [a, b]} gives one oai_map with three children. The
        // order of the oai_map elements follows the map's iteration order.
        Map<String, ArrayList<String>> oaiFieldMap = c.getOaiFieldMap();
        for(Map.Entry<String, ArrayList<String>> entry : oaiFieldMap.entrySet()) {
            Element oaiMap = DocumentHelper.createElement(OAI_MAP);
            oaiMap.addElement(SRC_FIELD_NAME).setText(entry.getKey());
            List<String> dcFields = entry.getValue();
            for(String dcf : dcFields) {
                oaiMap.addElement(DC_FIELD_NAME).setText(dcf);
            }

            oaiMappings.add(oaiMap);
        }
        collectionInfo.add(oaiMappings);
        // add buy button?
        if (StringUtils.isNotBlank(c.getBuyButtonBaseUrl())) {
            Element buyButton = DocumentHelper.createElement(BUY_BUTTON);
            buyButton.addElement(BASE_URL).setText(c.getBuyButtonBaseUrl());
            buyButton.addElement(BUY_BUTTON_CUSTOM_TEXT).setText(c.getBuyButtonCustomText());

            Map<String, String> buyButtonParams = c.getBuyButtonParamMap();
            // A null parameter map still yields a buy_button with only a base URL and custom text.
            if (buyButtonParams != null) {
                for (Map.Entry<String, String> entry : buyButtonParams.entrySet()) {
                    Element parameter = DocumentHelper.createElement(PARAMETER);
                    parameter.addElement(PARAMNAME).setText(entry.getKey());
                    parameter.addElement(PARAMVALUE).setText(entry.getValue());
                    buyButton.add(parameter);
                }
            }

            collectionInfo.add(buyButton);
        }

        // search display fields
        collectionInfo.addElement(IS_USER_DEFINED_FIELDS_DISPLAYED).setText(Boolean.toString(c.getIsUserDefinedFieldsDisplayed().booleanValue()));
        // Each of these eleven flags is unboxed with booleanValue, so a null value from the
        // Collection throws and aborts construction.
        collectionInfo.addElement(IS_USER_DEFINED_FIELDS_SEARCHABLE).setText(Boolean.toString(c.getIsUserDefinedFieldsSearchable().booleanValue()));
        collectionInfo.addElement(IS_EXIF_DISPLAYED).setText(Boolean.toString(c.getIsExifDisplayed().booleanValue()));
        collectionInfo.addElement(IS_EXIF_SEARCHABLE).setText(Boolean.toString(c.getIsExifSearchable().booleanValue()));
        collectionInfo.addElement(IS_IPTC_DISPLAYED).setText(Boolean.toString(c.getIsIptcDisplayed().booleanValue()));
        collectionInfo.addElement(IS_IPTC_SEARCHABLE).setText(Boolean.toString(c.getIsIptcSearchable().booleanValue()));
        collectionInfo.addElement(IS_XMP_DISPLAYED).setText(Boolean.toString(c.getIsXmpDisplayed().booleanValue()));
        collectionInfo.addElement(IS_XMP_SEARCHABLE).setText(Boolean.toString(c.getIsXmpSearchable().booleanValue()));
        collectionInfo.addElement(IS_IMAGE_ANALYSIS_ENABLED).setText(Boolean.toString(c.getImageAnalysisEnabled().booleanValue()));
        collectionInfo.addElement(IS_UPLOAD_SOURCE).setText(Boolean.toString(c.getIsUploadSource().booleanValue()));
        collectionInfo.addElement(IS_SHARED).setText(Boolean.toString(c.getIsShared().booleanValue()));

        // cloud storage property node goes on the root
        CloudStorageProperty cloudStorageProperty = c.getCloudStorageProperty();
        // With no cloud storage property, the root gets no cloud_storage element at all.
        if (cloudStorageProperty != null) {
            Element cloudStoragePropEl = DocumentHelper.createElement(CLOUD_STORAGE);
            cloudStoragePropEl.addElement(CLOUD_TYPE).setText(cloudStorageProperty.getCloudType());
            Map<String, Integer> cloudLocationMap = cloudStorageProperty.getMediaStorageModeMap();
            if (cloudLocationMap != null) {
                // One media_type element per key, holding the name and the mode number as text;
                // for example {image: 1} gives name "image" and storage_mode "1". The value is
                // unboxed for Integer.toString, so a null mode throws.
                for (String mediaType : cloudLocationMap.keySet()) {
                    Element mediaTypeEl = DocumentHelper.createElement(CLOUD_MEDIA_TYPE);
                    mediaTypeEl.addElement(CLOUD_MEDIA_TYPE_NAME).setText(mediaType);
                    mediaTypeEl.addElement(CLOUD_STORAGE_MODE).setText(Integer.toString(cloudLocationMap.get(mediaType)));
                    cloudStoragePropEl.add(mediaTypeEl);
                }
            }

            ((Element) xmlDoc.getRootElement()).add(cloudStoragePropEl);
        }

        // default access level is private
        collectionInfo.addElement("accessLevel").setText("private");

        /* writing indexProperty to xml */
        Element indexProperty = DocumentHelper.createElement(INDEXPROPERTY);
        // Elements are grouped by kind in this order: title, then summary, what, when, where, who
        // and date. The getters select by element name, so this order does not affect what they
        // return.
        indexProperty.addElement(TITLE).setText(c.getTitleField());
        for (String s : c.getSummaryFields()){
            indexProperty.addElement(SUMMARY).setText(s);
        }
        for (String s : c.getWhatFields()){
            indexProperty.addElement(WHAT).setText(s);
        }
        for (String s : c.getWhenFields()){
            indexProperty.addElement(WHEN).setText(s);
        }
        for (String s : c.getWhereFields()){
            indexProperty.addElement(WHERE).setText(s);
        }
        for (String s : c.getWhoFields()){
            indexProperty.addElement(WHO).setText(s);
        }
        for (String s : c.getDateFields()){
            indexProperty.addElement(DATE).setText(s);
        }

        /* adding new elements to xml doc */
        List elements = xmlDoc.getRootElement().elements();
        // The list returned by elements() is backed by the root element, so inserting into it
        // places the name element directly before collectionInfo in the document itself.
        DefaultElement nameEl = new DefaultElement("name");
        nameEl.setText(c.getCollectionName());
        // collectionInfo must be a direct child of the root. Otherwise indexOf returns -1 and the
        // insert throws an index exception.
        elements.add(elements.indexOf(collectionInfo), nameEl);
        // indexProperty goes last among the root's children, after any cloud_storage element.
        xmlDoc.getRootElement().add(indexProperty);

        /* replacing current entities with the template's entities */
        if (xmlDoc.selectSingleNode("//descendant-or-self::entities") != null)
            xmlDoc.selectSingleNode("//descendant-or-self::entities").detach();
        // The template document must contain an entities element. A clone is added so the
        // template's own document keeps its entities.
        xmlDoc.getRootElement().add((Node) t.getDocument().selectSingleNode("//descendant-or-self::entities").clone());

    }

    /**
     * The single-value getters follow the same pattern. An absent collectionInfo causes a
     * NullPointerException inside the try, which is logged and turned into null. An absent child
     * also returns null, while a present but empty child returns an empty string.
     */
    public String getCollectionName(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(COLLECTIONNAME) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(COLLECTIONNAME)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get collection name", e);
            return null;
        }
    }
    /**
     * Returns the theme element's text, or null as described for getCollectionName.
     */
    public String getTheme(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(THEME) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(THEME)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get theme", e);
            return null;
        }
    }
    /**
     * Returns headerGraphicUrl text, or null if the element or collectionInfo is absent.
     */
    public String getHeaderGraphicUrl(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(HEADERGRAPHICURL) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(HEADERGRAPHICURL)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get header graphric url", e);
            return null;
        }
    }
    /**
     * Backed by the introductionText element, which the Collection-based constructor fills from
     * the collection's short description.
     */
    public String getShortDescription(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(INTRODUCTIONTEXT) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(INTRODUCTIONTEXT)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get introduction text", e);
            return null;
        }
    }
    /**
     * Returns canonicalServerAddress text, or null if the element or collectionInfo is absent.
     */
    public String getCanonicalServerAddress(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(CANONICALSERVERADDRESS) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(CANONICALSERVERADDRESS)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get canonical server address", e);
            return null;
        }
    }
    /**
     * Returns collectionType text, or null if the element or collectionInfo is absent.
     */
    public String getCollectionType(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(COLLECTIONTYPE) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(COLLECTIONTYPE)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get collection type", e);
            return null;
        }
    }
    /**
     * Reads the single title child of indexProperty rather than collectionInfo; a missing
     * indexProperty ends in the catch and returns null.
     */
    public String getTitleField(){
        Element indexProp = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + INDEXPROPERTY);
        try{
            if (indexProp.selectSingleNode(TITLE) == null){
                return null;
            } else {
                return ((Element) indexProp.selectSingleNode(TITLE)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get title field", e);
            return null;
        }
    }
    /**
     * The list getters never return null. Blank names are skipped, so three name elements with one
     * empty give two entries. On an error they return whatever was collected, usually an empty
     * list.
     */
    public List<String> getSortFields(){
        List<String> toReturn = new ArrayList<String>();
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            for(Object obj : collectionInfo.selectNodes(SORT_FIELDS + "/" + FIELD_NAME)) {
                Element e = (Element) obj;
                if (StringUtils.isNotBlank(e.getText()))
                    toReturn.add(e.getText());
            }
            return toReturn;
        } catch (Exception e){
            logger.error("Could not get sort fields", e);
            return toReturn;
        }
    }
    /**
     * Same rules as getSortFields, reading the name children of thumb_fields.
     */
    public List<String> getThumbFields(){
        List<String> toReturn = new ArrayList<String>();
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            for(Object obj : collectionInfo.selectNodes(THUMB_FIELDS + "/" + FIELD_NAME)) {
                Element e = (Element) obj;
                if (StringUtils.isNotBlank(e.getText()))
                    toReturn.add(e.getText());
            }
            return toReturn;
        } catch (Exception e){
            logger.error("Could not get thumb fields", e);
            return toReturn;
        }
    }
    /**
     * Same rules as getSortFields, reading the name children of related_item_fields.
     */
    public List<String> getRelatedItemFields(){
        List<String> toReturn = new ArrayList<String>();
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            for(Object obj : collectionInfo.selectNodes(RELATED_ITEM_FIELDS + "/" + FIELD_NAME)) {
                Element e = (Element) obj;
                if (StringUtils.isNotBlank(e.getText()))
                    toReturn.add(e.getText());
            }
            return toReturn;
        } catch (Exception e){
            logger.error("Could not get thumb fields", e);
            return toReturn;
        }
    }
    /**
     * Reads each non-blank summary child of indexProperty, in document order.
     */
    public List<String> getSummaryFields(){
        List<String> toReturn = new ArrayList<String>();
        Element indexProp = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + INDEXPROPERTY);
        try{
            for (Object obj : indexProp.selectNodes(SUMMARY)){
                Element e = (Element) obj;
                if (StringUtils.isNotBlank(e.getText()))
                    toReturn.add(e.getText());
            }
            return toReturn;
        } catch (Exception e){
            logger.error("Could not get summary fields", e);
            return toReturn;
        }
    }
    /**
     * Returns null when default_date_field has no name child, which is what the Collection-based
     * constructor writes when the collection has no default date field.
     */
    public String getDefaultDateField(){
        Element collectionInfo = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + COLLECTIONINFO);
        try{
            if (collectionInfo.selectSingleNode(DEFAULT_DATE_FIELD + "/" + FIELD_NAME) == null){
                return null;
            } else {
                return ((Element) collectionInfo.selectSingleNode(DEFAULT_DATE_FIELD + "/" + FIELD_NAME)).getText();
            }
        } catch (Exception e){
            logger.error("Could not get default date field", e);
            return null;
        }
    }
    /**
     * w4Type is evaluated as an XPath relative to indexProperty, so callers pass an element name
     * such as WHAT or WHO. For example, getW4Fields(Schema.WHO) returns the text of each non-blank
     * who child, and DATE or SUMMARY work the same way.
     */
    public List<String> getW4Fields(String w4Type){
        List<String> toReturn = new ArrayList<String>();
        Element indexProp = (Element) xmlDoc.selectSingleNode("//descendant-or-self::" + INDEXPROPERTY);
        try{
            for (Object obj : indexProp.selectNodes(w4Type)){
                Element e = (Element) obj;
                if (StringUtils.isNotBlank(e.getText()))
                    toReturn.add(e.getText());
            }
            return toReturn;
        } catch (Exception e){
            logger.error("Could not get " + w4Type + " fields", e);
            return toReturn;
        }
    }

    /**
     * May be null when a loaded document carried no id and none was passed in.
     */
    public LunaCollectionId getLunaCollectionId() {
        return lunaCollectionId;
    }

    /**
     * Delegates unchanged to BaseXMLDoc, so the output reflects the current xmlDoc.
     */
    @Override
    public String toXML()
    {
        return super.toXML();
    }

    /**
     * Null for the default collection loaded from a file, or for a schema created from a null
     * document.
     */
    public Template getTemplate() {
        return template;
    }

    /**
     * Only replaces the field. The entities already in xmlDoc are left as they are, so the
     * template and the document can stop matching.
     */
    public void setTemplate(Template template) {
        this.template = template;
    }
}
