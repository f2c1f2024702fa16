package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One uploaded file of a media batch: its source path and name, element type (SOURCE or SUPPL; a
 * supplement points to its source element by parent id), processing status (0 new, 1 processed, 2
 * failed, ...), the media made from it, and its cloud copy (CRC32C, upload and check times, cloud
 * status). Sent to and from the uploader as XML.
 */
@XmlRootElement(name = "mediaBatchElement")
public class MediaBatchElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an element not stored yet. Likewise, -1 in parentElementId marks one without a
	 * parent, and -1 in mediaId one without a media.
	 */
	private long batchElementId = -1;
	private int elementStatus;
	private String srcFilePath;
	private String srcFileName;
	private int parentElementId = -1;
	private long mediaId = -1;
	private Media media;
	private SimpleDate processedTime;
	private String elementType;
	private String crc32c;
	private Date googleCloudUploadTime;
	private Date googleCloudLastCheckTime;
	private int googleCloudStatus;

	public MediaBatchElement() {
	}

	/**
	 * An element made here has status 0 and no element type until they are set.
	 */
	public MediaBatchElement(String srcFilePath, String srcFileName) {
		this.srcFilePath = srcFilePath;
		this.srcFileName = srcFileName;
	}

	/**
	 * A new element made from a file that belongs to another element of the batch (a supplement
	 * of a source file).
	 */
	public MediaBatchElement(String srcFilePath, String srcFileName, int parentElementId) {
		this(srcFilePath, srcFileName);
		this.parentElementId = parentElementId;
	}

	public MediaBatchElement(long batchElementId, int elementStatus, String srcFilePath, String srcFileName,
			int parentElementId, long mediaId, Media media, SimpleDate processedTime, String elementType) {
		this.batchElementId = batchElementId;
		this.elementStatus = elementStatus;
		this.srcFilePath = srcFilePath;
		this.srcFileName = srcFileName;
		this.parentElementId = parentElementId;
		this.mediaId = mediaId;
		this.media = media;
		this.processedTime = processedTime;
		this.elementType = elementType;
	}

	public long getBatchElementId() {
		return batchElementId;
	}

	public void setBatchElementId(long batchElementId) {
		this.batchElementId = batchElementId;
	}

	public int getElementStatus() {
		return elementStatus;
	}

	public void setElementStatus(int elementStatus) {
		this.elementStatus = elementStatus;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String srcFilePath) {
		this.srcFilePath = srcFilePath;
	}

	public String getSrcFileName() {
		return srcFileName;
	}

	public void setSrcFileName(String srcFileName) {
		this.srcFileName = srcFileName;
	}

	public int getParentElementId() {
		return parentElementId;
	}

	public void setParentElementId(int parentElementId) {
		this.parentElementId = parentElementId;
	}

	/**
	 * The id of the media made from this element: the attached media's id, or else the stored id.
	 */
	public long getMediaId() {
		// An attached media wins, so setMediaId does not change what this returns while a media is
		// attached.
		return media != null ? media.getMediaId() : mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
		// Keeps the stored id in step with the media. Setting null keeps the last id, so
		// getMediaId still returns it.
		if (media != null) {
			this.mediaId = media.getMediaId();
		}
	}

	/**
	 * Left out of the XML, so the processing time neither reaches the uploader nor comes back from
	 * it.
	 */
	@XmlTransient
	public SimpleDate getProcessedTime() {
		return processedTime;
	}

	public void setProcessedTime(SimpleDate processedTime) {
		this.processedTime = processedTime;
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public String getCrc32c() {
		return crc32c;
	}

	public void setCrc32c(String crc32c) {
		this.crc32c = crc32c;
	}

	public Date getGoogleCloudUploadTime() {
		return googleCloudUploadTime;
	}

	public void setGoogleCloudUploadTime(Date googleCloudUploadTime) {
		this.googleCloudUploadTime = googleCloudUploadTime;
	}

	public Date getGoogleCloudLastCheckTime() {
		return googleCloudLastCheckTime;
	}

	public void setGoogleCloudLastCheckTime(Date googleCloudLastCheckTime) {
		this.googleCloudLastCheckTime = googleCloudLastCheckTime;
	}

	public int getGoogleCloudStatus() {
		return googleCloudStatus;
	}

	public void setGoogleCloudStatus(int googleCloudStatus) {
		this.googleCloudStatus = googleCloudStatus;
	}
}
