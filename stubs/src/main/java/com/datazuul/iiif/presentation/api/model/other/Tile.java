// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One tile size of an IIIF image service, with the scale factors it is offered at.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"width", "height", "scaleFactors"})
public class Tile {

	@JsonProperty("width")
	private Integer width;
	@JsonProperty("height")
	private Integer height;
	@JsonProperty("scaleFactors")
	private int[] scaleFactors;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setScaleFactors(int[] scaleFactors) {
		this.scaleFactors = scaleFactors;
	}
}
