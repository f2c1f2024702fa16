/*
 * Copies display settings from request parameters into the session before each handler, always
 * letting the request continue. It handles resolution size, page size, the collections in context
 * and the theme, in that order. A valid parameter replaces the stored session value; otherwise the
 * session value is kept, and missing or invalid numbers fall back to the configured defaults.
 * Collections in context are chosen only from the authenticated entity's own collections, so ids
 * the entity does not hold are dropped.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class UserSettingsInterceptor implements HandlerInterceptor {
    protected Log log = LogFactory.getLog(getClass());

    public static final String PARAMETER_RESOLUTION_SIZE = "res";
    public static final String PARAMETER_PAGE_SIZE = "pgs";

    /**
     * These defaults apply when neither the session nor a parameter gives a usable value; they are
     * set through setDefaultPageSize and setDefaultResolutionSize.
     */
    protected int pageSize = 50;
    protected int resolutionSize = 1;

    protected ReloadableResourceBundleMessageSource messageSource;

    private InsightFacade insight;

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws ServletException, IOException {

        setResolutionSize(request);
        setPageSize(request);
        setCollectionsInContext(request);
        setTheme(request);
        return true;
    }

    private void setCollectionsInContext(HttpServletRequest request) {

        String cic = ParameterManager.getCollectionsInContext(request);
        // An absent or empty parameter leaves the session's collections in context unchanged.
        if (StringUtils.isNotEmpty(cic)) {
            String[] collections = cic.split(",");
            List<MediaCollection> mcs = SessionManager.getAuthenticatedEntity(request).getMediaCollections();
            SessionManager.setCollectionsInContext(request, getSelectedCollections(mcs, collections));
        }

    }

    /**
     * Result order follows mcs, not ids, and ids that match nothing are skipped. A collection is
     * added once per matching id, so "7,ABC" naming the same collection by id and by abbreviated
     * name adds it twice.
     */
    protected List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String[] ids) {
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();

        for (MediaCollection mc : mcs) {
            for (int i = 0; i < ids.length; i++) {
                if (StringUtils.equalsIgnoreCase(ids[i], mc.getId())) {
                    toReturn.add(mc);
                } else if (StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName())) {
                    toReturn.add(mc);
                }
            }
        }

        return toReturn;
    }

    private void setResolutionSize(HttpServletRequest request) {

        Integer resolutionSize = SessionManager.getResolutionSize(request);

        // A session value is kept only when no parameter is sent. toInt returns the default for a
        // null or unparsable string, so res=abc stores 1 with the default settings.
        if (resolutionSize == null || ParameterManager.getResolutionSize(request) != null) {
            resolutionSize = NumberUtils.toInt(ParameterManager.getResolutionSize(request), this.resolutionSize);
        }

        // Zero passes this check; only negative values revert to the default.
        if (resolutionSize < 0) {
            resolutionSize = this.resolutionSize;
        }

        SessionManager.setResolutionSize(request, resolutionSize);
    }

    private void setPageSize(HttpServletRequest request) {

        Integer pageSize = SessionManager.getPageSize(request);

        // Only a positive pgs parameter replaces the session value, so pgs=0 keeps what the
        // session had.
        if (ParameterManager.getPageSize(request, -1) > 0) {
            pageSize = ParameterManager.getPageSize(request, -1);
        }

        if (pageSize == null || pageSize <= 0) {
            pageSize = this.pageSize;
        }

        SessionManager.setPageSize(request, pageSize);
    }
    
    private void setTheme(HttpServletRequest request) {

        String theme = SessionManager.getTheme(request);

        // The parameter wins over the session value; with neither present, null is stored back.
        if (ParameterManager.getTheme(request) != null) {
            theme = ParameterManager.getTheme(request);
        }

        SessionManager.setTheme(request, theme);
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
    }

    public void setDefaultPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setDefaultResolutionSize(int resolutionSize) {
        this.resolutionSize = resolutionSize;
    }
    
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

}
