/*
 * Serves the editor's login page on GET and processes credentials on POST through Shiro. The GET
 * handler tests the request Shiro saved before sending the user to login against
 * collectionEditorURLPatterns, so the view can mark logins aimed at the collection editor. The
 * POST handler builds a token tagged with the client IP and logs the subject in. It then rechecks
 * permissions for the saved target, stores the user and the collections the subject may view in
 * the session, and redirects to the saved path or to the editor root. Failures render the login
 * view again, with an error or message attribute.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Login;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.owasp.esapi.ESAPI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/login")
public class LoginController {
    
    private static final Logger logger = Logger.getLogger(LoginController.class);
    /**
     * Set only through setInscribe, which also builds controllerHelper from it, so both stay null
     * until injection.
     */
    protected Editor inscribe;
    protected ControllerHelper controllerHelper = null;
    protected String title = "LUNA Library";

    /**
     * Prefixes of a saved request URL that mark a login as aimed at the collection editor; seeded
     * by the constructor and replaceable wholesale through the setter.
     */
    protected List<String> collectionEditorURLPatterns = new ArrayList<String>();

    public LoginController() {
        collectionEditorURLPatterns.add("/editor/e/collection");
        collectionEditorURLPatterns.add("/editor/e/template");
    }

    /**
     * Rebuilding controllerHelper here keeps it bound to the same Editor as inscribe; a later call
     * replaces both together.
     */
    @Autowired
    @Resource(name="inscribe")
    public void setInscribe(Editor inscribe) {
        this.inscribe = inscribe;
        this.controllerHelper = new ControllerHelper(inscribe);
    }

    @Autowired
    private UserService userService = null;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Only reads the saved request without clearing it, so reloading the form keeps the original
     * target for processForm.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView showForm(Map<String, Object> model, HttpServletRequest request) {
        ModelAndView mv = new ModelAndView("login");
        Login login = new Login();
        
        logger.debug("showForm(..)");
        
        SavedRequest savedRequest = WebUtils.getSavedRequest(request);
        String savedRequestUrl = null;
        if (savedRequest != null) {
            logger.debug("savedRequest request URL = " + savedRequest.getRequestUrl());
            savedRequestUrl = savedRequest.getRequestUrl();
        }

        // to check if the request was to access the collection editor
        boolean isCollectionEditor = false;
        // A plain prefix test on the saved path plus any query string; e.g. /editor/e/template/12
        // matches the second pattern and sets the flag, while /editor/e/ matches neither and
        // leaves it false.
        if (savedRequestUrl != null) {
            for (String urlPattern : collectionEditorURLPatterns) {
                if (savedRequestUrl.startsWith(urlPattern)) {
                    isCollectionEditor = true;
                    break;
                }
            }
        }
        
        model.put("login", login);
        model.put("title", title);
        model.put("isCollectionEditor", isCollectionEditor);
        return mv;
    }

    /**
     * Returns null once a redirect has been sent, so no view is rendered; otherwise it returns the
     * login view with the model filled in.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView processForm(Login login,
            Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String username = login.getUsername();
        String password = login.getPassword();
        logger.debug("username = " + username);
        
        // The token is cleared in the finally block, so its credentials are wiped on every path
        // out of the method.
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);

        String redirectUrl = null;
        try {
        	// The client address comes from Spring's holder for the current request and becomes
        	// part of the token Shiro authenticates.
        	String remoteAddress = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest()
					.getRemoteAddr();
        	logger.debug("remote address = " + remoteAddress);
            token.setIpAddress(remoteAddress);
            Subject subject = SecurityUtils.getSubject();

            // Saved Request is the original request url and the parameters if any before direction to the login page.
            // This is necessary as we need to redirect to the original request after we login successfully.	
            SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);
            String savedFullUrl = null;
            if (savedRequest != null) {
                // The redirect target is the saved path alone, without its query string.
                redirectUrl = savedRequest.getRequestURI();
                savedFullUrl = savedRequest.getRequestUrl();
            } else {
                redirectUrl = "/editor/e/";
            }

            try {

                // Authentication failures are caught here rather than by the outer handlers, so
                // they fall through to the isAuthenticated check, and the view gets the
                // HTML-encoded message as the request attribute "error".
                subject.login(token);
            } catch (AuthenticationException ae) {
                logger.error("message: " + ae.getMessage());
                logger.error("cause: " + ae.getCause());

                request.setAttribute("error", ESAPI.encoder().encodeForHTML(ae.getMessage()));
            }

            // Answers 401 with the login view; redirectUrl is already set, so the return at the
            // end is never reached on this path.
            if (!subject.isAuthenticated()) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ModelAndView mv = new ModelAndView("login");
                model.put("title", title);
                mv.addAllObjects(model);
                return mv;
            }
            // Because && binds tighter than ||, this holds when the target lies under
            // /editor/e/collection/ or /editor/e/template/ and the subject lacks the
            // collection-manager permission, or whenever the subject lacks the library permission,
            // whatever the target. Either way the login view is shown with isUserLoggedIn.
            if (redirectUrl != null &&
                    ((redirectUrl.startsWith("/editor/e/collection/") ||
                            redirectUrl.startsWith("/editor/e/template/")) &&
                            !subject.isPermitted(PermissionManager.getLunaCollectionManager()) ||
                            !subject.isPermitted(PermissionManager.getLunaLibrary()))) {
                ModelAndView mv = new ModelAndView("login");
                model.put("isUserLoggedIn", true);
                if (redirectUrl.startsWith("/editor/e/collection/") || redirectUrl.startsWith("/editor/e/template/")) {
                    model.put("isCollectionManagerRequest", true);
                }
                mv.addAllObjects(model);
                return mv;
            }

            logger.info("subject.isAuthenticated() = " + subject.isAuthenticated());
            logger.info("subject is permitted Secure = " + subject.isPermitted("Secure"));
            // Errors while loading the user or the collections are only logged; the login still
            // ends in a redirect.
            try {
                User user = userService.getUser(username);
                controllerHelper.setSession(request, user);
                // Set collections for user.
                List<Collection> collectionList = inscribe.getCollectionCache();
                if (collectionList != null && !collectionList.isEmpty()) {
                    List<Collection> collectionInContext = new ArrayList<Collection>();
                    for (Iterator<Collection> itr = collectionList.iterator(); itr.hasNext();) {
                        Collection coll = itr.next();
                        if (SecurityUtils.getSubject().isPermitted("view:media:" + coll.getCollectionIdString()))
                            collectionInContext.add(coll);
                    }

                    if (!collectionInContext.isEmpty())
                        SessionManager.setCollectionsInContext(request, collectionInContext);
                }
            } catch (Exception e) {
                logger.error("Getting user detail failed ", e);
            }

            // redirectUrl stays non-null after this, so the method ends by returning null.
            redirectUrl = ControllerHelper.createRedirectBase(request, response, redirectUrl, false);
            response.sendRedirect(redirectUrl);

        } catch (UnknownAccountException ex) {
            logger.error("" + ex.getMessage());
            model.put("message", ex.getMessage());
        } catch (IncorrectCredentialsException ex) {
            logger.error("" + ex.getMessage());
            model.put("message", ex.getMessage());
        } catch (AuthenticationException ae) {
            logger.error("" + ae.getMessage());
            model.put("message", ae.getMessage());
        } catch (Exception ex) {
            logger.error("" + ex.getMessage());
            Throwable cause = ex.getCause();
            if (cause != null) {
                logger.error("" + cause.getMessage() + ", " + cause);
            }
            // Prefers the cause's message when there is one, e.g. for a wrapped failure.
            model.put("message", cause != null ? cause.getMessage() : ex.getMessage());
        } finally {
            token.clear();
        }
        // Stored as loginForm here, whereas showForm uses the key login.
        model.put("loginForm", login);

        // Null only when an exception came before the saved request was read; a later failure
        // still returns null with no view.
        if (redirectUrl == null) {
            ModelAndView mv = new ModelAndView("login");
            mv.addAllObjects(model);
            return mv;
        } else {
            return null;
        }
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * Returns the live list, so changes to it affect later showForm calls.
     */
    public List<String> getCollectionEditorURLPatterns() {
        return this.collectionEditorURLPatterns;
    }

    public void setCollectionEditorURLPatterns(List<String> patterns) {
        this.collectionEditorURLPatterns = patterns;
    }
}
