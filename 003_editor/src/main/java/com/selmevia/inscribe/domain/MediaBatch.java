package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A batch of media files uploaded to a collection by one user: its id, name, status, type (0 media,
 * 1 book, 2 authority, whose URL prefix holds the authority name), the LPS folder its files go to,
 * and its elements, one per uploaded file. Sent to and from the uploader as XML.
 */
@XmlRootElement(name = "mediaBatch")
public class MediaBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int TYPE_BOOK = 1;

	private long batchId;
	private Collection collection;
	private long userId;
	private String batchName;
	private int batchStatus;
	private int batchType;
	private String urlPrefix;
	private Lps lps;
	/** The media folder the batch's files were uploaded under. */
	private String baseMediaDir;
	/**
	 * Starts empty; setBatchElements may set null, so addBatchElement recreates the list.
	 */
	private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

	public MediaBatch() {
	}

	public MediaBatch(Collection collection, long userId, String batchName, int batchStatus, String baseMediaDir) {
		// No LPS is given here, so getLps derives one once the batch has an id.
		this(collection, userId, batchName, batchStatus, null, baseMediaDir);
	}

	public MediaBatch(Collection collection, long userId, String batchName, int batchStatus, Lps lps,
			String baseMediaDir) {
		this.collection = collection;
		this.userId = userId;
		this.batchName = batchName;
		this.batchStatus = batchStatus;
		this.lps = lps;
		this.baseMediaDir = baseMediaDir;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public Collection getCollection() {
		return collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public int getBatchType() {
		return batchType;
	}

	public void setBatchType(int batchType) {
		this.batchType = batchType;
	}

	public boolean isBookBatch() {
		return batchType == TYPE_BOOK;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	/**
	 * The LPS the batch's files go to: the one given, or else the one of its collection, owner and
	 * id once the batch has an id. As in the media processor's upload tickets, only batches of the
	 * default collection (my media) have their owner in it; other collections have 0.
	 */
	public Lps getLps() {
		// Built at most once and then kept, so later changes to the collection, user or id do not
		// change it. While batchId is 0, it stays null unless one was given.
		if (lps == null && batchId > 0 && collection != null) {
			// For batch 12 of user 5, the default collection gives owner 5 and any other
			// collection gives owner 0.
			lps = new Lps(collection.getId(), collection.isDefault() ? userId : 0, batchId);
		}
		return lps;
	}

	public List<MediaBatchElement> getBatchElements() {
		return batchElements;
	}

	public void setBatchElements(List<MediaBatchElement> batchElements) {
		this.batchElements = batchElements;
	}

	public void addBatchElement(MediaBatchElement batchElement) {
		if (batchElements == null) {
			batchElements = new ArrayList<MediaBatchElement>();
		}
		batchElements.add(batchElement);
	}

	/**
	 * The first element whose source file has the given name, or null.
	 */
	public MediaBatchElement getBatchElementByName(String srcFileName) {
		if (batchElements != null && srcFileName != null) {
			for (MediaBatchElement element : batchElements) {
				// Exact, case-sensitive match; elements without a source name never match.
				if (srcFileName.equals(element.getSrcFileName())) {
					return element;
				}
			}
		}
		return null;
	}
}
