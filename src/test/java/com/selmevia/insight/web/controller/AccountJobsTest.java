/*
 * Drives the web controllers for login, captcha-gated login, registration, password recovery,
 * settings, book pages, external images, short links and widgets through MockMvc calls, then
 * checks views, model attributes, redirects and what INSIGHT has stored. start() runs once before
 * all tests: it writes a two-leaf book file and its page zip, serves that folder through
 * MediaServer, keeps the book's URL in bookUrl and publishes a book and an image into one
 * collection. Each test makes its own users through user(), so the published media, bookUrl and
 * mailPort are the only state tests share. Mail goes to mailPort, except while
 * forgotPasswordMailsANewPassword points it at an SmtpSink and restores it afterwards.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.insight.web.controller.LunaJobs.INSIGHT;
import static com.selmevia.insight.web.controller.LunaJobs.MVC;
import static com.selmevia.insight.web.controller.LunaJobs.SQL;
import static com.selmevia.insight.web.controller.LunaJobs.as;
import static com.selmevia.insight.web.controller.LunaJobs.at;
import static com.selmevia.insight.web.controller.LunaJobs.login;
import static com.selmevia.insight.web.controller.LunaJobs.media;
import static com.selmevia.insight.web.controller.LunaJobs.session;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.insight.core.dao.mail.JavaMailSendEmailDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.tags.WidgetURL;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.test.WebApps;
import com.sun.net.httpserver.HttpServer;

import stubs.media.MediaServer;
import stubs.recaptcha.ReCaptchaServer;

/**
 * The front end's account, book, external image and sharing jobs through the
 * luna servlet context as its XML wires it, logging in through /login, with the rules they rest on. A book's
 * description is served by the media server stand-in, the captcha by the reCAPTCHA stand-in; mail goes to a free port.
 */
public class AccountJobsTest {

	/**
	 * Built by concatenation, BOOK is "ACJ~82~1~1~31" and IMAGE is "ACJ~82~1~2~32"; start()
	 * publishes both into COLL, and the tests send them as the "mid" parameter.
	 */
	private static final String COLL = "ACJ~82~1";
	private static final String BOOK = COLL + "~1~31";
	private static final String IMAGE = COLL + "~2~32";

	/**
	 * Set once in start() and read by the book tests; mailPort is also the port the mail test
	 * restores in its finally block.
	 */
	private static String bookUrl;
	private static int mailPort;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket closes at once so only the
		// number is kept, and no socket in this class is left listening on it.
		try (ServerSocket free = new ServerSocket(0)) {
			mailPort = free.getLocalPort();
		}
		WebApps.luna().getBean("sendEmailDao", JavaMailSendEmailDao.class).setSmtpPort(mailPort);
		// The book description is key=value lines naming pages.zip, two leaves of 800 by 1200 and
		// the mapped labels i and ii; the book tests expect these to give titles such as "Leaf-2
		// Pageii" for leaf 2 mapped to ii.
		File book = new File("target/test-data/acj-media/acj/atlas.book");
		book.getParentFile().mkdirs();
		FileWriter w = new FileWriter(book);
		w.write("title=ACJ Atlas\nzip=pages.zip\nimageFormat=jpg\nleafNumbers=1,2\npageWidths=800,800\npageHeights=1200,1200\nmappedPage=i,ii\n");
		w.close();
		// Each putNextEntry closes the entry before it, and ImageIO.write leaves the stream open,
		// so both blank JPEG leaves land in one archive that is complete only after close().
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(book.getParentFile(), "pages.zip")));
		for (String leaf : new String[] { "0001.jpg", "0002.jpg" }) {
			zip.putNextEntry(new ZipEntry(leaf));
			ImageIO.write(new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB), "jpg", zip);
		}
		zip.close();
		// The server is given the folder above the book's own, so the mediafile path
		// "acj/atlas.book" resolves relative to acj-media; port 0 lets it take any free port, read
		// back from its address.
		bookUrl = "http://127.0.0.1:" + MediaServer.start("127.0.0.1", 0, book.getParentFile().getParentFile()).getAddress().getPort()
				+ "/media?mediafile=acj/atlas.book";
		// Reuses the server URL with only the file name swapped, so the thumbnail is asked of the
		// same server.
		String thumb = bookUrl.replace("atlas.book", "thumb.jpg");
		// The book also carries its urlSource so the book pages can fetch the description; 9282 is
		// passed here and to LunaJobs.user in user().
		PublisherMedia bookMedia = media(BOOK, "Book", "ACJ Atlas", thumb);
		bookMedia.addField("urlSource", bookUrl);
		LunaJobs.publish(COLL, 9282, bookMedia, media(IMAGE, "Image", "ACJ Map", thumb));
	}

	/** A user of the ACJ credentials with a default group (as registering makes one). */
	private static User user(String username) throws Exception {
		// The tests log in with "pw-" followed by the username, so each user made here has that
		// password.
		User user = LunaJobs.user(username, 9282);
		// A group owned by the user is saved first so it has an id to store as the user's default
		// group.
		MediaGroup g = new MediaGroup();
		g.setUserId(user.getId());
		g.setDisplayName(username + " default");
		INSIGHT.saveMediaGroup(g);
		user.setDefaultGroupId(g.getId());
		INSIGHT.saveUser(user);
		// Reread by name so the caller gets the stored user with its default group id set.
		return INSIGHT.getUser(username);
	}

	/**
	 * Gives null when nothing or something other than a User is stored under the
	 * authenticated-entity attribute, which is how the tests read "not logged in".
	 */
	private static User sessionUser(MockHttpSession s) {
		Object entity = s.getAttribute(SessionManager.SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
		return entity instanceof User ? (User) entity : null;
	}

	// ---------------- log in and out

	@Test
	public void logInWithTheFormAndOut() throws Exception {
		// Order matters: a wrong password must leave no user in the session before the right one
		// logs in, and logout must invalidate this session before a new one is tried.
		user("acj_reader");
		MockHttpSession s = session();
		as(s, "/login").andExpect(view().name("loginView"));
		as(s, "/login", "username", "acj_reader", "password", "wrong").andExpect(view().name("loginView"))
				.andExpect(model().attribute("loginMessage", "login.authenticationFailure.message"));
		assertNull(sessionUser(s));
		as(s, "/login", "username", "acj_reader", "password", "pw-acj_reader").andExpect(redirectedUrl("http://localhost/luna/servlet"));
		assertEquals("acj_reader", sessionUser(s).getUsername());
		// The logged-in user's first media collection is the one start() published into.
		assertEquals(COLL, sessionUser(s).getMediaCollections().get(0).getId());
		as(s, "/settings").andExpect(view().name("userSettingsView"));

		as(s, "/logout").andExpect(view().name("loginView")).andExpect(model().attribute("loginMessage", "logout.message"));
		assertTrue(s.isInvalid());
		MockHttpSession after = session();
		// A new session with no login is forwarded to the login page rather than shown the
		// settings.
		as(after, "/settings").andExpect(forwardedUrl("/servlet/login"));
	}

	@Test
	public void anXhrLogInAndOutAnswerJson() throws Exception {
		// With the XMLHttpRequest header the same URLs answer JSON: 401 with successful false on a
		// bad password, and the login state otherwise.
		user("acj_xhr");
		MockHttpSession s = session();
		MVC.perform(at("/login", s, "username", "acj_xhr", "password", "bad").header("X-Requested-With", "XMLHttpRequest"))
				.andExpect(status().isUnauthorized()).andExpect(content().string(containsString("\"successful\":false")));
		MVC.perform(at("/login", s, "username", "acj_xhr", "password", "pw-acj_xhr").header("X-Requested-With", "XMLHttpRequest"))
				.andExpect(status().isOk()).andExpect(content().string(containsString("\"loggedIn\":true")))
				.andExpect(content().string(containsString("\"username\":\"acj_xhr\"")));
		MVC.perform(at("/logout", s).header("X-Requested-With", "XMLHttpRequest"))
				.andExpect(content().string(containsString("\"loggedIn\":false")));
	}

	@Test
	public void afterTheAllowedFailuresOnlyTheRightCaptchaAnswerLogsIn() throws Exception {
		// With two failures allowed, the five attempts trace as: bad (no captcha shown), bad
		// (captcha shown), right password without captcha (refused), right password with a wrong
		// word (refused), bad password with the right word (refused).
		user("acj_captcha");
		SQL.update("INSERT INTO APPLICATIONCONFIGURATION (NAME, ITEMVALUE) VALUES ('recaptchaPublicKey', 'acj-public'),"
				+ " ('recaptchaPrivateKey', 'acj-private'), ('recaptchaAllowedFailedAttempts', '2')");
		// Overriding word() fixes the expected captcha answer to "acj7ok".
		HttpServer captcha = new ReCaptchaServer() {
			protected String word() {
				return "acj7ok";
			}
		}.start("127.0.0.1", 0);
		// Keeps the previous proxy settings so the finally block can put them back.
		String[] proxy = proxy("127.0.0.1", String.valueOf(captcha.getAddress().getPort()));
		try {
			MockHttpSession s = session();
			as(s, "/login", "username", "acj_captcha", "password", "bad").andExpect(model().attributeDoesNotExist("recaptchaPublicKey"));
			as(s, "/login", "username", "acj_captcha", "password", "bad").andExpect(model().attribute("recaptchaPublicKey", "acj-public"));
			as(s, "/login", "username", "acj_captcha", "password", "pw-acj_captcha").andExpect(view().name("loginView"));
			// Each attempt fetches a new challenge id before answering it.
			as(s, "/login", "username", "acj_captcha", "password", "pw-acj_captcha", "recaptcha_challenge_field", challenge(captcha),
					"recaptcha_response_field", "wrong1").andExpect(model().attribute("recaptchaPublicKey", "acj-public"));
			as(s, "/login", "username", "acj_captcha", "password", "bad", "recaptcha_challenge_field", challenge(captcha),
					"recaptcha_response_field", "acj7ok").andExpect(view().name("loginView"));
			assertNull(sessionUser(s));
			// All five attempts count as failures, including those with the right password but no
			// or a wrong captcha answer.
			assertEquals(5, INSIGHT.getFailedLoginAttempt("acj_captcha").getNumberOfFailedAttempt());
			// The answer is sent in upper case and still logs in, so the check against "acj7ok"
			// ignores case.
			as(s, "/login", "username", "acj_captcha", "password", "pw-acj_captcha", "recaptcha_challenge_field", challenge(captcha),
					"recaptcha_response_field", "ACJ7OK").andExpect(redirectedUrl("http://localhost/luna/servlet"));
			assertEquals("acj_captcha", sessionUser(s).getUsername());
		} finally {
			// Config rows, proxy and server are undone in finally so a failed assertion leaves no
			// captcha setting for other tests.
			SQL.update("DELETE FROM APPLICATIONCONFIGURATION WHERE NAME LIKE 'recaptcha%'");
			proxy(proxy);
			captcha.stop(0);
		}
		// A successful login removes the user's failed-attempt record.
		assertNull(INSIGHT.getFailedLoginAttempt("acj_captcha"));
	}

	/** A new challenge's id, from the script the stand-in serves the login form for the public key. */
	private static String challenge(HttpServer captcha) throws Exception {
		// The challenge script is requested with the public key configured in the test.
		URL script = new URL("http://127.0.0.1:" + captcha.getAddress().getPort() + "/challenge?k=acj-public");
		try (Scanner in = new Scanner(script.openStream(), "UTF-8")) {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// body; the group takes the word characters after the challenge field's value
			// attribute.
			Matcher m = Pattern.compile("challenge_field\" value=\"(\\w+)").matcher(in.useDelimiter("\\A").next());
			assertTrue(m.find());
			return m.group(1);
		}
	}

	/** Sets (null: clears) the JVM's HTTP proxy, through which recaptcha4j's fixed verify URL reaches the stand-in. */
	private static String[] proxy(String... hostAndPort) {
		// For each of the two properties a null clears it and any other value sets it; the
		// previous values (null where unset) are returned, so passing them back undoes the call,
		// e.g. {null, null} clears both.
		String[] names = { "http.proxyHost", "http.proxyPort" }, old = new String[2];
		for (int i = 0; i < 2; i++) {
			old[i] = hostAndPort[i] == null ? System.clearProperty(names[i]) : System.setProperty(names[i], hostAndPort[i]);
		}
		return old;
	}

	// ---------------- log in, then act

	@Test
	public void logInThenAddAnItemOrCloneAGroup() throws Exception {
		// After logging in through /login/addMedia the image is the only id in the user's default
		// group.
		User u = user("acj_actor");
		as(session(), "/login/addMedia", "username", "acj_actor", "password", "pw-acj_actor", "mid", IMAGE)
				.andExpect(status().is3xxRedirection());
		assertEquals(Arrays.asList(IMAGE), INSIGHT.getMediaGroup(u.getDefaultGroupId(), u).getMediaIds());

		// A failed login shows the login view again with addMediaToDefaultGroup true, so the add
		// is offered again.
		as(session(), "/login/addMedia", "username", "acj_actor", "password", "bad", "mid", IMAGE)
				.andExpect(view().name("loginView")).andExpect(model().attribute("addMediaToDefaultGroup", true));

		// A publicly viewable group owned by another user, which acj_actor clones after logging in
		// through /login/cloneGroup.
		MediaGroup open = new MediaGroup();
		open.setUserId(user("acj_sharer").getId());
		open.setDisplayName("ACJ Shared");
		open.setPubliclyViewable(true);
		INSIGHT.saveMediaGroup(open);
		as(session(), "/login/cloneGroup", "username", "acj_actor", "password", "pw-acj_actor", "mgid", String.valueOf(open.getId()),
				"returnUrl", "http://localhost/luna/servlet/groups").andExpect(view().name("editMediaGroupView"))
				.andExpect(model().attribute("cloneGroup", true));
	}

	// ---------------- forgot password, register, settings

	@Test
	public void forgotPasswordMailsANewPassword() throws Exception {
		user("acj_forgetful");
		as(session(), "/forgotPassword").andExpect(view().name("forgotPasswordView"));
		// An address that no user has stays on the form with the failure message.
		as(session(), "/forgotPassword", "email", "nobody@example.org").andExpect(view().name("forgotPasswordView"))
				.andExpect(model().attribute("loginMessage", "login.forgotPasswordEmailFailure.message"));

		JavaMailSendEmailDao mail = WebApps.luna().getBean("sendEmailDao", JavaMailSendEmailDao.class);
		// The sink is bound before the port is swapped, and the finally restores mailPort so later
		// tests keep the shared setting.
		SmtpSink sink = new SmtpSink();
		mail.setSmtpPort(sink.socket.getLocalPort());
		try {
			as(session(), "/forgotPassword", "email", "acj_forgetful@example.org").andExpect(view().name("loginView"))
					.andExpect(model().attribute("loginMessage", "login.forgotPasswordSuccess.message"));
		} finally {
			mail.setSmtpPort(mailPort);
		}
		// The mailed text is searched for "account: " followed by the new password, which must
		// then log the user in.
		Matcher m = Pattern.compile("account: (\\S+)").matcher(sink.await());
		assertTrue(m.find());
		as(session(), "/login", "username", "acj_forgetful", "password", m.group(1)).andExpect(status().is3xxRedirection());
	}

	/** Takes one SMTP conversation on a free port; await() gives what was sent. */
	private static class SmtpSink extends Thread {
		/**
		 * Bound in the field initializer, before the constructor starts the thread, so the port is
		 * known and accepting as soon as the object exists.
		 */
		final ServerSocket socket = new ServerSocket(0);
		final StringBuilder data = new StringBuilder();

		SmtpSink() throws Exception {
			start();
		}

		/**
		 * Greets with 220, answers each command with 250, except DATA with 354 and QUIT with 221;
		 * after DATA every line is collected until a line of "." ends the body and gets 250.
		 */
		public void run() {
			try (Socket c = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				OutputStream out = c.getOutputStream();
				out.write("220 sink\r\n".getBytes());
				boolean body = false;
				for (String line; (line = in.readLine()) != null;) {
					if (body) {
						body = !line.equals(".");
						data.append(line).append('\n');
						// Body lines get no reply; only the terminating "." line is acknowledged.
						out.write(body ? new byte[0] : "250 ok\r\n".getBytes());
					} else {
						body = line.startsWith("DATA");
						out.write((body ? "354 go\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
					}
				}
			} catch (Exception e) {
				// An error is appended to the collected text, so it shows up in the text the test
				// matches against.
				data.append(e);
			}
		}

		String await() throws Exception {
			// Waits at most 10000 ms for the conversation to end, then returns whatever has been
			// collected.
			join(10000);
			return data.toString();
		}
	}

	@Test
	public void registerLogsInWithADefaultGroupAndRefusesTooFastOrTakenNames() throws Exception {
		MockHttpSession s = session();
		// The "comment" value handed out by the form is what the server uses to judge how fast the
		// form came back.
		String fresh = (String) as(s, "/register").andExpect(view().name("registerView")).andReturn().getModelAndView().getModel().get("comment");
		String[] form = { "formSubmit", "true", "comment", fresh, "username", "acj_new", "password", "secret-123", "passwordConfirm",
				"secret-123", "firstName", "Ada", "lastName", "Lovelace", "email", "acj_new@example.org" };
		// Submitting at once with that value is refused and no user is created.
		as(s, "/register", form).andExpect(view().name("registerView"));
		assertNull(INSIGHT.getUser("acj_new"));
		String before = String.valueOf(System.currentTimeMillis() - 20000);
		// Encrypting the same text twice gives different results, so the value cannot be rebuilt
		// by a second call.
		assertNotEquals(PasswordEncryptUtils.encrypt(before, null, null), PasswordEncryptUtils.encrypt(before, null, null));
		// Index 3 is the comment value, replaced by an encrypted time 20000 ms in the past so the
		// submit no longer counts as too fast.
		form[3] = PasswordEncryptUtils.encrypt(before, null, null);
		as(s, "/register", form).andExpect(redirectedUrl("http://localhost/luna/servlet/home"));
		User u = INSIGHT.getUser("acj_new");
		assertEquals("acj_new", sessionUser(s).getUsername());
		assertNotNull(INSIGHT.getMediaGroup(u.getDefaultGroupId(), u));

		// Only the email changes, so the still-taken username gives errors on a new session.
		form[form.length - 1] = "acj_other@example.org";
		as(session(), "/register", form).andExpect(view().name("registerView")).andExpect(model().attributeExists("errors"));
	}

	@Test
	public void viewAndEditMySettings() throws Exception {
		user("acj_settler");
		MockHttpSession s = login("acj_settler");
		as(s, "/settings").andExpect(view().name("userSettingsView")).andExpect(model().attributeExists("userGroups"));
		as(s, "/settings", "formSubmit", "true", "firstName", "Grace", "lastName", "Hopper", "password", "newpass-99", "passwordConfirm", "newpass-99",
				"defaultPageSize", "25", "returnUrl", "http://localhost/luna/servlet/groups")
				.andExpect(redirectedUrl("http://localhost/luna/servlet/groups"));
		User u = INSIGHT.getUser("acj_settler");
		assertEquals("Grace", u.getFirstName());
		assertEquals(25, u.getDefaultPageSize());
		// The stored password is the digest of the new one, not the plain text.
		assertEquals(PasswordEncryptUtils.digest("newpass-99"), u.getPassword());
		// An empty first name is refused with errors in the model.
		as(s, "/settings", "formSubmit", "true", "firstName", "", "lastName", "Hopper", "password", "newpass-99", "passwordConfirm", "newpass-99")
				.andExpect(view().name("userSettingsView")).andExpect(model().attributeExists("errors"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRefusedSettingsSubmitShowsMyGroupsAndTipsAndTheResubmitKeepsThem() throws Exception {
		User u = user("acj_mistyper");
		MockHttpSession s = login("acj_mistyper");
		as(s, "/settings");
		// Mismatched passwords are refused, yet the model still carries the user's groups and the
		// tips messages.
		Map<String, Object> refused = as(s, "/settings", "formSubmit", "true", "firstName", "Ada", "lastName", "Byron", "password", "newpass-11",
				"passwordConfirm", "newpass-22").andExpect(model().attributeExists("errors")).andReturn().getModelAndView().getModel();
		int group = ((List<MediaGroup>) refused.get("userGroups")).get(0).getId();
		String tip = ((List<String>) refused.get("tipsMessages")).get(1);
		// Empty passwords leave the password unchanged; sending tip index 1 of the three tips
		// stores "010", the second flag set.
		as(s, "/settings", "formSubmit", "true", "firstName", "Ada", "lastName", "Byron", "password", "", "passwordConfirm", "",
				"defaultGroupId", String.valueOf(group), "displayHelpfulTips", tip).andExpect(status().is3xxRedirection());
		User saved = INSIGHT.getUser("acj_mistyper");
		// The only group is the default one, so the default group id is unchanged.
		assertEquals(u.getDefaultGroupId(), saved.getDefaultGroupId());
		assertEquals("010", saved.getDisplayHelpfulTips());
	}

	// ---------------- books

	@Test
	public void bookDetailsAndReader() throws Exception {
		MockHttpSession s = login(user("acj_bookworm").getUsername());
		// The book details come back as JSON with the title and totalLeafs "2", from the two leaf
		// numbers.
		as(s, "/book/details", "bookUrl", bookUrl).andExpect(content().string(containsString("ACJ Atlas")))
				.andExpect(content().string(containsString("\"totalLeafs\":\"2\"")));
		as(s, "/book/view/" + BOOK, "mid", BOOK).andExpect(view().name("bookView"))
				.andExpect(model().attribute("media", notNullValue()));
	}

	@Test
	public void aBooksPageGridListsItsPagesServedFromTheZip() throws Exception {
		MockHttpSession s = login(user("acj_leafer").getUsername());
		MediaSearchResult grid = (MediaSearchResult) as(s, "/book/pages/" + BOOK, "mid", BOOK).andExpect(view().name("bookPagesThumbnailView"))
				.andReturn().getModelAndView().getModel().get("searchResult");
		// One result per leaf; the second is leaf 2 with label ii.
		assertEquals(2, grid.getSize());
		Media second = (Media) grid.getResults().get(1);
		assertEquals("Leaf-2  Pageii", second.getDisplayTitle());
		// Page indexes are zero-based, so the second leaf's largest size asks for page=1.
		assertTrue(second.getUrlSize3(), second.getUrlSize3().endsWith("/" + BOOK + "?page=1"));
		// The smallest size is scaled from the 800-pixel leaf to 50 pixels wide.
		assertEquals(50, ImageIO.read(new URL(second.getUrlSize0())).getWidth());
		as(s, "/book/thumbnails", "mid", BOOK).andExpect(content().string(containsString("Leaf-1  Pagei")));
	}

	@Test
	public void aBookPageLandsInMyDefaultGroupAlsoRightAfterLogIn() throws Exception {
		User u = user("acj_paginator");
		MockHttpSession s = login("acj_paginator");
		// pageId=1 adds the second page as ExternalMedia titled by the book and described by its
		// leaf and label.
		as(s, "/book/addPage?pageId=1", "mid", BOOK).andExpect(content().string(containsString("SUCCESS")));
		Media page = INSIGHT.getMedia(u.getCredentials(), INSIGHT.getMediaGroup(u.getDefaultGroupId(), u).getMediaIds().get(0));
		assertEquals("ACJ Atlas", page.getDisplayTitle());
		assertEquals("Leaf-2  Pageii", ((ExternalMedia) page).getDescription());
		// the group page lists the page, though the group holds no media of a collection
		MediaSearchResult group = (MediaSearchResult) as(s, "/view/group/" + u.getDefaultGroupId()).andReturn().getModelAndView()
				.getModel().get("searchResult");
		assertEquals("Leaf-2  Pageii", ((ExternalMedia) group.getResults().get(0)).getDescription());

		User v = user("acj_latecomer");
		// Through /login/addPage the page is added right after the login, here pageId=0, the first
		// leaf.
		as(session(), "/login/addPage?pageId=0", "username", "acj_latecomer", "password", "pw-acj_latecomer", "mid", BOOK)
				.andExpect(status().is3xxRedirection());
		List<String> ids = INSIGHT.getMediaGroup(v.getDefaultGroupId(), v).getMediaIds();
		assertEquals(1, ids.size());
		assertEquals("Leaf-1  Pagei", ((ExternalMedia) INSIGHT.getMedia(v.getCredentials(), ids.get(0))).getDescription());
	}

	// ---------------- external images

	@Test
	public void onlineMediaSearchAndSavingAnExternalImage() throws Exception {
		// Without a login the search is forwarded to the login page.
		as(session(), "/onlineMediaSearch", "tag", "harbour").andExpect(forwardedUrl("/servlet/login"));
		User u = user("acj_collector");
		MockHttpSession s = login("acj_collector");
		as(s, "/onlineMediaSearch", "tag", "harbour").andExpect(view().name("onlineMediaSearchView"))
				.andExpect(model().attribute("tag", "harbour"));
		as(s, "/onlineMediaSearch/save", "title", "ACJ Lighthouse", "objectId", "ext-77", "objectOwnerId", "harbour_photos",
				"urlSize0", "http://example.org/t.jpg", "urlSize1", "http://example.org/s.jpg", "urlSize2", "http://example.org/m.jpg",
				"urlSize3", "http://example.org/l.jpg", "urlSize4", "http://example.org/x.jpg", "originatingUrl", "http://example.org/p",
				"copyright", "CC", "desc", "a lighthouse").andExpect(content().string(containsString("SUCCESS")));
		// The saved image becomes the first id in the user's default group.
		String id = INSIGHT.getMediaGroup(u.getDefaultGroupId(), u).getMediaIds().get(0);
		assertEquals("ACJ Lighthouse", INSIGHT.getMedia(u.getCredentials(), id).getDisplayTitle());
	}

	// ---------------- short links and widgets

	@Test
	public void createFollowAndDeleteAShortLink() throws Exception {
		MockHttpSession s = session();
		String url = "http://library.example.org/luna/servlet/view/search?q=acj";
		String body = as(s, "/tinyUrl/add", "mappedUrl", url).andReturn().getResponse().getContentAsString();
		// The add answers JSON whose message is the token, made of word characters.
		Matcher m = Pattern.compile("\"message\":\"(\\w+)\"").matcher(body);
		assertTrue(body, m.find());
		as(s, "/t/" + m.group(1)).andExpect(redirectedUrl(url));
		as(s, "/tinyUrl/remove", "token", m.group(1)).andExpect(status().isOk());
		assertNull(INSIGHT.getTinyUrl(m.group(1)));
		// A removed token redirects to the servlet root instead of the mapped URL.
		as(s, "/t/" + m.group(1)).andExpect(redirectedUrl("/luna/servlet"));

		// A javascript: URL gets an empty message, so no token is made.
		as(s, "/tinyUrl/add", "mappedUrl", "javascript:alert(1)").andExpect(content().string(containsString("\"message\":\"\"")));
		as(s, "/widget/create").andExpect(view().name("widgetCreatorView"));
	}

	@Test
	public void theWidgetCreatorsUrlIsEscapedOnceAndItsSimpleAndTickerCodesGiveThoseWidgets() throws Exception {
		MockHttpSession s = session();
		MvcResult r = as(s, "/widget/view/all", "widgetType", "thumbnail", "embedded", "true").andExpect(view().name("widgetCreatorView"))
				.andReturn();
		// the tag widgetCreatorView.jsp prints as it is, replacing its default widgetFormat in each code
		MockPageContext page = new MockPageContext(r.getRequest().getServletContext(), r.getRequest(), r.getResponse());
		WidgetURL tag = new WidgetURL();
		tag.setPageContext(page);
		tag.setDestination("external");
		tag.doStartTag();
		String url = page.getContentAsString();
		assertTrue(url, url.startsWith("http://localhost/luna/servlet/view/all?") && url.endsWith("&amp;widgetFormat=javascript"));
		// Only the context and servlet prefix is cut and "&amp;" unescaped once, leaving the path
		// and query to request again.
		String code = url.substring("http://localhost/luna/servlet".length()).replace("&amp;", "&");
		for (String format : new String[] { "simple", "ticker" }) {
			// MockMvc needs the request URI to start with the context path and servlet path, so
			// both are set to match the "/luna/servlet" prefix.
			MockHttpServletRequestBuilder get = MockMvcRequestBuilders.get("/luna/servlet" + code.replace("=javascript", "=" + format))
					.contextPath("/luna").servletPath("/servlet").session(s);
			MVC.perform(get).andExpect(forwardedUrl("/WEB-INF/jsp/" + format + "View.jsp"));
		}
	}
}
