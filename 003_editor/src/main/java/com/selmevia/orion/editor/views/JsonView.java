/*
 * Renders a Spring MVC model as a JSON response in UTF-8: the object a handler put under "object"
 * goes through toJson, which picks its conversion by the object's type.
 */
package com.selmevia.orion.editor.views;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.springframework.web.servlet.view.AbstractView;

import com.google.gson.JsonElement;

/**
 * Writes the model's "object" entry as the JSON response (json-lib conventions; a json-lib or Gson
 * tree as it is); a model without it gives an empty object.
 */
public class JsonView extends AbstractView {

	public static final String OBJECT = "object";

	public JsonView() {
		setContentType("application/json; charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// A key that is present with a null value writes the literal null; only a missing key
		// gives {}.
		out.write(toJson(model.containsKey(OBJECT) ? model.get(OBJECT) : new JSONObject()));
		out.flush();
	}

	static String toJson(Object o) {
		if (o == null) {
			return "null";
		}
		// These already print as JSON text, so toString is used as it is; for example, 42 gives
		// 42.
		if (o instanceof JSON || o instanceof JsonElement || o instanceof Number || o instanceof Boolean) {
			return o.toString();
		}
		if (o instanceof String) {
			return JSONUtils.quote((String) o);
		}
		// Collections and arrays become JSON arrays; any other object falls through to a JSON
		// object of its bean properties.
		if (o instanceof Collection || o.getClass().isArray()) {
			return JSONArray.fromObject(o).toString();
		}
		return JSONObject.fromObject(o).toString();
	}
}
