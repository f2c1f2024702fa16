/*
 * Holds one media item as a dom4j XML tree under a media root, and reads, edits and serializes
 * that tree. The tree is either built from a Media object, with one mediaInfo entry per stored
 * resolution, or adopted from an existing Document. Setters find elements by direct child lookup
 * or XPath and create them on first use. Named multi-valued fields live under mediaFieldList,
 * whose element is cached in ePointer for the field methods. Image URLs carry a ~key~ prefix that
 * fillSpsInUrl later swaps for a base URL, and toJSONForm, toJSONObject and compareFields turn the
 * tree into Gson or json-lib JSON.
 */
package com.selmevia.orion.editor.domain;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * Every method reads or edits the inherited xmlDoc tree. getStatus, setStatus and the two escape
 * helpers called here also come from BaseXMLDoc.
 */
public class MediaVo extends BaseXMLDoc {
   /**
    * Element and attribute names of the tree. Most methods spell these names as string literals
    * rather than using the constants, so changing a constant's value does not change the XML that
    * is written or read.
    */
   public static final String MEDIA = "media";
   public static final String MEDIAID = "mediaId";
   public static final String MEDIAINFO = "mediaInfo";
   public static final String FILENAME = "fileName";
   private static final String LPSDIR = "lpsDir";
   public static final String MEDIATYPE = "mediaType";
   public static final String MEDIAFORMAT = "mediaFormat";
   public static final String SPSNUM = "spsNum";
   public static final String WIDTH = "width";
   public static final String HEIGHT = "height";
   public static final String REFERENCEMEDIAID = "referenceMediaId";
   public static final String IS_REFERENCED = "isReferenced";
   public static final String RESOLUTIONSIZE = "resolutionSize";
   public static final String URLSIZE0 = "urlSize0";
   public static final String URLSIZE1 = "urlSize1";
   public static final String URLSIZE2 = "urlSize2";
   public static final String DESCRIPTION = "description";
   public static final String TITLE = "title";
   public static final String COPYRIGHT = "copyright";
   public static final String METADATA = "mediaMetadata";
   public static final String METADATASUMMARY = "mediaMetadataSummary";
   public static final String MEDIASOURCE = "mediaSource";
   public static final String MEDIAFIELDLIST = "mediaFieldList";
   public static final String ORIGINAL_MEDIAID = "originalMediaId";
   public static final String IS_PUBLIC = "isPublic";
   /**
    * PUBLIC_READ, PUBLIC_EDIT and PUBLIC_DELETE are attribute names on the isPublic element, and
    * each holds true or false as text.
    */
   public static final String PUBLIC_READ = "read";
   public static final String PUBLIC_EDIT = "edit";
   public static final String PUBLIC_DELETE = "delete";
   /**
    * getSolrInternalFieldName adds this prefix together with a trailing _s, and the two clean
    * methods strip both.
    */
   public static final String MEDIA_FIELD_PREFIX = "field_";
   public static final String REFFILENAME = "refFileName";
   private static final String REFLPSDIR = "refLpsDir";
   public static final String REFMEDIAINFO = "refMediaInfo";
   public static final String SUPPLFILELIST = "supplFileList";
   public static final String SUPPLFILE = "supplFile";
   public static final String SUPPLELEMENTID = "supplElementId";
   public static final String SUPPLMEDIATYPE = "supplMediaType";
   public static final String FILESIZE = "fileSize";
   public static final String CLOUDSOURCE = "cloudSource";
   public static final String ISSTOREDLOCAL = "isStoredLocal";
   public static final String STORAGECLASS = "storageClass";
   public static final String STORAGEURL = "storageUrl";
   public static final String USER = "user";
   public static final String CRC32C = "crc32C";
   public static final String MD5HASH = "md5Hash";
   public static final String LASTCRCCHECKTIME = "lastCrcCheckTime";
   public static final String SUPPLMETADATA = "supplMetadata";
   /**
    * Cached mediaFieldList element. The constructors set it and getFieldElement refreshes it on
    * each lookup. removeField and updateField use it directly, so it must point at the current
    * list before they run. It is null when the tree has no mediaFieldList.
    */
   private Element ePointer = null;
   /**
    * Names of per-item elements: ids, storage directory, file names, status, resolution entries
    * and reference data. The static block fills it once at class load, and the list is public and
    * mutable.
    */
   public static List<String> ignoreElementsForComparion = new ArrayList<>();
   /**
    * Marks the ends of the storage key at the start of a relative URL built by getUrlSize, as in
    * ~K~/dir/img.jpg. The methods below write the tilde literally.
    */
   private static final String SPSDELIMITER = "~";
   /**
    * Numeric codes for local and cloud storage.
    */
   public static final int STORAGE_TYPE_LOCAL = 1;
   public static final int STORAGE_TYPE_CLOUD = 2;
   /**
    * Identifier kept outside the XML. getId returns this value, not the text of the mediaId
    * element, so the two can differ for an adopted Document.
    */
   private String id;

   /**
    * Builds a fresh tree from a Media object. Children are appended in a fixed order: mediaId,
    * batchId, lpsDir, fileName, mediaType, one mediaInfo per image file, status, commit, the
    * reference elements when present, isReferenced when set and finally an empty mediaFieldList.
    * Lookups that use selectSingleNode on fileName rely on the root fileName coming before the
    * mediaInfo entries.
    */
   public MediaVo(Media media) {
      this.id = String.valueOf(media.getMediaId());
      this.xmlDoc = DocumentHelper.createDocument();
      this.xmlDoc.addElement("media");
      Element root = this.xmlDoc.getRootElement();
      root.addElement("mediaId").setText(String.valueOf(media.getMediaId()));
      root.addElement("batchId").setText(String.valueOf(media.getBatchId()));
      // A missing LPS still gets an empty lpsDir element. getLpsValue and getUrlSize then find the
      // element and produce an empty directory segment instead of failing.
      if (media.getLps() != null && media.getLps().getLpsValue() != null) {
         root.addElement("lpsDir").setText(media.getLps().getLpsValue());
      } else {
         root.addElement("lpsDir").setText("");
      }

      root.addElement("fileName").setText(media.getFileName());
      root.addElement("mediaType").setText(String.valueOf(media.getType()));
      Iterator iterator = media.getImageFiles().iterator();

      // Each ImageResFile becomes one mediaInfo holding its file name, resolution size, format,
      // width, height and spsNum. getUrlSize and getMediaInfoList read these children back by
      // name.
      while(iterator.hasNext()) {
         ImageResFile eachResolution = (ImageResFile)iterator.next();
         Element eachResInfo = root.addElement("mediaInfo");
         eachResInfo.addElement("fileName").setText(eachResolution.getResFileName());
         eachResInfo.addElement("resolutionSize").setText(String.valueOf(eachResolution.getResolutionSize()));
         eachResInfo.addElement("mediaFormat").setText(String.valueOf(eachResolution.getFormat()));
         eachResInfo.addElement("width").setText(String.valueOf(eachResolution.getWidth()));
         eachResInfo.addElement("height").setText(String.valueOf(eachResolution.getHeight()));
         eachResInfo.addElement("spsNum").setText(String.valueOf(eachResolution.getSpsNum()));
      }

      root.addElement("status").setText(String.valueOf(media.getStatus()));
      // A newly built tree is always marked committed with the text true.
      root.addElement("commit").setText(Boolean.TRUE.toString());
      // Reference data is added only when the reference media has an image file list.
      // addReferenceImage then appends referenceMediaId, refLpsDir, refFileName and the
      // refMediaInfo entries.
      if (media.getReferenceMedia() != null && media.getReferenceMedia().getImageFiles() != null) {
         this.addReferenceImage(media.getReferenceMedia());
      }

      // isReferenced is written only for referenced media, and isReferenced() treats a missing
      // element as false.
      if (media.isReferenced()) {
         root.addElement("isReferenced").setText("1");
      }

      // Names the dom4j Document after the media id.
      this.xmlDoc.setName(String.valueOf(media.getMediaId()));
      // The field list goes last and is cached, so the field methods can append to it without
      // another lookup.
      this.ePointer = root.addElement("mediaFieldList");
   }

   /**
    * Adopts an existing Document as is, without copying, so edits made here show in the caller's
    * Document too. ePointer stays null when the document has no mediaFieldList, and updateField
    * creates the list in that case.
    */
   public MediaVo(String mediaId, Document mediaXml) {
      this.id = mediaId;
      this.xmlDoc = mediaXml;
      this.ePointer = this.xmlDoc.getRootElement().element("mediaFieldList");
   }

   /**
    * Reuses the owner element when it is present, so repeated calls overwrite the single owner
    * value instead of appending.
    */
   public void setOwner(int ownerId) {
      Element ownerElement = this.xmlDoc.getRootElement().element("owner");
      if (ownerElement == null) {
         ownerElement = this.xmlDoc.getRootElement().addElement("owner");
      }

      ownerElement.setText(String.valueOf(ownerId));
   }

   /**
    * Returns the trimmed owner text, or null when no owner element exists.
    */
   public String getOwner() {
      Element ownerElement = this.xmlDoc.getRootElement().element("owner");
      return ownerElement != null ? ownerElement.getTextTrim() : null;
   }

   /**
    * The XPath matches every fileName element in the tree, and selectSingleNode returns the first
    * in document order. In a tree built from a Media object that is the root fileName, not a
    * resolution's file name.
    */
   public String getFileName() {
      return this.xmlDoc.selectSingleNode("//self::fileName").getText();
   }

   /**
    * Changes only the first fileName in document order. The mediaInfo and supplFile file names
    * keep their text.
    */
   public void setFileName(String fileName) {
      this.xmlDoc.selectSingleNode("//self::fileName").setText(fileName);
   }

   /**
    * Encodes access as a string. It is 0 unless isPublic holds the text 1; otherwise it is 1
    * followed by one digit each for read, edit and delete. For isPublic text 1 with read=true,
    * edit=false and delete=true the result is 1101.
    */
   public String getAccessType() {
      Node node = this.xmlDoc.selectSingleNode("//self::isPublic");
      return node != null && "1".equals(node.getText()) ? "1" + (this.isPublicRead() ? "1" : "0") + (this.isPublicEdit() ? "1" : "0") + (this.isPublicDelete() ? "1" : "0") : "0";
   }

   /**
    * Marks the item public by writing isPublic text 1, or removes the element when the item is
    * made private.
    */
   public void setPublic(boolean isPublic) {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      if (isPublic) {
         if (isPublicElement == null) {
            isPublicElement = this.xmlDoc.getRootElement().addElement("isPublic");
         }

         isPublicElement.setText(isPublic ? "1" : "0");
      } else if (isPublicElement != null) {
         // Detaching the element also drops its read, edit and delete attributes. After a later
         // setPublic(true) all three read as false until they are set again.
         isPublicElement.detach();
      }

   }

   /**
    * Boolean.parseBoolean returns false for a missing attribute, so a missing element and a
    * missing attribute both read as not readable. isPublicEdit and isPublicDelete follow the same
    * rule.
    */
   public boolean isPublicRead() {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      return isPublicElement == null ? false : Boolean.parseBoolean(isPublicElement.attributeValue("read"));
   }

   /**
    * Creates isPublic without text when it is absent. Setting a permission alone therefore leaves
    * getAccessType at 0 until setPublic(true) writes the text 1. setPublicEdit and setPublicDelete
    * behave the same way.
    */
   public void setPublicRead(boolean isPublicRead) {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      if (isPublicElement == null) {
         isPublicElement = this.xmlDoc.getRootElement().addElement("isPublic");
      }

      isPublicElement.addAttribute("read", String.valueOf(isPublicRead));
   }

   public boolean isPublicEdit() {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      return isPublicElement == null ? false : Boolean.parseBoolean(isPublicElement.attributeValue("edit"));
   }

   public void setPublicEdit(boolean isPublicEdit) {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      if (isPublicElement == null) {
         isPublicElement = this.xmlDoc.getRootElement().addElement("isPublic");
      }

      isPublicElement.addAttribute("edit", String.valueOf(isPublicEdit));
   }

   public boolean isPublicDelete() {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      return isPublicElement == null ? false : Boolean.parseBoolean(isPublicElement.attributeValue("delete"));
   }

   public void setPublicDelete(boolean isPublicDelete) {
      Element isPublicElement = this.xmlDoc.getRootElement().element("isPublic");
      if (isPublicElement == null) {
         isPublicElement = this.xmlDoc.getRootElement().addElement("isPublic");
      }

      isPublicElement.addAttribute("delete", String.valueOf(isPublicDelete));
   }

   public String getId() {
      return this.id;
   }

   /**
    * Sets the text of every element with this name anywhere in the tree and reports whether any
    * matched. Passing fileName, for example, rewrites the root file name and every mediaInfo and
    * supplFile file name alike. The name goes into the XPath as given, so it must be a plain
    * element name.
    */
   public boolean replaceValue(String field, String value) {
      List<Node> nodes = this.xmlDoc.selectNodes("//descendant-or-self::" + field);
      if (nodes != null && nodes.size() != 0) {
         Iterator iterator = nodes.iterator();

         while(iterator.hasNext()) {
            Node eachNode = (Node)iterator.next();
            eachNode.setText(value);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A null or empty status is ignored. Otherwise existing status elements are overwritten, and
    * setStatus runs only when none exist, so this path never adds the element twice.
    */
   public void replaceStatus(String newStatus) {
      if (newStatus != null && newStatus.length() != 0) {
         if (!this.replaceValue("status", newStatus)) {
            this.setStatus(newStatus);
         }

      }
   }

   /**
    * Appends a new element on each call, so calling twice with the same field leaves two elements
    * with that name.
    */
   public void addMiscData(String field, String value) {
      Element metadataElement = this.xmlDoc.getRootElement().addElement(field);
      metadataElement.setText(value);
   }

   /**
    * Nothing is added for an empty field name or a null or empty JSON value. For a JSON object,
    * each key becomes a child element holding its value as a string.
    */
   public void addMiscData(String field, JSON value) {
      if (StringUtils.isEmpty(field) || value == null || value.isEmpty()) {
         return;
      }

      Element metadataElement = this.xmlDoc.getRootElement().addElement(field);
      if (!value.isArray()) {
         JSONObject jsonValue = (JSONObject)value;
         Iterator keyList = jsonValue.keys();

         while(keyList.hasNext()) {
            String key = (String)keyList.next();
            metadataElement.addElement(key).setText(jsonValue.getString(key));
         }
      }
   }

   /**
    * Writes metadata under mediaMetadataSummary or mediaMetadata, creating the container on first
    * use and appending to it on later calls. The summary form expects a flat object of name to
    * value and stores field elements with a name attribute. The full form expects an object of
    * groups such as IPTC or XMP, each an object of tags, and stores one element per group, named
    * after the group key.
    */
   public void addMetadata(JSON value, boolean isSummary) {
      String fieldName = isSummary ? "mediaMetadataSummary" : "mediaMetadata";
      Element metadataElement = this.xmlDoc.getRootElement().element(fieldName);
      if (metadataElement == null) {
         metadataElement = this.xmlDoc.getRootElement().addElement(fieldName);
      }

      if (!value.isArray()) {
         JSONObject jsonValue = (JSONObject)value;
         Iterator keyList = jsonValue.keys();
         if (isSummary) {
            while(keyList.hasNext()) {
               String key = (String)keyList.next();
               String metaValue = jsonValue.getString(key);
               // Empty values are skipped, so a key whose value is an empty string leaves no field
               // element and is absent from getMetadataSummaryMap.
               if (StringUtils.isNotEmpty(metaValue)) {
                  Element fieldElement = metadataElement.addElement("field");
                  // The attribute and the text both pass through the base class's two escape
                  // helpers before being stored.
                  fieldElement.addAttribute("name", this.escapeInvalidXMLMarkupCharacters(this.escapeInvalidXMLCharacters(key))).setText(this.escapeInvalidXMLMarkupCharacters(this.escapeInvalidXMLCharacters(metaValue)));
               }
            }
         } else {
            while(keyList.hasNext()) {
               String key = (String)keyList.next();
               JSONObject tags = jsonValue.getJSONObject(key);
               // A group whose tag object is empty produces no group element at all.
               if (!tags.isEmpty()) {
                  Element thisTagType = metadataElement.addElement(key);
                  Iterator tagList = tags.keys();

                  while(tagList.hasNext()) {
                     String eachTagName = (String)tagList.next();
                     String tagValue = tags.getString(eachTagName);
                     if (StringUtils.isNotEmpty(tagValue)) {
                        Element fieldElement = thisTagType.addElement("field");
                        fieldElement.addAttribute("name", this.escapeInvalidXMLMarkupCharacters(this.escapeInvalidXMLCharacters(eachTagName))).setText(this.escapeInvalidXMLMarkupCharacters(this.escapeInvalidXMLCharacters(tagValue)));
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Adds a named value to mediaFieldList, creating the list when it is missing. A new name gets a
    * field element with one value child, which stays empty when value is null. An existing name,
    * matched ignoring case, gets an extra value child, so fields can hold several values. Empty or
    * null names are ignored.
    */
   public void addField(String name, String value) throws Exception {
      if (StringUtils.isNotEmpty(name)) {
         Element mediaFieldListElement = this.xmlDoc.getRootElement().element("mediaFieldList");
         if (mediaFieldListElement == null) {
            mediaFieldListElement = this.xmlDoc.getRootElement().addElement("mediaFieldList");
         }

         Element fieldElement = this.getFieldElement(name);
         if (fieldElement == null) {
            fieldElement = mediaFieldListElement.addElement("field");
            fieldElement.addAttribute("name", name);
            fieldElement.addElement("value");
            if (value != null) {
               fieldElement.element("value").setText(value);
            }
         } else {
            fieldElement.addElement("value").addText(value);
         }
      }

   }

   /**
    * Finds the first field whose name attribute equals the given name ignoring case, or returns
    * null. It reloads ePointer from the tree first, which keeps that cache in step after the list
    * has been created or replaced.
    */
   private Element getFieldElement(String name) {
      this.ePointer = this.xmlDoc.getRootElement().element("mediaFieldList");
      Element result = null;
      if (this.ePointer != null) {
         List<Element> fieldElements = this.ePointer.elements("field");
         Iterator iterator = fieldElements.iterator();

         while(iterator.hasNext()) {
            Element fieldElement = (Element)iterator.next();
            if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
               result = fieldElement;
               break;
            }
         }
      }

      return result;
   }

   /**
    * Reads only the first value child, so later values of a multi-valued field are not returned.
    * getFieldValues returns them all.
    */
   private String getFieldValue(String name) {
      Element fieldElement = this.getFieldElement(name);
      String value = null;
      if (fieldElement != null) {
         value = fieldElement.element("value").getText();
      }

      return value;
   }

   /**
    * Returns null instead of throwing when the tree has no mediaFieldList. In that case element()
    * returns null and the chained call fails.
    */
   private List<Element> getAllFields() {
      try {
         return this.xmlDoc.getRootElement().element("mediaFieldList").elements("field");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Collects fields into a LinkedHashMap in document order. A field with one value maps to its
    * String text, and a second value turns the entry into a List of all values; for field subject
    * with values a and b the entry is [a, b]. Keys are exact name attributes, so field elements
    * with the same name merge into one entry. Returns null when there are no fields or when any
    * step throws.
    */
   public Map<String, Object> getFieldMap() {
      Map<String, Object> fieldMap = null;

      try {
         List<Element> fieldList = this.getAllFields();
         if (fieldList != null && !fieldList.isEmpty()) {
            fieldMap = new LinkedHashMap();
            Iterator fieldIterator = fieldList.iterator();

            while(fieldIterator.hasNext()) {
               Element field = (Element)fieldIterator.next();
               List<Element> valueElList = field.elements("value");
               Iterator valueIterator = valueElList.iterator();

               while(valueIterator.hasNext()) {
                  Element valueEl = (Element)valueIterator.next();
                  // v is null for the first value, a String for the second and a List from the
                  // third on. The branches below move the entry along that sequence.
                  Object v = fieldMap.get(field.attributeValue("name"));
                  List vList;
                  if (v == null) {
                     fieldMap.put(field.attributeValue("name"), valueEl.getText());
                  } else if (v instanceof String) {
                     vList = new ArrayList();
                     vList.add((String)v);
                     vList.add(valueEl.getText());
                     fieldMap.put(field.attributeValue("name"), vList);
                  } else if (v instanceof List) {
                     vList = (List)v;
                     vList.add(valueEl.getText());
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      return fieldMap;
   }

   /**
    * Maps each field name to the text of its first value only. Fields with the same exact name
    * overwrite each other, so the last one wins. Returns null when there are no fields or when any
    * step throws.
    */
   public JSONObject getFieldMapJson() {
      JSONObject fieldMapJson = null;

      try {
         List<Element> fieldList = this.getAllFields();
         if (fieldList != null && !fieldList.isEmpty()) {
            fieldMapJson = new JSONObject();

            Element field;
            // The put runs in the update clause, after the body has fetched the next field.
            for(Iterator iterator = fieldList.iterator(); iterator.hasNext(); fieldMapJson.put(field.attributeValue("name"), field.element("value").getText())) {
               field = (Element)iterator.next();
            }
         }
      } catch (Exception e) {
      }

      return fieldMapJson;
   }

   /**
    * Builds the search index name for a field. Spaces become underscores, and the name is wrapped
    * in field_ and _s before Template.cleanName is applied.
    */
   public static String getSolrInternalFieldName(String name) {
      return Template.cleanName("field_" + name.replace(" ", "_") + "_s");
   }

   /**
    * Reverses the index naming for display. Substring 6 skips field_ and length - 2 drops _s, so
    * field_photo_date_s yields photo_date, then photo date, then Photo Date. Names without both
    * affixes come back unchanged.
    */
   public static String cleanMediaFieldNameForDisplay(String name) {
      return name.startsWith("field_") && name.endsWith("_s") ? WordUtils.capitalize(StringUtils.replace(name.substring(6, name.length() - 2), "_", " ")) : name;
   }

   /**
    * Does the same stripping without the display step, so field_photo_date_s becomes photo_date.
    */
   public static String cleanMediaFieldName(String name) {
      return name.startsWith("field_") && name.endsWith("_s") ? name.substring(6, name.length() - 2) : name;
   }

   /**
    * Overwrites the first value of an existing field, matched ignoring case, and leaves its other
    * values unchanged. Otherwise it appends a new field with a single value.
    */
   public void updateField(String name, String value) throws Exception {
      Element fieldElement = this.getFieldElement(name);
      if (fieldElement != null) {
         fieldElement.element("value").setText(value);
      } else {
         // ePointer is null when no mediaFieldList exists, and then the list is created here, as
         // addField does.
         if (this.ePointer == null) {
            this.ePointer = this.xmlDoc.getRootElement().addElement("mediaFieldList");
         }
         fieldElement = this.ePointer.addElement("field");
         fieldElement.addAttribute("name", name);
         fieldElement.addElement("value").setText(value);
      }

   }

   /**
    * clearContent keeps the mediaFieldList element but removes every field in it, so later
    * addField calls reuse the element.
    */
   public void removeAllFields() {
      Element fieldListElement = this.xmlDoc.getRootElement().element("mediaFieldList");
      if (fieldListElement != null) {
         fieldListElement.clearContent();
      }

   }

   /**
    * Detaches every field whose name matches ignoring case, not only the first. It iterates over
    * ePointer, so the cache must point at the current mediaFieldList; the constructors and
    * getFieldElement set it.
    */
   public void removeField(String name) {
      if (StringUtils.isNotEmpty(name)) {
         List<Element> fieldElements = this.ePointer.elements("field");
         Iterator iterator = fieldElements.iterator();

         while(iterator.hasNext()) {
            Element fieldElement = (Element)iterator.next();
            if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
               fieldElement.detach();
            }
         }
      }

   }

   /**
    * Wraps the single value in a list and delegates to the list form.
    */
   public void removeField(String name, String value) {
      List<String> valueList = new ArrayList();
      ((List)valueList).add(value);
      this.removeField(name, (List)valueList);
   }

   /**
    * Removes the given values from fields whose name matches ignoring case. Values are consumed
    * from a clone as they match, so each listed value removes one value element: with values [x]
    * and a field holding x twice, only the first x goes. The list passed in is not changed, and it
    * must be an ArrayList for the clone cast.
    */
   public void removeField(String name, List<String> values) {
      List<String> copyOfValues = (List)((ArrayList)values).clone();
      List<Element> fieldElements = this.ePointer.elements("field");
      Iterator fieldIterator = fieldElements.iterator();

      while(fieldIterator.hasNext()) {
         Element fieldElement = (Element)fieldIterator.next();
         if (fieldElement.attributeValue("name").equalsIgnoreCase(name)) {
            List<Element> valueElements = fieldElement.elements("value");
            Iterator valueIterator = valueElements.iterator();

            while(valueIterator.hasNext()) {
               Element cval = (Element)valueIterator.next();
               if (copyOfValues.contains(cval.getText())) {
                  copyOfValues.remove(cval.getText());
                  cval.detach();
               }
            }
         }

         if (fieldElement.elements("value").size() == 0) {
            fieldElement.detach();
         }
      }
   }

   /**
    * Replaces a substring within each value of the first matching field. New York City with
    * findValue York and repValue Amsterdam becomes New Amsterdam City. Values without the
    * substring are untouched, and a missing field is ignored.
    */
   public void replaceValue(String findField, String findValue, String repValue) {
      Element field = this.getFieldElement(findField);
      if (field != null && field.elements().size() > 0) {
         List<Element> values = field.elements("value");
         Iterator iterator = values.iterator();

         while(iterator.hasNext()) {
            Element value = (Element)iterator.next();
            if (value.getText().contains(findValue)) {
               value.setText(StringUtils.replace(value.getText(), findValue, repValue));
            }
         }
      }

   }

   /**
    * A missing field is added through addField with repValue, and an exception there is logged at
    * SEVERE rather than thrown. For an existing field, every value element is set to repValue, so
    * a multi-valued field ends up with identical values.
    */
   public void addOrReplaceValue(String findField, String repValue) {
      Element field = this.getFieldElement(findField);
      if (field == null) {
         try {
            this.addField(findField, repValue);
         } catch (Exception ex) {
            Logger.getLogger(Record.class.getName()).log(Level.SEVERE, (String)null, ex);
         }
      } else {
         Iterator iterator = field.elements("value").iterator();

         while(iterator.hasNext()) {
            Element value = (Element)iterator.next();
            value.setText(repValue);
         }
      }

   }

   /**
    * Full-group form, written under mediaMetadata.
    */
   public void addMetadata(JSON value) {
      this.addMetadata(value, false);
   }

   /**
    * Flat form, written under mediaMetadataSummary.
    */
   public void addMetadataSummary(JSON value) {
      this.addMetadata(value, true);
   }

   /**
    * Maps each summary field's name attribute to its text. A HashMap is used, so order is lost and
    * a repeated name keeps the last value. Returns null when the summary element is missing or
    * empty.
    */
   public Map<String, String> getMetadataSummaryMap() {
      Map<String, String> metadataMap = null;
      Node metadata = this.xmlDoc.selectSingleNode("//self::mediaMetadataSummary");
      if (metadata != null) {
         List<Element> metadataElements = ((Element)metadata).elements();
         if (metadataElements != null && metadataElements.size() > 0) {
            metadataMap = new HashMap();
            Iterator iterator = metadataElements.iterator();

            while(iterator.hasNext()) {
               Element eachMetaField = (Element)iterator.next();
               ((Map)metadataMap).put(eachMetaField.attributeValue("name"), eachMetaField.getText());
            }
         }
      }

      return (Map)metadataMap;
   }

   /**
    * Reads the IPTC group that the full form of addMetadata writes under mediaMetadata. The same
    * map rules apply as for the summary map.
    */
   public Map<String, String> getMetadataIptcMap() {
      Map<String, String> metadataMap = null;
      Node metadata = this.xmlDoc.selectSingleNode("//self::mediaMetadata/IPTC");
      if (metadata != null) {
         List<Element> metadataElements = ((Element)metadata).elements();
         if (metadataElements != null && metadataElements.size() > 0) {
            metadataMap = new HashMap();
            Iterator iterator = metadataElements.iterator();

            while(iterator.hasNext()) {
               Element eachMetaField = (Element)iterator.next();
               ((Map)metadataMap).put(eachMetaField.attributeValue("name"), eachMetaField.getText());
            }
         }
      }

      return (Map)metadataMap;
   }

   /**
    * Reads the XMP group under mediaMetadata with the same rules.
    */
   public Map<String, String> getMetadataXmpMap() {
      Map<String, String> metadataMap = null;
      Node metadata = this.xmlDoc.selectSingleNode("//self::mediaMetadata/XMP");
      if (metadata != null) {
         List<Element> metadataElements = ((Element)metadata).elements();
         if (metadataElements != null && metadataElements.size() > 0) {
            metadataMap = new HashMap();
            Iterator iterator = metadataElements.iterator();

            while(iterator.hasNext()) {
               Element eachMetaField = (Element)iterator.next();
               ((Map)metadataMap).put(eachMetaField.attributeValue("name"), eachMetaField.getText());
            }
         }
      }

      return (Map)metadataMap;
   }

   /**
    * Plain lookup for one size: source formats are not skipped, no size parameters are added and
    * the item's own resolutions are used.
    */
   public String getUrlSize(int size) {
      return this.getUrlSize(size, false, false, false);
   }

   public String getUrlSize(int size, boolean ignoreSource, boolean includeFullSizeJpg, boolean hasRefMedia) {
      // For size 2 the query is //descendant-or-self::mediaInfo[resolutionSize=2], and the first
      // matching entry in document order is used.
      Node resInfo = this.xmlDoc.selectSingleNode("//descendant-or-self::" + (hasRefMedia ? "refMediaInfo" : "mediaInfo") + "[" + "resolutionSize" + "=" + size + "]");
      if (resInfo == null) {
         return null;
      } else if (ignoreSource && "source".equals(((Element)resInfo).element("mediaFormat").getText().toLowerCase())) {
         return null;
      } else {
         String filename = ((Element)resInfo).element("fileName").getText();
         String filenameLowerCase = filename.toLowerCase();
         if (!filenameLowerCase.startsWith("http://") && !filenameLowerCase.startsWith("https://") && !filenameLowerCase.startsWith("ftp://")) {
            String format = ((Element)resInfo).elementText("mediaFormat");
            // Reference media is always treated as type 1. Otherwise the item's own mediaType text
            // must parse as an int.
            int mediaType = hasRefMedia ? 1 : Integer.parseInt(this.xmlDoc.selectSingleNode("//self::mediaType").getText());
            // The spsNum of the chosen resolution is used; a missing element or unparseable text
            // leaves the default of 1.
            Node spsNumNode = ((Element)resInfo).element("spsNum");
            int spsNum = 1;
            if (spsNumNode != null) {
               try {
                  spsNum = Integer.parseInt(spsNumNode.getText());
               } catch (Exception e) {
               }
            }

            String spsKey = null;
            // Type 7 is also the type isBook tests for. For type 7, sizes 0 to 2 use a JPEG key
            // with type 1. Larger sizes and other types use the entry's own format and the item's
            // type.
            if (mediaType == 7 && size < 3) {
               spsKey = Sps.constructSpsKey(spsNum, "JPEG", 1, size);
            } else {
               spsKey = Sps.constructSpsKey(spsNum, format, mediaType, size);
            }

            // For sizes above 4 the caller can ask for the resolution, height and width to be
            // appended. At size 6 with height 900 and width 1200, img.jpg becomes
            // img.jpg&resolution=6&height=900&width=1200.
            if (includeFullSizeJpg && size > 4) {
               String width = ((Element)resInfo).element("width").getText();
               String height = ((Element)resInfo).element("height").getText();
               filename = filename + "&resolution=" + size + "&height=" + height + "&width=" + width;
            }

            // With key K, lpsDir a/b and fileName img.jpg the result is ~K~/a/b/img.jpg. The
            // directory comes from refLpsDir when hasRefMedia is set.
            return "~" + spsKey + "~" + "/" + this.xmlDoc.selectSingleNode("//self::" + (hasRefMedia ? "refLpsDir" : "lpsDir")).getText() + "/" + filename;
         } else {
            return filename;
         }
      }
   }

   /**
    * Swaps the ~spsKey~ prefix for spsValue when the URL starts with a tilde and contains that
    * token, so ~K~/a/img.jpg with key K and value BASE becomes BASE/a/img.jpg. The prefix is cut
    * by length from the start, so the token is expected at the start. Other URLs, and null, come
    * back unchanged.
    */
   public static String fillSpsInUrl(String url, String spsKey, String spsValue) {
      if (url != null && url.startsWith("~")) {
         int spsKeyIndex = url.indexOf("~" + spsKey + "~");
         if (spsKeyIndex > -1) {
            url = spsValue + url.substring(("~" + spsKey + "~").length());
         }
      }

      return url;
   }

   /**
    * Reads the key from the URL itself and replaces every ~key~ occurrence with the collection's
    * URL for that key. URLs without a leading tilde are returned unchanged.
    */
   public static String fillSpsInUrl(String url, Collection collection) {
      String spsKey = extractSpsKeyInUrl(url);
      if (spsKey != null) {
         url = StringUtils.replace(url, "~" + spsKey + "~", collection.getSpsUrlByKey(spsKey));
      }

      return url;
   }

   /**
    * Returns the text between the leading tilde and the next tilde, so ~K1~/a/img.jpg yields K1.
    * Returns null when the URL is null or does not start with a tilde.
    */
   public static String extractSpsKeyInUrl(String url) {
      if (url != null && url.startsWith("~")) {
         int spsKeyEnd = url.indexOf("~", 1);
         return url.substring(1, spsKeyEnd);
      } else {
         return null;
      }
   }

   /**
    * Turns each mediaInfo entry, in document order, into an ImageResFile. spsNum falls back to 1
    * when it is missing or unparseable. resolutionSize, width and height must parse as ints, or
    * the call throws.
    */
   public List<ImageResFile> getMediaInfoList() {
      List<Node> mediaInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::mediaInfo");
      if (mediaInfoNodes == null) {
         return null;
      } else {
         List<ImageResFile> mediaResolutions = new ArrayList();
         Iterator iterator = mediaInfoNodes.iterator();

         while(iterator.hasNext()) {
            Node eachMediaResolution = (Node)iterator.next();
            Node spsNumNode = ((Element)eachMediaResolution).element("spsNum");
            int spsNum = 1;
            if (spsNumNode != null) {
               try {
                  spsNum = Integer.parseInt(spsNumNode.getText());
               } catch (Exception e) {
               }
            }

            ImageResFile imageRes = new ImageResFile(spsNum, ((Element)eachMediaResolution).element("fileName").getText(), Integer.parseInt(((Element)eachMediaResolution).element("resolutionSize").getText()), ((Element)eachMediaResolution).element("mediaFormat").getText(), Integer.parseInt(((Element)eachMediaResolution).element("width").getText()), Integer.parseInt(((Element)eachMediaResolution).element("height").getText()));
            String resolutionSize = ((Element)eachMediaResolution).element("resolutionSize").getText();
            mediaResolutions.add(imageRes);
         }

         return mediaResolutions;
      }
   }

   /**
    * Applies the same conversion to the refMediaInfo entries written by addReferenceImage.
    */
   public List<ImageResFile> getRefMediaInfoList() {
      List<Node> mediaInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::refMediaInfo");
      if (mediaInfoNodes == null) {
         return null;
      } else {
         List<ImageResFile> mediaResolutions = new ArrayList();
         Iterator iterator = mediaInfoNodes.iterator();

         while(iterator.hasNext()) {
            Node eachMediaResolution = (Node)iterator.next();
            Node spsNumNode = ((Element)eachMediaResolution).element("spsNum");
            int spsNum = 1;
            if (spsNumNode != null) {
               try {
                  spsNum = Integer.parseInt(spsNumNode.getText());
               } catch (Exception e) {
               }
            }

            ImageResFile imageRes = new ImageResFile(spsNum, ((Element)eachMediaResolution).element("fileName").getText(), Integer.parseInt(((Element)eachMediaResolution).element("resolutionSize").getText()), ((Element)eachMediaResolution).element("mediaFormat").getText(), Integer.parseInt(((Element)eachMediaResolution).element("width").getText()), Integer.parseInt(((Element)eachMediaResolution).element("height").getText()));
            String resolutionSize = ((Element)eachMediaResolution).element("resolutionSize").getText();
            mediaResolutions.add(imageRes);
         }

         return mediaResolutions;
      }
   }

   public void setDescription(String value) throws Exception {
      this.addField("description", value);
   }

   public void setTitle(String value) throws Exception {
      this.addField("title", value);
   }

   public void setCopyright(String value) throws Exception {
      this.addField("copyright", value);
   }

   /**
    * Reads only the first value of the field, or returns null when the field is absent.
    */
   public String getDescription() {
      return this.getFieldValue("description");
   }

   public String getTitle() {
      return this.getFieldValue("title");
   }

   public String getCopyright() {
      return this.getFieldValue("copyright");
   }

   /**
    * Scans resolution sizes from 10 down to 0 and returns the height of the first entry found with
    * a non-empty height, so the largest stored size wins. With sizes 0 to 4 present, size 4 is
    * used. Returns 0 when no entry qualifies.
    */
   public int getMaxHeight() {
      for(int resSize = 10; resSize >= 0; --resSize) {
         Node resInfo = this.xmlDoc.selectSingleNode("//descendant-or-self::mediaInfo[resolutionSize=" + resSize + "]");
         if (resInfo != null) {
            String height = ((Element)resInfo).element("height").getText();
            if (StringUtils.isNotEmpty(height)) {
               return Integer.parseInt(height);
            }
         }
      }

      return 0;
   }

   /**
    * Uses the same scan as getMaxHeight and returns the width.
    */
   public int getMaxWidth() {
      for(int resSize = 10; resSize >= 0; --resSize) {
         Node resInfo = this.xmlDoc.selectSingleNode("//descendant-or-self::mediaInfo[resolutionSize=" + resSize + "]");
         if (resInfo != null) {
            String width = ((Element)resInfo).element("width").getText();
            if (StringUtils.isNotEmpty(width)) {
               return Integer.parseInt(width);
            }
         }
      }

      return 0;
   }

   /**
    * Returns the text of the first mediaType element, or null when there is none.
    */
   public String getMediaType() {
      Node value = this.xmlDoc.selectSingleNode("//self::mediaType");

      try {
         return value == null ? null : value.getText();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Sets the storage directory that getUrlSize places after the key, creating lpsDir when it is
    * missing.
    */
   public void setLpsValue(String lpsValue) {
      Element lpsElement = this.xmlDoc.getRootElement().element("lpsDir");
      if (lpsElement == null) {
         lpsElement = this.xmlDoc.getRootElement().addElement("lpsDir");
      }

      lpsElement.setText(lpsValue);
   }

   /**
    * Reads the first lpsDir anywhere in the tree, so the element must exist.
    */
   public String getLpsValue() {
      return this.xmlDoc.selectSingleNode("//self::lpsDir").getStringValue();
   }

   /**
    * Returns the text of every value of the field matched ignoring case, in document order.
    * Returns null when the field is missing or has no values.
    */
   public List<String> getFieldValues(String fieldname) {
      List<String> values = null;
      Element fieldElement = this.getFieldElement(fieldname);
      if (fieldElement != null) {
         List<Element> valueElements = fieldElement.elements("value");
         if (valueElements != null && !valueElements.isEmpty()) {
            values = new ArrayList();
            Iterator iterator = valueElements.iterator();

            while(iterator.hasNext()) {
               Element valueElement = (Element)iterator.next();
               ((List)values).add(valueElement.getText());
            }
         }
      }

      return (List)values;
   }

   /**
    * Joins all values, each followed by a newline, including the last. Values a and b give a, a
    * newline, b and a final newline. Returns null when there are no values.
    */
   public String getSingleFieldValue(String fieldname) {
      List<String> values = this.getFieldValues(fieldname);
      String returnValue = null;
      if (values != null && !values.isEmpty()) {
         returnValue = "";

         String text;
         for(Iterator iterator = values.iterator(); iterator.hasNext(); returnValue = returnValue + text + "\n") {
            text = (String)iterator.next();
         }
      }

      return returnValue;
   }

   /**
    * Groups metadata into one JSON object. meta holds the children of the root meta element when
    * requested, and EXIF holds the summary fields. Each group under mediaMetadata, except one
    * named EXIF in any case, gets a key of its own. json-lib accumulate turns a repeated key into
    * an array, so two fields named Keywords with values a and b become [a, b].
    */
   public JSONObject getMetaData(boolean includeFileMetaData) {
      JSONObject mediaMetaData = new JSONObject();
      if (includeFileMetaData) {
         Element recordMetaData = this.xmlDoc.getRootElement().element("meta");
         if (recordMetaData != null) {
            JSONObject recordData = new JSONObject();
            Iterator recordMetaIterator = recordMetaData.elementIterator();

            Element eachValue;
            while(recordMetaIterator.hasNext()) {
               eachValue = (Element)recordMetaIterator.next();
               recordData.accumulate(eachValue.getName(), eachValue.getText());
            }

            mediaMetaData.accumulate("meta", recordData);
         }
      }

      // Summary fields are published under the EXIF key. A full-form group of that name is skipped
      // below, so the key is filled from the summary only.
      Element exifMetadata = (Element)this.xmlDoc.selectSingleNode("//self::mediaMetadataSummary");
      Iterator metadataTagType;
      Element eachMetaField;
      if (exifMetadata != null) {
         List<Element> exifData = exifMetadata.elements();
         if (exifData != null) {
            JSONObject metadataTagGroup = new JSONObject();
            metadataTagType = exifData.iterator();

            while(metadataTagType.hasNext()) {
               eachMetaField = (Element)metadataTagType.next();
               metadataTagGroup.accumulate(eachMetaField.attributeValue("name"), eachMetaField.getText());
            }

            mediaMetaData.accumulate("EXIF", metadataTagGroup);
         }
      }

      Element metadata = (Element)this.xmlDoc.selectSingleNode("//self::mediaMetadata");
      if (metadata != null) {
         metadataTagType = metadata.elementIterator();
         if (metadataTagType != null) {
            while(metadataTagType.hasNext()) {
               Element thisMetadataTag = (Element)metadataTagType.next();
               String metadataGroupName = thisMetadataTag.getName();
               if (!"EXIF".equalsIgnoreCase(metadataGroupName)) {
                  List<Element> tagList = thisMetadataTag.elements();
                  if (tagList != null) {
                     JSONObject metadataTagGroup = new JSONObject();
                     Iterator tagIterator = tagList.iterator();

                     while(tagIterator.hasNext()) {
                        eachMetaField = (Element)tagIterator.next();
                        metadataTagGroup.accumulate(eachMetaField.attributeValue("name"), eachMetaField.getText());
                     }

                     mediaMetaData.accumulate(metadataGroupName, metadataTagGroup);
                  }
               }
            }
         }
      }

      return mediaMetaData;
   }

   /**
    * Builds the editor JSON with mediaId, isDraft when mediaToCompare is not this same object
    * (null included), fields as a list of field_name_value_pair arrays, access and status. A pair
    * is [name, value] and may carry a third element. For single-valued fields whose other value is
    * also a String, that element is an empty string when the values match, or [name, old, current]
    * when they differ. Each value of a multi-valued field gets an empty third element.
    */
   public JsonObject toJSONForm(LunaCollectionId lunaCollectionId, Editor editor, MediaVo mediaToCompare) {
      JsonObject mediaJson = new JsonObject();
      mediaJson.addProperty("mediaId", this.id);
      if (this != mediaToCompare) {
         mediaJson.addProperty("isDraft", true);
      }

      JsonArray fieldList = new JsonArray();
      JsonArray fieldNameValueObject = null;
      // Fields are compared only with a different object. Comparing with itself leaves the map
      // null, so single values get no third element.
      Map<String, Object> fieldValueMap = this.getFieldMap();
      Map<String, Object> fieldValueMapToCompareWith = null;
      if (mediaToCompare != null && this != mediaToCompare) {
         fieldValueMapToCompareWith = mediaToCompare.getFieldMap();
      }

      if (fieldValueMap != null && !fieldValueMap.isEmpty()) {
         Iterator fieldNameIterator = fieldValueMap.keySet().iterator();

         // The inner do-while handles String values and keeps pulling names until one holds a
         // List. That List is expanded below, and then the outer loop resumes. The labeled break
         // leaves both loops when the names run out.
         fieldLoop:
         while(true) {
            String fieldName;
            Object currentValueObj;
            Object oldValueObj;
            do {
               if (!fieldNameIterator.hasNext()) {
                  break fieldLoop;
               }

               fieldName = (String)fieldNameIterator.next();
               oldValueObj = null;
               currentValueObj = fieldValueMap.get(fieldName);
               if (fieldValueMapToCompareWith != null) {
                  oldValueObj = fieldValueMapToCompareWith.get(fieldName);
               }

               if (currentValueObj instanceof String) {
                  fieldNameValueObject = new JsonArray();
                  String currentValue = (String)currentValueObj;
                  fieldNameValueObject.add(new JsonPrimitive(fieldName));
                  fieldNameValueObject.add(new JsonPrimitive(currentValue));
                  JsonObject fieldnameValuePairObj = new JsonObject();
                  fieldnameValuePairObj.add("field_name_value_pair", fieldNameValueObject);
                  fieldList.add(fieldnameValuePairObj);
                  // When the other media lacks the field or holds several values for it, no third
                  // element is added.
                  if (oldValueObj != null && oldValueObj instanceof String) {
                     String oldValue = (String)oldValueObj;
                     if (this != mediaToCompare && (!oldValue.equals(currentValue) || oldValue == null)) {
                        JsonArray valueComparisonArray = new JsonArray();
                        valueComparisonArray.add(new JsonPrimitive(fieldName));
                        valueComparisonArray.add(oldValue == null ? JsonNull.INSTANCE : new JsonPrimitive(oldValue));
                        valueComparisonArray.add(currentValue == null ? JsonNull.INSTANCE : new JsonPrimitive(currentValue));
                        fieldNameValueObject.add(valueComparisonArray);
                     } else {
                        fieldNameValueObject.add(new JsonPrimitive(""));
                     }
                  }
               }
            } while(!(currentValueObj instanceof List));

            // Each value of a multi-valued field becomes a pair of its own, so field subject with
            // values a and b yields two pairs.
            List<String> currentValueList = (List)currentValueObj;
            Iterator valueIterator = currentValueList.iterator();

            while(valueIterator.hasNext()) {
               String currentValue = (String)valueIterator.next();
               fieldNameValueObject = new JsonArray();
               fieldNameValueObject.add(new JsonPrimitive(fieldName));
               fieldNameValueObject.add(new JsonPrimitive(currentValue));
               JsonObject fieldnameValuePairObj = new JsonObject();
               fieldnameValuePairObj.add("field_name_value_pair", fieldNameValueObject);
               fieldList.add(fieldnameValuePairObj);
               fieldNameValueObject.add(new JsonPrimitive(""));
            }
         }
      } else {
         // With no fields, the collection's media field names from the repository are listed as
         // pairs with empty values.
         List<String> mediaFields = editor.getRepository().getMediaFields(lunaCollectionId);
         if (mediaFields != null && !mediaFields.isEmpty()) {
            Iterator iterator = mediaFields.iterator();

            while(iterator.hasNext()) {
               String eachField = (String)iterator.next();
               fieldNameValueObject = new JsonArray();
               fieldNameValueObject.add(new JsonPrimitive(eachField));
               fieldNameValueObject.add(new JsonPrimitive(""));
               JsonObject fieldnameValuePairObj = new JsonObject();
               fieldnameValuePairObj.add("field_name_value_pair", fieldNameValueObject);
               fieldList.add(fieldnameValuePairObj);
            }
         }
      }

      // Image analysis results become extra pairs only when the item has no fields at all;
      // getFieldMap returns null for an empty list too. Landmarks pass through a HashSet, so
      // duplicates are dropped and order is not kept, while labels keep their order.
      ImageAnalysis ia = this.getImageAnalysis();
      if (fieldValueMap == null) {
         if (ia != null && ia.getTranscript() != null) {
            fieldNameValueObject = new JsonArray();
            fieldNameValueObject.add(new JsonPrimitive("transcript"));
            fieldNameValueObject.add(new JsonPrimitive(ia.getTranscript()));
            JsonObject fieldnameValuePairObj = new JsonObject();
            fieldnameValuePairObj.add("field_name_value_pair", fieldNameValueObject);
            fieldList.add(fieldnameValuePairObj);
         }

         Iterator iterator;
         if (ia != null && ia.getLabels() != null) {
            iterator = ia.getLabels().iterator();

            while(iterator.hasNext()) {
               String label = (String)iterator.next();
               fieldNameValueObject = new JsonArray();
               fieldNameValueObject.add(new JsonPrimitive("label"));
               fieldNameValueObject.add(new JsonPrimitive(label));
               JsonObject fieldWithValuesObject = new JsonObject();
               fieldWithValuesObject.add("field_name_value_pair", fieldNameValueObject);
               fieldList.add(fieldWithValuesObject);
            }
         }

         if (ia != null && ia.getLandmarks() != null) {
            Set<String> landMarkSet = new HashSet(ia.getLandmarks());
            iterator = landMarkSet.iterator();

            while(iterator.hasNext()) {
               String landmark = (String)iterator.next();
               fieldNameValueObject = new JsonArray();
               fieldNameValueObject.add(new JsonPrimitive("landmark"));
               fieldNameValueObject.add(new JsonPrimitive(landmark));
               JsonObject fieldobj = new JsonObject();
               fieldobj.add("field_name_value_pair", fieldNameValueObject);
               fieldList.add(fieldobj);
            }
         }
      }

      mediaJson.add("fields", fieldList);
      JsonArray accessPermission = new JsonArray();
      String accessType = this.getAccessType();
      // access is the string 1 followed by the read, edit and delete booleans when isPublic holds
      // 1. Otherwise it is the single string 0.
      if (StringUtils.isNotEmpty(accessType) && accessType.charAt(0) == '1') {
         accessPermission.add(new JsonPrimitive("1"));
         accessPermission.add(new JsonPrimitive(this.isPublicRead()));
         accessPermission.add(new JsonPrimitive(this.isPublicEdit()));
         accessPermission.add(new JsonPrimitive(this.isPublicDelete()));
      }

      if (accessPermission.size() == 0) {
         accessPermission.add(new JsonPrimitive("0"));
      }

      mediaJson.add("access", accessPermission);
      // status comes from the inherited getStatus.
      mediaJson.add("status", new JsonPrimitive(this.getStatus()));
      return mediaJson;
   }

   /**
    * Builds a json-lib object with mediaId, fileName, status, type, the URLs of the sizes 0 to 4
    * that exist, one larger URL and the fields grouped by kind.
    */
   public JSONObject toJSONObject(boolean includeMetadata) {
      JSONObject mediaJsonObject = new JSONObject();
      mediaJsonObject.accumulate("mediaId", this.getId());
      mediaJsonObject.accumulate("fileName", this.getFileName());
      mediaJsonObject.accumulate("status", this.getStatus());
      mediaJsonObject.accumulate("type", this.getMediaType());

      int i;
      String url;
      // Every size from 0 to 4 that has an entry adds its own urlSizeN key. These URLs use the
      // item's own resolutions and keep source formats.
      for(i = 0; i < 5; ++i) {
         url = this.getUrlSize(i);
         if (StringUtils.isNotEmpty(url)) {
            mediaJsonObject.accumulate("urlSize" + i, url);
         }
      }

      // Only the largest of sizes 8 down to 5 that yields a URL is added; source formats are
      // skipped and the size and dimensions are appended. The lookup reads refMediaInfo instead
      // when the item has a referenceMediaId.
      for(i = 8; i > 4; --i) {
         url = this.getUrlSize(i, true, true, StringUtils.isNotEmpty(this.getReferenceMediaId()));
         if (url != null) {
            mediaJsonObject.accumulate("urlSize" + i, url);
            break;
         }
      }

      // Custom fields always count, while the EXIF, IPTC and XMP maps are read only when
      // includeMetadata is set. Each non-empty map becomes one object under its MediaField group
      // name, and accumulateAll turns multi-valued entries into arrays.
      Map<String, Object> customFields = this.getFieldMap();
      Map<String, String> exifFields = null;
      Map<String, String> iptcFields = null;
      Map<String, String> xmpFields = null;
      if (includeMetadata) {
         exifFields = this.getMetadataSummaryMap();
         iptcFields = this.getMetadataIptcMap();
         xmpFields = this.getMetadataXmpMap();
      }

      JSONObject fieldGroupObj = new JSONObject();
      if (customFields != null || exifFields != null || iptcFields != null || xmpFields != null) {
         JSONObject customFieldsJson;
         if (customFields != null && !customFields.isEmpty()) {
            customFieldsJson = new JSONObject();
            customFieldsJson.accumulateAll(customFields);
            fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_CUSTOM.toString(), customFieldsJson);
         }

         if (exifFields != null && !exifFields.isEmpty()) {
            customFieldsJson = new JSONObject();
            customFieldsJson.accumulateAll(exifFields);
            fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_EXIF.toString(), customFieldsJson);
         }

         if (iptcFields != null && !iptcFields.isEmpty()) {
            customFieldsJson = new JSONObject();
            customFieldsJson.accumulateAll(iptcFields);
            fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_IPTC.toString(), customFieldsJson);
         }

         if (xmpFields != null && !xmpFields.isEmpty()) {
            customFieldsJson = new JSONObject();
            customFieldsJson.accumulateAll(xmpFields);
            fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_XMP.toString(), customFieldsJson);
         }
      }

      ImageAnalysis ia = this.getImageAnalysis();
      JSONObject jsonObj;
      Map map;
      Iterator iterator;
      // As in toJSONForm, image analysis results are added only when the item has no fields. Each
      // result goes in as its own object under the custom group key, and accumulate turns the
      // repeated key into an array. A transcript and two labels give an array of three objects.
      if (customFields == null) {
         String landmark;
         if (ia != null && ia.getTranscript() != null) {
            jsonObj = new JSONObject();
            map = new HashMap();
            map.put("transcript", ia.getTranscript());
            jsonObj.accumulateAll(map);
            fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_CUSTOM.toString(), jsonObj);
         }

         if (ia != null && ia.getLabels() != null) {
            iterator = ia.getLabels().iterator();

            while(iterator.hasNext()) {
               landmark = (String)iterator.next();
               jsonObj = new JSONObject();
               map = new HashMap();
               map.put("label", landmark);
               jsonObj.accumulateAll(map);
               fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_CUSTOM.toString(), jsonObj);
            }
         }

         if (ia != null && ia.getLandmarks() != null) {
            Set<String> landMarkSet = new HashSet(ia.getLandmarks());
            iterator = landMarkSet.iterator();

            while(iterator.hasNext()) {
               landmark = (String)iterator.next();
               jsonObj = new JSONObject();
               map = new HashMap();
               map.put("landmark", landmark);
               jsonObj.accumulateAll(map);
               fieldGroupObj.accumulate(MediaField.fieldGroupType.MEDIA_CUSTOM.toString(), jsonObj);
            }
         }
      }

      mediaJsonObject.accumulate("fields", fieldGroupObj);
      return mediaJsonObject;
   }

   /**
    * True when mediaFieldList exists and holds at least one field.
    */
   public boolean hasFields() {
      List<Element> fieldList = this.getAllFields();
      return fieldList != null && !fieldList.isEmpty();
   }

   /**
    * Compares this item's fields with another's, keyed by field name, with each entry an array
    * holding one object. Values are compared as Strings, and lists through their toString form
    * such as [a, b]. A field in both items gets changes set to an empty string when the values
    * differ. A field found only in the other item gets changes set to new. Both maps are fresh
    * copies from getFieldMap, so removing entries does not alter either tree.
    */
   public JsonObject compareFields(MediaVo mediaToCompare) {
      JsonObject comparisonResult = new JsonObject();
      Map<String, Object> thisFieldMap = this.getFieldMap();
      Map<String, Object> otherFieldMap = null;
      if (mediaToCompare != null) {
         otherFieldMap = mediaToCompare.getFieldMap();
      }

      if (thisFieldMap != null && !thisFieldMap.isEmpty()) {
         Iterator<Map.Entry<String, Object>> fieldListIter = thisFieldMap.entrySet().iterator();

         while(fieldListIter.hasNext()) {
            Map.Entry<String, Object> eachField = (Map.Entry)fieldListIter.next();
            String fieldName = eachField.getKey();
            Object valueObj = eachField.getValue();
            JsonArray thisFieldJsonArray = new JsonArray();
            JsonObject fieldJsonObject = new JsonObject();
            String value = "";
            if (valueObj instanceof String) {
               value = (String)valueObj;
            } else if (valueObj instanceof List) {
               value = ((List)valueObj).toString();
            }

            fieldJsonObject.addProperty(fieldName, value);
            if (otherFieldMap != null && otherFieldMap.containsKey(fieldName)) {
               Object otherValueObj = otherFieldMap.get(fieldName);
               String otherValue = "";
               if (otherValueObj instanceof String) {
                  otherValue = (String)otherValueObj;
               } else if (otherValueObj instanceof List) {
                  otherValue = ((List)otherValueObj).toString();
               }

               // Gson replaces a property added twice under one name, so the object ends up
               // holding the other item's value under the field name.
               fieldJsonObject.addProperty(fieldName, otherValue);
               if (!value.equals(otherValue)) {
                  fieldJsonObject.addProperty("changes", "");
               }

               // Removing matched names leaves only the fields unique to the other item for the
               // new loop.
               otherFieldMap.remove(fieldName);
            }

            thisFieldJsonArray.add(fieldJsonObject);
            comparisonResult.add(fieldName, thisFieldJsonArray);
            // Each entry is removed from this item's map once handled, through the iterator so the
            // loop stays valid.
            fieldListIter.remove();
         }
      }

      Iterator fieldNames;
      String fieldName;
      if (otherFieldMap != null && !otherFieldMap.isEmpty()) {
         fieldNames = otherFieldMap.keySet().iterator();

         while(fieldNames.hasNext()) {
            fieldName = (String)fieldNames.next();
            JsonArray thisFieldJsonArray = new JsonArray();
            JsonObject fieldJsonObject = new JsonObject();
            Object otherFieldValueObj = otherFieldMap.get(fieldName);
            String otherFieldValue = "";
            if (otherFieldValueObj instanceof String) {
               otherFieldValue = (String)otherFieldValueObj;
            } else if (otherFieldValueObj instanceof List) {
               otherFieldValue = ((List)otherFieldValueObj).toString();
            }

            fieldJsonObject.addProperty(fieldName, otherFieldValue);
            fieldJsonObject.addProperty("changes", "new");
            thisFieldJsonArray.add(fieldJsonObject);
            comparisonResult.add(fieldName, thisFieldJsonArray);
         }
      }

      if (thisFieldMap != null && !thisFieldMap.isEmpty()) {
         fieldNames = thisFieldMap.keySet().iterator();

         while(fieldNames.hasNext()) {
            fieldName = (String)fieldNames.next();
            JsonArray thisFieldJsonArray = new JsonArray();
            JsonObject fieldJsonObject = new JsonObject();
            Object thisFieldValueObj = thisFieldMap.get(fieldName);
            String thisFieldValue = "";
            if (thisFieldValueObj instanceof String) {
               thisFieldValue = (String)thisFieldValueObj;
            } else if (thisFieldValueObj instanceof List) {
               thisFieldValue = ((List)thisFieldValueObj).toString();
            }

            fieldJsonObject.addProperty(fieldName, thisFieldValue);
            fieldJsonObject.addProperty("changes", "removed");
            thisFieldJsonArray.add(fieldJsonObject);
            comparisonResult.add(fieldName, thisFieldJsonArray);
         }
      }

      return comparisonResult;
   }

   /**
    * Appends on every call, so a second call adds a second element. getOriginalMediaId returns the
    * first.
    */
   public void addOriginalMediaId(String mediaId) {
      this.xmlDoc.getRootElement().addElement("originalMediaId").setText(mediaId);
   }

   public String getOriginalMediaId() {
      Node originalMediaIdNode = this.xmlDoc.selectSingleNode("//self::originalMediaId");
      return originalMediaIdNode != null ? originalMediaIdNode.getText() : null;
   }

   /**
    * Type 7 is the type that getUrlSize also special-cases for small sizes.
    */
   public boolean isBook() {
      return "7".equals(this.getMediaType());
   }

   /**
    * Records a reference image: its id, directory and file name, plus one refMediaInfo per
    * resolution of size 4 or less; larger sizes are skipped. A null reference removes the existing
    * reference data instead. A non-null reference is appended, so earlier reference elements stay
    * unless removeReferenceImage runs first.
    */
   public void addReferenceImage(Media refMedia) {
      if (refMedia == null) {
         this.removeReferenceImage();
         return;
      }

      Element root = this.xmlDoc.getRootElement();
      root.addElement("referenceMediaId").setText(String.valueOf(refMedia.getMediaId()));
      if (refMedia.getLps() != null && refMedia.getLps().getLpsValue() != null) {
         root.addElement("refLpsDir").setText(refMedia.getLps().getLpsValue());
      } else {
         root.addElement("refLpsDir").setText("");
      }

      root.addElement("refFileName").setText(refMedia.getFileName());
      Iterator iterator = refMedia.getImageFiles().iterator();

      while(true) {
         ImageResFile eachResolution;
         // The do-while skips resolutions above size 4, and the method returns once the iterator
         // is exhausted.
         do {
            if (!iterator.hasNext()) {
               return;
            }

            eachResolution = (ImageResFile)iterator.next();
         } while(eachResolution.getResolutionSize() > 4);

         Element eachResInfo = root.addElement("refMediaInfo");
         eachResInfo.addElement("fileName").setText(eachResolution.getResFileName());
         eachResInfo.addElement("resolutionSize").setText(String.valueOf(eachResolution.getResolutionSize()));
         eachResInfo.addElement("mediaFormat").setText(String.valueOf(eachResolution.getFormat()));
         eachResInfo.addElement("width").setText(String.valueOf(eachResolution.getWidth()));
         eachResInfo.addElement("height").setText(String.valueOf(eachResolution.getHeight()));
         eachResInfo.addElement("spsNum").setText(String.valueOf(eachResolution.getSpsNum()));
      }
   }

   /**
    * Passes on the file's name and its length in bytes.
    */
   public void addSupplMedia(File supplFile, MediaBatchElement mbe, ExternalStorageDAO.CLOUD_SOURCE cloudSource, User user, Map<Integer, Object> cloudStorageResponse, Map<String, String> supplMetadata) {
      this.addSupplMedia(supplFile.getName(), supplFile.length(), mbe, cloudSource, user, cloudStorageResponse, supplMetadata);
   }

   /**
    * Appends one supplFile entry under supplFileList, creating the list on first use. The entry
    * records the batch element id, type, file name, size and the user's id. Cloud uploads add the
    * storage details from cloudStorageResponse, and local files get isStoredLocal true instead.
    * Metadata entries, when given, become children of supplMetadata named by their keys, so the
    * keys must be valid element names.
    */
   public void addSupplMedia(String supplFilename, long supplFilesize, MediaBatchElement mbe, ExternalStorageDAO.CLOUD_SOURCE cloudSource, User user, Map<Integer, Object> cloudStorageResponse, Map<String, String> supplMetadata) {
      Element supplRoot = this.xmlDoc.getRootElement().element("supplFileList");
      if (supplRoot == null) {
         supplRoot = this.xmlDoc.getRootElement().addElement("supplFileList");
      }

      Element thisSuppl = supplRoot.addElement("supplFile");
      thisSuppl.addElement("supplElementId").setText(String.valueOf(mbe.getBatchElementId()));
      String elementType = mbe.getElementType();
      // An empty or null element type is stored as SOURCE, which makes the entry count for
      // hasSourceInCloud.
      thisSuppl.addElement("supplMediaType").setText(StringUtils.isEmpty(elementType) ? MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString() : elementType);
      thisSuppl.addElement("fileName").setText(supplFilename);
      thisSuppl.addElement("fileSize").setText(String.valueOf(supplFilesize));
      thisSuppl.addElement("user").setText(String.valueOf(user.getId()));
      if (cloudSource != null) {
         thisSuppl.addElement("cloudSource").setText(cloudSource.toString());
         // String.valueOf writes the text null for any key missing from the response map.
         thisSuppl.addElement("storageClass").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_STORAGE_CLASS)));
         thisSuppl.addElement("storageUrl").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_PATH)));
         thisSuppl.addElement("createdDate").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
         thisSuppl.addElement("crc32C").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_CRC32C)));
         thisSuppl.addElement("md5Hash").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_MD5HASH)));
         // The last CRC check time starts out as the creation time.
         thisSuppl.addElement("lastCrcCheckTime").setText(String.valueOf(cloudStorageResponse.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
      } else {
         thisSuppl.addElement("isStoredLocal").setText(String.valueOf(true));
      }

      if (supplMetadata != null && !supplMetadata.isEmpty()) {
         Element supplMetadataElement = thisSuppl.addElement("supplMetadata");
         Iterator iterator = supplMetadata.entrySet().iterator();

         while(iterator.hasNext()) {
            Map.Entry<String, String> metadataEntry = (Map.Entry)iterator.next();
            // Metadata entries are added inside the supplMetadata element.
            supplMetadataElement.addElement(metadataEntry.getKey()).setText(metadataEntry.getValue());
         }
      }

   }

   // Looks up a supplFile by a child value passed as an XPath variable, so the value cannot alter the query
   private Node selectSupplFileNode(String childName, String value) {
      XPath xpath = DocumentHelper.createXPath("//descendant-or-self::supplFileList/supplFile[" + childName + "=$value]");
      SimpleVariableContext variables = new SimpleVariableContext();
      variables.setVariableValue("value", String.valueOf(value));
      xpath.setVariableContext(variables);
      return xpath.selectSingleNode(this.xmlDoc);
   }

   /**
    * Adds a child's text under its own element name and skips children that are absent.
    */
   private static void accumulateChildIfPresent(JSONObject json, Element parent, String childName) {
      Element child = parent.element(childName);
      if (child != null) {
         json.accumulate(childName, child.getText());
      }
   }

   /**
    * Marks the supplFile with this exact file name as stored locally, and throws when no entry
    * matches. Each call appends another isStoredLocal element.
    */
   public void updateSupplMediaLocalStatus(String supplFileName, String elementType, User user) throws Exception {
      Node supplNode = this.selectSupplFileNode("fileName", supplFileName);
      if (supplNode == null) {
         throw new Exception("Suppl Media not found");
      } else {
         ((Element)supplNode).addElement("isStoredLocal").setText(String.valueOf(true));
      }
   }

   /**
    * Detaches the first supplFile with this exact file name, and throws when none matches.
    */
   public void removeSupplMedia(String supplFileName, String elementType, User user) throws Exception {
      Node supplNode = this.selectSupplFileNode("fileName", supplFileName);
      if (supplNode == null) {
         throw new Exception("Suppl Media not found");
      } else {
         supplNode.detach();
      }
   }

   /**
    * Lists every supplFile as its fileName and supplElementId. The array is empty when there are
    * none.
    */
   public JSONArray getMediaSupplListJson() {
      List<Node> supplInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::supplFileList/supplFile");
      if (supplInfoNodes == null) {
         return null;
      } else {
         JSONArray supplFileListJson = new JSONArray();
         List<String> supplElementIdList = new ArrayList();
         Iterator iterator = supplInfoNodes.iterator();

         while(iterator.hasNext()) {
            Node eachSupplFile = (Node)iterator.next();
            JSONObject supplJson = new JSONObject();
            supplJson.accumulate("fileName", ((Element)eachSupplFile).element("fileName").getText());
            supplJson.accumulate("supplElementId", ((Element)eachSupplFile).element("supplElementId").getText());
            supplFileListJson.add(supplJson);
         }

         return supplFileListJson;
      }
   }

   /**
    * The cloud storage children are included only when present, so local entries return their
    * name and size.
    */
   public JSONObject getMediaSupplJsonById(String supplId) {
      Node supplInfoNode = this.selectSupplFileNode("supplElementId", supplId);
      if (supplInfoNode == null) {
         return null;
      } else {
         List<String> supplElementIdList = new ArrayList();
         JSONObject supplJson = new JSONObject();
         supplJson.accumulate("fileName", ((Element)supplInfoNode).element("fileName").getText());
         supplJson.accumulate("fileSize", ((Element)supplInfoNode).element("fileSize").getText());
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "cloudSource");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "storageClass");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "storageUrl");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "createdDate");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "crc32C");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "md5Hash");
         accumulateChildIfPresent(supplJson, (Element)supplInfoNode, "lastCrcCheckTime");
         // supplMetadata is added only when its element has at least one child.
         Element metadataNode = ((Element)supplInfoNode).element("supplMetadata");
         if (metadataNode != null) {
            JSONObject supplMetadata = new JSONObject();
            List metadataList = metadataNode.elements();
            int n = metadataList.size();

            for(int i = 0; i < n; ++i) {
               Element eachMetadata = (Element)metadataList.get(i);
               supplMetadata.accumulate(eachMetadata.getName(), eachMetadata.getText());
            }

            if (!supplMetadata.isEmpty()) {
               supplJson.accumulate("supplMetadata", supplMetadata);
            }
         }

         return supplJson;
      }
   }

   /**
    * Scans the supplFile entries for an exact file name match and returns its details, or null
    * when none matches. Unlike getMediaSupplJsonById, storageUrl and createdDate are not included.
    * The fileName child must exist on every entry checked.
    */
   public JSONObject getMediaSupplJson(String filename) {
      List<Node> supplInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::supplFileList/supplFile");
      if (supplInfoNodes == null) {
         return null;
      } else {
         Iterator iterator = supplInfoNodes.iterator();

         while(iterator.hasNext()) {
            Node eachSupplFile = (Node)iterator.next();
            if (filename.equals(((Element)eachSupplFile).element("fileName").getText())) {
               JSONObject supplJson = new JSONObject();
               if (((Element)eachSupplFile).element("fileName") != null) {
                  supplJson.accumulate("fileName", ((Element)eachSupplFile).element("fileName").getText());
               }

               if (((Element)eachSupplFile).element("fileName") != null) {
                  supplJson.accumulate("fileSize", ((Element)eachSupplFile).element("fileSize").getText());
               }

               if (((Element)eachSupplFile).element("cloudSource") != null) {
                  supplJson.accumulate("cloudSource", ((Element)eachSupplFile).element("cloudSource").getText());
               }

               if (((Element)eachSupplFile).element("storageClass") != null) {
                  supplJson.accumulate("storageClass", ((Element)eachSupplFile).element("storageClass").getText());
               }

               if (((Element)eachSupplFile).element("crc32C") != null) {
                  supplJson.accumulate("crc32C", ((Element)eachSupplFile).element("crc32C").getText());
               }

               if (((Element)eachSupplFile).element("md5Hash") != null) {
                  supplJson.accumulate("md5Hash", ((Element)eachSupplFile).element("md5Hash").getText());
               }

               if (((Element)eachSupplFile).element("lastCrcCheckTime") != null) {
                  supplJson.accumulate("lastCrcCheckTime", ((Element)eachSupplFile).element("lastCrcCheckTime").getText());
               }

               Element supplMetadataNode = ((Element)eachSupplFile).element("supplMetadata");
               if (supplMetadataNode != null && !supplMetadataNode.elements().isEmpty()) {
                  JSONObject supplMetadata = new JSONObject();
                  Iterator metadataIterator = supplMetadataNode.elementIterator();

                  while(metadataIterator.hasNext()) {
                     Element eachMetadata = (Element)metadataIterator.next();
                     supplMetadata.accumulate(eachMetadata.getName(), eachMetadata.getText());
                  }

                  supplJson.accumulate("supplMetadata", supplMetadata);
               }

               return supplJson;
            }
         }

         return null;
      }
   }

   /**
    * True when either the cloud check or the local check passes.
    */
   public boolean hasSuppl() {
      return this.hasSupplInCloud() || this.hasSupplInLuna();
   }

   /**
    * True only when at least one SUPPL entry exists and every SUPPL entry has cloudSource. A
    * single SUPPL entry without cloudSource makes the result false. Entries of other types are
    * ignored.
    */
   public boolean hasSupplInCloud() {
      List<Node> supplInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::supplFileList/supplFile[supplMediaType='" + MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString() + "']");
      if (supplInfoNodes != null && !supplInfoNodes.isEmpty()) {
         Iterator iterator = supplInfoNodes.iterator();

         Node supplNode;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            supplNode = (Node)iterator.next();
         } while(((Element)supplNode).element("cloudSource") != null);

         return false;
      } else {
         return false;
      }
   }

   /**
    * True when any SUPPL entry has isStoredLocal with the text true, as written by addSupplMedia
    * and updateSupplMediaLocalStatus. A failing query is printed and treated as false.
    */
   private boolean hasSupplInLuna() {
      try {
         List<Node> supplInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::supplFileList/supplFile[supplMediaType='" + MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString() + "' and " + "isStoredLocal" + "=" + "'" + String.valueOf(true) + "'" + "]");
         if (supplInfoNodes != null && !supplInfoNodes.isEmpty()) {
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   /**
    * Bit flags: 2 when every supplement is in the cloud, 1 when any is stored locally. An entry
    * uploaded to the cloud and later marked local by updateSupplMediaLocalStatus gives 3.
    */
   public int supplStatus() {
      int supplStatus = 0;
      if (this.hasSupplInCloud()) {
         supplStatus |= 2;
      }

      if (this.hasSupplInLuna()) {
         supplStatus |= 1;
      }

      return supplStatus;
   }

   public boolean hasSource() {
      return this.hasSourceInCloud() || this.hasSourceInLuna();
   }

   /**
    * True when any supplFile has type SOURCE, whether or not it has cloud storage details.
    */
   public boolean hasSourceInCloud() {
      List<Node> sourceInfoNodes = this.xmlDoc.selectNodes("//descendant-or-self::supplFileList/supplFile[supplMediaType='" + MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString() + "']");
      return sourceInfoNodes != null && !sourceInfoNodes.isEmpty();
   }

   /**
    * True when a mediaInfo entry has format SOURCE. The XPath comparison is case-sensitive, while
    * getUrlSize ignores case when it skips source formats.
    */
   private boolean hasSourceInLuna() {
      Node resInfo = this.xmlDoc.selectSingleNode("//descendant-or-self::mediaInfo[mediaFormat='SOURCE']");
      return resInfo != null;
   }

   /**
    * Uses the same bit layout as supplStatus: 2 for a SOURCE supplement entry, 1 for a SOURCE
    * resolution and 3 for both.
    */
   public int sourceStatus() {
      int sourceStatus = 0;
      if (this.hasSourceInCloud()) {
         sourceStatus |= 2;
      }

      if (this.hasSourceInLuna()) {
         sourceStatus |= 1;
      }

      return sourceStatus;
   }

   /**
    * Removes the reference id, directory, file name and every refMediaInfo entry, and leaves the
    * item's own resolutions. On a tree without reference data nothing changes.
    */
   public void removeReferenceImage() {
      Node refMediaId = this.xmlDoc.selectSingleNode("//self::referenceMediaId");
      // Each reference element is detached only when it exists.
      if (refMediaId != null) refMediaId.detach();
      Node refLpsDir = this.xmlDoc.selectSingleNode("//self::refLpsDir");
      if (refLpsDir != null) refLpsDir.detach();
      Node refFilename = this.xmlDoc.selectSingleNode("//self::refFileName");
      if (refFilename != null) refFilename.detach();
      // Every refMediaInfo entry goes, since addReferenceImage writes one per resolution.
      List<Node> refMediaInfos = this.xmlDoc.selectNodes("//self::refMediaInfo");
      if (refMediaInfos != null) {
         Iterator iterator = refMediaInfos.iterator();

         while(iterator.hasNext()) {
            Node refMediaInfo = (Node)iterator.next();
            refMediaInfo.detach();
         }
      }

   }

   /**
    * Detaches only the first mediaInfo with format SOURCE. After that, hasSourceInLuna is false
    * unless another such entry exists.
    */
   public void removeSourceMedia() {
      Node srcResInfo = this.xmlDoc.selectSingleNode("//descendant-or-self::mediaInfo[mediaFormat='SOURCE']");
      if (srcResInfo != null) {
         srcResInfo.detach();
      }

   }

   /**
    * Returns the text of the first referenceMediaId, or null when no reference is recorded.
    * toJSONObject uses it to choose between the item's own and the reference resolutions.
    */
   public String getReferenceMediaId() {
      Node value = this.xmlDoc.selectSingleNode("//self::referenceMediaId");

      try {
         return value == null ? null : value.getText();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Only the exact text 1 counts as referenced, and a missing element reads as false.
    */
   public boolean isReferenced() {
      Element isReferencedElement = this.xmlDoc.getRootElement().element("isReferenced");
      return isReferencedElement != null ? "1".equals(isReferencedElement.getText()) : false;
   }

   /**
    * Mirrors setPublic: true writes 1, and false removes the element rather than writing 0.
    */
   public void setReferenced(boolean isReferenced) {
      Element isReferencedElement = this.xmlDoc.getRootElement().element("isReferenced");
      if (isReferenced) {
         if (isReferencedElement == null) {
            isReferencedElement = this.xmlDoc.getRootElement().addElement("isReferenced");
         }

         isReferencedElement.setText(isReferenced ? "1" : "0");
      } else if (isReferencedElement != null) {
         isReferencedElement.detach();
      }

   }

   /**
    * Replaces any earlier imageAnalysis element, found by that name anywhere in the tree. It then
    * appends the analysis document's root element under the media root.
    */
   public void addImageAnalysis(ImageAnalysis ia) {
      Element root = this.xmlDoc.getRootElement();
      Node previous = this.xmlDoc.selectSingleNode("//self::imageAnalysis");
      if (previous != null) previous.detach();
      root.add(ia.getDocument().getRootElement());
   }

   /**
    * Returns a copy: the element is cloned into a new Document, so changes to the returned
    * analysis do not reach this tree. Returns null when no imageAnalysis exists.
    */
   public ImageAnalysis getImageAnalysis() {
      Element iaEl = (Element)this.xmlDoc.selectSingleNode("//self::imageAnalysis");
      return iaEl != null ? new ImageAnalysis(DocumentHelper.createDocument((Element)iaEl.clone())) : null;
   }

   static {
      // Filled once, when the class loads.
      ignoreElementsForComparion.add("mediaInfo");
      ignoreElementsForComparion.add("mediaId");
      ignoreElementsForComparion.add("batchId");
      ignoreElementsForComparion.add("lpsDir");
      ignoreElementsForComparion.add("fileName");
      ignoreElementsForComparion.add("status");
      ignoreElementsForComparion.add("referenceMediaId");
      ignoreElementsForComparion.add("refFileName");
      ignoreElementsForComparion.add("refLpsDir");
   }

   /**
    * toString gives each constant's key; for example, URLSIZE0 gives urlSize0 and HAS_SOURCE gives
    * hasSource.
    */
   public static enum INDEX_FIELD {
      MEDIA_TYPE,
      URLSIZE0,
      URLSIZE1,
      URLSIZE2,
      FILENAME,
      IS_PUBLIC,
      IS_REFERENCED,
      HAS_SOURCE,
      HAS_SUPPL,
      SUPPL_STATUS,
      SOURCE_STATUS;

      public String toString() {
         switch(this) {
         case URLSIZE0:
            return "urlSize0";
         case URLSIZE1:
            return "urlSize1";
         case URLSIZE2:
            return "urlSize2";
         case FILENAME:
            return "fileName";
         case IS_PUBLIC:
            return "isPublic";
         case MEDIA_TYPE:
            return "mediaType";
         case IS_REFERENCED:
            return "isReferenced";
         case HAS_SOURCE:
            return "hasSource";
         case HAS_SUPPL:
            return "hasSuppl";
         case SUPPL_STATUS:
            return "supplStatus";
         case SOURCE_STATUS:
            return "sourceStatus";
         default:
            return null;
         }
      }

      /**
       * True when field equals one of the eleven keys that toString returns, compared
       * case-sensitively; empty or null input gives false. fileName gives true and title gives
       * false.
       */
      public static boolean isIndexField(String field) {
         try {
            // The condition holds for empty input or when no key matches, and the ternary then
            // yields false. Only a match makes it yield true.
            return !StringUtils.isNotEmpty(field) || !field.equals("urlSize0") && !field.equals("urlSize1") && !field.equals("urlSize2") && !field.equals("fileName") && !field.equals("isPublic") && !field.equals("mediaType") && !field.equals("isReferenced") && !field.equals(HAS_SOURCE.toString()) && !field.equals(HAS_SUPPL.toString()) && !field.equals(SUPPL_STATUS.toString()) && !field.equals(SOURCE_STATUS.toString()) ? false : true;
         } catch (Exception e) {
            return false;
         }
      }
   }
}
