package com.selmevia.insight.web.controller;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.servlet.view.RedirectView;

/**
 * Redirect view that does not append model attributes as query parameters.
 */
public class NewRedirectView extends RedirectView {

  public NewRedirectView(String url) {
        super(url);       
  }

  /**
   * Builds the query properties from an empty map, so model attributes never reach the query
   * string.
   */
  public Map queryProperties() {
        return queryProperties(new HashMap());
    }

  /**
   * Left empty on purpose: the target URL is sent unchanged, with no model values appended.
   */
  public void appendQueryProperties(StringBuffer targetUrl, Map model,
                                       String encodingScheme) {
    }
    
  
}
