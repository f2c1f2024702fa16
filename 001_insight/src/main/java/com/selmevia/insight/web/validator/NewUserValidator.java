/*
 * Validates a registration User. Username, first name, last name and email each pass a required
 * and maximum-length check before their pattern check, and username and email are then looked up
 * through the InsightFacade to reject values already in use. Password length and the match with
 * the request's confirmation run regardless, and lookup and mismatch failures become global
 * errors.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.Errors;

public class NewUserValidator extends BaseValidator {

	private InsightFacade insight;

	private static final Log log = LogFactory.getLog(NewUserValidator.class);

	/**
	 * Starts with a letter, has a letter or digit on both sides of the @, and ends with a dot
	 * followed by at least two letters.
	 */
	private static final String EMAIL_REGEX_FILTER = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";			
	
	private static final String USERNAME_FILTER = "^[a-zA-Z0-9][@\\w\\.\\-\\ ]*$";
	private static final String FIRST_NAME_FILTER = "^[a-zA-Z][a-zA-Z\\ \\-\\.\\,]*$";
	private static final String LAST_NAME_FILTER = "^[a-zA-Z][a-zA-Z\\ \\-\\.\\,]*$";
	
	public boolean supports(Class c) {
		return User.class.equals(c);
	}
	
	public void validate(Object obj, Errors errors, HttpServletRequest request) {
		if (obj instanceof User) {
			User user = (User)obj;
			Locale locale = request.getLocale();
			
			if(validateMaxLength("register.username", "username", user.getUsername(), 50, true, errors, locale)){
				validateRegex("register.username", "username", user.getUsername(), USERNAME_FILTER, errors, locale);
				// Runs even when the pattern check fails, and reject leaves the message untied to
				// the username field.
				if (insight.isUsernameTaken(user.getUsername())) {
					String errorMessage = messageSource.getMessage("register.username.unavailable", null, locale );
					errors.reject(null, errorMessage);
				}
			}
			validateLength("register.password", "password", user.getPassword(), 8, 20, true, errors, locale);
			// The confirmation is read from a request parameter rather than from the User, and
			// this runs even if the length check failed.
			validatePasswordEquality(user.getPassword(), ParameterManager.getPasswordConfirm(request), errors, locale);
			if(validateMaxLength("register.first.name", "firstName", user.getFirstName(), 25, true, errors, locale)){
				validateRegex("register.first.name", "firstName", user.getFirstName(), FIRST_NAME_FILTER, errors, locale);
			}
			if(validateMaxLength("register.last.name", "lastName", user.getLastName(), 25, true, errors, locale)){
				validateRegex("register.last.name", "lastName", user.getLastName(), LAST_NAME_FILTER, errors, locale);
			}
			if( validateMaxLength("register.email", "email", user.getEmail(), 50, true, errors, locale)){
				validateRegex("register.email", "email", user.getEmail(), EMAIL_REGEX_FILTER, errors, locale);
				// Like the username lookup, this runs after a failed pattern match too, and the
				// remote address goes along with the email.
				if (insight.isUserEmailTaken(user.getEmail(), request.getRemoteAddr())) {
					String errorMessage = messageSource.getMessage("register.email.unavailable", null, locale );
					errors.reject(null, errorMessage);
				}
			}

		} else {
			// Any other target adds no error.
			log.info("Expecting User not " + obj);
		}

	}

	/**
	 * String.equals makes a null confirmation count as a mismatch.
	 */
	public boolean validatePasswordEquality(String pass, String confirm, Errors errors, Locale locale) {
		if (!pass.equals(confirm)) {
			String errorMessage = messageSource.getMessage("register.password.confirm.mismatch", null, locale );
			errors.reject(null, errorMessage);
			
			return false;
		}
		return true;
	}
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

}
