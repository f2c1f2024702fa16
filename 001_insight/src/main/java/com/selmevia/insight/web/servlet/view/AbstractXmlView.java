package com.selmevia.insight.web.servlet.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Base of the views that send one object of the model as an XML packet: the subclass picks the
 * object, its bean properties (maps and lists too) become the elements.
 */
public abstract class AbstractXmlView extends AbstractView {

	/**
	 * One mapper serves every view and every request. It is configured only here, before first
	 * use, and is not changed afterwards.
	 */
	private static final XmlMapper MAPPER = createMapper();

	public AbstractXmlView() {
		setContentType("text/xml;charset=UTF-8");
	}

	/**
	 * The object of the model to send; null sends an empty packet.
	 */
	protected abstract Object fetchObject(Map model, HttpServletRequest request, HttpServletResponse response);

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Object obj = fetchObject(model, request, response);

		response.setContentType(getContentType());
		// The encoding must be set before getWriter(), or the writer keeps the container's default
		// charset.
		response.setCharacterEncoding("UTF-8");
		Writer out = response.getWriter();
		if (obj == null) {
			// This hand-written packet starts with the same XML declaration the mapper writes
			// (WRITE_XML_DECLARATION), so both answers look alike.
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n<response/>");
		} else {
			MAPPER.writeValue(out, obj);
		}
		out.flush();
	}

	private static XmlMapper createMapper() {
		XmlMapper mapper = new XmlMapper();
		mapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
		// A bean with no readable properties is written as an empty element instead of failing the
		// request.
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		// the response writer stays open for the container
		mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		return mapper;
	}
}
