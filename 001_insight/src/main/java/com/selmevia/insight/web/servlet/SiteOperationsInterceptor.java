/*
 * Runs two guid-triggered site operations before every handler and never blocks the request, since
 * preHandle always returns true. Each operation runs only while no maintenance is in progress, and
 * each does nothing when its guid parameter is absent.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handle site operation requests.
 * 
 */
public class SiteOperationsInterceptor implements HandlerInterceptor {

    protected InsightFacade insight;

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {

        if (!insight.isMaintenanceInProgress()) {
            handleFetchContentDistribution(request);
        }
        
        // The maintenance state is read again, so the publish step is skipped if maintenance is in
        // progress once the fetch step has run.
        if (!insight.isMaintenanceInProgress()) {
            handlePublishDistributedContent(request);
        }

        return true;
    }
    
    private void handleFetchContentDistribution(HttpServletRequest request) {

        String guid = ParameterManager.getFetchExternalPublicContentGuid(request);

        if (guid != null) {
            insight.fetchExternalPublicContent(guid);

            // After a fetch the session is invalidated; getSession creates one first if the
            // request had none.
            request.getSession().invalidate();
        }

    }
    
    private void handlePublishDistributedContent(HttpServletRequest request) {

        String guid = ParameterManager.getPublishDistributedContentGuid(request);

        if (guid != null) {
            insight.publishDistributedContent(guid);
        }

    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {}

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {}

}
