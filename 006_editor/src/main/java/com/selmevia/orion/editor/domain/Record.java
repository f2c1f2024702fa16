/*
 * Holds one editable item as a dom4j XML tree: a root itemInfo with itemID, collectionInfo, a
 * status flag and an entityList that contains nested entity and field elements. The field ePointer
 * acts as a cursor. The add, remove and move methods work on the entity it points at, and the
 * schema's template decides which entities and fields are allowed there and in what order. toXML
 * flattens the tree by renaming each entity and field element after its name attribute. That
 * output feeds the Gson JSON used for display maps and for record-to-record comparison. The record
 * also keeps a media id list, batch ids and a commit flag.
 */
package com.selmevia.orion.editor.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.RecordXMLMapper;
import com.selmevia.orion.editor.util.GsonXmlSerializer;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.util.NodeComparator;

public class Record extends BaseXMLDoc {

    /**
     * Static, so a write from any Record is seen by every instance; the methods below only ever
     * set it to true.
     */
    protected static boolean modified = false;
    String id = "";
    LunaCollectionId lunaCollectionId = null;
    Schema schema = null;
    /**
     * The cursor for every relative edit. A record built from scratch starts it on the empty
     * entityList. A record wrapping an existing document starts it on entityList, or on the root
     * when there is no entityList.
     */
    Element ePointer = null;

    public static String ITEMINFO = "itemInfo";
    public static String RELATIONS = "relationships";
    public static String RELATIONSHIP = "relationship";
    public static String RELTYPE = "relType";
    public static String MEDIA = "media";
    public static final String ITEMID = "itemID";
    public static final String MEDIALIST = "mediaList";
    public static final String MEDIAID = "mediaId";
    public static final String BATCHID = "batchId";

    /**
     * Record means the form starts from the template's primary entity; any other type makes
     * toJSONForm start from the entity named by getRootEntityName.
     */
    protected Template.entityType type = Template.entityType.Record;
    /**
     * Mirrored into the document by setDraft as the negated "commit" element text.
     */
    private boolean isDraft = false;

    private final static Logger logger = Logger.getLogger(Record.class);


    /**
     * Builds the skeleton document. ePointer is left on the new, empty entityList, so the first
     * addEntity call places the top-level entity directly inside it.
     */
    private Record(Schema schema, Template.entityType type, String id, User user) throws Exception {
        this.lunaCollectionId = schema.getLunaCollectionId();
        this.id = id;
        this.schema = schema;
        this.type = type;

        xmlDoc = DocumentHelper.createDocument();
        xmlDoc.addElement(Record.ITEMINFO);
        Element root = xmlDoc.getRootElement();
        root.addElement(ITEMID).setText(id);
        Element collectionInfo = root.addElement("collectionInfo");
        collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
        collectionInfo.addElement("collectionID").setText(lunaCollectionId.getCollectionId());
        collectionInfo.addElement("institutionID").setText(lunaCollectionId.getInstitutionId());
        setMetaInfo(user, "created");
        ePointer = root.addElement("entityList");
        root.addElement("status").setText("0");

    }

    /**
     * Same skeleton as the private constructor, but the schema is fetched from the Editor bean
     * named "inscribe" in the application context instead of being passed in.
     */
    public Record(LunaCollectionId lunaCollectionId, Template.entityType type, String id, User user) throws Exception {
        this.lunaCollectionId = lunaCollectionId;
        this.id = id;
        this.schema = ((Editor) Editor.getApplicationContext().getBean("inscribe")).getSchema(lunaCollectionId);
        this.type = type;

        xmlDoc = DocumentHelper.createDocument();
        xmlDoc.addElement(Record.ITEMINFO);
        Element root = xmlDoc.getRootElement();
        root.addElement(ITEMID).setText(id);
        Element collectionInfo = root.addElement("collectionInfo");
        collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(this.lunaCollectionId.getUniqueCollectionId()));
        collectionInfo.addElement("collectionID").setText(this.lunaCollectionId.getCollectionId());
        collectionInfo.addElement("institutionID").setText(this.lunaCollectionId.getInstitutionId());
        setMetaInfo(user, "created");
        ePointer = root.addElement("entityList");
        root.addElement("status").setText("0");


    }

    /**
     * A non-blank entityName is used only for non-Record types; otherwise the template's primary
     * entity is added. entityName must not be null, because it is trimmed before the check.
     */
    public Record(Schema schema, Template.entityType type, String entityName, String id, User user) throws Exception {
        this(schema, type, id, user);
        if (type != Template.entityType.Record &&
                !StringUtils.isEmpty(entityName.trim())) {
            addEntity(entityName);
        } else {
            addEntity(schema.getTemplate().getPrimaryEntityName());
        }
    }

    /**
     * The given entity is detached first because dom4j will not add a node that still has a
     * parent. ePointer stays on entityList rather than moving into the adopted entity.
     */
    public Record(Schema schema, Template.entityType type, Element entity, String id, User user) throws Exception {
        this(schema, type, id, user);
        entity.detach();
        ePointer.add(entity);
    }

    public Record(Schema schema, String id, User user) throws Exception {
        this(schema, Template.entityType.Record, id, user);
    }

    public Record(Schema schema, String id, Document record) {
        this(schema, id, record, Template.entityType.Record);
    }

    /**
     * Wraps an already built document without copying it, so edits through this Record change the
     * caller's Document. lunaCollectionId is not filled in on this path.
     */
    public Record(Schema schema, String id, Document record, Template.entityType type) {
        this.id = id;
        this.schema = schema;
        xmlDoc = record;
        this.type = type;

        ePointer = xmlDoc.getRootElement();

        if (ePointer.element("entityList") != null) {
            ePointer = ePointer.element("entityList");
        }
    }


    @Override
    public Document getDocument() {
        return xmlDoc;
    }

    public String getId() {
        return id;
    }


    /**
     * Checks each field definition in the schema against every field element with that name
     * anywhere in this record. The type check comes first, then the optional validation rules. The
     * first failure throws an Exception with a readable message, so true is returned only when
     * every value passes. For example, min_length "3" and value "ab" fail because the length 2 is
     * less than 3.
     */
    public boolean validate(Editor e) throws Exception {

        for (Element se : (List<Element>) schema.getDocument().selectNodes("//descendant-or-self::field")) {
            String name = se.attributeValue("name");
            for (Element el : (List<Element>) xmlDoc.selectNodes("//descendant-or-self::field[@name='" + name + "']")) {
                String val = el.elementText("value");
                // Upper-casing maps the schema's fType text onto the enum constant names. An
                // unknown type makes valueOf throw IllegalArgumentException, which leaves
                // validate.
                Template.fieldType fType = Template.fieldType.valueOf(se.attributeValue("fType").toUpperCase());

                if (!Template.fieldType.validate(fType, val)) {
                    throw new Exception("Field " + se.attributeValue("name") + "(" + se.attributeValue("fType") + ")" + " has an invalid value " + el.elementText("value"));
                }

                // Rules are read only when the validation element exists and has at least one
                // child element.
                if (se.element("validation") != null && se.element("validation").elements().size() > 0) {
                    Element validation = se.element("validation");
                    if (validation.elementText("is_required") != null &&
                            Boolean.parseBoolean(validation.elementText("is_required"))) {

                        // isBlank treats a missing value (null from elementText) and a
                        // whitespace-only value alike as absent.
                        if (StringUtils.isBlank(val)) {
                            throw new Exception("Required field " + name + " is REQUIRED, but missing");
                        }

                    }
                    String regex = validation.elementText("regexp");
                    String minLength = validation.elementText("min_length");
                    String maxLength = validation.elementText("max_length");
                    String greaterThan = validation.elementText("greater_than");
                    String lessThan = validation.elementText("less_than");

                    if (regex != null && StringUtils.isNotBlank(regex)) {
                        if (!val.matches(regex)) {
                            throw new Exception("Field " + name + "[" + val + "]" + " does not match regular expression:" + regex);

                        }
                    }
                    // min_length and max_length are parsed as integers, so non-numeric text there
                    // throws NumberFormatException out of validate.
                    if ((StringUtils.isNotBlank(minLength)) && (val.length() < Integer.parseInt(minLength))) {
                        throw new Exception("Field " + name + "[" + val + "]" + " must be at least " + minLength + " characters");

                    }
                    if ((StringUtils.isNotBlank(maxLength)) && (val.length() > Integer.parseInt(maxLength))) {
                        throw new Exception("Field " + name + "[" + val + "]" + " must be less than " + maxLength + " characters");

                    }


                    // The bound and the value are compared by Template.fieldType using the field's
                    // type, and an Exception is thrown when that comparison returns true.
                    if (StringUtils.isNotBlank(greaterThan) && Template.fieldType.isGreaterThan(fType, greaterThan, val)) {

                        throw new Exception("Field " + name + "[" + val + "] must be greater than " + greaterThan);
                    }


                    if (StringUtils.isNotBlank(lessThan) && Template.fieldType.isLessThan(fType, lessThan, val)) {
                        throw new Exception("Field " + name + "[" + val + "] must be less than " + lessThan);
                    }


                }
            }
        }

        return true;

    }

    /**
     * Takes the first field anywhere in the document whose name is the template's title field.
     * Lowercase "untitled" is returned when no non-blank value exists, and capitalised "Untitled"
     * only when the lookup throws.
     */
    public String getTitle() {
        String titleField = schema.getTemplate().getTitleFieldName();
        Element t = null;
        try {
            t = (Element) xmlDoc.selectSingleNode("//descendant-or-self::field[@name='" + titleField + "']");

            if (t != null &&
                    t.element("value") != null &&
                    StringUtils.isNotBlank(t.elementText("value"))) {
                return t.elementText("value");
            }
            return "untitled";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Untitled";
    }

    public String getCurrentEntityName() {
        return ePointer.attributeValue("name");
    }

    public Element getCurrentEntity() {
        return ePointer;
    }


    /**
     * The pointer must be at or below an entity. First it climbs to the nearest entity, then to
     * that entity's parent, then upward until it reaches another entity. For a chapter entity
     * inside a book entity, the result is "book". When the climb reaches entityList first, the top
     * entity was current, so the pointer jumps to the primary entity by name instead.
     */
    public String moveToParentEntity() {
        if (!ePointer.getName().equals("entity")) {
            while (!ePointer.getName().equals("entity")) {
                ePointer = ePointer.getParent();
            }
        }

        ePointer = ePointer.getParent();
        while (!ePointer.getName().equals("entity")) {
            if (ePointer.getName().equals("entityList")) {
                moveToEntity(schema.getTemplate().getPrimaryEntityName());
                break;
            }

            ePointer = ePointer.getParent();
        }

        return getCurrentEntityName();
    }


    /**
     * Delegates to the template with the current entity as context; any exception from that check
     * is reported as false.
     */
    public boolean canAddEntity(String entity) {
        try {
            return schema.getTemplate().canAddEntity(entity, ePointer);
        } catch (Exception e) {
            ;
        }
        return false;
    }


    public boolean canAddField(String field) {
        try {
            return schema.getTemplate().canAddField(field, ePointer);
        } catch (Exception e) {
            ;
        }
        return false;
    }

    /**
     * The template check uses the raw entity name, while the stored name attribute goes through
     * Template.cleanName. After the insert, ePointer points at the new entity, so later addField
     * calls fill it in. An id attribute is written only for a non-empty entityId.
     */
    public void addEntity(String entity, String entityId) throws Exception {
        if (!schema.getTemplate().canAddEntity(entity, ePointer)) {
            throw new Exception("cannot add entity " + entity + " in this entity " + getCurrentEntityName());
        }
        ePointer = addElement("entity", entity);
        if ((entityId != null) && (entityId.length() > 0)) {
            ePointer.addAttribute("id", entityId);
        }
        ePointer.addAttribute("name", Template.cleanName(entity));
        modified = true;
    }

    public void addEntity(String entity) throws Exception {

        addEntity(entity, null);
    }

    public void addEntity(Element apiEntity) throws Exception {
        if (apiEntity == null) return;
        Element child = null;
        String entityId = null;
        if (apiEntity.element("@id") != null) {
            entityId = apiEntity.elementText("@id");
        }
        if (apiEntity.attribute("id") != null) {
            entityId = apiEntity.attributeValue("id");
        }
        addEntity(apiEntity.getName(), entityId);
        Iterator children = apiEntity.elements().iterator();
        while (children.hasNext()) {
            child = (Element) children.next();
            // children with sub-elements become entities, the rest become fields
            if (RecordXMLMapper.hasChildren(child)) {
                addEntity(child);
            } else {
                addField(child.getName(), child.getText());
            }
        }
        moveToParentEntity();
    }


    // this will also remove any child Entities which are present.

    public boolean removeCurrentEntity() throws Exception {
        // Detaches the current entity with its whole subtree and moves the pointer to the former
        // parent. It returns false, changing nothing, when the pointer is on entityList.
        Element parent = ePointer.getParent();
        if (ePointer != null && !ePointer.getName().equals("entityList")) {
            ePointer.detach();
            ePointer = parent;
            return true;
        }
        return false;
    }

    /**
     * A blank value adds nothing, not even an empty field element.
     */
    public void addField(String name, String value) throws Exception {
        Vector<String> v = new Vector<String>();
        if (StringUtils.isNotBlank(value)) {
            v.add(value);
            addField(Template.cleanName(name), v);
        }
    }

    /**
     * Looks only at direct field children of the current entity, compares names ignoring case, and
     * returns the first match.
     */
    private Element getField(String name) {
        logger.debug("looking for [" + name + "] in : " + ePointer.attributeValue("name"));
        for (Element v : (List<Element>) ePointer.elements("field")) {
            if (v.attributeValue("name").equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }


    /**
     * Values are appended as CDATA to an existing field of the same name. Otherwise a new field is
     * inserted at its template position. An empty vector still creates the new field, just with no
     * value children.
     */
    public void addField(String name, Vector<String> values) throws Exception {
        name = Template.cleanName(name);
        if (!schema.getTemplate().canAddField(name, ePointer)) {
            throw new Exception("cannot add field " + name + " in this entity " + getCurrentEntityName());
        }
        modified = true;
        Element v = getField(name);
        if (v != null) {
            // a field by this name exists already
            for (String val : values) {
                v.addElement("value").addCDATA(val);
            }
        } else {

            v = addElement("field", name);
            v.addAttribute("name", name);
            for (String val : values) {
                v.addElement("value").addCDATA(val);
            }
        }
    }

    /**
     * Inserts the new child at the position given by the template order of the current entity's
     * sub-fields. previousChildren collects the template names up to and including name. The index
     * is the number of existing children whose name attribute is in that list. With template order
     * [title, date, author] and children [title, author], adding date gives previousChildren
     * [title, date] and index 1, between title and author.
     */
    private Element addElement(String elementType, String name) {
        Element newElement = null;
        List<Element> elements = ePointer.elements();
        if (elements != null && elements.size() > 0) {
            String parentElement = ePointer.attributeValue("name");
            // The current entity's definition is found by its name attribute, searching from the
            // template's primary entity. If no definition is found, previousChildren stays empty
            // and the new node goes in at index 0.
            Entity parent = Entity.getEntity(schema.getTemplate().getPrimaryEntity(), parentElement);
            List<String> previousChildren = new ArrayList();
            if (parent != null && parent.getSubFields() != null) {
                for (Object child : parent.getSubFields()) {
                    String thisFieldName = null;
                    if (child instanceof Field) {
                        thisFieldName = ((Field) child).getName();
                    } else {
                        thisFieldName = ((Entity) child).getName();
                    }
                    if (!name.equals(thisFieldName)) {
                        previousChildren.add(thisFieldName);
                    } else {
                        previousChildren.add(name);
                        break;
                    }
                }
            }
            int i = 0;
            if (!previousChildren.isEmpty()) {
                for (Element element : elements) {
                    if (previousChildren.contains(element.attributeValue("name"))) {
                        i++;
                    }
                }
            }
            // The node is created through ePointer.addElement so it comes from the same document
            // factory, then detached. Adding it back through the elements list at index i places
            // it among the element children at that position.
            newElement = ePointer.addElement(elementType);
            newElement.detach();
            elements.add(i, newElement);
        } else {
            // no need to add at a particular position
            newElement = ePointer.addElement(elementType);
        }

        return newElement;

    }


    /**
     * Removes every direct field child of the current entity whose name matches ignoring case,
     * together with all of its values.
     */
    public void removeField(String name) {
        for (Element v : (List<Element>) ePointer.elements("field")) {
            if (v.attributeValue("name").equalsIgnoreCase(name)) {
                v.detach();
            }
        }
    }


    public void removeField(String name, String value) {
        Vector<String> v = new Vector<String>();
        v.add(value);
        removeField(name, v);
    }


    /**
     * The clone lets each listed value be consumed once, so a value given once removes only its
     * first matching occurrence. The empty check sits outside the name test, so any field of the
     * current entity that has no value elements is removed, whatever its name.
     */
    public void removeField(String name, Vector<String> values) {
        Vector<String> rvals = (Vector<String>) values.clone();
        for (Element v : (List<Element>) ePointer.elements("field")) {
            if (v.attributeValue("name").equalsIgnoreCase(name)) {
                for (Element cval : (List<Element>) v.elements("value")) {
                    if (rvals.contains(cval.getText())) {
                        rvals.remove(cval.getText());
                        cval.detach();
                    }
                }
            }
            if (v.elements("value").size() == 0) {
                v.detach();
            }
        }
    }


    /**
     * If no entity carries the primary name, the pointer does not move.
     */
    public void moveToPrimaryEntity() {
        moveToEntity(schema.getTemplate().getPrimaryEntityName());
    }

    /**
     * Scans every entity in document order without stopping, so the pointer ends on the last
     * entity whose name matches ignoring case. It stays put, and false is returned, when none
     * match.
     */
    public boolean moveToEntity(String primaryEntityName) {
        boolean found = false;
        for (Element entity : (List<Element>) xmlDoc.selectNodes("//descendant-or-self::entity")) {
            String eName = entity.attributeValue("name");
            if (eName != null && eName.equalsIgnoreCase(primaryEntityName)) {
                ePointer = entity;
                found = true;
            }

        }
        return found;
    }


    /**
     * NodeComparator compares structure and content, not identity. This finds the last entity in
     * this document equal to the given one, even if that element belongs to another document.
     */
    public boolean moveToEntity(Element entity) {
        boolean found = false;

        NodeComparator nc = new NodeComparator();
        for (Element e : (List<Element>) xmlDoc.selectNodes("//descendant-or-self::entity")) {
            if (nc.compare(e, entity) == 0) {
                ePointer = e;
                found = true;
            }
        }
        return found;
    }

    /**
     * The last map in filterList describes the target entity and each earlier map describes the
     * next ancestor up. The pointer moves to the first entity in document order that satisfies the
     * whole chain.
     */
    public boolean moveToEntity(LinkedList<Map<String, String>> filterList) {
        for (Element entity : (List<Element>) xmlDoc.selectNodes("//descendant-or-self::entity")) {
            if (matchedEntity(entity, filterList)) {
                ePointer = entity;
                return true;
            }
        }
        return false;
    }

    /**
     * Example: for [{type:"book"}, {title:"X"}], the entity needs a title value equal to X and its
     * direct parent needs a type value equal to book. Only direct parents are tried, and the list
     * is cloned before the last map is dropped so the caller's list is left intact.
     */
    private boolean matchedEntity(Element entity, LinkedList<Map<String, String>> filterList) {
        if (filterList == null || filterList.size() == 0 || entity == null) {
            return false;
        }
        // More maps remain but there is no parent to test them against, so the chain cannot match.
        if (filterList.size() > 1 && entity.getParent() == null) {
            return false;
        }
        Map<String, String> filterFieldValue = filterList.getLast();
        if (matchedEntity(entity, filterFieldValue)) {
            if (filterList.size() == 1) {
                return true;
            }
            LinkedList<Map<String, String>> listForParent = (LinkedList) (filterList.clone());
            listForParent.removeLast();
            return matchedEntity(entity.getParent(), listForParent);
        }
        return false;
    }

    /**
     * Every key must match at least one of that field's values exactly. Keys are lower-cased
     * before the XPath lookup, while values are compared case-sensitively. An empty map matches
     * any non-null entity.
     */
    private boolean matchedEntity(Element entity, Map<String, String> filterFieldValue) {

        if (entity == null || entity.elements() == null) {
            return false;
        }
        for (String field : filterFieldValue.keySet()) {
            boolean thisFieldMatched = false;
            String value = filterFieldValue.get(field);
            for (Element el : (List<Element>) entity.selectNodes(
                    ("./field[@name='" + field.toLowerCase() + "']/") + "value")) {
                String fValue = el.getText();
                if (fValue != null && fValue.equals(value)) {
                    thisFieldMatched = true;
                    break;
                }
            }
            if (!thisFieldMatched) {
                return false;
            }
        }
        return true;
    }


    public JSONObject entityToJSON(Editor editor, Entity entityField, boolean isRootField, boolean groupEdit, User user, HttpServletRequest request) {

        JSONObject js = new JSONObject();
        js.accumulate("name", entityField.getName());

        js.accumulate("collapsible", false);
        js.accumulate("collapsed", false);
        js.accumulate("startOpen:", true);

        js.accumulate("type", "group");

        JSONArray jsa = new JSONArray();
        if (entityField.isIndependentEntity()) {
            Field f = new Field("", "@id", "", Template.fieldType.HIDDEN);
            jsa.add(f.toJSONFormObject(editor, schema, false, groupEdit, user, request));
        }
        if (entityField.getSubFields() != null) {
            for (Object entityChild : entityField.getSubFields()) {
                if (entityChild instanceof Field) {
                    JSONObject fieldJson = ((Field) entityChild).toJSONFormObject(editor, schema, (!isRootField && entityField.isIndependentEntity()), groupEdit, user, request);
                    jsa.add(fieldJson);
                } else if (entityChild instanceof Entity) {
                    Entity entityObj = (Entity) entityChild;
                    JSONObject jsf = new JSONObject();
                    jsf.accumulate("type", "list");
                    jsf.accumulate("useButtons", "true");
                    jsf.accumulate("label", entityObj.getDisplay());
                    jsf.accumulate("labelClassName", " inputEx-boldLabel");
                    if (entityObj.isIndependentEntity()) {
                        jsf.accumulate("className", "inputEx-Field inputEx-ListField");
                        jsf.accumulate("isAuthority", true);
                        jsf.accumulate("showValueList", "true");
                        // The list-all message is looked up with the list-all maximum message
                        // passed in as its argument.
                        jsf.accumulate("listAllMsg", WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MSG, WebMessageManager.getMessage(MessageManager.MessageKeys.RECORD_EDITOR_FIELD_LIST_ALL_MAX, request), request));

                    }
                    jsf.accumulate("name", entityObj.getName());

                    jsf.accumulate("sortable", true);
                    jsf.accumulate("startOpen", true);
                    jsf.accumulate("elementType",
                            entityToJSON(editor, entityObj, false, groupEdit, user, request));
                    jsa.add(jsf);
                }
            }
        }
        js.accumulate("fields", jsa);

        return js;
    }


    @Override
    public String toXML() {
        return toXML(false);
    }

    /**
     * Works on a clone, so the live document and ePointer are left untouched. entityList becomes
     * "record", each entity and field element is renamed after its name attribute with that
     * attribute removed, and every entity gets an id attribute, empty if it was missing.
     */
    public String toXML(boolean fakeForJS) {
        Document d = (Document) getDocument().clone();
        d.getRootElement().element("entityList").setName("record");

        List<String> entityCount = new ArrayList<String>();
        ArrayList<String> seen = new ArrayList<String>();
        // dom4j returns the nodes in document order, parents before children. By the time a child
        // is reached, its parent already has its final name, so getUniquePath gives paths like
        // /itemInfo/record/book/chapter.
        for (Element e : (List<Element>) d.selectNodes("//descendant-or-self::entity")) {
            Attribute nameAttribute = e.attribute("name");
            if (nameAttribute != null) {
                String nameValue = nameAttribute.getValue();
                e.setName(nameValue);
                String entityPath = e.getParent().getUniquePath() + "/" + nameValue;
                // With fakeForJS, the first time each non-primary entity path appears, an empty
                // sibling of the same name is added. Each such name then occurs at least twice
                // under its parent in the output.
                if (fakeForJS && !nameValue.equalsIgnoreCase(schema.getTemplate().getPrimaryEntityName()) && !entityCount.contains(entityPath)) {
                    e.getParent().addElement(nameValue);
                    seen.add(nameValue);
                }

                if (!entityCount.contains(entityPath)) {
                    entityCount.add(entityPath);
                }
                if (e.attribute("id") == null) {
                    e.addAttribute("id", "");
                }
                nameAttribute.detach();

            }
        }


        for (Element e : (List<Element>) d.selectNodes("//descendant-or-self::field")) {
            if (e.attribute("name") != null) {
                e.setName(e.attributeValue("name"));
                e.attribute("name").detach();
            }
        }

        return prettyPrintXML(d);
    }


    @Override
    public String toJSON() {
        GsonXmlSerializer xms = new GsonXmlSerializer();
        JsonObject json = (JsonObject) xms.xmlToGson(toXML(true));
        return json.toString();
    }

    /**
     * Stringifies with indent 1, then strips the %%RQ%% markers together with the adjoining quote.
     * A value written as "%%RQ%%fn%%RQ%%" comes out as bare fn, unquoted JSON.
     */
    public String toJSONForm(Editor e, String ajaxPath, boolean groupEdit, User user, HttpServletRequest request) {
        JSONObject js = new JSONObject();
        js.accumulate("name", "form");

        js.accumulate("collapsible", false);
        js.accumulate("collapsed", false);

        Entity start = schema.getTemplate().getPrimaryEntity();

        // Any type other than Record starts the form from the template entity named by the
        // document's first top-level entity.
        if (type != Template.entityType.Record) {
            String entityName = getRootEntityName();
            start = Entity.getEntity(start, entityName);
        }
        JSONArray jsf = new JSONArray();
        jsf.add(entityToJSON(e, start, true, groupEdit, user, request));
        js.accumulate("fields", jsf);
        String jsonForm = js.toString(1);
        jsonForm = StringUtils.replace(jsonForm, "%%RQ%%\"", "");
        jsonForm = StringUtils.replace(jsonForm, "\"%%RQ%%", "");
        return jsonForm;
    }

    /**
     * Returns null when no entity exists. Otherwise it expects the serializer to produce the
     * "record" member as an array, whose first element holds the top-level fields.
     */
    public JsonArray getFieldsGson() {
        if (isEmpty()) return null;
        GsonXmlSerializer xms = new GsonXmlSerializer();
        JsonObject json = (JsonObject) xms.xmlToGson(toXML(false));

        return json.getAsJsonArray("record");
    }

    /**
     * Rebuilds the first field map with keys in the template's primary-entity order. Keys that are
     * not sub-fields of the primary entity are left out of the rebuilt map. The old map is removed
     * and the sorted one appended, so in a multi-element array the sorted map moves to the end.
     */
    public JsonArray getFieldsGson(boolean sortFields, Template template) {
        JsonArray fieldJsonList = getFieldsGson();
        if (fieldJsonList == null || fieldJsonList.size() == 0) return fieldJsonList;
        Iterator<JsonElement> fieldJsonIter = fieldJsonList.iterator();
        JsonObject fieldMap = (JsonObject) fieldJsonIter.next();
        JsonObject sortedFieldMap = new JsonObject();

        Entity primaryEntity = template.primaryEntity;
        String name = null;
        if (primaryEntity.getSubFields() != null) {
            for (Object subField : primaryEntity.getSubFields()) {
                name = null;
                if (subField instanceof Entity) {
                    name = ((Entity) subField).getName();
                } else {
                    name = ((Field) subField).getName();
                }

                if (fieldMap.has(name)) {
                    sortedFieldMap.add(name, fieldMap.remove(name));
                }
            }
        }

        // Remove any previous map
        fieldJsonIter.remove();
        fieldJsonList.add(sortedFieldMap);

        return fieldJsonList;
    }

    /*
     * Method to consume the single record data returned by getFieldsGson.
     * Need to use when we would like to consume display data of a record.
     */
    public JsonObject getFieldsDisplayMap() {
        // Assuming that Record has only one record's data
        JsonObject fieldList = (JsonObject) getFieldsGson().get(0);
        // Keys are translated to display names, and entries with neither a field nor an entity
        // display name are dropped.
        return getSubFields(fieldList);
    }

    /**
     * Handles repeated entities: nested arrays are recursed into, and any other element is assumed
     * to be an object and translated by getSubFields.
     */
    private JsonArray getSubFieldList(JsonArray fieldList) {
        JsonArray repeatedSubFields = new JsonArray();

        Iterator iterator = fieldList.iterator();
        Object subObj = null;
        while (iterator.hasNext()) {
            subObj = iterator.next();
            if (subObj instanceof JsonArray) {
                repeatedSubFields.add(getSubFieldList((JsonArray) subObj));
            } else {
                repeatedSubFields.add(getSubFields((JsonObject) subObj));
            }
        }

        return repeatedSubFields;
    }

    /**
     * The field display name is tried first and its value is copied unchanged. Otherwise the
     * entity display name is tried and the value translated recursively. Keys with neither are
     * dropped.
     */
    private JsonObject getSubFields(JsonObject subFields) {

        JsonObject toReturn = new JsonObject();

        if (subFields != null) {
            Iterator<Map.Entry<String, JsonElement>> fieldsIt = subFields.entrySet().iterator();

            Map.Entry<String, JsonElement> fieldEntry = null;

            String fieldName, displayName;
            JsonElement jsonObj;
            while (fieldsIt.hasNext()) {

                fieldEntry = fieldsIt.next();
                fieldName = fieldEntry.getKey();
                displayName = schema.getTemplate().getDisplayName(fieldName);
                jsonObj = fieldEntry.getValue();

                if (StringUtils.isEmpty(displayName)) {
                    // See if this is entity
                    // Entity can have repeatable sub entities
                    displayName = schema.getTemplate().getEntityDisplayName(fieldName);
                    if (!StringUtils.isEmpty(displayName)) {

                        if (jsonObj.isJsonArray()) {
                            toReturn.add(displayName, getSubFieldList((JsonArray) jsonObj));
                        } else {
                            toReturn.add(displayName, getSubFields((JsonObject) jsonObj));
                        }
                    }
                } else {
                    toReturn.add(displayName, jsonObj);
                }
            }
        }

        return toReturn;
    }

    /**
     * Requires an entityList element. Returns the name of its first entity, or null when the
     * record has no entity yet.
     */
    public String getRootEntityName() {
        Element entity = getDocument().getRootElement()
                .element("entityList").element("entity");

        if (entity == null)
            return null;

        return entity.attributeValue("name");
    }

    /**
     * Does a substring replacement in every value of every field with that name anywhere in the
     * document. With findValue "ab" and repValue "x", "cabab" becomes "cxx".
     */
    public void replaceValue(String findFieldname, String findValue, String repValue) {
        findFieldname = Template.cleanName(findFieldname);
        List<Element> fieldValElements = (List<Element>) xmlDoc.selectNodes("//descendant-or-self::field[@name='" + findFieldname + "']/" + "value");
        if (fieldValElements != null) {
            for (Element value : fieldValElements) {
                if (value.getText().contains(findValue)) {
                    value.setText(StringUtils.replace(value.getText(), findValue, repValue));
                }
            }
        }
    }

    /**
     * fieldValueIndex counts across all values of all fields with that name, in document order.
     * When the index is past the end, the value is added through addField at the current pointer.
     * Blank values and template refusals add nothing, and errors are logged. The index must not be
     * negative.
     */
    public void addOrReplaceValue(String findField, String repValue, int fieldValueIndex) {
        findField = Template.cleanName(findField);


        List<Element> fieldValElements = (List<Element>) xmlDoc.selectNodes("//descendant-or-self::field[@name='" + findField + "']/" + "value");
        Element fieldValElement = null;

        if (fieldValElements != null
                && fieldValElements.size() > fieldValueIndex) {
            fieldValElement = fieldValElements.get(fieldValueIndex);
        }
        if (fieldValElement == null) {
            try {
                addField(findField, repValue);

            } catch (Exception ex) {
                logger.error("addOrReplaceValue", ex);
            }
        } else {
            fieldValElement.setText(repValue);
        }
    }

    /**
     * Returns the ids newest first, reading the list from the end. null means there is no
     * mediaList or it is empty, not an empty list.
     */
    public List<String> getMappedMedias() {
        List<String> mediaIds = null;
        Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);

        if (mediaListElement != null && mediaListElement.hasContent()) {
            List<Element> mediaElements = mediaListElement.elements(MEDIAID);

            if (mediaElements != null) {
                mediaIds = new ArrayList<String>();
                for (int i = mediaElements.size() - 1; i >= 0; i--) {
                    Element mediaElement = mediaElements.get(i);

                    mediaIds.add(mediaElement.getText());
                }
            }
        }

        return mediaIds;
    }

    /**
     * Creates mediaList on first use. Duplicate ids are appended again, and the result is always
     * true.
     */
    public boolean addMedia(long mediaId) {
        boolean isAdded = false;
        Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);

        if (mediaListElement == null) {
            mediaListElement = getDocument().getRootElement().addElement(MEDIALIST);
        }

        mediaListElement.addElement(MEDIAID).setText(String.valueOf(mediaId));

        // Flag that media is added successfully
        isAdded = true;

        return isAdded;
    }

    /**
     * Searches from the end and detaches only the last element whose text equals the id; false
     * when the id is not present.
     */
    public boolean removeMedia(long mediaId) {
        boolean isRemoved = false;
        Element mediaListElement = getDocument().getRootElement().element(MEDIALIST);

        if (mediaListElement != null) {
            List<Element> mediaElements = mediaListElement.elements(MEDIAID);

            if (mediaElements != null) {
                for (int i = mediaElements.size() - 1; i >= 0 && !isRemoved; i--) {
                    Element mediaElement = mediaElements.get(i);

                    if (mediaElement.getText().equals(String.valueOf(mediaId))) {
                        mediaElement.detach();

                        isRemoved = true;
                    }
                }
            }
        }

        return isRemoved;
    }

    /**
     * The copy is a deep dom4j clone bound to this record's schema, with id "new" and status "0".
     * Its pointer starts on entityList, and media ids are kept only when requested.
     */
    public Record cloneRecord(Schema schema, boolean includeMediaMapping) {
        Record clonedRecord = new Record(this.schema, "new", (Document) getDocument().clone());
        clonedRecord.type = type;
        clonedRecord.setStatus("0");

        // Do not clone the media mapping
        if (!includeMediaMapping) {
            Element mediaListNode = clonedRecord.getDocument().getRootElement().element(MEDIALIST);
            if (mediaListNode != null) {
                // Remove mapping
                mediaListNode.detach();
            }
        }

        return clonedRecord;
    }

    /**
     * Compares the first template-sorted field map of each record. Returns null when this record
     * has no fields; a null compareRecord treats every field as having no counterpart.
     */
    public JsonObject compareFieldsGson(Record compareRecord, Template template) {
        JsonArray thisFieldsJson = getFieldsGson(true, template);

        JsonArray comparisonResult = null;
        JsonArray otherFieldsJson = null;

        if (compareRecord != null) {
            otherFieldsJson = compareRecord.getFieldsGson(true, template);
        }

        if (thisFieldsJson != null && thisFieldsJson.size() != 0 && thisFieldsJson.get(0) != null) {
            comparisonResult = compareSubFieldsGson(thisFieldsJson, otherFieldsJson);
        }

        if (comparisonResult != null && comparisonResult.size() > 0) {
            return (JsonObject) comparisonResult.get(0);
        }

        return null;
    }

    //Compare subfields of this repeatable fields with other repeatable fields
    private JSONArray compareSubFields(JSONArray thisFieldsArray, JSONArray otherFieldsArray) {
        JSONArray subFieldsResultArray = new JSONArray();

        int n = thisFieldsArray.size();
        JSONObject otherFieldMap = null;
        JSONObject thisFieldMap = null;
        for (int i = 0; i < n; i++) {
            otherFieldMap = (otherFieldsArray != null && i < otherFieldsArray.size()) ? (JSONObject) otherFieldsArray.get(i) : null;
            thisFieldMap = (JSONObject) thisFieldsArray.get(i);
            subFieldsResultArray.add(compareFields(thisFieldMap, otherFieldMap));
        }

        return subFieldsResultArray;
    }

    private JsonArray compareSubFieldsGson(JsonArray thisFieldsArray, JsonArray otherFieldsArray) {
        JsonArray subFieldsResultArray = new JsonArray();

        int n = thisFieldsArray.size();
        JsonObject otherFieldMap = null;
        JsonObject thisFieldMap = null;
        for (int i = 0; i < n; i++) {
            otherFieldMap = (otherFieldsArray != null && i < otherFieldsArray.size()) ? (JsonObject) otherFieldsArray.get(i) : null;
            thisFieldMap = (JsonObject) thisFieldsArray.get(i);
            subFieldsResultArray.add(compareFieldsGson(thisFieldMap, otherFieldMap));
        }

        return subFieldsResultArray;
    }

    /**
     * Each plain field gets an entry keyed by its display name holding this record's value. When
     * the other record has the field, its value is added under the raw name, and "changes":""
     * marks a difference. Entities recurse. Keys still left in otherFieldMap are then reported
     * with "changes":"new". For this {title:"A"} and other {title:"B", date:"2"}, title is marked
     * changed and date new.
     */
    private JSONObject compareFields(JSONObject thisFieldMap, JSONObject otherFieldMap) {
        JSONObject comparisonResult = new JSONObject();

        // For UI purposes
        JSONObject changeInfoJSON = new JSONObject();
        changeInfoJSON.put("changes", "true");

        // Iterate throgh fields in this record
        // See if the fields have any changes
        List<String> fieldList = new ArrayList<String>(thisFieldMap.keySet());
        Iterator<String> fieldNames = fieldList.iterator();
        String fieldName = null, displayName;
        while (fieldNames.hasNext()) {
            fieldName = fieldNames.next();

            JSONArray thisFieldJsonArray = new JSONArray();
            JSONObject fieldJsonObject = new JSONObject();

            displayName = schema.getTemplate().fieldNames.get(fieldName);
            if (StringUtils.isEmpty(displayName)) {
                displayName = schema.getTemplate().entityNames.get(fieldName);
                // See if this is sub entity
                if (!StringUtils.isEmpty(displayName)) {
                    Object thisFieldValue = thisFieldMap.get(fieldName);

                    if (thisFieldValue instanceof JSONArray) {
                        JSONArray subFieldsJsonArray = JSONArray.fromObject(thisFieldValue);
                        JSONArray otherSubFieldsJsonArray = null;
                        if (otherFieldMap != null && otherFieldMap.containsKey(fieldName)) {
                            otherSubFieldsJsonArray = JSONArray.fromObject(otherFieldMap.get(fieldName));
                            // Removing matched keys from the other map is what keeps them out of
                            // the "new" pass below; the caller's object is modified.
                            otherFieldMap.remove(fieldName);
                        }

                        JSONArray subFieldsJson = compareSubFields(subFieldsJsonArray, otherSubFieldsJsonArray);
                        if (!subFieldsJson.isEmpty()) {
                            comparisonResult.accumulate(StringUtils.isEmpty(displayName) ? fieldName
                                    : displayName, subFieldsJson);
                        }
                    } else if (thisFieldValue instanceof JSONObject) {
                        comparisonResult.accumulate(displayName, compareFields(
                                (JSONObject) thisFieldValue, otherFieldMap == null ? null
                                        : (JSONObject) otherFieldMap.get(fieldName)));
                    }
                }

                continue;
            }

            fieldJsonObject.put(StringUtils.isEmpty(displayName) ? fieldName : displayName, thisFieldMap.get(fieldName));

            // Check if this is fields is modified
            if (otherFieldMap != null && otherFieldMap.containsKey(fieldName)) {
                fieldJsonObject.put(fieldName, otherFieldMap.get(fieldName));

                // Check if the field values are modified
                if (!thisFieldMap.get(fieldName).equals(otherFieldMap.get(fieldName))) {
                    fieldJsonObject.put("changes", "");
                }

                // remove this field as it has been looked into
                otherFieldMap.remove(fieldName);
                // Removal affects only the local copy of the key list, not thisFieldMap.
                fieldNames.remove();
            }

            thisFieldJsonArray.add(fieldJsonObject);
            comparisonResult.accumulate(StringUtils.isEmpty(displayName) ? fieldName : displayName,
                    thisFieldJsonArray);
        }

        // Check in other record
        // See if there are any new fields
        if (otherFieldMap != null && !otherFieldMap.isEmpty()) {
            fieldNames = otherFieldMap.keys();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();

                displayName = schema.getTemplate().fieldNames.get(fieldName);
                if (StringUtils.isEmpty(displayName)) {
                    displayName = schema.getTemplate().entityNames.get(fieldName);
                }

                JSONArray thisFieldJsonArray = new JSONArray();
                JSONObject fieldJsonObject = new JSONObject();
                fieldJsonObject.put(StringUtils.isEmpty(displayName) ? fieldName : displayName, otherFieldMap.get(fieldName));

                fieldJsonObject.put("changes", "new");
                thisFieldJsonArray.add(fieldJsonObject);
                comparisonResult.accumulate(
                        StringUtils.isEmpty(displayName) ? fieldName : displayName, thisFieldJsonArray);
            }
        }

        return comparisonResult;
    }

    /**
     * Gson counterpart of compareFields with the same output shape. When a "new" key collides with
     * a key already in the result, the two values are merged into an array instead of one
     * replacing the other.
     */
    private JsonObject compareFieldsGson(JsonObject thisFieldMap, JsonObject otherFieldMap) {
        JsonObject comparisonResult = new JsonObject();

        // For UI purposes
        JsonObject changeInfoJSON = new JsonObject();
        changeInfoJSON.addProperty("changes", "true");

        // Iterate throgh fields in this record
        // See if the fields have any changes
        Iterator<Map.Entry<String, JsonElement>> fieldNames = thisFieldMap.entrySet().iterator();
        Map.Entry<String, JsonElement> fieldValuePair = null;
        String fieldName = null, displayName;

        while (fieldNames.hasNext()) {
            fieldValuePair = fieldNames.next();
            fieldName = fieldValuePair.getKey();

            JsonArray thisFieldJsonArray = new JsonArray();
            JsonObject fieldJsonObject = new JsonObject();

            displayName = schema.getTemplate().fieldNames.get(fieldName);
            if (StringUtils.isEmpty(displayName)) {
                displayName = schema.getTemplate().entityNames.get(fieldName);
                // See if this is sub entity
                if (!StringUtils.isEmpty(displayName)) {
                    JsonElement thisFieldValue = fieldValuePair.getValue();
                    if (thisFieldValue.isJsonArray()) {
                        JsonArray subFieldsJsonArray = (JsonArray) thisFieldValue;
                        JsonArray otherSubFieldsJsonArray = null;

                        if (otherFieldMap != null && otherFieldMap.has(fieldName)) {
                            otherSubFieldsJsonArray = (JsonArray) otherFieldMap.get(fieldName);
                            otherFieldMap.remove(fieldName);
                        }

                        JsonArray subFieldsJson = compareSubFieldsGson(subFieldsJsonArray, otherSubFieldsJsonArray);
                        if (subFieldsJson.size() != 0) {
                            comparisonResult.add(StringUtils.isEmpty(displayName) ? fieldName
                                    : displayName, subFieldsJson);
                        }
                    } else if (thisFieldValue.isJsonObject()) {
                        comparisonResult.add(displayName, compareFieldsGson(
                                (JsonObject) thisFieldValue, otherFieldMap == null ? null
                                        : (JsonObject) otherFieldMap.get(fieldName)));
                    }
                }

                continue;
            }

            fieldJsonObject.add(StringUtils.isEmpty(displayName) ? fieldName : displayName, thisFieldMap.get(fieldName));

            // Check if this is fields is modified
            if (otherFieldMap != null && otherFieldMap.has(fieldName)) {
                fieldJsonObject.add(fieldName, otherFieldMap.get(fieldName));

                // Check if the field values are modified
                if (!thisFieldMap.get(fieldName).equals(otherFieldMap.get(fieldName))) {
                    fieldJsonObject.addProperty("changes", "");
                }

                // remove this field as it has been looked into
                otherFieldMap.remove(fieldName);
                fieldNames.remove();
            }

            thisFieldJsonArray.add(fieldJsonObject);
            comparisonResult.add(StringUtils.isEmpty(displayName) ? fieldName : displayName,
                    thisFieldJsonArray);
        }

        // Check in other record
        // See if there are any new fields
        if (otherFieldMap != null && !otherFieldMap.isJsonNull()) {
            fieldNames = otherFieldMap.entrySet().iterator();
            while (fieldNames.hasNext()) {
                fieldValuePair = fieldNames.next();
                fieldName = fieldValuePair.getKey();

                displayName = schema.getTemplate().fieldNames.get(fieldName);
                if (StringUtils.isEmpty(displayName)) {
                    displayName = schema.getTemplate().entityNames.get(fieldName);
                }

                JsonArray thisFieldJsonArray = new JsonArray();
                JsonObject fieldJsonObject = new JsonObject();
                fieldJsonObject.add(StringUtils.isEmpty(displayName) ? fieldName : displayName, fieldValuePair.getValue());

                fieldJsonObject.addProperty("changes", "new");
                thisFieldJsonArray.add(fieldJsonObject);
                // Adding to the result
                if (comparisonResult.has(StringUtils.isEmpty(displayName) ? fieldName : displayName)) {
                    JsonElement jsonValueElement = comparisonResult.get(StringUtils.isEmpty(displayName) ? fieldName : displayName);
                    JsonArray jsonValueArray = null;
                    // An existing object or primitive is wrapped in a fresh array before the new
                    // entry is appended. An existing array is appended to in place.
                    if (jsonValueElement.isJsonObject() || jsonValueElement.isJsonPrimitive()) {
                        jsonValueArray = new JsonArray();
                        jsonValueArray.add(jsonValueElement);
                    } else {
                        jsonValueArray = (JsonArray) comparisonResult.get(StringUtils.isEmpty(displayName) ? fieldName : displayName);
                    }
                    jsonValueArray.add(thisFieldJsonArray);
                    comparisonResult.add(StringUtils.isEmpty(displayName) ? fieldName : displayName, jsonValueArray);
                } else {
                    comparisonResult.add(StringUtils.isEmpty(displayName) ? fieldName : displayName,
                            thisFieldJsonArray);
                }
            }
        }

        return comparisonResult;
    }

    /**
     * Each call appends another batchId element under the root; the result is always true.
     */
    public boolean addBatchId(long batchId) {
        boolean isAdded = false;

        Element root = xmlDoc.getRootElement();
        root.addElement(BATCHID).setText(String.valueOf(batchId));

        isAdded = true;

        return isAdded;
    }

    public Template.entityType getType() {
        return type;
    }

    public boolean isDraft() {
        return isDraft;
    }

    /**
     * The commit element holds the negation of the draft flag, so a draft stores "false". It is
     * created on the first call and overwritten afterwards.
     */
    public void setDraft(boolean isDraft) {
        this.isDraft = isDraft;
        Element root = xmlDoc.getRootElement();
        if (root.element("commit") == null)
            root.addElement("commit").setText(String.valueOf(!isDraft));
        else
            root.element("commit").setText(String.valueOf(!isDraft));
    }

    /**
     * Requires an entityList element; the record counts as empty when entityList has no entity
     * child.
     */
    public boolean isEmpty() {
        if (getDocument().getRootElement().element("entityList").element("entity") == null)
            return true;
        return false;
    }

    /**
     * The id "new" updates only the field and leaves the document's itemID text unchanged.
     */
    public void setId(String id) {
        this.id = id;
        if (!"new".equals(id))
            getDocument().getRootElement().element(ITEMID).setText(id);
    }

    /**
     * Fills the primary entity and every nested entity with empty fields for template fields they
     * are missing. The pointer ends on the primary entity.
     */
    public void addEmptyFields() {
        moveToPrimaryEntity();
        addEmptyFieldsToEntity(getCurrentEntity());
    }

    /**
     * Recurses into child entities before filling this entity, so the deepest entities are
     * completed first. A field is added only when its raw template name is absent here and the
     * template allows it in this entity. An exception on one field skips just that field.
     */
    private void addEmptyFieldsToEntity(Element entity) {
        List<String> fieldList = (List) schema.getTemplate().getFieldList();
        if (entity == null)
            return;
        List<String> currentFieldList = new ArrayList<String>();
        for (Element c : (List<Element>) entity.elements()) {
            if (c.getName().equalsIgnoreCase("field")) {
                currentFieldList.add(c.attributeValue("name"));
            } else if (c.getName().equalsIgnoreCase("entity")) {
                addEmptyFieldsToEntity(c);
            }
        }

        // addElement inserts relative to ePointer, so the pointer must be on this entity before
        // any field is added.
        ePointer = entity;
        for (String field : fieldList) {
            try {
                if (!currentFieldList.contains(field)) {
                    if (schema.getTemplate().canAddField(field, entity)) {
                        field = Template.cleanName(field);
                        modified = true;
                        Element v = addElement("field", field);
                        v.addAttribute("name", field);
                        // An empty text value is written, unlike addField, which drops blank
                        // values.
                        v.addElement("value").setText("");
                    }
                }

            } catch (Exception e) {
                ;
            }
        }

    }

}
