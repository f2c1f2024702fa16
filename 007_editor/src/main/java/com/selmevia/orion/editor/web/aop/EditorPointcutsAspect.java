/*
 * Declares one named pointcut that matches execution of any method on the three editor controller
 * classes whose first parameter is an HttpServletRequest, so advice can refer to it by name.
 */
package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class EditorPointcutsAspect {
	@Pointcut("execution(* com.selmevia.orion.editor.controllers.CollectionAwareMultiActionController.*(javax.servlet.http.HttpServletRequest, ..))"
			+ " ||execution(* com.selmevia.orion.editor.controllers.CollectionEditor.*(javax.servlet.http.HttpServletRequest, ..))"
			+ " ||execution(* com.selmevia.orion.editor.controllers.MediaController.*(javax.servlet.http.HttpServletRequest, ..))")
	public void inControlHandleLayer() {
	}
}
