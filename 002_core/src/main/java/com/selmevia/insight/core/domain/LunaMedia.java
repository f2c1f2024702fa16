package com.selmevia.insight.core.domain;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * A media item of a library collection, identified by its Luna media id
 * ("institution~collection~uniqueCollection~objectId~mediaId"). Besides the size URLs of
 * {@link Media} it holds the source file URL, the size and level of its largest image, its
 * reference media and the users it is restricted to.
 */
public class LunaMedia extends Media {

	private static final long serialVersionUID = 1L;

	/**
	 * This string id is separate from the int media id inherited from Media. It is the one that
	 * identifies the item.
	 */
	private String id;
	private int objectId;
	private String uniqueCollectionId;
	private String institutionId;
	private int format;
	private int maxWidth;
	private int maxHeight;
	private int maxLevel;
	private String urlSource;
	private String urlRefMedia;
	private Dimension refImageDim;
	private String uri;
	/**
	 * This starts empty, which means "unrestricted". A new item is visible to everyone until users
	 * are set.
	 */
	private List<String> permittedUsers = new ArrayList<String>();
	private String collectionOwner;

	public LunaMedia() {
		super();
	}

	/**
	 * @return the Luna media id.
	 */
	@Override
	public Object getIdentity() {
		// Identity comes from the string id, not the inherited int media id. Two items with the
		// same int id but different collections stay distinct.
		return id;
	}

	/**
	 * @return the Luna media id ("institution~collection~uniqueCollection~objectId~mediaId").
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id of the record (object) the media belongs to.
	 */
	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(String uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	/**
	 * @return the file format code of the largest image (an ImageFile format code).
	 */
	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	/**
	 * @return the width in pixels of the largest image.
	 */
	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * @return the height in pixels of the largest image.
	 */
	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * @return the resolution level (size number) of the largest image.
	 */
	public int getMaxLevel() {
		return maxLevel;
	}

	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	/**
	 * @return the URL of the given size (0 to 8), or null if that size is not set.
	 */
	public String getUrl(int size) {
		// A size outside 0 to 8 gives null, the same answer as a size that is not set, rather than
		// an exception.
		switch (size) {
		case 0:
			return getUrlSize0();
		case 1:
			return getUrlSize1();
		case 2:
			return getUrlSize2();
		case 3:
			return getUrlSize3();
		case 4:
			return getUrlSize4();
		case 5:
			return getUrlSize5();
		case 6:
			return getUrlSize6();
		case 7:
			return getUrlSize7();
		case 8:
			return getUrlSize8();
		default:
			return null;
		}
	}

	/**
	 * @return the URL of the source file (for books, the book's location).
	 */
	public String getUrlSource() {
		return urlSource;
	}

	public void setUrlSource(String urlSource) {
		this.urlSource = urlSource;
	}

	/**
	 * @return the URL of the reference media (the image that stands for audio, video and other
	 *         non-image media).
	 */
	public String getUrlRefMedia() {
		return urlRefMedia;
	}

	public void setUrlRefMedia(String urlRefMedia) {
		this.urlRefMedia = urlRefMedia;
	}

	/**
	 * @return the size in pixels of the reference image.
	 */
	public Dimension getRefImageDim() {
		return refImageDim;
	}

	public void setRefImageDim(Dimension refImageDim) {
		this.refImageDim = refImageDim;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * @return the users the media is restricted to; empty when anyone may see it.
	 */
	public List<String> getPermittedUsers() {
		return permittedUsers;
	}

	public void setPermittedUsers(List<String> permittedUsers) {
		this.permittedUsers = permittedUsers;
	}

	public String getCollectionOwner() {
		return collectionOwner;
	}

	public void setCollectionOwner(String collectionOwner) {
		this.collectionOwner = collectionOwner;
	}

	/**
	 * Whether the current user may see the media: always when it is not restricted, otherwise
	 * only the users it is restricted to and the owner of its collection.
	 */
	public boolean isPermitted() {
		// Null and an empty list both mean the media is unrestricted.
		if (permittedUsers == null || permittedUsers.isEmpty()) {
			return true;
		}
		// The owner is added to a copy. Adding it to permittedUsers itself would change the
		// restriction list and append the owner again on every call.
		List<String> allowed = new ArrayList<String>(permittedUsers);
		// With no owner set, only the listed users qualify.
		if (collectionOwner != null) {
			allowed.add(collectionOwner);
		}
		try {
			Subject subject = SecurityUtils.getSubject();
			Object principal = subject == null ? null : subject.getPrincipal();
			// The principal is matched by its string form, case-sensitively, against the user
			// names. An anonymous subject has no principal and is refused.
			return principal != null && allowed.contains(principal.toString());
		}
		catch (RuntimeException e) {
			// No security manager for this thread: nobody is known, so the media stays hidden.
			return false;
		}
	}
}
