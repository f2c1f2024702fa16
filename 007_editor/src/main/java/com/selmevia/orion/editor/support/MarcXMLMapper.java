/*
 * Converts a binary MARC file into a dom4j import document, with one record element per MARC
 * record under a recordList root. Each record's field-value map supplies the values, but the first
 * entity in the schema template decides the output structure. buildDataElements walks the template
 * and the map together and calls itself for nested data. Field template elements become
 * field/value elements, entity template elements become nested fieldGroups, and a list of maps
 * gives one fieldGroup per map. Template elements are matched to data only through their
 * marc_mapping text, which has the form tag or tag$sub, with several codes joined by ':'.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.SimpleMarcRecord;
import com.selmevia.orion.editor.util.MarcUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.marc4j.marc.Record;

public class MarcXMLMapper {
    
    public static final String RECORD = "record";
    public static final String RECORDLIST = "recordList";
    
        /**
     * Loads the MARC records of a file and a schema to build an xml import file.
     * This is the primary entry point for the MarcXMLMapper class.
     * @param marcFile
     * @param schema
     * @return 
     */
    public static Document marc2ImportXml(File marcFile, Schema schema) {
        // The root collects one record element per MARC record, in the order the records come
        // back; a file with no records yields a document holding only an empty recordList.
        Element resultEl = DocumentHelper.createElement(RECORDLIST);
        List<Record> marcRecords = MarcUtil.getMarcRecords(marcFile);
        for (Record marcRecord : marcRecords) {
            // transform each marc record into a record element
            resultEl.add(marcRecord2XmlElement(marcRecord, schema));
        }
        return DocumentHelper.createDocument(resultEl);
    }
    
    private static Element marcRecord2XmlElement(Record marcRecord, Schema schema) {
        SimpleMarcRecord simpleMarcRecord = new SimpleMarcRecord(marcRecord);
        // The template document is fetched again for each record, and only the first entity under
        // an entities element is used, since selectSingleNode returns the first match in document
        // order.
        Document templateXml = schema.getTemplate().getDocument();
        
        /* 
         * - Get the primary entity in the template
         * - Process it with the simpleMarcRecord.fieldValueMap
         */
        Element primaryEntity = (Element) templateXml.selectSingleNode("//descendant-or-self::entities/entity");
        Element resultEntityEl = buildDataElements(primaryEntity, simpleMarcRecord.getFieldValueMap());
        // buildDataElements always names its result fieldGroup, so only this top-level group
        // becomes a record; nested groups keep the name fieldGroup.
        resultEntityEl.setName(RECORD);
        
        return resultEntityEl;
    }
    
    
    /**
     * currentDataList is either a map keyed by tag or subfield code, or a list of such maps; any
     * other value yields an empty fieldGroup carrying only the template's name attribute.
     */
    private static Element buildDataElements(Element templateParentEl, Object currentDataList) {
        Element thisEntity = DocumentHelper.createElement("fieldGroup");
        thisEntity.addAttribute("name", templateParentEl.attributeValue("name"));
        
        if(currentDataList instanceof HashMap) {
            List<Element> templateElements = templateParentEl.elements();
            for(Element el: templateElements) {
                // Because the search takes any descendant, an entity child uses the first
                // marc_mapping found anywhere beneath it.
                List<Element> marc = el.selectNodes("descendant::marc_mapping");
                // A template element with no mapping or a blank one is skipped entirely, along
                // with all of its children.
                if(marc == null || marc.size() == 0 || StringUtils.isBlank(marc.get(0).getText())) continue;
                HashMap<String, Object> currentData = (HashMap<String, Object>) currentDataList;
                String marcCodeText = marc.get(0).getText();
                String[] fullMarcCodes = StringUtils.split(marcCodeText, ":"); // several marc codes are separated by ':'
                if(el.getName().equalsIgnoreCase("field")) {        
                    List<String> values = new ArrayList<String>();
                    String fieldName = el.attributeValue("name");
                    // look for current field names to find data
                    Element fieldEl = DocumentHelper.createElement("field").addAttribute("name", fieldName);
                    // for each full marc code (usually just one)
                    for(String fullMarcCode: fullMarcCodes) {
                        // For example, "245$a" gives tag "245" and subfield "a", while "008" gives
                        // tag "008" and a null subfield.
                        String[] codeParts = StringUtils.split(fullMarcCode, "$");
                        String dataFieldTag = codeParts[0];
                        String subFieldCode = codeParts.length > 1 ? codeParts[1] : null;
                        // A string under the tag is used whole and the subfield is ignored, and a
                        // map under the tag supplies that subfield's value. When the tag holds no
                        // string, map or list, the subfield code is looked up directly in the
                        // current map, which is how codes resolve inside a nested entity's map.
                        Object obj = currentData.get(dataFieldTag);
                        if(obj instanceof String) {
                            values.add((String) obj);
                        }
                        else if(obj instanceof HashMap) {
                            values.add((String)((HashMap)obj).get(subFieldCode));
                        }
                        else if(obj instanceof List) {
                            ((List) obj).size();
                            // we still need to figure out a way to handle this.  maybe just use first instance??
                        }
                        else if(subFieldCode != null) {
                            values.add((String) currentData.get(subFieldCode));
                        }
                    }
                
                     // add value element
                    if(values.size() > 0) {
                        // Blank or null values are dropped and the rest are joined by single
                        // spaces, so ["Title", null, "Sub"] gives "Title Sub". If every value is
                        // blank, the field is still added with an empty value.
                        String value = "";
                        int count = 0;
                        for(String v: values) {
                            if(StringUtils.isNotBlank(v)) {
                                if(count > 0) value += ' ';
                                value += v;
                                count ++;
                            }
                        }
                        fieldEl.addElement("value").addText(value);
                        thisEntity.add(fieldEl);
                    }
                }
                
                
                // Only the first code's tag picks the data for an entity. When a map is stored
                // there, the current map itself, not the nested one, is passed down. A list gives
                // one nested fieldGroup per map, and any other value adds nothing.
                if(el.getName().equalsIgnoreCase("entity")) {
                    String[] codeParts = StringUtils.split(fullMarcCodes[0], "$");
                    String dataFieldTag = codeParts[0];
                    Object obj = currentData.get(dataFieldTag);
                    if(obj instanceof HashMap) {
                        thisEntity.add(buildDataElements(el, currentDataList));
                        continue;     // no break statement, but we are done here.  next template element
                    }
                    if(obj instanceof List) {
                        List<HashMap<String, Object>> objs = (List<HashMap<String, Object>>) obj;
                        for(HashMap<String, Object> dmap : objs) {
                            thisEntity.add(buildDataElements(el, dmap));
                        }
                    }
                }
            }
        } else if (currentDataList instanceof List) {
            // Each map is rendered against the same template parent, so a list gives a wrapper
            // fieldGroup that holds one same-named fieldGroup per entry.
            List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) currentDataList;
            for(HashMap<String, Object> dmap : dataList) {
                thisEntity.add(buildDataElements(templateParentEl,  dmap));
            }
        }
        return thisEntity;
    }
    
    /**
     * This is a manual run: it loads a schema template from disk and converts every file with an
     * mrc extension (any case) in one folder. Each result is written as pretty-printed XML with
     * the same base name, replacing any existing file, and any exception is only printed.
     */
    public static void main(final String[] args) {
        try {
            // run this as a simple main application for testing
            new MarcXMLMapper();     
            File f = null; 
            
            f = new File("C:\\projects\\LUNA\\repository\\LUNALIBRARY~105~105\\Schema\\LUNALIBRARY~105~105-collection-template.xml");
            SAXReader reader = new SAXReader();
            Document sdoc = reader.read(f);
            Schema schema = new Schema(new LunaCollectionId("LUNALIBRARY~105~105"), sdoc);
            
            String folderPath = "C:\\Marc";
            File mrcFolder = new File(folderPath);
            for (final File fileEntry : mrcFolder.listFiles()) {
                if(FilenameUtils.getExtension(fileEntry.getName()).equalsIgnoreCase("mrc")) {
                    Document d = marc2ImportXml(new File(fileEntry.getAbsolutePath()), schema);
                    FileUtils.writeStringToFile(new File(folderPath + "\\" + FilenameUtils.getBaseName(fileEntry.getName()) + ".xml"), BaseXMLDoc.prettyPrintXML(d));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
