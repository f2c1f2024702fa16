package com.selmevia.insight.core.domain.iiif;

import java.io.Serializable;

/**
 * One activity of a change list: what happened (Create, Update, Delete ...) to which object, and
 * when it started and ended.
 */
public class ChangeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String startTime;
	private String endTime;
	private ChangeObject object;

	/**
	 * Type, start time and object are set only here. endTime stays null unless setEndTime is
	 * called.
	 */
	public ChangeItem(String type, String startTime, ChangeObject object) {
		this.type = type;
		this.startTime = startTime;
		this.object = object;
	}

	public String getType() {
		return type;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public ChangeObject getObject() {
		return object;
	}
}
