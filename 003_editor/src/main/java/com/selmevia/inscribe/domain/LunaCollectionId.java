package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;

/**
 * The id of an editor collection, written "&lt;institutionId&gt;~&lt;collectionId&gt;~&lt;uniqueCollectionId&gt;",
 * for example "DEFAULT~0~0" for the default (personal uploads) collection. Two ids are equal when
 * their strings are equal, so the id can key maps. In XML it is written as its string.
 */
@XmlJavaTypeAdapter(LunaCollectionId.Adapter.class)
public class LunaCollectionId implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "~";

	private final String id;
	private String institutionId;
	private String collectionId;
	private int uniqueCollectionId;

	/**
	 * Parses the id string. A null or malformed string gives an id that is not valid; the parts
	 * that are missing stay null, and a unique id that is not a number stays 0.
	 */
	public LunaCollectionId(String id) {
		this.id = id;
		if (id != null) {
			// Empty tokens are kept, so each part stays in its place. "A~~3" gives institution
			// "A", an empty collection part and unique id 3, which isValid then rejects.
			String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, SEPARATOR);
			if (parts.length > 0) {
				institutionId = parts[0];
			}
			if (parts.length > 1) {
				collectionId = parts[1];
			}
			if (parts.length > 2) {
				try {
					// Blanks around the number are allowed, so "A~B~ 3 " gives 3.
					uniqueCollectionId = Integer.parseInt(parts[2].trim());
				} catch (NumberFormatException e) {
					uniqueCollectionId = 0;
				}
			}
		}
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	/**
	 * True when the id has all three parts and both the institution and the collection part are
	 * set.
	 */
	public boolean isValid() {
		// The separator count rejects "A~B" and "A~B~3~4", even though their first parts parse
		// just like a three-part id.
		return id != null && StringUtils.countMatches(id, SEPARATOR) == 2
				&& StringUtils.isNotEmpty(institutionId) && StringUtils.isNotEmpty(collectionId);
	}

	/**
	 * True for a valid id of a real collection, that is any valid id but the default collection's.
	 */
	public boolean isValidCollection() {
		return isValid() && !"DEFAULT".equals(institutionId);
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LunaCollectionId)) {
			return false;
		}
		// Only the raw strings are compared, so "A~B~03" and "A~B~3" are different ids although
		// they parse the same. Two null ids are equal.
		return StringUtils.equals(id, ((LunaCollectionId) o).id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the hash of the string, or 0 for a null id.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Writes the id as its string in XML and reads it back.
	 */
	public static class Adapter extends XmlAdapter<String, LunaCollectionId> {

		@Override
		public LunaCollectionId unmarshal(String v) {
			return v == null ? null : new LunaCollectionId(v);
		}

		@Override
		public String marshal(LunaCollectionId v) {
			return v == null ? null : v.toString();
		}
	}
}
