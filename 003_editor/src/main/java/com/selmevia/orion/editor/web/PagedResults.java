package com.selmevia.orion.editor.web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The page links of a paged result list in the editor: a window of pages around the current one,
 * plus first, previous, next and last, each linking to the current URL with its own offset.
 */
public class PagedResults {

	public static final String PARAMETER_OFFSET = ParameterManager.ParamNames.os.toString();

	private int numberOfPagesToDisplay;
	private int pageSize;
	private int offset;
	private int totalNumberOfResults;
	private int currentPage;
	private int totalNumberOfPages;
	private String baseUrl;
	private List<Page> pages = new ArrayList<Page>();
	private Page first;
	private Page previous;
	private Page next;
	private Page last;

	/** A numberOfPagesToDisplay below 1 shows every page; a pageSize below 1 counts as 1. */
	public PagedResults(int numberOfPagesToDisplay, int pageSize) {
		this.numberOfPagesToDisplay = numberOfPagesToDisplay;
		// The minimum of 1 keeps the divisions below from dividing by zero.
		this.pageSize = Math.max(1, pageSize);
	}

	/** Pages the results from the offset given by the request's offset parameter. */
	public void initialize(HttpServletRequest request, int totalNumberOfResults) {
		initialize(request, totalNumberOfResults, NumberUtils.toInt(request.getParameter(PARAMETER_OFFSET), 0));
	}

	/**
	 * Pages the results from the given offset, which is rounded down to a page start and kept
	 * inside the results.
	 */
	public void initialize(HttpServletRequest request, int totalNumberOfResults, int offset) {
		this.totalNumberOfResults = Math.max(0, totalNumberOfResults);
		// This is ceiling division: 25 results at 10 per page give 3 pages, and 0 results give 0
		// pages.
		this.totalNumberOfPages = (this.totalNumberOfResults + pageSize - 1) / pageSize;
		// This is the start of the last page, e.g. 20 for 3 pages of 10. With no pages it is 0.
		int maxOffset = Math.max(0, (totalNumberOfPages - 1) * pageSize);
		// The offset is rounded down to a page start and clamped, e.g. 27 becomes 20, 95 becomes
		// 20 and -15 becomes 0.
		this.offset = Math.min(maxOffset, Math.max(0, (offset / pageSize) * pageSize));
		this.currentPage = this.offset / pageSize;
		this.baseUrl = buildBaseUrl(request);

		pages.clear();
		int start = 0;
		int end = totalNumberOfPages - 1;
		if (numberOfPagesToDisplay > 0 && totalNumberOfPages > numberOfPagesToDisplay) {
			// This centres the window on the current page. With 10 pages, 5 shown and page index 7
			// current, start is 5.
			start = Math.max(0, currentPage - (numberOfPagesToDisplay - 1) / 2);
			end = Math.min(totalNumberOfPages - 1, start + numberOfPagesToDisplay - 1);
			// Moving start back keeps the window full at the end: with index 9 current, pages 5 to
			// 9 are shown, not 7 to 9.
			start = Math.max(0, end - numberOfPagesToDisplay + 1);
		}
		// With no results end is -1, so the list stays empty.
		for (int i = start; i <= end; i++) {
			pages.add(new Page(i));
		}
		boolean hasPages = totalNumberOfPages > 0;
		// First and last appear only when the window does not already show them. All four links
		// are null when there are no results.
		first = hasPages && start > 0 ? new Page(0) : null;
		last = hasPages && end < totalNumberOfPages - 1 ? new Page(totalNumberOfPages - 1) : null;
		previous = hasPages && currentPage > 0 ? new Page(currentPage - 1) : null;
		next = hasPages && currentPage < totalNumberOfPages - 1 ? new Page(currentPage + 1) : null;
	}

	/** The request's URL with all its parameters but the offset, ready for "&os=". */
	private static String buildBaseUrl(HttpServletRequest request) {
		// The URI has no query string, so every parameter is rebuilt from the map. That includes
		// form parameters, and a repeated parameter appears once per value.
		StringBuilder url = new StringBuilder(request.getRequestURI());
		char sep = '?';
		for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet()) {
			if (PARAMETER_OFFSET.equals(p.getKey())) {
				continue;
			}
			for (String value : p.getValue()) {
				url.append(sep).append(encode(p.getKey())).append('=').append(encode(value));
				sep = '&';
			}
		}
		// The trailing '?' or '&' lets getUrl append "os=20" directly, e.g. "/search?q=x&os=20".
		return url.append(sep).toString();
	}

	private static String encode(String s) {
		try {
			// This is form encoding, so a space becomes '+'.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<Page> getPages() {
		return pages;
	}

	public Page getFirst() {
		return first;
	}

	public Page getPrevious() {
		return previous;
	}

	public Page getNext() {
		return next;
	}

	public Page getLast() {
		return last;
	}

	public int getOffset() {
		return offset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalNumberOfPages() {
		return totalNumberOfPages;
	}

	public int getTotalNumberOfResults() {
		return totalNumberOfResults;
	}

	/** One page link; pageNumber counts from 1. */
	public class Page {

		private final int index;

		Page(int index) {
			this.index = index;
		}

		public int getPageNumber() {
			return index + 1;
		}

		public int getPageOffset() {
			return index * pageSize;
		}

		public boolean isCurrentPage() {
			// Page reads the outer fields when called, so a later initialize changes the current
			// flag and URL of Page objects already handed out.
			return index == currentPage;
		}

		public String getUrl() {
			return baseUrl + PARAMETER_OFFSET + "=" + getPageOffset();
		}
	}
}
