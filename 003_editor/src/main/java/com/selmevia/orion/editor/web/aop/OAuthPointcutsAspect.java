package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Where OAuthAuthenticationAspect checks the OAuth signature: the handlers of the REST API
 * (ApiController) that take the request and the response as their first two arguments.
 */
@Aspect
public class OAuthPointcutsAspect {
	/**
	 * This matches only public methods whose first two parameters are exactly request then
	 * response; ".." allows any further parameters. Handlers with another order are not checked.
	 */
	@Pointcut("execution(public * com.selmevia.orion.editor.controllers.ApiController.*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, ..))")
	public void inControlHandleLayer() {
	}
}
