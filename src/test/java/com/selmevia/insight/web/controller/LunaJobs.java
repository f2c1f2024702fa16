package com.selmevia.insight.web.controller;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;

/**
 * What the luna job tests share: the luna servlet context behind Shiro, requests inside /luna/servlet that keep their
 * session, users logged in through /login, and a collection published the way the editor's publishing does it.
 */
final class LunaJobs {

	static final MockMvc MVC = WebApps.mvc(WebApps.luna());
	static final InsightFacade INSIGHT = WebApps.luna().getBean("insight", InsightFacade.class);
	static final QueryRunner SQL = new QueryRunner(WebApps.luna().getBean("dataSource", DataSource.class));

	private LunaJobs() {
	}

	/**
	 * Publishes the collection (inst~coll~unique, type lunaLibrary) and its documents through the exporter, and
	 * grants the collection to new credentials of the given id.
	 */
	static void publish(String id, int credentialsId, PublisherMedia... media) throws Exception {
		MediaCollectionExporter exporter = new MediaCollectionExporter();
		exporter.setSolrServer(WebApps.mediaCore());
		exporter.setDataSource(WebApps.luna().getBean("dataSource", DataSource.class));
		// The id must have the form institution~collection~number: fewer than three parts throws,
		// and a third part that is not a decimal int fails to parse.
		String[] parts = id.split("~");
		MediaCollection mc = new MediaCollection();
		mc.setId(id);
		mc.setInstitutionId(parts[0]);
		mc.setCollectionId(parts[1]);
		mc.setUniqueCollectionId(Integer.parseInt(parts[2]));
		mc.setAbbreviatedName(id);
		mc.setCollectionName(id + " jobs");
		mc.setCollectionType("lunaLibrary");
		exporter.export(mc);
		exporter.bulkExport(Arrays.asList(media));
		// The credentials are named after the collection id, and the second insert grants that
		// same collection to them with annotation enabled.
		SQL.update("INSERT INTO CREDENTIALS (ID, NAME, EXPORTALLOWED) VALUES (?, ?, TRUE)", credentialsId, id);
		SQL.update("INSERT INTO CREDENTIALSCOLLECTION (CREDENTIALSID, COLLECTIONID, ANNOTATIONENABLED) VALUES (?, ?, TRUE)",
				credentialsId, id);
	}

	/** A media document as MediaRecordMapper writes it: ids, type, title, search text and sized URLs. */
	static PublisherMedia media(String id, String type, String title, String... urls) {
		PublisherMedia pm = new PublisherMedia();
		pm.addField("id", id);
		// Cuts the id at its second-to-last '~': "inst~coll~7~12~3" gives "inst~coll~7". An id
		// with fewer than two '~' makes substring throw.
		pm.addField("mediaCollectionId", id.substring(0, id.lastIndexOf('~', id.lastIndexOf('~') - 1)));
		pm.addField("mediaType", type);
		pm.addField("displayTitle", title);
		pm.addField("simpleSearchField", title);
		for (int i = 0; i < urls.length; i++) {
			pm.addField("urlSize" + i, urls[i]);
			// Resolution size i is paired with URL i, so the first URL is size 0.
			pm.addField("_luna_resolutionSize_" + i, i);
		}
		return pm;
	}

	/** Registers a user (password "pw-" + name) holding the given credentials. */
	static User user(String username, int credentialsId) throws Exception {
		PublishedCollection.register(username, "Tester");
		// Credentials are set directly in the table after registering, and the user is read back
		// afterwards so that it carries them.
		SQL.update("UPDATE USERS SET CREDENTIALSID = ? WHERE USERNAME = ?", credentialsId, username);
		return INSIGHT.getUser(username);
	}

	static MockHttpSession session() {
		return new MockHttpSession(WebApps.luna().getServletContext());
	}

	static MockHttpSession login(String username) throws Exception {
		MockHttpSession s = session();
		// The password follows the "pw-" + name convention that user() registers with; a
		// successful login redirects.
		as(s, "/login", "username", username, "password", "pw-" + username).andExpect(status().is3xxRedirection());
		return s;
	}

	/** A POST of the path inside the servlet, with name/value parameter pairs. */
	static MockHttpServletRequestBuilder at(String path, MockHttpSession s, String... params) {
		// The URI starts with the context and servlet paths, as MockMvc requires when they are
		// set.
		MockHttpServletRequestBuilder b = MockMvcRequestBuilders.post("/luna/servlet" + path).contextPath("/luna")
				.servletPath("/servlet").session(s);
		// A trailing name without a value is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return b;
	}

	/** Performs the request in the session, which is no longer new afterwards (as a container's). */
	static ResultActions as(MockHttpSession s, String path, String... params) throws Exception {
		ResultActions r = MVC.perform(at(path, s, params));
		s.setNew(false);
		return r;
	}
}
