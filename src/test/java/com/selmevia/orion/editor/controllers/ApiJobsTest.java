/*
 * Drives the editor's REST API as an OAuth 1.0a client. The class setup makes two collections and
 * a user who may create, delete, edit and read entities only in the first of them. It then
 * registers an app for that user through the developer pages and runs the token exchange. Each
 * test sends HMAC-signed requests built by signed() and checks the status codes, the bodies and
 * the records stored behind them. BackgroundJobsTest reuses newCollection, media, TOKEN and
 * INSCRIBE, so the manager session and template are shared across both classes.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.EditorWeb.signIn;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.inscribe.service.OAuthConsumerService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.security.oauth.LunaOAuthProvider;
import com.selmevia.test.WebApps;

/**
 * Editor jobs through the dispatcher context: an OAuth client, authorized by a resource owner for one
 * collection, uses the REST API (ApiController behind OAuthAuthenticationAspect) to list, create, read, update and
 * delete records and to map media to them; the refusals (bad signature, collection not granted); and the consumers
 * stored in the database that OAuthController.init() hands to the provider.
 */
public class ApiJobsTest {

	/**
	 * The start time in milliseconds, written in base 36 as a short lowercase string. It is
	 * appended to every collection, template, app and file name, so that repeated runs against the
	 * same database never reuse a name.
	 */
	static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The editor service bean named "inscribe", taken from the parent of the editor's web context.
	 * The tests read stored records through it to confirm what the HTTP responses claim.
	 */
	static final Editor INSCRIBE = WebApps.editor().getParent().getBean("inscribe", Editor.class);
	/**
	 * Session of api_manager. The first newCollection call creates it and every later call reuses
	 * it, including calls from BackgroundJobsTest.
	 */
	private static MockHttpSession manager;
	/**
	 * Id of the collection named in the owner's entity permissions; the client may use only this
	 * one.
	 */
	private static String granted;
	/**
	 * Id of a second collection that the owner has no entity permission on. It must show up as
	 * refused and must be absent from the ping listing.
	 */
	private static String other;
	/**
	 * After setup, holds the app's consumer key and secret plus the owner's access token and token
	 * secret. Every later signed() call signs with these.
	 */
	private static OAuthAccessor client;

	@BeforeClass
	public static void collectionsAndAnAuthorizedClient() throws Exception {
		// Both collections must exist before the user is created, because the permission string
		// embeds the granted collection's id.
		granted = newCollection("Api " + TOKEN);
		other = newCollection("Api other " + TOKEN);
		// The entity permissions name only the granted collection, and the refusal test for the
		// other collection relies on that.
		EditorWeb.user("api_owner", "pw", "access:library", "create,delete,edit,read:entity:" + granted);
		MockHttpSession owner = signIn("api_owner", "pw");
		// Registers an app with an empty callback URL; the developer page stores its generated key
		// and secret.
		MVC.perform(call(POST, "/developers/create", owner).param("appName", "Api " + TOKEN).param("callbackURL", ""));
		// Reads the app back from the "appList" model attribute and takes the first entry, i.e.
		// the owner's only app.
		OAuthConsumer app = (OAuthConsumer) ((List<?>) MVC.perform(call(GET, "/developers/apps", owner)).andReturn()
			.getModelAndView().getModel().get("appList")).get(0);
		// A client-side consumer built with an empty callback URL, no service provider, and the
		// key and secret the provider issued.
		client = new OAuthAccessor(new OAuthConsumer("", app.getConsumerKey(), app.getConsumerSecret(), null));
		// Runs last because the token exchange needs the registered key and secret.
		tokens(client, "api_owner");
	}

	/** A new collection of a new template (fields as a new template has them: "filename"), made by a manager. */
	static String newCollection(String name) throws Exception {
		// Uses the template ApiTpl+TOKEN, which the first call of the two-argument form creates.
		return newCollection(name, "ApiTpl" + TOKEN);
	}

	/** A new collection of the template, made by a manager. */
	static synchronized String newCollection(String name, String template) throws Exception {
		// Only on the first call: adds a manager allowed to create collections and templates,
		// signs it in, and creates the shared template.
		if (manager == null) {
			EditorWeb.user("api_manager", "pw", "access:library", "access:collectionmanager", "access:templatemanager",
				"create,edit,delete,read:collection", "create,edit,delete:template");
			manager = signIn("api_manager", "pw");
			MVC.perform(call(POST, "/template/new/creation", manager).param("templateName", "ApiTpl" + TOKEN));
		}
		// Posts the collection-creation form with its optional fields left empty. The handler
		// answers with a redirect to the new collection's page.
		String url = MVC.perform(call(POST, "/collection/new/creation", manager).param("collectionName", name)
			.param("templateName", template).param("titleField", "filename").param("shortDescription", "")
			.param("oaiFieldMappings", "").param("buyLinkParamName", "").param("buyLinkParamSrcField", "")
			.param("buyButtonCustomText", "")).andReturn().getResponse().getRedirectedUrl();
		// The redirect is "/editor/e/collection/" followed by the new id, so stripping that prefix
		// leaves the id itself.
		return url.substring("/editor/e/collection/".length());
	}

	/** The OAuth 1.0a dance: request token, authorized by the user, exchanged for an access token. */
	private static void tokens(OAuthAccessor c, String username) throws Exception {
		// Step one: a signed GET with no token. The form-encoded response is decoded into a map
		// holding oauth_token and oauth_token_secret.
		Map<String, String> t = OAuth.newMap(OAuth.decodeForm(MVC.perform(signed(c, GET, "/oauth/request_token", null))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
		c.requestToken = t.get("oauth_token");
		// The request-token secret must become the accessor's tokenSecret, or the access-token
		// request below would be signed with the wrong key.
		c.tokenSecret = t.get("oauth_token_secret");
		// The user approves the request token by posting credentials from a fresh anonymous
		// session. No status is checked here; the 200 on the next step shows the approval took
		// effect.
		MVC.perform(call(POST, "/oauth/authorize", new MockHttpSession()).param("oauth_token", c.requestToken)
			.param("oauth_callback", "none").param("username", username).param("password", "pw"));
		// Step three passes the approved request token explicitly as oauth_token and expects the
		// access token in return.
		t = OAuth.newMap(OAuth.decodeForm(MVC.perform(signed(c, GET, "/oauth/access_token", null, "oauth_token",
			c.requestToken)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
		// From here the accessor carries the access token and its secret, and newRequestMessage
		// signs every later API call with them.
		c.accessToken = t.get("oauth_token");
		c.tokenSecret = t.get("oauth_token_secret");
	}

	/** A request of the OAuth client, signed (HMAC-SHA1) as the provider sees the URL; an XML body if given. */
	private static MockHttpServletRequestBuilder signed(OAuthAccessor c, HttpMethod method, String path, String body,
		String... params) throws Exception {
		OAuthMessage m = c.newRequestMessage(method.name(), "http://localhost/editor/e" + path, OAuth.newList(params));
		MockHttpServletRequestBuilder b = call(method, path, null);
		// The signed parameters, including oauth_signature and any extra pairs, are sent as
		// request parameters rather than in an Authorization header.
		for (Map.Entry<String, String> p : m.getParameters()) {
			b.param(p.getKey(), p.getValue());
		}
		// A non-form XML body is not part of an OAuth 1.0 signature base, so it is attached after
		// signing and only gets a content type.
		return body == null ? b : b.contentType("application/xml").content(body);
	}

	/**
	 * The smallest record body the API accepts for the new template: only the filename field.
	 */
	private static String record(String filename) {
		return "<record><filename>" + filename + "</filename></record>";
	}

	@Test
	public void clientListsCreatesReadsUpdatesMapsAndDeletesRecords() throws Exception {
		String api = "/api/collections/" + granted;
		// The ping response lists the collections the token may use: the granted one appears and
		// the other does not.
		MVC.perform(signed(client, GET, "/api/ping", null)).andExpect(status().isOk())
			.andExpect(content().string(containsString(granted))).andExpect(content().string(not(containsString(other))));

		// POSTing to the collection URL creates a record and returns XML that carries its
		// recordId.
		String created = MVC.perform(signed(client, POST, api, record("api-" + TOKEN + ".tif")))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// If the body has no recordId element, the regex matches nothing and leaves the whole body
		// unchanged. The digit check then fails with that body as its message.
		String id = created.replaceAll("(?s).*<recordId>([^<]+)</recordId>.*", "$1");
		assertTrue(created, id.matches("\\d+"));
		MVC.perform(signed(client, GET, api + "/records/" + id, null))
			.andExpect(content().string(containsString("api-" + TOKEN + ".tif")));
		MVC.perform(signed(client, GET, api, null)).andExpect(content().string(containsString(id)));

		// PUT replaces the filename of the same record id; the GET that follows shows the new
		// name.
		MVC.perform(signed(client, HttpMethod.PUT, api + "/records/" + id, record("renamed-" + TOKEN + ".tif")))
			.andExpect(status().isOk());
		MVC.perform(signed(client, GET, api + "/records/" + id, null))
			.andExpect(content().string(containsString("renamed-" + TOKEN + ".tif")));

		// The medium is created directly in the services, so only the mapping itself goes through
		// the API.
		long mediaId = media(granted, "api-" + TOKEN + ".jpg");
		MVC.perform(signed(client, POST, api + "/mappings/record/" + id + "/media/" + mediaId, null))
			.andExpect(status().isOk());
		// Mapped media ids are stored as strings, so the numeric id is converted before matching.
		assertThat(INSCRIBE.getRecord(new LunaCollectionId(granted), id, null).getMappedMedias(),
			hasItem(String.valueOf(mediaId)));
		MVC.perform(signed(client, GET, api + "/media/" + mediaId, null)).andExpect(status().isOk())
			.andExpect(content().string(containsString(String.valueOf(mediaId))));

		// After the API delete, the service returns null for the record and the API answers 404.
		MVC.perform(signed(client, HttpMethod.DELETE, api + "/records/" + id, null)).andExpect(status().isOk());
		assertNull(INSCRIBE.getRecord(new LunaCollectionId(granted), id, null));
		MVC.perform(signed(client, GET, api + "/records/" + id, null)).andExpect(status().isNotFound());
	}

	/** A media of the collection, stored as the media processor leaves it and saved in the editor. */
	static long media(String lcid, String filename) throws Exception {
		// Builds a medium in batch 7100 with one 96×64 JPEG resolution. MediaService creates its
		// row and supplies the id, then the editor saves it as api_manager with status "uploaded".
		// The index is committed so searches by id or by batch and file name find it;
		// aMediumIsReadByBatchAndFileName depends on the fixed batch 7100.
		LunaCollectionId id = new LunaCollectionId(lcid);
		Media media = new Media(id, 0, 1, new Lps(id, 7100, 1), filename);
		media.addImageResolution(1, filename, 0, "JPEG", 96, 64);
		media.setBatchId(7100);
		media.setMediaId(WebApps.editor().getBean(MediaService.class).createMedia(media));
		User user = new User();
		user.setUsername("api_manager");
		INSCRIBE.saveMedia(id, new MediaVo(media), user, "uploaded", true);
		INSCRIBE.commitIndex();
		return media.getMediaId();
	}

	@Test
	public void forgedSignaturesAndCollectionsNotGrantedAreRefused() throws Exception {
		// Same consumer key and the real access token and token secret, but a wrong consumer
		// secret. The HMAC key therefore differs and the signature cannot verify.
		OAuthAccessor forger = new OAuthAccessor(new OAuthConsumer("", client.consumer.consumerKey, "wrong", null));
		forger.accessToken = client.accessToken;
		forger.tokenSecret = client.tokenSecret;
		// Reads and writes signed this way both get 403, and the read's body says "Authorization
		// failed!".
		MVC.perform(signed(forger, GET, "/api/collections/" + granted, null)).andExpect(status().isForbidden())
			.andExpect(content().string(containsString("Authorization failed!")));
		MVC.perform(signed(forger, POST, "/api/collections/" + granted, record("forged.tif")))
			.andExpect(status().isForbidden());
		// A correctly signed client is still refused with 403, on both read and write, for a
		// collection outside its permissions.
		MVC.perform(signed(client, GET, "/api/collections/" + other, null)).andExpect(status().isForbidden());
		MVC.perform(signed(client, POST, "/api/collections/" + other, record("other.tif"))).andExpect(status().isForbidden());
	}

	@Test
	public void aMediumIsReadByBatchAndFileName() throws Exception {
		long mediaId = media(granted, "byname-" + TOKEN + ".jpg");
		// 7100 is the batch that media() always assigns, and the file name path segment keeps its
		// ".jpg" extension.
		MVC.perform(signed(client, GET, "/api/collections/" + granted + "/batch/7100/filename/byname-" + TOKEN + ".jpg", null))
			.andExpect(status().isOk()).andExpect(content().string(containsString(String.valueOf(mediaId))));
	}

	@Test
	public void aSignedRequestPassesAfterARefusedOneOfItsSession() throws Exception {
		// Same forged signature as the refusal test, but sent in a session that the valid client
		// then reuses.
		OAuthAccessor forger = new OAuthAccessor(new OAuthConsumer("", client.consumer.consumerKey, "wrong", null));
		forger.accessToken = client.accessToken;
		forger.tokenSecret = client.tokenSecret;
		MockHttpSession s = new MockHttpSession();
		MVC.perform(signed(forger, GET, "/api/collections/" + granted, null).session(s)).andExpect(status().isForbidden());
		// The refusal must not leave anything in the session that blocks a correctly signed
		// request that follows.
		MVC.perform(signed(client, GET, "/api/collections/" + granted, null).session(s)).andExpect(status().isOk());
	}

	@Test
	public void initLoadsTheStoredConsumersInPlaceOfTheKnownOnes() throws Exception {
		// This consumer is persisted through OAuthConsumerService, with key "stored"+TOKEN and
		// secret "secret"+TOKEN.
		new OAuthConsumerService().createOAuthConsumer(new OAuthConsumer("", "Stored " + TOKEN, "stored" + TOKEN,
			"secret" + TOKEN, null, null, "stored app", System.currentTimeMillis(), null));
		// This consumer is registered only in the provider bean's memory, never in the database.
		WebApps.editor().getParent().getBean(LunaOAuthProvider.class)
			.addConsumer(new OAuthConsumer("", "unstored" + TOKEN, "secret" + TOKEN, null));
		OAuthAccessor unstored = new OAuthAccessor(new OAuthConsumer("", "unstored" + TOKEN, "secret" + TOKEN, null));
		// Before init() the in-memory consumer can obtain a request token.
		MVC.perform(signed(unstored, GET, "/oauth/request_token", null)).andExpect(status().isOk());

		// init() reloads the consumers from the database. The test expects that to drop the
		// in-memory consumer (401 below) and to admit the stored one, which now receives an
		// oauth_token.
		WebApps.editor().getBean(OAuthController.class).init();
		MVC.perform(signed(unstored, GET, "/oauth/request_token", null)).andExpect(status().isUnauthorized());
		OAuthAccessor stored = new OAuthAccessor(new OAuthConsumer("", "stored" + TOKEN, "secret" + TOKEN, null));
		MVC.perform(signed(stored, GET, "/oauth/request_token", null)).andExpect(content().string(containsString("oauth_token=")));
	}
}
