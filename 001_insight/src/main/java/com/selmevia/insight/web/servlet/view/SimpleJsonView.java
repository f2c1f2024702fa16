package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.utils.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes an object (map, list or bean) straight to the response as JSON, for handlers that answer
 * Ajax calls themselves and return no view; the status is left as the handler set it.
 */
public class SimpleJsonView {

	private static final Log log = LogFactory.getLog(SimpleJsonView.class);

	/**
	 * The class has only static members and is never instantiated.
	 */
	private SimpleJsonView() {
	}

	public static void render(Object toReturn, HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("application/json;charset=UTF-8");
		// The encoding must be set before getWriter(), or the writer keeps the container's default
		// charset.
		response.setCharacterEncoding("UTF-8");
		// Ajax answers change with every call (login state, groups), so none is cached
		response.setHeader("Cache-Control", "no-cache, no-store");
		try {
			PrintWriter out = response.getWriter();
			out.write(JsonUtils.constrcutJsonObject(toReturn, -1).toString());
			out.flush();
		} catch (IOException e) {
			log.error("render(): could not write the JSON answer to " + request.getRequestURI() + ": " + e);
		}
	}
}
