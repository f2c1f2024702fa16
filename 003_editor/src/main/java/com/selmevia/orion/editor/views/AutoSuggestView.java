package com.selmevia.orion.editor.views;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes the suggestions in the model's "record" entry (a JSON object with a "results" array):
 * as XML when "ext" is xml, else as JSON, wrapped in the "callback" function when one is given.
 */
public class AutoSuggestView extends AbstractView {

	public static final String RECORD = "record";
	public static final String EXT = "ext";
	public static final String CALLBACK = "callback";

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Object record = model.get(RECORD);
		// A missing record gives {}. Other values go through json-lib's conversion of strings,
		// maps and beans.
		JSON json = record == null ? new JSONObject() : JSONSerializer.toJSON(record);
		String body;
		if ("xml".equals(model.get(EXT))) {
			response.setContentType("text/xml; charset=UTF-8");
			XMLSerializer serializer = new XMLSerializer();
			serializer.setRootName("suggestions");
			// Without type hints the XML carries no json_type or json_class attributes.
			serializer.setTypeHintsEnabled(false);
			body = serializer.write(json);
		} else {
			response.setContentType("application/json; charset=UTF-8");
			body = wrapCallback(model.get(CALLBACK), json.toString());
		}
		// The writer encodes as UTF-8 to match the content type. It is flushed, not closed,
		// leaving the response stream to the container.
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		out.write(body);
		out.flush();
	}

	/**
	 * JSONP: the body as the argument of the callback function. Only plain function names
	 * (letters, digits, _, $ and dots) are used; any other callback is ignored.
	 */
	static String wrapCallback(Object callback, String body) {
		// For example, "jQuery1.cb" is accepted, while "alert(1)" fails the pattern and leaves the
		// body unwrapped.
		if (callback == null || !callback.toString().matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
			return body;
		}
		return callback + "(" + body + ");";
	}
}
