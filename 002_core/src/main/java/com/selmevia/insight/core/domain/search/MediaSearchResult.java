package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The media found by a search (one page of them), with the total number of hits and the criteria
 * that found them.
 */
public class MediaSearchResult implements SearchResult {

	private List<MediaResult> results;
	private long totalNumberOfResults;
	private MediaSearchCriteria searchCriteria;

	public MediaSearchResult() {
		this(new ArrayList<MediaResult>());
	}

	/**
	 * A result holding the given media (the list itself, not a copy); the total is their number.
	 */
	public MediaSearchResult(List<MediaResult> results) {
		this.results = results == null ? new ArrayList<MediaResult>() : results;
		// The total starts as the number held; a paged search has to set the whole count with
		// setTotalNumberOfResults.
		this.totalNumberOfResults = this.results.size();
	}

	/** The media held, in order; changes to this list change the result. */
	public List<MediaResult> getResults() {
		return results;
	}

	/** Adds a media after the others; the total is left as it is. */
	public void add(MediaResult result) {
		// A null entry is accepted: getByIdentity skips it and getResultIds gives null for it.
		results.add(result);
	}

	/** The number of media held. */
	public int getSize() {
		return results.size();
	}

	public boolean isEmpty() {
		return results.isEmpty();
	}

	/**
	 * The media held whose identity, as text, is the given one; null when none is.
	 */
	public MediaResult getByIdentity(Object identity) {
		if (identity == null) {
			return null;
		}
		// Identities are compared as text, so an Integer 5 matches the string "5".
		String id = String.valueOf(identity);
		for (MediaResult result : results) {
			if (result != null && id.equals(String.valueOf(result.getIdentity()))) {
				return result;
			}
		}
		return null;
	}

	/** The identities of the media held, as text, in order. */
	public String[] getResultIds() {
		String[] ids = new String[results.size()];
		for (int i = 0; i < ids.length; i++) {
			MediaResult result = results.get(i);
			// A null entry keeps its index, so ids stay aligned with getResults.
			ids[i] = result == null ? null : String.valueOf(result.getIdentity());
		}
		return ids;
	}

	@Override
	public long getTotalNumberOfResults() {
		return totalNumberOfResults;
	}

	public void setTotalNumberOfResults(long totalNumberOfResults) {
		this.totalNumberOfResults = totalNumberOfResults;
	}

	public MediaSearchCriteria getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(MediaSearchCriteria searchCriteria) {
		this.searchCriteria = searchCriteria;
	}
}
