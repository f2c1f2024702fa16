package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.search.SearchResult;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Builds the page links for a result list, using the offset request parameter to find the current
 * page.
 */
public class PagedResults
{

	public static final String PARAMETER_OFFSET = ParameterManager.ParamNames.os.toString();

	protected int numberOfPagesToDisplay;
	protected int totalNumberOfPages;
	protected int pageSize;
	protected int offset;
	protected int totalNumberOfResults;
	protected int currentNumberOfResults;
	protected int currentPage;
	protected boolean displayAllPages;
	protected String baseUrl;
	protected List<Page> pages;
	protected Page next;
	protected Page previous;
	protected Page first;
	protected Page last;
	protected String parameterName = PARAMETER_OFFSET;

	/**
	 * A numberOfPagesToDisplay below 1 shows every page. pageSize must not be zero, because
	 * offsets are divided by it.
	 */
	public PagedResults(int numberOfPagesToDisplay, int pageSize)
	{
		this.numberOfPagesToDisplay = numberOfPagesToDisplay;
		this.pageSize = pageSize;

		// Initialize collections
		pages = new ArrayList<Page>();

		// Display all pages if value is less than 1
		displayAllPages = numberOfPagesToDisplay < 1;
	}

	public void initialize(HttpServletRequest request, SearchResult sr)
	{
		if (sr != null && request != null)
		{
			offset = ParameterManager.getOffset(request, 0);
			// The total is narrowed to int.
			totalNumberOfResults = (int) sr.getTotalNumberOfResults();

			initialize(request, totalNumberOfResults);
		}
	}

	public void initialize(HttpServletRequest request, int totalNumberOfResults)
	{
		// Fetch offset from the paging parameter, default to 0
		offset = NumberUtils.toInt(request.getParameter(getParameterName()), 0);
		// This is computed from the raw offset before rounding: offset 25 with page size 10 gives
		// 35.
		currentNumberOfResults = offset + pageSize;

		// round down to the nearest page size if the offset is not divisible by the page size
		if (offset % pageSize != 0)
		{
			// Example: offset 25 with page size 10 becomes 20. The branches are exclusive, so a
			// rounded offset is not also checked against the total or its sign.
			offset = (offset / pageSize) * pageSize;
		}
		else if (offset > totalNumberOfResults)
		{
			// Example: offset 120 with 95 results and page size 10 becomes 90.
			offset = (totalNumberOfResults / pageSize) * pageSize;
		}
		else if (offset < 0)
		{
			offset = 0;
		}

		if (request != null)
		{
			// collect parameters to leave out of the base url: unknown ones and the paging parameter
			Iterator it = request.getParameterMap().keySet().iterator();
			List<String> invalidParams = new ArrayList<String>();

			while (it.hasNext())
			{
				String paramName = String.valueOf(it.next());

				// just add the parameter to the list of invalid params
				if (!ParameterManager.isParamExists(paramName))
				{
					invalidParams.add(paramName);
				}
			}
			// The paging parameter is always left out of the base URL, so each Page can append its
			// own offset.
			invalidParams.add(getParameterName());

			String[] skipParams = invalidParams.toArray(new String[invalidParams.size()]);

			baseUrl = InsightWebUtils.getRequestUrl(request);
			baseUrl = UrlUtils.appendParameters(baseUrl, request, skipParams);

			this.totalNumberOfResults = totalNumberOfResults;
			// Zero-based index: offset 20 with page size 10 is page 2.
			this.currentPage = offset / pageSize;
			this.totalNumberOfPages = totalNumberOfResults / pageSize;

			// round up to include a final partial page
			if (totalNumberOfResults % pageSize != 0)
				this.totalNumberOfPages++;

			constructPages(request);
		}
	}

	/**
	 * Use number of pages to display property to choose which parts of the total number of results are shown.
	 * Range of results should be displayed as centered about current page, bounded by first page and last page.
	 *
	 * @param request
	 */
	private void constructPages(HttpServletRequest request)
	{
		// Because requiredStartEnd is 0, no pages are pinned at either end, and the front/back
		// loop below never runs.
		int requiredStartEnd = 0;
		int start = 0;
		int end = totalNumberOfPages;
		boolean isFirstSet = false;

		if (displayAllPages || totalNumberOfPages <= numberOfPagesToDisplay)
		{
			for (int i = 0; i < totalNumberOfPages; i++)
			{
				pages.add(constructPage(i, request));
				if (i == 0) isFirstSet = true;
			}
		}
		else
		{
			// Figure out how many remaining values need to be displayed
			// and split them around the current page, rounding down before it
			int remaining = numberOfPagesToDisplay - (requiredStartEnd * 2) - 1;
			// Example: with 5 pages to display, remaining is 4, before is 2 and after is 2, so
			// current page 6 shows pages 4 to 8.
			int before = (remaining / 2);
			int after = remaining - before;

			start = currentPage - before;
			end = currentPage + after;

			// Bounds checking, principal being to find other pages on whichever side is not hitting an end of the range
			if (currentPage < requiredStartEnd || start < requiredStartEnd)
			{
				// The window is only clamped here, not moved to the other side, so fewer pages
				// appear near the first page.
				start = requiredStartEnd;
			}

			if (currentPage > totalNumberOfPages - requiredStartEnd - 1 || end > totalNumberOfPages - requiredStartEnd - 1)
			{
				// The same clamping applies at the end, so fewer pages appear near the last page.
				end = totalNumberOfPages - requiredStartEnd - 1;
			}

			for (int i = start; i <= end; i++)
			{
				pages.add(constructPage(i, request));
				// isFirstSet records whether page 0 is already in the list. A separate first link
				// is only built when it is not.
				if (i == 0) isFirstSet = true;
			}

			// Add to the front and back of the collection
			for (int i = requiredStartEnd; i > 0; i--)
			{
				pages.add(0, constructPage(i - 1, request));
				pages.add(constructPage(totalNumberOfPages - i, request));
				if (i == 0) isFirstSet = true;
			}
		}

		// Next and last pages are only set when not on the last page
		if (currentPage < totalNumberOfPages - 1)
		{
			// The next page uses the localized "next" label instead of its number.
			next = constructPage(currentPage + 1, request);
			next.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.NEXT, request));
			last = constructPage(totalNumberOfPages - 1, request);
		}
		else
		{
			last = null;
		}

		// Previous page is only set when not on the first page
		if (currentPage != 0)
		{
			previous = constructPage(currentPage - 1, request);
		}

		if (!isFirstSet)
		{
			first = constructPage(0, request);
		}
		else
		{
			first = null;
		}
	}

	private Page constructPage(int index, HttpServletRequest request)
	{
		// Page numbers are one-based, while the index and offset are zero-based: index 2 with page
		// size 10 gives number 3 and offset 20.
		int adjustedIndex = index + 1;
		return new Page(adjustedIndex, baseUrl, getParameterName(), index * pageSize, (index == currentPage), request);
	}

	public List<Page> getPages()
	{
		return pages;
	}

	public int getCurrentNumberOfResults()
	{
		return currentNumberOfResults;
	}

	public int getNumberOfPagesToDisplay()
	{
		return numberOfPagesToDisplay;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public int getTotalNumberOfResults()
	{
		return totalNumberOfResults;
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	public int getTotalNumberOfPages()
	{
		return totalNumberOfPages;
	}

	/**
	 * A single page link. Its URL is the shared base URL plus this page's offset under the paging
	 * parameter name.
	 */
	public class Page
	{
		private int pageNumber;
		private String displayName;
		private String description;
		private String baseUrl;
		private int pageOffset;
		private boolean isCurrentPage;
		private String parameterName;

		public Page(int pageNumber, String displayName, String description, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage)
		{
			setPageNumber(pageNumber);
			setDisplayName(displayName);
			setDescription(description);
			setBaseUrl(baseUrl);
			setParameterName(parameterName);
			setPageOffset(pageOffset);
			setCurrentPage(isCurrentPage);
		}

		public Page(int pageNumber, String description, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage)
		{
			// The display name defaults to the page number as text.
			this(pageNumber, String.valueOf(pageNumber), description, baseUrl, parameterName, pageOffset, isCurrentPage);
		}

		public Page(int pageNumber, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage, HttpServletRequest request)
		{
			// The description is the localized default message formatted with the page number.
			this(pageNumber, WebMessageManager.getMessage(MessageManager.MessageKeys.DEFAULT_DESCRIPTION, pageNumber, request), baseUrl, parameterName, pageOffset, isCurrentPage);
		}

		public String getUrl()
		{
			// Uses the constructed baseUrl (calculated previously minus the page parameter)
			// Append the parameters to the baseUrl and provide results
			return UrlUtils.appendParameter(baseUrl, getParameterName(), pageOffset);
		}

		public String getBaseUrl()
		{
			return baseUrl;
		}

		public void setBaseUrl(String url)
		{
			this.baseUrl = url;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public void setDisplayName(String displayName)
		{
			this.displayName = displayName;
		}

		public boolean isCurrentPage()
		{
			return isCurrentPage;
		}

		public void setCurrentPage(boolean isCurrentPage)
		{
			this.isCurrentPage = isCurrentPage;
		}

		public int getPageOffset()
		{
			return pageOffset;
		}

		public void setPageOffset(int offset)
		{
			this.pageOffset = offset;
		}

		public int getPageNumber()
		{
			return pageNumber;
		}

		public void setPageNumber(int pageNumber)
		{
			this.pageNumber = pageNumber;
		}

		public String getParameterName()
		{
			return parameterName;
		}

		public void setParameterName(String parameterName)
		{
			this.parameterName = parameterName;
		}
	}

	public Page getNext()
	{
		return next;
	}

	public void setNext(Page next)
	{
		this.next = next;
	}

	public Page getPrevious()
	{
		return previous;
	}

	public void setPrevious(Page previous)
	{
		this.previous = previous;
	}

	public String getParameterName()
	{
		return parameterName;
	}

	public void setParameterName(String parameterName)
	{
		this.parameterName = parameterName;
	}

	public Page getFirst()
	{
		return first;
	}

	public void setFirst(Page first)
	{
		this.first = first;
	}

	public Page getLast()
	{
		return last;
	}

	public void setLast(Page last)
	{
		this.last = last;
	}
}
