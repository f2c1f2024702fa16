package com.selmevia.orion.editor.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.Properties;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.test.WebApps;

import stubs.webadmin.WebAdminServer;

/**
 * The editor's web app for the job tests: requests under /editor/e through its Shiro chains, users and permissions
 * seeded in the shared tables, and the user-administration stand-in (at editor.webadmin.url) that UserService calls.
 */
public final class EditorWeb {

	/**
	 * One MockMvc over the editor web app, shared by every job test in the JVM.
	 */
	public static final MockMvc MVC = WebApps.mvc(WebApps.editor());
	public static final JdbcTemplate DB = new JdbcTemplate(WebApps.editor().getBean("dataSource", DataSource.class));

	static {
		// The static block runs once per JVM, on first use of this class.
		user("editor", "editor");
		startWebAdmin();
	}

	private EditorWeb() {
	}

	/** A request to the editor's dispatcher (/editor/e + path), in the session. */
	public static MockHttpServletRequestBuilder call(HttpMethod method, String path, MockHttpSession session) {
		// The URI must begin with the context and servlet paths, so the mappings see only the
		// path. For example, "/collection/x" is sent as /editor/e/collection/x.
		MockHttpServletRequestBuilder b = request(method, "/editor/e" + path).contextPath("/editor").servletPath("/e");
		// With no session, each request runs in a fresh one.
		return session == null ? b : b.session(session);
	}

	/** Adds a user with the password and a role of its own holding the permissions (once per name). */
	public static void user(String username, String password, String... permissions) {
		// Returns early for an existing name, so later permissions for that name are ignored.
		if (DB.queryForObject("SELECT COUNT(*) FROM USERS WHERE USERNAME = ?", Integer.class, username) > 0) {
			return;
		}
		DB.update("INSERT INTO USERS (USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL) VALUES (?, ?, ?, ?, ?)", username,
			PasswordEncryptUtils.digest(password), username, "Tester", username + "@example.org");
		// Each user gets a role of its own, "role_" plus the name, holding the permissions.
		DB.update("INSERT INTO USER_ROLES (USERNAME, ROLE_NAME) VALUES (?, ?)", username, "role_" + username);
		for (String p : permissions) {
			DB.update("INSERT INTO ROLES_PERMISSIONS (ROLE_NAME, PERMISSION) VALUES (?, ?)", "role_" + username, p);
		}
	}

	/** Signs in through the editor's login form; the session is then the user's. */
	public static MockHttpSession signIn(String username, String password) throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The login result is not checked; a wrong password leaves the session unsigned.
		MVC.perform(call(HttpMethod.POST, "/login", session).param("username", username).param("password", password));
		return session;
	}

	/** The WebAdmin stand-in over this JVM's in-memory database, unless one already listens at its address. */
	private static void startWebAdmin() {
		Properties settings = new Properties();
		try {
			settings.load(EditorWeb.class.getResourceAsStream("/insight.properties"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		URI url = URI.create(System.getProperty("editor.webadmin.url", settings.getProperty("editor.webadmin.url")));
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl(System.getProperty("jdbc.url"));
		ds.setUser("SA");
		ds.setPassword("");
		try {
			new WebAdminServer(url.getPath(), ds).start(url.getHost(), url.getPort());
		} catch (BindException taken) {
			// started by another test class of this run
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
