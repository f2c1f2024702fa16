package com.selmevia.insight.core.search.facet;

/**
 * One facet value of a search: the field it was counted on, the value and the number of matching
 * media. Read by the browse pages and the JSON views through its getters.
 */
public class Facet {

	private String name;
	private String value;
	private int count;

	/**
	 * @param name the field the value was counted on, null when it is not known
	 * @param value the facet value
	 * @param count the number of media having that value
	 */
	public Facet(String name, String value, int count) {
		this.name = name;
		this.value = value;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		// Label form: value "Paris" with count 12 gives "Paris (12)"; a null value prints as "null
		// (12)".
		return value + " (" + count + ")";
	}
}
