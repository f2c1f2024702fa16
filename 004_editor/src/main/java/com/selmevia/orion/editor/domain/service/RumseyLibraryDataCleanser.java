/*
 * Finds authority records in a collection whose content digest matches other authorities, keeps
 * one of each matching group, points records at it, and deletes the others. For each authority id
 * it loads the record, hashes its document with CollectionTools.encrypt and searches independent
 * entities carrying that digest. Among the hits, the one referenced by the most records is kept.
 * Each other hit has its references rewritten in every record that uses it; those records are
 * resaved with their linked media and committed, and then the duplicate is deleted. An authority
 * with no digest hit is resaved as is, and initialize runs the pass only when the clean flag was
 * set beforehand.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class edits the Authority records. If there are any duplicate records in authority ,this
 * class removes the duplicate entries and replaces it with the authority that is used
 * by the largest number of records
 * 
 */
public class RumseyLibraryDataCleanser extends Editor {

	private static final Logger logger = Logger.getLogger(RumseyLibraryDataCleanser.class);
	/**
	 * Defaults to false, so initialize does nothing unless setClean(true) is called before it.
	 */
	private boolean clean = false;

	/**
	 * go through the records in the collectionId and remove the duplicate authority which matches
	 * to same content
	 * 
	 * @param lunaCollectionId
	 * @throws Exception
	 */
	public void removeDuplicateAuthorities(LunaCollectionId lunaCollectionId) throws Exception {
		// An invalid collection skips all work; only the closing log line runs.
		if (lunaCollectionId.isValidCollection()) {
			List<String> authorityIdList =
					this.getRepository()
							.getIds(lunaCollectionId, Template.entityType.Independent);
			Schema schema = this.getSchema(lunaCollectionId);
			// One default User is used for every read, save and delete in the pass.
			User user = new User();
			if (authorityIdList != null) {
				logger.error(">>>>>>>>>>>>>>>>>>> Starting clean up for "
						+ authorityIdList.size() + " authorities");
				Iterator<String> authorityIdListItr = authorityIdList.iterator();
				// Limits the digest search hits to the _ID field, which is all the selection loops
				// read.
				List<String> authorityIdFields = new ArrayList<String>(1);
				authorityIdFields.add(SearchDAO.INTERNAL._ID.toString());
				List<String> recordIdFields = new ArrayList<String>(1);
				recordIdFields.add(SearchDAO.INTERNAL._RECORDID.toString());
				while (authorityIdListItr.hasNext()) {
					String authorityId = authorityIdListItr.next();
					Record authorityRecord = null;
					try {
						authorityRecord =
								getRecord(lunaCollectionId, Template.entityType.Independent, null,
										authorityId, user, -1);
						// An id whose record comes back null is skipped; a FileNotFoundException
						// anywhere in this body is caught below and also moves on to the next id.
						if (authorityRecord == null) {
							continue;
						}
						String dig = CollectionTools.encrypt(authorityRecord.getDocument());
						SearchResponseDAO authorityResult =
								findRecords(lunaCollectionId, Template.entityType.Independent, null,
										SearchDAO.INTERNAL._DIGEST.toString() + ":\"" + dig + "\" ",
										authorityIdFields, null, null, 0, -1);
						if (authorityResult != null && authorityResult.size() > 0) {
							String firstCorrectMatchingAuthorityId = null;
							int lastMaxRecordCount = 0;
							int n = authorityResult.size();
							// Keeps the hit referenced by the most records, and because the test
							// is <= a tie goes to the later hit. Example: A with 3 records, B with
							// 5 and C with 5 make A, then B, then C the kept id.
							for (int j = 0; j < n; j++) {
								Map<String, Collection<Object>> thisAuthority =
										authorityResult.getResults(j);
								ArrayList<Object> eid =
										(ArrayList<Object>) thisAuthority
												.get(SearchDAO.INTERNAL._ID.toString());
								String entityId1 =
										CollectionTools.getAuthorityId(eid.get(0).toString());
								// Only totalNumFound of this query is read; its result rows are
								// ignored.
								SearchResponseDAO recordCountsWithThisAuthority =
										findRecords(
												schema.getLunaCollectionId(),
												null,
												null,
												SearchDAO.INTERNAL._RELATED_ENTITY.toString()
														+ ":"
														+ SolrRepositorySearcher
																.escapeCollectionSeparator(CollectionTools
																		.constructAuthorityId(
																				lunaCollectionId,
																				entityId1)),
												recordIdFields, null, null, 0, 1);
								if (lastMaxRecordCount <= recordCountsWithThisAuthority
										.totalNumFound()) {
									firstCorrectMatchingAuthorityId = entityId1;
									lastMaxRecordCount =
											recordCountsWithThisAuthority.totalNumFound();
								}

								if (firstCorrectMatchingAuthorityId == null) {
									firstCorrectMatchingAuthorityId = entityId1;
								}
							}

							int n1 = authorityResult.size();
							for (int j = 0; j < n1; j++) {
								Map<String, Collection<Object>> thisAuthority =
										authorityResult.getResults(j);
								ArrayList<Object> eid =
										(ArrayList<Object>) thisAuthority
												.get(SearchDAO.INTERNAL._ID.toString());
								String entityId1 =
										CollectionTools.getAuthorityId(eid.get(0).toString());
								// The kept id is non-null here because the first loop ran at least
								// once and assigned it; every other hit is treated as a duplicate.
								if (!firstCorrectMatchingAuthorityId.equals(entityId1)) {
									SearchResponseDAO recordsWithThisAuthority =
											findRecords(
													schema.getLunaCollectionId(),
													null,
													null,
													SearchDAO.INTERNAL._RELATED_ENTITY.toString()
															+ ":"
															+ SolrRepositorySearcher
																	.escapeCollectionSeparator(CollectionTools
																			.constructAuthorityId(
																					lunaCollectionId,
																					entityId1)),
													recordIdFields, null, null, 0, -1);
									if (recordsWithThisAuthority != null
											&& recordsWithThisAuthority.size() > 0) {
										logger.info("cleaning up the duplicate " + authorityId
												+ ". Fixing the ref in records");
										// A set, so each referencing record is loaded, rewritten
										// and saved once even if it appears in several hits.
										Set<String> recordIds = new HashSet<String>();
										for (int i = 0; i < recordsWithThisAuthority.size(); i++) {
											Map<String, Collection<Object>> eachResult =
													recordsWithThisAuthority.getResults(i);
											String eId =
													(String) ((List) eachResult
															.get(SearchDAO.INTERNAL._RECORDID
																	.toString())).get(0);
											recordIds.add(eId);
										}
										for (String recId : recordIds) {
											Record record =
													getRecord(schema.getLunaCollectionId(), recId,
															user);
											// Only entity elements nested as
											// entityList/entity/entity with the duplicate's id are
											// rewritten; a reference placed elsewhere in the
											// document keeps the old id.
											List<Element> entities =
													record.getDocument()
															.selectNodes(
																	"//entityList/entity/entity[@id='"
																			+ entityId1 + "']");
											if (entities != null) {
												for (Element thisEntity : entities) {
													logger.info("cleaning up the duplicate "
															+ authorityId
															+ ". Replacing the ref in record as "
															+ firstCorrectMatchingAuthorityId);
													thisEntity.addAttribute("id",
															firstCorrectMatchingAuthorityId);
												}
											}
											// Mapped media are loaded and passed to the save so
											// the record keeps its media links; linkedMedias stays
											// null when there are none, and media that fail to
											// load are left out.
											List<String> mediaIds = record.getMappedMedias();
											List<MediaVo> linkedMedias = null;
											if (CollectionUtils.isNotEmpty(mediaIds)) {
												linkedMedias = new ArrayList<MediaVo>(
														mediaIds.size());
												for (String mediaId : mediaIds) {
													MediaVo mediaXml =
															getMediaXml(lunaCollectionId, mediaId,
																	true);
													if (mediaXml != null) {
														linkedMedias.add(mediaXml);
													}
												}
											}
											saveRecordInternal(schema, Template.entityType.Record,
													record.getId(), record,
													new ArrayList<>(),
													linkedMedias, user, "Authority cleanser", false,
													true);
											// Commits after each record, so rewritten references
											// are in the index before the duplicate is deleted
											// below.
											commitIndex();
										}
									}
									logger.info("removing the authority id " + entityId1);
									// The duplicate is deleted even when no record referenced it.
									deleteRecord(schema.getLunaCollectionId(),
											Template.entityType.Independent, entityId1, user);
									commitIndex();
								}
							}
						} else {
							// No digest hit, so the authority is saved again unchanged.
							logger.info("resaving the authority id " + authorityId);
							saveRecordInternal(schema, Template.entityType.Independent, authorityId,
									authorityRecord, null, null, user, "Authority cleanup", false,
									true);
							commitIndex();
						}
					} catch (FileNotFoundException fnf) {

					}
				}
			}
		}
		logger.error(">>>>>>>>>>>>>>>>>>> Finished clean up for  authorities");
	}

	@Override
	public void initialize() {
		// Runs the pass on one fixed collection id; any exception is logged and initialize returns
		// normally.
		if(this.clean){
			try { removeDuplicateAuthorities(new LunaCollectionId("RUMSEY~8~1")); }catch(Exception e){
				logger.error("Failed indexing collection ", e);	
			}
		}
	}

	/**
	 * @return the clean
	 */
	public boolean isClean() {
		return clean;
	}

	/**
	 * @param clean the clean to set
	 */
	public void setClean(boolean clean) {
		this.clean = clean;
	}
	

}
