/*
 * Runs find-and-replace tasks through one shared FindReplaceQueue drained by a pool of
 * FindReplaceService consumers. setTotalConsumerThreads must come before initialize, which starts
 * that many consumers on the queue. add must follow initialize because it registers the last
 * consumer started as an observer, and Observable rejects a null observer. add writes the task's
 * log record and then enqueues the task. run and retreiveData form a separate consume loop that
 * calls the Editor directly, and update persists a task's status whenever that task notifies this
 * manager.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.FindReplace;
import com.selmevia.inscribe.service.FindReplaceLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class FindReplaceManager implements Observer {

    static final private Logger logger = Logger.getLogger(FindReplaceManager.class);

    public static final int TASK_NOT_RUNNING = 0;
    public static final int TASK_RUNNING = 1;


    private int totalConsumerThreads = 5;
    ExecutorService threadPool = null;

    //Data Queue shared by the consumer threads
    private FindReplaceQueue findReplaceQueue = new FindReplaceQueue();

    //Last consumer started; it observes every task that is added
    private FindReplaceService findRepService = null;

    private Editor inscribe;

    private int state = TASK_NOT_RUNNING;

    public void initialize(){
        // The pool has one thread more than the consumers it starts, e.g. 6 threads for the
        // default 5.
        threadPool = Executors.newFixedThreadPool(totalConsumerThreads + 1);

        for (int i = 0; i < totalConsumerThreads; i++) {
            findRepService = new FindReplaceService(findReplaceQueue);
            threadPool.execute(findRepService);
        }

    }

    //Every add will allow a thread to consume data parallely  
    public synchronized boolean add(FindReplace findRep) throws Exception{

       	// The log record is written before the task is queued, so no consumer can take a task
       	// whose log does not exist yet.
       	FindReplaceLogService.createFindReplaceLog(findRep);
       	
       	findRep.addObserver(findRepService);
       	return findReplaceQueue.add(findRep);
    }


    public void run() {
        // Continue to check queue after last record has been
        // removed
        try {
            // The loop keeps polling while production continues even if the queue is empty, which
            // is why get can yield null.
            while (findReplaceQueue.continueProducing || !findReplaceQueue.isEmpty()){
                FindReplace data = findReplaceQueue.get();
                if (data != null){
                    // Now Consumer Is Running
                    state = TASK_RUNNING;
                    // An exception here is caught outside the loop, so it ends the whole loop
                    // rather than skipping one task.
                    retreiveData(data);
                    // Consumer Task Finished
                    state = TASK_NOT_RUNNING;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    public void retreiveData(FindReplace entity) throws Exception {

		 com.selmevia.insight.core.domain.User user = new User();
	     // Only the id is set on a fresh User, cast from the task's user id.
	     user.setId((int)entity.getUserId());
		
		logger.error("*********** Total Obeservers for Find replace task = "  + entity.countObservers());
		getInscribe().findAndReplace(entity, user);
		logger.error("*********** Total Obeservers for Find replace task = "  + entity.countObservers());
    	

    }

    public Editor getInscribe() {
        return inscribe;
    }

    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public void shutdown() {
        threadPool.shutdown();
    }

	/**
	 * Assumes the notifying Observable is a FindReplace; a failed status write is printed and not
	 * rethrown to the notifier.
	 */
	public void update(Observable o, Object arg) {
		
		FindReplace findRepObj = (FindReplace)o;
		
		try {
			FindReplaceLogService.updateFindReplaceStatus(findRepObj);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
	}


	public int getTotalConsumerThreads() {
		return totalConsumerThreads;
	}


	/**
	 * Has effect only when called before initialize, which reads the count once.
	 */
	public void setTotalConsumerThreads(int totalConsumerThreads) {
		this.totalConsumerThreads = totalConsumerThreads;
	}

}
