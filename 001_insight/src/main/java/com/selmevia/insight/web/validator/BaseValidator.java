package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.utils.UrlUtils;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Base for the web validators. Subclasses call the validate* helpers, which each record at most
 * one field error and return false when they do.
 */
public abstract class BaseValidator implements Validator {
	protected AbstractMessageSource messageSource;

	/**
	 * Explicitly implemented so that the subclasses only have to implement
	 * the method with the HttpServletRequest parameter.
	 */
	@Override
	public void validate(Object target, Errors errors) {
		// Reads the request bound to the current thread, so this only works inside a
		// Spring-handled web request. Outside one, currentRequestAttributes throws
		// IllegalStateException.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
		validate(target, errors, request);
	}

	/**
	 * Subclasses must implement this method.
	 * @param target - The object to perform validation upon
	 * @param errors - The Spring Errors object
	 * @param request - The HttpServletRequest
	 */
	public abstract void validate(Object target, Errors errors, HttpServletRequest request);
	
	/**
	 * Utility method that adds the current field's display name to list of provided params
	 * and returns an error message
	 * 
	 * @param errorMessagekey - key for loading proper error message
	 * @param extraArgs - extra arguments for error message
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 */
	protected void processError(String errorMessagekey, Object[] extraArgs, String displayNameKey, String fieldName, Errors errors, Locale locale) {
		// The display name is resolved first so it can become argument {0} of the error message.
		// Extra arguments follow, so min and max appear as {1} and {2}.
		String displayName = messageSource.getMessage(displayNameKey, null, locale);
		// ArrayUtils.add with a null array yields a one-element array holding just the display
		// name.
		Object[] args = ArrayUtils.add(extraArgs, 0, displayName);
		String fullMessage = messageSource.getMessage(errorMessagekey, args, locale);
		// A null error code is passed, so the field error carries only the already-resolved
		// message text.
		errors.rejectValue(fieldName, null, fullMessage);
	}
	
	/**
	 * Method to check that a field is required.
	 * 
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param value - The fields value
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 */
	public boolean validateRequired(String displayNameKey, String fieldName, String value, Errors errors, Locale locale) {
		
		// Whitespace-only input counts as missing, so "   " is rejected just like null.
		if (value == null || value.trim().equals("")) {
			processError("validation.required", null, displayNameKey, fieldName, errors, locale);
			return false;
		}
		return true;
	}
	
	/**
	 * Validation method to ensure that a field's length is within the desired range
	 * 
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param value - The fields value
	 * @param min - The minimum allowable length
	 * @param max - The maximum allowable length
	 * @param required - boolean to indicate if this field is required or not
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 */
	public boolean validateLength(String displayNameKey, String fieldName, String value, int min, int max, boolean required, Errors errors, Locale locale) {
		// When required is false, validation still proceeds to value.trim() below, so the caller
		// must not pass null.
		if (required && !validateRequired(displayNameKey, fieldName, value, errors, locale)) {
			return false;
		}
		// Length is measured after trimming, and an empty value is exempt from the range check.
		// For example, with min 2 and max 8, "" passes and " a " fails with length 1.
		if (value.trim().length() != 0 && (value.trim().length() < min || value.trim().length() > max)) {
			processError("validation.invalid.length", new Object[]{min, max}, displayNameKey, fieldName, errors, locale);
			return false;
		}
		
		return true;
	}

	/**
	 * Validation method to ensure that a field's length is under a desired max
	 * 
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param value - The fields value
	 * @param max - The maximum allowable length
	 * @param required - boolean to indicate if this field is required or not
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 */
	public boolean validateMaxLength(String displayNameKey, String fieldName, String value, int max, boolean required, Errors errors, Locale locale) {
		// Same rule as validateLength: value must be non-null when required is false.
		if (required && !validateRequired(displayNameKey, fieldName, value, errors, locale)) {
			return false;
		}
		// An empty trimmed value always passes, because emptiness is left to the required check.
		if (value.trim().length() != 0 && value.trim().length() > max) {
			processError("validation.invalid.maxlength", new Object[]{max}, displayNameKey, fieldName, errors, locale);
			return false;
		}
		
		return true;
	}

	/**
	 * Validation method to ensure that a field's length is over a desired min 
	 * 
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param value - The fields value
	 * @param min - The minimum allowable length
	 * @param required - boolean to indicate if this field is required or not
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 */
	public boolean validateMinLength(String displayNameKey, String fieldName, String value, int min, boolean required, Errors errors, Locale locale) {
		// Same rule as validateLength: value must be non-null when required is false.
		if (required && !validateRequired(displayNameKey, fieldName, value, errors, locale)) {
			return false;
		}
		// Whitespace-only input passes here when not required, even though its trimmed length of 0
		// is below min.
		if (value.trim().length() != 0 && value.trim().length() < min) {
			processError("validation.invalid.minlength", new Object[]{min}, displayNameKey, fieldName, errors, locale);
			return false;
		}
		
		return true;
	}

	/**
	 * Validation method to ensure that a field's value matches the desired regular expression
	 * 
	 * @param displayNameKey
	 * @param fieldName
	 * @param value
	 * @param regex - regular expression to use as a filter 
	 * @param errors
	 * @param locale
	 * @return - true if value matches given regex
	 */
	public boolean validateRegex(String displayNameKey, String fieldName, String value, String regex, Errors errors, Locale locale) {
		// Pattern.matches must match the whole value, and value must be non-null.
		if (!Pattern.matches(regex, value)) {
			processError("validation.invalid.regex", null, displayNameKey, fieldName, errors, locale);
			return false;
		}
		return true;
	}
	
	/**
	 * Validation method to ensure that a field's value contains no invalid characters
	 * @param displayNameKey - The key by which to retrieve the fields' display name
	 * @param fieldName - The fields name
	 * @param value - The fields value
	 * @param errors - Spring errors object to append the error message
	 * @param locale - Locale by which to retrieve the display name from the property file
	 * @return - true if value is considered safe
	 */
	public boolean validateXssSafe(String displayNameKey, String fieldName, String value, Errors errors, Locale locale) {
		String safe = UrlUtils.sanitize(value);
		// The comparison ignores case, so sanitizing that only changes letter case still passes.
		// Any other change to the value is reported as an error.
		if (!safe.equalsIgnoreCase(value)) {
			processError("validation.improper.name", null, displayNameKey, fieldName, errors, locale);
			return false;
		}
		return true;
	}

	public void setMessageSource(AbstractMessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
