package com.selmevia.insight.core.dao.legacy;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.test.WebApps;

import stubs.legacy.LegacyDataFolder;
import stubs.legacy.LegacyStore;
import stubs.legacy.LegacyUserServer;

/**
 * A collection of type legacy in the front end: its media's image files come from the legacy image server (the
 * stand-in, on a free loopback port over a folder of two images of one media) through LegacyMediaDao when the
 * facade reads the media of a group across collections.
 */
public class LegacyCollectionTest {

	/**
	 * The media id appends two more ~-separated parts to the collection id. Its last part, 501, is
	 * also the file name image() writes, so the two change together.
	 */
	private static final String COLLECTION = "LEGTEST~7301~7301";
	private static final String MEDIA = COLLECTION + "~15~501";
	/** The legacy server's folder of the collection: institution~collection~virtual collection. */
	private static final String FOLDER = "LEGTEST~7301~9";

	@ClassRule
	public static final TemporaryFolder DIR = new TemporaryFolder();

	private static LegacyUserServer server;
	private static InsightFacade insight;

	@BeforeClass
	public static void legacyServerAndCollection() throws Exception {
		// Size0 is 40x30 and Size1 is 80x60. The test expects a max width of 80, the wider of the
		// two.
		image(0, 40, 30);
		image(1, 80, 60);
		// Port 0 lets the system pick a free loopback port, and the DAO is then pointed at
		// whatever getPort() reports.
		server = new LegacyUserServer("127.0.0.1", 0, new LegacyStore(), null, new LegacyDataFolder(DIR.getRoot(), null, null))
				.start();
		LegacyMediaDao dao = WebApps.luna().getBean("legacyMediaDao", LegacyMediaDao.class);
		dao.setServerAddress("127.0.0.1");
		dao.setServerPort(server.getPort());

		QueryRunner sql = new QueryRunner(WebApps.luna().getBean("dataSource", DataSource.class));
		// VCID "9" is the last part of FOLDER, while COLLECTIONID and UNIQUECOLLECTIONID are 7301,
		// the middle parts of COLLECTION.
		sql.update("INSERT INTO MEDIACOLLECTION (ID, INSTITUTIONID, COLLECTIONID, UNIQUECOLLECTIONID, VCID, ABBREVIATEDNAME,"
				+ " COLLECTIONNAME, COLLECTIONTYPE, PUBLICCOLLECTION) VALUES (?, ?, ?, ?, ?, ?, ?, ?, TRUE)", COLLECTION,
				"LEGTEST", "7301", 7301, "9", COLLECTION, "Old glass plates", "legacy");
		insight = WebApps.luna().getBean("insight", InsightFacade.class);
		insight.resetLunaCaches(); // the collection's row is written by SQL, not by a publish
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
		// The DAO is a bean of the shared context, so its port outlives this class. It goes back
		// to the system property or the default so nothing later reaches the closed server.
		WebApps.luna().getBean("legacyMediaDao", LegacyMediaDao.class).setServerPort(
				Integer.getInteger("luna.legacy.server.port", LegacyBaseDao.DEFAULT_SERVER_PORT));
	}

	/** media/&lt;folder&gt;/Size&lt;n&gt;/501.png of the given pixel size. */
	private static void image(int size, int width, int height) throws Exception {
		File dir = new File(DIR.getRoot(), "media/" + FOLDER + "/Size" + size);
		dir.mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "501.png"));
	}

	@Test
	public void aGroupsMediaOfALegacyCollectionHasTheLegacyServersImages() {
		// a visitor of the loopback range; the collection is public
		Authenticable visitor = insight.authenticate("127.0.0.1");
		MediaGroup group = new MediaGroup();
		group.setMediaIds(new ArrayList<String>(Arrays.asList(MEDIA)));
		List<MediaResult> media = insight.findMediaByGroupAllCollections(visitor, group, 0, -1);

		assertEquals(1, media.size());
		LunaMedia m = (LunaMedia) media.get(0);
		assertEquals(MEDIA, m.getId());
		assertEquals(COLLECTION, m.getCollection().getId());
		assertEquals(FOLDER + "/Size0/501.png", m.getUrlSize0());
		assertEquals(FOLDER + "/Size1/501.png", m.getUrlSize1());
		assertEquals(80, m.getMaxWidth());
	}
}
