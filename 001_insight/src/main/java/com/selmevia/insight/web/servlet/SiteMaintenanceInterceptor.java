/*
 * Decides for each request whether to forward it to the maintenance page, based on the facade's
 * maintenance state. A request carrying a site maintenance guid, on any path other than the
 * maintenance url, changes that state: it asks to end maintenance when it is on, or to start it
 * when it is off, and the forward decision then follows the resulting state. Requests to the
 * maintenance url are never forwarded, and requests under /security are forwarded only through the
 * guid branch.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * We check whether we should forward the user to the maintenance page
 *
 */

public class SiteMaintenanceInterceptor implements HandlerInterceptor {

    protected InsightFacade insight;

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {}

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {}

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {

        String smguid = ParameterManager.getSiteMaintenanceGuid(request);
        String currentUrl = request.getPathInfo();
        String servletPath = request.getServletPath();

        boolean skipRequestMaintenance = false;
        // This is only the starting value; the /security check and the guid branch below may
        // replace it.
        boolean forwardToMaintenance = insight.isMaintenanceInProgress();
        
        
        if(StringUtils.equals(servletPath, "/security")) {
            forwardToMaintenance = false;
        }

        // The guid branch is skipped on the maintenance url, where the else branch below clears
        // the forward instead.
        if (smguid != null
                && !StringUtils.contains(currentUrl,
                        WebMessageManager.getMessage(MessageManager.MessageKeys.MAINTENANCE_URL, request))) {

            if (insight.isMaintenanceInProgress()) {

                if (insight.requestEndMaintenance(smguid)) {
                    skipRequestMaintenance = true;
                    forwardToMaintenance = false;
                }

            }

            // This runs only if no end was granted, so one guid request either ends maintenance or
            // starts it, never both.
            if ((!skipRequestMaintenance) && (!insight.isMaintenanceInProgress())) {
                insight.requestMaintenance(smguid);
            }

            // Reading the state again after the calls above overrides both the /security exemption
            // and the false set after a granted end.
            forwardToMaintenance = insight.isMaintenanceInProgress();

        } else if (StringUtils.contains(currentUrl,
                WebMessageManager.getMessage(MessageManager.MessageKeys.MAINTENANCE_URL, request))) {
            forwardToMaintenance = false;

        }

        if (forwardToMaintenance) {
            // Returning false stops the handler from running once the forward has taken over the
            // response.
            String url = "/servlet" + WebMessageManager.getMessage(MessageManager.MessageKeys.MAINTENANCE_URL, request);
            request.getRequestDispatcher(url).forward(request, response);

            return false;
        } else {
            return true;
        }
    }

}
