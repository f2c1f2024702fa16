/*
 * Collects Sps records into an XML document whose spsList root gets one sps element per addSps
 * call, in call order.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Sps;
import com.selmevia.orion.editor.support.BaseXMLDoc;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SpsVo extends BaseXMLDoc {
    private static String SPSLIST = "spsList";

    private static String SPS = "sps";

    public SpsVo(){

        this.xmlDoc = DocumentHelper.createDocument();
        this.xmlDoc.addElement(SPSLIST);
    }

    public void addSps(Sps sps){

        Element root = this.xmlDoc.getRootElement();
        Element spsElement = root.addElement(SPS);
        spsElement.addElement("spsId").setText(sps.getSpsKey());
        spsElement.addElement("format").setText(sps.getFormat());
        spsElement.addElement("mediaType").setText(String.valueOf(sps.getMediaType()));
        spsElement.addElement("resoultionSize").setText(String.valueOf(sps.getResolutionSize()));
        // A null URL is written as an empty url element, so every sps element has all five
        // children.
        spsElement.addElement("url").setText((sps.getUrl() == null) ? "" : sps.getUrl());

    }

}
