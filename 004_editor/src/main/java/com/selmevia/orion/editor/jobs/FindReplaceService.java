/*
 * Consumer that takes FindReplace tasks from a shared queue and runs each through an Editor held
 * in a static field. Because of that, one setInscribe call configures every instance, and it must
 * happen before tasks are consumed. For each task, retreiveData stores status 1, registers this
 * consumer as an observer and calls findAndReplace. Later notifications from the task reach
 * update, which stores the task's status again.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.inscribe.domain.FindReplace;
import com.selmevia.inscribe.service.FindReplaceLogService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class FindReplaceService implements Runnable, Observer{
	
	static final private Logger logger = Logger.getLogger(FindReplaceService.class);
		
	 private FindReplaceQueue findReplaceQueue;
	 private static Editor inscribe;
	 
	    public FindReplaceService(FindReplaceQueue  taskQueue) {
	        findReplaceQueue = taskQueue;
	    }
	    
	    /**
	     * Leaves the queue unset, so run works only on instances built with the queue constructor.
	     */
	    public FindReplaceService() {
	    }
	    
	    public void run() {
	        // Continue to check queue after last record has been
	        // removed
	        try {
	            // Exits only when production stops and the queue is empty; a task that throws is
	            // logged and this consumer moves on to the next one.
	            while (findReplaceQueue.continueProducing || !findReplaceQueue.isEmpty()){
	                FindReplace data = findReplaceQueue.get();
	                if (data != null){
	                    // Task Started 
	                    try {
	                	 retreiveData(data);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

		public void update(Observable o, Object arg) {
			
			FindReplace findRepObj = (FindReplace)o;
			
			try {
				// A failed status write is printed and swallowed so the notifying task is not
				// interrupted.
				FindReplaceLogService.updateFindReplaceStatus(findRepObj);
			} catch (Exception e) {			
				e.printStackTrace();
			}
			
		}
		
	    public void retreiveData(FindReplace entity) throws Exception {
	    	
			 com.selmevia.insight.core.domain.User user = new User();
		     user.setId((int)entity.getUserId());
		     // The status is stored before any work starts, so the log shows the task as taken
		     // even if findAndReplace later throws.
		     entity.setStatus(1);
		     
		     FindReplaceLogService.updateFindReplaceStatus(entity);	     
		   
		     logger.error("*********** Total Observers for Find replace task = "  + entity.countObservers());
		     // Observable ignores an observer it already holds, so this is a no-op for the
		     // consumer that the manager already attached in add; any other consumer becomes a
		     // second observer that also writes status.
		     entity.addObserver(this);
		     logger.error("*********** Total Observers for Find replace task = "  + entity.countObservers());
		   
		    getInscribe().findAndReplace(entity, user);
			
	    	
	    }
		public Editor getInscribe() {
			return inscribe;
		}
		public void setInscribe(Editor inscribe) {
			// Assigns the static field, so the last Editor set wins for all consumers.
			FindReplaceService.inscribe = inscribe;
		}	    

}
