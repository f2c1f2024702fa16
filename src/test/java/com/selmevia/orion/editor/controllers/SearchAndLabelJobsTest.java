/*
 * Exercises the search, label and project controllers through MockMvc against one JobsCollection,
 * signed in as sl_cat. Setup saves two titled records, one person entry and one media linked to
 * the first record, then commits the index so that suggestions and searches see them. All tests
 * share that collection, mediaId and the cataloguer session; the users sl_friend and sl_member are
 * made inside the tests that share with them.
 */
package com.selmevia.orion.editor.controllers;

import static com.selmevia.orion.editor.controllers.EditorWeb.MVC;
import static com.selmevia.orion.editor.controllers.EditorWeb.call;
import static com.selmevia.orion.editor.controllers.JobsCollection.INSCRIBE;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.test.WebApps;

/**
 * Editor jobs through the dispatcher context: field values suggested for records and authorities, the search
 * form's field lists, labels on media (made, listed, shown, renamed, shared, deleted) and projects (shown, shared,
 * listed); and the refusals for another user's label or project.
 */
public class SearchAndLabelJobsTest {

	/**
	 * Base-36 time appended to collection, file, label and project names so they differ from those
	 * of earlier runs.
	 */
	private static final String TOKEN = Long.toString(System.currentTimeMillis(), 36);
	private static JobsCollection coll;
	private static MockHttpSession cataloguer;
	/**
	 * Set by setup as "<lcid>~<recordId>~<mediaId>", the form the label and project endpoints take
	 * in activeIds.
	 */
	private static String mediaId;

	@BeforeClass
	public static void collectionWithARecordAndAMedia() throws Exception {
		coll = new JobsCollection("Srch" + TOKEN, 2);
		// The two titles both start with "Gr" but differ from the third letter on, which the
		// suggestion test relies on; only the first record's id is kept for the media mapping.
		String rid = coll.save(null, "filename", "s" + TOKEN + ".tif", "title", "Grand canyon").getId();
		coll.save(null, "filename", "t" + TOKEN + ".tif", "title", "Green hills");
		// Saved with "person", giving the entry that the /person/name suggestions and
		// authorityName=person later read.
		coll.save("person", "name", "Ada Byron");
		Media media = new Media(coll.lcid, 0, 1, null, "s" + TOKEN + ".jpg");
		// The id comes from the media service and is set back on the Media before the MediaVo is
		// built from it.
		long id = WebApps.editor().getBean(MediaService.class).createMedia(media);
		media.setMediaId(id);
		INSCRIBE.saveMedia(coll.lcid, new MediaVo(media), coll.user, "uploaded", true);
		// Links the media to the first record, whose id also forms the middle part of mediaId.
		INSCRIBE.saveRecordMediaMapping(coll.schema, rid, Arrays.asList(String.valueOf(id)), null, coll.user);
		// Without this commit the saved records and media would not show up in suggestions or
		// searches.
		INSCRIBE.commitIndex();
		mediaId = coll.lcid + "~" + rid + "~" + id;
		cataloguer = coll.signIn("sl_cat", "access:library", "view,read,edit,commit:entity,media");
	}

	/**
	 * Extra arguments are name/value pairs, so text(p, "prefix", "Gr") sends prefix=Gr; an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static String text(String path, String... params) throws Exception {
		MockHttpServletRequestBuilder b = call(GET, path, cataloguer);
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return MVC.perform(b).andReturn().getResponse().getContentAsString();
	}

	private static JSONObject json(String path, String... params) throws Exception {
		return JSONObject.fromObject(text(path, params));
	}

	/** The user as the editor's security manager loads it for a signed-in subject. */
	private static User user(String username) {
		return WebApps.editor().getParent().getBean(LunaWebSecurityManager.class).getUser(username);
	}

	private static String object(MockHttpServletRequestBuilder b)
		throws Exception {
		// Reads the model attribute "object" as a string, or "null" when it is absent.
		return String.valueOf(MVC.perform(b).andReturn().getModelAndView().getModel().get("object"));
	}

	@Test
	public void fieldValuesAreSuggestedForRecordsAndAuthorities() throws Exception {
		// The regex keeps only the results element; both "Gr" titles appear once each, Grand
		// before Green.
		assertEquals("<results><e><c>1</c><t>Grand canyon</t></e><e><c>1</c><t>Green hills</t></e></results>",
			text("/autosuggest" + coll.path + "/title", "prefix", "Gr").replaceAll("(?s).*(<results>.*</results>).*", "$1"));
		// With "Gre" the prefix no longer matches Grand canyon.
		assertThat(text("/autosuggest" + coll.path + "/title", "prefix", "Gre"), not(containsString("Grand")));
		assertThat(text("/autosuggest" + coll.path + "/person/name", "prefix", "Ad"), containsString("<t>Ada Byron</t>"));
		// Without a prefix no entries come back.
		assertThat(text("/autosuggest" + coll.path + "/title"), not(containsString("<t>")));
		assertThat(text(coll.path + "/search/autoSuggest", "ff", "title", "prefix", "Gra"), containsString("Grand canyon"));
		// With size=1 only one entry is returned; splitting on "<e>" gives one more piece than
		// there are entries, hence the minus one.
		assertEquals(1, text("/autosuggest" + coll.path + "/title", "prefix", "Gr", "size", "1").split("<e>").length - 1);
	}

	@Test
	public void ownersOfTheSentCollectionsAreListed() throws Exception {
		Record r = new Record(coll.schema, Template.entityType.Record, coll.schema.getTemplate().getPrimaryEntityName(),
			"new", user("sl_cat"));
		r.addField("filename", "o" + TOKEN + ".tif");
		// Saved as sl_cat, which makes that user an owner of records in the collection.
		INSCRIBE.saveRecord(coll.schema, r, user("sl_cat"), "catalogued");
		INSCRIBE.commitIndex();
		assertThat(text("/search/getOwners", "collectionIds", coll.lcid.toString()), containsString("\"sl_cat\""));
	}

	@Test
	public void searchFormGetsTheCollectionsFields() throws Exception {
		JSONObject fields = json(coll.path + "/search/getSearchFields");
		// Record fields are listed with a $record_ prefix, and authorityName switches the list to
		// that authority's fields.
		assertThat(fields.getJSONArray("recordFieldsName").toString(), containsString("$record_title"));
		assertThat(json(coll.path + "/search/getSearchFields", "authorityName", "person").getJSONArray("recordFieldsName")
			.toString(), containsString("$record_name"));
		assertThat(json(coll.path + "/search/getSortFields").getJSONObject("fields").toString(), containsString("title"));
	}

	@Test
	public void labelsAreMadeListedShownRenamedSharedAndDeleted() throws Exception {
		String made = MVC.perform(call(POST, coll.path + "/label/update", cataloguer).param("labelName", "Mine " + TOKEN)
			.param("activeIds", mediaId)).andReturn().getResponse().getContentAsString();
		int id = JSONObject.fromObject(made).getInt("labelId");
		// The body is the failure message, so a refusal shows what came back.
		assertTrue(made, id > 0);
		// getIds takes the full id and answers with the ids of the labels on that media.
		MVC.perform(call(POST, coll.path + "/label/getIds", cataloguer).param("activeIds", mediaId))
			.andExpect(content().string(containsString(String.valueOf(id))));
		List<?> labels = (List<?>) MVC.perform(call(GET, coll.path + "/label/getAll", cataloguer))
			.andExpect(view().name("labelManageView")).andReturn().getModelAndView().getModel().get("labelList");
		assertTrue(labels.stream().anyMatch(l -> ("Mine " + TOKEN).equals(((Label) l).getName())));
		MVC.perform(call(GET, coll.path + "/label/get/" + id, cataloguer)).andExpect(view().name("labelThumbnailView"))
			.andExpect(model().attributeExists("label", "mediaList"));

		// Renaming takes the label id with actionReq=update; getEdit then shows the new name.
		MVC.perform(call(POST, coll.path + "/label/update", cataloguer).param("id", String.valueOf(id))
			.param("actionReq", "update").param("name", "Renamed " + TOKEN).param("desc", "d"));
		MVC.perform(call(GET, coll.path + "/label/getEdit", cataloguer).param("id", String.valueOf(id)))
			.andExpect(content().string(containsString("Renamed " + TOKEN)));

		// shared with another user, who then sees it but may not share or delete it
		EditorWeb.user("sl_friend", "pw", "access:library");
		User friend = user("sl_friend");
		// Sharing with access 1 answers with an object listing sharedUsers, and the friend can
		// then load the label.
		assertThat(object(call(POST, coll.path + "/label/updateUser", cataloguer).param("id", String.valueOf(id))
			.param("actionReq", "add").param("users", String.valueOf(friend.getId())).param("access", "1")),
			containsString("\"sharedUsers\""));
		Label shared = INSCRIBE.getLabel(id, friend);
		assertNotNull(shared);
		MockHttpSession other = coll.signIn("sl_friend", "access:library");
		// The friend may load the label, but asking for its users answers with an err entry.
		assertThat(object(call(GET, coll.path + "/label/getUsers", other).param("id", String.valueOf(id))),
			containsString("\"err\""));
		// The friend's delete leaves the label in place; only the owner's delete below removes it,
		// after which it redirects to the media grid.
		MVC.perform(call(GET, coll.path + "/label/delete", other).param("id", String.valueOf(id)));
		assertNotNull(INSCRIBE.getLabel(id, friend));

		MVC.perform(call(GET, coll.path + "/label/delete", cataloguer).param("id", String.valueOf(id)))
			.andExpect(redirectedUrl("/editor/e/media/get"));
		assertNull(INSCRIBE.getLabel(id, friend));
	}

	@Test
	public void projectsAreShownSharedAndListed() throws Exception {
		ProjectEditor projects = WebApps.editor().getParent().getBean("projectEditor", ProjectEditor.class);
		User owner = user("sl_cat");
		MVC.perform(call(POST, coll.path + "/project/create", cataloguer).param("projectName", "Proj " + TOKEN)
			.param("activeIds", mediaId)).andExpect(redirectedUrl("/editor/e/" + coll.lcid + "/project/getAll"));
		List<?> listed = (List<?>) MVC.perform(call(GET, coll.path + "/project/getAll", cataloguer))
			.andExpect(view().name("project/list")).andReturn().getModelAndView().getModel().get("projectList");
		// The first entry is taken as this project, which holds only while the cataloguer has no
		// other projects here.
		Project project = (Project) listed.get(0);
		assertEquals("Proj " + TOKEN, project.getTitle());
		assertEquals(1, project.getMediaIds().size());
		Map<String, Object> page = MVC.perform(call(GET, coll.path + "/project/get", cataloguer)
			.param("id", String.valueOf(project.getId()))).andExpect(view().name("projectThumbnailView")).andReturn()
			.getModelAndView().getModel();
		assertEquals(1, ((List<?>) page.get("mediaList")).size());
		Project shown = (Project) page.get("project");
		assertEquals("Proj " + TOKEN, shown.getTitle());
		EditorWeb.user("sl_member", "pw", "access:library", "view,read:entity,media");
		String member = String.valueOf(user("sl_member").getId());
		// Sharing with access 2 makes the member's id a key of the project's sharedUsers.
		MVC.perform(call(POST, coll.path + "/project/update", cataloguer).param("id", String.valueOf(project.getId()))
			.param("actionReq", "add").param("users", member).param("access", "2"))
			.andExpect(content().string(containsString("\"sharedUsers\"")));
		assertTrue(projects.getProject(coll.lcid, project.getId(), null, owner).getSharedUsers().containsKey(member));
		MVC.perform(call(GET, coll.path + "/project/getUser", cataloguer).param("id", String.valueOf(project.getId())))
			.andExpect(content().string(containsString("\"username\":\"sl_member\"")));
		// The member's request for the user list answers with a privelages message instead of the
		// list.
		MVC.perform(call(GET, coll.path + "/project/getUser", EditorWeb.signIn("sl_member", "pw"))
			.param("id", String.valueOf(project.getId()))).andExpect(content().string(containsString("privelages")));
		// The shared project is the first one in the member's own project list.
		assertEquals(project.getId(), projects.getProjectList(coll.lcid, user("sl_member")).get(0).getId());
		MVC.perform(call(POST, coll.path + "/project/delete", cataloguer).param("id", String.valueOf(project.getId())))
			.andExpect(redirectedUrl("/editor/e/" + coll.lcid + "/project/getAll"));
		// Once its only project is deleted, the owner's project list comes back null rather than
		// empty.
		assertNull(projects.getProjectList(coll.lcid, owner));
	}
}
