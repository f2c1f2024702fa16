/*
 * Carries one uploader record between the editor and the uploader as an inscribeMediaRecord XML
 * element. JAXB fills it through the no-argument constructor and the setters; code can build it at
 * once with the four-argument constructor, which leaves media unset.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One record as the uploader sees it: the record id, its collection, the requested field values
 * and the media it describes (or, for an authority record, no media).
 */
@XmlRootElement(name = "inscribeMediaRecord")
public class InscribeMediaRecord {

	private String recordId;
	private LunaCollectionId lunaCollectionId;
	/**
	 * Starts empty and keeps insertion order, but the constructor and setter store the given map
	 * itself in its place, a null one included.
	 */
	private Map<String, Object> fieldValueMap = new LinkedHashMap<String, Object>();
	private boolean authority = false;
	private Media media;

	/**
	 * Needed by JAXB to create the object before setting its properties.
	 */
	public InscribeMediaRecord() {
	}

	public InscribeMediaRecord(String recordId, LunaCollectionId lunaCollectionId, Map<String, Object> fieldValueMap,
			boolean authority) {
		this.recordId = recordId;
		this.lunaCollectionId = lunaCollectionId;
		this.fieldValueMap = fieldValueMap;
		this.authority = authority;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}

	public Map<String, Object> getFieldValueMap() {
		return fieldValueMap;
	}

	public void setFieldValueMap(Map<String, Object> fieldValueMap) {
		this.fieldValueMap = fieldValueMap;
	}

	public boolean isAuthority() {
		return authority;
	}

	public void setAuthority(boolean authority) {
		this.authority = authority;
	}

	/**
	 * Puts the media in an element named "media" when the record is written as XML.
	 */
	@XmlElement(name = "media")
	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}
}
