/*
 * Rebuilds a collection's search index by reading every authority, record and media from the
 * repository and saving each through the searcher, with one commit at the end. Authorities are
 * indexed first. Each record is then indexed with its draft flag, the authorities it embeds and
 * its linked media, and its linked media ids are struck from the collection's media list. Media
 * left on that list are indexed on their own with their owner as user. initialize, when indexAll
 * is set, rebuilds every known collection in name order.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.media.MediaServiceFacade;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class rebuild the SOLR index in a collection.
 * 
 * 
 */
public class SolrIndexRebuilder extends Editor  {

	private static final Logger logger = Logger.getLogger(SolrIndexRebuilder.class);
	private boolean indexAll;

	/**
	 * Based on collectionid, this method should rebuild the solr index table.
	 * 
	 * @param lunaCollectionId
	 * @param user
	 * @throws Exception
	 */
	public void rebuildIndex(LunaCollectionId lunaCollectionId, User user) throws Exception {
		//clear the media Cache
		mediaCache.clear();
		// Fetched before the validity check, so for an invalid collection the untrimmed list is
		// still indexed by the final loop.
		List<String> mediaIdList = this.getAllMediaIds(lunaCollectionId);
		if(user == null){
			user = new User();
		}
		if (lunaCollectionId.isValidCollection()) {
			List<String> authorityIdList = this.getAllAuthorityIds(lunaCollectionId);
			Schema schema = this.getSchema(lunaCollectionId);
			if (authorityIdList != null) {
				// A failure on one authority is logged and the loop goes on to the next.
				for (String authorityId : authorityIdList) {
					Record authorityRecord = null;
					try {
						authorityRecord = new Record(schema,authorityId,this.getRepository().getRecord(lunaCollectionId, Template.entityType.Independent,
										null, authorityId, user));
						if(authorityRecord != null){
							this.searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Independent,
									authorityId, authorityRecord, null, null, null,
									user, false);
						}
					} catch (Exception e) {
						logger.error("Error while indexing authority "  + authorityId + " in collection " + lunaCollectionId.toString(), e);
					}
				}
			}
			List<String> recordIdList = this.getAllRecordIds(lunaCollectionId);
			String start = schema.getTemplate().getPrimaryEntityName();
			boolean isDraft = false;
			boolean isMediaDraft = false;
			if (recordIdList != null) {
				for (String recordId : recordIdList) {
					try {
						// Reset per record: a non-null result from the four-argument lookup marks
						// it as draft, and the record is then reloaded with the three-argument
						// call and given that flag.
						isDraft = false;
						Record record = this.getRecord(lunaCollectionId, recordId, null, true);	
						if(record != null){
							isDraft = true;
						}
						record =  this.getRecord(lunaCollectionId, recordId, null);
						if(record != null){
							record.setDraft(isDraft);
							List<Element> creatorNodes = record.getDocument().selectNodes("//descendant-or-self::createdBy");
							// The same User is reused, so the first createdBy value becomes its
							// id, a non-numeric value falls back to 10, and a record with no
							// createdBy keeps the id left by the previous one.
							try{
								if(CollectionUtils.isNotEmpty(creatorNodes)){
									user.setId(Integer.parseInt(creatorNodes.get(0).getTextTrim()));
								}
								
							}catch(Exception e){
								logger.error("Error while getting user" + e);
								user.setId(10); 
							}
							// Walks the schema's independent entity definitions from last to first
							// and reindexes each authority the record embeds, skipping empty
							// entity elements and the template's primary entity.
							List<Element> indies   = schema.getDocument().selectNodes("//descendant-or-self::entity[@eType='" + Template.entityType.Independent.toString() + "']");
							for(int i = indies.size() - 1; i >= 0; i--){
								Element indy = indies.get(i);
								String eName = indy.attributeValue("name");
								for(Element entity: record.getDocument().selectNodes("//descendant-or-self::entity[@name='"+ eName + "']")){
									logger.info("saving indy:" + eName);
									if(entity.elements().size() == 0){
										continue;
									}
									if(!eName.equals(entity.attributeValue("name"))){
										continue;
									}
									if(eName.equals(start)){
										continue;
									}
									try {
										String id = "";
										Record oldRec = null;
										// An entity without an id leaves oldRec null, and a
										// FileNotFoundException on load is swallowed, so in both
										// cases nothing is saved.
										if(entity.attributeValue("id") != null){
											id = entity.attributeValue("id");
											try{
												oldRec = new Record(schema, id, getRepository().getRecord(lunaCollectionId, Template.entityType.Independent,
														null, entity.attributeValue("id"), user));
											}catch(FileNotFoundException fnf){								  
											}											
										}
										if(oldRec != null){
											this.searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Independent,
													id, oldRec, null, null, null, user, false);
										}
									} catch (Exception e) {
										logger.error(e);
									}
								}
							}
							List<String> linkedMediaIds = record.getMappedMedias();
							List<MediaVo> linkedMedias = null;
							//get the "InscribeMedia"
							if(CollectionUtils.isNotEmpty(linkedMediaIds)){
								// Removing linked ids here leaves only media not linked to any
								// record for the final loop.
								if(mediaIdList != null){
									mediaIdList.removeAll(linkedMediaIds);
								}
								linkedMedias = new ArrayList<MediaVo>(linkedMediaIds.size());
								for(String mediaId:linkedMediaIds){
									// A media is marked for commit only when the lookup with false
									// returns nothing; the copy fetched with true is the one
									// indexed. Example: found with false gives setCommit(false).
									isMediaDraft = false;
									MediaVo mediaXml =getMediaXml(lunaCollectionId,
											mediaId,false);
									if(mediaXml != null){
										isMediaDraft = true;
									} 
									mediaXml =getMediaXml(lunaCollectionId,
											mediaId,true);
									if(mediaXml != null){
										linkedMedias.add(mediaXml);
										mediaXml.setCommit(!isMediaDraft);
									}
								}
							}
							// linkedMedias is null when the record has no mapped media; any
							// failure for this record is logged and the next record is processed.
							this.searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Record, record.getId(), record, new ArrayList(), linkedMedias,
									null, user, false);
						}
					} catch (Exception e) {
						logger.error("Error while indexing the record", e);
					}
				}
			}
		}
		
		if(mediaIdList != null){
			for(String mediaId: mediaIdList){
				MediaVo mediaVo = getMediaXml(lunaCollectionId,mediaId,true);
				if(mediaVo!=null){
					try{
						try{
							// The owner string becomes the user id, or 0 when it is not a number.
							user.setId(Integer.parseInt(mediaVo.getOwner()));
						}catch(Exception e){
							user.setId(0);
						}
						this.searcher.saveMedia(lunaCollectionId, mediaId, mediaVo, user, false);
					}catch(Exception e){
						logger.error("Error while indexing media " + mediaId, e);
					}
				}
			}
		}		
		// A single commit covers every save made during the rebuild.
		this.searcher.commit(); 
	}

	/**
	 * get all the record id lists 
	 * @param lunaCollectionId
	 * @return
	 */
	private List<String> getAllRecordIds(LunaCollectionId lunaCollectionId) {		
		List<String> recordIdList = this.getRepository().getIds(lunaCollectionId, Template.entityType.Record);
		return recordIdList;
	}

	/**
	 * get all the Authority id lists 
	 * @param lunaCollectionId
	 * @return
	 */
	private List<String> getAllAuthorityIds(LunaCollectionId lunaCollectionId) {
		List<String> authorityIdList = this.getRepository().getIds(lunaCollectionId,
				Template.entityType.Independent);
		return authorityIdList;
	}
	
	/**
	 * get all the Media id lists 
	 * @param lunaCollectionId
	 * @return
	 */
	private List<String> getAllMediaIds(LunaCollectionId lunaCollectionId) {
		List<String> mediaIdList = this.getRepository().getIds(lunaCollectionId, Template.entityType.Media);
		return mediaIdList;
	}

	@Override
	public void initialize() {
		if(this.isIndexAll()){
			
			// The cached collection list is used first; the service's collections serve only when
			// the cache is null, and an empty or missing list ends the method.
			List<Collection> collectionList = getCollectionCache();				
			if(collectionList == null) {
				if (MediaServiceFacade.getInstance().getAllCollections() != null){
					collectionList = new ArrayList<Collection>(
							MediaServiceFacade.getInstance().getAllCollections()
									.values());
				}
			}
			if(collectionList == null || collectionList.isEmpty()){
				return;
			}
			CollectionUtil.sortCollectionByName(collectionList);	
			for(Collection lunaCollection: collectionList){
				// Passing null makes rebuildIndex create a fresh User per collection; a failing
				// collection is logged and the next one still runs.
				try { rebuildIndex(lunaCollection.getId(), null); }catch(Exception e){
					logger.error("Failed indexing collection " + lunaCollection.getId(), e);	
				}
			}
		}		
	}

	/**
	 * @return the indexAll
	 */
	public boolean isIndexAll() {
		return indexAll;
	}

	/**
	 * @param indexAll the indexAll to set
	 */
	public void setIndexAll(boolean indexAll) {
		this.indexAll = indexAll;
	}
}
