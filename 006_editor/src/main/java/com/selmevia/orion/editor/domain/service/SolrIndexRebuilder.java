/*
 * Rebuilds the search index of a collection through searcher in three passes. The first pass saves
 * every authority record. The second saves each record along with the stored authority records of
 * its embedded independent entities and its linked media. The third saves media left unlinked to
 * any record. mediaCache is cleared on entry, and one User object is reused, with its id reset
 * before each save from the record's createdBy or the media's owner. The index is committed after
 * every COMMIT_INTERVAL saves and once at the end. initialize runs this for every collection when
 * indexAll is set.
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

public class SolrIndexRebuilder extends Editor {

  private static final Logger logger = Logger.getLogger(SolrIndexRebuilder.class);

  /**
   * Read only by initialize; false by default, so nothing is rebuilt at startup.
   */
  private boolean indexAll;

  private static final int COMMIT_INTERVAL = 500;

  public void rebuildIndex(LunaCollectionId lunaCollectionId, User user) throws Exception {
    mediaCache.clear();
    // Fetched before the validity check, so the media pass runs even for an invalid collection.
    List<String> mediaIdList = getAllMediaIds(lunaCollectionId);
    if (user == null) {
      user = new User();
    }
    // Authority and record passes run only for a valid collection.
    if (lunaCollectionId.isValidCollection()) {
      List<String> authorityIdList = getAllAuthorityIds(lunaCollectionId);
      Schema schema = getSchema(lunaCollectionId);

      if (authorityIdList != null) {
        for (String authorityId : authorityIdList) {
          Record authorityRecord = null;
          try {
            // A failure on one authority is logged and the loop moves on to the next.
            authorityRecord =
              new Record(schema, authorityId, getRepository().getRecord(lunaCollectionId,
                Template.entityType.Independent, null, authorityId, user));
            if (authorityRecord != null) {
              searcher.saveRecord(lunaCollectionId, schema.getTemplate(),
                Template.entityType.Independent, authorityId, authorityRecord, null, null, null, user, false);
            }
          } catch (Exception e) {
            logger.error(
              "Error while indexing authority " + authorityId + " in collection " + lunaCollectionId.toString(), e);
          }

        }
      }
      // start indexing record
      List<String> recordIdList = getAllRecordIds(lunaCollectionId);
      String start = schema.getTemplate().getPrimaryEntityName();
      boolean isDraft = false;
      boolean isMediaDraft = false;
      if (recordIdList != null) {
        int j = 0;
        for (String recordId : recordIdList) {
          try {
            isDraft = false;
            // A non-null result from this lookup marks the record as draft; the record indexed is
            // the one loaded just after.
            Record record = getRecord(lunaCollectionId, recordId, null, true);
            if (record != null) {
              isDraft = true;
            }
            record = getRecord(lunaCollectionId, recordId, null);
            if (record != null) {
              record.setDraft(isDraft);

              List<Element> creatorNodes =
                record.getDocument().selectNodes("//descendant-or-self::createdBy");
              try {
                if (CollectionUtils.isNotEmpty(creatorNodes)) {
                  // Takes the creator id from the first createdBy node. A parse failure sets 10,
                  // and with no node the id from the previous item stays.
                  user.setId(Integer.parseInt(creatorNodes.get(0).getTextTrim()));
                }
              } catch (Exception e) {
                logger.error("Error while getting user" + e);
                user.setId(10);
              }
              List<Element> indies =
                schema.getDocument().selectNodes(
                  "//descendant-or-self::entity[@eType='" + Template.entityType.Independent.toString() + "']");

              // Independent entity definitions from the schema are walked from last to first.
              for (int i = indies.size() - 1; i >= 0; i--) {
                Element indy = indies.get(i);
                String eName = indy.attributeValue("name");

                List<Element> indyEntities =
                  record.getDocument().selectNodes("//descendant-or-self::entity[@name='" + eName + "']");

                for (Element entity : indyEntities) {
                  logger.info("saving indy:" + eName);
                  // Only non-empty entities carrying an id lead to a lookup. A
                  // FileNotFoundException means no stored authority, so that entity is not
                  // indexed.
                  if (entity.elements().size() != 0 && eName.equals(entity.attributeValue("name"))) {
                    if (!eName.equals(start)) {
                      try {
                        String id = "";
                        Record oldRec = null;
                        if (entity.attributeValue("id") != null) {
                          id = entity.attributeValue("id");
                          try {
                            oldRec =
                              new Record(schema, id, getRepository().getRecord(
                                lunaCollectionId, Template.entityType.Independent, null, entity.attributeValue("id"), user));
                          } catch (FileNotFoundException fnf) {
                            // no stored authority record: nothing to index
                          }
                        }

                        if (oldRec != null) {
                          searcher.saveRecord(lunaCollectionId, schema.getTemplate(),
                            Template.entityType.Independent, id, oldRec, null, null, null, user, false);
                        }
                      } catch (Exception e) {
                        logger.error(e);
                      }
                    }
                  }
                }
              }
              List<MediaVo> linkedMedias;
              List<String> linkedMediaIds = record.getMappedMedias();
              linkedMedias = null;
              MediaVo mediaXml;
              if (CollectionUtils.isNotEmpty(linkedMediaIds)) {
                // Linked ids leave mediaIdList so the media pass does not save them again; with
                // media [m1,m2,m3] and m2 linked, m1 and m3 remain.
                mediaIdList.removeAll(linkedMediaIds);
                linkedMedias = new ArrayList<MediaVo>(linkedMediaIds.size());
                for (String mediaId : linkedMediaIds) {
                  isMediaDraft = false;
                  mediaXml = getMediaXml(lunaCollectionId, mediaId, false); //gets drafts only
                  if (mediaXml != null) {
                    isMediaDraft = true;
                  }
                  mediaXml = getMediaXml(lunaCollectionId, mediaId, true); //gets commited
                  if (mediaXml != null) {
                    linkedMedias.add(mediaXml);
                    // Media that also have a draft version are marked uncommitted.
                    mediaXml.setCommit(!isMediaDraft);
                  }
                }
              }
              // linkedMedias stays null for a record without mapped media.
              searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Record,
                record.getId(), record, new ArrayList<String>(), linkedMedias, null, user, false);
              j++;
            }
          } catch (Exception e) {
            logger.error("Error while indexing the record", e);
          }
          // Checked after every record, failed ones included: while j is still 0 each failure
          // commits, and a failure right after the 500th save commits again.
          if (j % COMMIT_INTERVAL == 0) {
            searcher.commit();
          }
        }
      }
    }
    if (mediaIdList != null) {
      int j = 0;
      for (String mediaId : mediaIdList) {
        MediaVo mediaVo = getMediaXml(lunaCollectionId, mediaId, true);
        if (mediaVo != null) {
          try {
            try {
              // A missing or non-numeric owner sets user id 0.
              user.setId(Integer.parseInt(mediaVo.getOwner()));
            } catch (Exception e) {
              user.setId(0);
            }
            searcher.saveMedia(lunaCollectionId, mediaId, mediaVo, user, false);
            j++;

          } catch (Exception e) {
            logger.error("Error while indexing media " + mediaId, e);
          }
        }
        if (j % COMMIT_INTERVAL == 0) {
          searcher.commit();
        }
      }
    }
    // Commits whatever remains since the last interval commit; 1203 saved records give commits at
    // 500, at 1000 and here.
    searcher.commit();
  }

  private List<String> getAllRecordIds(LunaCollectionId lunaCollectionId) {
    return getRepository().getIds(lunaCollectionId, com.selmevia.orion.editor.domain.Template.entityType.Record);
  }

  private List<String> getAllAuthorityIds(LunaCollectionId lunaCollectionId) {

    return getRepository().getIds(lunaCollectionId, com.selmevia.orion.editor.domain.Template.entityType.Independent);
  }

  private List<String> getAllMediaIds(LunaCollectionId lunaCollectionId) {
    return getRepository().getIds(lunaCollectionId, com.selmevia.orion.editor.domain.Template.entityType.Media);
  }

  @Override
  public void initialize() {
    // Each collection is rebuilt with a new User, and a failure is logged per collection so the
    // rest still run; default collections are not skipped here.
    if (isIndexAll()) {
      List<Collection> collectionList = getCollectionCache();
      if (collectionList == null && MediaServiceFacade.getInstance().getAllCollections() != null) {
          collectionList = new ArrayList<Collection>(MediaServiceFacade.getInstance().getAllCollections()
          .values());
      }
      if (collectionList != null && !collectionList.isEmpty()) {
        CollectionUtil.sortCollectionByName(collectionList);
        for (Collection lunaCollection : collectionList) {
          try {
            rebuildIndex(lunaCollection.getId(), null);
          } catch (Exception e) {
            logger.error("Failed indexing collection " + lunaCollection.getId(), e);
          }
        }
      }
    }
  }

  public boolean isIndexAll() {
    return indexAll;
  }

  public void setIndexAll(boolean indexAll) {
    this.indexAll = indexAll;
  }
}
