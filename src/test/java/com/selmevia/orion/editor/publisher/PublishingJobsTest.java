/*
 * Drives the editor app and the front-end app through MockMvc against one shared Solr media core.
 * Class setup creates a curator with credentials and a template with an added date field, then two
 * collections. It publishes two active records into the first collection, and the tests share the
 * results through static fields. Publishing is asynchronous, so tests poll the core or the publish
 * log with waitFor, or wait on drained(), before asserting. Several tests count the documents of
 * lcid and expect exactly the two published ids. They rely on other tests adding only inactive
 * items to it, while items whose state changes go to piers.
 */
package com.selmevia.orion.editor.publisher;

import static com.selmevia.orion.editor.controllers.EditorWeb.DB;
import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.EditorWeb.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.orion.editor.controllers.EditorWeb;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.MediaManager;
import com.selmevia.orion.editor.media.MediaProcessingManager;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import stubs.media.MediaProcessor;
import stubs.media.MediaServer;

/**
 * The editor feeds the front end: a collection made by a curator in the editor (its definition exported
 * and its permissions set up by the user-administration stand-in), two records with media committed and published
 * by the queue into the shared core, then found, searched and opened in the front end by the curator, with no reload
 * of the front end's collections; an annotation published from the editor; re-publishing; receiving a
 * collection and a template from another installation; and the publish path's failures.
 */
@SuppressWarnings("unchecked")
public class PublishingJobsTest {

	/**
	 * Base 36 of the clock with a "pj" prefix, so names made by this run are distinct from earlier
	 * runs.
	 */
	private static final String TOKEN = "pj" + Long.toString(System.currentTimeMillis(), 36);
	private static final String USER = "pj_curator";
	private static final Editor INSCRIBE = WebApps.editor().getParent().getBean("inscribe", Editor.class);
	/**
	 * A MockMvc over the front-end app. The luna() helper sends its requests through it.
	 */
	private static final MockMvc LUNA = WebApps.mvc(WebApps.luna());
	private static MockHttpSession curator;
	private static User user;
	private static String lcid;
	private static String piers; // a second collection, for items whose publishing changes
	private static Schema schema;
	private static final List<String> published = new ArrayList<String>();
	private static final List<String> recordIds = new ArrayList<String>();
	private static Instant alderDate; // as published

	@BeforeClass
	public static void publishACollectionFromTheEditor() throws Exception {
		// The user gets access to the library, collection manager and template manager, plus
		// rights to create collections and templates and edit templates.
		EditorWeb.user(USER, "pw-" + USER, "access:library", "access:collectionmanager", "access:templatemanager",
			"create:collection", "create:template", "edit:template");
		// A credentials row is created and linked only when the user has none. The MAX(ID) picks
		// the row just inserted under that name.
		if (DB.queryForObject("SELECT CREDENTIALSID FROM USERS WHERE USERNAME = ?", Integer.class, USER) == null) {
			DB.update("INSERT INTO CREDENTIALS (NAME) VALUES (?)", USER);
			DB.update("UPDATE USERS SET CREDENTIALSID = (SELECT MAX(ID) FROM CREDENTIALS WHERE NAME = ?) WHERE USERNAME = ?",
				USER, USER);
		}
		user = new User();
		user.setId(DB.queryForObject("SELECT ID FROM USERS WHERE USERNAME = ?", Integer.class, USER));
		user.setUsername(USER);
		curator = signIn(USER, "pw-" + USER);
		// Creates the template that both collections use.
		MVC.perform(call(POST, "/template/new/creation", curator).param("templateName", "Tpl" + TOKEN)
			.param("templateDescription", "publishing"));
		// a date field "date" beside "filename", posted as the template page does
		JSONObject entity = JSONObject.fromObject(MVC.perform(call(GET, "/template/json/Tpl" + TOKEN, curator)).andReturn()
			.getResponse().getContentAsString()).getJSONObject("entity");
		JSONObject date = JSONObject.fromObject(entity.getJSONObject("field").toString());
		date.put("@name", "date");
		date.put("@order", "2");
		date.put("@fType", "DATE");
		// "field" is replaced by a "fields" array holding the original and the DATE copy. The page
		// posts entities wrapped in an array, as the line below does.
		entity.put("fields", JSONArray.fromObject(new Object[] { entity.remove("field"), date }));
		MVC.perform(call(POST, "/template/json/Tpl" + TOKEN, curator).param("value", "[" + entity + "]"));
		lcid = collection("Docks " + TOKEN);
		piers = collection("Piers " + TOKEN);
		curator = signIn(USER, "pw-" + USER); // the permissions the stand-in set up for the new collections
		MVC.perform(collectionForm("/collection/" + lcid, "Docks " + TOKEN)); // saved once more from its page, which takes the date fields
		schema = INSCRIBE.getSchema(new LunaCollectionId(lcid));
		// The old zone is kept so the finally block restores it even if publishing fails.
		// alderDate is read inside the try, so it records the date as stored under the changed
		// zone.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // published on a JVM whose zone is not UTC
		try {
			published.add(recordWithMedia(lcid, "alder-" + TOKEN + ".jpg", "1843-05-01", "1"));
			published.add(recordWithMedia(lcid, "birch-" + TOKEN + ".jpg", "1832", "1"));
			// Publishing goes through a queue, so the test polls until both documents of the
			// collection appear.
			waitFor(() -> documents("mediaCollectionId:\"" + lcid + "\"").size() == 2);
			alderDate = ((Date) documents("id:\"" + published.get(0) + "\"").get(0).getFirstValue("date_dt")).toInstant();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A collection of the curator's template made on the editor's page; returns its id. */
	private static String collection(String name) throws Exception {
		// The new collection's id is the last path segment of the redirect: a redirect ending in
		// /x~1~2 gives x~1~2.
		String url = MVC.perform(collectionForm("/collection/new/creation", name)).andReturn().getResponse().getRedirectedUrl();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** The collection page's form as the curator fills it: title field, default date field, OAI mapping of the title. */
	private static MockHttpServletRequestBuilder collectionForm(String path, String name) {
		// Empty buy-link values are sent because the form always posts them.
		return call(POST, path, curator).param("collectionName", name).param("templateName", "Tpl" + TOKEN)
			.param("titleField", "filename").param("shortDescription", "docks").param("defaultDateField", "date")
			.param("oaiFieldMappings", "filename]|#Title").param("buyLinkParamName", "").param("buyLinkParamSrcField", "")
			.param("buyButtonCustomText", "");
	}

	/**
	 * A committed record of the date with one committed image media of the status (1 active) linked to it; returns the
	 * front end's id of the media.
	 */
	private static String recordWithMedia(String lcid, String filename, String date, String status) throws Exception {
		LunaCollectionId id = new LunaCollectionId(lcid);
		Schema schema = INSCRIBE.getSchema(id);
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		r.addField("filename", filename);
		r.addField("date", date);
		String recordId = INSCRIBE.saveRecord(schema, r, user, "catalogued").getId();
		// The media is tied to the collection and the user's id through its Lps.
		Media media = new Media(id, 0, 1, new Lps(id, user.getId(), 1), filename);
		// Five resolutions, each doubling: 128×96, 256×192, 512×384, 1024×768 and 2048×1536.
		for (int res = 0; res < 5; res++) {
			media.addImageResolution(1, filename, res, "JPEG", 128 << res, 96 << res);
		}
		// The media service comes from the editor's own context here, not its parent.
		media.setMediaId(WebApps.editor().getBean(MediaService.class).createMedia(media));
		MediaVo vo = new MediaVo(media);
		vo.setStatus(status);
		INSCRIBE.saveMedia(id, vo, user, "uploaded", true);
		INSCRIBE.saveRecordMediaMapping(schema, recordId, Arrays.asList(String.valueOf(media.getMediaId())), null, user);
		recordIds.add(recordId);
		// The front-end id is the collection id, the record id and the media id joined by "~".
		// With a three-part lcid, the record id is field 3 and the media id comes after the last
		// "~".
		return lcid + "~" + recordId + "~" + media.getMediaId();
	}

	private static List<SolrDocument> documents(String query) throws Exception {
		// The row limit is raised to 50, so counts above Solr's default of ten rows are not cut
		// short.
		return WebApps.mediaCore().query(new SolrQuery(query).setRows(50)).getResults();
	}

	/** Waits until the publish queue has handled every task of the collection (purges are not marked), then commits. */
	private static void drained(String lcid) throws Exception {
		// A task counts as pending while its STATUS is null. PURGE tasks are left out because they
		// are never marked.
		waitFor(() -> DB.queryForObject("SELECT COUNT(*) FROM INSCRIBE_PUBLISH_LOG WHERE COLLECTION_ID = ? AND STATUS IS NULL"
			+ " AND ACTION <> 'PURGE'", Integer.class, lcid) == 0);
		// The commit makes the queue's writes visible to the queries that follow.
		WebApps.mediaCore().commit();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 200 ms for up to 30 seconds, and the test fails with
		// "timed out" after that. An exception thrown by the condition ends the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** A request to the front end in the session, with name/value pairs. */
	private static MvcResult luna(MockHttpSession s, String path, String... params) throws Exception {
		// The context and servlet paths are set so the front end maps the request as if served
		// under /luna/servlet.
		MockHttpServletRequestBuilder b = MockMvcRequestBuilders.post("/luna/servlet" + path).contextPath("/luna").servletPath("/servlet").session(s);
		// Parameters are read in name/value pairs, so a trailing unpaired name is ignored.
		for (int i = 0; i + 1 < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		MvcResult r = LUNA.perform(b).andReturn();
		// The session is marked as no longer new, so later requests treat it as an existing
		// session.
		s.setNew(false);
		return r;
	}

	/** The curator logged in to the front end, which runs since before the publish (no reload of its collections). */
	private static MockHttpSession frontEnd() throws Exception {
		MockHttpSession s = new MockHttpSession(WebApps.luna().getServletContext());
		// A successful front-end login answers with a 302 redirect.
		assertEquals(302, luna(s, "/login", "username", USER, "password", "pw-" + USER).getResponse().getStatus());
		return s;
	}

	private static List<String> ids(Object searchResult) {
		List<String> ids = new ArrayList<String>();
		for (MediaResult m : ((MediaSearchResult) searchResult).getResults()) {
			ids.add(String.valueOf(m.getIdentity()));
		}
		return ids;
	}

	@Test
	public void committedRecordsAreFoundSearchedAndOpenedInTheFrontEnd() throws Exception {
		// The credentials-to-collection row must exist for the front end to show the collection to
		// the curator.
		assertEquals("the permission setup gave the curator's credentials the collection", 1,
			(int) DB.queryForObject("SELECT COUNT(*) FROM CREDENTIALSCOLLECTION C JOIN USERS U ON U.CREDENTIALSID = C.CREDENTIALSID"
				+ " WHERE U.USERNAME = ? AND C.COLLECTIONID = ?", Integer.class, USER, lcid));
		MockHttpSession s = frontEnd();
		MvcResult r = luna(s, "/view/collection/" + lcid);
		assertEquals("Docks " + TOKEN, ((MediaCollection) r.getModelAndView().getModel().get("mediaCollection")).getCollectionName());
		// The collection view lists both published items, compared as sets because order is not
		// fixed.
		assertEquals(new HashSet<String>(published), new HashSet<String>(ids(r.getModelAndView().getModel().get("searchResult"))));
		r = luna(s, "/view/search", "q", "birch");
		assertEquals(published.subList(1, 2), ids(r.getModelAndView().getModel().get("searchResult")));
		r = luna(s, "/detail/" + published.get(0));
		assertEquals("detailView", r.getModelAndView().getViewName());
		assertEquals(published.get(0), ((LunaMedia) r.getModelAndView().getModel().get("media")).getId());
		// the dates as editors write them, searched by range; the collection's OAI mapping of its title field
		r = luna(s, "/view/search", "dateRangeSearch", "dateRangeSearch", "dateRangeStart", "1840", "dateRangeEnd", "1850");
		assertEquals(published.subList(0, 1), ids(r.getModelAndView().getModel().get("searchResult")));
		// The stored instant is midnight UTC even though it was published under the New York zone.
		assertEquals(Instant.parse("1843-05-01T00:00:00Z"), alderDate);
		String oai = luna(s, "/oai", "verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", published.get(1))
			.getResponse().getContentAsString();
		assertTrue(oai, oai.contains(">birch-" + TOKEN + ".jpg</dc:title>"));
		String description = luna(s, "/schema/" + lcid + "/collection_description.xml").getResponse().getContentAsString();
		assertTrue(description, description.contains("<creator>" + USER + "</creator>")); // the schema's creator
		// The LIKE pattern matches item ids that hold the first record's id between tildes.
		assertEquals("PROCESSED", DB.queryForObject("SELECT MAX(STATUS) FROM INSCRIBE_PUBLISH_LOG WHERE COLLECTION_ID = ?"
			+ " AND ITEM_ID LIKE ?", String.class, lcid, "%~" + recordIds.get(0) + "~%"));
	}

	@Test
	public void aBookUploadedIntoARecordIsReadAndPagedInTheFrontEnd() throws Exception {
		// the editor's media beans at a media folder served by media server and processor stand-ins of this test
		MediaManager manager = WebApps.editor().getParent().getBean(MediaManager.class);
		MediaProcessingManager generator = WebApps.editor().getParent().getBean(MediaProcessingManager.class);
		// The current media settings are kept so the finally block can restore them for the other
		// tests.
		String[] was = { manager.getBaseMediaDir(), manager.getBaseMediaURL(), generator.getMediaProcessorUrl() };
		File dir = Files.createTempDirectory("pj-books").toFile();
		// Port 0 lets each server bind any free port, which is then read back into the URLs.
		pointMedia(manager, generator, dir.getPath(), "http://127.0.0.1:" + MediaServer.start("127.0.0.1", 0, dir).getAddress().getPort()
			+ "/media", "http://127.0.0.1:" + MediaProcessor.start("127.0.0.1", 0, dir).getAddress().getPort() + "/processor");
		try {
			String url = MVC.perform(call(POST, "/collection/new/creation", curator).param("collectionName", "Atlases " + TOKEN)
				.param("templateName", "Tpl" + TOKEN).param("titleField", "filename").param("shortDescription", "books")
				.param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "")
				.param("buyButtonCustomText", "")).andReturn().getResponse().getRedirectedUrl();
			// This collection has no default date field and no OAI mapping.
			String books = url.substring(url.lastIndexOf('/') + 1);
			MockHttpSession s = signIn(USER, "pw-" + USER);
			JSONObject value = new JSONObject();
			value.put(schema.getTemplate().getPrimaryEntityName(), JSONObject.fromObject("{\"filename\":\"atlas" + TOKEN + ".zip\"}"));
			value.put("actionReq", "commit");
			// The record is committed through the record page, and its id comes back in "itemID".
			String recordId = JSONObject.fromObject(MVC.perform(call(POST, "/" + books + "/record/save/new", s)
				.param("value", value.toString())).andReturn().getResponse().getContentAsString()).getString("itemID");

			// the bundle: the .book description and the page archive it names, uploaded into the record
			ByteArrayOutputStream pages = new ByteArrayOutputStream();
			// The inner archive holds two blank 80×120 JPEG pages.
			ZipOutputStream z = new ZipOutputStream(pages);
			for (String page : new String[] { "0001.jpg", "0002.jpg" }) {
				z.putNextEntry(new ZipEntry(page));
				// ImageIO writes into the current zip entry. The stream stays open so the next
				// entry can follow.
				ImageIO.write(new BufferedImage(80, 120, BufferedImage.TYPE_INT_RGB), "jpg", z);
			}
			z.close();
			ByteArrayOutputStream bundle = new ByteArrayOutputStream();
			z = new ZipOutputStream(bundle);
			z.putNextEntry(new ZipEntry("atlas.book"));
			// The widths and heights listed match the 80×120 pages built above.
			z.write(("title=Atlas " + TOKEN + "\nzip=pages.zip\nimageFormat=jpg\nleafNumbers=1,2\nmappedPage=,1\n"
				+ "pageWidths=80,80\npageHeights=120,120\n").getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("pages.zip"));
			z.write(pages.toByteArray());
			z.close();
			// The upload folder under the data directory is created before the upload.
			new File(System.getProperty("insight.data.dir"), "editor/uploads").mkdirs();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The multipart body is built by hand with boundary XyZ, and its header text is
			// encoded as ISO-8859-1.
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"atlas" + TOKEN
				+ ".zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("ISO-8859-1"));
			body.write(bundle.toByteArray());
			body.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
			String uploaded = MVC.perform(call(POST, "/" + books + "/record/uploadMedia/" + recordId, s)
				.contentType("multipart/form-data; boundary=XyZ").content(body.toByteArray())).andReturn().getResponse()
				.getContentAsString();
			// The upload answers with a JSON array, and the first element carries the new media
			// id.
			String mediaId = net.sf.json.JSONArray.fromObject(uploaded).getJSONObject(0).getString("mediaId");

			// the media made active in the grid: the record and its book are published, the .book as the source
			MVC.perform(call(POST, "/" + books + "/media/get", s).param("actionReq", "status").param("activeIds",
				books + "~~" + mediaId));
			waitFor(() -> documents("mediaCollectionId:\"" + books + "\"").size() == 1);
			SolrDocument doc = documents("mediaCollectionId:\"" + books + "\"").get(0);
			assertEquals("BOOK", doc.getFieldValue("mediaType"));
			String bookUrl = (String) doc.getFieldValue("urlSource");
			// The expected URL places the .book inside a folder named after the uploaded zip.
			assertTrue(bookUrl, bookUrl.endsWith("/atlas" + TOKEN + "/atlas.book"));

			// a reader registered in the front end, holding the curator's credentials (which cover the collection)
			String reader = "pj_reader_" + TOKEN;
			PublishedCollection.register(reader, "Reader");
			// The reader is given the curator's credentials id, so it covers the same collections.
			DB.update("UPDATE USERS SET CREDENTIALSID = (SELECT CREDENTIALSID FROM USERS WHERE USERNAME = ?) WHERE USERNAME = ?",
				USER, reader);
			InsightFacade insight = PublishedCollection.insight();
			User u = insight.getUser(reader);
			MediaGroup group = new MediaGroup(); // the default group the registration page makes
			group.setUserId(u.getId());
			group.setDisplayName(reader);
			insight.saveMediaGroup(group);
			// The group is saved first so it has an id to set as the user's default group.
			u.setDefaultGroupId(group.getId());
			insight.saveUser(u);
			frontEnd();
			MockHttpSession front = new MockHttpSession(WebApps.luna().getServletContext());
			assertEquals(302, luna(front, "/login", "username", reader, "password", "pw-" + reader).getResponse().getStatus());
			String details = luna(front, "/book/details", "bookUrl", bookUrl).getResponse().getContentAsString();
			// totalLeafs must match the two leaf numbers in the .book.
			assertTrue(details, details.contains("Atlas " + TOKEN) && details.contains("\"totalLeafs\":\"2\""));
			String added = luna(front, "/book/addPage?pageId=1", "mid", (String) doc.getFieldValue("id"))
				.getResponse().getContentAsString();
			assertTrue(added, added.contains("SUCCESS"));
			// Adding the page must have put one media id into the reader's default group.
			assertEquals(1, insight.getMediaGroup(group.getId(), u).getMediaIds().size());
		} finally {
			// The original media settings are put back even when an assertion above fails.
			pointMedia(manager, generator, was[0], was[1], was[2]);
		}
	}

	/**
	 * Both beans get the same folder and URL, so files written by one are served at the URL the
	 * other uses.
	 */
	private static void pointMedia(MediaManager manager, MediaProcessingManager generator, String dir, String url, String processor) {
		manager.setBaseMediaDir(dir);
		manager.setBaseMediaURL(url);
		generator.setBaseMediaDir(dir);
		generator.setBaseMediaURL(url);
		generator.setMediaProcessorUrl(processor);
	}

	@Test
	public void annotationPublishedFromTheEditorShowsOnTheItem() throws Exception {
		LunaCollectionId id = new LunaCollectionId(lcid);
		// The media id is the part after the last "~" of the front-end id.
		String mediaId = published.get(1).substring(published.get(1).lastIndexOf('~') + 1);
		MediaVo vo = INSCRIBE.getMediaXml(id, mediaId, true);
		AnnotationObj a = new AnnotationObj();
		a.setTempId("t" + TOKEN);
		a.setAnnotation("Mast " + TOKEN);
		a.setxPos(10);
		a.setyPos(20);
		a.setfWidth(30);
		a.setfHeight(40);
		// The annotation is sized against the media's largest image.
		a.setImgWidth(vo.getMaxWidth());
		a.setImgHeight(vo.getMaxHeight());
		ImageAnalysis ia = new ImageAnalysis();
		ia.addFullTextAnnotations(Arrays.asList(a));
		vo.addImageAnalysis(ia);
		INSCRIBE.saveMedia(id, vo, user, "annotated", true);
		INSCRIBE.commitIndex();

		// The annotation is published by the temporary id it was saved under.
		MvcResult r = MVC.perform(call(POST, "/" + lcid + "/media/annotation/publish", curator).param("mediaId", published.get(1))
			.param("tempId", "t" + TOKEN)).andReturn();
		assertEquals(200, r.getResponse().getStatus());
		MockHttpSession s = frontEnd();
		String shown = luna(s, "/annotations", "mid", published.get(1)).getResponse().getContentAsString();
		assertTrue(shown, shown.contains("Mast " + TOKEN));
	}

	@Test
	public void republishingReplacesTheCollectionsDocuments() throws Exception {
		SolrInputDocument stray = new SolrInputDocument();
		stray.addField("id", lcid + "~999~999");
		stray.addField("mediaCollectionId", lcid);
		// The stray document is added straight to the core, giving three documents before
		// re-indexing.
		WebApps.mediaCore().add(stray);
		WebApps.mediaCore().commit();
		assertEquals(3, documents("mediaCollectionId:\"" + lcid + "\"").size());
		// A status of 0 leaves this item inactive, so re-indexing must not publish it.
		recordWithMedia(lcid, "yew-" + TOKEN + ".jpg", "1900", "0"); // an item never made active

		MVC.perform(call(POST, "/collection/index", curator).param("lcid", lcid));
		// Re-indexing drops the stray and leaves only the two published ids.
		waitFor(() -> documents("mediaCollectionId:\"" + lcid + "\"").size() == 2);
		List<String> ids = new ArrayList<String>();
		for (SolrDocument d : documents("mediaCollectionId:\"" + lcid + "\"")) {
			ids.add((String) d.getFieldValue("id"));
		}
		assertEquals(new HashSet<String>(published), new HashSet<String>(ids));
	}

	@Test
	public void anImageIsOnTheFrontEndWhileActive() throws Exception {
		String id = recordWithMedia(piers, "cedar-" + TOKEN + ".jpg", "1900", "0");
		// Activating the media queues its publishing, and setting status 0 on the details page
		// removes the document. Activating it again brings the document back.
		MVC.perform(call(POST, "/" + piers + "/media/get", curator).param("actionReq", "status").param("activeIds", id));
		waitFor(() -> documents("id:\"" + id + "\"").size() == 1);
		MVC.perform(call(POST, "/" + piers + "/media/saveMediaDetails", curator).param("status", "0")
			.param("mediaId", id.substring(id.lastIndexOf('~') + 1)));
		waitFor(() -> documents("id:\"" + id + "\"").isEmpty());
		MVC.perform(call(POST, "/" + piers + "/media/get", curator).param("actionReq", "status").param("activeIds", id));
		waitFor(() -> documents("id:\"" + id + "\"").size() == 1);
	}

	@Test
	public void aNeverActivatedImageStaysOffTheFrontEndThroughARestrictionChange() throws Exception {
		String id = recordWithMedia(lcid, "larch-" + TOKEN + ".jpg", "1900", "0");
		MVC.perform(call(POST, "/" + lcid + "/record/restrictions", curator).param("userList", USER).param("recordId", "")
			.param("mediaIds", id.substring(id.lastIndexOf('~') + 1)).param("restrictionOption", "1"));
		// drained() waits for the queue to finish before absence is asserted, since a plain wait
		// would pass at once.
		drained(lcid);
		assertEquals(0, documents("id:\"" + id + "\"").size());
	}

	@Test
	public void aRecordCommittedOnItsPageShowsItsNewTitle() throws Exception {
		String id = recordWithMedia(piers, "fir-" + TOKEN + ".jpg", "1900", "1");
		// Status 1 publishes the item, and the test waits for it before editing.
		waitFor(() -> documents("id:\"" + id + "\"").size() == 1);
		JSONObject value = new JSONObject();
		value.put(schema.getTemplate().getPrimaryEntityName(), JSONObject.fromObject("{\"filename\":\"spruce" + TOKEN + ".jpg\"}"));
		value.put("actionReq", "commit");
		// Field 3 of the front-end id is the record id when lcid has three parts.
		MVC.perform(call(POST, "/" + piers + "/record/save/" + id.split("~")[3], curator).param("value", value.toString()));
		// The test waits until the republished document contains the new filename.
		waitFor(() -> documents("id:\"" + id + "\"").get(0).toString().contains("spruce" + TOKEN));
	}

	@Test
	public void collectionAndTemplateFromAnotherInstallationAreReceived() throws Exception {
		// a template as this program writes one, under another name
		String xml = CollectionTools.createNewTemplate("Peer" + TOKEN, "from a peer", "peer").asXML();
		// A well-formed template is accepted with 201, and a malformed one is expected to get 420.
		MVC.perform(call(POST, "/distribution/template", curator).contentType(MediaType.APPLICATION_XML).content(xml))
			.andExpect(r -> assertEquals(201, r.getResponse().getStatus()));
		assertTrue(INSCRIBE.listTemplateNames().contains("Peer" + TOKEN));
		MVC.perform(call(POST, "/distribution/template", curator).contentType(MediaType.APPLICATION_XML).content("<template>"))
			.andExpect(r -> assertEquals(420, r.getResponse().getStatus()));

		// the collection as this program exports it, received under another name
		MediaCollection mc = CollectionMapper.createMediaCollection(INSCRIBE.getCollectionById(new LunaCollectionId(lcid)),
			schema.getTemplate(), "File name");
		// The remainder keeps the middle part of the peer id within 0–99999.
		String peer = "PEER~" + System.currentTimeMillis() % 100000 + "~7";
		mc.setId(peer);
		mc.setCollectionName("Peer docks " + TOKEN);
		// The collection is written with Jackson 2, and the answer is read back with the older
		// codehaus mapper.
		String json = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(mc);
		MvcResult r = MVC.perform(call(POST, "/collection/distribution", curator).param("template", "Peer" + TOKEN)
			.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(json)).andReturn();
		assertEquals(r.getResponse().getContentAsString(), 201, r.getResponse().getStatus());
		Map<String, Object> answer = new ObjectMapper().readValue(r.getResponse().getContentAsString(), Map.class);
		// The received id is rebuilt from three answer fields and must equal the id that was sent.
		String received = answer.get("institutionId") + "~" + answer.get("collectionId") + "~" + answer.get("uniqueCollectionId");
		assertEquals(peer, received);
		assertEquals("Peer docks " + TOKEN, CollectionService.getCollectionByLunaCollectionId(received).getCollectionName());
		assertEquals("Peer" + TOKEN, CollectionService.getCollectionByLunaCollectionId(received).getTemplateName());
		// the same name again is refused
		assertEquals(420, MVC.perform(call(POST, "/collection/distribution", curator).param("template", "Peer" + TOKEN)
			.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(json)).andReturn()
			.getResponse().getStatus());
	}

	@Test
	public void publishPathFailures() throws Exception {
		// an unknown collection: nothing to re-publish, the caller is sent back to the collection list
		MvcResult r = MVC.perform(call(POST, "/collection/index", curator).param("lcid", "NONE~1~1")).andReturn();
		assertEquals("/editor/e/collection/collections", r.getResponse().getRedirectedUrl());
		assertEquals(0, (int) DB.queryForObject("SELECT COUNT(*) FROM INSCRIBE_PUBLISH_LOG WHERE COLLECTION_ID = 'NONE~1~1'",
			Integer.class));

		// the shared core unreachable: the commit is logged FAILED, the document stays as it was
		Object version = documents("id:\"" + published.get(0) + "\"").get(0).getFieldValue("_version_");
		MediaCollectionExporter shared = INSCRIBE.getMediaCollectionExporter();
		MediaCollectionExporter closed = new MediaCollectionExporter();
		// Binding port 0 and closing the socket at once gives a port that nothing listens on.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		closed.setSolrUrl("http://127.0.0.1:" + port + "/solr/media");
		// The replacement exporter keeps the editor's data source, so failures are still written
		// to the publish log.
		closed.setDataSource(WebApps.editor().getBean("dataSource", DataSource.class));
		INSCRIBE.setMediaCollectionExporter(closed);
		try {
			String mediaId = published.get(0).substring(published.get(0).lastIndexOf('~') + 1);
			MediaVo vo = INSCRIBE.getMediaXml(new LunaCollectionId(lcid), mediaId, true);
			vo.setTitle("Renamed " + TOKEN);
			INSCRIBE.saveMedia(new LunaCollectionId(lcid), vo, user, "renamed", true);
			// The rename queues a publish that must be logged FAILED for the first record.
			waitFor(() -> DB.queryForObject("SELECT COUNT(*) FROM INSCRIBE_PUBLISH_LOG WHERE COLLECTION_ID = ? AND ITEM_ID LIKE ?"
				+ " AND STATUS = 'FAILED'", Integer.class, lcid, "%~" + recordIds.get(0) + "~%") > 0);
		} finally {
			// The shared exporter is restored even if the wait times out.
			INSCRIBE.setMediaCollectionExporter(shared);
		}
		// An unchanged _version_ shows that no write reached the core.
		assertEquals("the document is left as it was", version, documents("id:\"" + published.get(0) + "\"").get(0)
			.getFieldValue("_version_"));
	}
}
