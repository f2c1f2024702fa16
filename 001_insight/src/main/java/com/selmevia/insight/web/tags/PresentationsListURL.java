/*
 * Renders the link to the presentations list, built by InsightWebUtils from the request's scheme
 * and domain, the application context and the message source.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class PresentationsListURL extends BaseURLTag 
{
    @Override
    protected String constructUrl() 
    {
        String appContext = getApplicationContext();
        HttpServletRequest request = getRequest();
        String domain = getSchemeAndDomain(request);
        
        // The message source is reached through the Spring RequestContext stored under "rc".
        RequestContext rc = (RequestContext) request.getAttribute("rc");
        WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

        return InsightWebUtils.constructPresentationsUrl(domain, appContext, ms);
    }    
}
