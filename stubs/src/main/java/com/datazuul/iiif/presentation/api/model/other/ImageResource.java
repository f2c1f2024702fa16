// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The image (dctypes:Image) an image annotation paints, with the IIIF image service that serves it.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@id", "@type", "format", "width", "height", "service"})
public class ImageResource {

	@JsonProperty("@id")
	private URI id;
	@JsonProperty("format")
	private String format;
	@JsonProperty("width")
	private int width;
	@JsonProperty("height")
	private int height;
	@JsonProperty("service")
	private Service service;

	@JsonProperty("@type")
	public String getType() {
		return "dctypes:Image";
	}

	public void setId(String id) throws URISyntaxException {
		this.id = new URI(id);
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setService(Service service) {
		this.service = service;
	}
}
