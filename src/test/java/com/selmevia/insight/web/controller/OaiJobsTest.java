/*
 * Tests the OAI-PMH endpoint at /oai by sending GET requests through FeedsAndApiJobsTest.get and
 * parsing each answer with dom4j, then checking it with namespace-qualified XPath. The class setup
 * publishes the shared collection, maps its title and creator fields to Dublin Core, sets the
 * repository name, and shrinks the resumption token DAO's page size to two; restorePageSize puts
 * the old size back after the class. oai checks the envelope of every response, and assertError
 * builds on it, so each test checks only the content of its own verb.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.insight.web.controller.FeedsAndApiJobsTest.get;
import static com.selmevia.test.PublishedCollection.ID;
import static com.selmevia.test.PublishedCollection.NAME;
import static com.selmevia.test.PublishedCollection.PUBLIC_ID;
import static com.selmevia.test.PublishedCollection.TITLES;
import static com.selmevia.test.PublishedCollection.mediaId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

import com.selmevia.insight.core.dao.jdbc.JdbcResumptionTokenDao;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;

/**
 * The OAI-PMH 2.0 interface of the "luna" servlet context as its XML wires it, harvested by the
 * anonymous visitor of 127.0.0.1 over the collections PublishedCollection publishes, with a page size of two records
 * so that lists are resumed with tokens; each response is parsed as XML and checked element by element.
 */
public class OaiJobsTest {

	/**
	 * Maps prefixes to namespace URIs for every XPath built in xpath(). In XPath 1.0 an unprefixed
	 * name means no namespace, so envelope elements must be written as o:name or they match
	 * nothing.
	 */
	private static final Map<String, String> NS = new HashMap<String, String>();
	/**
	 * The DAO is a bean of the luna context, so the page size set here is seen by every request to
	 * that context until restorePageSize runs.
	 */
	private static JdbcResumptionTokenDao tokens;
	private static int pageSize;

	static {
		NS.put("o", "http://www.openarchives.org/OAI/2.0/");
		NS.put("oai_dc", "http://www.openarchives.org/OAI/2.0/oai_dc/");
		NS.put("dc", "http://purl.org/dc/elements/1.1/");
	}

	@BeforeClass
	public static void publish() throws Exception {
		PublishedCollection.publish();
		// Deleting first keeps the two inserts below from adding duplicate rows when rows for ID
		// are already there.
		LunaJobs.SQL.update("DELETE FROM MEDIAFIELDRELATION WHERE SOURCESTANDARDID = ?", ID);
		for (String field : new String[] { "title", "creator" }) {
			// The values are positional and map each field to a Dublin Core element of the same
			// name; this is where dc:title and dc:creator come from in the GetRecord test.
			LunaJobs.SQL.update("INSERT INTO MEDIAFIELDRELATION VALUES (?, ?, 'DUBLIN CORE', ?)", ID, field, field);
		}
		// The name is replaced rather than added, so Identify reports exactly this value.
		LunaJobs.SQL.update("DELETE FROM APPLICATIONCONFIGURATION WHERE NAME = 'oaiRepositoryName'");
		LunaJobs.SQL.update("INSERT INTO APPLICATIONCONFIGURATION (NAME, ITEMVALUE) VALUES ('oaiRepositoryName', 'Selmevia test library')");
		tokens = WebApps.luna().getBean("resumptionTokenDao", JdbcResumptionTokenDao.class);
		pageSize = tokens.getResultPageSize();
		// The set holds three records, so a page size of two gives a first page of 2 records with
		// a token and a second page of 1.
		tokens.setResultPageSize(2);
	}

	@AfterClass
	public static void restorePageSize() {
		tokens.setResultPageSize(pageSize);
	}

	/** The OAI-PMH response to the name/value pairs, parsed (it must be well-formed XML). */
	private static Document oai(String... params) throws Exception {
		MvcResult r = get("/oai", params);
		// OAI protocol errors are also expected to arrive as 200 XML documents; only their error
		// element differs.
		assertEquals(200, r.getResponse().getStatus());
		// The content type is passed as the assertion message, so a failure shows what actually
		// arrived.
		assertTrue(r.getResponse().getContentType(), r.getResponse().getContentType().startsWith("text/xml"));
		Document d = new SAXReader().read(new StringReader(r.getResponse().getContentAsString()));
		assertEquals("OAI-PMH", d.getRootElement().getName());
		assertEquals(NS.get("o"), d.getRootElement().getNamespaceURI());
		assertEquals(1, nodes(d, "/o:OAI-PMH/o:responseDate").size());
		return d;
	}

	private static XPath xpath(String path) {
		XPath xpath = DocumentHelper.createXPath(path);
		xpath.setNamespaceURIs(NS);
		return xpath;
	}

	private static List<Node> nodes(Object context, String path) {
		return xpath(path).selectNodes(context);
	}

	private static String text(Object context, String path) {
		// valueOf returns the string value, and that is "" when nothing matches.
		return xpath(path).valueOf(context);
	}

	private static List<String> texts(Object context, String path) {
		// Texts are trimmed because whitespace from the XML's formatting can surround element
		// text.
		return nodes(context, path).stream().map(n -> n.getText().trim()).collect(Collectors.toList());
	}

	/**
	 * Callers pass "verb" first, so params[1] is the verb name; the check then makes sure no
	 * element named after the verb was returned next to the error.
	 */
	private static void assertError(String code, String... params) throws Exception {
		Document d = oai(params);
		assertEquals(code, text(d, "/o:OAI-PMH/o:error/@code"));
		assertTrue(nodes(d, "/o:OAI-PMH/o:" + params[1]).isEmpty());
	}

	@Test
	public void identifyDescribesTheRepository() throws Exception {
		Document d = oai("verb", "Identify");
		assertEquals("Identify", text(d, "/o:OAI-PMH/o:request/@verb"));
		Element identify = (Element) nodes(d, "/o:OAI-PMH/o:Identify").get(0);
		assertEquals("Selmevia test library", text(identify, "o:repositoryName"));
		assertEquals("http://localhost/luna/servlet/oai", text(identify, "o:baseURL"));
		assertEquals("2.0", text(identify, "o:protocolVersion"));
		assertEquals("1979-01-01T00:00:00Z", text(identify, "o:earliestDatestamp"));
		assertEquals("no", text(identify, "o:deletedRecord"));
		assertEquals("YYYY-MM-DDThh:mm:ssZ", text(identify, "o:granularity"));
	}

	@Test
	public void metadataFormatsOfAnItemAreItsCollectionsAndDublinCore() throws Exception {
		// Uses the "oai:test:" form of the identifier; the GetRecord test also expects a bare
		// media id to be accepted.
		Document d = oai("verb", "ListMetadataFormats", "identifier", "oai:test:" + mediaId(1));
		assertEquals(Arrays.asList(ID, "oai_dc"), texts(d, "//o:ListMetadataFormats/o:metadataFormat/o:metadataPrefix"));
		String schema = text(d, "//o:metadataFormat[1]/o:schema");
		assertEquals("http://localhost/luna/servlet/schema/" + ID + "/oai_schema.xsd", schema);
		// The base URL is 29 characters long, so the substring leaves "/schema/" + ID +
		// "/oai_schema.xsd", which is fetched as a servlet path.
		String xsd = get(schema.substring("http://localhost/luna/servlet".length())).getResponse().getContentAsString();
		assertEquals("schema", new SAXReader().read(new StringReader(xsd)).getRootElement().getName());
		assertEquals("http://www.openarchives.org/OAI/2.0/oai_dc/", text(d, "//o:metadataFormat[2]/o:metadataNamespace"));
		assertError("idDoesNotExist", "verb", "ListMetadataFormats", "identifier", "oai:test:NOPE~1~1~1~1");
	}

	@Test
	public void setsAreTheVisitorsCollections() throws Exception {
		Document d = oai("verb", "ListSets");
		List<String> specs = texts(d, "//o:ListSets/o:set/o:setSpec");
		// The check is containsAll, not equality, because the visitor may also see collections
		// published by other tests in the run.
		assertTrue(specs.toString(), specs.containsAll(Arrays.asList(ID, PUBLIC_ID)));
		// The predicate picks the set by its spec inside single quotes, so it works only while ID
		// contains no apostrophe.
		assertEquals(NAME, text(d, "//o:set[o:setSpec='" + ID + "']/o:setName"));
		assertEquals("http://localhost/luna/servlet/" + ID, text(d, "//o:set[o:setSpec='" + ID + "']/o:setDescription/oai_dc:dc/dc:identifier"));
	}

	@Test
	public void getRecordInDublinCoreAndInTheCollectionsOwnFormat() throws Exception {
		Document d = oai("verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", "oai:test:" + mediaId(2));
		Element record = (Element) nodes(d, "/o:OAI-PMH/o:GetRecord/o:record").get(0);
		assertTrue(text(record, "o:header/o:identifier").endsWith(":" + mediaId(2)));
		assertEquals(ID, text(record, "o:header/o:setSpec"));
		// Only the date part is compared; the datestamp may carry a time after it.
		assertEquals("2024-01-03", text(record, "o:header/o:datestamp").substring(0, 10));
		assertEquals(TITLES[2], text(record, "o:metadata/oai_dc:dc/dc:title"));
		assertEquals("Ben Cole", text(record, "o:metadata/oai_dc:dc/dc:creator"));
		// A single record is never paged, so the response has no resumptionToken.
		assertTrue(nodes(d, "//o:resumptionToken").isEmpty());

		d = oai("verb", "GetRecord", "metadataPrefix", ID, "identifier", mediaId(2));
		// local-name() is used because the collection format's namespace is not in NS.
		assertEquals(TITLES[2], text(d, "//o:record/o:metadata/*[local-name()='object']/*[local-name()='title']"));
		assertError("idDoesNotExist", "verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", ID + "~99~999");
		assertError("cannotDisseminateFormat", "verb", "GetRecord", "metadataPrefix", "marc", "identifier", mediaId(2));
	}

	@Test
	public void identifiersOfASetArePagedWithResumptionTokens() throws Exception {
		Document d = oai("verb", "ListIdentifiers", "metadataPrefix", "oai_dc", "set", ID);
		List<String> ids = new ArrayList<String>(texts(d, "//o:ListIdentifiers/o:header/o:identifier"));
		assertEquals(2, ids.size());
		assertTrue(nodes(d, "//o:record").isEmpty());
		// First page: 2 of the 3 records, so completeListSize is 3 and cursor is 0.
		Element token = (Element) nodes(d, "//o:ListIdentifiers/o:resumptionToken").get(0);
		assertEquals("3", token.attributeValue("completeListSize"));
		assertEquals("0", token.attributeValue("cursor"));

		// The follow-up request carries only the verb and the token; the token stands in for the
		// original arguments.
		d = oai("verb", "ListIdentifiers", "resumptionToken", token.getText().trim());
		ids.addAll(texts(d, "//o:ListIdentifiers/o:header/o:identifier"));
		// The cursor counts the records already sent before this page: 2.
		assertEquals("2", text(d, "//o:resumptionToken/@cursor"));
		assertEquals("the last page ends the list", "", text(d, "//o:resumptionToken").trim());
		assertEquals(new HashSet<String>(PublishedCollection.mediaIds()),
				ids.stream().map(id -> id.substring(id.lastIndexOf(':') + 1)).collect(Collectors.toSet()));
	}

	@Test
	public void recordsAreSelectedBySetAndDatestampRange() throws Exception {
		// from and until name the same day, so only records with that day's datestamp are
		// selected; here only TITLES[1].
		Document d = oai("verb", "ListRecords", "metadataPrefix", "oai_dc", "set", ID, "from", "2024-01-02", "until", "2024-01-02");
		assertEquals(Arrays.asList(TITLES[1]), texts(d, "//o:ListRecords/o:record/o:metadata/oai_dc:dc/dc:title"));
		assertEquals("2024-01-02", text(d, "//o:request/@from"));

		d = oai("verb", "ListRecords", "metadataPrefix", "oai_dc", "set", ID);
		assertEquals(2, nodes(d, "//o:ListRecords/o:record").size());
		// The token from the first page returns the remaining 1 of the 3 records.
		d = oai("verb", "ListRecords", "resumptionToken", text(d, "//o:resumptionToken").trim());
		assertEquals(1, nodes(d, "//o:ListRecords/o:record").size());

		// Uses get rather than oai() because a set the visitor may not see is answered with an
		// access error view, not with an OAI document.
		MvcResult r = get("/oai", "verb", "ListRecords", "metadataPrefix", "oai_dc", "set", "NOPE~1~1");
		assertEquals("a set the harvester may not see", "accessErrorView", r.getModelAndView().getViewName());
	}

	@Test
	public void protocolErrorsAreReportedAsOaiErrors() throws Exception {
		assertEquals("badVerb", text(oai("verb", "Harvest"), "/o:OAI-PMH/o:error/@code"));
		// A request with no verb at all is a badVerb too; assertError can't be used for it because
		// params[1] does not exist.
		assertEquals("badVerb", text(oai(), "/o:OAI-PMH/o:error/@code"));
		assertError("badArgument", "verb", "ListRecords", "metadataPrefix", "oai_dc", "colour", "red");
		// ListIdentifiers without a metadataPrefix and without a token lacks a required argument.
		assertError("badArgument", "verb", "ListIdentifiers", "set", ID);
		// from is a day and until is a full timestamp; mixing the two granularities is rejected.
		assertError("badArgument", "verb", "ListRecords", "metadataPrefix", "oai_dc", "from", "2024-01-02", "until", "2024-01-02T00:00:00Z");
		assertError("badResumptionToken", "verb", "ListRecords", "resumptionToken", "no-such-token");
		assertError("badResumptionToken", "verb", "ListIdentifiers", "resumptionToken", "no-such-token");
		// 1970 is before the earliest datestamp of 1979, so no record can match.
		assertError("noRecordsMatch", "verb", "ListRecords", "metadataPrefix", "oai_dc", "until", "1970-01-01");
		assertError("noRecordsMatch", "verb", "ListIdentifiers", "metadataPrefix", "oai_dc", "set", ID, "from", "2030-01-01", "until", "2030-12-31");
	}
}
