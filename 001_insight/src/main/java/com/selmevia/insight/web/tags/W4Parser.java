/*
 * Holds a page name and four w4 values, who, what, where and when, and builds a URL from them with
 * InsightWebUtils.constructW4UrlParser. The domain used is the request URL minus its URI. Each w4
 * setter stores the result of InsightWebUtils.setW4 rather than the raw input, so the getters
 * return that converted value.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

public class W4Parser extends BaseURLTag {
	private static final long serialVersionUID = 1L;

	private String context = null;
	private String page = null;
	private String who = null;
	private String what = null;
	private String where = null;
	private String when =null;
	

	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	
	

	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}

	public String getWhat() {
		return what;
	}

	/**
	 * The same setW4 conversion applies to what, when, where and who.
	 */
	public void setWhat(String what) {
		this.what = InsightWebUtils.setW4(what);
	}

	public String getWhen() {
		return when;
	}
	public void setWhen(String when) {
		this.when = InsightWebUtils.setW4(when);
	}
	
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = InsightWebUtils.setW4(where);
	}	

	
	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = InsightWebUtils.setW4(who);
	}
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();				
		HttpServletRequest request = getRequest();

		String domain = request.getRequestURL().substring(0, request.getRequestURL().lastIndexOf(request.getRequestURI()));

		// The stored context is not among the arguments; the application context comes from
		// getApplicationContext.
		return InsightWebUtils.constructW4UrlParser(domain, appContext, page, who, what, where, when);
	}
}
