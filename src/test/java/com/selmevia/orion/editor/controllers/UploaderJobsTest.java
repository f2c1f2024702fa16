/*
 * Drives the desktop uploader's web service through the shared MockMvc, sending each request as a
 * GET or a multipart POST that carries a fresh ticket and the test collection. The setup writes a
 * template that has a nested person authority, creates the collection, and fetches the private
 * key; the static lcid and key then serve every later request. The helpers must run in order:
 * newBatch makes a batch, addFiles registers processed files and their elements, and saveToEditor
 * publishes whatever elements the stored batch holds. Records are saved directly through INSCRIBE,
 * and each write is followed by commitIndex so that the index-based endpoints see it. Restriction
 * tests poll the stored batch until its status reaches 5.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.ApiJobsTest.INSCRIBE;
import static com.selmevia.orion.editor.controllers.ApiJobsTest.TOKEN;
import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.servlet.ServletContextEvent;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.jaxb.ImageResFileList;
import com.selmevia.inscribe.domain.jaxb.StringMap;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.web.PostStartupInitializer;
import com.selmevia.test.WebApps;

/**
 * Editor jobs through the dispatcher context: the desktop uploader gets its private key, then signs
 * one-time tickets (UploaderTicketsAspect) to list collections and fields, create and rename a batch, add processed
 * files and their batch elements, save the media to the editor, add metadata, link the media to records, count the
 * records linked to an authority and read the batch's contents back; a batch restriction set through it applies
 * itself once the batch is processed, or after a restart (PostStartupInitializer).
 * Refusals: a bad, forged or reused ticket, bad credentials, an unknown batch.
 */
public class UploaderJobsTest {

	/**
	 * The marshaller comes from the editor's own context, so the XML posted is in the form the
	 * service reads.
	 */
	private static final Jaxb2Marshaller XML = WebApps.editor().getBean(Jaxb2Marshaller.class);
	/**
	 * The collection id from setup is sent with every uploader request.
	 */
	private static String lcid;
	/**
	 * The private key is a hex string, and every ticket is signed with it.
	 */
	private static String key;

	@BeforeClass
	public static void collectionAndKey() throws Exception {
		// the collection's template: a record with "filename" holding a "person" authority with "name"
		Document template = CollectionTools.createNewTemplate("UpTpl" + TOKEN, "uploads", "up_user");
		// The template's first entity is the record; a nested Independent "person" entity is added
		// to it, with a "name" field cloned from the record's first field.
		Element record = (Element) template.selectSingleNode("//entities/entity");
		Element person = record.addElement("entity").addAttribute("eType", "Independent").addAttribute("name", "person");
		person.addElement("display_name").setText("Person");
		person.add(((Element) record.element("field").clone()).addAttribute("name", "name"));
		((FileRepository) INSCRIBE.getRepository()).writeTemplate("UpTpl" + TOKEN, template);
		// The collection is created only after the template is written, since it refers to the
		// template by name.
		lcid = ApiJobsTest.newCollection("Uploads " + TOKEN, "UpTpl" + TOKEN);
		EditorWeb.user("up_user", "pw", "access:library");
		EditorWeb.user("up_reader", "pw", "access:library");
		// Bad credentials give an empty body, not an error status.
		MVC.perform(call(POST, "/uploaderwebservice/getPrivateKey", null).param("requestString", "up_user:bad"))
			.andExpect(content().string(""));
		// requestString takes the form "user:password".
		key = MVC.perform(call(POST, "/uploaderwebservice/getPrivateKey", null).param("requestString", "up_user:pw"))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// Sixty-four lowercase hex digits are expected.
		assertTrue(key, key.matches("[0-9a-f]{64}"));
	}

	/** A fresh ticket "user:time:nonce:hmac" signed with the private key (HmacSHA256, hex). */
	private static String ticket(String signingKey) throws Exception {
		// The timestamp and random number make each ticket different; the user is always up_user.
		String body = "up_user:" + System.currentTimeMillis() + ":" + Math.random();
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key's hex text is used as UTF-8 bytes, not decoded from hex, so the MAC key is its
		// 64 characters.
		mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return body + ":" + Hex.encodeHexString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
	}

	private static MockHttpServletRequestBuilder get(String path) throws Exception {
		// A ticket is made for every request, because a reused ticket is refused.
		return call(GET, "/uploaderwebservice/" + path, null).header("ticket", ticket(key)).param("collectionId", lcid);
	}

	/** A multipart POST of the uploader with a fresh ticket, the collection and these form fields. */
	private static ResultActions post(String path, Object... fields) throws Exception {
		StringBuilder b = new StringBuilder();
		// The copy adds four empty slots, filled with the ticket and collectionId pairs, so both
		// travel as form parts of the body; fields must come as name/value pairs, and an odd count
		// overruns the array in the loop.
		Object[] all = Arrays.copyOf(fields, fields.length + 4);
		all[fields.length] = "ticket";
		all[fields.length + 1] = ticket(key);
		all[fields.length + 2] = "collectionId";
		all[fields.length + 3] = lcid;
		for (int i = 0; i < all.length; i += 2) {
			Object v = all[i + 1];
			// Strings and numbers go in as text and anything else as marshalled XML; for example
			// "batchId", 42L becomes a part named batchId holding 42.
			b.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(all[i]).append("\"\r\n\r\n")
				.append(v instanceof String || v instanceof Number ? v : xml(v)).append("\r\n");
		}
		// The boundary in the content type must match the "--XyZ" delimiters, and "--XyZ--" closes
		// the body.
		return MVC.perform(call(POST, "/uploaderwebservice/" + path, null).contentType("multipart/form-data; boundary=XyZ")
			.content(b.append("--XyZ--\r\n").toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static String xml(Object o) {
		StringWriter w = new StringWriter();
		XML.marshal(o, new StreamResult(w));
		return w.toString();
	}

	private static String text(ResultActions r) throws Exception {
		// Any 2xx status is accepted, since some endpoints answer 201.
		return r.andExpect(status().is2xxSuccessful()).andReturn().getResponse().getContentAsString();
	}

	/** A new batch of the uploader's. */
	private static long newBatch() throws Exception {
		// The body of createMediaBatch is the new batch id as plain text.
		long batchId = Long.parseLong(text(post("createMediaBatch")));
		assertTrue(batchId > 0);
		return batchId;
	}

	/** For each name a processed file (as the media processor registers it) and its element in the batch. */
	private static void addFiles(long batchId, String... names) throws Exception {
		for (String name : names) {
			// Each name gets a list with a single ImageResFile, of media type 1.
			ImageResFileList files = new ImageResFileList();
			ImageResFile size1 = new ImageResFile(1, name, 1, "JPEG", 192, 128);
			size1.setMediaType(1);
			files.setImageResFiles(Collections.singletonList(size1));
			// A successful registration answers 201 with the LunaStatus header "created".
			String media = post("addMediaFilesData", "batchId", batchId, "imageResFileList", files)
				.andExpect(status().isCreated()).andExpect(header().string("LunaStatus", "created")).andReturn()
				.getResponse().getContentAsString();
			// The regex takes the first digits after "mediaId" and the non-word characters that
			// follow it; for example "<mediaId>57</mediaId>" gives 57. (?s) lets it cross line
			// breaks, and with no match the whole body reaches parseLong, which throws.
			long mediaId = Long.parseLong(media.replaceAll("(?s).*?mediaId\\W+(\\d+).*", "$1"));
			// The element carries status 1 and the id of the media just created, which ties it to
			// that media.
			MediaBatchElement element = new MediaBatchElement("C:/scans/" + name, name);
			element.setElementStatus(1);
			element.setMediaId(mediaId);
			text(post("updateMediaBatchElement", "batchId", batchId, "mediaBatchElement", element));
		}
	}

	/** Publishes the batch's uploaded media into the editor. */
	private static void saveToEditor(long batchId) throws Exception {
		// The batch is read back from storage, so only the elements that addFiles stored get
		// published, and each one must answer "1".
		for (MediaBatchElement e : batch(batchId).getBatchElements()) {
			assertEquals("1", text(post("saveMediaToEditor", "batchId", batchId, "mediaId", e.getMediaId(),
				"mediaAutoEnabled", "true", "refImageOption", "0")));
		}
		// The commit lets the later index-based look-ups find the published media.
		INSCRIBE.commitIndex();
	}

	private static MediaBatch batch(long batchId) throws Exception {
		// The batch is read straight from MediaBatchService, bypassing the web layer, so every
		// call sees its current status and elements.
		return new MediaBatchService().getMediaBatchByBatchId(batchId, CollectionService.getCollectionByLunaCollectionId(lcid));
	}

	@Test
	public void collectionsAndTheirFieldsAreListed() throws Exception {
		// The collection made in setup must be among those listed for up_user.
		MVC.perform(get("listCollections")).andExpect(content().string(containsString(lcid)));
		MVC.perform(get("getCollectionName")).andExpect(content().string("Uploads " + TOKEN));
		MVC.perform(get("fieldList")).andExpect(content().string(containsString("filename")));
	}

	@Test
	public void uploadedFilesBecomeEditorMediaLinkedToRecords() throws Exception {
		String one = "up1-" + TOKEN + ".jpg";
		String two = "up2-" + TOKEN + ".jpg";
		long batchId = newBatch();
		addFiles(batchId, one, two);
		// A rename answers "1" on success, and the new name then appears in the batch list.
		assertEquals("1", text(post("changeBatchName", "batchId", batchId, "batchName", "Scans " + TOKEN)));
		MVC.perform(get("getMediaBatches")).andExpect(content().string(containsString("Scans " + TOKEN)));
		MVC.perform(get("getMediaBatchById").param("mediaBatchId", String.valueOf(batchId)))
			.andExpect(content().string(containsString(one))).andExpect(content().string(containsString(two)));

		saveToEditor(batchId);
		MVC.perform(get("getMediasByBatch").param("mediaBatchId", String.valueOf(batchId)))
			.andExpect(content().string(containsString(one))).andExpect(content().string(containsString(two)));

		// metadata of the processed file
		long firstMedia = batch(batchId).getBatchElementByName(one).getMediaId();
		// The camera value carries TOKEN, so finding it in getMetadata proves it belongs to this
		// file.
		post("addMetadata", "mediaId", firstMedia, "uploadResponseJson", "{\"metadata\":{\"IPTC\":{\"Camera\":\"Cam " + TOKEN + "\"}}}")
			.andExpect(status().isCreated());
		MVC.perform(get("getMetadata").param("mediaId", String.valueOf(firstMedia)))
			.andExpect(content().string(containsString("Cam " + TOKEN)));

		// links: by file name to the record holding it, and a mapping given by the uploader
		String byName = record(one);
		// This record's filename matches no file, so only the explicit mapping links it.
		String given = record("given-" + TOKEN);
		post("doAutoLinking", "autoLinkOption", "1", "autoLinkField", "filename", "batchId", batchId)
			.andExpect(status().isCreated());
		long secondMedia = batch(batchId).getBatchElementByName(two).getMediaId();
		Map<String, String> mapping = new LinkedHashMap<String, String>();
		// The mapping runs from record id to media id as a string.
		mapping.put(given, String.valueOf(secondMedia));
		assertEquals("1", text(post("saveMediaMappings", "recordToMediaMappings", new StringMap(mapping))));
		assertThat(INSCRIBE.getRecord(new LunaCollectionId(lcid), byName, null).getMappedMedias(),
			hasItem(String.valueOf(firstMedia)));
		// The commit comes before getRecordsByBatch, which reads the index.
		INSCRIBE.commitIndex();
		String contents = text(post("getRecordsByBatch", "mediaBatchId", batchId));
		assertTrue(contents, contents.contains(byName) && contents.contains(given));
		MVC.perform(get("getRecordById").param("recordId", byName)).andExpect(content().string(containsString(one)));
	}

	@Test
	public void aRecordIsLinkedToAnAuthorityAndToItsUploadedMedium() throws Exception {
		String name = "linked-" + TOKEN + ".jpg";
		long batchId = newBatch();
		addFiles(batchId, name);
		saveToEditor(batchId);
		LunaCollectionId id = new LunaCollectionId(lcid);
		// The record holds one person named "Ada " + TOKEN.
		String recordId = record(name, "Ada " + TOKEN);
		// The nested person entity's id attribute is read from the record's XML.
		String personId = INSCRIBE.getRecord(id, recordId, null).getDocument().valueOf("//entity[@name='person']/@id");
		// The person is stored as its own Independent entity, findable by that id.
		assertThat(INSCRIBE.getRecord(id, Template.entityType.Independent, "person", personId, null, -1, false).toXML(),
			containsString("Ada " + TOKEN));
		// the records linked to each authority asked for, counted
		assertThat(text(post("linked/entities", "idList", new StringMap(Collections.singletonMap(personId, "")))),
			containsString("<key>" + CollectionTools.constructAuthorityId(id, personId) + "</key><value>1</value>"));
		// a status change keeps the record linked to the authority in the index
		Record saved = INSCRIBE.getRecord(id, recordId, null);
		// Only the status is changed, to show that saving the status alone keeps the authority
		// link counted.
		saved.setStatus("0");
		User editor = new User();
		editor.setUsername("up_user");
		INSCRIBE.saveRecordStatus(INSCRIBE.getSchema(id), saved, editor);
		INSCRIBE.commitIndex();
		assertThat(text(post("linked/entities", "idList", new StringMap(Collections.singletonMap(personId, "")))),
			containsString("<key>" + CollectionTools.constructAuthorityId(id, personId) + "</key><value>1</value>"));

		// Linking by file name on the "filename" field finds exactly the one record saved above,
		// as the numOfLinks header shows.
		post("links", "filename", name, "linkOption", "1", "linkField", "filename", "batchId", batchId)
			.andExpect(status().isCreated()).andExpect(header().string("numOfLinks", "1"));
		INSCRIBE.commitIndex();
		// The record must end up mapped to exactly the one media of that file.
		assertEquals(Arrays.asList(String.valueOf(batch(batchId).getBatchElementByName(name).getMediaId())),
			INSCRIBE.getRecord(id, recordId, null).getMappedMedias());
		String contents = text(post("getRecordsByBatch", "mediaBatchId", batchId));
		assertTrue(contents, contents.contains("<recordId>" + recordId + "</recordId>") && contents.contains("Ada " + TOKEN));
	}

	@Test
	public void aFinalizedElementAndTheMediaFileNamesFindTheirRecord() throws Exception {
		String name = "final-" + TOKEN + ".jpg";
		long batchId = newBatch();
		addFiles(batchId, name);
		saveToEditor(batchId);
		String recordId = record(name);
		post("links", "filename", name, "linkOption", "1", "linkField", "filename", "batchId", batchId)
			.andExpect(header().string("numOfLinks", "1"));
		INSCRIBE.commitIndex();
		MediaBatchElement element = new MediaBatchElement("C:/scans/" + name, name);
		// The element is sent again with status 4, and the answer names the record it was linked
		// to.
		element.setElementStatus(4);
		element.setMediaId(batch(batchId).getBatchElementByName(name).getMediaId());
		assertThat(text(post("finalizeMediaBatchElement", "batchId", batchId, "mediaBatchElement", element)),
			containsString("<recordId>" + recordId + "</recordId>"));
		// nameList here holds a single file name.
		assertThat(text(post("getRecordsByMediaFilenames", "mediaBatchId", batchId, "nameList", name)),
			containsString("<recordId>" + recordId + "</recordId>"));
	}

	@Test
	public void anElementSentTwiceStaysInItsBatch() throws Exception {
		String name = "twice-" + TOKEN + ".jpg";
		long batchId = newBatch();
		addFiles(batchId, name);
		MediaBatchElement again = new MediaBatchElement("C:/scans/" + name, name);
		again.setElementStatus(1);
		again.setMediaId(batch(batchId).getBatchElementByName(name).getMediaId());
		// The same element, with the same media id, is sent a second time; the batch must still
		// list it.
		text(post("updateMediaBatchElement", "batchId", batchId, "mediaBatchElement", again));
		MVC.perform(get("getMediaBatchById").param("mediaBatchId", String.valueOf(batchId)))
			.andExpect(content().string(containsString(name)));
	}

	/** A record of the collection whose filename field holds the value, and a person authority of the names in it. */
	private static String record(String filename, String... persons) throws Exception {
		Schema schema = INSCRIBE.getSchema(new LunaCollectionId(lcid));
		User user = new User();
		user.setUsername("up_user");
		// The record is created with the id "new" under the template's primary entity.
		Record r = new Record(schema, Template.entityType.Record, schema.getTemplate().getPrimaryEntityName(), "new", user);
		r.addField("filename", filename);
		// Each person opens a nested person entity, gets its name, and returns to the parent, so
		// several persons become siblings; with no persons the record holds only the filename.
		for (String person : persons) {
			r.addEntity("person");
			r.addField("name", person);
			r.moveToParentEntity();
		}
		// The record is saved as "catalogued" and committed, so index searches return it.
		String id = INSCRIBE.saveRecord(schema, r, user, "catalogued").getId();
		INSCRIBE.commitIndex();
		return id;
	}

	@Test
	public void batchRestrictionAppliesItselfOnceTheBatchIsProcessed() throws Exception {
		long batchId = newBatch();
		// Here the restriction is stored before the batch has any files; it takes effect once they
		// are saved to the editor.
		assertEquals("1", text(post("updateRestriction", "options", restriction(batchId))));
		// The restriction is read back with batchId as a query parameter and no ticket header.
		MVC.perform(call(GET, "/uploaderwebservice/getRestriction", null).param("batchId", String.valueOf(batchId)))
			.andExpect(content().string(containsString("up_reader")));
		addFiles(batchId, "restricted-" + TOKEN + ".jpg");
		assertRestricted(batchId);
	}

	@Test
	public void restrictionsNotRunYetAreScheduledAgainAfterTheStart() throws Exception {
		long batchId = newBatch();
		addFiles(batchId, "restart-" + TOKEN + ".jpg");
		// Here the files are already in when the restriction is stored, and running
		// PostStartupInitializer by hand on the editor's servlet context stands in for a restart.
		assertEquals("1", text(post("updateRestriction", "options", restriction(batchId))));
		new PostStartupInitializer().contextInitialized(new ServletContextEvent(WebApps.editor().getServletContext()));
		assertRestricted(batchId);
	}

	/** Options restricting the batch's media to up_reader, run a few seconds from now. */
	private static BatchRestrictionOptions restriction(long batchId) {
		BatchRestrictionOptions options = new BatchRestrictionOptions();
		options.setBatchId(batchId);
		// The query "*:*" matches everything.
		options.setQuery("*:*");
		options.setRestrictionType("1");
		options.setPermittedUserList(Arrays.asList("up_reader"));
		// Four seconds ahead falls well within the 15 seconds that assertRestricted waits.
		options.setRunAt(LocalDateTime.now().plusSeconds(4));
		return options;
	}

	/** Once the batch's media are in the editor, its restriction runs: media restricted, batch status 5. */
	private static void assertRestricted(long batchId) throws Exception {
		saveToEditor(batchId);
		// The loop polls up to 150 times at 100 ms, 15 seconds in all, and stops as soon as the
		// status is 5.
		for (int i = 0; i < 150 && batch(batchId).getBatchStatus() != 5; i++) {
			Thread.sleep(100);
		}
		// If the wait ran out, this assertion fails.
		assertEquals(5, batch(batchId).getBatchStatus());
		String mediaId = String.valueOf(batch(batchId).getBatchElements().get(0).getMediaId());
		// The media's restricted list must hold exactly up_reader.
		assertEquals(Arrays.asList("up_reader"), INSCRIBE.getMediaXml(new LunaCollectionId(lcid), mediaId, true).getRestrictedTo());
	}

	@Test
	public void badForgedAndReusedTicketsAndUnknownBatchesAreRefused() throws Exception {
		String list = "/uploaderwebservice/listCollections";
		// A ticket whose nonce and hmac fields are not a real signature.
		refused(call(GET, list, null).header("ticket", "up_user:" + System.currentTimeMillis() + ":2:3"));
		// A properly formed ticket signed with a key whose first four characters are replaced.
		refused(call(GET, list, null).header("ticket", ticket("0123" + key.substring(4))));
		// No ticket header at all.
		refused(call(GET, list, null));
		String once = ticket(key);
		MVC.perform(call(GET, list, null).header("ticket", once)).andExpect(status().isOk());
		// The same ticket accepted once is refused the second time.
		refused(call(GET, list, null).header("ticket", once));

		// An unknown batch gives an empty batch with id 0, not an error.
		MVC.perform(get("getMediaBatchById").param("mediaBatchId", "987654321"))
			.andExpect(content().string(containsString("<batchId>0</batchId>")));
		ImageResFileList files = new ImageResFileList();
		files.setImageResFiles(Collections.singletonList(new ImageResFile(1, "lost.jpg", 1, "JPEG", 10, 10)));
		// Adding files to an unknown batch reports failure in the LunaStatus header.
		post("addMediaFilesData", "batchId", 987654321L, "imageResFileList", files)
			.andExpect(header().string("LunaStatus", "could not create media!"));
		BatchRestrictionOptions options = new BatchRestrictionOptions();
		options.setBatchId(987654321L);
		// Storing a restriction for an unknown batch raises an exception through MockMvc, carrying
		// the batch id in its message.
		try {
			post("updateRestriction", "options", options);
			fail("restriction of an unknown batch stored");
		} catch (Exception e) {
			assertThat(e.getMessage(), containsString("Batch 987654321 not found"));
		}
	}

	/** The ticket aspect answers 403 "Invalid Ticket!" and stops the request before the handler. */
	private static void refused(MockHttpServletRequestBuilder request) throws Exception {
		// A one-element array holds the request, because the lambda can only capture an
		// effectively final variable, and the request is needed after perform has thrown.
		MockHttpServletRequest[] sent = new MockHttpServletRequest[1];
		try {
			// The post-processor records the request and returns it unchanged.
			MVC.perform(request.with(r -> sent[0] = r));
			fail("handled with an invalid ticket");
		} catch (Exception expected) {
			// MockMvc keeps its MvcResult as a request attribute, so the response can be checked
			// even though perform threw.
			MvcResult r = (MvcResult) sent[0].getAttribute("org.springframework.test.web.servlet.MockMvc.MVC_RESULT_ATTRIBUTE");
			assertEquals(403, r.getResponse().getStatus());
			assertEquals("Invalid Ticket!", r.getResponse().getHeader("LunaStatus"));
		}
	}
}
