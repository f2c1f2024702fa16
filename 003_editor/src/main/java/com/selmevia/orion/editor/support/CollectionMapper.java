/*
 * Converts editor-side collection descriptions, either a lightweight Collection or a Schema,
 * together with their Template, into insight MediaCollection objects, and saves or loads those
 * objects with Java serialization. Each mapFrom path first turns the template's fields into
 * MediaField objects through mapFieldList, which records every one by field name in mediaFieldMap.
 * It then resolves name lists (sort, preview, summary, related item, W4, date) against that map,
 * so the field mapping must run before those lookups. The displayOrder and fieldId counters and
 * mediaFieldMap carry over between calls, and the static factory methods build a fresh mapper for
 * each call. Values the inputs do not supply are filled from the public default constants.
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
import java.util.ArrayList;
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

/**
 * One instance holds the name sets, counters and field map for one mapping; reusing it for a
 * second collection keeps the earlier fields in mediaFieldMap and continues displayOrder from
 * where it stopped.
 */
public class CollectionMapper {
	
	public static final String COLLECTION_MANAGER_DEFAULT_COLLECTION_TYPE = "legacy";
	
	// misc
	public static String DEFAULT_COUNTRY_CODE = "US";
	/**
	 * These defaults are public static and not final, so a change made at runtime applies to every
	 * later mapping in the process, because each mapFrom reads them only when it runs.
	 */
	public static String DEFAULT_LANGUAGE_CODE = "en";
	public static String DEFAULT_VC_ID = "NA";
	public static String DEFAULT_THEME = "default";
	/**
	 * Only the schema-with-form-values mapFrom checks this limit; it throws when more than 4
	 * summary names were set, and the other paths never check it.
	 */
	public static int MAX_SUMMARY_FIELDS = 4;
	public static int MAX_W4_FIELDS = 20;
	/**
	 * Used only when extended properties are built from the institution, collection and unique ids
	 * plus introduction text.
	 */
	public static String DEFAULT_HEADER_GRAPHIC_URL = "http://localhost:8180/graphics/luna-default-header.jpg";
	
	// we can decide andjust the following parameters after we determine what the default values should be
	public static String DEFAULT_GROUP_NAME = "N/A";
	public static String DEFAULT_GROUP_CODE = "N/A";
	public static int DEFAULT_GROUP_PROFILE_ID = 1;
	public static int DEFAULT_PROFILE_ID = 1;
	public static String DEFAULT_SESSION_CODE_KEY = "N/A";
	public static String DEFAULT_SESSION_GROUP_NAME= "N/A";
	public static String DEFAULT_SERVER_ADDRESS = "N/A";
	/**
	 * The collection and schema-only paths use this port; the form path takes the port as an
	 * argument instead.
	 */
	public static int DEFAULT_PORT = 3070;
	public static int DEFAULT_GROUP_ID = 0;
	
	protected static Log log = LogFactory.getLog(CollectionMapper.class);
	
	/**
	 * Three greedy groups split by '~'; the greedy first group pushes any extra tildes into the
	 * institution part, so "a~b~5~9" yields "a~b", "5" and "9".
	 */
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)");
	
	// default luna field names to populate the fields of MediaCollection 
	// these fields should be provided by Insight builder. Method extractDefaultCollectionSortFields(Set<String> fieldNames),
	// extractPreviewMediaFields(Set<String> previewMediaFieldNames), extractSummarydescriptionfieldNames(Set<String> summarydescriptionfieldNames) extractW4MediaFields, and
	// extractDateFields() use following fields to populate the value. The return values of these methods are be used to populate their corresponding field in MediaCollection.
	protected static int fieldId = 0;
	/**
	 * The preview, summary and sort name sets are read only by the form-values mapFrom;
	 * extractDateFields reads dateFieldNames on every path, and the other two mapFrom take their
	 * other lists from the input object.
	 */
	protected Set<String> previewMediaFieldNames = null;
	protected Set<String> summarydescriptionfieldNames = null;
	protected Set<String> defaultcollectionsortFieldNames = null;
	protected Set<String> whatFieldNames = null;
	protected Set<String> whenFieldNames = null;
	protected Set<String> whereFieldNames = null;
	protected Set<String> whoFieldNames = null;
	protected Set<String> dateFieldNames = null;
	/**
	 * Next display position for a viewer-enabled template field; mapFieldList uses it with
	 * post-increment, the extra metadata fields with pre-increment.
	 */
	protected int displayOrder = 1;
	protected String displayTitleFieldName = null;
	/**
	 * Filled by mapFieldList and by the added filename field; every name lookup in the extract
	 * methods and the name loops goes through this map, so a name missing here is silently
	 * skipped.
	 */
	protected Map<String, MediaField> mediaFieldMap = null; // key = field name, value = MediaField instance
	/**
	 * Display name given to the filename field that the collection and schema-only paths add.
	 */
	protected String mediaFilenameDisplay = "fileName";
	
	public CollectionMapper(){
		// fieldId is static and shared by all instances, so building any mapper restarts numbering
		// at 1 for every mapper created earlier as well.
		fieldId = 0;
		previewMediaFieldNames = new HashSet<String>();
		summarydescriptionfieldNames = new HashSet<String>();
		defaultcollectionsortFieldNames = new HashSet<String>();
		whatFieldNames = new HashSet<String>();
		whenFieldNames = new HashSet<String>();
		whereFieldNames = new HashSet<String>();
		whoFieldNames  = new HashSet<String>();
		dateFieldNames = new HashSet<String>();
		displayTitleFieldName = null;
		mediaFieldMap = new HashMap<String, MediaField>();
	}
	
	// setter for the following fields
	public void setPreviewMediaFieldNames(Set<String> fieldNames) {
		// The setters store the caller's set itself, so later changes the caller makes to it show
		// up in the next mapping; a null set is accepted and treated like an empty one by the
		// extract methods.
		previewMediaFieldNames = fieldNames;
	}
	
	public void setSummarydescriptionfieldNames(Set<String> fieldNames) {
		summarydescriptionfieldNames = fieldNames;
	}
	
	public void setDefaultcollectionsortFieldNames(Set<String> fieldNames) {
		defaultcollectionsortFieldNames = fieldNames;
	}
	
	public void setWhatFieldNames(Set<String> fieldNames) {
		whatFieldNames = fieldNames;
	}
	
	public void setWhenFieldNames(Set<String> fieldNames) {
		whenFieldNames = fieldNames;
	}
	
	public void setWhereFieldNames(Set<String> fieldNames) {
		whereFieldNames = fieldNames;
	}
	
	public void setWhoFieldNames(Set<String> fieldNames) {
		whoFieldNames = fieldNames;
	}
	
	public void setDateFieldNames(Set<String> fieldNames) {
		dateFieldNames = fieldNames;
	}
	
	public void setDisplayTitleFieldName(String fieldName) {
		displayTitleFieldName = fieldName;
	}
	
	public void setMediaFilenameDisplay(String fileNameDisplay) {
		mediaFilenameDisplay = fileNameDisplay;
	}
	
	
	/**
	 * Logs nothing unless debug logging is on; it lists each field's display name and whether it
	 * was flagged as the title field.
	 */
	void dump(List<MediaField> mfList) {
		if (log.isDebugEnabled()) {
			for (MediaField mf : mfList) {
				log.debug("dump(..) display name = " + mf.getDisplayName() + ", isDisplayTitleField = " +  mf.isDisplayTitleField());
			}
			log.debug("dump done.");
		}
	}
	
	
	/*
	 * Create a media collection object from the lightweight collection object and 
	 * populate the necessary fields from the template which is associated with
	 * the light weight collection object.
	 * 
	 * Assumptions:
	 * 
	 * 1. In the default case we are just copying values from the collection object
	 * 2. Most of fields used in the mc object should be provided during indexing, but in 
	 *    this method, these value can't be populated. Therefore, you may need 
	 *    to update these fields using an overloaded method with Schema object.
	 */
	public MediaCollection mapFrom(Collection collection, Template t) {
		MediaCollection mc = new MediaCollection();
		LunaCollectionId lcid = collection.getId();
		String institutionId = lcid.getInstitutionId();
		// parseInt throws NumberFormatException for a non-numeric collection id, and nothing here
		// catches it.
		int collectionId = Integer.parseInt(lcid.getCollectionId());
		int uniqueCollectionId = lcid.getUniqueCollectionId();
		mc.setId(lcid.toString());
		mc.setInstitutionId(institutionId);
		mc.setCollectionId(lcid.getCollectionId());
		mc.setUniqueCollectionId(uniqueCollectionId);
		mc.setVcId(DEFAULT_VC_ID);
		mc.setAbbreviatedName(lcid.toString());
		mc.setCollectionName(collection.getCollectionName());
		// The default type is written into the caller's Collection, so the input object changes
		// too, unlike the schema-only path, which sets it only on the result.
		if ( StringUtils.isEmpty(collection.getCollectionType()) )
			collection.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		mc.setCollectionType(collection.getCollectionType());
		mc.setCountryCode(DEFAULT_COUNTRY_CODE); // default to US.
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
		mc.setGroupName(DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
		mc.setProfileId(DEFAULT_PROFILE_ID);
		mc.setPublicCollection(false);
		mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
		mc.setServerPort(DEFAULT_PORT);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY); 
		mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);
	
		// Must run before the name loops below, because they find fields only through the
		// mediaFieldMap entries this call adds.
		List<MediaField> mfList = this.mapFieldList(t, institutionId, uniqueCollectionId, collectionId, collection.getTitleField());
		// adding media filename in mediafields.
    	Field mediaFilename = new Field(null, "media" + MediaVo.INDEX_FIELD.FILENAME.toString(), mediaFilenameDisplay, Template.fieldType.STRING);
    	// The filename field takes the next fieldId after the template fields, gets display order
    	// -1 like fields not enabled for the viewer, and is forced sortable.
    	MediaField mediaFilenameField = mapFrom(mediaFilename, institutionId, uniqueCollectionId, collectionId);
    	mediaFilenameField.setDisplayOrder(-1);
    	mediaFilenameField.setSortable(true);
    	mfList.add(mediaFilenameField);
    	// Only this added field goes into mediaFieldMap; the custom, IPTC, XMP and EXIF fields
    	// below are not added, so no name list can select them.
    	mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);
    	
    	if ( collection.getIsUserDefinedFieldsDisplayed() ) {
    		Field customField = new Field(null, "MEDIA_CUSTOM", "MEDIA_CUSTOM", Template.fieldType.HIDDEN);
    		MediaField customMediaField = mapFrom(customField, institutionId, uniqueCollectionId, collectionId);
    		// Pre-increment skips a position: after three viewer-enabled template fields numbered
    		// 1 to 3, displayOrder is 4, so this field gets 5.
    		customMediaField.setDisplayOrder(++displayOrder);
    		customMediaField.setParentName("CUSTOM FIELDS");
    		mfList.add(customMediaField);
    	}
    	
		// The IPTC field is always added; its flags only pick a display position (or -1) and can
		// only switch searchable on, never off.
		Field iptcField = new Field(null, "MEDIA_IPTC", "MEDIA_IPTC", Template.fieldType.HIDDEN);
		MediaField iptcMediaField = mapFrom(iptcField, institutionId, uniqueCollectionId, collectionId);
		if ( collection.getIsIptcDisplayed() )
			iptcMediaField.setDisplayOrder(++displayOrder);
		else
			iptcMediaField.setDisplayOrder(-1); 
		if ( collection.getIsIptcSearchable() )
			iptcMediaField.setSearchable(true);
		iptcMediaField.setParentName("IPTC");
		mfList.add(iptcMediaField);	
		
		Field xmpField = new Field(null, "MEDIA_XMP", "MEDIA_XMP", Template.fieldType.HIDDEN);
		MediaField xmpMediaField = mapFrom(xmpField, institutionId, uniqueCollectionId, collectionId);
		if ( collection.getIsXmpDisplayed() )
			xmpMediaField.setDisplayOrder(++displayOrder);
		else
			xmpMediaField.setDisplayOrder(-1); 
		if ( collection.getIsXmpSearchable() )
			xmpMediaField.setSearchable(true);
		xmpMediaField.setParentName("XMP");
		mfList.add(xmpMediaField);	
		
		Field exifField = new Field(null, "MEDIA_EXIF", "MEDIA_EXIF", Template.fieldType.HIDDEN);
		MediaField exifMediaField = mapFrom(exifField, institutionId, uniqueCollectionId, collectionId);
		if ( collection.getIsExifDisplayed() )
			exifMediaField.setDisplayOrder(++displayOrder);
		else
			exifMediaField.setDisplayOrder(-1);
		exifMediaField.setParentName("EXIF");
		if ( collection.getIsExifSearchable() )
			exifMediaField.setSearchable(true);
		mfList.add(exifMediaField);	
		
		// Result lists are filled from the collection's name lists, in the order of those lists.
		List<MediaField> sortFields = new ArrayList<MediaField>();
		List<MediaField> thumbFields = new ArrayList<MediaField>();
		List<MediaField> summaryFields = new ArrayList<MediaField>();
		List<MediaField> relatedItemFields = new ArrayList<MediaField>();
		List<String> sortFieldNames = collection.getSortFields();
		List<String> thumbFieldNames = collection.getThumbFields();
		List<String> summaryFieldNames = collection.getSummaryFields();
		List<String> relatedItemFieldNames = collection.getRelatedItemFields();
		collection.getDefaultDateField();
		
		MediaField mf;
		// Each field's sort position is its index in the caller's list plus one, so unknown names
		// leave gaps: ["title", "nosuch", "date"] gives title 1 and date 3.
		for(int i=0; i<sortFieldNames.size(); i++) {
			mf = mediaFieldMap.get(sortFieldNames.get(i));
			if (mf != null) {
				mf.setDefaultCollectionSort(i+1);
				sortFields.add(mf);
			}
		}
		
		// Preview positions follow the same index-plus-one rule, so they also keep gaps where a
		// name is unknown.
		for(int i=0; i<thumbFieldNames.size(); i++) {
			mf = mediaFieldMap.get(thumbFieldNames.get(i));
			if (mf != null) {
				mf.setPreviewField(true);
				mf.setPreviewFieldSort(i+1);
				thumbFields.add(mf);
			}
		}
		
		for (int i=0; i<summaryFieldNames.size(); i++) {
			mf = mediaFieldMap.get(summaryFieldNames.get(i));
			if (mf != null) {
				mf.setSummaryDescriptionField(true);
				mf.setSummaryDescriptionFieldSort(i+1);
				summaryFields.add(mf);
			}
		}
		
		// Related-item fields are only flagged and collected; they carry no position.
		for (int i=0; i<relatedItemFieldNames.size(); i++) {
			mf = mediaFieldMap.get(relatedItemFieldNames.get(i));
			if (mf != null) {
				mf.setRelatedItemField(true);
				relatedItemFields.add(mf);
			}
		}
		
		mc.setDefaultCollectionSortFields(sortFields); 
		mc.setPreviewMediaFields(thumbFields); 
		mc.setSummaryDescriptionMediaFields(summaryFields);
		mc.setRelatedItemFields(relatedItemFields);
		mc.setExtendedCollectionProperties(this.createExtendedCollectionProperties(collection));
		
		// The standard name comes from the template's primary entity name, not from the collection
		// name.
		mc.setStandardName(t.getPrimaryEntityName());
		mc.setTotalMediaCount(0);
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
		// Copying into LinkedHashSets drops duplicate names and keeps first-seen order, though
		// extractW4MediaFields then gathers the matches in a HashSet.
		mc.setW4MediaFields(extractW4MediaFields(new LinkedHashSet<String>(collection.getWhatFields()), new LinkedHashSet<String>(collection.getWhenFields()), 
						new LinkedHashSet<String>(collection.getWhereFields()), new LinkedHashSet<String>(collection.getWhoFields())));
		// dateFieldNames is empty for a new mapper, so through the factory method this yields an
		// empty list.
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList); 
		
		mc.setShared(collection.getIsShared());
		
		return mc;
	}
	
	
	/**
	 * Builds a collection from a schema plus form values; unlike the other two paths, it takes
	 * sort, preview, summary, W4 and date names from the sets passed through the setters, and it
	 * adds no filename or metadata fields.
	 */
	public MediaCollection mapFrom(Schema schema, String collectionName, String collectionType, String copyrightStatement, boolean isPublicCollection, String serverAddress, int serverPort, 
			String username, String introductionTextFieldValue) {
		
		// The check runs before anything is built; a null set passes.
		if(summarydescriptionfieldNames != null && summarydescriptionfieldNames.size() > MAX_SUMMARY_FIELDS) {
			throw new RuntimeException("the number of summarydescriptionfieldNames is up to " + MAX_SUMMARY_FIELDS);
		}
		
		MediaCollection mc = new MediaCollection();
		LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
		
		// Rejects both a missing id and one whose string form is null before any parsing.
		if (lunaCollectionId == null || lunaCollectionId.toString() == null) {
			throw new RuntimeException("invalid lunaCollectionId " + lunaCollectionId);
		}
		
		String lunaCollectionIdStr = schema.getLunaCollectionId().toString();
		
		// extractIds leaves all three entries null when the text does not match, so the
		// Integer.valueOf calls below then throw and are rethrown wrapped.
		String[] ids = extractIds(lunaCollectionIdStr);
		String institutionId = ids[0];
		int collectionId = 0;
		int uniqueCollectionId = 0;
		
		try {
			collectionId = Integer.valueOf(ids[1]);
			// The unique id comes from the third part of the parsed id. "inst~5~9" stays "inst~5~9".
			uniqueCollectionId = Integer.valueOf(ids[2]);
		}
		catch(Exception e) {
			e.printStackTrace();
			log.error("collection id from string to int. institutionId = " + institutionId);
			throw new RuntimeException(e);
		}
		
		String lunaDelimiter = "~";
		
		// The id is rebuilt from the parsed numbers, so leading zeros vanish: "inst~05~9" becomes
		// "inst~5~9", while setCollectionId below keeps the raw text "05".
		mc.setId(institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId);			
		mc.setAbbreviatedName(institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId);
		mc.setCollectionId(ids[1]);
		mc.setCollectionName(collectionName);
		mc.setCollectionType(collectionType);   // save from form
		mc.setCountryCode(DEFAULT_COUNTRY_CODE);  // schema does not provide this data - default to US
		mc.setDefaultCollectionSortFields(extractDefaultCollectionSortFields(defaultcollectionsortFieldNames)); 
		// Extended properties here use the default theme, header graphic and group id instead of
		// values from the schema.
		mc.setExtendedCollectionProperties(this.createExtendedCollectionProperties(institutionId, collectionId, uniqueCollectionId, introductionTextFieldValue));
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);  // schema does not provide this data. save for future implementation
		mc.setGroupName(DEFAULT_GROUP_NAME); // schema does not provide this data. save for future implementation
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);// unknown, needs to be confirmed. schema does not provide this data.
		mc.setInstitutionId(institutionId);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE); // schema does not provide this data
		String fieldTitleName = null;
		
		if (schema.getTemplate() != null) {
			fieldTitleName = schema.getTemplate().getTitleFieldName();
		}
		
		// This fills mediaFieldMap, which the preview, summary, W4 and date lookups that follow
		// depend on.
		List<MediaField> mfList  = mapFieldList(schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, fieldTitleName);
		mc.setPreviewMediaFields(extractPreviewMediaFields(previewMediaFieldNames));
		mc.setProfileId(DEFAULT_PROFILE_ID); // schema does not provide this data.
		mc.setPublicCollection(isPublicCollection); // save from form
		mc.setServerAddress(serverAddress);
		mc.setServerPort(serverPort);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);  // scheme does not provide this data. save for future implementation if necessary
		mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);// schema does not provide this data.  // save for future implementation
		mc.setSortOrder(0); // yes, sort order is needed. we need value from schema to update this later.
		mc.setStandardName(collectionName);
		mc.setSummaryDescriptionMediaFields(extractSummarydescriptionfieldNames(summarydescriptionfieldNames));
		// Set to the number of mapped template fields; the other two paths set the count to 0.
		mc.setTotalMediaCount(mfList.size());
		mc.setUniqueCollectionId(uniqueCollectionId);
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setUserName(username);
		mc.setVcId(DEFAULT_VC_ID);
		mc.setVirtualCollection(false); // false
		// The setter-provided sets are iterated in their own order, which for the default HashSets
		// is not insertion order.
		mc.setW4MediaFields(extractW4MediaFields(whatFieldNames, whenFieldNames, whereFieldNames, whoFieldNames));
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList);
		dump(mfList);
		return mc;
	}
	
	/**
	 * Copies presentation, buy-button and OAI settings from the collection; the default group id
	 * and use-as-default flag are copied only when non-null, otherwise the new object keeps its
	 * own values.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(Collection collection) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		String lunaCollectionId = collection.getId().toString();
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(collection.getTheme());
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
			ecp.setUseAsDefault(collection.getUseAsDefault());
		
		return ecp;
	}
	
	/**
	 * Copies only id, theme, header graphic, introduction text and canonical address from the
	 * schema; any nulls pass through unchanged.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(Schema schema) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		String lunaCollectionId = schema.getLunaCollectionId().toString();
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(schema.getTheme());
		ecp.setHeaderGraphicUrl(schema.getHeaderGraphicUrl());
		ecp.setIntroductionText(schema.getShortDescription());			
		ecp.setCanonicalServerAddress(schema.getCanonicalServerAddress());	
		
		return ecp;
	}
	
	
	/**
	 * Builds the same "institution~collection~unique" id as the form path, for example "inst", 5
	 * and 9 give "inst~5~9", and fills theme, header URL and group id 0 from defaults.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(String institutionId, int collectionId, int uniqueCollectionId, String introductionTextFieldValue) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		String lunaDelimiter = "~";
		String lunaCollectionId = institutionId + lunaDelimiter + collectionId + lunaDelimiter + uniqueCollectionId;
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(DEFAULT_THEME);
		ecp.setHeaderGraphicUrl(DEFAULT_HEADER_GRAPHIC_URL);
		ecp.setIntroductionText(introductionTextFieldValue);			
		ecp.setDefaultGroupId(DEFAULT_GROUP_ID);	
		return ecp;
	}

	/**
	 * Returns a three-slot array of institution id, collection id and unique id; a string without
	 * two tildes yields all nulls rather than an exception.
	 */
	protected String[] extractIds(String iid) {
		String[] ids = new String[3];
		Matcher matcher = institutionCollectionPattern.matcher(iid);
			
		try {
			// find() scans for a match anywhere in the text, though with the greedy groups a match
			// starting at the beginning is tried first.
			if(matcher.find()) {
			    ids[0] = matcher.group(1);
			    ids[1] = matcher.group(2);
			    ids[2] = matcher.group(3);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		} 

		log.debug("extractIds(..): institutionId = " + ids[0] + ", uniqueCollectionId = " + ids[1] + ", vcId = " + ids[2]);
		return ids;
	}

	/**
	 * Walks the template's field names in the order the template returns them and maps each one
	 * into a MediaField, numbering display positions from the current displayOrder.
	 */
	protected List<MediaField> mapFieldList(Template t, String institutionId, int uniqueCollectionId, 
			int collectionId, String titleFieldName) {
		List<MediaField> list = new ArrayList<MediaField>();
		MediaField mf;
		java.util.Collection<String> fieldList = t.getFieldList();
		Field field;
		for(String fieldStr : fieldList) {
			field = t.getField(fieldStr);
			// A name listed by the template but not resolvable to a field is logged and skipped,
			// so it takes no id or display position.
			if(field == null) {
				log.error("Field: " + fieldStr + " doesn't exist in template!");
			} else {
				mf = mapFrom(field, institutionId, uniqueCollectionId, collectionId);
				// Fields belonging to a secondary entity are grouped under that entity's display
				// name; a field with a null entity name would fail here.
				if(!field.getEntityName().equals(t.getPrimaryEntityName())) {
					mf.setParentName(t.getEntityDisplayName(field.getEntityName()));
				}
				// Only viewer-enabled fields use up a display position; the others get -1 and
				// leave the counter unchanged.
				if(field.isIsLUNAViewerEnabled()) {
					mf.setDisplayOrder(this.displayOrder++);
				}
				else {
					mf.setDisplayOrder(-1);
				}
				
				// Marks the field whose name equals the given title field name; with a null title
				// name, no field is marked.
				if ( titleFieldName != null && titleFieldName.equals(field.getName()) ) 
					mf.setDisplayTitleField(true);
					
				list.add(mf);
				// If two entries share a name, the later one replaces the earlier in the map while
				// both stay in the returned list.
				mediaFieldMap.put(field.getName(), mf);
				log.debug("mapFieldList(..): adding field : disp name = " + mf.getDisplayName());
			}
		}
		
		return list;
	}

	/**
	 * convert orion editor field object to insight MediaField object.
	 */
	protected MediaField mapFrom(Field f, String institutionId, int uniqueCollectionId, int collectionId) {
		// Copies ids, names and the searchable and sortable flags from the editor field and maps
		// its type to a numeric code.
		MediaField mf = new MediaField();
		
		mf.setInstitutionId(institutionId);
		mf.setUniqueCollectionId(uniqueCollectionId);
		mf.setCollectionId(collectionId);
		
		// Pre-increment: the first field mapped after constructing a mapper gets id 1.
		mf.setFieldId(++fieldId);
		mf.setDisplayName(f.getDisplay());
		mf.setFieldName(f.getName());
		mf.setSearchable(f.isIsLUNASearchable());
		mf.setSortable(f.isIsLUNASortable());
		
		// DATE maps to code 3 and is also flagged as a date field, INTEGER maps to 2, and every
		// other type, including HIDDEN, maps to 1.
		if(f.getFieldType() == Template.fieldType.DATE) {
			mf.setFieldType(3);
			mf.setDateField(true);
		}
		else if(f.getFieldType() == Template.fieldType.INTEGER) {
			mf.setFieldType(2);
		}
		else {
			mf.setFieldType(1);
		}			
		
		return mf;
	}

	/**
	 * Create a media collection object from a schema and populate the
	 * necessary fields from the template associated with the schema.
	 */
	public MediaCollection mapFrom(Schema schema) {
		// Follows the same steps as the Collection path, without the custom, IPTC, XMP and EXIF
		// fields and without writing anything back to the input.
		MediaCollection mc = new MediaCollection();

		LunaCollectionId lcid = schema.getLunaCollectionId();
		String institutionId = lcid.getInstitutionId();
		// A non-numeric collection id throws NumberFormatException here; the factory method
		// catches it.
		int collectionId = Integer.parseInt(lcid.getCollectionId());
		int uniqueCollectionId = lcid.getUniqueCollectionId();
		mc.setId(lcid.toString());
		mc.setInstitutionId(institutionId);
		mc.setCollectionId(lcid.getCollectionId());
		mc.setUniqueCollectionId(uniqueCollectionId);
		mc.setVcId(DEFAULT_VC_ID);
		mc.setAbbreviatedName(lcid.toString());
		mc.setCollectionName(schema.getCollectionName());
		// Unlike the Collection path, the default type is set only on the result and the schema is
		// left unchanged.
		if ( StringUtils.isEmpty(schema.getCollectionType()) )
			mc.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		else
			mc.setCollectionType(schema.getCollectionType());
		mc.setCountryCode(DEFAULT_COUNTRY_CODE);
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
		mc.setGroupName(DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
		mc.setProfileId(DEFAULT_PROFILE_ID);
		mc.setPublicCollection(false);
		mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
		mc.setServerPort(DEFAULT_PORT);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY); 
		mc.setSessionCodeKey(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);
		
		// The title field comes from the schema here, whereas the form path reads it from the
		// template.
		List<MediaField> mfList  = mapFieldList(schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, schema.getTitleField());
		
		// adding media filename in mediafields.
    	Field mediaFilename = new Field(null, "media" + MediaVo.INDEX_FIELD.FILENAME.toString(), mediaFilenameDisplay, Template.fieldType.STRING);
    	MediaField mediaFilenameField = mapFrom(mediaFilename, institutionId, uniqueCollectionId, collectionId);
    	mediaFilenameField.setDisplayOrder(-1);
    	mediaFilenameField.setSortable(true);
    	mfList.add(mediaFilenameField);
    	mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);
		
		List<MediaField> sortFields = new ArrayList<MediaField>();
		List<MediaField> thumbFields = new ArrayList<MediaField>();
		List<MediaField> summaryFields = new ArrayList<MediaField>();
		List<MediaField> relatedItemFields = new ArrayList<MediaField>();
		List<String> sortFieldNames = schema.getSortFields();
		List<String> thumbFieldNames = schema.getThumbFields();
		List<String> summaryFieldNames = schema.getSummaryFields();
		List<String> relatedItemFieldNames = schema.getRelatedItemFields();
		schema.getDefaultDateField();
		MediaField mf;
		// Same index-plus-one positioning as the Collection path, with gaps left for unknown
		// names.
		for(int i=0; i<sortFieldNames.size(); i++) {
			mf = mediaFieldMap.get(sortFieldNames.get(i));
			if (mf != null) {
				mf.setDefaultCollectionSort(i+1);
				sortFields.add(mf);
			}
		}
		
		for(int i=0; i<thumbFieldNames.size(); i++) {
			mf = mediaFieldMap.get(thumbFieldNames.get(i));
			if (mf != null) {
				mf.setPreviewField(true);
				mf.setPreviewFieldSort(i+1);
				thumbFields.add(mf);
			}
		}
		
		for (int i=0; i<summaryFieldNames.size(); i++) {
			mf = mediaFieldMap.get(summaryFieldNames.get(i));
			if (mf != null) {
				mf.setSummaryDescriptionField(true);
				mf.setSummaryDescriptionFieldSort(i+1);
				summaryFields.add(mf);
			}
		}
		
		for (int i=0; i<relatedItemFieldNames.size(); i++) {
			mf = mediaFieldMap.get(relatedItemFieldNames.get(i));
			if (mf != null) {
				mf.setRelatedItemField(true);
				relatedItemFields.add(mf);
			}
		}
		
		mc.setDefaultCollectionSortFields(sortFields); 
		mc.setPreviewMediaFields(thumbFields); 
		mc.setSummaryDescriptionMediaFields(summaryFields);
		mc.setRelatedItemFields(relatedItemFields);
		mc.setExtendedCollectionProperties(this.createExtendedCollectionProperties(schema));
		
		mc.setStandardName(schema.getTemplate().getPrimaryEntityName());
		mc.setTotalMediaCount(0);
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);
		// The W4 name lists are fetched from the schema under the keys "what", "when", "where" and
		// "who".
		mc.setW4MediaFields(extractW4MediaFields(new LinkedHashSet<String>(schema.getW4Fields("what")), new LinkedHashSet<String>(schema.getW4Fields("when")), 
						new LinkedHashSet<String>(schema.getW4Fields("where")), new LinkedHashSet<String>(schema.getW4Fields("who"))));
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList); 
		
		return mc;
	}

	/**
	 * return a list of previewMediaField.
	 * @param fieldNames
	 * @return
	 */
	protected List<MediaField> extractPreviewMediaFields(Set<String> fieldNames) {
		// Returns null, not an empty list, when no names are given; positions advance only on
		// matches, so ["title", "nosuch", "date"] gives title 1 and date 2, in the iteration order
		// of the set.
		List<MediaField> previewMediaFields = null;
		
		if (fieldNames != null && fieldNames.size() > 0) {
			previewMediaFields = new ArrayList<MediaField>();
			int order = 1;
			
			for (String s:fieldNames) {
				MediaField mf = mediaFieldMap.get(s);
				if (mf != null) {
					mf.setPreviewField(true);
					mf.setPreviewFieldSort(order++);
					previewMediaFields.add(mf);
				}
			}
		}
		return previewMediaFields;
	}
	
	/**
	 * return a list of summaryDescriptionMediaField.
	 * @param fieldNames
	 * @return
	 */
	public List<MediaField> extractSummarydescriptionfieldNames(Set<String> fieldNames) {
		// Same counting as the preview extraction: null for no names, gap-free positions for
		// matched names, in set iteration order.
		List<MediaField> smmarydescriptionfields = null;
		
		if (fieldNames != null && fieldNames.size() > 0) {
			smmarydescriptionfields = new ArrayList<MediaField>();
			int order = 1;
			
			for (String s:fieldNames) {
				MediaField mf = mediaFieldMap.get(s);
				if (mf != null) {
					mf.setSummaryDescriptionField(true);
					mf.setSummaryDescriptionFieldSort(order++);
					smmarydescriptionfields.add(mf);
				}
			}
		}
		return smmarydescriptionfields;
	}
	/**
	 * return a list of DefaultCollectionSortField
	 * @param fieldNames
	 * @return
	 */
	public List<MediaField> extractDefaultCollectionSortFields(Set<String> fieldNames) {
		// Same null-or-list rule and gap-free numbering as the two extract methods above, applied
		// to default sort positions.
		List<MediaField> defaultCollectionSortFields = null;
		
		if (fieldNames != null && fieldNames.size() > 0) {
			defaultCollectionSortFields = new ArrayList<MediaField>();
			int order = 1;
			
			for (String s:fieldNames) {
				MediaField mf = mediaFieldMap.get(s);
				if (mf != null) {
					mf.setDefaultCollectionSort(order++);
					defaultCollectionSortFields.add(mf);
				}
			}
		}
		return defaultCollectionSortFields;
	}
	
	/**
	 * Unlike the other extract methods, this always returns a list, which is empty when no names
	 * are set or none match.
	 */
	protected List<MediaField> extractDateFields() {
		List<MediaField> dateFields = new ArrayList<MediaField>();
		
		if (dateFieldNames != null && dateFieldNames.size()> 0 ) {
			for (String s:dateFieldNames) {
				MediaField mf = mediaFieldMap.get(s);
				
				if (mf != null) {
					mf.setDateField(true);
					dateFields.add(mf);
				}
			}
		}
		return dateFields;
	}
	
	/**
	 * Tags each matched field with its W4 category; a field named in several sets ends up with the
	 * last type applied (who over where over when over what) and appears once in the result.
	 */
	protected List<MediaField> extractW4MediaFields(Set<String> whatFieldNames, Set<String> whenFieldNames, 
			Set<String> whereFieldNames, Set<String> whoFieldNames) {
		List<MediaField> w4MediaFields = null;

		Set<MediaField> w4MediaFieldSet = new HashSet<MediaField>();

		if (whatFieldNames != null && whatFieldNames.size() > 0) {
			for (String s:whatFieldNames) {
				MediaField mf = mediaFieldMap.get(s);

				if (mf != null) {
					mf.setW4Type(MediaField.W4Type.WHAT.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}
		if (whenFieldNames != null && whenFieldNames.size() > 0) {
			for (String s:whenFieldNames) {
				MediaField mf = mediaFieldMap.get(s);

				if (mf != null) {
					mf.setW4Type(MediaField.W4Type.WHEN.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}
		if (whereFieldNames != null && whereFieldNames.size() > 0) {
			for (String s:whereFieldNames) {
				MediaField mf = mediaFieldMap.get(s);

				if (mf != null) {
					mf.setW4Type(MediaField.W4Type.WHERE.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}
		if (whoFieldNames != null && whoFieldNames.size() > 0) {
			for (String s:whoFieldNames) {
				MediaField mf = mediaFieldMap.get(s);

				if (mf != null) {
					mf.setW4Type(MediaField.W4Type.WHO.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}

		// Returns null when nothing matched; otherwise the list order follows HashSet iteration,
		// not the order of the input names.
		if(w4MediaFieldSet.size() >0) {
			w4MediaFields = new ArrayList<MediaField>(w4MediaFieldSet);
		}

		return w4MediaFields;
	}
	
	// here we put all static factory method
	
	/**
	 * Creates a media collection from a lightweight Collection object and its template.
	 * @param collection
	 * @param t
	 * @param mediaFilenameDisplay
	 * @return
	 */
	public static MediaCollection createMediaCollection(Collection collection, Template t, String mediaFilenameDisplay) {
		// A fresh mapper per call starts with an empty field map and display order 1, but its
		// constructor also resets the shared static fieldId.
		CollectionMapper cMapper = new CollectionMapper();
		cMapper.setMediaFilenameDisplay(mediaFilenameDisplay);
		return cMapper.mapFrom(collection, t);
	}
	

	
	/**
	 * Method to create a media collection from a schema.
	 * 
	 * @param schema
	 * @return
	 */
	public static MediaCollection createMediaCollection(Schema schema) {
		MediaCollection mc = null;
		CollectionMapper cMapper = new CollectionMapper();
		// Any failure, including an invalid id or a parse error, is logged by message only and
		// null is returned, so callers must check for null.
		try {
			LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
			
			if (lunaCollectionId == null || lunaCollectionId.toString() == null) {
				throw new RuntimeException("invalid lunaCollectionId " + lunaCollectionId);
			}
		
			mc = cMapper.mapFrom(schema);
			log.debug("createMediaCollection(..): creating Media Collection " + schema.getLunaCollectionId().toString());
		}
		catch(Exception e) {
			log.error(e.getMessage());
		} 
		return mc;
	}
	


	/**
	 * Method to persist a media collection.
	 * @param mc
	 * @param filePath
	 */
	public static void writeMediaCollection(MediaCollection mc, String filePath) {
		// Persists the collection with Java serialization by delegating to writeObject.
		writeObject(mc, filePath);
	}
	
	/**
	 * Overwrites the file at filePath; any IOException, including NotSerializableException for an
	 * object that is not Serializable, is printed and not rethrown, so the caller cannot tell
	 * whether the write worked.
	 */
	public static void writeObject(Object obj, String filePath) {
		log.debug("writeObject(..): Saving the medica collection to: " + filePath);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
        try
        {
        	fos = new FileOutputStream(filePath);
            out = new ObjectOutputStream(fos);
            out.writeObject(obj);
        }

        catch(IOException ex)
        {
                ex.printStackTrace();
        }
        finally {
        	try {
        		// The object stream is closed first so buffered data is flushed through to the
        		// file stream before that one is closed.
        		if ( out != null )
        			out.close();
        		if ( fos != null )
        			fos.close();
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }
        
        
	}

	/**
	 * Returns null when the file cannot be read or its class cannot be resolved; a file holding
	 * some other type throws ClassCastException, which is not caught.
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
	         mc = (MediaCollection)in.readObject();
	         in.close();
        }
	    catch (InvalidClassException ice){
	    	log.error("message = " + ice.getMessage());
	    	ice.printStackTrace();
	    }
	    catch(IOException e)
         {
                 log.error("message = " + e.getMessage());
                 e.printStackTrace();
         }
        catch(ClassNotFoundException e)
         {
                 log.error("message = " + e.getMessage());
                 e.printStackTrace();
         }
        return mc;
	}
	
}
