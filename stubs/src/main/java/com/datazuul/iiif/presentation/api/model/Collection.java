// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model;

import com.datazuul.iiif.presentation.api.model.other.Metadata;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.util.List;

/**
 * An IIIF 2.0 collection (sc:Collection) of manifests, with the paging properties total/first/next/startIndex.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@id", "@type", "label", "description", "metadata", "attribution", "logo",
		"seeAlso", "within", "total", "first", "next", "startIndex", "manifests"})
public class Collection {

	@JsonProperty("@id")
	private final URI id;
	@JsonProperty("label")
	private final String label;
	@JsonProperty("metadata")
	private final List<Metadata> metadata;
	@JsonProperty("description")
	private String description;
	@JsonProperty("attribution")
	private String attribution;
	@JsonProperty("logo")
	private String logo;
	@JsonProperty("seeAlso")
	private List<String> seeAlso;
	@JsonProperty("within")
	private String within;
	@JsonProperty("total")
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	private int total;
	@JsonProperty("first")
	private String first;
	@JsonProperty("next")
	private String next;
	@JsonProperty("startIndex")
	private Integer startIndex;
	@JsonProperty("manifests")
	private List<Manifest> manifests;

	public Collection(URI id, String label, List<Metadata> metadata) {
		this.id = id;
		this.label = label;
		this.metadata = metadata;
	}

	@JsonProperty("@context")
	public String getContext() {
		return "http://iiif.io/api/presentation/2/context.json";
	}

	@JsonProperty("@type")
	public String getType() {
		return "sc:Collection";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAttribution() {
		return attribution;
	}

	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setSeeAlso(List<String> seeAlso) {
		this.seeAlso = seeAlso;
	}

	public void setWithin(String within) {
		this.within = within;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setManifests(List<Manifest> manifests) {
		this.manifests = manifests;
	}
}
