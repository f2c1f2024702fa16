/*
 * Creates, resolves and deletes short URL tokens through the InsightFacade, with handleTinyUrl,
 * handleAddTinyUrl and handleRemoveTinyUrl as the request entry points. Resolving reads a token
 * from the request, fetches its TinyUrl and redirects to the stored address. When that address
 * carries a startUrl parameter, the address is rebuilt as a Luna URL and adjusted for the
 * configured site preference. The lunaversalPath field is shared by all requests to this
 * controller instance: it can be injected, and otherwise the path of the first such Luna address
 * is stored there and reused. Adding validates the submitted URL as http or https, decoding it
 * once if needed, before saving it.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.UrlValidator;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

public class TinyUrlsController extends BaseController {

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Possible values of the sitePreference field, which is handed unchanged to
     * InsightWebUtils.getUrlBySitePreference.
     */
    public static final int LUNA_LITE_SITE_PREFRENCE_FULL = 0, LUNA_LITE_SITE_PREFRENCE_MOBILE = 1, LUNA_LITE_SITE_PREFRENCE_MIXED = 2;
    
    private InsightFacade insight;
    /**
     * Prefix that makes Spring treat the rest of the view name as a redirect target.
     */
    private String REDIRECT = "redirect:";
    private int sitePreference;
    private String lunaversalPath;
    
    public TinyUrlsController(){
        
    }
    
    public void setInsight(InsightFacade insight){
        this.insight = insight;
    }
    
    public ModelAndView handleTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {

        TinyUrl tinyUrl = getTinyUrl(request);
        // An unknown token, or a record without a mapped address, sends the client back to this
        // request's own servlet path rather than raising an error.
        if(tinyUrl == null || tinyUrl.getMappedUrl() == null){
            return new ModelAndView(REDIRECT + request.getServletPath());
        }
        String mappedUrl = tinyUrl.getMappedUrl();
        if(isLunaLiteUrl(mappedUrl)){
            // Only the first Luna address sets lunaversalPath. For example, a mapped URL whose
            // path is /app/luna stores /app/luna, and later requests use that path whether or not
            // they are Luna addresses. A malformed URI leaves the field null, so the next Luna
            // request tries again.
            if(lunaversalPath==null){
                try {
                    URI uri = new URI(mappedUrl);
                    lunaversalPath = uri.getPath();
                    
                } catch (URISyntaxException e) {
                   
                    e.printStackTrace();
                }
            }
            String startUrl = UrlUtils.getParameter(mappedUrl, ParameterManager.ParamNames.startUrl.toString());
            try {
                // The startUrl value is decoded once as UTF-8 before it is wrapped into a Luna
                // URL; if the charset is rejected, the raw value is used.
                startUrl = URLDecoder.decode(startUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              
                e.printStackTrace();
            }
            mappedUrl = InsightWebUtils.toLunaUrl(request, startUrl);
            mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePreference);
        }else{
            // A non-Luna target is rewritten only after lunaversalPath is known and the
            // messageSource bean marks the page as Luna-Lite compatible; otherwise the stored URL
            // is used unchanged.
            WebApplicationContext wac = RequestContextUtils.getWebApplicationContext(request);
            MessageSource ms = (MessageSource) wac.getBean("messageSource");
            if(lunaversalPath!=null && InsightWebUtils.isLunaLiteCompatiblePage(mappedUrl, ms)){
                mappedUrl = InsightWebUtils.getUrlBySitePreference(request, mappedUrl, lunaversalPath, sitePreference);
            }
        }
        return new ModelAndView(REDIRECT + mappedUrl);
        
    }
    
    /**
     * Returns the new token in a SUCCESS response through fetchedContentView. When the URL was
     * missing or invalid, the token is an empty string and the status still reads SUCCESS.
     */
    public ModelAndView handleAddTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {

        ModelAndView mv = new ModelAndView("fetchedContentView");
        String token = addTinyUrl(request);
        SimpleActionResponse theResponse = new SimpleActionResponse(token, ActionResponse.Status.SUCCESS);

        mv.addObject("object", theResponse);
        return mv;
    }
    
    /**
     * Deletes the entry named by the request token if one exists, and returns an empty
     * fetchedContentView either way.
     */
    public ModelAndView handleRemoveTinyUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {

        ModelAndView mv = new ModelAndView("fetchedContentView");
        removeTinyUrl(request);
        return mv;
    }

    private TinyUrl getTinyUrl(HttpServletRequest request) throws AuthenticationFailureException{
        String token = ParameterManager.getToken(request);
        
        return insight.getTinyUrl(token);
    }
    
    /**
     * Returns the saved token, or an empty string when no mappedUrl parameter was sent or the URL
     * fails validation both as sent and after one UTF-8 decode. For example, a percent-encoded
     * http address fails the first check, passes after decoding, and the decoded form is what gets
     * saved.
     */
    private String addTinyUrl(HttpServletRequest request) throws AuthenticationFailureException{
        String mappedUrl = ParameterManager.getMappedUrl(request);
        
        String token = "";
        if(mappedUrl != null)
        {
            String[] schemes = {"http","https"}; 
            UrlValidator urlValidator = new UrlValidator(schemes);
            boolean isValid = false;
            
            if (urlValidator.isValid(mappedUrl)) {
               isValid = true;
            }
            else{
                try {
                    mappedUrl = URLDecoder.decode(mappedUrl, "UTF-8");
                    if (urlValidator.isValid(mappedUrl)) {
                        isValid = true;
                    }
                }
                catch (UnsupportedEncodingException ie) {
                    //We'll leave the url as is
                    ie.printStackTrace();
                }
            }
            
            //truncate the mapped url to at most 2000 characters before saving
            if (isValid) {
                // For example, a 2500-character URL is stored as its first 2000 characters, and
                // the facade returns the token for it; the second argument is passed as null.
                token = insight.saveTinyUrl(mappedUrl.length() > 2000 ? mappedUrl.substring(0, 2000) : mappedUrl, null);
            }
        }
        
        return token;
    }

    private void removeTinyUrl(HttpServletRequest request) throws AuthenticationFailureException{
        TinyUrl toRemove = getTinyUrl(request);
        if(toRemove != null)
            insight.deleteTinyUrl(toRemove);
    }
    
    /**
     * A URL counts as Luna-Lite when it has a non-empty startUrl query parameter; handleTinyUrl
     * reads the same parameter again to get the start page.
     */
    private boolean isLunaLiteUrl(String url){
        String startUrl = UrlUtils.getParameter(url, ParameterManager.ParamNames.startUrl.toString());
        return (startUrl != null && !startUrl.isEmpty());
    }

    /**
     * Setting the user site preference 
     * @param sitePreference
     */
    public void setSitePreference(int sitePreference) {
        this.sitePreference = sitePreference;
    }

    /**
     * An injected value here takes the place of the path that handleTinyUrl would otherwise take
     * from the first Luna address.
     */
    public void setLunaversalPath(String lunaversalPath) {
        this.lunaversalPath = lunaversalPath;
        
    }
    
}
