/*
 * Task that carries the parameters of a find-and-replace run. populateFromRequest fills them from
 * HTTP request parameters, and isValid checks the required ones. execute passes them, with the
 * inherited schema, type, entity name, user and log, to Editor.findAndReplace in VALUE mode.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.orion.editor.controllers.ControllerHelper;
import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class FindAndReplaceTask extends GenericTask {

	public String query;
	public String findField;
	public String findValue;
	public String replaceField;
	public String replaceValue;

	@Override
	public boolean isValid() {
		// findField, findValue and replaceField must be non-empty; query and replaceValue may be
		// null or empty.
		if(StringUtils.isEmpty(getFindField()) || StringUtils.isEmpty(getFindValue()) ||
				StringUtils.isEmpty(getReplaceField())) {
				return false;
		}
		return true;
	}

	/**
	 * A parameter absent from the request sets its field to null, which isValid then rejects for
	 * the required fields.
	 */
	public void populateFromRequest(HttpServletRequest request) {
		setQuery(request.getParameter(ControllerHelper.params.QUERY.toString()));
		setFindField(request.getParameter(ControllerHelper.params.FINDFIELD.toString()));
		setFindValue(request.getParameter(ControllerHelper.params.FINDVAL.toString()));
		setReplaceField(request.getParameter(ControllerHelper.params.FINDFIELD.toString()));
		setReplaceValue(request.getParameter(ControllerHelper.params.REPVAL.toString()));
	}

	@Override
	public void execute() throws Exception {
		// Passes findField as the field to search, findValue as the text to find and replaceValue
		// as its replacement.
		inscribe.findAndReplace(schema, type, entityName, query, findField, findValue,
				replaceValue, Editor.replaceMode.VALUE, user, logobject);
	}

	public String getFindField() {
		return findField;
	}

	public void setFindField(String findField) {
		this.findField = findField;
	}

	public String getFindValue() {
		return findValue;
	}

	public void setFindValue(String findValue) {
		this.findValue = findValue;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getReplaceField() {
		return replaceField;
	}

	public void setReplaceField(String replaceField) {
		this.replaceField = replaceField;
	}

	public String getReplaceValue() {
		return replaceValue;
	}

	public void setReplaceValue(String replaceValue) {
		this.replaceValue = replaceValue;
	}

}
