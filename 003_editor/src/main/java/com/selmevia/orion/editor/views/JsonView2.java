package com.selmevia.orion.editor.views;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Writes one object (a string, list, map or bean) as the JSON response through Jackson; Render
 * wraps the object into the ModelAndView a handler returns.
 */
public class JsonView2 extends AbstractView {

	public static final String OBJECT = "object";

	/**
	 * One mapper is shared by all requests. It is never reconfigured after creation, which
	 * ObjectMapper allows for concurrent use.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public JsonView2() {
		setContentType("application/json; charset=UTF-8");
	}

	/** The view answering with the object as JSON (null gives null). */
	public static ModelAndView Render(Object object, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(new JsonView2());
		mv.addObject(OBJECT, object);
		return mv;
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());
		response.setCharacterEncoding("UTF-8");
		// Jackson writes UTF-8 to a byte stream, matching the content type; a null object is
		// written as null. With Jackson's default settings the stream is closed after writing.
		MAPPER.writeValue(response.getOutputStream(), model.get(OBJECT));
	}
}
