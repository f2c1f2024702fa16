package com.selmevia.orion.editor.support;

import java.util.Collection;
import java.util.Map;

/**
 * The answer of a search of the editor's index: the documents of the requested page, each as a
 * map of field name to values, the total number of hits and the facet counts.
 */
public interface SearchResponseDAO {

	/** Number of documents in this page of results. */
	public int size();

	/** The i-th document of the page: each field name mapped to its values. */
	public Map<String, Collection<Object>> getResults(int i);

	/** The field names the documents carry. */
	public Collection<String> getFields();

	/** The field name without its index type suffix ("title_s" gives "title"). */
	public String cleanFieldName(String name);

	/** Total number of hits in the index, which can exceed size(). */
	public int totalNumFound();

	/** Each faceted field with at least minCount distinct values, mapped to that count. */
	public Map<String, Integer> getFacetFields(int minCount);

	/** The values of a faceted field, each mapped to its number of hits. */
	public Map<String, Long> getFacets(String field);
}
