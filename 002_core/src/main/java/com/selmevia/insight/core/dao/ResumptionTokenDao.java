/*
 * Declares lookup, an existence check and saving of resumption tokens, plus the result page size.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ResumptionToken;

/**
 * The resumption tokens of paged OAI-PMH answers.
 */
public interface ResumptionTokenDao {

	ResumptionToken getResumptionToken(String token);

	boolean isResumptionTokenAvailable(String token);

	void saveResumptionToken(ResumptionToken resumptionToken);

	/**
	 * Returns one int page size, with no token or request passed in.
	 */
	int getResultPageSize();
}
