/*
 * A Spring MVC interceptor that, before every handler, records the request URL through
 * InsightWebUtils and hands the application configuration to SessionManager for the request. The
 * configuration is fetched from the injected InsightFacade on the first request and reused from
 * the appConfig field afterwards. The post-handle and completion hooks do nothing.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class ApplicationConfigurationInterceptor implements HandlerInterceptor {
  
  protected Log log = LogFactory.getLog(getClass());
  
  protected ApplicationConfiguration appConfig = null;
  
  private InsightFacade insight;

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
      throws ServletException, IOException {
    InsightWebUtils.setRequestUrl(request); 
    
    setAppConfig(request);
    
    // Always true, so handling never stops here.
    return true;
  }
  
  private void setAppConfig(HttpServletRequest request) {
    // Fetched only once, so setInsight must have run before the first request arrives. Later
    // requests get the cached object.
    if (appConfig == null) {
      appConfig = insight.getApplicationConfiguration();
    }
    SessionManager.setAppConfig(request, appConfig);
  }

  @Override
  public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
      throws Exception {}

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
      throws Exception {}

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

}
