/*
 * Starts a fixed pool of ServiceProvider consumers that all share one PublisherQueue, and offers a
 * way to log and enqueue publish requests. Callers set totalConsumerThreads before initialize.
 * They then call addPublishEntity for each request and shutdown at the end.
 */
package com.selmevia.orion.editor.publisher;

import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.service.PublishLogService;
import com.selmevia.insight.core.domain.User;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LibraryPublishManager {

	protected static Log logger = LogFactory.getLog(LibraryPublishManager.class);
	
	private PublisherQueue taskQueue = new PublisherQueue();
	private int totalConsumerThreads = 5;

	ExecutorService threadPool = null;
	
	
	public void initialize() {
		
		// The pool gets one thread more than the number of consumers submitted, so each consumer
		// has its own thread and one thread is left idle.
		threadPool = Executors.newFixedThreadPool( totalConsumerThreads+1);
		 for (int i = 0; i < totalConsumerThreads; i++)
			 threadPool.execute(new ServiceProvider(taskQueue));
	}
	
	
	public boolean addPublishEntity(PublishEntity mediaEntity, User user) throws InterruptedException {
		
		boolean isAdded = false;
		
		PublishLogService publishService = new PublishLogService();
		// The publish log entry is written first. The entity is queued only if that write
		// succeeds, so a failed log write means nothing is queued and false is returned.
		isAdded = publishService.addPublishLog(mediaEntity);
		
		if(isAdded){
			isAdded = taskQueue.add(mediaEntity);
			if(!isAdded){
				logger.error("******************************Media could not be added to Q for publishing to LUNA. total medias = " 
						+ mediaEntity.getIds().size());
			} 
		}
		return isAdded;
	}
	
	
	public void shutdown(){
		threadPool.shutdown();
	}


	public int getTotalConsumerThreads() {
		return totalConsumerThreads;
	}


	public void setTotalConsumerThreads(int totalConsumerThreads) {
		this.totalConsumerThreads = totalConsumerThreads;
	}

}
