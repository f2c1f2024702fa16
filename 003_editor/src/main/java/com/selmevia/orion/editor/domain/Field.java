/*
 * Describes one field of a record template and turns it into a form definition. A field is built
 * either directly or from a template field element; the element constructor chains to the direct
 * one, so the viewer flag first gets its default from the value type and then the element may
 * override it. Unknown or missing fType and text_box_type values fall back to STRING and SINGLE.
 * toJSONFormObject reads the stored type, flags and validation element to build the inputEx object
 * for the record editor.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * One field of a record template: its name, display name, value type and the publishing flags
 * (displayed in the viewer, searchable, sortable) read from the template's field element.
 */
public class Field {

	private String entityName;
	private String name;
	private String display;
	private Template.fieldType fieldType;
	private Template.textBoxType textBoxType = Template.textBoxType.SINGLE;
	private boolean isLUNAViewerEnabled;
	private boolean isLUNASearchable = false;
	private boolean isLUNASortable = false;
	private boolean required = false;
	private Element validation = null;

	public Field(String entityName, String name, String display, Template.fieldType fieldType) {
		this.entityName = entityName;
		this.name = name;
		this.display = display;
		this.fieldType = fieldType;
		// Only a HIDDEN field starts out not shown in the viewer; the element constructor may
		// still change this.
		this.isLUNAViewerEnabled = fieldType != Template.fieldType.HIDDEN;
	}

	/** Reads a template field element (fType and name attributes, flag child elements); the name is cleaned. */
	Field(String entityName, Element fieldEl) {
		// The display name passed here is null and is set just below. The name is cleaned first,
		// so "Date Made" is stored as "date_made".
		this(entityName, Template.cleanName(fieldEl.attributeValue("name")), null, parseType(fieldEl.attributeValue("fType")));
		this.display = StringUtils.defaultString(fieldEl.elementText("display_name"), name);
		if (fieldEl.element("display") != null) {
			// Only a present display element overrides the type default; any text other than
			// "true" (ignoring case) makes it false.
			this.isLUNAViewerEnabled = Boolean.parseBoolean(fieldEl.elementTextTrim("display"));
		}
		this.isLUNASearchable = Boolean.parseBoolean(fieldEl.elementTextTrim("searchable"));
		this.isLUNASortable = Boolean.parseBoolean(fieldEl.elementTextTrim("sortable"));
		this.validation = fieldEl.element("validation");
		// A field is required when either its own is_required child or the one inside validation
		// reads true.
		this.required = Boolean.parseBoolean(fieldEl.elementTextTrim("is_required"))
				|| (validation != null && Boolean.parseBoolean(validation.elementTextTrim("is_required")));
		String box = fieldEl.elementTextTrim("text_box_type");
		if (StringUtils.isNotEmpty(box)) {
			try {
				// A value such as "multi" becomes MULTI; an unknown one such as "wide" keeps the
				// field SINGLE.
				this.textBoxType = Template.textBoxType.valueOf(box.toUpperCase());
			} catch (IllegalArgumentException e) {
				this.textBoxType = Template.textBoxType.SINGLE;
			}
		}
	}

	private static Template.fieldType parseType(String fType) {
		// A blank type reads as STRING; " date " is trimmed and upper-cased to DATE, and an
		// unknown name also gives STRING.
		if (StringUtils.isBlank(fType)) {
			return Template.fieldType.STRING;
		}
		try {
			return Template.fieldType.valueOf(fType.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return Template.fieldType.STRING;
		}
	}

	public String getEntityName() {
		return entityName;
	}

	public String getName() {
		return name;
	}

	public String getDisplay() {
		return display;
	}

	public Template.fieldType getFieldType() {
		return fieldType;
	}

	public boolean isIsLUNAViewerEnabled() {
		return isLUNAViewerEnabled;
	}

	public boolean isIsLUNASearchable() {
		return isLUNASearchable;
	}

	public boolean isIsLUNASortable() {
		return isLUNASortable;
	}

	public boolean isRequired() {
		return required;
	}

	/** The template's validation element (regexp, min_length, max_length, ...), or null. */
	public Element getValidation() {
		return validation;
	}

	/**
	 * The inputEx definition of this field for the record editor form. Fields of an authority
	 * entity below the record get the authority's suggestion list; in group edit nothing is
	 * required, since blank fields keep the records' own values.
	 */
	public JSONObject toJSONFormObject(Editor editor, Schema schema, boolean isAuthorityField, boolean groupEdit,
			User user, HttpServletRequest request) {
		JSONObject js = new JSONObject();
		String type;
		// A null type is handled as STRING; DATE, LOC and STRING all reach the default branch,
		// where only a MULTI text box gives "text".
		switch (fieldType == null ? Template.fieldType.STRING : fieldType) {
			case HIDDEN:
				type = "hidden";
				break;
			case INTEGER:
			case LONG:
				type = "integer";
				break;
			case FLOAT:
			case NUMBER:
				type = "number";
				break;
			default:
				type = textBoxType == Template.textBoxType.MULTI ? "text" : "string";
				break;
		}
		js.accumulate("type", type);
		js.accumulate("name", name);
		js.accumulate("label", StringUtils.defaultString(display));
		// In group edit no field is marked required, whatever the template says.
		js.accumulate("required", required && !groupEdit);
		js.accumulate("showMsg", true);
		if (fieldType == Template.fieldType.DATE) {
			js.accumulate("className", "inputEx-Field inputEx-DateField");
		}
		if (validation != null) {
			String regexp = validation.elementTextTrim("regexp");
			if (StringUtils.isNotEmpty(regexp)) {
				js.accumulate("regexp", regexp);
			}
			String min = validation.elementTextTrim("min_length");
			// isNumeric is true for an empty string, so the length check keeps a blank min_length
			// from reaching parseInt.
			if (StringUtils.isNumeric(min) && min.length() > 0) {
				js.accumulate("minLength", Integer.parseInt(min));
			}
			String max = validation.elementTextTrim("max_length");
			if (StringUtils.isNumeric(max) && max.length() > 0) {
				js.accumulate("maxLength", Integer.parseInt(max));
			}
		}
		// Only authority fields carry the entity name, which lets the form tell which authority
		// entity the field belongs to.
		if (isAuthorityField) {
			js.accumulate("isAuthorityField", true);
			js.accumulate("entityName", StringUtils.defaultString(entityName));
		}
		return js;
	}
}
