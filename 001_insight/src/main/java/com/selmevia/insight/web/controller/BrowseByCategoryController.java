package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.search.facet.FacetPagedResults;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.util.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that handles the browse by category and browse by title requests.
 * 
 * It finds the media in the collections in context of the user, derives the
 * what/who/where/when facets of that media and passes them, together with
 * the pagers, to the browse by category or browse by title view.
 */
public class BrowseByCategoryController extends BaseController
{
    private InsightFacade insight;
    private String browseByCategoryView = "browseByCategoryView";
    private String browseByTitleView = "browseByTitleView";
    private int titlePartitionSize = 20;
    private int offset = 1;
    private int pageSize = 50;
    protected final Log logger = LogFactory.getLog(getClass());
    
    // Spring Properties
    
    /**
     * Spring property that ties this controller to its underlying facade.
     * @param insight the facade
     */
    public void setInsight(InsightFacade insight)
    {
        this.insight = insight;
    }
    
    public void setBrowseByCategoryView(String browseByCategoryView)
    {
        this.browseByCategoryView = browseByCategoryView;
    }

    public void setBrowseByTitleView(String browseByTitleView)
    {
        this.browseByTitleView = browseByTitleView;
    }
    
    public void setTitlePartitionSize(String titlePartitionSize)
    {
    	this.titlePartitionSize = Integer.valueOf(titlePartitionSize);
    }
    
    // Handlers
    
    /**
     * Handler for browseByCategory actions.
     * 
     * This call will find the collections in context of this user
     * and will roll that up into a search request. This request along
     * with pagination settings will then be used to issue a search on the
     * underlying search engine.
     * 
     */
    public ModelAndView handleBrowseByCategory(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, DataAccessException, SQLException
    {
       	MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
    	MediaSearchResult searchResult = null;
		W4Facets facets = null;
		PagedResults whoPagedResults = null;
        PagedResults whatPagedResults = null;
        PagedResults wherePagedResults = null;
        PagedResults whenPagedResults = null;
		
		try {
			// Find collections in context
			searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
		} catch (InvalidSearchQuery ignore) {
			// Ignored: the criteria stay empty and no search is run
		}
		
		// The null check never fails, since the criteria were created above; only isEmpty()
		// decides whether a search runs, which is the case when the collection lookup threw.
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			searchResult = insight.findMedia(searchCriteria, offset, pageSize);
			if (searchResult != null && !searchResult.isEmpty()) {
			
				// Get the facet information
				// Derive the list of facets associated with this search, including
				// the what/who/where/when facets
				facets = (W4Facets) insight.getMediaFacets(searchResult, "index");
			    
			    // Create what/who/where/when pagers (to apply pagination operations)
		        int maxWhoPages = (facets.getWho().size()/pageSize) + 1;
		        // Integer division plus one, so a list that fills pages exactly gets one extra
		        // page: 100 facets with a page size of 50 give 3 pages, 49 give 1.
		        int maxWhatPages = (facets.getWhat().size()/pageSize) + 1;
		        int maxWherePages = (facets.getWhere().size()/pageSize) + 1;
		        int maxWhenPages = (facets.getWhen().size()/pageSize) + 1;
		        
		        whoPagedResults = new PagedResults (maxWhoPages, pageSize); 
		        // Each pager reads its own request parameter, os1 to os4, so paging one facet list
		        // leaves the other three where they were.
		        whoPagedResults.setParameterName("os1");
		        whoPagedResults.initialize(request, facets.getWho().size());
		        
		        whatPagedResults = new PagedResults (maxWhatPages, pageSize); 
		        whatPagedResults.setParameterName("os2");
		        whatPagedResults.initialize(request, facets.getWhat().size());
		        
		        wherePagedResults = new PagedResults (maxWherePages, pageSize); 
		        wherePagedResults.setParameterName("os3");
		        wherePagedResults.initialize(request, facets.getWhere().size());
		        
		        whenPagedResults = new PagedResults (maxWhenPages, pageSize);
		        whenPagedResults.setParameterName("os4");
		        whenPagedResults.initialize(request, facets.getWhen().size());
			}		
		}
	    // On an empty search, every model entry except the view is null and the view has to allow
	    // for that.
	    ModelAndView mv = new ModelAndView(this.browseByCategoryView);
	    mv.addObject("searchResult", searchResult);
	    mv.addObject("facets", facets); 
	    mv.addObject("pagedResults1", whoPagedResults);
	    mv.addObject("pagedResults2", whatPagedResults);
	    mv.addObject("pagedResults3", wherePagedResults);
	    mv.addObject("pagedResults4", whenPagedResults);			
	    return mv;
    }
    
    /**
     * Handler for title browse actions.
     * 
     * This works much like the handleBrowseByCategory call, except it
     * extracts the title parameter from the request and keeps only the
     * facets matching that title, sorted by value and split into named pages.
     * Requests with a missing or longer title (other than "Other") are
     * handled as browse by category.
     */
    public ModelAndView handleBrowseByTitle(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, DataAccessException, SQLException
    {
       	MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
    	MediaSearchResult searchResult = null;
    	FacetPagedResults facetPagedResults = null;
    	W4Facets facets = null;
    	Facets sortedFacets = null;
    	String title = null;
    	
    	title = ParameterManager.getTitle(request);
    	
    	// Only "Other" in any case, or a title of at most one character, is browsed by title; an
    	// empty title also passes this test and then matches every facet by prefix.
    	if (title != null && (title.equalsIgnoreCase("Other") || title.length() <= 1))
        {
    		try {
    			// Find collections in context
    			searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
    			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
    		} catch (InvalidSearchQuery ignore) {
    			// Ignored: the criteria stay empty and no search is run
    		}
    		
    		if (searchCriteria != null && !searchCriteria.isEmpty()) {
    			searchResult = insight.findMedia(searchCriteria, offset, pageSize);
    			if (searchResult != null && !searchResult.isEmpty()) {
    			
    				// Get the facet information
    				facets = (W4Facets) insight.getMediaFacets(searchResult, "index");
    				
    				// Collect the facets matching the title, sorted by value
    				sortedFacets = sortTotalFacets(facets, title);
    			    
    				// Create the facetPagerList
    				facetPagedResults = new FacetPagedResults(sortedFacets, this.titlePartitionSize);
    				
    				// Initialize must follow the constructor and setDisplayAllPages, as the
    				// existing note says; the size passed is that of the filtered facets, not of
    				// the search result.
    				facetPagedResults.setDisplayAllPages(true);
    				
    				// Initialize must be called after constructors with sizes
    				facetPagedResults.initialize(request, sortedFacets.getSize());
    				
    				// Name the pages by their first term and last term
    				namePages(sortedFacets, facetPagedResults);
    			}		
    		}
    	    
    	    ModelAndView mv = new ModelAndView(this.browseByTitleView);
    	    
		    // The title is set to the display name of the current page; "addition" is "0"
    	    // when the current page is the first one and "1" otherwise
    	    String addition = "1";
    	    // When nothing matched, the title stays as requested and addition stays "1".
    	    if (facetPagedResults != null && facetPagedResults.getTotalNumberOfResults() > 0) {
    	    	// The page name overrides the requested title, so the view shows a range like
    	    	// "Ab-Am" rather than the single letter.
    	    	title = facetPagedResults.getPages().get(facetPagedResults.getCurrentPage()).getDisplayName();
    	    	if (facetPagedResults.getPages().get(facetPagedResults.getCurrentPage()).equals(facetPagedResults.getPages().get(0)) )
    	    		addition = "0";
    	    }
    	    
    	    mv.addObject("title", title);
    	    mv.addObject("sortedFacets", sortedFacets);
    	    mv.addObject("facetsToDisplay", this.titlePartitionSize);
    	    mv.addObject("facetPagedResults", facetPagedResults);
    	    mv.addObject("titlePartitionSize", this.titlePartitionSize);
    	    mv.addObject("addition", addition);
    	    
    	    return mv;
        }
    	else
    	{
    		return handleBrowseByCategory(request, response);
    	}    
    }
    
    /**
     * Collects the what/who/where/when facets whose values match the title
     * and sorts them by value in ascending order.
     * 
     * @param facets the facets grouped by type
     * @param title the title to match, or "Other"
     * @return the matching facets
     */
    private Facets sortTotalFacets(W4Facets facets, String title)
    {
       	Facets totalFacet = new Facets();
       	
       	// Each iterator is advanced exactly size() times, so the lists must not change while they
       	// are being walked.
       	Iterator <Facet> fIterWhat = facets.getWhat().iterator();
       	Iterator <Facet> fIterWho = facets.getWho().iterator();
       	Iterator <Facet> fIterWhere = facets.getWhere().iterator();
       	Iterator <Facet> fIterWhen = facets.getWhen().iterator();
       	
       	Facet temp = null;
       	
       	// Add what facets that match title
       	for(int i = 0; i < facets.getWhat().size(); i++)
       	{
       		temp = fIterWhat.next();
       		// For "Other", a value that fails isOtherValue still falls to the prefix test, which
       		// in practice only matches values starting with "Other".
       		if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
       			totalFacet.add(temp);
       		else if (StringUtils.startsWithIgnoreCase(temp.getValue(), title))
	       		totalFacet.add(temp);
       	}
       	
       	// Add who facets that match title
       	for (int i = 0; i < facets.getWho().size(); i++)
       	{
       		temp = fIterWho.next();
       		if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
       			totalFacet.add(temp);
       		else if(StringUtils.startsWithIgnoreCase(temp.getValue(), title))
	       		totalFacet.add(temp);
       	}

       	// Add where facets that match title
       	for (int i = 0; i < facets.getWhere().size(); i++)
       	{
       		temp = fIterWhere.next();
       		if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
       			totalFacet.add(temp);
       		else if (StringUtils.startsWithIgnoreCase(temp.getValue(), title))
	       		totalFacet.add(temp);
       	}

       	// Add when facets that match title
       	for (int i = 0; i < facets.getWhen().size(); i++)
       	{
       		temp = fIterWhen.next();
       		if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
       			totalFacet.add(temp);
       		else if(StringUtils.startsWithIgnoreCase(temp.getValue(), title))
	       		totalFacet.add(temp);
       	}

       	// Paging and page naming depend on this ascending order by value across all four types
       	// together.
       	totalFacet.sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC);
       	
       	return totalFacet;
    }
    
    /**
     * This determines whether a value will be included in the "Other" category.
     * This occurs if the value starts with a character that is neither an
     * uppercase nor a lowercase letter and has no numeric value, such as a
     * symbol or a space.
     * @param title the requested title
     * @param value the facet value
     * @return whether the value belongs to the "Other" category
     */
    private boolean isOtherValue(String title, String value)
    {
		// An empty facet value throws StringIndexOutOfBoundsException here; the title parameter is
		// not used.
		int charType = Character.getType(value.charAt(0));
		// A digit has a numeric value of zero or more, so it is excluded; for example "1900" is
		// not Other, while "[map]" is.
		if (charType != Character.UPPERCASE_LETTER && charType != Character.LOWERCASE_LETTER
       		&& Character.getNumericValue(value.charAt(0)) < 0 )
			return true;
		else
			return false;
    } 
    
    /**
     * Names each page of a browseByTitle result by the shortest prefixes of
     * its first and last facet values that tell the range apart.
     * 
     * @param facets the sorted facets
     * @param pages the pages to name
     */
    private void namePages(Facets facets, FacetPagedResults pages)
    {
       int specificity = 1;
       int firstWordSpecificity = 1;
       String startRange = "";
       String endRange = "";
       List <FacetPagedResults.FacetPage> fPage = pages.getPages();
       for (int i = 0; i < pages.getTotalNumberOfPages(); i++)
       {
    	   // Get startRange and endRange strings
    	   int index = 0;
    	   int addition = 0;
    	   if (i > 0)
    		   addition = 1;
    	   // Pages after the first start one past i * size, because the previous page's end index,
    	   // i * size, was already used as that page's last value; with a size of 20, page 1 spans
    	   // indexes 21 to 40.
    	   index = i * this.titlePartitionSize + addition;
    	   // Clamping keeps short final pages within the list; an empty list gives -1 and stops
    	   // the naming loop.
    	   index = Math.min(index, facets.getFacets().size()-1);
    	   int endIndex = i * this.titlePartitionSize + this.titlePartitionSize;
    	   endIndex = Math.min(endIndex, facets.getFacets().size()-1);
    	   logger.debug("namePages(..) index = " + index + ", endIndex = " + endIndex);
    	   if (index<0 || endIndex < 0)
    	   {
    		   logger.debug("namePages(..) skips maming the page since index = " + index + ", endIndex = " + endIndex);
    		   break;
    	   }
    	   startRange = facets.getFacets().get(index).getValue();
    	   // The last page ends at the final result and uses the total result count, not the
    	   // clamped endIndex.
    	   if (i == pages.getTotalNumberOfPages() -1)
    	   	   endRange = facets.getFacets().get(pages.getTotalNumberOfResults()-1).getValue();
    	   else
    		   endRange = facets.getFacets().get(endIndex).getValue();
    	   
    	   // The start of this page uses the specificity of the previous page's end
    	   if (i > 0)
    		   firstWordSpecificity = specificity;
    	   // The specificity is the length of the common prefix plus one character, or the shorter
    	   // length: "Apple"/"Apricot" gives 3, that is "App"/"Apr".
    	   specificity = deriveLinkTitles(startRange, endRange);
    	   if (i == 0)
    		   firstWordSpecificity = specificity;
    	   
    	   // Make sure the number doesn't go over the size of the shortest string's length
    	   firstWordSpecificity = Math.min(startRange.length(), firstWordSpecificity);
    	   // Clamping keeps substring within bounds for values shorter than the computed
    	   // specificity.
    	   specificity = Math.min(endRange.length(), specificity);
    	   
    	   // Find the shortest necessary string (based on specificity) that indicates the string range
    	   startRange = startRange.substring(0, firstWordSpecificity);
    	   endRange = endRange.substring(0, specificity);
    	   fPage.get(i).setDisplayName(startRange + "-" + endRange);
       }
    }   
    
    
    private int deriveLinkTitles(String first, String last)
    {
    	int toReturn = 1;
    	int minLength = first.length() > last.length() ? last.length() : first.length();
    	// It returns 1 when either string is empty, and the caller then clamps that to 0.
    	for (int j = 0; j < minLength; j++) 
    	{
    		toReturn = j+1;
			if (first.charAt(j) != last.charAt(j))
				break;
    	}
    	return toReturn;
    }    
}
