// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Arrays;
import java.util.List;

/**
 * The profile of an IIIF image service: the level 2 compliance it claims and the formats and qualities served
 * (JPEG derivatives in the default quality).
 */
@JsonPropertyOrder({"@context", "@id", "formats", "qualities"})
public class Profile {

	@JsonProperty("@context")
	public String getContext() {
		return "http://iiif.io/api/image/2/context.json";
	}

	@JsonProperty("@id")
	public String getId() {
		return "http://iiif.io/api/image/2/level2.json";
	}

	@JsonProperty("formats")
	public List<String> getFormats() {
		return Arrays.asList("jpg");
	}

	@JsonProperty("qualities")
	public List<String> getQualities() {
		return Arrays.asList("default");
	}
}
