/*
 * Builds a link that merges the who/what/where/when lists already in the tag's url with the lists
 * found in the addition string, and keeps the addition's other query parameters. The url setter
 * normalizes its value when it is set. constructUrl, which overrides the base tag's hook, decodes
 * the lists from url and appends those from the addition. It then rebuilds the slashed W4 segment
 * and passes it to InsightWebUtils with the domain, application context, page, collection and
 * params. Finally it validates the result against the session's collections and sanitizes it.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class W4URLAdder extends BaseURLTag {
  private static final long serialVersionUID = 1L;
  
  private String context = null; //NOSONAR
  private String page = null; //NOSONAR
  private String url = null; //NOSONAR
  private String addition = null;
  
  public void setContext(String value) {
    this.context = value;
  }
  
  public String getContext() {
    return this.context;
  }
  
  public void setPage(String value) {
    this.page = value;
  }
  
  public String getPage() {
    return this.page;
  }
  
  public void setUrl(String value) {
    // The value is cleaned and converted to slashed form here, so every parse in constructUrl
    // reads that same form.
    value = UrlUtils.cleanupUrl(value);
    this.url = UrlUtils.getSlashedUrl(value);
  }
  
  public String getUrl() {
    return this.url;
  }
  
  public void setAddition(String value) {
    this.addition = value;
  }
  
  public String getAddition() {
    return this.addition;
  }

  @Override
  protected String constructUrl() {
    String appContext = getApplicationContext();
    HttpServletRequest request = getRequest();

    String domain = request.getRequestURL().substring(0, (request.getRequestURL().lastIndexOf(request.getRequestURI())));


    ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
    ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
    ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
    ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));
    
    String params = "";
    // Each W4 keyword, lower-cased, is removed as a parameter from the addition before its
    // remaining parameters are kept, because the addition's W4 values are merged into the path
    // below instead.
    if (addition != null) {
      params = UrlUtils.stripParameter(addition, MediaField.W4Type.WHAT.getDisplayName().toLowerCase());
      params = UrlUtils.stripParameter(params, MediaField.W4Type.WHO.getDisplayName().toLowerCase());
      params = UrlUtils.stripParameter(params, MediaField.W4Type.WHERE.getDisplayName().toLowerCase());
      params = UrlUtils.stripParameter(params, MediaField.W4Type.WHEN.getDisplayName().toLowerCase());
      params = UrlUtils.getParams(params);
    }

    // The addition is parsed a second time in slashed form to extract its own W4 lists; this also
    // runs when addition is null.
    String fixed = UrlUtils.getSlashedUrl(addition);
    
    String collection = UrlUtils.getCollectionFromURL(url);
    //check for an empty collection---indicates the home page so get the collections for the session
    List<MediaCollection> collections = new ArrayList<MediaCollection>();
    // Only an empty collection triggers the fallback, not a null one; the first collection in the
    // session is used, and get(0) throws if the session holds none.
    if (collection != null && collection.length() == 0) {
      collections = SessionManager.getCollectionsInContext(request);
      MediaCollection mc = collections.get(0);
      collection = mc.getAbbreviatedName();
    }
    
    
    ArrayList<String> addwho = decode(UrlUtils.getWhoListFromURL(fixed));
    ArrayList<String> addwhat = decode(UrlUtils.getWhatListFromURL(fixed));
    ArrayList<String> addwhere = decode(UrlUtils.getWhereListFromURL(fixed));
    ArrayList<String> addwhen = decode(UrlUtils.getWhenListFromURL(fixed));
    // The url's values come first and the addition's values follow, with duplicates kept.
    who.addAll(addwho);
    what.addAll(addwhat);
    where.addAll(addwhere);
    when.addAll(addwhen);
    
    String output = "";
    
    // If the encoding is unsupported, output stays "" and the link carries no W4 segment.
    try {
      output = UrlUtils.createSlashedW4String(who, what, where, when);
    } catch (UnsupportedEncodingException e) {
    }
    
    String toReturn = InsightWebUtils.constructW4UrlAdder(domain,appContext,page,collection,output,params);
    // The session's collections are fetched again here, and the assembled link is validated
    // against them.
    toReturn = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(this.getRequest()), toReturn);

    toReturn = UrlUtils.sanitize(toReturn);
    
    return toReturn;
  }
  
  /**
   * Each value is decoded as UTF-8 in list order; a value that fails to decode, such as a lone
   * "%", is kept as given rather than dropped.
   */
  private ArrayList<String> decode(ArrayList<String> list) {
    ArrayList<String> returnList = new ArrayList<String>();
    for (String value: list) {
      try {
        returnList.add(URLDecoder.decode(value,"UTF-8"));
      } catch (UnsupportedEncodingException e) { //NOSONAR
      } catch (IllegalArgumentException iae) {
        returnList.add(value);
      }
    }
    return returnList;
  }

}
