/*
 * Validates a User's settings. First and last name each get a required 25-character check and a
 * pattern check, run independently. DomainUser instances skip password checks. For others the
 * password must be non-empty, and its 8 to 20 length is checked only when it differs from the
 * session user's password, so an unchanged stored value is not re-measured.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.DomainUser;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;

public class UserSettingsValidator extends BaseValidator {

	/**
	 * A letter first, then letters, spaces, hyphens, dots or commas.
	 */
	private static final String FIRST_NAME_FILTER = "^[a-zA-Z][a-zA-Z\\ \\-\\.\\,]*$";
	private static final String LAST_NAME_FILTER = "^[a-zA-Z][a-zA-Z\\ \\-\\.\\,]*$";

	public boolean supports(Class givenClass) {
		return User.class.equals(givenClass);
	}

	public void validate(Object target, Errors errors, HttpServletRequest request) {
		User u = (User)target;
		Locale locale = request.getLocale();

		validateMaxLength("userSettings.label.firstName", "firstName", u.getFirstName(), 25, true, errors, locale);
		validateMaxLength("userSettings.label.lastName", "lastName", u.getLastName(), 25, true, errors, locale);

		// Runs even if the length check failed, so a blank name gets both errors.
		validateRegex("userSettings.label.firstName", "firstName", u.getFirstName(), FIRST_NAME_FILTER, errors, locale);
		validateRegex("userSettings.label.lastName", "lastName", u.getLastName(), LAST_NAME_FILTER, errors, locale);

		if (!(u instanceof DomainUser)) { //Domain users skip password validation
			validatePasswordMatch("userSettings.label.password", "password", u.getPassword(), errors, locale);
			User currUser = (User) SessionManager.getAuthenticatedEntity(request);
			if (!StringUtils.equals(currUser.getPassword(), u.getPassword())) {
				validateLength("userSettings.label.password", "password", u.getPassword(), 8, 20, false, errors, locale);
			}
		}
	}

	private boolean validatePasswordMatch(String displayNameKey, String fieldName, String value, Errors errors, Locale locale) {
		if (StringUtils.isEmpty(value)) {
			// An empty value is reported under the mismatch message key.
			processError("userSettings.validation.password.mismatch", null , displayNameKey, fieldName, errors, locale);
			return false;
		}
		return true;
	}
}
