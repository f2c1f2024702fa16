package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

/**
 * Thrown when a user cannot be authenticated or is denied access to an item (login failed, user disabled, access refused).
 * Unchecked, like the other data access failures the facade and the DAOs throw.
 */
public class AuthenticationFailureException extends DataAccessException {

	/**
	 * Fixed at 1 so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * DataAccessException has no no-argument constructor, so every instance carries a message.
	 */
	public AuthenticationFailureException(String msg) {
		super(msg);
	}
}
