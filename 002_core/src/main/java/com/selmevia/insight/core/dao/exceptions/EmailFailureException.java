package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

/**
 * Thrown when an e-mail (forgotten password, registration) could not be sent.
 * Unchecked, like the other data access failures the facade and the DAOs throw.
 */
public class EmailFailureException extends DataAccessException {

	private static final long serialVersionUID = 1L;

	public EmailFailureException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying mail failure as the cause for the stack trace.
	 */
	public EmailFailureException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
