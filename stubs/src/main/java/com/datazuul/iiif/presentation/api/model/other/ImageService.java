// Stand-in for the IIIF presentation model of com.datazuul's iiif-presentation-api, which no registry serves:
// only the members IIIFController calls.
package com.datazuul.iiif.presentation.api.model.other;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * The IIIF Image API 2.0 description of an image (its info.json): size, tiles and profile.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"@context", "@id", "protocol", "width", "height", "tiles", "profile"})
public class ImageService {

	@JsonProperty("@context")
	private String context;
	@JsonProperty("@id")
	private URI id;
	@JsonProperty("width")
	private int width;
	@JsonProperty("height")
	private int height;
	@JsonProperty("tiles")
	private List<Tile> tiles;
	@JsonProperty("profile")
	private Profile imgProfile;

	@JsonProperty("protocol")
	public String getProtocol() {
		return "http://iiif.io/api/image";
	}

	public void setContext(String context) {
		this.context = context;
	}

	public void setId(String id) throws URISyntaxException {
		this.id = new URI(id);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setTiles(List<Tile> tiles) {
		this.tiles = tiles;
	}

	public void setImgProfile(Profile imgProfile) {
		this.imgProfile = imgProfile;
	}
}
