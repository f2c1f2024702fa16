// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A metadata entry with a plain label and a single value.
 */
@JsonPropertyOrder({"label", "value"})
public class MetadataSimple implements Metadata {

	@JsonProperty("label")
	private final String label;
	@JsonProperty("value")
	private final String value;

	public MetadataSimple(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
