/*
 * Media subclass that ties a media item to a collection and an optional record, identified by the
 * string "<collection>~<record>~<mediaId>". getId builds that string on first use and caches it.
 * Constructors copy another Media's fields and then settle the committed flag and status. Static
 * helpers split such strings, taking the first three "~" tokens as the collection part, the fourth
 * as the record and the fifth as the media id, and build them back from parts.
 */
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
 * Concrete class for all media operations done in Inscribe.
 */
@XmlRootElement(name = "inscribeMedia")
public class InscribeMedia extends Media {
    /**
     * ID for this media
     */
    private String id;

    /**
     * String id for the record to which this media is linked
     */
    private String recordId;
    /**
     * Set only by the widest constructor or its setter and hidden from JSON by the accessors'
     * annotations.
     */
    private Map<String, String> summaryFields;
    private boolean committed = false;
    private boolean starred;

    public static final String ID_SEPERATOR = "~";
    public static final String RESTRICTED_ICON_URL = "/editor/images/luna-media-icons/restricted-thumbnail.gif";

    public InscribeMedia() {
    }

    /**
     * Get the id, which uniquely identifies the media<br>
     * If the id is not already constructed, parse the fields from other values
     * and construct it
     *
     * @return the id of the media
     */
    public String getId() throws Exception {
        // The id is cached after the first call, so later changes to recordId or mediaId do not
        // alter an already returned id.
        if (id == null) {
            id = constructId();
        }

        return id;
    }

    /**
     * A null collection is rejected with an exception before any field is set.
     */
    public InscribeMedia(final LunaCollectionId lunaCollectionId) throws Exception {
        if (lunaCollectionId == null) {
            throw new Exception("Invalid Inscribe Media");
        }

        setLunaCollectionId(lunaCollectionId);
    }

    public InscribeMedia(final LunaCollectionId lunaCollectionId, final String recordId, final Media media) throws Exception {
        if (lunaCollectionId == null) {
            throw new Exception("Invalid Inscribe Media");
        }

        // The argument's collection is set first, but is overwritten below by the source media's
        // collection when one is given.
        setLunaCollectionId(lunaCollectionId);

        this.recordId = recordId;

        if (media != null) {
            setMediaId(media.getMediaId());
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

        // The return value is not kept here; the call's effect is to turn a null recordId into "",
        // while id itself stays null until getId.
        constructId();
    }

    public InscribeMedia(final LunaCollectionId lunaCollectionId, final String recordId, final Media media, boolean isRecordCommitted,
                         short status, final String owner) throws Exception {
        this(lunaCollectionId, recordId, media);
        setCollectionOwner(owner);

        // With a record, committed comes from the argument, and a requested status of 1 drops to 0
        // if the source media's status is 0. Without a record, committed is read from the media
        // cast to InscribeMedia, and status becomes 0 for a valid collection.
        if (recordId != null) {
            committed = isRecordCommitted;

            if (status == 1 && media != null && media.getStatus() == 0) {
                status = 0;
            }
        } else {
            committed = ((InscribeMedia) media).isCommitted();

            if (lunaCollectionId.isValidCollection()) {
                status = 0;
            }
        }

        // This final setStatus replaces the status copied from the source media by the delegated
        // constructor.
        setStatus(status);
    }

    public InscribeMedia(final LunaCollectionId lunaCollectionId, final String recordId, final Media media, boolean isRecordCommitted,
                         final short status, final Map<String, String> summaryFields, final String owner) throws Exception {
        this(lunaCollectionId, recordId, media, isRecordCommitted, status, owner);
        this.summaryFields = summaryFields;
    }

    /**
     * Construct an id from the media and other other linked values
     *
     * @return the constructed id
     * @throws Exception
     */
    private String constructId() throws Exception {
        if (recordId == null) {
            recordId = "";
        }

        // A non-positive mediaId leaves the last slot empty: record "12" with mediaId 5 gives
        // "<coll>~12~5", with mediaId 0 gives "<coll>~12~".
        return getLunaCollectionId().toString() + ID_SEPERATOR + recordId + ID_SEPERATOR + ((super.mediaId > 0) ? super.mediaId : "");
    }

    public static String getMediaId(final String id, boolean stripCollectionId) {
        String mediaId = null;

        if (!StringUtils.isEmpty(id)) {
            String[] idArray = StringUtils.splitPreserveAllTokens(id, ID_SEPERATOR);

            // Only a five-token id with a non-empty last token yields a result. "a~b~c~12~5" gives
            // "5", or "a~b~c~~5" when the collection is kept; the record slot is emptied.
            if (idArray.length == 5 && StringUtils.isNotEmpty(idArray[4])) {
                if (stripCollectionId) {
                    mediaId = idArray[4];
                } else {
                    mediaId = new StringBuilder().append(idArray[0]).append(ID_SEPERATOR).append(idArray[1]).
                            append(ID_SEPERATOR).append(idArray[2]).append(ID_SEPERATOR).append(ID_SEPERATOR).append(idArray[4]).toString();
                }
            }
        }

        return mediaId;
    }

    public static String getRecordId(final String id, boolean stripCollectionId) {
        String recordId = null;

        if (!StringUtils.isEmpty(id)) {
            String[] idArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, ID_SEPERATOR);

            // Needs a non-empty fourth token: "a~b~c~12~5" gives "12", or "a~b~c~12" when the
            // collection is kept; "a~b~c~~5" gives null.
            if (idArray.length > 3 && StringUtils.isNotEmpty(idArray[3])) {
                if (stripCollectionId) {
                    recordId = idArray[3];
                } else {
                    recordId = idArray[0] + ID_SEPERATOR + idArray[1] + ID_SEPERATOR + idArray[2] + ID_SEPERATOR + idArray[3];
                }
            }
        }

        return recordId;
    }

    public static String getCollectionIdString(final String id) {
        String collId = null;

        if (!StringUtils.isEmpty(id)) {
            // The limit of 4 leaves everything after the third separator in the last token; fewer
            // than three tokens return null.
            String[] idArray = StringUtils.splitByWholeSeparatorPreserveAllTokens(id, ID_SEPERATOR, 4);

            if (idArray != null && idArray.length > 2) {
                collId = idArray[0] + ID_SEPERATOR + idArray[1] + ID_SEPERATOR + idArray[2];
            }
        }

        return collId;
    }

    public static LunaCollectionId getCollectionId(final String id) {
        LunaCollectionId collId = null;

        if (!StringUtils.isEmpty(id)) {
            // Any non-empty id reaches the LunaCollectionId constructor, even when the string
            // helper returned null.
            collId = new LunaCollectionId(getCollectionIdString(id));
        }

        return collId;
    }

    /**
     * Unlike the instance builder, a mediaId is used as given, and only null becomes the empty
     * last slot.
     */
    public static String constructId(final String collectionIdString, String recordId, final String mediaId) throws Exception {
        if (StringUtils.isEmpty(collectionIdString)) {
            throw new Exception("Invalid Inscribe Media");
        }

        if (recordId == null) {
            recordId = "";
        }

        return collectionIdString + ID_SEPERATOR + recordId + ID_SEPERATOR + ((mediaId != null) ? mediaId : "");
    }

    public static String constructId(final LunaCollectionId lunaCollectionId, String recordId, final String mediaId) throws Exception {
        // Requires a non-null collection that reports itself valid before building
        // "<coll>~<record>~<media>".
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
            throw new Exception("Invalid Inscribe Media");
        }

        if (recordId == null) {
            recordId = "";
        }

        return lunaCollectionId.toString() + ID_SEPERATOR + recordId + ID_SEPERATOR + ((mediaId != null) ? mediaId : "");
    }

    public static String convertToId(final LunaCollectionId lunaCollectionId, final String inscribeMediaId) throws Exception {
        if (lunaCollectionId == null || !lunaCollectionId.isValid()) {
            throw new Exception("Invalid Inscribe Media");
        }

        // The hyphen replacement runs after the collection is inserted, so "InscribeMedia-12-5"
        // becomes "<coll>~12~5" and any hyphen in the collection text also turns into "~".
        String s = StringUtils.replace(inscribeMediaId, "InscribeMedia", lunaCollectionId.toString());
        return StringUtils.replace(s, "-", ID_SEPERATOR);
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(final String recordId) {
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
        return "[Record ID :" + this.recordId + " media ID: " + super.mediaId + "]";
    }

    @JsonIgnore
    public Map<String, String> getSummaryFields() {
        return summaryFields;
    }

    @JsonIgnore
    public void setSummaryFields(final Map<String, String> summaryFieldMap) {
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
        // Shown in JSON only when both mediaId and type are positive; otherwise null.
        if (mediaId > 0 && getType() > 0) {
            return ImageFile.getMediaTypeToString(getType());
        }

        return null;
    }

    public void copyFrom(final InscribeMedia im) throws Exception {
        // Reading im.getId() builds and caches the source's id if it had none yet.
        id = im.getId();
        setLunaCollectionId(im.getLunaCollectionId());
        recordId = im.getRecordId();
        setMediaId(im.getMediaId());
        setLunaCollectionId(im.getLunaCollectionId());
        setFileName(im.getFileName());
        setStatus(im.getStatus());
        setDescription(im.getDescription());
        setTitle(im.getTitle());
        setCopyright(im.getCopyright());
        setType(im.getType());
        setCollectionOwner(im.getCollectionOwner());
        setSummaryFields(im.getSummaryFields());
        setMetadataList(im.getMetadataList());
        setStarred(im.isStarred());
        setPermittedUsers(im.getPermittedUsers());
        setReferenceMedia(im.getReferenceMedia());

        // URLs for sizes 0 through 4 are copied from the unrestricted variants, skipping sizes
        // that return null.
        for (int i = 0; i <= 4; i++) {
            if (im.getUnrestrictedUrlBySize(i) != null) {
                addMediaUrl(im.getUnrestrictedUrlBySize(i));
            }
        }
    }
}
