package com.selmevia.insight.web.servlet.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* 
 * 
 * SimpleXmlView
 * 	This provides the model to be converted to an XML packet.
 * 
 */

public class SimpleXmlView extends AbstractXmlView {

	public static final String OBJECT_TO_CONVERT = "object";
	
	@Override
	protected Object fetchObject(Map model, HttpServletRequest request, HttpServletResponse response) {
		// Reads the single "object" entry, not the "objects" list used by the Atom view; absent
		// gives null.
		return model.get(OBJECT_TO_CONVERT);
	}
}
