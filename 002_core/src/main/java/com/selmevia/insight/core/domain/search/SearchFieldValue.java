package com.selmevia.insight.core.domain.search;

/**
 * One term of a media search query: a value searched in one field (or in all fields when the
 * field is null), how it is matched, and how it joins the term before it (AND unless OR).
 * Written in a query as "value", "field|value", "field=value" or "field=from...to".
 */
public class SearchFieldValue {

	/**
	 * How a value is matched: CONTAINS finds the words of the value in the field, EQUALS the whole
	 * value (or, written "from...to", a range).
	 */
	public enum Operator {
		CONTAINS("|"),
		EQUALS("=");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}

		/**
		 * The operator written with the given character; ':' is read as CONTAINS too.
		 */
		public static Operator fromSymbol(char c) {
			if (c == '=') {
				return EQUALS;
			}
			// Any other character gives null, which the parser reads as no operator.
			if (c == '|' || c == ':') {
				return CONTAINS;
			}
			return null;
		}
	}

	/** Separates the two ends of a range value. */
	public static final String RANGE_SEPARATOR = "...";

	private final String fieldName;
	private final Operator operator;
	private final String value;
	private final boolean phrase;
	private final boolean or;
	private final boolean negated;

	public SearchFieldValue(String fieldName, Operator operator, String value, boolean phrase, boolean or, boolean negated) {
		this.fieldName = fieldName;
		// A null operator means CONTAINS, so getOperator never returns null.
		this.operator = operator == null ? Operator.CONTAINS : operator;
		this.value = value;
		this.phrase = phrase;
		this.or = or;
		this.negated = negated;
	}

	/** The field searched, or null for all fields (the simple search field). */
	public String getFieldName() {
		return fieldName;
	}

	public Operator getOperator() {
		return operator;
	}

	/** The value without its quotes. */
	public String getValue() {
		return value;
	}

	/** Whether the value was quoted, so its words are found together in that order. */
	public boolean isPhrase() {
		return phrase;
	}

	/** Whether this term is joined to the one before it by OR rather than AND. */
	public boolean isOr() {
		return or;
	}

	/** Whether the media must not match this term. */
	public boolean isNegated() {
		return negated;
	}

	/** Whether the value is a range "from...to" of an EQUALS term. */
	public boolean isRange() {
		// A quoted value is never a range: a quoted "1900...1950" is matched as that exact text.
		return operator == Operator.EQUALS && !phrase && value.contains(RANGE_SEPARATOR);
	}

	/** The lower end of a range, "" when open. */
	public String getRangeStart() {
		// Call only when isRange; without the separator indexOf gives -1 and substring throws.
		// E.g. "1900...1950" gives "1900" and "1950", while "...1950" gives "" and "1950".
		return value.substring(0, value.indexOf(RANGE_SEPARATOR)).trim();
	}

	/** The upper end of a range, "" when open. */
	public String getRangeEnd() {
		return value.substring(value.indexOf(RANGE_SEPARATOR) + RANGE_SEPARATOR.length()).trim();
	}

	/**
	 * The term as it is written in a query, e.g. title|"red rose".
	 */
	@Override
	public String toString() {
		// The OR joining is not written here; MediaSearchCriteria's description adds "OR ". A term
		// read from ':' is written back with '|'.
		StringBuilder sb = new StringBuilder();
		if (negated) {
			sb.append('-');
		}
		if (fieldName != null) {
			sb.append(fieldName).append(operator.getSymbol());
		}
		if (phrase) {
			sb.append('"').append(value).append('"');
		}
		else {
			sb.append(value);
		}
		return sb.toString();
	}
}
