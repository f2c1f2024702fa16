/*
 * Carries a list of InscribeMediaRecord with a count for XML/JSON binding; the list constructor
 * derives the count from the list, while the setters change each field on its own.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMediaRecord;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Wraps a list of records with their media for the uploader's XML/JSON responses.
 */
@XmlRootElement(name = "inscribeMediaRecords")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InscribeMediaRecordList {

	/**
	 * The count is not kept in step with the list: a wrapper built from 3 records and then given 5
	 * through the setter still reports 3 until setCount is called.
	 */
	private int count;
	private List<InscribeMediaRecord> inscribeMediaRecords;

	/**
	 * JAXB and Jackson build the object with this before calling the setters; count starts at 0
	 * and the list at null.
	 */
	public InscribeMediaRecordList() {
	}

	/** A null list gives an empty wrapper with count 0. */
	public InscribeMediaRecordList(List<InscribeMediaRecord> inscribeMediaRecords) {
		this.inscribeMediaRecords = inscribeMediaRecords;
		this.count = inscribeMediaRecords == null ? 0 : inscribeMediaRecords.size();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Each record is written as a repeated inscribeMediaRecord element directly under the root,
	 * with no wrapping element for the list.
	 */
	@XmlElement(name = "inscribeMediaRecord")
	public List<InscribeMediaRecord> getInscribeMediaRecords() {
		return inscribeMediaRecords;
	}

	public void setInscribeMediaRecords(List<InscribeMediaRecord> inscribeMediaRecords) {
		this.inscribeMediaRecords = inscribeMediaRecords;
	}
}
