/*
 * Quartz job that scans a watch directory and loads the data files found there into collections.
 * init finds the Spring context, takes the "inscribe" Editor bean, and reads the watch directory
 * from it and the log path from the job data. Each non-hidden top-level folder names a schema.
 * Files directly inside it are processed with batch -1, and files in numeric subfolders are
 * processed with that folder's number as batch. processFile saves, loads and deletes files with a
 * valid data extension, deletes other files when the editor can process media, and otherwise
 * leaves them. Any file that reaches processFile makes execute write "JOB COMPLETED" to the
 * process log.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;

public class WatchJob implements Job {

	static final private Logger logger = Logger.getLogger(WatchJob.class);

	public static final String APPLICATION_CONTEXT_KEY = "applicationContext";
	public static final String LOGPATH_KEY = "LOGPATH";

	private ApplicationContext appCtx;
	private Editor inscribe;
	private JobDetail detail;
	private JobDataMap data;

	private String watchPath = "C:/Documents and Settings//Desktop/luna/watch";

	private String logPath;

	/**
	 * Set by processFile and read at the end of execute to decide whether the completion line is
	 * logged.
	 */
	private boolean didSomething = false;

	protected void init(JobExecutionContext context)
			throws JobExecutionException, SchedulerException {

			appCtx = getApplicationContext(context);

			inscribe = (Editor) appCtx.getBean("inscribe");

			detail = context.getJobDetail();

			data = detail.getJobDataMap();

			watchPath = inscribe.getWatchDir();
			logPath = (String) data.get(LOGPATH_KEY);
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try{
		// Only SchedulerException is caught and logged here, and execution goes on with the fields
		// as they stand; a JobExecutionException for a missing context propagates to Quartz.
		init(context);
		} catch (SchedulerException ex)
		{
			logger.error("init failed",ex);
		}

		LogObject logObj = new LogObject(this.logPath,"process");

		File f = new File(watchPath);

		// Creating the directory lets a first run find an empty folder instead of failing.
		if (!f.exists())
			f.mkdirs();

		// load the schema folders

		File[] fileList = f.listFiles();
		// listFiles returns null when the path is not a readable directory, in which case nothing
		// is processed.
		if (fileList != null) {
			for (File collection : fileList) {
				// Names starting with "." are skipped here and at every level below.
				if (!collection.getName().startsWith(".")) {
					// Any failure inside one collection, e.g. a folder with no matching schema, is
					// logged, and the scan moves on to the next folder.
					try{
					logger.debug("Collection name = " + collection.getName());

					
					  Schema s = inscribe.getSchema(collection.getName());

					logger.debug("processing files for:"
							+ s.getLunaCollectionId());

					// numeric sub-folders hold batches of files
					for (File file : collection.listFiles()) {
						if (!file.getName().startsWith(".")) {
							if (file.isDirectory()
									&& StringUtils.isNumeric(file.getName())) {
								// Example: a subfolder "3" gives batch 3 to every non-hidden file
								// inside it.
								int batch = Integer.parseInt(file.getName());
								for (File subFile : file.listFiles()) {
									if (!subFile.getName().startsWith("."))
										processFile(s, subFile, batch);
								}

							} else {
								// Plain files and non-numeric subfolders both land here with batch
								// -1.
								processFile(s, file, -1);
							}
						}
					}
					} catch (Exception ex)
					{
						logger.error("execute",ex);
					}
				}
			}
		}
		// Nothing is written when the scan found no files, so empty runs leave only the opened and
		// closed log.
		if (didSomething)
			logObj.log("JOB COMPLETED\r\n");
		logObj.close();

	}

	private ApplicationContext getApplicationContext(JobExecutionContext context)
			throws JobExecutionException, SchedulerException {
		ApplicationContext appCtx = null;
		// Lookup order is the scheduler context, then the job execution context, then the Editor's
		// static context, with the first non-null used.
		appCtx = (ApplicationContext) context.getScheduler().getContext().get(
				APPLICATION_CONTEXT_KEY);
		if (appCtx == null) {
			appCtx = (ApplicationContext) context.get(APPLICATION_CONTEXT_KEY);
		}
		if (appCtx == null) {
			appCtx = Editor.getApplicationContext();
		}
		if (appCtx == null) {
			throw new JobExecutionException(
					"No application context available in scheduler context for key \""
							+ APPLICATION_CONTEXT_KEY + "\"");
		}
		return appCtx;
	}

	private void processFile(Schema s, File file, int batch) {
		// Set even for files that end up neither loaded nor deleted.
		didSomething = true;
		logger.info("processing file:" + file.getAbsolutePath());
		String ext = FileUtils.getFileExtension(file.getName());

		if (inscribe.isValidDataFileExtension(ext)) {
			inscribe.getFileManager().saveFile(s.getLunaCollectionId(), file);
			try {
				// Load errors are logged; saveFile has already moved the file into the collection's file store.
				inscribe.loadDataFile(s, Template.entityType.Record, null, file
						.getName(), new User(),
						new LogObject(this.logPath, file.getName()));
			} catch (Exception ex) {
				logger.error("loading data file failed: " + file.getAbsolutePath(), ex);
				// Returning here skips the delete, so only a successful load removes the file.
				return;
			}
			file.delete(); // get rid of it so we can process the next file
		} else if (inscribe.canProcessMedia()) {

			// Non-data files are deleted without loading; if media cannot be processed they stay
			// and are seen again on the next run.
			file.delete();
		}
	}

}
