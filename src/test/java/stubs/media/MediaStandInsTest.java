package stubs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.selmevia.inscribe.dao.InscribeDataSource;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.MediaManager;
import com.selmevia.orion.editor.media.MediaProcessingManager;
import com.sun.net.httpserver.HttpServer;
import com.talrabex.insight.client.media.Jp2URL;

/**
 * The editor's upload path against the media stand-ins: MediaProcessingManager registers a ticket and uploads an
 * image to the media processor, the derivatives come back through the media server at the URLs the editor's media
 * records build, Jp2URL's region/level URL is cut and scaled, and MediaManager.deleteMedia removes the files.
 */
public class MediaStandInsTest {

	private File dir;
	private HttpServer mediaServer;
	private HttpServer processor;
	private DataSource previous;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("media").toFile();
		mediaServer = MediaServer.start("127.0.0.1", 0, dir);
		processor = MediaProcessor.start("127.0.0.1", 0, dir);
		try {
			previous = InscribeDataSource.getDataSource();
		} catch (IllegalStateException none) {
			previous = null;
		}
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:hsqldb:mem:insight", "SA", "");
		ds.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
		new ResourceDatabasePopulator(new FileSystemResource("src/main/resources/schema.sql")).execute(ds);
		InscribeDataSource.setDataSource(ds);
	}

	@After
	public void tearDown() {
		mediaServer.stop(0);
		processor.stop(0);
		if (previous != null) {
			InscribeDataSource.setDataSource(previous);
		}
	}

	@Test
	public void uploadServeAndDelete() throws Exception {
		String mediaUrl = "http://127.0.0.1:" + mediaServer.getAddress().getPort() + "/media";
		Collection collection = new Collection(Collection.DEFAULT_LCID, "My media", null);
		for (int res = 0; res < 5; res++) {
			collection.addSps(new Sps(res, 1, "JPEG", mediaUrl + "?mediafile=Size" + res, 1));
		}
		collection.addSps(new Sps(5, 1, "SOURCE", mediaUrl + "?mediafile=SOURCE", 1));

		File source = new File(dir.getParentFile(), "upload-" + System.nanoTime() + ".png");
		ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", source);
		MediaBatch batch = new MediaBatch(collection, 7, "uploads", -2, dir.getPath());
		batch.addBatchElement(new MediaBatchElement(source.getPath(), source.getName()));
		MediaBatchService.createMediaBatch(batch);

		MediaProcessingManager generator = new MediaProcessingManager();
		generator.setBaseMediaDir(dir.getPath());
		generator.setBaseMediaURL(mediaUrl);
		generator.setMediaProcessorUrl("http://127.0.0.1:" + processor.getAddress().getPort() + "/processor");
		generator.setSupportedUploadFormats("jpg,png");
		List<MediaVo> created = generator.processBatchMedia(collection, batch, Collections.singletonList(source));
		source.delete();

		assertEquals(1, created.size());
		MediaBatchElement element = batch.getBatchElements().get(0);
		assertEquals(1, element.getElementStatus());
		Media media = element.getMedia();
		assertTrue(new File(dir, "Size2/" + batch.getLps().getLpsValue() + "/" + media.getFileName()).isFile());

		BufferedImage size2 = ImageIO.read(new URL(media.getUrlBySize(2)));
		assertEquals(384, size2.getWidth());
		assertEquals(230, size2.getHeight());

		BufferedImage region = ImageIO.read(new URL(Jp2URL.generateJp2URL(media.getUrlBySize(5), 1, 100, 100, 200, 150)));
		assertNotNull(region);
		assertEquals(200, region.getWidth());
		assertEquals(150, region.getHeight());

		MediaManager manager = new MediaManager();
		manager.setBaseMediaURL(mediaUrl);
		manager.setMediaSecurityKey("local-media-key");
		manager.deleteMedia(collection, media.getMediaId());
		assertFalse(new File(dir, "Size2/" + batch.getLps().getLpsValue() + "/" + media.getFileName()).exists());
		assertFalse(new File(dir, "SOURCE/" + batch.getLps().getLpsValue() + "/" + source.getName()).exists());
	}
}
