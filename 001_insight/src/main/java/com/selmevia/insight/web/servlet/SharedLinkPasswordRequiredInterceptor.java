package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Forwards requests for password protected urls to the login page when the collections named in the collections in
 * context parameter are not all in the user's collections in context.
 */

public class SharedLinkPasswordRequiredInterceptor implements HandlerInterceptor {

    protected String[] passwordRequiredUrls;

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {
    }

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        return authenticatePassword(request, response);
    }

    /**
     * Used to test if the current request has access to all the collections in the collection in context
     * parameter(CIC). Returns true if the collection in user context has all the collections in the CIC parameter
     */

    private boolean hasCollectionIncontext(HttpServletRequest request, String cic) {

        boolean hasCollections = false;

        List<String> lc = new ArrayList<String>();
        try {

            String[] collectionsInContext = cic.split(",");
            for (String csic : collectionsInContext) {
                lc.add(csic);
            }

            List<MediaCollection> collections = SessionManager.getCollectionsInContext(request);

            // the settings interceptor takes a collection's id or abbreviated name in any case
            for (MediaCollection c : collections) {
                for (int i = lc.size() - 1; i >= 0; i--) {
                    if (StringUtils.equalsIgnoreCase(lc.get(i), c.getId())
                            || StringUtils.equalsIgnoreCase(lc.get(i), c.getAbbreviatedName())) {
                        lc.remove(i);
                    }
                }
            }

            // if there are no collections left, we have them all.
            if (lc.size() == 0) {
                hasCollections = true;
            }

        } catch (Exception e) {}

        return hasCollections;

    }

    /**
     * If the requested url requires a password and the requested collections are not all in context, the return url
     * is stored on the request and the request is forwarded to the login url.
     * 
     * @return false if the request was forwarded, true otherwise
     */

    private boolean authenticatePassword(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String theUrl = "/";
        if (request.getPathInfo() != null) {
            theUrl = request.getPathInfo().toString();
        }

        // only urls in the list of password required urls are checked
        if (ParsingUtils.startsWithIgnoreCaseTrim(theUrl, passwordRequiredUrls)) {

            String cic = ParameterManager.getCollectionsInContext(request);
            if (cic != null) {
                // if the client has the collection required for shared link access, let them in!
                if ((!hasCollectionIncontext(request, cic))) {

                    // return url here
                    request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(),
                            InsightWebUtils.getRequestUrl(request) + "?" + request.getQueryString());
                    String passwordRequiredUrl = request.getServletPath()
                            + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
                    request.getRequestDispatcher(passwordRequiredUrl).forward(request, response);
                    return false;
                } else {
                    // all requested collections are already in context
                    return true;
                }
            } else {
                return true;
            }
        } else {
            // url not in list of urls that require a password.
            return true;

        }
    }

    public void setPasswordRequiredUrls(String[] passwordRequiredUrls) {
        this.passwordRequiredUrls = passwordRequiredUrls;
    }

    public String[] getPasswordRequiredUrls() {
        return this.passwordRequiredUrls;
    }


}
