/*
 * Holds one collection's description as a mutable bean: its ids and names, server address and
 * port, type string, owner and visibility flags, extended properties, and field lists grouped by
 * role (preview, summary, default sort, date, W4, related item). When JSON is read, unknown
 * properties are skipped. One setter is bound to its JSON key by annotation, because its name
 * differs from its getter's. Media reads the preview and summary lists to pick out its field
 * values in the order of those fields. Identity rests on the string id alone: equals and hashCode
 * compare it, and they fall back to object identity while the id is null.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A media collection as the front end sees it: its ids and names, where its media live, who may
 * see it, its fields in their roles and its extended (presentation) properties. The editor sends
 * it to the front end as JSON or XML (bean properties), and it is kept in the session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaCollection implements Serializable {

	/**
	 * Keeping this fixed lets serialized instances be read back after compatible changes to the
	 * class, instead of failing with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of collection, each served by its own DAOs: legacy (the image server), lunaLibrary
	 * (published from the editor) and distribution (received from another installation).
	 */
	public enum CollectionType {
		/**
		 * The constant names are lowercase because toString turns them into the strings stored in
		 * collectionType. Renaming a constant changes the value those strings are compared
		 * against.
		 */
		legacy,
		lunaLibrary,
		distribution
	}

	private String id;
	private String collectionId;
	private String institutionId;
	private int uniqueCollectionId;
	private String vcId;
	private String abbreviatedName;
	private String collectionName;
	private String standardName;
	/**
	 * A collection built without a type, or read from JSON that omits the property, stays
	 * "legacy". An explicit null in the JSON replaces the default with null.
	 */
	private String collectionType = CollectionType.legacy.toString();
	private String copyrightStatement;
	private String languageCode;
	private String countryCode;
	private String groupKeyCode;
	private String groupName;
	private int groupProfileId;
	private int profileId;
	private String serverAddress;
	private int serverPort;
	private String sessionCodeKey;
	private int sortOrder;
	private int totalMediaCount;
	private int userCollection;
	private int userId;
	private String userName;
	private boolean publicCollection;
	private boolean virtualCollection;
	private boolean shared;
	/**
	 * These start as empty lists, so the getters return non-null until a setter or deserialization
	 * passes null. The count overload of the sort-field getter and Media's field lookups both
	 * check for null anyway.
	 */
	private ExtendedCollectionProperties extendedCollectionProperties = new ExtendedCollectionProperties();
	private List<MediaField> mediaFields = new ArrayList<MediaField>();
	private List<MediaField> previewMediaFields = new ArrayList<MediaField>();
	private List<MediaField> summaryDescriptionMediaFields = new ArrayList<MediaField>();
	private List<MediaField> defaultCollectionSortFields = new ArrayList<MediaField>();
	private List<MediaField> dateFields = new ArrayList<MediaField>();
	private List<MediaField> w4MediaFields = new ArrayList<MediaField>();
	private List<MediaField> relatedItemMediaFields = new ArrayList<MediaField>();

	public MediaCollection() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public String getVcId() {
		return vcId;
	}

	public void setVcId(String vcId) {
		this.vcId = vcId;
	}

	public String getAbbreviatedName() {
		return abbreviatedName;
	}

	public void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	/**
	 * @return the kind of collection, one of the {@link CollectionType} names ("legacy",
	 *         "lunaLibrary", "distribution"); it picks the DAOs that serve the collection.
	 */
	public String getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public String getCopyrightStatement() {
		return copyrightStatement;
	}

	public void setCopyrightStatement(String copyrightStatement) {
		this.copyrightStatement = copyrightStatement;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getGroupKeyCode() {
		return groupKeyCode;
	}

	public void setGroupKeyCode(String groupKeyCode) {
		this.groupKeyCode = groupKeyCode;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupProfileId() {
		return groupProfileId;
	}

	public void setGroupProfileId(int groupProfileId) {
		this.groupProfileId = groupProfileId;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getSessionCodeKey() {
		return sessionCodeKey;
	}

	public void setSessionCodeKey(String sessionCodeKey) {
		this.sessionCodeKey = sessionCodeKey;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getTotalMediaCount() {
		return totalMediaCount;
	}

	public void setTotalMediaCount(int totalMediaCount) {
		this.totalMediaCount = totalMediaCount;
	}

	public int getUserCollection() {
		return userCollection;
	}

	public void setUserCollection(int userCollection) {
		this.userCollection = userCollection;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isPublicCollection() {
		return publicCollection;
	}

	public void setPublicCollection(boolean publicCollection) {
		this.publicCollection = publicCollection;
	}

	public boolean isVirtualCollection() {
		return virtualCollection;
	}

	public void setVirtualCollection(boolean virtualCollection) {
		this.virtualCollection = virtualCollection;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public ExtendedCollectionProperties getExtendedCollectionProperties() {
		return extendedCollectionProperties;
	}

	public void setExtendedCollectionProperties(ExtendedCollectionProperties extendedCollectionProperties) {
		this.extendedCollectionProperties = extendedCollectionProperties;
	}

	public List<MediaField> getMediaFields() {
		return mediaFields;
	}

	public void setMediaFields(List<MediaField> mediaFields) {
		this.mediaFields = mediaFields;
	}

	public List<MediaField> getPreviewMediaFields() {
		return previewMediaFields;
	}

	public void setPreviewMediaFields(List<MediaField> previewMediaFields) {
		this.previewMediaFields = previewMediaFields;
	}

	public List<MediaField> getSummaryDescriptionMediaFields() {
		return summaryDescriptionMediaFields;
	}

	public void setSummaryDescriptionMediaFields(List<MediaField> summaryDescriptionMediaFields) {
		this.summaryDescriptionMediaFields = summaryDescriptionMediaFields;
	}

	/**
	 * @return the fields whose values lead to related items of the same collection.
	 */
	public List<MediaField> getRelatedItemMediaFields() {
		return relatedItemMediaFields;
	}

	/**
	 * Jackson would otherwise derive the key "relatedItemFields" from this setter's name. The
	 * annotation makes the incoming key match the "relatedItemMediaFields" key written from the
	 * getter, so related-item fields survive a round trip.
	 */
	@JsonProperty("relatedItemMediaFields")
	public void setRelatedItemFields(List<MediaField> relatedItemFields) {
		this.relatedItemMediaFields = relatedItemFields;
	}

	public List<MediaField> getDefaultCollectionSortFields() {
		return defaultCollectionSortFields;
	}

	public void setDefaultCollectionSortFields(List<MediaField> defaultCollectionSortFields) {
		this.defaultCollectionSortFields = defaultCollectionSortFields;
	}

	/**
	 * @return the first (at most) count default sort fields, in their sort order.
	 */
	public List<MediaField> getDefaultCollectionSortFields(int count) {
		// A null list yields null here, not an empty list, so callers must check before iterating.
		if (defaultCollectionSortFields == null) {
			return null;
		}
		// The count is clamped to the list size and to zero. For example, with 3 sort fields, a
		// count of 5 gives min(5,3)=3 fields, and a count of -2 gives max(0,-2)=0, an empty list.
		// subList is a view of the backing list, so it is copied; callers may then change the
		// result without touching this collection.
		return new ArrayList<MediaField>(defaultCollectionSortFields.subList(0, Math.max(0, Math.min(count, defaultCollectionSortFields.size()))));
	}

	public List<MediaField> getDateFields() {
		return dateFields;
	}

	public void setDateFields(List<MediaField> dateFields) {
		this.dateFields = dateFields;
	}

	public List<MediaField> getW4MediaFields() {
		return w4MediaFields;
	}

	public void setW4MediaFields(List<MediaField> w4MediaFields) {
		this.w4MediaFields = w4MediaFields;
	}

	/**
	 * Two collections are the same when their ids are.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A collection whose id is null equals only itself, through the reference check above.
		// This holds even against another collection that also has a null id.
		if (!(o instanceof MediaCollection) || id == null) {
			return false;
		}
		return id.equals(((MediaCollection) o).id);
	}

	@Override
	public int hashCode() {
		// This matches equals: a null id falls back to the identity hash, just as equals falls
		// back to identity. Changing the id while the instance is in a hash set or is a map key
		// changes its hash, so the entry can no longer be found.
		return (id == null) ? System.identityHashCode(this) : id.hashCode();
	}

	@Override
	public String toString() {
		// Only the id, name and type are printed. The field lists and extended properties stay
		// out, which keeps log lines short.
		return "MediaCollection[id=" + id + ", name=" + collectionName + ", type=" + collectionType + "]";
	}
}
