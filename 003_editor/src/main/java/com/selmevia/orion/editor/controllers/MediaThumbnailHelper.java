/*
 * Static helpers fill a ModelAndView for a media thumbnail page: label, filter and batch lists,
 * paging data, the fields to display for each collection, and an allowCopyMove flag. Display
 * fields and page size come from the session through SessionManager. The copy/move flag compares
 * the host of one saved media item's URL with the host of the media manager's base URL. The only
 * shared state is the page-link limit and the logger, so the methods can be called in any order.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class MediaThumbnailHelper {

  /**
   * The page-link limit handed to each PagedResults.
   */
  private final static int maximumNumberOfPages = 10;

  private static final Logger logger = Logger.getLogger(MediaThumbnailHelper.class);

  /**
   * Labels and filters are always added. Batches are added only when a collection id is given and
   * the user has a positive id.
   */
  public static void fillMiscForThumbnailPage(ModelAndView mv, LunaCollectionId lunaCollectionId, User user, Editor inscribe) {
    mv.addObject("labelEditList", inscribe.getLabelsForUserByType(user, Label.labelType.DEFAULT, Label.PERMISSION.EDIT));
    mv.addObject("labelList", inscribe.getLabelsForUserByType(user, Label.labelType.DEFAULT));

    mv.addObject("filterList", inscribe.getFilterQuickListForUser(user));

    if (lunaCollectionId != null && user != null && user.getId() > 0) {
      List<MediaBatch> allBatches = inscribe.getMediaBatches(lunaCollectionId, user);

      // don't include batches that are templates
      if (allBatches != null && !allBatches.isEmpty()) {
        Iterator<MediaBatch> batchItr = allBatches.iterator();
        while (batchItr.hasNext()) {
          // Batches of type 2 are removed in place through the iterator, which avoids a
          // ConcurrentModificationException. This changes the list returned by getMediaBatches.
          if (batchItr.next().getBatchType() == 2) {
            batchItr.remove();
          }
        }
      }

      mv.addObject("batchList", allBatches);

    }
  }

  public static void setPaging(final InscribeMediaSearchResult searchResult, final ModelAndView mv, final HttpServletRequest request) {

    // The page size is taken from the session, and the total count decides how many pages exist.
    PagedResults pagedResults = new PagedResults(maximumNumberOfPages, SessionManager.getPageSize(request));
    pagedResults.initialize(request, searchResult.getTotalResults());
    mv.addObject("pagedResults", pagedResults);

  }

  /**
   * With no collection id, each collection in context with non-empty fields gets at most its first
   * three. A list of 5 becomes subList(0,3) and a list of 2 stays subList(0,2). These are views of
   * the session lists, not copies. With an id, that collection's full list is stored even when it
   * is null or empty.
   */
  public static Map<LunaCollectionId, List<String>> getDisplayFields(final LunaCollectionId lunaCollectionId, final HttpServletRequest request) {

    final Map<LunaCollectionId, List<String>> collectionDisplayFields = new HashMap<LunaCollectionId, List<String>>();

    if (lunaCollectionId == null) {

      final List<LunaCollectionId> userCollectionIds = SessionManager.getLunaCollectionIdsInContext(request);

      if (userCollectionIds != null) {

        for (final LunaCollectionId userCollId : userCollectionIds) {

          final List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, userCollId);

          if (CollectionUtils.isNotEmpty(userThumbnailFields)) {
            collectionDisplayFields.put(userCollId, userThumbnailFields.subList(0, userThumbnailFields.size() < 3 ? userThumbnailFields.size() : 3));
          }
        }
      }

    } else {

      collectionDisplayFields.put(lunaCollectionId, SessionManager.getUserThumbnailFields(request, lunaCollectionId));

    }

    return collectionDisplayFields;
  }

  // Sets allowCopyMove if the existing media files are on the media manager's domain
  public static void setFlagForCopyMove(InscribeMediaSearchResult searchResult, ModelAndView mv, Editor inscribe) {
    try {
      // get media repository from the media URL
      if (searchResult != null && searchResult.getTotalResults() > 0) {
        MediaManagerDAO mediaManager = inscribe.getMediaManager();
        int i = searchResult.getMediaList().size();
        boolean mediaFound = false;
        // find the last media record that has already been saved
        while (!mediaFound && i > 0) {
          InscribeMedia media = searchResult.getMediaList().get(--i);
          if (media.getMediaId() > 0) {
            // get the URL for this media, falling back to the smaller sizes
            mediaFound = true;
            String largestUrl = media.getLargestUrlAvailable();
            if (StringUtils.isEmpty(largestUrl)) {
              MediaVo thisMedia = inscribe
                          .getMediaXml(media.getLunaCollectionId(), String.valueOf(media.getMediaId()), true);
              // The loop pre-decrements j, so sizes 4, 3, 2, 1 and 0 are tried in turn until a
              // non-empty URL comes back. After getUrlSize(0), j is 0 and the loop exits.
              int j = 5;
              while (StringUtils.isEmpty(largestUrl)) {
                if (j == 0) {
                  break;
                }
                largestUrl = thisMedia.getUrlSize(--j); // decrement j as well
              }
              // fill sps in URL
              if (StringUtils.isNotEmpty(largestUrl)) {
                largestUrl = MediaVo.fillSpsInUrl(largestUrl, CollectionService.getCollectionById(media.getLunaCollectionId()));
              }
            }
            // The flag is set only when the hosts match. Otherwise the attribute is absent, not
            // false.
            if (getDomainName(largestUrl).startsWith(getDomainName(mediaManager.getBaseMediaURL()))) {
              mv.addObject("allowCopyMove", true);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as a malformed URL or a null result from getMediaXml, is only logged and
      // leaves the flag unset.
      logger.error("Checking to see if move/copy is valid failed", e);
    }
  }

  private static String getDomainName(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String domain = uri.getHost();
    if (domain == null) {
      return "";
    }
    return domain.startsWith("www.") ? domain.substring(4) : domain;
  }
}
