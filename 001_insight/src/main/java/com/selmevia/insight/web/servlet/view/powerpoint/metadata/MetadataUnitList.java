/*
 * Keeps metadata units in the order they are added; the getter hands out the live list itself, not
 * a copy.
 */
package com.selmevia.insight.web.servlet.view.powerpoint.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a list of related metadata
 */
public class MetadataUnitList {

    protected List<MetadataUnit> metadataUnitList = null;

    public MetadataUnitList() {
        this.metadataUnitList = new ArrayList<MetadataUnit>();
    }

    public void addMetadataUnit(MetadataUnit mu) {
        metadataUnitList.add(mu);
    }

    public List<MetadataUnit> getMetadataUnitList() {
        return this.metadataUnitList;
    }

    public int size() {
        return metadataUnitList.size();
    }

}
