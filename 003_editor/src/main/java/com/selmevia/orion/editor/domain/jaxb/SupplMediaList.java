/*
 * Pairs a parent name with the MediaBatchElement list that belongs to it, as a bean that JAXB and
 * Jackson can read and write through its no-argument constructor and getter/setter pairs.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatchElement;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The supplementary batch elements of one source media (named by its file name).
 */
@XmlRootElement(name = "supplMedia")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplMediaList {

	private String parentName;
	/**
	 * Each element is written as a batchElement element; the list stays null until set, and the
	 * setter keeps the given list, not a copy.
	 */
	private List<MediaBatchElement> batchElements;

	/**
	 * Both fields start null here, so a parent name or element list left unset stays null.
	 */
	public SupplMediaList() {
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	@XmlElement(name = "batchElement")
	public List<MediaBatchElement> getBatchElements() {
		return batchElements;
	}

	public void setBatchElements(List<MediaBatchElement> batchElements) {
		this.batchElements = batchElements;
	}
}
