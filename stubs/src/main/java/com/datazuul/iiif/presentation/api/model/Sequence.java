// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

/**
 * An IIIF 2.0 sequence (sc:Sequence): the order of a manifest's canvases.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@type", "viewingHint", "canvases"})
public class Sequence {

	/** The IIIF viewingHint values the sequences use; written in lower case as the spec spells them. */
	public enum VIEWINGHINT {
		PAGED;

		@JsonValue
		public String toJson() {
			return name().toLowerCase();
		}
	}

	@JsonProperty("viewingHint")
	private VIEWINGHINT viewingHint;
	@JsonProperty("canvases")
	private List<Canvas> canvases;

	@JsonProperty("@type")
	public String getType() {
		return "sc:Sequence";
	}

	public void setViewingHint(VIEWINGHINT viewingHint) {
		this.viewingHint = viewingHint;
	}

	public void setCanvases(List<Canvas> canvases) {
		this.canvases = canvases;
	}
}
