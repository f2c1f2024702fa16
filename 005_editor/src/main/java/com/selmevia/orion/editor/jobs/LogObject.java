/*
 * Writes job progress lines to log4j and, when a file could be opened, also to path/id.log,
 * flushing after each line. The two-argument constructor truncates the file, the three-argument
 * one can append, and the no-argument one writes to log4j only.
 */
package com.selmevia.orion.editor.jobs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LogObject {

	private static final Logger log = Logger.getLogger(LogObject.class);

	private String id;
	private String logPath;
	private BufferedWriter osw=null;

	public LogObject(String path, String id) {
		this.id = id;
		logPath = path;
		// A null path falls back to /tmp. openOutputStream creates missing parent folders; if
		// opening still fails, the object writes to log4j only.
		if (path == null) {
			logPath = "/tmp";
		}
		try {
			osw = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(new File(logPath, id + ".log"))));
		} catch (IOException ex) {
			this.log.error("LogObject()",ex);
		}
	}
	
	public LogObject(String path, String id, boolean appendToFile) {
		this.id = id;
		logPath = path;
		if (path == null) {
			logPath = "/tmp";
		}
		try {
			// appendToFile set to true keeps the earlier content of the file.
			osw = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(new File(logPath, id + ".log"), appendToFile)));
		} catch (IOException ex) {
			this.log.error("LogObject()",ex);
		}
	}

	public LogObject() {
		osw=null;
	}

	public void log(String txt) {
		log.info(txt);
		if (osw != null) {
			try {
				osw.write(txt+"\r\n");
				osw.flush();
			} catch (IOException ex) {
				log.error("log",ex);
			}
		}
	}

	/**
	 * Flushes and closes the file. A later log call on the closed writer raises an IOException,
	 * which is caught and logged.
	 */
	public void close() {
		if (osw!=null) {
			try {
				osw.flush();
				osw.close();
			} catch (IOException ex) {
				log.error("close",ex);
			}
		}
	}

}
