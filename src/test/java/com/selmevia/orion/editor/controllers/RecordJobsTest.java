/*
 * Runs record-editor jobs through MockMvc as a signed-in cataloguer allowed to view, read, edit,
 * commit, create, delete and enable entities and media. One JobsCollection is made for the class;
 * its template has a filename/title record and a "person" authority. Tests seed data through
 * JobsCollection.save, drive controllers with the JSON "value" parameter from fields(), and read
 * results back with stored(), either draft or committed. Uploads go through upload(), which first
 * starts the media servers. JSP tags run outside a page through render(), and background jobs are
 * awaited through their log files in jobLog().
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.JobsCollection.INSCRIBE;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.tags.collectionStatsTag;
import com.selmevia.orion.editor.tags.resultSetTag;

import stubs.media.MediaProcessor;
import stubs.media.MediaServer;

/**
 * Editor jobs through the dispatcher context behind its Shiro chains: a record and an authority viewed in each
 * format, saved as draft, committed, reverted, status changed, copied and deleted, media uploaded into a record,
 * group-edited, restricted, imported from a legacy item and another installation's zip, found in the list and the
 * authority picker, merged by a Quartz job; and the refusals without permissions or for an unknown record.
 */
public class RecordJobsTest {

	/**
	 * This class's own token, separate from ApiJobsTest's, used to keep file names and field
	 * values unique to this run.
	 */
	private static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	private static JobsCollection coll;
	private static String primary;
	private static MockHttpSession cataloguer;

	@BeforeClass
	public static void collectionAndCataloguer() throws Exception {
		// The collection id takes the form jobs~<millis mod 1000000>~1, so it contains two '~' of
		// its own.
		coll = new JobsCollection("Rec" + TOKEN, 1);
		primary = coll.schema.getTemplate().getPrimaryEntityName();
		// These permissions apply to every collection, not only this one.
		cataloguer = coll.signIn("rj_cat", "access:library", "view,read,edit,commit,create,delete,enable:entity,media");
	}

	/**
	 * Builds the editor's save payload. For example, fields("rec", "commit", "filename", "a.tif")
	 * gives {"rec":{"filename":"a.tif"},"actionReq":"commit"}. An odd number of name/value strings
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String fields(String entity, String action, String... nameValues) {
		JSONObject f = new JSONObject();
		for (int i = 0; i < nameValues.length; i += 2) {
			f.put(nameValues[i], nameValues[i + 1]);
		}
		JSONObject value = new JSONObject();
		value.put(entity, f);
		value.put("actionReq", action);
		return value.toString();
	}

	private static Record stored(String id, boolean draft) throws Exception {
		// With draft true this returns the record's draft, with false its committed version. The
		// tests expect null when that version does not exist.
		return INSCRIBE.getRecord(coll.lcid, Template.entityType.Record, "", id, coll.user, -1, draft);
	}

	@Test
	public void recordAndAuthorityAreShownInTheFormatOfTheExtension() throws Exception {
		String id = coll.save(null, "filename", "view" + TOKEN + ".tif").getId();
		// The extension picks the format: .xml returns text/xml containing a filename element, and
		// .json returns application/json containing the quoted value.
		MVC.perform(call(GET, coll.path + "/record/get/" + id + ".xml", cataloguer))
			.andExpect(content().contentTypeCompatibleWith("text/xml")).andExpect(content().string(containsString("<filename")))
			.andExpect(content().string(containsString("view" + TOKEN)));
		MVC.perform(call(GET, coll.path + "/record/get/" + id + ".json", cataloguer))
			.andExpect(content().contentTypeCompatibleWith("application/json"))
			.andExpect(content().string(containsString("\"view" + TOKEN + ".tif\"")));
		String pid = coll.save("person", "name", "Ada " + TOKEN).getId();
		// Authorities are addressed by entity name before the id, here in the .js format.
		MVC.perform(call(GET, coll.path + "/record/get/person/" + pid + ".js", cataloguer))
			.andExpect(content().string(containsString("Ada " + TOKEN)));
		// the draft, unless the committed version is asked for
		MVC.perform(call(POST, coll.path + "/record/save/" + id, cataloguer)
			.param("value", fields(primary, "saveDraft", "filename", "draft" + TOKEN + ".tif")));
		// Once a draft exists, a plain GET shows the draft.
		MVC.perform(call(GET, coll.path + "/record/get/" + id + ".xml", cataloguer))
			.andExpect(content().string(containsString("draft" + TOKEN)));
		// showCommitted=true returns the committed text instead, marked with commit true.
		MVC.perform(call(GET, coll.path + "/record/get/" + id + ".xml", cataloguer).param("showCommitted", "true"))
			.andExpect(content().string(containsString("view" + TOKEN)))
			.andExpect(content().string(containsString("<commit>true</commit>")));
		// Wrapping the id in nines makes an id that was never saved (for example 12 becomes 9129),
		// which must give 404.
		MVC.perform(call(GET, coll.path + "/record/get/9" + id + "9.xml", cataloguer)).andExpect(status().isNotFound());
	}

	@Test
	public void recordsAreDraftedCommittedRevertedCopiedAndDeleted() throws Exception {
		// "new" in the path together with actionReq "commit" creates and commits the record in one
		// request. The id is then found by searching for the filename.
		String body = MVC.perform(call(POST, coll.path + "/record/save/new", cataloguer)
			.param("value", fields(primary, "commit", "filename", "new" + TOKEN + ".tif", "title", "First")))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertThat(body, containsString("new" + TOKEN));
		String id = coll.idOf("new" + TOKEN + ".tif");
		assertNotNull(stored(id, false));

		// A draft with title Second leaves the committed title First untouched.
		MVC.perform(call(POST, coll.path + "/record/save/" + id, cataloguer)
			.param("value", fields(primary, "saveDraft", "filename", "new" + TOKEN + ".tif", "title", "Second")));
		assertThat(stored(id, true).toXML(), containsString("Second"));
		assertThat(stored(id, false).toXML(), containsString("First"));
		// Rollback discards the draft, so only the committed version remains.
		MVC.perform(call(POST, coll.path + "/record/save/" + id, cataloguer)
			.param("value", fields(primary, "rollback", "filename", "x")));
		assertNull(stored(id, true));
		assertTrue("the reverted record reads committed", stored(id, false).getCommit());
		// A status change uses plain request parameters instead of the JSON value.
		MVC.perform(call(POST, coll.path + "/record/save/" + id, cataloguer).param("actionReq", "status").param("status", "0"));
		assertEquals("0", stored(id, false).getStatus());

		String copied = MVC.perform(call(POST, coll.path + "/record/copy/" + id, cataloguer)).andReturn().getResponse()
			.getContentAsString();
		// activeIds looks like jobs~<n>~1~<id>~. Because the collection id holds two '~', the
		// record id is element 3: "jobs~123456~1~42~" splits to [jobs, 123456, 1, 42], and split
		// drops the trailing empty string.
		String copyId = JSONObject.fromObject(copied).getString("activeIds").split("~")[3];
		assertThat(stored(copyId, false).toXML(), containsString("First"));
		// The returnUrl includes /editor/e, which is stripped because call() adds that prefix
		// itself.
		String returnUrl = JSONObject.fromObject(copied).getString("returnUrl");
		assertThat(returnUrl, startsWith("/editor/e/"));
		MVC.perform(call(GET, returnUrl.substring("/editor/e".length()), cataloguer)
			.param("activeIds", JSONObject.fromObject(copied).getString("activeIds")))
			.andExpect(view().name("recordEditorView")).andExpect(model().attribute("id", copyId));

		// Deleting the copy leaves the original in place; the copy's committed version reads null.
		MVC.perform(call(DELETE, coll.path + "/record/delete/" + copyId, cataloguer)).andExpect(status().isOk());
		assertNull(stored(copyId, false));
		String pid = coll.save("person", "name", "Gone " + TOKEN).getId();
		// Deleting an authority names the entity in the path. Only the record read afterwards is
		// checked.
		MVC.perform(call(DELETE, coll.path + "/record/delete/person/" + pid, cataloguer));
		assertNull(INSCRIBE.getRecord(coll.lcid, Template.entityType.Independent, "person", pid, coll.user, -1, false));
	}

	@Test
	public void recordsAreGroupEdited() throws Exception {
		String a = coll.save(null, "filename", "ga" + TOKEN + ".tif").getId();
		String b = coll.save(null, "filename", "gb" + TOKEN + ".tif").getId();
		// Each active id is the collection id, "~", the record id and a trailing "~".
		String ida = coll.lcid + "~" + a + "~";
		String idb = coll.lcid + "~" + b + "~";
		// The two activeIds values make a group of two, reported in the model as total 2.
		MVC.perform(call(GET, coll.path + "/record/groupEdit", cataloguer).param("activeIds", ida, idb))
			.andExpect(view().name("groupRecordEditorView")).andExpect(model().attribute("total", 2));
		JSONObject value = new JSONObject();
		// Here activeIds is one bracketed string, not a JSON array of strings.
		value.put("activeIds", "[" + ida + "," + idb + "]");
		value.put("mediaIds", new net.sf.json.JSONArray());
		value.put("actionReq", "commit");
		JSONObject f = new JSONObject();
		// Each group-edited field is sent as a two-element array holding the value and true.
		f.put("title", net.sf.json.JSONArray.fromObject(new Object[] {"Grouped " + TOKEN, true}));
		value.put(primary, f);
		MVC.perform(call(POST, coll.path + "/record/groupSave", cataloguer).param("value", value.toString()))
			.andExpect(status().isOk());
		assertThat(stored(a, false).toXML(), containsString("Grouped " + TOKEN));
		assertThat(stored(b, false).toXML(), containsString("Grouped " + TOKEN));
	}

	@Test
	public void mediaIsUploadedIntoARecord() throws Exception {
		String id = coll.save(null, "filename", "up" + TOKEN + ".tif").getId();
		String body = upload(coll, cataloguer, id, "up" + TOKEN + ".png");
		// The upload's JSON names media whose ids begin with the collection id and the record id,
		// and the record now maps exactly one medium.
		assertThat(body, containsString("\"id\":\"" + coll.lcid + "~" + id + "~")); // the record's media, processed
		assertEquals(1, stored(id, false).getMappedMedias().size());
	}

	/** The request with a multipart body of one file "file", as a browser posts it (the resolver parses it). */
	static MockHttpServletRequestBuilder multipart(MockHttpServletRequestBuilder request, String name, byte[] bytes)
		throws Exception {
		// Writes the multipart body by hand with boundary XyZ; the part headers are encoded as
		// ISO-8859-1 bytes around the raw file bytes.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(bytes);
		body.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		return request.contentType("multipart/form-data; boundary=XyZ").content(body.toByteArray());
	}

	/** The media processor and media server stand-ins at their settings' addresses, unless they listen there. */
	static void startMediaStandIns() throws Exception {
		Properties settings = new Properties();
		settings.load(RecordJobsTest.class.getResourceAsStream("/insight.properties"));
		File media = new File(System.getProperty("insight.data.dir"), "media");
		URI processor = URI.create(settings.getProperty("editor.media.processor.url"));
		URI server = URI.create(settings.getProperty("editor.media.url"));
		try {
			// A BindException on either server means one already listens there, and it is reused.
			MediaProcessor.start(processor.getHost(), processor.getPort(), media);
		} catch (BindException taken) {
			// started by another test of this run
		}
		try {
			MediaServer.start(server.getHost(), server.getPort(), media);
		} catch (BindException taken) {
			// started by another test of this run
		}
	}

	/** Uploads a small PNG into the record through the record editor; the response body. */
	static String upload(JobsCollection coll, MockHttpSession session, String recordId, String name) throws Exception {
		// The upload folder must exist before the handler writes into it.
		new File(System.getProperty("insight.data.dir"), "editor/uploads").mkdirs(); // as the start makes it
		startMediaStandIns();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A black 40×30 PNG, enough for the processor to make images from.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		return MVC.perform(multipart(call(POST, coll.path + "/record/uploadMedia/" + recordId, session), name,
			png.toByteArray())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void recordRestrictionsAreSetAndNeedEditPermission() throws Exception {
		String id = coll.save(null, "filename", "rs" + TOKEN + ".tif").getId();
		// The user list "u7]|#u8" comes back from /permitted as the two users u7 and u8. That
		// shows "]|#" separating the entries.
		MVC.perform(call(POST, coll.path + "/record/restrictions", cataloguer).param("userList", "u7]|#u8")
			.param("recordId", id).param("mediaIds", "").param("restrictionOption", "1")).andExpect(status().isOk());
		MVC.perform(call(GET, coll.path + "/record/permitted", cataloguer).param("recordId", id).param("mediaIds", ""))
			.andExpect(content().string(containsString("\"permittedRecordUsers\":[\"u7\",\"u8\"]")));
		MockHttpSession viewer = coll.signIn("rj_viewer", "access:library", "view,read:entity,media");
		// A viewer without edit permission is refused, and the stored restriction is still exactly
		// u7 and u8.
		assertTrue(refused(call(POST, coll.path + "/record/restrictions", viewer).param("userList", "u9").param("recordId", id)
			.param("mediaIds", "").param("restrictionOption", "1")));
		assertEquals(Arrays.asList("u7", "u8"), stored(id, false).getRestrictedTo());
	}

	/** True when the request ends in an error (the handler threw, as the editor has no exception resolver). */
	static boolean refused(MockHttpServletRequestBuilder request) throws Exception {
		try {
			// Any status of 400 or above counts as refused, as does an exception from the handler
			// that MockMvc rethrows wrapped in NestedServletException.
			return MVC.perform(request).andReturn().getResponse().getStatus() >= 400;
		} catch (NestedServletException e) {
			return true;
		}
	}

	@Test
	public void recordsAndAuthoritiesAreFoundForTheListAndThePicker() throws Exception {
		String a = coll.save("person", "name", "Pick " + TOKEN).getId();
		String b = coll.save("person", "name", "Other " + TOKEN).getId();
		// The find page's model maps keys of the form "collection id~record id" to field values.
		// "all" must contain both authorities.
		Map<?, ?> all = (Map<?, ?>) MVC.perform(call(GET, "/find" + coll.path + "/person/all", cataloguer))
			.andExpect(view().name("authorityResultsView")).andExpect(model().attribute("entityName", "person"))
			.andReturn().getModelAndView().getModel().get("recordIdFieldValueMap");
		assertTrue(all.toString(), all.keySet().containsAll(Arrays.asList(coll.lcid + "~" + a, coll.lcid + "~" + b)));
		// A search for the name "Pick"+TOKEN with search=1 must return exactly the one matching
		// authority.
		Map<?, ?> picked = (Map<?, ?>) MVC.perform(call(GET, "/find" + coll.path + "/person/list", cataloguer)
			.param("q", "name:\"Pick " + TOKEN + "\"").param("search", "1")).andReturn().getModelAndView().getModel()
			.get("recordIdFieldValueMap");
		assertEquals(Arrays.asList(coll.lcid + "~" + a), new ArrayList<Object>(picked.keySet()));
	}

	@Test
	public void recordsAreImportedFromALegacyItemAndFromAnotherInstallationsZip() throws Exception {
		// A legacy item whose itemID LAS-9001 becomes record id 9001, as the read below checks.
		// Its field is named "Filename", yet the value is found in the record's filename.
		String item = "<itemInfo><itemID>LAS-9001</itemID><entityList><entity><entityTypeName>" + primary
			+ "</entityTypeName><entityID>5</entityID><entityFieldValues><entityFieldValue><fieldName>Filename</fieldName>"
			+ "<values><value>las" + TOKEN + ".tif</value></values></entityFieldValue></entityFieldValues></entity>"
			+ "</entityList></itemInfo>";
		// The handler answers with the body "1" for this single item.
		MVC.perform(call(POST, coll.path + "/record/distribution", cataloguer).content(item).contentType("text/xml"))
			.andExpect(content().string("1"));
		assertThat(stored("9001", false).toXML(), containsString("las" + TOKEN));

		new File(System.getProperty("insight.data.dir"), "editor/uploads").mkdirs();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The zip holds a template file, one record item (LAS-9002) and one person authority with
		// id 9077, and the test expects both to be imported.
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("template-jobs.xml"));
		out.write("<template/>".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("rec-9002.xml"));
		out.write(item.replace("LAS-9001", "LAS-9002").replace("las" + TOKEN, "zip" + TOKEN).getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("authority-jobs-77.xml"));
		out.write(("<entity><entityTypeName>person</entityTypeName><entityID>9077</entityID><entityFieldValues>"
			+ "<entityFieldValue><fieldName>name</fieldName><values><value>Zip " + TOKEN + "</value></values>"
			+ "</entityFieldValue></entityFieldValues></entity>").getBytes("UTF-8"));
		out.close();
		// This importer is allowed to create entities and collections and nothing more.
		MockHttpSession importer = coll.signIn("rj_importer", "access:library", "create:entity,collection");
		String all = "/record/distribution/all?collectionId=" + coll.lcid;
		MVC.perform(multipart(call(POST, all, importer), "las-jobs.xml.zip", zip.toByteArray()))
			.andExpect(content().string("1"));
		assertThat(stored("9002", false).toXML(), containsString("zip" + TOKEN));
		assertThat(INSCRIBE.getRecord(coll.lcid, Template.entityType.Independent, "person", "9077", coll.user, -1, false)
			.toXML(), containsString("Zip " + TOKEN));
		// without the permission to create
		MVC.perform(multipart(call(POST, all, coll.signIn("rj_noimport", "access:library")), "las-jobs.xml.zip",
			zip.toByteArray())).andExpect(content().string("This user does not have permission"));
	}

	@Test
	public void authoritiesAreMergedByABackgroundJob() throws Exception {
		String a = coll.save("person", "name", "Merge " + TOKEN).getId();
		String b = coll.save("person", "name", "Into " + TOKEN).getId();
		// the full ids the pages' forms send (resultSetTag), first to the list, then to the merge
		MVC.perform(call(GET, "/merge" + coll.path + "/person/list", cataloguer).param("id", coll.lcid + "~" + a)
			.param("id", coll.lcid + "~" + b)).andExpect(view().name("merge/merge1"));
		String url = MVC.perform(call(GET, "/merge" + coll.path + "/person/go", cataloguer).param("id", coll.lcid + "~" + a)
			.param("mergeIds", coll.lcid + "~" + a, coll.lcid + "~" + b)).andReturn().getResponse().getRedirectedUrl();
		assertThat(url, containsString("/editor/e/watch/MergeRecords/"));
		// The job log must report b merged into a; afterwards b is gone and a reads "Into "+TOKEN.
		assertThat(jobLog(url.substring(url.lastIndexOf('/') + 1)), containsString("merged " + b + " into " + a));
		assertNull(INSCRIBE.getRecord(coll.lcid, Template.entityType.Independent, "person", b, coll.user, -1, false));
		assertThat(INSCRIBE.getRecord(coll.lcid, Template.entityType.Independent, "person", a, coll.user, -1, false)
			.toXML(), containsString("Into " + TOKEN));
	}

	@Test
	public void aRecordsMediaShowsInTheGridAndThePickerAsImagesWithItsOwnStatus() throws Exception {
		String id = coll.save(null, "filename", "grid" + TOKEN + ".tif").getId();
		// upload() returns a JSON array, and the first element's id is the medium's full id.
		String full = JSONArray.fromObject(upload(coll, cataloguer, id, "grid" + TOKEN + ".png")).getJSONObject(0)
			.getString("id");
		// A status action on the medium, sent through the media endpoint.
		MVC.perform(call(POST, coll.path + "/media/get", cataloguer).param("actionReq", "status").param("activeIds", full));
		InscribeMedia shown = null;
		for (Object m : (List<?>) MVC.perform(call(GET, coll.path + "/media/get", cataloguer)).andReturn().getModelAndView()
			.getModel().get("mediaList")) {
			// Keeps the listed medium whose id equals the uploaded one. If none matches, shown
			// stays null and the next line fails with a NullPointerException.
			shown = full.equals(((InscribeMedia) m).getId()) ? (InscribeMedia) m : shown;
		}
		assertEquals(1, shown.getStatus()); // enabled, while its record keeps status 0
		// Fetching urlSize1 from the media server must return a decodable image.
		assertNotNull(ImageIO.read(new URL(shown.getUrlSize1())));
		// The picker is searched by fileName with the .jpg name, and its first hit must also point
		// to a decodable image.
		String picked = MVC.perform(call(GET, coll.path + "/media/searchMedia", cataloguer).param("field", "fileName")
			.param("value", "grid" + TOKEN + ".jpg")).andReturn().getResponse().getContentAsString();
		assertNotNull(ImageIO.read(new URL(JSONArray.fromObject(picked).getJSONObject(0).getString("urlSize1"))));
	}

	@Test
	public void theRecordListHasRecordsWithAndWithoutMediaAndItsRowsOpenTheRecord() throws Exception {
		String with = coll.save(null, "filename", "lw" + TOKEN + ".tif", "title", "Listed" + TOKEN).getId();
		upload(coll, cataloguer, with, "lw" + TOKEN + ".png");
		coll.save(null, "filename", "lo" + TOKEN + ".tif", "title", "Listed" + TOKEN);
		// the list's tag as resultSet.jspf gives it for the records (JSPs are not rendered here)
		MockPageContext page = new MockPageContext();
		// Builds the list tag with the fields and query body that resultSet.jspf would give it.
		resultSetTag tag = new resultSetTag();
		tag.setPageContext(page);
		tag.setCid(coll.lcid.toString());
		tag.setFields("ln_ID,ln_TYPE,ln_ENTITY,filename");
		// The query matches both records by their shared title. ln_TYPE admits records and media.
		tag.setBodyContent(new MockBodyContent("(title:Listed" + TOKEN + ") AND ln_TYPE:(Record OR InscribeMedia)",
			(HttpServletResponse) page.getResponse()));
		String list = render(tag, page);
		assertThat(list, containsString("lw" + TOKEN + ".tif"));
		assertThat(list, containsString("lo" + TOKEN + ".tif"));
		// Opening a row redirects to the record editor with activeIds in the query string.
		String url = MVC.perform(call(GET, "/edit" + coll.path + "/" + coll.lcid + "~" + with + "~", cataloguer)).andReturn()
			.getResponse().getRedirectedUrl();
		// The redirect is split at "?activeIds=" and the value URL-decoded, because param() would
		// otherwise encode it a second time.
		String[] editor = url.substring("/editor/e".length()).split("\\?activeIds=");
		MVC.perform(call(GET, editor[0], cataloguer).param("activeIds", URLDecoder.decode(editor[1], "UTF-8")))
			.andExpect(view().name("recordEditorView")).andExpect(model().attribute("id", with));
	}

	@Test
	public void anAuthorityOpensFromTheAuthorityListAndAfterACopy() throws Exception {
		String pid = coll.save("person", "name", "Page " + TOKEN).getId();
		// the authority list's tag as resultSet.jspf gives it (JSPs are not rendered here)
		MockPageContext page = new MockPageContext();
		resultSetTag tag = new resultSetTag();
		tag.setPageContext(page);
		tag.setCid(coll.lcid.toString());
		tag.setRecordType("Independent");
		tag.setEntityName("person");
		tag.setFields("ln_ID,ln_TYPE,ln_ENTITY,name");
		tag.setBodyContent(new MockBodyContent("name:\"Page " + TOKEN + "\"", (HttpServletResponse) page.getResponse()));
		// The greedy leading ".*" makes this take the last link into /editor/e. If there is no
		// such link, the whole output is returned unchanged and the GET that follows fails.
		String link = render(tag, page).replaceFirst("(?s).*<a href=\"/editor/e([^\"]*)\".*", "$1");
		MVC.perform(call(GET, link, cataloguer)).andExpect(view().name("recordEditorView"))
			.andExpect(model().attribute("id", pid)).andExpect(model().attribute("part", "person"))
			.andExpect(model().attribute("type", "Independent")).andExpect(model().attribute("record", containsString("\"person\"")));
		// Copying an authority returns the same returnUrl and activeIds shape as a record copy;
		// element 3 of the split activeIds is the new id.
		JSONObject copied = JSONObject.fromObject(MVC.perform(call(POST, coll.path + "/record/copy/person/" + pid, cataloguer))
			.andReturn().getResponse().getContentAsString());
		MVC.perform(call(GET, copied.getString("returnUrl").substring("/editor/e".length()), cataloguer)
			.param("activeIds", copied.getString("activeIds"))).andExpect(view().name("recordEditorView"))
			.andExpect(model().attribute("id", copied.getString("activeIds").split("~")[3]))
			.andExpect(model().attribute("part", "person"));
	}

	@Test
	public void theCollectionListCountsRecordsWithAndWithoutMediaOnce() throws Exception {
		// Counting before and after makes the check independent of records saved by other tests in
		// this class.
		int before = recordsCounted();
		String with = coll.save(null, "filename", "cw" + TOKEN + ".tif").getId();
		upload(coll, cataloguer, with, "cw" + TOKEN + ".png");
		upload(coll, cataloguer, with, "cx" + TOKEN + ".png");
		coll.save(null, "filename", "co" + TOKEN + ".tif");
		// One record with two media plus one record without media must raise the count by exactly
		// 2, not 3.
		assertEquals(before + 2, recordsCounted());
	}

	/** The record count of the collection list's Contents cell (collectionStatsTag), as the cataloguer sees it. */
	private static int recordsCounted() throws Exception {
		MockPageContext page = new MockPageContext();
		collectionStatsTag tag = new collectionStatsTag();
		tag.setPageContext(page);
		tag.setCid(coll.lcid.toString());
		// Takes the digits after the last "Records :" in the output. If that text is absent, the
		// whole output reaches parseInt, which throws NumberFormatException.
		return Integer.parseInt(render(tag, page).replaceFirst("(?s).*Records :(\\d+).*", "$1"));
	}

	/** What the tag writes on its page, rendered as the cataloguer (JSPs are not rendered here). */
	private static String render(BodyTagSupport tag, MockPageContext page) throws Exception {
		// Binds a Shiro subject for rj_cat in realm "rj", so the tag's permission checks see the
		// cataloguer. It is unbound in finally so the test thread never keeps that subject.
		ThreadContext.bind(new Subject.Builder().principals(new SimplePrincipalCollection("rj_cat", "rj")).buildSubject());
		try {
			tag.doEndTag();
			// The page writer buffers output, so it must be flushed before the response content
			// holds what the tag wrote.
			page.getOut().flush();
		} finally {
			ThreadContext.unbindSubject();
		}
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	/** The log of a background job once it says it completed (waiting at most ten seconds). */
	static String jobLog(String jobId) throws Exception {
		// Polls the job's log file 100 times, 100 ms apart, about ten seconds in all. A missing
		// file counts as an empty log.
		File log = new File(System.getProperty("insight.data.dir"), "editor/logs/" + jobId + ".log");
		for (int i = 0; i < 100; i++) {
			String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
			if (text.contains("JOB COMPLETED")) {
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("job " + jobId + " did not complete");
	}
}
