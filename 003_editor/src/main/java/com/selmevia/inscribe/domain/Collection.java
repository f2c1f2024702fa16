/*
 * Holds one collection's settings. A collection is built empty (for XML binding and the editor
 * form), from an id, a name and a base folder, or from a front-end MediaCollection. The repository
 * folder is derived on each call from the base folder and the id. The SPS entries sit in an
 * ordered map keyed by each Sps's own key, and can be looked up by that key or by the four parts
 * Sps.constructSpsKey takes. copyTo merges the values a form sent into a stored collection and
 * leaves the target's identity, storage and SPS data alone.
 */
package com.selmevia.inscribe.domain;

import com.selmevia.insight.core.domain.MediaCollection;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

/**
 * A collection of the editor, as kept in the collection table: its id, name, template, repository
 * folder, the gallery settings the library front end shows (title, who/what/where/when, summary,
 * thumbnail, sort and facet fields, OAI mappings, buy button, ...), its SPS list and its cloud
 * storage. Also the form object of the collection editor page.
 */
@XmlRootElement(name = "collection")
public class Collection implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The default collection, which holds the media users upload outside any collection. */
	public static final LunaCollectionId DEFAULT_LCID = new LunaCollectionId("DEFAULT~0~0");

	/**
	 * Null until it is set or a valid id is taken from a MediaCollection. While it is null,
	 * getCollectionIdString and getRepositoryPath return null.
	 */
	private LunaCollectionId id;
	@Pattern(regexp = ".*\\S.*", message = "A collection needs a name.") // CollectionEditor checks @Valid
	private String collectionName;
	private String templateName;
	private String repositoryBasePath;
	private String collectionType;
	private String shortDescription;
	private String headerGraphicUrl;
	private Integer defaultGroupId;
	private Boolean useAsDefault;
	private String theme;
	private String canonicalServerAddress;
	private String buyButtonBaseUrl;
	private String buyButtonCustomText;
	/**
	 * Each collection field is initialised, so its getter returns a non-null value unless a setter
	 * or copyTo puts null in. copyTo never copies a null map or list.
	 */
	private Map<String, String> buyButtonParamMap = new LinkedHashMap<String, String>();
	private HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();
	private String titleField;
	private List<String> whoFields = new ArrayList<String>();
	private List<String> whatFields = new ArrayList<String>();
	private List<String> whereFields = new ArrayList<String>();
	private List<String> whenFields = new ArrayList<String>();
	private List<String> summaryFields = new ArrayList<String>();
	private List<String> thumbFields = new ArrayList<String>();
	private List<String> sortFields = new ArrayList<String>();
	private List<String> relatedItemFields = new ArrayList<String>();
	/**
	 * copyTo does not copy this list, although it does copy defaultDateField.
	 */
	private List<String> dateFields = new ArrayList<String>();
	private String defaultDateField;
	/**
	 * A LinkedHashMap keeps facets in insertion order, and copyTo copies it into a new
	 * LinkedHashMap so that order is kept.
	 */
	private LinkedHashMap<String, String> facetFieldMap = new LinkedHashMap<String, String>();
	private List<String> alphasortedFacetFields = new ArrayList<String>();
	private String primaryFacetField;
	/**
	 * The boolean flags default to false. copyTo always overwrites the target's flags, so a form
	 * that leaves a flag false clears it on the target.
	 */
	private boolean isUserDefinedFieldsDisplayed;
	private boolean isUserDefinedFieldsSearchable;
	private boolean isExifDisplayed;
	private boolean isExifSearchable;
	private boolean isIptcDisplayed;
	private boolean isIptcSearchable;
	private boolean isXmpDisplayed;
	private boolean isXmpSearchable;
	private boolean imageAnalysisEnabled;
	private boolean isUploadSource;
	private boolean isShared;
	private boolean labelFacetEnabled;
	private boolean landmarkFacetEnabled;
	/**
	 * Null means the collection has no cloud storage. isCloudEnabled tests only for its presence,
	 * not for the per-element-type modes.
	 */
	private CloudStorageProperty cloudStorageProperty;
	/**
	 * Keyed by Sps.getSpsKey(), in insertion order. A second Sps with the same key replaces the
	 * first and keeps the first one's place.
	 */
	private Map<String, Sps> spsMap = new LinkedHashMap<String, Sps>();

	/**
	 * JAXB needs a no-argument constructor to build this class from XML. Every field keeps its
	 * default until set.
	 */
	public Collection() {
	}

	/**
	 * A new collection with the given id and name, whose repository folder is the collection id
	 * under the given base folder.
	 */
	public Collection(LunaCollectionId id, String collectionName, String repositoryBasePath) {
		this.id = id;
		this.collectionName = collectionName;
		// Only the base folder is stored. getRepositoryPath appends the id each time it is called,
		// so a later setId changes the folder too.
		this.repositoryBasePath = repositoryBasePath;
	}

	/**
	 * A collection taken from a collection of the library front end: its name, type and, when it
	 * has a valid one, its id.
	 */
	public Collection(MediaCollection mc) {
		this.collectionName = mc.getCollectionName();
		this.collectionType = mc.getCollectionType();
		// The id is set only when the front-end id is non-empty and LunaCollectionId reports it
		// valid. Otherwise id stays null, and getRepositoryPath then returns null. The template
		// and the repository base folder are not set by this constructor.
		if (StringUtils.isNotEmpty(mc.getId())) {
			LunaCollectionId lcid = new LunaCollectionId(mc.getId());
			if (lcid.isValid()) {
				this.id = lcid;
			}
		}
	}

	public LunaCollectionId getId() {
		return id;
	}

	public void setId(LunaCollectionId id) {
		this.id = id;
	}

	public String getCollectionIdString() {
		return id == null ? null : id.toString();
	}

	/**
	 * The collection's own repository folder: the collection id under the base folder, or null
	 * without a base folder.
	 */
	public String getRepositoryPath() {
		// Also null when id is null. Example: base "/data/repo" with an id whose toString is
		// "ABC~1~1" gives "/data/repo/ABC~1~1", joined with the platform's separator.
		if (repositoryBasePath == null || id == null) {
			return null;
		}
		return new File(repositoryBasePath, id.toString()).getPath();
	}

	public boolean isDefault() {
		// equals is called on the constant, so a null id is never dereferenced here.
		return DEFAULT_LCID.equals(id);
	}

	public boolean isCloudEnabled() {
		// A collection counts as cloud-enabled as soon as any CloudStorageProperty is set, even
		// one with no modes.
		return cloudStorageProperty != null;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getRepositoryBasePath() {
		return repositoryBasePath;
	}

	public void setRepositoryBasePath(String repositoryBasePath) {
		this.repositoryBasePath = repositoryBasePath;
	}

	public String getCollectionType() {
		// This getter and the other string getters that test for null return "" in place of null.
		// copyTo reads the fields directly, so a null there still means "not sent".
		return collectionType == null ? "" : collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}

	public String getShortDescription() {
		return shortDescription == null ? "" : shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getHeaderGraphicUrl() {
		return headerGraphicUrl == null ? "" : headerGraphicUrl;
	}

	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}

	public Integer getDefaultGroupId() {
		return defaultGroupId;
	}

	public void setDefaultGroupId(Integer defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}

	/**
	 * A Boolean rather than a boolean, so null can stand for "not set". copyTo then leaves the
	 * target's value alone.
	 */
	public Boolean getUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(Boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public String getTheme() {
		return theme == null ? "" : theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getCanonicalServerAddress() {
		return canonicalServerAddress == null ? "" : canonicalServerAddress;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress;
	}

	public String getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}

	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}

	public String getBuyButtonCustomText() {
		return buyButtonCustomText;
	}

	public void setBuyButtonCustomText(String buyButtonCustomText) {
		this.buyButtonCustomText = buyButtonCustomText;
	}

	public Map<String, String> getBuyButtonParamMap() {
		return buyButtonParamMap;
	}

	public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) {
		// Stores the given map itself, with no copy. A null passed here makes getBuyButtonParamMap
		// return null.
		this.buyButtonParamMap = buyButtonParamMap;
	}

	@XmlTransient
	public HashMap<String, ArrayList<String>> getOaiFieldMap() {
		return oaiFieldMap;
	}

	public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) {
		this.oaiFieldMap = oaiFieldMap;
	}

	public String getTitleField() {
		return titleField;
	}

	public void setTitleField(String titleField) {
		this.titleField = titleField;
	}

	public List<String> getWhoFields() {
		return whoFields;
	}

	public void setWhoFields(List<String> whoFields) {
		this.whoFields = whoFields;
	}

	public List<String> getWhatFields() {
		return whatFields;
	}

	public void setWhatFields(List<String> whatFields) {
		this.whatFields = whatFields;
	}

	public List<String> getWhereFields() {
		return whereFields;
	}

	public void setWhereFields(List<String> whereFields) {
		this.whereFields = whereFields;
	}

	public List<String> getWhenFields() {
		return whenFields;
	}

	public void setWhenFields(List<String> whenFields) {
		this.whenFields = whenFields;
	}

	public List<String> getSummaryFields() {
		return summaryFields;
	}

	public void setSummaryFields(List<String> summaryFields) {
		this.summaryFields = summaryFields;
	}

	public List<String> getThumbFields() {
		return thumbFields;
	}

	public void setThumbFields(List<String> thumbFields) {
		this.thumbFields = thumbFields;
	}

	public List<String> getSortFields() {
		return sortFields;
	}

	public void setSortFields(List<String> sortFields) {
		this.sortFields = sortFields;
	}

	public List<String> getRelatedItemFields() {
		return relatedItemFields;
	}

	public void setRelatedItemFields(List<String> relatedItemFields) {
		this.relatedItemFields = relatedItemFields;
	}

	public List<String> getDateFields() {
		return dateFields;
	}

	public void setDateFields(List<String> dateFields) {
		this.dateFields = dateFields;
	}

	public String getDefaultDateField() {
		return defaultDateField;
	}

	public void setDefaultDateField(String defaultDateField) {
		this.defaultDateField = defaultDateField;
	}

	public LinkedHashMap<String, String> getFacetFieldMap() {
		return facetFieldMap;
	}

	public void setFacetFieldMap(LinkedHashMap<String, String> facetFieldMap) {
		this.facetFieldMap = facetFieldMap;
	}

	public List<String> getAlphasortedFacetFields() {
		return alphasortedFacetFields;
	}

	public void setAlphasortedFacetFields(List<String> alphasortedFacetFields) {
		this.alphasortedFacetFields = alphasortedFacetFields;
	}

	public String getPrimaryFacetField() {
		return primaryFacetField;
	}

	public void setPrimaryFacetField(String primaryFacetField) {
		this.primaryFacetField = primaryFacetField;
	}

	public boolean getIsUserDefinedFieldsDisplayed() {
		return isUserDefinedFieldsDisplayed;
	}

	public void setIsUserDefinedFieldsDisplayed(boolean isUserDefinedFieldsDisplayed) {
		this.isUserDefinedFieldsDisplayed = isUserDefinedFieldsDisplayed;
	}

	public boolean getIsUserDefinedFieldsSearchable() {
		return isUserDefinedFieldsSearchable;
	}

	public void setIsUserDefinedFieldsSearchable(boolean isUserDefinedFieldsSearchable) {
		this.isUserDefinedFieldsSearchable = isUserDefinedFieldsSearchable;
	}

	public boolean getIsExifDisplayed() {
		return isExifDisplayed;
	}

	public void setIsExifDisplayed(boolean isExifDisplayed) {
		this.isExifDisplayed = isExifDisplayed;
	}

	public boolean getIsExifSearchable() {
		return isExifSearchable;
	}

	public void setIsExifSearchable(boolean isExifSearchable) {
		this.isExifSearchable = isExifSearchable;
	}

	public boolean getIsIptcDisplayed() {
		return isIptcDisplayed;
	}

	public void setIsIptcDisplayed(boolean isIptcDisplayed) {
		this.isIptcDisplayed = isIptcDisplayed;
	}

	public boolean getIsIptcSearchable() {
		return isIptcSearchable;
	}

	public void setIsIptcSearchable(boolean isIptcSearchable) {
		this.isIptcSearchable = isIptcSearchable;
	}

	public boolean getIsXmpDisplayed() {
		return isXmpDisplayed;
	}

	public void setIsXmpDisplayed(boolean isXmpDisplayed) {
		this.isXmpDisplayed = isXmpDisplayed;
	}

	public boolean getIsXmpSearchable() {
		return isXmpSearchable;
	}

	public void setIsXmpSearchable(boolean isXmpSearchable) {
		this.isXmpSearchable = isXmpSearchable;
	}

	public boolean getImageAnalysisEnabled() {
		return imageAnalysisEnabled;
	}

	public void setImageAnalysisEnabled(boolean imageAnalysisEnabled) {
		this.imageAnalysisEnabled = imageAnalysisEnabled;
	}

	public boolean getIsUploadSource() {
		return isUploadSource;
	}

	public void setIsUploadSource(boolean isUploadSource) {
		this.isUploadSource = isUploadSource;
	}

	public boolean getIsShared() {
		return isShared;
	}

	public void setIsShared(boolean isShared) {
		this.isShared = isShared;
	}

	public boolean isLabelFacetEnabled() {
		return labelFacetEnabled;
	}

	public void setLabelFacetEnabled(boolean labelFacetEnabled) {
		this.labelFacetEnabled = labelFacetEnabled;
	}

	public boolean isLandmarkFacetEnabled() {
		return landmarkFacetEnabled;
	}

	public void setLandmarkFacetEnabled(boolean landmarkFacetEnabled) {
		this.landmarkFacetEnabled = landmarkFacetEnabled;
	}

	public CloudStorageProperty getCloudStorageProperty() {
		return cloudStorageProperty;
	}

	public void setCloudStorageProperty(CloudStorageProperty cloudStorageProperty) {
		this.cloudStorageProperty = cloudStorageProperty;
	}

	/**
	 * Kept out of XML. The returned map is the live one, so changes made through it change this
	 * collection's SPS list.
	 */
	@XmlTransient
	public Map<String, Sps> getSpsMap() {
		return spsMap;
	}

	/**
	 * Adds an SPS under its key; an SPS with the same key is replaced.
	 */
	public void addSps(Sps sps) {
		// The key comes from the SPS itself, so a null sps throws a NullPointerException here.
		spsMap.put(sps.getSpsKey(), sps);
	}

	public Sps getSpsByKey(String spsKey) {
		return spsMap.get(spsKey);
	}

	public String getSpsUrlByKey(String spsKey) {
		Sps sps = spsMap.get(spsKey);
		// Null both when no SPS has this key and when the found SPS has no URL.
		return sps == null ? null : sps.getUrl();
	}

	public Sps getSps(int spsNum, String format, int mediaType, int resolutionSize) {
		// Builds the key from the four values with Sps.constructSpsKey and looks it up. The result
		// is null if no SPS has that key.
		return spsMap.get(Sps.constructSpsKey(spsNum, format, mediaType, resolutionSize));
	}

	/**
	 * Copies the settings edited on the collection form to the target collection: name, template
	 * name (a new collection's), type, gallery, field and facet settings and flags. Values the form
	 * did not send (null, or an empty list or map) leave the target's value as it is. The target keeps
	 * its id, repository folder, date fields, SPS list and cloud storage.
	 */
	public void copyTo(Collection target) {
		// Only null is skipped here, so an empty name is copied. The template name, by contrast,
		// also skips "", so it can never be cleared through copyTo.
		if (collectionName != null) {
			target.collectionName = collectionName;
		}
		if (templateName != null && templateName.length() > 0) {
			target.templateName = templateName;
		}
		if (collectionType != null) {
			target.collectionType = collectionType;
		}
		// These string fields skip only null. An empty string from the form overwrites the
		// target's value; for example, theme "" clears the target's theme.
		if (shortDescription != null) {
			target.shortDescription = shortDescription;
		}
		if (headerGraphicUrl != null) {
			target.headerGraphicUrl = headerGraphicUrl;
		}
		if (defaultGroupId != null) {
			target.defaultGroupId = defaultGroupId;
		}
		if (useAsDefault != null) {
			target.useAsDefault = useAsDefault;
		}
		if (theme != null) {
			target.theme = theme;
		}
		if (canonicalServerAddress != null) {
			target.canonicalServerAddress = canonicalServerAddress;
		}
		if (buyButtonBaseUrl != null) {
			target.buyButtonBaseUrl = buyButtonBaseUrl;
		}
		if (buyButtonCustomText != null) {
			target.buyButtonCustomText = buyButtonCustomText;
		}
		// Empty maps are skipped, so copyTo cannot clear the target's buy-button parameters. A
		// non-empty map is shared with the target rather than copied.
		if (buyButtonParamMap != null && !buyButtonParamMap.isEmpty()) {
			target.buyButtonParamMap = buyButtonParamMap;
		}
		if (oaiFieldMap != null && !oaiFieldMap.isEmpty()) {
			target.oaiFieldMap = oaiFieldMap;
		}
		if (titleField != null) {
			target.titleField = titleField;
		}
		// The lists are copied into new ArrayLists, so later changes to this object's lists do not
		// reach the target. An empty list leaves the target's list unchanged, so a field list
		// cannot be emptied this way.
		if (whoFields != null && !whoFields.isEmpty()) {
			target.whoFields = new ArrayList<String>(whoFields);
		}
		if (whatFields != null && !whatFields.isEmpty()) {
			target.whatFields = new ArrayList<String>(whatFields);
		}
		if (whereFields != null && !whereFields.isEmpty()) {
			target.whereFields = new ArrayList<String>(whereFields);
		}
		if (whenFields != null && !whenFields.isEmpty()) {
			target.whenFields = new ArrayList<String>(whenFields);
		}
		if (summaryFields != null && !summaryFields.isEmpty()) {
			target.summaryFields = new ArrayList<String>(summaryFields);
		}
		if (thumbFields != null && !thumbFields.isEmpty()) {
			target.thumbFields = new ArrayList<String>(thumbFields);
		}
		if (sortFields != null && !sortFields.isEmpty()) {
			target.sortFields = new ArrayList<String>(sortFields);
		}
		if (relatedItemFields != null && !relatedItemFields.isEmpty()) {
			target.relatedItemFields = new ArrayList<String>(relatedItemFields);
		}
		if (defaultDateField != null) {
			target.defaultDateField = defaultDateField;
		}
		// Copied into a new LinkedHashMap, which keeps the facet order and leaves the target's map
		// separate from this one.
		if (facetFieldMap != null && !facetFieldMap.isEmpty()) {
			target.facetFieldMap = new LinkedHashMap<String, String>(facetFieldMap);
		}
		if (alphasortedFacetFields != null && !alphasortedFacetFields.isEmpty()) {
			target.alphasortedFacetFields = new ArrayList<String>(alphasortedFacetFields);
		}
		if (primaryFacetField != null) {
			target.primaryFacetField = primaryFacetField;
		}
		// The flags are copied with no check, unlike the fields above. Every target flag ends up
		// equal to this object's value, including false.
		target.isUserDefinedFieldsDisplayed = isUserDefinedFieldsDisplayed;
		target.isUserDefinedFieldsSearchable = isUserDefinedFieldsSearchable;
		target.isExifDisplayed = isExifDisplayed;
		target.isExifSearchable = isExifSearchable;
		target.isIptcDisplayed = isIptcDisplayed;
		target.isIptcSearchable = isIptcSearchable;
		target.isXmpDisplayed = isXmpDisplayed;
		target.isXmpSearchable = isXmpSearchable;
		target.imageAnalysisEnabled = imageAnalysisEnabled;
		target.isUploadSource = isUploadSource;
		target.isShared = isShared;
		target.labelFacetEnabled = labelFacetEnabled;
		target.landmarkFacetEnabled = landmarkFacetEnabled;
	}
}
