package com.selmevia.insight.core.domain;

/**
 * A user whose password lives in an outside directory (domain login); the front end does not
 * validate or change the password of such a user.
 */
public class DomainUser extends User {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no state; the subclass itself is what marks a user as a domain login.
	 */
	public DomainUser() {
		super();
	}
}
