package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the media search query language and turns search criteria into a Lucene (Solr) query.
 * <p>
 * The query language: terms separated by blanks, joined by AND (the default) or OR; a term is a
 * word or a "quoted phrase", optionally preceded by a field and an operator: {@code field|value}
 * (the field contains the value; {@code field:value} means the same), {@code field=value} (the
 * field is the value) or {@code field=from...to} (a range, either end may be left open or be
 * "null"). A leading "-" or a NOT before a term excludes the media matching it. A clause
 * {@code LIMIT:a,b} limits the search to the collections whose ids or abbreviated names are listed.
 * A term without a field is searched in the simple search field; the fields who, what, where and
 * when are the who/what/where/when fields.
 */
public class LuceneSearchCriteriaParserDeprecated {

	/** Starts the clause that names the collections to search. */
	public static final String LIMIT = "LIMIT:";

	/** The index field holding a media's collection id. */
	public static final String COLLECTION_ID_FIELD = "mediaCollectionId";

	/** The index field holding a media's id. */
	public static final String ID_FIELD = "id";

	/** Prefix of the index fields holding a media's who/what/where/when values. */
	public static final String W4_FIELD_PREFIX = "_luna_";

	private static final String PROCESSED_DATE_FIELD = "_processedDateMilli";
	private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");
	private static final Pattern PARTIAL_DATE = Pattern.compile("(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?");
	private static final Pattern US_DATE = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})");
	private static final Pattern SOLR_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z");

	/**
	 * The class holds no instance state, so this one instance is shared by all callers.
	 */
	private static final LuceneSearchCriteriaParserDeprecated INSTANCE = new LuceneSearchCriteriaParserDeprecated();

	public static LuceneSearchCriteriaParserDeprecated getInstance() {
		return INSTANCE;
	}

	/**
	 * A parsed query: its terms, and the collections named in LIMIT clauses.
	 */
	public static class ParsedQuery {
		private final List<SearchFieldValue> terms = new ArrayList<SearchFieldValue>();
		private final List<String> collectionLimit = new ArrayList<String>();

		public List<SearchFieldValue> getTerms() {
			return terms;
		}

		/** Collection ids or abbreviated names, as written in the query. */
		public List<String> getCollectionLimit() {
			return collectionLimit;
		}
	}

	/**
	 * Splits a query into its words, keeping a quoted part (with its quotes) in one piece, so
	 * {@code title|"red rose" OR tulip} gives {@code title|"red rose"}, {@code OR}, {@code tulip}.
	 * A quote left open runs to the end. A null query gives no words.
	 */
	public List<String> tokenize(String query) {
		List<String> tokens = new ArrayList<String>();
		if (query == null) {
			return tokens;
		}
		StringBuilder current = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			// A quote stays in the token and toggles whether blanks split, so a"b c"d is one
			// token.
			if (c == '"') {
				inQuote = !inQuote;
				current.append(c);
			}
			else if (Character.isWhitespace(c) && !inQuote) {
				if (current.length() > 0) {
					tokens.add(current.toString());
					current.setLength(0);
				}
			}
			else {
				current.append(c);
			}
		}
		if (current.length() > 0) {
			tokens.add(current.toString());
		}
		return tokens;
	}

	/**
	 * Reads a query into its terms and LIMIT collections.
	 *
	 * @throws InvalidSearchQuery when the query is empty, a quote is not closed, a term has no
	 *         value, AND/OR/NOT stand where no term follows, or a LIMIT names no collection
	 */
	public ParsedQuery parse(String query) throws InvalidSearchQuery {
		if (query == null || query.trim().isEmpty()) {
			throw new InvalidSearchQuery("The search query is empty.");
		}
		// This is checked before tokenizing, so parse never gets the open-quote tail that tokenize
		// allows.
		if (countQuotes(query) % 2 != 0) {
			throw new InvalidSearchQuery("The search query has an unclosed quote: " + query);
		}
		ParsedQuery parsed = new ParsedQuery();
		String connector = null;
		boolean negate = false;
		for (String token : tokenize(query)) {
			// A LIMIT clause leaves a pending AND, OR or NOT in place, so "a OR LIMIT:x b" still
			// joins b by OR. Several LIMIT clauses add up.
			if (token.regionMatches(true, 0, LIMIT, 0, LIMIT.length())) {
				String ids = token.substring(LIMIT.length());
				// Empty parts are skipped: "LIMIT:a,,b" gives a and b.
				for (String id : ids.split(",")) {
					if (!id.trim().isEmpty()) {
						parsed.getCollectionLimit().add(id.trim());
					}
				}
				// "LIMIT:" and "LIMIT:,," name nothing.
				if (ids.trim().replace(",", "").isEmpty()) {
					throw new InvalidSearchQuery("LIMIT names no collection: " + query);
				}
			}
			else if (token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR")) {
				// AND or OR must follow a term and cannot follow another AND/OR or a NOT, so "OR
				// a", "a AND OR b" and "a NOT OR b" are rejected.
				if (parsed.getTerms().isEmpty() || connector != null || negate) {
					throw new InvalidSearchQuery("Misplaced " + token + " in the search query: " + query);
				}
				// AND is kept only so misplaced connectors can be rejected; a term not joined by
				// OR is joined by AND anyway.
				connector = token.toUpperCase();
			}
			else if (token.equalsIgnoreCase("NOT")) {
				// "NOT NOT a" is rejected, but NOT before "-a" still gives a single exclusion.
				if (negate) {
					throw new InvalidSearchQuery("Misplaced NOT in the search query: " + query);
				}
				negate = true;
			}
			else {
				boolean or = "OR".equals(connector) && !parsed.getTerms().isEmpty();
				parsed.getTerms().add(parseTerm(token, or, negate, query));
				connector = null;
				negate = false;
			}
		}
		if (connector != null || negate) {
			throw new InvalidSearchQuery("The search query ends without a term: " + query);
		}
		// A query of only LIMIT clauses is accepted; MediaSearchCriteria then searches all media
		// of those collections.
		if (parsed.getTerms().isEmpty() && parsed.getCollectionLimit().isEmpty()) {
			throw new InvalidSearchQuery("The search query has no term: " + query);
		}
		return parsed;
	}

	private SearchFieldValue parseTerm(String token, boolean or, boolean negate, String query) throws InvalidSearchQuery {
		String term = token;
		// A lone "-" is a value, not an exclusion.
		if (term.length() > 1 && term.charAt(0) == '-') {
			negate = true;
			term = term.substring(1);
		}
		String field = null;
		SearchFieldValue.Operator operator = SearchFieldValue.Operator.CONTAINS;
		int quote = term.indexOf('"');
		// No operator is looked for inside quotes, so title|"a=b" has field title and value a=b.
		// The first operator found wins: a|b=c has field a and value b=c.
		for (int i = 0; i < term.length() && (quote < 0 || i < quote); i++) {
			SearchFieldValue.Operator op = SearchFieldValue.Operator.fromSymbol(term.charAt(i));
			if (op != null) {
				String name = term.substring(0, i);
				// "field:value" only when the part before the colon is a field name, so values
				// such as times or addresses stay whole; '|' and '=' always follow a field.
				if (term.charAt(i) == ':' && !FIELD_NAME.matcher(name).matches()) {
					continue;
				}
				field = name;
				operator = op;
				term = term.substring(i + 1);
				break;
			}
		}
		boolean phrase = false;
		String value = term;
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			phrase = true;
			value = value.substring(1, value.length() - 1);
		}
		else if (value.contains("\"")) {
			value = value.replace("\"", "");
		}
		// "..." on its own is a range with no ends and is rejected like an empty value.
		if (value.trim().isEmpty() || SearchFieldValue.RANGE_SEPARATOR.equals(value.trim())) {
			throw new InvalidSearchQuery("A term of the search query has no value: " + token + " in " + query);
		}
		// An empty field name, as in "|value", searches all fields.
		if (field != null && field.trim().isEmpty()) {
			field = null;
		}
		return new SearchFieldValue(field, operator, value.trim(), phrase, or, negate);
	}

	/**
	 * The Lucene query that finds the media the criteria describe: the query terms (or the given
	 * media, or every media), within the criteria's collections, having the W4 facet values
	 * chosen. Criteria without any of these give a query that finds nothing.
	 */
	public String generateQueryString(MediaSearchCriteria criteria) {
		List<String> clauses = new ArrayList<String>();
		// Criteria holding nothing to look for but collections find all media of those collections
		if (criteria == null || (criteria.isEmpty() && (criteria.getCollectionLimit() == null || criteria.getCollectionLimit().isEmpty()))) {
			// "-id:[* TO *]" excludes every document that has an id, so it finds nothing.
			return "-" + ID_FIELD + ":[* TO *]";
		}
		if (!criteria.getSpecificMediaIds().isEmpty()) {
			clauses.add(ID_FIELD + ":" + anyOf(criteria.getSpecificMediaIds()));
		}
		if (!criteria.getTerms().isEmpty()) {
			clauses.add(generateTerms(criteria.getTerms(), criteria.getMediaFields()));
		}
		List<String> collectionIds = new ArrayList<String>();
		if (criteria.getCollectionLimit() != null) {
			for (MediaCollection mc : criteria.getCollectionLimit()) {
				if (mc != null && mc.getId() != null) {
					collectionIds.add(mc.getId());
				}
			}
		}
		if (!collectionIds.isEmpty()) {
			// Ids, terms, collections and facets are all ANDed, so given media outside the
			// collection limit are not found.
			clauses.add(COLLECTION_ID_FIELD + ":" + anyOf(collectionIds));
		}
		for (Map.Entry<MediaField.W4Type, List<String>> facet : criteria.getFacets().entrySet()) {
			for (String value : facet.getValue()) {
				// Each facet value is its own required clause, so two values of one type must both
				// match; the field is the prefix plus the type's text lowercased.
				clauses.add(w4FieldName(facet.getKey().toString()) + ":" + quote(value));
			}
		}
		if (clauses.isEmpty()) {
			// Reached when no clause was made, e.g. all-media criteria with no collection limit or
			// only collections without ids; every document matches.
			return "*:*";
		}
		if (clauses.size() == 1) {
			return clauses.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (String clause : clauses) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(clause);
		}
		return sb.toString();
	}

	/**
	 * Terms joined by AND bind closer than OR: "a b OR c" finds (a AND b) OR c.
	 */
	private String generateTerms(List<SearchFieldValue> terms, List<MediaField> mediaFields) {
		List<List<SearchFieldValue>> groups = new ArrayList<List<SearchFieldValue>>();
		for (SearchFieldValue term : terms) {
			// A new group starts at the first term and at each OR term. E.g. a b OR c -d gives
			// ((f:(a) AND f:(b)) OR (f:(c) AND -f:(d))).
			if (groups.isEmpty() || term.isOr()) {
				groups.add(new ArrayList<SearchFieldValue>());
			}
			groups.get(groups.size() - 1).add(term);
		}
		StringBuilder sb = new StringBuilder("(");
		for (int g = 0; g < groups.size(); g++) {
			if (g > 0) {
				sb.append(" OR ");
			}
			boolean onlyNegated = true;
			StringBuilder group = new StringBuilder();
			for (SearchFieldValue term : groups.get(g)) {
				if (group.length() > 0) {
					group.append(" AND ");
				}
				if (term.isNegated()) {
					group.append('-');
				}
				else {
					onlyNegated = false;
				}
				group.append(generateTerm(term, mediaFields));
			}
			sb.append('(');
			if (onlyNegated) {
				// A group of exclusions alone would find nothing in Lucene.
				sb.append("*:* AND ");
			}
			sb.append(group).append(')');
		}
		return sb.append(')').toString();
	}

	private String generateTerm(SearchFieldValue term, List<MediaField> mediaFields) {
		MediaField mediaField = findMediaField(term.getFieldName(), mediaFields);
		String field = indexFieldName(term.getFieldName(), mediaField);
		if (term.isRange()) {
			// A media field marked as a date but not named as a date index field is searched in
			// its _DATE variant.
			boolean dateField = isDateIndexField(field) || (mediaField != null && mediaField.isDateField());
			if (dateField && !isDateIndexField(field)) {
				field = field + PublisherMedia._DATE;
			}
			String from = dateField ? toSolrDate(term.getRangeStart(), false) : rangeEnd(term.getRangeStart());
			String to = dateField ? toSolrDate(term.getRangeEnd(), true) : rangeEnd(term.getRangeEnd());
			return field + ":[" + from + " TO " + to + "]";
		}
		// Phrases and EQUALS match the whole value as one quoted term. CONTAINS needs each word,
		// with * and ? kept as wildcards: title|red ro* gives title:(red AND ro*).
		if (term.isPhrase() || term.getOperator() == SearchFieldValue.Operator.EQUALS) {
			return field + ":" + quote(term.getValue());
		}
		StringBuilder words = new StringBuilder();
		for (String word : term.getValue().split("\\s+")) {
			if (words.length() > 0) {
				words.append(" AND ");
			}
			words.append(escape(word, true));
		}
		return field + ":(" + words + ")";
	}

	private MediaField findMediaField(String name, List<MediaField> mediaFields) {
		if (name == null || mediaFields == null) {
			return null;
		}
		for (MediaField mf : mediaFields) {
			if (mf != null && name.equalsIgnoreCase(mf.getFieldName())) {
				return mf;
			}
		}
		return null;
	}

	private String indexFieldName(String name, MediaField mediaField) {
		if (name == null) {
			return PublisherMedia.SIMPLE_SEARCH_FIELD;
		}
		for (MediaField.W4Type type : MediaField.W4Type.values()) {
			if (type.toString().equalsIgnoreCase(name)) {
				return w4FieldName(name);
			}
		}
		// Known index names come back in their own case, whatever the query's case.
		if (name.equalsIgnoreCase(PublisherMedia.SIMPLE_SEARCH_FIELD)) {
			return PublisherMedia.SIMPLE_SEARCH_FIELD;
		}
		if (name.equalsIgnoreCase(PublisherMedia.DEFAULT_DATE_FIELD)) {
			return PublisherMedia.DEFAULT_DATE_FIELD;
		}
		// Other names take the collection field's own spelling when it is found; special
		// characters, '-' and blanks included, are escaped.
		String field = mediaField != null ? mediaField.getFieldName() : name;
		return escape(field, false);
	}

	private static String w4FieldName(String w4Type) {
		return W4_FIELD_PREFIX + w4Type.toLowerCase();
	}

	private static boolean isDateIndexField(String field) {
		return PublisherMedia.DEFAULT_DATE_FIELD.equals(field) || PROCESSED_DATE_FIELD.equals(field)
				|| field.endsWith(PublisherMedia._DATE);
	}

	/**
	 * A range end in Solr date form: a year, year-month or day is widened to its first or last
	 * second, a full date is kept, and an open end ("", "null", "*") is "*".
	 */
	private static String toSolrDate(String value, boolean upper) {
		if (isOpen(value)) {
			return "*";
		}
		if (SOLR_DATE.matcher(value).matches()) {
			return value;
		}
		Matcher m = PARTIAL_DATE.matcher(value);
		Matcher us = US_DATE.matcher(value);
		int year;
		int month = -1;
		int day = -1;
		if (m.matches()) {
			year = Integer.parseInt(m.group(1));
			month = m.group(2) == null ? -1 : Integer.parseInt(m.group(2));
			day = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
		}
		else if (us.matches()) {
			month = Integer.parseInt(us.group(1));
			day = Integer.parseInt(us.group(2));
			year = Integer.parseInt(us.group(3));
		}
		else {
			// Any other text is passed on escaped, as in a non-date range.
			return escape(value, false);
		}
		// E.g. "1950" gives 1950-01-01T00:00:00Z as the lower end and 1950-12-31T23:59:59Z as the
		// upper end. "2000-2" as the upper end gives 2000-02-29T23:59:59Z, and "2/30/2001" gives
		// day 28.
		if (month < 1) {
			month = upper ? 12 : 1;
		}
		// The month is clamped before YearMonth.of, which throws for a month above 12; a month or
		// day of 0 counts as missing.
		month = Math.min(month, 12);
		int lastDay = YearMonth.of(year, month).lengthOfMonth();
		if (day < 1) {
			day = upper ? lastDay : 1;
		}
		day = Math.min(day, lastDay);
		return String.format("%04d-%02d-%02dT%s", year, month, day, upper ? "23:59:59Z" : "00:00:00Z");
	}

	private static String rangeEnd(String value) {
		return isOpen(value) ? "*" : escape(value, false);
	}

	private static boolean isOpen(String value) {
		return value == null || value.isEmpty() || "null".equalsIgnoreCase(value) || "*".equals(value);
	}

	private static String anyOf(List<String> values) {
		StringBuilder sb = new StringBuilder("(");
		for (String v : values) {
			// The builder starts with "(", so a length above 1 means a value is already written;
			// e.g. ("a" OR "b").
			if (sb.length() > 1) {
				sb.append(" OR ");
			}
			sb.append(quote(v));
		}
		return sb.append(')').toString();
	}

	private static String quote(String value) {
		// Backslashes are doubled first, so the backslashes then added before quotes are not
		// doubled again.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Escapes Lucene's special characters; with wildcards true, '*' and '?' keep their meaning.
	 */
	private static String escape(String value, boolean wildcards) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (wildcards && (c == '*' || c == '?')) {
				sb.append(c);
			}
			else if ("\\+-!():^[]\"{}~*?|&/; ".indexOf(c) >= 0) {
				sb.append('\\').append(c);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static int countQuotes(String s) {
		int n = 0;
		for (char c : s.toCharArray()) {
			if (c == '"') {
				n++;
			}
		}
		return n;
	}
}
