// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model;

import com.datazuul.iiif.presentation.api.model.other.Image;
import com.datazuul.iiif.presentation.api.model.other.Metadata;
import com.datazuul.iiif.presentation.api.model.other.Thumbnail;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * An IIIF 2.0 canvas (sc:Canvas): one image or book page, painted by its image annotations.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@id", "@type", "label", "height", "width", "description", "thumbnail", "metadata",
		"images"})
public class Canvas {

	@JsonProperty("@id")
	private final URI id;
	@JsonProperty("label")
	private final String label;
	@JsonProperty("height")
	private final int height;
	@JsonProperty("width")
	private final int width;
	@JsonProperty("description")
	private String description;
	@JsonProperty("thumbnail")
	private Thumbnail thumbnail;
	@JsonProperty("metadata")
	private List<Metadata> metadata;
	@JsonProperty("images")
	private List<Image> images;

	public Canvas(String id, String label, int height, int width) throws URISyntaxException {
		this.id = new URI(id);
		this.label = label;
		this.height = height;
		this.width = width;
	}

	@JsonProperty("@context")
	public String getContext() {
		return "http://iiif.io/api/presentation/2/context.json";
	}

	@JsonProperty("@type")
	public String getType() {
		return "sc:Canvas";
	}

	public URI getId() {
		return id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumbnail(Thumbnail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setMetadata(List<Metadata> metadata) {
		this.metadata = metadata;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}
}
