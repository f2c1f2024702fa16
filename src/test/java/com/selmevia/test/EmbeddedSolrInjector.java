package com.selmevia.test;

import java.lang.reflect.Method;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Test-only: hands the embedded shared core to the beans that read or write it over HTTP (the front end's DAOs, the
 * publisher's exporter), and replaces the HttpSolrServer bean itself.
 */
public class EmbeddedSolrInjector implements BeanPostProcessor {

	public Object postProcessBeforeInitialization(Object bean, String name) {
		return bean;
	}

	public Object postProcessAfterInitialization(Object bean, String name) {
		if (bean instanceof HttpSolrServer) {
			// Every HttpSolrServer bean is swapped for the embedded core, so no bean reaches Solr
			// over HTTP.
			return WebApps.mediaCore();
		}
		String type = bean.getClass().getName();
		// Only front-end DAO and publisher classes are probed. Any other bean is returned
		// untouched.
		if (!type.startsWith("com.selmevia.insight.core.dao.") && !type.startsWith("com.selmevia.publisher.")) {
			return bean;
		}
		try {
			// getMethod finds only a public setSolrServer whose parameter type is exactly
			// SolrServer, inherited ones included.
			Method m = bean.getClass().getMethod("setSolrServer", SolrServer.class);
			m.invoke(bean, WebApps.mediaCore());
		} catch (NoSuchMethodException e) {
			// not a Solr client
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return bean;
	}
}
