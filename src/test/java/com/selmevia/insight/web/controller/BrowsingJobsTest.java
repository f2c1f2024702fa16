/*
 * Exercises the front end's controllers end to end through a MockMvc built on the "luna"
 * application context, after PublishedCollection has published its collections once for the whole
 * class. Each test starts with a fresh mock session, and perform sends every request through it
 * with the /luna context path and /servlet servlet path, then marks the session as not new so
 * later requests in the same test act as a returning visitor. Assertions read the model, the
 * forwarded JSP URL, the response body or session attributes. Some tests change application
 * settings or export caps directly in the database with QueryRunner, and a few restore them in
 * finally blocks.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.test.PublishedCollection.ID;
import static com.selmevia.test.PublishedCollection.PUBLIC_ID;
import static com.selmevia.test.PublishedCollection.TITLES;
import static com.selmevia.test.PublishedCollection.mediaId;
import static com.selmevia.test.PublishedCollection.mediaIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;

/**
 * The front end's home, collection, browse, search and item jobs and the jobs of its interceptors and
 * view resolver, requested through the "luna" servlet context as its XML wires it, by the anonymous visitor
 * of 127.0.0.1 (or a logged-in user where a job needs one), over the collections PublishedCollection publishes.
 */
@SuppressWarnings("unchecked")
public class BrowsingJobsTest {

	/**
	 * Session attribute holding the visitor's collection context; the tests read it through ids,
	 * so it must be a collection of MediaCollection objects.
	 */
	private static final String CONTEXT = "LUNA_COLLECTIONS_IN_CONTEXT";
	/**
	 * Static, like the facade and QueryRunner, so every test shares one context and one set of
	 * published data.
	 */
	private static MockMvc mvc;
	private static InsightFacade insight;
	private static QueryRunner sql;
	/**
	 * Replaced before each test, so session attributes such as pgs, theme or the context never
	 * carry over between tests.
	 */
	private MockHttpSession session;

	/**
	 * Runs once for the class: the collections are published first, then the MockMvc, the facade
	 * and a QueryRunner are obtained from the luna context.
	 */
	@BeforeClass
	public static void publish() throws Exception {
		PublishedCollection.publish();
		mvc = WebApps.mvc(WebApps.luna());
		insight = PublishedCollection.insight();
		// Used by setting and the export-cap test to change rows directly, bypassing the
		// controllers.
		sql = new QueryRunner(WebApps.luna().getBean("dataSource", DataSource.class));
	}

	@Before
	public void newVisitor() {
		// Bound to the luna servlet context, so the interceptors see the same servlet context they
		// would in the running application.
		session = new MockHttpSession(WebApps.luna().getServletContext());
	}

	/** The request, with name/value pairs, in this test's session, with the paths Jetty gives /luna/servlet/*. */
	private MvcResult perform(MockHttpServletRequestBuilder request, String... params) throws Exception {
		// Params are read as name/value pairs, so ("q", "lighthouse") adds one parameter; an odd
		// count throws on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Setting the context and servlet paths lets the controllers match only the part after
		// /servlet, for example "/home".
		MvcResult result = mvc.perform(request.contextPath("/luna").servletPath("/servlet").session(session)).andReturn();
		// The first request of a test sees a new session and later ones do not, as they would for
		// a real visitor.
		session.setNew(false);
		return result;
	}

	private MvcResult get(String path, String... params) throws Exception {
		// For example, "/home" becomes "/luna/servlet/home".
		return perform(MockMvcRequestBuilders.get("/luna/servlet" + path), params);
	}

	/**
	 * Callers must only use this when a ModelAndView was returned; a forward with no view, such as
	 * the login redirect, leaves it null and this throws.
	 */
	private static Object model(MvcResult r, String name) {
		return r.getModelAndView().getModel().get(name);
	}

	/** The ids of search results, media or collections. */
	private static List<String> ids(Object items) {
		List<String> ids = new ArrayList<String>();
		// A MediaSearchResult is unwrapped to its results; anything else must be a Collection, or
		// the cast fails.
		for (Object o : items instanceof MediaSearchResult ? ((MediaSearchResult) items).getResults() : (Collection<?>) items) {
			// Collection ids are used as they are, and media identities go through String.valueOf,
			// so both compare against ID and mediaId strings.
			ids.add(o instanceof MediaCollection ? ((MediaCollection) o).getId() : String.valueOf(((MediaResult) o).getIdentity()));
		}
		return ids;
	}

	private static List<String> values(List<Facet> facets) {
		List<String> values = new ArrayList<String>();
		for (Facet f : facets) {
			// Each facet becomes "value:count", for example "Ada Marsh:2", so expected lists can
			// be compared as strings, in order.
			values.add(f.getValue() + ":" + f.getCount());
		}
		return values;
	}

	private static void assertView(MvcResult r, String view) {
		// The resolved exception is the failure message, so a 500 shows its cause.
		assertEquals(String.valueOf(r.getResolvedException()), 200, r.getResponse().getStatus());
		assertEquals(view, r.getModelAndView().getViewName());
		// The view resolver maps "homepageView" to "/WEB-INF/jsp/homepageView.jsp".
		assertEquals("/WEB-INF/jsp/" + view + ".jsp", r.getResponse().getForwardedUrl());
	}

	/** The names of the zip's files; each .txt file must hold the text given (when one is). */
	private static List<String> zipEntries(MvcResult r, String text) throws Exception {
		assertEquals("application/zip", r.getResponse().getContentType());
		List<String> names = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.getResponse().getContentAsByteArray()));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			// Reads the current entry to its end before getNextEntry moves on.
			String content = IOUtils.toString(zip, "UTF-8");
			// Drops everything up to the first '/', so any folder prefix goes; a name without '/'
			// has indexOf -1 and is kept whole.
			names.add(e.getName().substring(e.getName().indexOf('/') + 1));
			// Only .txt entries are checked, and only when text is not null.
			assertTrue(content, text == null || !e.getName().endsWith(".txt") || content.contains(text));
		}
		return names;
	}

	private User login(String name) throws Exception {
		// Registers only when the name is free, so repeated logins across tests reuse one account.
		if (!insight.isUsernameTaken(name)) {
			PublishedCollection.register(name, "Browsing");
		}
		// The login form is posted in this test's session, so later requests in the test run as
		// this user; it expects the password to be "pw-" plus the name.
		perform(MockMvcRequestBuilders.post("/luna/servlet/login"), "username", name, "password", "pw-" + name);
		return insight.getUser(name);
	}

	private static void setting(String name, String value) throws Exception {
		// An upsert: ITEMVALUE is updated when NAME exists and a row is inserted otherwise, so
		// calling it twice for one name is harmless.
		sql.update("MERGE INTO APPLICATIONCONFIGURATION USING (VALUES (?, ?)) AS V(N, X) ON APPLICATIONCONFIGURATION.NAME = V.N"
				+ " WHEN MATCHED THEN UPDATE SET ITEMVALUE = V.X WHEN NOT MATCHED THEN INSERT (NAME, ITEMVALUE) VALUES (V.N, V.X)", name, value);
	}

	@Test
	public void homePageShowsTheVisitorsCollectionsAndASampleOfTheCollectionInTheUrl() throws Exception {
		MvcResult r = get("/home");
		assertView(r, "homepageView");
		assertTrue(ids(model(r, "privateCollectionList")).contains(ID));
		assertTrue(ids(model(r, "publicCollectionList")).contains(PUBLIC_ID));
		// At least four media across the visitor's collections.
		assertTrue((Integer) model(r, "totalMediaCount") >= 4);
		// Every media id in the collection page's sample must be one the collection published.
		List<String> sample = ids(model(get("/collection/" + ID), "searchResults"));
		assertFalse(sample.isEmpty());
		assertTrue(sample.toString(), mediaIds().containsAll(sample));
	}

	@Test
	public void switchingToPublicOrAllCollectionsChangesTheContext() throws Exception {
		assertView(get("/home/public"), "homepageView");
		// /home/public stores only the public collections in the context, and /home/all stores
		// both.
		assertTrue(ids(session.getAttribute(CONTEXT)).contains(PUBLIC_ID));
		assertFalse(ids(session.getAttribute(CONTEXT)).contains(ID));
		get("/home/all");
		assertTrue(ids(session.getAttribute(CONTEXT)).containsAll(Arrays.asList(ID, PUBLIC_ID)));
	}

	@Test
	public void collectionsAreListedPublicAndPrivateWithTheirCounts() throws Exception {
		MvcResult r = get("/collections");
		assertView(r, "mediaCollectionsView");
		List<MediaCollection> mine = (List<MediaCollection>) model(r, "privateCollectionList");
		// Finds the published collection by id; if it were missing, indexOf would give -1 and get
		// would throw.
		MediaCollection prints = mine.get(ids(mine).indexOf(ID));
		assertEquals(PublishedCollection.NAME, prints.getCollectionName());
		assertEquals(3, prints.getTotalMediaCount());
		assertTrue(ids(model(r, "publicCollectionList")).contains(PUBLIC_ID));
	}

	@Test
	public void maintenancePage() throws Exception {
		assertView(get("/maintenance"), "maintenanceView");
	}

	@Test
	public void comingSoonPage() throws Exception {
		assertView(get("/comingSoon"), "comingSoonView");
	}

	@Test
	public void mediaTemplateRendersTheTemplateTheRequestNames() throws Exception {
		// The request names view type mediaPlayer, template 1, extension jpg and view image, which
		// must forward to mediaTemplates/default/jpg/image.jsp.
		MvcResult r = get("/mediaTemplate", "viewType", "mediaPlayer", "mediaTemplate", "1", "ext", "jpg", "view", "image");
		assertEquals("/WEB-INF/jsp/mediaTemplates/default/jpg/image.jsp", r.getResponse().getForwardedUrl());
		assertEquals("true", r.getRequest().getAttribute(HomeController.MEDIA_PLAYER));
		assertEquals("mediaTemplate", r.getRequest().getAttribute("template"));
		// With only mediaTemplate=1, the controller chooses the path itself, and that JSP must
		// exist under src/main/webapp.
		String template = get("/mediaTemplate", "mediaTemplate", "1").getResponse().getForwardedUrl(); // the template the code names
		assertTrue(template, new File("src/main/webapp" + template).isFile());
	}

	@Test
	public void browseAllIsPagedAndFaceted() throws Exception {
		// pgs=2 sets the page size, so one page holds two results while the total is four or more.
		MvcResult r = get("/view/all", "pgs", "2");
		assertView(r, "thumbnailView");
		MediaSearchResult sr = (MediaSearchResult) model(r, "searchResult");
		assertTrue(sr.getTotalNumberOfResults() >= 4);
		assertEquals(2, sr.getResults().size());
		// containsAll, because other collections can add further "who" values.
		assertTrue(values(((W4Facets) model(r, "facets")).getWho()).containsAll(Arrays.asList("Ada Marsh:2", "Cara Dune:1")));
	}

	@Test
	public void browseOneCollection() throws Exception {
		MvcResult r = get("/view/collection/" + ID);
		assertView(r, "collectionThumbnailView");
		assertEquals(ID, model(r, "collectionName"));
		assertEquals(PublishedCollection.NAME, ((MediaCollection) model(r, "mediaCollection")).getCollectionName());
		// Compared as sets, so the order of the results does not matter.
		assertEquals(new HashSet<String>(mediaIds()), new HashSet<String>(ids(model(r, "searchResult"))));
	}

	@Test
	public void searchByKeywordAndByQueryLanguageWithLimit() throws Exception {
		MvcResult r = get("/view/search", "q", "lighthouse");
		assertView(r, "searchThumbnailView");
		// Only the third published item matches the keyword.
		assertEquals(Arrays.asList(mediaId(2)), ids(model(r, "searchResult")));
		// A creator query limited to the collection ID must return exactly the first two published
		// media.
		r = get("/view/search", "q", "creator|Marsh LIMIT:" + ID);
		assertEquals(new HashSet<String>(mediaIds().subList(0, 2)), new HashSet<String>(ids(model(r, "searchResult"))));
	}

	@Test
	public void advancedSearchForm() throws Exception {
		MvcResult r = get("/search");
		assertView(r, "mediaSearchView");
		assertTrue(ids(model(r, "allCollections")).contains(ID));
		assertTrue(((List<String>) model(r, "uniqueValues")).containsAll(Arrays.asList("Ada Marsh", "Port Selmer")));
	}

	@Test
	public void searchableFieldsOfTheChosenCollectionAsJson() throws Exception {
		MvcResult r = get("/search/fields", "collectionIds", ID);
		String json = r.getResponse().getContentAsString();
		assertTrue(r.getResponse().getContentType().startsWith("application/json"));
		assertTrue(json, json.contains("\"fieldName\":\"creator\"") && json.contains("\"fieldName\":\"title\""));
	}

	@Test
	public void fieldValueSuggestions() throws Exception {
		// The lowercase term "ada" must still suggest the creator value "Ada Marsh", in a JSON
		// array.
		MvcResult r = get("/search/suggestions", "term", "ada", "mediaFieldName", "creator", "collectionIds", ID);
		assertEquals("[\"Ada Marsh\"]", r.getResponse().getContentAsString());
	}

	@Test
	public void browseByCategoryCountsTheW4Values() throws Exception {
		MvcResult r = get("/browse", "cic", ID);
		assertView(r, "browseByCategoryView");
		// Exact lists, so both the counts and the order of the facets are checked.
		assertEquals(Arrays.asList("Ada Marsh:2", "Ben Cole:1"), values(((W4Facets) model(r, "facets")).getWho()));
		assertEquals(Arrays.asList("Port Selmer:3"), values(((W4Facets) model(r, "facets")).getWhere()));
		assertNotNull(model(r, "pagedResults1"));
	}

	@Test
	public void browseByTitleLetter() throws Exception {
		MvcResult r = get("/browse/title/B", "cic", ID);
		assertView(r, "browseByTitleView");
		// Values beginning with B from different facets, "Ben Cole" and "bridges", come back
		// together in this order.
		assertEquals(Arrays.asList("Ben Cole:1", "bridges:1"), values(((Facets) model(r, "sortedFacets")).getFacets()));
	}

	@Test
	public void mediaSummaryAsJson() throws Exception {
		String json = get("/view/summary/" + mediaId(2)).getResponse().getContentAsString();
		assertTrue(json, json.contains(TITLES[2]));
	}

	@Test
	public void collapsiblePanelStateIsKeptInTheSession() throws Exception {
		get("/view/containerState");
		// With no ccType the state is "0"; ccType=2 stores "1".
		assertEquals("0", session.getAttribute("COLLAPSE_STATE_FOR_TWO_STATE"));
		get("/view/containerState", "ccType", "2");
		assertEquals("1", session.getAttribute("COLLAPSE_STATE_FOR_TWO_STATE"));
	}

	@Test
	public void searchResultsAreExportedAsZip() throws Exception {
		MvcResult r = get("/export/search", "q", "lighthouse");
		// One found item gives a zip holding only its metadata text file.
		assertEquals("the found media's metadata file", Arrays.asList("print103_0.txt"), zipEntries(r, null));
	}

	@Test
	public void detailPageShowsTheItemAndItsFields() throws Exception {
		MvcResult r = get("/detail/" + mediaId(2));
		assertView(r, "detailView");
		LunaMedia media = (LunaMedia) model(r, "media");
		assertEquals(mediaId(2), media.getId());
		List<String> fields = new ArrayList<String>();
		for (MediaFieldValue v : media.getFieldValues()) {
			fields.add(v.getField().getDisplayName() + "=" + v.getValue());
		}
		assertTrue(fields.toString(), fields.containsAll(Arrays.asList("Title=" + TITLES[2], "Creator=Ben Cole")));
		// The dimensions value must appear exactly once among the display fields.
		assertEquals("the file metadata once, without its sort copy", 1, Collections.frequency(fields, "dimensions=2048 x 1536"));
	}

	@Test
	public void itemIsExportedAtTheChosenResolution() throws Exception {
		// xres=1 picks size 1, so the export URL ends in _1.jpg; the text file must contain a
		// tab-separated title line.
		MvcResult r = get("/export/detail", "mid", mediaId(2), "xres", "1");
		assertTrue(String.valueOf(model(r, "exportUrlList")), ((List<String>) model(r, "exportUrlList")).get(0).endsWith("/print103_1.jpg"));
		assertTrue(zipEntries(r, "Title\t" + TITLES[2]).contains("print103_0.txt"));
	}

	@Test
	public void itemExportPastTheLastSizeStaysWithinTheExportCap() throws Exception {
		// The cap row for credentials 1 and this collection is read first so the finally block can
		// put it back.
		String where = " WHERE CREDENTIALSID = 1 AND COLLECTIONID = ?";
		Object cap = sql.query("SELECT MAXEXPORTRESOLUTION FROM CREDENTIALSCOLLECTION" + where, new ScalarHandler<Object>(), ID);
		sql.update("UPDATE CREDENTIALSCOLLECTION SET MAXEXPORTRESOLUTION = 1" + where, ID);
		try {
			// Asking for size 9 with a cap of 1 must still export size 1.
			MvcResult r = get("/export/detail", "mid", mediaId(2), "xres", "9");
			assertTrue(String.valueOf(model(r, "exportUrlList")), ((List<String>) model(r, "exportUrlList")).get(0).endsWith("/print103_1.jpg"));
		} finally {
			sql.update("UPDATE CREDENTIALSCOLLECTION SET MAXEXPORTRESOLUTION = ?" + where, cap, ID);
		}
	}

	@Test
	public void itemIsAddedToOneOfMyGroupsFromTheDetailPage() throws Exception {
		User user = login("browsing-jobs");
		MediaGroup group = new MediaGroup();
		group.setUserId(user.getId());
		group.setUsername(user.getUsername());
		group.setDisplayName("Harbour picks");
		insight.saveMediaGroup(group);
		// The first group the facade lists for the user is the one the item is posted to.
		int mgid = insight.getMediaGroups(user).get(0).getId();
		MvcResult r = perform(MockMvcRequestBuilders.post("/luna/servlet/detailSubmit"), "mgid", "" + mgid, "mid", mediaId(1));
		// The response body reports SUCCESS, and the group must then hold the item.
		assertTrue(r.getResponse().getContentAsString(), r.getResponse().getContentAsString().contains("SUCCESS"));
		assertTrue(insight.getMediaGroup(mgid, user).getMediaIds().contains(mediaId(1)));
	}

	@Test
	public void mediaPlayerShowsTheSizesItIsGiven() throws Exception {
		LunaMedia published = (LunaMedia) insight.getMedia(insight.authenticate("127.0.0.1").getCredentials(), mediaId(0));
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get("/luna/servlet/mediaPlayer/image/" + published.getId());
		// Three sizes: s=0..2 gives widths 128, 256 and 512 and heights 96, 192 and 384, so the
		// largest width is 512.
		for (int s = 0; s <= 2; s++) {
			request.param("resFileName", published.getUrl(s)).param("resolutionSize", "" + s).param("format", "JPEG")
					.param("width", "" + (128 << s)).param("height", "" + (96 << s)).param("mediaType", "1").param("spsUrl", "");
		}
		MvcResult r = perform(request);
		assertView(r, "mediaPlayerView");
		LunaMedia media = (LunaMedia) model(r, "media");
		assertEquals(published.getUrl(2), media.getUrlSize2());
		assertEquals(512, media.getMaxWidth());
		assertEquals("IMAGE", media.getMediaType());
		// A non-numeric width ("wide") must give errorView instead of the player.
		assertEquals("errorView", get("/mediaPlayer/image/" + published.getId(), "resFileName", published.getUrl(0), "resolutionSize",
				"0", "format", "JPEG", "width", "wide", "height", "96", "mediaType", "1", "spsUrl", "").getModelAndView().getViewName());
	}

	@Test
	public void pageSizeResolutionThemeAndCollectionContextAreKeptForTheSession() throws Exception {
		// pgs, res, theme and cic are all stored in the session; cic narrows the context to ID, so
		// the total is that collection's three items.
		MediaSearchResult sr = (MediaSearchResult) model(get("/view/all", "pgs", "2", "res", "3", "theme", "night", "cic", ID), "searchResult");
		assertEquals(2, session.getAttribute("pgs"));
		assertEquals(3, session.getAttribute("res"));
		assertEquals("night", session.getAttribute("theme"));
		assertEquals(Arrays.asList(ID), ids(session.getAttribute(CONTEXT)));
		assertEquals(3, sr.getTotalNumberOfResults());
		assertEquals(2, sr.getResults().size());
		// a shared link may name the collection in another case, as the settings take it
		assertNotNull(model(get("/view/all", "cic", ID.toLowerCase()), "searchResult"));
	}

	@Test
	public void maintenanceIsSwitchedOnAndOffWithItsGuid() throws Exception {
		// A wrong guid leaves maintenance off; the right one switches it on and forwards to
		// /servlet/maintenance, any page is then forwarded there, and the same guid again switches
		// it off.
		setting("maintenanceGuid", "browse-maint");
		try {
			assertView(get("/home", "smguid", "wrong-guid"), "homepageView");
			assertFalse("a wrong guid changes nothing", insight.isMaintenanceInProgress());
			assertEquals("/servlet/maintenance", get("/home", "smguid", "browse-maint").getResponse().getForwardedUrl());
			assertTrue(insight.isMaintenanceInProgress());
			assertEquals("/servlet/maintenance", get("/view/all").getResponse().getForwardedUrl());
			assertView(get("/home", "smguid", "browse-maint"), "homepageView");
			assertFalse(insight.isMaintenanceInProgress());
		} finally {
			// Ends maintenance if a failed assertion left it on, so later tests are not forwarded.
			if (insight.isMaintenanceInProgress()) {
				insight.requestEndMaintenance("browse-maint");
			}
		}
	}

	@Test
	public void contentDistributionFetchKeepsThePeersCollections() throws Exception {
		File peer = new File("target/test-data/browse-peer.json");
		FileUtils.writeStringToFile(peer, "[{\"id\":\"PEER~7~7\",\"collectionName\":\"Peer maps\"}]", "UTF-8");
		String url = peer.toURI().toString();
		// The fetched copy is stored under the data directory, named by the SHA-1 hex of the peer
		// URL; it is deleted first so the assertion sees a fresh fetch.
		File fetched = new File(System.getProperty("insight.data.dir"), "luna/public-content/external/" + DigestUtils.sha1Hex(url) + ".json");
		fetched.delete();
		// Afterwards maintenance must be off and the visitor's session invalidated.
		setting("maintenanceGuid", "browse-maint");
		setting("fetchExternalPublicContentGuid", "browse-fetch");
		setting("contentDistributionUrls", url);
		get("/home", "fcdguid", "browse-fetch");
		assertTrue(FileUtils.readFileToString(fetched, "UTF-8").contains("Peer maps"));
		assertTrue("the session is ended", session.isInvalid());
		assertFalse(insight.isMaintenanceInProgress());
	}

	@Test
	public void anyPageRendersPrinterFriendlyAsWidgetBlankOrMediaTemplate() throws Exception {
		String detail = "/detail/" + mediaId(0);
		// With no parameter the template is "default"; printerFriendly, widgetFormat and
		// mode=blank each switch it, and mediaTemplate forwards to the named JSP while keeping the
		// model.
		assertEquals("default", get(detail).getRequest().getAttribute("template"));
		assertEquals("printerFriendly", get(detail, "printerFriendly", "1").getRequest().getAttribute("template"));
		assertEquals("widget", get(detail, "widgetFormat", "grid").getRequest().getAttribute("template"));
		assertEquals("empty", get(detail, "mode", "blank").getRequest().getAttribute("template"));
		MvcResult r = get(detail, "mediaTemplate", "1", "ext", "jpg", "view", "detail");
		assertEquals("/WEB-INF/jsp/mediaTemplates/default/jpg/detail.jsp", r.getResponse().getForwardedUrl());
		assertEquals(mediaId(0), ((LunaMedia) model(r, "media")).getId());
	}

	@Test
	public void unknownMediaAndEmptySearchAreReported() throws Exception {
		// An id no item has: an anonymous visitor is forwarded to login, while a logged-in user
		// gets an error message and no media.
		MvcResult anonymous = get("/detail/" + ID + "~99~999");
		assertNull("a visitor is sent to log in, and no view is rendered after the forward", anonymous.getModelAndView());
		assertEquals("/servlet/login", anonymous.getResponse().getForwardedUrl());
		login("browsing-jobs");
		MvcResult r = get("/detail/" + ID + "~99~999");
		assertNull(model(r, "media"));
		assertNotNull(model(r, "errorMessage"));
		// An empty query gives an error message and either no result or an empty one.
		r = get("/view/search", "q", "");
		assertNotNull(model(r, "errorMessage"));
		assertTrue(model(r, "searchResult") == null || ((MediaSearchResult) model(r, "searchResult")).isEmpty());
	}
}
