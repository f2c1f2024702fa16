package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.talrabex.insight.server.util.LunaBookManager;
import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Media.MediaType;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * Manager for all the action taken for the books
 */
public class MediaBookController extends BaseController{

	//ViewName 
	private static String getBookDetailsView = "getBookDetailsView";
	private static String bookView = "bookView";
	private static String bookPagesThumbnailView = "bookPagesThumbnailView";
	private static String fetchBookThumbnailsView = "fetchBookThumbnailsView";
	private static String actionTakeView = "actionTakeView";

	//Insight Facade
	private InsightFacade insight;

	private static String bookTempFolder = null; 

	/** log */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * get the details of a book</br>
	 * 
	 */
	public ModelAndView getBookDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = new ModelAndView(getBookDetailsView);

		Map bookDetails = null;
		String bookUrl = request.getParameter("bookUrl");

		if(StringUtils.isNotEmpty(bookUrl))
		{
			// The folder name is read once from the first request's messages and kept in a static
			// field shared by every request and every locale. getBookThumbnails and
			// constructNewMediaForBookPage read this same field, so until a details request has
			// run they get null.
			if(bookTempFolder == null)
				bookTempFolder = WebMessageManager.getMessage(MessageKeys.BOOK_ARCHIVE_PROCESSING_FOLDER,
						request);
			try {
				bookDetails = BookInfoManager.getBookDetails(bookUrl, bookTempFolder);
			} catch (Exception e) {
				log.error("getMediaUploadTicket", e);
			}
			if(bookDetails != null)
			{
				// "recurse" is added to the model next to "object", as is done for the thumbnail
				// fetch below.
				mv.addObject("recurse",1);
				mv.addObject("object",bookDetails);
			}
		}
		return mv;
	}

	/**
	 * show a book
	 *  
	 */

	public ModelAndView handleShowBook(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Media media = null;
		User user = SessionManager.getUser(request);
		//Create a new Model and View Object for the Book View Page		
		ModelAndView mv = new ModelAndView(bookView);

		try
		{
			media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), false);
		}
		catch(DataAccessException de)
		{
			// An anonymous user is forwarded to the login page, and no view is rendered after it.
			if(user == null )
			{
				String loginUrl = request.getServletPath() + WebMessageManager.getMessage(MessageKeys.LOGIN_URL, request);
				request.getRequestDispatcher(loginUrl).forward(request, response);
				return null;
			}
			else 
				mv.addObject("errorMessage", WebMessageManager.getMessage(MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
		}

		mv.addObject("media", media);
		return mv;

	}

	/**
	 * show thumbnails of pages of a book
	 *  
	 */

	public ModelAndView handleShowAllPagesThumbnailView(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		ModelAndView mv = null;
		MessageKeys errorMessageKey = null;
		Media media = null;		


		// Get a new model view object, specifically for media result view
		mv = new ModelAndView(bookPagesThumbnailView );

		//Get pagination parameters for displaying pages
		int offset = ParameterManager.getOffset(request, -1);
		// Unboxing fails if the session has no "pgs" attribute, so some earlier request must have
		// stored the page size there.
		int pageSize = (Integer)request.getSession().getAttribute("pgs");

		// get media
		try
		{
			media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), false);
		}
		catch(DataAccessException de)
		{
			if(SessionManager.getUser(request) == null )
			{
				String loginUrl = request.getServletPath() + WebMessageManager.getMessage(MessageKeys.LOGIN_URL, request);
				request.getRequestDispatcher(loginUrl).forward(request, response);
				return null;
			}
			else 
				mv.addObject("errorMessage", WebMessageManager.getMessage(MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
			return mv;
		}

		//get all results in the book and set the sizes in the search result based on page size
		List results = getBookThumbnails(media,request);
		MediaSearchResult sr = new MediaSearchResult(results);
		PagedResults pagedResults = null;

		//if there were media results returned, create pagedResults based on it
		if (sr != null && !sr.isEmpty())
		{

			pagedResults = new PagedResults(10, pageSize);
			pagedResults.initialize(request, sr);

			// The sublist throws if offset is negative or past the end of the list. The default
			// offset of -1 is only safe if ParameterManager turns it into a valid index.
			List<MediaResult> resultSublist = results.subList(offset, Math.min(offset+pageSize, results.size()));
			sr = new MediaSearchResult(resultSublist);

		}
		else  
		{
			errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
		}

		//Add search result and paged results to the model view obj
		mv.addObject("searchResult",sr);
		mv.addObject("media",media);
		//Add search result and paged results to the model view obj
		mv.addObject("pagedResults", pagedResults);
		//sorting options&pageURL link.view.all.url
		mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
		mv.addObject("hideSort", true);
		if(errorMessageKey != null )
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		return mv;

	}

	/**
	 * add a book page to the default group
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public ModelAndView handleAddPageToDefaultGroup(HttpServletRequest request, HttpServletResponse response) {

		SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(
				MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
		Media media = null;
		String mediaId = "";
		try
		{
			// This dereferences the session user, so a request without a logged-in user throws and
			// is reported as a database save failure.
			if (SessionManager.getUser(request).getDefaultGroupId() <= 0)
			{
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageKeys.ADDED_IMAGE_FAILED_NO_DEFAULT_GROUP, request));
			}
			else
			{
				mediaId = ParameterManager.getMediaId(request);			//get media from source
				media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);

				// A non-book media yields null here, which makes the save call fail and lands in
				// the catch below.
				ExternalMedia bookPageMedia = constructNewMediaForBookPage(request, media);	//create a new media pick | pull object

				insight.saveExternalObjectData(bookPageMedia);	//save newly created image to our database

				insight.addMediaToDefaultGroup(bookPageMedia.getIdentity().toString(), SessionManager.getUser(request));

				//Make sure the media in the session is modified so that it will be pulled again
				SessionManager.setMediaGroupModifed(request, SessionManager.getUser(request).getDefaultGroupId());

				//set success message
				theResponse.setStatus(ActionResponse.Status.SUCCESS);
				theResponse.setMessage(WebMessageManager.getMessage(
						MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
			}
		}
		catch (Exception e)
		{
			theResponse.setMessage(WebMessageManager.getMessage(
					MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TODATABASE, request));
			log.error("Error while adding page " + request.getParameter("pageId") + " of book " + ParameterManager.getMediaId(request) + " to the default media group", e);		//log error
		}

		//return model and view
		ModelAndView mv = new ModelAndView(actionTakeView);
		mv.addObject("object",theResponse);

		return mv;
	}


	/**
	 * fetch all the thumbnails for a book
	 *  
	 */

	public ModelAndView handleFetchBookThumbnails(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = null;
		Media media = null;

		// Get a new model view object, specifically for media result view
		mv = new ModelAndView(fetchBookThumbnailsView );


		// get media
		media =  insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), false);

		//Get a list of all thumbnails for the book
		List<Media> results = getBookThumbnails(media,request);

		// keep only what is needed for client side
		List minimizedData = null;

		// getBookThumbnails returns null when the book details cannot be read, so minimizedData
		// then stays null.
		if (results != null) 
		{
			minimizedData = new ArrayList(results.size());

			for (int i = 0; i < results.size(); i++) 
			{

				// Only the title and smallest thumbnail URL are sent to the client, which keeps
				// the response small for large books.
				Map mediaData = new HashMap(2);
				mediaData.put("displayTitle", results.get(i).getDisplayTitle());
				mediaData.put("urlSize0", results.get(i).getUrlSize0());

				minimizedData.add(mediaData);
			}
		}


		//recurse parameter needs to be set
		mv.addObject("recurse",1);
		mv.addObject("object",minimizedData);
		return mv;
	}

	/**
	 * get a list of all thumbnails for a book
	 * 
	 */
	private List<Media> getBookThumbnails(Media media, HttpServletRequest request)
	{
		Map<String,Object> bookDetails = null;
		List<Media> bookPages = null;	//List of media objects, each object representing a thumbnail page

		String bookDetailPageUrl = SessionManager.getDomain(request) + SessionManager.getApplicationContext(request) + 
		WebMessageManager.getMessage(MessageKeys.VIEW_DETAIL_URL, request) + "/" + media.getIdentity() + "?page=";

		try {
			//Get the page details
			bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);		//get the book details using URL source
		} 
		catch (Exception e)
		{
			log.error("getMediaUploadTicket", e);
		}

		//If there are pages associated with the book
		if(bookDetails != null)
		{
			// totalLeafs arrives as a String and is parsed here. The loops below index
			// leafNumbers, mappedPage and the size lists up to this count, so each of those lists
			// must hold at least that many entries.
			int totalPages = Integer.parseInt((String)bookDetails.get("totalLeafs"));	//Get total number of pages
			bookPages = new ArrayList<Media>(totalPages);						//Create a list of total pages

			//Get page information
			String imageUrlPrefix = (String)bookDetails.get("pageUrlPrefix");	//Prefix of the page image URL
			String imageZip = (String)bookDetails.get("zip");					//ZIP of the image URL
			String imageFormat = (String)bookDetails.get("imageFormat");		//Format of the image URL
			List<String> leafNumbers = (List)bookDetails.get("leafNumbers");	//Leaf Number of the image pages
			List<String> mappedPage = (List)bookDetails.get("mappedPage");		//Page number of the image pages

			Media currentPage;
			int leafNumber = 0;										//Temp var to store page number

			//Internet Archive Book Processor
			if(ArchiveBookManager.isArchiveMedia(((LunaMedia) media).getUrlSource()))
			{
				try
				{
					ArchiveBookManager archiveBookProcessor = new ArchiveBookManager();	//Initialize the processor

					for(int i=0;i< totalPages;i++)
					{
						currentPage = new ExternalMedia();											//Instantiate a new external media
						// Leaf numbers are parsed per page, so a non-numeric entry throws, the
						// catch logs it, and the list keeps only the pages built before that leaf.
						leafNumber = Integer.parseInt(leafNumbers.get(i));							//Leaf number of the current page (Leaf number does not correspond to page number)
						// The media id is the page's position in the list, and the detail URL ends
						// with this same index, so the page parameter addresses a position and not
						// a leaf number.
						currentPage.setMediaId(i);													//Media ID of the current page (will always be the position of the image in the array)
						// Archive thumbnails are requested at 32, 16 and 8, so urlSize0 is the
						// smallest image and urlSize2 the largest of the three.
						currentPage.setUrlSize0(archiveBookProcessor.getImageUrlByLeafNumber(leafNumber, 32, imageUrlPrefix, imageZip, imageFormat));
						currentPage.setUrlSize1(archiveBookProcessor.getImageUrlByLeafNumber(leafNumber, 16, imageUrlPrefix, imageZip, imageFormat));
						currentPage.setUrlSize2(archiveBookProcessor.getImageUrlByLeafNumber(leafNumber, 8, imageUrlPrefix, imageZip, imageFormat));
						currentPage.setUrlSize3(bookDetailPageUrl + i);								//URL of the page's detail view
						String displayTitle = "Leaf-" + leafNumber;
						// Archive titles replace the leaf label with the mapped page number when
						// one is present, while the Luna branch below appends it to the leaf label
						// instead.
						if(mappedPage.get(i) != null && mappedPage.get(i).length() > 0)
							displayTitle = "  Page-" + mappedPage.get(i);
						currentPage.setDisplayTitle(displayTitle);									//display title of the image
						currentPage.setMediaType(MediaType.IMAGE.toString());						//Media type of the object being created

						bookPages.add(currentPage);													//Add the external media created to a list
					}
				}
				catch(Exception e)
				{
					log.error("Error while showing the thumbnail images of all the pages in the book " + media.getMediaId(), e);
				}
			}
			//Luna Book Processor
			else
			{
				int width, height;
				List<String> pageWidths = (List)bookDetails.get("pageWidths");		//List of widths for the book pages
				List<String> pageHeights = (List)bookDetails.get("pageHeights");	//List of heights for the book pages

				for(int i=0;i< totalPages;i++)
				{
					// Scale 5 divides each side by 32. A 1500x2000 page gives 46.9 by 62.5, so it
					// stays at 5, while a 1200x1500 page gives 37.5 by 46.9, both within 49, so it
					// drops to 4.
					int scale = 5;	//Default scale
					leafNumber = Integer.parseInt(leafNumbers.get(i));					//Leaf number of the current page (Leaf number does not correspond to page number)
					currentPage = new ExternalMedia();									//Instantiate a new external media
					currentPage.setMediaId(i);											//Media ID of the current page (will always be the position of the image in the array)
					width = Integer.parseInt(pageWidths.get(i));
					height = Integer.parseInt(pageHeights.get(i));

					//Use the smaller scale when neither width nor height exceeds 49 units at the 5th scale
					if((width / Math.pow(2,scale)) <= 49 && (height / Math.pow(2,scale)) <= 49)
						scale = 4;

					// The three sizes use scale, scale-1 and scale-2, so with scale 4 they are 4,
					// 3 and 2. Each step down halves the divisor and doubles the image.
					currentPage.setUrlSize0(LunaBookManager.getImageUrlByLeafNumber(leafNumber, scale, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt(pageWidths.get(i)), Integer.parseInt(pageHeights.get(i))));
					currentPage.setUrlSize1(LunaBookManager.getImageUrlByLeafNumber(leafNumber, scale-1, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt(pageWidths.get(i)), Integer.parseInt(pageHeights.get(i))));
					currentPage.setUrlSize2(LunaBookManager.getImageUrlByLeafNumber(leafNumber, scale-2, imageUrlPrefix, imageZip, imageFormat,
							Integer.parseInt(pageWidths.get(i)), Integer.parseInt(pageHeights.get(i))));
					currentPage.setUrlSize3(bookDetailPageUrl + i);										//URL of the page's detail view
					String displayTitle = "Leaf-" + leafNumber;		//Display title of the image
					//If the leaf has a page number eg: Leaf 109 might be numbered page 372
					if(mappedPage.get(i) != null && mappedPage.get(i).length() > 0)
						displayTitle = displayTitle + "  Page" + mappedPage.get(i);		//Concatenate the page number to the display title
					currentPage.setDisplayTitle(displayTitle);							//display title of the image
					currentPage.setMediaType(MediaType.IMAGE.toString());				//Media type of the object being created

					bookPages.add(currentPage);											//Add the external media created to a list
				}
			}
		}  

		return bookPages;
	}

	/**
	 * Build a new external media
	 *
	 */
	public ExternalMedia constructNewMediaForBookPage(HttpServletRequest request, Media media) {

		User user = SessionManager.getUser(request);
		String params = UrlUtils.removeJsessionParameter("?" + request.getQueryString());
		String pageId = UrlUtils.getParameter(params,"pageId");
		String mediaId = ParameterManager.getMediaId(request);

		ExternalMedia bookPageMedia = null;

		if(media.isBook())
		{

			// pageId is a position in the leafNumbers list, not a leaf number. It is parsed
			// without a check, so a missing or non-numeric value throws and is caught by the
			// caller's catch-all.
			int leafIndex = Integer.parseInt(pageId);
			Map bookDetails = null;
			try {
				bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				log.error("get Book Details failed for media " + mediaId, e);
			}

			if(bookDetails != null )
			{

				bookPageMedia = new ExternalMedia();
				// get the title

				if(bookDetails.get("title") == null)
					bookDetails.put("title", "");
				// Titles longer than 80 characters are cut to their first 80. A missing title is
				// first stored as "" in the details map so the length check never sees null.
				if( ((String)bookDetails.get("title")).length() > 80 )
					bookPageMedia.setDisplayTitle(((String)bookDetails.get("title")).substring(0, 80));
				else
					bookPageMedia.setDisplayTitle((String)bookDetails.get("title"));						

				String imageUrlPrefix = (String)bookDetails.get("pageUrlPrefix");
				String imageZip = (String)bookDetails.get("zip");
				String imageFormat = (String)bookDetails.get("imageFormat");
				List leafNumbers = (List)bookDetails.get("leafNumbers");
				List mappedPage = (List)bookDetails.get("mappedPage");
				int pageNumber = Integer.parseInt((String)leafNumbers.get(leafIndex));
				String desc = "Leaf-" + pageNumber;		//Description of the image
				//If the leaf has a page number eg: Leaf 109 might be numbered page 372
				if(mappedPage != null && mappedPage.get(leafIndex) != null 
						&& ((String)mappedPage.get(leafIndex)).length() > 0)
					desc = desc + "  Page" + (String) mappedPage.get(leafIndex);
				bookPageMedia.setDescription(desc);		//Description of the image

				//Internet Archive Book 
				if(ArchiveBookManager.isArchiveMedia(((LunaMedia) media).getUrlSource()))
				{
					ArchiveBookManager archiveBookProcessor = new ArchiveBookManager();	//Archive Image Media Processor
					bookPageMedia.setMediaSource("Archive");					//Media Source (Internet Archive in this case)

					bookPageMedia.setUrlSize0(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 32, imageUrlPrefix, imageZip, imageFormat));
					bookPageMedia.setUrlSize1(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 16, imageUrlPrefix, imageZip, imageFormat));
					bookPageMedia.setUrlSize2(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 8, imageUrlPrefix, imageZip, imageFormat));
					// A page saved to a group gets six sizes at divisors 32 down to 1, from the
					// smallest thumbnail up to the full image.
					bookPageMedia.setUrlSize3(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 4, imageUrlPrefix, imageZip, imageFormat));
					bookPageMedia.setUrlSize4(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 2, imageUrlPrefix, imageZip, imageFormat));
					bookPageMedia.setUrlSize5(archiveBookProcessor.getImageUrlByLeafNumber(pageNumber, 1, imageUrlPrefix, imageZip, imageFormat));

					bookPageMedia.setCopyright("Internet Archive Copyright");	//Copyright information for pulled media

				}
				//Luna Book
				else
				{
					List pageWidths = (List)bookDetails.get("pageWidths");
					List pageHeights = (List)bookDetails.get("pageHeights");

					bookPageMedia.setMediaSource("Luna");						//Media Source (Luna in this case)

					bookPageMedia.setUrlSize0(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 5, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));
					bookPageMedia.setUrlSize1(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 4, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));
					bookPageMedia.setUrlSize2(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 3, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));
					bookPageMedia.setUrlSize3(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 2, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));
					bookPageMedia.setUrlSize4(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 1, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));
					// Luna scales run 5 down to 0 here with no check on the page's size, unlike
					// the thumbnail grid, which may begin at 4.
					bookPageMedia.setUrlSize5(LunaBookManager.getImageUrlByLeafNumber(pageNumber, 0, imageUrlPrefix, imageZip, imageFormat, 
							Integer.parseInt((String)pageWidths.get(leafIndex)), Integer.parseInt((String)pageHeights.get(leafIndex))));

				}
				bookPageMedia.setObjectId( (String)media.getIdentity());
				bookPageMedia.setObjectOwnerId(String.valueOf(user.getId()));	//Get the user id and the media object id of the user who is pulling the parent image


				// originating URL for the pull object
				String originatingUrl = SessionManager.getDomain(request) + SessionManager.getApplicationContext(request) + 
				WebMessageManager.getMessage(MessageKeys.VIEW_DETAIL_URL, request) + "/" + media.getIdentity() + "?page=" + pageId;
				bookPageMedia.setOriginatingUrl(originatingUrl);			//Originating URL for pulled page

				bookPageMedia.setCopyright("Internet Archive Copyright");	//Copyright information for pulled media
				bookPageMedia.setMediaType(MediaType.IMAGE.toString());		//Media type of the object being created
			}
		}

		return bookPageMedia;

	}


	/**
	 * @return the insight
	 */
	public InsightFacade getInsight() {
		return insight;
	}

	/**
	 * @param insight the insight to set
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
}
