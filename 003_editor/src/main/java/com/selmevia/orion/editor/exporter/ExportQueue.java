package com.selmevia.orion.editor.exporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue of export tasks shared by the RecordDataExportManager (producer) and its
 * RecordDataExportThreads (consumers). Consumers keep taking tasks while continueProducing is set
 * or tasks remain.
 */
public class ExportQueue {

	/** How long get waits for a task before giving the consumer a chance to check the flags. */
	private static final long POLL_SECONDS = 1;

	/** Cleared to let the consumers end once the queue is drained. */
	public volatile boolean continueProducing = true;

	/**
	 * Unbounded by default, so put in add does not wait on a full queue in practice.
	 */
	private final BlockingQueue<ExportProcessor> queue = new LinkedBlockingQueue<ExportProcessor>();

	/**
	 * Queues a task; null is ignored.
	 */
	public void add(ExportProcessor processor) throws InterruptedException {
		if (processor != null) {
			queue.put(processor);
		}
	}

	/**
	 * The next task, waiting up to a second for one; null when none arrived in that time.
	 */
	public ExportProcessor get() throws InterruptedException {
		// Polling rather than take lets a consumer notice continueProducing cleared. A null only
		// means nothing arrived, not that production ended.
		return queue.poll(POLL_SECONDS, TimeUnit.SECONDS);
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
