/*
 * Drives the front end's controllers through LunaJobs.MVC with no login, after a one-time publish
 * of PublishedCollection that every test reads. Each request goes through get(), which prefixes
 * /luna/servlet and pairs up parameters, and then through perform(), which sets the context and
 * servlet paths. A test then checks either the model the controller filled, through model(), ids()
 * and values(), or the rendered body: JSON text, an Atom feed parsed with Rome, or XML parsed with
 * dom4j. Some tests add their own rows through LunaJobs.SQL, and those rows stay in the database
 * the other tests use.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.test.PublishedCollection.ID;
import static com.selmevia.test.PublishedCollection.NAME;
import static com.selmevia.test.PublishedCollection.TITLES;
import static com.selmevia.test.PublishedCollection.mediaId;
import static com.selmevia.test.PublishedCollection.mediaIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;

/**
 * The front end's JSON search APIs, its Atom feeds, collection schema files, public
 * content handed to a distribution peer and the /media_collection REST calls, requested through the
 * "luna" servlet context as its XML wires it by the anonymous visitor of 127.0.0.1, over PublishedCollection.
 */
@SuppressWarnings("unchecked")
public class FeedsAndApiJobsTest {

	/**
	 * Runs once before the first test, so every test shares one published collection.
	 */
	@BeforeClass
	public static void publish() throws Exception {
		PublishedCollection.publish();
	}

	/**
	 * MockMvc requires the request URI to begin with the context path and then the servlet path,
	 * so the URI passed in must begin with /luna/servlet; the controllers then see only the rest,
	 * such as /as/search.
	 */
	private static MvcResult perform(MockHttpServletRequestBuilder request) throws Exception {
		return LunaJobs.MVC.perform(request.contextPath("/luna").servletPath("/servlet")).andReturn();
	}

	/** A GET of the path inside /luna/servlet, with name/value parameter pairs (also for the IIIF and OAI job tests). */
	static MvcResult get(String path, String... params) throws Exception {
		// Parameters come as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on params[i + 1]; for example ("q", "lighthouse", "bs",
		// "2") sets q=lighthouse and bs=2, and a repeated name adds a second value.
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get("/luna/servlet" + path);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return perform(request);
	}

	/**
	 * Returns null when the controller left the attribute out; the assertNull checks below rely on
	 * this.
	 */
	private static Object model(MvcResult r, String name) {
		return r.getModelAndView().getModel().get(name);
	}

	/**
	 * The cast is unchecked, so a model value of another element type fails inside map with a
	 * ClassCastException; identities become strings, in result order, so they compare equal to
	 * mediaId(...).
	 */
	private static List<String> ids(Object results) {
		return ((List<MediaResult>) results).stream().map(mr -> String.valueOf(mr.getIdentity())).collect(Collectors.toList());
	}

	/**
	 * Turns each facet into "value:count", for example a facet Ada Marsh with two hits into "Ada
	 * Marsh:2", and keeps the facet order, so assertions on these lists also check the ordering.
	 */
	private static List<String> values(List<Facet> facets) {
		return facets.stream().map(f -> f.getValue() + ":" + f.getCount()).collect(Collectors.toList());
	}

	/**
	 * Checks the status before parsing, so an error page fails as a status mismatch rather than as
	 * an XML parse error.
	 */
	private static Document xml(MvcResult r) throws Exception {
		assertEquals(200, r.getResponse().getStatus());
		return new SAXReader().read(new StringReader(r.getResponse().getContentAsString()));
	}

	@Test
	public void mediaSearchApiReturnsThePageOfResultsAsJson() throws Exception {
		// includeIiifManifest=1 asks for the manifest link that the JSON check below looks for.
		MvcResult r = get("/as/fetchMediaSearch", "q", "lighthouse", "includeIiifManifest", "1");
		assertEquals(Arrays.asList(mediaId(2)), ids(model(r, "object")));
		assertEquals("1", ((Map<String, String>) model(r, "meta")).get("totalNumberOfResults"));
		String json = r.getResponse().getContentAsString();
		assertTrue(r.getResponse().getContentType().startsWith("application/json"));
		assertTrue(json, json.contains(mediaId(2)) && json.contains("/luna/servlet/iiif/m/" + mediaId(2) + "/manifest"));
		assertTrue(json, json.contains("\"totalNumberOfResults\":\"1\""));

		// Over the whole collection the meta total stays at all 3 items while the object list
		// holds only 2, so bs limits the page and not the count.
		r = get("/as/fetchMediaSearch", "lc", ID, "bs", "2", "os", "1");
		assertEquals("3", ((Map<String, String>) model(r, "meta")).get("totalNumberOfResults"));
		assertEquals(2, ids(model(r, "object")).size());
		assertTrue(mediaIds().containsAll(ids(model(r, "object"))));
	}

	@Test
	public void viewerApiSearchCarriesW4FacetsOfTheResults() throws Exception {
		MvcResult r = get("/as/search", "lc", ID);
		assertEquals(new HashSet<String>(mediaIds()), new HashSet<String>(ids(model(r, "object"))));
		W4Facets facets = (W4Facets) model(r, "facets");
		// Lists are compared in order, so Ada Marsh (2) must come before Ben Cole (1).
		assertEquals(Arrays.asList("Ada Marsh:2", "Ben Cole:1"), values(facets.getWho()));
		assertEquals(Arrays.asList("Port Selmer:3"), values(facets.getWhere()));
		String json = r.getResponse().getContentAsString();
		assertTrue(json, json.contains("\"facets\":{") && json.contains("\"Ben Cole\"") && json.contains("\"version\":1"));
		assertTrue(r.getResponse().getContentAsString().contains("/luna/servlet/iiif/m/" + mediaId(1) + "/manifest"));
		assertNull("facets can be left out", model(get("/as/search", "lc", ID, "excludeFacets", "1"), "facets"));
	}

	@Test
	public void relatedItemsAreCountedByFieldValue() throws Exception {
		// Three media in a collection of their own; the third creator, "Ada Marshall", starts with
		// the prefix, so a prefix match would count 3 where the exact value counts 2.
		String rel = "SELREL~4403~4403";
		PublisherMedia[] media = new PublisherMedia[3];
		String[] creators = { "Ada Marsh", "Ada Marsh", "Ada Marshall" };
		for (int i = 0; i < 3; i++) {
			media[i] = LunaJobs.media(rel + "~" + (21 + i) + "~" + (201 + i), "IMAGE", "Related " + i);
			media[i].addField("_luna_ri_creator", creators[i]);
		}
		LunaJobs.publish(rel, 12403, media);
		// Adds a CREDENTIALSCOLLECTION row for credentials id 1 and this collection, alongside the
		// publish.
		LunaJobs.SQL.update("INSERT INTO CREDENTIALSCOLLECTION (CREDENTIALSID, COLLECTIONID) VALUES (1, ?)", rel);
		MvcResult r = get("/as/relatedItems", "mediaFieldName", "creator", "prefix", "Ada Marsh", "lc", rel);
		assertEquals("only the exact value", Arrays.asList("Ada Marsh:2"), values((List<Facet>) model(r, "object")));
		assertEquals("2", ((Map<String, String>) model(r, "meta")).get("count"));

		// Field names and prefixes are each joined by "]|" and paired in order (creator with Cole,
		// subject with bridges), and the search runs over the published collection through cic
		// rather than lc.
		r = get("/as/relatedItems", "mediaFieldName", "creator]|subject", "prefix", "Cole]|bridges", "cic", ID);
		assertEquals("2", ((Map<String, String>) model(r, "meta")).get("count"));
	}

	@Test
	public void atomFeedsOfACollectionASearchAndAGroup() throws Exception {
		SyndFeed feed = feed(get("/rss", "lc", ID));
		assertEquals(NAME, feed.getTitle());
		assertEquals(new HashSet<String>(mediaIds()), ((List<SyndEntry>) feed.getEntries()).stream()
				.map(e -> e.getLink().substring(e.getLink().lastIndexOf('/') + 1)).collect(Collectors.toSet()));

		feed = feed(get("/rss", "lc", ID, "q", "lighthouse"));
		assertEquals(1, feed.getEntries().size());
		SyndEntry entry = (SyndEntry) feed.getEntries().get(0);
		assertEquals("http://localhost/luna/servlet/detail/" + mediaId(2), entry.getLink());
		assertTrue(entry.getDescription().getValue(), entry.getDescription().getValue().contains("<B>Title: </B><SPAN>" + TITLES[2]));

		// Creates a public group holding items 0 and 2 and returns its id, which the feed is then
		// limited to.
		int mgid = IiifJobsTest.publicGroup("feeds-jobs", "Feed picks", mediaId(0), mediaId(2));
		feed = feed(get("/rss", "lc", ID, "mgid", "" + mgid));
		assertEquals("Feed picks", feed.getTitle());
		assertEquals(2, feed.getEntries().size());
		assertEquals("http://localhost/luna/servlet/view/group/" + mgid, feed.getLink());
		// a group that is not there is an error, not an empty feed
		assertEquals("errorView", get("/rss", "lc", ID, "mgid", "987654").getModelAndView().getViewName());
	}

	/**
	 * Rejects any response that is not a 200 Atom response before parsing it, and then checks that
	 * the parsed feed type is atom_1.0.
	 */
	private static SyndFeed feed(MvcResult r) throws Exception {
		assertEquals(200, r.getResponse().getStatus());
		assertTrue(r.getResponse().getContentType().startsWith("application/atom+xml"));
		SyndFeed feed = new SyndFeedInput().build(new StringReader(r.getResponse().getContentAsString()));
		assertEquals("atom_1.0", feed.getFeedType());
		return feed;
	}

	@Test
	public void eachFeedRequestKeepsItsOwnResults() throws Exception {
		// Both requests run one after the other; if results carried over between requests, the
		// second model would show the single lighthouse result instead of all ids.
		MvcResult searched = get("/rss", "lc", ID, "q", "lighthouse");
		MvcResult all = get("/rss", "lc", ID);
		assertEquals(Arrays.asList(mediaId(2)), ids(model(searched, "objects")));
		assertEquals(new HashSet<String>(mediaIds()), new HashSet<String>(ids(model(all, "objects"))));
	}

	@Test
	public void viewerApiSearchLimitedToNoAllowedCollectionAnswers() throws Exception {
		// A collection id with no row in the database still gets a 200 answer.
		assertEquals(200, get("/as/search", "q", "lighthouse", "lc", "NOPE~9~9").getResponse().getStatus());
	}

	@Test
	public void schemaFilesDescribeTheCollectionsFields() throws Exception {
		// The XPath matches by local-name(), so it finds the choice elements whatever prefix the
		// schema binds to the XML Schema namespace.
		Document xsd = xml(get("/schema/" + ID + "/oai_schema.xsd"));
		assertEquals("http://www.w3.org/2001/XMLSchema", xsd.getRootElement().getNamespaceURI());
		assertEquals(new HashSet<String>(Arrays.asList("title", "creator", "subject", "place", "date", "mediafileName")),
				((List<Attribute>) xsd.selectNodes("//*[local-name()='choice']/*[local-name()='element']/@name")).stream()
						.map(Attribute::getValue).collect(Collectors.toSet()));
		String index = get("/schema/" + ID + "/").getResponse().getContentAsString();
		assertTrue(index, index.contains("href=\"oai_schema.xsd\"") && index.contains("href=\"collection_description.xml\""));

		// the published collection as the editor's CollectionMapper describes it, with its owner as creator
		Element template = xml(get("/schema/" + ID + "/collection_description.xml")).getRootElement();
		assertEquals(NAME, template.elementText("name"));
		assertEquals("curator", template.elementText("creator"));
		assertEquals(new HashSet<String>(Arrays.asList("title/Title", "creator/Creator", "subject/Subject", "place/Place", "date/Date",
				"mediafileName/File Name")), ((List<Element>) template.element("entities").element("fields").elements("field")).stream()
						.map(f -> f.elementText("name") + "/" + f.elementText("display_name")).collect(Collectors.toSet()));
		Element info = template.element("collectionInfo");
		// Joins five fields with "|", so one assertion checks them all in a fixed order.
		assertEquals("NA|Prints|en|US|4201", info.elementText("vcID") + "|" + info.elementText("standardCollectionName") + "|"
				+ info.elementText("languageCode") + "|" + info.elementText("countryCode") + "|" + info.elementText("uniqueCollectionId"));
		assertEquals("subject", template.element("indexProperty").elementText("what"));
	}

	@Test
	public void publicContentIsHandedOnlyToAKnownPeer() throws Exception {
		// Deleting first keeps the insert below from adding a second publicContentRecipients row
		// when one is already there.
		LunaJobs.SQL.update("DELETE FROM APPLICATIONCONFIGURATION WHERE NAME = 'publicContentRecipients'");
		LunaJobs.SQL.update("INSERT INTO APPLICATIONCONFIGURATION (NAME, ITEMKEY, ITEMVALUE) VALUES ('publicContentRecipients', 'PEERLIB', 'peer-guid')");
		// dcid and dcpw match the ITEMKEY and ITEMVALUE just inserted; the request with a wrong
		// dcpw below gets no folder.
		MvcResult r = get("/sharePublicContent", "dcid", "PEERLIB", "dcpw", "peer-guid");
		assertEquals("/WEB-INF/jsp/requestPublicContentView.jsp", r.getResponse().getForwardedUrl());
		String path = WebApps.luna().getBean("contentDistributionDao", ContentDistributionDao.class).getPathToPublicContent();
		assertEquals(path, model(r, "folder"));
		assertEquals(Boolean.FALSE, model(r, "DELETE_SOURCE_AFTER_SENDING"));
		assertNull("a wrong guid gets nothing", model(get("/sharePublicContent", "dcid", "PEERLIB", "dcpw", "guess"), "folder"));
	}

	@Test
	public void mediaCollectionRestCallsStoreAPostedCollection() throws Exception {
		// The GET answers a fixed JSON body whatever the database holds.
		MvcResult r = perform(MockMvcRequestBuilders.get("/luna/servlet/media_collection").accept(MediaType.APPLICATION_JSON));
		assertTrue(r.getResponse().getContentAsString().contains("\"collectionName\":\"GET: This is a test from LUNA\""));

		String body = "{\"id\":\"SELREST~4401~4401\",\"collectionName\":\"Rest maps\",\"institutionId\":\"SELREST\"}";
		// The Accept header lists XML before JSON; the checks below cover the 201 status, the
		// LunaStatus header and the stored row.
		r = perform(MockMvcRequestBuilders.post("/luna/servlet/media_collection").contentType(MediaType.APPLICATION_JSON)
				.header("Accept", "application/xml, application/json").content(body));
		assertEquals(201, r.getResponse().getStatus());
		assertEquals("created", r.getResponse().getHeader("LunaStatus"));
		// Reads MEDIACOLLECTION directly to confirm the POSTed body was stored under its id.
		assertEquals("Rest maps", LunaJobs.SQL.query("SELECT COLLECTIONNAME FROM MEDIACOLLECTION WHERE ID = ?",
				new org.apache.commons.dbutils.handlers.ScalarHandler<Object>(), "SELREST~4401~4401"));

		// The PUT answer echoes the posted id together with a fixed PUT message.
		r = perform(MockMvcRequestBuilders.put("/luna/servlet/media_collection").contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content(body));
		String json = r.getResponse().getContentAsString();
		assertTrue(json, json.contains("\"id\":\"SELREST~4401~4401\"") && json.contains("PUT: This is a test from LUNA"));
	}
}
