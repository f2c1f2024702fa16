package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * An {@link ActionResponse} that carries a message (text for the user, or a value such as a
 * token or URL) and the status of the action.
 */
public class SimpleActionResponse implements ActionResponse, Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private Status status;

	/**
	 * The status may be null; getStatusCode handles that case.
	 */
	public SimpleActionResponse(String message, Status status) {
		this.message = message;
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public int getStatusCode() {
		// A response with no status reports the same code as FAILED.
		return (status == null) ? Status.FAILED.getCode() : status.getCode();
	}

	@Override
	public String toString() {
		return "SimpleActionResponse[status=" + status + ", message=" + message + "]";
	}
}
