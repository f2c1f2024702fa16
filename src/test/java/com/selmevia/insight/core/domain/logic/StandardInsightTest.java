/*
 * Looks up the facade bean once from the root context and shares it between tests. Users are
 * created through register, which stores a digest of the password, while authenticate is later
 * given the plain password. After every test the current Shiro subject is logged out, so that a
 * login made in one test does not carry into the next. One test covers registration and password
 * checks; the other saves a folder, a group, a presentation, an annotation and a short link and
 * reads each back.
 */
package com.selmevia.insight.core.domain.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.test.WebApps;

/**
 * The front end's facade as the /luna root context wires it, on the in-memory database: users, groups, folders,
 * presentations, annotations and short links are stored and read back.
 */
public class StandardInsightTest {

	private static InsightFacade insight;

	@BeforeClass
	public static void start() {
		insight = WebApps.luna().getBean("insight", InsightFacade.class);
	}

	/**
	 * Runs after each test, whether it passed or not, so that no login made by authenticate leaks
	 * into the next test.
	 */
	@After
	public void logout() {
		SecurityUtils.getSubject().logout();
	}

	private static User register(String username, String password) {
		User user = new User();
		user.setUsername(username);
		// Only the digest is stored; the login below passes the plain "secret1".
		user.setPassword(PasswordEncryptUtils.digest(password));
		user.setEmail(username + "@example.org");
		user.setFirstName(username);
		user.setLastName("Tester");
		insight.registerUser(user);
		return user;
	}

	@Test
	public void registeredUserAuthenticatesAndWrongPasswordIsRefused() {
		register("reader", "secret1");
		assertTrue(insight.isUsernameTaken("reader"));
		try {
			// Registering a name that is already taken must throw AuthenticationFailureException;
			// anything else fails the test.
			register("reader", "other");
			fail("a taken user name is refused");
		} catch (AuthenticationFailureException expected) {
		}
		User user = (User) insight.authenticate("127.0.0.1", "reader", "secret1");
		assertEquals("reader", user.getUsername());
		// Logging out between the two attempts makes the wrong-password attempt start from an
		// anonymous subject instead of the logged-in reader.
		SecurityUtils.getSubject().logout();
		try {
			// Any RuntimeException counts as a refusal here.
			insight.authenticate("127.0.0.1", "reader", "wrong");
			fail("a wrong password is refused");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void groupsFoldersPresentationsAnnotationsAndShortLinksAreStored() {
		User user = register("collector", "pw");
		// The stored user is read back so that getId returns the id the database assigned.
		user = insight.getUser("collector");

		Folder folder = new Folder();
		folder.setUserId(user.getId());
		folder.setFolderName("Trips");
		insight.saveFolder(folder, user);
		// The folder is checked on the user object passed to saveFolder.
		assertEquals("Trips", user.getFolders().get(0).getFolderName());

		MediaGroup group = new MediaGroup();
		group.setUserId(user.getId());
		group.setUsername(user.getUsername());
		group.setDisplayName("Paris");
		// The group is filed in the folder saved above, by that folder's id.
		group.setFolderId(user.getFolders().get(0).getId());
		insight.saveMediaGroup(group);
		List<MediaGroup> groups = insight.getMediaGroups(user);
		assertEquals("Paris", groups.get(0).getDisplayName());

		Presentation p = new Presentation();
		p.setUserId(user.getId());
		p.setUsername(user.getUsername());
		p.setDisplayName("Lecture");
		insight.savePresentation(p);
		assertEquals("Lecture", insight.getPresentations(user).get(0).getDisplayName());

		Annotation a = new Annotation();
		a.setMediaId("LOCAL~1~1~10~20");
		a.setUserId(user.getId());
		a.setXPos(5);
		a.setYPos(6);
		a.setAnnotation("a bridge");
		insight.saveAnnotation(a, user);
		List<Annotation> annotations = insight.getAnnotations("LOCAL~1~1~10~20", 0, user);
		assertEquals("a bridge", annotations.get(0).getAnnotation());

		String token = insight.saveTinyUrl("http://127.0.0.1:8080/luna/servlet/view/all", "");
		assertNotNull(token);
		assertEquals("http://127.0.0.1:8080/luna/servlet/view/all", insight.getTinyUrl(token).getMappedUrl());
		// Saving the same URL again must return the same token rather than a new one.
		assertEquals(token, insight.saveTinyUrl("http://127.0.0.1:8080/luna/servlet/view/all", ""));
	}
}
