/*
 * Task that moves uploaded media files into a batch folder at base/collection id/batch id, under
 * the media generator's base directory.
 */
package com.selmevia.orion.editor.jobs;

import com.selmevia.orion.editor.controllers.ControllerHelper;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MediaProcessingTask extends GenericTask {

	private static final Logger logger = Logger.getLogger(MediaProcessingTask.class);

	/**
	 * Stays -1 unless setBatchId has run.
	 */
	int batchId=-1;

	ArrayList<File> files = new ArrayList<File>() {};

	public boolean isValid() {
		return true;
	}

	public void populateFromRequest(HttpServletRequest request) {
		setBatchId(request.getParameter(ControllerHelper.params.BATCHID.toString()));
	}

	@Override
	public void execute() throws Exception {
		// lunaCollectionId must be set, or this raises before any file moves.
		File base = new File(inscribe.getMediaGenerator().getBaseMediaDir(), lunaCollectionId.toString());
		if (!base.exists()) base.mkdirs();

		// Without a batch ID, a new one is generated and used to name the directory.
		if (batchId==-1)
			batchId = inscribe.getMediaGenerator().generateBatchId(lunaCollectionId.toString());

		base = new File(base, Integer.toString(batchId));
		// mkdir returns false for a folder that already exists, and the files then join that
		// folder.
		base.mkdir();

		for(File f : files) {
			// Files are moved one by one. If a file with the same name is already in the folder,
			// commons-io throws and the later files stay where they are.
			FileUtils.moveFileToDirectory(f, base, true);
		}

	}

	public void setBatchId(String parameter) {
		// A missing or non-numeric parameter throws NumberFormatException.
		this.batchId = Integer.parseInt(parameter);
	}

	public void setFiles(ArrayList<File> files) {
		this.files = files;
	}
	
	public void addFile(File file) {
		files.add(file);
	}
	
}
