package com.selmevia.insight.web;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContext;

/**
 * ParameterManager manages constants for insightWeb parameters and knows how to pull out parameter values.
 */
public class ParameterManager {

    /**
     * Each constant's name() is the exact query parameter name read by the getters below, so
     * renaming a constant changes which request parameter is read.
     */
    public enum ParamNames {

        who, what, where, when, q, qvq, fullTextSearch, sort, username, password, passwordConfirm, firstName,
        lastName, email, loginMessage, pgs, res, returnUrl, mgid, viewType, mid, mediaId, pid, sid, fid,
        nip, formSubmit, targetGroup, os, batch, batchSize, bs, printerFriendly, widgetFormat, widgetType, controls,
        nsip, mediaTemplate, collectionIds, term, aspectRatio, mediaFieldName, mediaGroupPassword, presentationPassword,
        format, embedded, showTip, showAll, smguid, fcdguid, pdcguid, hideAllTips, cic, lc, view, ext, tpath,
        advancedSearchShowTip, anttid, xpos, ypos, imgWidth, imgHeight, annotation, annotPubliclyViewable, color, mode,
        xres, mappedUrl, token, showFirstDetail, sipc, prefix, searchUrl, dateRangeStart, dateRangeEnd,
        dateRangeSearch, includeIiifManifest, includeIiifCollection, excludeMetadata, version, theme, startUrl,
        excludeFacets

    }

    /**
     * All parameters that have to match a certain pattern, needs to be added to this paramRegexMap. The key is the
     * parameter name and value is the regex that it has to adhere to
     */
    public static Map<String, String> paramRegexMap = new HashMap<String, String>() {
        {
            // cic must be word characters followed by two numeric parts joined by '~', e.g.
            // "abc~12~3". The second alternative accepts the same value when '~' is still
            // percent-encoded as %7E.
            put(ParamNames.cic.toString(), "^[\\w]+~[0-9]+~[0-9]+$|^[\\w]+%7E[0-9]+%7E[0-9]+$");
            // sipc accepts only the single character "0" or "1".
            put(ParamNames.sipc.toString(), "^[0-1]$");
        }
    };

    /**
    * @param param
    *            param -- parameter name or the query. Must be a valid name/identifier existed in the ParamNames enum
    * @param value
    *            value which needs to be matched for the regular expression
    * @return true if value needs to adhere to the regex and matches. If there is no regular expression for specified
    *         param then return true
    *         boolean
    */

    public static boolean validateParameter(String param, String value) {
        // The name lookup is case-sensitive and compares against toString(), unlike isParamExists,
        // which ignores case.
        ParamNames[] paramNames = ParamNames.values();
        boolean found = false;
        for (int i = 0; i < paramNames.length; i++) {
            if (paramNames[i].toString().equals(param)) {
                found = true;
            }
        }
        // An unknown parameter name is rejected before any regex check, so a name with no entry in
        // paramRegexMap still fails unless it is an enum constant.
        if (found == false) {
            return false;
        }
        if (ParameterManager.paramRegexMap.containsKey(param)) {

            String regex = ParameterManager.paramRegexMap.get(param);

            // The pattern is compiled on every call. Every stored regex is anchored with ^ and $,
            // so find() behaves as a full match.
            Pattern pt = Pattern.compile(regex);

            Matcher m = pt.matcher(value);

            return m.find();
        }
        // A known parameter with no regex accepts any value, including an empty one.
        return true;
    }

    /**
     * Get batch from a given HttpServletRequest.
     *
     * @param request HttpServletRequest
     * @param defaultValue int
     * @return int batch number
     */
    public static int getBatch(HttpServletRequest request, int defaultValue) {
        // A missing or non-numeric value yields defaultValue.
        return NumberUtils.toInt(request.getParameter(ParamNames.batch.toString()), defaultValue);
    }

    /**
     * Get the batch size from either the batchSize or the bs parameter.
     *
     * @param request HttpServletRequest
     * @param defaultValue int
     * @return batchSize Particular batch size
     */
    public static int getBatchSize(HttpServletRequest request, int defaultValue) {
        // batchSize takes precedence over bs.
        int toReturn = NumberUtils.toInt(
                request.getParameter(ParamNames.batchSize.toString()), defaultValue);
        // Any result equal to defaultValue counts as "not given", so bs is also consulted when
        // batchSize is explicitly set to the default. For example, with default 10, batchSize=10
        // and bs=30 gives 30, while batchSize=20 and bs=30 gives 20.
        if (toReturn == defaultValue) {
            toReturn = NumberUtils.toInt(request.getParameter(ParamNames.bs.toString()), defaultValue);
        }
        return toReturn;
    }

    /**
     * Get mediagroupId from either parameter or from url.
     *
     * @param request HttpServletRequest
     * @param defaultValue int
     * @return int mediagroupId
     */
    public static int getMediaGroupId(HttpServletRequest request, int defaultValue) {

        String mgidString = request.getParameter(ParamNames.mgid.toString());
        // Without an mgid parameter, the last path segment is used. For example, "/app/group/45;x"
        // yields 45.
        if (mgidString == null) {
            // skip urls whose last part follows a 'who', 'what', 'where' or 'when' segment
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            // A last segment that directly follows a who, what, where or when segment is a search
            // value, not a group id. For example, "/search/what/123" leaves mgidString null and
            // returns defaultValue. A URI with a single segment is also skipped.
            if (numParts > 1 && !uriParts[numParts - 2].equalsIgnoreCase("when")
                    && !uriParts[numParts - 2].equalsIgnoreCase("what")
                    && !uriParts[numParts - 2].equalsIgnoreCase("where")
                    && !uriParts[numParts - 2].equalsIgnoreCase("who")) {
                mgidString = uriParts[numParts - 1];
            }
        }
        // Only the part before the first ';' counts, so "45;jsessionid=abc" becomes 45. A null
        // mgidString gives null parts and falls through to defaultValue.
        String[] groupIdParts = StringUtils.split(mgidString, ";");
        if (groupIdParts != null && groupIdParts.length > 0) {
            mgidString = groupIdParts[0];
        }
        return NumberUtils.toInt(mgidString, defaultValue);
    }

    /**
     * Get Integer id from the specified request parameter.
     *
     * @param request HttpServletRequest
     * @param param ParamNames
     * @param defaultValue int
     * @return int id
     */
    public static int getIntId(HttpServletRequest request, ParamNames param, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(param.toString()), defaultValue);
    }

    /**
     * Get mediaId from request parameters or url.
     *
     * @param request HttpServletRequest
     * @return String mediaId
     */
    public static String getMediaId(HttpServletRequest request) {
        // mediaId takes precedence over mid, and both take precedence over the URI.
        String mediaId = request.getParameter(ParamNames.mediaId.toString());
        if (mediaId == null) {
            mediaId = request.getParameter(ParamNames.mid.toString());
        }
        if (mediaId == null) {
            String[] uriParts = null;
            // For a forwarded .jsp request, the URI of the request bound to the current thread is
            // used, because the JSP's own URI carries no media id.
            if (request.getRequestURI().endsWith(".jsp")) {

                uriParts = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                        .getRequestURI().split("/");

            } else {
                // If decoding fails, url stays empty and split yields a single empty segment, so
                // the id found is empty and is then rejected by the format check.
                String url = "";
                try {
                    // Decode the url in case of non-latin mediaIds
                    url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
                } catch (UnsupportedEncodingException e) {

                }
                // Drops an uppercase ";JSESSIONID" path suffix so that it does not become part of
                // the id.
                if (url.indexOf(";JSESSIONID") != -1) {
                    url = url.substring(0, url.indexOf(";JSESSIONID"));
                }
                uriParts = url.split("/");
            }
            int numParts = uriParts.length;
            String lastPart = uriParts[numParts - 1];
            // check for colon character
            int splitIndex = StringUtils.indexOf(lastPart, ':');
            // The id ends at the first colon unless the colon is the first character. For example,
            // "ABC~1~1:Some Title" becomes "ABC~1~1".
            if (splitIndex > 0) {
                lastPart = StringUtils.substring(lastPart, 0, splitIndex);
            }
            mediaId = lastPart;
        }

        // Only a Luna-format id or an all-digit id survives. Anything else, including an id given
        // as a parameter, is returned as null.
        if (!InsightWebUtils.isValidLunaMediaIdFormat(mediaId) && !NumberUtils.isDigits(mediaId)) {
            mediaId = null;
        }
        return mediaId;
    }

    /**
     * Get annotationId from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return int AnnotationId
     */
    public static int getAnnotationId(HttpServletRequest request) {
        String anttidString = request.getParameter(ParamNames.anttid.toString());
        if (anttidString == null) {
            // Without an anttid parameter, the last path segment is parsed. Non-numeric input
            // gives 0, not a caller default.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            anttidString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(anttidString);
    }

    /**
     * Get Publically Viewable boolean value from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return boolean publicly viewable
     */
    public static boolean getAnnotPubliclyViewable(HttpServletRequest request) {
        String publiclyViewable = request.getParameter(ParamNames.annotPubliclyViewable.toString());
        if (publiclyViewable == null) {
            // Without a parameter, the last path segment is used. Only a case-insensitive "true"
            // yields true.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            publiclyViewable = uriParts[numParts - 1];
        }
        return Boolean.parseBoolean(publiclyViewable);
    }

    /**
     * Get xPos from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return int xPos
     */
    public static int getXPos(HttpServletRequest request) {
        String xposString = request.getParameter(ParamNames.xpos.toString());
        if (xposString == null) {
            // Same fallback as getAnnotationId: the last path segment is used, and 0 is returned
            // on bad input.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            xposString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(xposString);
    }

    /**
     * Get yPos from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return int yPos
     */
    public static int getYPos(HttpServletRequest request) {
        String yposString = request.getParameter(ParamNames.ypos.toString());
        if (yposString == null) {
            // Same fallback as getAnnotationId: the last path segment is used, and 0 is returned
            // on bad input.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            yposString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(yposString);
    }

    /**
     * Get imgWidth from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return int imgWidth
     */
    public static int getImgWidth(HttpServletRequest request) {
        String imgWidthString = request.getParameter(ParamNames.imgWidth.toString());
        if (imgWidthString == null) {
            // Same fallback as getAnnotationId: the last path segment is used, and 0 is returned
            // on bad input.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            imgWidthString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(imgWidthString);
    }

    /**
     * Get imgHeight from parameter value or from url.
     *
     * @param request HttpServletRequest
     * @return int imgHeight
     */
    public static int getImgHeight(HttpServletRequest request) {
        String imgHeightString = request.getParameter(ParamNames.imgHeight.toString());
        if (imgHeightString == null) {
            // Same fallback as getAnnotationId: the last path segment is used, and 0 is returned
            // on bad input.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            imgHeightString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(imgHeightString);
    }

    /**
     * Get Annotation text from request parameter.
     *
     * @param request HttpServletRequest
     * @return String annotation text
     */
    public static String getAnnotation(HttpServletRequest request) {
        return request.getParameter(ParamNames.annotation.toString());
    }

    /**
     * Get Color from the request parameter.
     *
     * @param request HttpServletRequest
     * @return String color
     */
    public static String getColor(HttpServletRequest request) {
        return request.getParameter(ParamNames.color.toString());
    }

    /**
     * Get who from request parameter.
     *
     * @param request HttpServletRequest
     * @return String who
     */
    public static String getWho(HttpServletRequest request) {
        return request.getParameter(ParamNames.who.toString());
    }

    /**
     * Get what from request parameter.
     *
     * @param request HttpServletRequest
     * @return String what
     */
    public static String getWhat(HttpServletRequest request) {
        return request.getParameter(ParamNames.what.toString());
    }

    /**
     * Get where from request parameter.
     *
     * @param request HttpServletRequest
     * @return String where
     */
    public static String getWhere(HttpServletRequest request) {
        return request.getParameter(ParamNames.where.toString());
    }

    /**
     * Get when from request parameter.
     *
     * @param request HttpServletRequest
     * @return String when
     */
    public static String getWhen(HttpServletRequest request) {
        return request.getParameter(ParamNames.when.toString());
    }

    /**
     * Get q from request parameter.
     *
     * @param request HttpServletRequest
     * @return String query
     */
    public static String getQuery(HttpServletRequest request) {
        return request.getParameter(ParamNames.q.toString());
    }

    /**
     * Get date range start from request parameters.
     *
     * @param request HttpServletRequest
     * @return String date range start
     */
    public static String getDateRangeStart(HttpServletRequest request) {
        return request.getParameter(ParamNames.dateRangeStart.toString());
    }

    /**
     * Get Date range end from request parameters.
     *
     * @param request HttpServletRequest
     * @return String date range end
     */
    public static String getDateRangeEnd(HttpServletRequest request) {
        return request.getParameter(ParamNames.dateRangeEnd.toString());
    }

    /**
     * Get qvq from request parameter.
     *
     * @param request HttpServletRequest
     * @return String qvq
     */
    public static String getQvq(HttpServletRequest request) {
        return request.getParameter(ParamNames.qvq.toString());
    }

    /**
     * Get FullTextSearch query from request parameters.
     *
     * @param request HttpServletRequest
     * @return String Full Text Search
     */
    public static String getFullTextSearch(HttpServletRequest request) {
        return request.getParameter(ParamNames.fullTextSearch.toString());
    }

    /**
     * Get dateRangeSearch from request parameter value.
     *
     * @param request HttpServletRequest
     * @return String date range search
     */
    public static String getDateRangeSearch(HttpServletRequest request) {
        return request.getParameter(ParamNames.dateRangeSearch.toString());
    }

    /**
     * Get the sort parameter value from request.
     *
     * @param request HttpServletRequest
     * @return String sort value
     */
    public static String getSort(HttpServletRequest request) {
        return request.getParameter(ParamNames.sort.toString());
    }

    /**
     * Get the offset from request parameters.
     *
     * @param request HttpServletRequest
     * @param defaultInt default int value
     * @return int offset value
     */
    public static int getOffset(HttpServletRequest request, int defaultInt) {
        // The offset is read from PagedResults.PARAMETER_OFFSET rather than from a ParamNames
        // constant.
        int os = NumberUtils.toInt(request.getParameter(PagedResults.PARAMETER_OFFSET), defaultInt);
        // validate offset
        os = Math.max(0, os);
        return os;
    }

    /**
     * Get the user name from request.
     *
     * @param request HttpServletRequest
     * @return String username
     */
    public static String getUsername(HttpServletRequest request) {
        return request.getParameter(ParamNames.username.toString());
    }

    /**
     * Get the password from request params.
     *
     * @param request HttpServletRequest
     * @return String password
     */
    public static String getPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.password.toString());
    }

    /**
     * Get cofirm password from request params.
     *
     * @param request HttpServletRequest
     * @return String confirm password
     */
    public static String getPasswordConfirm(HttpServletRequest request) {
        return request.getParameter(ParamNames.passwordConfirm.toString());
    }

    /**
     * Get First Name from request params.
     *
     * @param request HttpServletRequest
     * @return String first name
     */
    public static String getFirstName(HttpServletRequest request) {
        return request.getParameter(ParamNames.firstName.toString());
    }

    /**
     * Get Last Name from request params.
     *
     * @param request HttpServletRequest
     * @return String last name
     */
    public static String getLastName(HttpServletRequest request) {
        return request.getParameter(ParamNames.lastName.toString());
    }

    /**
     * Get email from request params.
     *
     * @param request HttpServletRequest
     * @return String email
     */
    public static String getEmail(HttpServletRequest request) {
        return request.getParameter(ParamNames.email.toString());
    }

    /**
     * Get login message from request params.
     *
     * @param request HttpServletRequest
     * @return String message
     */
    public static String getLoginMessage(HttpServletRequest request) {
        return request.getParameter(ParamNames.loginMessage.toString());
    }

    /**
     * Resolution size is the resolution at which the image should be viewed at.
     *
     * @param request HttpServletRequest
     * @return String resolution size
     */
    public static String getResolutionSize(HttpServletRequest request) {
        return request.getParameter(ParamNames.res.toString());
    }

    /**
     * Pagesize is the value used to determine how large the dynamic pages of the application can grow.
     * For example, if a page with searchable results is being viewed the page size would determine the
     * number of results to have on the page.
     *
     * @param request HttpServletRequest
     * @param defaultSize int
     * @return int Page size
     */
    public static int getPageSize(HttpServletRequest request, int defaultSize) {
        return NumberUtils.toInt(request.getParameter(ParamNames.pgs.toString()), defaultSize);
    }

    /**
     * Get mediagroup password from request parameter.
     *
     * @param request HttpServletRequest
     * @return String mediagroupPassword
     */
    public static String getMediaGroupPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.mediaGroupPassword.toString());
    }

    /**
     * Get collectionIds from request parameters.
     *
     * @param request HttpServletRequest
     * @return String collectionIds
     */
    public static String getCollectionIds(HttpServletRequest request) {
        return request.getParameter(ParamNames.collectionIds.toString());
    }

    /**
     * Get search term from request parameters.
     *
     * @param request HttpServletRequest
     * @return String searchTerm
     */
    public static String getTerm(HttpServletRequest request) {
        return request.getParameter(ParamNames.term.toString());
    }

    /**
     * Get media field name from request parameters.
     *
     * @param request HttpServletRequest
     * @return String media field name
     */
    public static String getMediaFieldName(HttpServletRequest request) {
        return request.getParameter(ParamNames.mediaFieldName.toString());
    }

    /**
     * Get presentationPassword from request parameter.
     *
     * @param request HttpServletRequest
     * @return String presentation password
     */
    public static String getPresentationPassword(HttpServletRequest request) {
        return request.getParameter(ParamNames.presentationPassword.toString());
    }

    /**
     * Get format from request parameter.
     *
     * @param request HttpServletRequest
     * @return String format
     */
    public static String getFormat(HttpServletRequest request) {
        return request.getParameter(ParamNames.format.toString());
    }

    /**
     * Get embedded value from request parameter.
     *
     * @param request HttpServletRequest
     * @return String embed value
     */
    public static String getEmbedded(HttpServletRequest request) {
        String embed = request.getParameter(ParamNames.embedded.toString());
        // An absent parameter stays null. Any value other than true or false, ignoring case, is
        // normalized to "false". For example, "yes" becomes "false".
        if (embed != null && !embed.equalsIgnoreCase("true")
                && !embed.equalsIgnoreCase("false")) {
            embed = "false";
        }
        return embed;
    }

    /**
     * Get Resolution value from request parameters.
     *
     * @param request HttpServletRequest
     * @return String exportResolutionSize
     */
    public static String getExportResolutionSize(HttpServletRequest request) {
        return request.getParameter(ParamNames.xres.toString());
    }

    /**
     * Find whether this is form submit or not from request parameter
     *
     * @param request HttpServletRequest
     * @return boolean whether formSubmit is true or false
     */
    public static boolean isFormSubmit(HttpServletRequest request) {
        // This is a case-sensitive match, so "TRUE" does not count as a form submit.
        return request.getParameter(ParamNames.formSubmit.toString()) != null &&
                request.getParameter(ParamNames.formSubmit.toString()).equals("true");
    }

    /**
     * Get WebApp domain http(s) from request object.
     *
     * @param request HttpServletRequest
     * @return String WebAppDomain
     */
    public static String getWebAppDomain(HttpServletRequest request) {
        return request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));
    }

    /**
     * Get full url of InsightWeb from request object.
     *
     * @param request HttpServletRequest
     * @return String fullUrl
     */
    public static String getFullUrl(HttpServletRequest request) {
        return getWebAppServletContext(request) + getPageContext(request);
    }

    /**
     * Get WebApp context parameter from request object.
     *
     * @param request HttpServletRequest
     * @return String WebApp context
     */
    public static String getWebAppContext(HttpServletRequest request) {
        return getWebAppDomain(request) + request.getContextPath();
    }

    /**
     * Get WebApp servlet context from request object.
     *
     * @param request HttpServletRequest
     * @return String WebApp servlet context
     */
    public static String getWebAppServletContext(HttpServletRequest request) {
        return getWebAppDomain(request) + SessionManager.getApplicationContext(request);
    }

    /**
     * Get the query string from request object.
     *
     * @param request HttpServletRequest
     * @return String query string
     */
    public static String getQueryString(HttpServletRequest request) {
        if (request.getPathInfo() == null) {
            // Without path info, the query string comes from the Spring RequestContext stored in
            // the "rc" attribute, which must be present here.
            RequestContext rc = (RequestContext) request.getAttribute("rc");
            // A null or empty query gives "", otherwise the query is returned with a leading "?".
            return (rc.getQueryString() != null && !rc.getQueryString().equals("")) ? "?" + rc.getQueryString() : "";
        } else {
            return (request.getQueryString() != null && !request.getQueryString().equals("")) ? "?" +
                    request.getQueryString() : "";
        }
    }

    /**
     * Get the page context.
     *
     * @param request HttpServletRequest
     * @return String page context
     */
    public static String getPageContext(HttpServletRequest request) {
        String queryString = getQueryString(request);
        if (request.getPathInfo() == null) {
            // Without path info, take the path from the request context
            RequestContext rc = (RequestContext) request.getAttribute("rc");
            // The application context prefix is stripped from the request URI. For example,
            // "/app/search" with context "/app" gives "/search" plus the query string.
            return rc.getRequestUri().substring(SessionManager.getApplicationContext(request).length()) + queryString;
        } else {
            return request.getPathInfo() + queryString;
        }
    }

    /**
     * Get the return url from request object.
     *
     * @param request HttpServletRequest
     * @return String returnUrl
     */
    public static String getReturnUrl(HttpServletRequest request) {
        return getReturnUrl(request, null);
    }

    /**
     * Get the return url from request object with the following priority:
     * 1. 'returnUrl' from request attribute
     * 2. 'returnUrl' from request parameter
     * 3. default url passed in as parameter
     * 4. 'referer' from request header.
     *
     * @param request HttpServletRequest
     * @param defaultUrl String default url
     * @return String returnUrl
     */
    public static String getReturnUrl(HttpServletRequest request, String defaultUrl) {

        // If nothing below applies, an empty string is returned and skips the domain check.
        String toReturn = "";

        // If the return url was set in an attribute that should take precedence
        Object obj = request.getAttribute(ParamNames.returnUrl.toString());
        // Priority order is: attribute, then non-empty parameter, then defaultUrl, then a matching
        // Referer.
        if (obj != null) {
            toReturn = obj.toString();
        } else if (!StringUtils.isEmpty(request.getParameter(ParamNames.returnUrl.toString()))) {
            toReturn = request.getParameter(ParamNames.returnUrl.toString());
        } else if (StringUtils.isNotEmpty(defaultUrl)) {
            toReturn = defaultUrl;
        } else {
            // Use referer if it matches current context, but ignore the protocol when validating
            String referer = request.getHeader("Referer");
            String context = getWebAppServletContext(request);
            if (referer != null) {
                referer = StringUtils.removeStart(referer, "https");
                referer = StringUtils.removeStart(referer, "http");
                context = StringUtils.removeStart(context, "https");
                context = StringUtils.removeStart(context, "http");
                // This is a substring test, so the Referer only needs to contain the servlet
                // context after the scheme is removed.
                if (referer.contains(context)) {
                    toReturn = request.getHeader("Referer");
                }
            }
        }

        // Any non-empty result that is not under the request's own domain in its forceHttp form is
        // replaced with the servlet context. Relative values such as "/app/page" are replaced too,
        // because they do not start with the domain.
        if (!StringUtils.isEmpty(UrlUtils.forceHttp(toReturn)) &&
                !isWithinDomain(UrlUtils.forceHttp(toReturn), UrlUtils.forceHttp(getWebAppDomain(request)))) {
            toReturn = getWebAppServletContext(request);
        }
        return toReturn;
    }

    /**
     * Check that the url starts with the given domain and that the domain part ends right there.
     *
     * @param url String url to check
     * @param domain String domain (scheme, host and optional port)
     * @return boolean whether the url belongs to the domain
     */
    private static boolean isWithinDomain(String url, String domain) {
        // This is a plain prefix test and is case-sensitive. A null on either side means the url
        // is not within the domain.
        if (url == null || domain == null || !url.startsWith(domain)) {
            return false;
        }
        if (url.length() == domain.length()) {
            return true;
        }
        char next = url.charAt(domain.length());
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Get the presentation id from request parameter or from url.
     *
     * @param request HttpServletRequest
     * @param defaultValue int defaultValue
     * @return int presentation id
     */
    public static int getPresentationId(HttpServletRequest request, int defaultValue) {

        String pidString = request.getParameter(ParamNames.pid.toString());
        if (pidString == null) {
            // Without a pid parameter, the last path segment is used. Unlike getMediaGroupId, no
            // who/what/where/when check applies here.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            pidString = uriParts[numParts - 1];
        }
        // Only the text before the first ';' is parsed, so "12;jsessionid=..." gives 12. A
        // non-numeric value gives defaultValue.
        String[] presIdParts = StringUtils.split(pidString, ";");
        if (presIdParts != null && presIdParts.length > 0) {
            pidString = presIdParts[0];
        }
        return NumberUtils.toInt(pidString, defaultValue);
    }

    /**
     * Get slide id from request parameter value.
     *
     * @param request HttpServletRequest
     * @param defaultValue int defaultValue
     * @return int slide id
     */
    public static int getSlideId(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.sid.toString()), defaultValue);
    }

    /**
     * Get folder id from request parameter value or from url.
     *
     * @param request HttpServletRequest
     * @param defaultValue int defaultValue
     * @return int folder id
     */
    public static int getFolderId(HttpServletRequest request, int defaultValue) {
        String fidString = request.getParameter(ParamNames.fid.toString());
        if (fidString == null) {
            // Without an fid parameter, the last path segment is parsed, falling back to
            // defaultValue.
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            fidString = uriParts[numParts - 1];
        }
        return NumberUtils.toInt(fidString, defaultValue);
    }

    /**
     * Get the title from the last part of the url.
     *
     * @param request HttpServletRequest
     * @return String title
     */
    public static String getTitle(HttpServletRequest request) {

        // String.split drops trailing empty strings, so "/a/b/" still yields "b".
        String[] uriParts = request.getRequestURI().split("/");
        int numParts = uriParts.length;
        return uriParts[numParts - 1];
    }

    /**
     * Get the new index position from request parameter.
     *
     * @param request HttpServletRequest
     * @param defaultValue int defaultValue
     * @return int new index position
     */
    public static int getNewIndexPosition(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.nip.toString()), defaultValue);
    }

    /**
     * From the currently logged-in user, find the collection that the specified request
     * is in context of. The collection is taken from the url.
     *
     * @param request HttpServletRequest
     * @return the matching collection otherwise null
     */
    public static MediaCollection getMediaCollection(HttpServletRequest request) {
        return getMediaCollection(request, null);
    }

    /**
     * From the currently logged-in user, find the collection that the specified request
     * is in context of. The collection is taken from the url using the specified prefix.
     *
     * @param request HttpServletRequest
     * @param prefix String prefix
     * @return the matching collection otherwise null
     */
    public static MediaCollection getMediaCollection(HttpServletRequest request, String prefix) {

        MediaCollection toReutrn = null;
        // With no authenticated entity or no collections, null is returned.
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        if (authenticable != null) {
            List<MediaCollection> mediaCollections = authenticable.getMediaCollections();
            if (!CollectionUtils.isEmpty(mediaCollections)) {
                // The collection token is taken from the URI using the given prefix, which may be
                // null.
                String value = UrlUtils.getCollectionFromURL(request.getRequestURI(), prefix);
                for (MediaCollection c : mediaCollections) {
                    // Matching ignores case. Within each collection, the abbreviated name and
                    // collection name are checked first, then the institution id and id. The first
                    // collection in list order that matches in any way wins.
                    if (c != null &&
                            (StringUtils.equalsIgnoreCase(value, c.getAbbreviatedName()) || StringUtils
                                    .equalsIgnoreCase(value, c.getCollectionName()))) {
                        toReutrn = c;
                        break;
                    } else if (c != null &&
                            (StringUtils.equalsIgnoreCase(value, c.getInstitutionId()) || StringUtils
                                    .equalsIgnoreCase(value, c.getId()))) {
                        toReutrn = c;
                        break;
                    }
                }
            }
        }
        return toReutrn;
    }

    /**
     * Is print friendly bolean.
     *
     * @param request HttpServletRequest
     * @return boolean whether print friendly or not
     */
    public static boolean isPrinterFriendly(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.printerFriendly.toString());
        // Any non-blank value, even "false", turns printer-friendly mode on.
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    }

    /**
     * Generate widget boolean checking.
     *
     * @param request HttpServletRequest
     * @return boolean whether widget or not
     */
    public static boolean isWidget(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.widgetFormat.toString());
        // This is true only for a non-blank widgetFormat other than ticker, simple or fancy. Those
        // three are handled as blank templates by isBlankTemplate instead.
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value)) &&
                !(value.equalsIgnoreCase("ticker") || value.equalsIgnoreCase("simple") || value
                        .equalsIgnoreCase("fancy"))) {
            return true;
        }
        return false;
    }

    /**
     * Get blank template boolean checking.
     *
     * @param request HttpServletRequest
     * @return boolean whether blank template or not
     */
    public static boolean isBlankTemplate(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.mode.toString());
        // The literal here is the same string as ParamNames.widgetFormat.
        String widgetFormatValue = request.getParameter("widgetFormat");
        // This is false only when mode is blank and widgetFormat is not ticker, simple or fancy.
        // Any non-blank mode, or one of those three formats, gives true.
        if (StringUtils.isEmpty(StringUtils.trimToEmpty(value)) &&
                (StringUtils.isEmpty(StringUtils.trimToEmpty(widgetFormatValue)) || !(widgetFormatValue
                        .equalsIgnoreCase("ticker") || widgetFormatValue.equalsIgnoreCase("simple") || widgetFormatValue
                        .equalsIgnoreCase("fancy")))) {
            return false;
        }
        return true;
    }

    /**
     * Get media template boolean checking.
     *
     * @param request HttpServletRequest
     * @return boolean whether media template nor not
     */
    public static boolean isMediaTemplate(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.mediaTemplate.toString());
        // Any non-blank value counts as true.
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    }

    /**
     * Is show first detail boolean checking.
     *
     * @param request HttpServletRequest
     * @return boolean whether show first detail nor not
     */
    public static boolean showFirstDetail(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.showFirstDetail.toString());
        // Any non-blank value counts as true.
        if (!StringUtils.isEmpty(StringUtils.trimToEmpty(value))) {
            return true;
        }
        return false;
    }

    /**
     * Get Site Maintenance Guid from request parameters.
     *
     * @param request HttpServletRequest
     * @return String siteMaintGuid
     */
    public static String getSiteMaintenanceGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.smguid.toString());
    }

    /**
     * Get Fetch External Public Content Guid from request parameters.
     *
     * @param request HttpServletRequest
     * @return String fetchECGuid
     */
    public static String getFetchExternalPublicContentGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.fcdguid.toString());
    }

    /**
     * Get Publish Distributed Content Guid from request parameters.
     *
     * @param request HttpServletRequest
     * @return String PublishDistContentGuid
     */
    public static String getPublishDistributedContentGuid(HttpServletRequest request) {
        return request.getParameter(ParamNames.pdcguid.toString());
    }

    /**
     * Get aspectRatio from request parameter value.
     *
     * @param request HttpServletRequest
     * @return String AspectRatio
     */
    public static String getAspectRatio(HttpServletRequest request) {
        return request.getParameter(ParamNames.aspectRatio.toString());
    }

    /**
     * Should the tip be auto-shown on page load?
     *
     * @param request HttpServletRequest
     * @return boolean showTip
     */
    public static boolean getShowTip(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.showTip.toString());
        // The default is true. Only a case-insensitive "false" turns the tip off.
        if (value != null) {
            if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Should the list of all items be shown?.
     *
     * @param request HttpServletRequest
     * @param type W4Type type of the item that is being requested
     * @return boolean to show all or not
     */
    public static boolean isShowAll(HttpServletRequest request, MediaField.W4Type type) {
        String showAll = request.getParameter(ParamNames.showAll.toString());
        // This is a case-insensitive substring test on the type name, so one showAll value can
        // list several types. For example, "who,what" enables both.
        if (StringUtils.isNotEmpty(showAll) && showAll.toLowerCase().indexOf(type.toString().toLowerCase()) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Should the advanced search tip be auto-shown on page load?.
     *
     * @param request HttpServletRequest
     * @return boolean whether to show tip or not
     */
    public static boolean getAdvancedSearchShowTip(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.advancedSearchShowTip.toString());
        // The default is true. Only a case-insensitive "false" disables the tip.
        if (value != null) {
            if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Should all tips be hidden on page load?.
     *
     * @param request HttpServletRequest
     * @return boolean whether to hide all tips or not
     */
    public static boolean getHideAllTips(HttpServletRequest request) {
        String value = request.getParameter(ParamNames.hideAllTips.toString());
        // The default is false. Only a case-insensitive "true" hides the tips.
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Get current path info if it not null  from request url.
     *
     * @param request HttpServletRequest
     * @return String path info
     */
    public static String getCurrentPathInfo(HttpServletRequest request) {
        String currentPath = request.getPathInfo();
        // Null path info is reported as "/".
        if (currentPath != null) {
            return currentPath;
        }
        return "/";
    }

    /**
     * Get the names of the password parameters.
     *
     * @param request HttpServletRequest
     * @return String[] parameter names
     */
    public static String[] getPassswordParamNames(HttpServletRequest request) {
        // A new array is built on each call, so callers may change the result. The request
        // argument is not used.
        String[] parameterPasswords =
                {ParamNames.mediaGroupPassword.toString(), ParamNames.presentationPassword.toString(),
                        ParamNames.password.toString(), ParamNames.passwordConfirm.toString()};
        return parameterPasswords;
    }

    /**
     * Get Collection in context parameter from request params.
     *
     * @param request HttpServletRequest
     * @return String Collections in context
     */
    public static String getCollectionsInContext(HttpServletRequest request) {
        return request.getParameter(ParamNames.cic.toString());
    }

    /**
     * Get LimitCollection parameter from request params.
     *
     * @param request HttpServletRequest
     * @return String limit collections
     */
    public static String getLimitCollections(HttpServletRequest request) {
        return request.getParameter(ParamNames.lc.toString());
    }

    /**
     * Get the media template url from request params.
     *
     * @param request HttpServletRequest
     * @return String template url
     */
    public static String getMediaTemplateUrl(HttpServletRequest request) {
        String templateDirectory = request.getParameter(ParamNames.tpath.toString());
        String extension = request.getParameter(ParamNames.ext.toString());
        String view = request.getParameter(ParamNames.view.toString());
        // The template directory, extension and view are passed through as given, and may be null.
        return InsightWebUtils.constructMediaTemplateSourceUrl(templateDirectory, extension, view);
    }

    /**
     * Get MappedUrl parameter from request params or from request attribute.
     *
     * @param request HttpServletRequest
     * @return String MappedUrl
     */
    public static String getMappedUrl(HttpServletRequest request) {

        String toReturn = "";

        // If the mapped url was set in an attribute that should take precedence
        Object obj = request.getAttribute(ParamNames.mappedUrl.toString());
        // A request attribute takes precedence over the parameter. An empty parameter yields "".
        if (obj != null) {
            toReturn = obj.toString();
        } else if (!StringUtils.isEmpty(request.getParameter(ParamNames.mappedUrl.toString()))) {
            toReturn = request.getParameter(ParamNames.mappedUrl.toString());
        }
        return toReturn;
    }

    /**
     * Get token parameter from request url or from request parameters.
     *
     * @param request HttpServletRequest
     * @return String token
     */
    public static String getToken(HttpServletRequest request) {

        String token = request.getParameter(ParamNames.token.toString());
        if (token == null) {
            String[] uriParts = request.getRequestURI().split("/");
            int numParts = uriParts.length;
            // A URI with only one segment leaves the token null.
            if (numParts > 1) {
                token = uriParts[numParts - 1];
            }
        }
        return token;
    }

    /**
     * Checking whether to Include IiifManifest true/false from request params.
     *
     * @param request HttpServletRequest
     * @return boolean whether to IncludeIiifManifest or not
     */
    public static boolean isIncludeIiifManifest(HttpServletRequest request) {
        String flag = request.getParameter(ParamNames.includeIiifManifest.toString());
        // Accepts 1, yes, true or on, ignoring case. Anything else, or absence, is false.
        if (flag != null && ("1".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag) ||
                "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag))) {
            return true;
        }
        return false;
    }

    /**
     * Get IIIFCollection flag parameters from request params.
     *
     * @param request HttpServletRequest
     * @return boolean Is IncludeIiifCollection flag enabled
     */
    public static boolean isIncludeIiifCollection(HttpServletRequest request) {
        String flag = request.getParameter(ParamNames.includeIiifCollection.toString());
        // Accepts 1, yes, true or on, ignoring case. Anything else, or absence, is false.
        if (flag != null && ("1".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag) ||
                "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag))) {
            return true;
        }
        return false;
    }

    /**
     * Is Exclude Metadata flag enabled from request params.
     *
     * @param request HttpServletRequest
     * @return boolean Whether to exclude metadata or not
     */
    public static boolean isExcludeMetadata(HttpServletRequest request) {
        String flag = request.getParameter(ParamNames.excludeMetadata.toString());
        // Accepts 1, yes, true or on, ignoring case. Anything else, or absence, is false.
        if (flag != null && ("1".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag) ||
                "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag))) {
            return true;
        }
        return false;
    }

    /**
     * Method to check whether a particular request param is already part of this Enum.
     *
     * @param param the parameter name
     * @return whether the specified parameter is already part of names
     */
    public static boolean isParamExists(String param) {
        for (ParamNames me : ParamNames.values()) {
            // Case-insensitive, unlike validateParameter. A null param never matches.
            if (me.name().equalsIgnoreCase(param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recieve prefix parameter from request params.
     *
     * @param request HttpServletRequest
     * @return String prefix
     */
    public static String getPrefix(HttpServletRequest request) {
        return request.getParameter(ParamNames.prefix.toString());
    }

    /**
     * Get search url from request params.
     *
     * @param request HttpServletRequest
     * @return String Search url
     */
    public static String getSearchUrl(HttpServletRequest request) {
        return request.getParameter(ParamNames.searchUrl.toString());
    }

    /**
     * Get version from request parameter.
     *
     * @param request HttpServletRequest
     * @param defaultValue int default value to be used
     * @return int Version
     */
    public static int getVersion(HttpServletRequest request, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(ParamNames.version.toString()), defaultValue);
    }

    /**
     * Get theme paramter value from request params.
     *
     * @param request HttpServletRequest
     * @return String parameter theme value
     */
    public static String getTheme(HttpServletRequest request) {
        return request.getParameter(ParamNames.theme.toString());
    }

    /**
     * Get the start url param from request params.
     *
     * @param request HttpServletRequest
     * @return String StartUrl param value
     */
    public static String getStartUrl(HttpServletRequest request) {
        return request.getParameter(ParamNames.startUrl.toString());
    }

    /**
     * Is exclude Facets flag enabled.
     *
     * @param request HttpServletRequest
     * @return boolean whether exclude facets enabled
     */
    public static boolean isExcludeFacets(HttpServletRequest request) {
        String flag = request.getParameter(ParamNames.excludeFacets.toString());
        // Accepts 1, yes, true or on, ignoring case. Anything else, or absence, is false.
        if (flag != null && ("1".equalsIgnoreCase(flag) || "yes".equalsIgnoreCase(flag) ||
                "true".equalsIgnoreCase(flag) || "on".equalsIgnoreCase(flag))) {
            return true;
        }
        return false;
    }

}
