// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * An IIIF 2.0 manifest (sc:Manifest): one media object with its sequences of canvases.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@id", "@type", "label", "attribution", "logo", "related", "seeAlso", "sequences"})
public class Manifest {

	@JsonProperty("@id")
	private final URI id;
	@JsonProperty("label")
	private final String label;
	@JsonProperty("attribution")
	private String attribution;
	@JsonProperty("logo")
	private String logo;
	@JsonProperty("related")
	private String related;
	@JsonProperty("seeAlso")
	private List<String> seeAlso;
	@JsonProperty("sequences")
	private List<Sequence> sequences;

	public Manifest(String id, String label) throws URISyntaxException {
		this.id = new URI(id);
		this.label = label;
	}

	@JsonProperty("@context")
	public String getContext() {
		return "http://iiif.io/api/presentation/2/context.json";
	}

	@JsonProperty("@type")
	public String getType() {
		return "sc:Manifest";
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setRelated(String related) {
		this.related = related;
	}

	public void setSeeAlso(List<String> seeAlso) {
		this.seeAlso = seeAlso;
	}

	public void setSequences(List<Sequence> sequences) {
		this.sequences = sequences;
	}
}
