/*
 * Declares two ways to authenticate, by IP address alone or by an address-plus-credentials token,
 * beside user lookups, listings, a name uniqueness check, password generation and saving.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.util.Collection;
import java.util.Map;

/**
 * Users, their credentials and the IP ranges that log in by address.
 */
public interface AuthenticationDao {

	IpRange authenticate(String ipAddress);

	/**
	 * Overloads the IP-only form, but returns the wider Authenticable type rather than an IpRange.
	 */
	Authenticable authenticate(IpAddressUsernamePasswordToken token);

	User getUser(String username, String password);

	User getUser(int userId);

	/**
	 * Takes the caller's IP address along with the e-mail, unlike the other user lookups.
	 */
	User getUserByEmailAddress(String email, String ipAddress);

	Collection<User> getAllUsers();

	/**
	 * The flag decides whether disabled users appear in the returned id-to-name map.
	 */
	Map<Integer, String> getAllUsersMap(boolean includeDisabled);

	Credentials getDefaultCredentials();

	boolean isUniqueName(String username);

	String generateRandomPassword(int length);

	void saveUser(User user);
}
