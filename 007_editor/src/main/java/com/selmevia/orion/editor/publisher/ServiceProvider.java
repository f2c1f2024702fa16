/*
 * Drains a PublisherQueue on its own thread and sends each PublishEntity to Luna through the
 * exporter obtained from the shared Editor, then writes per-id outcomes to the publish log. run
 * pulls entities; retreiveData calls publishToLuna and, in its finally block, splits the ids into
 * FAILED and PROCESSED log entries. publishToLuna chooses by action: UPDATE exports one record or
 * media, BATCH_UPDATE converts ids on a thread pool and bulk-exports them, PURGE deletes a whole
 * collection, and any other action deletes the given ids. The Editor is static, so setInscribe
 * must be called before publishing.
 */
package com.selmevia.orion.editor.publisher;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.MediaRecordMapper;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ServiceProvider implements Runnable {

	private final static Logger logger = Logger.getLogger(ServiceProvider.class);
	private PublisherQueue publisherQueue;
	/**
	 * Static, so one setInscribe call on any instance changes the Editor used by every instance.
	 */
	private static Editor inscribe;
	/**
	 * Pool size for each BATCH_UPDATE call; a new pool of this size is created per batch.
	 */
	private int numThreads = 10; 

	public ServiceProvider(PublisherQueue taskQueue) {
		this.publisherQueue = taskQueue;
	}

	/**
	 * Leaves publisherQueue null, so run only works on instances built with the queue constructor.
	 */
	public ServiceProvider() {
		super();
	}

	@Override
	public void run() {
		try {
			// Keeps consuming until the producer has stopped and the queue is drained; a null from
			// get is skipped, and any exception ends the loop and this thread.
			while (this.publisherQueue.continueProducing || 
					!this.publisherQueue.isEmpty()) {
				PublishEntity data = null;
				data = this.publisherQueue.get();
				if(data != null) {
					retreiveData(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void retreiveData(PublishEntity entity) {
		List<String> publishedRecords = null;
		try {
			// Publish to Luna
			publishedRecords = publishToLuna(entity.getIds(),
					entity.getCollection(), entity.getUserId(),
					entity.getAction(), entity.getUser());
		} catch (Exception e) {
			logger.error("Record retreival failed", e);
		} finally {
			// Update status in publish service
			logger.error("updating status in publisher log as "	+ PublishEntity.statusType.PROCESSED.toString());
			PublishLogService publishService = new PublishLogService();
			// PURGE results are never logged, which is why publishToLuna may return null for it.
			if (entity.getAction() != PublishEntity.actionType.PURGE) {
				if (CollectionUtils.isNotEmpty(publishedRecords)) {
					// Partial success, e.g. ids [a,b,c] with [a,b] published: ids are cut to [c]
					// and logged FAILED, then reset to [a,b] and logged PROCESSED. The entity's
					// own id list is changed in place.
					if (publishedRecords.size() < entity.getIds().size()) {
						entity.getIds().removeAll(publishedRecords);
						if (CollectionUtils.isNotEmpty(entity.getIds())) {
							entity.setStatus(PublishEntity.statusType.FAILED);
							publishService.updatePublishLog(entity);
						}
						entity.getIds().clear();
						entity.getIds().addAll(publishedRecords);
						entity.setStatus(PublishEntity.statusType.PROCESSED);
						publishService.updatePublishLog(entity);
					} else {
						entity.setStatus(PublishEntity.statusType.PROCESSED);
						publishService.updatePublishLog(entity);
					}
				} else {
					// A null or empty result, from an exception or nothing published, marks the
					// whole entity FAILED.
					entity.setStatus(PublishEntity.statusType.FAILED);
					publishService.updatePublishLog(entity);
				}
			}
		}
	}

	/**
	 * Synchronized on the instance, so calls on one ServiceProvider publish one at a time; the
	 * exporter logs in on every call.
	 */
	public synchronized List<String> publishToLuna(List<String> entityIds,
			Collection collection, long userId, PublishEntity.actionType actionType, User user) {

		List<String> publishedRecords = null;
		MediaCollectionExporter mce = inscribe.getMediaCollectionExporter();
		mce.login();

		if (actionType == PublishEntity.actionType.UPDATE) {
			// get inscribe media object
			// convert orion media to luna
			String recordId = InscribeMedia.getRecordId(entityIds.get(0), true);
			String mediaId = InscribeMedia.getMediaId(entityIds.get(0), true);
			
			// When the id parses as neither a record nor a media id, it is used as the record id
			// unchanged.
			if(recordId == null && mediaId == null) {
				// the id is used as the record id as is
				recordId = entityIds.get(0);
			}
			if (recordId != null) {
				try {
					Record record = inscribe.getRecord(collection.getId(), recordId, null);
					if (record != null) {
						String generatedSummary = inscribe.getGeneratedSummary(entityIds.get(0));
						if (mediaId == null) {
							List<PublisherMedia> publisherMediaList = MediaRecordMapper.createPublisherMediaList(inscribe, collection, record, user);
							logger.info("publisherMediaList = "+ publisherMediaList);
							if(publisherMediaList != null && publisherMediaList.size() > 0){
								for (PublisherMedia pmForUpdate : publisherMediaList) {
									logger.debug("PublisherMedia: " + pmForUpdate);
									pmForUpdate.setUserId(userId);
									if (generatedSummary != null) {
										pmForUpdate.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, generatedSummary);
									}
									mce.export(pmForUpdate);
								}
							}
						} else {
							PublisherMedia pm = MediaRecordMapper.createPublisherMedia(inscribe, collection, record, mediaId, user);
							logger.debug("PublisherMedia: " + pm);
							pm.setUserId(userId);
							if (generatedSummary != null) {
								pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, generatedSummary);
							}
							mce.export(pm);
						}
					}
					// Set whenever no exception occurred, including when getRecord returned null
					// and nothing was exported.
					publishedRecords = entityIds;
				} catch (Exception e) {
					logger.error("Publishing recordid = " + recordId + ", mediaId = " + mediaId + " failed ", e);
				}
			}
		} else if (actionType == PublishEntity.actionType.BATCH_UPDATE) {
			
			logger.debug(">>>>>>>>>Started the bulk publishing of  "+entityIds.size()+"medias");
			if (entityIds == null || entityIds.size() == 0)
				return entityIds;
			publishedRecords = new ArrayList<String>();
			List<PublisherMedia> publisherMedias = new ArrayList<PublisherMedia>();
			long startTime = System.currentTimeMillis();
			
			ExecutorService executor = Executors.newFixedThreadPool(numThreads);
			List<PublisherMedia> publisherMedias_ = Collections.synchronizedList(new ArrayList<>());
			List<String> publishedRecords_ = Collections.synchronizedList(new ArrayList<>());;
			List<Future<?>> futures = new ArrayList<>();
			
			/* Each media of the batch is converted in a task submitted to a thread pool;
			 * once all tasks complete, the collected medias are exported to Luna through bulk export
			 */
			for (String entityId : entityIds) {	
				// Each id becomes its own task; an id whose conversion throws is logged and left
				// out of publishedRecords_, so retreiveData logs it as FAILED.
				futures.add(executor.submit(()-> {		
					// This call is outside the try, so an exception here surfaces through the
					// Future and is logged at f.get instead.
					String generatedSummary = inscribe.getGeneratedSummary(entityId);	
					try {
						String id = InscribeMedia.convertToId(collection.getId(), entityId);
						String recordId = InscribeMedia.getRecordId(id, true);
						String mediaId = InscribeMedia.getMediaId(id, true);		
						Record record = inscribe.getRecord(collection.getId(), recordId, null);
						PublisherMedia pmForBatchUpdate = MediaRecordMapper.createPublisherMedia(inscribe, collection, record, mediaId, user);
						pmForBatchUpdate.setUserId(userId);
						if (generatedSummary != null) {
							pmForBatchUpdate.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, generatedSummary);
						}
						synchronized(publisherMedias_) {
							publisherMedias_.add(pmForBatchUpdate);
						}
						synchronized(publishedRecords_) {
							publishedRecords_.add(entityId);
						}
				
					} catch (Exception e) {
						logger.error("Refreshing index: publishing inscribeMediaId = " + entityId + " failed ", e);
					}
				
				}));

			}
			
			// Waiting on every future before copying guarantees the shared lists hold all
			// converted results before the bulk export.
			for(Future<?> f:futures) {
				try {
					f.get();
				} catch (InterruptedException | ExecutionException e) {
					logger.error("Error occured within thread when bulk publishing media", e);
				}
			}
			executor.shutdown();
			
			publisherMedias.addAll(publisherMedias_);
			publishedRecords.addAll(publishedRecords_);
				
			logger.error(">>>>>>>>>Time elapsed in converting "+entityIds.size()+" PublisherMedia: " + (System.currentTimeMillis() - startTime) + "ms");
			// Only successfully converted medias are exported, in one bulk call after all
			// conversions finish.
			mce.bulkExport(publisherMedias);
			logger.error(">>>>>>>>>Published the bulk data to Luna");
			
		} else {
			// publishedRecords stays null in this branch, including on a swallowed delete failure;
			// retreiveData does not log PURGE.
			if (actionType == PublishEntity.actionType.PURGE) {

				if (collection == null) {
					return null;
				} else {
					try {
						mce.deleteRecordsByCollection(collection.getCollectionIdString());
						mce.commit();
					} catch (Exception e) {
						
					}
				}
			} else {
				// Any other action deletes the given ids and commits; if either step throws, null
				// is returned and retreiveData marks the entity FAILED.
				try {
					mce.deleteRecords(entityIds);
					mce.commit();
					publishedRecords = entityIds;
				} catch (Exception e) {
					
				}
			}
		}
		return publishedRecords;
	}
	
	public Editor getInscribe() {
		return inscribe;
	}

	public void setInscribe(Editor inscribe) {
		ServiceProvider.inscribe = inscribe;
	}

	/**
	 * Read only when a batch starts, so it affects later BATCH_UPDATE calls, not one already
	 * running.
	 */
	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}

	
}
