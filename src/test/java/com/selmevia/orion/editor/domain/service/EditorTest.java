/*
 * Each test runs against one collection and schema that the class setup builds and keeps in static
 * fields, so every test depends on that setup having run first. save() writes a record and commits
 * the index at once, and find() reads record ids back by exact filename. Together they let each
 * test write a record and search for it straight away. Filenames carry the run's token so searches
 * match only this run's records. The versioning test relies on a second save under an existing id
 * adding a version instead of a record.
 */
package com.selmevia.orion.editor.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selmevia.insight.core.domain.User;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.test.WebApps;

/**
 * The editor's facade (bean "inscribe") as the /editor root context wires it, on the in-memory database and the
 * embedded "library" core: a collection made from a template, records saved, searched, versioned and deleted, and
 * a media attached to a record. Values carry a per-run token: the repository and the index live on under target/.
 */
public class EditorTest {

	/**
	 * Base 36 of the clock with a "t" prefix: for example, 1000 ms gives "trs" (27·36 + 28).
	 */
	private static final String TOKEN = "t" + Long.toString(System.currentTimeMillis(), 36);
	private static Editor inscribe;
	private static Schema schema;
	private static LunaCollectionId lcid;
	private static User user;

	@BeforeClass
	public static void createCollectionFromTemplate() throws Exception {
		// The facade is taken from the parent, or root, context of the editor app, not from its
		// servlet context.
		inscribe = WebApps.editor().getParent().getBean("inscribe", Editor.class);
		user = new User();
		user.setId(7001);
		user.setUsername("editortest");

		// the template as SchemaEditor makes it, then the collection as CollectionEditor does
		String templateName = "EdTest" + TOKEN;
		((FileRepository) inscribe.getRepository()).loadTemplate(templateName, "test template", "editortest");
		Template template = inscribe.getTemplate(templateName);
		assertNotNull(template);
		assertTrue(inscribe.listTemplateNames().contains(templateName));

		Collection defaults = CollectionService.getCollectionByLunaCollectionId("DEFAULT~0~0");
		// The remainder keeps the middle part within 0–99999: a clock ending in 1234567 gives
		// "edtest~34567~7001". The last part matches the test user's id.
		lcid = new LunaCollectionId("edtest~" + (System.currentTimeMillis() % 100000) + "~7001");
		// The new collection reuses the repository base path of the default collection.
		Collection c = new Collection(lcid, "Editor test " + TOKEN, defaults.getRepositoryBasePath());
		c.setTemplateName(templateName);
		c.setTitleField("filename");
		CollectionService.createNewCollection(c);
		// The repository is initialized and the collection cached in the facade before the schema
		// is looked up by id below.
		inscribe.getRepository().initialize(c, new Schema(c, template));
		inscribe.addToCollectionCache(c);
		schema = inscribe.getSchema(lcid);
	}

	/**
	 * The id "new" creates a record, and an existing id stores a new version of it. The commit
	 * makes the change visible to find() at once.
	 */
	private static Record save(String id, String filename) throws Exception {
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), id, user);
		r.addField("filename", filename);
		Record saved = inscribe.saveRecord(schema, r, user, "edited");
		inscribe.commitIndex();
		return saved;
	}

	/** The ids of the records whose filename is the value, through the record search FindRecordsController uses. */
	private static List<String> find(String filename) {
		// The query is an exact phrase match on filename and asks only for the internal record id
		// field, first ten rows. Each hit's id is the first value of that field.
		SearchResponseDAO r = inscribe.findRecords(lcid, Template.entityType.Record, null, "filename:\"" + filename + "\"",
			Arrays.asList(SearchDAO.INTERNAL._RECORDID.toString()), null, null, 0, 10, user);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < r.size(); i++) {
			ids.add(String.valueOf(r.getResults(i).get(SearchDAO.INTERNAL._RECORDID.toString()).iterator().next()));
		}
		return ids;
	}

	@Test
	public void collectionIsCreatedWithItsTemplate() {
		assertNotNull(schema);
		assertEquals("EdTest" + TOKEN, inscribe.getCollectionById(lcid).getTemplateName());
		assertTrue(inscribe.getRecordFields(schema, null).containsKey("filename"));
		assertEquals("Editor test " + TOKEN, CollectionService.getCollectionById(lcid).getCollectionName());
	}

	@Test
	public void recordsAreSavedFoundVersionedAndDeleted() throws Exception {
		Record first = save("new", "alpha" + TOKEN + ".tif");
		Record second = save("new", "beta" + TOKEN + ".tif");
		// The two saves under "new" must have been given distinct ids.
		assertFalse(first.getId().equals(second.getId()));
		assertTrue(inscribe.getRecord(lcid, first.getId(), user).toXML().contains("alpha" + TOKEN));

		assertEquals(Arrays.asList(first.getId()), find("alpha" + TOKEN + ".tif"));
		assertEquals(Arrays.asList(second.getId()), find("beta" + TOKEN + ".tif"));

		save(first.getId(), "gamma" + TOKEN + ".tif");
		// The second save of the first record makes its version count two, and version 1 still
		// holds the alpha filename.
		assertEquals(2, inscribe.listVersions(Template.entityType.Record, lcid, first.getId(), user).size());
		assertTrue(inscribe.getRecord(lcid, first.getId(), user).toXML().contains("gamma" + TOKEN));
		assertTrue(inscribe.getRecord(lcid, Template.entityType.Record, "", first.getId(), user, 1).toXML()
			.contains("alpha" + TOKEN));

		assertTrue(inscribe.deleteRecord(lcid, second.getId(), user));
		// The index is committed after the delete so the search below no longer returns the
		// deleted record.
		inscribe.commitIndex();
		assertNull(inscribe.getRecord(lcid, second.getId(), user));
		assertTrue(find("beta" + TOKEN + ".tif").isEmpty());
		assertEquals(Arrays.asList(first.getId()), find("gamma" + TOKEN + ".tif"));
	}

	@Test
	public void mediaIsAttachedToARecord() throws Exception {
		Record record = save("new", "delta" + TOKEN + ".tif");
		MediaService mediaService = WebApps.editor().getParent().getBean(MediaService.class);
		Media media = new Media(lcid, 0, 1, null, "delta" + TOKEN + ".jpg");
		// createMedia returns the new id, and it is set back on the media before saveMedia, which
		// needs it.
		long mediaId = mediaService.createMedia(media);
		media.setMediaId(mediaId);
		inscribe.saveMedia(lcid, new MediaVo(media), user, "uploaded", true);

		inscribe.saveRecordMediaMapping(schema, record.getId(), Arrays.asList(String.valueOf(mediaId)), null, user);
		inscribe.commitIndex();
		assertEquals(Arrays.asList(String.valueOf(mediaId)), inscribe.getRecord(lcid, record.getId(), user).getMappedMedias());
		// The query is on the record's .tif filename, not the media's .jpg name. The hit therefore
		// comes through the record the media is mapped to, as the record id check shows.
		InscribeMediaSearchResult found = inscribe.findMedia(lcid, "filename:\"delta" + TOKEN + ".tif\"", null, null,
			null, 0, 10, user);
		assertEquals(1, found.getTotalResults());
		InscribeMedia linked = found.getMediaList().get(0);
		assertEquals(record.getId(), linked.getRecordId());
		assertEquals(mediaId, linked.getMediaId());
	}

	@Test
	public void eachLibraryParameterOfAQueryIsTranslatedOnItsOwn() {
		// The two parameters come back as two clauses joined by AND, each translated separately.
		assertEquals("ln_MEDIA_BATCHID:12 AND ln_MEDIAID:\"-1\"",
			inscribe.translateQuery("q_library_batch=12&q_library_label=999999"));
	}
}
