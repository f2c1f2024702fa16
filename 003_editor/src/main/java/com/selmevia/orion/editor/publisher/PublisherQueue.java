package com.selmevia.orion.editor.publisher;

import com.selmevia.inscribe.domain.PublishEntity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue of publish requests shared by the LibraryPublishManager (producer) and its
 * ServiceProvider consumers. Consumers keep taking entities while continueProducing is set or
 * entities remain.
 */
public class PublisherQueue {

	/** How long get waits for an entity before giving the consumer a chance to check the flags. */
	private static final long POLL_SECONDS = 1;

	/** Cleared to let the consumers end once the queue is drained. */
	public volatile boolean continueProducing = true;

	private final BlockingQueue<PublishEntity> queue = new LinkedBlockingQueue<PublishEntity>();

	/**
	 * Queues an entity; returns false for null, which is not queued.
	 */
	public boolean add(PublishEntity entity) throws InterruptedException {
		// Returning false lets the producer tell a skipped null from a queued entity, and put
		// would throw on null.
		if (entity == null) {
			return false;
		}
		queue.put(entity);
		return true;
	}

	/**
	 * The next entity, waiting up to a second for one; null when none arrived in that time.
	 */
	public PublishEntity get() throws InterruptedException {
		// Polling rather than take lets a consumer notice continueProducing cleared. A null only
		// means nothing arrived.
		return queue.poll(POLL_SECONDS, TimeUnit.SECONDS);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
