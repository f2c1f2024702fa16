/*
 * Turns one editor record and the media attached to it into PublisherMedia field sets.
 * createPublisherMediaList searches for the record's media ids whose status field is 1, loads the
 * collection schema and date patterns, and builds the record-derived fields once with
 * populateRecordPart. For each media, populatePublisherMedia clones that record part and adds ids,
 * URLs, metadata, image sizes, restrictions and the collection owner. createPublisherMedia runs
 * the same chain for a single given media id. populateRecordPart changes the record's dom4j
 * document: it reorders entity nodes and detaches primary-entity field nodes as it handles them.
 */
package com.selmevia.orion.editor.support;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * All members are static and there is no per-instance state, so the only shared state is the
 * static logger and the two static arrays.
 */
public class MediaRecordMapper {

    protected static Log logger = LogFactory.getLog(CollectionMapper.class);

    /**
     * cleanFieldNameSuffix checks these suffixes case-insensitively. The array is public and not
     * final, so a change to it affects every later call.
     */
    public static String[] forbiddenFieldSuffixes = new String[]{"_i", "_s", "_l", "_b", "_f", "_d", "_dt", "_ti", "_tl", "_tf", "_td", "_tdt", "_pi"};

    /**
     * Fallback list used when the editor supplies no date patterns. parseDateUtc tries the
     * patterns in this order and takes the first one that consumes the whole string. For example,
     * "01/02/2020 10:00:00" stops the first pattern before the time part, so it falls through to
     * "MM/dd/yyyy HH:mm:ss".
     */
    public static final String[] DATE_PATTERNS =
            {"MM/dd/yyyy"
                    , "dd MMM yyyy"
                    , "MM/dd/yyyy HH:mm:ss"
                    , "MM/dd/yyyy hh:mm:ss aa"
                    , "yyyy-MM-dd HH:mm:ss"
                    , "yyyy-MM-dd hh:mm:ss aa"
                    , "yyyy-MM-dd'T'HH:mm:ss'Z'" // ISO 8601
                    , "yyyy-MM-dd't'HH:mm:ss'z'"
            };


    /**
     * Returns null when the record is null or the search finds no media, not an empty list, so
     * callers must check for null. An empty list comes back only when every media id fails or
     * yields null.
     */
    public static List<PublisherMedia> createPublisherMediaList(Editor inscribe, Collection collection, Record record, User user) {
        List<PublisherMedia> publisherMediaList = new ArrayList<PublisherMedia>();
        LunaCollectionId lunaCollectionId = collection.getId();

        // Query for getting medias
        List<String> mediaIdList = null;
        if (record != null) {
            // The query matches the record id on the internal record-id field and requires the
            // internal media-status field to equal 1. Both field names come from
            // SearchDAO.INTERNAL.
            String query = new StringBuilder()
                    .append(SearchDAO.INTERNAL._RECORDID.toString()).append(":").append(record.getId()).append(" AND ")
                    .append(SearchDAO.INTERNAL._MEDIA_STATUS.toString()).append(":1").toString();
            // Only the media id field is requested, because nothing else from the search hits is
            // read.
            List<String> fields = new ArrayList<String>(1);
            fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
            try {
                SearchResponseDAO sr = inscribe.findRecords(lunaCollectionId, Template.entityType.InscribeMedia, null, query, fields, null, null, 0, -1, user);
                if (sr != null && sr.size() > 0) {
                    int mediaCount = sr.size();
                    mediaIdList = new ArrayList<>(mediaCount);
                    // Add media id to hold of mediaIds
                    for (int i = 0; i < mediaCount; i++) {
                        // Each hit stores the media id as a list, and only its first element is
                        // used. An exception partway through this loop leaves a partly filled
                        // list, and the processing below continues with that list.
                        mediaIdList.add((String) ((List) sr.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0));
                    }
                }
            } catch (Exception e) {
                // Search failures are logged and swallowed. If the list was never created, the
                // null check below makes the method return null.
                logger.error("Error while getting the mapped medias for record" + record.getId(), e);
            }
        } else {
            logger.info("createPublisherMediaList(..): no record has been given. (The record is null.)");
        }

        if (mediaIdList != null) {
            logger.info("createPublisherMediaList(..): the number of media records: " + mediaIdList.size());
        } else {
            logger.info("createPublisherMediaList(..): record does not have any media record.");
            return null;
        }


        // Retrieve schema

        Schema schema = null;
        try {
            // A schema failure is only printed here, and the method carries on to
            // populateRecordPart.
            schema = inscribe.getSchema(lunaCollectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] datePatternArr = null;
        if (inscribe.getDatePatterns() != null) {
            // Converts the editor's pattern list to an array. If it stays null, populateRecordPart
            // falls back to DATE_PATTERNS.
            datePatternArr = inscribe.getDatePatterns().toArray(new String[inscribe.getDatePatterns().size()]);
        }

        // Multiple media records belong to one record. To prevent unnecessary conversion from record to publisher media, processed part of record is created here
        // and cloned to be used for media clients.
        PublisherMedia pmRecordPart = populateRecordPart(schema, collection, record, datePatternArr);

        // Each media is converted in its own try block, so one failing media id is printed and
        // skipped without stopping the rest. Null results, meaning no media XML or no media info,
        // are left out of the list.
        for (String mediaId : mediaIdList) {
            try {
                PublisherMedia pm = populatePublisherMedia(mediaId, inscribe, collection, record, pmRecordPart, lunaCollectionId, user);
                if (pm != null) {
                    publisherMediaList.add(pm);
                }
                logger.debug("createPublisherMediaList(..): publisher media = " + pm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logger.debug("createPublisherMediaList(..): end of createPublisherMedia");

        return publisherMediaList;
    }

    /**
     * Single-media version of createPublisherMediaList. It returns null for a null record, a null
     * mediaId, or any failure, because the outer catch also covers exceptions thrown while
     * building the record part.
     */
    public static PublisherMedia createPublisherMedia(Editor inscribe, Collection collection, Record record, String mediaId, User user) {

        LunaCollectionId lunaCollectionId = collection.getId();
        PublisherMedia pm = null;

        try {
            if (record == null) {
                logger.info("createPublisherMediaList(..): no record has been given. (The record is null.)");
                return null;
            }

            if (mediaId == null) {
                logger.info("createPublisherMediaList(..): record does not have any media record.");
                return null;
            }


            // Retrieve schema

            Schema schema = null;
            try {
                schema = inscribe.getSchema(lunaCollectionId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] datePatternArr = null;
            if (inscribe.getDatePatterns() != null) {
                datePatternArr = inscribe.getDatePatterns().toArray(new String[inscribe.getDatePatterns().size()]);
            }

            // Processed part of the record, cloned for the media.
            PublisherMedia pmRecordPart = populateRecordPart(schema, collection, record, datePatternArr);


            try {
                pm = populatePublisherMedia(mediaId, inscribe, collection, record, pmRecordPart, lunaCollectionId, user);
                logger.debug("createPublisherMediaList(..): publisher media = " + pm);
            } catch (Exception e) {
                e.printStackTrace();
            }

            logger.debug("createPublisherMediaList(..): end of createPublisherMedia");
        } catch (Exception e) {
            logger.error("conversion Library record to publisher media failed", e);
        }

        return pm;
    }

    /**
     * Builds the record-level fields that every media clone shares. It walks every field element
     * in document order and adds, per value, the raw value, W4 copies, an integer copy, a
     * related-item copy, a normalized date and an entity-hierarchy field. Search values are
     * collected and added once at the end. A null datePatterns array means DATE_PATTERNS is used.
     */
    protected static PublisherMedia populateRecordPart(Schema schema, Collection collection, Record record, String[] datePatterns) {

        PublisherMedia pmRecordPart = new PublisherMedia();

        long startTime = System.currentTimeMillis();

        List<String> simpleSearchFieldValues = new ArrayList<String>();

        if (logger.isDebugEnabled()) {
            String rcId = record.getId();
            logger.debug("populateRecordPart(..): record id = " + rcId);
        }

        Document document = record.getDocument();
        // Finds the first entity anywhere in the document whose name attribute equals the
        // template's primary entity name. The name is placed directly inside the XPath string
        // literal.
        Node primaryEntity = document.selectSingleNode("//descendant-or-self::entity[@name='"+schema.getTemplate().getPrimaryEntityName()+"']");
       
		// Without a primary entity the result has no fields at all, so media built from it carry
		// only media-level fields.
		if(primaryEntity==null)
			return pmRecordPart;
        // Reordering happens before the field nodes are selected, so their document order and the
        // sibling indexes in their unique paths follow the template's entity order.
        rearrangeEntityNodes(primaryEntity, schema.getTemplate());
            
        // Selects field elements at every depth, including those in nested entities, in document
        // order.
        List<Node> nodes = document.selectNodes("//descendant-or-self::field");
    	List<String> relatedItemFields = collection.getRelatedItemFields();
		List<String> dateFields  = collection.getDateFields();
        for (Node obj : nodes) {

        	
            Element node = (Element) obj;
            
            long startTime1 = System.currentTimeMillis();
            String fieldName = node.attributeValue("name");

            // Get value out of xml node. It can have more than 1 value node.
            List<Element> valueNodes = node.elements("value");
            Field field = null;
            for (Element valueNode : valueNodes) {
                String value = valueNode.getText();
                logger.debug("populateRecordPart(..): fieldName = " + fieldName + ", value = " + value);

                // The raw value is added under the plain field name even when the template does
                // not know the field.
                pmRecordPart.addField(fieldName, value);
                logger.debug(">>>>>>>>>Time elapsed before adding simple search field  >>>>>> " + (System.currentTimeMillis() - startTime1) + "ms");

                // Obtain W4 field values
                populateW4FieldValues(collection, pmRecordPart, fieldName, value);

                field = schema.getTemplate().getField(fieldName);

                // Fields unknown to the template are skipped
                if(field == null) continue;

                // SimpleSearchField
                if (field.isIsLUNASearchable()) {
                    // Values are gathered here and added as one multi-valued field once the loop
                    // ends.
                    simpleSearchFieldValues.add(value);
                }

                // If this is integer type, make an integer version field
                if (field.getFieldType() == Template.fieldType.INTEGER) {
                    // The integer copy takes the "_i" suffix and passes the value as the same
                    // string.
                    pmRecordPart.addField(fieldName + "_i", value, false);
                }


                if (relatedItemFields != null && relatedItemFields.contains(fieldName)) {
                    // Related-item fields get an extra copy under the "_luna_ri_" prefix plus the
                    // field name.
                    pmRecordPart.addField("_luna_ri_" + fieldName, value);

                }
                
             // Date fields
				if (dateFields != null && dateFields.contains(fieldName))  {

					String dateValue = value;
					try {
						// Output is always formatted as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. For
						// example, "03/15/2020" with DATE_PATTERNS matches "MM/dd/yyyy", is read
						// as UTC midnight, and becomes "2020-03-15T00:00:00Z".
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						df.setTimeZone(TimeZone.getTimeZone("Zulu"));
						// Assigning to the parameter keeps the fallback in place for the remaining
						// values of this call.
						if(datePatterns==null)
							datePatterns = DATE_PATTERNS;
						Date date = parseDateUtc(dateValue, datePatterns);
						dateValue = df.format(date);

						pmRecordPart.addField(fieldName + PublisherMedia._DATE, dateValue);

						// The collection's default date field also gets a copy under the shared
						// default date field name.
						if (fieldName.equals(collection.getDefaultDateField())) {
							pmRecordPart.addField(PublisherMedia.DEFAULT_DATE_FIELD, dateValue);
						}
					} catch (ParseException e) {
						// An unparseable date only loses its date fields. The value's other fields
						// are already added or still follow.
						logger.error("Cannot parse date value: " + dateValue, e);
					}
				}

                

                // Get field entity hierarchy information

                logger.info(">>>>>>>>>Time elapsed before checking hierarchy  >>>>>> " + (System.currentTimeMillis() - startTime1) + "ms");

                String currentEntityName = field.getEntityName();
                // Fields of non-primary entities get a display field whose name encodes their
                // position in the entity tree. Primary-entity fields go to the else branch
                // instead.
                if (!currentEntityName.equals(schema.getTemplate().getPrimaryEntityName())) {
                    // local variable. No need for synchronization step
                    String thisNodeUniquePath = obj.getUniquePath();
                    // Starts just past the first "entity" after "entityList", and each loop pass
                    // appends one "#index" per deeper entity level. For
                    // "/record/entityList/entity/entity/entity[3]/field" the start is index 25.
                    // The first pass leaves "/entity[3]/field", which begins with "/" and adds
                    // "#1". The second pass leaves "[3]/field" and adds "#3", giving the name
                    // prefix plus "_#1#3".
                    int hierarchyLevel = thisNodeUniquePath.indexOf("entityList".toString()) + "entityList".length() + 1 + "entity".length();
                    StringBuilder fieldNameWithSuffix = new StringBuilder("_luna_display_entity_");
                    fieldNameWithSuffix.append(fieldName).append("_");
                    while (hierarchyLevel > 0) {
                        hierarchyLevel = thisNodeUniquePath.indexOf("entity".toString(), hierarchyLevel) + "entity".length();
                        thisNodeUniquePath = thisNodeUniquePath.substring(hierarchyLevel);  // remaining path after this entity
                        if (thisNodeUniquePath.startsWith("/")) {
                            fieldNameWithSuffix.append("#1");
                        } else {
                            // The number between the first "[" and "]" of the remaining path is
                            // the 1-based sibling index that dom4j writes when several same-named
                            // siblings exist.
                            fieldNameWithSuffix.append("#").append(thisNodeUniquePath.substring(thisNodeUniquePath.indexOf("[") + 1, thisNodeUniquePath.indexOf("]")));
                        }
                        hierarchyLevel = thisNodeUniquePath.indexOf("entity".toString());
                    }

                    // Field with hierarchy
                    pmRecordPart.addField(fieldNameWithSuffix.toString(), value);
                    logger.info(">>>>>>>>>Time elapsed in converting authority " + (System.currentTimeMillis() - startTime1) + "ms");
                } else { // for primary entity field, we need to detach the node after processed.
                	
                	// Removes the processed primary-entity field from the record document. This
                	// sits inside the value loop, and the remaining values are still read from the
                	// valueNodes list taken earlier.
                	obj.detach();
                }
            }
            // If field is enabled in the viewer, make a display field
            if (field != null && field.isIsLUNAViewerEnabled()) {
                // Added once per field element, not once per value, and labelled with the template
                // field found for the last value.
                pmRecordPart.addField("_luna_display_" + fieldName, field.getDisplay(), false);
                logger.debug("populateRecordPart(..): _luna_display_" + fieldName + ", display = " + field.getDisplay());
            }
        }

        // Add simple search fields
        if (simpleSearchFieldValues != null && !simpleSearchFieldValues.isEmpty()) {
            // The whole list goes in one call. populateImageMetaData later adds media values to
            // this same field in each clone.
            pmRecordPart.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, simpleSearchFieldValues);
        }

        logger.debug(">>>>>>>>>Time elapsed in converting record " + (System.currentTimeMillis() - startTime) + "ms");

        return pmRecordPart;
    }

	/**
	 * Recursive and depth-first, so each child's own children are ordered before the child is
	 * moved. When the template lists more than one entity under the parent's name, matching
	 * children are detached and re-appended in template order. For example, children B1, A1, B2
	 * with order [A, B] end up as A1, B1, B2, placed after any non-entity children. Children whose
	 * name is not in the template list stay where they were.
	 */
	private static void rearrangeEntityNodes(Node parentEntity, Template template) {
		
		// The child axis returns only direct entity children. Deeper levels are reached through
		// the recursion.
		List<Node> nodes = parentEntity.selectNodes("child::entity");
		
		String currentEntityName = ((Element)parentEntity).attributeValue("name");
		
		if (nodes != null && !nodes.isEmpty()) {
		
			List<String> entities = template.listEntities(currentEntityName); 
			
			for(Node node:nodes){
				
				rearrangeEntityNodes(node, template);
			}
			
			// Re-append child entities in the template's entity order
			if(entities.size()>1){
				
				for(String entityName: entities){
					
					for(Node node: nodes) {
					
						String thisEntityName = ((Element)node).attributeValue("name");
						if(thisEntityName.equals(entityName)) {
						
							((Element)parentEntity).add(node.detach());
						}
					}
				}
			}
		
		}
		
	}

	
    /**
     * Copies a value into each W4 target (what, when, where, who) whose list contains the field
     * name. One name can appear in several lists and so add several copies. Image-analysis callers
     * pass "IA_"-prefixed names. A null name or value adds nothing.
     */
    protected static void populateW4FieldValues(Collection collection, PublisherMedia pm, String fieldName, String value) {

        if (fieldName == null || value == null) {
            return;
        }
        List<String> whatFields = collection.getWhatFields();
        if (whatFields != null && whatFields.contains(fieldName)) {
            pm.addField("_luna_what", value);
        }

        List<String> whenFields = collection.getWhenFields();
        if (whenFields != null && whenFields.contains(fieldName)) {
            pm.addField("_luna_when", value);
        }

        List<String> whereFields = collection.getWhereFields();
        if (whereFields != null && whereFields.contains(fieldName)) {
            pm.addField("_luna_where", value);
        }

        List<String> whoFields = collection.getWhoFields();
        if (whoFields != null && whoFields.contains(fieldName)) {
            pm.addField("_luna_who", value);
        }
    }

    /**
     * Returns null when the media XML or its media info list is missing, and the list caller then
     * skips that media. Cloning keeps the shared record part untouched across media.
     * populateIdFields must run before populateImageInformation, because the latter reads the
     * _processedDateMilli value the former sets.
     */
    protected static PublisherMedia populatePublisherMedia(String mediaId, Editor inscribe, Collection collection, Record record, PublisherMedia pmRecordPart, LunaCollectionId lunaCollectionId, User user) throws Exception {
        MediaVo mvo = inscribe.getMediaXml(lunaCollectionId, mediaId, true, user, true);

        logger.debug("populatePublisherMedia(..): mvo = " + mvo);
        if (mvo == null) return null;
        List<ImageResFile> imageResFileList = mvo.getMediaInfoList();
        if (imageResFileList == null) return null;

        PublisherMedia pm = pmRecordPart.clone();

        populateIdFields(mediaId, pm, lunaCollectionId, record);
        populateUrls(pm, collection, mvo);
        populateImageMetaData(pm, mvo, collection);
        populateImageInformation(pm, mvo);
        populateRestrictions(pm, record, mvo);

        // The owner is looked up once per media, and the field is omitted when the lookup returns
        // null.
        String owner = inscribe.getCollectionOwner(lunaCollectionId.toString());
        if (owner != null) {
            pm.addField("_luna_collection_owner", owner);
        }

        logger.debug("populatePublisherMedia(..): Publisher Media: " + pm);

        return pm;
    }


    /**
     * Long.valueOf throws NumberFormatException for a non-numeric media or record id, and the
     * callers' catch blocks end that media. For example, institution 5, collection 12, unique
     * collection 3, record 300 and media 7 give the id "5~12~3~300~7".
     */
    protected static void populateIdFields(String mediaId, PublisherMedia pm, LunaCollectionId lunaCollectionId, Record record) {


        pm.setInstitutionId((lunaCollectionId.getInstitutionId()));
        pm.setCollectionId(Long.valueOf(lunaCollectionId.getCollectionId()));
        pm.setUniqueCollectionId((lunaCollectionId.getUniqueCollectionId()));
        pm.setMediaId(Long.valueOf(mediaId));
        pm.setObjectId(Long.valueOf(record.getId()));

        // Compound id = instId~collId~uniqueCollId~recordId~mediaId
        pm.addField("id", pm.getInstitutionId() + "~"
                + pm.getCollectionId() + "~"
                + pm.getUniqueCollectionId() + "~"
                + pm.getObjectId() + "~"
                + pm.getMediaId());
        pm.addField("mediaCollectionId", lunaCollectionId.toString());

        // Collection name and display field
        pm.addField("_luna_collection", record.getTitle());
        pm.addField("_luna_display_luna_collection", "collection");

        Date recordLastEditDate = record.getLastEditedDate();
        // Falling back to the current time means _processedDateMilli is always set before
        // populateImageInformation compares it with the media date.
        if (recordLastEditDate == null) {
            recordLastEditDate = new Date();
        }
        pm.addField("_processedDateMilli", PublisherMedia.solrDateFormatter.format(recordLastEditDate));
    }

    protected static void populateUrls(PublisherMedia pm, Collection collection, MediaVo mvo) {

        // Media type strings "1" and "7" get up to nine sized URLs, 0 through 8, and stop at the
        // first missing size. Other types get a single URL.
        if (String.valueOf(1).equals(mvo.getMediaType()) || String.valueOf(7).equals(mvo.getMediaType())) {
            for (int i = 0; i <= 8; i++) {
                String urlSize = mvo.getUrlSize(i);
                if (urlSize == null) return;

                String spsKey = MediaVo.extractSpsKeyInUrl(urlSize);
                // The SPS key is taken from the stored URL and then filled with the collection's
                // SPS URL for that key.
                String url = MediaVo.fillSpsInUrl(urlSize, spsKey, collection.getSpsUrlByKey(spsKey));
                Sps sps = collection.getSpsByKey(spsKey);
                // A size whose SPS format is "source", compared case-insensitively, is stored as
                // urlSource instead of urlSize plus its index.
                pm.addField((sps != null && sps.getFormat().equalsIgnoreCase("source") ? "urlSource" : "urlSize" + i), url);
            }
        } else {
            // Size 3 is preferred and size 2 is the fallback, but either way the URL is stored as
            // urlSize2.
            String urlSize = mvo.getUrlSize(3);
            if(urlSize == null) {
            	urlSize = mvo.getUrlSize(2);
            }
            
            String spsKey = MediaVo.extractSpsKeyInUrl(urlSize);
            String url = MediaVo.fillSpsInUrl(urlSize, spsKey, collection.getSpsUrlByKey(spsKey));
            pm.addField("urlSize2", url);
            // Populate urls for reference dam
            if (mvo.getReferenceMediaId() != null && StringUtils.isNotBlank(mvo.getReferenceMediaId())) {
                // Reference media URLs are sizes 0 through 4, stored as refUrlSize plus the index,
                // and stop at the first missing size.
                for (int i = 0; i <= 4; i++) {
                    String refUrlSize = mvo.getUrlSize(i, false, false, true);
                    if (refUrlSize == null) return;

                    String refSpsKey = MediaVo.extractSpsKeyInUrl(refUrlSize);
                    String refUrl = MediaVo.fillSpsInUrl(refUrlSize, refSpsKey, collection.getSpsUrlByKey(refSpsKey));
                    pm.addField("refUrlSize" + i, refUrl);
                }
            }
        }
    }

    /**
     * EXIF, IPTC and XMP maps are handled the same way: a display field holds the original key and
     * a value field holds the value, both under a cleaned, suffix-guarded name. Each collection
     * flag decides whether non-empty values also go to _luna_media_metadata and simple search.
     * Custom field map values always go to simple search when non-empty. The ImageAnalysis object
     * is read only when the field map is null.
     */
    protected static void populateImageMetaData(PublisherMedia pm, MediaVo mvo, Collection collection) {
        // Exif
        Map<String, String> metaDataExifMap = mvo.getMetadataSummaryMap();
        if (metaDataExifMap != null) {

            Set<String> keys = metaDataExifMap.keySet();
            for (String k : keys) {
                String value = metaDataExifMap.get(k);
                pm.addField("_luna_display_media_exif_" + cleanFieldNameSuffix(Template.cleanName(k)), k);
                pm.addField("_luna_media_exif_" + cleanFieldNameSuffix(Template.cleanName(k)), value);
                logger.debug("metadata summary: field = " + k + ", value = " + value);

                if (collection.getIsExifSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }
        }

        // Iptc
        Map<String, String> metaDataIptcMap = mvo.getMetadataIptcMap();
        if (metaDataIptcMap != null) {

            Set<String> keys = metaDataIptcMap.keySet();
            for (String k : keys) {
                String value = metaDataIptcMap.get(k);
                pm.addField("_luna_display_media_iptc_" + cleanFieldNameSuffix(Template.cleanName(k)), k);
                pm.addField("_luna_media_iptc_" + cleanFieldNameSuffix(Template.cleanName(k)), value);
                logger.debug("metadata summary: field = " + k + ", value = " + value);

                if (collection.getIsIptcSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }
        }

        // Xmp
        Map<String, String> metaDataXmpMap = mvo.getMetadataXmpMap();
        if (metaDataXmpMap != null) {

            Set<String> keys = metaDataXmpMap.keySet();
            for (String k : keys) {
                String value = metaDataXmpMap.get(k);
                pm.addField("_luna_display_media_xmp_" + cleanFieldNameSuffix(Template.cleanName(k)), k);
                pm.addField("_luna_media_xmp_" + cleanFieldNameSuffix(Template.cleanName(k)), value);
                logger.debug("metadata summary: field = " + k + ", value = " + value);

                if (collection.getIsXmpSearchable() && StringUtils.isNotEmpty(value)) {
                    pm.addField("_luna_media_metadata", value);
                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                }
            }
        }

        // For UserFields and ImageAnalysis 
        Map<String, Object> userFieldMap = mvo.getFieldMap();
        if (userFieldMap != null) {

            Set<String> keys = userFieldMap.keySet();
            for (String k : keys) {
                Object vObj = userFieldMap.get(k);
                
                // String values and List values are both handled, and any other value type is
                // ignored.
                if(vObj instanceof String){
                
	                String value = (String)vObj;
	                pm.addField("_luna_display_media_custom_" + cleanFieldNameSuffix(Template.cleanName(k)), k);
	                pm.addField("_luna_media_custom_" + cleanFieldNameSuffix(Template.cleanName(k)), value);
	                logger.debug("metadata summary: field = " + k + ", value = " + value);
	
	                if (StringUtils.isNotEmpty(value)) {
	                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
	                }
	                
	                // populate W4 fields
	                populateW4FieldValues(collection, pm, "IA_" + k, value);
                }else if(vObj instanceof List) {
                	
                	// The elements are cast to String, so a non-String element throws
                	// ClassCastException during the loop.
                	List<String> vList = (List<String>)vObj;
	                for(String v: vList) {
	                	// The display field is added again for every list element, so it repeats
	                	// as many times as there are values.
	                	pm.addField("_luna_display_media_custom_" + cleanFieldNameSuffix(Template.cleanName(k)), k);
		                pm.addField("_luna_media_custom_" + cleanFieldNameSuffix(Template.cleanName(k)), v);
		                logger.debug("metadata summary: field = " + k + ", value = " + v);
		
		                if (StringUtils.isNotEmpty(v)) {
		                    pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, v);
		                }
		                
		                // populate W4 fields
		                populateW4FieldValues(collection, pm, "IA_" + k, v);
	                }	
                }
            }
            
        }else {
        	
        	ImageAnalysis ia = mvo.getImageAnalysis();
        	if(ia != null) {
        		
        		if(ia.getTranscript() != null) {
        		         
        		    	// The transcript goes to the custom fields and simple search but is not
        		    	// passed to populateW4FieldValues.
        		    	String value = ia.getTranscript();
                        pm.addField("_luna_display_media_custom_" + cleanFieldNameSuffix(Template.cleanName("transcript")), "transcript");
                        pm.addField("_luna_media_custom_" + cleanFieldNameSuffix(Template.cleanName("transcript")), value);
                        logger.debug("Image analysis: field = transcript, value = " + value);
        
                        if (StringUtils.isNotEmpty(value)) {
                            pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                        }
        		}
        		
        		if(ia.getLabels()!= null) {
        			
        			// Labels are added in list order, duplicates included.
        			for(String va : ia.getLabels()) {
        				String value = va;
                        pm.addField("_luna_display_media_custom_" + cleanFieldNameSuffix(Template.cleanName("label")), "label");
                        pm.addField("_luna_media_custom_" + cleanFieldNameSuffix(Template.cleanName("label")), value);
                        logger.debug("Image analysis: field = label, value = " + value);
        
                        if (StringUtils.isNotEmpty(value)) {
                            pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                        }
                        
                        // populate W4 fields
                        populateW4FieldValues(collection, pm, "IA_label", value);
        			}
        		}
        		
                if(ia.getLandmarks()!= null) {
                			
                	 // The HashSet drops duplicate landmarks, so the order in which they are added
                	 // is not defined.
                	 Set<String> landMarkSet = new HashSet<String>(ia.getLandmarks());
                			
                	for(String va : landMarkSet) {
                			String value = va ;
                            pm.addField("_luna_display_media_custom_" + cleanFieldNameSuffix(Template.cleanName("landmark")), "landmark");
                            pm.addField("_luna_media_custom_" + cleanFieldNameSuffix(Template.cleanName("landmark")), value);
                            logger.debug("Image analysis: field = landmark, value = " + value);
            
                            if (StringUtils.isNotEmpty(value)) {
                                pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, value);
                            }
                            // populate W4 fields
                            populateW4FieldValues(collection, pm, "IA_landmark", value);
                 }
                }

            }
        }
        
    }

    protected static void populateImageInformation(PublisherMedia pm, MediaVo mvo) {
        // Image properties, resolution, etc.
        String mediaType = mvo.getMediaType();
        // Integer.valueOf throws NumberFormatException for a null or non-numeric media type, and
        // the exception goes up to the caller's catch.
        int mediaTypeInt = Integer.valueOf(mediaType);
        String mediaTypeStr = ImageFile.getMediaTypeToString(mediaTypeInt);
        // Types 2 to 5 override the ImageFile name with fixed labels. Type 1 and any type from 6
        // up keep the string from ImageFile.getMediaTypeToString.
        if (mediaTypeInt > 1) {

            switch (mediaTypeInt) {
                case 2:
                    mediaTypeStr = "AUDIO";
                    break;
                case 3:
                    mediaTypeStr = "VIDEO";
                    break;
                case 4:
                    mediaTypeStr = "QTVR";
                    break;
                case 5:
                    mediaTypeStr = "MISC";
                    break;
                default:

                    break;
            }
        }


        pm.addField("mediaType", mediaTypeStr);


        // Put original file name into keyword catch all field
        String fileName = mvo.getFileName();
        pm.addField("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), fileName);
        // The original file name is also added to simple search so it can be found by keyword.
        pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, fileName);

        List<ImageResFile> imageResFileList = mvo.getMediaInfoList();

        // Single file case, make 3 copies of each fields
        if (mediaTypeInt != 0 && imageResFileList.size() <= 1) {

            ImageResFile irf = imageResFileList.get(0);
            for (int i = 0; i <= 2; i++) {
                pm.addField("_luna_media_format_" + i, Integer.valueOf(ImageFile.getFormatTypeToInt(irf.getFormat())));
                pm.addField("_luna_media_height_" + i, Integer.valueOf(irf.getHeight()));
                pm.addField("_luna_media_width_" + i, Integer.valueOf(irf.getWidth()));
                //Add resolutionSize fields
                pm.addField("_luna_resolutionSize_" + i, Integer.valueOf(irf.getResolutionSize()));
                logger.debug("_luna_resolutionSize_" + i + " = " + irf.getResolutionSize());

            }
        }
        // Separate fields per file
        else {
            for (ImageResFile irf : imageResFileList) {
                // Each file is indexed by its own resolution size. Two files with the same size
                // add two values under the same names.
                int index = irf.getResolutionSize();
                pm.addField("_luna_media_format_" + index, Integer.valueOf(ImageFile.getFormatTypeToInt(irf.getFormat())));
                pm.addField("_luna_media_height_" + index, Integer.valueOf(irf.getHeight()));
                pm.addField("_luna_media_width_" + index, Integer.valueOf(irf.getWidth()));
                pm.addField("_luna_resolutionSize_" + index, Integer.valueOf(irf.getResolutionSize()));
                logger.debug("_luna_resolutionSize_" + index + " = " + irf.getResolutionSize());

            }
        }

        // Populate reference image info for reference dams
        if (mvo.getReferenceMediaId() != null && StringUtils.isNotBlank(mvo.getReferenceMediaId())) {

            pm.addField("referenceMediaId", mvo.getReferenceMediaId());

            List<ImageResFile> refImageResFileList = mvo.getRefMediaInfoList();
            for (ImageResFile rirf : refImageResFileList) {
                int index = rirf.getResolutionSize();
                pm.addField("_luna_ref_media_format_" + index, Integer.valueOf(ImageFile.getFormatTypeToInt(rirf.getFormat())));
                pm.addField("_luna_ref_media_height_" + index, Integer.valueOf(rirf.getHeight()));
                pm.addField("_luna_ref_media_width_" + index, Integer.valueOf(rirf.getWidth()));
                pm.addField("_luna_ref_resolutionSize_" + index, Integer.valueOf(rirf.getResolutionSize()));
                logger.debug("_luna_ref_resolutionSize_" + index + " = " + rirf.getResolutionSize());
            }

        }

        // Keeps the later of the record and media edit dates. For example, a record edited
        // yesterday and a media edited today changes _processedDateMilli to today's time. An
        // existing value that cannot be parsed is printed and left as it is.
        Date mediaLastEditDate = mvo.getLastModifiedDate();
        if (mediaLastEditDate != null) {
            List<String> valueList = pm.getFieldValueList("_processedDateMilli");
            String lastEditedTime = "";
            if (valueList != null && valueList.size() > 0) {
                lastEditedTime = valueList.get(0);
                //Compare the time, if the last edited time is not latest then use the latest time for the processed date
                try {
                    Date existingDate = PublisherMedia.solrDateFormatter.parse(lastEditedTime);
                    if (existingDate.before(mediaLastEditDate)) {
                        pm.addField("_processedDateMilli", PublisherMedia.solrDateFormatter.format(mediaLastEditDate), false);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                pm.addField("_processedDateMilli", PublisherMedia.solrDateFormatter.format(mediaLastEditDate));
            }

        }
    }

    /**
     * Record-level and media-level restriction lists go to separate multi-valued fields, and a
     * null list adds nothing.
     */
    protected static void populateRestrictions(PublisherMedia pm, Record r, MediaVo mvo) {
        List<String> rRTUsers = r.getRestrictedTo();
        if (rRTUsers != null) {
            for (String u : rRTUsers) {
                pm.addField("_luna_record_restricted_to", u);
            }
        }
        List<String> mRTUsers = mvo.getRestrictedTo();
        if (mRTUsers != null) {
            for (String u : mRTUsers) {
                pm.addField("_luna_media_restricted_to", u);
            }
        }


    }


    /**
     * Appends one "*" when the name ends in any listed suffix, compared case-insensitively.
     * "Focal_D" becomes "Focal_D*", and "Focal" is returned unchanged. Generated names therefore
     * never end in a suffix such as "_i", which this class itself appends.
     */
    private static String cleanFieldNameSuffix(String name) {

        for (String suffix : forbiddenFieldSuffixes) {
            if (StringUtils.endsWithIgnoreCase(name, suffix)) {
                String forbiddenFieldSuffixChar = "*";
                name = name + forbiddenFieldSuffixChar;
                return name;
            }
        }
        return name;
    }

    /**
     * Parses the value with the first pattern that matches the whole string, reading it as UTC.
     */
    private static Date parseDateUtc(String str, String[] patterns) throws ParseException {
        // The parser is set to UTC, so patterns without a zone read the value as UTC. In the ISO
        // pattern the 'Z' is quoted, so it is matched as a literal letter, not as a zone.
        SimpleDateFormat parser = new SimpleDateFormat();
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pos = new ParsePosition(0);
        for (String pattern : patterns) {
            parser.applyPattern(pattern);
            // The same ParsePosition is reset for each pattern. parse with a ParsePosition returns
            // null on failure instead of throwing.
            pos.setIndex(0);
            Date date = parser.parse(str, pos);
            // The length check rejects partial matches. For example, "2020-03-15 14:05:00" fails
            // the slash patterns and "dd MMM yyyy", then matches "yyyy-MM-dd HH:mm:ss" in full.
            if (date != null && pos.getIndex() == str.length()) {
                return date;
            }
        }
        // The error offset is -1 because no single pattern's failure position applies.
        throw new ParseException("Unable to parse the date: " + str, -1);
    }
}
