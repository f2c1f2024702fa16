/*
 * A Spring MVC interceptor that sets up the session's authenticated entity around each handler.
 * preHandle first refreshes a Shiro-authenticated user through the facade, then authenticates by
 * remote IP when the session has no entity or is new. It forwards to the login page when the path
 * matches a login-required URL and the entity is not a User. postHandle repeats that check, adds a
 * check for collections in context, and clears the handler's model and view when it forwarded. A
 * false return from preHandle stops the handler, since the forward has already answered the
 * request.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class AuthenicationInterceptor implements HandlerInterceptor {

	protected boolean systemIntialized = false;

	protected InsightFacade insight;

	/**
	 * Path fragments matched by substring against the request path info. When left null, no URL
	 * demands login.
	 */
	protected String[] loginRequiredUrls;

	protected Log log = LogFactory.getLog(getClass());

	public void setLoginRequiredUrls(String[] loginRequiredUrls) {
		this.loginRequiredUrls = loginRequiredUrls;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		SessionManager.setApplicationContext(request);

		ssoAuthentication(request);

		// Runs after ssoAuthentication, so any session state that step set is in place before the
		// login-required check.
		return authenticateByIp(request, response);
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView mv) throws Exception {
		SessionManager.setApplicationContext(request);

		// A response the handler has already sent (its own forward to login) is left as it is; a
		// forward to login made here has written the response, so the handler's view is dropped.
		if (!response.isCommitted() && (!authenticateByIp(request, response)
				|| (!hasCollections(request, response) && response.isCommitted()))) {
			// Guards against a handler that returned no model and view.
			if (mv != null) {
				mv.clear();
			}
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception exception) throws Exception {

	}

	/**
	 * Acts only when the Shiro subject is authenticated. Every exception is caught and logged, so
	 * a failure here never stops the request.
	 */
	protected void ssoAuthentication(HttpServletRequest request) {
		try {
			Subject subject = SecurityUtils.getSubject();
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			log.debug("(authenticable instanceof User) =  " + (authenticable instanceof User));
			if (subject.isAuthenticated()) {
				boolean isDiff = false;
				if (authenticable instanceof User) {
					User u = (User) authenticable;
					User latestUserObj = this.insight.getUser(u.getUsername());
					List<String> authorizedIds = u.getCredentials().getAuthorizedCollectionIds();
					List<String> currentAuthorizedIds = latestUserObj.getCredentials().getAuthorizedCollectionIds();
					// Subtracting in both directions checks that the two id lists hold the same
					// ids with the same counts, in any order: [a, b] against [b, a] is equal, but
					// [a, a] against [a] is not.
					if (ListUtils.subtract(authorizedIds, currentAuthorizedIds).size() == 0
							&& ListUtils.subtract(currentAuthorizedIds, authorizedIds).size() == 0) {
						isDiff = false;
					} else {
						isDiff = true;
					}

				}
				// The else branch runs both when the ids changed and when the session entity is
				// not a User or is null. In either case the user is rebuilt from the Shiro
				// principal.
				if (authenticable instanceof User && isDiff == false) {
					if (authenticable instanceof User) {
						User user = (User) authenticable;

						List<MediaCollection> oldList = user.getMediaCollections();
						ArrayList<MediaCollection> newList = new ArrayList<MediaCollection>();
						if (oldList != null) {
							// Reloads each collection by id so the session user holds current
							// collection data. A null list is left as it is.
							for (MediaCollection mc : oldList) {
								newList.add(insight.getMediaCollection(mc.getId()));
							}
							user.setMediaCollections(newList);
						}
					}

				} else {
					LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
					// The subject's principal string and the client address form the token that
					// the security manager resolves into the user's authentication info.
					IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(
							subject.getPrincipal().toString(), request.getRemoteAddr());
					CredentialsAuthenticationInfo authc = manager.getCredentialsAuthenticationInfo(token);
					authenticable = authc.getAauthenticable();
					log.debug("authenticable user = " + (authenticable instanceof User));
					if (authenticable instanceof User) {
						User user = (User) authenticable;
						if (user != null) {
							MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
							List<MediaGroup> mgs = insight.getMediaGroups(user);
							// Puts the rebuilt user into the session with its default media group
							// and the groups the facade returns for it.
							SessionManager.postLogin(request, user, mg, mgs);
						}

					}
				}
			}

		} catch (UnknownAccountException ex) {
			log.debug(ex.getMessage());
		} catch (IncorrectCredentialsException ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
		}

	}

	protected void authenticateIpRange(HttpServletRequest request) {
		log.debug("authenticated entity = " + SessionManager.getAuthenticatedEntity(request));
		log.debug("new session = " + request.getSession().isNew());

		// Runs for a session without an entity and for every new session. request.getSession()
		// creates a session when none exists.
		if (SessionManager.getAuthenticatedEntity(request) == null || request.getSession().isNew()) {

			// record the web application's root path once
			if (!systemIntialized) {
				System.setProperty("staticResourcePath", request.getSession().getServletContext().getRealPath("/"));
				systemIntialized = true;
			}

			// The facade result is cast to IpRange. A null result leaves the session without an
			// entity.
			IpRange ipRange = (IpRange) insight.authenticate(request.getRemoteAddr());
			if (ipRange != null) {
				SessionManager.setAuthenticatedEntity(request, ipRange);
			}
		}
	}

	protected boolean authenticateByIp(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		authenticateIpRange(request);

		SessionManager.getCollectionsInContext(request);

		// Only non-User entities are checked, so a logged-in user is never forwarded by this
		// check.
		if (loginRequiredUrls != null && !(SessionManager.getAuthenticatedEntity(request) instanceof User)) {
			String currentUrl = "/";
			if (request.getPathInfo() != null) {
				currentUrl = request.getPathInfo().toString();
			}

			for (String url : loginRequiredUrls) {
				// A substring match: a configured "/account" also matches "/myaccount/x".
				if (currentUrl.contains(url)) {
					login(request, response);
					// false tells the caller that the request was forwarded to login.
					return false;
				}
			}
		}

		return true;
	}

	protected boolean hasCollections(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String currentUrl = "/";
		if (request.getPathInfo() != null) {
			currentUrl = request.getPathInfo().toString();
		}
		// Login and register paths pass, so those pages themselves are never sent back to login.
		if (currentUrl.contains("/login") || currentUrl.contains("/register")) {
			return true;
		}

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		if (mcs.size() == 0) {
			// Only an entity that is not a User triggers the forward, and only in this exact
			// class. A subclass still gets false but no forward, and a null entity gets no forward
			// either.
			if (authenticable != null && this.getClass().equals(AuthenicationInterceptor.class)
					&& !(authenticable instanceof User)) {
				login(request, response);
			}

			return false;
		}

		return true;
	}

	protected void login(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Stores the current URL under the return URL attribute, where the login page can read it
		// after the forward.
		request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), InsightWebUtils.getRequestUrl(request));
		String loginUrl = request.getServletPath()
				+ WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
		// A forward commits the response, which is what postHandle detects with isCommitted.
		request.getRequestDispatcher(loginUrl).forward(request, response);
	}

}
