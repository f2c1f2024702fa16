/*
 * Tests the user client and the smart client against a legacy user server run in the same JVM.
 * Before each test, three blank PNGs are written under a temporary folder as
 * media/inst~coll~1/SizeN/id.png, the server is bound to a free loopback address over that folder,
 * and a user client is opened on that host. After each test both are closed. The tests cover the
 * handshake, image group files saved and read back per share and code, user and group entries with
 * password checks, and image file listings for one or several media ids.
 */
package com.talrabex.insight.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.legacy.LegacyDataFolder;
import stubs.legacy.LegacyStore;
import stubs.legacy.LegacyUserServer;

/**
 * Drives InsightUserClient and InsightSmartClient against the legacy server stand-in started on a free loopback
 * address (the user client always uses port 2840, so each test binds its own 127.0.0.x).
 */
public class InsightUserClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Its parts match the folder name inst~coll~1 the images are written under, so the smart
	 * client's lookups find them.
	 */
	private final CollectionKey key = new CollectionKey("inst", "coll", "1");

	private LegacyUserServer server;
	private String host;
	private InsightUserClient client;

	@Before
	public void startServer() throws IOException {
		File dir = tmp.newFolder("legacy");
		// Media 7 gets Size0 and Size2 files, media 8 only Size0, and media 99 none; the smart
		// client tests rely on these counts and sizes.
		writeImage(new File(dir, "media/inst~coll~1/Size0/7.png"), 20, 10);
		writeImage(new File(dir, "media/inst~coll~1/Size2/7.png"), 200, 100);
		writeImage(new File(dir, "media/inst~coll~1/Size0/8.png"), 30, 30);
		for (int x = 2 + (int) (Math.random() * 200); server == null; x++) {
			try {
				host = "127.0.0." + x;
				server = new LegacyUserServer(host, InsightUserClient.DEFAULT_PORT_NUMBER, new LegacyStore(), null,
						new LegacyDataFolder(dir, null, null)).start();
			} catch (BindException e) {
				// taken, try the next address
			}
		}
		client = new InsightUserClient(host);
	}

	@After
	public void stopServer() throws IOException {
		// The client is closed before the server it is connected to.
		client.close();
		server.close();
	}

	private static void writeImage(File f, int width, int height) throws IOException {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	@Test
	public void handshakeGivesTheServerVersion() {
		assertTrue(client.isConnectionGood());
		assertEquals(new InsightVersion().toString(), client.getServerVersion().toString());
	}

	@Test
	public void savedImageGroupFileIsReadBack() {
		Vector<ImageInGroup> images = new Vector<ImageInGroup>(Collections.singletonList(new ImageInGroup(7, null)));
		assertTrue(client.saveImageGroupFile("share", "code", 0, new ImageGroupFile("trip", images), false));
		// A group with null images is expected to be refused, and the read-back below still finds
		// image 7 from the first save.
		assertFalse(client.saveImageGroupFile("share", "code", 0, new ImageGroupFile("trip", null), false));

		assertEquals(Arrays.asList("trip"), client.getImageGroupFileList("share", "code", 0, null));
		ImageGroupFile igf = client.getImageGroupFile("share", "code", 0, "trip");
		assertEquals("trip", igf.getName());
		assertEquals(7, igf.getImages().get(0).getImageID());
		assertTrue(client.doesImageGroupFileExist("share", "code", "trip", 0));
		// The same share and name under another code gives null, so files are kept apart by code.
		assertNull(client.getImageGroupFile("share", "other", 0, "trip"));
	}

	@Test
	public void storedUserIsLookedUpAndAuthenticated() {
		assertNull(client.getInsightUser("anna"));
		assertTrue(client.addAuthorizationEntity(InsightUserClient.TYPE_USER,
				Arrays.asList("anna", Collections.singletonMap("password", "secret"))));
		assertTrue(client.addAuthorizationEntity(InsightUserClient.TYPE_USER_GROUP, "staff"));
		assertTrue(client.addUserToGroup("anna", "staff"));

		assertEquals("anna", client.getInsightUser("anna").getUsername());
		assertTrue(client.authenticateUsernameAndPassword("anna", "secret"));
		assertFalse(client.authenticateUsernameAndPassword("anna", "wrong"));
		assertEquals(Arrays.asList("anna"), client.getUserKeyListByGroup("staff"));
	}

	@Test
	public void smartClientGetsTheImageFilesOfAMedia() {
		Vector<ImageFile> files = new InsightSmartClient(host, server.getPort()).getImageFiles(7L, info());
		// Only media 7's Size0 and Size2 files exist, listed in resolution order; the URL is
		// relative to the media folder.
		assertEquals(2, files.size());
		assertEquals(0, files.get(0).getResolution());
		assertEquals(200, files.get(1).getImageSize().width);
		assertEquals("inst~coll~1/Size2/7.png", files.get(1).getUrl());
	}

	@Test
	public void smartClientGetsTheImageFilesOfSeveralMedia() {
		Vector<ImageInGroup> media = new InsightSmartClient(host, server.getPort()).getImageFiles(
				new Vector<Long>(Arrays.asList(7L, 8L, 99L)), info());
		// Media 99 has no files and is left out, so 7 and 8 remain in request order.
		assertEquals(2, media.size());
		assertEquals(8, media.get(1).getImageID());
		assertNotNull(media.get(1).imageFiles.get(0).getImageSize());
	}

	private TrinityCollectionInfo info() {
		// The collection info points the smart client at the same host and port as the running
		// server.
		return new TrinityCollectionInfo(key, "Collection", host, server.getPort());
	}
}
