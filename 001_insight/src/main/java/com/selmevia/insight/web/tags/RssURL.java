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

import org.apache.commons.collections.CollectionUtils;

/**
 * Generates a valid rss URL that preserves the context of the current query. The following query parameters, if found, will be included in the query string:
 * <ul>
 * <li><strong>pgs</strong> - the current value of the page size parameter,</li>
 * <li><strong>os</strong> - the current value of the offset parameter,</li>
 * <li><strong>mgid</strong> - value of media group id when browsing the media group</li>
 * <li><strong>lc</strong> - a comma delimited list of the short names of the collections in the current context</li>
 * </ul>
 * 
 * Expects the following inputs:
 * <ul>
 * <li><strong>includePagingValues</strong> - add the current values of the page size and offset to the url</li>
 * <li><strong>includeSortFields</strong> - sanitize the url and validate its parameters against the collections in context</li>
 * <li><strong>includeCollectionInContext</strong> - set to <code>true</code> if the collection context should be appended as the <strong>lc</strong> query parameter.<br>
 * NOTE: By default, <code>includeCollectionInContext</code> is <code>true</code> unless "mgid" is present in the request parameters </li>
 * </ul>
 * 
 */
public class RssURL extends BaseURLTag {
	/**
	 * The cic parameter is always dropped from the request parameters that are copied into the
	 * feed URL.
	 */
	private static String[] cicParameters = new String[] { ParameterManager.ParamNames.cic.toString() };

	protected boolean includeCollectionInContext = true;
	protected boolean includePagingValues = true;
	protected boolean includeSortFields = true;
	protected String skipParams;

	
	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequestAttributes().getRequest();
		// With context "/app" and a W4 path "a/b", this gives "/app/servlet/rss/a/b". An empty W4
		// path adds nothing.
		String rawUrl = request.getContextPath() + "/servlet/" + "rss";
		String w4path = parseW4SplashedString();
		rawUrl = rawUrl + (w4path != null && w4path.length() > 0 ? "/" + w4path : "");

		List<String> skipParameters = new ArrayList<String>();
		// The parameters to skip are cic plus every comma-separated name in skipParams.
		CollectionUtils.addAll(skipParameters, cicParameters);
		if (skipParams != null) {
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}
		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);
		
		// append media group id if present   
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		// A positive media group id turns the collection context off for this tag instance, even
		// if it was set to true. Only resetFields sets it back.
		if(mgid > 0) {
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.mgid.toString(), mgid);
			includeCollectionInContext = false;
		}

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		// Collections with abbreviations A and B give lc=A,B. No collections give an empty lc
		// value.
		if (includeCollectionInContext) {
			String cic = "";
			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) {
					cic += ",";
				}
				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.lc.toString(), cic);
		}

		if (includePagingValues) {
			// When absent, the offset defaults to 0 and the page size to 50.
			int os = ParameterManager.getOffset(request, 0);
			int pgs = ParameterManager.getPageSize(request, 50);
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.pgs.toString(), pgs);
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.os.toString(), os);
		}

		if (includeSortFields) {
			String sort = "";
			sort += ParameterManager.getSort(request);
			try {
				// Sanitising happens before the parameters are checked against the collections in
				// context.
				toReturn = UrlUtils.sanitize(toReturn);
				if (sort != null) {
					sort = URLDecoder.decode(sort, "UTF-8");
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException iae) {
				// a sort that is not valid URL encoding is kept as it is
			}
			toReturn = InsightWebUtils.validateParameters(mcs, toReturn);
		}

		return toReturn;
	}

	/**
	 * Rebuilds the who/what/where/when path from the original URI, which the servlet container
	 * stores in this attribute on a forward. Without a forward, all four lists stay null. Any
	 * exception from building the string gives "".
	 */
	private String parseW4SplashedString() {

		HttpServletRequest request = getRequest();

		ArrayList<String> who = null;
		ArrayList<String> what = null;
		ArrayList<String> where = null;
		ArrayList<String> when = null;

		String requestPath = (String) request.getAttribute("javax.servlet.forward.request_uri");

		if (requestPath != null) {
			who = decode(UrlUtils.getWhoListFromURL(requestPath));
			what = decode(UrlUtils.getWhatListFromURL(requestPath));
			where = decode(UrlUtils.getWhereListFromURL(requestPath));
			when = decode(UrlUtils.getWhenListFromURL(requestPath));

		}
		String output = "";
		try {
			output = UrlUtils.createSlashedW4String(who, what, where, when);
		}
		catch (UnsupportedEncodingException e) {
		}
		catch (Exception e) {
		}

		return output;
	}

	/**
	 * Each value is URL-decoded as UTF-8. A value with invalid escapes is kept as it is, and one
	 * that fails in any other way is dropped.
	 */
	private ArrayList<String> decode(ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value : list) {
			try {
				returnList.add(URLDecoder.decode(value, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
			}
			// keep values that are not valid URL encodings as they are
			catch (IllegalArgumentException iae) {
				returnList.add(value);
			}
			catch (Exception e) {
			}
		}
		return returnList;
	}

	/**
	 * Only the collection flag and skipParams go back to their defaults here. includePagingValues
	 * and includeSortFields keep their last values.
	 */
	@Override
	protected void resetFields() {
		includeCollectionInContext = true;
		skipParams = null;
	}

	public boolean isIncludeCollectionInContext() {
		return includeCollectionInContext;
	}

	public void setIncludeCollectionInContext(boolean includeCollectionInContext) {
		this.includeCollectionInContext = includeCollectionInContext;
	}

	public void setIncludePagingValues(boolean includePagingValues) {
		this.includePagingValues = includePagingValues;
	}

	public void setIncludeSortFields(boolean includeSortFields) {
		this.includeSortFields = includeSortFields;
	}

	public void setSkipParams(String skipParams) {
		this.skipParams = skipParams;
	}
}
