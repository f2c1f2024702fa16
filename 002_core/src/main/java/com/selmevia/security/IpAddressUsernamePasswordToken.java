package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A username/password login token that also carries the address of the client, so that the
 * security manager can take the source address into account.
 */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless set. The constructor never sets it.
	 */
	private String ipAddress;

	public IpAddressUsernamePasswordToken(String username, String password) {
		super(username, password);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Clears the password and the address as well.
	 */
	@Override
	public void clear() {
		super.clear();
		// super.clear resets the username, password and host. The address is cleared too, so a
		// cleared token keeps nothing of the login.
		this.ipAddress = null;
	}
}
