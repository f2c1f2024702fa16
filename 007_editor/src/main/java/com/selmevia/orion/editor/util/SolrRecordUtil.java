package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SolrRecordUtil {

    /**
     * This collapses all fields except ln_ prefixed ones from the configured
     * solr version back to the original.
     *
     * @param solrRecord
     * @return
     */
    public static LinkedHashMap<String, Object> SolrDocToFieldValueMap(Map<String, Collection<Object>> solrRecord,
            LinkedHashMap<String, Object> fieldValueMap, boolean includesInternals) {

        if (fieldValueMap == null) {
            fieldValueMap = new LinkedHashMap<>();
        }

        if (solrRecord == null) {
            return null;
        }

        for (String key : solrRecord.keySet()) {

            // Internal keys pass only when requested; the id key always passes.
            if (includesInternals || !SearchDAO.INTERNAL.isKey(key) || key.equals(SearchDAO.INTERNAL._ID.toString())) {
                // internal fields are skipped unless requested; the id is always kept

                if (fieldValueMap.containsKey(key)) {
                    // The existing value is looked up under the raw key but stored under the
                    // cleaned name, so merging only applies when a key already exists unsuffixed.
                    Object value = fieldValueMap.get(key);
                    List<Object> valueList = null;
                    if (value instanceof String) {
                        valueList = new ArrayList<>();
                        valueList.add((String) value);
                    } else if (value instanceof List) {
                        valueList = (List<Object>) value;
                    }
                    // A value that is neither a String nor a List leaves valueList null and throws
                    // here.
                    valueList.addAll(solrRecord.get(key));
                    fieldValueMap.put(cleanFieldName(key), valueList);
                } else {
                    fieldValueMap.put(
                            cleanFieldName(key),
                            solrRecord.get(key));
                }
            }
        }

        return fieldValueMap;
    }

    public static void constructFieldValueMap(SearchResponseDAO recordSearchResult,
            LinkedHashMap<String, Object> recordIdFieldValueMap,
            boolean includesInternals) {

        if (recordSearchResult != null && recordSearchResult.size() > 0) {

            int n = recordSearchResult.size();

            for (int i = 0; i < n; i++) {

                Map<String, Collection<Object>> record = recordSearchResult.getResults(i);

                LinkedHashMap<String, Object> solrFieldValueMap
                        = SolrRecordUtil.SolrDocToFieldValueMap(record, null, includesInternals);

                LinkedHashMap<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();

                // Throws if the record was null, since the conversion then returns null.
                for (Map.Entry<String, Object> entry : solrFieldValueMap.entrySet()) {

                    String field = entry.getKey();
                    if (field.equals(SearchDAO.INTERNAL._ID.toString())) {
                        fieldValueMap.put(field, entry.getValue());
                    } else if (SearchDAO.INTERNAL.isKey(field)) {

                        if (includesInternals) {
                            fieldValueMap.put(field, entry.getValue());
                        }
                        continue;
                    } else {
                        if (field != null && StringUtils.isNotBlank(field)) {
                            fieldValueMap.put(field, entry.getValue());
                        }
                    }
                }

                // Records are keyed by the first id value; a record without an id throws here, and
                // duplicate ids replace the earlier entry.
                recordIdFieldValueMap.put(((List<String>) fieldValueMap.get(SearchDAO.INTERNAL._ID.toString())).get(0), fieldValueMap);
            }
        }
    }

    /**
     * Clean up a solr suffixed field name. For example,
     * dc_title1_s_fullSearch1_rstring will become dc_title1_s_fullSearch1.
     * Names starting with "ln_" are left unchanged.
     *
     */
    public static String cleanFieldName(String name) {

        // Only the last suffix is dropped: "a_b_c" becomes "a_b", and a name without "_" is kept
        // as is.
        if (name.contains("_") && !name.startsWith("ln_")) {
            name = name.substring(0, name.lastIndexOf("_"));
        }

        return name;
    }

    public static String prependFieldToTerms(String input, String prefix, String delimiter) {

        // Blank input, fielded queries and match-all are returned untouched so no prefix is forced
        // onto them.
        if (StringUtils.isEmpty(input)
                || StringUtils.isBlank(input)
                || StringUtils.contains(input, ':')
                || StringUtils.equals(StringUtils.trim(input), "*:*")) {
            return input;
        }

        // A quoted phrase is prefixed once as a whole rather than word by word.
        if (StringUtils.startsWith(input, "\"") && StringUtils.endsWith(input, "\"")) {
            // quoted phrase
            return prefix + input;
        }

        // Split into terms by white space
        return prependTextToWords(input, prefix, delimiter);
    }

    /**
     * Breaks the input into words using whitespace. Adds the prefix to each
     * word. Parentheses are removed from the final query
     *
     * @param input
     * @param prefix
     * @param delimiter
     * @return
     */
    public static String prependTextToWords(String input, String prefix, String delimiter) {
        if (input == null) {
            return null;
        }

        // Remove parentheses
        input = input.replaceAll("[()]", "");

        // Split input string into substrings separated by one or more spaces
        String[] words = input.split("\\s+");

        // Delimiter tokens typed by the user are removed so they are not prefixed; with a null
        // delimiter nothing is removed.
        words = removeStringFromArray(words, delimiter);

        StringBuilder resultBuilder = new StringBuilder();

        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (resultBuilder.length() > 0) {
                // An empty delimiter falls back to a space, so "a b" with prefix "t:" gives "t:a
                // t:b".
                if (StringUtils.isNotEmpty(delimiter)) {
                    resultBuilder.append(delimiter);
                } else {
                    resultBuilder.append(" ");
                }
            }
            resultBuilder.append(prefix).append(word);
        }

        return resultBuilder.toString();
    }

    private static String[] removeStringFromArray(String[] array, String stringToRemove) {
        if (stringToRemove == null) {
            return array;
        }

        // Calculate the new length
        int newLength = 0;
        for (String str : array) {
            // The comparison trims both sides, so a delimiter of " AND " removes the word "AND".
            if (!str.trim().equals(stringToRemove.trim())) {
                newLength++;
            }
        }

        // Create a new array with the new length
        String[] newArray = new String[newLength];
        int index = 0;

        // Copy the strings that don't match stringToRemove to the new array
        for (String str : array) {
            if (!str.trim().equals(stringToRemove.trim())) {
                newArray[index++] = str;
            }
        }

        return newArray;
    }
}
