package com.selmevia.orion.editor.exporter;

import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * This thread gets tasks from the task queue and runs them.
 */
public class RecordDataExportThread extends Observable implements Runnable {
	private static final Logger logger = Logger.getLogger(RecordDataExportThread.class);
	
	public static final int TASK_NOT_RUNNING = 0;
	public static final int TASK_RUNNING = 1;
	
	private ExportQueue exportQueue = null;
	
	private int state = TASK_NOT_RUNNING;
	
	public RecordDataExportThread(ExportQueue taskQueue)	{
		exportQueue = taskQueue;
	}
	
	public RecordDataExportThread() {
	}
	
	@Override
	public void run() {
		try	{
			//Keep running until production has stopped and the queue is empty.
			while( exportQueue.continueProducing || (!exportQueue.isEmpty()) )
			{
				ExportProcessor proc = exportQueue.get();

				// get may return null, for example when the queue is empty; then no state change
				// is sent.
				if(proc != null) {
					state = TASK_RUNNING;
					stateChanged();
					
					proc.run();
					
					state = TASK_NOT_RUNNING;
					stateChanged();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void stateChanged() {
		setChanged();
		notifyObservers(state);
	}
}
