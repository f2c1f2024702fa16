/*
 * Base for multi-action controllers that turns submitted request parameters into a form object,
 * validates it and picks a view. handleSubmit fills the object through BeanUtils and runs each
 * configured validator that supports the object's class. On errors it returns the failure view,
 * with the error list under "errors" and the object under "formBackingObject". Subclasses can
 * prepare parameter maps with the multi-value helpers before populating, read errors back with
 * getValidationErrors, and build redirect URLs with createRedirectBase.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.web.validator.BaseValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class BaseController extends MultiActionController {
	protected Log log = LogFactory.getLog(getClass());
	private Validator[] validationList;

	protected ModelAndView handleSubmit(Object object, HttpServletRequest request, String successView, String failureView) throws Exception {
		populateObject(object, request);
		Errors errors = validateObject(object, request, successView, failureView);
		ModelAndView mv = null;
		if (errors.hasErrors()) {			
			mv = new ModelAndView(failureView);
			mv.addObject("errors", errors.getAllErrors());
			mv.addObject("formBackingObject", object);
		} else {
			mv = new ModelAndView(successView);
		}

		return mv;
	}

	/**
	 * Binds and validates the copy first; the real object is only populated once the copy passes,
	 * so rejected input never reaches it.
	 */
	protected ModelAndView handleSubmit(Object object, Object objectCopy, HttpServletRequest request, String successView, String failureView) throws Exception {
		populateObject(objectCopy, request);
		Errors errors = validateObject(objectCopy, request, successView, failureView);
		ModelAndView mv = null;
		if (errors.hasErrors()) {			
			mv = new ModelAndView(failureView);
			mv.addObject("errors", errors.getAllErrors());
			mv.addObject("formBackingObject", objectCopy);
		} else {
			populateObject(object, request);
			mv = new ModelAndView(successView);
		}

		return mv;
	}

	protected void populateObject(Object object, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		populateObject(object, null, request);
	}

	/**
	 * A null map falls back to the request's parameter map, so callers can instead pass a map
	 * already adjusted by the multi-value helpers.
	 */
	protected void populateObject(Object object, Map requestData, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (requestData == null) {
			requestData = request.getParameterMap();
		}
		BeanUtils.populate(object, requestData);
	}

	private synchronized Errors validateObject(Object object, HttpServletRequest request, String goodView, String badView) throws Exception {
		// The binder is only used for its BindingResult, which ties the collected errors to this
		// object; no binding happens here.
		ServletRequestDataBinder binder = createBinder(request, object);
		
		BindException errors = new BindException(binder.getBindingResult());
		if (validationList != null) {
			for (Validator validator : validationList) {
				if (validator.supports(object.getClass())) {
					// BaseValidator instances also receive the request, while other validators see
					// only the object and the errors.
					if (validator instanceof BaseValidator) {
						((BaseValidator) validator).validate(object, errors, request);
					} else {
						validator.validate(object, errors);
					}
				}
			}
		}

		return errors;
	}

	protected void populateMultiValueInteger(String fieldName, HashMap requestData) {
		ArrayList values = new ArrayList();

		if (requestData.get(fieldName) != null) {
			for (String value : (String[]) requestData.get(fieldName)) {
				// Each string becomes an Integer, so a non-numeric value throws
				// NumberFormatException; an absent field still ends up as an empty list.
				values.add(new Integer(value));
			}
		}

		requestData.put(fieldName, values);
	}

	protected void populateMultiValue(String fieldName, HashMap requestData) {
		ArrayList values = new ArrayList();

		if (requestData.get(fieldName) != null) {
			for (String value : (String[]) requestData.get(fieldName)) {
				values.add(value);
			}
		}

		requestData.put(fieldName, values);
	}

	protected List getValidationErrors(ModelAndView mv) {
		if (mv != null) {
			// The list is present only after a failed handleSubmit; a success view has no "errors"
			// entry, so this gives null.
			return (List) mv.getModelMap().get("errors");
		} else {
			return null;
		}
	}

	public void setValidationList(Validator[] validationList) {
		this.validationList = validationList;
	}

	protected String createRedirectBase(HttpServletRequest request,HttpServletResponse response, String returnUrl, String redirectBase,
			boolean sslEnabled) {
		
		if(StringUtils.isNotEmpty(returnUrl)) {
			String[] first = returnUrl.split(":");
			first[0] = "http";
			String combined = StringUtils.join(first, ':');
			returnUrl = combined;
		} else if(StringUtils.isNotEmpty(redirectBase)) {
			String[] first = redirectBase.split(":");
			first[0] = "http";
			String combined = StringUtils.join(first, ':');
			returnUrl = combined;
		}
		
		// the session goes on in its cookie, never in the URL
		if(sslEnabled) {
			Cookie[] mycookies = request.getCookies();
			// The cookie carries the current session id and is scoped to the application's context
			// path.
			Cookie jsessionCookie = new Cookie("JSESSIONID",request.getSession().getId());
			jsessionCookie.setPath(request.getContextPath());
			response.addCookie(jsessionCookie);
		}
		return returnUrl;
	}

}
