package com.selmevia.inscribe.domain.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML answer to the uploader on how far the files it sent to a batch were imported: one entry per
 * file name with its batch element status (-1 when the batch has no such file).
 */
@XmlRootElement(name = "fileImportStatusList")
public class FileImportStatusList {

	/**
	 * The import status of one file.
	 */
	public static class FileImportStatus {

		private String filename;
		private int status;

		/**
		 * JAXB needs this no-argument constructor to build entries when reading.
		 */
		public FileImportStatus() {
		}

		public FileImportStatus(String filename, int status) {
			this.filename = filename;
			this.status = status;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	private long batchId;
	private List<FileImportStatus> fileImportStatuses = new ArrayList<FileImportStatus>();

	/**
	 * JAXB needs this no-argument constructor when reading.
	 */
	public FileImportStatusList() {
	}

	public FileImportStatusList(long batchId) {
		this.batchId = batchId;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	/**
	 * Entries sit directly under the root as "fileImportStatus" elements.
	 */
	@XmlElement(name = "fileImportStatus")
	public List<FileImportStatus> getFileImportStatuses() {
		return fileImportStatuses;
	}

	public void setFileImportStatuses(List<FileImportStatus> fileImportStatuses) {
		this.fileImportStatuses = fileImportStatuses;
	}

	/**
	 * Appends without checking, so a file name added twice gives two entries.
	 */
	public void addFileImportStatus(String filename, int status) {
		fileImportStatuses.add(new FileImportStatus(filename, status));
	}
}
