/*
 * Validates a MediaGroup: the display name must be 1 to 50 trimmed characters and match its
 * UrlUtils.sanitize output ignoring case, the description gets the same sanitize check, and the
 * password is optional.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.MediaGroup;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;

public class MediaGroupValidator extends BaseValidator {
	/**
	 * Bean property names passed to Errors.rejectValue.
	 */
	protected String name = "displayName";
	protected String pw = "password";
	protected String desc = "description";

	public void validate(Object target, Errors errors, HttpServletRequest request) {
		MediaGroup mg = (MediaGroup)target;
		validateLength("mediaGroups.properties.name", name, mg.getDisplayName(), 1, 50, true, errors, request.getLocale());
		validateXssSafe("mediaGroups.properties.name", name, mg.getDisplayName(), errors, request.getLocale());
		validateXssSafe("mediaGroups.properties.description", desc, mg.getDescription(), errors, request.getLocale());
		// Not required, so a blank password passes, because the range check is skipped when the
		// trimmed value is empty.
		validateLength("mediaGroups.properties.password", pw, mg.getPassword(), 2, 8, false, errors, request.getLocale());
	}
	
	public boolean supports(Class clazz) {
		return MediaGroup.class.equals(clazz);
	}

}
