package com.selmevia.orion.editor.domain.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The supplementary media of a batch, grouped by source media, for the uploader's responses.
 */
@XmlRootElement(name = "batchSupplMedias")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchSupplMediaList {

	/**
	 * count is kept apart from mediaSupplItems. Nothing here sets it from the list's size, so
	 * whoever fills the list keeps the two in step.
	 */
	private int count;
	private List<SupplMediaList> mediaSupplItems;

	public BatchSupplMediaList() {
	}

	/** count is the number of source media the list covers. */
	public BatchSupplMediaList(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Each SupplMediaList is written as a "supplMedia" element, the same name SupplMediaList uses
	 * as its own root.
	 */
	@XmlElement(name = "supplMedia")
	public List<SupplMediaList> getMediaSupplItems() {
		return mediaSupplItems;
	}

	public void setMediaSupplItems(List<SupplMediaList> mediaSupplItems) {
		this.mediaSupplItems = mediaSupplItems;
	}
}
