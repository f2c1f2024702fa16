/*
 * Builds the absolute URL of a detail page for a JSP tag. constructUrl takes the scheme, host and
 * port from the current request and fetches the messageSource bean through the Spring
 * RequestContext stored under the rc attribute. It passes these, with the id, title, sort and
 * fullTextSearch fields, to InsightWebUtils.constructDetailUrl. Before that, the sort field is
 * URL-decoded, split on commas and replaced with the fields that InsightCoreUtils accepts for the
 * collections in the session context.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class DetailURL extends BaseURLTag{
	private String id;
	private String title;
	private String sort;
	private String fullTextSearch;

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		// Cuts the request URL at the last occurrence of the URI. For a URL made of scheme, host,
		// port and /app/item, with a URI of /app/item, only the scheme, host and port remain.
		String domain = request.getRequestURL().substring(0,request.getRequestURL().lastIndexOf(request.getRequestURI()));
		
		// The request must carry a Spring RequestContext under the attribute rc; if it is absent,
		// rc is null and the next line throws a NullPointerException.
		RequestContext rc =  (org.springframework.web.servlet.support.RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
        
		try {
			if (sort != null) {
				sort = URLDecoder.decode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Validate that these are valid sort fields.
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		
		//examine sort
		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
		// The decoded and validated list is written back into the sort field, so after this call
		// getSort returns the rewritten value rather than the one the page set.
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
		
		return InsightWebUtils.constructDetailUrl(domain,appContext, ms, id, title,sort, fullTextSearch);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the sort
	 */
	public String getSort() {
		return sort;
	}

	/**
	 * @param sort
	 *            the sort to set
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getFullTextSearch() {
		return fullTextSearch;
	}

	public void setFullTextSearch(String fullText) {
		this.fullTextSearch = fullText;
	}

}
