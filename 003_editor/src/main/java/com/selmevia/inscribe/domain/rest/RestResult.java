package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A successful entry of a REST API answer: the id of what was made or changed (a media id, a batch
 * id, ...), the record and media ids, a status and a message.
 */
@XmlRootElement(name = "result")
public class RestResult extends RestResponse {

	private String id;
	private String recordId;
	private String mediaId;
	/**
	 * An int, so it reads 0 when never set. The string fields stay null when unset.
	 */
	private int status;
	private String message;

	public RestResult() {
	}

	/**
	 * Argument order is id, record id, media id, status, message. The three ids are all strings,
	 * so the compiler will not catch them swapped.
	 */
	public RestResult(String id, String recordId, String mediaId, int status, String message) {
		this.id = id;
		this.recordId = recordId;
		this.mediaId = mediaId;
		this.status = status;
		this.message = message;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
