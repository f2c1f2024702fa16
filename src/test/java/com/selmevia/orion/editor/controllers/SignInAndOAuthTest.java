/*
 * Drives the editor's web layer through the shared MockMvc to check sign-in and its refusals, the
 * user and credential look-ups, and a full OAuth 1.0a round trip. The accounts are set up once
 * before any test, and each test then works with its own MockHttpSession objects; reusing one
 * session across calls is what carries a sign-in, or a remembered target page, from one request to
 * the next. The OAuth test runs its steps in a fixed order: it creates a developer app, reads the
 * consumer key and secret from the model, and gets a request token. It then fails to get an access
 * token, authorizes by form login, gets the access token, pings as the authorizing user, and sees
 * a ping signed with the wrong secret refused. signed() turns an OAuthAccessor's current tokens
 * into a signed GET request.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.EditorWeb.signIn;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Editor jobs through the dispatcher context behind its Shiro chains: signing in (and the refusals), the
 * user and credential look-ups of the sharing dialogs, the OAuth 1.0a provider and the developer apps.
 */
public class SignInAndOAuthTest {

	/**
	 * The four accounts differ only in the permission strings given after the password, and the
	 * assertions below depend on that: the reader has none, the librarian has access:library, the
	 * manager also has access:collectionmanager, and the dev also has entity rights.
	 */
	@BeforeClass
	public static void users() {
		EditorWeb.user("sio_reader", "pw");
		EditorWeb.user("sio_librarian", "pw", "access:library");
		EditorWeb.user("sio_manager", "pw", "access:library", "access:collectionmanager");
		EditorWeb.user("sio_dev", "pw", "access:library", "create,delete,edit,read:entity");
	}

	@Test
	public void signInNeedsTheLibraryPermissionAndCollectionPagesTheManagers() throws Exception {
		// With no session, a protected collection page redirects to the login page.
		MVC.perform(call(GET, "/collection/collections", null)).andExpect(redirectedUrl("/editor/e/login"));
		// A wrong password gives a 401 and forwards to the login JSP instead of redirecting.
		MVC.perform(call(POST, "/login", new MockHttpSession()).param("username", "sio_librarian").param("password", "bad"))
			.andExpect(status().isUnauthorized()).andExpect(forwardedUrl("/WEB-INF/editor/jsp/login.jsp"));
		// The reader's password is accepted, so the model says logged in, but without
		// access:library the answer is a 200 page rather than a redirect into the editor.
		MVC.perform(call(POST, "/login", new MockHttpSession()).param("username", "sio_reader").param("password", "pw"))
			.andExpect(status().isOk()).andExpect(model().attribute("isUserLoggedIn", true));

		// This session object is reused below, so the sign-in made with it holds for the following
		// requests.
		MockHttpSession librarian = new MockHttpSession();
		// Nothing was requested before signing in, so the redirect goes to the editor's root.
		MVC.perform(call(POST, "/login", librarian).param("username", "sio_librarian").param("password", "pw"))
			.andExpect(redirectedUrl("http://localhost/editor/e/"));
		MVC.perform(call(GET, "/", librarian)).andExpect(redirectedUrl("/editor/e/media/get")); // the editor's home
		// The librarian lacks access:collectionmanager, so the collection page sends it to the
		// editor home and not to the login page.
		MVC.perform(call(GET, "/collection/collections", librarian)).andExpect(redirectedUrl("/editor/e/media/get"));

		// the manager asked for a collection page first: signed in, back to it
		MockHttpSession manager = new MockHttpSession();
		// This refused request is what makes the login below return to the collection page and not
		// to the editor root.
		MVC.perform(call(GET, "/collection/collections", manager)).andExpect(redirectedUrl("/editor/e/login"));
		MVC.perform(call(POST, "/login", manager).param("username", "sio_manager").param("password", "pw"))
			.andExpect(redirectedUrl("http://localhost/editor/e/collection/collections"));
	}

	@Test
	public void usersAndCredentialsAreLookedUp() throws Exception {
		MockHttpSession s = signIn("sio_librarian", "pw");
		// The prefix limits the list to this class's accounts, and the quotes in the matcher
		// require whole JSON string values.
		MVC.perform(call(GET, "/login/userList", s).param("prefix", "sio_"))
			.andExpect(content().string(containsString("\"sio_manager\""))).andExpect(content().string(containsString("\"sio_dev\"")));
		MVC.perform(call(GET, "/login/credentialList", s)).andExpect(content().string(containsString("Public")));
	}

	@Test
	public void developerAppGetsTokensIsAuthorizedAndPings() throws Exception {
		MockHttpSession dev = signIn("sio_dev", "pw");
		// An empty callbackURL is accepted when the app is created.
		MVC.perform(call(POST, "/developers/create", dev).param("appName", "Sio App").param("shortDescription", "test app")
			.param("callbackURL", "")).andExpect(model().attribute("created", true));
		// A name that differs from the existing one only in letter case is refused.
		MVC.perform(call(POST, "/developers/create", dev).param("appName", "SIO APP").param("callbackURL", ""))
			.andExpect(model().attribute("error", "App name already exists."));
		List<?> apps = (List<?>) MVC.perform(call(GET, "/developers/apps", dev)).andReturn().getModelAndView().getModel()
			.get("appList");
		// Exactly one app shows that the refused duplicate was not stored.
		assertEquals(1, apps.size());
		net.oauth.OAuthConsumer app = (net.oauth.OAuthConsumer) apps.get(0);
		MVC.perform(call(GET, "/developers/app/" + app.getConsumerId(), dev)).andExpect(status().isOk());

		// The accessor keeps the consumer key and secret and, step by step, the request token, the
		// access token and the current token secret used in signing.
		OAuthAccessor client = new OAuthAccessor(new OAuthConsumer("", app.getConsumerKey(), app.getConsumerSecret(), null));
		// The provider answers in form encoding, which decodeForm splits into pairs and newMap
		// turns into a map.
		Map<String, String> token = OAuth.newMap(OAuth.decodeForm(MVC.perform(signed(client, "/oauth/request_token"))
			.andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
		client.requestToken = token.get("oauth_token");
		// The request token's secret must be set here, because the next signature is computed with
		// it.
		client.tokenSecret = token.get("oauth_token_secret");

		// not yet authorized: no access token
		MVC.perform(signed(client, "/oauth/access_token", "oauth_token", client.requestToken))
			.andExpect(status().isUnauthorized()).andExpect(content().string("oauth_problem=permission_denied"));
		// Authorizing happens in a fresh session by posting the dev's credentials together with
		// the request token.
		MVC.perform(call(POST, "/oauth/authorize", new MockHttpSession()).param("oauth_token", client.requestToken)
			.param("oauth_callback", "none").param("username", "sio_dev").param("password", "pw"))
			.andExpect(content().string(containsString("You have successfully authorized")));
		// The same request token, now authorized, is exchanged for an access token.
		token = OAuth.newMap(OAuth.decodeForm(MVC.perform(signed(client, "/oauth/access_token", "oauth_token",
			client.requestToken)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString()));
		client.accessToken = token.get("oauth_token");
		// The access token's secret replaces the request token's, since later signatures are
		// computed with it.
		client.tokenSecret = token.get("oauth_token_secret");
		assertNotNull(client.accessToken);

		MVC.perform(signed(client, "/oauth/ping")).andExpect(content().string(containsString("[Your UserId:sio_dev]")));
		// The forger sends the same key and tokens but a different consumer secret, so its HMAC
		// does not match and the provider reports signature_invalid.
		OAuthAccessor forger = new OAuthAccessor(new OAuthConsumer("", app.getConsumerKey(), "wrong-secret", null));
		forger.accessToken = client.accessToken;
		forger.tokenSecret = client.tokenSecret;
		MVC.perform(signed(forger, "/oauth/ping")).andExpect(status().isUnauthorized())
			.andExpect(header().string("WWW-Authenticate", containsString("signature_invalid")));
	}

	/** A GET of the OAuth client, signed (HMAC-SHA1) as the provider sees the URL. */
	private static MockHttpServletRequestBuilder signed(OAuthAccessor client, String path, String... params) throws Exception {
		// The URL is signed with the /editor/e prefix because the provider checks the signature
		// against the full request URL, while call() is given only the path; params are name/value
		// pairs such as "oauth_token", token.
		OAuthMessage m = client.newRequestMessage("GET", "http://localhost/editor/e" + path, OAuth.newList(params));
		MockHttpServletRequestBuilder b = call(GET, path, null);
		// Every message parameter, the oauth_* ones and the signature included, is sent as a
		// request parameter rather than in an Authorization header.
		for (Map.Entry<String, String> p : m.getParameters()) {
			b.param(p.getKey(), p.getValue());
		}
		return b;
	}
}
