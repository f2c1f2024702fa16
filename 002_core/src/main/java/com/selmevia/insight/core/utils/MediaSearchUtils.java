package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Adds to a media search what a browse URL carries beside its query: the who/what/where/when
 * facets chosen (as "/who/value" path pairs or who=value parameters) and the sort fields.
 */
public class MediaSearchUtils {

	private MediaSearchUtils() {
	}

	/**
	 * Adds the facets of the request's path and parameters to the criteria.
	 */
	public static void addFacetsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria) {
		if (request == null) {
			return;
		}
		String url = request.getRequestURI();
		// The query is put back because facets can come as who=value parameters as well as path
		// pairs.
		if (request.getQueryString() != null) {
			url = url + "?" + request.getQueryString();
		}
		addFacetsToSeachCriteria(url, searchCriteria);
	}

	/**
	 * Adds the facets of the url's path and parameters to the criteria.
	 */
	public static void addFacetsToSeachCriteria(String url, MediaSearchCriteria searchCriteria) {
		if (url == null || searchCriteria == null) {
			return;
		}
		addFacets(searchCriteria, MediaField.W4Type.WHO, UrlUtils.getWhoListFromURL(url));
		addFacets(searchCriteria, MediaField.W4Type.WHAT, UrlUtils.getWhatListFromURL(url));
		addFacets(searchCriteria, MediaField.W4Type.WHERE, UrlUtils.getWhereListFromURL(url));
		addFacets(searchCriteria, MediaField.W4Type.WHEN, UrlUtils.getWhenListFromURL(url));
	}

	private static void addFacets(MediaSearchCriteria searchCriteria, MediaField.W4Type type, List<String> values) {
		for (String value : values) {
			// Values arrive still encoded, so "New%20York" becomes "New York" here; values blank
			// after decoding add no facet.
			String decoded = decode(value);
			if (StringUtils.isNotBlank(decoded)) {
				searchCriteria.addFacet(type, decoded.trim());
			}
		}
	}

	/**
	 * Adds the comma-separated sort fields to the criteria, each looked up among the media fields
	 * (a name that is none of them, such as an index field, is sorted on as it is); a leading "-"
	 * sorts in descending order.
	 */
	public static void addSortFieldsToSeachCriteria(String sort, MediaSearchCriteria searchCriteria,
			Collection<MediaField> mediaFields) {
		if (sort == null || searchCriteria == null) {
			return;
		}
		// StringUtils.split drops empty tokens, so "title,,date" gives two names.
		for (String fieldName : StringUtils.split(sort, ",")) {
			String name = fieldName.trim();
			if (name.startsWith("-")) {
				name = name.substring(1);
				// This sets the order of the whole criteria, not of this field alone, and no later
				// field without "-" resets it.
				searchCriteria.setSortOrder(true);
			}
			// A bare "-" or blank entry adds no field.
			if (name.length() == 0) {
				continue;
			}
			searchCriteria.addSortField(findField(name, mediaFields));
			if (!searchCriteria.getSortByRequest()) {
				searchCriteria.setSortByRequest(true);
			}
		}
	}

	private static MediaField findField(String name, Collection<MediaField> mediaFields) {
		if (mediaFields != null) {
			for (MediaField mf : mediaFields) {
				if (mf != null && name.equalsIgnoreCase(mf.getFieldName())) {
					return mf;
				}
			}
		}
		// A name that matches no media field still reaches the sort through a field built from the
		// name alone.
		return new MediaField(0, 0, name, name, 0);
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
