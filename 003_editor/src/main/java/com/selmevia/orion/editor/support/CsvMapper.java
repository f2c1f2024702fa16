/*
 * Maps between flat CSV column headings and the nested field and entity structure of a dom4j
 * template or record. A heading is a field display name, then one '#'-separated occurrence id per
 * enclosing entity level, then an optional '$' value index, as in 'Street#1#2$3'. On import, the
 * heading row is matched recursively against each entity's display fields, giving nested lists of
 * heading names, and any leftover column that is not internal aborts with an exception. On export,
 * constructFieldValueList walks a record's entities and builds name/value pairs named by the same
 * scheme, with addGroupIdToHeadings pushing each enclosing occurrence number into the names.
 * sortFieldList reuses the import matching to put a flat column list into template order.
 */
package com.selmevia.orion.editor.support;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Export;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class CsvMapper {
    /**
     * Separates occurrence ids in a heading; the text before the first one is the field name, and
     * the last one starts the column's own id.
     */
    public static final String GROUP_SEP = "#";
    /**
     * Starts the 1-based value index of a multi-valued field, always after any '#' ids.
     */
    public static final String MULTI_VALUE_SEP = "$";
    public static final String VALUE_SEP = "|";
    public static final String SUB_SEP = ":";

    protected static Log log = LogFactory.getLog(CsvMapper.class);

    /**
     * Reads only the first CSV row and matches it as headings; data rows are not touched here.
     */
    public static List<Object> csv2HeadingMap(File csvFile, Element entity) throws Exception {
        List<Object> headingMap = new ArrayList<Object>();
        CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));
        String[] hds = reader.readNext();
        // A LinkedHashMap keeps the file's column order, so internal columns and the
        // unmatched-column message come out in that order.
        HashMap<String, String> headings = new LinkedHashMap<String, String>();
        for (String s : hds)
            headings.put(s, "");
        headingMap = buildHeadingMap(headings, entity, "");
        reader.close();
        return headingMap;
    }

    /**
     * Consumes headingsAvailableForMap: every matched or internal heading is removed from it, so
     * on a normal return it is empty. Matching always starts at the root group id "".
     */
    public static List<Object> buildHeadingMap(HashMap<String, String> headingsAvailableForMap,
            Element currentEntity, String currentGroupId) throws Exception {
        List<Object> headingMap = constructHeadingMap2(headingsAvailableForMap, currentEntity, "");
        log.info("Column Structure: "+headingMap.toString());
        // At the root, headings with no '#' share the single group id "", which normally yields
        // one list; unwrapping it makes the root columns and their nested group lists the top
        // level.
        if (headingMap != null && headingMap.size() == 1 && headingMap.get(0) instanceof List)
            headingMap = (List<Object>) headingMap.get(0);

        // Internal columns must be added before the used names are removed; otherwise they would
        // stay in the map and trigger the exception below.
        addInternalColumnNames(headingsAvailableForMap, headingMap);
        removeUsedColumnNames(headingsAvailableForMap, headingMap);
        if (!headingsAvailableForMap.isEmpty()) {
            String unmapped = "";
            int i = 0;
            for (String colname : headingsAvailableForMap.keySet()) {
                if (i > 0)
                    unmapped += ", ";
                unmapped += colname;
                i++;
            }
            throw new Exception("Columns[" + unmapped
                    + "] did not match any field in the template. Please check the column names and those from their matching parent field groups if exist. When a grouping separator '#' is used, there should not be any spaces before it.");
        }
        return headingMap;
    }

    private static void removeUsedColumnNames(HashMap<String, String> headingsAvailableForMap,
            List<Object> headingMap) {
        if (headingMap == null || headingMap.size() == 0)
            return;
        for (Object h : headingMap) {
            if (h instanceof String) {
                headingsAvailableForMap.remove(h);
            } else if (h instanceof List) {
                removeUsedColumnNames(headingsAvailableForMap, (List<Object>) h);
            }
        }
    }

    private static void addInternalColumnNames(HashMap<String, String> headingsAvailableForMap,
            List<Object> headingMap) {
        for (String h : headingsAvailableForMap.keySet()) {
            if (isInternal(h)) {
                headingMap.add(h);
            }
        }
    }

    /**
     * Returns one entry per own id found at this group path, in string order of the ids. Each
     * entry is the list of this entity's headings with that id, followed by the lists built
     * recursively from every child entity for the extended path.
     */
    private static List<Object> constructHeadingMap2(HashMap<String, String> headingsAvailableForMap,
            Element currentEntity, String currentGroupId) {
        List<Object> toReturn = new ArrayList<Object>();
        Map<String, List<Object>> currentGroupFields = new HashMap<String, List<Object>>();
        Map<String, Map<String, List<Object>>> groupedFieldMap = constructGroupedFieldMap(headingsAvailableForMap,
                currentEntity);
        // When no heading carries this group id, the empty map makes every entry added below null.
        if (groupedFieldMap != null && groupedFieldMap.containsKey(currentGroupId)) {
            currentGroupFields = groupedFieldMap.get(currentGroupId);
        }
        // The TreeMap removes duplicate ids and orders them as strings, so '#10' comes before
        // '#2'.
        Map<String, String> childGroupIds = new TreeMap<String, String>();
        for (String f : getDisplayFieldsInCurrentEntity(currentEntity)) {
            // Matching on name plus path limits this to the current group: at path "#1",
            // 'Street#1#2' matches with own id '#2', while 'Street#2#1' does not.
            List<String> headingNames = getMatchingKeys(headingsAvailableForMap, f + currentGroupId);
            for (String name : headingNames) {
                String selfId = getSelfIdPart(name);
                childGroupIds.put(selfId, "");
            }
        }
        List<Element> templateElements = (List<Element>) currentEntity.elements();
        for (String childId : childGroupIds.keySet()) {
            for (Element el : templateElements) {
                if (el.getName().equalsIgnoreCase("entity")) {
                    List<Object> list = constructHeadingMap2(headingsAvailableForMap, el, currentGroupId + childId);
                    // A child's list is appended only when this level has headings under the same
                    // path, so child columns nest inside their parent group's list.
                    if (list != null && currentGroupFields.containsKey(currentGroupId + childId) && list.size() > 0) {
                        currentGroupFields.get(currentGroupId + childId).addAll(list);
                    }
                }
            }
            toReturn.add(currentGroupFields.get(currentGroupId + childId));
        }

        return toReturn;
    }

    /**
     * Builds groupId to (groupId + selfId to headings); for example 'Street#1#2' lands under "#1",
     * then "#1#2".
     */
    private static Map<String, Map<String, List<Object>>> constructGroupedFieldMap(
            HashMap<String, String> headingsAvailableForMap, Element currentEntity) {
        Map<String, Map<String, List<Object>>> map = new HashMap<String, Map<String, List<Object>>>();
        List<String> currentFields = getDisplayFieldsInCurrentEntity(currentEntity);
        for (String f : currentFields) {
            List<String> headingNames = getMatchingKeys(headingsAvailableForMap, f);
            for (String name : headingNames) {
                String groupId = getGroupIdPart(name);
                String selfId = getSelfIdPart(name);
                getMultivalueIdPart(name);
                if (!map.containsKey(groupId)) {
                    Map<String, List<Object>> map_ = new HashMap<String, List<Object>>();
                    List<Object> l = new ArrayList<Object>();
                    l.add(name);
                    map_.put(groupId + selfId, l);
                    map.put(groupId, map_);
                } else {
                    if (!map.get(groupId).containsKey(groupId + selfId)) {
                        List<Object> l = new ArrayList<Object>();
                        l.add(name);
                        map.get(groupId).put(groupId + selfId, l);
                    } else {
                        map.get(groupId).get(groupId + selfId).add(name);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns the text from the first '#' up to the last one, e.g. 'Street#1#2' gives '#1' and
     * 'Street#2' gives "".
     */
    private static String getGroupIdPart(String heading) {
        if (heading == null)
            return null;
        // A '#' missing or at position 0 or 1 counts as no group path.
        if (heading.indexOf(GROUP_SEP) <= 1) {
            return "";
        } else {
            return heading.substring(heading.indexOf(GROUP_SEP), heading.lastIndexOf(GROUP_SEP));
        }
    }

    /**
     * Returns the last '#' id, stopping before any '$': 'Phone#2$3' gives '#2', 'Phone#2' gives
     * '#2', 'Phone' gives "".
     */
    public static String getSelfIdPart(String heading) {
        if (heading == null)
            return null;
        if (heading.indexOf(GROUP_SEP) < 0) {
            return "";
        } else if (heading.indexOf(MULTI_VALUE_SEP) < 0) {
            return heading.substring(heading.lastIndexOf(GROUP_SEP));
        } else {
            return heading.substring(heading.lastIndexOf(GROUP_SEP), heading.indexOf(MULTI_VALUE_SEP));
        }
    }

    /**
     * Returns the text from the last '$', e.g. 'Phone#2$3' gives '$3'; "" when there is none.
     */
    public static String getMultivalueIdPart(String heading) {
        if (heading == null)
            return null;
        if (heading.indexOf(MULTI_VALUE_SEP) < 0) {
            return "";
        } else {
            return heading.substring(heading.lastIndexOf(MULTI_VALUE_SEP));
        }
    }

    /**
     * Strips everything from the first '#', so 'Street#1#2' becomes 'Street'; a '$' suffix without
     * '#' is kept.
     */
    public static String cleanFieldName(String columnName) {
        if (columnName == null)
            return null;
        if (!columnName.contains(GROUP_SEP))
            return columnName;
        return columnName.substring(0, columnName.indexOf(GROUP_SEP));
    }

    /**
     * Collects the display_name text of the entity's direct field children in document order; each
     * such field needs a display_name descendant.
     */
    private static List<String> getDisplayFieldsInCurrentEntity(Element entity) {
        List<String> toReturn = new ArrayList<String>();
        List<Element> templateElements = (List<Element>) entity.elements();
        for (Element el : templateElements) {
            if (el.getName().equalsIgnoreCase("field")) {
                toReturn.add(((Element) el.selectSingleNode("descendant::display_name")).getText());
            }
        }
        return toReturn;
    }

    /**
     * Case-insensitive: 'Name' matches 'name', 'Name#1' and 'Name$2' but not 'Names'.
     */
    private static List<String> getMatchingKeys(HashMap<String, String> map, String strToFind) {
        List<String> matchedKeys = new ArrayList<String>();
        for (String s : map.keySet()) {
            if (s.equalsIgnoreCase(strToFind) || StringUtils.startsWithIgnoreCase(s, strToFind + GROUP_SEP)
                    || StringUtils.startsWithIgnoreCase(s, strToFind + MULTI_VALUE_SEP)) {
                matchedKeys.add(s);
            }
        }
        return matchedKeys;
    }

    public static Map<String, Object> recordToColumnMap(Record r) {

        Document xmlDoc = r.getDocument();

        Element primaryEntity = (Element) xmlDoc.selectSingleNode("//descendant-or-self::entityList/entity");

        return null;
    }

    /**
     * Returns name/value pairs for this entity's fields plus, when it has child entities, one map
     * from 'group#occurrence' to each child's list, with names already carrying that occurrence.
     */
    public static List<Object> constructFieldValueList(Template t, Element entity) {
        List<Object> toReturn = new ArrayList<Object>();
        // One map is shared by all child entities of this element and is added to the result once.
        Map<String, List<Object>> fieldGroupMap = new HashMap<String, List<Object>>();
        // Occurrences are counted per group name in document order, starting at 1.
        Map<String, Integer> fieldGroupOccurrences = new HashMap<String, Integer>();
        List<Element> children = (List<Element>) entity.elements();
        boolean isFieldAdded = false;
        boolean isEntityAdded = false;
        for (Element el : children) {

            if (el.getName().equalsIgnoreCase("field")) {
                String fieldName = el.attributeValue("name");
                String displayName = t.getDisplayName(fieldName);
                if (displayName != null) {
                    // Fields with a display name but no template field definition add no columns.
                    if (t.getField(fieldName) != null) {
                        List<Element> valueNodes = el.selectNodes("./value");
                        int n = valueNodes.size();
                        for (int i = 0; i < n; i++) {
                            // A single value keeps the display name; three values give 'Phone$1',
                            // 'Phone$2', 'Phone$3'.
                            toReturn.add(new NameValuePair(
                                    n > 1 ? displayName + MULTI_VALUE_SEP + (i + 1) : displayName,
                                    valueNodes.get(i).getText()));
                            isFieldAdded = true;
                        }
                    }
                }
            } else if (el.getName().equalsIgnoreCase("entity")) {
                String fieldGroupName = el.attributeValue("name");
                int occurrence = 0;
                if (!fieldGroupOccurrences.containsKey(fieldGroupName)) {
                    occurrence = 1;
                    fieldGroupOccurrences.put(fieldGroupName, occurrence);
                } else {
                    occurrence = fieldGroupOccurrences.get(fieldGroupName);
                    occurrence++;
                    fieldGroupOccurrences.put(fieldGroupName, occurrence);
                }
                List<Object> thisGroup = constructFieldValueList(t, el);
                // A child entity that produced no columns comes back null and is left out of the
                // map.
                thisGroup = addGroupIdToHeadings(thisGroup, occurrence);
                if (thisGroup != null) {
                    fieldGroupMap.put(fieldGroupName + GROUP_SEP + occurrence, thisGroup);
                }
                // After the first add, the list holds this same map object, so later child
                // entities only fill it in.
                if (!toReturn.contains(fieldGroupMap) && !fieldGroupMap.isEmpty()) {
                    toReturn.add(fieldGroupMap);
                    isEntityAdded = true;
                }
            }
        }
        // A pure container entity gets one empty column for the first template field that belongs
        // to it and has a display name, so it still has a place in the heading row.
        if (isEntityAdded && !isFieldAdded) {
            String entityName = entity.attributeValue("name");
            List<String> fieldList = t.getFieldList();
            for (String f : fieldList) {
                if (StringUtils.equals(t.getEntityName(f), entityName)) {
                    String displayName = t.getDisplayName(f);
                    if (displayName != null) {
                        toReturn.add(new NameValuePair(displayName, ""));
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Inserts '#groupId' right after the field or group name in every heading, recursing into
     * nested maps. Repeated at each enclosing level, this puts the outermost occurrence first,
     * e.g. 'Street#2' inside occurrence 1 becomes 'Street#1#2'. Returns null for a null or empty
     * list.
     */
    private static List<Object> addGroupIdToHeadings(List<Object> headings, int groupId) {
        if (headings != null && headings.size() != 0) {

            ListIterator<Object> i = headings.listIterator();
            while (i.hasNext()) {
                Object h = i.next();
                if (h instanceof NameValuePair) {
                    NameValuePair fv = (NameValuePair) h;

                    // Pairs with an empty name are left unchanged.
                    if (StringUtils.isEmpty(fv.getName()))
                        continue;

                    String columnName = fv.getName();
                    String fieldName = getFieldNameFromHeading(columnName);

                    String multiValueIdPart = getMultivalueIdPart(columnName);
                    // idPart is whatever follows the name, such as '#2' or '#2$3', and is kept
                    // after the new id.
                    String idPart = columnName.substring(fieldName.length());
                    if (StringUtils.isNotEmpty(multiValueIdPart)) {
                        // Without '#', the '$' index is still part of fieldName, so it is cut off
                        // and added back after the id: 'Phone$2' with id 1 becomes 'Phone#1$2'.
                        if (fieldName.indexOf(MULTI_VALUE_SEP) > -1) {
                            fv.setName(fieldName.substring(0, fieldName.indexOf(MULTI_VALUE_SEP)) + GROUP_SEP + groupId
                                    + idPart + multiValueIdPart);
                        } else {
                            fv.setName(fieldName + GROUP_SEP + groupId + idPart);
                        }
                    } else {
                        fv.setName(fieldName + GROUP_SEP + groupId + idPart);
                    }

                    i.set(fv);

                } else if (h instanceof HashMap) {
                    Map<String, List<Object>> fieldGroupMap = (Map<String, List<Object>>) h;
                    Map<String, List<Object>> newFieldGroupMap = new HashMap<String, List<Object>>();
                    Iterator<Map.Entry<String, List<Object>>> gi = fieldGroupMap.entrySet().iterator();
                    while (gi.hasNext()) {
                        Map.Entry<String, List<Object>> entry = gi.next();
                        // Entries are moved out of the old map as they are renamed; the new map
                        // replaces it in the list.
                        gi.remove();
                        List<Object> updatedList = addGroupIdToHeadings(entry.getValue(), groupId);
                        String columnName = entry.getKey();
                        String groupName = getFieldNameFromHeading(columnName);
                        String idPart = columnName.substring(groupName.length());
                        newFieldGroupMap.put(groupName + GROUP_SEP + groupId + idPart, updatedList);
                    }
                    i.set(newFieldGroupMap);
                }
            }
        } else {
            return null;
        }
        return headings;
    }

    /**
     * Returns the name part of a heading: 'Street#1#2' gives 'Street'. Returns null only for an
     * empty string, since the pattern matches any non-empty text.
     */
    private static String getFieldNameFromHeading(String columnName) {

        Pattern headingPattern = Pattern.compile("(.+)((#\\d+)*)");
        String fieldName = null;
        Matcher m = headingPattern.matcher(columnName);
        if (m.find()) {
            String[] tokens = columnName.split("#");
            fieldName = tokens[0];
            // walk back over trailing numeric group ids; the first non-numeric token is the name
            for (int i = tokens.length - 1; i > 1; i--) {
                try {
                    Integer.parseInt(StringUtils.substringBefore(tokens[i], MULTI_VALUE_SEP));
                } catch (Exception e) {
                    fieldName = tokens[i];
                    break;
                }
            }
        }

        return fieldName;
    }

    /**
     * Flattens nested heading lists depth-first into flist, skipping nulls and maps; returns null
     * for a null or empty input.
     */
    private static List<String> normalizeHeadingMap(List<Object> hmap, List<String> flist) {
        if (hmap == null || hmap.isEmpty()) {
            return null;
        }
        if (flist == null)
            flist = new ArrayList<String>();
        for (Object o : hmap) {
            if (o instanceof String) {
                flist.add((String) o);
            } else if (o instanceof List) {
                normalizeHeadingMap((List<Object>) o, flist);
            }
        }
        return flist;

    }

    /**
     * Passes a lone column through unchanged and sorts each run of adjacent columns with the same
     * cleaned name by their own id. For example, [Name, Phone#2, Phone#1, Age] becomes [Name,
     * Phone#1, Phone#2, Age].
     */
    private static List<String> sortElementsInGroup(List<String> fieldList) {

        Stack<String> holder = new Stack<String>();
        List<String> toReturn = new ArrayList<String>();

        if (fieldList == null)
            return null;

        for (String f : fieldList) {
            if (holder.isEmpty()) {
                holder.push(f);
            } else {
                String top = holder.peek();
                if (cleanFieldName(top).equals(cleanFieldName(f))) {
                    holder.push(f);
                } else {
                    if (holder.size() == 1) {
                        toReturn.add(holder.pop());
                        holder.push(f);
                    } else {
                        List<String> columnNames = new ArrayList<String>();
                        // Popping reverses the run; the sort below restores the id order.
                        while (!holder.isEmpty()) {
                            columnNames.add(holder.pop());
                        }
                        sortCsvColumnNameIds(columnNames);
                        toReturn.addAll(columnNames);
                        holder.push(f);
                    }
                }
            }
        }
        // Flushes the last run, which the loop never reaches a different name to close.
        if (!holder.isEmpty()) {
            List<String> columnNames = new ArrayList<String>();
            while (!holder.isEmpty()) {
                columnNames.add(holder.pop());
            }
            sortCsvColumnNameIds(columnNames);
            toReturn.addAll(columnNames);
        }
        return toReturn;
    }

    private static void sortCsvColumnNameIds(List<String> columnNames) {
        if (columnNames == null)
            return;

        // Compares the numeric value of each column's own id; a missing id counts as 0, and a
        // non-numeric id leaves that side, and any side not yet parsed, at 0.
        Comparator<String> ColumnNameSortComparator = new Comparator<String>() {
            public int compare(String cn1, String cn2) {
                String sOid1 = getSelfIdPart(cn1);
                String sOid2 = getSelfIdPart(cn2);
                int oid1 = 0;
                int oid2 = 0;
                try {
                    // substring(1) drops the leading '#' before parsing.
                    oid1 = (sOid1 == null || sOid1.isEmpty()) ? 0 : Integer.valueOf(sOid1.substring(1));
                    oid2 = (sOid2 == null || sOid2.isEmpty()) ? 0 : Integer.valueOf(sOid2.substring(1));
                } catch (NumberFormatException nfe) {
                    // ignore
                }
                return oid1 - oid2;
            }
        };
        columnNames.removeAll(Collections.singleton(null));
        // Collections.sort is stable, so columns with equal ids keep their relative order.
        Collections.sort(columnNames, ColumnNameSortComparator);

    }

    /**
     * Orders a flat list of column names as the template's field and group structure would, then
     * sorts repeated columns by id. Returns null when the heading map is empty.
     */
    public static List<String> sortFieldList(Schema s, List<String> fieldList) {

        List<String> orderedFieldList = new ArrayList<String>();
        Document templateXml = s.getTemplate().getDocument();
        // A column that matches no template field keeps the columns in the given order.
        Element primaryEntity = (Element) templateXml.selectSingleNode("//descendant-or-self::entities/entity");
        HashMap<String, String> headings = new HashMap<String, String>();
        // Blank names are dropped and duplicates collapse into one map key.
        for (String f : fieldList) {
            if (StringUtils.isNotBlank(f))
                headings.put(f, "");
        }

        List<Object> headingMap = new ArrayList<Object>();
        try {
            headingMap = CsvMapper.buildHeadingMap(headings, primaryEntity, "");
        } catch (Exception e) {
            e.printStackTrace();
            headingMap = new ArrayList<Object>(fieldList);
        }
        // May yield null when no headings were matched, and sortElementsInGroup then passes that
        // null through.
        orderedFieldList = normalizeHeadingMap(headingMap, orderedFieldList);
        try {
            orderedFieldList = sortElementsInGroup(orderedFieldList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderedFieldList;

    }

    /**
     * A column is internal when it is a SearchDAO or Export internal key, or when its text before
     * the first ':' is an Export internal key.
     */
    public static boolean isInternal(String field) {
        return SearchDAO.INTERNAL.isKey(field) || Export.INTERNAL.isKey(field)
                || (field.contains(":") && Export.INTERNAL.isKey(field.substring(0, field.indexOf(":"))));
    }
}
