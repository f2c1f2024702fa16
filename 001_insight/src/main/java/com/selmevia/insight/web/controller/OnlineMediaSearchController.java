/*
 * Handles two requests: showing the online media search page and saving an external image the user
 * picked. The search handler reads the session user, loads that user's media groups through the
 * facade, and passes the tag, a JavaScript-escaped copy of it and the username to the view. The
 * save handler reads the request parameters, truncates and escapes them into an ExternalMedia
 * through truncateAndSetValues, saves it, and then adds it to the user's default group. The facade
 * must be set before either handler runs. The result page receives a SimpleActionResponse that
 * starts as failed and becomes a success only when both the save and the group add succeed.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.WebUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class OnlineMediaSearchController extends MultiActionController {

    /**
     * View name for the search page; the default can be replaced through setOnlineMediaSearchView.
     */
    private String onlineMediaSearchView = "onlineMediaSearchView";

    private String actionTakeView = "actionTakeView";

    /**
     * Used by both handlers; it stays null until setInsight is called.
     */
    private InsightFacade insight;

    // Field length limits used for truncating data to fit in the database.
    int TITLE_LIMIT = 80;
    int OBJECT_ID_LIMIT = 40;
    int OBJECT_OWNER_ID_LIMIT = 40;
    int URL_SIZE_0_LIMIT = 800;
    int URL_SIZE_1_LIMIT = 800;
    int URL_SIZE_2_LIMIT = 800;
    int URL_SIZE_3_LIMIT = 800;
    int URL_SIZE_4_LIMIT = 800;
    /**
     * This limit is applied before anchor extraction, so it bounds the raw parameter rather than
     * the extracted address.
     */
    int ORIGINATING_URL_LIMIT = 3200;
    int COPYRIGHT_LIMIT = 400;
    int DESCRIPTION_LIMIT = 800;

    /**
     * Set the Insight facade used to look up media groups and save external media.
     * @param inservice The Insight service
     */
    public void setInsight(InsightFacade inservice) {
        insight = inservice;
    }

    public void setOnlineMediaSearchView(String str) {
        onlineMediaSearchView = str;
    }

    /**
     * Set the action taken view (where we bring the user after save)
     * @param str name of the view
     */
    public void setActionTakeView(String str) {
        actionTakeView = str;
    }

    /**
     * Builds the search page model for the logged-in user, including the groups that user can
     * choose from.
     */
    public ModelAndView handleOnlineMediaSearch(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, DataAccessException, SQLException, IOException {

        // The cast requires the authenticated session entity to be a User.
        User u = (User) SessionManager.getAuthenticatedEntity(request);

        List<MediaGroup> mg = insight.getMediaGroups(u);

        ModelAndView mv = new ModelAndView(onlineMediaSearchView);
        String tag = request.getParameter("tag");
        String username = request.getParameter("username");
        // The tag is placed inside a JavaScript string, so escape quotes, backslashes and the like.
        String searchTag = StringEscapeUtils.escapeJavaScript(tag);
        mv.addObject("searchTag", searchTag);
        mv.addObject("tag", tag);
        mv.addObject("username", username);
        mv.addObject("formBackingObject", u);
        mv.addObject("groups", mg);
        return mv;

    }

    //Save data, and return a Save Success page, with relevant message.
    public ModelAndView handleSavingExternalObjectData(HttpServletRequest request, HttpServletResponse response) throws ServletException {

        // The response starts as failed with the generic failure message; later branches replace
        // the message, and only full success changes the status.
        SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);

        String title = "";
        String objectId = "";
        String objectOwnerId = "";
        String urlSize0 = "";
        String urlSize1 = "";
        String urlSize2 = "";
        String urlSize3 = "";
        String urlSize4 = "";
        String originatingUrl = "";
        String copyright = "";
        String description = "";

        // defaultString turns an absent parameter into "", so the length checks in
        // truncateAndSetValues never see null.
        title = StringUtils.defaultString(request.getParameter("title"));
        objectId = StringUtils.defaultString(request.getParameter("objectId"));
        objectOwnerId = StringUtils.defaultString(request.getParameter("objectOwnerId"));
        urlSize0 = StringUtils.defaultString(request.getParameter("urlSize0"));
        urlSize1 = StringUtils.defaultString(request.getParameter("urlSize1"));
        urlSize2 = StringUtils.defaultString(request.getParameter("urlSize2"));
        urlSize3 = StringUtils.defaultString(request.getParameter("urlSize3"));
        urlSize4 = StringUtils.defaultString(request.getParameter("urlSize4"));
        originatingUrl = StringUtils.defaultString(request.getParameter("originatingUrl"));
        copyright = StringUtils.defaultString(request.getParameter("copyright"));
        // The description arrives under the parameter name "desc".
        description = StringUtils.defaultString(request.getParameter("desc"));

        //Get the group id
        User u = (User) SessionManager.getAuthenticatedEntity(request);
        // The default group id is stored on the media record; the same user is later passed when
        // adding the media to the default group.
        int groupId = u.getDefaultGroupId();

        // Call a helper method to truncate the data if necessary, 
        // and set values safely, returning an object with data.
        ExternalMedia eod = new ExternalMedia();
        // truncateAndSetValues fills in the instance passed to it and returns that same instance.
        eod = truncateAndSetValues(
                eod,
                title,
                objectId,
                objectOwnerId,
                urlSize0,
                urlSize1,
                urlSize2,
                urlSize3,
                urlSize4,
                originatingUrl,
                copyright,
                groupId,
                Media.MediaType.IMAGE.toString(),
                description
        );

        // Save the data. Its identity is then used for adding it to the default group.
        try {
            // This is the only call the outer catch guards, because the inner block catches its
            // own exceptions.
            insight.saveExternalObjectData(eod);

            // The save can succeed while adding to the default group fails,
            // so report each case separately.
            try {
                // The saved media's identity is passed as a string, so this step relies on the
                // save having filled it in. If it is still null, toString throws, and the inner
                // catch reports the group failure.
                insight.addMediaToDefaultGroup(eod.getIdentity().toString(), u);

                // Mark the default group as modified in the session.
                SessionManager.setMediaGroupModifed(request, u.getDefaultGroupId());

                // This is the only place the status becomes SUCCESS. In both catch branches the
                // status stays FAILED and only the message changes.
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
            } catch (Exception groupException) {
                theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TOGROUP, request));
            }

        } catch (Exception dataException) {
            theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TODATABASE, request));
        }

        // Every outcome renders the same view; only the response object differs.
        ModelAndView mv = new ModelAndView(actionTakeView);
        mv.addObject("object", theResponse);
        return mv;

    }


    private ExternalMedia truncateAndSetValues(
            ExternalMedia eod, 
            String title,
            String objectId,
            String objectOwnerId,
            String urlSize0,
            String urlSize1,
            String urlSize2,
            String urlSize3,
            String urlSize4,
            String originatingUrl,
            String copyright,
            int groupId,
            String type,
            String description) {

        // substring(0, TITLE_LIMIT) keeps the first 80 characters, so a 100-character title loses
        // its last 20. The caller guarantees the string is not null.
        if (title.length() > TITLE_LIMIT) {
            title = title.substring(0, TITLE_LIMIT);
        }

        if (objectId.length() > OBJECT_ID_LIMIT) {
            objectId = objectId.substring(0, OBJECT_ID_LIMIT);
        }

        if (objectOwnerId.length() > OBJECT_OWNER_ID_LIMIT) {
            objectOwnerId = objectOwnerId.substring(0, OBJECT_OWNER_ID_LIMIT);
        }

        if (urlSize0.length() > URL_SIZE_0_LIMIT) {
            urlSize0 = urlSize0.substring(0, URL_SIZE_0_LIMIT);
        }

        if (urlSize1.length() > URL_SIZE_1_LIMIT) {
            urlSize1 = urlSize1.substring(0, URL_SIZE_1_LIMIT);
        }

        if (urlSize2.length() > URL_SIZE_2_LIMIT) {
            urlSize2 = urlSize2.substring(0, URL_SIZE_2_LIMIT);
        }

        if (urlSize3.length() > URL_SIZE_3_LIMIT) {
            urlSize3 = urlSize3.substring(0, URL_SIZE_3_LIMIT);
        }

        if (urlSize4.length() > URL_SIZE_4_LIMIT) {
            urlSize4 = urlSize4.substring(0, URL_SIZE_4_LIMIT);
        }

        if (originatingUrl.length() > ORIGINATING_URL_LIMIT) {
            originatingUrl = originatingUrl.substring(0, ORIGINATING_URL_LIMIT);
        }

        if (copyright.length() > COPYRIGHT_LIMIT) {
            copyright = copyright.substring(0, COPYRIGHT_LIMIT);
        }

        // allowing description to be truncated
        if (description.length() > DESCRIPTION_LIMIT) {
            description = description.substring(0, DESCRIPTION_LIMIT);
        }

        // The originating url may arrive wrapped in an anchor tag;
        // extract just the url address portion.
        originatingUrl = WebUtils.getUrlAddressFromAnchorTag(originatingUrl);

        // Do escape HTML to display them safely in search results.
        eod.setDisplayTitle(StringEscapeUtils.escapeHtml(title));
        // Object and owner ids are stored as received after truncation, without HTML escaping.
        eod.setObjectId(objectId);
        eod.setObjectOwnerId(objectOwnerId);
        // A URL that is empty or only whitespace leaves the corresponding field unset instead of
        // storing a blank value.
        if (StringUtils.isNotBlank(urlSize0)) {
            eod.setUrlSize0(urlSize0);
        }
        if (StringUtils.isNotBlank(urlSize1)) {
            eod.setUrlSize1(urlSize1);
        }
        if (StringUtils.isNotBlank(urlSize2)) {
            eod.setUrlSize2(urlSize2);
        }
        if (StringUtils.isNotBlank(urlSize3)) {
            eod.setUrlSize3(urlSize3);
        }
        if (StringUtils.isNotBlank(urlSize4)) {
            eod.setUrlSize4(urlSize4);
        }
        // The check runs on the extracted address, so an anchor that yields a blank address leaves
        // the originating URL unset.
        if (StringUtils.isNotBlank(originatingUrl)) {
            eod.setOriginatingUrl(originatingUrl);
        }
        eod.setCopyright(StringEscapeUtils.escapeHtml(copyright));
        eod.setGroupId(groupId);
        // The caller passes the IMAGE media type as a string.
        eod.setMediaType(type);
        eod.setDescription(StringEscapeUtils.escapeHtml(description));

        // Set an empty list for fieldValues (to avoid a NullPointer exception)
        eod.setFieldValues(new ArrayList<>());

        // Returns the same instance that was passed in, now populated.
        return eod;
    }
}
