/*
 * Serves media records from a set of shared LRU caches, building a LunaMedia either from a
 * Solr-backed PublisherMedia or through an InsightSmartClient call, and storing ExternalMedia rows
 * through the base DAO's object persistence. A media lookup reads mediaCache by full id,
 * mediaImageCache by a "collection~media" key and mediaDateCache by full id; the updateCache flag
 * or a changed edit time clears all three so the next build starts fresh. Image file data can be
 * loaded ahead in batches by collection, and later builds then find it in mediaImageCache. The
 * export URL methods take a built media or external row and turn its size URLs plus SID or
 * JPEG2000 reference URLs into a list, which is cached per media id. setAllMediaCollections must
 * be called before any lookup, because every collection is resolved from that list.
 */
package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.client.media.Jp2URL;
import com.talrabex.insight.client.media.SidURL;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.ImageInGroup;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.ImageInfoUtils;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.awt.Dimension;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

public class LegacyMediaDao extends LegacyBaseDao implements MediaDao {

	/**
	 * Built LunaMedia objects keyed by full media id; an entry whose UrlSize0 is null counts as
	 * incomplete and is rebuilt by the getLunaMedia lookups.
	 */
	protected LRUCache mediaCache = new LRUCache  ();

	/**
	 * Vectors of ImageFile keyed by "<collection id>~<media id>", the same key every method here
	 * builds; it is filled in batches by getImageFiles or one media at a time during construction.
	 */
	protected LRUCache mediaImageCache = new LRUCache ();

	/**
	 * ExternalMedia objects keyed by id, filled both when a row is loaded and when one is saved.
	 */
	protected LRUCache externalObjectDataCache = new LRUCache ();
	
	/**
	 * Export URL lists keyed by media id, shared by the LunaMedia and the ExternalMedia export
	 * methods.
	 */
	protected LRUCache mediaExportUrlsCache = new LRUCache ();
	
	/**
	 * Edit time a Solr-built media carried when it was cached, keyed by full media id;
	 * getLunaMedia(PublisherMedia, boolean) compares it to spot stale entries.
	 */
	protected LRUCache mediaDateCache = new LRUCache ();

	protected String mediaTitleColumnName;

	/**
	 * The only source getMediaCollection searches; it must be set before any lookup with a
	 * non-empty collection id, since that search iterates it directly.
	 */
	protected List<MediaCollection> allMediaCollections;

	public void setMediaCacheMaxSize(int mediaCacheMaxSize) {
		// Only three of the five caches are resized here; the external object and date caches keep
		// the size they were created with.
		mediaCache.setMaximumSize(mediaCacheMaxSize);
		mediaImageCache.setMaximumSize(mediaCacheMaxSize);
		mediaExportUrlsCache.setMaximumSize(mediaCacheMaxSize);
	}

	public void setMediaTitleColumnName(String mediaTitleColumnName) {
		this.mediaTitleColumnName = mediaTitleColumnName;
	}

	@Override
	public void setAllMediaCollections(List<MediaCollection> allMediaCollections) {
		this.allMediaCollections = allMediaCollections;
	}

	@Override
	public LunaMedia getLunaMedia(PublisherMedia pm, boolean updateCache) throws DataAccessException {
		// A null media or id returns null without touching any cache.
		if (pm == null || pm.id() == null) {
			log.debug("Media is null or Media id is null.");
			return null;
		} else {
			boolean isCacheExpired = false;

			//1. Check whether the last edited time has changed since the media was cached.
			if(mediaDateCache.contains(pm.id())) {
				// The cached value is turned into a string and compared with equals, so for
				// example a stored 12345 against an incoming "12346" marks the entry expired while
				// "12345" keeps it.
				String processedDateMilli = String.valueOf(mediaDateCache.get(pm.id()));
				// When the incoming media carries no edit time, the cached entry is kept whatever
				// its stored time.
				if(pm.getLastEditedTime() != null) {
					if(!pm.getLastEditedTime().equals(processedDateMilli)) {
						isCacheExpired = true;
					}
				}
			}

			//2. If update happened or cache is expired, remove the objects from cache.
			if(updateCache || isCacheExpired) {
				// All three per-media entries are dropped together, so the rebuild below cannot
				// combine a fresh media with stale image data or a stale edit time.
				mediaCache.remove(pm.id());
				mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(pm.id()) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(pm.id()));
				mediaDateCache.remove(pm.id());
			}

			//3. Construct LunaMedia using solrDocument if it is not present in cache.
			return getLunaMedia(pm);
		}
	}

	@Override
	public LunaMedia getLunaMedia(String id, boolean updateCache) {
		// Same invalidation as the Solr variant but driven only by the flag; the rebuild then goes
		// through InsightSmartClient.
		if(updateCache) {
			mediaCache.remove(id);
			mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~" + InsightCoreUtils.getMediaIdFromLunaMediaId(id));
			mediaDateCache.remove(id);
		}
		return getLunaMedia(id);
	}

	/*
	 * In this method, we need to construct and use Lunamedia object using solrMedia object.
	 */
	public LunaMedia getLunaMedia(PublisherMedia pm) throws DataAccessException {
		// Returns null before any cache access when the document or its id is missing.
		if(pm == null || pm.id() == null) {
			return null;
		}

		String id = pm.id();
		LunaMedia media = null;
		// A cache hit is returned as is unless the sanity check below evicts it.
		if (mediaCache.contains(id)) {
			media = (LunaMedia) mediaCache.get(id);
			/*
			 * Sanity Check- a cached media without UrlSize0 is assumed to be
			 * incompletely constructed, so remove it from the caches and
			 * reconstruct it.
			 */
			if (media.getUrlSize0() == null) {
				mediaCache.remove(id);
				mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~"
						+ InsightCoreUtils.getMediaIdFromLunaMediaId(id));
				mediaDateCache.remove(id);
			}
		}
		
		// Checked again because the sanity check may just have evicted the entry; on a miss the
		// collection is read from the id, and if no collection matches, media stays null.
		if (!mediaCache.contains(id)) {
			String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
			if (StringUtils.isNotEmpty(mediaCollectionId)) {
				MediaCollection mc = getMediaCollection(mediaCollectionId);
				log.info("Reteived the media collection Info");
				if (mc != null) {
					media = constrcutLunaMediaFromSolr(mc, pm);
				}
			}
			log.info("Constructed the Luna PublisherMedia info");
		}
		
		try{
			// The owner is set on every call, hit or miss, from the current document, so the
			// object shared through mediaCache always shows the latest owner; any exception here
			// is printed and the media is returned without that change.
			String owner = pm.getFieldValue("_luna_collection_owner");
			log.debug("getLunaMediaImageDataFromSolr(): owner = " + owner);
			media.setCollectionOwner(owner);
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		return media;
	}

	/*
	 * Constructs the Lunamedia through the InsightSmartClient if it is not present in cache.
	 */
	@Override
	public LunaMedia getLunaMedia(String id) throws DataAccessException {
		LunaMedia media = null;
		// Same cache and sanity-check flow as the PublisherMedia variant, but a miss builds
		// through InsightSmartClient and no edit time is recorded.
		if (mediaCache.contains(id)) {
			media = (LunaMedia) mediaCache.get(id);
			/*
			 * Sanity Check- a cached media without UrlSize0 is assumed to be
			 * incompletely constructed, so remove it from the caches and
			 * reconstruct it.
			 */
			if (media.getUrlSize0() == null) {
				mediaCache.remove(id);
				mediaImageCache.remove(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~"
						+ InsightCoreUtils.getMediaIdFromLunaMediaId(id));
				mediaDateCache.remove(id);
			}
		}
		
		if (!mediaCache.contains(id)) {
			String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
			if (StringUtils.isNotEmpty(mediaCollectionId)) {
				MediaCollection mc = getMediaCollection(mediaCollectionId);
				log.info("Reteived the media collection Info");
				if (mc != null) {
					// Returns null when the id has no collection part or its collection is not in
					// allMediaCollections.
					media = constrcutLunaMedia(mc, id);
				}
			}
			log.info("Constructed the Luna PublisherMedia info");
		}
		
		return media;
	}

	/**
	 * An id is kept only when neither its media entry nor its image entry is cached, so a media
	 * whose image files are already cached is skipped even without a built LunaMedia.
	 */
	private List<String> getMediaIdsNotInCache(List<String> mediaIds) {
		List<String> mediaIdsNotInCache = new ArrayList<String>();
		for (String id : mediaIds) {
			if (!mediaCache.contains(id)
					&& !mediaImageCache.contains(InsightCoreUtils.getCollectionIdFromLunaMediaId(id) + "~"
							+ InsightCoreUtils.getMediaIdFromLunaMediaId(id))) {
				mediaIdsNotInCache.add(id);
			}
		}
		return mediaIdsNotInCache;
	}

	/**
	 * Maps each collection id to the numeric media ids requested for it, keeping input order
	 * within a collection; new Long throws NumberFormatException when the media part is not
	 * numeric.
	 */
	private Map<String, Vector<Long>> groupMediaIdsByCollection(List<String> mediaIds) {
		Map<String, Vector<Long>> collectionMediaMap = new HashMap<String, Vector<Long>>();
		Vector<Long> mediaIdsForThisCollection;
		String collectionId;
		for (String mediaId : mediaIds) {
			collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
			if (collectionMediaMap.containsKey(collectionId)) {
				collectionMediaMap.get(collectionId).add(new Long(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)));
			} else {
				mediaIdsForThisCollection = new Vector<Long>();
				mediaIdsForThisCollection.add(new Long(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)));
				collectionMediaMap.put(collectionId, mediaIdsForThisCollection);
			}
		}
		return collectionMediaMap;
	}
	
	/*
	 * Loads all the image files for the media.
	 * (using SOLR)
	 */
	public Vector<ImageFile> getImageFilesFromSolr(String lunaMediaId){
		// Loads the Solr document and parses its image fields; nothing is cached on this path.
		PublisherMedia pm = solrMediaDAO.findByMediaId(lunaMediaId);
		return getLunaMediaImageDataFromSolr(pm);
	}

	/*
	 * Loads all the image files for the media of one collection into the image cache.
	 * (using legacy)
	 */
	private void getImageFiles(String collectionId, Vector<Long> mediaIds) {
		Vector<ImageInGroup> imageFiles = null;
		// An empty collection id, or one not found in allMediaCollections, leaves the image cache
		// untouched, so those media are fetched one at a time when they are later built.
		if (StringUtils.isNotEmpty(collectionId)) {
			MediaCollection mediaCollection = getMediaCollection(collectionId);
			if (mediaCollection != null) {
				// One batched client call per collection fetches files for all of its requested
				// media.
				InsightSmartClient isc = getInsightSmartClient(mediaCollection);
				TrinityCollectionInfo tci = constructCollectionInfo(mediaCollection);
				log.info("Going to fetch the image");
				imageFiles = isc.getImageFiles(mediaIds, tci);
			}
			if (CollectionUtils.isNotEmpty(imageFiles)) {
				for (ImageInGroup mediaData : imageFiles) {
					Vector<ImageFile> imageData = mediaData.imageFiles;
					// Stored under the same "collection~image id" key the constructors read, so a
					// later build skips its own fetch.
					mediaImageCache.put(collectionId + "~" + mediaData.getImageID(), imageData);
				}
			}
		}
	}

	@Override
	public void getImageFiles(List<String> mediaIds) {
		// Returns nothing; it only warms mediaImageCache for media that are not cached in any form
		// yet.
		List<String> mediaIdsNotInCache = getMediaIdsNotInCache(mediaIds);
		Map<String, Vector<Long>> mediaIdMappingByCollection = groupMediaIdsByCollection(mediaIdsNotInCache);
		// groupMediaIdsByCollection never returns null, so this loop runs for every collection
		// found, or not at all when the list is empty.
		if (mediaIdMappingByCollection != null) {
			Set<String> collectionIds = mediaIdMappingByCollection.keySet();
			for (String collId : collectionIds) {
				log.info("Trying to get the image data for the collection id = " + collId);
				getImageFiles(collId, mediaIdMappingByCollection.get(collId));
				log.info("Got  the image data for the collection id = " + collId);
			}
		}
	}

	/*
	 * Constructing Lunamedia from SolrMedia.
	 */
	private LunaMedia constrcutLunaMediaFromSolr(MediaCollection mc, PublisherMedia pm) {
		// Null document or id yields null and caches nothing.
		if(pm == null || pm.id() == null) {
			return null;
		}

		String mediaId = pm.id();
		LunaMedia media = null;
		if (mc != null && StringUtils.isNotEmpty(mediaId)) {
			// A shared collection produces a SharedLunaMedia, so the media subtype always follows
			// the collection's type.
			if (mc instanceof SharedMediaCollection) {
				media = new SharedLunaMedia();
			} else {
				media = new LunaMedia();
			}
			media.setId(mediaId);
			media.setCollection(mc);
			media.setMediaId(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
			media.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(mediaId));
			media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));
			Vector<ImageFile> mediaImageData = null;
			// Image data comes from the cache if present, otherwise it is parsed from the document
			// and cached, even when the parse yields an empty vector.
			if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~"
					+ media.getMediaId()) == null) {
				mediaImageData = getLunaMediaImageDataFromSolr(pm);
				mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(),
						mediaImageData);
			} else {
				mediaImageData = (Vector<ImageFile>) mediaImageCache.get(InsightCoreUtils
						.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
			}
			// Copies the image data onto the media; whether UrlSize0 ends up set here decides
			// whether the sanity check later evicts this entry.
			ImageInfoUtils.populateMediaImageData(media, mediaImageData);
			media.setUrlSource(pm.getFieldValue("urlSource"));
			// Users allowed to see a restricted media, read straight from the multi-valued index
			// field.
			List<String> permittedUsers = pm.getFieldValueList("_luna_media_restricted_to");
			media.setPermittedUsers(permittedUsers);

			// The uri is set only when the field exists, leaving any default on the media
			// otherwise.
			String uri = pm.getFieldValue(LuceneDocumentFactory.LuceneAttribute.uri.getAttributeName());
			if (uri != null) {
				media.setUri(uri);
			}
			// Cached only after it is fully populated, so other lookups never see a half-built
			// object.
			mediaCache.put(mediaId, media);
			// The edit time is stored only when the document has one; without it the staleness
			// check in the flagged lookup never expires this entry.
			if(pm.getLastEditedTime() != null)
				mediaDateCache.put(mediaId, pm.getLastEditedTime());
		}
		return media;
	}

	/*
	 * Constructing Lunamedia using the InsightSmartClient.
	 */
	private LunaMedia constrcutLunaMedia(MediaCollection mc, String mediaId) {
		// Builds like the Solr variant but fetches image data through InsightSmartClient and sets
		// no source URL, permitted users, uri or edit time.
		LunaMedia media = null;
		if (mc != null && StringUtils.isNotEmpty(mediaId)) {
			if (mc instanceof SharedMediaCollection) {
				media = new SharedLunaMedia();
			} else {
				media = new LunaMedia();
			}
			media.setId(mediaId);
			media.setCollection(mc);
			media.setMediaId(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
			media.setObjectId(InsightCoreUtils.getObjectIdFromLunaMediaId(mediaId));
			media.setUniqueCollectionId(String.valueOf(mc.getUniqueCollectionId()));
			Vector<ImageFile> mediaImageData = null;
			if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~"
					+ media.getMediaId()) == null) {
				// A null result, from a media with no collection, is still cached; a later get
				// returns null again and triggers a new fetch.
				mediaImageData = getLunaMediaImageData(media);
				mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(),
						mediaImageData);
			} else {
				mediaImageData = (Vector<ImageFile>) mediaImageCache.get(InsightCoreUtils
						.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
			}
			ImageInfoUtils.populateMediaImageData(media, mediaImageData);
			mediaCache.put(mediaId, media);
		}
		return media;
	}

	/* Loads the image files (url, size, resolution and format) for the provided PublisherMedia
	 * from the solr index.
	 */
	private Vector<ImageFile> getLunaMediaImageDataFromSolr(PublisherMedia pm) {
		// Own images and reference images are collected separately, then joined with the reference
		// images first.
		Vector<ImageFile> imageFiles = new Vector<ImageFile>();
		Vector<ImageFile> refImageFiles = new Vector<ImageFile>();
		Vector<ImageFile> toReturn = new Vector<ImageFile>();
		// A null document or id yields an empty vector, never null.
		if (pm == null || pm.id() == null) {
			return imageFiles;
		}

		// These values are not reset between sizes, so a field that is missing or fails to parse
		// keeps the value read for the previous size, or 0 for the first.
		int width = 0;
		int height = 0;
		int resolution = 0;
		String url = "";
		String s = null;
		int format = 0;
		int mediaType = 0;

		//First, get mediaType
		try{
			String typeStr = pm.getFieldValue("mediaType");
			log.debug("getLunaMediaImageDataFromSolr(): mediaType = " + typeStr);	
			// If the type field is missing or unparsable the exception is printed and mediaType
			// stays 0, which the loop below treats like type 1.
			mediaType = Media.MediaType.toImageFileMediaType(typeStr);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		//Read the PublisherMedia urls to imageFiles
		boolean found = true;
		int i = 0;
		// Example: for type 1 with urlSize0 and urlSize1 present, a missing urlSize2 stops the
		// loop with two files; for type 3 with urlSize0 and urlSize1 missing, urlSize2 present and
		// urlSize3 missing, the first two gaps are skipped and the gap at index 3 stops it with
		// one file.
		while(found) {
			url = pm.getFieldValue("urlSize" + i);
			log.debug("getLunaMediaImageDataFromSolr(): urlSize" + i + " = " + url);
			if(url == null) {
				// For media types above 1 the first sizes may be missing, so keep looking up to size 2.
				if(mediaType <= 1 || i > 2) {
					found = false;
				}
				i++;
				continue;
			}
			s = null;
			try{
				s = pm.getFieldValue("_luna_resolutionSize_" + i);
				log.debug("getLunaMediaImageDataFromSolr(): resolution = " + s);
				resolution = Integer.parseInt(s);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			s = null;
			try{
				s = pm.getFieldValue("_luna_media_format_" + i);
				log.debug("getLunaMediaImageDataFromSolr(): format = " + s);
				format = Integer.parseInt(s);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			s = null;
			try{
				s = pm.getFieldValue("_luna_media_width_" + i);
				log.debug("getLunaMediaImageDataFromSolr(): width = " + s);
				width = Integer.parseInt(s);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			s = null;
			try{
				s = pm.getFieldValue("_luna_media_height_" + i);
				log.debug("getLunaMediaImageDataFromSolr(): height = " + s);
				height = Integer.parseInt(s);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// Each ImageFile records the URL with its size, resolution, format and the media's
			// type.
			Dimension imageSize = new Dimension (width,  height);
			ImageFile iFile = new ImageFile(imageSize, resolution, url, format, mediaType);
			imageFiles.add(iFile);
			i++;
		}


		//Media types 1 and 7 have no reference images.
		if (mediaType == 1 || mediaType == 7) {
			return imageFiles;
		}

		// Reset so the first reference image cannot inherit values left over from the last
		// own-size image.
		width = 0;
		height = 0;
		resolution = 0;
		url = "";
		s = null;
		format = 0;
		
				// At most five reference images, indices 0 to 4, and the scan stops at the first
				// missing refUrlSize with no skipping of gaps.
				for(int j = 0; j <= 4; j++) {
					url =  pm.getFieldValue("refUrlSize" + j);
					log.debug("getLunaMediaImageDataFromSolr(): refUrlSize" + j +" = " + url);
					if(url == null) {
						break;
					}

					s = null;
					try{
						s = pm.getFieldValue("_luna_ref_resolutionSize_" + j);
						log.debug("getLunaMediaImageDataFromSolr(): ref media resolution = " + s);
						resolution = Integer.parseInt(s);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					s = null;
					try{
						s = pm.getFieldValue("_luna_ref_media_format_" + j);
						log.debug("getLunaMediaImageDataFromSolr(): ref media format = " + s);
						format = Integer.parseInt(s);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					s = null;
					try{
						s = pm.getFieldValue("_luna_ref_media_width_" + j);
						log.debug("getLunaMediaImageDataFromSolr(): ref media width = " + s);
						width = Integer.parseInt(s);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					
					s = null;
					try{
						s = pm.getFieldValue("_luna_ref_media_height_" + j);
						log.debug("getLunaMediaImageDataFromSolr(): ref media height = " + s);
						height = Integer.parseInt(s);
					}
					catch(Exception e) {
						e.printStackTrace();
					}

						Dimension imageSize = new Dimension (width,  height);
								// Reference images carry the same mediaType as the media's own
								// images.
								ImageFile iFile = new ImageFile(imageSize, resolution, url, format, mediaType);
								refImageFiles.add(iFile);
				}

		//Reference images come first, followed by the media's own images.
		toReturn.addAll(refImageFiles);
		// Example: two reference images and three own sizes give [ref0, ref1, size0, size1,
		// size2].
		toReturn.addAll(imageFiles);
		return toReturn;
	}

	/*
	 * Loads the image files of the media through the InsightSmartClient.
	 */
	private Vector<ImageFile> getLunaMediaImageData(LunaMedia media) {
		// Returns null when the media or its collection is null; the callers cache that null under
		// the image key.
		if (media != null && media.getCollection() != null) {
			Date start = new Date();
			InsightSmartClient isc = this.getInsightSmartClient(media.getCollection());
			TrinityCollectionInfo tci = constructCollectionInfo(media.getCollection());
			log.info("Going to fetch the image");
			// One client call per media; the elapsed time is logged at debug level.
			Vector<ImageFile> imageFiles = isc.getImageFiles(media.getMediaId(), tci);
			log.debug("Fetched media getImageFiles in " + (new Date().getTime() - start.getTime()) + "ms for media: "
					+ media);
			return imageFiles;
		}
		return null;
	}

	private MediaCollection getMediaCollection(String mediaCollectionId) {
		if (StringUtils.isNotEmpty(mediaCollectionId)) {
			// Linear, case-insensitive scan; the first matching collection wins.
			for (MediaCollection mc : allMediaCollections) {
				if (StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
					return mc;
				}
			}
		}
		return null;
	}

	@Override
	public ExternalMedia getExternalMedia(String id) {
		// Cache first; only a miss goes to the database.
		ExternalMedia media = (ExternalMedia) this.externalObjectDataCache.get(id);
		if (media == null) {
			try {
				media = constructExternalObjectData(id);
				if (media != null) {
					// Only a found row is cached, so a missing id is looked up again on every
					// call.
					this.externalObjectDataCache.put(id, media);
				}
			} catch (SQLException e) {
				log.error(e);
				// A database failure is logged and rethrown as Spring's resource failure, keeping
				// the SQLException as cause.
				throw new DataAccessResourceFailureException("Unexpected error, unable to retrieve PublisherMedia!", e);
			}
		}
		if (media == null) {
			// A row that does not exist, whether just loaded or not, ends in a retrieval failure
			// rather than a null return.
			throw new DataRetrievalFailureException("Unable to locate image! [" + id + "]");
		}
		return media;
	}

	@Override
	public void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
		try {
			this.saveObject(eod);
			// The cache is updated only after saveObject succeeds, under the identity's string
			// form, so getExternalMedia with that string returns the saved object.
			this.externalObjectDataCache.put(eod.getIdentity().toString(), eod);
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save newly created ExternalObjectData", e);
		}
	}

	private ExternalMedia constructExternalObjectData(String id) throws SQLException {
		return (ExternalMedia) constructObjectOnly(ExternalMedia.class, id);
	}

	@Override
	public List<ExternalMedia> getExternalMediaByUser(String userId, String mediaSource) throws SQLException {
		// Escape quotes so the media source cannot break out of the SQL literal.
		String query = "SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= " + convertInput(userId) + " AND "
				+ "MEDIASOURCE='" + StringUtils.replace(mediaSource, "'", "''") + "' AND ORIGINATINGURL IS NULL";
		// Only rows of the given owner and media source whose ORIGINATINGURL is null are returned.
		return (List) constructObjects(ExternalMedia.class, query);
	}

	@Override
	public List<ExternalMedia> getExternalMedias(String query) throws SQLException {
		// Runs the query text exactly as the caller supplies it.
		return (List) constructObjects(ExternalMedia.class, query);
	}

	@Override
	public void removeExternalMedia(List<ExternalMedia> mediaList) throws SQLException {
		// Deletes the given rows through the base DAO; externalObjectDataCache entries are left as
		// they are.
		this.deleteObject(mediaList);
	}


	@Override
	public Vector<String> getExternalMediaExportUrls(String mediaId) throws DataAccessException {
		Vector<String> toReturn = new Vector<String>();
		if(mediaExportUrlsCache.contains(mediaId))
		{
			// A hit returns the cached Vector itself, so every caller shares that one instance.
			return (Vector<String>)mediaExportUrlsCache.get(mediaId);
		}
		if(!mediaExportUrlsCache.contains(mediaId))
		{
			try {
				// Always loads from the database here, bypassing externalObjectDataCache.
				ExternalMedia em = constructExternalObjectData(mediaId);
	
				List<String> fullImageUrls = new ArrayList<String>();
				// Only an IMAGE type, in any case, gets sizes and reference URLs; any other type
				// yields just its largest available URL.
				if (em.getMediaType().equalsIgnoreCase("IMAGE"))
				{
				fullImageUrls.addAll(em.getFullImageUrls());
				
				String[] imageURLs = new String [fullImageUrls.size()];
					
					for(int i = 0; i < fullImageUrls.size(); i++) {
						imageURLs[i] = (fullImageUrls.get(i));
					}

				// Work out what SID levels the images were made from.
				int level = 0;
				int[] sidLevels = new int[imageURLs.length]; // The SID level of each provided image url.
				// Levels count up from the last non-null URL backwards; with seven URLs and index
				// 3 null, indices 6, 5, 4 get 0, 1, 2, index 3 keeps 0, and indices 2, 1, 0 get 3,
				// 4, 5.
				for (int sid = imageURLs.length - 1; sid >= 0; sid--) {
					if (imageURLs[sid] != null) {
						sidLevels[sid] = level++;
					}
				}
				
				// Grab the various sizes of images.
				if (em.getUrlSize0() != null)
					toReturn.add(em.getUrlSize0());
				// Sizes 0 to 4 are appended in order and null ones are skipped, so list positions
				// need not match size numbers.
				if (em.getUrlSize1() != null)
					toReturn.add(em.getUrlSize1());
				if (em.getUrlSize2() != null)
					toReturn.add(em.getUrlSize2());
				if (em.getUrlSize3() != null)
					toReturn.add(em.getUrlSize3());
				if (em.getUrlSize4() != null)
					toReturn.add(em.getUrlSize4());

				// Grab the reference images.
				for (int i = 5; i < fullImageUrls.size(); i++) {
					// Entries from index 5 on are treated as reference images and turned into full
					// URLs.
					String imageURL = fullImageUrls.get(i);
					if (imageURL != null) {
						URL image;
						// The image may already be a normalized url to a .jpg or .jpeg.
						if (fullImageUrls.get(i).contains(".jpg") || fullImageUrls.get(i).contains(".jpeg")) {
							// A .jpg or .jpeg URL is used as is; the other two branches build a
							// level-specific URL from the SID level worked out above.
							image = InsightUtilities.getUrl(imageURL);
						}
						// Jpeg2000 image.
						else if (fullImageUrls.get(i).contains(".jp2")) {
							// NumberUtils.toInt gives 0 when the height or width parameter is
							// missing or not a number.
							int height = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "height"));
							int width = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "width"));
							image = InsightUtilities.getUrl(Jp2URL.generateJp2URL(imageURL, sidLevels[i], 0, 0,
									width, height));
						}
						// Create the Sid image on the fly.
						else {
							int height = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "height"));
							int width = NumberUtils.toInt(UrlUtils.getParameter(fullImageUrls.get(i), "width"));
							image = InsightUtilities.getUrl(SidURL.generateSidURL(imageURL, sidLevels[i], 0, 0,
									width, height));
						}
		
						// Reference URLs follow the size URLs in the returned list.
						toReturn.add(image.toString());
					}
				}
				}
				else {
					// Non-image media contribute one URL, the largest available.
					toReturn.add(em.getLargestUrlAvailable());
				}
				// Cached only when every step succeeded; on any exception it is logged and the
				// list built so far is returned without caching.
				this.mediaExportUrlsCache.put(mediaId, toReturn);
			}
			catch(Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		return toReturn;
	}

	@Override
	public Vector<String> getImageExportUrls(String mediaId) throws DataAccessException {
		Vector<String> toReturn = new Vector<String>();
		if(mediaExportUrlsCache.contains(mediaId))
		{
			return (Vector<String>)mediaExportUrlsCache.get(mediaId);
		}
		if(!mediaExportUrlsCache.contains(mediaId))
		{
			// Builds through InsightSmartClient on a cache miss.
			LunaMedia media = getLunaMedia(mediaId);
			Vector<ImageFile> mediaImageData = null;
			// Image data is read from the cache, or fetched and cached, using the same key as the
			// constructors.
			if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~"
					+ media.getMediaId()) == null) {
				mediaImageData = getLunaMediaImageData(media);
				mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(),
						mediaImageData);
			} else {
				mediaImageData = (Vector<ImageFile>) mediaImageCache.get(InsightCoreUtils
						.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
			}

			if (media.getMediaType().equalsIgnoreCase("IMAGE"))
			{
				// Nine slots, so this path expects at most nine image files.
				String[] imageURLs = new String [9];
			    Dimension[] imageSizes = new Dimension[9];
					
					for(int i = 0; i < mediaImageData.size(); i++) {
						imageURLs[i] = (mediaImageData.get(i).getUrl());
						imageSizes[i] = (mediaImageData.get(i).getImageSize());
					}

				// Work out what SID levels the images were made from.
				int level = 0;
				int[] sidLevels = new int[9]; // The SID level of each provided image url.
				// Example: with slots 0 to 6 filled and 7 to 8 null, sidLevels[6] is 0,
				// sidLevels[5] is 1, down to sidLevels[0] at 6, while the null slots keep 0.
				for (int sid = imageURLs.length - 1; sid >= 0; sid--) {
					if (imageURLs[sid] != null) {
						sidLevels[sid] = level++;
					}
				}
				
				// Grab the various sizes of images.
				if (media.getUrlSize0() != null)
					toReturn.add(media.getUrlSize0());
				if (media.getUrlSize1() != null)
					toReturn.add(media.getUrlSize1());
				if (media.getUrlSize2() != null)
					toReturn.add(media.getUrlSize2());
				if (media.getUrlSize3() != null)
					toReturn.add(media.getUrlSize3());
				if (media.getUrlSize4() != null)
					toReturn.add(media.getUrlSize4());

				// Grab the reference images.
				for (int i = 5; i < mediaImageData.size(); i++) {
					// Image files from index 5 on become reference URLs, using each file's own
					// format and size instead of URL parameters.
					String imageURL = mediaImageData.get(i).getUrl();
					if (imageURL != null) {
						URL image;
						// Format 0: the image is already a normalized url.
						if (mediaImageData.get(i).getFormat() == 0)
						{
							image = InsightUtilities.getUrl(imageURL);
						}
						// Format 13: Jpeg2000 image.
						else if (mediaImageData.get(i).getFormat() == 13) {
							
							// Width and height come from the ImageFile's size, truncated to int.
							image = InsightUtilities.getUrl(Jp2URL.generateJp2URL(imageURL, sidLevels[i], 0, 0,
									(int)mediaImageData.get(i).getImageSize().getWidth(), (int)mediaImageData.get(i).getImageSize().getHeight()));
						}
						// Create the Sid image on the fly.
						else {
							image = InsightUtilities.getUrl(SidURL.generateSidURL(imageURL, sidLevels[i], 0, 0,
									(int)mediaImageData.get(i).getImageSize().getWidth(), (int)mediaImageData.get(i).getImageSize().getHeight()));
						}
		
						toReturn.add(image.toString());
					}
				}
				}
			else {
				// Non-image media contribute only their largest available URL.
				toReturn.add(media.getLargestUrlAvailable());
			}
			// Unlike the other two export methods, this result is cached without conditions.
			this.mediaExportUrlsCache.put(mediaId, toReturn);
		}
		return toReturn;
	}

	@Override
	public Vector<String> getImageExportUrls(PublisherMedia pm) throws DataAccessException {
		Vector<String> toReturn = new Vector<String>();
		// The PublisherMedia must be non-null; its id is the cache key.
		String mediaId = pm.id();
		if(mediaExportUrlsCache.contains(mediaId))
		{
			return (Vector<String>)mediaExportUrlsCache.get(mediaId);
		}
		if(!mediaExportUrlsCache.contains(mediaId))
		{
			// Builds from the Solr document, so edit time, permitted users and source URL are
			// populated as well.
			LunaMedia media = getLunaMedia(pm);
			Vector<ImageFile> mediaImageData = null;
			if (mediaImageCache.get(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~"
					+ media.getMediaId()) == null) {
				// On a miss the image data is parsed from the same document and cached.
				mediaImageData = getLunaMediaImageDataFromSolr(pm);
				mediaImageCache.put(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId(),
						mediaImageData);
			} else {
				mediaImageData = (Vector<ImageFile>) mediaImageCache.get(InsightCoreUtils
						.getCollectionIdFromLunaMediaId(mediaId) + "~" + media.getMediaId());
			}

			if (media.getMediaType().equalsIgnoreCase("IMAGE"))
			{
				String[] imageURLs = new String [9];
			    Dimension[] imageSizes = new Dimension[9];
					
					for(int i = 0; i < mediaImageData.size(); i++) {
						imageURLs[i] = (mediaImageData.get(i).getUrl());
						imageSizes[i] = (mediaImageData.get(i).getImageSize());
					}

				// Work out what SID levels the images were made from.
				int level = 0;
				int[] sidLevels = new int[9]; // The SID level of each provided image url.
				for (int sid = imageURLs.length - 1; sid >= 0; sid--) {
					if (imageURLs[sid] != null) {
						sidLevels[sid] = level++;
					}
				}
				
				// Grab the various sizes of images.
				if (media.getUrlSize0() != null)
					toReturn.add(media.getUrlSize0());
				if (media.getUrlSize1() != null)
					toReturn.add(media.getUrlSize1());
				if (media.getUrlSize2() != null)
					toReturn.add(media.getUrlSize2());
				if (media.getUrlSize3() != null)
					toReturn.add(media.getUrlSize3());
				if (media.getUrlSize4() != null)
					toReturn.add(media.getUrlSize4());

				// Grab the reference images.
				for (int i = 5; i < mediaImageData.size(); i++) {
					String imageURL = mediaImageData.get(i).getUrl();
					if (imageURL != null) {
						URL image;
						// Format 0: the image is already a normalized url.
						if (mediaImageData.get(i).getFormat() == 0)
						{
							image = InsightUtilities.getUrl(imageURL);
						}
						// Format 13: Jpeg2000 image.
						else if (mediaImageData.get(i).getFormat() == 13) {
							
							image = InsightUtilities.getUrl(Jp2URL.generateJp2URL(imageURL, sidLevels[i], 0, 0,
									(int)mediaImageData.get(i).getImageSize().getWidth(), (int)mediaImageData.get(i).getImageSize().getHeight()));
						}
						// Create the Sid image on the fly.
						else {
							image = InsightUtilities.getUrl(SidURL.generateSidURL(imageURL, sidLevels[i], 0, 0,
									(int)mediaImageData.get(i).getImageSize().getWidth(), (int)mediaImageData.get(i).getImageSize().getHeight()));
						}
		
						toReturn.add(image.toString());
					}
				}
				}
			else if (media.getMediaType().equalsIgnoreCase("AUDIO") || media.getMediaType().equalsIgnoreCase("VIDEO")){
					// Audio and video prefer the source URL and fall back to the largest available
					// URL only when it is null.
					if(media.getUrlSource() != null) {
						toReturn.add(media.getUrlSource());
					}
					else {
						toReturn.add(media.getLargestUrlAvailable());
					}
				}
				else if (media.getMediaType().equalsIgnoreCase("MISC"))
				{
					// MISC adds the source URL even when it is null.
					toReturn.add(media.getUrlSource());
				}
			else {
				// Any other type contributes its largest available URL.
				toReturn.add(media.getLargestUrlAvailable());
			}
			
			//If restricted thumbnail, do not cache.
			boolean saveToCache = true;
			// If any URL ends with the restriction icon URL, the list is left uncached so a later
			// call builds it again.
			for(String s : toReturn) {
				if(s != null) {
					if(s.endsWith(MessageManager.MessageKeys.RESTRICTION_ICON_URL.getValue())) {
						saveToCache = false;
					}
				}
			}
			
			if(saveToCache) {
				// Cached only when no restricted thumbnail was found in the list.
				this.mediaExportUrlsCache.put(mediaId, toReturn);
			}
		}
		return toReturn;
	}
}
