package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * An export of records of a collection to a file (CSV, XML or images) run for a user: the query
 * and page that select the records, the file it writes and its status (0 queued, 1 running, 2 done,
 * 5 done with missing images, ...). count holds the number of records written so far.
 */
public class Export implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Export columns that are not record fields. Like the search index's internal fields, each
	 * name is written with an "ln" prefix, for example "ln_IMAGEURL".
	 */
	public enum INTERNAL {
		/**
		 * Each name begins with "_", so toString gives, for example, "ln_MEDIAFILENAME".
		 */
		_MEDIAFILENAME, _PAGEURL, _IMAGEURL;

		public String toString() {
			return "ln" + this.name();
		}

		/**
		 * Accepts the written form ("ln_imageurl") and the bare name ("_imageurl"), in any case.
		 */
		public static boolean isKey(String key) {
			// Only a lowercase "ln_" prefix is stripped. "LN_IMAGEURL" keeps its prefix and is
			// rejected. A null key throws.
			if (key.startsWith("ln_")) {
				// Dropping two characters keeps the underscore: "ln_imageurl" becomes "_imageurl",
				// which matches _IMAGEURL once upper-cased.
				key = key.substring(2);
			}
			try {
				INTERNAL.valueOf(key.toUpperCase());
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Public and not serialized specially, so the export code updates it directly as records are
	 * written.
	 */
	public int count;

	private long id;
	private String collectionId;
	private long userId;
	private String filename;
	private String query;
	private String searchType;
	/**
	 * Stays -1 until setPageSize is called.
	 */
	private int pageSize = -1;
	private int offset;
	private int status;

	public Export() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
