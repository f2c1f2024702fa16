package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.web.ParameterManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.PropertiesBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractCachingViewResolver;

/**
 * This viewResolver provides convenient way to configure views for generic usability towards
 * Insight UI. The general idea is to associate parentView with a group of similar beans and than
 * define the sub views. In such a way when there is a need to modify the look and feel of many
 * views, you can quickly change a parentView bean. Similarly, if you have to add a bean to a group
 * of beans, having a similar structure as them, you can copy and change its properties, by adding
 * it to a certain resource bundle. To add a view bean: <br> <li>Add properties to the resource
 * bundle <li>Add view bean to the controller In addition to this, this viewResolver provides
 * capability of dynamic injection of alternative parentViews. For example after loading all views
 * and the default parent, it listens for the printerFriendly paramter, and if its set, uses the
 * printerFriendly parent view.
 */

public class ResourceBundleParameterViewResolver extends AbstractCachingViewResolver
    implements Ordered, DisposableBean {

  /**
   * Cache-key markers, one per alternate parent view, so a factory or view built for one template
   * is never served for another.
   */
  protected final static String PRINTER_FRIENDLY_PREFIX = "-pf-";
  protected final static String WIDGET_PREFIX = "-wgt-";
  protected final static String EMPTY_PREFIX = "-emp-";
  protected final static String MEDIA_TEMAPLTE_PREFIX = "-mt-";

  /**
   * Each basename is loaded as a ResourceBundle per locale, and all of its bean definitions go
   * into one factory.
   */
  protected String[] basenames = {"views"};
  protected ClassLoader bundleClassLoader = Thread.currentThread().getContextClassLoader();

  /**
   * Keyed by template marker plus locale hash. Entries are added only under the lock in
   * initFactory and removed only in destroy.
   */
  protected Map<String, BeanFactory> cache = new HashMap<String, BeanFactory>();

  protected int order = Integer.MAX_VALUE;

  protected String defaultParentView;
  protected String printerFriendlyView;
  protected String widgetView;
  protected String mediaTemplate;
  protected String emptyView;

  /**
   * Sets the basename to use.
   */
  public void setBasename(String basename) {
    setBasenames(new String[] {basename});
  }

  /**
   * Sets the array of basenames, each following the basename
   * conventions of {@link java.util.ResourceBundle}. Such basenames can include locale-specific
   * suffixes that will get resolved appropriately.
   * <p>In contrast to ReloadableResourceBundleMessageSource, this class uses JDK's standard
   * ResourceBundle.
   */
  public void setBasenames(String[] basenames) {
    this.basenames = basenames;
  }

  /**
   * Set the ClassLoader to load resource bundles with. Default is the thread context ClassLoader.
   */
  public void setBundleClassLoader(ClassLoader bundleClassLoader) {
    this.bundleClassLoader = bundleClassLoader;
  }

  public void setDefaultParentView(String defaultParentView) {
    this.defaultParentView = defaultParentView;
  }

  public void setPrinterFriendlyView(String printerFriendlyView) {
    this.printerFriendlyView = printerFriendlyView;
  }

  public void setWidgetView(String widgetView) {
    this.widgetView = widgetView;
  }

  public void setEmptyView(String emptyView) {
    this.emptyView = emptyView;
  }

  public void setMediaTemplateView(String mediaTemplate) {
    this.mediaTemplate = mediaTemplate;
  }

  /**
   * Specify the order of this ViewResolver. Defaults to Integer.MAX_VALUE.
   */
  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public int getOrder() {
    return this.order;
  }

  /**
   * Overridden to implement check for not necessarily defined view.
   */
  @Override
  protected View loadView(String viewName, Locale locale) throws Exception {
    BeanFactory factory = initFactory(locale);
    try {
      // The factory's parent is the application context, so a bean of this name defined there can
      // also be found here.
      return factory.getBean(viewName, View.class);
    } catch (NoSuchBeanDefinitionException ex) {
      // OK, we'll look for next one in the chain.
      return null;
    }
  }

  /**
   * Returns the BeanFactory for the given locale and the current request's template parameters,
   * creating and caching it when needed. The bean definitions of all basenames are registered with
   * a default parent view chosen from the printerFriendly, widget, blank or media template
   * parameter of the request, falling back to the defaultParentView.
   */
  protected synchronized BeanFactory initFactory(Locale locale) throws Exception {
    HttpServletRequest request = null;
    // currentRequestAttributes throws when no request is bound to the thread, so resolving outside
    // a request fails here.
    RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
    if (attributes instanceof ServletRequestAttributes) {
      request = ((ServletRequestAttributes) attributes).getRequest();
    }

    BeanFactory toReturn = getFromCache(locale, request);
    if (toReturn == null) {
      // Every bundle is loaded before the context is built, so a MissingResourceException for any
      // basename aborts with nothing cached.
      List bundles = new LinkedList();
      for (int i = 0; i < basenames.length; i++) {
        ResourceBundle bundle = getBundle(basenames[i], locale);
        bundles.add(bundle);
      }
      GenericWebApplicationContext factory = new GenericWebApplicationContext();
      factory.setParent(getApplicationContext());
      factory.setServletContext(getServletContext());
      PropertiesBeanDefinitionReader reader = new PropertiesBeanDefinitionReader(factory);
      // The parent must be set before registering, since the reader applies it to the definitions
      // it reads afterwards.
      reader.setDefaultParentBean(getParentView(request));

      // Bundles are registered in basename order; a bean name defined in a later bundle overrides
      // an earlier one.
      for (int i = 0; i < bundles.size(); i++) {
        ResourceBundle bundle = (ResourceBundle) bundles.get(i);
        reader.registerBeanDefinitions(bundle);
      }

      // Refresh before caching so that only fully initialised factories are shared between
      // requests.
      factory.refresh();
      cacheFactory(locale, request, factory);
      toReturn = factory;
    }
    return toReturn;
  }

  protected String getParentView(HttpServletRequest request) {
    String parentView = null;
    // Same precedence as constrcutCachingKey: printer friendly, widget, blank, media. If the two
    // orders differ, a factory is cached under the wrong key.
    if (ParameterManager.isPrinterFriendly(request)) {
      parentView = printerFriendlyView;
    } else if (ParameterManager.isWidget(request)) {
      parentView = widgetView;
    } else if (ParameterManager.isBlankTemplate(request)) {
      parentView = emptyView;
    } else if (ParameterManager.isMediaTemplate(request)) {
      parentView = mediaTemplate;
    }
    // An unset or empty alternate view falls back to the default, which may itself be null.
    if (StringUtils.isEmpty(parentView)) {
      parentView = defaultParentView;
    }
    return parentView;
  }

  protected BeanFactory getFromCache(Locale locale, HttpServletRequest request) {
    BeanFactory toReturn = null;
    if (isCache()) {
      toReturn = cache.get(constrcutCachingKey(locale, request));
    }
    return toReturn;
  }

  protected void cacheFactory(Locale locale, HttpServletRequest request, BeanFactory factory) {
    if (isCache()) {
      if (factory != null)
        cache.put(constrcutCachingKey(locale, request), factory);
    }
  }

  @Override
  protected Object getCacheKey(String viewName, Locale locale) {
    HttpServletRequest request = null;
    RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
    if (attributes instanceof ServletRequestAttributes) {
      request = ((ServletRequestAttributes) attributes).getRequest();
    }
    // The view name is prefixed to the factory key. For example, view "search" with printer
    // friendly on and a locale hash of 96646644 gives "search-pf-96646644".
    return viewName + constrcutCachingKey(locale, request);
  }

  /**
   * The key holds only the first matching template marker and the locale hash. Without a request
   * or locale it can be "" and is then shared.
   */
  protected String constrcutCachingKey(Locale locale, HttpServletRequest request) {
    String key = "";
    if (ParameterManager.isPrinterFriendly(request)) {
      key += PRINTER_FRIENDLY_PREFIX;
    } else if (ParameterManager.isWidget(request)) {
      key += WIDGET_PREFIX;
    } else if (ParameterManager.isBlankTemplate(request)) {
      key += EMPTY_PREFIX;
    } else if (ParameterManager.isMediaTemplate(request)) {
      key += MEDIA_TEMAPLTE_PREFIX;
    }

    if (locale != null)
      key += locale.hashCode();

    return key;
  }

  /**
   * Get the specified ResourceBundle from the given basename and Locale.
   * @param basename the basename of the ResourceBundle
   * @param locale the Locale
   */
  protected ResourceBundle getBundle(String basename, Locale locale)
      throws MissingResourceException {
    return ResourceBundle.getBundle(basename, locale, bundleClassLoader);
  }

  /**
   * Disposes all cached resources.
   */
  public void destroy() throws BeansException {
    // Only contexts are closed, releasing their singletons. The map is then emptied so later
    // lookups rebuild.
    for (BeanFactory factory : cache.values()) {
      if (factory instanceof ConfigurableApplicationContext) {
        ((ConfigurableApplicationContext) factory).close();
      }
    }
    cache.clear();
  }
}
