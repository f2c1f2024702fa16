package com.selmevia.orion.editor.domain;

/**
 * The login form of the editor: user name and password, bound by Spring from the request.
 */
public class Login {

	/**
	 * The property names must match the login form's request parameters for Spring to bind them.
	 */
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
