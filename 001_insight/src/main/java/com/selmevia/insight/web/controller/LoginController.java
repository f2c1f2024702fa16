/*
 * Spring MVC controller that handles form and ajax login, logout, forgotten passwords, and three
 * flows that log in and then act: adding a media item to the default group, adding a book page to
 * it, or cloning a media group. Each login handler first returns the login form when the username
 * is blank. Otherwise it authenticates through Shiro with a token that carries the client IP,
 * loads the user's media groups into the session, and then does its follow-up work. Failed
 * attempts are counted per username through InsightFacade; once the count reaches the configured
 * threshold and both reCAPTCHA keys are set, a captcha answer is required. Redirects use a request
 * return URL that getReturnUrl blanks when it names another host or fails parameter validation.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Displays the login page or redirects based on successful or failed login or
 * error.
 */
public class LoginController extends BaseController {

    /**
     * Views
     */
    protected String loginView;
    /**
     * View name used for the HTML redirect after a successful login, and for the view shown after
     * a data retrieval failure or a clone login without a usable return URL.
     */
    protected String loginSuccessView;
    protected String loginFailureView;
    protected String logoutView;
    protected String forgotPasswordView;
    protected String forgotPasswordSuccessView;
    protected String forgotPasswordFailureView;
    /**
     * Defaults to a fixed name so the clone flow has a view even when no setter call overrides it.
     */
    protected String editMediaGroupView = "editMediaGroupView";

    /**
     * Paths that must never be used as post-login return targets, so a successful login is not
     * sent back to the logout, login or forgot-password page.
     */
    protected String[] skipLoginRedirectUrls = new String[] { "/logout", "/login", "/forgotPassword" };

    /**
     * Spring's view-name prefix that turns a ModelAndView into an HTTP redirect instead of a
     * rendered view.
     */
    protected String REDIRECT = "redirect:";

    /**
     * Facade for configuration, failed-attempt records, media groups and media; the request
     * handlers rely on it, so it must be injected before use.
     */
    protected InsightFacade insight;
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Main login entry: a blank form short-circuits, then an optional captcha check, then
     * authentication; success clears the failed-attempt record and failure falls into
     * handleLoginFailure.
     */
    public ModelAndView handleLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = handleLoginBlankLoginForm(request, response);
        // A secure login URL is offered to the blank form only when the configuration enables SSL
        // and the current request did not arrive over HTTPS, so the form can post over HTTPS.
        if(mv != null && SessionManager.getAppConfig(request).isSslEnabled() && ! request.isSecure()){
            String loginUrl = ParameterManager.getWebAppServletContext(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
            loginUrl = UrlUtils.forceHttps(loginUrl);
            mv.addObject("secureLoginUrl", loginUrl);
        }
        if (mv != null) { return mv; }
        
        ApplicationConfiguration acp = insight.getApplicationConfiguration();
        String recaptchaPublicKey = acp.getRecaptchaPublicKey();
        String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
        int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
        
        try {
            // The captcha is enforced only when both the public and private keys are configured;
            // with either one empty, login is never gated by a captcha.
            if(StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)){
                FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
                // A missing record counts as zero failures. Example: with 3 allowed, counts 0 to 2
                // skip the captcha, and a count of 3 or more requires a valid answer.
                int numberOfFailedAttempt = fla == null ? 0 : fla.getNumberOfFailedAttempt();
                if(numberOfFailedAttempt >= numberOfFailedAttemptsAllowed){
                    String remoteAddr = request.getRemoteAddr();
                    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
                    reCaptcha.setPrivateKey(recaptchaPrivateKey);

                    String challenge = request.getParameter("recaptcha_challenge_field");
                    String uresponse = request.getParameter("recaptcha_response_field");
                    // The answer is verified against the client address together with the
                    // challenge and response fields that the captcha widget posts with the form.
                    ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);
                    if (!reCaptchaResponse.isValid()) {
                        // Thrown inside this try, so a wrong captcha is handled exactly like bad
                        // credentials: the attempt is recorded and the failure view is shown.
                        throw new AuthenticationFailureException("Invalid Login");
                    }
                }
            }
            handleLoginAuthentication(request, response);
            // Reached only when authentication did not throw, so the failed-attempt counter resets
            // only on a real success.
            insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
            return successfulLoginView(request, response);
        } catch (AuthenticationFailureException afe) {
            return handleLoginFailure(request, response);
        } catch (Exception e) {
            log.error("handleLogin(): " + e);
            e.printStackTrace();
            return handleLoginFailure(request);
        }
    }

    /**
     * Ajax callers with a response get a JSON body describing the session; everyone else gets a
     * redirect, either to a validated return URL or to the configured success view.
     */
    protected ModelAndView successfulLoginView(HttpServletRequest request, HttpServletResponse response){
        boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        if (ajax && response!=null) {
            Subject subject = SecurityUtils.getSubject();
            Map<String, Object> toReturn = new HashMap<String, Object>();
            Map<String, Object> session = new HashMap<String, Object>();

            WebApplicationContext wac = org.springframework.web.servlet.support.RequestContextUtils.getWebApplicationContext(request);
            MessageSource ms = (MessageSource) wac.getBean("messageSource");
            // The institution name is looked up with a null locale, and it is added to the JSON
            // only when the lookup yields a value.
            String institutionName = ms.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
             if(institutionName != null){
                 toReturn.put("institutionName", institutionName);
             }

             if (subject!=null){
                 session.put("loggedIn", subject.isAuthenticated());
         		// The username is included only for an authenticated subject, so the client can
         		// rely on loggedIn to decide whether username is present.
         		if (subject.isAuthenticated()){
         			session.put("username", subject.getPrincipal());
         		}
             }
             Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
             List<MediaCollection> mcs = authenticable.getMediaCollections();
             if (mcs != null){
                 List<Map<String,Object>> cols = new ArrayList<Map<String,Object>>();
                 for (MediaCollection mc:mcs){
                     Map<String,Object> col = new HashMap<String,Object>();
                     // Each collection becomes its own one-entry map from id to collection name,
                     // so availableCollections is a list of single-key objects, not one combined
                     // map.
                     col.put(mc.getId(), mc.getCollectionName());
                     cols.add(col);
                 }
                 session.put("availableCollections", cols);
             }
             toReturn.put("session", session);
             response.setStatus(HttpServletResponse.SC_OK);
             SimpleJsonView.render(toReturn, request,response);
             // A null ModelAndView tells Spring that the response was already written by
             // SimpleJsonView, so no view is rendered.
             return null;
        }else{
            String redirectBase = ParameterManager.getWebAppServletContext(request);
            String returnUrl = getReturnUrl(request);
            ApplicationConfiguration ac = SessionManager.getAppConfig(request);
            System.out.println("ac = " + ac);
            boolean sslEnabled = ac.isSslEnabled();
            // A return URL that matches the skip list is ignored, so a user who logs in from the
            // logout page lands on the success view instead of being logged out again.
            if (returnUrl != null && ! ParsingUtils.containsIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
                // createRedirectBase combines the return URL with the servlet context base and the
                // SSL flag to produce the final redirect target.
                returnUrl = createRedirectBase(request, response, returnUrl, redirectBase, sslEnabled);
                return new ModelAndView(REDIRECT + returnUrl);
            } else {
                // The success view is appended only to a non-empty base; with an empty base the
                // redirect carries just the prefix and the empty base.
                if (StringUtils.isNotEmpty(redirectBase)) {
                    redirectBase += loginSuccessView;
                    redirectBase = createRedirectBase(request, response, "", redirectBase, sslEnabled);
                }
                return new ModelAndView(REDIRECT + redirectBase);
            }
        }
     }
    
    /**
     * Runs only after a successful authentication. It loads the user's default group and the full
     * group list, then hands both to SessionManager; a null user leaves the session untouched.
     */
    protected void postLogin(HttpServletRequest request, User user){
        if (user != null) {
            MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
            List<MediaGroup> mgs = insight.getMediaGroups(user);
            SessionManager.postLogin(request, user, mg, mgs);
        }
    }

    /**
     * Authenticates the posted username and password through Shiro and returns the matching User.
     * Every Shiro failure is turned into AuthenticationFailureException, and an error message is
     * left in the request attribute "error" for the view.
     */
    protected User handleLoginAuthentication(HttpServletRequest request, HttpServletResponse response) {
        User user = null;
    	String username = request.getParameter("username");
    	String password = request.getParameter("password");
    	logger.debug("username = " + username);	
    	
    	IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
    	// The client IP travels on the token so the security realm can take the origin address
    	// into account during login.
    	token.setIpAddress(request.getRemoteAddr());
    	
    	try {
            Subject subject = SecurityUtils.getSubject();
            subject.login(token);
            LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
            // The User is fetched through the application's own security manager, so the installed
            // Shiro security manager must be a LunaWebSecurityManager or this cast throws (caught
            // below as a login failure).
            user = manager.getUser(username);
    	} catch (UnknownAccountException ex) {
    	    request.setAttribute("error", ex.getMessage());
    	    throw new AuthenticationFailureException("Invalid Login");
    	} catch (IncorrectCredentialsException ex) {
    		request.setAttribute("error", ex.getMessage());
    		throw new AuthenticationFailureException("Invalid Login");
    	} catch (Exception ex) { 
    		request.setAttribute("error", "Login invalid");
    		throw new AuthenticationFailureException("Invalid Login");
    	} finally {
			// clear() runs in finally, so the token is cleared whether login succeeds or throws.
			token.clear();
		}
    	// Not reached on failure, because every catch rethrows; session setup happens only for an
    	// authenticated user.
    	postLogin(request, user);   
    	return user;
    }
        
    /**
     * Occurs when the user enters blank username and password and clicks login.
     */
    protected ModelAndView handleLoginBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = null;
        // A null or zero-length username yields the login form view; a null result tells the
        // caller to go on and authenticate.
        if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
            mv = new ModelAndView(loginView);
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
            if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
                mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
            }
        }
        return mv;
    }

    /**
     * Always passes a null response, so callers of this overload always take the HTML branch and
     * get a non-null view they can add model entries to.
     */
    protected ModelAndView handleLoginFailure(HttpServletRequest request) {
        return handleLoginFailure(request, null);
    }

    /**
     * Records the failure and, for ajax callers with a response, writes a 401 JSON reply;
     * otherwise it builds the failure view that prefills the username and keeps the return URL.
     */
    protected ModelAndView handleLoginFailure(HttpServletRequest request, HttpServletResponse response) {
        boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        // Ajax failures get a 401 with {"successful": false}. This branch records a failed
        // attempt, like the HTML branch.
        if (ajax && response!=null) {
            insight.saveFailedLoginAttempt(ParameterManager.getUsername(request));
            Map<String, Object> toReturn = new HashMap<String, Object>();
            toReturn.put("successful", false);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            SimpleJsonView.render(toReturn, request,response);
            return null;
        }else{
            // The HTML branch also decides whether the next form must show a captcha.
            ModelAndView mv = new ModelAndView(loginFailureView);
            ApplicationConfiguration acp = insight.getApplicationConfiguration();
            String recaptchaPublicKey = acp.getRecaptchaPublicKey();
            String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
            int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
            insight.saveFailedLoginAttempt(ParameterManager.getUsername(request));
            // The count is read back after saving, so the captcha decision reflects whatever the
            // save just recorded.
            FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
            int numberOfFailedAttempt = fla == null ? 0 : fla.getNumberOfFailedAttempt();
    
            mv.addObject("username", ParameterManager.getUsername(request));
            // loginMessage holds a message key, not display text, and the view resolves it.
            mv.addObject("loginMessage", "login.authenticationFailure.message");
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
            // The public key is exposed only when both keys exist and the threshold is reached.
            // This is what makes the next form post the captcha fields that handleLogin verifies.
            if(StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey) && numberOfFailedAttempt >= numberOfFailedAttemptsAllowed){
                mv.addObject("recaptchaPublicKey", recaptchaPublicKey);
            }
            return mv;
        }
    }

    /**
     * Logs the Shiro subject out. Ajax callers get JSON with the post-logout session state and
     * return early, before the HTTP session is invalidated below. Others get the login view with a
     * logout message.
     */
    public ModelAndView handleLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = new ModelAndView(loginView);
        Subject subject = SecurityUtils.getSubject();
        boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        try{
        	subject.logout();
          	if (ajax) {
          		Map<String, Object> toReturn = new HashMap<String, Object>();
          		WebApplicationContext wac = org.springframework.web.servlet.support.RequestContextUtils.getWebApplicationContext(request);
          		MessageSource ms = (MessageSource) wac.getBean("messageSource");
          		String institutionName = ms.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
          		if (institutionName != null) {
          		    toReturn.put("institutionName", institutionName);
          		}
	            Map<String, Object> sessionObj = new HashMap<String, Object>();
	            if (subject!=null){
	          		sessionObj.put("loggedIn", subject.isAuthenticated());
	          		if (subject.isAuthenticated()){
	          			sessionObj.put("username", subject.getPrincipal());
	          		}
	            }
	            toReturn.put("session", sessionObj);
	            response.setStatus(HttpServletResponse.SC_OK);
	            SimpleJsonView.render(toReturn, request,response);
	            return null;
          	}
        }catch (Exception e) {
        	e.printStackTrace();
        }

        // getSession(false) avoids creating a new session just to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }

        ApplicationConfiguration acp = insight.getApplicationConfiguration();
        // Freshly loaded configuration is stored again through SessionManager once the old session
        // is gone, so the login view rendered next still has application settings such as the SSL
        // flag.
        SessionManager.setAppConfig(request, acp);

        mv.addObject("loginMessage", "logout.message");
        return mv;
    }

    /**
     * With an empty email the request just shows the form. Otherwise the facade handles the reset
     * for that email and client address, and the two exception types map to different failure
     * messages.
     */
    public ModelAndView handleForgotPassword(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        if (StringUtils.isNotEmpty(ParameterManager.getEmail(request))) {
            try {
                insight.processForgotPassword(ParameterManager.getEmail(request), request.getRemoteAddr());
                ModelAndView mv = new ModelAndView(forgotPasswordSuccessView);
                mv.addObject("loginMessage", "login.forgotPasswordSuccess.message");
                return mv;
            } catch (EmailFailureException efe) {
                ModelAndView mv = new ModelAndView(forgotPasswordFailureView);
                mv.addObject("loginMessage", "login.forgotPasswordFailure.message");
                return mv;
            } catch (DataAccessException dae) {
                ModelAndView mv = new ModelAndView(forgotPasswordFailureView);
                mv.addObject("loginMessage", "login.forgotPasswordEmailFailure.message");
                return mv;
            }
        }
        return new ModelAndView(forgotPasswordView);
    }

    /**
     * Login followed by adding the posted media id to the user's default group. Exceptions other
     * than authentication and data retrieval failures propagate to the caller.
     */
    public ModelAndView handleLoginAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = handleLoginAddMediaToDefaultGroupBlankLoginForm(request, response);
        if (mv != null) { return mv; }

        try {
            User user = handleLoginAuthentication(request, response);

            // A negative default group id means the user has no usable default group, so they are
            // sent to the settings page with the media id instead of adding the media.
            if (user.getDefaultGroupId() < 0) {
                return redirectToSettingView(request);
            }

            try {
                insight.addMediaToDefaultGroup(ParameterManager.getMediaId(request), user);
            } catch (org.springframework.dao.DataRetrievalFailureException dre) {
                return handleDataRetrievalFailureException(request, dre);
            }
            return successfulLoginView(request, response);
        } catch (AuthenticationFailureException afe) {
            return handleLoginAddMediaToDefaultGroupFailure(request);
        }
    }

    /**
     * Logs the failure and returns the success view rather than an error, because authentication
     * already succeeded before the data step failed.
     */
    protected ModelAndView handleDataRetrievalFailureException(HttpServletRequest request, DataRetrievalFailureException dre) {
        log.error("addMediaToDefaultGroup(): " + dre);
        dre.printStackTrace();
        ModelAndView mv = new ModelAndView(loginSuccessView);
        mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
        return mv;
    }

    protected ModelAndView handleLoginAddMediaToDefaultGroupFailure(HttpServletRequest request) {
        // The failure view is re-tagged with the flow flag and media id, so a resubmitted form
        // goes back to this add-media flow.
        ModelAndView mv = handleLoginFailure(request);
        mv.addObject("addMediaToDefaultGroup", true);
        mv.addObject("mediaId", ParameterManager.getMediaId(request));
        return mv;
    }

    protected ModelAndView redirectToSettingView(HttpServletRequest request) {
        // The target is the current servlet path plus the settings URL resolved from the message
        // bundle, and it is prefixed so that Spring redirects.
        ModelAndView mv = new ModelAndView(REDIRECT + request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL, request));
        mv.addObject("addMediaToDefaultGroup", true);
        mv.addObject("mediaId", ParameterManager.getMediaId(request));
        // The session's return URL, not the request's, is passed along, so the settings page can
        // send the user back where they started.
        mv.addObject(SessionManager.SessionAttributeNames.returnUrl.toString(), SessionManager.getReturnUrl(request));
        return mv;
    }


    /**
     * We need to ensure that any return url is valid.
     */
    protected String getReturnUrl(HttpServletRequest request) {
        // Returns the request's return URL if it passes host and parameter checks, or an empty
        // string when a check fails or the URL cannot be parsed.
        String returnUrl = ParameterManager.getReturnUrl(request);
        try {
            URI uri = new URI(returnUrl);
            /*
             * A url that names a host must point back to this server.
             */
            if (uri.getRawAuthority() != null && !request.getServerName().equalsIgnoreCase(uri.getHost())) {
                // Example: a return URL whose host differs from the request's server name,
                // ignoring case, yields an empty string, so a login cannot redirect to another
                // site. A relative path has no authority and passes this check.
                return "";
            }
            // Query parameters are decoded as UTF-8 and each name/value pair is checked; the loop
            // does not stop early, but a single failure is enough to blank the result.
            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
            for (NameValuePair param : params) {
                /*
                 * If any of the parts fail the whole url is no longer valid.
                 */
                if (!ParameterManager.validateParameter(param.getName(), param.getValue())) {
                    returnUrl = "";
                }
            }
        } catch (URISyntaxException e) {
            returnUrl = "";
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            logger.info("URL cannot be parsed", ie);
        } catch (Exception e) {
            returnUrl = "";
            e.printStackTrace();
        }
        return returnUrl;
    }

    /**
     * Same blank-username check as the plain login form, plus the add-media flag and media id, so
     * the form posts back into the add-media flow.
     */
    protected ModelAndView handleLoginAddMediaToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = null;
        if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
            mv = new ModelAndView(loginView);
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
            if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
                mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
            }
            mv.addObject("addMediaToDefaultGroup", true);
            mv.addObject("mediaId", ParameterManager.getMediaId(request));
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
        }
        return mv;
    }

    /**
     * Login followed by turning the posted media's page into a new external media record and
     * adding it to the default group.
     */
    public ModelAndView handleLoginAddPageToDefaultGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = handleLoginAddPageToDefaultGroupBlankLoginForm(request, response);
        if (mv != null) { return mv; }

        try {
            User user = handleLoginAuthentication(request, response);

            if (user.getDefaultGroupId() < 0) {
                return redirectToSettingView(request);
            }
            
            try {
    			// Uses the credentials of the entity that postLogin just put in the session, so
    			// this step depends on authentication having populated the session first.
    			Media media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), true);
    			MediaBookController bookController = new MediaBookController();
    			ExternalMedia bookPageMedia = bookController.constructNewMediaForBookPage(request, media);
                // The new page record is saved first; the add that follows refers to it by its
                // identity string.
                insight.saveExternalObjectData(bookPageMedia);
    			insight.addMediaToDefaultGroup(bookPageMedia.getIdentity().toString(), SessionManager.getUser(request));
    			// The default group is flagged as modified in the session, so cached group data
    			// for that id can be refreshed.
    			SessionManager.setMediaGroupModifed(request, SessionManager.getUser(request).getDefaultGroupId());
            } catch (org.springframework.dao.DataRetrievalFailureException dre) {
                return handleDataRetrievalFailureException(request, dre);
            }
            return successfulLoginView(request, response);
        } catch (AuthenticationFailureException afe) {
            return handleLoginAddPageToDefaultGroupFailure(request);
        }
    }

    protected ModelAndView handleLoginAddPageToDefaultGroupFailure(HttpServletRequest request) {
        ModelAndView mv = handleLoginFailure(request);
        mv.addObject("addPageToDefaultGroup", true);
        mv.addObject("mediaId", ParameterManager.getMediaId(request));
        // The page id is read straight from the request parameter, as in the blank-form variant,
        // so a retry keeps the same page.
        mv.addObject("pageId", request.getParameter("pageId"));
        return mv;
    }

    protected ModelAndView handleLoginAddPageToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = null;
        if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
            mv = new ModelAndView(loginView);
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
            if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
                mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
            }
            mv.addObject("addPageToDefaultGroup", true);
            mv.addObject("mediaId", ParameterManager.getMediaId(request));
            mv.addObject("pageId", request.getParameter("pageId"));
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
        }
        return mv;
    }

    /**
     * Login followed by showing the edit-group view prefilled with the group to clone; with no
     * usable return URL it falls back to the success view.
     */
    public ModelAndView handleLoginCloneMediaGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = handleLoginCloneMediaGroupBlankLoginForm(request, response);
        if (mv != null) { return mv; }

        try {
            User user = handleLoginAuthentication(request, response);

            
            String returnUrl = getReturnUrl(request);
            // The skip check here matches only the end of the return URL, unlike the check in
            // successfulLoginView.
            if (returnUrl != null && ! ParsingUtils.endsWithIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
    			mv = new ModelAndView(editMediaGroupView);
    			// A missing group id parameter defaults to -1 before the group lookup for the
    			// freshly authenticated user.
    			MediaGroup mediaGroup = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
    			mv.addObject("formBackingObject", mediaGroup);
    			mv.addObject("cloneGroup", true);
    			// The folder list comes from the session user that postLogin stored, not from the
    			// local user variable.
    			mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
    			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), returnUrl);
    			return mv;
            } else {
                return new ModelAndView(loginSuccessView);
            }
        } catch (AuthenticationFailureException afe) {
            return handleLoginCloneMediaGroupFailure(request);
        }
    }

    protected ModelAndView handleLoginCloneMediaGroupFailure(HttpServletRequest request) {
        ModelAndView mv = handleLoginFailure(request);
        mv.addObject("cloneMediaGroup", true);
        mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
        return mv;
    }

    /**
     * Blank-username check for the clone flow; it carries the clone flag and group id so the form
     * returns to this flow.
     */
    protected ModelAndView handleLoginCloneMediaGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = null;
        if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
            mv = new ModelAndView(loginView);
            mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
            if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
                mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
            }
            mv.addObject("cloneMediaGroup", true);
            mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
        }
        return mv;
    }

    /**
     * Injects the facade; the request handlers dereference it without a null check.
     */
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setForgotPasswordFailureView(String forgotPasswordFailureView) {
        this.forgotPasswordFailureView = forgotPasswordFailureView;
    }

    public void setForgotPasswordSuccessView(String forgotPasswordSuccessView) {
        this.forgotPasswordSuccessView = forgotPasswordSuccessView;
    }

    public void setForgotPasswordView(String forgotPasswordView) {
        this.forgotPasswordView = forgotPasswordView;
    }

    public void setLoginFailureView(String loginFailureView) {
        this.loginFailureView = loginFailureView;
    }

    public void setLoginSuccessView(String loginSuccessView) {
        this.loginSuccessView = loginSuccessView;
    }

    public void setLoginView(String loginView) {
        this.loginView = loginView;
    }

    public void setLogoutView(String logoutView) {
        this.logoutView = logoutView;
    }

	public void setEditMediaGroupView(String editMediaGroupView) {
		this.editMediaGroupView = editMediaGroupView;
	}
}
