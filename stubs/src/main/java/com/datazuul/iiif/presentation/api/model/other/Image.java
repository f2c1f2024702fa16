// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An IIIF 2.0 image annotation (oa:Annotation, motivation sc:painting) that paints an image resource on a canvas.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@id", "@type", "motivation", "resource", "on"})
public class Image {

	@JsonProperty("@id")
	private URI id;
	@JsonProperty("resource")
	private ImageResource resource;
	@JsonProperty("on")
	private URI on;

	public Image() {
	}

	public Image(String id) throws URISyntaxException {
		this.id = new URI(id);
	}

	@JsonProperty("@type")
	public String getType() {
		return "oa:Annotation";
	}

	@JsonProperty("motivation")
	public String getMotivation() {
		return "sc:painting";
	}

	public void setResource(ImageResource resource) {
		this.resource = resource;
	}

	public void setOn(URI on) {
		this.on = on;
	}
}
