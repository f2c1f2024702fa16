/*
 * Builds a link from the W4 lists and the collection named in the tag's url, appending the
 * addition's query parameters directly after the slashed W4 segment. The url setter normalizes its
 * value when it is set. constructUrl decodes the four lists and chooses a collection, falling back
 * to the session's first collection when needed. It passes the pieces to InsightWebUtils,
 * validates the result against the session's collections and sanitizes it.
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

public class W4URLConverter extends BaseURLTag {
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

    String domain = request.getRequestURL().substring(0,
        (request.getRequestURL().lastIndexOf(request.getRequestURI())));



    ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
    ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
    ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
    ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));
    
    String params = "";
    if (addition != null) {
      // The addition's parameters are taken whole; any W4 keywords in them are not stripped.
      params = UrlUtils.getParams(addition);
    }
    
    
    String collection = UrlUtils.getCollectionFromURL(url);
    //check for an empty collection or one that is really a w4 keyword---fall back to the collections for the session
    List<MediaCollection> collections = new ArrayList<MediaCollection>();
    // Falls back when the collection slot is empty or holds one of the four W4 display names,
    // compared ignoring case, which means the url began with a keyword instead of a collection.
    // get(0) throws if the session has no collections.
    if (collection != null && (collection.length() == 0 ||
    		collection.equalsIgnoreCase(MediaField.W4Type.WHO.getDisplayName()) ||
    		collection.equalsIgnoreCase(MediaField.W4Type.WHAT.getDisplayName()) ||
    		collection.equalsIgnoreCase(MediaField.W4Type.WHEN.getDisplayName()) ||
    		collection.equalsIgnoreCase(MediaField.W4Type.WHERE.getDisplayName()) )) {
      collections = SessionManager.getCollectionsInContext(request);
      MediaCollection mc = collections.get(0);
      collection = mc.getAbbreviatedName();
    }

    
    String output = "";
    
    try {
      // The parameters are appended straight onto the slashed string; if encoding fails, output is
      // "" and the parameters are lost as well.
      output = UrlUtils.createSlashedW4String(who, what, where, when) + params;
    } catch (UnsupportedEncodingException e) {
    }
    
    // The decoded lists are passed alongside the already built output string.
    String toReturn = InsightWebUtils.constructW4UrlConverter(domain,appContext,page,who,what,where,when,collection,output);
    toReturn = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(this.getRequest()), toReturn);

    // Sanitizing comes last, after validation, so it applies to the final string.
    toReturn = UrlUtils.sanitize(toReturn);
    
    return toReturn;
  }
  
  private ArrayList<String> decode(ArrayList<String> list) {
    ArrayList<String> returnList = new ArrayList<String>();
    for (String value: list) {
      try {
        // A value that fails UTF-8 decoding, such as a lone "%", is kept unchanged; list order is
        // preserved.
        returnList.add(URLDecoder.decode(value,"UTF-8"));
      } catch (UnsupportedEncodingException e) { //NOSONAR
      } catch (IllegalArgumentException iae) {
        returnList.add(value);
      }
    }
    return returnList;
  }
}
