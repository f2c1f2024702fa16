package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.support.JstlUtils;
import org.springframework.web.servlet.view.InternalResourceView;

/**
 * ServletView to an specific template
 *
 *
 */
public class MediaTemplateView extends InternalResourceView {

    private MessageSource jstlAwareMessageSource;


    public MediaTemplateView() {

    }

    public MediaTemplateView(String url) {
        super(url);
    }

    public MediaTemplateView(String url, boolean alwaysInclude) {
        super(url, alwaysInclude);
    }


    /**
     * Resolves the media template URL for the current request.
     */
    @Override
    protected String prepareForRendering(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The template is chosen for each request instead of using a fixed URL set in
        // configuration.
        return getUrl(request, response);
    }

    public String getUrl(HttpServletRequest request, HttpServletResponse response) {
        return ParameterManager.getMediaTemplateUrl(request);
    }


    // No URL check here; the URL is resolved per request.
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Returns null because the real URL depends on the request; callers need getUrl(request,
     * response).
     */
    @Override
    public String getUrl() {
        return null;
    }


    /**
     * Overridden to initialize the JSTL-aware MessageSource.
     */
    @Override
    protected void initApplicationContext() {
        super.initApplicationContext();
        // This runs after the superclass so the application context and servlet context are
        // available.
        jstlAwareMessageSource = JstlUtils.getJstlAwareMessageSource(getServletContext(), getApplicationContext());
    }

    /**
     * Expose a JSTL LocalizationContext for the current request, using the MessageSource.
     *
     * @param request current servlet request
     * @see org.springframework.web.servlet.support.JstlUtils#exposeLocalizationContext
     */
    @Override
    protected void exposeHelpers(HttpServletRequest request) throws Exception {
        JstlUtils.exposeLocalizationContext(request, this.jstlAwareMessageSource);
    }


}
