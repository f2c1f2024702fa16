package com.selmevia.orion.editor.support;

import org.springframework.web.multipart.MultipartFile;

/**
 * The data import form: the uploaded file and the project label to file the imported media
 * under (an existing label's id, or the name of a new one). Filled by Spring data binding.
 */
public class FileUploadBean {

	/**
	 * Spring binds by property name, so these names must match the import form's field names.
	 */
	private MultipartFile file;
	private String projectLabelId;
	private String newProjectLabel;

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public String getProjectLabelId() {
		return projectLabelId;
	}

	public void setProjectLabelId(String projectLabelId) {
		this.projectLabelId = projectLabelId;
	}

	public String getNewProjectLabel() {
		return newProjectLabel;
	}

	public void setNewProjectLabel(String newProjectLabel) {
		this.newProjectLabel = newProjectLabel;
	}
}
