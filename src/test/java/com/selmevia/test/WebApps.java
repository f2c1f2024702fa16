package com.selmevia.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.apache.shiro.web.servlet.ShiroFilter;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Starts the program's two web applications for the tests as the container does: each app's root XML context and its
 * DispatcherServlet's XML context (the files of src/main/webapp) over one servlet context, once per test run, on an
 * in-memory HSQLDB with the schema file and with the shared Solr core run embedded with the shipped configuration.
 */
public final class WebApps {

	static {
		// This static block runs before any context is built, so the apps' placeholders see these
		// values. In HSQLDB, in-memory databases with the same name share data within one JVM.
		System.setProperty("jdbc.url", "jdbc:hsqldb:mem:insight");
		// An existing insight.data.dir setting is kept. It is made absolute so the location does
		// not depend on how each user of it resolves relative paths.
		System.setProperty("insight.data.dir", new java.io.File(System.getProperty("insight.data.dir", "target/test-data")).getAbsolutePath());
	}

	private static CoreContainer cores;
	private static SolrServer mediaCore;
	private static XmlWebApplicationContext luna;
	private static XmlWebApplicationContext editor;

	private WebApps() {
	}

	/** The shared Solr core "media", embedded over src/main/resources/solr (data under target/test-data). */
	public static synchronized SolrServer mediaCore() {
		// One CoreContainer per JVM. Both apps, the injector and the publisher all get this same
		// instance.
		if (mediaCore == null) {
			cores = new CoreContainer("src/main/resources/solr");
			cores.load();
			mediaCore = new EmbeddedSolrServer(cores, "media");
		}
		return mediaCore;
	}

	/** The front end's "luna" servlet context (its parent is the /luna root context). */
	public static synchronized XmlWebApplicationContext luna() {
		if (luna == null) {
			luna = start("/WEB-INF/luna-context.xml", "luna", "/WEB-INF/luna-servlet.xml");
		}
		return luna;
	}

	/** The editor's "dispatcher" servlet context (its parent is the /editor root context). */
	public static synchronized XmlWebApplicationContext editor() {
		if (editor == null) {
			editor = start("/WEB-INF/editor-context.xml", "dispatcher", "/WEB-INF/dispatcher-servlet.xml");
		}
		return editor;
	}

	/**
	 * A MockMvc over a servlet context, behind the app's Shiro filter as its web.xml puts it: the front end's bean
	 * "shiroFilter", or for the editor a ShiroFilter initialised from the Shiro environment its root context puts in
	 * the servlet context.
	 */
	public static MockMvc mvc(WebApplicationContext servletContext) {
		Filter shiro;
		// The front end defines a "shiroFilter" bean. The editor does not, so its filter is
		// initialised from the servlet context instead.
		if (servletContext.containsBean("shiroFilter")) {
			shiro = servletContext.getBean("shiroFilter", Filter.class);
		} else {
			shiro = new ShiroFilter();
			try {
				shiro.init(new MockFilterConfig(servletContext.getServletContext(), "shiroFilter"));
			} catch (ServletException e) {
				throw new IllegalStateException(e);
			}
		}
		return MockMvcBuilders.webAppContextSetup(servletContext).addFilters(shiro).build();
	}

	private static XmlWebApplicationContext start(String rootXml, String servletName, String servletXml) {
		// This loads the core before any bean exists, so a load failure surfaces here rather than
		// inside bean post-processing.
		mediaCore();
		MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		XmlWebApplicationContext root = new XmlWebApplicationContext();
		root.setServletContext(sc);
		// test-overrides.xml is listed after the app's own file, so its definitions replace beans
		// of the same name.
		List<String> locations = new ArrayList<String>(Arrays.asList(rootXml, "classpath:test-overrides.xml"));
		root.setConfigLocations(locations.toArray(new String[0]));
		root.refresh();
		// This registers the root context where a ContextLoaderListener would put it, so
		// servlet-context lookups and the editor's Shiro filter can find it.
		sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);

		XmlWebApplicationContext child = new XmlWebApplicationContext();
		child.setParent(root);
		child.setServletContext(sc);
		// This matches the namespace DispatcherServlet derives from the servlet name.
		child.setNamespace(servletName + "-servlet");
		child.setConfigLocation(servletXml);
		child.refresh();
		// The context is published under the attribute a DispatcherServlet of this name would use.
		sc.setAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + servletName, child);
		return child;
	}
}
