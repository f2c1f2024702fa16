/*
 * Tag handler that prints a canonical thumbnail-listing URL. It combines the who/what/where/when
 * segments parsed from a source URL, with an optional extra fragment merged in, and adds paging,
 * sort, query and collection code. The collection code and default sort depend on how many
 * collections SessionManager reports in context. A canonical server address, when set, overrides
 * the domain and context. The result is checked against those collections and sanitized before it
 * is printed. resetFields clears the defaulted fields so a reused instance starts from its
 * attributes again.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalThumbnailURL extends BaseURLTag {

	/**
	 * Source URL whose W4 segments are parsed. The value attribute sets the same field.
	 */
	protected String url;

	protected String pageSize;

	protected String offset;

	protected String query;

	protected String sort;

	/**
	 * Abbreviated collection name for the URL. It is recomputed on every constructUrl call.
	 */
	protected String cic;

	protected String canonicalServerAddress;
	
	/**
	 * Extra W4 path whose segments are added after those of url.
	 */
	protected String addition;
	
	public void setValue(String value){
		this.url = value;
	}
	
	public void setAddition(String addition){
		this.addition = addition;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected String constructUrl() {

		String domain = "";
		String appContext = "";
		HttpServletRequest request = getRequest();
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		// With exactly one collection in context its abbreviated name is used. With none or
		// several the code is empty.
		if ((mcs != null) && (mcs.size() == 1)) {
			this.cic = mcs.get(0).getAbbreviatedName();
		} else {
			this.cic = "";
		}
	
		if ((canonicalServerAddress == null) || (canonicalServerAddress.length() == 0)) {
			appContext = getApplicationContext();
			domain = getSchemeAndDomain(request);
		} else {
			if ((canonicalServerAddress.length() > 0) && (canonicalServerAddress.indexOf("/") < 0)) {
				domain = "http://" + canonicalServerAddress;
				appContext = "";
				// In this branch alone, several collections still give a code, taken from the
				// first one.
				if ((mcs != null) && (!mcs.isEmpty())) {
					this.cic = mcs.get(0).getAbbreviatedName();
				}
			} else {
				domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/"));
				appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/"));
			}
		}
		
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");

		if ((sort == null) || (sort.length() == 0)) {
			// default sort fields are taken only when exactly one collection is in context
			List<MediaField> fields = null;
			// Default sort fields are read only for a single collection. Otherwise sort becomes
			// "".
			if ((mcs != null) && (!mcs.isEmpty()) && (mcs.size() == 1)) {
				fields = mcs.get(0).getDefaultCollectionSortFields(4);
			} else {
				sort = "";
			}

			if (fields != null) {
				String sortFieldListValue = null;
				String sortFieldsValue = null;
				// Field names are joined with commas; ["title","date"] becomes "title,date", then
				// URL-encoded as "title%2Cdate".
				for (MediaField f : fields) {

					if (sortFieldListValue == null) {
						sortFieldListValue = f.getFieldName();
					} else {
						sortFieldListValue = sortFieldListValue + "," + f.getFieldName();
					}
				}
				if( sortFieldListValue != null ) {
					try {
						sort = URLEncoder.encode(sortFieldListValue,"UTF-8");
					} catch( Exception e ) {
						sort = "";
					}
				}
			}
		} else {
			try {
				if (sort != null) {
					// A supplied sort arrives URL-encoded. "title%2Cdate" decodes to "title,date"
					// before it is split on commas.
					sort = URLDecoder.decode(sort, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException iae) {
				// a sort that is not valid URL encoding is kept as it is
			}

			List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
			// Keeps only the sort fields that getValidatedSortFields accepts for the collections
			// in context.
			sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
		}
		
		String output = "";
		try {
			ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
			ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
			ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
			ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));
			
			// merge an extra W4 fragment into the current W4 lists
			if( addition != null && addition.length() > 0 ) {
				// The fragment is first normalised into slashed form so the same W4 list parsers
				// can read it.
				String fixed = UrlUtils.getSlashedUrl(addition);
				ArrayList<String> addwho = decode(UrlUtils.getWhoListFromURL(fixed));
				ArrayList<String> addwhat = decode(UrlUtils.getWhatListFromURL(fixed));
				ArrayList<String> addwhere = decode(UrlUtils.getWhereListFromURL(fixed));
				ArrayList<String> addwhen = decode(UrlUtils.getWhenListFromURL(fixed));
				// Added entries go after the existing ones in each list. Duplicates are not
				// removed.
				who.addAll(addwho);
				what.addAll(addwhat);
				where.addAll(addwhere);
				when.addAll(addwhen);
			}
			output = UrlUtils.createSlashedW4String(who, what, where, when);
			
			// A trailing slash is dropped and a leading one added, so "who/x/" becomes "/who/x".
			// An empty result stays "".
			if( output.endsWith("/")){
				output = output.substring(0,output.length()-1);
			}
			if( output.length() > 0 ) {
				output = "/" + output;
			}
			
		} catch (UnsupportedEncodingException uee) {

		} catch (Exception e) {

		}

		if ((pageSize == null) || (pageSize.length() == 0)) {
			// A missing page size falls back to the session's page size. Offset falls back to "0".
			pageSize = SessionManager.getPageSize(request).toString();
		}

		if ((offset == null) || (offset.length() == 0)) {
			offset = "0";
		}
		
		String toReturn = InsightWebUtils.constructCanonicalThumbnailUrl(domain, appContext, output, ms, offset,
				pageSize, sort, query, this.cic);
		// Validation against the collections in context comes before sanitizing, so the last step
		// always works on the final string.
		toReturn = InsightWebUtils.validateParameters(mcs, toReturn);
		toReturn = UrlUtils.sanitize(toReturn);
		return toReturn;
	}

	@Override
	protected void resetFields() {
		this.url = null;
		this.pageSize = null;
		this.offset = null;
		this.sort = null;
		this.cic = null;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress.replaceFirst("http://", "").replaceFirst("https://", "");
	}
	
	/**
	 * Each entry is URL-decoded as UTF-8, so "a%20b" becomes "a b". An entry with malformed
	 * escapes is kept unchanged.
	 */
	private ArrayList<String> decode(ArrayList<String> list){
		ArrayList<String> returnList = new ArrayList<String>();
		for( String s: list){
			try {
				returnList.add(URLDecoder.decode(s, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				
			}catch (IllegalArgumentException iae){
				returnList.add(s);
			}
		}
		return returnList;
	}		
}
