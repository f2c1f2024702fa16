package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.EditorWeb.signIn;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.storage.GoogleStorageService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.test.WebApps;

import stubs.google.StorageStandIn;
import stubs.media.MediaProcessor;

/**
 * Editor jobs through the dispatcher context behind its Shiro chains, by a collection manager:
 * record templates, a collection created from one (a taken name refused), browsed, opened, edited, its template as
 * JSON, header graphics, its editor index rebuilt, its sources sent to the cloud storage stand-in, and deleted; and
 * the refusals without the permissions.
 */
public class CollectionJobsTest {

	/**
	 * A base-36 time token that keeps this run's template and collection names unique.
	 */
	private static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	private static final String TEMPLATE = "CjTpl" + TOKEN;
	/**
	 * The bean named inscribe from the parent context of the editor app, used to read back and set
	 * up what the requests work on.
	 */
	private static final Editor INSCRIBE = WebApps.editor().getParent().getBean("inscribe", Editor.class);
	private static MockHttpSession manager;

	@BeforeClass
	public static void signInAndMakeATemplate() throws Exception {
		// The manager holds create, edit, delete and read on collections and create, edit and
		// delete on templates. The viewer has the same access roles but none of these rights,
		// which the permission test relies on.
		EditorWeb.user("cj_manager", "pw", "access:library", "access:collectionmanager", "access:templatemanager",
			"create,edit,delete,read:collection", "create,edit,delete:template");
		EditorWeb.user("cj_viewer", "pw", "access:library", "access:collectionmanager", "access:templatemanager");
		// Signed in once and reused by most tests; some tests sign in afresh.
		manager = signIn("cj_manager", "pw");
		// The creation must redirect to the new template's page before any collection is made from
		// it.
		MVC.perform(call(POST, "/template/new/creation", manager).param("templateName", TEMPLATE)
			.param("templateDescription", "jobs test")).andExpect(redirectsTo("/editor/e/template/" + TEMPLATE));
	}

	/** The collection form as the collection page posts it. */
	private static MockHttpServletRequestBuilder form(String path, String name, String template, String description) {
		// The title field is always filename, and the OAI and buy-link fields are sent empty, as
		// the page sends them. Callers can add params or swap the session on the returned builder.
		return call(POST, path, manager).param("collectionName", name).param("templateName", template)
			.param("titleField", "filename").param("shortDescription", description).param("oaiFieldMappings", "")
			.param("buyLinkParamName", "").param("buyLinkParamSrcField", "").param("buyButtonCustomText", "");
	}

	private static String create(String name) throws Exception {
		// Creates a collection from the run's template and returns its id as read from the
		// redirect. A redirect to /editor/e/collection/LOCAL~x gives LOCAL~x.
		String url = MVC.perform(form("/collection/new/creation", name, TEMPLATE, "first"))
			.andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
		assertTrue(url, url.startsWith("/editor/e/collection/LOCAL~"));
		return url.substring("/editor/e/collection/".length());
	}

	@Test
	public void recordTemplatesAreMadeEditedAndInvalidOnesRefused() throws Exception {
		// The template made in signInAndMakeATemplate is listed by name.
		assertThat(INSCRIBE.listTemplateNames(), hasItem(TEMPLATE));
		String json = MVC.perform(call(GET, "/template/json/" + TEMPLATE, manager)).andReturn().getResponse().getContentAsString();
		// posted as the template page does: an array of entities, each with its "fields" array
		JSONObject entity = JSONObject.fromObject(json).getJSONObject("entity");
		// The GET answer holds one field object under field, while the POST takes a fields array,
		// so the field is moved into one.
		JSONObject field = entity.getJSONObject("field");
		entity.remove("field");
		entity.put("description", "edited " + TOKEN);
		entity.put("fields", JSONArray.fromObject(new Object[] {field}));
		// Posted as a one-element JSON array; the answer echoes the saved template with its new
		// description.
		MVC.perform(call(POST, "/template/json/" + TEMPLATE, manager).param("value", "[" + entity + "]"))
			.andExpect(status().isOk()).andExpect(content().string(containsString("edited " + TOKEN)));
		// The title field survives the edit as filename.
		assertEquals("filename", INSCRIBE.getTemplate(TEMPLATE).getTitleFieldName());

		// the same field twice: refused, the template stays
		entity.put("fields", JSONArray.fromObject(new Object[] {field, field}));
		entity.put("description", "twice");
		// A duplicated field answers 304, and the body still shows the earlier description, so
		// nothing was saved.
		MVC.perform(call(POST, "/template/json/" + TEMPLATE, manager).param("value", "[" + entity + "]"))
			.andExpect(status().isNotModified()).andExpect(content().string(containsString("edited " + TOKEN)));
		// A known template name answers 302 and an unknown one 406; the leading 9 makes the name
		// unknown.
		MVC.perform(call(GET, "/template/json/existing/" + TEMPLATE, manager)).andExpect(status().isFound());
		MVC.perform(call(GET, "/template/json/existing/9" + TEMPLATE, manager)).andExpect(status().isNotAcceptable());
		// The templates list only redirects to the template pages.
		MVC.perform(call(GET, "/template/templates", manager)).andExpect(redirectsTo("/e/template/"));
	}

	@Test
	public void collectionIsCreatedBrowsedEditedAndDeleted() throws Exception {
		String lcid = create("Jobs " + TOKEN);
		// The stored collection records the template it was created from.
		Collection stored = CollectionService.getCollectionByLunaCollectionId(lcid);
		assertEquals(TEMPLATE, stored.getTemplateName());
		// The same name again, or a template that does not exist, sends the user back to the form
		// with an errorMsg.
		MVC.perform(form("/collection/new/creation", "Jobs " + TOKEN, TEMPLATE, "again"))
			.andExpect(redirectsTo("/editor/e/collection/form?errorMsg="));
		MVC.perform(form("/collection/new/creation", "Nowhere " + TOKEN, "NoSuchTemplate" + TOKEN, ""))
			.andExpect(redirectsTo("/editor/e/collection/form?errorMsg="));

		// A fresh session is signed in for the list, and the list must contain the cached
		// collection for the new id.
		List<?> listed = (List<?>) MVC.perform(call(GET, "/collection/collections", signIn("cj_manager", "pw")))
			.andExpect(forwardedUrl("/WEB-INF/editor/jsp/schema/collectionList.jsp")).andReturn().getModelAndView()
			.getModel().get("collectionList");
		assertTrue(listed.contains(INSCRIBE.getCollectionById(new LunaCollectionId(lcid))));
		MVC.perform(call(GET, "/collection/" + lcid, manager)).andExpect(model().attribute("collName", "Jobs " + TOKEN))
			.andExpect(forwardedUrl("/WEB-INF/editor/jsp/schema/collectionEditor.jsp"));

		// Posting the form to the collection's own path edits it and redirects back there.
		MVC.perform(form("/collection/" + lcid, "Jobs " + TOKEN, TEMPLATE, "About " + TOKEN))
			.andExpect(redirectedUrl("/editor/e/collection/" + lcid));
		assertEquals("About " + TOKEN, CollectionService.getCollectionByLunaCollectionId(lcid).getShortDescription());

		// the collection's template as JSON
		MVC.perform(call(GET, "/collection/json/" + lcid, manager)).andExpect(content().string(containsString("filename")));

		// Deleting removes the collection from the store and from the editor's lookup by id.
		MVC.perform(call(DELETE, "/collection/" + lcid, manager)).andExpect(status().isOk());
		assertNull(CollectionService.getCollectionByLunaCollectionId(lcid));
		assertNull(INSCRIBE.getCollectionById(new LunaCollectionId(lcid)));
	}

	@Test
	public void withNoCollectionsTheListAndTheFormAnswer() throws Exception {
		// The cache list is emptied in place, so anything holding the same list sees it empty; the
		// finally block puts every entry back so later tests still find their collections.
		List<Collection> cache = INSCRIBE.getCollectionCache();
		List<Collection> saved = new ArrayList<Collection>(cache);
		cache.clear();
		try {
			// With nothing cached, the viewer still gets the list page and the manager still gets
			// the form.
			MVC.perform(call(GET, "/collection/collections", signIn("cj_viewer", "pw")))
				.andExpect(forwardedUrl("/WEB-INF/editor/jsp/schema/collectionList.jsp"));
			MVC.perform(call(GET, "/collection/form", manager))
				.andExpect(forwardedUrl("/WEB-INF/editor/jsp/schema/collectionEditor.jsp"));
		} finally {
			cache.addAll(saved);
		}
	}

	@Test
	public void anEmptyNameIsRefusedWithAMessageAndCreatesNothing() throws Exception {
		// The message appears URL-encoded in the redirect, with spaces as plus signs, so it is
		// matched in that form.
		MVC.perform(form("/collection/new/creation", "", TEMPLATE, "nameless " + TOKEN))
			.andExpect(redirectsTo("/editor/e/collection/form?errorMsg=")).andExpect(redirectsTo("A+collection+needs+a+name."));
		// No cached collection carries this short description, which shows the nameless post
		// created nothing.
		for (Collection c : INSCRIBE.getCollectionCache()) {
			assertFalse(c.getId().toString(), ("nameless " + TOKEN).equals(c.getShortDescription()));
		}
	}

	@Test
	public void aNewCollectionsContentsAreListed() throws Exception {
		// what the collection list's Contents cell (collectionStatsTag) lists last: no categories yet, none missing
		assertTrue(INSCRIBE.listCategories(new LunaCollectionId(create("Contents " + TOKEN))).isEmpty());
	}

	@Test
	public void headerGraphicsAreUploadedListedAndDeleted() throws Exception {
		String lcid = create("Graphics " + TOKEN);
		new File(System.getProperty("insight.data.dir"), "editor/graphics").mkdirs(); // made by the start, as the settings name it
		String name = "head" + TOKEN + ".png";
		// A multipart body built by hand with boundary XyZ and CRLF line ends; its one part is
		// named file and holds a short text body.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
			+ "\"\r\nContent-Type: image/png\r\n\r\nPNG-bytes\r\n--XyZ--\r\n";
		// ISO-8859-1 maps each character to one byte, so the bytes match the text exactly. The
		// answer names the graphic's URL, ending in /name.
		MVC.perform(call(POST, "/collection/graphics/" + lcid, manager).contentType("multipart/form-data; boundary=XyZ")
			.content(body.getBytes("ISO-8859-1"))).andExpect(content().string(containsString("/" + name)));
		MVC.perform(call(GET, "/collection/graphics", manager)).andExpect(content().string(containsString(name)));
		// The listing returned after the delete must no longer name the file.
		MVC.perform(call(DELETE, "/collection/graphics/" + lcid, manager).param("graphicUrl", "x/" + name))
			.andExpect(content().string(not(containsString(name))));
	}

	@Test
	public void editorIndexOfACollectionIsRebuilt() throws Exception {
		String lcid = create("Index " + TOKEN);
		LunaCollectionId id = new LunaCollectionId(lcid);
		Schema schema = INSCRIBE.getSchema(id);
		User user = new User();
		user.setUsername("cj_manager");
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		r.addField("filename", "indexed" + TOKEN + ".tif");
		// The record is saved, then every index entry of the collection is deleted and committed,
		// so the search below finds nothing before the rebuild.
		String recordId = INSCRIBE.saveRecord(schema, r, user, "edited").getId();
		INSCRIBE.getSearcher().deleteByCollectionId(lcid);
		INSCRIBE.commitIndex();
		assertFalse(found(id, recordId));

		// Rebuilds the collection's index; the test commits before searching again.
		MVC.perform(call(POST, "/collection/library/index", manager).param("lcid", lcid)).andExpect(status().isOk());
		INSCRIBE.commitIndex();
		assertTrue(found(id, recordId));
	}

	@Test
	public void aBookUploadedWithPageTextsGetsItsSearchTextInItsBookFolder() throws Exception {
		String lcid = create("Books " + TOKEN);
		startMediaProcessor();
		Schema schema = INSCRIBE.getSchema(new LunaCollectionId(lcid));
		User user = new User();
		user.setUsername("cj_manager");
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		r.addField("filename", "book" + TOKEN + ".zip");
		String recordId = INSCRIBE.saveRecord(schema, r, user, "catalogued").getId();
		// the bundle: the .book, the page archive it names and a text of each page
		ByteArrayOutputStream pages = new ByteArrayOutputStream();
		// The inner page archive: one blank 80 by 120 JPEG named 0001.jpg.
		ZipOutputStream z = new ZipOutputStream(pages);
		z.putNextEntry(new ZipEntry("0001.jpg"));
		ImageIO.write(new BufferedImage(80, 120, BufferedImage.TYPE_INT_RGB), "jpg", z);
		z.close();
		// The multipart body is written by hand: the part headers, then the outer zip streamed
		// into the same buffer, then the closing boundary.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"book" + TOKEN
			+ ".zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("ISO-8859-1"));
		// Closing this ZipOutputStream also closes body, but a ByteArrayOutputStream still takes
		// writes after close, so the closing boundary is still appended.
		z = new ZipOutputStream(body);
		z.putNextEntry(new ZipEntry("book.book"));
		// The .book descriptor names pages.zip as its page archive, jpg as the image format and
		// leaves 1 and 2; one text per leaf follows.
		z.write("title=Book\nzip=pages.zip\nimageFormat=jpg\nleafNumbers=1,2\n".getBytes("UTF-8"));
		z.putNextEntry(new ZipEntry("pages.zip"));
		z.write(pages.toByteArray());
		z.putNextEntry(new ZipEntry("0001.txt"));
		z.write(("first page " + TOKEN).getBytes("UTF-8"));
		z.putNextEntry(new ZipEntry("0002.txt"));
		z.write("second page".getBytes("UTF-8"));
		z.close();
		body.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		new File(System.getProperty("insight.data.dir"), "editor/uploads").mkdirs(); // made by the start
		MVC.perform(call(POST, "/" + lcid + "/record/uploadMedia/" + recordId, manager)
			.contentType("multipart/form-data; boundary=XyZ").content(body.toByteArray())).andExpect(status().isOk());
		INSCRIBE.commitIndex();

		// Builds the book search text for the whole collection, given its lcid.
		MVC.perform(call(POST, "/collection/book/text", manager).param("lcid", lcid)).andExpect(status().isOk());
		// Book folders sit under media/BOOK, with the collection id's tilde turned into a hyphen:
		// LOCAL~x becomes LOCAL-x.
		File books = new File(System.getProperty("insight.data.dir"), "media/BOOK/" + lcid.replace('~', '-'));
		// Walks the tree and takes the first path whose last two names are the book's folder and
		// searchText.txt; get throws if there is none.
		File text = Files.walk(books.toPath()).filter(p -> p.endsWith("book" + TOKEN + "/searchText.txt")).findFirst()
			.get().toFile();
		String joined = new String(Files.readAllBytes(text.toPath()), "UTF-8");
		// Both page texts must have been joined into that file.
		assertTrue(joined, joined.contains("first page " + TOKEN) && joined.contains("second page"));
	}

	/** The media processor stand-in at editor.media.processor.url over the media folder, unless one listens there. */
	private static void startMediaProcessor() throws Exception {
		// Reads the default URL from insight.properties on the classpath; a system property of the
		// same name overrides it.
		Properties settings = new Properties();
		settings.load(CollectionJobsTest.class.getResourceAsStream("/insight.properties"));
		URI url = URI.create(System.getProperty("editor.media.processor.url", settings.getProperty("editor.media.processor.url")));
		try {
			// Serves from the media folder under the data dir.
			MediaProcessor.start(url.getHost(), url.getPort(), new File(System.getProperty("insight.data.dir"), "media"));
		} catch (BindException taken) {
			// started by another test of this run
		}
	}

	@Test
	public void sourcesGoToTheCloudOnlyForACollectionKeepingThemThere() throws Exception {
		// A collection made by create has cloud off, so the upload answers 200 with a message
		// instead of uploading.
		String lcid = create("Local " + TOKEN);
		MVC.perform(call(GET, "/collection/library/uploadToCloud", manager).param("lcid", lcid))
			.andExpect(status().isOk()).andExpect(content().string(containsString("Cloud is not enabled")));
	}

	@Test
	public void sourcesOfACloudCollectionGoToItsBucket() throws Exception {
		String lcid = create("Cloud " + TOKEN);
		File gcs = Files.createTempDirectory("gcs").toFile();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("gcs.dir", gcs.getPath());
		System.setProperty("gcs.keyfile", gcs.getPath() + "/key.json");
		StorageStandIn.main(new String[] {"127.0.0.1", String.valueOf(port)});
		GoogleStorageService storage = WebApps.editor().getBean(GoogleStorageService.class);
		storage.setRootUrl("http://127.0.0.1:" + port + "/");
		storage.setKeyFilePath(gcs.getPath() + "/key.json");
		storage.initialize();
		// Edits the collection to turn cloud on, with type GOOGLE and supplemental sources in the
		// cloud.
		MVC.perform(form("/collection/" + lcid, "Cloud " + TOKEN, TEMPLATE, "cloud").param("isCloudEnabled", "true")
			.param("cloudType", "GOOGLE").param("isSupplSrcInCloud", "true")).andExpect(status().is3xxRedirection());

		// a media whose source file the editor keeps: its batch element, the source element under it, the file
		LunaCollectionId id = new LunaCollectionId(lcid);
		MediaBatch batch = INSCRIBE.getMediaManager().createBatch(INSCRIBE.getCollectionById(id), null, "0",
			Arrays.asList(new File("C:/scans/cloud.jpg")));
		Media media = new Media(id, 0, 1, batch.getLps(), "cloud.jpg");
		// One SOURCE resolution named cloud.tif; its file is what the upload has to send.
		media.addImageResolution(1, "cloud.tif", 1, "SOURCE", 40, 30);
		media.setBatchId(batch.getBatchId());
		media.setMediaId(WebApps.editor().getBean(MediaService.class).createMedia(media));
		MediaBatchElement main = batch.getBatchElements().get(0);
		main.setMediaId(media.getMediaId());
		// A SOURCE element for cloud.tif, linked to the media and to the batch's first element by
		// its id, then saved with the batch.
		MediaBatchElement source = new MediaBatchElement("C:/scans/cloud.tif", "cloud.tif", (int) main.getBatchElementId());
		source.setMediaId(media.getMediaId());
		source.setElementType("SOURCE");
		batch.getBatchElements().add(source);
		MediaBatchService.updateBatchElement(batch);
		// The source bytes are written where the media manager places the local file of that
		// resolution.
		File file = new File(INSCRIBE.getMediaManager().generateLocalFilePath(media, media.getImageFiles().get(0)));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("TIFF " + TOKEN).getBytes("UTF-8"));
		User user = new User();
		user.setUsername("cj_manager");
		// The media is saved and the index committed before the upload request.
		INSCRIBE.saveMedia(id, new MediaVo(media), user, "uploaded", true);
		INSCRIBE.commitIndex();

		MVC.perform(call(GET, "/collection/library/uploadToCloud", manager).param("lcid", lcid))
			.andExpect(content().string(containsString("Uploading source")));
		File[] objects = new File(gcs, lcid.toLowerCase().replace('~', '-') + "/objects").listFiles();
		assertEquals(1, objects.length);
		// The object name ends with the file name URL-encoded, the dot written as %2E.
		assertTrue(objects[0].getName(), objects[0].getName().endsWith("cloud%2Etif"));
		assertEquals("TIFF " + TOKEN, new String(Files.readAllBytes(objects[0].toPath()), "UTF-8"));
	}

	private static ResultMatcher redirectsTo(final String part) {
		// Passes when the redirect URL contains the given part; a response with no redirect fails
		// the match.
		return r -> assertThat(r.getResponse().getRedirectedUrl(), containsString(part));
	}

	private static boolean found(LunaCollectionId id, String recordId) {
		// True when the quoted filename search finds exactly one record on a first page of ten.
		return INSCRIBE.findRecords(id, Template.entityType.Record, null, "filename:\"indexed" + TOKEN + ".tif\"", null,
			null, null, 0, 10).size() == 1 && recordId != null;
	}

	@Test
	public void collectionJobsNeedTheirPermissions() throws Exception {
		EditorWeb.user("cj_librarian", "pw", "access:library");
		// A user with only library access is sent from both list pages to the media page.
		MVC.perform(call(GET, "/collection/collections", signIn("cj_librarian", "pw"))).andExpect(redirectedUrl("/editor/e/media/get"));
		MVC.perform(call(GET, "/template/templates", signIn("cj_librarian", "pw"))).andExpect(redirectedUrl("/editor/e/media/get"));

		String lcid = create("Guarded " + TOKEN);
		MockHttpSession viewer = signIn("cj_viewer", "pw");
		// The viewer's create, edit and template posts are each redirected away, and the stored
		// description stays first.
		MVC.perform(form("/collection/new/creation", "Viewer " + TOKEN, TEMPLATE, "").session(viewer))
			.andExpect(redirectedUrl("/editor/e/collection/collections"));
		MVC.perform(form("/collection/" + lcid, "Guarded " + TOKEN, TEMPLATE, "changed").session(viewer))
			.andExpect(redirectedUrl("/editor/e/collection/" + lcid));
		assertEquals("first", CollectionService.getCollectionByLunaCollectionId(lcid).getShortDescription());
		MVC.perform(call(POST, "/template/new/creation", viewer).param("templateName", "V" + TOKEN))
			.andExpect(redirectedUrl("/editor/e/template/templates"));
		// The viewer's delete leaves the collection in the store.
		MVC.perform(call(DELETE, "/collection/" + lcid, viewer));
		assertEquals(lcid, CollectionService.getCollectionByLunaCollectionId(lcid).getCollectionIdString());
		// The collection's template as JSON is refused to the viewer too.
		assertTrue(RecordJobsTest.refused(call(GET, "/collection/json/" + lcid, viewer)));
	}
}
