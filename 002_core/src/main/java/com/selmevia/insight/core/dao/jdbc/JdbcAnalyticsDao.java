/*
 * Collects the public page addresses of the library into an ordered set and writes them as a
 * sitemaps.org urlset XML file at siteMapPath. The set holds the home page, each collection, each
 * media item in the search result, and each presentation and group that is publicly viewable with
 * no password. Every address is built by page() and join() from serverUrl, the application context
 * message and a page path message. Collection ids and media identities are URL-encoded and
 * appended as the last segment. The file is rewritten from scratch on each call.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.W4Facets;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;

/**
 * Writes the site map (sitemaps.org XML) of the public part of the library: the pages of the public
 * collections, of the media found in them, and of the publicly viewable presentations and groups.
 * Page paths come from the front end's messages (link.view.*.url), as its own links do.
 */
public class JdbcAnalyticsDao extends JdbcBaseDao implements AnalyticsDao {

	/**
	 * A relative path resolves against the process's working directory, as java.io.File does.
	 */
	protected String siteMapPath = "data/sitemap.xml";

	protected String serverUrl = "http://localhost:8080";

	public JdbcAnalyticsDao() {
		super();
	}

	/**
	 * The file the site map is written to.
	 */
	public void setSiteMapPath(String siteMapPath) {
		this.siteMapPath = siteMapPath;
	}

	/**
	 * The scheme, host and port the site map's addresses start with.
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public void generateSiteMap(List<MediaCollection> collections, MediaSearchResult searchResult, W4Facets facets,
			MessageSource messageSource, List<Presentation> presentations, List<MediaGroup> mediaGroups)
			throws SQLException, IOException {
		String base = join(serverUrl, message(messageSource, MessageKeys.APPLICATION_CONTEXT, "/luna/servlet"));
		// Duplicate addresses, such as a media item listed twice in the result, are kept once, and
		// insertion order fixes the order in the file.
		Set<String> urls = new LinkedHashSet<String>();
		// With the default empty home path, join returns the base itself, so the home page is the
		// servlet root.
		urls.add(page(base, message(messageSource, MessageKeys.VIEW_HOME_URL, "")));

		String collectionPage = message(messageSource, MessageKeys.VIEW_MEDIA_COLLECTION_URL, "view/collection");
		if (collections != null) {
			for (MediaCollection mc : collections) {
				if (mc != null && mc.getId() != null) {
					// Example: id "x y~z" becomes ".../view/collection/x%20y~z".
					urls.add(join(page(base, collectionPage), encode(mc.getId())));
				}
			}
		}
		String detailPage = message(messageSource, MessageKeys.VIEW_DETAIL_URL, "detail");
		if (searchResult != null && searchResult.getResults() != null) {
			for (MediaResult result : searchResult.getResults()) {
				if (result != null && result.getIdentity() != null) {
					urls.add(join(page(base, detailPage), encode(result.getIdentity().toString())));
				}
			}
		}
		String presentationPage = message(messageSource, MessageKeys.VIEW_PRESENTATION_URL, "view/presentation");
		if (presentations != null) {
			for (Presentation p : presentations) {
				// Presentations that are not publicly viewable, or that have a non-empty password,
				// are left out; numeric ids are appended without encoding.
				if (p != null && p.isPubliclyViewable() && StringUtils.isEmpty(p.getPassword())) {
					urls.add(join(page(base, presentationPage), String.valueOf(p.getId())));
				}
			}
		}
		String groupPage = message(messageSource, MessageKeys.VIEW_GROUP_URL, "view/group");
		if (mediaGroups != null) {
			for (MediaGroup g : mediaGroups) {
				if (g != null && g.isPubliclyViewable() && StringUtils.isEmpty(g.getPassword())) {
					urls.add(join(page(base, groupPage), String.valueOf(g.getId())));
				}
			}
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
		for (String url : urls) {
			// Each address is XML-escaped, so an "&" is written as "&amp;" inside loc.
			xml.append("  <url><loc>").append(StringEscapeUtils.escapeXml(url)).append("</loc></url>\n");
		}
		xml.append("</urlset>\n");
		File file = new File(siteMapPath);
		FileUtils.writeStringToFile(file, xml.toString(), StandardCharsets.UTF_8);
		log.info("Wrote the site map with " + urls.size() + " addresses to " + file.getAbsolutePath());
	}

	private static String message(MessageSource ms, MessageKeys key, String defaultValue) {
		// Uses the JVM default locale, and the default is returned when the key is absent, so a
		// missing message never throws.
		return ms == null ? defaultValue : ms.getMessage(key.getValue(), null, defaultValue, Locale.getDefault());
	}

	/**
	 * @return the page under the base; a page that is a whole URL is taken as it is.
	 */
	private static String page(String base, String page) {
		String path = StringUtils.trimToEmpty(page);
		if (path.regionMatches(true, 0, "http://", 0, 7) || path.regionMatches(true, 0, "https://", 0, 8)) {
			return path;
		}
		return join(base, path);
	}

	private static String join(String first, String second) {
		String a = StringUtils.removeEnd(StringUtils.defaultString(first), "/");
		String b = StringUtils.removeStart(StringUtils.defaultString(second), "/");
		return b.length() == 0 ? a : a + "/" + b;
	}

	private static String encode(String segment) throws IOException {
		// URLEncoder produces form encoding, so "+" for a space becomes "%20" and an encoded "~"
		// is restored; "a b~c" gives "a%20b~c".
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace("%7E", "~");
	}
}
