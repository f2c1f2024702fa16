package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.utils.JsonUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Sends the model's "object" entry (a bean, map, list or value) as JSON; a model without it
 * sends an empty object. A search answer (a model with "meta": totals, offset, counts) is sent
 * as one object holding its "object", "meta", "facets" and "version" entries.
 */
public class JsonView extends AbstractView {

	public static final String OBJECT = "object";

	public static final String META = "meta";

	private static final String[] SEARCH_ENTRIES = { OBJECT, META, "facets", "version" };

	public JsonView() {
		setContentType("application/json;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// This uses containsKey rather than a null check. An "object" entry that is present but
		// null is sent as null; only a missing entry becomes an empty object.
		Object obj = model.containsKey(OBJECT) ? model.get(OBJECT) : new HashMap<String, Object>();
		// When "meta" is present, the "object" picked above is replaced by the search answer.
		if (model.containsKey(META)) {
			// A LinkedHashMap keeps the keys in SEARCH_ENTRIES order. An entry missing from the
			// model is left out rather than written as null.
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			for (String entry : SEARCH_ENTRIES) {
				if (model.containsKey(entry)) {
					answer.put(entry, model.get(entry));
				}
			}
			obj = answer;
		}

		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(JsonUtils.constrcutJsonObject(obj, -1).toString());
		out.flush();
	}
}
