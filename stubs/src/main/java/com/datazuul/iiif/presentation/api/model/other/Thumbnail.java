// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;

/**
 * A thumbnail image (dctypes:Image) of a canvas.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@id", "@type"})
public class Thumbnail {

	@JsonProperty("@id")
	private URI id;

	@JsonProperty("@type")
	public String getType() {
		return "dctypes:Image";
	}

	public void setId(URI id) {
		this.id = id;
	}
}
