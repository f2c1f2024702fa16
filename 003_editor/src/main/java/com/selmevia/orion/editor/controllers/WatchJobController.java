package com.selmevia.orion.editor.controllers;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The watch page of a background job (/watch/&lt;job type&gt;/&lt;job id&gt;, where the import, merge and find and
 * replace forms redirect): the log the job's AsyncJob writes to &lt;editor.joblog.dir&gt;/&lt;job id&gt;.log so far,
 * and whether it has reached its "JOB COMPLETED" line.
 */
@Controller
public class WatchJobController {

	private static final Logger logger = Logger.getLogger(WatchJobController.class);

	private static final String COMPLETED = "JOB COMPLETED";

	@Value("${editor.joblog.dir}")
	private String jobLogPath;

	/**
	 * The job id pattern allows only word characters and hyphens, so the log file name stays a
	 * plain name inside the log directory.
	 */
	@RequestMapping(value = "/watch/{jobType}/{jobId:[\\w-]+}", method = RequestMethod.GET)
	public ModelAndView watch(@PathVariable("jobType") String jobType, @PathVariable("jobId") String jobId) {
		ModelAndView mv = new ModelAndView("watchView");
		mv.addObject("jobType", jobType);
		mv.addObject("jobId", jobId);
		String text = "";
		File log = new File(jobLogPath, jobId + ".log");
		if (log.isFile()) {
			// A log that cannot be read is logged, and the page shows an empty log.
			try {
				text = FileUtils.readFileToString(log, "UTF-8");
			} catch (Exception ex) {
				logger.error("watch " + jobId, ex);
			}
		}
		mv.addObject("log", text);
		// Started means only that the log file exists.
		mv.addObject("started", log.isFile());
		// The marker counts anywhere in the text. An unread log therefore never shows as
		// completed.
		mv.addObject("completed", text.contains(COMPLETED));
		return mv;
	}
}
