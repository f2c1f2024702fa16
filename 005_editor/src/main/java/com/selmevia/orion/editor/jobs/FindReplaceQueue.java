/*
 * Bounded queue of FindReplace items, holding at most 5000, that rejects duplicates on add and
 * waits with a timeout on both add and get.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.FindReplace;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FindReplaceQueue {

	public static final int MAXIMUM_QUEUE_SIZE = 5000;
	
	public ArrayBlockingQueue<FindReplace> queue = new ArrayBlockingQueue<FindReplace>(MAXIMUM_QUEUE_SIZE);
	public boolean continueProducing = Boolean.TRUE;
	
	/**
	 * Synchronized so that the contains check and the offer are not interleaved with another add.
	 * An equal item already queued returns false, and a full queue waits up to 300 seconds before
	 * returning false.
	 */
	public synchronized boolean add(FindReplace findReplace) throws InterruptedException {
		if (!queue.contains(findReplace)) {
			return queue.offer(findReplace, 300, TimeUnit.SECONDS);
		} else {
			return false;
		}
	}
	
	public FindReplace get() throws InterruptedException {
		// Returns null if nothing arrives within 300 seconds.
		return queue.poll(300, TimeUnit.SECONDS);
	}
	
	public boolean isEmpty() {
		return queue.peek() == null;
	}
	
}
