package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An error entry of a REST API answer (or the whole answer of a failed call): a code and a message.
 */
@XmlRootElement(name = "error")
public class RestError extends RestResponse {

	/**
	 * As a RestResponse it can sit among the results of RestResults, where it is written as an
	 * error element.
	 */
	private int code;
	private String message;

	public RestError() {
	}

	public RestError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
