/*
 * Renders the registration link, choosing a secure variant when the page passes "true" as its
 * value. Both branches build the URL from the request's origin, the application context and the
 * Spring message source.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Constructs the registration URL If HTTPS is required, this method ensures that
 * it is configured by the application.
 * 
 * Example output: http://servername/app/register
 * 
 * 
 */
public class RegisterURL extends SecureBaseURLTag
{
  protected boolean ssl = false;

    /**
     * Any object whose text is "true", in any letter case, turns SSL on; null and other values
     * leave the flag unchanged, and nothing here sets it back to false.
     */
    public void setValue(Object ssl)
    {
        if (ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true"))
            this.ssl = true;
    }

    @Override
    protected String constructUrl()
    {
        String appContext = getApplicationContext();
        HttpServletRequest request = getRequest();
        String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

        RequestContext rc = (RequestContext) request.getAttribute("rc");
        WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

        // The SSL path builds a separate register URL and hands it to generateSecureUrl from the
        // base class.
        if (ssl)
        {
            String url = InsightWebUtils.constructSslRegisterUrl(domain, appContext, ms);
            return generateSecureUrl(url);
        }
        else
            return InsightWebUtils.constructRegisterUrl(domain, appContext, ms);
    }
}
