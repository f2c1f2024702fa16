package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.dao.exceptions.EmailFailureException;

/**
 * Sends the mails of the library to its users.
 */
public interface SendEmailDao {

	/**
	 * EmailFailureException is unchecked, so this clause only documents the failure.
	 */
	void sendForgotPassword(String email, String firstName, String password) throws EmailFailureException;

	void sendNewRegistrationEmail(String email, String username) throws EmailFailureException;
}
