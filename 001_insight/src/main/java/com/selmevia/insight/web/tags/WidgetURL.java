/*
 * Tag whose output depends on its attributes: a widget-creator link, a checked widget type name,
 * or an embeddable widget link. The enum maps each widget type to message keys whose resolved text
 * identifies a page URL, and getWidgetType scans them in declaration order. constructWidgetUrl
 * rebuilds the current page context under the servlet context and appends search, sort, paging,
 * collection and format parameters. It then sanitizes and validates the link and can encode it for
 * JavaScript. resetFields clears format and destination only, so filteredWidgetType and
 * encodeForJs carry over.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.ParameterManager.ParamNames;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Tag for making links that retain information
 *
 */
public class WidgetURL extends BaseURLTag {
	/**
	 * "javascript", "forum" or "wiki", in any case, is passed through as widgetFormat; any other
	 * value, or null, gets the configured default.
	 */
	protected String format;
	/**
	 * Compared case-sensitively: "creator" selects the creator link, and "external" strips
	 * fromWidgetCreator from the widget link.
	 */
	protected String destination;
	/**
	 * When non-null, and destination is not "creator", the tag only checks this name against the
	 * enum.
	 */
	protected String filteredWidgetType;
	protected boolean encodeForJs = false;

	/**
	 * The message text for each key is searched for as a substring of a URL, so within each type
	 * and across types earlier entries take precedence.
	 */
	private enum WidgetableUrls {
		/**
		 * Urls belonging to a particular type of widget.
		 * Make sure to order all widget urls based on high priority to low priority
		 *  - this occurs for getWidgetType
		 */
		thumbnail(new MessageKeys[] {
				MessageKeys.VIEW_ALL_URL,
				MessageKeys.VIEW_GROUP_URL,
				MessageKeys.VIEW_SEARCH_URL,
				MessageKeys.VIEW_MEDIA_COLLECTION_URL
		}),
		detail(new MessageKeys[] {
				MessageKeys.VIEW_DETAIL_URL
		}),
		slideshow(new MessageKeys[] {
				MessageKeys.VIEW_SLIDESHOW_GROUP_URL,
				MessageKeys.VIEW_SLIDESHOW_SEARCH_URL,
				MessageKeys.VIEW_SLIDESHOW_COLLECTION_URL,
		}),
		presentation(new MessageKeys[] {
				MessageKeys.VIEW_PRESENTATION_URL
		}),
		workspace(new MessageKeys[] {
				MessageKeys.WORKSPACE_URL
		}),
		bookView(new MessageKeys[] {
				MessageKeys.BOOK_FULLVIEW_URL
		});

		private List<MessageKeys> widgetableUrls;

		WidgetableUrls(MessageKeys[] urls) {
			// Arrays.asList returns a fixed-size list backed by the given array.
			widgetableUrls = Arrays.asList(urls);
		};

		public List<MessageKeys> getUrls() {
			return widgetableUrls;
		}
	}

	@Override
	protected String constructUrl() {
		// The creator check runs first, so destination "creator" wins even when filteredWidgetType
		// is set.
		if (this.destination != null && this.destination.equals("creator")) {
			return constructWidgetCreatorUrl();
		}
		else if (this.filteredWidgetType != null) {
			return constructWidgetType();
		}
		else {
			return constructWidgetUrl();
		}
	}

	//check if the given widgetType is a valid WidgetableUrls type
	private String constructWidgetType() {
		// Returns the name exactly as supplied, not in the enum's casing: "Thumbnail" returns
		// "Thumbnail", and an unknown or empty name returns "".
		if (StringUtils.isNotEmpty(this.filteredWidgetType)) {
			for (WidgetableUrls w : WidgetableUrls.values()) {
				if (this.filteredWidgetType.equalsIgnoreCase(w.name())) {
					return this.filteredWidgetType; 
				}
			}
		}
		return "";
	}

	private String constructWidgetCreatorUrl() {
		String returnUrl = ParameterManager.getPageContext(getRequest());
		String params = UrlUtils.getParams(returnUrl);
		List<String> paramList = ParsingUtils.splitToArrayList(params, "&"); //split first wrt ampersand

		for (String param : paramList) {
			param = ParsingUtils.removePrefixIgnoreCase(param, "?"); // remove question mark
			param = decode(param);
			param = UrlUtils.sanitize(param);
		}

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());

		// ensure that the sort is decoded
		String sort = UrlUtils.getParameter(returnUrl, ParamNames.sort.toString());
		// The URL is decoded and sanitized before validation, and before the widget type is
		// matched against message text.
		returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
		
		if (sort != null) {
			sort = decode(sort);
		}
		returnUrl = InsightWebUtils.validateParameters(mcs, returnUrl);
		// The result is null when no message text occurs in the URL or when the URL already
		// contains "/widget/"; the tag then outputs "".
		String widgetType = getWidgetType(returnUrl);
		if (widgetType != null) {
			//we want to go back to the saved url.
			returnUrl = UrlUtils.appendParameter(returnUrl, "widgetType", widgetType);
			// The creator link is the servlet context, then "/widget", then the saved page path,
			// with the current q and embedded=true appended.
			returnUrl = getServletContext() + "/widget" + returnUrl;
			returnUrl = UrlUtils.appendParameter(returnUrl, "q", getRequest().getParameter("q"));
			returnUrl = UrlUtils.appendParameter(returnUrl, "embedded", "true");
		}
		else {
			return "";
		}

		return returnUrl;		
	}

	private String constructWidgetUrl() {
		String returnUrl = getServletContext();
		//add the widget url to the servlet context
		String pageContext = ParameterManager.getPageContext(getRequest());
		if (pageContext.indexOf("/widget/") > -1) {
			// Adding 7 to the index keeps the slash after "widget": for "/widget/search?x=1" this
			// yields "/search?x=1".
			returnUrl = returnUrl + pageContext.substring(pageContext.indexOf("/widget/") + 7);  //find the widget in the page context and use everything after it
		}
		else {
			returnUrl = returnUrl + pageContext;
		}
		//remove the creator page parameter from urls meant for external websites
		if (this.destination != null && this.destination.equals("external")) {
			String[] strParams = new String[]{ "fromWidgetCreator"};
			returnUrl = UrlUtils.stripParameters(returnUrl, strParams);
		}
		// The type is matched before decoding, and only after any "/widget/" prefix has been
		// removed, since getWidgetType ignores URLs that contain it.
		String widgetType = getWidgetType(returnUrl);
		returnUrl = UrlUtils.appendParameter(decode(returnUrl), "widgetType", widgetType);
		

		String q = getRequest().getParameter("q");
		if (q != null) {
			// A hex-form query is converted back to text before it is sanitized and appended.
			if (InsightWebUtils.hasHex(q)) {
				q = InsightWebUtils.convertHexToString(q);
			}
			q = UrlUtils.sanitize(q);
			returnUrl = UrlUtils.appendParameter(returnUrl, "q", q);
		}

		returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));
		returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));

		//only append res and pgs if it's a thumbnail widget type
		if ("thumbnail".equals(widgetType)) {
			// Each value comes from the request when present and otherwise from the session. A
			// page size of -1 marks it as absent, so any non-positive size falls back to the
			// session value.
			String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest()) : SessionManager.getResolutionSize(getRequest()).toString();
			String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1)) : SessionManager.getPageSize(getRequest()).toString();
			returnUrl = UrlUtils.appendParameter(returnUrl, "res", resValue);
			returnUrl = UrlUtils.appendParameter(returnUrl, "pgs", pgsValue);
		}
		
		// The list defaults to the authenticated entity's collections and is replaced by the
		// session's collections in context when there are any; cic joins their abbreviated names,
		// e.g. "a,b".
		List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();
		if (SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
			lc = SessionManager.getCollectionsInContext(getRequest());
			returnUrl = InsightWebUtils.validateParameters(lc, returnUrl);
			String cic = "";
			for(MediaCollection mc : lc) {
				if (cic.length() != 0) {
					cic += ",";
				}
				cic += mc.getAbbreviatedName();
			}
			returnUrl = UrlUtils.appendParameter(returnUrl, ParamNames.cic.toString(), cic);
		}

		String toReturn = "";
		if ((format != null) && (format.equalsIgnoreCase("javascript") || format.equalsIgnoreCase("forum") || format.equalsIgnoreCase("wiki"))) {
			toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", format);
		}
		else {
			toReturn = UrlUtils.appendParameter(returnUrl,"widgetFormat", WebMessageManager.getMessage(MessageKeys.WIDGET_DEFAULT_OUTPUT_FORMAT, getRequest()));
		}
		// Decoding and HTML sanitizing come before the final validation; JavaScript encoding runs
		// last so that it covers the finished string.
		toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
		toReturn = InsightWebUtils.validateParameters(lc, toReturn);

		if (encodeForJs) {
			toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
		}
		return toReturn;
	}

	/**
	 * Returns the enum name of the first type whose message text occurs in the URL; a URL that
	 * contains "/widget/" never matches. For example, thumbnail keys are tested before detail
	 * keys.
	 */
	private String getWidgetType(String url) {
		/*
		 * make sure to try and match more specific urls before others,
		 * since the first match in declaration order wins.
		 */
		for (WidgetableUrls w : WidgetableUrls.values()) {
			for (MessageKeys m : w.getUrls()) {
				if (!url.contains("/widget/") && url.contains(WebMessageManager.getMessage(m, getRequest()))) {
					return w.name();
				}
			}
		}
		return null;
	}

	@Override
	protected void resetFields() {
		format = null;
		destination = null;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setFilteredWidgetType(String filteredWidgetType) {
		this.filteredWidgetType = filteredWidgetType;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setEncodeForJs(boolean encodeForJs) {
		this.encodeForJs = encodeForJs;
	}

	/**
	 * Returns "" for null. A string that is malformed for UTF-8 URL decoding is returned
	 * unchanged.
	 */
	private String decode(String s) {
		if (s == null) {
			return "";
		}
		try {
			s = URLDecoder.decode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) { //NOSONAR
		} catch (IllegalArgumentException iae) {
			//already decoded
		}
		return s;
	}

}
