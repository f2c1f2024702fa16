package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.TinyUrl;

/**
 * Short links: a token for a long URL.
 */
public interface TinyUrlDao {

	TinyUrl getTinyUrl(String token);

	/**
	 * Looks up by long URL and returns the whole TinyUrl.
	 */
	TinyUrl getToken(String url);

	boolean isTokenAvailable(String token);

	void saveTinyUrl(TinyUrl tinyUrl);

	void deleteTinyUrl(TinyUrl tinyUrl);
}
