package com.selmevia.orion.editor.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

/**
 * Reads the editor's messages through the web application context of its "dispatcher" servlet,
 * in the locale of the request.
 */
public class WebMessageManager extends MessageManager {

	/** The ServletContext attribute under which FrameworkServlet keeps the dispatcher's context. */
	public static final String DISPATCHER_CONTEXT_ATTRIBUTE = "org.springframework.web.servlet.FrameworkServlet.CONTEXT.dispatcher";

	public static String getMessage(MessageKeys messageKey, Object[] args, HttpServletRequest request) {
		WebApplicationContext context = getWebApplicationContext(request);
		// The context is absent before the servlet named "dispatcher" has started, or when it has
		// another name.
		if (context == null) {
			throw new IllegalStateException("No web application context under " + DISPATCHER_CONTEXT_ATTRIBUTE);
		}
		// Spring throws NoSuchMessageException when the bundle has no such key, since no default
		// text is given.
		return context.getMessage(messageKey.getValue(), args, request.getLocale());
	}

	public static String getMessage(MessageKeys messageKey, HttpServletRequest request) {
		return getMessage(messageKey, new Object[] {}, request);
	}

	public static String getMessage(MessageKeys messageKey, Object arg, HttpServletRequest request) {
		// An Object[] argument selects the array overload instead of being wrapped as a single
		// argument.
		return getMessage(messageKey, new Object[] {arg}, request);
	}

	public static WebApplicationContext getWebApplicationContext(HttpServletRequest request) {
		ServletContext servletContext = request.getServletContext();
		return (WebApplicationContext) servletContext.getAttribute(DISPATCHER_CONTEXT_ATTRIBUTE);
	}
}
