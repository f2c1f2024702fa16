package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

/**
 * Shiro authentication info that keeps the authenticated entity (a user or an IP range) with its
 * credentials, so that callers can take it over into their session.
 */
public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * The user or IpRange exactly as the security manager found it. getAauthenticable returns this
	 * same object.
	 */
	private final Authenticable authenticable;

	/**
	 * @param principal the name the subject is known by (the username, or the address of an IP range).
	 * @param authenticable the user or IP range found.
	 * @param credentials the stored credentials the submitted ones are checked against.
	 * @param realmName the name of the realm that found the entity.
	 */
	public CredentialsAuthenticationInfo(Object principal, Authenticable authenticable, Object credentials, String realmName) {
		// For an IP range, the manager passes the address as principal and null credentials.
		super(principal, credentials, realmName);
		this.authenticable = authenticable;
	}

	public Authenticable getAauthenticable() {
		return authenticable;
	}
}
