package com.selmevia.orion.editor.restriction;

import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * A consumer that takes restriction tasks from the RestrictionActionQueue and runs them one at a
 * time, telling its observers TASK_RUNNING (1) when it takes a task and TASK_NOT_RUNNING (0) when
 * the task is done.
 */
public class RestrictionActionThread extends Observable implements Runnable {
	private static final Logger logger = Logger.getLogger(RestrictionActionThread.class);

	public static final int TASK_NOT_RUNNING = 0;
	public static final int TASK_RUNNING = 1;

	private final RestrictionActionQueue actionQueue;

	public RestrictionActionThread(RestrictionActionQueue taskQueue) {
		this.actionQueue = taskQueue;
	}

	@Override
	public void run() {
		try {
			// Runs until production stops and the queue is drained, so tasks queued before
			// continueProducing was cleared still run.
			while (actionQueue.continueProducing || !actionQueue.isEmpty()) {
				RestrictionProcessor processor = actionQueue.get();
				if (processor != null) {
					stateChanged(TASK_RUNNING);
					try {
						processor.run();
					}
					catch (RuntimeException e) {
						// one failed task must not stop the consumer
						logger.error("Restriction task failed", e);
					}
					// Reached after a RuntimeException too. An Error leaves the loop without it.
					stateChanged(TASK_NOT_RUNNING);
				}
			}
		}
		catch (InterruptedException e) {
			logger.info("Restriction consumer interrupted, stopping");
			// Restores the interrupt flag so the code running this thread can see why it stopped.
			Thread.currentThread().interrupt();
		}
	}

	private void stateChanged(int state) {
		setChanged();
		notifyObservers(state);
	}
}
