/*
 * Serves the folder create, edit and delete screens for the authenticated user, and looks up
 * folders only among that user's own folder list. The display handlers pass control to the submit
 * handlers when ParameterManager reports a form submission, so one entry point serves both the
 * blank form and its post. Submissions go through the inherited handleSubmit. The folder is saved
 * through the InsightFacade only when the returned model has no "errors" entry. Edits redirect to
 * the request's return url after localRedirectTarget has narrowed it to a target on the same
 * server.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class FolderController extends BaseController {

    /**
     * Every persistence call goes through this facade, so setInsight must be called before any
     * submit or delete handler runs.
     */
    private InsightFacade insight = null;

    private String createFolderView = "createFolderView";
    private String editFolderView = "editFolderView";
    private String actionTakeView = "actionTakeView";
    /**
     * These have no default, and create submissions with type presentations or groups put
     * "redirect:" in front of them, so they must be configured for those flows.
     */
    private String mediaGroupView;
    private String presentationView;

    private String REDIRECT = "redirect:";

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * Displays a blank form for creating a folder
     */
    public ModelAndView handleCreateFolder(HttpServletRequest request, HttpServletResponse response) {

        if (ParameterManager.isFormSubmit(request))
            return handleCreateSubmit(request, response);

        ModelAndView mv = new ModelAndView(createFolderView);
        User user = (User) SessionManager.getAuthenticatedEntity(request);

        // Without an authenticated user the blank view is rendered with no folder list and no form
        // object.
        if (user == null) return mv;

        List<Folder> folderList = user.getFolders();

        Folder f = new Folder();
        // The parent folder comes from the request's folder id and defaults to 0 when none is
        // given.
        f.setParentFolderId(ParameterManager.getFolderId(request, 0));

        mv.addObject("folders", folderList);
        mv.addObject("formBackingObject", f);

        // The "type" model value is the raw return url unless that url contains "presentations" or
        // "groups". For example, a return url of /app/presentations/list becomes "presentations",
        // and handleCreateSubmit later matches a type parameter against the same two words to
        // choose a redirect. Presentations is checked first, so a url containing both words yields
        // "presentations".
        String returnUrl = ParameterManager.getReturnUrl(request);

        if (StringUtils.countOccurrencesOf(ParameterManager.getReturnUrl(request), "presentations") > 0)
            returnUrl = "presentations";
        else if (StringUtils.countOccurrencesOf(ParameterManager.getReturnUrl(request), "groups") > 0)
            returnUrl = "groups";
        mv.addObject("type", returnUrl);
        return mv;
    }

    /**
     * Displays form for editing a folder
     */
    public ModelAndView handleEditFolder(HttpServletRequest request, HttpServletResponse response) {

        if (ParameterManager.isFormSubmit(request))
            return handleEditSubmit(request, response);

        ModelAndView mv = new ModelAndView(editFolderView);

        int folderId = ParameterManager.getFolderId(request, -1);
        // When the folder id is missing, the edit view is rendered empty.
        if (folderId == -1) return mv;

        User user = (User) SessionManager.getAuthenticatedEntity(request);
        if (user == null) return mv;

        List<Folder> folderList = user.getFolders();
        Folder editFolder = null;
        // Only folders owned by the session user can be found here. An id the user does not own
        // leaves the view without a form object or folder list, though the return url is still
        // added.
        for (Folder f : folderList) {
            if (f.getId() == folderId) {
                editFolder = f;
                break;
            }
        }

        if (editFolder != null) {
            mv.addObject("formBackingObject", editFolder);
            mv.addObject("folders", folderList);
        }

        mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));

        return mv;
    }

    /**
     * Handles the form submission on a delete folder
     */
    public ModelAndView handleDeleteFolderSubmit(HttpServletRequest request, HttpServletResponse response) {

        // get user and find folder
        User user = (User) SessionManager.getAuthenticatedEntity(request);
        Folder f = null;

        int fid = ParameterManager.getFolderId(request, -1);
        // The loop does not break, so if two folders share the id, the last one wins. The default
        // of -1 matches no folder unless one has that id.
        for (Folder folder : user.getFolders()) {
            if (folder.getId() == fid) f = folder;
        }

        // A missing folder is logged and reported as failed; nothing is deleted.
        if (f == null) {
            log.error(new Exception("Couldn't get folder with id=" + fid));
            ModelAndView mv = new ModelAndView(actionTakeView);
            mv.addObject("object", new SimpleActionResponse("delete group", ActionResponse.Status.FAILED));
            return mv;
        }

        insight.deleteFolder(f, user, true);

        ModelAndView mv = new ModelAndView(actionTakeView);
        // Once a folder was found, the response reports success whatever deleteFolder did.
        ActionResponse aResponse = new SimpleActionResponse("delete group", ActionResponse.Status.SUCCESS);

        mv.addObject("object", aResponse);

        return mv;
    }

    /**
     * Handles the form submission of a folder creation
     */
    public ModelAndView handleCreateSubmit(HttpServletRequest request, HttpServletResponse response) {

        ModelAndView mv = null;

        // A failed submission re-renders the create form. The success view depends on the type
        // parameter, which is matched ignoring case.
        String submitCreateFolderFailureView = this.createFolderView;
        String submitCreateFolderSuccessView = "";
        boolean redirect = false;
        String type = "";
        type = request.getParameter("type");

        if ("presentations".equalsIgnoreCase(type)) {
            submitCreateFolderSuccessView = REDIRECT + presentationView;
            redirect = true;
        } else if ("groups".equalsIgnoreCase(type)) {
            submitCreateFolderSuccessView = REDIRECT + mediaGroupView;
            redirect = true;
        } else
            submitCreateFolderSuccessView = createFolderView;

        User user = (User) SessionManager.getAuthenticatedEntity(request);
        Folder f = new Folder();
        // The new folder is owned by the session user before handleSubmit processes the submitted
        // values.
        f.setUserId(user.getId());

        try {
            mv = handleSubmit(f, request, submitCreateFolderSuccessView, submitCreateFolderFailureView);
        } catch (Exception e) {
            log.error(e);
        }

        // The folder is saved only when handleSubmit left no "errors" entry in the model.
        // Otherwise the user's folder list is added back to the model for the re-rendered form.
        if (mv.getModelMap().get("errors") == null) {
            insight.saveFolder(f, (User) SessionManager.getAuthenticatedEntity(request));
            if (!redirect) {
                mv.addObject("messageKey", "folders.properties.saved.success");

            }
        } else {
            mv.addObject("folders", user.getFolders());
        }

        // Only results that do not redirect receive the folder as their form object.
        if (!redirect)
            mv.addObject("formBackingObject", f);
        return mv;
    }

    /**
     * Handles the form submission of an edit
     */
    public ModelAndView handleEditSubmit(HttpServletRequest request, HttpServletResponse response) {
        boolean redirect = false;
        ModelAndView mv = null;
        String submitEditFolderFailureView = this.editFolderView;
        // The return url is reduced to a target on the same server before it is used as the
        // redirect.
        String returnUrl = localRedirectTarget(request, ParameterManager.getReturnUrl(request));
        String submitEditFolderSuccessView = REDIRECT + returnUrl;

        Folder f = getFolderForEditing(request);
        // If the folder id does not name one of the user's folders, the submission is handled as a
        // creation instead.
        if (f == null)
            return handleCreateSubmit(request, response);

        try {
            // handleSubmit receives the live folder together with a bean copy, which is made
            // before handleSubmit runs. The live folder is the one saved below.
            mv = handleSubmit(f, BeanUtils.cloneBean(f), request, submitEditFolderSuccessView, submitEditFolderFailureView);
        } catch (Exception e) {
            log.error(e);
            return mv;
        }

        if (mv.getModelMap().get("errors") == null) {
            // A successful edit is answered by the redirect alone. Because redirect is set here,
            // neither the saved message nor the form object is added.
            redirect = true;
            insight.saveFolder(f, (User) SessionManager.getAuthenticatedEntity(request));
            if (!redirect) {
                mv.addObject("messageKey", "folders.properties.saved.success");
            }
        } else {
            // On errors, the session user's folders are put back into the model for the edit form.
            mv.addObject("folders", ((User) SessionManager.getAuthenticatedEntity(request)).getFolders());
        }

        if (!redirect)
            mv.addObject("formBackingObject", f);

        return mv;
    }

    /**
     * Returns the given url if it points to this server, otherwise the application root.
     */
    private static String localRedirectTarget(HttpServletRequest request, String url) {
        // A null url is passed back unchanged.
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            // A relative reference such as /folders/list has no scheme and no authority, so it is
            // returned as is. A form that begins with two slashes has an authority, so it falls
            // through to the host check below.
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return url;
            String scheme = uri.getScheme();
            // An absolute url is kept only when its scheme is http or https and its host equals
            // the request's server name, compared ignoring case; the port is not compared. Any
            // other scheme, a scheme-relative url, or a malformed string resolves to the
            // application root.
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName()))
                return url;
        } catch (URISyntaxException e) {
            // not a well-formed url
        }
        return "/";
    }

    /**
     * Gets a folder to be edited.
     */
    private Folder getFolderForEditing(HttpServletRequest request) {

        // get user and find folder
        User user = (User) SessionManager.getAuthenticatedEntity(request);
        Folder f = null;

        int folderId = ParameterManager.getFolderId(request, -1);

        // This uses the same last-match lookup as the delete handler and returns null when the
        // user owns no folder with this id.
        for (Folder folder : user.getFolders()) {
            if (folder.getId() == folderId) f = folder;
        }

        return f;
    }

    /**
     * Sets create folder form view
     */
    public void setCreateFolderView(String createFolderView) {
        this.createFolderView = createFolderView;
    }

    /**
     * Sets edit folder form view
     */
    public void setEditFolderView(String editFolderView) {
        this.editFolderView = editFolderView;
    }

    /**
     * Sets action view
     */
    public void setActionTakeView(String actionTakeView) {
        this.actionTakeView = actionTakeView;
    }

    public void setPresentationView(String view) {
        this.presentationView = view;
    }

    public void setMediaGroupView(String view) {
        this.mediaGroupView = view;
    }
}
