package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A field of a media collection: its name and display name, its type and the roles it plays in
 * the collection (searchable, sortable, date, display title, preview, summary, related item, W4
 * category). Also sent as part of a {@link MediaCollection} between the editor and the front end.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaField implements Serializable {

	/**
	 * This object is serialized as part of a MediaCollection. Keep this id stable across
	 * compatible changes, or stored copies will fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The four browse categories (who, what, where, when) a field may belong to.
	 */
	public enum W4Type {
		WHO("Who"),
		WHAT("What"),
		WHERE("Where"),
		WHEN("When");

		private final String displayName;

		private W4Type(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * The groups a field belongs to: the collection's own fields, or the custom, EXIF, IPTC and
	 * XMP metadata of the media file.
	 */
	public enum fieldGroupType {
		DEFAULT,
		MEDIA_CUSTOM,
		MEDIA_EXIF,
		MEDIA_IPTC,
		MEDIA_XMP
	}

	/** Field types: 1 text, 2 integer, 3 date. */
	private int fieldType;
	private int fieldId;
	/**
	 * This is an int here, while MediaCollection holds its collection id as a string. Compare the
	 * two with care.
	 */
	private int collectionId;
	private int uniqueCollectionId;
	private String institutionId;
	private String fieldName;
	private String displayName;
	private String parentName;
	/**
	 * DEFAULT holds unless the seven-argument constructor or the setter supplies another group.
	 * Either of them may also store null.
	 */
	private fieldGroupType fieldGrp = fieldGroupType.DEFAULT;
	private int displayOrder;
	private boolean searchable;
	private boolean sortable;
	private boolean dateField;
	private boolean displayTitleField;
	private String w4Type;
	private int defaultCollectionSort;
	private boolean previewField;
	private int previewFieldSort;
	private boolean summaryDescriptionField;
	private int summaryDescriptionFieldSort;
	private boolean relatedItemField;

	/**
	 * JSON binding of a collection's fields creates instances through this no-argument
	 * constructor.
	 */
	public MediaField() {
	}

	public MediaField(int collectionId, int fieldId, String fieldName, String displayName, int fieldType) {
		this.collectionId = collectionId;
		this.fieldId = fieldId;
		this.fieldName = fieldName;
		this.displayName = displayName;
		this.fieldType = fieldType;
	}

	public MediaField(int collectionId, int fieldId, String fieldName, String displayName, int fieldType,
			String parentName, fieldGroupType fieldGrp) {
		// This chains to the five-argument constructor, so the ids, names and type are set the
		// same way in both.
		this(collectionId, fieldId, fieldName, displayName, fieldType);
		this.parentName = parentName;
		this.fieldGrp = fieldGrp;
	}

	/**
	 * @return the W4 category of this field, or null if it has none.
	 */
	@JsonIgnore
	public W4Type getType() {
		if (w4Type != null) {
			for (W4Type type : W4Type.values()) {
				// The stored name is trimmed and compared ignoring case, so " who " gives WHO. An
				// unrecognised name gives null, as for no category.
				if (type.name().equalsIgnoreCase(w4Type.trim())) {
					return type;
				}
			}
		}
		return null;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	public int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public fieldGroupType getFieldGrp() {
		return fieldGrp;
	}

	public void setFieldGrp(fieldGroupType fieldGrp) {
		this.fieldGrp = fieldGrp;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isDateField() {
		return dateField;
	}

	public void setDateField(boolean dateField) {
		this.dateField = dateField;
	}

	public boolean isDisplayTitleField() {
		return displayTitleField;
	}

	public void setDisplayTitleField(boolean displayTitleField) {
		this.displayTitleField = displayTitleField;
	}

	/**
	 * @return the name of the W4 category ("WHO", "WHAT", "WHERE", "WHEN"), or null.
	 */
	public String getW4Type() {
		return w4Type;
	}

	public void setW4Type(String w4Type) {
		this.w4Type = w4Type;
	}

	/**
	 * @return the position of this field among the collection's default sort fields (from 1), or 0.
	 */
	public int getDefaultCollectionSort() {
		// Positions start at 1, so 0 can mean "not a default sort field".
		return defaultCollectionSort;
	}

	public void setDefaultCollectionSort(int defaultCollectionSort) {
		this.defaultCollectionSort = defaultCollectionSort;
	}

	public boolean isPreviewField() {
		return previewField;
	}

	public void setPreviewField(boolean previewField) {
		this.previewField = previewField;
	}

	public int getPreviewFieldSort() {
		// This is the field's position among the preview fields. It is meaningful only when
		// previewField is true.
		return previewFieldSort;
	}

	public void setPreviewFieldSort(int previewFieldSort) {
		this.previewFieldSort = previewFieldSort;
	}

	public boolean isSummaryDescriptionField() {
		return summaryDescriptionField;
	}

	public void setSummaryDescriptionField(boolean summaryDescriptionField) {
		this.summaryDescriptionField = summaryDescriptionField;
	}

	public int getSummaryDescriptionFieldSort() {
		// This is the field's position among the summary fields. It is meaningful only when
		// summaryDescriptionField is true.
		return summaryDescriptionFieldSort;
	}

	public void setSummaryDescriptionFieldSort(int summaryDescriptionFieldSort) {
		this.summaryDescriptionFieldSort = summaryDescriptionFieldSort;
	}

	public boolean isRelatedItemField() {
		return relatedItemField;
	}

	public void setRelatedItemField(boolean relatedItemField) {
		this.relatedItemField = relatedItemField;
	}

	@Override
	public String toString() {
		return "MediaField[fieldId=" + fieldId + ", fieldName=" + fieldName + ", displayName=" + displayName + "]";
	}
}
