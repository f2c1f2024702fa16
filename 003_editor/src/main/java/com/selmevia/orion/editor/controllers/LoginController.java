/*
 * Serves the login page and handles its form posts, authenticating through Shiro with the client's
 * IP address attached to the token. After a successful login it checks permissions against the
 * saved request's path (or "/editor/e/" when none was saved), stores the user in the session and
 * redirects there. It also offers two JSON lookups backed by UserService. setInscribe builds
 * controllerHelper, which processForm needs before it can store the session.
 * collectionEditorURLPatterns is read only by showForm.
 */
package com.selmevia.orion.editor.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Login;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/login")
public class LoginController {
	private static final Logger logger = Logger.getLogger(LoginController.class);
	protected String title = "LUNA Library";
	/**
	 * Stays null until setInscribe runs. If it is still null when processForm calls setSession,
	 * the NullPointerException is caught by the surrounding catch and only logged.
	 */
	protected ControllerHelper controllerHelper = null;
	protected Editor inscribe;

	/**
	 * Compared by startsWith against the saved request URL in showForm, so "/editor/e/template/7"
	 * matches "/editor/e/template". processForm does not read this list and uses its own literal
	 * prefixes, which end in a slash.
	 */
	protected List<String> collectionEditorURLPatterns = new ArrayList<String>();
	{
		collectionEditorURLPatterns.add("/editor/e/collection");
		collectionEditorURLPatterns.add("/editor/e/template");
	}

	@Autowired
	private UserService userService = null;

	public LoginController() {
	}

	/**
	 * Renders an empty login form and tells the view whether the page that forced the login
	 * belongs to the collection editor.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView showForm(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView("login");
		Login login = new Login();
		logger.debug("showForm(..)");

		// Check if a redirect was called where the request was saved.
		SavedRequest savedRequest = WebUtils.getSavedRequest(request);

		String savedRequestUrl = null;
		if (savedRequest != null) {
			logger.debug("savedRequest request URL = " + savedRequest.getRequestUrl());
			savedRequestUrl = savedRequest.getRequestUrl();
		}

		boolean isCollectionEditor = false;
		// With no saved request the flag stays false, so a direct visit to the login page counts
		// as an ordinary login.
		if (savedRequestUrl != null) {
			for (String urlPattern : collectionEditorURLPatterns) {
				if (savedRequestUrl.startsWith(urlPattern)) {
					isCollectionEditor = true;
					break;
				}
			}
		}

		// DENY stops browsers from showing the login page inside any frame.
		response.setHeader("X-Frame-Options", "DENY");
		model.put("login", login);
		model.put("title", title);

		model.put("isCollectionEditor", isCollectionEditor);

		return mv;
	}

	/**
	 * Authenticates the posted credentials. On failure it re-renders the form with status 401. On
	 * success it either returns an empty view for an auto-login or checks permissions, sets up the
	 * session and sends a redirect.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView processForm(Login login, Map<String, Object> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String username = login.getUsername();
		String password = login.getPassword();
		String autoLogin = request.getParameter("autoLogin");
		logger.debug("username = " + username);

		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);

		String redirectUrl = null;
		try {
			// The address comes from the request bound to the current thread, which Spring sets up
			// for this same call.
			String remoteAddress = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
			logger.debug("remote address = " + remoteAddress);
			token.setIpAddress(remoteAddress);
			Subject subject = SecurityUtils.getSubject();

			// Clearing the saved request means a later login will not be sent back to the same
			// page. The redirect uses the URI, which is the path without the query string.
			SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);
			String savedFullUrl = null;

			if (savedRequest != null) {
				redirectUrl = savedRequest.getRequestURI();
				savedFullUrl = savedRequest.getRequestUrl();
			} else {
				redirectUrl = "/editor/e/";
			}

			// Login failures end here and never reach the outer AuthenticationException handlers.
			// The encoded message goes into the request attribute "error", and control falls
			// through to the isAuthenticated check.
			try {
				subject.login(token);

			} catch (AuthenticationException ae) {
				logger.error("message: " + ae.getMessage());
				logger.error("cause: " + ae.getCause());
				request.setAttribute("error", ESAPI.encoder().encodeForHTML(ae.getMessage()));
			}

			if (!subject.isAuthenticated()) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				ModelAndView mv = new ModelAndView("login");

				model.put("title", title);
				mv.addAllObjects(model);
				return mv;
			}

			// An auto-login stops right after authentication, so it skips the permission check,
			// the session setup and the redirect.
			if (autoLogin != null && autoLogin.equalsIgnoreCase("true")) {
				return new ModelAndView();
			}

			// Collection editor requests need the collection manager permission; everything needs the library permission
			if (redirectUrl != null && ((redirectUrl.startsWith("/editor/e/collection/") || redirectUrl.startsWith("/editor/e/template/"))
					&& !subject.isPermitted(PermissionManager.getLunaCollectionManager())
					|| !subject.isPermitted(PermissionManager.getLunaLibrary()))) {

				// Because && binds tighter than ||, this branch runs when a collection or template
				// path lacks the collection manager permission, or when any path lacks the library
				// permission. For example, "/editor/e/collection/12" without collection manager
				// rights renders the login view with both flags set.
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

			// A failure while loading the user or filtering collections is only logged, and the
			// redirect below still happens.
			try {
				User user = userService.getUser(username);
				this.controllerHelper.setSession(request, user);
				java.util.List<com.selmevia.inscribe.domain.Collection> collectionList = inscribe.getCollectionCache();
				if (collectionList != null && !collectionList.isEmpty()) {
					// Keep only the collections whose media the user may view.
					List<com.selmevia.inscribe.domain.Collection> collectionInContext = new ArrayList<com.selmevia.inscribe.domain.Collection>();
					for (com.selmevia.inscribe.domain.Collection coll : collectionList) {
						if (SecurityUtils.getSubject().isPermitted("view:media:" + coll.getCollectionIdString())) {
							collectionInContext.add(coll);
						}
					}

					// The session attribute is written only when at least one collection passes,
					// so a user with no viewable collections keeps whatever value was there
					// before.
					if (!collectionInContext.isEmpty()) {
						SessionManager.setCollectionsInContext(request, collectionInContext);
					}
				}
			} catch (Exception e) {
				logger.error("Getting user detail failed ", e);
			}

			// sendRedirect writes the response itself, which is why the method ends by returning
			// null on this path.
			redirectUrl = ControllerHelper.createRedirectBase(request, response, redirectUrl, request.isSecure());
			response.sendRedirect(redirectUrl);

		}

		catch (UnknownAccountException ex) {
			// The catches run from the narrow Shiro subclasses down to Exception. Each one puts
			// the message under "message" for the re-rendered form.
			logger.error("" + ex.getMessage());
			model.put("message", ex.getMessage());

		}

		catch (IncorrectCredentialsException ex) {
			logger.error("" + ex.getMessage());
			model.put("message", ex.getMessage());
		}

		catch (AuthenticationException ae) {
			logger.error("" + ae.getMessage());
			model.put("message", ae.getMessage());
		}

		catch (Exception ex) {
			logger.error("" + ex.getMessage());

			// When there is a cause, its message is shown in place of the wrapper's.
			Throwable th = ex.getCause();

			if (th != null) {
				logger.error("" + th.getMessage() + ", " + th);
			}
			model.put("message", th != null ? th.getMessage() : ex.getMessage());
		} finally {
			// Runs on every path, including the early returns for a failed login, an auto-login or
			// a missing permission.
			token.clear();
		}

		model.put("loginForm", login);

		// redirectUrl is still null only when the try failed before assigning it, and then the
		// form is shown again. Otherwise null is returned and the view is not rendered.
		if (redirectUrl == null) {
			ModelAndView mv = new ModelAndView("login");
			mv.addAllObjects(model);
			return mv;
		} else {
			return null;
		}

	}

	@RequestMapping(value = "**/userList", method = RequestMethod.GET)
    public @ResponseBody
    String findUsers(HttpServletRequest request, HttpServletResponse response, @RequestParam("prefix") String prefix) throws Exception {

        logger.debug("prefix = " + prefix);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        List<String> users = null;

        try {
            users = userService.findUsers(prefix);
            return gson.toJson(users);
        } catch (Exception e) {
            logger.error("Getting usernames failed ", e);
            return gson.toJson("");
        }

    }

	/**
	 * Passes the service's JSON through unchanged. A failure returns null, which leaves the
	 * response body empty.
	 */
	@RequestMapping(value = "**/credentialList", method = RequestMethod.GET)
    public @ResponseBody
    String listCredentials(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String json = null;
        try {
            json = userService.getCredentials();
            return json;
        } catch (Exception e) {
            logger.error("Getting credentials failed ", e);
            return null;
        }
    }

	/**
	 * Also builds controllerHelper from the same Editor, so injection has to happen before
	 * processForm runs.
	 */
	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
		controllerHelper = new ControllerHelper(inscribe);
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the live list, so callers can change the patterns showForm checks.
	 */
	public List<String> getCollectionEditorURLPatterns() {
		return collectionEditorURLPatterns;
	}

	public void setCollectionEditorURLPatterns(List<String> collectionEditorURLPatterns) {
		this.collectionEditorURLPatterns = collectionEditorURLPatterns;
	}

}
