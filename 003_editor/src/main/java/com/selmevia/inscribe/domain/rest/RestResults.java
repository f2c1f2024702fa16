package com.selmevia.inscribe.domain.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of a REST API call of the editor: its results and errors, in order.
 */
@XmlRootElement(name = "results")
public class RestResults {

	private List<RestResponse> responses = new ArrayList<RestResponse>();

	public RestResults() {
	}

	public RestResults(List<RestResponse> responses) {
		this.responses = responses;
	}

	/**
	 * Each entry is written under its own root element name, result or error, so both kinds share
	 * one list in order. This relies on the XmlSeeAlso of RestResponse.
	 */
	@XmlElementRef
	public List<RestResponse> getResponses() {
		return responses;
	}

	public void setResponses(List<RestResponse> responses) {
		this.responses = responses;
	}
}
