package com.selmevia.inscribe.domain;

import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;

/**
 * A media of the editor, as kept in the media tables: its id, collection, batch, type, file name,
 * status, LPS folder and stored files (one per resolution size), with the URLs they are served at.
 * A file's URL is its SPS URL, the LPS and the file name: "&lt;spsUrl&gt;/&lt;lps&gt;/&lt;file&gt;".
 */
public class Media implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Media type of an image. */
	private static final int TYPE_IMAGE = 1;
	/** Media type of a book. */
	private static final int TYPE_BOOK = 7;

	protected long mediaId;
	private LunaCollectionId lunaCollectionId;
	private long batchId;
	private int type;
	private Lps lps;
	private String fileName;
	private short status;
	private String title;
	private String description;
	private String copyright;
	private String collectionOwner;
	/**
	 * Starts empty, but setImageFiles may put null here, so every reader checks for null.
	 */
	private List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
	private List<String> urls;
	private Media referenceMedia;
	private boolean referenced;
	private List<String> metadataList;
	private List<String> permittedUsers;

	public Media() {
	}

	public Media(LunaCollectionId lunaCollectionId, long mediaId, int type, Lps lps, String fileName) {
		this.lunaCollectionId = lunaCollectionId;
		this.mediaId = mediaId;
		this.type = type;
		this.lps = lps;
		this.fileName = fileName;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isImage() {
		return type == TYPE_IMAGE;
	}

	public boolean isBook() {
		return type == TYPE_BOOK;
	}

	public Lps getLps() {
		return lps;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getCollectionOwner() {
		return collectionOwner;
	}

	public void setCollectionOwner(String collectionOwner) {
		this.collectionOwner = collectionOwner;
	}

	public List<ImageResFile> getImageFiles() {
		return imageFiles;
	}

	public void setImageFiles(List<ImageResFile> imageFiles) {
		this.imageFiles = imageFiles;
	}

	/**
	 * Adds a stored file of the media whose SPS URL is not known yet.
	 */
	public void addImageResolution(int spsNum, String resFileName, int resolutionSize, String format, int width,
			int height) {
		// The file takes the media's current type, so set the type before adding files. A media
		// made with the no-argument constructor has type 0 until it is set.
		addImageResolution(spsNum, resFileName, resolutionSize, format, type, width, height, null);
	}

	/**
	 * Adds a stored file of the media.
	 */
	public void addImageResolution(int spsNum, String resFileName, int resolutionSize, String format, int width,
			int height, String spsUrl) {
		addImageResolution(spsNum, resFileName, resolutionSize, format, type, width, height, spsUrl);
	}

	/**
	 * Adds a stored file of the media, with the media type it is served as.
	 */
	public void addImageResolution(int spsNum, String resFileName, int resolutionSize, String format, int mediaType,
			int width, int height, String spsUrl) {
		ImageResFile irf = new ImageResFile(spsNum, resFileName, resolutionSize, format, width, height);
		irf.setMediaType(mediaType);
		irf.setSpsUrl(spsUrl);
		// Recreated after setImageFiles(null).
		if (imageFiles == null) {
			imageFiles = new ArrayList<ImageResFile>();
		}
		imageFiles.add(irf);
	}

	/**
	 * The stored file of the given resolution size, or null.
	 */
	public ImageResFile getImageFileBySize(int resolutionSize) {
		if (imageFiles != null) {
			for (ImageResFile irf : imageFiles) {
				// The first file of that size wins; a later file of the same size is never
				// returned.
				if (irf.getResolutionSize() == resolutionSize) {
					return irf;
				}
			}
		}
		return null;
	}

	/**
	 * The URL of a stored file of this media; null without an LPS or an SPS URL.
	 */
	public String getResFileUrl(ImageResFile irf) {
		if (irf == null || lps == null || irf.getSpsUrl() == null) {
			return null;
		}
		return irf.getSpsUrl() + "/" + lps.getLpsValue() + "/" + irf.getResFileName();
	}

	/**
	 * The URL of a supplement file of this media. Supplements sit in a folder named after the
	 * media's file name without extension, with spaces replaced by "_", as do their own names.
	 */
	public String getSupplFileUrl(ImageResFile irf) {
		if (irf == null || lps == null || irf.getSpsUrl() == null) {
			return null;
		}
		// The base name drops any path and the extension, so "My Book.pdf" gives the folder
		// "My_Book".
		String folder = FilenameUtils.getBaseName(fileName).replaceAll(" ", "_");
		return irf.getSpsUrl() + "/" + lps.getLpsValue() + "/" + folder + "/" + irf.getResFileName().replaceAll(" ", "_");
	}

	public List<String> getUrls() {
		return urls;
	}

	/**
	 * Appends a URL; the n-th URL added is the URL of size n.
	 */
	public void addMediaUrl(String url) {
		if (urls == null) {
			urls = new ArrayList<String>();
		}
		urls.add(url);
	}

	/**
	 * The URL of the given size: the URL added for it, or else the URL of the stored file of that
	 * resolution size; null if neither exists.
	 */
	public String getUnrestrictedUrlBySize(int size) {
		// A null entry, a negative size or a size past the end of the list falls back to the
		// stored file of that resolution size.
		if (urls != null && size >= 0 && size < urls.size() && urls.get(size) != null) {
			return urls.get(size);
		}
		return getResFileUrl(getImageFileBySize(size));
	}

	/**
	 * The URL of the given size as shown: the restricted icon for a media restricted to some users,
	 * or else the unrestricted URL.
	 */
	public String getUrlBySize(int size) {
		String url = getUnrestrictedUrlBySize(size);
		// Only an existing URL is swapped for the icon, so a size the media lacks stays null and
		// callers still skip it.
		if (url != null && permittedUsers != null && !permittedUsers.isEmpty()) {
			return InscribeMedia.RESTRICTED_ICON_URL;
		}
		return url;
	}

	public String getUrlSize0() {
		return getUrlBySize(0);
	}

	public String getUrlSize1() {
		return getUrlBySize(1);
	}

	/**
	 * The URL of the largest size this media has, or null.
	 */
	public String getLargestUrlAvailable() {
		// The highest size to try is the last URL index or the largest resolution size, whichever
		// is larger. It is -1 when there is neither.
		int maxSize = -1;
		if (urls != null) {
			maxSize = urls.size() - 1;
		}
		if (imageFiles != null) {
			for (ImageResFile irf : imageFiles) {
				maxSize = Math.max(maxSize, irf.getResolutionSize());
			}
		}
		// Walks down so that the first URL found is the largest. With two URLs and files of sizes
		// 0 and 4, it tries 4, 3, 2, 1, 0.
		for (int size = maxSize; size >= 0; size--) {
			String url = getUrlBySize(size);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	public Media getReferenceMedia() {
		return referenceMedia;
	}

	public void setReferenceMedia(Media referenceMedia) {
		this.referenceMedia = referenceMedia;
	}

	public boolean isReferenced() {
		return referenced;
	}

	public void setReferenced(boolean referenced) {
		this.referenced = referenced;
	}

	public List<String> getMetadataList() {
		return metadataList;
	}

	public void setMetadataList(List<String> metadataList) {
		this.metadataList = metadataList;
	}

	public List<String> getPermittedUsers() {
		return permittedUsers;
	}

	public void setPermittedUsers(List<String> permittedUsers) {
		this.permittedUsers = permittedUsers;
	}

	/**
	 * The media as JSON, as the front end's my-media reads it: ids, file name, type, status (id and
	 * status as text), texts and the URL of each size it has ("urlSize0", "urlSize1", ...), with the
	 * SPS key of a stored URL filled in from the media's collection, as the front end shows them.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("mediaId", String.valueOf(mediaId));
		json.put("collectionId", lunaCollectionId == null ? null : lunaCollectionId.toString());
		json.put("batchId", batchId);
		json.put("fileName", fileName);
		json.put("type", type);
		json.put("status", String.valueOf(status));
		json.put("title", title);
		json.put("description", description);
		json.put("copyright", copyright);
		// Uses the same size range as getLargestUrlAvailable, walked upward here.
		int maxSize = urls == null ? -1 : urls.size() - 1;
		if (imageFiles != null) {
			for (ImageResFile irf : imageFiles) {
				maxSize = Math.max(maxSize, irf.getResolutionSize());
			}
		}
		// The collection is looked up only when there is a size to write. Without a collection,
		// the URLs are written as they are, with their SPS keys unfilled.
		Collection collection = maxSize < 0 ? null : CollectionService.getCollectionById(lunaCollectionId);
		for (int size = 0; size <= maxSize; size++) {
			String url = getUrlBySize(size);
			if (url != null) {
				// A size without a URL gets no key, so the numbers in the keys may have gaps.
				json.put("urlSize" + size, collection == null ? url : MediaVo.fillSpsInUrl(url, collection));
			}
		}
		return json;
	}
}
