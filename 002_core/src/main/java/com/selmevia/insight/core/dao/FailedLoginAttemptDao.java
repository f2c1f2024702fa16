package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.FailedLoginAttempt;

/**
 * The failed log-in attempts of each user name.
 */
public interface FailedLoginAttemptDao {

	/**
	 * Attempts are keyed by user name, not by user id.
	 */
	FailedLoginAttempt getFailedLoginAttempt(String userName);

	boolean isFailedLoginAttemptAvailable(String userName);

	void saveFailedLoginAttempt(FailedLoginAttempt failedLoginAttempt);

	void removeFailedLoginAttempt(String userName);
}
