// Stand-in for ManifestGenerator of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes the IIIF Presentation API 2.0 model (manifests, collections, canvases, image services) as JSON-LD.
 */
public class ManifestGenerator {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public String generateJson(Object resource) throws JsonProcessingException {
		return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(resource);
	}
}
