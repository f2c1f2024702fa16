package com.selmevia.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

/**
 * A private collection of three images and a public one of one image, published into the front end the way the
 * editor's publishing does it: collection definitions and documents go through the MediaCollectionExporter (fields
 * and codes as the editor's CollectionMapper and MediaRecordMapper set them, the owner as creator), the default
 * credentials (those of the 127.0.0.0/8 range) are granted both collections, and the facade's caches are reset.
 * Done once per test run.
 */
public final class PublishedCollection {

	public static final String ID = "SELTEST~4201~4201";
	public static final String NAME = "Harbour Prints";
	public static final String PUBLIC_ID = "SELTEST~4202~4202";
	/** Titles of the media, in id order: three in ID ("lighthouse" only in the third), the last in PUBLIC_ID. */
	public static final String[] TITLES = { "Anchor at dawn", "Bridge over the harbour", "Crane by the lighthouse", "Dock plan" };
	public static final String[] CREATORS = { "Ada Marsh", "Ada Marsh", "Ben Cole", "Cara Dune" };
	private static final String[] FIELDS = { "title", "creator", "subject", "place", "date" };
	private static final String[] W4 = { null, "WHO", "WHAT", "WHERE", "WHEN" };

	private static boolean published;

	private PublishedCollection() {
	}

	/** The id of the i-th media (0..3): inst~coll~unique~record~media. */
	public static String mediaId(int i) {
		// mediaId(0) gives "SELTEST~4201~4201~11~101" and mediaId(3) gives
		// "SELTEST~4202~4202~14~104". The 11 + i and 101 + i must stay equal to the object and
		// media ids set in media().
		return (i < 3 ? ID : PUBLIC_ID) + "~" + (11 + i) + "~" + (101 + i);
	}

	/** The ids of the three media of ID, in order. */
	public static List<String> mediaIds() {
		return Arrays.asList(mediaId(0), mediaId(1), mediaId(2));
	}

	public static InsightFacade insight() {
		return WebApps.luna().getBean("insight", InsightFacade.class);
	}

	/** Registers a front-end user (password "pw-" + name) with names, as the register page always sets them. */
	public static void register(String username, String firstName) {
		User user = new User();
		user.setUsername(username);
		user.setPassword(PasswordEncryptUtils.digest("pw-" + username));
		user.setEmail(username + "@example.org");
		user.setFirstName(firstName);
		user.setLastName(username);
		insight().registerUser(user);
	}

	public static synchronized void publish() throws Exception {
		// The class lock plus this flag make repeated calls in one JVM return at once. The flag is
		// set only after every step succeeds, so a failed run is tried again by the next call.
		if (published) {
			return;
		}
		DataSource dataSource = WebApps.luna().getBean("dataSource", DataSource.class);
		MediaCollectionExporter mce = new MediaCollectionExporter();
		mce.setSolrServer(WebApps.mediaCore());
		mce.setDataSource(dataSource);
		// Every collection gets the owner "curator", the same value media() writes to
		// "_luna_collection_owner".
		mce.setCollectionOwners(id -> "curator"); // as the editor gives its schema's creator
		if (!mce.login()) {
			throw new IllegalStateException("the exporter cannot reach the core or the database");
		}
		mce.export(collection(4201, NAME, false));
		mce.export(collection(4202, "Harbour Maps", true));
		List<PublisherMedia> medias = new ArrayList<PublisherMedia>();
		for (int i = 0; i < TITLES.length; i++) {
			medias.add(media(i));
		}
		mce.bulkExport(medias);
		for (String id : new String[] { ID, PUBLIC_ID }) {
			// The MERGE inserts only a missing (credentials 1, collection) pair, so running it
			// again adds no duplicate rows.
			new QueryRunner(dataSource).update("MERGE INTO CREDENTIALSCOLLECTION USING (VALUES (1, ?)) AS V(C, I)"
					+ " ON CREDENTIALSCOLLECTION.CREDENTIALSID = V.C AND CREDENTIALSCOLLECTION.COLLECTIONID = V.I"
					+ " WHEN NOT MATCHED THEN INSERT (CREDENTIALSID, COLLECTIONID) VALUES (V.C, V.I)", id);
		}
		published = true;
	}

	private static MediaCollection collection(int id, String name, boolean isPublic) {
		MediaCollection mc = new MediaCollection();
		mc.setId("SELTEST~" + id + "~" + id);
		mc.setAbbreviatedName(mc.getId());
		mc.setCollectionName(name);
		mc.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		mc.setPublicCollection(isPublic);
		mc.setVcId(CollectionMapper.DEFAULT_VC_ID);
		mc.setStandardName("Prints"); // the primary entity of the collection's template
		mc.setLanguageCode(CollectionMapper.DEFAULT_LANGUAGE_CODE);
		mc.setCountryCode(CollectionMapper.DEFAULT_COUNTRY_CODE);
		mc.getExtendedCollectionProperties().setTheme(""); // an editor collection without theme or header graphic
		mc.getExtendedCollectionProperties().setHeaderGraphicUrl("");
		List<MediaField> fields = new ArrayList<MediaField>();
		// The loop makes FIELDS.length + 1 passes. The extra pass adds "mediafileName" as field
		// number 6, with display order -1 and no W4 type.
		for (int f = 0; f <= FIELDS.length; f++) {
			String field = f < FIELDS.length ? FIELDS[f] : "mediafileName";
			MediaField mf = new MediaField(id, f + 1, field, f < FIELDS.length ? display(field) : "File Name", f == 4 ? 3 : 1);
			mf.setDisplayOrder(f < FIELDS.length ? f + 1 : -1);
			mf.setSearchable(true);
			mf.setSortable(true);
			// Index 4 is "date", the only date field. It is also the only field with 3 instead of
			// 1 as the last constructor argument.
			mf.setDateField(f == 4);
			// W4 runs parallel to FIELDS, so "title" has no W4 type and "creator" maps to "WHO".
			mf.setW4Type(f < FIELDS.length ? W4[f] : null);
			fields.add(mf);
		}
		// Index 0 is "title" because FIELDS starts with it.
		MediaField title = fields.get(0);
		title.setDisplayTitleField(true);
		title.setPreviewField(true);
		title.setPreviewFieldSort(1);
		title.setSummaryDescriptionField(true);
		title.setSummaryDescriptionFieldSort(1);
		title.setDefaultCollectionSort(1);
		mc.setMediaFields(fields);
		return mc;
	}

	private static String display(String field) {
		// For example, "creator" becomes "Creator".
		return Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	/** The i-th media as MediaRecordMapper builds it: record fields, W4 copies, ids, urls, image information. */
	private static PublisherMedia media(int i) {
		// These values run parallel to FIELDS. For i = 2 the date is "1902-05-03". The string
		// building holds only for single-digit i, and i here is 0..3.
		String[] values = { TITLES[i], CREATORS[i], i == 1 ? "bridges" : "ships", "Port Selmer", "190" + i + "-05-0" + (i + 1) };
		PublisherMedia pm = new PublisherMedia();
		for (int f = 0; f < FIELDS.length; f++) {
			pm.addField(FIELDS[f], values[f]);
			if (W4[f] != null) {
				// For example, creator is copied to "_luna_who" and place to "_luna_where".
				pm.addField("_luna_" + W4[f].toLowerCase(), values[f]);
			}
			pm.addField("_luna_display_" + FIELDS[f], display(FIELDS[f]), false);
		}
		// The date plus a midnight UTC time, e.g. "1900-05-01T00:00:00Z".
		pm.addField("date" + PublisherMedia._DATE, values[4] + "T00:00:00Z");
		pm.addField(PublisherMedia.DEFAULT_DATE_FIELD, values[4] + "T00:00:00Z");
		pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, Arrays.asList(values));
		pm.setInstitutionId("SELTEST");
		pm.setCollectionId(i < 3 ? 4201 : 4202);
		pm.setUniqueCollectionId(i < 3 ? 4201 : 4202);
		pm.setObjectId(11 + i);
		pm.setMediaId(101 + i);
		pm.addField("id", mediaId(i));
		pm.addField("mediaCollectionId", i < 3 ? ID : PUBLIC_ID);
		pm.addField("_luna_collection", TITLES[i]);
		pm.addField("_luna_display_luna_collection", "collection");
		pm.addField("_processedDateMilli", "2024-01-0" + (i + 1) + "T10:00:00Z");
		pm.addField("mediaType", "IMAGE");
		pm.addField("mediafileName", "print" + (101 + i) + ".jpg");
		pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, "print" + (101 + i) + ".jpg");
		// Sizes 0..4 each double the one before. Size 0 is 128 x 96 and size 4 is 2048 x 1536,
		// which matches the exif dimensions below.
		for (int s = 0; s <= 4; s++) {
			pm.addField("urlSize" + s, "http://127.0.0.1:8080/media/print" + (101 + i) + "_" + s + ".jpg");
			pm.addField("_luna_media_format_" + s, Integer.valueOf(0));
			pm.addField("_luna_media_height_" + s, Integer.valueOf(96 << s));
			pm.addField("_luna_media_width_" + s, Integer.valueOf(128 << s));
			pm.addField("_luna_resolutionSize_" + s, Integer.valueOf(s));
		}
		pm.addField("_luna_media_exif_dimensions", (128 << 4) + " x " + (96 << 4)); // the media file's metadata
		pm.addField("_luna_display_media_exif_dimensions", "dimensions");
		pm.addField("_luna_collection_owner", "curator");
		pm.setUserId(1);
		return pm;
	}
}
