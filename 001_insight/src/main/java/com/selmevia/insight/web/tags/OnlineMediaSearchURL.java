/*
 * Renders the link to the online media search results page; InsightWebUtils builds the URL from
 * the request's scheme and domain, the application context and the "messageSource" bean.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 *	Constructs a URL to onlinemediaresults.jsp
 *
 * Example output:
 * <pre>
 * 		http://servername/app/onlinemediaresults
 * </pre>
 *
 *
 */
public class OnlineMediaSearchURL extends BaseURLTag {

    @Override
    protected String constructUrl() {
        String appContext = getApplicationContext();
        HttpServletRequest request = getRequest();
        String domain = getSchemeAndDomain(request);

        // Depends on a RequestContext stored as "rc"; a request without it fails at the next line.
        RequestContext rc = (RequestContext) request.getAttribute("rc");
        WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

        return InsightWebUtils.constructOnlineMediaSearchUrl(domain, appContext, ms);
    }





}
