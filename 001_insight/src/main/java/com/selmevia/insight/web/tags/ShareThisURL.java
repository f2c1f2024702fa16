package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.owasp.esapi.ESAPI;

/**
 * Generates a valid URL that preserves parameters and adds the ability to optionally include the current context of the query, so the URL may be shared. The query parameters from the request will be included if they are not removed by the <code>skipParams</code> parameter or one of the options below.
 * <ul>
 * <li><strong>pgs</strong> - the current value of the page size parameter (either in the session or as a query parameter)</li>
 * <li><strong>res</strong> - the current string value of the resolution selector (either in the session or as a query parameter)</li>
 * <li><strong>cic</strong> - a comma delimited list of the short names of all the collections in the current context</li>
 * <li><strong>sort</strong> - a comma delimited list of the field names, with their respective sort direction symbol (asc +, desc -). example: fieldA-,fieldB+</li>
 * </ul>
 * 
 * Expects the following inputs:
 * <ul>
 * <li><strong>includePagingValues</strong> - add the current values of the page size and resolution options to the url</li>
 * <li><strong>includeCollectionInContext</strong> - set to <code>true</code> if the collection context should be appended as the <strong>cic</strong> query parameter. Defaults to <code>false</code>
 * <li><strong>skipParams</strong> - a comma delimited list of query parameters to remove from the current request</li>
 * <li><strong>encodeForJs</strong> - set to FALSE if the value will be used in a "href" region</li>
 * </ul>
 * 
 * @see com.selmevia.insight.web.ParameterManager
 * 
 */
public class ShareThisURL extends BaseURLTag {
	public static final String SHARE_THIS_URL = "SHARE_THIS_URL";
	/**
	 * These parameters are removed from the copied request parameters and added back below only
	 * when includePagingValues is set.
	 */
	private static String[] pagingParameters = new String[] { ParameterManager.ParamNames.pgs.toString(), ParameterManager.ParamNames.res.toString() };
	private static String[] cicParameters = new String[] { ParameterManager.ParamNames.cic.toString() };

	/**
	 * Both flags default to false, and resetFields restores false.
	 */
	protected boolean includeCollectionInContext;
	protected boolean includePagingValues;
	protected String skipParams;
	protected boolean encodeForJs = true;


	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequestAttributes().getRequest();
		HttpSession session = request.getSession();
		// Falls back to "/" when the request has no URL or getRequestUrl returns null.
		String rawUrl = "/";
		if (request.getRequestURL() != null) {
			Object obj = InsightWebUtils.getRequestUrl(request);
			if(obj != null){
				rawUrl = obj.toString();
			}
			String unsafe = rawUrl;
			rawUrl = UrlUtils.sanitize(unsafe);
		}

		// update the request with current filters, skipping the paging and cic parameters
		// we're going to add them by hand.
		List<String> skipParameters = new ArrayList<String>();
		CollectionUtils.addAll(skipParameters, pagingParameters);
		CollectionUtils.addAll(skipParameters, cicParameters);
		if (skipParams != null) {
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}
		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

		if (includePagingValues) {
			// For each paging parameter, a session attribute takes precedence over the request
			// parameter. If neither exists, the parameter is left out.
			for (String param : pagingParameters) {
				Object value = session.getAttribute(param);
				if (value == null) {
					value = request.getParameter(param);
				}
				if (value != null) {
					toReturn = UrlUtils.appendParameter(toReturn, param, value.toString());
				}
			}
		}

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		// Collections with abbreviations A and B give cic=A,B. No collections give an empty cic
		// value.
		if (includeCollectionInContext) {
			String cic = "";
			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) {
					cic += ",";
				}
				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.cic.toString(), cic);
		}

		String sort = UrlUtils.getParameter(toReturn, ParameterManager.ParamNames.sort.toString());
		try {
			if (sort != null) {
				sort = URLDecoder.decode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Parameters are checked against the collections in context before any encoding, while the
		// URL is still plain text.
		toReturn = InsightWebUtils.validateParameters(mcs, toReturn);

		// JavaScript encoding must come last, because every earlier step works on the raw URL. Set
		// encodeForJs to false when the value is used in an href.
		if (encodeForJs) {
			toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
		}
		return toReturn;

	}

	/**
	 * encodeForJs is not reset here and keeps its last value.
	 */
	@Override
	protected void resetFields() {
		includeCollectionInContext = false;
		includePagingValues = false;
		skipParams = null;
	}

	public boolean isIncludeCollectionInContext() {
		return includeCollectionInContext;
	}

	public void setIncludeCollectionInContext(boolean includeCollectionInContext) {
		this.includeCollectionInContext = includeCollectionInContext;
	}

	public boolean isIncludePagingValues() {
		return includePagingValues;
	}

	public void setIncludePagingValues(boolean includePagingValues) {
		this.includePagingValues = includePagingValues;
	}

	public void setSkipParams(String skipParams) {
		this.skipParams = skipParams;
	}

	public void setEncodeForJs(boolean encodeForJs) {
		this.encodeForJs = encodeForJs;
	}
}
