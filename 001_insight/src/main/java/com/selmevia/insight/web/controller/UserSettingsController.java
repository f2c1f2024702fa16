/*
 * Shows and saves the authenticated user's settings, and changes that user's default media group.
 * A GET builds the settings form from the session user, its media groups and a list of helpful-tip
 * message keys derived from helpfulTipsMap, recording each key's URL in messageToUrl. A submit
 * goes through handleSubmit, and the overridden populateObject reshapes the request parameters,
 * covering tips, collections and password, before they are bound onto the user. The position of
 * each key in messageToUrl is the index of its flag in the user's displayHelpfulTips string, so
 * the flags follow the key order recorded by earlier GETs. After a save with no errors, the
 * session copies of page size, thumbnail size, collections and default group name are refreshed.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.DomainUser;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.servlet.ModelAndView;

public class UserSettingsController extends BaseController {

    private String userSettingsView;
    private String userSettingsSuccessView;
    private String userSettingsFailureView;
    /**
     * Prefix that makes Spring read the rest of the view name as a redirect target.
     */
    private String REDIRECT = "redirect:";

    private InsightFacade insight;

    /**
     * keeps track of the helpful tips for display in the helpful tips section
     */
    protected Map<String, String> helpfulTipsMap;
    /**
     * Copy of helpfulTipsMap, rebuilt on every GET; its key order decides the order of
     * tipsMessages.
     */
    protected LinkedHashMap<String, String> helpfulTipsLinkedHashMap;
    /**
     * Maps each helpful-tip message key to its URL path, in insertion order. It lives on the
     * controller instance, is filled by GET requests and is never cleared. Its key positions are
     * the indexes into displayHelpfulTips.
     */
    protected LinkedHashMap<String, String> messageToUrl = new LinkedHashMap<String, String>();

    /**
     * Goes to the userSettingsView in response to a GET.  Goes to the userSettingsSuccessView in response to a POST unless errors are found
     *
     * @param request
     * @param response
     * @return ModelAndView
     * @throws Exception
     */
    public ModelAndView handleUserSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{

        /**
         * Form wasn't submitted
         */
        if (!ParameterManager.isFormSubmit(request)){
            /**
             * Get the current userSettings
             */
            User user = (User) SessionManager.getAuthenticatedEntity(request);
            ModelAndView mv = new ModelAndView(userSettingsView);
            mv.addObject("userGroups",insight.getMediaGroups(user));
            mv.addObject("formBackingObject", user);
            // Falls back to the web app servlet context path when no returnUrl parameter was sent.
            String returnUrl = StringUtils.isNotEmpty(ParameterManager.getReturnUrl(request)) ? ParameterManager.getReturnUrl(request) : ParameterManager.getWebAppServletContext(request);
            mv.addObject("returnUrl", returnUrl);
            
            helpfulTipsLinkedHashMap = new LinkedHashMap<String, String>(helpfulTipsMap);        
            ArrayList<String> keySet = new ArrayList<String>(helpfulTipsLinkedHashMap.keySet());        
            ArrayList<String> tipsMessages = new ArrayList<String>();
            for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
                String element = it.next();
                String message = "";
                // Each URL key becomes a message code: "/" maps to userSettings.helpfulTip, and
                // "/media/search" maps to userSettings.helpfulTip.media.search because every slash
                // becomes a dot.
                if(element.equalsIgnoreCase("/")){
                    message = "userSettings.helpfulTip";
                    tipsMessages.add(message); 
                }
                else {    
                    message = "userSettings.helpfulTip" + element.replaceAll("/", ".");
                    tipsMessages.add(message);        
                   
                }
                // Putting a key that is already present keeps its first position, so the indexes
                // stay stable across repeated GETs.
                messageToUrl.put(message, element);    
            }
            
            mv.addObject("tipsMessages", tipsMessages); 
            
            return mv;
        }
        /**
         * Form was submitted
         */
        else
            return handleUserSettingsSubmit(request, response);
    }

    /**
     * Handle userSettings submit
     *
     * @param request
     * @param response
     * @return ModelAndView
     * @throws Exception
     */
    private ModelAndView handleUserSettingsSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception{

        boolean redirect = false;
        User user = (User) SessionManager.getAuthenticatedEntity(request);
        // The clone keeps the pre-submit password, so a changed password can be detected after
        // handleSubmit has bound the form onto user.
        User currUser = (User) BeanUtils.cloneBean(user);
        ModelAndView mv = null;

        String returnUrl = ParameterManager.getReturnUrl(request);

        boolean sslEnabled = SessionManager.getAppConfig(request).isSslEnabled();

        // The returnUrl parameter is turned into the redirect target with the app config's SSL
        // setting, and the result is stored as the success view for this submit.
        returnUrl = createRedirectBase(request, response, returnUrl, "", sslEnabled);

        userSettingsSuccessView = REDIRECT + returnUrl;

        mv = handleSubmit(user, BeanUtils.cloneBean(user), request, userSettingsSuccessView, userSettingsFailureView);

        /**
         * Check if errors are found
         */
        if (mv.getModelMap().get("errors") == null){
            // redirect becomes true whenever the model has no errors entry, so the later !redirect
            // blocks only add their data on the error path.
            redirect = true;


            /**
             * Update the users password
             */
            if (!StringUtils.equals(user.getPassword(), currUser.getPassword())){
                String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
                user.setPassword(encrptedPassword);
            }

            // The user is saved first, and only then are the session values refreshed from it.
            insight.saveUser(user);
            
            /**
             * Update user values set in session
             */
            SessionManager.setPageSize(request, user.getDefaultPageSize());
            SessionManager.setResolutionSize(request, user.getDefaultThumbnailSize());
            SessionManager.setCollectionsInContext(request, user.getDefaultMediaCollections());
            // If the default group is not found, the session's group name is left as it was.
            MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
            if(mg!=null)
                SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());

            if (!redirect) {
                mv.addObject("messageKey", "userSettings.message.saved.success");
                mv.addObject("userGroups",insight.getMediaGroups(user));
                mv.addObject("formBackingObject",user);
            }



        }

        // Error path: supplies again the data the form view needs, reusing the tip keys recorded
        // by earlier GETs.
        if (!redirect){
            mv.addObject("returnUrl", returnUrl);
            mv.addObject("userGroups",insight.getMediaGroups(user));
            mv.addObject("tipsMessages", new ArrayList<String>(messageToUrl.keySet()));
        }

        return mv;

    }
    
    /**
     * Handles changing the default mediagroup by updating the authenticated user's default mediagroup id.
     * @param request
     * @param response
     * @return
     */
	public ModelAndView handleChangeDefaultMediaGroup(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	// -1 is returned when no group id is sent, and the mgid>=0 check treats it as an unknown
    	// group.
    	int mgid = ParameterManager.getMediaGroupId(request, -1);
    	User user = (User) SessionManager.getAuthenticatedEntity(request);
    	ModelAndView mv = new ModelAndView("fetchedContentView");
    	// The response starts as FAILED with the ADDED_IMAGE_FAILED message. Any exception other
    	// than DataRetrievalFailureException is only logged, so whatever status and message had
    	// been set by then are sent.
    	SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
    	
    	if(mgid>=0){
    		try{
    			// The id is set on the session user object only; this method does not call
    			// saveUser.
    			user.setDefaultGroupId(mgid);
    			
    			MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
    			if(mg!=null)
    				SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());
    			theResponse.setStatus(ActionResponse.Status.SUCCESS);
    			theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_DEFAULT_CHANGE_SUCCESS, request));
    			
    		}catch (DataRetrievalFailureException e){
           		// A failed group lookup reports GROUP_NOT_FOUND, while the id set above stays on
           		// the user.
           		theResponse.setStatus(ActionResponse.Status.FAILED);
        		theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_NOT_FOUND, request)); 
           }
    		catch (Exception e){
    			log.error(e);
    		}
    		
    	}
    	else {
    		theResponse.setStatus(ActionResponse.Status.FAILED);
    		theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_NOT_FOUND, request));
    	}
    	
		mv.addObject("object", theResponse);
    	
    	return mv;
    }

    @Override
    protected void populateObject(Object object, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException{

        User currUser = (User) SessionManager.getAuthenticatedEntity(request);
        // getParameterMap returns an unmodifiable map, so all edits are made on this copy.
        HashMap requestDataCopy = new HashMap();
        requestDataCopy.putAll(request.getParameterMap());

        populateMultiValue("defaultCollectionIds", requestDataCopy);

        //list contains the elements to be checked
        populateDisplayHelpfulTips("displayHelpfulTips", requestDataCopy, currUser);
        // Parameters named after helpfulTipsMap keys are dropped, so only the combined
        // displayHelpfulTips value below reaches the binding.
        ArrayList<String> keySet = new ArrayList<String>(helpfulTipsMap.keySet());
                
        // deleting un-required elements from the list
        for(int i=0; i<keySet.size(); i++){
            
            requestDataCopy.remove(keySet.get(i));
        }
        // Replaces the raw checkbox values with the flag string built by
        // populateDisplayHelpfulTips.
        requestDataCopy.put("displayHelpfulTips", currUser.getDisplayHelpfulTips());
        
        //save the user with the helpful tips value set      
        insight.saveUser(currUser);       
        
        SessionManager.setDisplayHelpfulTips(request, currUser.getDisplayHelpfulTips());
        
        // Password rules apply only to users that are not DomainUser. Both password and
        // passwordConfirm must have been posted, because the first value of each is read.
        if (! (currUser instanceof DomainUser)){
            
            String password = ((String[])requestDataCopy.get("password"))[0];
            String passwordConfirm = ((String[])requestDataCopy.get("passwordConfirm"))[0];
            requestDataCopy.remove("passwordConfirm");
            requestDataCopy.remove("password");

            // A non-empty password equal to its confirmation is taken. If the confirmation is
            // empty and the password equals the current one, the password is kept. Any other
            // mismatch binds an empty password. An empty password field keeps the current
            // password.
            if (!StringUtils.isEmpty(password)){
                if (password.equals(passwordConfirm)){
                    requestDataCopy.put("password", password);
                }
                else if (StringUtils.isEmpty(passwordConfirm) && password.equals(currUser.getPassword())){
                    requestDataCopy.put("password", password);
                }
                else{
                    requestDataCopy.put("password", "");
                }
            }
            else{
                requestDataCopy.put("password", currUser.getPassword());
            }
        }

        populateObject(object, requestDataCopy, request);

    }
    
    
    /**
     * updates the field currUser with the values of the requestData
     * @param fieldName
     * @param requestData
     * @param currUser
     */
    protected void populateDisplayHelpfulTips(String fieldName, HashMap requestData, User currUser){
        
        // clear the helpfulTipsString and then and set it depending on the value stored in the request
        String clearedHelpfulTips = "";
        // One "0" per known tip, so the string's length equals messageToUrl's size; for example,
        // three tips give "000".
        for(int i=0; i<messageToUrl.size(); i++){
            clearedHelpfulTips += "0";   
        }
        
        currUser.setDisplayHelpfulTips(clearedHelpfulTips);                  
        ArrayList<String> keySet = new ArrayList<String>(messageToUrl.keySet());
        
        // If no tip box was checked, the parameter is absent and every flag stays cleared.
        if(requestData.get(fieldName) != null){
            // Each checked value is a message key, and its position in messageToUrl picks the flag
            // to set. For example, with two keys and only the second checked, index 1 is set in
            // "00". Values not found in messageToUrl give index -1 and are ignored.
            for (String s : (String[])requestData.get(fieldName)) {            
                int index = keySet.indexOf(s);
                
                //change the value of the User display helpful tips string
                if(index >= 0){
                    String newHelpfulTips = ParsingUtils.setStringIndex(currUser.getDisplayHelpfulTips(), true, index);
                    currUser.setDisplayHelpfulTips(newHelpfulTips);
                }
            }
        }
    }
        

    public void setInsight(InsightFacade insight){
        this.insight = insight;
    }

    public void setUserSettingsView(String userSettingsView){
        this.userSettingsView = userSettingsView;
    }

    public void setUserSettingsFailureView(String userSettingsFailureView){
        this.userSettingsFailureView = userSettingsFailureView;
    }

    public void setUserSettingsSuccessView(String userSettingsSuccessView){
        this.userSettingsSuccessView = userSettingsSuccessView;
    }
    
    public Map<String, String> getHelpfulTipsMap() {
        return helpfulTipsMap;
    }

    /**
     * Source of the tip URLs. It is read by GET requests and by populateObject, so it must be set
     * before the first request.
     */
    public void setHelpfulTipsMap(Map<String, String> helpfulTipsMap) {
        this.helpfulTipsMap = helpfulTipsMap;
    }

    
}
