package com.selmevia.orion.editor.views;

import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes the model's document ("record": a record, schema or category) in the format the model's
 * "ext" names: XML for xml, JSON for js and json (wrapped in the "callback" function when one is
 * given). A missing document answers 404.
 */
public class RESTView extends AbstractView {

	public static final String RECORD = "record";
	public static final String EXT = "ext";
	public static final String CALLBACK = "callback";

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Object record = model.get(RECORD);
		// instanceof is also false for null, so a missing record answers 404 as well.
		if (!(record instanceof BaseXMLDoc)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		BaseXMLDoc.types type = BaseXMLDoc.types.xml;
		Object ext = model.get(EXT);
		if (ext != null) {
			try {
				// valueOf needs the exact constant name, so "XML" or an unknown ext falls back to
				// xml.
				type = BaseXMLDoc.types.valueOf(ext.toString());
			} catch (IllegalArgumentException e) {
				type = BaseXMLDoc.types.xml;
			}
		}
		String body = ((BaseXMLDoc) record).toString(type);
		if (type == BaseXMLDoc.types.xml) {
			response.setContentType("text/xml; charset=UTF-8");
		} else {
			response.setContentType("application/json; charset=UTF-8");
			// The callback follows the same name rule as the suggestion view; XML is never
			// wrapped.
			body = AutoSuggestView.wrapCallback(model.get(CALLBACK), body);
		}
		// The writer is UTF-8 to match the content type, and it is flushed rather than closed.
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		out.write(body);
		out.flush();
	}
}
