package com.selmevia.orion.editor.exceptions;

/**
 * An error of the editor's REST API carrying the HTTP status to answer with; the message reads
 * "status:text", which the API's exception handler splits again.
 */
public class RestApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * For example, 404 and "No such record" give the message "404:No such record".
	 */
	public RestApiException(int statusCode, String message) {
		super(statusCode + ":" + message);
	}
}
