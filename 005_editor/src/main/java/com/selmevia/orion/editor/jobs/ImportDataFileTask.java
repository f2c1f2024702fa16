/*
 * Task that hands a data file name, together with the inherited schema, type, entity name, user
 * and log, to Editor.loadDataFile.
 */
package com.selmevia.orion.editor.jobs;

public class ImportDataFileTask extends GenericTask {

	String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String file) {
		this.fileName=file;
	}

	public void execute() throws Exception {
		this.inscribe.loadDataFile(schema, type, entityName, fileName, user, logobject);
	}
}
