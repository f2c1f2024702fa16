/*
 * Static helpers that fill a thumbnail page's ModelAndView with labels, filters and batches,
 * paging, per-collection display fields and an allowCopyMove flag. Each reads from the Editor
 * service or from the session through SessionManager and writes model attributes or a result map.
 * No state is kept between calls beyond the two constants.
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
     * Upper bound on page links handed to PagedResults.
     */
    private static final int maximumNumberOfPages = 10;
    private static final Logger logger = Logger.getLogger(MediaThumbnailHelper.class);

    /**
     * Always adds labelEditList, labelList and filterList; batchList is added only for a non-null
     * collection id and a user with a positive id.
     */
    public static void fillMiscForThumbnailPage(ModelAndView mv, LunaCollectionId lunaCollectionId, User user, Editor inscribe) {     
        // Add Labels.        
        mv.addObject("labelEditList", inscribe.getLabelsForUserByType(user, Label.labelType.DEFAULT, Label.PERMISSION.EDIT));
        mv.addObject("labelList", inscribe.getLabelsForUserByType(user, Label.labelType.DEFAULT));

        mv.addObject("filterList", inscribe.getFilterQuickListForUser(user));
        
        if (lunaCollectionId != null && user != null && user.getId() > 0) {
            List<MediaBatch> allBatches = inscribe.getMediaBatches(lunaCollectionId, user);
            if (allBatches != null && !allBatches.isEmpty()) {
                // Leave out batches of type 2
                Iterator<MediaBatch> batchItr = allBatches.iterator();
                while (batchItr.hasNext()) {
                    MediaBatch next = batchItr.next();
                    // Removal goes through the iterator, since removing from the list inside this
                    // loop would throw ConcurrentModificationException.
                    if (next.getBatchType() == 2) {
                        batchItr.remove();
                    }
                }                
                
            }
            
            // May be null or empty when no batches exist or every one was of type 2.
            mv.addObject("batchList", allBatches);
        }
    }
    
    /**
     * The page size comes from the session and the total from the search result.
     */
    public static void setPaging(InscribeMediaSearchResult searchResult, ModelAndView mv, HttpServletRequest request) {
    	// set paged results
    	PagedResults pagedResults = new PagedResults(maximumNumberOfPages,SessionManager.getPageSize(request));
    	pagedResults.initialize(request, searchResult.getTotalResults());
    	mv.addObject("pagedResults", pagedResults);
    }
    
    /**
     * With no collection id, maps each collection in the session context to at most its first
     * three thumbnail fields and skips collections with none; e.g. five fields give fields 0 to 2,
     * and two fields give both. With an id, that id maps to its full list, which may be null.
     */
    public static Map<LunaCollectionId, List<String>> getDisplayFields(LunaCollectionId lunaCollectionId, HttpServletRequest request) {
        Map<LunaCollectionId, List<String>> collectionDisplayFields = new HashMap<LunaCollectionId, List<String>>();
    	// For display and search fields, use LunaCollectionId of collection
    	// or use all collection which user has access
    	if (lunaCollectionId == null) {			
			List<LunaCollectionId> userCollectionIds = SessionManager.getLunaCollectionIdsInContext(request);        			
			if (userCollectionIds != null) {
			    for (LunaCollectionId userCollId : userCollectionIds) {			    
    			    List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, userCollId);
    			    if (CollectionUtils.isNotEmpty(userThumbnailFields)) {
    			        collectionDisplayFields.put(userCollId, userThumbnailFields.subList(0, (userThumbnailFields.size() < 3) ? userThumbnailFields.size() : 3));
        			}
			    }
			}
		} else {
			collectionDisplayFields.put(lunaCollectionId, SessionManager.getUserThumbnailFields(request, lunaCollectionId));
		}  	
    	
    	return collectionDisplayFields;
    }
    
    public static void setFlagForCopyMove(InscribeMediaSearchResult searchResult, ModelAndView mv, Editor inscribe) {
		// check for copy/move support
		try {
		    if (searchResult != null && searchResult.getTotalResults() > 0) {
		        MediaManagerDAO mediaManager = inscribe.getMediaManager();
		        int i = searchResult.getMediaList().size();
		        boolean mediaFound = false;
		        while (!mediaFound && i > 0) {
		            InscribeMedia media = (InscribeMedia) searchResult.getMediaList().get(--i);            
		            if (media.getMediaId() > 0) {
		                mediaFound = true;
		                String largestUrl = media.getLargestUrlAvailable();
		                if (StringUtils.isEmpty(largestUrl)) {
		                    MediaVo thisMedia = inscribe.getMediaXml(media.getLunaCollectionId(), String.valueOf(media.getMediaId()), true);
		                    // The pre-decrement tries sizes 4, 3, 2, 1 and 0 in turn and stops at
		                    // the first non-empty URL.
		                    int j=5;
		                    while (StringUtils.isEmpty(largestUrl) && j > 0) {
		                        largestUrl = thisMedia.getUrlSize(--j);
		                    }
		                
		                    if (StringUtils.isNotEmpty(largestUrl)) {
		                        largestUrl = MediaVo.fillSpsInUrl(largestUrl, CollectionService.getCollectionById(media.getLunaCollectionId()));
		                    }
		                }
		            
		                if (getDomainName(largestUrl).startsWith(getDomainName(mediaManager.getBaseMediaURL()))) {
		                    mv.addObject("allowCopyMove", true);
		                }
		            }
		        }    
		    }
		} catch (Exception e) {
		    logger.error("Checking to see if move/copy is valid failed", e);
		}
    }
    
    private static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
}
