package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.logic.InsightFacade;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ContentDistributionController extends BaseController
{
    private InsightFacade insight;
    private String requestPublicContentView;
    
    public void setInsight(InsightFacade insight)
    {
        this.insight = insight;
    }

    public void setRequestPublicContentView(String requestPublicContentView)
    {
        this.requestPublicContentView = requestPublicContentView;
    }

    /**
     * Looks up the path to the public content zip for the institution id
     * and guid passed in the request and hands it to the view.
     */
    public ModelAndView handleSharePublicContent(HttpServletRequest request, HttpServletResponse response)
        throws ServletException
    {
        ModelAndView mv = new ModelAndView(requestPublicContentView);

        String institutionId = request.getParameter("dcid");
        String guid = request.getParameter("dcpw");
        // The caller's remote address goes to the facade along with the id and guid, so proxies
        // change the value seen.
        String sourceAddress = request.getRemoteAddr();

        // Retrieve the path to the requested, public-content zip
        String pathToZip = insight.getPathToPublicContent(institutionId, guid, sourceAddress);
        
        // The view is told to keep the zip on disk after sending it.
        mv.addObject("DELETE_SOURCE_AFTER_SENDING", Boolean.FALSE);
        mv.addObject("folder", pathToZip);
        
        return mv;
    }

}
