package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.UserActivity;

/**
 * What each user (or address) last exported, to limit exports.
 */
public interface UserActivityDao {

	/**
	 * An int looks up by user id, a String by address.
	 */
	UserActivity getUserActivity(int userId);

	UserActivity getUserActivity(String ipAddress);

	void saveUserActivity(UserActivity userActivity);
}
