/*
 * Quartz job that runs a list of GenericTask objects in order, all sharing one LogObject. init
 * finds the Spring context, the Editor bean and the task list from the job's data map. execute
 * then logs the start, runs each task and logs completion into a file named by the ID and LOGPATH
 * entries.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.orion.editor.domain.service.Editor;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;

public class AsyncJob implements Job{

	private static final Logger log = Logger.getLogger(AsyncJob.class);

	/**
	 * Key for the Spring context, looked up first in the scheduler context and then in the
	 * execution context.
	 */
	public static final String APPLICATION_CONTEXT_KEY = "applicationContext";
	public static final String ID_KEY = "ID";
	/**
	 * JOBS must map to an ArrayList of GenericTask; ID and LOGPATH name the log file.
	 */
	public static final String JOBS_KEY = "JOBS";
	public static final String LOGPATH_KEY = "LOGPATH";

	private ApplicationContext	appCtx;
	private Editor inscribe;
	private JobDetail detail;
	private JobDataMap data;
	private ArrayList<GenericTask> jobs;

	protected void init(JobExecutionContext context) throws JobExecutionException, SchedulerException {
		appCtx = getApplicationContext(context);
		this.inscribe = (Editor)appCtx.getBean("inscribe");
		detail=context.getJobDetail();
		data=detail.getJobDataMap();
		jobs = (ArrayList<GenericTask>)data.get(JOBS_KEY);
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// A SchedulerException from init is only logged, which leaves data and jobs unset. A
			// missing context raises JobExecutionException, which propagates out of execute.
			init(context);
		} catch (SchedulerException ex) {
			log.error("Error during init",ex);
		}

		String logPath = (String)data.get(LOGPATH_KEY);
		String id = (String)data.get(ID_KEY);

		LogObject logObj = new LogObject(logPath, id);
		logObj.log("EXECUTING JOB: "+jobs.toString()+" ("+jobs.size()+")\r\n");

		try {
			if (jobs != null) {
				// Tasks run in list order. The first exception stops the remaining tasks, but the
				// completion line and close still follow.
				for (int i=0;i<jobs.size();i++) {
					GenericTask task = jobs.get(i);
					task.setLogobject(logObj);
					logObj.log(task.toString());
					task.execute();
				}
			}
		} catch (Exception ex) {
			log.error("Error in execute",ex);
		}

		logObj.log("JOB COMPLETED\r\n");
		logObj.close();
	}

	/**
	 * The lookup order is scheduler context, then execution context, then the Editor's static
	 * context. If all three are null, the job fails.
	 */
	private ApplicationContext getApplicationContext(JobExecutionContext context) throws JobExecutionException, SchedulerException {
		ApplicationContext appCtx = null;
		appCtx = (ApplicationContext) context.getScheduler().getContext().get(APPLICATION_CONTEXT_KEY);
		if (appCtx == null) {
			appCtx = (ApplicationContext) context.get(APPLICATION_CONTEXT_KEY);
		}
		if (appCtx == null) {
			appCtx = Editor.getApplicationContext();
		}
		log.info("!!!"+appCtx);
		if (appCtx == null) {
			throw new JobExecutionException(
					"No application context available in scheduler context for key \"" + APPLICATION_CONTEXT_KEY + "\"");
		}

		return appCtx;
	}

}
