package com.selmevia.orion.editor.restriction;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.RestrictionActionService;

import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Runs restriction tasks on a fixed pool of consumer threads and observes both the tasks, to save
 * their status, and the threads, to count running tasks.
 */
public class RestrictionActionManager implements Observer {

	private RestrictionActionQueue taskQueue = new RestrictionActionQueue();
	private ExecutorService threadPool = null;
	private ScheduledExecutorService scheduler = null;
	private int totalConsumerThreads = 2;

	/* keep running track of all running tasks.
	 * it gets incremented when a RestrictionActionThread takes a task and
	 * decremented by 1 after task completion via update(Observable o, Object arg) method
	 */
	private int taskRunningCounter = 0;
	private static final Logger logger = Logger
			.getLogger(RestrictionActionManager.class);

	/**
	 * Must be called before add or addAtScheduledTime, since the pool and scheduler start out
	 * null.
	 */
	public void initialize() {
		// We must start consumers, number of consumers is thread pool size - 1
		threadPool = Executors.newFixedThreadPool(totalConsumerThreads + 1);

		// scheduler for tasks run at a scheduled time
		scheduler = Executors.newScheduledThreadPool(1);

		// starting consumers
		for (int i = 0; i < totalConsumerThreads; i++) {
			// create consumers by passing the taskQueue
			RestrictionActionThread t = new RestrictionActionThread(taskQueue);
			// The manager observes each consumer thread so the running-task counter follows assign
			// and complete events.
			t.addObserver(this);
			threadPool.execute(t);
		}
	}

	public void add(RestrictionProcessor ra) throws InterruptedException {
		// create producers
		if (ra != null) {
			// Registered before queuing so the manager is told when this processor finishes.
			ra.addObserver(this);
			taskQueue.add(ra);
		}
	}

	/**
	 * Add a task to be executed at a scheduled time.
	 * 
	 * @param ra RestrictionProcessor instance
	 * @param runAt Scheduled time to run
	 */
	public void addAtScheduledTime(RestrictionProcessor ra, LocalDateTime runAt) {
		// A time already in the past is clamped to zero delay, so the task is queued at once.
		long delayMillis = Duration.between(LocalDateTime.now(), runAt).toMillis();
		if (delayMillis < 0)
			delayMillis = 0;
		scheduler.schedule(() -> {
			try {
				add(ra);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// Processor notifications save the action status and, for batch-mode queries, update the
		// matching media batch.
		if (o instanceof RestrictionProcessor) {
			RestrictionProcessor processor = (RestrictionProcessor) o;
			try {
				RestrictionAction action = processor.getAction();
				RestrictionActionService.updateActionStatus(action);
				// additional logic - update status in media batch if the
				// request was made through batch mode
				if (action.getQuery().contains("q_library_batch")) {
					String batchId = null;
					Pattern pattern = Pattern
							.compile("q_library_batch=(\\d+)");
					Matcher matcher = pattern.matcher(action.getQuery());

					// When no batch id is found, batchId stays null and Long.valueOf throws
					// NumberFormatException, which is caught below, so the batch is left as it
					// was.
					if (matcher.find()) {
						batchId = matcher.group(1);
						System.out.println("Batch ID: " + batchId);
					} else {
						System.out.println("Batch ID not found.");
					}
					MediaBatchService batchService = new MediaBatchService();
					try {
						MediaBatch batch = batchService
								.getMediaBatchByBatchId(
										Long.valueOf(batchId),
										CollectionService
												.getCollectionByLunaCollectionId(action
														.getCollectionId()));
						// action status 1 / 2 map to batch status 5 / 6
						if (action
								.getStatus() == 1) {
							// Action status 1 maps to batch status 5 and 2 maps to 6; any other
							// status leaves the batch status unchanged and still saves it.
							batch.setBatchStatus(5);
						} else if (action
								.getStatus() == 2) {
							batch.setBatchStatus(6);

						}
						try {
							MediaBatchService.updateMediaBatchStatus(batch);
						} catch (SQLException e) {
							logger.error("could not update status", e);
						}
					} catch (NumberFormatException | SQLException e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (o instanceof RestrictionActionThread) {
			if (arg instanceof Integer) {
				int taskState = (Integer) arg;
				// 0: task completed, 1: task assigned
				if (taskState == 0) {
					// Held at zero so a completion without a matching assignment cannot make the
					// count negative.
					if (taskRunningCounter > 0) {
						taskRunningCounter--;
					}
					
				} else if (taskState == 1) {
					taskRunningCounter++;
					
				}
				
			}
		}
	}

	public int getTotalConsumerThreads() {
		return totalConsumerThreads;
	}

	public void setTotalConsumerThreads(int totalConsumerThreads) {
		this.totalConsumerThreads = totalConsumerThreads;
	}

	/**
	 * Stops new work only; tasks already running are not interrupted.
	 */
	public void shutdown() {
		if (threadPool != null) {
			threadPool.shutdown();
		}
		if (scheduler != null) {
			scheduler.shutdown();
		}
	}
}
