/*
 * Turns a template-based collection description into a MediaCollection and its MediaField list,
 * and can save or load such a collection with Java serialization. There are two entry points. One
 * reads its choices (sort, preview, summary, related-item and W4 names, plus display flags) from
 * an inscribe Collection. The other takes a Schema plus name sets given earlier through the
 * setters. Both first run mapFieldList, which builds one MediaField per template field and records
 * it by name in mediaFieldMap; the later name lookups only find fields already in that map. Each
 * instance keeps displayOrder and mediaFieldMap across calls, while the static fieldId counter is
 * shared by all instances and reset whenever one is constructed.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectionMapper {

    public static final String COLLECTION_MANAGER_DEFAULT_COLLECTION_TYPE = "legacy";
    
    /**
     * Country and language codes are applied unchanged by both mappers; these fields are public
     * and non-final, so reassigning them changes every later mapping in the process.
     */
    public static String DEFAULT_COUNTRY_CODE = "US";
    public static String DEFAULT_LANGUAGE_CODE = "en";
    public static String DEFAULT_VC_ID = "NA";           // NA means not set

    /**
     * Theme and header graphic URL are used only by the schema-based path; the Collection-based
     * path copies the collection's own theme and header URL instead.
     */
    public static String DEFAULT_THEME = "default";
    /**
     * Enforced only by the schema-based mapFrom, which throws when more summary names than this
     * were set.
     */
    public static int MAX_SUMMARY_FIELDS = 4;
    public static int MAX_W4_FIELDS = 20;
    public static String DEFAULT_HEADER_GRAPHIC_URL = "http://localhost:8180/graphics/luna-default-header.jpg";

    /**
     * Placeholder group, profile and session values written into every mapped collection; the
     * schema-based path replaces server address and port with its arguments, while the Collection
     * path keeps these defaults.
     */
    public static String DEFAULT_GROUP_NAME = "N/A";
    public static String DEFAULT_GROUP_CODE = "N/A";
    public static int DEFAULT_GROUP_PROFILE_ID = 1;
    public static int DEFAULT_PROFILE_ID = 1;
    public static String DEFAULT_SESSION_CODE_KEY = "N/A";
    public static String DEFAULT_SESSION_GROUP_NAME = "N/A"; 
    public static String DEFAULT_SERVER_ADDRESS = "N/A"; 
    public static int DEFAULT_PORT = 3070; 
    
    // 0 is to indicate the default group id
    public static int DEFAULT_GROUP_ID = 0; 
    
    protected static Log log = LogFactory.getLog(CollectionMapper.class);

    /**
     * Splits a combined id of three parts joined by '~'; the groups are greedy, so extra
     * delimiters fall into the first part: "a~b~c~d" gives "a~b", "c" and "d".
     */
    protected Pattern institutionCollectionPattern =
            Pattern.compile("(.+)~(.+)~(.+)");

    // counters
    protected static int fieldId = 0;

    // media field name sets
    protected Set<String> previewMediaFieldNames = null;
    /**
     * These name sets feed the schema-based mapFrom; each name is looked up in mediaFieldMap and
     * names without a mapped field are skipped, and the set's iteration order decides the ranks
     * assigned.
     */
    protected Set<String> summarydescriptionfieldNames = null;
    protected Set<String> defaultcollectionsortFieldNames = null;
    protected Set<String> whatFieldNames = null;
    protected Set<String> whenFieldNames = null;
    protected Set<String> whereFieldNames = null;
    protected Set<String> whoFieldNames = null;
    /**
     * Read only by extractDateFields; neither static factory sets it, so both produce an empty
     * date field list unless setDateFieldNames was called.
     */
    protected Set<String> dateFieldNames = null;
    
    // hold the last display order number
    protected int displayOrder = 1;
    
    // the display title field 
    protected String displayTitleFieldName = null;
    
    // the media field map (fieldName, MediaField)
    protected Map<String, MediaField> mediaFieldMap = null;

    /**
     * Display label given to the synthetic media-filename field that the Collection-based mapFrom
     * appends.
     */
    protected String mediaFilenameDisplay = "fileName";

    /**
     * Resets the static fieldId counter, so field ids restart at 1 for the next mapping; because
     * the counter is static this also affects any other live instance. All name sets start empty
     * rather than null, so the extract methods see no names until setters replace them.
     */
    public CollectionMapper() {
        fieldId = 0;
        previewMediaFieldNames = new HashSet<String>();
        summarydescriptionfieldNames = new HashSet<String>();
        defaultcollectionsortFieldNames = new HashSet<String>();
        whatFieldNames = new HashSet<String>();
        whenFieldNames = new HashSet<String>();
        whereFieldNames = new HashSet<String>();
        whoFieldNames = new HashSet<String>();
        dateFieldNames = new HashSet<String>();
        displayTitleFieldName = null;
        mediaFieldMap = new HashMap<String, MediaField>(); 
    }

    /**
     * The set is kept by reference, and the schema-based mapFrom reads it when it runs, so later
     * changes to the caller's set are seen.
     */
    public void setPreviewMediaFieldNames(Set<String> previewMediaFieldNames) {
        this.previewMediaFieldNames = previewMediaFieldNames;
    }

    public void setSummarydescriptionfieldNames(Set<String> summarydescriptionfieldNames) {
        this.summarydescriptionfieldNames = summarydescriptionfieldNames;
    }

    public void setDefaultcollectionsortFieldNames(Set<String> defaultcollectionsortFieldNames) {
        this.defaultcollectionsortFieldNames = defaultcollectionsortFieldNames;
    }
    
    public void setWhatFieldNames(Set<String> whatFieldNames) {
        this.whatFieldNames = whatFieldNames;
    }

    public void setWhenFieldNames(Set<String> whenFieldNames) {
        this.whenFieldNames = whenFieldNames;
    }

    public void setWhereFieldNames(Set<String> whereFieldNames) {
        this.whereFieldNames = whereFieldNames;
    }

    public void setWhoFieldNames(Set<String> whoFieldNames) {
        this.whoFieldNames = whoFieldNames;
    }

    public void setDateFieldNames(Set<String> dateFieldNames) {
        this.dateFieldNames = dateFieldNames;
    }

    public void setDisplayTitleFieldName(String displayTitleFieldName) {
        this.displayTitleFieldName = displayTitleFieldName;
    }
    
    public void setMediaFilenameDisplay (String fileNameDisplay) {
        this.mediaFilenameDisplay = fileNameDisplay;
    }

    /**
     * Debug-only listing of each field's display name and title flag; the guard avoids building
     * the strings when debug logging is off.
     */
    void dump(List<MediaField> mfList ) {
        if (log.isDebugEnabled()) {            
            for ( MediaField mf : mfList ) {
                log.debug("dump(..) display name = " + mf.getDisplayName() 
                        + ", isDisplayTitleField = " + mf.isDisplayTitleField());
            }
            log.debug("dump done.");
        }
    }    
    
    
    /**
     * Map the Inscribe om Collection to the LUNA MediaCollection
     * 
     */
    public MediaCollection mapFrom( Collection collection, Template t ) {

        // Builds the result in a fixed order: identity and defaults, then template fields, then
        // the filename and metadata group fields, then the sort, preview, summary and related-item
        // lists, which need mediaFieldMap filled by the earlier steps.
        MediaCollection mc = new MediaCollection();
        LunaCollectionId lcid = collection.getId();
        String institutionId = lcid.getInstitutionId();
                
        // assign temporary as real collection id
        int collectionId = Integer.parseInt(lcid.getCollectionId());

        // The collection id part must be numeric: parseInt above throws NumberFormatException
        // otherwise, before any field is built.
        int uniqueCollectionId = lcid.getUniqueCollectionId();
        
        mc.setId(lcid.toString());
        mc.setInstitutionId(institutionId);
        mc.setCollectionId(lcid.getCollectionId());
        mc.setUniqueCollectionId(uniqueCollectionId);
        mc.setVcId(DEFAULT_VC_ID);
        mc.setAbbreviatedName(lcid.toString());
        mc.setCollectionName(collection.getCollectionName());
        // default collection type
        if ( StringUtils.isEmpty(collection.getCollectionType()) ) {
            // An empty type is replaced with lunaLibrary on the input Collection itself, so the
            // caller's object is changed as well as the result.
            collection.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
        }
        mc.setCollectionType(collection.getCollectionType());
        mc.setCountryCode(DEFAULT_COUNTRY_CODE);
        mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
        mc.setGroupName(DEFAULT_GROUP_NAME);
        mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
        mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
        mc.setProfileId(DEFAULT_PROFILE_ID);
        // Collections from this path are never public; the schema path takes the flag as an
        // argument.
        mc.setPublicCollection(false);
        mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
        mc.setServerPort(DEFAULT_PORT);
        mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
        mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
        mc.setSortOrder(0);

        // Must run before any name lookup below: it fills mediaFieldMap and numbers the
        // viewer-enabled template fields from displayOrder.
        List<MediaField> mfList = mapFieldList( t, institutionId, uniqueCollectionId, collectionId, 
                collection.getTitleField() );

        // show the media filename
        //{
        Field mediaFilename = new Field(null,
                "media" + MediaVo.INDEX_FIELD.FILENAME.toString(),
                mediaFilenameDisplay,
                Template.fieldType.STRING);
        // The filename field takes the next field id like any template field, and its STRING type
        // maps to field type 1.
        MediaField mediaFilenameField = mapFrom(mediaFilename,         
                institutionId, uniqueCollectionId, collectionId );
        // since there is no display order of media filename,
        // hide this field so it will not be part of mediaFields in MediaCollection
        mediaFilenameField.setDisplayOrder(-1);  
        mediaFilenameField.setSortable(true); // so it can be part of the default sort.
        
        mfList.add(mediaFilenameField);
        // Putting it in the map lets the sort, preview, summary and related-item names refer to
        // it; a template field of the same name would be replaced in the map here while both stay
        // in mfList.
        mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);
        //}
        
        // Handle the CUSTOM, IPTC, EXIF, and XMP fields
        if ( collection.getIsUserDefinedFieldsDisplayed() ) {
            // Custom fields are added only when they are to be displayed, while the IPTC, XMP and
            // EXIF fields below are always added and get -1 when not displayed.
            Field customField = new Field(null,
                    "MEDIA_CUSTOM", "MEDIA_CUSTOM", Template.fieldType.HIDDEN);
    
            MediaField customMediaField = mapFrom(customField,
                    institutionId, uniqueCollectionId, collectionId);
            // Pre-increment, unlike the post-increment in mapFieldList, so this field gets one
            // more than the value displayOrder held on entry.
            customMediaField.setDisplayOrder( ++displayOrder );     
            // The parent name groups the field under a label, as mapFieldList does for fields of
            // non-primary entities.
            customMediaField.setParentName("CUSTOM FIELDS");
            mfList.add(customMediaField);
        }
        
        // handle other fields
        Field iptcField = new Field(null,
                "MEDIA_IPTC", "MEDIA_IPTC", Template.fieldType.HIDDEN);
        MediaField iptcMediaField = mapFrom(iptcField, institutionId, uniqueCollectionId, collectionId);

        // Display and search flags are set independently, so a group can be searchable while
        // hidden with display order -1.
        if (collection.getIsIptcDisplayed()) 
            iptcMediaField.setDisplayOrder(++displayOrder);
        else
            iptcMediaField.setDisplayOrder(-1);
        
        // Only ever switched on here; when the flag is off the field keeps the searchable value
        // mapFrom(Field) copied from the new Field.
        if (collection.getIsIptcSearchable()) 
            iptcMediaField.setSearchable(true);
        
        iptcMediaField.setParentName("IPTC");
        mfList.add(iptcMediaField);
        
        Field xmpField = new Field(null,
                "MEDIA_XMP", "MEDIA_XMP", Template.fieldType.HIDDEN);
        MediaField xmpMediaField = mapFrom(xmpField, institutionId, uniqueCollectionId, collectionId);

        if (collection.getIsXmpDisplayed()) 
            xmpMediaField.setDisplayOrder(++displayOrder);
        else 
            xmpMediaField.setDisplayOrder(-1);
        
        if (collection.getIsXmpSearchable()) 
            xmpMediaField.setSearchable(true);
        
        xmpMediaField.setParentName("XMP");
        mfList.add(xmpMediaField);
        
        Field exifField = new Field(null,
                "MEDIA_EXIF", "MEDIA_EXIF", Template.fieldType.HIDDEN);
        MediaField exifMediaField = mapFrom(exifField, institutionId, uniqueCollectionId, collectionId);
        
        if (collection.getIsExifDisplayed()) 
            exifMediaField.setDisplayOrder(++displayOrder);
        else 
            exifMediaField.setDisplayOrder(-1);
        
        exifMediaField.setParentName("EXIF");

        if (collection.getIsExifSearchable()) 
            exifMediaField.setSearchable(true);
        
        // None of the metadata group fields are put into mediaFieldMap, so the name lists below
        // cannot select them.
        mfList.add(exifMediaField);

        // =====================================================
        // 1. Create the field lists
        List<MediaField> sortFields = new ArrayList<MediaField>();
        List<MediaField> thumbFields = new ArrayList<MediaField>();
        List<MediaField> summaryFields = new ArrayList<MediaField>();
        List<MediaField> relatedItemFields = new ArrayList<MediaField>();
        
        // 2. Get the field names
        
        List<String> sortFieldNames = collection.getSortFields();
        List<String> thumbFieldNames = collection.getThumbFields();
        List<String> summaryFieldNames = collection.getSummaryFields();
        List<String> relatedItemFieldNames = collection.getRelatedItemFields();
        collection.getDefaultDateField();

        // build the sort field first
        for(int i = 0; i < sortFieldNames.size(); i ++) { 
            // The sort rank is the name's position in the list plus one, not a running count, so
            // unmapped names leave gaps: names [a, x, b] with x unmapped give a rank 1 and b rank
            // 3.
            MediaField mf = mediaFieldMap.get(sortFieldNames.get(i));
            if (mf != null) {
                mf.setDefaultCollectionSort(i + 1);
                sortFields.add(mf);
            }
        }
        // build the thumbs (previewFields) field second
        for(int i = 0; i < thumbFieldNames.size(); i ++) { 
            MediaField mf = mediaFieldMap.get(thumbFieldNames.get(i));
            if (mf != null) {
                // Preview and summary ranks follow the same position-based rule as the sort ranks;
                // a field named in several lists gets each flag on the same object.
                mf.setPreviewField(true);
                mf.setPreviewFieldSort (i + 1);
                thumbFields.add(mf);
            }
        }
        // build the summary (summaryDescriptionFields) third
        for(int i = 0; i < summaryFieldNames.size(); i ++) { 
            MediaField mf = mediaFieldMap.get(summaryFieldNames.get(i));
            if (mf != null) {
                mf.setSummaryDescriptionField(true);
                mf.setSummaryDescriptionFieldSort(i + 1);
                summaryFields.add(mf);
            }
        }
        // build the related item field 
        for(int i = 0; i < relatedItemFieldNames.size(); i ++) { 
            MediaField mf = mediaFieldMap.get(relatedItemFieldNames.get(i));
            if (mf != null) {
                // Related item fields carry only a flag, no rank.
                mf.setRelatedItemField(true);                
                relatedItemFields.add(mf);
            }
        }

        // These lists are never null here, only possibly empty, unlike the schema path's extract
        // methods, which return null for no names.
        mc.setDefaultCollectionSortFields(sortFields);
        mc.setPreviewMediaFields(thumbFields);
        mc.setSummaryDescriptionMediaFields(summaryFields);  
        mc.setRelatedItemFields(relatedItemFields);
        
        // =====================================================

        mc.setExtendedCollectionProperties(createExtendedCollectionProperties( collection ));
        // The standard name is the template's primary entity name, while the schema path uses the
        // collection name.
        mc.setStandardName(t.getPrimaryEntityName());  
        // Media count starts at zero here; the schema path stores the number of mapped fields
        // instead.
        mc.setTotalMediaCount(0);
        mc.setUserCollection(1);
        mc.setUserId(1);
        mc.setVirtualCollection(false);
        // Each list is wrapped in a LinkedHashSet to drop duplicate names before lookup. The W4
        // type is written onto the shared MediaField, so a field named in several lists keeps the
        // last type applied; who is applied after where, when and what.
        mc.setW4MediaFields( extractW4MediaFields( 
                new LinkedHashSet<String>( collection.getWhatFields() ), 
                new LinkedHashSet<String>( collection.getWhenFields() ), 
                new LinkedHashSet<String>( collection.getWhereFields() ), 
                new LinkedHashSet<String>( collection.getWhoFields() ) ));
        
        // extract the date fields
        mc.setDateFields( extractDateFields() );
        mc.setMediaFields(mfList);
        return mc;
    }

    /**
     * 
     * @param schema
     * @param collectionName
     * @param collectionType
     * @param copyrightStatement
     * @param isPublicCollection
     * @return
     */
    public MediaCollection mapFrom( Schema schema,
            String collectionName,
            String collectionType,
            String copyrightStatement,
            boolean isPublicCollection,
            String serverAddress,
            int serverPort,
            String username,
            String introductionTextFieldValue) {

        // Checked before any work, so an oversized summary set fails at once with a
        // RuntimeException; a null set passes and yields no summary list.
        if (summarydescriptionfieldNames != null 
                && summarydescriptionfieldNames.size() > MAX_SUMMARY_FIELDS )
            throw new RuntimeException("the number of summarydescriptionfieldNames is up to " + MAX_SUMMARY_FIELDS);

        MediaCollection mc = new MediaCollection();
        
        LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
        
        // A null id, or one whose string form is null, is rejected before parsing.
        if (lunaCollectionId == null || lunaCollectionId.toString() == null)
            throw new RuntimeException("invalid lunaCollectionId " + lunaCollectionId);

        String lunaCollectionIdStr = schema.getLunaCollectionId().toString();
        // extractIds leaves nulls when the string lacks three '~'-separated parts; Integer.valueOf
        // then fails in the try below, which logs and rethrows the error wrapped in a
        // RuntimeException.
        String[] ids = extractIds(lunaCollectionIdStr);
        String institutionId = ids[0];
        int collectionId = 0; int uniqueCollectionId = 0; 
        try{
         // The unique collection id is the third part of the id string.
         collectionId = Integer.valueOf(ids[1]);   // use temporary as a real collection id
         uniqueCollectionId = Integer.valueOf(ids[2]);
        }catch(Exception e)
        {
        	e.printStackTrace();
        	log.error("collection id from string to int. institutionId = "+institutionId);	
        	throw new RuntimeException(e);
        }

        String lunaDelimiter = "~";  // luna collection id delimiter
        
        // The id is rebuilt from the parsed numbers, so leading zeros are dropped: "inst~007~3"
        // becomes "inst~7~3", while setCollectionId below keeps the raw "007".
        mc.setId(institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId);
        mc.setAbbreviatedName(institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId);
        
        mc.setCollectionId(ids[1]);  // use the temporary as a real id
        mc.setCollectionName(collectionName);
        mc.setCollectionType(collectionType);
        mc.setCountryCode(DEFAULT_COUNTRY_CODE);
        mc.setDefaultCollectionSortFields( extractDefaultCollectionSortFields(defaultcollectionsortFieldNames) );

        // Extended properties get the default theme, header URL and group id; only the
        // introduction text comes from the caller.
        mc.setExtendedCollectionProperties(
        		createExtendedCollectionProperties(institutionId, collectionId, uniqueCollectionId, introductionTextFieldValue)
                );  
        
        // defaults
        mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
        mc.setGroupName(DEFAULT_GROUP_NAME);
        mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
        mc.setInstitutionId(institutionId);
        mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
        
        // The title name comes from the template; when it stays null, no field is flagged as
        // display title.
        String fieldTitleName = null;
        if (schema.getTemplate() != null) {
            fieldTitleName = schema.getTemplate().getTitleFieldName();
        }

        // Fills mediaFieldMap, which the preview, summary, W4 and date extraction below read.
        List<MediaField> mfList = mapFieldList( schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, fieldTitleName );
        mc.setPreviewMediaFields( extractPreviewMediaFields(previewMediaFieldNames) );
        mc.setProfileId(DEFAULT_PROFILE_ID);
        mc.setPublicCollection(isPublicCollection);        
        mc.setServerAddress(serverAddress);
        mc.setServerPort(serverPort);
        mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
        mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
        mc.setSortOrder(0);
        mc.setStandardName(collectionName);
        mc.setSummaryDescriptionMediaFields( extractSummarydescriptionfieldNames(summarydescriptionfieldNames) );
        // Stores the number of mapped template fields, not a count of media items.
        mc.setTotalMediaCount(mfList.size());
        mc.setUniqueCollectionId(uniqueCollectionId);
        mc.setUserCollection(1);
        mc.setUserId(1);
        mc.setUserName(username);
        mc.setVcId(DEFAULT_VC_ID);
        mc.setVirtualCollection(false);

        // Uses the name sets given through the setters; a field named in several sets keeps the
        // last type written, who being applied last.
        mc.setW4MediaFields( extractW4MediaFields(whatFieldNames, whenFieldNames, whereFieldNames, whoFieldNames) );
        // Reads the dateFieldNames member; DATE-typed fields already carry the date flag from
        // mapFrom(Field), whether or not they are listed here.
        mc.setDateFields( extractDateFields() );

        // take care of MediaFields last because of thumbMediaField, summaryDescriptionField,  etc.
        mc.setMediaFields(mfList);

        // print the fields' display name for reference, (if debugging)
        dump(mfList);

        return mc;
    }

    /*
     * protected utility functions.
     */
    protected ExtendedCollectionProperties createExtendedCollectionProperties( Collection collection ) {
        // Copies the presentation, buy-button and OAI settings from the collection as given;
        // default group id and use-as-default are set only when non-null, otherwise the
        // ExtendedCollectionProperties values stay as constructed.
        ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();

        String lunaCollectionId  = collection.getId().toString();
        ecp.setCollectionId( lunaCollectionId );  // now use the input combination of ids        
        ecp.setTheme (collection.getTheme());
        ecp.setHeaderGraphicUrl(collection.getHeaderGraphicUrl());
        ecp.setIntroductionText(collection.getShortDescription());
        ecp.setCanonicalServerAddress(collection.getCanonicalServerAddress());
        ecp.setBuyButtonBaseUrl(collection.getBuyButtonBaseUrl());
        ecp.setBuyButtonParamMap(collection.getBuyButtonParamMap());
        ecp.setBuyButtonCustomText(collection.getBuyButtonCustomText());
        ecp.setOaiFieldMap(collection.getOaiFieldMap());

        if ( collection.getDefaultGroupId() != null )
            ecp.setDefaultGroupId(collection.getDefaultGroupId());

        if ( collection.getUseAsDefault() != null )
            ecp.setUseAsDefault( collection.getUseAsDefault() ); 

        return ecp;
    }

    protected ExtendedCollectionProperties createExtendedCollectionProperties( String institutionId, int collectionId,
            int uniqueCollectionId, String introductionTextFieldValue ) {
        ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();

        String lunaDelimiter = "~";  // luna collection id delimiter
        // Same '~'-joined form as the MediaCollection id: "inst", 7 and 3 give "inst~7~3".
        String lunaCollectionId = institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId;
        ecp.setCollectionId( lunaCollectionId );
        ecp.setTheme( DEFAULT_THEME );
        ecp.setHeaderGraphicUrl( DEFAULT_HEADER_GRAPHIC_URL );
        ecp.setIntroductionText( introductionTextFieldValue );
        ecp.setDefaultGroupId( DEFAULT_GROUP_ID );

        return ecp;
    }
    
    protected String[] extractIds ( String iid)  {
        // Always returns an array of three; the entries stay null when the pattern does not match,
        // and callers must handle that.
        String[] ids = new String [3];

        Matcher matcher = institutionCollectionPattern.matcher( iid );
        try {
            // find() accepts a match anywhere in the string, and each group needs at least one
            // character, so "a~b~c" gives a, b and c, while "a~~b" does not match at all.
            if ( matcher.find() ) {
                ids[0] = matcher.group(1);
                ids[1] = matcher.group(2);
                ids[2] = matcher.group(3);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        log.debug ("extractIds(..): institutionId = " + ids[0] + ", uniqueCollectionId = " +  ids[1] + ", vcId = " +  ids[2]);        
        return ids;
    }
    
    /**
     * Maps each template field name, in the template's order, to a MediaField; names the template
     * cannot resolve are logged as errors and skipped. Fields of entities other than the primary
     * one are labelled with their entity's display name.
     */
    protected List<MediaField> mapFieldList(Template t, String institutionId, int uniqueCollectionId, int collectionId, String titleFieldName) {
        List<MediaField> list = new ArrayList<MediaField>();
        
        java.util.Collection<String> fieldList = t.getFieldList();

        for ( String fieldStr : fieldList ) {
            Field field = t.getField(fieldStr);

            if ( field == null ) {
                log.error("Field: " + fieldStr + " doesn't exist in template!");
                continue;
            }
            
            MediaField mf = mapFrom(field, institutionId, uniqueCollectionId, collectionId);

            // The field's entity name must be non-null here, since equals is called on it.
            if ( !field.getEntityName().equals(t.getPrimaryEntityName()) )
                mf.setParentName( t.getEntityDisplayName( field.getEntityName() ));

            if ( field.isIsLUNAViewerEnabled() ) {
                // Post-increment: on a fresh mapper the first enabled field gets 1 and the next 2,
                // and displayOrder ends one past the last number used; disabled fields get -1.
                mf.setDisplayOrder( displayOrder++ );
            } else {
                mf.setDisplayOrder(-1);
            }

            // set the display title field
            if ( (titleFieldName != null) && titleFieldName.equals( field.getName() ) )
                mf.setDisplayTitleField(true);

            list.add(mf);
            
            // A later field with the same name replaces the earlier one in the map, but both stay
            // in the returned list.
            mediaFieldMap.put(field.getName(), mf);
            log.debug("mapFieldList(..): adding field : disp name = " + mf.getDisplayName());  
        }
        return list;
    }

    /**
     * Copies the name, display label and search and sort flags, and assigns a new id from the
     * static counter, so ids are unique only since the last constructor call.
     */
    protected MediaField mapFrom(Field f, String institutionId, int uniqueCollectionId, int collectionId) {
        MediaField mf = new MediaField();

        mf.setInstitutionId(institutionId);
        mf.setUniqueCollectionId(uniqueCollectionId);
        mf.setCollectionId(collectionId);
        mf.setFieldId(++fieldId);  
        mf.setDisplayName(f.getDisplay());
        mf.setFieldName(f.getName());
        mf.setSearchable( f.isIsLUNASearchable() );
        mf.setSortable(f.isIsLUNASortable());
        // field types: 3 = date, 2 = integer, 1 = string
        if ( f.getFieldType() == Template.fieldType.DATE ) {
            // DATE fields are flagged as date fields here already, independent of dateFieldNames.
            mf.setFieldType(3);
            mf.setDateField(true);
        } else if ( f.getFieldType() == Template.fieldType.INTEGER ) {
            mf.setFieldType(2);
        } else {
            // Any type other than DATE or INTEGER, including HIDDEN, maps to 1.
            mf.setFieldType(1);          
        }
        return mf;
    }

    /**
     * Returns null, not an empty list, when the set is null or empty. Ranks count only names found
     * in the map, so they have no gaps: {a, x, b} iterated in that order with x unmapped gives a 1
     * and b 2.
     */
    protected List<MediaField> extractPreviewMediaFields (Set<String> previewMediaFieldNames) {
        List<MediaField> previewMediaFields = null;
        if ( previewMediaFieldNames != null && previewMediaFieldNames.size() > 0 ) {

            previewMediaFields = new ArrayList<MediaField>();
            int order = 1;
            for ( String s : previewMediaFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setPreviewField(true);
                    mf.setPreviewFieldSort( order++ );
                    previewMediaFields.add(mf);
                }
            }
        }

        return previewMediaFields;
    }

    /**
     * Same rule as the preview extraction: null for no names, and consecutive ranks in the set's
     * iteration order for the names found.
     */
    public List<MediaField> extractSummarydescriptionfieldNames (Set<String> summarydescriptionfieldNames) {
        List<MediaField> smmarydescriptionfields = null;
        if ( summarydescriptionfieldNames != null && summarydescriptionfieldNames.size() > 0 ) {

            smmarydescriptionfields = new ArrayList<MediaField>();
            int order = 1;
            for ( String s : summarydescriptionfieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setSummaryDescriptionField(true);
                    mf.setSummaryDescriptionFieldSort(order++);
                    smmarydescriptionfields.add(mf);
                }
            }
        }
        return smmarydescriptionfields;
    }

    /**
     * Ranks run consecutively over the names found, in the set's iteration order; null is returned
     * for a null or empty set.
     */
    public List<MediaField> extractDefaultCollectionSortFields (Set<String> defaultcollectionsortFieldNames) {
        List<MediaField> defaultCollectionSortFields = null;
        if ( defaultcollectionsortFieldNames != null && defaultcollectionsortFieldNames.size() > 0 ) {

            defaultCollectionSortFields = new ArrayList<MediaField>();
            int order = 1;
            for ( String s : defaultcollectionsortFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setDefaultCollectionSort(order++);
                    defaultCollectionSortFields.add(mf);
                }
            }
        }
        return defaultCollectionSortFields;
    }

    /**
     * Unlike the other extract methods, this one returns an empty list, not null, when nothing
     * matches.
     */
    protected List<MediaField> extractDateFields() {

        List<MediaField> dateFields = new ArrayList<MediaField>();
        if ( dateFieldNames != null && dateFieldNames.size() > 0 ) {
            for ( String s : dateFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setDateField(true);
                    dateFields.add(mf);
                }
            }
        }
        return dateFields;
    }

    /**
     * Collects the fields through a HashSet, so each field appears once and the result order does
     * not follow the names or the W4 categories; null is returned when no name resolves.
     */
    protected List<MediaField> extractW4MediaFields( Set<String> whatFieldNames, 
            Set<String> whenFieldNames, 
            Set<String> whereFieldNames, 
            Set<String> whoFieldNames ) {

        List<MediaField> w4MediaFields = null;
        Set<MediaField> w4MediaFieldSet = new HashSet<MediaField>();

        if ( whatFieldNames != null && whatFieldNames.size() > 0 ) {
            for ( String s : whatFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setW4Type( MediaField.W4Type.WHAT.toString() );
                    w4MediaFieldSet.add(mf);
                }
            }
        }

        if ( whenFieldNames != null && whenFieldNames.size() > 0 ) {
            for ( String s : whenFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setW4Type( MediaField.W4Type.WHEN.toString() );
                    w4MediaFieldSet.add(mf);
                }
            }
        }

        if ( whereFieldNames != null && whereFieldNames.size() > 0 ) {
            for ( String s : whereFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setW4Type( MediaField.W4Type.WHERE.toString() );
                    w4MediaFieldSet.add(mf);
                }
            }
        }

        if ( whoFieldNames != null && whoFieldNames.size() > 0 ) {
            for ( String s : whoFieldNames ) {
                MediaField mf = mediaFieldMap.get(s);
                if ( mf != null ) {
                    mf.setW4Type( MediaField.W4Type.WHO.toString() );
                    w4MediaFieldSet.add(mf);
                }
            }
        }

        if ( w4MediaFieldSet.size() > 0 ) {
            w4MediaFields = new ArrayList<MediaField>(w4MediaFieldSet);
        }
        
        return w4MediaFields;
    }


    /**
     * utility functions - 
     * @param inCollection
     * @param templ
     * @return
     */
    public static MediaCollection createMediaCollection( com.selmevia.inscribe.domain.Collection inCollection
            , Template templ
            , String fileNameDisplay) {

        // A new mapper per call keeps displayOrder and mediaFieldMap from earlier collections out
        // of this one, though construction resets the shared field id counter.
        CollectionMapper cMapper = new CollectionMapper();
        cMapper.setMediaFilenameDisplay(fileNameDisplay);
        MediaCollection mc = cMapper.mapFrom( inCollection, templ );
        return mc;
    }

    /**
     * create the MediaCollection from the schema's template fields
     * and save it as a serialized file.
     * 
     * @param schema
     * @return an MediaCollection object
     */
    public static MediaCollection createMediaCollection( Schema schema) {

        // Assigns roles purely by position in the template's field list: fields 1-4 preview, 5-6
        // summary, 7-8 default sort, 9-10 what, 11 when, 12 where and 13 who, with no role for
        // later fields; the twelfth field, index 11, becomes a where field. At most two summary
        // names arise, so the summary limit check cannot fire. getTemplate() is called outside the
        // try, so a missing template throws to the caller.
        java.util.Collection<String> fieldList = schema.getTemplate().getFieldList();

        CollectionMapper cMapper = new CollectionMapper();
        Set<String> previewFieldNames = new HashSet<String>();
        Set<String> summarydescriptionfieldNames = new HashSet<String>();
        Set<String> defaultCollectionSorfFieldNames = new HashSet<String>();
        Set<String> whatFieldNames = new HashSet<String>();
        Set<String> whenFieldNames = new HashSet<String>();
        Set<String> whereFieldNames = new HashSet<String>();
        Set<String> whoFieldNames = new HashSet<String>();
        
        int i = 0; 
        for (String s : fieldList) {   
	    if (i >=0 && i <4) {  //preview field
		log.debug("createMediaCollection(..): adding previewFieldName: " + s);
		previewFieldNames.add(s);
	    }
	    if (i >=4 && i <6) {   //summary description fields
		log.debug ("createMediaCollection(..): adding summarydescriptionfieldNames: " + s);
		summarydescriptionfieldNames.add(s);
	    }
	    if (i >=6 && i <8) {
		log.debug ("createMediaCollection(..): adding defaultCollectionSortFieldNames: " + s);
		defaultCollectionSorfFieldNames.add(s);
	    }
		
	    if (i >=8 && i <10) {
		log.debug ("createMediaCollection(..): adding whatFieldNames: " + s);
		whatFieldNames.add(s);
	    }
	    if (i >=10 && i <11) {
		log.debug ("createMediaCollection(..): adding whenFieldNames: " + s);
		whenFieldNames.add(s);
	    }
	    if (i >=11 && i <12) {
		log.debug ("createMediaCollection(..): adding whereFieldNames: " + s);
		whereFieldNames.add(s);
	    }
	    if (i >=12 && i <13) {
		log.debug ("createMediaCollection(..): adding whoFieldNames: " + s);
		whoFieldNames.add(s);
	    }
		
	    i++;
	}

	//set
	cMapper.setPreviewMediaFieldNames(previewFieldNames);
	cMapper.setSummarydescriptionfieldNames(summarydescriptionfieldNames);
	cMapper.setDefaultcollectionsortFieldNames(defaultCollectionSorfFieldNames);
	cMapper.setWhatFieldNames(whatFieldNames);
	cMapper.setWhereFieldNames(whereFieldNames);
	cMapper.setWhenFieldNames(whenFieldNames);
	cMapper.setWhoFieldNames(whoFieldNames);

	MediaCollection mc = null;
	// Any exception from the id check or the mapping is caught below and only its message logged,
	// so the method then returns null instead of throwing.
	try {
	    Calendar c = Calendar.getInstance();  // this takes current date
	    Date date = c.getTime();
	    // Platform default date-time format, used only inside the generated collection name.
	    DateFormat df = DateFormat.getInstance();

	    LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();

	    if (lunaCollectionId == null || lunaCollectionId.toString() == null) {
		throw new RuntimeException("invalid lunaCollectionId " + lunaCollectionId);
	    }

	    String lunaCollectionIdStr = lunaCollectionId.toString();
	    // Server, user and introduction values are fixed placeholders for this helper.
	    mc = cMapper.mapFrom(schema,  
				 lunaCollectionIdStr + " submitted from Library Manager " + df.format(date),
				 "legacy",  
				 "Sample Media Company",  // copyright
				 true,  // public flag
				 "localhost",
				 3070,
				 "temp name",        // username
				 "temp introduction text."
				 );

              // A fixed directory with Windows separators; the file name is built from the
              // collection id string.
              String directory = "C:\\temp";      // for serialized collection.
	    String filePath = directory + "\\collection-" + lunaCollectionIdStr + ".ser";
	    // writeMediaCollection handles its own I/O errors, so a failed write still returns the
	    // mapped collection.
	    writeMediaCollection(mc, filePath);
	    log.debug("createMediaCollection(..): saved Media Collection " + lunaCollectionIdStr);

	} catch (Exception e) {
	    log.error(e.getMessage());
	}
	return mc;
    }
    

    /**
     * NOTE: the mediaCollection created is not used immediately, but if want to include 
     * this collection in Luna, you can save the MediaCollection as 
     * collection.ser file in the Luna server.
     * 
     * @param mc
     * @param filePath
     */
    public static void writeMediaCollection(MediaCollection mc, String filePath) {
        writeObject (mc, filePath);
    }

    /**
     * Serialize and write obj to the location specified by filePath
     * 
     * @param obj
     * @param filePath
     */
    public static void writeObject(Object obj, String filePath) {
        
        log.debug("writeObject(..): Saving the medica collection to: " + filePath);
        
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = new FileOutputStream(filePath);
            out = new ObjectOutputStream(fos);
            // Serialization needs obj and everything it reaches to be Serializable; otherwise a
            // NotSerializableException, an IOException, is caught below and only printed, and
            // callers get no signal.
            out.writeObject(obj);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs on success and failure; closing the ObjectOutputStream also closes fos, and
            // closing the FileOutputStream again has no further effect.
            try {
                if (out != null) out.close();
                if (fos != null) fos.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * restore a MediaCollection that has been serialized onto the disk to the filePath
     * @param filePath
     * @return - the restored MediaCollection
     */
    public static MediaCollection readMediaCollection(String filePath) {

        MediaCollection mc = null;
        log.debug("readMediaCollection(..): start restoring the media collection from: " + filePath);

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try
        {
            fis = new FileInputStream(filePath);
            in = new ObjectInputStream(fis);
            // The cast throws a ClassCastException, which none of the catches handle, if the file
            // holds an object of another type.
            mc = (MediaCollection)in.readObject();
            in.close();
        }
        catch(InvalidClassException ice) {
            log.error("message = " + ice.getMessage());
            ice.printStackTrace();
        }
        catch(IOException e) {
            log.error("message = " + e.getMessage());
            e.printStackTrace();
        }
        catch(ClassNotFoundException e) {
            log.error("message = " + e.getMessage());
            e.printStackTrace();
        }
        return mc;
    }

}
