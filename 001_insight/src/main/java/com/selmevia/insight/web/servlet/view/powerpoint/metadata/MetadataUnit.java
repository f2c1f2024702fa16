/*
 * Holds one block of slide metadata: an optional title, a list of subtitles and parallel lists of
 * field names and values that are always added in pairs. Readers walk the pairs by index, using
 * the size of the name list as the bound.
 */
package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetadataUnit {

    protected String title = null;
    protected List<String> subtitles = null;

    protected List<String> fieldNames = null;
    protected List<String> fieldValues = null;

    public MetadataUnit() {
        this.subtitles = new ArrayList<String>();

        this.fieldNames = new ArrayList<String>();
        this.fieldValues = new ArrayList<String>();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    public void addSubtitle(String st) {
        this.subtitles.add(st);
    }

    public List<String> getSubtitles() {
        return this.subtitles;
    }

    public void addFieldNameValue(String n, String v) {
        this.fieldNames.add(n);
        this.fieldValues.add(v);
    }

    /**
     * An index past the names gives an array of two nulls; a name without a matching value leaves
     * the second slot null.
     */
    public String[] getFieldNameValue(int index) {
        String[] nameValue = new String[2];
        if (index < this.fieldNames.size()) {
            nameValue[0] = this.fieldNames.get(index);

            if (index < this.fieldValues.size()) {
                nameValue[1] = this.fieldValues.get(index);
            }
        }
        return nameValue;
    }

    public List<String> getFeildNames() {
        return fieldNames;
    }

    public List<String> getFieldValues() {
        return fieldValues;
    }
}
