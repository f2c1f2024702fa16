package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.FileUploadBean;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Base of the editor's form controllers (the form workflow of Spring's former
 * SimpleFormController): a GET shows the form view, a POST binds the request, uploaded files
 * included, onto a new command object and hands it to onSubmit.
 */
public class CollectionAwareSimpleFormController extends AbstractController {

	/**
	 * The key under which the command and its binding result appear in the model of both views.
	 */
	public static final String COMMAND_NAME = "command";

	protected Editor inscribe;

	protected ControllerHelper controllerHelper = null;

	private String formView;

	private String successView;

	/** The class of the command the form binds to. */
	protected Class<?> commandClass = FileUploadBean.class;

	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
		this.controllerHelper = new ControllerHelper(inscribe);
	}

	public String getFormView() {
		return formView;
	}

	public void setFormView(String formView) {
		this.formView = formView;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A new command is made for each request, so no form state is kept on the shared
		// controller.
		Object command = BeanUtils.instantiateClass(commandClass);
		// Every method other than POST, compared ignoring case, shows the empty form.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return showForm(request, response, new BindException(command, COMMAND_NAME));
		}
		ServletRequestDataBinder binder = new ServletRequestDataBinder(command, COMMAND_NAME);
		binder.bind(request);
		// Only binding errors such as type mismatches are seen here; no validator runs before
		// onSubmit.
		BindException errors = new BindException(binder.getBindingResult());
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}
		return onSubmit(request, response, command, errors);
	}

	/** The form view with the command and any binding errors in the model. */
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
			throws Exception {
		// errors.getModel() holds the command under COMMAND_NAME together with its binding result,
		// which the form tags read.
		return new ModelAndView(getFormView(), errors.getModel());
	}

	/**
	 * Handles the bound command; by default shows the success view, or nothing when none is set
	 * (the response was already answered, e.g. redirected).
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {
		if (getSuccessView() == null) {
			return null;
		}
		return new ModelAndView(getSuccessView(), errors.getModel());
	}
}
