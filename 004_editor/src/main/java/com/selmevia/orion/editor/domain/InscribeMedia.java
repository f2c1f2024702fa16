package com.selmevia.orion.editor.domain;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The Class InscribeMedia. The instances of InscribeMedia are globally
 * referenced by using an id which includes Luna Collection ID,Record ID and
 * media ID joined by the separator "~".
 */
@XmlRootElement(name = "inscribeMedia")
public class InscribeMedia extends Media {

	/** The id. */
	private String id;
	/** The record id. */
	private String recordId;
	private Map<String,String> summaryFields;
	private boolean committed = false;
	private boolean starred;
	
	/** The Constant ID_SEPERATOR. */
	public static final String ID_SEPERATOR = "~";
	

	public InscribeMedia() {
		super();
	}

	/**
	 * The id is built lazily and then cached, so changes to the record or media id made later are
	 * not reflected.
	 */
	public String getId() throws Exception {
		if (id == null) {
			id = constructId();
		}
		return id;
	}

	public InscribeMedia(LunaCollectionId lunaCollectionId) throws Exception {
		if (lunaCollectionId == null) {
			throw new Exception("Invalid Inscribe Media");
		}
		setLunaCollectionId(lunaCollectionId);
	}

	/**
	 * Instantiates a new inscribe media.
	 * 
	 * @param lunaCollectionId
	 *            the luna collection id
	 * @param recordId
	 *            the record id
	 * @param media
	 *            the media for a record id
	 */
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId,
			Media media) throws Exception {
		if (lunaCollectionId == null) {
			throw new Exception("Invalid Inscribe Media");
		}
		setLunaCollectionId(lunaCollectionId);
		this.recordId = recordId;
		if (media != null) {
			setMediaId(media.getMediaId());
			// Overrides the collection id passed in, so the media's own collection wins when both
			// are given.
			setLunaCollectionId(media.getLunaCollectionId());
			setFileName(media.getFileName());
			setStatus(media.getStatus());
			setDescription(media.getDescription());
			setTitle(media.getTitle());
			setCopyright(media.getCopyright());
			setType(media.getType());
			if (media.getUrls() != null) {
				for (String url : media.getUrls()) {
					addMediaUrl(url);
				}
			}
			setReferenceMedia(media.getReferenceMedia());
		}
		// Validates that an id can be built; the result is thrown away and the id field stays
		// unset here.
		constructId();

	}

	/**
	 * Instantiates a new inscribe media.
	 * 
	 * @param lunaCollectionId
	 *            the luna collection id
	 * @param recordId
	 *            the record id
	 * @param media
	 *            the media for a record id
	 * @param isRecordCommitted
	 *            checks if record is committed
	 * @param status
	 *            the current status of media
	 */
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId,
			Media media, boolean isRecordCommitted, short status)
			throws Exception {
		this(lunaCollectionId, recordId, media);
		if (recordId != null) {
			committed = isRecordCommitted;
			// For a record, a requested status of 1 falls back to 0 when the source media has
			// status 0.
			if ((status == 1) && (media != null)
					&& (media.getStatus() == 0)) {
				status = 0;
			}
		} else {
			// Without a record id, media must be an InscribeMedia; anything else throws
			// ClassCastException, and null throws NullPointerException.
			committed  = ((InscribeMedia)media).isCommitted();
			if(lunaCollectionId.isValidCollection()) status = 0;
		}
		setStatus(status);
	}
	
	/**
	 * Instantiates a new inscribe media.
	 * 
	 * @param lunaCollectionId
	 *            the luna collection id
	 * @param recordId
	 *            the record id
	 * @param media
	 *            the media for a record id
	 * @param isRecordCommitted
	 *            checks if record is committed
	 * @param status
	 *            the current status of media
	 * @param summaryFields the summary fields to create summary xml
	 */
	public InscribeMedia(LunaCollectionId lunaCollectionId, String recordId,
			Media media, boolean isRecordCommitted, short status,  Map<String,String> summaryFields )
					throws Exception {
		this(lunaCollectionId, recordId, media, isRecordCommitted, status);
		this.summaryFields = summaryFields;
	}

	/**
	 * Construct id.
	 * 
	 * @throws Exception
	 */
	private String constructId() throws Exception {
		if (recordId == null) {
			recordId = "";
		}
		// records without media leave the media part of the id empty
		return getLunaCollectionId().toString() + ID_SEPERATOR + recordId
				+ ID_SEPERATOR + ((mediaId > 0) ? mediaId : "");
	}
	
	@Override
	public String getUrlBySize(int size){
		// Records without media get a fixed default thumbnail instead of a generated URL.
		if((mediaId <= 0)) return "/editor/images/luna-media-icons/default-thumbnail.gif";
		return super.getUrlBySize(size);
	}

	/**
	 * Gets the media id.
	 * 
	 * @param id
	 *            the whole media id
	 * @param stripCollectionId
	 *            return just the actual media id without the collection if this
	 *            is true
	 * @return the media id
	 */
	static public String getMediaId(String id, boolean stripCollectionId) {
		String mediaId = null;
		if (!StringUtils.isEmpty(id)) {
			String idArray[] = StringUtils.splitPreserveAllTokens(id,
					ID_SEPERATOR);
			// Requires exactly five parts, i.e. a three-part collection id, a record and a media
			// id; anything else gives null.
			if ((idArray.length == 5) && StringUtils.isNotEmpty(idArray[4])) {
				if (stripCollectionId) {
					mediaId = idArray[4];
				} else {
					mediaId = idArray[0] + ID_SEPERATOR + idArray[1]
							+ ID_SEPERATOR + idArray[2]
							// the record id part is left empty
							+ ID_SEPERATOR + ID_SEPERATOR + idArray[4];
				}
			}
		}
		return mediaId;
	}

	/**
	 * Gets the record id.
	 * 
	 * @param id
	 *            the whole id of record
	 * @param stripCollectionId
	 *            return actual record id
	 * @return the record id
	 */
	static public String getRecordId(String id, boolean stripCollectionId) {
		String recordId = null;
		if (!StringUtils.isEmpty(id)) {
			String idArray[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(id,
					ID_SEPERATOR);
			// Example: "a~b~c~r1~42" splits into five parts and gives "r1", or "a~b~c~r1" when the
			// collection is kept.
			if ((idArray.length > 3) && StringUtils.isNotEmpty(idArray[3])) {
				if (stripCollectionId) {
					recordId = idArray[3];
				} else {
					recordId = idArray[0] + ID_SEPERATOR + idArray[1]
							+ ID_SEPERATOR + idArray[2] + ID_SEPERATOR
							+ idArray[3];
				}
			}
		}
		return recordId;
	}

	/**
	 * Gets the collection id string .
	 * 
	 * @param id
	 *            the id
	 * @return the collection id string
	 */
	static public String getCollectionIdString(String id) {
		String collId = null;
		if (!StringUtils.isEmpty(id)) {
			String idArray[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(id,
					ID_SEPERATOR, 4);
			if (idArray != null && idArray.length > 2) {
				collId = idArray[0] + ID_SEPERATOR + idArray[1] + ID_SEPERATOR
						+ idArray[2];
			}
		}
		return collId;
	}

	/**
	 * Gets the collection id.
	 * 
	 * @param id
	 *            the id
	 * @return the collection id
	 */
	static public LunaCollectionId getCollectionId(String id) {
		LunaCollectionId collId = null;
		if (!StringUtils.isEmpty(id)) {
			// Throws no check of its own for ids with fewer than three parts:
			// getCollectionIdString then returns null, and that null is passed to the constructor.
			collId = new LunaCollectionId(getCollectionIdString(id));
		}
		return collId;
	}

	/**
	 * Construct id.
	 * 
	 * @param collectionIdString
	 *            the collection id string
	 * @param recordId
	 *            the record id
	 * @param mediaId
	 *            the media id
	 * @return the constructed id
	 * @throws Exception
	 */
	static public String constructId(String collectionIdString,
			String recordId, String mediaId) throws Exception {
		if (StringUtils.isEmpty(collectionIdString)) {
			throw new Exception("Invalid Inscribe Media");
		}
		if (recordId == null) {
			recordId = "";
		}
		return collectionIdString + ID_SEPERATOR + recordId + ID_SEPERATOR
				+ ((mediaId != null) ? mediaId : "");
	}

	/**
	 * Construct id.
	 * 
	 * @param lunaCollectionId
	 *            the luna collection id
	 * @param recordId
	 *            the record id
	 * @param mediaId
	 *            the media id
	 * @return the constructed id
	 * @throws Exception
	 */
	static public String constructId(LunaCollectionId lunaCollectionId,
			String recordId, String mediaId) throws Exception {
		if ((lunaCollectionId == null) || !lunaCollectionId.isValid()) {
			throw new Exception("Invalid Inscribe Media");
		}
		if (recordId == null) {
			recordId = "";
		}
		return lunaCollectionId.toString() + ID_SEPERATOR + recordId
				+ ID_SEPERATOR + ((mediaId != null) ? mediaId : "");
	}

	/**
	 * Convert to id.
	 * 
	 * converts to inscribe media IDs to ~ from -
	 * 
	 * @param lunaCollectionId
	 *            the luna collection id
	 * @param inscribeMediaId
	 *            the id
	 * @return the id
	 * @throws Exception
	 */
	static public String convertToId(LunaCollectionId lunaCollectionId,
			String inscribeMediaId) throws Exception {
		if ((lunaCollectionId == null) || !lunaCollectionId.isValid()) {
			throw new Exception("Invalid Inscribe Media");
		}
		// Swaps the "InscribeMedia" prefix for the collection id, then every "-" for "~",
		// including any "-" inside the collection or record parts.
		String s = StringUtils.replace(inscribeMediaId,
				"InscribeMedia",
				lunaCollectionId.toString());
		return StringUtils.replace(s, "-", ID_SEPERATOR);
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void setCommitted(boolean isCommitted) {
		this.committed = isCommitted;
	}

	@Override
	public String toString() {
		return "[Record ID :" + this.recordId + " media ID: " + super.mediaId
				+ "]";
	}

	@JsonIgnore
	public Map<String, String> getSummaryFields() {
		return summaryFields;
	}

	@JsonIgnore
	public void setSummaryFields(Map<String, String> summaryFieldMap) {
		this.summaryFields = summaryFieldMap;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	
	@JsonProperty
	public String getMediaType() {
		// Only media with a positive id and a positive type get a type name; otherwise null.
		if((this.mediaId > 0) && (getType() > 0)) {
			return ImageFile.getMediaTypeToString(this.getType());
		}
		return null;
	}

}
