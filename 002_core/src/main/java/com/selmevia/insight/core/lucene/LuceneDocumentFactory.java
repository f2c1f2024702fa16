package com.selmevia.insight.core.lucene;

/**
 * Names of the attributes a media's search document carries beside its catalogue fields.
 */
public class LuceneDocumentFactory {

	/**
	 * An attribute of a media document; its name is the document field that holds it.
	 */
	public enum LuceneAttribute {
		/**
		 * Each attribute name equals its constant's name, so name() and getAttributeName() give
		 * the same string.
		 */
		uri("uri"),
		displayTitle("displayTitle");

		private final String attributeName;

		LuceneAttribute(String attributeName) {
			this.attributeName = attributeName;
		}

		public String getAttributeName() {
			return attributeName;
		}
	}

	private LuceneDocumentFactory() {
	}
}
