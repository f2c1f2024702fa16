package com.selmevia.insight.web.servlet.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Answers a failed IIIF request: the error text the IIIF controller put in the "IIIFError"
 * request attribute, as plain text, with a 400 status unless an error status was set already.
 */
public class IIIFErrorView extends AbstractView {

	public static final String IIIF_ERROR = "IIIFError";

	public IIIFErrorView() {
		setContentType("text/plain;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The model entry wins over the request attribute of the same name.
		Object error = model.get(IIIF_ERROR);
		if (error == null) {
			error = request.getAttribute(IIIF_ERROR);
		}
		String message = (error == null) ? "Unknown Error" : error.toString();

		// IIIF clients (viewers) fetch across origins and need to read the error too
		response.setHeader("Access-Control-Allow-Origin", "*");
		// An error status set before the view runs, whether 4xx or 5xx, is kept. Anything below
		// 400, including the default 200, becomes 400.
		if (response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		response.setContentType(getContentType());
		// The encoding must be set before getWriter(), or the writer keeps the container's default
		// charset.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.write(message);
		out.flush();
	}
}
