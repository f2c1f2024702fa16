/*
 * Holds a list of InscribeMedia as a bean that JAXB and Jackson can bind: the no-argument
 * constructor and the getter/setter pair let them read and fill the list, and each item is written
 * as an inscribeMedia element.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMedia;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Wraps the media of a batch for the uploader's XML/JSON responses.
 */
@XmlRootElement(name = "inscribeMedias")
@JsonIgnoreProperties(ignoreUnknown = true)
public class InscribeMediaList {

	/**
	 * Stays null until set; the setter keeps the given list itself, not a copy, so later changes
	 * to it show in the output.
	 */
	private List<InscribeMedia> medias;

	public InscribeMediaList() {
	}

	@XmlElement(name = "inscribeMedia")
	public List<InscribeMedia> getMedias() {
		return medias;
	}

	public void setMedias(List<InscribeMedia> medias) {
		this.medias = medias;
	}
}
