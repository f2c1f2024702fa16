/*
 * Uploads the source files of a collection's media to cloud storage and returns how many were
 * uploaded. It first asks for the collection's cloud bucket. It then searches the index for media
 * flagged as having a source with source status 1 and collects their distinct media ids. Each
 * media whose source is not yet in the cloud is uploaded, and the index is committed every 50
 * media and once at the end.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SourceCloudUploader {

	private static final Logger logger = Logger.getLogger(SourceCloudUploader.class);
	
	/**
	 * Counts media ids processed, uploaded or not, and the counter is reset when it reaches this
	 * value; with 120 ids, commits follow the 50th and 100th and once more at the end.
	 */
	private static final short maxMediasToCommit = 50;
	
	public static int uploadSourceFiles(LunaCollectionId lunaCollectionId, Editor inscribe, User user) {
		Collection collection = inscribe.getCollectionById(lunaCollectionId);
		short numberOfMediasUpdated = 0;
		int totalMediasUploadedToCloud = 0;
		try{
			// A failed bucket creation is only logged; uploads are still attempted.
			if(!inscribe.createCloudCollectionBucket(lunaCollectionId)){
				throw new Exception("Error creating the bucket for collection " + lunaCollectionId.toString());
			}
		}
		catch(Exception e1){
			logger.error("Error creating the bucket", e1);
		}
		SearchResponseDAO mediaResults = null;
		 // get all media with HasSource = 1 and SourceStatus = 1
		String query = MediaVo.INDEX_FIELD.HAS_SOURCE + ":1 AND " + MediaVo.INDEX_FIELD.SOURCE_STATUS + ":1";
		StringBuilder mediaFilter = new StringBuilder(SearchDAO.INTERNAL._COLLECTION.toString());
		mediaFilter.append(":").append(SolrRepositorySearcher.cleanCollectionId(lunaCollectionId.toString()));
		// A set, so a media id appearing in several hits is uploaded once.
		Set<String> mediaIdList = new HashSet<String>();
		// Leaves out media marked as referenced that have no record id, and keeps only
		// InscribeMedia and Media types.
		mediaFilter.append(" AND NOT (" + MediaVo.INDEX_FIELD.IS_REFERENCED.toString() + ":true AND NOT " + SearchDAO.INTERNAL._RECORDID + ":[* TO *])");
		
		mediaFilter.append(" AND ");
		mediaFilter.append(SearchDAO.INTERNAL._TYPE).append(" :(");
		mediaFilter.append(Template.entityType.InscribeMedia.toString()).append(" ");
		mediaFilter.append(Template.entityType.Media.toString()).append(")");
		List<String> fields = new ArrayList<String>();
		fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
		try{
			mediaResults = inscribe.findRecords(lunaCollectionId, null, null, query, mediaFilter.toString(),fields,null, null, 0, -1);
			if(mediaResults != null && mediaResults.size() > 0){
				mediaResults.totalNumFound(); 
				int n = mediaResults.size();
				for (int i = 0; i <  n; i++){
					Map<String, java.util.Collection<Object>> fieldValueMap = mediaResults.getResults(i);
					if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
						continue;
					}
					// collection is replaced by the service lookup for each hit, and that value is
					// what addSourceMediaToCloud receives.
					collection = CollectionService.getCollectionById(lunaCollectionId);
					String mediaId = null;
					String recordId = null;
					if (fieldValueMap.containsKey(SearchDAO.INTERNAL._MEDIAID.toString())) {
						mediaId = (String)((List)fieldValueMap.get(
								SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
						mediaIdList.add(mediaId);
					}
				}				
			}
		}
		catch(Exception e1){
			// A search failure is logged, and ids gathered before it still go through the upload
			// loop.
			logger.error("Error while finding the source  media list for collection " + lunaCollectionId.toString());
		}
		for(String mediaId: mediaIdList){
			numberOfMediasUpdated++;
			try{
				MediaVo mediaVo = inscribe.getMediaXml(lunaCollectionId, String.valueOf(mediaId), true);
				// Media whose source is already in the cloud, or that fail to load, are not
				// uploaded and not counted in the result.
				if(mediaVo != null && !(mediaVo.hasSourceInCloud())){
					inscribe.addSourceMediaToCloud(collection, mediaVo, user, false);
					totalMediasUploadedToCloud ++;
				}
			}
			catch(Exception e){
				logger.error("Error while uploading the source of mediaId = " + mediaId + " to cloud", e);
			}
			if(numberOfMediasUpdated == maxMediasToCommit){
				inscribe.commitIndex();
				numberOfMediasUpdated = 0;
			}						
		}
		inscribe.commitIndex();
		return totalMediasUploadedToCloud;
	}
}
