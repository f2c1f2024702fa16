package com.selmevia.insight.core.dao.exceptions;

/**
 * Thrown when a search query cannot be parsed, or when it leaves no collection to search in.
 * Checked: every caller that builds search criteria handles it.
 */
public class InvalidSearchQuery extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only: parse errors cannot be attached as the cause.
	 */
	public InvalidSearchQuery(String msg) {
		super(msg);
	}
}
