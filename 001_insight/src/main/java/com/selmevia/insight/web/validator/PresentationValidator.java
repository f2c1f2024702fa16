/*
 * Validates a Presentation: the name must be non-blank and match its UrlUtils.sanitize output
 * ignoring case, the description gets the same sanitize check, and a non-blank password must be 2
 * to 8 trimmed characters. Every check runs, so one field can gather several errors.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.Presentation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;

public class PresentationValidator extends BaseValidator {
	/**
	 * Bean property names passed to Errors.rejectValue.
	 */
	protected String name = "displayName";
	protected String pw = "password";
	protected String desc = "description";

	public boolean supports(Class givenClass) {
		return Presentation.class.equals(givenClass);
	}

	public void validate(Object target, Errors errors, HttpServletRequest request) {
		Presentation p = (Presentation)target;
		validateRequired("presentations.create.name", name, p.getDisplayName(), errors, request.getLocale());
		validateXssSafe("presentations.create.name", name, p.getDisplayName(), errors, request.getLocale());
		validateXssSafe("presentations.create.description", desc, p.getDescription(), errors, request.getLocale());
		validateLength("presentations.create.password", pw, p.getPassword(), 2, 8, false, errors, request.getLocale());
	}
}
