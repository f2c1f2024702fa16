/*
 * Wraps one media search answer for JAXB output under librarySearchResult. It pairs the returned
 * media with a total count and per-value facet counts.
 */
package com.selmevia.orion.editor.domain;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Search Result Wrapper class.
 */
@XmlRootElement(name = "librarySearchResult")
public class InscribeMediaSearchResult {
	
	/**
	 * Set independently of mediaList, so it need not equal that list's size.
	 */
	int totalResults;
	List<InscribeMedia> mediaList;
	Map<String, Long> facetList;
	
	/**
	 * JAXB needs a no-argument constructor to build instances.
	 */
	public InscribeMediaSearchResult(){
		
	}
	
	/**
	 * Leaves facetList null, so callers set it separately when facets are wanted.
	 */
	public InscribeMediaSearchResult(int totalResults, List<InscribeMedia> mediaList){
		this.totalResults = totalResults;
		this.mediaList = mediaList;
	}
	
	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * Each media entry is marshalled as an item element.
	 */
	@XmlElement(name = "item")
	public List<InscribeMedia> getMediaList() {
		return mediaList;
	}

	public void setMediaList(List<InscribeMedia> mediaList) {
		this.mediaList = mediaList;
	}

	/**
	 * Counts of the faceted values of the search (the media restrictions), by value.
	 */
	public Map<String, Long> getFacetList() {
		return facetList;
	}

	public void setFacetList(Map<String, Long> facetList) {
		this.facetList = facetList;
	}

}
