/*
 * Drives the editor's media controllers through MockMvc while the service beans are taken straight
 * from the parent context, so each web action can be checked against what the Editor bean stores.
 * Class setup starts the local media server, media processor and Vision server from the stubs
 * package and repoints the media and Vision beans at them. It also creates an editor and a viewer
 * user, one template and two collections, and teardown restores the three saved media settings.
 * Every test imports its own PNG through image() and shares only the collections, the editor
 * session and the user.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.EditorWeb.signIn;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.GoogleVisionService;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaManager;
import com.selmevia.orion.editor.media.MediaProcessingManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.test.WebApps;

import stubs.google.VisionStandIn;
import stubs.media.MediaProcessor;
import stubs.media.MediaServer;

/**
 * Editor jobs of the media workspace through the dispatcher context behind its Shiro chains: images imported
 * through the media processor stand-in into a collection made on the collection page, the grid and its bulk actions,
 * details, editors, saving with commit and revert, delete, copy and move, reference images, supplemental files, the
 * picker with stars, saved searches, Vision analysis (stand-in) and annotations; and the refusals.
 */
public class MediaWorkspaceJobsTest {

	/**
	 * The current time in base 36, appended to template, collection, file and filter names so they
	 * stay distinct from those of earlier runs in the same data store.
	 */
	private static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The editor web context is the dispatcher context that MVC drives; its parent holds the
	 * services the tests call directly.
	 */
	private static final ApplicationContext ROOT = WebApps.editor().getParent();
	/**
	 * Fetched by the bean name "inscribe" and used both by the importer and by stored() to read
	 * media back.
	 */
	private static final Editor INSCRIBE = ROOT.getBean("inscribe", Editor.class);
	private static final MediaManager MANAGER = ROOT.getBean(MediaManager.class);
	private static final MediaProcessingManager GENERATOR = ROOT.getBean(MediaProcessingManager.class);
	/**
	 * Holds the original base media dir, base media URL and processor URL, in that order, for
	 * pointBackToTheSettings.
	 */
	private static String[] settings;
	private static MockHttpSession editor;
	private static User user;
	private static String lcidA;
	private static String lcidB;
	private static File uploads;

	@BeforeClass
	public static void mediaServersCollectionsAndUser() throws Exception {
		File media = Files.createTempDirectory("mw-media").toFile();
		// Port 0 lets the system pick a free port, and the URL is built from the port the server
		// actually bound.
		String mediaUrl = "http://127.0.0.1:" + MediaServer.start("127.0.0.1", 0, media).getAddress().getPort() + "/media";
		// Captured before point() overwrites these values, otherwise teardown would restore the
		// test servers' settings.
		settings = new String[] {MANAGER.getBaseMediaDir(), MANAGER.getBaseMediaURL(), GENERATOR.getMediaProcessorUrl()};
		// The processor shares the media folder with the media server, so the derivatives it
		// writes there can be fetched through mediaUrl.
		point(media.getPath(), mediaUrl, "http://127.0.0.1:"
			+ MediaProcessor.start("127.0.0.1", 0, media).getAddress().getPort() + "/processor");

		int visionPort;
		// VisionStandIn.main is handed a port rather than reporting one, so a free port is found
		// by briefly binding port 0 and closing the socket.
		try (ServerSocket free = new ServerSocket(0)) {
			visionPort = free.getLocalPort();
		}
		File key = new File(media, "vision-key.json");
		// The same key path goes into the system property read around the Vision server and into
		// the service, so both sides use one key file.
		System.setProperty("vision.keyfile", key.getPath());
		VisionStandIn.main(new String[] {"127.0.0.1", String.valueOf(visionPort)});
		GoogleVisionService vision = ROOT.getBean(GoogleVisionService.class);
		vision.setRootUrl("http://127.0.0.1:" + visionPort + "/");
		vision.setKeyFilePath(key.getPath());
		vision.setBaseMediaDir(media.getPath());
		// Called only after the root URL, key path and media dir are set, so initialization sees
		// the test values.
		vision.initialize();

		// image() writes its generated PNGs here before importing them.
		uploads = new File(System.getProperty("insight.data.dir"), "editor/uploads");
		uploads.mkdirs();
		// The editor gets rights on collections, templates, media, sources and entities; the
		// viewer below gets only view:media and read:entity, for the delete refusal.
		EditorWeb.user("mw_editor", "pw", "access:library", "access:collectionmanager", "access:templatemanager",
			"create,edit,delete,read:collection", "create,edit,delete:template", "create,edit,delete,view,commit:media",
			"export,delete:source", "read,edit,delete,commit:entity");
		EditorWeb.user("mw_viewer", "pw", "access:library", "view:media", "read:entity");
		editor = signIn("mw_editor", "pw");
		// Direct Editor and importer calls take a User object rather than a session, so it is
		// loaded once here.
		user = ((LunaWebSecurityManager) ROOT.getBean("securityManager")).getUser("mw_editor");
		// The template must exist before collection() runs, because the creation form names it in
		// templateName.
		MVC.perform(call(POST, "/template/new/creation", editor).param("templateName", "MwTpl" + TOKEN));
		lcidA = collection("Media A " + TOKEN);
		lcidB = collection("Media B " + TOKEN);
	}

	/** Points the editor's media beans at a media folder, media server and media processor. */
	private static void point(String dir, String url, String processorUrl) {
		MANAGER.setBaseMediaDir(dir);
		MANAGER.setBaseMediaURL(url);
		GENERATOR.setBaseMediaDir(dir);
		GENERATOR.setBaseMediaURL(url);
		GENERATOR.setMediaProcessorUrl(processorUrl);
	}

	@AfterClass
	public static void pointBackToTheSettings() {
		point(settings[0], settings[1], settings[2]);
	}

	/**
	 * Creates a collection through the form with empty optional fields and returns its id, cut
	 * from the redirect: "/editor/e/collection/LOCAL~5" yields "LOCAL~5".
	 */
	private static String collection(String name) throws Exception {
		String url = MVC.perform(call(POST, "/collection/new/creation", editor).param("collectionName", name)
			.param("templateName", "MwTpl" + TOKEN).param("titleField", "filename").param("shortDescription", "")
			.param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "")
			.param("buyButtonCustomText", "")).andReturn().getResponse().getRedirectedUrl();
		// The URL is the failure message, so a wrong redirect shows where it went; a missing
		// redirect fails here with a NullPointerException.
		assertTrue(url, url.startsWith("/editor/e/collection/LOCAL~"));
		return url.substring("/editor/e/collection/".length());
	}

	/** Imports a generated PNG into the collection as the program's importer does; returns its media record. */
	private static MediaVo image(String lcid, String name) throws Exception {
		File file = new File(uploads, name);
		// A 900 by 600 RGB image with all pixels zero; the annotation test relies on these
		// dimensions.
		ImageIO.write(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", file);
		Collection c = CollectionService.getCollectionByLunaCollectionId(lcid);
		MediaImporter importer = new MediaImporter(INSCRIBE);
		// The importer's default batch for this collection and user receives a one-file list, so
		// exactly one media record must come back.
		List<MediaVo> imported = importer.importMedia(importer.getDefaultBatchId(c, user),
			Collections.singletonList(file), c, user, "test upload");
		assertEquals(1, imported.size());
		return imported.get(0);
	}

	/**
	 * Gives "<lcid>~~<mediaId>", the form that activeIds and several mediaId parameters take;
	 * other endpoints take the bare id.
	 */
	private static String fullId(String lcid, MediaVo m) {
		return lcid + "~~" + m.getId();
	}

	/**
	 * Reads the committed version when committed is true and the draft otherwise; the tests expect
	 * null when no such version exists.
	 */
	private static MediaVo stored(String lcid, MediaVo m, boolean committed) {
		return INSCRIBE.getMediaXml(new LunaCollectionId(lcid), m.getId(), committed);
	}

	private static MockHttpServletRequestBuilder media(org.springframework.http.HttpMethod method, String lcid,
		String action, MockHttpSession session) {
		// Every media action lives under /<lcid>/media/<action>.
		return call(method, "/" + lcid + "/media/" + action, session);
	}

	private static String body(MockHttpServletRequestBuilder request) throws Exception {
		// Returns the whole response body, for endpoints that answer with JSON or plain text
		// instead of a view.
		return MVC.perform(request).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void gridListsTheCollectionsMediaAndCommitsInBulk() throws Exception {
		MediaVo m = image(lcidA, "grid" + TOKEN + ".png");
		// A GET on "get" renders the thumbnail grid, and the model's mediaList must contain the
		// new media.
		MvcResult r = MVC.perform(media(GET, lcidA, "get", editor)).andExpect(forwardedUrl("/WEB-INF/editor/jsp/thumbnailView.jsp"))
			.andReturn();
		assertTrue(String.valueOf(r.getModelAndView().getModel().get("mediaList")).contains(m.getId()));

		// bulk status change: the media was active (1), unticked it goes to 0
		MVC.perform(media(POST, lcidA, "get", editor).param("actionReq", "status")
			.param("previousActiveIds", "[" + fullId(lcidA, m) + "]")).andExpect(status().isOk());
		assertEquals("0", stored(lcidA, m, true).getStatus());
		// Listing the id in activeIds ticks it, which sets the committed status back to "1".
		MVC.perform(media(POST, lcidA, "get", editor).param("actionReq", "status").param("activeIds", fullId(lcidA, m)));
		assertEquals("1", stored(lcidA, m, true).getStatus());
	}

	@Test
	public void detailsAndMetadataComeWithTheMediaServersUrls() throws Exception {
		MediaVo m = image(lcidA, "detail" + TOKEN + ".png");
		JSONObject details = JSONArray.fromObject(body(media(GET, lcidA, "getMediaDetails", editor)
			.param("mediaId", fullId(lcidA, m)))).getJSONObject(0);
		// The name comes back with .jpg although a .png was imported, which is why the searches
		// below look for .jpg names.
		assertEquals("detail" + TOKEN + ".jpg", details.getString("fileName"));
		// The entry at index 1 of imageInfo links the Size1 derivative through the media server's
		// mediafile query.
		assertThat(details.getJSONArray("imageInfo").getJSONObject(1).getString("resFileName"),
			containsString("?mediafile=Size1/"));
		// This endpoint takes the bare id; the check only asks for a JSON object in the body.
		assertThat(body(media(GET, lcidA, "getMediaMetaData", editor).param("mediaId", m.getId())), containsString("{"));
	}

	@Test
	public void mediaEditorOpensWithTheMedia() throws Exception {
		MediaVo m = image(lcidA, "edit" + TOKEN + ".png");
		// The editor takes full ids in activeIds, and its model lists one map per media with
		// per-size URLs.
		MvcResult r = MVC.perform(media(GET, lcidA, "getMediaEdit", editor).param("activeIds", fullId(lcidA, m))
			.param("target", "media")).andExpect(forwardedUrl("/WEB-INF/editor/jsp/mediaEditorView.jsp")).andReturn();
		List<?> list = (List<?>) r.getModelAndView().getModel().get("mediaList");
		assertEquals(1, list.size());
		assertThat(((Map<?, ?>) list.get(0)).get("urlSize0").toString(), containsString("?mediafile=Size0/"));
		// showCommitted=true still lists the media, because the import is already committed.
		r = MVC.perform(media(GET, lcidA, "getMediaEdit", editor).param("activeIds", fullId(lcidA, m))
			.param("target", "media").param("showCommitted", "true")).andReturn();
		assertEquals(1, ((List<?>) r.getModelAndView().getModel().get("mediaList")).size());
	}

	/**
	 * Builds the JSON value of saveMediaDetails with one caption field; for example "commit" and
	 * "final" give
	 * {"mediaId":"<id>","actionReq":"commit","fields":[{"field_name_value_pair":["caption","final",""]}]}.
	 * The caption is inserted as is, so it must not contain quotes.
	 */
	private static String save(String lcid, MediaVo m, String action, String caption) {
		return "{\"mediaId\":\"" + m.getId() + "\",\"actionReq\":\"" + action
			+ "\",\"fields\":[{\"field_name_value_pair\":[\"caption\",\"" + caption + "\",\"\"]}]}";
	}

	@Test
	public void mediaFieldsAreSavedAsDraftCommittedOrRevertedAndStatusSet() throws Exception {
		MediaVo m = image(lcidA, "save" + TOKEN + ".png");
		assertThat(body(media(POST, lcidA, "saveMediaDetails", editor).param("value", save(lcidA, m, "saveDraft", "draft one"))),
			containsString("\"isDraft\":true"));
		// The draft version (committed=false) carries the value, while the committed one is left
		// alone until commit.
		assertTrue(stored(lcidA, m, false).getFieldMapJson().toString().contains("draft one"));
		assertThat(body(media(GET, lcidA, "getRecordMediaChangeInfo", editor).param("id", fullId(lcidA, m))),
			containsString("caption"));
		// Revert goes through saveRecord with the full id and drops the draft, so only the
		// committed version remains.
		MVC.perform(media(POST, lcidA, "saveRecord", editor).param("id", fullId(lcidA, m)).param("action", "revert"));
		assertNull(stored(lcidA, m, false));
		assertTrue("the reverted media reads committed", stored(lcidA, m, true).getCommit());

		body(media(POST, lcidA, "saveMediaDetails", editor).param("value", save(lcidA, m, "commit", "final")));
		assertTrue(stored(lcidA, m, true).getFieldMapJson().toString().contains("final"));
		// The same commit without a fields array must be refused, as RecordJobsTest.refused judges
		// it.
		assertTrue("a save without its fields is refused", RecordJobsTest.refused(media(POST, lcidA, "saveMediaDetails", editor)
			.param("value", "{\"mediaId\":\"" + m.getId() + "\",\"actionReq\":\"commit\"}")));
		// The status goes in plain parameters with the bare id rather than in the JSON value.
		MVC.perform(media(POST, lcidA, "saveMediaDetails", editor).param("status", "0").param("mediaId", m.getId()));
		assertEquals("0", stored(lcidA, m, true).getStatus());
	}

	@Test
	public void mediaIsDeletedOnlyWithThePermission() throws Exception {
		MediaVo m = image(lcidA, "delete" + TOKEN + ".png");
		// a user who sees the collection but may not delete its media
		MockHttpSession viewer = signIn("mw_viewer", "pw");
		// This collection list in the session puts lcidA in the viewer's library context, so the
		// delete is refused for the permission alone.
		viewer.setAttribute(SessionManager.SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString(),
			new ArrayList<String>(Arrays.asList(lcidA)));
		// The refusal still answers 200, so only the stored media shows that nothing was deleted.
		MVC.perform(media(POST, lcidA, "delete", viewer).param("mediaId", m.getId())).andExpect(status().isOk());
		assertNotNull(stored(lcidA, m, true));
		MVC.perform(media(POST, lcidA, "delete", editor).param("mediaId", m.getId())).andExpect(status().isOk());
		assertNull(stored(lcidA, m, true));
	}

	/** How many media of the collection the picker finds by the file name. */
	private static int found(String lcid, String fileName) throws Exception {
		String json = body(media(GET, lcid, "searchMedia", editor).param("field", "fileName").param("value", fileName));
		// An empty body counts as zero hits instead of failing the JSON parse.
		return json.isEmpty() ? 0 : JSONArray.fromObject(json).size();
	}

	@Test
	public void mediaIsCopiedAndMovedBetweenCollections() throws Exception {
		MediaVo m = image(lcidA, "moved" + TOKEN + ".png");
		assertThat(body(media(POST, lcidA, "copy", editor).param("destCollId", lcidB).param("activeIds", fullId(lcidA, m))),
			containsString("response"));
		// Copying leaves the source in place and adds one media under the same file name to lcidB.
		assertEquals(1, found(lcidB, "moved" + TOKEN + ".jpg"));
		assertNotNull(stored(lcidA, m, true));

		body(media(POST, lcidA, "move", editor).param("destCollId", lcidB).param("activeIds", fullId(lcidA, m)));
		assertNull(stored(lcidA, m, true));
		// After the move lcidB holds the copy and the moved media, two hits, and lcidA holds none.
		assertEquals(2, found(lcidB, "moved" + TOKEN + ".jpg"));
		assertEquals(0, found(lcidA, "moved" + TOKEN + ".jpg"));

		// An id with no media behind it is reported in the body rather than by an error status.
		assertThat(body(media(POST, lcidA, "copy", editor).param("destCollId", lcidB).param("activeIds", lcidA + "~~999999")),
			containsString("could not be copied"));
		MediaVo other = image(lcidA, "stay" + TOKEN + ".png");
		try {
			// A move into the same collection makes MockMvc throw, and the cause's text must
			// contain "cannot"; a separate image is used for this.
			MVC.perform(media(POST, lcidA, "move", editor).param("destCollId", lcidA).param("activeIds", fullId(lcidA, other)));
			fail("a move into the same collection is refused");
		} catch (Exception refused) {
			assertThat(String.valueOf(refused.getCause()), containsString("cannot"));
		}
	}

	@Test
	public void referenceImageIsLinkedAndUnlinked() throws Exception {
		MediaVo m = image(lcidA, "main" + TOKEN + ".png");
		MediaVo ref = image(lcidA, "ref" + TOKEN + ".png");
		// The main media is sent as a full id and the reference as a bare id, and the response
		// names the main media.
		assertThat(body(media(POST, lcidA, "referenceMedia", editor).param("id", fullId(lcidA, m))
			.param("refMediaId", ref.getId())), containsString(m.getId()));
		assertEquals(ref.getId(), stored(lcidA, m, true).getReferenceMediaId());
		MVC.perform(media(POST, lcidA, "unlinkReferenceMedia", editor).param("mediaId", m.getId()))
			.andExpect(content().string(m.getId()));
		assertNull(stored(lcidA, m, true).getReferenceMediaId());
	}

	@Test
	public void supplementalFilesAreAttachedListedDownloadedAndDeleted() throws Exception {
		MediaVo m = image(lcidA, "suppl" + TOKEN + ".png");
		// A hand-built multipart body with the boundary XyZ: a file part notes<TOKEN>.pdf holding
		// "supplemental text" and a srcMediaId field naming the owning media.
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes" + TOKEN
			+ ".pdf\"\r\nContent-Type: application/pdf\r\n\r\nsupplemental text\r\n--XyZ\r\nContent-Disposition: form-data;"
			+ " name=\"srcMediaId\"\r\n\r\n" + m.getId() + "\r\n--XyZ--\r\n";
		// ISO-8859-1 gives one byte per character, so the 17 characters of "supplemental text"
		// (12, a space, 4) become the fileSize of 17 checked below.
		MVC.perform(media(POST, lcidA, "supplemental", editor).contentType("multipart/form-data; boundary=XyZ")
			.content(multipart.getBytes("ISO-8859-1"))).andExpect(content().string(m.getId()));
		JSONArray list = JSONArray.fromObject(body(media(GET, lcidA, "getSupplementals", editor).param("mediaId", m.getId())));
		assertEquals(1, list.size());
		// The listing's batchElementId is the supplId that the info, download and delete calls
		// take.
		String supplId = String.valueOf(list.getJSONObject(0).get("batchElementId"));
		assertThat(body(media(GET, lcidA, "getSupplMetaData", editor).param("mediaId", m.getId())
			.param("supplFileName", "notes" + TOKEN + ".pdf")), containsString("\"fileSize\":\"17\""));
		JSONObject info = JSONArray.fromObject(body(media(GET, lcidA, "getSupplInfo", editor).param("mediaId", m.getId())
			.param("supplId", supplId))).getJSONObject(0);
		assertEquals("notes" + TOKEN + ".pdf", info.getString("fileName"));
		// The storage URL is fetched straight from the media server, outside MockMvc.
		assertEquals("supplemental text", IOUtils.toString(new URL(info.getString("storageUrl")), "UTF-8"));
		assertEquals("supplemental text", body(media(GET, lcidA, "downloadSupplMedia", editor).param("mediaId", m.getId())
			.param("supplId", supplId)));
		MVC.perform(media(POST, lcidA, "deleteSuppl", editor).param("mediaId", m.getId()).param("supplId", supplId))
			.andExpect(status().isOk());
		// Once the only file is deleted, the listing is an empty JSON array.
		assertEquals("[]", body(media(GET, lcidA, "getSupplementals", editor).param("mediaId", m.getId())));
	}

	@Test
	public void pickerFindsMediaAndStarsThem() throws Exception {
		MediaVo m = image(lcidA, "picked" + TOKEN + ".png");
		assertEquals(1, found(lcidA, "picked" + TOKEN + ".jpg"));
		// star and xstar through processEntity add the full id to, and remove it from, the user's
		// STARRED system label; the label is reloaded after each call.
		assertThat(body(media(POST, lcidA, "processEntity", editor).param("actionReq", "star").param("activeIds", fullId(lcidA, m))),
			containsString("saved"));
		com.selmevia.inscribe.domain.Label star = INSCRIBE.getSystemLabelByUser(user, com.selmevia.inscribe.domain.Label.systemLabel.STARRED);
		assertTrue(star.getMediaIds().contains(fullId(lcidA, m)));
		body(media(POST, lcidA, "processEntity", editor).param("actionReq", "xstar").param("activeIds", fullId(lcidA, m)));
		star = INSCRIBE.getSystemLabelByUser(user, com.selmevia.inscribe.domain.Label.systemLabel.STARRED);
		assertFalse(star.getMediaIds().contains(fullId(lcidA, m)));
	}

	@Test
	public void pickerFindsTheMediaOfALabel() throws Exception {
		MediaVo a = image(lcidA, "labA" + TOKEN + ".png");
		MediaVo b = image(lcidA, "labB" + TOKEN + ".png");
		// label/update with a name and two full ids creates the label and answers with its
		// labelId.
		int id = JSONObject.fromObject(body(call(POST, "/" + lcidA + "/label/update", editor).param("labelName", "L" + TOKEN)
			.param("activeIds", fullId(lcidA, a), fullId(lcidA, b)))).getInt("labelId");
		JSONArray found = JSONArray.fromObject(body(media(GET, lcidA, "searchMedia", editor).param("label", String.valueOf(id))));
		assertEquals(2, found.size());
		// The search by label returns both media in import order, a then b.
		assertEquals(a.getId() + " " + b.getId(), found.getJSONObject(0).get("mediaId") + " " + found.getJSONObject(1).get("mediaId"));
	}

	@Test
	public void savedSearchesAreListedAppliedAndDeleted() throws Exception {
		MediaVo m = image(lcidA, "filtered" + TOKEN + ".png");
		// The saved query matches only this test's .jpg file name.
		MVC.perform(call(POST, "/search/saveSearch", editor).param("filterName", "F" + TOKEN)
			.param("query", "fileName:\"filtered" + TOKEN + ".jpg\""));
		MvcResult r = MVC.perform(media(GET, lcidA, "manageFilters", editor))
			.andExpect(forwardedUrl("/WEB-INF/editor/jsp/manageFilterView.jsp")).andReturn();
		String filterId = null;
		// The entries of filterList are turned into JSON objects to find the new filter's id by
		// its name.
		for (Object f : (List<?>) r.getModelAndView().getModel().get("filterList")) {
			JSONObject json = JSONObject.fromObject(f);
			if (("F" + TOKEN).equals(json.getString("name"))) {
				filterId = json.getString("id");
			}
		}
		assertNotNull(filterId);
		// Applying the filter on the grid narrows mediaList to the one matching media.
		r = MVC.perform(media(GET, lcidA, "get", editor).param("filterId", filterId)).andReturn();
		List<?> shown = (List<?>) r.getModelAndView().getModel().get("mediaList");
		assertEquals(1, shown.size());
		assertThat(shown.toString(), containsString(m.getId()));
		MVC.perform(media(POST, lcidA, "updateFilter", editor).param("id", filterId).param("actionReq", "delete"));
		r = MVC.perform(media(GET, lcidA, "manageFilters", editor)).andReturn();
		assertFalse(String.valueOf(r.getModelAndView().getModel().get("filterList")).contains("F" + TOKEN));
	}

	@Test
	public void visionAnalysisIsRequestedAndStored() throws Exception {
		MediaVo m = image(lcidA, "vision" + TOKEN + ".png");
		// A fresh import has no analysis, so a non-null value afterwards can only come from the
		// request.
		assertNull(stored(lcidA, m, true).getImageAnalysis());
		// Two Vision features are requested; the analysis is stored on the committed media.
		MVC.perform(media(POST, lcidA, "imageAnalysis", editor).param("mediaId", m.getId())
			.param("options", "LABEL_DETECTION", "DOCUMENT_TEXT_DETECTION")).andExpect(status().isOk());
		assertNotNull(stored(lcidA, m, true).getImageAnalysis());
		MVC.perform(media(GET, lcidA, "imageAnalysis", editor).param("mediaId", m.getId())).andExpect(status().isOk());
	}

	@Test
	public void annotationsAreListedEditedPublishedAndDeleted() throws Exception {
		MediaVo m = image(lcidA, "annot" + TOKEN + ".png");
		LunaCollectionId id = new LunaCollectionId(lcidA);
		// Its box of 10, 20, 30 and 40 is placed on a 900 by 600 image, the size image() writes;
		// tempId is the key the annotation endpoints use.
		AnnotationObj a = new AnnotationObj();
		a.setTempId("t" + TOKEN);
		a.setAnnotation("first words");
		a.setxPos(10);
		a.setyPos(20);
		a.setfWidth(30);
		a.setfHeight(40);
		a.setImgWidth(900);
		a.setImgHeight(600);
		ImageAnalysis ia = new ImageAnalysis();
		ia.addFullTextAnnotations(Collections.singletonList(a));
		MediaVo xml = stored(lcidA, m, true);
		xml.addImageAnalysis(ia);
		// The analysis carrying the text annotation is saved as committed media.
		INSCRIBE.saveMedia(id, xml, user, "annotated", true);
		Schema schema = INSCRIBE.getSchema(id);
		// A new primary record is given the media and saved, and the index is committed, before
		// the annotation endpoints are called.
		Record rec = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		rec.addField("filename", "annot" + TOKEN + ".png");
		rec.addMedia(Long.parseLong(m.getId()));
		INSCRIBE.saveRecord(schema, rec, user, "with media");
		INSCRIBE.commitIndex();

		assertThat(body(media(GET, lcidA, "annotations", editor).param("mediaId", m.getId())), containsString("first words"));
		// An edit takes the full media id and the tempId, and replaces the text.
		MVC.perform(media(POST, lcidA, "annotation", editor).param("mediaId", fullId(lcidA, m)).param("tempId", "t" + TOKEN)
			.param("annotContent", "second words")).andExpect(status().isOk());
		assertThat(body(media(GET, lcidA, "annotations", editor).param("mediaId", m.getId())), containsString("second words"));

		MVC.perform(media(POST, lcidA, "annotation/publish", editor).param("mediaId", fullId(lcidA, m))
			.param("tempId", "t" + TOKEN)).andExpect(status().isOk());
		// Publishing writes a row to the ANNOTATION table, counted here by its text.
		assertEquals(Integer.valueOf(1), EditorWeb.DB.queryForObject(
			"SELECT COUNT(*) FROM ANNOTATION WHERE ANNOTATION = ?", Integer.class, "second words"));

		// Deleting answers with a body that names the removed tempId.
		MVC.perform(media(DELETE, lcidA, "annotation", editor).param("mediaId", fullId(lcidA, m)).param("tempId", "t" + TOKEN))
			.andExpect(status().isOk()).andExpect(content().string(containsString("t" + TOKEN)));
		assertFalse(body(media(GET, lcidA, "annotations", editor).param("mediaId", m.getId())).contains("second words"));
	}
}
