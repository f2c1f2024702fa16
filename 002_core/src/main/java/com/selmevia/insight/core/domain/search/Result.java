package com.selmevia.insight.core.domain.search;

/**
 * One hit of a search, known by its identity (a media id, a group id, ...).
 */
public interface Result {

	/**
	 * MediaSearchResult matches and lists hits by this value's text (String.valueOf).
	 */
	Object getIdentity();
}
