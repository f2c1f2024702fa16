package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.utils.JsonUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Sends the model's "object" entry (a bean, map, list or value) as JSON; a model without it
 * sends an empty object.
 */
public class JsonView extends AbstractView {

	public static final String OBJECT = "object";

	public JsonView() {
		setContentType("application/json;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Object obj = model.containsKey(OBJECT) ? model.get(OBJECT) : new HashMap<String, Object>();

		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(JsonUtils.constrcutJsonObject(obj, -1).toString());
		out.flush();
	}
}
