/*
 * Exercises editor background work by calling root-context beans directly rather than through
 * HTTP. All three tests share one collection made by ApiJobsTest.newCollection, whose first call
 * also creates the manager user and template. The tests cover the index rebuilder's start-up flag,
 * turning a PNG into a medium through MediaImporter and reading it back through
 * MediaServiceFacade, and loading CSV rows as records with JDBCReader and JDBCLoader. Results are
 * counted with found() after commitIndex, so the search sees the saves.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.ApiJobsTest.INSCRIBE;
import static com.selmevia.orion.editor.controllers.ApiJobsTest.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.SolrIndexRebuilder;
import com.selmevia.orion.editor.importer.JDBCLoader;
import com.selmevia.orion.editor.importer.JDBCReader;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.test.WebApps;

import stubs.media.MediaProcessor;

/**
 * Editor background jobs as the editor's root context wires them: a start-up maintenance bean runs
 * only when its flag says so; files become media through the media processor stand-in (MediaImporter,
 * MediaProcessingManager) and are found again through MediaServiceFacade; a CSV file is read by JDBCReader and
 * loaded as records by JDBCLoader, as JDBCTester's main does.
 */
public class BackgroundJobsTest {

	/**
	 * Root of the test data tree, taken from the insight.data.dir system property. java.io.File
	 * throws a NullPointerException if that property is unset.
	 */
	private static final File DATA = new File(System.getProperty("insight.data.dir"));
	private static String lcid;
	/**
	 * Acting user for the saves and imports. Only the username is set, to api_manager, the account
	 * newCollection creates.
	 */
	private static User user;

	@BeforeClass
	public static void collection() throws Exception {
		lcid = ApiJobsTest.newCollection("Background " + TOKEN);
		user = new User();
		user.setUsername("api_manager");
	}

	@Test
	public void reindexerRebuildsTheEditorIndexAtStartOnlyWhenAskedTo() throws Exception {
		// Saves a committed record and then removes the whole collection from the search index, so
		// that only a rebuild can make the record findable again.
		Schema schema = INSCRIBE.getSchema(new LunaCollectionId(lcid));
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		r.addField("filename", "reindexed-" + TOKEN + ".tif");
		INSCRIBE.saveRecord(schema, r, user, "catalogued");
		INSCRIBE.getSearcher().deleteByCollectionId(lcid);
		INSCRIBE.commitIndex();

		SolrIndexRebuilder reindexer = WebApps.editor().getBean("inscribeReIndexer", SolrIndexRebuilder.class);
		// With indexAll false, initialize() must leave the index alone, so the record stays
		// unfound.
		reindexer.initialize();
		assertEquals(0, found("reindexed-" + TOKEN + ".tif"));
		// The flag is set for this one run and reset in finally even if the rebuild throws,
		// leaving the shared bean as the test found it.
		reindexer.setIndexAll(true);
		try {
			reindexer.initialize();
		} finally {
			reindexer.setIndexAll(false);
		}
		INSCRIBE.commitIndex();
		// Exactly one hit: the rebuild restores the record once, without a duplicate.
		assertEquals(1, found("reindexed-" + TOKEN + ".tif"));
	}

	/**
	 * A phrase query on filename, limited to the first page of ten results starting at offset 0.
	 */
	private static int found(String filename) {
		return INSCRIBE.findRecords(new LunaCollectionId(lcid), Template.entityType.Record, null,
			"filename:\"" + filename + "\"", null, null, null, 0, 10).size();
	}

	@Test
	public void filesAreProcessedIntoMediaByTheMediaProcessor() throws Exception {
		// The media processor must be listening before the import calls it.
		startMediaProcessor();
		File scan = new File(DATA, "scans/scan-" + TOKEN + ".png");
		scan.getParentFile().mkdirs();
		// A black 300×200 PNG written under scans/ in the data directory.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", scan);
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lcid);
		MediaImporter importer = new MediaImporter(INSCRIBE);
		long batchId = importer.createBatch(new LunaCollectionId(lcid), "Scans " + TOKEN, "0").getBatchId();

		// One file in yields one MediaVo out; its id must match the single medium listed for the
		// batch.
		List<MediaVo> media = importer.importMedia(batchId, Collections.singletonList(scan), collection, user, "scanned");
		assertEquals(1, media.size());
		List<Media> inBatch = MediaServiceFacade.getInstance().getMediasByBatch(new LunaCollectionId(lcid), String.valueOf(batchId));
		assertEquals(1, inBatch.size());
		assertEquals(Long.parseLong(media.get(0).getId()), inBatch.get(0).getMediaId());
		// The medium records more than one image file, i.e. the processor produced output beyond a
		// single file.
		assertTrue(inBatch.get(0).getImageFiles().size() > 1);
		// Reading the same medium by id returns the id the importer reported.
		assertEquals(media.get(0).getId(), String.valueOf(MediaServiceFacade.getInstance()
			.getMediaById(new LunaCollectionId(lcid), inBatch.get(0).getMediaId()).getMediaId()));
	}

	/** The media processor stand-in at editor.media.processor.url over the media folder, unless one listens there. */
	private static void startMediaProcessor() throws Exception {
		Properties settings = new Properties();
		settings.load(BackgroundJobsTest.class.getResourceAsStream("/insight.properties"));
		// A system property overrides the editor.media.processor.url value from
		// insight.properties.
		URI url = URI.create(System.getProperty("editor.media.processor.url", settings.getProperty("editor.media.processor.url")));
		try {
			// A BindException means a server already listens at that address, and that server is
			// used instead.
			MediaProcessor.start(url.getHost(), url.getPort(), new File(DATA, "media"));
		} catch (BindException taken) {
			// started by another test of this run
		}
	}

	@Test
	public void csvRowsAreLoadedAsRecords() throws Exception {
		// A header row "filename" followed by two data rows, each holding one file name.
		File csv = new File(DATA, "imports/rows" + TOKEN + ".csv");
		csv.getParentFile().mkdirs();
		Files.write(csv.toPath(), ("filename\nrow1-" + TOKEN + ".tif\nrow2-" + TOKEN + ".tif\n").getBytes("UTF-8"));
		JDBCReader reader = new JDBCReader();
		// The comma is the column separator, so the header names the single column "filename".
		reader.configureCSV(csv.getPath(), ",");
		ResultSet rows = reader.getFileResults();
		JDBCLoader loader = new JDBCLoader(INSCRIBE, INSCRIBE.getSchema(new LunaCollectionId(lcid)), rows, csv.getPath(),
			new LogObject());
		// The header columns must match the collection's schema fields before any row is loaded.
		assertTrue(loader.validateStructure());
		// Each constructRecord call turns the current row into a record, until hasMore reports no
		// rows left.
		while (loader.hasMore()) {
			loader.constructRecord(user);
		}
		// The reader is closed only after every row has been consumed through its result set.
		reader.close();
		INSCRIBE.commitIndex();
		assertEquals(1, found("row1-" + TOKEN + ".tif"));
		assertEquals(1, found("row2-" + TOKEN + ".tif"));
	}
}
