package com.selmevia.insight.web.utils;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.controller.TinyUrlsController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Builds the front end's links: a page link is the domain, the application context
 * ("app.url.context") and the page path of its "link.*.url" message, plus the page's parameters.
 * Also keeps the URL of the current request and checks the parameters of links.
 */
public class InsightWebUtils {

	/**
	 * Request attribute holding the URL the browser asked for, kept before the request is
	 * forwarded to its JSP.
	 */
	public static final String REQUEST_URL = "lunaRequestUrl";

	/**
	 * Where the media templates are, inside the web application.
	 */
	public static final String MEDIA_TEMPLATES_ROOT = "/WEB-INF/jsp/mediaTemplates";

	private static final String ENCODING = "UTF-8";

	/**
	 * This matches only a '%' followed by exactly two hex digits; "%2" or "%zz" do not count.
	 */
	private static final Pattern HEX_ESCAPE = Pattern.compile("%[0-9a-fA-F]{2}");

	/**
	 * One or more letters, digits, '_' or '-'. With no '.' or '/', an extension or view name stays
	 * a single segment.
	 */
	private static final Pattern SAFE_NAME = Pattern.compile("[\\w\\-]+");

	private static final Pattern SAFE_PATH = Pattern.compile("[\\w\\-/.]+");

	/**
	 * Each entry is matched as a substring of the lower-cased User-Agent, so "mobi" also catches
	 * "Mobile".
	 */
	private static final String[] MOBILE_AGENTS = { "mobi", "android", "iphone", "ipad", "ipod",
			"windows phone", "blackberry", "opera mini" };

	private InsightWebUtils() {
	}

	// ---- the current request

	/**
	 * Keeps the URL of the request (without its query) before any forward changes it.
	 */
	public static void setRequestUrl(HttpServletRequest request) {
		// Only the first call stores a value. A later call after a forward would see the JSP's
		// address instead of the one the browser asked for.
		if (request.getAttribute(REQUEST_URL) == null) {
			// getRequestURL() never includes the query string.
			request.setAttribute(REQUEST_URL, UrlUtils.removeJsessionParameter(request.getRequestURL().toString()));
		}
	}

	/**
	 * The URL the browser asked for, without its query: the one kept by setRequestUrl, else the
	 * one before a forward, else the request's own.
	 */
	public static String getRequestUrl(HttpServletRequest request) {
		Object kept = request.getAttribute(REQUEST_URL);
		if (kept != null) {
			return kept.toString();
		}
		// The container sets this attribute on a forward. It holds only the context and path, so
		// the domain is put in front.
		Object forwarded = request.getAttribute("javax.servlet.forward.request_uri");
		if (forwarded != null) {
			return UrlUtils.removeJsessionParameter(ParameterManager.getWebAppDomain(request) + forwarded);
		}
		return UrlUtils.removeJsessionParameter(request.getRequestURL().toString());
	}

	// ---- media ids

	public static boolean isValidLunaMediaIdFormat(String id) {
		return InsightCoreUtils.isValidLunaMediaIdFormat(id);
	}

	public static String getCollectionIdFromLunaMediaId(String id) {
		return InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
	}

	/**
	 * Whether the media id belongs to one of the collections.
	 */
	public static boolean isMediaInCollections(String mediaId, List<MediaCollection> mcs) {
		if (mediaId == null || mcs == null) {
			return false;
		}
		// The id is trimmed, and the collection ids are compared ignoring case. Null entries in
		// the list are skipped.
		String collectionId = getCollectionIdFromLunaMediaId(mediaId.trim());
		for (MediaCollection mc : mcs) {
			if (mc != null && StringUtils.equalsIgnoreCase(mc.getId(), collectionId)) {
				return true;
			}
		}
		return false;
	}

	// ---- parameters

	/**
	 * Checks the parameters of the url: the sort keeps only fields of the collections, a
	 * parameter with a pattern (ParameterManager.paramRegexMap) that its value does not match is
	 * removed. The other parameters and the path are kept as they are.
	 */
	public static String validateParameters(List<MediaCollection> mcs, String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return url;
		}
		String base = url.substring(0, q);
		String query = url.substring(q + 1);
		String fragment = "";
		// The fragment is split off so it isn't read as part of the last value, and it is put back
		// at the end unchanged.
		int hash = query.indexOf('#');
		if (hash > -1) {
			fragment = query.substring(hash);
			query = query.substring(0, hash);
		}
		StringBuilder kept = new StringBuilder();
		for (String pair : query.split("&")) {
			// Empty pairs, from "&&" or a trailing '&', are dropped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq > -1 ? pair.substring(0, eq) : pair;
			String raw = eq > -1 ? pair.substring(eq + 1) : "";
			String value = UrlUtils.decode(raw);
			// Kept pairs keep their original encoding; only the sort is rebuilt.
			String toKeep = pair;

			if (ParameterManager.ParamNames.sort.toString().equals(name)) {
				List<MediaCollection> collections = mcs == null ? Collections.<MediaCollection>emptyList() : mcs;
				// The sort is rebuilt from the fields the collections accept. If none is accepted,
				// the parameter is dropped.
				String sort = InsightCoreUtils.getValidatedSortFields(ParsingUtils.splitToArrayList(value, ","), collections);
				toKeep = sort.length() == 0 ? null : name + "=" + UrlUtils.encode(sort);
			} else if (ParameterManager.paramRegexMap.containsKey(name)
					&& !ParameterManager.validateParameter(name, value) && !ParameterManager.validateParameter(name, raw)) {
				toKeep = null;
			}
			if (toKeep != null) {
				kept.append(kept.length() == 0 ? "" : "&").append(toKeep);
			}
		}
		// No '?' is written when nothing is left, so "/search?x=1#top" with x dropped becomes
		// "/search#top".
		return base + (kept.length() > 0 ? "?" + kept : "") + fragment;
	}

	/**
	 * Whether the value still holds %XX escapes (a value encoded twice).
	 */
	public static boolean hasHex(String value) {
		return value != null && HEX_ESCAPE.matcher(value).find();
	}

	/**
	 * Turns the %XX escapes of the value (UTF-8 bytes) back into text; a '+' stays a '+'.
	 */
	public static String convertHexToString(String value) {
		if (value == null) {
			return null;
		}
		try {
			// URLDecoder would turn '+' into a space, so it is escaped first. For example,
			// "a+b%20c" gives "a+b c".
			return URLDecoder.decode(value.replace("+", "%2B"), ENCODING);
		} catch (UnsupportedEncodingException e) {
			return value;
		} catch (IllegalArgumentException e) {
			// a '%' not followed by two hex digits
			return value;
		}
	}

	// ---- the who/what/where/when links

	/**
	 * A W4 term as a tag attribute gives it: trimmed, inner white space made single, blank gives
	 * null (no term).
	 */
	public static String setW4(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		// For example, "  John \t Smith " gives "John Smith".
		return value.trim().replaceAll("\\s+", " ");
	}

	/**
	 * The page with one term of each kind given, e.g. ".../search/who/Smith/when/1900".
	 */
	public static String constructW4UrlParser(String domain, String appContext, String page, String who,
			String what, String where, String when) {
		String output = "";
		try {
			// asList gives an empty list for null, so a missing term adds nothing to the path.
			output = UrlUtils.createSlashedW4String(asList(who), asList(what), asList(where), asList(when));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return join(domain + appContext, page) + output;
	}

	/**
	 * The page of the collection followed by the W4 part and the parameters (each already in
	 * url form).
	 */
	public static String constructW4UrlAdder(String domain, String appContext, String page, String collection,
			String output, String params) {
		// The output and params are appended as they are, with no '/' added. A null adds nothing.
		return join(join(domain + appContext, page), collection) + StringUtils.defaultString(output)
				+ StringUtils.defaultString(params);
	}

	/**
	 * The page of the collection followed by the output, which already holds the W4 part of the
	 * terms and the parameters.
	 */
	public static String constructW4UrlConverter(String domain, String appContext, String page,
			ArrayList<String> who, ArrayList<String> what, ArrayList<String> where, ArrayList<String> when,
			String collection, String output) {
		return join(join(domain + appContext, page), collection) + StringUtils.defaultString(output);
	}

	// ---- page links

	public static String constructHomePageUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_HOME_URL);
	}

	public static String constructHomePageAllCollectionsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_HOME_ALL_COLLECTIONS_URL);
	}

	public static String constructHomePagePublicCollectionsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_HOME_PUBLIC_COLLECTIONS_URL);
	}

	public static String constructBrowseAllUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_ALL_URL);
	}

	public static String constructBrowseAllUrl(String domain, String appContext, String page) {
		return link(domain, appContext, page);
	}

	public static String constructBrowseByCategoryUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.BROWSE_BY_CATEGORY_URL);
	}

	/**
	 * The title browse page of one letter (or "Other").
	 */
	public static String constructBrowseByTitleUrl(String domain, String appContext, MessageSource ms, Object value) {
		String url = pageUrl(domain, appContext, ms, MessageKeys.BROWSE_BY_TITLE_URL);
		// A null or empty value links to the title browse page itself.
		if (value != null && value.toString().length() > 0) {
			url = join(url, encodePath(value.toString()));
		}
		return url;
	}

	/**
	 * All media with the W4 term, e.g. ".../view/all/who/Smith".
	 */
	public static String constructBrowseByTitleW4Url(String domain, String appContext, MessageSource ms, String type,
			String value) {
		String url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_ALL_URL);
		if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(value)) {
			// The type is lower-cased and the value encoded as one segment, so "Who" and "John
			// Smith" give ".../who/John%20Smith".
			url = join(join(url, type.trim().toLowerCase()), encodePath(value.trim()));
		}
		return url;
	}

	public static String constructAdvancedSearchUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.ADVANCED_SEARCH_URL);
	}

	public static String constructOnlineMediaSearchUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.ONLINE_MEDIA_SEARCH_URL);
	}

	public static String constructWorkspaceUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.WORKSPACE_URL);
	}

	public static String constructMediaTemplateUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.MEDIA_TEMPLATE_URL);
	}

	public static String constructMyMediaUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.MY_MEDIA_URL);
	}

	public static String constructMyMediaUploadUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.MY_MEDIA_UPLOAD_URL);
	}

	/**
	 * The page of one collection, given as a MediaCollection or its short name.
	 */
	public static String constructMediaCollectionUrl(String domain, String appContext, Object value, MessageSource ms) {
		return collectionUrl(pageUrl(domain, appContext, ms, MessageKeys.VIEW_MEDIA_COLLECTION_URL), value);
	}

	/**
	 * The home page of one collection, given as a MediaCollection or its short name.
	 */
	public static String constructMediaCollectionHomePageUrl(String domain, String appContext, Object value,
			MessageSource ms) {
		return collectionUrl(pageUrl(domain, appContext, ms, MessageKeys.MEDIA_COLLECTION_HOMEPAGE_URL), value);
	}

	public static String constructMediaCollectionTotalUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.MEDIA_COLLECTION_TOTAL_URL);
	}

	/**
	 * The detail page of a media: ".../detail/&lt;id&gt;:&lt;title&gt;", with the sort and the
	 * full-text search of the list it was opened from.
	 */
	public static String constructDetailUrl(String domain, String appContext, MessageSource ms, String id,
			String title, String sort, String fullTextSearch) {
		String url = constructDetailUrl(domain, appContext, message(ms, MessageKeys.VIEW_DETAIL_URL), id, title, sort);
		if (StringUtils.isNotEmpty(fullTextSearch)) {
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.fullTextSearch.toString(), fullTextSearch);
		}
		return url;
	}

	public static String constructDetailUrl(String domain, String appContext, String page, String id, String title,
			String sort) {
		String last = encodePath(StringUtils.defaultString(id));
		if (StringUtils.isNotBlank(title)) {
			// a '/' or ';' in the title would be read as part of the path
			last += ":" + encodePath(title.trim().replace('/', '-').replace(';', ','));
		}
		// If id and title are both empty, last is "" and join returns the detail page itself.
		String url = join(link(domain, appContext, page), last);
		if (StringUtils.isNotEmpty(sort)) {
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), sort);
		}
		return url;
	}

	/**
	 * A media group's page, e.g. ".../view/group/12"; without a group, the list of groups.
	 */
	public static String constructGroupUrl(String domain, String appContext, MediaGroup group, int mgid,
			MessageSource ms) {
		// The group's id wins over mgid. An id of 0 or below means there is no group.
		int id = group != null ? group.getId() : mgid;
		if (id <= 0) {
			return constructMediaGroupsUrl(domain, appContext, ms);
		}
		return join(pageUrl(domain, appContext, ms, MessageKeys.VIEW_GROUP_URL), String.valueOf(id));
	}

	public static String constructMediaGroupsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.GROUPS_PAGE);
	}

	public static String constructMediaGroupsUrl(String domain, String appContext, String page) {
		return link(domain, appContext, page);
	}

	public static String constructMediaGroupsTotalUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_TOTAL_GROUPS_URL);
	}

	public static String constructCreateMediaGroupsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.CREATE_GROUPS_URL);
	}

	public static String constructSslCreateMediaGroupsUrl(String domain, String appContext, MessageSource ms) {
		return constructCreateMediaGroupsUrl(constructSslDomain(domain), appContext, ms);
	}

	public static String constructPresentationsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.PRESENTATIONS_PAGE);
	}

	public static String constructPresentationsUrl(String domain, String appContext, String page) {
		return link(domain, appContext, page);
	}

	public static String constructPresentationTotalUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.VIEW_TOTAL_PRESENTATIONS_URL);
	}

	public static String constrcutOpenPresentationUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.OPEN_PRESENTATION_URL);
	}

	public static String constructCreatePresentationsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.CREATE_PRESENTATIONS_URL);
	}

	public static String constructSslCreatePresentationsUrl(String domain, String appContext, MessageSource ms) {
		return constructCreatePresentationsUrl(constructSslDomain(domain), appContext, ms);
	}

	/**
	 * The slide show of a presentation, e.g. ".../slideShow/presentation/7"; without an id, the
	 * list of presentations.
	 */
	public static String constructPresentationUrl(String domain, String appContext, int pid,
			Presentation presentation, MessageSource ms) {
		// The presentation's id wins over pid. An id of 0 or below means there is no presentation.
		int id = presentation != null ? presentation.getId() : pid;
		if (id <= 0) {
			return constructPresentationsUrl(domain, appContext, ms);
		}
		return join(pageUrl(domain, appContext, ms, MessageKeys.VIEW_PRESENTATION_URL), String.valueOf(id));
	}

	/**
	 * The export of a presentation in the format (e.g. "ppt").
	 */
	public static String constructPresentationExportUrl(String domain, String appContext, int pid, String format,
			MessageSource ms) {
		String url = pageUrl(domain, appContext, ms, MessageKeys.EXPORT_PRESENTATION_URL);
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.pid.toString(), pid);
		return UrlUtils.appendParameter(url, ParameterManager.ParamNames.format.toString(),
				StringUtils.defaultIfEmpty(format, null));
	}

	/**
	 * The slide show of a group (mgid), of a search (query, with the W4 part wwww and the sort),
	 * or else of the collection.
	 */
	public static String constructSlideShowUrl(String domain, String appContext, MediaGroup group, String query,
			String sort, int mgid, MessageSource ms, String wwww) {
		// Precedence is group, then search, then collection. A query that is non-null but empty
		// still counts as a search.
		int groupId = group != null ? group.getId() : mgid;
		String url;
		if (groupId > 0) {
			url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_SLIDESHOW_GROUP_URL);
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.mgid.toString(), groupId);
		} else if (query != null || StringUtils.isNotEmpty(wwww)) {
			url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_SLIDESHOW_SEARCH_URL);
			if (StringUtils.isNotEmpty(wwww)) {
				// Exactly one '/' goes between the page and the W4 part: "/search/" plus
				// "who/Smith" gives "/search/who/Smith".
				url = StringUtils.removeEnd(url, "/") + (wwww.startsWith("/") ? "" : "/") + wwww;
			}
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.q.toString(), query);
		} else {
			url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_SLIDESHOW_COLLECTION_URL);
		}
		if (StringUtils.isNotEmpty(sort)) {
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), sort);
		}
		return url;
	}

	/**
	 * The thumbnail page as a canonical link: a search (query), one collection (cic, its short
	 * name) or all media, with the W4 part and the paging and sort.
	 */
	public static String constructCanonicalThumbnailUrl(String domain, String appContext, String output,
			MessageSource ms, String offset, String pageSize, String sort, String query, String cic) {
		String url;
		// A query wins over a collection, and a collection wins over all media.
		if (StringUtils.isNotEmpty(query)) {
			url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_SEARCH_URL);
		} else if (StringUtils.isNotEmpty(cic)) {
			url = collectionUrl(pageUrl(domain, appContext, ms, MessageKeys.VIEW_MEDIA_COLLECTION_URL), cic);
		} else {
			url = pageUrl(domain, appContext, ms, MessageKeys.VIEW_ALL_URL);
		}
		if (StringUtils.isNotEmpty(output)) {
			url = StringUtils.removeEnd(url, "/") + (output.startsWith("/") ? "" : "/") + output;
		}
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.q.toString(), StringUtils.defaultIfEmpty(query, null));
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.os.toString(), StringUtils.defaultIfEmpty(offset, null));
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.pgs.toString(), StringUtils.defaultIfEmpty(pageSize, null));
		if (StringUtils.isNotEmpty(sort)) {
			// the default sort comes already encoded ("title%2Cdate")
			String plain = sort.indexOf('%') > -1 ? UrlUtils.decode(sort) : sort;
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), plain);
		}
		return url;
	}

	/**
	 * The thumbnail page the tag was given (relative to the application context, or whole), or the
	 * current page when none was given.
	 */
	public static String constructCurrentThumbnailUrl(String domain, String appContext, MessageSource ms, String url,
			HttpServletRequest request) {
		String current = UrlUtils.cleanupUrl(url);
		// An empty url, or a query alone, applies to the current page: "?os=20" gives the request
		// URL followed by "?os=20".
		if (current.length() == 0 || current.startsWith("?")) {
			return getRequestUrl(request) + current;
		}
		if (current.regionMatches(true, 0, "http://", 0, 7) || current.regionMatches(true, 0, "https://", 0, 8)) {
			return current;
		}
		// A path that already starts with the context gets only the domain in front, so "/app/x"
		// with context "/app" does not become "/app/app/x".
		if (StringUtils.isNotEmpty(appContext) && current.startsWith(appContext + "/")) {
			return domain + current;
		}
		return join(domain + appContext, current);
	}

	/**
	 * The url of the current thumbnail page with the resolution, page size and theme given, the
	 * other parameters of the request kept.
	 */
	public static String constructThumbnailUrl(String baseUrl, String resolution, String pageSize, String theme,
			HttpServletRequest request) {
		String url = UrlUtils.appendParameters(baseUrl, request, new String[] { ParameterManager.ParamNames.res.toString(),
				ParameterManager.ParamNames.pgs.toString(), ParameterManager.ParamNames.theme.toString() });
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.res.toString(), StringUtils.defaultIfEmpty(resolution, null));
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.pgs.toString(), StringUtils.defaultIfEmpty(pageSize, null));
		return UrlUtils.appendParameter(url, ParameterManager.ParamNames.theme.toString(), StringUtils.defaultIfEmpty(theme, null));
	}

	/**
	 * The current page, with its parameters, in its printer friendly form.
	 */
	public static String constructPrintFriendlyUrl(HttpServletRequest request) {
		String url = UrlUtils.appendParameters(getRequestUrl(request), request,
				new String[] { ParameterManager.ParamNames.printerFriendly.toString() });
		return UrlUtils.appendParameter(url, ParameterManager.ParamNames.printerFriendly.toString(), "true");
	}

	/**
	 * A static file of the web application: the root folder of its type (js, css, images, help,
	 * templates; message "app.url.*.root.directory"), the folder, then the file.
	 */
	public static String constructStaticUrl(boolean includeDomain, String directory, String contentType, String url,
			HttpServletRequest request) {
		String root = "";
		MessageKeys rootKey = staticRootKey(contentType);
		if (rootKey != null) {
			root = StringUtils.defaultString(WebMessageManager.getMessage(rootKey, request));
		}
		String toReturn;
		// A root that is a whole url is used as it is, with no context path or domain added.
		if (root.regionMatches(true, 0, "http://", 0, 7) || root.regionMatches(true, 0, "https://", 0, 8)) {
			toReturn = root;
		} else {
			String contextPath = request.getContextPath();
			// A root that already holds the context path does not get it a second time.
			toReturn = root.startsWith(contextPath + "/") ? root : join(contextPath, root);
			if (includeDomain) {
				toReturn = ParameterManager.getWebAppDomain(request) + toReturn;
			}
		}
		if (StringUtils.isNotEmpty(directory)) {
			toReturn = join(toReturn, directory);
		}
		if (StringUtils.isNotEmpty(url)) {
			toReturn = join(toReturn, url);
		}
		return toReturn;
	}

	/**
	 * The JSP of a media template: MEDIA_TEMPLATES_ROOT/&lt;templates folder&gt;/&lt;media
	 * extension&gt;/&lt;view&gt;.jsp; a missing or unsafe part is "default".
	 */
	public static String constructMediaTemplateSourceUrl(String templateDirectory, String extension, String view) {
		String folder = StringUtils.trimToEmpty(templateDirectory);
		// An empty folder fails SAFE_PATH, which needs at least one character, so it also becomes
		// "default".
		if (!SAFE_PATH.matcher(folder).matches() || folder.contains("..")) {
			folder = "default";
		}
		// A folder given with the root already in front is made relative, so the root is not
		// doubled: "/WEB-INF/jsp/mediaTemplates/x" becomes "/x".
		if (folder.startsWith(MEDIA_TEMPLATES_ROOT + "/")) {
			folder = folder.substring(MEDIA_TEMPLATES_ROOT.length());
		}
		String ext = StringUtils.trimToEmpty(extension);
		if (!SAFE_NAME.matcher(ext).matches()) {
			ext = "default";
		}
		String page = StringUtils.trimToEmpty(view);
		if (!SAFE_NAME.matcher(page).matches()) {
			page = "default";
		}
		// For example, ("custom", "JPG", "detail") gives
		// "/WEB-INF/jsp/mediaTemplates/custom/jpg/detail.jsp".
		return join(join(join(MEDIA_TEMPLATES_ROOT, folder), ext.toLowerCase()), page + ".jsp");
	}

	// ---- sign in and user pages

	/**
	 * The sign-in page; after signing in, it adds the media (mediaId) or a book page (pageId) to
	 * the default group, or copies the group (mediaGroupId), when the matching flag is "true".
	 */
	public static String constructLoginUrl(String domain, String appContext, MessageSource ms,
			String addMediaToDefaultGroup, String cloneMediaGroup, String addPageToDefaultGroup, Object mediaId,
			Object mediaGroupId, Object pageId) {
		String url;
		// Only the first true flag counts, in this order: add media, copy group, add page.
		if (isTrue(addMediaToDefaultGroup)) {
			url = pageUrl(domain, appContext, ms, MessageKeys.LOGIN_URL_ADD_MEDIA_TO_DEFAULT_GROUP);
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.mid.toString(), mediaId);
		} else if (isTrue(cloneMediaGroup)) {
			url = pageUrl(domain, appContext, ms, MessageKeys.LOGIN_URL_CLONE_MEDIA_GROUP);
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.mgid.toString(), mediaGroupId);
		} else if (isTrue(addPageToDefaultGroup)) {
			url = pageUrl(domain, appContext, ms, MessageKeys.LOGIN_URL_ADD_PAGE_TO_DEFAULT_GROUP);
			url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.mid.toString(), mediaId);
			url = UrlUtils.appendParameter(url, "pageId", pageId);
		} else {
			url = pageUrl(domain, appContext, ms, MessageKeys.LOGIN_URL);
		}
		return url;
	}

	public static String constructSslLoginUrl(String domain, String appContext, MessageSource ms,
			String addMediaToDefaultGroup, String cloneMediaGroup, String addPageToDefaultGroup, Object mediaId,
			Object mediaGroupId, Object pageId) {
		return constructLoginUrl(constructSslDomain(domain), appContext, ms, addMediaToDefaultGroup, cloneMediaGroup,
				addPageToDefaultGroup, mediaId, mediaGroupId, pageId);
	}

	public static String constructLogoutUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.LOGOUT_URL);
	}

	public static String constructSslLogoutUrl(String domain, String appContext, MessageSource ms) {
		return constructLogoutUrl(constructSslDomain(domain), appContext, ms);
	}

	public static String constructRegisterUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.REGISTER_URL);
	}

	public static String constructSslRegisterUrl(String domain, String appContext, MessageSource ms) {
		return constructRegisterUrl(constructSslDomain(domain), appContext, ms);
	}

	public static String constructUserSettingsUrl(String domain, String appContext, MessageSource ms) {
		return pageUrl(domain, appContext, ms, MessageKeys.USER_SETTINGS_URL);
	}

	public static String constructSslUserSettingsUrl(String domain, String appContext, MessageSource ms) {
		return constructUserSettingsUrl(constructSslDomain(domain), appContext, ms);
	}

	/**
	 * The domain with https; the http port 80 is dropped, another port is kept.
	 */
	public static String constructSslDomain(String domain) {
		if (domain == null) {
			return null;
		}
		String secure = UrlUtils.forceHttps(domain);
		if (secure.endsWith(":80")) {
			secure = secure.substring(0, secure.length() - 3);
		}
		return secure;
	}

	// ---- the library (editor) and Luna Lite

	/**
	 * The address of the media library (the editor) that "my media" is read from: the message
	 * "link.nav.luna.library.url", on this server's domain when it is a path.
	 */
	public static String constructLibraryUrl(HttpServletRequest request) {
		String library = StringUtils.trimToEmpty(WebMessageManager.getMessage(MessageKeys.LIBRARY_URL, request));
		// A library given as a path is put on this server's domain.
		if (!(library.regionMatches(true, 0, "http://", 0, 7) || library.regionMatches(true, 0, "https://", 0, 8))) {
			library = join(ParameterManager.getWebAppDomain(request), library);
		}
		// The trailing '/' is removed so callers can append "/..." without doubling it.
		return StringUtils.removeEnd(library, "/");
	}

	/**
	 * A Luna Lite start url (a page path of this application, or a whole url) as a url of this
	 * application.
	 */
	public static String toLunaUrl(HttpServletRequest request, String startUrl) {
		String start = StringUtils.trimToEmpty(startUrl);
		if (start.regionMatches(true, 0, "http://", 0, 7) || start.regionMatches(true, 0, "https://", 0, 8)) {
			return start;
		}
		String appContext = StringUtils.defaultString(WebMessageManager.getMessage(MessageKeys.APPLICATION_CONTEXT, request));
		String domain = ParameterManager.getWebAppDomain(request);
		// The context counts only as a whole segment, followed by '/' or '?' or nothing. Otherwise
		// a start of "/appx" would be taken for context "/app".
		if (appContext.length() > 0 && (start.equals(appContext) || start.startsWith(appContext + "/")
				|| start.startsWith(appContext + "?"))) {
			return domain + start;
		}
		return join(domain + appContext, start);
	}

	/**
	 * Where a shared link leads for the site preference: the full site (the url), the Luna Lite
	 * site at lunaversalPath with the page as its startUrl, or, for the mixed preference, Luna Lite
	 * on mobile browsers only.
	 */
	public static String getUrlBySitePreference(HttpServletRequest request, String lunaUrl, String lunaversalPath,
			int sitePreference) {
		// With no Luna Lite path, or no url, the url is returned as it is.
		if (StringUtils.isEmpty(lunaversalPath) || lunaUrl == null) {
			return lunaUrl;
		}
		boolean lite;
		switch (sitePreference) {
			case TinyUrlsController.LUNA_LITE_SITE_PREFRENCE_MOBILE:
				lite = true;
				break;
			case TinyUrlsController.LUNA_LITE_SITE_PREFRENCE_MIXED:
				lite = isMobileBrowser(request);
				break;
			// An unknown preference leads to the full site.
			default:
				lite = false;
		}
		if (!lite) {
			return lunaUrl;
		}
		String domain = ParameterManager.getWebAppDomain(request);
		String servletContext = ParameterManager.getWebAppServletContext(request);
		String start = lunaUrl;
		// The start url is made relative by removing the servlet context, or failing that only the
		// domain, before it is passed as startUrl.
		if (start.startsWith(servletContext)) {
			start = start.substring(servletContext.length());
		} else if (start.startsWith(domain)) {
			start = start.substring(domain.length());
		}
		String lunaversal = lunaversalPath;
		if (!(lunaversal.regionMatches(true, 0, "http://", 0, 7) || lunaversal.regionMatches(true, 0, "https://", 0, 8))) {
			lunaversal = join(domain, lunaversal);
		}
		return UrlUtils.appendParameter(lunaversal, ParameterManager.ParamNames.startUrl.toString(), start);
	}

	/**
	 * Whether Luna Lite shows the page too: the home page, all media, a search, a collection, a
	 * group or a media's detail page.
	 */
	public static boolean isLunaLiteCompatiblePage(String mappedUrl, MessageSource ms) {
		if (mappedUrl == null) {
			return false;
		}
		// The jsessionid, the parameters, then the scheme and host are removed, so only the path
		// is compared.
		String path = UrlUtils.stripAllParameters(UrlUtils.removeJsessionParameter(mappedUrl)).replaceFirst("^[a-zA-Z]+://[^/]*", "");
		String appContext = StringUtils.defaultString(message(ms, MessageKeys.APPLICATION_CONTEXT));
		// A page outside the application context is never a Luna Lite page.
		if (!path.startsWith(appContext)) {
			return false;
		}
		String page = StringUtils.removeEnd(path.substring(appContext.length()), "/");
		if (page.length() == 0 || isPage(page, message(ms, MessageKeys.VIEW_HOME_URL))) {
			return true;
		}
		MessageKeys[] litePages = { MessageKeys.VIEW_ALL_URL, MessageKeys.VIEW_SEARCH_URL,
				MessageKeys.VIEW_MEDIA_COLLECTION_URL, MessageKeys.VIEW_GROUP_URL, MessageKeys.VIEW_DETAIL_URL };
		for (MessageKeys key : litePages) {
			String litePage = StringUtils.removeEnd(StringUtils.defaultString(message(ms, key)), "/");
			// A Luna Lite page matches itself and any path below it, such as a detail page with an
			// id. The added '/' keeps "/groups" from matching "/group".
			if (litePage.length() > 0 && (isPage(page, litePage) || page.startsWith(slashed(litePage) + "/"))) {
				return true;
			}
		}
		return false;
	}

	// ---- helpers

	private static boolean isPage(String page, String candidate) {
		// Both sides are compared with a leading '/' and no trailing '/', so "view/all/" equals
		// "/view/all".
		return candidate != null && slashed(page).equals(slashed(StringUtils.removeEnd(candidate, "/")));
	}

	private static String slashed(String page) {
		return page.startsWith("/") ? page : "/" + page;
	}

	private static boolean isMobileBrowser(HttpServletRequest request) {
		String agent = StringUtils.lowerCase(request.getHeader("User-Agent"));
		if (agent == null) {
			return false;
		}
		for (String mobile : MOBILE_AGENTS) {
			if (agent.contains(mobile)) {
				return true;
			}
		}
		return false;
	}

	private static MessageKeys staticRootKey(String contentType) {
		String type = StringUtils.lowerCase(StringUtils.trimToEmpty(contentType));
		if (type.equals("js") || type.equals("javascript")) {
			return MessageKeys.JS_ROOT_DIRECTORY;
		}
		if (type.equals("css")) {
			return MessageKeys.CSS_ROOT_DIRECTORY;
		}
		if (type.equals("image") || type.equals("images") || type.equals("img")) {
			return MessageKeys.IMAGES_ROOT_DIRECTORY;
		}
		if (type.equals("help")) {
			return MessageKeys.HELP_ROOT_DIRECTORY;
		}
		if (type.equals("template") || type.equals("templates")) {
			return MessageKeys.MEDIA_TEMPALTES_DIRECTORY;
		}
		return null;
	}

	/**
	 * The url of the page whose path is the message of the key.
	 */
	private static String pageUrl(String domain, String appContext, MessageSource ms, MessageKeys key) {
		return link(domain, appContext, message(ms, key));
	}

	private static String message(MessageSource ms, MessageKeys key) {
		// The message is looked up in the locale of the current thread, as set by
		// LocaleContextHolder.
		return ms.getMessage(key.getValue(), null, LocaleContextHolder.getLocale());
	}

	/**
	 * domain + application context + page; a page that is a whole url is taken as it is.
	 */
	private static String link(String domain, String appContext, String page) {
		String path = StringUtils.trimToEmpty(page);
		if (path.regionMatches(true, 0, "http://", 0, 7) || path.regionMatches(true, 0, "https://", 0, 8)) {
			return path;
		}
		return join(StringUtils.defaultString(domain) + StringUtils.defaultString(appContext), path);
	}

	/**
	 * The two parts with one '/' between them; an empty part adds nothing.
	 */
	private static String join(String first, String second) {
		String a = StringUtils.defaultString(first);
		String b = StringUtils.defaultString(second);
		if (b.length() == 0) {
			return a;
		}
		if (a.length() == 0) {
			return b;
		}
		// A query part is attached directly, with no '/' before it.
		if (b.startsWith("?")) {
			return a + b;
		}
		// One trailing '/' of the first part and one leading '/' of the second are removed: "a/"
		// plus "/b" gives "a/b".
		return StringUtils.removeEnd(a, "/") + "/" + StringUtils.removeStart(b, "/");
	}

	private static String collectionUrl(String pageUrl, Object value) {
		String name = null;
		if (value instanceof MediaCollection) {
			// A MediaCollection gives its abbreviated name, and any other value its toString(). A
			// blank name links to the page itself.
			name = ((MediaCollection) value).getAbbreviatedName();
		} else if (value != null) {
			name = value.toString();
		}
		return StringUtils.isBlank(name) ? pageUrl : join(pageUrl, encodePath(name.trim()));
	}

	private static List<String> asList(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static boolean isTrue(String flag) {
		// The check trims and ignores case, so " TRUE " counts as true.
		return flag != null && "true".equalsIgnoreCase(flag.trim());
	}

	/**
	 * URL-encodes one path segment: spaces as %20, '~' (in media ids) kept.
	 */
	private static String encodePath(String value) {
		// A '+' from the encoder becomes %20, because in a path '+' is not a space. '~' is written
		// back as it was.
		return UrlUtils.encode(value).replace("+", "%20").replace("%7E", "~");
	}
}
