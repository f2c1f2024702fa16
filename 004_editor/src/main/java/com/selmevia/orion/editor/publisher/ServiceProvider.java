/*
 * Runs as a queue consumer: it takes PublishEntity items from the shared PublisherQueue and pushes
 * each one to the library exporter through publishToLuna. It then writes the outcome back to the
 * publish log as PROCESSED and/or FAILED. The Editor used for record lookup is static, so a single
 * setInscribe call serves every consumer. It must be set before any entity is processed.
 */
package com.selmevia.orion.editor.publisher;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.MediaRecordMapper;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ServiceProvider implements Runnable {
	
	private static final Logger logger = Logger.getLogger(ServiceProvider.class);
	private PublisherQueue publisherQueue;
	/**
	 * Static and shared by all instances; setInscribe on any instance replaces it for every
	 * consumer.
	 */
	private static Editor inscribe;
	
	public ServiceProvider(PublisherQueue taskQueue) {
		publisherQueue = taskQueue;
	}

	public ServiceProvider(){}
	
	public void run() {
		try {
			// Keeps draining the queue after continueProducing turns false, until the queue is
			// empty. Any exception escaping the loop ends this consumer thread for good.
			while (publisherQueue.continueProducing || !publisherQueue.isEmpty()) {
	        	PublishEntity data = publisherQueue.get();
	        	// get can return null; a null item is skipped and the loop polls again.
	        	if(data != null){
	        		retreiveData(data);
	        	}
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	public void retreiveData(PublishEntity entity) {
		List<String> publishedRecords = null;
		try {
			// An exception here leaves publishedRecords null, so the finally block logs the whole
			// entity as FAILED.
			publishedRecords = publishToLuna(entity.getIds(), entity.getCollection(), entity.getUserId(), entity.getAction());
		} catch (Exception e) {
			logger.error("Record retreival failed", e);
		}
		finally{
			
			logger.error("updating status in publisher log as " + PublishEntity.statusType.PROCESSED.toString());
			PublishLogService publishService = new PublishLogService();
			// PURGE results are never written back to the log. Other actions are logged by
			// comparing publishedRecords with the requested ids.
			if(entity.getAction() != PublishEntity.actionType.PURGE) {
				if (CollectionUtils.isNotEmpty(publishedRecords)) {
					// Partial success splits the log into two updates. For example, ids [a,b,c]
					// with [a,c] published first writes FAILED for [b], then resets the list and
					// writes PROCESSED for [a,c]. The entity's own id list is changed in place
					// along the way.
					if(publishedRecords.size() < entity.getIds().size()){
						//update the log that  some medias failed to publish
						entity.getIds().removeAll(publishedRecords);
						
						if(CollectionUtils.isNotEmpty(entity.getIds())){
							entity.setStatus(PublishEntity.statusType.FAILED);
							publishService.updatePublishLog(entity);
						}
						//reset the id list to the published ones for the processed log
						entity.getIds().clear();
						entity.getIds().addAll(publishedRecords);
						entity.setStatus(PublishEntity.statusType.PROCESSED);
						publishService.updatePublishLog(entity);
					}else{
						entity.setStatus(PublishEntity.statusType.PROCESSED);
						publishService.updatePublishLog(entity);
					}
				}else{
					//failed to push anything to library
					entity.setStatus(PublishEntity.statusType.FAILED);
					publishService.updatePublishLog(entity);
				}
			}
		}
	}


	/**
	 * synchronized only guards against other calls on this same instance, because each consumer
	 * thread owns its own ServiceProvider. Returns the ids counted as published, or null when
	 * nothing counts.
	 */
	public synchronized List<String> publishToLuna(List<String> entityIds, Collection collection, long userId, PublishEntity.actionType actionType) {
		
		List<String> publishedRecords = null;
		
        MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
        mce.login();
        
        // UPDATE handles only the first id in the list. When that id yields neither a record id
        // nor a media id, the raw id is used as the record id.
        if(actionType  == PublishEntity.actionType.UPDATE) {
        	//update one at a time
        	String recordId = InscribeMedia.getRecordId(entityIds.get(0), true);
			String mediaId = InscribeMedia.getMediaId(entityIds.get(0), true);
			
			if (recordId == null && mediaId == null){
				recordId = entityIds.get(0);
			}
			
			if (recordId != null) {
				try{
					Record record = inscribe.getRecord(collection.getId(), recordId, null);
					if(record != null) {
						//update whole record
						if(mediaId == null) {
							List<PublisherMedia> publisherMediaList = MediaRecordMapper.createPublisherMediaList(inscribe, collection, record);
							logger.info("publisherMediaList = " + publisherMediaList);
							if (publisherMediaList != null && publisherMediaList.size() > 0) {
								for(PublisherMedia pmForUpdate:publisherMediaList) {
									logger.debug("PublisherMedia: " + pmForUpdate);
									pmForUpdate.setUserId(userId);
									mce.export(pmForUpdate);
								}
							}
						}else {
							//update specific media in record
							PublisherMedia pm = MediaRecordMapper.createPublisherMedia(inscribe, collection, record, mediaId);
							logger.debug("PublisherMedia: " + pm);
							pm.setUserId(userId);
							mce.export(pm);
						}
					}
					// This is set whenever getRecord returns without throwing, even when it
					// returns null. It is the same list object as the entity's ids, so
					// retreiveData takes its full-success branch.
					publishedRecords = entityIds;	
				}catch (Exception e) {
				logger.error("Publishing recordid = " + recordId + ", mediaId = " + mediaId + " failed ", e);
			}

			}
			
        }else if(actionType == PublishEntity.actionType.BATCH_UPDATE) {
        	logger.debug(">>>>>>>>>Started the bulk publishing of  "  + entityIds.size() + "medias");
        	
        	if( (entityIds == null) 
        			|| (entityIds.size() == 0)) {
        		return entityIds;
        	}
        	
        	publishedRecords = new ArrayList<String>();
        	
        	List<PublisherMedia> publisherMedias = new ArrayList<PublisherMedia>();
        	long startTime = System.currentTimeMillis();
        	// Each id is converted on its own. A failing id is logged and left out of
        	// publishedRecords, while the others are still collected.
        	for (String entityId : entityIds) {
	 			try {
	 				String id = InscribeMedia.convertToId(collection.getId(), entityId);
	 				String recordId = InscribeMedia.getRecordId(id, true);
	 				String mediaId = InscribeMedia.getMediaId(id, true);
	 				long startTime0 = System.currentTimeMillis();
	 				Record record = inscribe.getRecord(collection.getId(), recordId, null);
	 				long startTime1 = System.currentTimeMillis();
	 				PublisherMedia pmForBatchUpdate = MediaRecordMapper.createPublisherMedia(inscribe, collection, record, mediaId);
	 				logger.debug(">>>>> Converted  record to Publisher media : record retreival = "
				+ (startTime1 - startTime0) 
				+ "ms  , Conversion = " + (System.currentTimeMillis() - startTime1 ) + "ms");
					pmForBatchUpdate.setUserId(userId);
					// collected here and exported in one bulk call below
					publisherMedias.add(pmForBatchUpdate);
					publishedRecords.add(entityId);
				} catch (Exception e) {
					logger.error("Refreshing index: publishing inscribeMediaId = " 
											+ entityId + " failed ", e);
				}
        	}
        	
        	logger.error(">>>>>>>>>Time elapsed in converting " + entityIds.size() + " PublisherMedia: " + (System.currentTimeMillis() - startTime) + "ms");
        	// All converted media go to the exporter in one call. If that call throws, the
        	// exception reaches retreiveData, and the entity is logged as FAILED.
        	mce.bulkExport(publisherMedias);
        	logger.error(">>>>>>>>>Published the bulk data to Luna");
        }else {
        	if(actionType == PublishEntity.actionType.PURGE) {
        		if(collection == null){
            		return null;
            	}
        		// Exceptions from the purge are swallowed. publishedRecords stays null here, which
        		// retreiveData never logs for PURGE.
        		try {
        			mce.deleteRecordsByCollection(collection.getCollectionIdString());
        			mce.commit();
        		} catch (Exception e) {
        		}
        	}else {
        		// For any other action the given ids are deleted and committed. They count as
        		// published only if both steps succeed; otherwise null is returned and the entity
        		// is logged FAILED.
        		try {
        			mce.deleteRecords(entityIds);
        			mce.commit();
        			publishedRecords = entityIds;
        		} catch (Exception e) {
        		}	
        	}
        }
        return  publishedRecords;
    }


	public Editor getInscribe() {
		return inscribe;
	}


	public void setInscribe(Editor inscribe) {
		ServiceProvider.inscribe = inscribe;
	}

}
