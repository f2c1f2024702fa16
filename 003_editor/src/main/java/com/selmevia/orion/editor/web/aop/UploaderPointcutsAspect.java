package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Where UploaderTicketsAspect checks the uploader's ticket: the handlers of the uploader web service
 * (UploaderWebServiceController) that take the request and the response as their first two arguments.
 */
@Aspect
public class UploaderPointcutsAspect {
	/**
	 * Only public handlers that take the request and then the response first are matched; any
	 * other signature gets no ticket check.
	 */
	@Pointcut("execution(public * com.selmevia.orion.editor.controllers.UploaderWebServiceController.*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, ..))")
	public void inControlHandleLayer() {
	}
}
