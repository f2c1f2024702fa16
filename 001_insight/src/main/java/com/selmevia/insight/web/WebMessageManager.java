/*
 * Turns message keys into localized text for the request's locale by finding the servlet's web
 * application context among the servlet context attributes and asking that context for the
 * message.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.support.XmlWebApplicationContext;

public class WebMessageManager extends MessageManager {

	public static String getMessage(MessageKeys messageKey, Object[] args, HttpServletRequest request) {
		
		// Uses the key's getValue() as the message code, the given arguments, and the locale of
		// the request.
		return getXmlWebApplicationContext(request).getMessage(messageKey.getValue(), args, request.getLocale());		
	}
	
	
	public static String getMessage(MessageKeys messageKey, HttpServletRequest request){
		return getMessage(messageKey, new Object[]{}, request);
	}
	
	public static String getMessage(MessageKeys messageKey, Object obj, HttpServletRequest request){
		return getMessage(messageKey, new Object[]{obj}, request);
	}
	
	public static XmlWebApplicationContext getXmlWebApplicationContext(HttpServletRequest request) {
		
		Enumeration e = request.getSession().getServletContext().getAttributeNames();
		String attributeName;
		
		// Returns the first attribute whose trimmed name starts, ignoring case, with the given
		// prefix; null names are skipped, and null is returned when nothing matches.
		while(e.hasMoreElements()) {
			attributeName = (String)e.nextElement();
			
			if (attributeName == null) {
				continue;
			}
			
			if (ParsingUtils.startsWithIgnoreCaseTrim(attributeName, "org.springframework.web.servlet.FrameworkServlet.CONTEXT.luna")) {
				return (XmlWebApplicationContext)request.getSession().getServletContext().getAttribute(attributeName);
			}
		}
		
		return null;
	}
}
