package com.selmevia.orion.editor.web.aop;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * Authentication aspect to process resource owner's authorization for the requested resource access
 */
@Aspect
public class OAuthAuthenticationAspect implements Ordered {
	protected final Log logger = LogFactory.getLog(getClass());
	protected int order = 0;
	/**
	 * Default is 24 * 60 = 1440 minutes, one day. It is handed to the provider when the accessor
	 * is looked up.
	 */
	protected long tokenExpireInMinutes = 24 * 60;
	private LunaOAuthProvider lunaOAuthProvider = null;
	private UserService userService = null;

	/**
	 * This runs before the controller method. A failed check never stops the call here; it only
	 * records an error in the session.
	 */
	@Before(value = "com.selmevia.orion.editor.web.aop.OAuthPointcutsAspect.inControlHandleLayer()")
	public void oAuthAuthenticationHandle(JoinPoint joinPoint) throws Exception {
		Object[] joinArgs = joinPoint.getArgs();
		
		
		// Acquire HttpServletRequest and HttpServletResponse 
		if( joinArgs == null || // pre-condition
			joinArgs.length < 2 ||
			!(joinArgs[0] instanceof HttpServletRequest) ||
			!(joinArgs[1] instanceof HttpServletResponse) ) {
			// Advised methods that do not take (request, response) as their first two arguments
			// pass through unchecked.
			return;
		}
		HttpServletRequest   request  = (HttpServletRequest) joinArgs[0];
		HttpServletResponse response = (HttpServletResponse) joinArgs[1];
		
		try {
			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
			OAuthAccessor accessor = lunaOAuthProvider.getAccessor(requestMessage, tokenExpireInMinutes);
			lunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor); // Throws Exception
			
			SessionManager.setOAuthAccessor(request, accessor); // save Accessor in the session
			SessionManager.setOAuthError(request, null); // a signed request clears the refusal of an earlier one
			
			// get the list of the collections that were authorized by the resource owner
			@SuppressWarnings("unchecked")
			List<String> authorizedCollectionIds = (List<String>) accessor.getProperty("collections");

			// Get collection id from request
			String path = request.getPathInfo();
			// Example: path info "/e/inst~col~c/record" splits into "", "e", "inst~col~c",
			// "record". The first segment holding "~" is used as the collection id. A null path
			// info throws here and ends as "Authorization failed!".
			String[] part = path.split("/");
			
			String cid = null;
			int i;
			for (i = 0; i < part.length; i++) {
				if (part[i].contains("~")) {
					cid = part[i];
					break;
				}
			}
			
			/* -------
			 * Allow "../ping" to pass and return SUCCESS (200) message; required to test OAuth connection
			 */
			if( path.endsWith("/ping") ||
					authorizedCollectionIds.contains(cid)) { // user authorized to access this collection!
				// "/ping" passes even when no segment holds "~", as long as the signature
				// validated.
				User user = this.userService.getUser((String)accessor.getProperty("username"));
				/* ---
				 * Save user and authorized collections in the session
				 */
				SessionManager.setAuthenticatedEntity(request, user);
				SessionManager.setCollectionIdsInContext(request, authorizedCollectionIds);
				
			} else { // resource owner not authorized to access this collection!
				// This is caught just below, so the refusal only reaches the caller as the session
				// error.
				throw new Exception("Resource owner not authorized to access this collection!");
			}
		} catch (Exception e) {
			// Every failure above ends here, including a missing "collections" property. An
			// accessor saved before the failure stays in the session.
			SessionManager.setOAuthError(request, "Authorization failed!");
		}
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Autowired
	public void setLunaOAuthProvider(LunaOAuthProvider lunaOAuthProvider) {
		this.lunaOAuthProvider = lunaOAuthProvider;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public long getTokenExpireInMinutes() {
		return tokenExpireInMinutes;
	}

	public void setTokenExpireInMinutes(long tokenExpireInMinutes) {
		this.tokenExpireInMinutes = tokenExpireInMinutes;
	}

}
