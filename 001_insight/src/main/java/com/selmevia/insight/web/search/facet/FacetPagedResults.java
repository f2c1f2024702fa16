/*
 * Builds the page links for a paged result list from an offset request parameter, a result total
 * and a page size. The constructor fixes the page size and the size of the page window, which it
 * derives from the facet count. initialize then normalizes the offset and works out the current
 * page and the page count. It fills the page list and the optional next and previous links. Each
 * FacetPage carries a 1-based number, the offset of its first result and a URL built on the shared
 * base URL. Most getters hold zero or null until initialize runs.
 */
package com.selmevia.insight.web.search.facet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

public class FacetPagedResults {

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
  protected List<FacetPage> pages;
  protected FacetPage next;
  protected FacetPage previous;
  /**
   * Used both to read the offset from the request and to write it into each page URL, so change it
   * before initialize.
   */
  protected String parameterName = PARAMETER_OFFSET;

  public FacetPagedResults(Facets facets, int pageSize) {
    // Integer division: 45 facets with a page size of 10 allow 4 page links. Fewer facets than one
    // page size give 0, which turns on displayAllPages below. A page size of zero throws
    // ArithmeticException here.
    this.numberOfPagesToDisplay = facets.getSize() / pageSize;
    this.pageSize = pageSize;
    this.pages = new ArrayList<FacetPage>();
    this.displayAllPages = (this.numberOfPagesToDisplay < 1);
  }

  public void initialize(HttpServletRequest request, int totalNumberOfResults) {
    // A missing or non-numeric value falls back to 0.
    this.offset = NumberUtils.toInt(request.getParameter(getParameterName()), 0);

    // Exactly one branch runs. With page size 10, an offset of 25 becomes 20, and 40 with 35
    // results becomes 30. A value of -10 becomes 0, and so does -5, because division rounds toward
    // zero.
    if (offset % pageSize != 0)
      offset = (offset / pageSize) * pageSize;
    else if (offset > totalNumberOfResults)
      offset = (totalNumberOfResults / pageSize) * pageSize;
    else if (offset < 0)
      offset = 0;

    // The offset just past the current page, not capped at the total: offset 20 and page size 10
    // give 30 even when only 25 results exist.
    currentNumberOfResults = offset + pageSize;

    if (request != null) {
      baseUrl = InsightWebUtils.getRequestUrl(request);
      // FacetPage.getUrl adds each page's own offset to this base.
      baseUrl = UrlUtils.appendParameters(baseUrl, request, new String[] {getParameterName()});
      this.totalNumberOfResults = totalNumberOfResults;
      // Zero-based page index: offset 20 with page size 10 is page 2, shown as number 3.
      this.currentPage = offset / pageSize;
      // Ceiling division: 25 results with page size 10 give 2 here and 3 after the remainder
      // check.
      totalNumberOfPages = (totalNumberOfResults / pageSize);

      if (totalNumberOfResults % pageSize != 0)
        totalNumberOfPages++;

      constructPages(request);
    }
  }

  private void constructPages(HttpServletRequest request) {
    // number of pages always shown at the start and the end
    int requiredStartEnd = 0;
    int start = 0;
    int end = totalNumberOfPages;

    // Every page is listed when the facets filled less than one page, when
    // setDisplayAllPages(true) was called, or when all pages fit in the window.
    if (displayAllPages || totalNumberOfPages <= numberOfPagesToDisplay) {
      // show every page
      for (int i = 0; i < totalNumberOfPages; i++)
        pages.add(constructPage(i, request));

    } else {
      // show a window of pages around the current page
      int remaining = (numberOfPagesToDisplay - (requiredStartEnd * 2)) - 1;
      // The window holds numberOfPagesToDisplay pages including the current one, and any odd extra
      // goes after it: 5 gives 2 before and 2 after, while 4 gives 1 before and 2 after.
      int before = remaining / 2;
      int after = remaining - before;
      start = currentPage - before;
      end = currentPage + after;

      // adjust the min and max
      if (currentPage < requiredStartEnd || start < requiredStartEnd) {
        // The window is clamped, not shifted, so it shrinks at the edges: page 0 with a window of
        // 5 shows pages 0 to 2 only.
        start = requiredStartEnd;
      }

      if (currentPage > totalNumberOfPages - requiredStartEnd - 1
          || end > totalNumberOfPages - requiredStartEnd - 1) {
        // The same applies at the far end: with 10 pages and current page 9, end 11 is cut to 9,
        // giving pages 7 to 9.
        end = totalNumberOfPages - requiredStartEnd - 1;
      }

      for (int i = start; i <= end; i++)
        pages.add(constructPage(i, request));

      // Adds the first and last requiredStartEnd pages around the window, placing the first ones
      // at the front and the last ones at the end. With requiredStartEnd at 0 it adds nothing.
      for (int i = requiredStartEnd; i > 0; i--) {
        pages.add(0, constructPage(i - 1, request));
        pages.add(constructPage(totalNumberOfPages - i, request));
      }

    }
    // A next page is built only when a later page exists, so none is built when there are no
    // results or the current page is the last one or beyond it.
    if (currentPage < totalNumberOfPages - 1) {
      next = constructPage(currentPage + 1, request);
      // Only the next link gets a message as its label; previous keeps its page number as its
      // display name.
      next.setDisplayName(
          WebMessageManager.getMessage(MessageManager.MessageKeys.NEXT, request));
    }
    if (currentPage != 0)
      previous = constructPage(currentPage - 1, request);
  }

  /**
   * Turns a zero-based index into a 1-based page number and the offset of its first result: index
   * 2 with page size 10 gives number 3 and offset 20. The page whose index equals currentPage is
   * flagged as current.
   */
  private FacetPage constructPage(int index, HttpServletRequest request) {
    int adjustedIndex = index + 1;
    return new FacetPage(adjustedIndex, baseUrl, getParameterName(), index * pageSize,
        index == currentPage, request);
  }

  public List<FacetPage> getPages() {
    return pages;
  }

  public int getCurrentNumberOfResults() {
    return currentNumberOfResults;
  }

  public int getNumberOfPagesToDisplay() {
    return numberOfPagesToDisplay;
  }

  public int getOffset() {
    return offset;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getTotalNumberOfResults() {
    return totalNumberOfResults;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public int getTotalNumberOfPages() {
    return totalNumberOfPages;
  }

  /**
   * An inner, non-static class, so each instance belongs to an enclosing FacetPagedResults. Each
   * one keeps the parameter name and base URL it was given.
   */
  public class FacetPage {

    private int pageNumber;
    private String displayName;
    private String description;
    private String baseUrl;
    private int pageOffset;
    private boolean isCurrentPage;
    private String parameterName;

    public FacetPage(int pageNumber, String displayName, String description, String baseUrl,
        String parameterName, int pageOffset, boolean isCurrentPage) {
      super();
      setPageNumber(pageNumber);
      setDisplayName(displayName);
      setDescription(description);
      setBaseUrl(baseUrl);
      setParameterName(parameterName);
      setPageOffset(pageOffset);
      setCurrentPage(isCurrentPage);
    }

    public FacetPage(int pageNumber, String description, String baseUrl, String parameterName,
        int pageOffset, boolean isCurrentPage) {
      // The page number itself becomes the display label.
      this(pageNumber, String.valueOf(pageNumber), description, baseUrl, parameterName, pageOffset,
          isCurrentPage);
    }

    public FacetPage(int pageNumber, String baseUrl, String parameterName, int pageOffset,
        boolean isCurrentPage, HttpServletRequest request) {
      // The description is a localized message that receives the page number as its argument.
      this(pageNumber,
          WebMessageManager.getMessage(MessageManager.MessageKeys.DEFAULT_DESCRIPTION, pageNumber,
              request),
          baseUrl, parameterName, pageOffset, isCurrentPage);
    }

    public String getUrl() {
      // Joins the base URL with this page's offset under its parameter name, for example offset 20
      // for page 3 at page size 10.
      return UrlUtils.appendParameter(baseUrl, getParameterName(), pageOffset);
    }

    public String getBaseUrl() {
      return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public boolean isCurrentPage() {
      return isCurrentPage;
    }

    public void setCurrentPage(boolean isCurrentPage) {
      this.isCurrentPage = isCurrentPage;
    }

    public int getPageOffset() {
      return pageOffset;
    }

    public void setPageOffset(int pageOffset) {
      this.pageOffset = pageOffset;
    }

    public int getPageNumber() {
      return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
      this.pageNumber = pageNumber;
    }

    public String getParameterName() {
      return parameterName;
    }

    public void setParameterName(String parameterName) {
      this.parameterName = parameterName;
    }

  }

  public FacetPage getNext() {
    return next;
  }

  public void setNext(FacetPage next) {
    this.next = next;
  }

  public void setDisplayAllPages(boolean displayAllPages) {
    this.displayAllPages = displayAllPages;
  }

  public FacetPage getPrevious() {
    return previous;
  }

  public void setPrevious(FacetPage previous) {
    this.previous = previous;
  }

  public String getParameterName() {
    return parameterName;
  }

  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

}
