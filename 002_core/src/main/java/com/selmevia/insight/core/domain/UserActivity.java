package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * The last export a user (or, without a user, an IP address) made: its size and when it was made,
 * used to throttle exports.
 */
public class UserActivity implements Serializable {

	/**
	 * Kept fixed so that instances serialized before a compatible field change still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument constructor sets nothing, so user and ipAddress start null and both numbers
	 * start at 0.
	 */
	private User user;
	private String ipAddress;
	private int lastExportSize;
	private long lastExportTimeMilli;

	public UserActivity() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getLastExportSize() {
		return lastExportSize;
	}

	public void setLastExportSize(int lastExportSize) {
		this.lastExportSize = lastExportSize;
	}

	public long getLastExportTimeMilli() {
		return lastExportTimeMilli;
	}

	public void setLastExportTimeMilli(long lastExportTimeMilli) {
		this.lastExportTimeMilli = lastExportTimeMilli;
	}

	@Override
	public String toString() {
		return "UserActivity[user=" + user + ", ipAddress=" + ipAddress + ", lastExportSize=" + lastExportSize + ", lastExportTimeMilli=" + lastExportTimeMilli + "]";
	}
}
