package com.selmevia.inscribe.domain.jaxb;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML wrapper of a map of strings (field names to display names, record ids to media ids, ...),
 * sent to and from the uploader. The map keeps its order.
 */
@XmlRootElement(name = "stringMap")
public class StringMap {

	/**
	 * LinkedHashMap keeps insertion order, so entries are written in the order they were put. The
	 * constructor and setter keep the given map as it is.
	 */
	private Map<String, String> fieldMap = new LinkedHashMap<String, String>();

	public StringMap() {
	}

	public StringMap(Map<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(Map<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}
}
