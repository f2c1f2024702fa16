package com.selmevia.insight.web.controller;

import static com.selmevia.insight.web.controller.LunaJobs.SQL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.test.WebApps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.media.MediaProcessor;
import stubs.media.MediaServer;

/**
 * "My media" over the editor's library service: the front end asks the editor over HTTP at
 * the library address it builds from the request (here a loopback bridge that hands the requests to the editor's
 * dispatcher through MockMvc); the upload goes browser -> media processor stand-in -> /editor/e/library/myMediaUpload.
 * An uploader is logged in; another user without upload rights is refused.
 */
@SuppressWarnings("unchecked")
public class MyMediaJobsTest {

	private static final MockMvc EDITOR = WebApps.mvc(WebApps.editor());
	private static final File MEDIA = new File(System.getProperty("insight.data.dir"), "media");
	private static int bridgePort;
	private static MockHttpSession owner;
	private static MockHttpSession other;
	private static int ownerId;
	private static final List<String> uploaded = new ArrayList<String>();
	private static String lastTicket;

	@BeforeClass
	public static void uploaderAndBridges() throws Exception {
		// Port 0 takes any free loopback port; it is read back below and given as the server port
		// of front-end requests.
		HttpServer bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bridge.createContext("/editor/", ex -> forward(ex, EDITOR, "/editor", "/e"));
		bridge.start();
		bridgePort = bridge.getAddress().getPort();
		try { // the front end at its myMedia.luna.update.url, where the media processor reports a ticket's media
			// This port is fixed because the front end's update URL names it. The server lives for
			// the whole JVM, so a second test class finds it taken.
			HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
			front.createContext("/luna/", ex -> forward(ex, LunaJobs.MVC, "/luna", "/servlet"));
			front.start();
		} catch (BindException taken) {
			// started by another test of this run
		}
		try { // the media processor and server at the front end's and the editor's settings, over the editor's media folder
			// Both are started together, so a BindException from the processor assumes the media
			// server is up as well.
			MediaProcessor.start("127.0.0.1", 8096, MEDIA);
			MediaServer.start("127.0.0.1", 8095, MEDIA);
		} catch (BindException taken) {
			// started by another test of this run
		}
		// The mixed-case, ';'-separated formats come back as {"jpg", "png"} in the upload test.
		SQL.update("INSERT INTO CREDENTIALS (ID, NAME, UPLOADALLOWED, SUPPORTEDUPLOADFORMATS) VALUES (4301, 'mm', TRUE, 'JPG;png')");
		// Without UPLOADALLOWED, this user's upload, ticket and listing requests are refused.
		SQL.update("INSERT INTO CREDENTIALS (ID, NAME) VALUES (4302, 'mm-none')");
		ownerId = LunaJobs.user("mm_owner", 4301).getId();
		LunaJobs.user("mm_other", 4302);
		owner = LunaJobs.login("mm_owner");
		other = LunaJobs.login("mm_other");
	}

	/** Hands a request of a bridge to an app's dispatcher and writes its answer back. */
	private static void forward(HttpExchange ex, MockMvc app, String context, String servlet) {
		try {
			// The raw path and query are kept so that percent-encoding reaches the app unchanged;
			// the URI(String) constructor expects the encoded form.
			String path = ex.getRequestURI().getRawPath();
			MockHttpServletRequestBuilder b = MockMvcRequestBuilders.request(HttpMethod.valueOf(ex.getRequestMethod()),
				new java.net.URI(path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())))
				.contextPath(context).servletPath(servlet).content(IOUtils.toByteArray(ex.getRequestBody()));
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null) {
				b.contentType(type);
			}
			MockHttpServletResponse r = app.perform(b).andReturn().getResponse();
			byte[] body = r.getContentAsByteArray();
			if (r.getContentType() != null) {
				ex.getResponseHeaders().add("Content-Type", r.getContentType());
			}
			// A length of -1 announces an empty body, whereas 0 would mean a chunked one.
			ex.sendResponseHeaders(r.getStatus(), body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// This fails if the headers were already sent, and the failure is ignored.
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
				// the answer was begun
			}
		} finally {
			ex.close();
		}
	}

	/** A request to the front end in the session, from the host and port of the bridge (the library URL it builds). */
	private static MvcResult luna(MockHttpSession s, String path, String... params) throws Exception {
		MockHttpServletRequestBuilder b = LunaJobs.at(path, s, params).with(r -> {
			// The front end builds the library URL from the request's host and port, so it reaches
			// the bridge.
			r.setServerName("127.0.0.1");
			r.setServerPort(bridgePort);
			return r;
		});
		MvcResult r = LunaJobs.MVC.perform(b).andReturn();
		// The session is marked not new, as LunaJobs.as does.
		s.setNew(false);
		return r;
	}

	private static Object model(MvcResult r, String name) {
		return r.getModelAndView().getModel().get(name);
	}

	/** A ticket, then the browser's upload of a PNG to the processor under the ticket; returns the created media's ids. */
	private static List<String> upload(String name) throws Exception {
		SimpleActionResponse ticket = (SimpleActionResponse) model(luna(owner, "/mymedia/ticket"), "object");
		assertEquals(ActionResponse.Status.SUCCESS, ticket.getStatus());
		lastTicket = ticket.getMessage();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8096/processor?cmd=uploadmedia&ticket="
			+ ticket.getMessage()).openConnection();
		c.setDoOutput(true);
		// The boundary "MmB" must match the delimiters written below, with CRLF line ends.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=MmB");
		OutputStream out = c.getOutputStream();
		out.write(("--MmB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
			+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		out.write(png.toByteArray());
		out.write("\r\n--MmB--\r\n".getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		JSONArray created = JSONArray.fromObject(IOUtils.toString(c.getInputStream(), "UTF-8"));
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < created.size(); i++) {
			// The processor names the created media after its JPEG derivatives, so "quay.png" is
			// reported as "quay.jpg".
			assertEquals(name.replace(".png", ".jpg"), created.getJSONObject(i).getString("filename")); // named as its derivatives
			ids.add(created.getJSONObject(i).getString("mediaId"));
		}
		uploaded.addAll(ids);
		return ids;
	}

	private static List<String> mediaIds(List<? extends MediaResult> media) {
		List<String> ids = new ArrayList<String>();
		for (MediaResult m : media) {
			ids.add(String.valueOf(((ExternalMedia) m).getMediaId()));
		}
		return ids;
	}

	@Test
	public void uploadClientOpensForUploadersOnly() throws Exception {
		MvcResult r = luna(owner, "/mymedia/upload");
		assertEquals("mediaUploadView", r.getModelAndView().getViewName());
		assertArrayEquals(new String[] { "jpg", "png" }, (String[]) model(r, "supportedMediaFormats"));
		assertEquals("mediaUploadNoFlashView", luna(owner, "/mymedia/upload", "flash", "0").getModelAndView().getViewName());
		assertEquals("accessErrorView", luna(other, "/mymedia/upload").getModelAndView().getViewName());
	}

	@Test
	public void ticketsAreGivenToUploadersAndPolledByTheirOwner() throws Exception {
		List<String> ids = upload("harbour.png");
		assertEquals(1, ids.size());
		SimpleActionResponse refused = (SimpleActionResponse) model(luna(other, "/mymedia/ticket"), "object");
		assertEquals(ActionResponse.Status.FAILED, refused.getStatus());

		assertEquals("the owner gets the media made under the ticket", ids,
			model(luna(owner, "/mymedia/uploaded", "ticketId", lastTicket), "object"));
		Map<String, Object> others = luna(other, "/mymedia/uploaded", "ticketId", lastTicket).getModelAndView().getModel();
		assertFalse("another user gets nothing", others.containsKey("object"));
	}

	@Test
	public void myMediaAreListedEditedAndRemoved() throws Exception {
		String id = upload("quay.png").get(0);
		MvcResult r = luna(owner, "/mymedia");
		assertEquals("myMediaThumbnailView", r.getModelAndView().getViewName());
		MediaSearchResult sr = (MediaSearchResult) model(r, "searchResult");
		assertTrue(mediaIds(sr.getResults()).contains(id));
		// The total equals the listed count, so all of the owner's media fit on one page.
		assertEquals(mediaIds(sr.getResults()).size(), sr.getTotalNumberOfResults());
		assertEquals("accessErrorView", luna(other, "/mymedia").getModelAndView().getViewName());

		r = luna(owner, "/mymedia/manage");
		assertEquals("manageMyMediaView", r.getModelAndView().getViewName());
		assertTrue(mediaIds((List<MediaResult>) model(r, "media")).contains(id));

		// the edit form saved through the front end (to the editor's editMyMedia), then the selection shown with the new title
		SimpleActionResponse saved = (SimpleActionResponse) model(luna(owner, "/myMediaUpdate", "mediaCount", "1",
			"mediaId0", id, "title0", "Quay at noon", "description0", "north side", "copyright0", "mm"), "object");
		assertEquals(ActionResponse.Status.SUCCESS, saved.getStatus());
		ExternalMedia edited = null;
		// Since && binds tighter than ||, the first pass always runs (edited is null). The loop
		// then retries every 200 ms until the title matches or 5 s pass.
		for (long end = System.currentTimeMillis() + 5000; edited == null || !"Quay at noon".equals(edited.getDisplayTitle())
			&& System.currentTimeMillis() < end; Thread.sleep(200)) { // the editor's index shows the edit within its soft commit
			r = luna(owner, "/mymedia/manage", "actionType", "edit", "selectedMedia", id);
			assertEquals("mediaEditView", r.getModelAndView().getViewName());
			edited = ((List<ExternalMedia>) model(r, "media")).get(0);
		}
		// After a timeout this reports the stale title.
		assertEquals("Quay at noon", edited.getDisplayTitle());
		assertEquals("north side", edited.getDescription());
		assertTrue("the thumbnail is served by the media server", edited.getUrlSize1().contains("?mediafile=Size1/"));

		luna(owner, "/mymedia/manage", "actionType", "remove", "selectedMedia", id);
		assertFalse(mediaIds((List<MediaResult>) model(luna(owner, "/mymedia/manage"), "media")).contains(id));
		// The search runs over the whole Size0 tree, in every subfolder.
		assertTrue("its files are deleted", FileUtils.listFiles(new File(MEDIA, "Size0"), new NameFileFilter("quay.jpg"),
			TrueFileFilter.INSTANCE).isEmpty());
	}
}
