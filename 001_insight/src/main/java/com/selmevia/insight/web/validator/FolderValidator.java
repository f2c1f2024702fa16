/*
 * Validates a Folder by running BaseValidator's required check and its UrlUtils.sanitize
 * comparison on the folder name; both always run, so folderName can collect two errors.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.domain.Folder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;

public class FolderValidator extends BaseValidator {

	@Override
	public void validate(Object target, Errors errors, HttpServletRequest request) {
		Folder folder = (Folder)target;
		
		validateRequired("folders.properties.folderName", "folderName", folder.getFolderName(), errors, request.getLocale());
		validateXssSafe("folders.properties.folderName", "folderName", folder.getFolderName(), errors, request.getLocale());
		
	}

	public boolean supports(Class clazz) {
		// Identity test, so subclasses of Folder are not supported.
		return clazz == Folder.class;
	}

}
