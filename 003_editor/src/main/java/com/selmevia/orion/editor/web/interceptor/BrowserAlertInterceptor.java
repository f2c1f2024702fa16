/*
 * Adds a "bcw" flag to the model of rendered views, skipping the login view, redirects and views
 * under "oauth/". The flag carries the session's browser-compatibility-warned state as it was
 * before this view, and the state is then set to true for later requests.
 */
package com.selmevia.orion.editor.web.interceptor;

import com.selmevia.orion.editor.web.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class BrowserAlertInterceptor implements HandlerInterceptor {
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// Never blocks a request; all the work happens after the handler runs.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		if(modelAndView != null 
				&& !StringUtils.equalsIgnoreCase(modelAndView.getViewName(), "login")
				&& !StringUtils.startsWith(modelAndView.getViewName(), "redirect:")
				&& !StringUtils.startsWith(modelAndView.getViewName(), "oauth/")) {

			// Read before the write below, so this view still gets the prior value.
			boolean isWarned = SessionManager.getIsBrowserCompatibilityWarned(request);
			modelAndView.addObject("bcw", isWarned);
			SessionManager.setIsBrowserCompatibilityWarned(request, true);
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {

	}

}
