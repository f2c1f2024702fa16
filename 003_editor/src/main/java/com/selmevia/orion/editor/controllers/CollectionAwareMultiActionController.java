package com.selmevia.orion.editor.controllers;

import com.selmevia.orion.editor.domain.service.Editor;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Base of the editor's multi-action controllers: holds the editor facade and the helper that
 * reads the collection, part, id and user of a request.
 */
public class CollectionAwareMultiActionController extends MultiActionController {

	protected Editor inscribe;

	protected ControllerHelper controllerHelper = null;

	/** The view name a subclass renders, when it is configured with one. */
	protected String view;

	/**
	 * Injecting the editor also builds the helper from it, so controllerHelper stays null until
	 * the editor is set and subclasses never create it themselves.
	 */
	@Autowired
	@Resource(name = "inscribe")
	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
		this.controllerHelper = new ControllerHelper(inscribe);
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}
}
