package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * A saved search of a user: its name and query, whether other users may use it and whether it is in
 * its owner's quick list.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String query;
	private long ownerId;
	private boolean isPublic;
	private boolean inQuickList;

	/**
	 * Only the public flag can change after construction. Name, query, owner and quick-list
	 * membership are fixed.
	 */
	public Filter(int id, String name, String query, long ownerId, boolean isPublic, boolean inQuickList) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.ownerId = ownerId;
		this.isPublic = isPublic;
		this.inQuickList = inQuickList;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isInQuickList() {
		return inQuickList;
	}
}
