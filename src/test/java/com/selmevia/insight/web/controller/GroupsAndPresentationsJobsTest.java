/*
 * Tests the signed-in features of the front end (groups, folders, presentations, slide shows, the
 * workspace and annotations) through LunaJobs.as, each request using a logged-in MockHttpSession.
 * start() writes two JPEG files, starts MediaServer on a free port to serve them, publishes 25
 * media whose files alternate between the two, publishes PublishedCollection, links both
 * collections to credentials 9281, and then creates two users, two groups and a logged-in session
 * for each user. All tests share these static fields and the database, so whatever a test creates
 * or reorders stays for the tests after it; tests find their own records by display name through
 * find, mine, folder and presentation. Checks mix MockMvc matchers on views, models and bodies
 * with direct reads through INSIGHT.
 */
package com.selmevia.insight.web.controller;

import static com.selmevia.insight.web.controller.LunaJobs.INSIGHT;
import static com.selmevia.insight.web.controller.LunaJobs.as;
import static com.selmevia.insight.web.controller.LunaJobs.login;
import static com.selmevia.insight.web.controller.LunaJobs.media;
import static com.selmevia.insight.web.controller.LunaJobs.user;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.hsqldb.jdbc.JDBCConnection;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;

import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.test.PublishedCollection;
import com.selmevia.test.WebApps;

import stubs.media.MediaServer;

/**
 * The front end's personal jobs through the luna servlet context as its XML wires it: groups,
 * folders, presentations, slide shows, the workspace and annotations, asked by users logged in through /login, over
 * two images published into the shared core (their files served by the media server stand-in) in a collection that
 * the users' credentials hold.
 */
public class GroupsAndPresentationsJobsTest {

	/**
	 * The collection id; M1 and M2 are the ids that start() builds for its first two media (i=0
	 * gives COLL~1~11, i=1 gives COLL~2~12).
	 */
	private static final String COLL = "GPJ~81~1";
	private static final String M1 = COLL + "~1~11";
	private static final String M2 = COLL + "~2~12";
	/**
	 * An absolute returnUrl, which the redirects below send back unchanged.
	 */
	private static final String GROUPS = "http://localhost/luna/servlet/groups";

	private static User owner;
	private static User other;
	private static MockHttpSession ownerSession;
	private static MockHttpSession otherSession;
	/**
	 * harbour is public and holds M1 and M2; locked is not public, holds M1 and has a password.
	 */
	private static MediaGroup harbour;
	private static MediaGroup locked;
	/**
	 * All 25 ids in publish order; the slide-show batch test checks that each one is reached.
	 */
	private static final List<String> PIER25 = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// A path relative to the working directory; mkdirs makes the folder if it is not there.
		File dir = new File("target/test-data/gpj-media/gpj");
		dir.mkdirs();
		for (int i = 0; i < 2; i++) {
			// Writes 0.jpg at 40x30 and 1.jpg at 41x30.
			ImageIO.write(new BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, i + ".jpg"));
		}
		// Port 0 lets the server pick a free port, and the URL is built from the port it actually
		// bound; file names are resolved under gpj/ inside the served parent folder.
		String url = "http://127.0.0.1:" + MediaServer.start("127.0.0.1", 0, dir.getParentFile()).getAddress().getPort()
				+ "/media?mediafile=gpj/";
		PublisherMedia[] docs = new PublisherMedia[25]; // M1, M2 and 23 piers
		for (int i = 0; i < docs.length; i++) {
			// i % 2 alternates the files, so i=2 gives id COLL~3~13 with 0.jpg; the same URL is
			// passed three times to media().
			String id = COLL + "~" + (i + 1) + "~" + (11 + i), file = url + (i % 2) + ".jpg";
			// Only the first two titles contain "gpjmedia", so a search for q=gpjmedia finds
			// exactly those two, as the slide-show and addSearchResult tests expect.
			docs[i] = media(id, "Image", i == 0 ? "Harbour at dawn gpjmedia" : i == 1 ? "Bridge at night gpjmedia" : "Pier " + i, file, file, file);
			PIER25.add(id);
		}
		// 9281 is the same value that the CREDENTIALSCOLLECTION insert and both user(...) calls
		// below use.
		LunaJobs.publish(COLL, 9281, docs);
		PublishedCollection.publish();
		// Gives credentials 9281 the published collection too, which organizeAGroupByTitle needs
		// to put its items in a group.
		LunaJobs.SQL.update("INSERT INTO CREDENTIALSCOLLECTION (CREDENTIALSID, COLLECTIONID) VALUES (9281, ?)", PublishedCollection.ID);
		owner = user("gpj_owner", 9281);
		other = user("gpj_other", 9281);
		harbour = group(owner, "GPJ Harbour", true, null, M1, M2);
		locked = group(owner, "GPJ Locked", false, "sesame", M1);
		ownerSession = login("gpj_owner");
		otherSession = login("gpj_other");
	}

	/**
	 * Builds and saves a group through INSIGHT; tests read getId() from the returned object after
	 * saving, and a null password leaves the group unlocked.
	 */
	private static MediaGroup group(User user, String name, boolean open, String password, String... mediaIds) {
		MediaGroup g = new MediaGroup();
		g.setUserId(user.getId());
		g.setUsername(user.getUsername());
		g.setDisplayName(name);
		g.setPubliclyViewable(open);
		g.setPassword(password);
		g.addMedia(Arrays.asList(mediaIds));
		INSIGHT.saveMediaGroup(g);
		return g;
	}

	/** The first of the beans whose property has the value, or null. */
	private static <T> T find(Collection<? extends T> beans, String property, Object value) throws Exception {
		for (T bean : beans) {
			if (bean != null && String.valueOf(value).equals(BeanUtils.getProperty(bean, property))) {
				return bean;
			}
		}
		return null;
	}

	/** The model attribute (a bean or a list of beans) holds (or not) a bean whose property has the value. */
	private static ResultMatcher holds(final String key, final String property, final Object value, final boolean expected) {
		return r -> {
			Object attr = r.getModelAndView().getModel().get(key);
			assertEquals(key + " holds " + value, expected,
					find(attr instanceof Collection ? (Collection<?>) attr : Arrays.asList(attr), property, value) != null);
		};
	}

	private static Object attr(ResultActions r, String key) {
		return r.andReturn().getModelAndView().getModel().get(key);
	}

	/**
	 * Finds the group by display name in the user's list and then loads it again by id, which is
	 * the object the tests read media ids from; returns null when no group has the name.
	 */
	private static MediaGroup mine(User user, String name) throws Exception {
		MediaGroup g = find(INSIGHT.getMediaGroups(user), "displayName", name);
		return g == null ? null : INSIGHT.getMediaGroup(g.getId(), user);
	}

	/**
	 * Anything that is not a MediaGroup is cast to Presentation, so other types throw
	 * ClassCastException.
	 */
	private static String id(Object o) {
		return String.valueOf(o instanceof MediaGroup ? ((MediaGroup) o).getId() : ((Presentation) o).getId());
	}

	// ---------------- groups

	@Test
	public void groupsHomeSearchAndPublicListShowTheGroups() throws Exception {
		as(ownerSession, "/groups").andExpect(view().name("mediaGroupsView"))
				.andExpect(holds("myMediaGroups", "displayName", "GPJ Harbour", true));
		as(otherSession, "/groups/search", "searchText", "GPJ Harbour").andExpect(view().name("mediaGroupsView"))
				.andExpect(holds("publicMediaGroups", "id", harbour.getId(), true));
		// An anonymous session with no login still gets the public groups list.
		as(LunaJobs.session(), "/groups/search", "mySearchText", "GPJ").andExpect(model().attributeExists("publicMediaGroups"));
		as(otherSession, "/groups/all").andExpect(view().name("totalMediaGroupsView"))
				.andExpect(holds("allMediaGroups", "id", harbour.getId(), true))
				.andExpect(holds("allMediaGroups", "id", locked.getId(), false));
		as(otherSession, "/as/mediaGroups").andExpect(content().string(containsString("GPJ Harbour")))
				.andExpect(content().string(not(containsString("GPJ Locked"))));
	}

	@Test
	public void theGroupsPagesReadTheirOwnersOverPooledConnections() throws Exception {
		// Checks that the luna dataSource pools connections by reading the same underlying HSQLDB
		// connection back after close.
		DataSource ds = WebApps.luna().getBean("dataSource", DataSource.class);
		Connection first = ds.getConnection();
		Object raw = first.unwrap(JDBCConnection.class);
		first.close(); // back to the pool, not to the database: a new connection for each statement took seconds
		Connection next = ds.getConnection();
		// Reference equality: the second checkout has to hand back the very same physical
		// connection.
		assertTrue(raw == next.unwrap(JDBCConnection.class));
		next.close();
	}

	@Test
	public void viewGroupShowsItsMediaAndALockedGroupNeedsItsPassword() throws Exception {
		MediaSearchResult sr = (MediaSearchResult) attr(as(otherSession, "/view/group/" + harbour.getId())
				.andExpect(view().name("groupThumbnailView")), "searchResult");
		assertEquals(2, sr.getResults().size());
		// Without the password the locked group's page has no search result.
		as(otherSession, "/view/group/" + locked.getId()).andExpect(model().attributeDoesNotExist("searchResult"));
		as(otherSession, "/groups/password", "mgid", id(locked)).andExpect(view().name("passwordRequiredView"));
		// guarded is public but has a password, so the password form is what lets other view it.
		MediaGroup guarded = group(owner, "GPJ Guarded", true, "sesame", M1);
		// A wrong password still redirects to the group page, but the next view shows no items.
		as(otherSession, "/groups/password", "mgid", id(guarded), "mediaGroupPassword", "wrong")
				.andExpect(redirectedUrl("/luna/servlet/view/group/" + guarded.getId()));
		as(otherSession, "/view/group/" + guarded.getId()).andExpect(model().attributeDoesNotExist("searchResult"));
		// The right password is remembered in otherSession, so only after this call does the view
		// show guarded's single item.
		as(otherSession, "/groups/password", "mgid", id(guarded), "mediaGroupPassword", "sesame");
		sr = (MediaSearchResult) attr(as(otherSession, "/view/group/" + guarded.getId()), "searchResult");
		assertEquals(1, sr.getResults().size());
	}

	@Test
	public void createEditAndDeleteAGroup() throws Exception {
		as(ownerSession, "/groups/create").andExpect(view().name("createMediaGroupView"));
		// An empty password leaves the new group unlocked; the redirect goes to the given
		// returnUrl.
		as(ownerSession, "/groups/submit", "displayName", "GPJ Fresh", "description", "new", "password", "", "returnUrl", GROUPS)
				.andExpect(redirectedUrl(GROUPS));
		MediaGroup fresh = mine(owner, "GPJ Fresh");
		as(ownerSession, "/groups/edit", "mgid", id(fresh)).andExpect(view().name("editMediaGroupView"))
				.andExpect(holds("formBackingObject", "displayName", "GPJ Fresh", true));
		// Sending defaultMediaGroup, even empty, makes this group the owner's default, as the next
		// assertion shows.
		as(ownerSession, "/groups/submit", "mgid", id(fresh), "displayName", "GPJ Renamed", "password", "", "defaultMediaGroup", "")
				.andExpect(redirectedUrl("/luna/servlet/groups"));
		assertEquals(fresh.getId(), INSIGHT.getUser("gpj_owner").getDefaultGroupId());
		assertEquals("GPJ Renamed", INSIGHT.getMediaGroup(fresh.getId(), owner).getDisplayName());
		// a new group has no items yet: its page and its slide show still open
		as(ownerSession, "/view/group/" + fresh.getId()).andExpect(view().name("groupThumbnailView"));
		as(ownerSession, "/slideShow/group", "mgid", id(fresh)).andExpect(view().name("slideShowView"));

		as(otherSession, "/groups/delete", "mgid", id(fresh)).andExpect(status().isForbidden());
		as(ownerSession, "/groups/delete", "mgid", id(fresh)).andExpect(redirectedUrl("/luna/servlet/groups"));
		assertNull(mine(owner, "GPJ Renamed"));
		// A name of a single space is rejected: the create form comes back with errors.
		as(ownerSession, "/groups/submit", "displayName", " ", "description", "", "password", "")
				.andExpect(view().name("createMediaGroupView")).andExpect(model().attributeExists("errors"));
	}

	@Test
	public void cloneAGroupOfAnotherUser() throws Exception {
		as(otherSession, "/groups/clone", "mgid", id(harbour)).andExpect(view().name("editMediaGroupView"))
				.andExpect(model().attribute("cloneGroup", true));
		// The cloned copy belongs to other and holds both of harbour's items; the redirect keeps
		// cloneGroup=true.
		as(otherSession, "/groups/submit", "mgid", id(harbour), "cloneGroup", "true", "displayName", "GPJ Copy", "description", "", "password", "")
				.andExpect(redirectedUrl("/luna/servlet/groups?cloneGroup=true"));
		assertEquals(new HashSet<String>(Arrays.asList(M1, M2)), new HashSet<String>(mine(other, "GPJ Copy").getMediaIds()));
		// other cannot clone the owner's private locked group.
		as(otherSession, "/groups/clone", "mgid", id(locked)).andExpect(status().isForbidden());
	}

	@Test
	public void manageOrganizeAndReorderAGroup() throws Exception {
		MediaGroup src = group(owner, "GPJ Source", false, null, M1, M2);
		MediaGroup dst = group(owner, "GPJ Target", false, null);
		// copyTo adds M1 to dst and leaves src as it was; the remove that follows then takes M1
		// out of src, leaving [M2].
		as(ownerSession, "/groups/manage", "mgid", id(src), "actionType", "copyTo", "targetGroup", id(dst), "selectedMedia", M1)
				.andExpect(view().name("manageMediaGroupView")).andExpect(model().attribute("alert", "mediaGroups.manage.copyToAlert"));
		assertEquals(Arrays.asList(M1), INSIGHT.getMediaGroup(dst.getId(), owner).getMediaIds());
		as(ownerSession, "/groups/manage", "mgid", id(src), "actionType", "remove", "selectedMedia", M1);
		assertEquals(Arrays.asList(M2), INSIGHT.getMediaGroup(src.getId(), owner).getMediaIds());

		// From [M1, M2], moving wmid=M1 with pmid=M2 gives [M2, M1]; harbour keeps this order for
		// the tests after this one.
		as(ownerSession, "/groups/reorder", "mgid", id(harbour), "wmid", M1, "pmid", M2)
				.andExpect(content().string(containsString("SUCCESS")));
		assertEquals(Arrays.asList(M2, M1), INSIGHT.getMediaGroup(harbour.getId(), owner).getMediaIds());
		// Only the owner may reorder.
		as(otherSession, "/groups/reorder", "mgid", id(harbour), "wmid", M2, "pmid", M1).andExpect(status().isForbidden());

		List<?> media = (List<?>) attr(as(ownerSession, "/groups/organize", "mgid", id(harbour))
				.andExpect(view().name("organizeMediaGroupView")), "media");
		assertEquals(2, media.size());
	}

	@Test
	public void organizeAGroupByTitle() throws Exception {
		// Items go in out of order (2, 0, 1); sorting on field 1 must bring them back to the order
		// of PublishedCollection.mediaIds().
		MediaGroup g = group(owner, "GPJ Titles", false, null, PublishedCollection.mediaId(2), PublishedCollection.mediaId(0),
				PublishedCollection.mediaId(1));
		as(ownerSession, "/groups/organize", "mgid", id(g), "actionType", "sort", "sort1", "1") // field 1: title
				.andExpect(view().name("organizeMediaGroupView"));
		assertEquals(PublishedCollection.mediaIds(), INSIGHT.getMediaGroup(g.getId(), owner).getMediaIds());
	}

	@Test
	public void addAnItemOrAResultsPageAndChangeTheDefaultGroup() throws Exception {
		MediaGroup basket = group(other, "GPJ Basket", false, null);
		// Sets basket as other's default group, so the addMedia call without an mgid puts M2
		// there.
		as(otherSession, "/settings/defaultGroup", "mgid", id(basket)).andExpect(content().string(containsString("SUCCESS")));
		as(otherSession, "/groups/addMedia", "mid", M2).andExpect(content().string(containsString("SUCCESS")));
		assertEquals(Arrays.asList(M2), INSIGHT.getMediaGroup(basket.getId(), other).getMediaIds());

		MediaGroup results = group(other, "GPJ Results", false, null);
		// Adds every match of the search; q=gpjmedia matches the two titled media.
		as(otherSession, "/groups/addSearchResult", "mgid", id(results), "q", "gpjmedia")
				.andExpect(content().string(containsString("SUCCESS")));
		assertEquals(2, INSIGHT.getMediaGroup(results.getId(), other).getMediaIds().size());
	}

	@Test
	public void exportAGroup() throws Exception {
		// Counts .jpg entries in the zip, one for each of harbour's two items.
		MvcResult zip = as(otherSession, "/export/group", "mgid", id(harbour)).andExpect(view().name("mediaExportView"))
				.andExpect(model().attribute("displayName", "GPJ Harbour")).andReturn();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getResponse().getContentAsByteArray()));
		int images = 0;
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			images += e.getName().endsWith(".jpg") ? 1 : 0;
		}
		assertEquals(2, images);
		MvcResult ppt = as(otherSession, "/export/group/powerpoint", "mgid", id(harbour))
				.andExpect(view().name("mediaExportPowerPointView")).andReturn();
		// Parses the PowerPoint bytes with POI: one slide and one picture for each item.
		SlideShow show = new SlideShow(new ByteArrayInputStream(ppt.getResponse().getContentAsByteArray()));
		assertEquals(2, show.getSlides().length);
		assertEquals(2, show.getPictureData().length);
		// A private group cannot be exported by another user.
		as(otherSession, "/export/group", "mgid", id(locked)).andExpect(status().isForbidden());
	}

	// ---------------- folders

	@Test
	public void createEditAndDeleteAFolder() throws Exception {
		as(ownerSession, "/folders/create").andExpect(view().name("createFolderView"));
		// type=groups sends the new folder's redirect to the groups page.
		as(ownerSession, "/folders/createSubmit", "folderName", "GPJ Trips", "type", "groups")
				.andExpect(redirectedUrl("/luna/servlet/groups"));
		Folder f = folder("GPJ Trips");
		as(ownerSession, "/folders/edit", "fid", String.valueOf(f.getId())).andExpect(view().name("editFolderView"));
		as(ownerSession, "/folders/editSubmit", "fid", String.valueOf(f.getId()), "folderName", "GPJ Journeys", "returnUrl", GROUPS)
				.andExpect(redirectedUrl(GROUPS));
		// Renaming keeps the folder's id.
		assertEquals(f.getId(), folder("GPJ Journeys").getId());
		as(ownerSession, "/folders/delete", "fid", String.valueOf(f.getId())).andExpect(content().string(containsString("SUCCESS")));
		assertNull(folder("GPJ Journeys"));
	}

	private static Folder folder(String name) throws Exception {
		return find(WebApps.luna().getBean("foldersDao", FoldersDao.class).getFolders(owner), "folderName", name);
	}

	// ---------------- presentations

	@Test
	public void createOpenEditCloneAndDeleteAPresentation() throws Exception {
		as(ownerSession, "/presentations/create").andExpect(view().name("createPresentationView"));
		// aspectRatio 16:9 is stored as width 16, and the new presentation starts with one slide.
		as(ownerSession, "/presentations/submit", "displayName", "GPJ Lecture", "description", "", "password", "", "publiclyViewable", "true", "aspectRatio", "16:9")
				.andExpect(status().is3xxRedirection());
		Presentation p = presentation(owner, "GPJ Lecture");
		assertEquals(16, p.getWidth());
		assertEquals(1, INSIGHT.getSlides(owner, p, false).size());
		as(ownerSession, "/presentations/open/" + p.getId()).andExpect(status().isOk());

		as(ownerSession, "/presentations").andExpect(view().name("presentationView"))
				.andExpect(holds("userPresentations", "displayName", "GPJ Lecture", true));
		as(otherSession, "/presentations/search", "searchText", "GPJ Lecture")
				.andExpect(holds("publicPresentations", "id", p.getId(), true));
		as(otherSession, "/presentations/all").andExpect(view().name("totalPresentationView"))
				.andExpect(holds("presentations", "id", p.getId(), true));

		as(ownerSession, "/presentations/edit", "pid", id(p)).andExpect(view().name("editPresentationView"));
		// With no returnUrl given, the redirect carries an empty returnUrl parameter.
		as(ownerSession, "/presentations/edit", "pid", id(p), "formSubmit", "true", "displayName", "GPJ Talk", "description", "", "password", "", "publiclyViewable", "true")
				.andExpect(redirectedUrl("/luna/servlet/presentations?returnUrl="));
		assertEquals("GPJ Talk", INSIGHT.getPresentation(owner, p.getId(), null).getDisplayName());
		// An empty display name brings back the edit form with errors.
		as(ownerSession, "/presentations/edit", "pid", id(p), "formSubmit", "true", "displayName", "", "password", "")
				.andExpect(view().name("editPresentationView")).andExpect(model().attributeExists("errors"));

		as(otherSession, "/presentations/clone", "pid", id(p)).andExpect(view().name("clonePresentationView"));
		// The clone belongs to other and copies the one slide.
		as(otherSession, "/presentations/cloneSubmit", "pid", id(p), "displayName", "GPJ Talk copy", "description", "", "password", "")
				.andExpect(redirectedUrl("/luna/servlet/presentations"));
		assertEquals(1, INSIGHT.getSlides(other, presentation(other, "GPJ Talk copy"), false).size());

		MvcResult ppt = as(ownerSession, "/export/presentation", "pid", id(p)).andExpect(view().name("powerpointPresentationExportView")).andReturn();
		assertEquals(1, new SlideShow(new ByteArrayInputStream(ppt.getResponse().getContentAsByteArray())).getSlides().length);
		as(otherSession, "/presentations/password", "pid", id(p)).andExpect(view().name("presentationPasswordRequiredView"));
		// Only the owner may delete; the owner's delete below removes it.
		as(otherSession, "/presentations/delete", "pid", id(p)).andExpect(status().isForbidden());
		as(ownerSession, "/presentations/delete", "pid", id(p)).andExpect(redirectedUrl("/luna/servlet/presentations"));
		assertNull(presentation(owner, "GPJ Talk"));
	}

	@Test
	public void presentationsAreFoundByTheirOwnersNameAndInMyPresentations() throws Exception {
		Presentation p = savedPresentation(owner, "GPJ Owned", true);
		// Finds the owner's public presentation by searching on owner text rather than on the
		// title.
		as(otherSession, "/presentations/search", "userSearchText", "Tester").andExpect(holds("publicPresentations", "id", p.getId(), true));
		as(ownerSession, "/presentations/search", "mySearchText", "GPJ Owned").andExpect(holds("userPresentations", "id", p.getId(), true));
		as(LunaJobs.session(), "/presentations/search", "mySearchText", "GPJ Owned").andExpect(model().attributeExists("publicPresentations"));
	}

	@Test
	public void aLockedPresentationOpensWithItsPassword() throws Exception {
		// The password is set after the first save and saved again, so the presentation starts
		// locked to other.
		Presentation p = savedPresentation(owner, "GPJ Secret", true);
		p.setPassword("sesame");
		INSIGHT.savePresentation(p);
		as(otherSession, "/slideShow/presentation/" + p.getId()).andExpect(model().attributeDoesNotExist("presentation"));
		as(otherSession, "/presentations/password", "pid", id(p)).andExpect(view().name("presentationPasswordRequiredView"));
		// The right password is remembered in otherSession, after which the slide show returns the
		// presentation.
		as(otherSession, "/presentations/password", "pid", id(p), "presentationPassword", "sesame")
				.andExpect(redirectedUrl("/luna/servlet/slideShow/presentation/" + p.getId()));
		as(otherSession, "/slideShow/presentation/" + p.getId()).andExpect(holds("presentation", "id", p.getId(), true));
	}

	private static Presentation presentation(User user, String name) throws Exception {
		return find(INSIGHT.getPresentations(user), "displayName", name);
	}

	// ---------------- slide shows

	@Test
	public void slideShowsOfAGroupASearchACollectionAndAPresentation() throws Exception {
		as(otherSession, "/slideShow/group", "mgid", id(harbour)).andExpect(view().name("slideShowView"))
				.andExpect(model().attribute("title", "GPJ Harbour"));
		as(otherSession, "/slideShow/search/q", "q", "gpjmedia").andExpect(view().name("slideShowView"));
		as(otherSession, "/slideShow/collection/" + COLL).andExpect(view().name("slideShowView"))
				.andExpect(model().attributeExists("media"));
		Presentation p = savedPresentation(owner, "GPJ Show", true);
		as(otherSession, "/slideShow/presentation/" + p.getId()).andExpect(view().name("presentationSlideShowView"))
				.andExpect(holds("presentation", "id", p.getId(), true));
	}

	@Test
	public void aGroupSlideShowReachesItsLastBatchAndACollectionsStartsAtItsFirstItem() throws Exception {
		// A public group of all 25 piers in publish order.
		MediaGroup piers = group(owner, "GPJ Piers", true, null, PIER25.toArray(new String[0]));
		// maxNumMedia gives the total; completeIdList is passed back joined by commas to ask for a
		// later batch.
		List<?> ids = (List<?>) attr(as(otherSession, "/slideShow/group", "mgid", id(piers))
				.andExpect(model().attribute("maxNumMedia", 25)), "completeIdList");
		// A batch from offset 20 must include the 25th id, PIER25.get(24).
		as(otherSession, "/slideShow/groupBatch", "mgid", id(piers), "idList", StringUtils.join(ids, ","), "os", "20")
				.andExpect(content().string(containsString("\"" + PIER25.get(24) + "\"")));

		// Joins the batch from offset 20 with the first page's ids, each wrapped in quotes, so the
		// contains check matches whole ids only and each of the 25 must appear in one of them.
		String shown = as(otherSession, "/slideShow/collectionBatch/" + COLL, "os", "20").andReturn().getResponse().getContentAsString();
		for (Object m : (List<?>) attr(as(otherSession, "/slideShow/collection/" + COLL), "media")) {
			shown += "\"" + ((Media) m).getIdentity() + "\"";
		}
		for (String id : PIER25) {
			assertTrue(id, shown.contains("\"" + id + "\""));
		}
	}

	/**
	 * Saves the presentation first so p.getId() exists for its single slide, "first"; width 4 and
	 * height 3 are stored as they are.
	 */
	private static Presentation savedPresentation(User user, String name, boolean open) {
		Presentation p = new Presentation();
		p.setUserId(user.getId());
		p.setDisplayName(name);
		p.setPubliclyViewable(open);
		p.setWidth(4);
		p.setHeight(3);
		INSIGHT.savePresentation(p);
		Slide slide = new Slide();
		slide.setPresentationId(p.getId());
		slide.setDescription("first");
		INSIGHT.saveSlide(slide);
		return p;
	}

	// ---------------- workspace

	@Test
	public void workspaceLoadsAPresentationAndEditsItsSlides() throws Exception {
		as(ownerSession, "/workspace").andExpect(view().name("workspaceView"))
				.andExpect(holds("groups", "id", harbour.getId(), true));
		as(ownerSession, "/workspace/fetchMediaGroups").andExpect(content().string(containsString("GPJ Harbour")));
		as(ownerSession, "/workspace/fetchImage", "mid", M1).andExpect(content().string(containsString(M1)));
		// Adds M2 to the workspace, which the next fetch must return.
		as(ownerSession, "/workspace/addImage", "mid", M2).andExpect(content().string(containsString("SUCCESS")));
		as(ownerSession, "/workspace/fetchAddImage").andExpect(content().string(containsString(M2)));

		Presentation p = savedPresentation(owner, "GPJ Deck", false);
		// Loading p's slides comes first; the slide-less calls below (createSlide, editSlide,
		// cloneSlide) then act on p, giving 1 + 1 created + 1 cloned = 3 slides.
		as(ownerSession, "/workspace/fetchSlides/" + p.getId()).andExpect(content().string(containsString("first")));
		int first = INSIGHT.getSlides(owner, p, false).get(0).getId();
		as(ownerSession, "/workspace/createSlide", "description", "second").andExpect(content().string(containsString("second")));
		as(ownerSession, "/workspace/editSlide", "id", String.valueOf(first), "description", "opening")
				.andExpect(content().string(containsString("opening")));
		as(ownerSession, "/workspace/cloneSlide", "sid", String.valueOf(first));
		assertEquals(3, INSIGHT.getSlides(owner, p, false).size());
		// Parameters prefixed sip0. describe the first slide image; here M1 at half width on the
		// first slide.
		as(ownerSession, "/workspace/updateSlideImage", "sip0.slideId", String.valueOf(first), "sip0.mediaId", M1, "sip0.width", "0.5")
				.andExpect(content().string(containsString("SUCCESS")));
		as(ownerSession, "/workspace/saveSlide", "sid", String.valueOf(first)).andExpect(content().string(containsString("SUCCESS")));
		Slide saved = INSIGHT.getSlides(owner, p, false).get(0);
		// After saving, the first slide's first image is M1.
		assertEquals(M1, saved.getSlideImages().get(0).getMediaId());
		as(ownerSession, "/workspace/slideFromUrl", "sip0.mediaId", M2).andExpect(content().string(containsString(M2)));
		// Deleting the first slide leaves 3 - 1 = 2.
		as(ownerSession, "/workspace/deleteSlide", "sid", String.valueOf(first));
		assertEquals(2, INSIGHT.getSlides(owner, p, false).size());
	}

	// ---------------- annotations

	@Test
	public void createReadCountUpdateAndDeleteAnAnnotation() throws Exception {
		// anttid -1 makes a new annotation rather than editing one.
		as(ownerSession, "/annotations/edit", "mid", M1, "anttid", "-1", "xpos", "5", "ypos", "6", "annotation", "GPJ mast")
				.andExpect(content().string(containsString("GPJ mast")));
		List<Annotation> list = INSIGHT.getAnnotations(M1, 0, owner);
		// Treats the last annotation in the list as the one just made.
		Annotation a = list.get(list.size() - 1);
		as(ownerSession, "/annotations", "mid", M1).andExpect(content().string(containsString("GPJ mast")));
		// The count in the body equals the size of the list read straight through INSIGHT.
		as(ownerSession, "/annotations/count", "mid", M1).andExpect(content().string(containsString(String.valueOf(list.size()))));
		as(ownerSession, "/annotations/edit", "mid", M1, "anttid", String.valueOf(a.getId()), "xpos", "7", "ypos", "8", "annotation", "GPJ sail")
				.andExpect(content().string(containsString("GPJ sail")));
		// other cannot edit the owner's annotation; the text stays "GPJ sail".
		as(otherSession, "/annotations/edit", "mid", M1, "anttid", String.valueOf(a.getId()), "xpos", "1", "ypos", "1", "annotation", "GPJ taken")
				.andExpect(status().isForbidden());
		assertEquals("GPJ sail", INSIGHT.getAnnotation(a.getId(), owner).getAnnotation());
		assertEquals(owner.getId(), INSIGHT.getAnnotation(a.getId(), owner).getUserId());
		as(otherSession, "/annotations/remove", "anttid", String.valueOf(a.getId())).andExpect(status().isForbidden());
		as(ownerSession, "/annotations/remove", "anttid", String.valueOf(a.getId())).andExpect(status().isOk());
		// The owner's remove must leave fewer annotations than before.
		assertTrue(INSIGHT.getAnnotations(M1, 0, owner).size() < list.size());
	}

	@Test
	public void getAnswersTheAskedAnnotationOnly() throws Exception {
		// Two annotations on M2; the get must answer keel alone, without bow.
		int keel = annotation(M2, 3, "GPJ keel");
		annotation(M2, 9, "GPJ bow");
		as(ownerSession, "/annotations/get", "mid", M2, "anttid", String.valueOf(keel))
				.andExpect(holds("object", "annotation", "GPJ keel", true))
				.andExpect(content().string(not(containsString("GPJ bow"))));
	}

	/**
	 * Uses xpos for both the x and the y position and returns the id from saveAnnotation.
	 */
	private static int annotation(String mid, int xpos, String text) {
		Annotation a = new Annotation();
		a.setMediaId(mid);
		a.setUserId(owner.getId());
		a.setXPos(xpos);
		a.setYPos(xpos);
		a.setAnnotation(text);
		return INSIGHT.saveAnnotation(a, owner);
	}
}
