package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

/**
 * Thrown when the user's credentials do not permit access to the requested media or collection.
 * Unchecked, like the other data access failures the facade and the DAOs throw.
 */
public class InsufficientPermissionException extends DataAccessException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; no cause can be attached.
	 */
	public InsufficientPermissionException(String msg) {
		super(msg);
	}
}
