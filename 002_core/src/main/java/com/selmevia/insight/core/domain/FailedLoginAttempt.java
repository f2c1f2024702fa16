package com.selmevia.insight.core.domain;

/**
 * The count of failed logins recorded for a user name; past a configured number, the login form
 * asks for a captcha.
 */
public class FailedLoginAttempt {

	private String userName;
	/** A new record stands for the failure that created it. */
	private int numberOfFailedAttempt = 1;

	public FailedLoginAttempt() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getNumberOfFailedAttempt() {
		return numberOfFailedAttempt;
	}

	/**
	 * There is no range check here: zero or a negative count is stored as given.
	 */
	public void setNumberOfFailedAttempt(int numberOfFailedAttempt) {
		this.numberOfFailedAttempt = numberOfFailedAttempt;
	}

	@Override
	public String toString() {
		return "FailedLoginAttempt[userName=" + userName + ", numberOfFailedAttempt=" + numberOfFailedAttempt + "]";
	}
}
