/*
 * Regenerates the text of book media, either for one given collection or for every non-default
 * collection when rebuildAll is set. Media ids are found with an index search on the media-type
 * field. Each id's media XML is loaded and turned into a directory path "BOOK/<lps><parent of URL
 * remainder>". The list of paths is passed to the media generator's processBookTextOnly.
 * initialize does nothing, so work happens only through rebuildBooks.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BookSearchTextRebuilder extends Editor {

  private static final Logger logger = Logger.getLogger(BookSearchTextRebuilder.class);

  /**
   * Chooses the branch in rebuildBooks; false by default, so only the collection passed in is
   * processed.
   */
  private boolean rebuildAll = false;

  @Override
  public void initialize() {

  }

  /**
   * When rebuildAll is true the argument is ignored.
   */
  public void rebuildBooks(Collection lunaCollection) {
    if (rebuildAll) {
      fixAllBooks();
    } else {
      fixBooks(lunaCollection);
    }
  }

  private void fixAllBooks() {
    List<Collection> collectionList = getCollectionCache();
    // Only a null cache falls back to the facade's collection map; an empty cached list is kept
    // and nothing is processed.
    if (collectionList == null && MediaServiceFacade.getInstance().getAllCollections() != null) {
        collectionList = new ArrayList<Collection>(MediaServiceFacade.getInstance().getAllCollections()
      .values());
    }
    if (collectionList != null && !collectionList.isEmpty()) {
      // Sorting makes collections run in name order.
      CollectionUtil.sortCollectionByName(collectionList);
      for (Collection lunaCollection : collectionList) {
        // Default collections are never rebuilt in the all-collections mode.
        if (lunaCollection.isDefault()) {
          continue;
        }
        fixBooks(lunaCollection);
      }
    }
  }

  private void fixBooks(Collection lunaCollection) {
    List<String> bookDirs = getBookListByCollection(lunaCollection);
    getMediaGenerator().processBookTextOnly(lunaCollection, bookDirs);
  }

  private List<String> getBookListByCollection(Collection lunaCollection) {
    List<String> bookDirList = new ArrayList<>();

    try {
      Set<String> bookIds = findAllBookMedias(lunaCollection.getId());
      if (bookIds != null && !bookIds.isEmpty()) {
        for (String id : bookIds) {
          MediaVo media = getMediaXml(lunaCollection.getId(), id, true);
          if (media != null) {
            // Media without a URL at size 3, or whose URL starts with "http", are logged and
            // skipped.
            if (media.getUrlSize(3) == null) {
              logger.error("Book url is not available for media ID: " + media.getId());
              continue;
            }
            if (media.getUrlSize(3).startsWith("http")) {
              logger.error("Book url is invalid: " + media.getUrlSize(3));
              continue;
            }

            String lps = media.getLpsValue();
            // The path is the URL text after the first occurrence of the lps value. For URL
            // "/data/L1/x/y/p.pdf" and lps "L1" it is "/x/y/p.pdf"; the parent "/x/y" gives
            // "BOOK/L1/x/y" on a '/' separator.
            String path = media.getUrlSize(3).substring(
              media.getUrlSize(3).indexOf(media.getLpsValue()) + media.getLpsValue().length());
            bookDirList.add("BOOK" + File.separator + lps + new File(path).getParent().toString());
          }
        }
      }
      getMediaGenerator().processBookTextOnly(lunaCollection, bookDirList);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bookDirList;
  }

  private Set<String> findAllBookMedias(LunaCollectionId lunaCollectionId) {

    // Stays null when the search returns null or throws; when there are no hits it becomes an
    // empty set. The caller checks both cases.
    Set<String> bookMediaIds = null;
    List<String> fields = new ArrayList<>();
    fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
    try {
      // Only the internal media id field is requested for each hit.
      SearchResponseDAO results =
        findRecords(lunaCollectionId, null, null, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString() + ": "
          + 7, fields, null, null);
      if (results != null) {
        bookMediaIds = new HashSet<String>();
        int n = results.size();
        for (int i = 0; i < n; i++) {
          // Each hit holds its media id as a list, and the first element is taken; the HashSet
          // drops repeated ids.
          @SuppressWarnings("unchecked")
          String mediaId = (String) ((List) results.getResults(i).get(
            SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
          bookMediaIds.add(mediaId);
        }
      }
    } catch (Exception e) {
      logger.error("Error while searching for books", e);
    }
    return bookMediaIds;
  }


  public boolean isRebuildAll() {
    return rebuildAll;
  }

  public void setRebuildAll(boolean rebuildAll) {
    this.rebuildAll = rebuildAll;
  }


}
