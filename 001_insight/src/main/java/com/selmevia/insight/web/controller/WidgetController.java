/*
 * Serves the widget creator page by returning its configured view name, which defaults to
 * widgetCreatorView and can be replaced through the setter.
 */
package com.selmevia.insight.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class WidgetController extends BaseController{

	String widgetCreatorView = "widgetCreatorView";
	String widgetDetailView = "widgetDetailView";
	
	public WidgetController(){
		
	}
	
	public ModelAndView handleWidgetCreator(HttpServletRequest request, HttpServletResponse response) throws Exception {

        return new ModelAndView(widgetCreatorView);
    }
	
	public void setWidgetCreatorView(String widgetCreatorView){
		this.widgetCreatorView = widgetCreatorView;
	}
}
