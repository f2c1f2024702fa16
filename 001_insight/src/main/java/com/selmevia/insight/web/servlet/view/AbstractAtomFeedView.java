package com.selmevia.insight.web.servlet.view;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Base of the Atom 1.0 feed views (ROME): the subclass fills the feed's metadata and builds its
 * entries from the model, this view writes the feed to the response.
 */
public abstract class AbstractAtomFeedView extends AbstractView {

	public static final String FEED_TYPE = "atom_1.0";

	public AbstractAtomFeedView() {
		setContentType("application/atom+xml;charset=UTF-8");
	}

	/**
	 * Sets the feed's title, links, description and date; the base sets nothing.
	 */
	protected void buildFeedMetadata(Map model, SyndFeed feed, HttpServletRequest request) {
	}

	/**
	 * The feed's entries (ROME SyndEntry objects), in feed order.
	 */
	protected abstract List buildFeedEntries(Map model, HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SyndFeed feed = new SyndFeedImpl();
		feed.setFeedType(FEED_TYPE);
		feed.setEncoding("UTF-8");

		// Metadata is built before the entries. The entries builder also gets the response, so it
		// can still set headers before any output is written.
		buildFeedMetadata(model, feed, request);
		feed.setEntries(buildFeedEntries(model, request, response));

		response.setContentType(getContentType());
		// The encoding must be set before getWriter(), or the writer keeps the container's default
		// charset.
		response.setCharacterEncoding("UTF-8");
		Writer out = response.getWriter();
		new SyndFeedOutput().output(feed, out);
		// The writer is flushed, not closed, so the container still owns the response stream.
		out.flush();
	}
}
