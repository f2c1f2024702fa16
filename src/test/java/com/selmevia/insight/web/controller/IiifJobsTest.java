/*
 * Before all tests, publishes the shared collection, draws a 400 x 300 JPEG whose left half is red
 * and right half blue into a folder under target, starts a media HTTP server over that folder on a
 * free port, and publishes one media record whose URL arguments all point at that file. The
 * collection is then granted to credentials 1 so the default visitor sees it. Tests send GET
 * requests through FeedsAndApiJobsTest.get and read the answers either as JSON, where json checks
 * status, content type and the CORS header, or as images, where image reports size and centre
 * colour. publicGroup builds a user and a public group for the group collection tests.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.insight.web.controller.FeedsAndApiJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.test.PublishedCollection;
import com.sun.net.httpserver.HttpServer;

import stubs.media.MediaServer;

/**
 * The IIIF Image API and Presentation API 2.0 of the "luna" servlet context as
 * its XML wires it, for an image of 400 x 300 pixels (left half red, right half blue) that the media server stand-in
 * serves from a temporary folder at the URLs its published media record holds.
 */
public class IiifJobsTest {

	/**
	 * The collection and media ids used only by this class, so they do not clash with the shared
	 * published collection.
	 */
	private static final String COLLECTION = "SELIIIF~4301~4301";
	private static final String MID = COLLECTION + "~31~301";
	private static final String BASE = "http://localhost/luna/servlet/iiif/";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static HttpServer media;

	@BeforeClass
	public static void publish() throws Exception {
		// The shared collection is published too, because the group tests mix its mediaId(0) with
		// MID.
		PublishedCollection.publish();
		File dir = new File("target/test-data/iiif-media");
		dir.mkdirs();
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 300);
		g.setColor(Color.BLUE);
		g.fillRect(200, 0, 200, 300);
		g.dispose();
		ImageIO.write(image, "jpg", new File(dir, "harbour.jpg"));
		// Port 0 lets the system pick a free port, which is read back on the next line to build
		// the media URL.
		media = MediaServer.start("127.0.0.1", 0, dir);
		String url = "http://127.0.0.1:" + media.getAddress().getPort() + "/media?mediafile=harbour.jpg";
		PublisherMedia pm = LunaJobs.media(MID, "IMAGE", "Harbour at noon", url, url, url, url, url);
		// Levels 0 to 4 all get the full 400 x 300 size, so whichever level the image service
		// reads, it works on the full image.
		for (int s = 0; s <= 4; s++) {
			pm.addField("_luna_media_width_" + s, Integer.valueOf(400));
			pm.addField("_luna_media_height_" + s, Integer.valueOf(300));
			pm.addField("_luna_media_format_" + s, Integer.valueOf(0));
		}
		LunaJobs.publish(COLLECTION, 12301, pm);
		// Without this grant the default credentials would not see the new collection and its
		// media would not be found.
		LunaJobs.SQL.update("INSERT INTO CREDENTIALSCOLLECTION (CREDENTIALSID, COLLECTIONID) VALUES (1, ?)", COLLECTION);
	}

	@AfterClass
	public static void stopMediaServer() {
		// Stops the media server at once, with no delay for running exchanges.
		media.stop(0);
	}

	private static JsonNode json(MvcResult r) throws Exception {
		// The body is the assertion message, so a failing status shows the error text the service
		// sent.
		assertEquals(r.getResponse().getContentAsString(), 200, r.getResponse().getStatus());
		assertTrue(r.getResponse().getContentType().startsWith("application/json"));
		// Every JSON answer must allow any origin.
		assertEquals("*", r.getResponse().getHeader("Access-Control-Allow-Origin"));
		return JSON.readTree(r.getResponse().getContentAsString());
	}

	/** The size and centre colour (red, blue or its RGB) of the image answered to an image request. */
	private static String image(String request) throws Exception {
		MvcResult r = get("/iiif/" + MID + "/" + request);
		assertEquals(r.getResponse().getContentAsString(), 200, r.getResponse().getStatus());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.getResponse().getContentAsByteArray()));
		// The pixel at the centre decides the colour: for a request of region 0,0,200,150 scaled
		// to width 100, the centre lies in the red half.
		Color c = new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		// JPEG compression shifts the colours slightly, so red means red above 200 and blue below
		// 60 (and blue the reverse); any other pixel is written out as its RGB text.
		String colour = c.getRed() > 200 && c.getBlue() < 60 ? "red" : c.getBlue() > 200 && c.getRed() < 60 ? "blue" : c.toString();
		return image.getWidth() + "x" + image.getHeight() + " " + colour;
	}

	/** The id of a new publicly viewable group of a new user (of the default credentials), holding the media. */
	static int publicGroup(String username, String name, String... mediaIds) throws Exception {
		User user = LunaJobs.user(username, 1);
		MediaGroup group = new MediaGroup();
		group.setUserId(user.getId());
		group.setUsername(username);
		group.setDisplayName(name);
		group.setPubliclyViewable(true);
		LunaJobs.INSIGHT.saveMediaGroup(group);
		// The user is new, so the group just saved is its only one and sits at index 0.
		int mgid = LunaJobs.INSIGHT.getMediaGroups(user).get(0).getId();
		LunaJobs.INSIGHT.addMediaToGroup(Arrays.asList(mediaIds), mgid, user);
		return mgid;
	}

	private static void assertPresentation(JsonNode node, String type) {
		assertEquals("http://iiif.io/api/presentation/2/context.json", node.path("@context").asText());
		assertEquals(type, node.path("@type").asText());
	}

	private static List<String> manifestIds(JsonNode collection) {
		List<String> ids = new ArrayList<String>();
		// Each manifest reference becomes "type id", so a list comparison checks both the type and
		// the order.
		collection.path("manifests").forEach(m -> ids.add(m.path("@type").asText() + " " + m.path("@id").asText()));
		return ids;
	}

	@Test
	public void imageRequestsCutScaleAndRotateTheServedImage() throws Exception {
		// Only the size is checked: the centre of the full image, column 200, lies on the border
		// of the two halves.
		assertTrue(image("full/full/0/default.jpg").startsWith("400x300 "));
		// The region 200 x 150 scaled to width 100 keeps the aspect ratio: 150 * 100 / 200 = 75.
		assertEquals("100x75 red", image("0,0,200,150/100,/0/default.jpg"));
		// A region of 200 x 100 at width 100 gives height 100 * 100 / 200 = 50.
		assertEquals("the missing side follows the region", "100x50 red", image("0,0,200,100/100,/0/default.jpg"));
		// The top of the blue half, 200 x 150, scaled to height 75 is 100 x 75; turning it by 90
		// degrees swaps the sides to 75 x 100.
		assertEquals("turned a quarter", "75x100 blue", image("200,0,200,150/,75/90/default.jpg"));
		// Width 200 of the full 400 x 300 image gives height 150; the centre again falls on the
		// red-blue border, so only the size is checked.
		assertTrue(image("full/200,/0/default.jpg").startsWith("200x150 "));
	}

	@Test
	public void infoJsonDescribesTheImageService() throws Exception {
		JsonNode info = json(get("/iiif/" + MID + "/info.json"));
		assertEquals("http://iiif.io/api/image/2/context.json", info.path("@context").asText());
		assertEquals(BASE + MID, info.path("@id").asText());
		assertEquals(400, info.path("width").asInt());
		assertEquals(300, info.path("height").asInt());
		assertTrue(info.path("profile").isArray());
		// The single tile size equals the full width of the image.
		assertEquals(400, info.path("tiles").path(0).path("width").asInt());
	}

	@Test
	public void itemManifestHasOneCanvasPaintedWithTheImage() throws Exception {
		JsonNode manifest = json(get("/iiif/m/" + MID + "/manifest"));
		assertPresentation(manifest, "sc:Manifest");
		assertEquals(BASE + "m/" + MID + "/manifest", manifest.path("@id").asText());
		assertEquals(COLLECTION + " jobs", manifest.path("attribution").asText());
		JsonNode sequence = manifest.path("sequences").path(0);
		assertEquals("sc:Sequence", sequence.path("@type").asText());
		assertEquals(1, sequence.path("canvases").size());
		JsonNode canvas = sequence.path("canvases").path(0);
		assertEquals("sc:Canvas", canvas.path("@type").asText());
		JsonNode image = canvas.path("images").path(0);
		assertEquals("oa:Annotation", image.path("@type").asText());
		assertEquals("sc:painting", image.path("motivation").asText());
		// The painting annotation must point at the canvas that holds it.
		assertEquals(canvas.path("@id").asText(), image.path("on").asText());
		// Under the IIIF Image API, "!1024,1024" asks for the whole image fitted inside 1024 x
		// 1024 with its aspect ratio kept.
		assertEquals(BASE + MID + "/full/!1024,1024/0/default.jpg", image.path("resource").path("@id").asText());
		assertEquals(BASE + MID, image.path("resource").path("service").path("@id").asText());
		String logo = manifest.path("logo").asText();
		assertTrue(logo, logo.startsWith("http://localhost/luna/"));
		// The logo URL must map to a readable image file under src/main/webapp.
		assertTrue(logo, ImageIO.read(new File("src/main/webapp/" + logo.substring("http://localhost/luna/".length()))) != null);
	}

	@Test
	public void canvasOfAnItem() throws Exception {
		JsonNode canvas = json(get("/iiif/m/" + MID + "/canvas/c1"));
		assertEquals("sc:Canvas", canvas.path("@type").asText());
		assertEquals(BASE + "m/" + MID + "/canvas/c1", canvas.path("@id").asText());
		// The canvas has the pixel size of the published image.
		assertEquals(Arrays.asList(400, 300), Arrays.asList(canvas.path("width").asInt(), canvas.path("height").asInt()));
		assertEquals("dctypes:Image", canvas.path("images").path(0).path("resource").path("@type").asText());
	}

	@Test
	public void groupIsACollectionOfItsItemsManifests() throws Exception {
		int mgid = publicGroup("iiif-jobs", "IIIF picks", MID, PublishedCollection.mediaId(0));
		JsonNode collection = json(get("/iiif/collection/g/" + mgid, "pgs", "10"));
		assertPresentation(collection, "sc:Collection");
		assertEquals(BASE + "collection/g/" + mgid, collection.path("@id").asText());
		assertTrue(collection.path("label").asText().contains("IIIF picks"));
		// The manifests come in the order the media were added to the group.
		assertEquals(Arrays.asList("sc:Manifest " + BASE + "m/" + MID + "/manifest", "sc:Manifest " + BASE + "m/" + PublishedCollection.mediaId(0) + "/manifest"),
				manifestIds(collection));
		// The label of the second manifest is the display title of mediaId(0).
		assertEquals("an item's label is its display-title field", PublishedCollection.TITLES[0], collection.path("manifests").path(1).path("label").asText());
	}

	@Test
	public void aGroupPageKeepsTheOffsetOfItsPath() throws Exception {
		int mgid = publicGroup("iiif-pages", "IIIF pages", MID, PublishedCollection.mediaId(0));
		JsonNode page = json(get("/iiif/collection/g/" + mgid + "/1", "pgs", "1"));
		assertEquals(1, page.path("startIndex").asInt());
		assertEquals(BASE + "collection/g/" + mgid + "/2", page.path("next").asText());
	}

	@Test
	public void savedSearchIsACollectionOfTheFoundItems() throws Exception {
		// The stored query limits the search to COLLECTION, so only MID, whose title holds "noon",
		// is expected in the collection.
		MediaManifest saved = LunaJobs.INSIGHT.saveManifest(BASE, "http://localhost/luna/servlet/view/search?q=noon&pgs=5",
				0, "noon LIMIT:" + COLLECTION);
		JsonNode collection = json(get("/iiif/collection/s/" + saved.getToken()));
		assertPresentation(collection, "sc:Collection");
		assertEquals(BASE + "collection/s/" + saved.getToken(), collection.path("@id").asText());
		assertEquals(Arrays.asList("sc:Manifest " + BASE + "m/" + MID + "/manifest"), manifestIds(collection));
		assertEquals(COLLECTION + " jobs", collection.path("attribution").asText());
	}

	@Test
	public void searchManifestIsCreatedOnceAndItsUrlReturned() throws Exception {
		String mapped = "http://localhost/luna/servlet/view/search?q=harbour%20noon";
		JsonNode answer = json(get("/iiif/manifestUrl", "q", "harbour noon", "mappedUrl", mapped));
		assertEquals("SUCCESS", answer.path("status").asText());
		String url = answer.path("message").asText();
		assertTrue(url, url.startsWith(BASE + "collection/s/"));
		MediaManifest stored = LunaJobs.INSIGHT.getManifest(url.substring(url.lastIndexOf('/') + 1));
		// The stored manifest data is the query with a LIMIT clause appended.
		assertTrue(stored.getManifestData(), stored.getManifestData().startsWith("harbour noon LIMIT:"));
		// The source URL is stored with %20 decoded to a space.
		assertEquals("http://localhost/luna/servlet/view/search?q=harbour noon", stored.getSourceUrl());
		// Asking again for the same search must return the same URL instead of storing a second
		// manifest.
		assertEquals("the same search keeps its manifest", url,
				json(get("/iiif/manifestUrl", "q", "harbour noon", "mappedUrl", mapped)).path("message").asText());
	}

	@Test
	public void storedManifestIsReturnedAsSaved() throws Exception {
		String data = "{\"@context\":\"http://iiif.io/api/presentation/2/context.json\",\"@type\":\"sc:Manifest\",\"label\":\"Kept\"}";
		// The manifest is written straight into the table, bypassing saveManifest, so the answer
		// must come from the stored text alone.
		LunaJobs.SQL.update("INSERT INTO MEDIAMANIFEST (TOKEN, DISPLAYNAME, MANIFESTDATA, USERID) VALUES ('iiifkept', 'Kept', ?, 0)", data);
		MvcResult r = get("/iiif/manifest/iiifkept/manifest");
		json(r);
		// The body must equal the stored text character for character, not a rebuilt version of
		// it.
		assertEquals(data, r.getResponse().getContentAsString());
	}

	@Test
	public void unknownItemsAreIiifErrors() throws Exception {
		String unknown = COLLECTION + "~99~999";
		// Each of the four request kinds must answer 400 with "Invalid Identifier" for an id that
		// does not exist.
		for (String path : new String[] { "/iiif/m/" + unknown + "/manifest", "/iiif/m/" + unknown + "/canvas/c1",
				"/iiif/" + unknown + "/info.json", "/iiif/" + unknown + "/full/full/0/default.jpg" }) {
			MvcResult r = get(path);
			assertEquals(path, 400, r.getResponse().getStatus());
			assertEquals(path, "Invalid Identifier", r.getResponse().getContentAsString());
		}
		// A quality segment without a format extension is answered 400 with "Invalid Quality".
		MvcResult r = get("/iiif/" + MID + "/full/full/0/default");
		assertEquals(400, r.getResponse().getStatus());
		assertEquals("Invalid Quality", r.getResponse().getContentAsString());
	}
}
