/*
 * Publishes the shared test collection once, then keeps the facade, a visitor authenticated from
 * the loopback address and the collection in static fields that every test reads. The search
 * helper builds criteria scoped to that single collection and sorted by title, and ids turns a
 * result page into identity strings, so that pages can be compared as plain lists. The tests cover
 * the collection's metadata and counts, lookup by id, keyword and field searches with paging, and
 * the W4 facet counts over all media or over a search.
 */
package com.selmevia.insight.core.dao.lucene;

import static com.selmevia.test.PublishedCollection.ID;
import static com.selmevia.test.PublishedCollection.mediaId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.test.PublishedCollection;

/**
 * Media the editor's publishing writes into the shared core (PublisherMedia through the MediaCollectionExporter,
 * with the collection definition in the front end's tables) come back through the front end's facade: by id, in keyword
 * and field searches a page at a time, in the W4 facet counts and in the collection's count.
 */
public class MediaSearchTest {

	/**
	 * Set once in publish and shared by all tests, so no test may change the collection or the
	 * visitor.
	 */
	private static InsightFacade insight;
	private static Authenticable visitor;
	private static MediaCollection collection;

	@BeforeClass
	public static void publish() throws Exception {
		PublishedCollection.publish();
		insight = PublishedCollection.insight();
		// A visitor known only by its IP address; its credentials decide which collections it
		// sees, which the first test checks.
		visitor = insight.authenticate("127.0.0.1");
		collection = insight.getMediaCollection(ID);
	}

	/** A search of the published collection, sorted by title. */
	private static MediaSearchCriteria search(String query) throws Exception {
		MediaSearchCriteria criteria = new MediaSearchCriteria();
		criteria.setAuthenticable(visitor);
		// The query is parsed against this collection alone; a query such as "creator|Marsh" names
		// a field before the bar, while a plain word such as "lighthouse" is a keyword search.
		criteria.parse(query, Collections.singletonList(collection));
		// Sorting by title fixes the order of the results, so the one-item pages of the creator
		// search come back as mediaId(0) and then mediaId(1).
		criteria.addSortField(insight.getMediaField(collection, "title"));
		return criteria;
	}

	private static List<String> ids(MediaSearchResult result) {
		List<String> ids = new ArrayList<String>();
		for (MediaResult r : result.getResults()) {
			// getIdentity is turned into text so it compares equal to the strings mediaId builds.
			ids.add(String.valueOf(r.getIdentity()));
		}
		return ids;
	}

	@Test
	public void publishedCollectionIsVisibleToTheLocalRangeWithItsFieldsAndCount() {
		assertEquals(PublishedCollection.NAME, collection.getCollectionName());
		assertTrue("granted to the default credentials", visitor.getMediaCollections().contains(collection));
		assertEquals(6, insight.getMediaFields(collection).size());
		// The count is read both through the facade and from the collection object, and both must
		// agree on the three published media.
		assertEquals(3, insight.getMediaCount(Collections.singletonList(collection)));
		assertEquals(3, collection.getTotalMediaCount());
	}

	@Test
	public void mediaIsFoundByIdWithItsFieldValuesAndImages() {
		LunaMedia media = (LunaMedia) insight.getMedia(visitor.getCredentials(), mediaId(2), true);
		assertEquals(ID, media.getCollection().getId());
		assertEquals("IMAGE", media.getMediaType());
		// 128 << 4 is 2048 pixels.
		assertEquals(128 << 4, media.getMaxWidth());
		assertTrue(media.getUrl(0).endsWith("/print103_0.jpg"));
		List<String> values = new ArrayList<String>();
		for (MediaFieldValue v : media.getFieldValues()) {
			values.add(v.getField().getFieldName() + "=" + v.getValue());
		}
		assertTrue(values.toString(), values.contains("title=" + PublishedCollection.TITLES[2]) && values.contains("creator=Ben Cole"));
		assertEquals(mediaId(1), String.valueOf(insight.findMedia(mediaId(1), visitor).getIdentity()));
		// An unknown id in a known collection gives null rather than an exception.
		assertNull("an unknown id gives nothing", insight.getMedia(visitor.getCredentials(), ID + "~99~999", true));
	}

	@Test
	public void keywordAndFieldSearchesFindThePublishedMediaPageByPage() throws Exception {
		assertEquals(Collections.singletonList(mediaId(2)), ids(insight.findMedia(search("lighthouse"), 0, 10)));
		MediaSearchCriteria byCreator = search("creator|Marsh");
		// findMedia takes a start index and a page size: start 0 with size 1 returns one item
		// while the total still counts both matches.
		MediaSearchResult page1 = insight.findMedia(byCreator, 0, 1);
		assertEquals(2, page1.getTotalNumberOfResults());
		assertEquals(Collections.singletonList(mediaId(0)), ids(page1));
		assertEquals(Collections.singletonList(mediaId(1)), ids(insight.findMedia(byCreator, 1, 1)));
		// A field search with no match gives a total of zero rather than failing.
		assertEquals(0, insight.findMedia(search("creator|Nobody"), 0, 10).getTotalNumberOfResults());
	}

	@Test
	public void facetsCountTheW4ValuesOfTheMediaFound() throws Exception {
		MediaSearchCriteria all = new MediaSearchCriteria();
		all.setAuthenticable(visitor);
		// Matches every media of the collection without a query or sort, so the facets below count
		// all three media.
		all.findAllMedia(collection);
		W4Facets facets = (W4Facets) insight.getMediaFacets(all);
		List<String> who = new ArrayList<String>();
		for (Facet f : facets.getWho()) {
			who.add(f.getValue() + ":" + f.getCount());
		}
		// Each facet is written as value:count, so the expected text fixes both the counts and the
		// order the facets come back in.
		assertEquals("[Ada Marsh:2, Ben Cole:1]", who.toString());
		assertEquals(3, facets.getWhere().get(0).getCount());
		// The facets follow the search: only the two media matching "ships" are counted.
		assertEquals(2, ((W4Facets) insight.getMediaFacets(search("ships"))).getWhat().get(0).getCount());
	}
}
