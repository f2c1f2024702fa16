package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatch;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML wrapper of a list of media batches, as sent to the uploader.
 */
@XmlRootElement(name = "mediaBatchList")
public class MediaBatchList {

	/**
	 * Starts as an empty list, so a new wrapper never hands out null. The setter keeps the given
	 * list as it is.
	 */
	private List<MediaBatch> mediaBatches = new ArrayList<MediaBatch>();

	public MediaBatchList() {
	}

	/**
	 * Each batch is written as its own repeated mediaBatch element, with no element around the
	 * whole list.
	 */
	@XmlElement(name = "mediaBatch")
	public List<MediaBatch> getMediaBatches() {
		return mediaBatches;
	}

	public void setMediaBatches(List<MediaBatch> mediaBatches) {
		this.mediaBatches = mediaBatches;
	}
}
