/*
 * Drives the editor's bulk jobs through the mock MVC front and through the Editor service behind
 * it, then checks the records, logs and files they leave. Before any test runs, one collection and
 * one cataloguer session are made, and every test shares them. Every record, file and query
 * carries the run's base-36 time token, so searches by title or file name match only this run's
 * data. Work that queues or schedulers finish after the request returns is polled with await for
 * at most about ten seconds. Refusals are checked through RecordJobsTest.refused, and job ids are
 * handed to RecordJobsTest.jobLog.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.JobsCollection.INSCRIBE;
import static com.selmevia.orion.editor.controllers.RecordJobsTest.jobLog;
import static com.selmevia.orion.editor.controllers.RecordJobsTest.multipart;
import static com.selmevia.orion.editor.controllers.RecordJobsTest.refused;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.FindReplace;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.jobs.MediaProcessingTask;
import com.selmevia.orion.editor.support.CsvMapper;
import com.selmevia.test.WebApps;

/**
 * Editor jobs and the background work under them: find and replace (found, one value replaced, all replaced
 * by the queue, a logged job and its watch page, the status page), a CSV data file imported into a collection (form, Quartz task
 * and hot folder), and records and images exported by the export queue (listed, downloaded, deleted); with the
 * refusals: no permission, empty find value, unknown export.
 */
public class BulkJobsTest {

	/**
	 * The current time in milliseconds written in base 36, which gives a short alphanumeric string
	 * that keeps this run's names, titles and queries apart from data left by earlier runs.
	 */
	private static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The data directory named by the insight.data.dir system property; import folders and media
	 * output are looked for under it. If the property is unset, getProperty returns null and the
	 * File constructor throws NullPointerException when the class loads.
	 */
	private static final File DATA = new File(System.getProperty("insight.data.dir"));
	/**
	 * Set once in collectionAndCataloguer, never reassigned, and shared by every test.
	 */
	private static JobsCollection coll;
	private static MockHttpSession cataloguer;

	@BeforeClass
	public static void collectionAndCataloguer() throws Exception {
		coll = new JobsCollection("Bulk" + TOKEN, 3);
		// The cataloguer holds view, read, edit, commit and export on entities and media, which
		// the replace, import and export requests below need; the viewer made in the first test
		// has only view and read.
		cataloguer = coll.signIn("bj_cat", "access:library", "view,read,edit,commit,export:entity,media",
			"maxexportres_8");
	}

	/** The value once it is not null and the condition holds (waiting at most ten seconds). */
	private static <T> T await(Callable<T> value) throws Exception {
		// 100 rounds with a 100 ms sleep give the ten-second limit; the time each call takes is
		// added to that, so the real wait can be longer.
		for (int i = 0; i < 100; i++) {
			T v = value.call();
			// A result counts as done when it is non-null and not Boolean.FALSE, so a callable may
			// return either an object or a boolean condition; null or false keeps the loop
			// polling.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(100);
		}
		// An AssertionError makes a timeout fail the test as an assertion, not as an error.
		throw new AssertionError("not done in time");
	}

	private static String title(String id) throws Exception {
		// Returns the whole record as XML, not just its title, so callers check the title with a
		// contains match.
		return INSCRIBE.getRecord(coll.lcid, id, coll.user).toXML();
	}

	@Test
	public void valuesAreFoundAndReplacedOneByOneAndAllByTheQueue() throws Exception {
		// Both titles start with Old and end with the token, so the find below, filtered on
		// title:TOKEN, returns just these two records.
		String a = coll.save(null, "filename", "fa" + TOKEN + ".tif", "title", "Old mill " + TOKEN).getId();
		String b = coll.save(null, "filename", "fb" + TOKEN + ".tif", "title", "Old barn " + TOKEN).getId();
		RecordJobsTest.upload(coll, cataloguer, b, "fb" + TOKEN + ".png"); // a record with media is indexed as its media
		// The find answer must show both titles; the page text is matched, not a count of hits.
		MVC.perform(call(POST, coll.path + "/replace/find", cataloguer).param("findField", "$record_title")
			.param("findValue", "Old").param("findReplaceOption", "2").param("q", "title:" + TOKEN))
			.andExpect(content().string(containsString("Old mill " + TOKEN)))
			.andExpect(content().string(containsString("Old barn " + TOKEN)));

		// activeId joins the collection id and record a's id with tildes and names the single
		// record to change. No findValue is sent, and record a's title is expected to hold
		// repValue afterwards.
		MVC.perform(call(POST, coll.path + "/replace/save", cataloguer).param("findField", "$record_title")
			.param("repValue", "New mill " + TOKEN).param("activeId", coll.lcid + "~" + a + "~"));
		assertThat(title(a), containsString("New mill " + TOKEN));

		// The replace-all request only has to answer 200; record b changes later, so the test
		// polls for the new title.
		MVC.perform(call(POST, coll.path + "/replace/all", cataloguer).param("findField", "$record_title")
			.param("findValue", "barn").param("repValue", "shed").param("findReplaceOption", "2").param("q", "title:" + TOKEN))
			.andExpect(status().isOk());
		// barn inside Old barn becomes shed, so Old barn TOKEN turns into Old shed TOKEN; record a
		// no longer holds barn and is left alone.
		await(() -> title(b).contains("Old shed " + TOKEN));
		// Polls the status page until its list is non-empty and the first entry has status 2, then
		// keeps that list.
		List<?> log = (List<?>) await(() -> {
			List<?> l = (List<?>) MVC.perform(call(GET, coll.path + "/replace/status", cataloguer))
				.andExpect(view().name("findReplaceStatusView")).andReturn().getModelAndView().getModel().get("findReplaceList");
			return l != null && !l.isEmpty() && ((FindReplace) l.get(0)).getStatus() == 2 ? l : null;
		});
		// The logged entry keeps the find value that was sent, barn.
		assertEquals("barn", ((FindReplace) log.get(0)).getFindValue());

		// an empty find value, and a user who may not edit, are refused
		assertTrue(refused(call(POST, coll.path + "/replace/all", cataloguer).param("findField", "$record_title")
			.param("findValue", "").param("repValue", "x").param("findReplaceOption", "2").param("q", "")));
		// This viewer has view and read but no edit, so its save must be refused.
		MockHttpSession viewer = coll.signIn("bj_viewer", "access:library", "view,read:entity,media");
		assertTrue(refused(call(POST, coll.path + "/replace/save", viewer).param("findField", "$record_title")
			.param("repValue", "Stolen").param("activeId", coll.lcid + "~" + a + "~")));
		// Record a still has the title from the earlier save, which shows the refused save wrote
		// nothing.
		assertThat(title(a), containsString("New mill " + TOKEN));
	}

	@Test
	public void replacingCountsTheRecordsChanged() throws Exception {
		String a = coll.save(null, "filename", "ca" + TOKEN + ".tif", "title", "Red barn " + TOKEN).getId();
		RecordJobsTest.upload(coll, cataloguer, a, "ca" + TOKEN + ".png");
		coll.save(null, "filename", "cb" + TOKEN + ".tif", "title", "Red BARN " + TOKEN); // found, but not changed
		// Collects every text the job logs, so the summary can be checked afterwards.
		StringBuilder written = new StringBuilder();
		// Called on the service directly, not through a request: the query is limited to this
		// run's barn titles, the field is title, barn becomes shed in VALUE mode, and the log goes
		// into the builder.
		INSCRIBE.findAndReplace(coll.schema, Template.entityType.Record, null, "title:(barn) AND title:" + TOKEN, "title",
			"barn", "shed", Editor.replaceMode.VALUE, coll.user, new LogObject() {
				@Override
				public void log(String text) {
					written.append(text);
				}
			});
		// The count reports records changed, not records found: 1 of the 2 matches.
		assertThat(written.toString(), containsString("changed 1 Record"));
		assertThat(title(a), containsString("Red shed " + TOKEN));
	}

	@Test
	public void authoritiesAreReplacedByALoggedBackgroundJob() throws Exception {
		// Saved as an independent person entity rather than a record, so the replace goes through
		// the /replace route with the entity name in its path.
		String p = coll.save("person", "name", "Jon Doe " + TOKEN).getId();
		// The answer is a redirect to a watch page; its URL is read, not followed.
		String url = MVC.perform(call(POST, "/replace" + coll.path + "/person/go", cataloguer).param("ff", "name")
			.param("fv", "Jon").param("rv", "John").param("q", "name:" + TOKEN)).andReturn().getResponse().getRedirectedUrl();
		assertThat(url, containsString("/e/watch/Find_and_Replace/"));
		// Strips the query string so the last path segment is the job id: a URL ending
		// /Find_and_Replace/ID?x=y leaves watch ending in ID. watch keeps the /editor/e prefix,
		// which is cut off before the page is requested below.
		String watch = url.replaceAll("\\?.*", "");
		assertThat(jobLog(watch.substring(watch.lastIndexOf('/') + 1)), containsString("changed 1"));
		// the redirect's watch page shows the job's log, completed
		Map<String, Object> page = MVC.perform(call(GET, watch.substring("/editor/e".length()), cataloguer))
			.andExpect(view().name("watchView")).andReturn().getModelAndView().getModel();
		// The watch page's model carries the job's log text, and completed is Boolean.TRUE.
		assertThat((String) page.get("log"), containsString("changed 1"));
		assertEquals(Boolean.TRUE, page.get("completed"));
		// Read back as the Independent person entity: Jon inside Jon Doe has become John.
		assertThat(INSCRIBE.getRecord(coll.lcid, Template.entityType.Independent, "person", p, coll.user, -1, false).toXML(),
			containsString("John Doe " + TOKEN));
		// An empty find value is refused on this route too.
		assertTrue(refused(call(POST, "/replace" + coll.path + "/person/go", cataloguer).param("ff", "name").param("fv", "")));
	}

	private static byte[] csv(String... rows) throws Exception {
		// Builds a CSV with the header filename,title, one line per row and a trailing newline, in
		// UTF-8: csv("a.tif,A") gives filename,title, then a.tif,A, each ending in a newline.
		return ("filename,title\n" + String.join("\n", rows) + "\n").getBytes("UTF-8");
	}

	@Test
	public void aCsvDataFileIsImportedThroughTheForm() throws Exception {
		new File(DATA, "editor/imports").mkdirs(); // as the start makes it
		// The form page must render before a file is posted to the same path.
		MVC.perform(call(GET, "/import" + coll.path + "/form", cataloguer)).andExpect(view().name("dataImportView"));
		// Posted as a multipart upload of two rows; the answer must redirect to the Import watch
		// page, and both records are expected by the time the assertions run.
		MVC.perform(multipart(call(POST, "/import" + coll.path + "/form", cataloguer), "rows" + TOKEN + ".csv",
			csv("im1" + TOKEN + ".tif,Imported one", "im2" + TOKEN + ".tif,Imported two")))
			.andExpect(redirectedUrl("/editor/e/watch/Import/testJobId"));
		// The records are found by file name through idOf, then the title is checked in the
		// record's XML.
		assertThat(title(coll.idOf("im2" + TOKEN + ".tif")), containsString("Imported two"));
		assertNotNull(coll.idOf("im1" + TOKEN + ".tif"));
	}

	@Test
	public void quartzTasksImportADataFileAndFileMedia() throws Exception {
		// The CSV is written under the data dir and handed to the collection's file manager; the
		// task below is given only the file's name.
		File staged = new File(DATA, "staged" + TOKEN + ".csv");
		Files.write(staged.toPath(), csv("qz" + TOKEN + ".tif,From quartz"));
		INSCRIBE.getFileManager().saveFile(coll.lcid, staged);
		ImportDataFileTask load = new ImportDataFileTask();
		load.setLunaCollectionId(coll.lcid);
		load.setUser(coll.user);
		load.setType(Template.entityType.Record);
		load.setFileName(staged.getName());
		// The value registerEvent returns is handed to jobLog before the record is read back.
		jobLog(INSCRIBE.registerEvent(coll.lcid.toString(), load));
		assertThat(title(coll.idOf("qz" + TOKEN + ".tif")), containsString("From quartz"));

		File media = new File(DATA, "m" + TOKEN + ".jpg");
		// A three-byte .jpg is enough, since the check below looks only for the file being placed
		// in its folder.
		Files.write(media.toPath(), new byte[] {1, 2, 3});
		MediaProcessingTask file = new MediaProcessingTask();
		file.setLunaCollectionId(coll.lcid);
		// The batch id becomes a folder: the file is expected at media/<lcid>/7/<name> under the
		// data dir.
		file.setBatchId("7");
		file.addFile(media);
		jobLog(INSCRIBE.registerEvent(coll.lcid.toString(), file));
		assertTrue(new File(DATA, "media/" + coll.lcid + "/7/" + media.getName()).exists());
	}

	@Test
	public void theHotFolderIsImported() throws Exception {
		// One folder per collection under the watch directory, named by its collection id.
		File folder = new File(INSCRIBE.getWatchDir(), coll.lcid.toString());
		folder.mkdirs();
		Files.write(new File(folder, "hot" + TOKEN + ".csv").toPath(), csv("hot" + TOKEN + ".tif,From the hot folder"));
		// The watch scheduler bean is taken from the parent context of the editor app.
		Scheduler watch = WebApps.editor().getParent().getBean("watchScheduler", Scheduler.class);
		// Fires watchJob at once instead of waiting for its schedule.
		watch.triggerJob(new JobKey("watchJob", Scheduler.DEFAULT_GROUP));
		// Waits until a record with the hot file's name exists, then checks its title.
		assertThat(title(await(() -> coll.idOf("hot" + TOKEN + ".tif"))), containsString("From the hot folder"));
		await(() -> folder.list().length == 0); // the file is taken away once loaded
		// File.delete removes only an empty directory, which the wait above ensures.
		folder.delete();
	}

	private static MockHttpServletRequestBuilder export(String format, String type, String size) {
		// Builds the export form post: the query is limited to titles holding Exported and the
		// token, and the fields are filename and title. Format, type and size vary per call, and
		// an empty size is sent as it is.
		return call(POST, coll.path + "/export/", cataloguer).param("collectionId", coll.lcid.toString())
			.param("q", "title:Exported AND title:" + TOKEN).param("search", "").param("exportOption", "2")
			.param("exportFormat", format).param("exportType", type).param("exportSize", size)
			.param("selectedFields", "$record_filename", "$record_title");
	}

	/** The newest export of the cataloguer, downloaded once its queue finished it. */
	private static MockHttpServletResponse exported() throws Exception {
		// The list is read newest first, so its first entry is the export just queued.
		List<?> list = (List<?>) MVC.perform(call(GET, coll.path + "/export/all", cataloguer)).andExpect(view().name("exportListView"))
			.andReturn().getModelAndView().getModel().get("exportList");
		long id = ((Export) list.get(0)).getId();
		// Polls the download until it answers 200 with a non-empty body, and only then returns it.
		return await(() -> {
			MockHttpServletResponse r = MVC.perform(call(GET, coll.path + "/export/download/" + id, cataloguer)).andReturn()
				.getResponse();
			return r.getStatus() == 200 && r.getContentAsByteArray().length > 0 ? r : null;
		});
	}

	@Test
	public void recordsAndImagesAreExportedListedDownloadedAndDeleted() throws Exception {
		// The title holds Exported and the token, so the export query picks exactly this record.
		String rid = coll.save(null, "filename", "ex1" + TOKEN + ".tif", "title", "Exported " + TOKEN).getId();
		RecordJobsTest.upload(coll, cataloguer, rid, "ex1" + TOKEN + ".png");

		// A CSV of the data fields, with no size.
		MVC.perform(export("CSV", "DATA", "")).andExpect(status().isOk());
		MockHttpServletResponse csv = exported();
		assertThat(csv.getContentAsString(), containsString("Exported " + TOKEN));
		// a stored column that the template no longer has keeps the export's columns
		assertEquals(Arrays.asList("title", "dropped"), CsvMapper.sortFieldList(coll.schema, Arrays.asList("title", "dropped")));
		// XML exports come zipped, so the download is unpacked; its first entry must be an XML
		// file that names the record's file.
		MVC.perform(export("XML", "DATA", "")).andExpect(status().isOk());
		MockHttpServletResponse xmlExport = exported();
		assertThat(xmlExport.getHeader("Content-Disposition"), endsWith(".zip")); // saved as the zip it is
		ZipInputStream xml = new ZipInputStream(new ByteArrayInputStream(xmlExport.getContentAsByteArray()));
		assertTrue(xml.getNextEntry().getName().endsWith(".xml"));
		assertThat(IOUtils.toString(xml, "UTF-8"), containsString("ex1" + TOKEN + ".tif"));
		// An image export with size 2; its zip must hold at least one entry.
		MVC.perform(export("CSV", "IMAGE", "2")).andExpect(status().isOk());
		ZipInputStream images = new ZipInputStream(new ByteArrayInputStream(exported().getContentAsByteArray()));
		assertNotNull(images.getNextEntry());

		List<?> list = (List<?>) MVC.perform(call(GET, coll.path + "/export/all", cataloguer)).andReturn().getModelAndView()
			.getModel().get("exportList");
		// The newest export, the image zip above, is the one deleted.
		long last = ((Export) list.get(0)).getId();
		MVC.perform(call(DELETE, coll.path + "/export/" + last, cataloguer));
		// Once deleted, its download answers 404, as an id never issued does.
		MVC.perform(call(GET, coll.path + "/export/download/" + last, cataloguer)).andExpect(status().isNotFound());
		MVC.perform(call(GET, coll.path + "/export/download/987654", cataloguer)).andExpect(status().isNotFound());
	}
}
