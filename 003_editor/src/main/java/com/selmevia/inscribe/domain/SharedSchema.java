package com.selmevia.inscribe.domain;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * The schema document of an editor collection (its fields and settings) as shared with the library
 * front end.
 */
public class SharedSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Document document;

	/**
	 * Parses the schema XML the editor serves.
	 */
	public SharedSchema(String xml) throws DocumentException {
		// Malformed XML fails here with a DocumentException, not later in toXML.
		this.document = DocumentHelper.parseText(xml);
	}

	public String toXML() {
		// Written from the parsed document, so the text may differ in form from the XML given.
		return document.asXML();
	}
}
