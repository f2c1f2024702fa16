// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A reference to an IIIF image service (its base URI, context and compliance profile) from an image resource.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@id", "profile"})
public class Service {

	@JsonProperty("@id")
	private final URI id;
	@JsonProperty("@context")
	private String context;
	@JsonProperty("profile")
	private String profile;

	public Service(String id) throws URISyntaxException {
		this.id = new URI(id);
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}
}
