/*
 * Handles the label features of the editor's web layer. It shows the media on a label as a paged
 * thumbnail page, returns the label ids for chosen media, and returns a label as JSON for editing.
 * It also lists the user's own labels, shares a label with other users, creates, renames or
 * changes a label's media, and deletes labels. Each handler gets the current user through
 * controllerHelper and loads the label through the Editor service. It then checks ownership or
 * permission and either fills a ModelAndView or writes JSON straight to the response. setInscribe
 * must run before any request, since it sets both the Editor and the helper built on it.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.InscribeMediaSearchResult;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.util.BitSetUtil;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Keeps no per-request state in fields; every handler reads its parameters straight from the raw
 * servlet request.
 */
@Controller
public class LabelController {

    private static final Logger logger = Logger.getLogger(LabelController.class);

    @Autowired
    private UserService userService = null;

    /**
     * Editor service behind every label, collection and media search call; it is assigned only in
     * setInscribe.
     */
    protected Editor inscribe;
    
    /**
     * Stays null until setInscribe runs, so every handler depends on that injection having
     * happened first.
     */
    protected ControllerHelper controllerHelper = null;
    
    

    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor editor) {
        this.inscribe = editor;
        // Building the helper from the injected editor keeps it tied to the same Editor instance
        // that the handlers use.
        controllerHelper = new ControllerHelper(this.inscribe);
    }

    /**
     * Renders the thumbnail page for one label. It pages through the label's media within the
     * current collection or the session's collections, and marks the media that are on the user's
     * starred label.
     */
    @RequestMapping(value = { "**/label/get/{id}" }, method = RequestMethod.GET)
    public ModelAndView get(HttpServletRequest request,HttpServletResponse response, @PathVariable("id") String id)throws Exception {
        ModelAndView mv = new ModelAndView("labelThumbnailView");
        
        /* Get the media view params for display, pagination */
        controllerHelper.populateModelForUserSettings(request, mv);

        controllerHelper.populateModelForPermissions(request, mv);

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        
        User user = controllerHelper.getUser(request);
        
        mv.addObject("lunaCollectionId", lunaCollectionId);

        // labelId stays 0 when id does not parse, so "abc" goes on to load label 0. Only a parsed
        // negative number such as "-3" reaches the error page.
        int labelId = 0;
        if (id != null) {
            try {
                labelId = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                // don't do anything, invalid input
            }
        }

        if (labelId >= 0) {
            mv.addObject("id", labelId);
            
            // Earlier navigation parameters are cleared before the label is stored in the session,
            // so the next pages work from this label's context.
            SessionManager.clearUserNavigationParams(request);     

            // get label
            Label label = inscribe.getLabel(labelId, user);
            List<InscribeMedia> mediaList = null;
            if (label != null) {   
                
                // The label is stored in the session even when the user lacks access; only what is
                // added to the model is gated by hasAccess.
                SessionManager.setLabel(request, label);       
                
                if (label.hasAccess(user.getId())) {
                    mv.addObject("label", label);

                    // get all media associated with label
                    List<String> labelMediaIds = label.getMediaIds();
                    // Collects the distinct collection ids of the label's media, keeping only
                    // collections that getCollectionById resolves. For example, media in A, A and
                    // a missing B give [A].
                    if(labelMediaIds != null && !labelMediaIds.isEmpty()) {
                        List<String> labelCollectionIds = new ArrayList<String>();
                        for (String thisId : labelMediaIds) {
                            String thisCollId = InscribeMedia.getCollectionIdString(thisId);
                            if (!labelCollectionIds.contains(thisCollId)) {
                                if (inscribe.getCollectionById(new LunaCollectionId(thisCollId)) != null) {
                                    labelCollectionIds.add(thisCollId);
                                }
                            }
                        }
                        
                        // find out what collection we want. either everything or this specific one
                        List<LunaCollectionId> collectionIds = null;
                        // Each collection that will be searched is removed from
                        // labelCollectionIds, so what remains is collections holding label media
                        // outside the current scope.
                        if (lunaCollectionId != null) {
                            collectionIds = new ArrayList<LunaCollectionId>();
                            collectionIds.add(lunaCollectionId);
                            labelCollectionIds.remove(lunaCollectionId.toString());
                        } 
                        else {
                            // With no collection on the request, the collections in the session
                            // context are used. If that list is empty as well, collectionIds stays
                            // null and is passed as null to findRecordMedia.
                            List<String> sessionCollIdList = SessionManager.getCollectionIdsInContext(request);
                            if (sessionCollIdList != null && !sessionCollIdList.isEmpty()) {
                                collectionIds = new ArrayList<LunaCollectionId>();
                                for (String collIdString : sessionCollIdList) {
                                    collectionIds.add(new LunaCollectionId(collIdString));
                                    labelCollectionIds.remove(collIdString);
                                }
                            }
                        }
                        
                        int pageSize = SessionManager.getPageSize(request);
                        int pageOffset = ParameterManager.getPageOffset(request, 0);
                        
                        // Four internal fields are always requested; display fields are added per
                        // searched collection below.
                        List<String> fields = new ArrayList<String>();
                        fields.add(SearchDAO.INTERNAL._ID.toString());
                        fields.add(SearchDAO.INTERNAL._COLLECTION.toString());
                        fields.add(SearchDAO.INTERNAL._STATUS.toString());
                        fields.add(SearchDAO.INTERNAL._COMMIT.toString());
                        
                        Map<LunaCollectionId, List<String>> displayFields = MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request);
                        // Display fields are added only for collections in collectionIds, so with
                        // null collectionIds just the four internal fields are asked for.
                        if(CollectionUtils.isNotEmpty(collectionIds)) {
                            for(LunaCollectionId lunaCollId : collectionIds) {
                                if(CollectionUtils.isNotEmpty(displayFields.get(lunaCollId))) {
                                    fields.addAll(displayFields.get(lunaCollId));
                                }
                            }
                        }
                        
                        // The query limits results to this label, for example
                        // "q_library_label=12". pageOffset defaults to 0 when the request has
                        // none, and pageSize comes from the session.
                        InscribeMediaSearchResult searchResult = inscribe.findRecordMedia(collectionIds, user, "q_library_label=" + labelId, null, null, false, fields, MediaThumbnailHelper.getDisplayFields(lunaCollectionId, request), null, null, pageOffset, pageSize);
                        if(searchResult != null) {
                            // The copy/move flag is set only when a single collection is in scope.
                            if (lunaCollectionId != null) {
                                MediaThumbnailHelper.setFlagForCopyMove(searchResult, mv, inscribe);
                            }

                            mediaList = searchResult.getMediaList();
                            mv.addObject("mediaList", mediaList);

                            MediaThumbnailHelper.setPaging(searchResult, mv, request);
                        }
                        
                        // Any collection left over holds media of this label that this page does
                        // not show, so a message offering to show all of them is added.
                        if (!labelCollectionIds.isEmpty()) {
                            mv.addObject("userMsg", WebMessageManager.getMessage(MessageManager.MessageKeys.LABEL_INFO_SHOW_ALL, new String[]{String.valueOf(labelId), label.getName()}, request));
                        }
                         
                    }
                }
            }
            
            // Runs whether or not the label was found or accessible, so the page's shared parts
            // are always filled.
            MediaThumbnailHelper.fillMiscForThumbnailPage(mv, lunaCollectionId, user, inscribe);
            
            // get starred label
            Label labelDetails = inscribe.getSystemLabelByUser(user, Label.systemLabel.STARRED);
            List<Label.LabelMedia> starredMedias = null;
            if (labelDetails != null) {
                mv.addObject("starLabelId", labelDetails.getId());
                starredMedias = labelDetails.getMedias();
                // Starring is skipped unless there are starred entries and the search returned
                // media.
                if (starredMedias != null && !starredMedias.isEmpty() && mediaList != null && !mediaList.isEmpty()) {
                    // Each starred entry becomes a composite id built by constructId from its
                    // collection, record and media parts.
                    List<String> starredIds = new ArrayList<String>(starredMedias.size());
                    for(Label.LabelMedia labelMedia : starredMedias) {
                        starredIds.add(InscribeMedia.constructId(labelMedia.getCollectionIdString(), labelMedia.getRecordId(), labelMedia.getMediaId()));
                    }
                    
                    // A media is starred when its full id matches. If it has a record id and a
                    // positive media id, it also matches an entry built from collection and record
                    // only (null media), or from collection and media only (null record). For
                    // example, record r1 with media 5 matches a star made from (collection, r1,
                    // null).
                    for (InscribeMedia media : mediaList) {                    	
                        if (starredIds.contains(media.getId()) 
                                || (StringUtils.isNotEmpty(media.getRecordId()) && media.getMediaId() > 0 && 
                                       ( starredIds.contains(InscribeMedia.constructId(media.getLunaCollectionId(), media.getRecordId(), null)) 
                                                        || starredIds.contains(InscribeMedia.constructId(media.getLunaCollectionId(), null, String.valueOf(media.getMediaId()))) 
                                   )
                       )) {
                            media.setStarred(true);
                        }
                    }
                }
            }      
        } 
        else {
            // Reached only when id parsed to a negative number.
            mv.setViewName("errorPageView");
        }
        return mv;
    }
    
    /**
     * Returns, under "object", a JSON array of the label ids that the Editor reports for the
     * posted activeIds. When no activeIds are sent, the array passed on is null.
     */
    @RequestMapping(value = { "**/label/getIds" }, method = RequestMethod.POST)
    public ModelAndView getIds(HttpServletRequest request,HttpServletResponse response)throws Exception {
        User user = controllerHelper.getUser(request);
        String[] mediaIdArray = request.getParameterValues("activeIds");

        List<String> labels = inscribe.getLabelIdsForObjectList(user, mediaIdArray);

        ModelAndView mv = new ModelAndView(new JsonView());
        JSONArray labelIds = JSONArray.fromObject(labels);
        mv.addObject("object",labelIds);
        
        return mv;
    } 
    
    
    
    /**
     * Writes the label as JSON straight to the response. If the user lacks access, the label is
     * set to null first and null is serialized. Nothing is written when id is absent. Any
     * exception, a non-numeric id included, is logged and swallowed, leaving an empty body.
     */
    @RequestMapping(value = { "**/label/getEdit" }, method = RequestMethod.GET)
    public void getEdit(HttpServletRequest request,HttpServletResponse response)throws Exception {   
        User user = controllerHelper.getUser(request);
        
        String labelId = request.getParameter("id");
        if (labelId != null){
            try{
                Label label = inscribe.getLabel(Integer.parseInt(labelId), user);
                if (label != null && !label.hasAccess(user.getId())) {
                    label = null;
                }
                // Closing this writer also closes the response output stream, so nothing more can
                // be written afterwards.
                OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
                outToCaller.write(JSONObject.fromObject(label).toString());
                outToCaller.flush();
                outToCaller.close();
            }
            catch (Exception e) {
                logger.error("Error while retreiving the media info for "+labelId+"\n", e);
            }
        }    
    } 
    
    /**
     * Shows the management page with the labels owned by the current user. The collection id goes
     * into the model as a string here, unlike in get.
     */
    @RequestMapping(value = { "**/label/getAll" }, method = RequestMethod.GET)
    public ModelAndView getAll(HttpServletRequest request,HttpServletResponse response)throws Exception {    
        ModelAndView mv = new ModelAndView("labelManageView");
        
        /* Get the media view params for display, pagination */
        controllerHelper.populateModelForUserSettings(request, mv);

        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        
        User user = controllerHelper.getUser(request);
        
        mv.addObject("lunaCollectionId", lunaCollectionId);
        
        List<Label> labelList = inscribe.getLabelsByOwner(user);
        mv.addObject("labelList", labelList);  
        
        return mv;
    } 

    /**
     * Changes who a label is shared with; only the label's owner, matched by user id, gets past
     * the check. Afterwards it answers with the same JSON as getUsers.
     */
    @RequestMapping(value = { "**/label/updateUser" }, method = RequestMethod.POST)
    public ModelAndView updateUser(HttpServletRequest request,HttpServletResponse response)throws Exception {  
        
        User user = controllerHelper.getUser(request);
        
        int labelId = 0;
        if(request.getParameter("id") != null) {
            // A non-numeric id throws NumberFormatException out of the handler.
            labelId = Integer.parseInt(request.getParameter("id"));
        }
        Label label = inscribe.getLabel(labelId , user);
        
        String actionType = request.getParameter("actionReq");
        if(label != null && label.getUserId() == user.getId() && StringUtils.isNotEmpty(actionType)) {
            // "add" gives every user listed in users the same access index. Nothing is added when
            // the index is not a valid permission index.
            if(actionType.equals("add")){
                String[] userList = request.getParameterValues("users");
                String accessType = request.getParameter("access");
                if(userList != null && StringUtils.isNotEmpty(accessType) && Label.isValidPermissionIndex(Integer.parseInt(accessType))) {
                    for(String userId : userList) {
                        label.addUser(userId, Integer.parseInt(accessType));
                    }
                }
            }
            else if(actionType.equals("update")) {
                // "update" reads parameters named access<userId>. For example, access42=1 gives
                // user "42" index 1, and the length check needs a non-empty user id after the
                // six-letter prefix.
                Enumeration<String> parameterNames = request.getParameterNames();
                
                while(parameterNames.hasMoreElements()) {
                    String paramName = parameterNames.nextElement();
                    if(paramName.length() > 6 && paramName.startsWith("access")) {
                        String userId = paramName.substring(6);
                        label.addUser(userId, Integer.parseInt(request.getParameter(paramName)));
                    }
                    else if(paramName.equals("owner")) {
                        // 4 is the owner permission index
                        label.addUser(request.getParameter("owner"), 4);
                    }
                }
            }

            // The whole shared-user map is saved, even when actionReq is neither add nor update.
            inscribe.updateMediaLabelUsers(user, labelId, label.getSharedUsers());
        }
        
        // Hands the same request on to getUsers, so the id parameter is reused and the reply shows
        // the sharing just saved.
        return getUsers(request, response);
    } 
    
    /**
     * Creates a label when id is missing or not positive; otherwise adds or removes media or
     * renames the label. It always answers with JSON of the form {"labelId": n}.
     */
    @RequestMapping(value = { "**/label/update" }, method = RequestMethod.POST)
    public void update(HttpServletRequest request,HttpServletResponse response)throws Exception {     
        User user = controllerHelper.getUser(request);
        
        int labelId = 0;
        if(request.getParameter("id") !=null ) {
            labelId = Integer.parseInt(request.getParameter("id"));
        }
        String[] selectedIds = request.getParameterValues("activeIds");
        if (labelId <= 0) { // Add operation
            String labelName = request.getParameter("labelName");
            if (StringUtils.isNotEmpty(labelName)) {
                // Creation stores the selected media, or an empty list when none were sent, and
                // the id returned by the Editor replaces labelId. When labelName is empty, nothing
                // is created and the parsed id is echoed back.
                labelId = inscribe.updateMediaLabel(user, selectedIds != null ? new ArrayList<String>(Arrays.asList(selectedIds)) : new ArrayList<String>(), labelId, labelName, Label.labelType.DEFAULT, true);
            }
        } 
        else {
            Label label = inscribe.getLabel(labelId, user);
            String actionType = request.getParameter("actionReq");
            if(label != null && StringUtils.isNotEmpty(actionType)) {
                if (actionType.equals("add") || actionType.equals("remove")) { // add/remove medias from a label
                    // Adding or removing media needs EDIT permission and at least one selected id;
                    // otherwise nothing changes.
                    if (label.checkPermission(user.getId(), Label.PERMISSION.EDIT) && selectedIds != null && selectedIds.length > 0) {
                        List<String> mediaIds = new ArrayList<String>(Arrays.asList(selectedIds));
                        // The same Editor call covers both actions; the boolean chooses add (true)
                        // or remove (false).
                        boolean isAdd = actionType.equals("add");
                        inscribe.updateMediaLabel(user, mediaIds, labelId, null, Label.labelType.DEFAULT, isAdd);
                    }
                } 
                else if (actionType.equals("update") && label.checkPermission(user.getId(), Label.PERMISSION.EDIT)) { // update the label info
                    String name = request.getParameter("name");
                    String desc = request.getParameter("desc");
                    // The name is trimmed; the description is only overwritten when desc is sent.
                    label.setName(name.trim());
                    if(desc != null) {
                        label.setDescription(desc.trim());
                    }
                    inscribe.updateMediaLabel(user, label);
                }
            }
        }
        
        // Written whatever happened above, so the caller cannot tell from the reply whether
        // anything changed.
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
        JSONObject json = new JSONObject();
        json.put("labelId", labelId);
        
        outToCaller.write(json.toString());
        outToCaller.flush();
        outToCaller.close();    
    } 
    
    /**
     * Mapped for any HTTP method; only the label's owner can delete it. It always redirects, for
     * example servlet path "/editor" gives "redirect:/editor/media/get".
     */
    @RequestMapping("**/label/delete")
    public ModelAndView delete(HttpServletRequest request,HttpServletResponse response)throws Exception {  
        
        User user = controllerHelper.getUser(request);
        
        int labelId = 0;
        if(request.getParameter("id") !=null ) {
            labelId = Integer.parseInt(request.getParameter("id"));
        }
                
        Label label = inscribe.getLabel(labelId, user);
        
        if (label != null && label.getUserId() == user.getId()) {
            inscribe.deleteLabel(label.getId(), user);
        }
        
        return new ModelAndView("redirect:" + request.getServletPath() + "/media/get");    
    }
    
    /**
     * Returns the sharing data for a label the user owns: the owner, the shared users with their
     * access index, the users left over and the access types on offer.
     */
    @RequestMapping(value = { "**/label/getUsers" }, method = RequestMethod.GET)
    public ModelAndView getUsers(HttpServletRequest request,HttpServletResponse response)throws Exception {     
        User user = controllerHelper.getUser(request);
        ModelAndView mv = new ModelAndView(new JsonView());
        int labelId = 0;
        if(request.getParameter("id") != null) {
            labelId = Integer.parseInt(request.getParameter("id"));
        }
        
        Label label = inscribe.getLabel(labelId, user);
        JSONObject outputJson =new JSONObject();
        String output = null;
        
        if(label != null && label.getUserId() == user.getId()) {
            Map<String, BitSet> sharedUsers = label.getSharedUsers(); 
            JSONArray sharedUserListJson = null;
            // Entries are removed from this map as they are placed, so "users" ends up holding
            // only people who are neither the owner nor already shared. For example, all {1,2,3},
            // owner 1 and shared {2} give users [3].
            Map<String, User> userList = userService.getAllUsers();
            
            outputJson.accumulate("owner", userList.remove(String.valueOf(label.getUserId())));
            if(sharedUsers != null) {
                sharedUserListJson =new JSONArray();
                for(String addedUser : sharedUsers.keySet()) {
                    JSONObject sharedUserJson = new JSONObject();
                    sharedUserJson.accumulate("user", userList.get(addedUser));
                    // The access value is the set-bit index of the user's BitSet, as found by
                    // BitSetUtil.
                    sharedUserJson.accumulate("access", BitSetUtil.getSetBitIndex(sharedUsers.get(addedUser)));
                    userList.remove(addedUser);
                    sharedUserListJson.add(sharedUserJson);
                }
                outputJson.accumulate("sharedUsers",sharedUserListJson);
            }
            
            outputJson.accumulate("users", userList.values());
            
            // Only VIEW and EDIT are offered, keyed by their index as a string; the owner index
            // used in updateUser is not listed.
            Map<String, String> accessType = new HashMap<String, String>();
            accessType.put(String.valueOf(Label.PERMISSION.VIEW.getIndex()), Label.PERMISSION.VIEW.toString());
            accessType.put(String.valueOf(Label.PERMISSION.EDIT.getIndex()), Label.PERMISSION.EDIT.toString());
           
            outputJson.accumulate("accessType", accessType);
    
            output= outputJson.toString();
        }
        else {
            // Anyone but the owner gets a JSON object holding only an err message.
            output= "You do not have sufficient privelages to share.";
            outputJson.accumulate("err", output);
            
        }
        // Both outcomes return the JSON under "object" for JsonView.
        mv.addObject("object",outputJson);
     
        return mv;    
    }
}
