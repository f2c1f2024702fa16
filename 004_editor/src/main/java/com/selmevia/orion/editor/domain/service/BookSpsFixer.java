/*
 * Rewrites the stored file name of book media in every non-default collection, but only when
 * fixBookSps is set before initialize runs. Collections are taken in name order, and for each one
 * SpsFixer.addCollectionBookSps is called and the index is searched for media of type 7. Each
 * hit's media XML is loaded, and the fileName of its mediaInfo whose resolutionSize is 3 is cut
 * down relative to a matching sps URL. The record is then saved to the repository and reindexed,
 * with one index commit after all media of the collection. Errors are logged per collection and
 * per media, so one failure does not stop the run.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.SpsFixer;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Fixes the sps url of book medias.
 * 
 */
public class BookSpsFixer extends Editor {
    private static final Logger logger = Logger.getLogger(BookSpsFixer.class);

    private boolean fixBookSps;
    
    
    public BookSpsFixer() {
    }


    @Override
    public void initialize() {
        // Nothing runs unless setFixBookSps(true) was called before initialize.
        if(this.fixBookSps){
            fixbBooksUrlInLibrary();
        }
    }


    public void fixbBooksUrlInLibrary() {
        // The collection cache is preferred; the facade's full collection map is read only when
        // the cache is null, and an empty cache is not replaced.
        List<Collection> collectionList = this.getCollectionCache();
        if (collectionList == null && MediaServiceFacade.getInstance().getAllCollections() != null) {
            collectionList = new ArrayList<Collection>(MediaServiceFacade.getInstance().getAllCollections().values());
        }

        if (collectionList == null || collectionList.isEmpty()) {
            return;
        }
        CollectionUtil.sortCollectionByName(collectionList);

        for (Collection lunaCollection : collectionList) {
            
            if(lunaCollection.isDefault()){
                continue;
            }

            // An exception in one collection is logged and the loop goes on to the next
            // collection.
            try {
                SpsFixer.addCollectionBookSps(lunaCollection);
                Set<String> bookIds = findAllBookMedias(lunaCollection);
                
                if(bookIds == null || bookIds.isEmpty()){
                    //none in this collection.
                    continue;
                }
                
                updateSpsInRepository(lunaCollection, bookIds);

            } catch (Exception e) {
                logger.error("Failed indexing collection " + lunaCollection.getId(), e);
            }
        }

    }

    
    
    private Set<String> findAllBookMedias(Collection lunaCollection) {
        
        // Stays null when the search throws or returns null; the caller treats null the same as an
        // empty set.
        Set<String> bookMediaIds = null;
        List<String> fields = new ArrayList<String>();
        // Only the internal media id field is requested, since that is the only field the loop
        // reads.
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());

        try {
            // media type 7 is book
            SearchResponseDAO results = this.findRecords(lunaCollection.getId(), null, null, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString() + 
                    ": " + 7, fields, null, null);
            
            if(results != null){
                bookMediaIds = new HashSet<String>();
                
                int n = results.size();
                for(int i=0; i<n; i++){
                    
                    // Each result holds the field as a list and only its first value is used; the
                    // set drops any id returned twice.
                    String mediaId = (String) ((List) results.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
                    bookMediaIds.add(mediaId);
                }
            }
           
        } catch (Exception e) {
            logger.error("Error while searching for books", e);
        }
        
        
        return bookMediaIds;
    }


    private void updateSpsInRepository(Collection lunaCollection, Set<String> bookMediaIds) {
        
        List<MediaVo> bookMediaList = new ArrayList<MediaVo>();
        
        for(String mediaId : bookMediaIds){
            try {
            
                // When the lookup with the flag false yields null it is retried with the flag
                // true; media still null after both is skipped.
                MediaVo bookMedia = this.getMediaXml(lunaCollection.getId(), mediaId, false);
                
                if(bookMedia == null){
                    bookMedia = this.getMediaXml(lunaCollection.getId(), mediaId, true);
                }
                
                if(bookMedia == null){
                    continue;
                }
                
                String lpsDir = bookMedia.getLpsValue();

                // Only the first mediaInfo with resolutionSize 3 is changed; media without one is
                // skipped.
                Node resInfo = bookMedia.getDocument().selectSingleNode("//descendant-or-self::mediaInfo[resolutionSize=3]");
                if(resInfo == null){
                    continue;
                }
                
                Node spsNumNode = ((Element)resInfo).element("spsNum");
                // spsNum defaults to 1 and stays 1 when the text is not an integer, so in that
                // case the node is later written back as 1.
                int spsNum = 1;
                if(spsNumNode != null){
                    try{
                        spsNum = Integer.parseInt(spsNumNode.getText());
                    }catch(Exception e){
                        
                    }
                }
                
                
                // The fileName element must exist under that mediaInfo; if it is missing, getText
                // throws, and the media is logged and skipped.
                String bookUrl = ((Element)resInfo).element("fileName").getText();
                String filename = null;
                
                //need to go through the sps list here. We need to get the filename relative to sps
                for(Sps sps : lunaCollection.getSpsMap().values()){
                    
                    // Only sps entries with media type 7 and resolution size 3 are compared with
                    // the book URL.
                    if(sps.getMediaType() != 7 || sps.getResolutionSize() != 3)
                        continue;
                    
                    String spsUrl = sps.getUrl();
                    // bookUrl is reassigned inside this branch, so any later sps in the loop is
                    // compared with the already trimmed value.
                    if(StringUtils.isNotEmpty(spsUrl) && bookUrl.startsWith(spsUrl)){
                        
                        //verify media relative url to guess media filename.
                        bookUrl = bookUrl.substring(spsUrl.length());
                        //remove any url parameters from book url
                        int indexOfUrlParam = bookUrl.indexOf("?");
                        // A '?' takes precedence; the first '&' is used only when there is no '?'.
                        int indexOfAmpersand = bookUrl.indexOf("&");
                        if(indexOfUrlParam == -1){
                            indexOfUrlParam = indexOfAmpersand;
                        }
                        if(indexOfUrlParam != -1){
                            bookUrl = bookUrl.substring(0, indexOfUrlParam);
                        }
                        
                        
                        
                        if(StringUtils.isNotEmpty(lpsDir)){
                            // Drops everything up to and including the lps directory and the one
                            // character after it.
                            int lpsIndex = bookUrl.indexOf(lpsDir);
                            if(lpsIndex != -1){
                                bookUrl = bookUrl.substring(lpsIndex + lpsDir.length() + 1);
                            }
                        }
                        
                        
                        // Keeps the last directory and the file name. With spsUrl base/, lpsDir
                        // lps and URL base/a/lps/x/y/p.jpg?v=1, the steps give a/lps/x/y/p.jpg,
                        // then x/y/p.jpg; the slashes found are at 3 and then 1, so filename is
                        // y/p.jpg. With one slash or none, the whole string is kept.
                        int fileNameIndex = bookUrl.lastIndexOf("/");
                        fileNameIndex = bookUrl.lastIndexOf("/", fileNameIndex-1);
                        filename = bookUrl.substring(fileNameIndex + 1);
                        
                        if(spsNumNode != null){
                            spsNumNode.setText(String.valueOf(spsNum));
                        }
                        ((Element)resInfo).element("fileName").setText(filename);
                        
                        // The user carries only the owner id, parsed from the media owner; a
                        // missing or non-numeric owner leaves the id unset and the save still goes
                        // ahead.
                        User user = new User();
                        String owner = bookMedia.getOwner();
                        
                        try{
                            if(StringUtils.isNotEmpty(owner)){
                                user.setId(Integer.parseInt(owner));
                            }
                        }catch(NumberFormatException e){
                            logger.error("Error while getting the owner id", e);
                        }
                        
                        // Saves with the media's own commit value, then reindexes this one media;
                        // the list is cleared so each reindex call carries a single item.
                        getRepository().saveRecord(lunaCollection.getId(), Template.entityType.Media, mediaId, bookMedia.getDocument(), user, bookMedia.getCommit());
                        
                        bookMediaList.add(bookMedia);
                        
                        updateMediasInSolr(lunaCollection.getId(), bookMediaList, user, false);
                        bookMediaList.clear();
                    }
                }
                
                
                
            } catch (Exception e) {
                logger.error("Error while fixing the book sps url for mediaId" + mediaId, e);
            }
        }
        // The index is committed once after all media of the collection have been tried, whether
        // they succeeded or failed.
        commitIndex();
    }


    public boolean isFixBookSps() {
        return fixBookSps;
    }


    public void setFixBookSps(boolean fixBookSps) {
        this.fixBookSps = fixBookSps;
    }
    
    
}
