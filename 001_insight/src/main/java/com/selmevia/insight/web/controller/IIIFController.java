/*
 * Answers IIIF requests: Image API pixel and info requests, and Presentation API manifest, canvas
 * and collection documents. Handlers parse identifiers and options out of the request URI and load
 * media with the session's credentials through the InsightFacade. They then either fetch the image
 * from the media's source URL with scaling and crop parameters added, or build presentation
 * objects and serialize them with ManifestGenerator. Book pages are addressed by a "page<n>"
 * suffix on the media id, and their sizes come from the details map that BookInfoManager returns.
 * Many failures put a message in the request attribute IIIFError and throw IIIFException.
 */
package com.selmevia.insight.web.controller;

import com.datazuul.iiif.presentation.api.ManifestGenerator;
import com.datazuul.iiif.presentation.api.model.Canvas;
import com.datazuul.iiif.presentation.api.model.Collection;
import com.datazuul.iiif.presentation.api.model.Manifest;
import com.datazuul.iiif.presentation.api.model.Sequence;
import com.datazuul.iiif.presentation.api.model.other.Image;
import com.datazuul.iiif.presentation.api.model.other.ImageResource;
import com.datazuul.iiif.presentation.api.model.other.ImageService;
import com.datazuul.iiif.presentation.api.model.other.Metadata;
import com.datazuul.iiif.presentation.api.model.other.MetadataSimple;
import com.datazuul.iiif.presentation.api.model.other.Profile;
import com.datazuul.iiif.presentation.api.model.other.Service;
import com.datazuul.iiif.presentation.api.model.other.Thumbnail;
import com.datazuul.iiif.presentation.api.model.other.Tile;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.IIIFErrorView;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.validator.IIIFImageApiValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * MultiActionController passes each mapped request to one of the public handler methods. The
 * handlers that return void write the whole response themselves.
 */
public class IIIFController extends MultiActionController
{

	/**
	 * Facade for media, group, field and manifest lookups. It is set through setInsight and must
	 * be set before any handler that loads media or manifests runs.
	 */
	private InsightFacade insight;
	/**
	 * Both image handlers cut the URI after this 18-character marker. If the marker is absent,
	 * indexOf gives -1 and the cut starts at character 17.
	 */
	private static final String IIIF_URL_PREFIX = "luna/servlet/iiif/";
	/**
	 * Substring that isSidFile looks for in a source URL. The URL is lowercased before the search
	 * but the marker is used exactly as set. When it is null or empty, isSidFile returns false.
	 */
	private String sidUrlMarker;
	
	/**
	 * Static, so it is shared by every instance. It is passed as the second argument to each
	 * BookInfoManager.getBookDetails call.
	 */
	private static String bookTempFolder = null;
   
	//Handler for Image Requests
	public void getMediaImage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The part after the prefix has the form identifier/region/size/rotation/quality.format.
		// It is parsed from the right, so the identifier is whatever remains and may itself
		// contain slashes.
		String uri = request.getRequestURI();
		uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());
		logger.debug("uri =   " + uri);
		
		// Split of the full URI, used only when the identifier has no page suffix. For a URI like
		// /a/b/c/ID/full/..., the split starts with an empty element, so index 4 is ID.
		String[] uriParts = request.getRequestURI().split("/");
		
		String identifier = null;
		String region = null;
		String size = null;
		String rotation = null;
		String quality = null;
		String format = null;
		String[] qualityFormat = null;

		Media media = null;
		String pageId = null;
		try 
		{
			//in reverse order
			//quality format - eg: default.jpg
			int indexOfLastSlash = uri.lastIndexOf("/");
			// A last segment of "default.jpg" gives ["default","jpg"]. A name with no dot or with
			// two dots gives a length other than 2 and ends as Invalid Quality.
			qualityFormat  = uri.substring(indexOfLastSlash + 1).split("\\.");//regex needs  backslash
			if(qualityFormat != null && qualityFormat.length == 2)
			{
				quality = qualityFormat[0];
				format	= qualityFormat[1];
			}
			else
			{
				throw new IIIFException("Invalid Quality");
			}

			//rotation
			uri = uri.substring(0, indexOfLastSlash);
			indexOfLastSlash = uri.lastIndexOf("/");
			rotation = uri.substring(indexOfLastSlash + 1);

			// Each step drops the last segment and reads the new last one: rotation first, then
			// size, then region.
			uri = uri.substring(0, indexOfLastSlash);
			indexOfLastSlash = uri.lastIndexOf("/");

			//size
			size = uri.substring(indexOfLastSlash + 1);
			uri = uri.substring(0, indexOfLastSlash);
			indexOfLastSlash = uri.lastIndexOf("/");

			//region
			region = uri.substring(indexOfLastSlash + 1);
			uri = uri.substring(0, indexOfLastSlash);

			// rest is identifier;
			identifier = uri;
			String mediaId = null;
			// The first "page" anywhere in the identifier splits it. For example, "X~1~2page7"
			// gives mediaId "X~1~2" and pageId "7".
			if(identifier.contains("page"))
			{
				pageId = identifier.substring(identifier.indexOf("page") + 4);
				mediaId = identifier.substring(0, identifier.indexOf("page"));
			}
			else
				mediaId = uriParts[4];

			// The validator gets every parsed part. An exception it raises other than
			// IIIFException is turned into "Unknown Error" by the second catch below.
			IIIFImageApiValidator.validate(identifier, region, size, rotation, quality, format);

			// When the collection id derived from the media id equals the literal DEFAULT~0~0, no
			// lookup is done and media stays null. The request then ends in the Invalid Identifier
			// branch.
			if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
			{
				media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, false);
			}
		}
		catch (IIIFException e1) {
			// The error message goes in the request attribute and the status is set to 400 before
			// the exception is rethrown.
			request.setAttribute("IIIFError", e1.getMessage());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw e1;
		}
		catch (Exception e2) {
			// Any other failure becomes "Unknown Error", with the cause kept. An example is a path
			// with too few segments, where lastIndexOf returns -1 and substring(0, -1) throws.
			request.setAttribute("IIIFError", "Unknown Error");
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw new IIIFException("Unknown Error", e2);
		}
		
		// Starts from largestUrl and gains query parameters below. This is the URL the pixels are
		// fetched from.
		String finalMediaUrl = null;
		
		try 
		{
			// Only image or book media are served. The casts below assume the media object is a
			// LunaMedia.
			if ((media != null) && (media.isImage() || media.isBook())) 
			{
				logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
				logger.debug("max Height  " + ((LunaMedia) media).getMaxHeight());
				logger.debug("max Width   " + ((LunaMedia) media).getMaxWidth());
				logger.debug("largest res " + ((LunaMedia) media).getMaxLevel());
							
				String largestUrl  = null;
				int width = 0;
				int height = 0;
				// The full-size dimensions serve as the aspect-ratio fallback when the requested
				// size gives only one side.
				int originalWidth = ((LunaMedia) media).getMaxWidth();
				int originalHeight = ((LunaMedia) media).getMaxHeight();
				// For a book, the source URL and the dimensions come from the page entry in the
				// book details, not from the media record.
				if(media.getMediaType().equalsIgnoreCase("BOOK"))
				{
					Map<String, Object> bookDetails = null;
					try
					{
						bookDetails =  BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
					}
					catch(Exception e)
					{
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
					}
		
					
					// If the details are null, largestUrl stays null and the request takes the
					// non-book style branch below.
					if(bookDetails != null)
					{
						List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
						List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");
						List<String> leafNumbers = (List<String>) bookDetails.get("leafNumbers");
						String pageUrlPrefix = (String) bookDetails.get("pageUrlPrefix");
						String imageZipFile = (String) bookDetails.get("zip");
						String imageFormat = (String) bookDetails.get("imageFormat");
						
						// pageId is a 0-based index into the page lists. When the identifier had
						// no page suffix, pageId is null and parseInt throws
						// NumberFormatException, which is not caught here and propagates.
						int pageInt = Integer.parseInt(pageId);
						// Pads the leaf number to four digits. For example, "123" becomes "000123"
						// and its last four characters are "0123".
						String leafNumberStr = "000" + leafNumbers.get(pageInt);
						largestUrl = pageUrlPrefix + "&zip=" + imageZipFile + 
								"&page=" + leafNumberStr.substring(leafNumberStr.length() - 4) + "." + imageFormat ;
						
						// Page dimensions replace the media's full size, so later aspect ratios
						// use this page.
						width = Integer.parseInt(pageWidths.get(pageInt));
						originalWidth = width;
						height = Integer.parseInt(pageHeights.get(pageInt));
						originalHeight = height;
					}
					
				}
				else
				{
					largestUrl = ((LunaMedia) media).getUrlSource();
				}
					
				int level = 0;	
				// A cropped region, or any book, takes this branch and gets level-based width,
				// height and level parameters. A non-book with a full region instead picks a
				// prescaled URL in the else branch.
				if ( (largestUrl != null) && (!region.equals("full") ||  media.getMediaType().equalsIgnoreCase("BOOK"))) 
				{
					// With size "full", no scaling is worked out, level stays 0, and only level=0
					// is added.
					if (!size.equals("full")) 
					{
						String[] regionParams = null;
						if (!region.equals("full")) 
						{
							// The region has the form "x,y,w,h". Parts 2 and 3 replace width and
							// height, and a non-numeric part becomes 0.
							regionParams = region.split(",");
							//we have width and height of the media, for both cases region non full can be usedd for calculations
							width = NumberUtils.toInt(regionParams[2], 0);
							height = NumberUtils.toInt(regionParams[3], 0);
						}

						// The limit of 2 keeps an empty side. "512," gives 512 and 0, and ",300"
						// gives 0 and 300. A best-fit size like "!1024,1024" gives 0 and 1024,
						// because "!1024" is not a number.
						String[] sizeParams = size.split(",", 2);
						int resultWidth = NumberUtils.toInt(sizeParams[0], 0);
						int resultHeight = NumberUtils.toInt(sizeParams[1], 0);

						if ((resultHeight > 0) || (resultWidth > 0))
						{
							// Integer division by the positive target. For example, width 4000
							// with target 900 gives 4, which maps to level 2.
							int scale = 1;
							if (resultWidth > 0)
								scale = width / resultWidth;
							else
								scale = height / resultHeight;
							
							// Each level halves the image: a scale up to 1 gives 0, up to 2 gives
							// 1, up to 4 gives 2, up to 8 gives 3, up to 16 gives 4, and anything
							// larger gives 5.
							if (scale <= 1)
								level = 0;
							else if (scale <= 2)
								level = 1;
							else if (scale <= 4)
								level = 2;
							else if (scale <= 8)
								level = 3;
							else if (scale <= 16)
								level = 4; 
							else
								level = 5;

							// Width and height become the size at the chosen level. For example,
							// 4000 at level 2 gives 1000.
							width = (int) (width / Math.pow(2.0, level));
							height = (int) (height / Math.pow(2.0, level));
							
							// For these URLs, x and y are the centre of the region in full-size
							// pixels. Region "1000,2000,800,600" at level 1 gives width 400, so x
							// = 1000 + 200*2 = 1400, and likewise y = 2000 + 150*2 = 2300. The
							// halving is integer division done before the multiply.
							if ((isSidFile(largestUrl)))
							{ 
								if(!region.equals("full"))
								{
									System.out.println("*********************** 1 << "+ level + " = " + (1 << level));
									int x = Integer.parseInt(regionParams[0]) + width / 2 * (1 << level);
									int y = Integer.parseInt(regionParams[1]) + height / 2 * (1 << level);
									largestUrl = UrlUtils.appendParameter(largestUrl, "x", x);
									largestUrl = UrlUtils.appendParameter(largestUrl, "y", y);
								}
							}

							// The width and height sent are the level-scaled ones, not the
							// requested output size.
							largestUrl = UrlUtils.appendParameter(largestUrl, "width", width);

							largestUrl = UrlUtils.appendParameter(largestUrl, "height", height);
						}
					}
				
					// level is added even when it is 0.
					finalMediaUrl = UrlUtils.appendParameter(largestUrl, "level", level);
				}
				else
				{
					if(!size.equals("full"))
					{
						// Only one side is used to pick a resolution: the width when it is
						// positive, otherwise the height.
						String[] sizeParams = size.split(",", 2);
						width = NumberUtils.toInt(sizeParams[0], 0);
						height =NumberUtils.toInt(sizeParams[1], 0);
						
						int dimension = 0;
						if(width > 0)
							dimension = width;
						else
							dimension = height;
						
						if(!media.getMediaType().equalsIgnoreCase("BOOK"))
						{// exact display resolution for non book media
							int res = 0;
							// Takes the first resolution index whose PIXEL_SIZES entry is not
							// below the requested side. The loop reads at most indices 0 to 4, so
							// when every one of them is smaller, res ends at 5.
							while((res < 5) && (IMediaBatchProfileResolution.PIXEL_SIZES[res] < dimension))
								res++;
							largestUrl = ((LunaMedia) media).getUrl(res);
						}
					}
					
					// Covers size "full", getUrl returning null, and a book whose details were
					// null.
					if(largestUrl == null)
						largestUrl = ((LunaMedia) media).getLargestUrlAvailable();
					
					finalMediaUrl = largestUrl;
				}
	
				// For a cropped region, width and height are set again from the region so the
				// aspect-ratio step below uses the region's shape.
				if(!region.equals("full"))
				{
					String[] regionParams = region.split(",");
					// a missing side of the size follows the region's shape
					width = NumberUtils.toInt(regionParams[2], 0);
					height = NumberUtils.toInt(regionParams[3], 0);
					// Other URLs get the region's top-left corner as is. Its width and height are
					// added only at level 0.
					if(!isSidFile(largestUrl))
					{
						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "x", regionParams[0]);
						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "y", regionParams[1]);
						if(level == 0)
						{
							finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "width", regionParams[2]);
							finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "height", regionParams[3]);
						}
					}
				}
				else
				{// just to take care of BOOK case full region but different resolution zoom level/
					// A non-book with a full region is always fetched from the largest available
					// URL. Any scaling then comes only from finalW and finalH.
					if(!media.getMediaType().equalsIgnoreCase("BOOK"))
						finalMediaUrl = ((LunaMedia) media).getLargestUrlAvailable();
				}
					
				if(!size.equals("full"))
				{
					String[] sizeParams = size.split(",", 2);

					// The requested output size, sent separately from the fetch size as finalW and
					// finalH.
					int finalW = NumberUtils.toInt(sizeParams[0], 0);
					int finalH =NumberUtils.toInt(sizeParams[1], 0);
					
					if(finalW > 0 || finalH > 0)
					{
						// Region 800x600 with size "400," gives a scale of 0.75 and finalH 300.
						// With no usable region, a 4000x3000 original gives the same result.
						if(finalH <= 0)
						{// derive the missing height from the aspect ratio
							float scale = 1;
							if(width > 0 && height > 0)
								scale = (float)height/width;
							else
								scale = (float)originalHeight/originalWidth;

							finalH = (int) (scale * finalW);
						}				
						
						// Size ",300" with region 800x600 gives finalW 400. Only one side is ever
						// derived, because the step above already made finalH positive whenever
						// finalW is.
						if(finalW <= 0)
						{// derive the missing width from the aspect ratio
							float scale = 1;
							if(width > 0 && height > 0)
								scale = (float)width/height;
							else
								scale = (float)originalWidth/originalHeight;

							finalW = (int) (scale * finalH);
						}

						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalW", finalW);
						finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "finalH", finalH);
					}
				}
				
				// The rotation string is passed on exactly as requested and is left out only when
				// it is exactly "0".
				if(!rotation.equals("0"))
				{
					finalMediaUrl = UrlUtils.appendParameter(finalMediaUrl, "rotation", rotation);
				}

				logger.debug("*******Media url = " + finalMediaUrl);
				// The server opens the source URL and copies the bytes straight into the response.
				InputStream in = new URL(finalMediaUrl).openStream();
				try
				{
					// The content type is set to image/jpg whatever format was requested. The file
					// name repeats the quality and format from the last path segment.
					response.setContentType("image/jpg");
					response.setHeader("Content-disposition", "filename=" + qualityFormat[0] + "." +qualityFormat[1] + ";");

					IOUtils.copy(in, response.getOutputStream());
					response.getOutputStream().flush();
					// The response stream is closed inside the try. The source stream is closed in
					// the finally even when the copy fails.
					response.getOutputStream().close();
				}
				finally
				{
					IOUtils.closeQuietly(in);
				}
			}
			else
			{
				// Reached when no media was loaded or the media is neither an image nor a book.
				request.setAttribute("IIIFError", "Invalid Identifier");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				throw new IIIFException("Invalid Identifier");
			}
			
		} catch (MalformedURLException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.error("Error while retreiving IIIF image request", e);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			logger.error("Error while retreiving IIIF image request", e);
		}
	}
	
	/**
	 * Writes the IIIF Image API info document for a media or a book page. It sets size, tiles and
	 * profile, then reshapes the profile through repairImageProfile. For example,
	 * "X~1page3/info.json" serves page 3 of media X~1.
	 */
	public void getMediaInfoNew(HttpServletRequest request, HttpServletResponse response) throws IOException
	{	
		// Added before any check, so it is set whatever path the request then takes.
		response.addHeader("Access-Control-Allow-Origin", "*");//allow cross-origin clients

		String uri = request.getRequestURI();
		uri = uri.substring(uri.indexOf(IIIF_URL_PREFIX) + IIIF_URL_PREFIX.length());
		logger.debug("uri =   " + uri);
		
		// Keeps everything before the last slash. A URI part with no slash makes lastIndexOf
		// return -1, and substring(0, -1) throws.
		String mediaId = uri.substring(0, uri.lastIndexOf("/"));
		int pageId = -1;
		if(mediaId.contains("page"))
		{
			// A page text that is not a number parses to 0. For example, "Xpageabc" serves page 0.
			pageId = NumberUtils.toInt(mediaId.substring(mediaId.indexOf("page") + 4));
			mediaId = mediaId.substring(0, mediaId.indexOf("page"));
		}
		
		//validating iiif identifier
		if(!IIIFImageApiValidator.validateIdentifer(mediaId))
		{
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}

		Media media = null;
		if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
		{
			try
			{
				// The third argument is true here, as in the manifest handlers, while the image
				// handler passes false.
				media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
				
				logger.debug("largest url " + ((LunaMedia) media).getLargestUrlAvailable());
			}
			catch(DataAccessException dae)
			{
				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");
			}
			catch(Exception e)
			{//Invalid Media
				request.setAttribute("IIIFError", "Invalid Identifier");
				throw new IIIFException("Invalid Identifier");
			}
		}

		if ((media != null) && (media.isImage() || media.isBook()))
		{
			ImageService mediaInfo = new ImageService();

			mediaInfo.setContext("http://iiif.io/api/image/2/context.json");
			try {
				// The id matches the identifier this request used, with its page suffix. If the
				// URI syntax fails, the trace is printed and the id stays unset.
				mediaInfo.setId(ParameterManager.getWebAppServletContext(request) + "/iiif/" + mediaId + (pageId > -1 ? "page"+pageId : ""));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			Tile tile = new Tile();
			// A book needs a page suffix: with pageId still -1, get(-1) throws
			// IndexOutOfBoundsException.
			if(media.getMediaType().equalsIgnoreCase("BOOK"))
			{
				Map<String, Object> bookDetails = null;
				try
				{
					bookDetails =  BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder);
				}
				catch(Exception e)
				{
					throw new IIIFException("Invalid BOOK", new Exception("Failed to fetch book details"));
				}

				if(bookDetails != null)
				{
					List<String> pageWidths = (List<String>) bookDetails.get("pageWidths");
					List<String> pageHeights = (List<String>) bookDetails.get("pageHeights");
					
					mediaInfo.setWidth(Integer.parseInt(pageWidths.get(pageId)));
					mediaInfo.setHeight(Integer.parseInt(pageHeights.get(pageId)));

					// Book pages always advertise 750-pixel tiles at scale factors 1 to 32.
					int[] scaleFactors = {1, 2, 4, 8, 16, 32};
					tile.setScaleFactors(scaleFactors);
					tile.setWidth(750);
					tile.setHeight(750);
				}
			}
			else
			{
				mediaInfo.setHeight(((LunaMedia) media).getMaxHeight());
				mediaInfo.setWidth(((LunaMedia) media).getMaxWidth());

				// Below level 5 the image is offered as one tile of its full size, with no scale
				// factors.
				if (((LunaMedia) media).getMaxLevel() < 5) 
				{ // only one layer of tiles
					tile.setWidth(((LunaMedia) media).getMaxWidth());
					tile.setHeight(((LunaMedia) media).getMaxHeight());
				} 
				else 
				{// based on longest side
					// Factors run up to the level where the long side fits 750 pixels. A long side
					// of 6000 gives 8.0, so level 3 and factors [1,2,4,8]. A long side of 10000
					// gives 13.3, so level 4 and factors [1,2,4,8,16].
					int longSide = Math.max(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight());
					float scale = longSide / 750f;

					int level = 0;
					if (scale <= 1)
						level = 0;
					else if (scale <= 2)
						level = 1;
					else if (scale <= 4)
						level = 2;
					else if (scale <= 8)
						level = 3;
					else if (scale <= 16)
						level = 4;
					else if (scale <= 32)
						level = 5;
					else if (scale <= 64)
						level = 6;
					else
						level = 7;

					// Holds powers of two from 2^0 up to 2^level, one entry per level.
					int[] scaleFactors = new int[level + 1];
					for (int i = 0; i <= level; i++)
						scaleFactors[i] = (int) Math.pow(2.0, i);

					tile.setScaleFactors(scaleFactors);

					tile.setWidth(750);
					tile.setHeight(750);
				}
			}

			List<Tile> tiles = new ArrayList<Tile>();
			tiles.add(tile);

			mediaInfo.setTiles(tiles);

			// An empty profile, which repairImageProfile then reshapes in the JSON text.
			Profile profile = new Profile();

			mediaInfo.setImgProfile(profile);

			response.setContentType("application/json");

			PrintWriter out = response.getWriter();
			
			out.print(repairImageProfile(mediaInfo));
		
			out.flush();
			out.close();
		}
		else
		{
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}
	}

	private String repairImageProfile(ImageService mediaInfo)
	{
		//modifying the profile section so that it can display proper json output
		ManifestGenerator mg = new ManifestGenerator();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj = JSONObject.fromObject(mg.generateJson(mediaInfo));
		} catch (JsonProcessingException e){
			e.printStackTrace();
		}
		
		JSONObject profile = (JSONObject) jsonObj.remove("profile");
		profile.remove("@context");
		profile.remove("@id");

		JSONArray profs = new JSONArray();
		profs.add(profile);
		jsonObj.accumulate("profile", profs);

		return jsonObj.toString();
	}
	
	/*This is a common method to fetch media for collection(search and group)*/
	private List<Media> searchMedia(MediaSearchCriteria searchCriteria, HttpServletRequest request, Collection iiifCollection, int offset, int pageSize)
	{
		// Returns null when the criteria are empty or nothing matches. The collection total is set
		// only when there are results.
		List<Media> mediaList = null;

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);

		// An offset below one page counts as the first page. For example, offset 3 with page size
		// 5 gives 0, and -1 also gives 0. Both adjustments change only local copies, so callers
		// keep their own values.
		if (offset < pageSize) 
			offset = 0;
		if (pageSize > 100) 
			pageSize = 100;
		
		try
		{
			// Scopes the criteria to the collections in the session context. An InvalidSearchQuery
			// here is ignored and the search goes on.
			searchCriteria.findAllMedia(mcs);
		}
		catch (InvalidSearchQuery e) 
		{/* suppressed */}

		MediaSearchResult sr = null;

		if (searchCriteria != null && !searchCriteria.isEmpty()) 
		{
			sr = insight.findMedia(searchCriteria, offset, pageSize);
			if (sr != null && !sr.isEmpty()) 
			{
				// The long total is cast to int for the collection.
				iiifCollection.setTotal((int) sr.getTotalNumberOfResults());
				mediaList = insight.getMediaFromSearchResult(sr,SessionManager.getAuthenticatedEntity(request), true);
			}
		}
		
		return mediaList;
	}
	
	/**
	 * Saves the current search as a manifest record and returns its URL in a JSON view, with
	 * status SUCCESS or FAILED.
	 */
	public ModelAndView getMediaSearchManifestUrl(HttpServletRequest request, HttpServletResponse response) throws ServletException 
	{
		response.addHeader("Access-Control-Allow-Origin", "*"); // allow cross-origin clients
		ModelAndView mv = new ModelAndView(new JsonView());
		SimpleActionResponse theResponse = null;
		
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		String query = ParameterManager.getQuery(request);
		StringBuilder queryStr = null;
		MessageManager.MessageKeys errorMessageKey = null;
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		// The trimmed copy is what gets stored, while parse below receives the query untrimmed.
		if (query != null) 
			queryStr = new StringBuilder(query.trim());
		else
			queryStr = new StringBuilder();
		try
		{
			searchCriteria.parse(query, authenticable.getMediaCollections(), false);
			// When the query names no collections, those in context are added. Collections 3 and 7
			// give "q LIMIT:3,7,", with a trailing comma.
			if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) 
			{
				List<MediaCollection> collectionList = SessionManager.getCollectionsInContext(request);
				if (CollectionUtils.isNotEmpty(collectionList)) 
				{
					queryStr.append(" LIMIT:");
					for(MediaCollection collection : collectionList)
					{
						queryStr.append(collection.getId()).append(",");
					}
				}
			}
			
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
			// The decoded mapped URL goes to saveManifest together with the user id and the query
			// text.
			String mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request),"UTF-8");
			MediaManifest manifest =insight.saveManifest(iiifBaseUrl, mappedUrlDecoded, authenticable.getId(), queryStr.toString());
			// The saved manifest's URL is the payload of the success response.
			theResponse = new SimpleActionResponse(manifest.getManifestUrl(), ActionResponse.Status.SUCCESS);
			mv.addObject("object", theResponse);
			return mv;
		}
		catch (InvalidSearchQuery e1)
		{
			// The message depends on whether the user has any media collections.
			if(authenticable.getMediaCollections() != null)
			    errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
			else
				errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
		}
		catch(UnsupportedEncodingException ex)
		{
        	// On this path errorMessageKey stays null, and the failed response below is built with
        	// a null key.
        	ex.printStackTrace();
		}
		// Every caught failure ends here as a FAILED response.
		theResponse = new SimpleActionResponse(WebMessageManager.getMessage(errorMessageKey, request), ActionResponse.Status.FAILED);
		mv.addObject("object", theResponse);
		return mv;
	}
	
	/*This method is for media collection/group*/
	public void getManifestViewGroup(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{// media group
		// Reads the group id and an optional offset from the path. For example,
		// ".../iiif/collection/g/42/10" gives group 42 and offset 10 and marks the collection as
		// paged, while ".../g/42" leaves the offset at -1.
		String url = URLDecoder.decode(request.getRequestURI(),"UTF-8");
		int indexOfGroupId = url.indexOf("iiif/collection/g/") + "iiif/collection/g/".length();
		String groupIdString = url.substring(indexOfGroupId);
		boolean pagedCollection = false;
		int pageOffset = -1;
		if (groupIdString.indexOf("/") > 0) 
		{
			pagedCollection = true;
			pageOffset = NumberUtils.toInt(groupIdString.substring(groupIdString.indexOf("/") + 1), 0);
			groupIdString = groupIdString.substring(0, groupIdString.indexOf("/"));
		}

		// A non-numeric group id becomes -1.
		int mgid = NumberUtils.toInt(groupIdString, -1);
		User user = SessionManager.getUser(request);
		// When no group is found, nothing is written to the response.
		MediaGroup group = insight.getMediaGroup(mgid, user, null);
		if(group != null)
		{
			if(pageOffset == -1)
				pageOffset = ParameterManager.getOffset(request, -1);
			// The session attribute "pgs" must hold an Integer, or unboxing throws.
			int pageSize = (Integer) request.getSession().getAttribute("pgs");
			if(pageOffset < pageSize)
				pageOffset = 0;
			
			// Loads every media item of the group across all collections. The offset does not
			// limit this list.
			MediaSearchResult sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), group);
			List<Media> mediaList = null;
			if(sr != null && !sr.isEmpty())
				mediaList = insight.getMediaFromSearchResult(sr, SessionManager.getAuthenticatedEntity(request), true);
	
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";		
		    List<Metadata> metadataList = new ArrayList<Metadata> ();	
		    metadataList.add(new MetadataSimple("Description", group.getDescription()));
		    metadataList.add(new MetadataSimple("Source Url", group.getDescription()));
		    Collection iiifCollection = new Collection(new URI(iiifBaseUrl + "collection/g/" + mgid), "Media Group -" + group.getDisplayName(), metadataList);
		    
		    if(group.getDescription() != null)
		    	iiifCollection.setDescription(group.getDescription());
			// The group's view page is the default see-also link. A non-empty mapped URL replaces
			// it below.
			List<String> seeAlso = new ArrayList<String>();
			seeAlso.add(ParameterManager.getWebAppServletContext(request) + "/view/group/" +mgid);
			iiifCollection.setSeeAlso(seeAlso);
				
			String mappedUrlDecoded = null;
			try 
			{
				mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request),"UTF-8");
				if(StringUtils.isNotEmpty(mappedUrlDecoded))
				{
					List<String> seeAlsoLinks = new ArrayList<String>();
					seeAlsoLinks.add(mappedUrlDecoded);
					iiifCollection.setSeeAlso(seeAlsoLinks);
				}
			} 
			catch (UnsupportedEncodingException e1) 
			{ e1.printStackTrace();	}   
			
			iiifCollection.setLogo(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request));
		  
					
		    List<Manifest> manifestList = new ArrayList<Manifest>();
		    // A null media list gives an empty manifest list.
		    int n = mediaList == null ? 0 : mediaList.size();
		    for(int i = 0; i < n; i++)
		    {
		       	// Only LunaMedia images and books get an entry. Each id follows the
		       	// iiif/m/<id>/manifest pattern that getManifestMediaNew reads.
		       	if((mediaList.get(i) instanceof LunaMedia) && (((LunaMedia)mediaList.get(i)).isImage() || (((LunaMedia)mediaList.get(i)).isBook())))
		       	{// Manifest is for image and book
		       		String mediaTitle =  ((LunaMedia)mediaList.get(i)).getDisplayTitle();
		       		Manifest manifest = new Manifest(iiifBaseUrl + "m/" + ((LunaMedia)mediaList.get(i)).getId() + "/manifest", StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);
		       		manifestList.add(manifest);
		       		if(iiifCollection.getAttribution() != null)
		       			iiifCollection.setAttribution(((LunaMedia) mediaList.get(i)).getCollection().getCollectionName());
		       	}
		    }
		       
		    List<Collection> collectionList = new ArrayList<Collection>();
		    // A total larger than one page also marks the collection as paged.
		    if(iiifCollection.getTotal() > pageSize)
				pagedCollection = true;
		    
		    if(pagedCollection)
		    {
			    Collection pagingCollection = new Collection (new URI(iiifBaseUrl + "collection/g/" + mgid + (pageOffset > 0 ? "/" + pageOffset + 2: "")), "Page -" + pageOffset , null);
			    // The next link adds one page to the offset. For example, offset 10 with page size
			    // 5 gives ".../g/42/15".
			    iiifCollection.setNext(iiifBaseUrl + "collection/g/" + mgid + "/" + (pageOffset+pageSize));
				collectionList.add(pagingCollection);
				pagingCollection.setManifests(manifestList);
				pagingCollection.setTotal(manifestList.size());
				// The start index is the current offset.
				iiifCollection.setStartIndex(pageOffset);//makes ensure manifestList is set in right place of iiifCollection
		    }
		    iiifCollection.setManifests(manifestList);
		    
		    if(pagedCollection)
		    	iiifCollection.setWithin(iiifBaseUrl + "collection/g/" + mgid);
		    // The first link always points at offset 0, while within is set only for a paged
		    // collection.
		    iiifCollection.setFirst(iiifBaseUrl + "collection/g/" + mgid + "/0");
		    iiifCollection.setManifests(manifestList);
		    
	        try  
	        {
			      ManifestGenerator mg = new ManifestGenerator();
			      String json;
					// If serialization fails, the trace is printed and nothing is written.
					json = mg.generateJson(iiifCollection);
				  response.setContentType("application/json");
				  response.addHeader("Access-Control-Allow-Origin", "*"); // allow cross-origin clients
				  PrintWriter out = response.getWriter();
			
				  out.print(json);
			
				  out.flush();
				  out.close();
	        }
	        catch(JsonProcessingException ex)
	        {
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Serves a saved search as an IIIF collection. It loads the manifest record by the id in the
	 * path, parses the stored query, and applies sort and paging from the stored source URL. It
	 * then runs searchMedia and lists one manifest per image or book.
	 */
	public void getManifestCollection(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
	   // For example, ".../iiif/collection/s/ab12/20" gives id ab12 and offset 20 and marks the
	   // collection as paged.
	   String url = URLDecoder.decode(request.getRequestURI(),"UTF-8");
	   int indexOfManifestId = url.indexOf("iiif/collection/s/") + "iiif/collection/s/".length();
	   boolean pagedCollection = false;
	   String manifestId = url.substring(indexOfManifestId);
	   int pageOffset = -1;
	   if (manifestId.indexOf("/") > 0) 
	   {
			pagedCollection = true;
			pageOffset = NumberUtils.toInt(manifestId.substring(manifestId.indexOf("/") + 1), 0);
			manifestId = manifestId.substring(0, manifestId.indexOf("/"));
	   }
	   
	   List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
	   Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);  

	   // When there is no record for the id, nothing is written.
	   MediaManifest collectionManifest = insight.getManifest(manifestId);
	   if(collectionManifest != null)
	   {
		    MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		    
		    String mappedUrlDecoded = URLDecoder.decode(collectionManifest.getSourceUrl(),"UTF-8");
		    // The page size comes from the "pgs" parameter of the stored source URL, defaulting to
		    // 5. The offset is read from there only when the path has none.
		    int pageSize =  NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, "pgs"), 5);
		    if(pageOffset == -1)
		    	pageOffset =  NumberUtils.toInt(UrlUtils.getParameter(mappedUrlDecoded, PagedResults.PARAMETER_OFFSET), 0);
		    // The stored manifest data is used as the search query.
		    String query = collectionManifest.getManifestData();
	
		    if(query != null)
		    	query = query.trim();
		    try 
		    {	
				searchCriteria.parse(query, authenticable.getMediaCollections(), false);
	
				String sortParams = UrlUtils.getParameter(mappedUrlDecoded, ParameterManager.ParamNames.sort.toString());
				if(StringUtils.isNotEmpty(sortParams))
				{
					// "-title,date" sorts by title and then date. A leading minus is removed and
					// calls setSortOrder(true), and later fields do not reset it.
					String[] fieldNames = StringUtils.split(sortParams, ",");
			
					for(String fieldName: fieldNames)
					{//for now comma separated or either way single parameter name value should be given
						if(StringUtils.isNotEmpty(fieldName))
						{
							if(fieldName.startsWith("-"))
							{
					    		fieldName = fieldName.substring(1);
					    		searchCriteria.setSortOrder(true);
					    	}
							// Each sort field is looked up among the collections the parsed query
							// limits to.
							searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
							if(!searchCriteria.getSortByRequest())
								searchCriteria.setSortByRequest(true);
						}
					}
				 }
				
				// A query with no collection limit falls back to the collections in context.
				if(CollectionUtils.isEmpty(searchCriteria.getCollectionLimit()))
		    		searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
			   
				List<MediaField> fields = new ArrayList<MediaField>();
			    // mcs was read from the session before the update below, so the fields come from
			    // the earlier context.
			    for (MediaCollection mc : mcs) 
			    {
			    	fields.addAll(insight.getMediaFields(mc));
			    }
			    
			    searchCriteria.setMediaFields(fields);
			    searchCriteria.setW4FilteredSearch(false);
			    
			    // Writes the collection limit into the session. searchMedia reads the context
			    // again, so it sees this list, and later requests in the session do too.
			    SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
			    
	            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
	            List<Metadata> metadataList = new ArrayList<Metadata> ();	
	    	    metadataList.add(new MetadataSimple("Description", collectionManifest.getDescription()));
	    	    metadataList.add(new MetadataSimple("Source Url", collectionManifest.getSourceUrl()));
	    	    // The collection id carries the offset only when the offset is positive.
	    	    Collection iiifCollection = new Collection (new URI(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset : "")), "Media Search ", metadataList);
	    	    
				if(StringUtils.isNotEmpty(mappedUrlDecoded))
				{//this mappedUrl is the see also url
					List<String> seeAlsoLinks = new ArrayList<String>();
					seeAlsoLinks.add(mappedUrlDecoded);
					iiifCollection.setSeeAlso(seeAlsoLinks);
				}
					
				iiifCollection.setLogo(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request));
				  
				// searchMedia may reset the offset or cap the page size on its own copies. The
				// paging links below still use the values held here.
				List<Media> mediaList = searchMedia(searchCriteria, request, iiifCollection, pageOffset, pageSize);
				List<Manifest> manifestList = new ArrayList<Manifest>();
				if(mediaList != null && mediaList.size() > 0)
				{
					int n = mediaList.size();
					for(int i = 0; i < n; i++)
				    {
				       	if((mediaList.get(i) instanceof LunaMedia) && (((LunaMedia)mediaList.get(i)).isImage() || (((LunaMedia)mediaList.get(i)).isBook())))
				       	{
				       		String mediaTitle =  ((LunaMedia)mediaList.get(i)).getDisplayTitle();
				       		Manifest manifest = new Manifest(iiifBaseUrl + "m/" + ((LunaMedia)mediaList.get(i)).getId() + "/manifest", StringUtils.isEmpty(mediaTitle) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : mediaTitle);
				       		manifestList.add(manifest);
				       	}
				    }
					// Attribution comes from the first result's collection, even when that item
					// produced no manifest.
					iiifCollection.setAttribution(((LunaMedia) mediaList.get(0)).getCollection().getCollectionName());
			    }     
			      
				List<Collection> collectionList = new ArrayList<Collection>();
			      
				// The total was set by searchMedia when results were found.
				if(iiifCollection.getTotal() > pageSize)
					pagedCollection = true;
			    
				if(pagedCollection)
				{ 
					Collection pagingCollection = new Collection (new URI(iiifBaseUrl + "collection/s/" + manifestId + (pageOffset > 0 ? "/" + pageOffset + 2: "")), "Page -" + pageOffset , null);
					// The next link adds one page to the offset.
					iiifCollection.setNext(iiifBaseUrl + "collection/s/" + manifestId+"/" + (pageOffset + pageSize));
					collectionList.add(pagingCollection);
					pagingCollection.setManifests(manifestList);
					pagingCollection.setTotal(manifestList.size());
					iiifCollection.setStartIndex(pageOffset);
				}
			    iiifCollection.setManifests(manifestList);
			      
			    if(pagedCollection)
			    	iiifCollection.setWithin(iiifBaseUrl + "collection/s/" + manifestId);
			    iiifCollection.setFirst(iiifBaseUrl + "collection/s/" + manifestId + "/0");
				
		      
		        // A JsonProcessingException goes to the catch below, which prints it and writes
		        // nothing.
		        ManifestGenerator mg = new ManifestGenerator();
		        String json = mg.generateJson(iiifCollection);
		            
		         
			    response.setContentType("application/json");
			    response.addHeader("Access-Control-Allow-Origin", "*"); // allow cross-origin clients
			    PrintWriter out = response.getWriter();
			       
			    out.print(json);
			       
			    out.flush();
			    out.close();
		     }
			 catch (JsonProcessingException e) 
			 {
	    		e.printStackTrace();
	    	 }
	    }
	}

	/**
	 * Writes a IIIF manifest for one media item. A book gets one canvas per page in a paged
	 * sequence, and an image gets a single canvas.
	 */
	public void getManifestMediaNew(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String url = URLDecoder.decode(request.getRequestURI(),"UTF-8");
		// Adds the 7 characters of "iiif/m/". The id runs up to the next slash, so
		// ".../iiif/m/X~1/manifest" gives "X~1". With no later slash, indexOf returns -1 and
		// substring throws.
		int indexOfMediaId = url.indexOf("iiif/m/") + 7;
		String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
		
		Media media = null;
		if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
		{
			try
			{
				// Only DataAccessException is turned into an IIIF error, and other lookup failures
				// propagate.
				media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
			}
			catch(DataAccessException e)
			{
				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");
			}
		}
		
		if(media != null && (media.isImage() || media.isBook()))
		{
	        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        
            String manifestLabel = media.getDisplayTitle();

            Manifest mediaManifest = new Manifest(iiifBaseUrl + "m/" + mediaId + "/manifest", StringUtils.isEmpty(manifestLabel) ? WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_MEDIA_DEFAULT_TITLE, request) : manifestLabel);
           
            //attribution is the name of the media collection
            if(media instanceof LunaMedia)
            	mediaManifest.setAttribution(media.getCollection().getCollectionName());
            
			// The related link points at the web app's detail page for this media.
			mediaManifest.setRelated(ParameterManager.getWebAppServletContext(request) + "/detail/" + media.getIdentity());
            List<Metadata> metadataList = new ArrayList<Metadata>();
            metadataList.add(new MetadataSimple("Description", media.getDescription()));
    	    metadataList.add(new MetadataSimple("Title",media.getDisplayTitle()));
            String mappedUrlDecoded = null;
			try 
			{
				// A non-empty mapped URL becomes the manifest's see-also link.
				mappedUrlDecoded = URLDecoder.decode(ParameterManager.getMappedUrl(request),"UTF-8");
				if(StringUtils.isNotEmpty(mappedUrlDecoded))
				{
					List<String> seeAlsoLinks = new ArrayList<String>();
					seeAlsoLinks.add(mappedUrlDecoded);
					mediaManifest.setSeeAlso(seeAlsoLinks);
				}
			} 
			catch (UnsupportedEncodingException e1) 
			{  e1.printStackTrace();}
			           
			List<Sequence> sequenceList = new ArrayList<Sequence>();
			Sequence sequence = new Sequence();
			List<Canvas> canvasList = null;
             
			// getBookManifestNew returns null when the book details are null, and the sequence
			// then gets null canvases.
			if((media instanceof LunaMedia) && (media.getMediaType().equalsIgnoreCase("BOOK")))
			{//books
				canvasList = getBookManifestNew(media, iiifBaseUrl, request);
				sequence.setViewingHint(Sequence.VIEWINGHINT.PAGED);
			} 
       	    else 
       	    {//images
       	    	canvasList =  new ArrayList<Canvas>();
       	    	Canvas canvas = getCanvas(media, iiifBaseUrl);
       	    	canvasList.add(canvas);
       	    }  	   

			sequence.setCanvases(canvasList);
			sequenceList.add(sequence);
                
			mediaManifest.setSequences(sequenceList);
                
			// The logo is the web domain followed by the configured logo path.
			mediaManifest.setLogo(ParameterManager.getWebAppDomain(request) + WebMessageManager.getMessage(MessageManager.MessageKeys.IIIF_LOGO_URL, request));
			try  
			{
			      ManifestGenerator mg = new ManifestGenerator();
			      String json;
				
					json = mg.generateJson(mediaManifest);
				
				  response.setContentType("application/json");
				  response.addHeader("Access-Control-Allow-Origin", "*");//allow cross-origin clients
				  PrintWriter out = response.getWriter();
		
				  out.print(json);
		
				  out.flush();
				  out.close();
			}
			catch(JsonProcessingException ex){ 
					ex.printStackTrace();
				
			}
		}
		else
		{//invalid media
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}
	}

	
	public void getMediaManifest(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String requestURI = request.getRequestURI();
		String[] uriParts = requestURI.split("/");
		// Takes the second-to-last path segment. For example, ".../ab12/manifest" gives "ab12".
		String manifestIdString = uriParts[uriParts.length-2];
	
		MediaManifest manifest = insight.getManifest(manifestIdString);

		response.setContentType("application/json");
        response.addHeader("Access-Control-Allow-Origin", "*");//allow cross-origin clients

		PrintWriter out = response.getWriter();
		
		JSONObject jsonObj = JSONObject.fromObject(manifest.getManifestData());
		jsonObj.accumulate("label", manifest.getDisplayName());

		// The stored manifest data is written to the response unchanged.
		out.print(manifest.getManifestData());
	
		out.flush();
		out.close();		
	}
	
	
	/**
	 * Writes a single canvas. For a book, the page comes from "/page<n>" after the media id, as in
	 * ".../iiif/m/X/canvas/c1/page3". This matches the canvas ids getBookCanvas builds.
	 */
	public void getManifestCanvas(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
        String url = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        int indexOfMediaId = url.indexOf("iiif/m/") + 7;
        String mediaId = url.substring(indexOfMediaId, url.indexOf("/", indexOfMediaId));
		Media media = null;
		if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
		{
			try
			{
				media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
			}
			catch(DataAccessException e)
			{
				request.setAttribute("IIIFError", "Permission Issue");
				throw new IIIFException("Permission Issue");
			}
		}
		
		if(media != null && (media.isImage() || media.isBook()))
		{
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request)+"/iiif/";
			
			Canvas canvas = null;
			
			if((media instanceof LunaMedia) && (media.getMediaType().equalsIgnoreCase("BOOK")))
			{// book manifest
				// Without "/page", indexOf gives -1 and the cut starts at index 4. The text that
				// remains usually fails to parse, and toInt gives page 0.
				int indexOfPageId = url.indexOf("/page", indexOfMediaId) + 5;
				String page = url.substring(indexOfPageId);

				// Here exceptions from getBookDetails propagate without being wrapped.
				canvas =  getBookCanvas(media,  BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), bookTempFolder), NumberUtils.toInt(page, 0), iiifBaseUrl);							
			}				
			else
			{
				canvas = getCanvas( media, iiifBaseUrl);
			}
		
			try  
			{
			      ManifestGenerator mg = new ManifestGenerator();
			      String json;
				
					json = mg.generateJson(canvas);
				 
				  response.setContentType("application/json");
				  response.addHeader("Access-Control-Allow-Origin", "*");//allow cross-origin clients
				  PrintWriter out = response.getWriter();
		
				  out.print(json);
		
				  out.flush();
				  out.close();	
			}
			catch(JsonProcessingException ex){ 
				ex.printStackTrace();
			}
		}
		else
		{//invalid media
			request.setAttribute("IIIFError", "Invalid Identifier");
			throw new IIIFException("Invalid Identifier");
		}
	}
	 	
	/**
	 * Builds the single canvas for a non-book media item. It throws AuthenticationFailureException
	 * when the media is null or its id is -1.
	 */
	private Canvas getCanvas(Media media, String iiifBaseUrl) throws Exception 
	{
      if(media == null || media.getMediaId() == -1) { 
	      media = null;
    	  throw new AuthenticationFailureException("Invalid Login");
      }
      else 
      {
     	  String canvasLabel = media.getDisplayTitle();
     	  
     	  // The Canvas constructor here takes height before width, as in getBookCanvas.
     	  Canvas canvas = new Canvas(iiifBaseUrl + "m/" + media.getIdentity() + "/canvas/c1", StringUtils.isEmpty(canvasLabel) ? " " : canvasLabel, ((LunaMedia)media).getMaxHeight(),  ((LunaMedia)media).getMaxWidth());
     	  
     	  Thumbnail thumbnail = new Thumbnail();
     	  thumbnail.setId(new URI(media.getUrlSize0()));
     	  canvas.setThumbnail(thumbnail);
		  
     	  canvas.setDescription(media.getDescription());
     	  canvas.setMetadata(getMetadataList(media));
     	  
     	  List<Image> imageList = new ArrayList<Image>();
     	  Image image = new Image();
     	  ImageResource imgResource = new ImageResource();	
     	  // This is an Image API URL that getMediaImage parses. Size "!1024,1024" parses to width
     	  // 0 and height 1024, so a non-book picks its resolution by the height.
     	  imgResource.setId(iiifBaseUrl + media.getIdentity().toString() + "/full/!1024,1024/0/default.jpg");
          imgResource.setFormat("image/jpeg");
          imgResource.setWidth(((LunaMedia)media).getMaxWidth());
          imgResource.setHeight(((LunaMedia)media).getMaxHeight());
          
          // The service id is the image identifier. Its info document is served by
          // getMediaInfoNew.
          Service service = new Service(iiifBaseUrl + media.getIdentity());
          service.setContext("http://iiif.io/api/image/2/context.json");
          service.setProfile("http://iiif.io/api/image/2/level2.json");

          imgResource.setService(service);

      	image.setResource(imgResource);
      	image.setOn(canvas.getId());

      	imageList.add(image);
      	
      	canvas.setImages(imageList); 	
        return canvas;
	  }
	}

	/**
	 * Builds the canvas for one book page, where pageNumber is a 0-based index into the lists in
	 * the details map. Canvas and image ids end in "page<n>", the suffix the image handlers split
	 * off.
	 */
	private Canvas getBookCanvas(Media bookMedia, Map<String, Object> bookDetails, 
	  int pageNumber, String iiifBaseUrl) throws URISyntaxException 
	{
	 	   String id =  iiifBaseUrl + "m/" + bookMedia.getIdentity().toString() + "/canvas/" + "c1/" + "page" + pageNumber ;

	 	   // Leaf numbers are parsed as integers, so "007" gives "Leaf-7".
	 	   String label = "Leaf-" + Integer.parseInt(((List<String>) bookDetails.get("leafNumbers")).get(pageNumber));
	       String description = bookMedia.getDescription();
	       
	       int width = Integer.parseInt(((List<String>) bookDetails.get("pageWidths")).get(pageNumber));
	       int height =  Integer.parseInt(((List<String>) bookDetails.get("pageHeights")).get(pageNumber));
	        
	       
	       Canvas canvas = new Canvas(id, label, height, width);
	       canvas.setDescription(description);
	       
		   List<Image> imageList = new ArrayList<Image>();
		   Image image = new Image(iiifBaseUrl + bookMedia.getIdentity().toString() + "page" + pageNumber);
		   ImageResource imgResource = new ImageResource();
		   imgResource.setId(iiifBaseUrl + bookMedia.getIdentity().toString() + "page" + pageNumber + "/full/!1024,1024/0/default.jpg");
		   imgResource.setFormat("image/jpeg");
		   imgResource.setWidth(width);
		   imgResource.setHeight(height);
          
		   Service service = new Service(iiifBaseUrl + bookMedia.getIdentity().toString() + "page" + pageNumber);
		   service.setContext("http://iiif.io/api/image/2/context.json");
		   service.setProfile("http://iiif.io/api/image/2/profiles/level2.json");
		
		   imgResource.setService(service);

     	   image.setResource(imgResource);
     	   image.setOn(canvas.getId());

     	   imageList.add(image);
     	
     	   canvas.setImages(imageList);
     	
     	   return canvas;
	}
		
	
	/**
	 * Builds one canvas per leaf, from 0 to totalLeafs minus 1. Media that ArchiveBookManager
	 * recognizes gets an empty list, and null details give null.
	 */
	private List<Canvas> getBookManifestNew(Media bookMedia, String iiifBaseUrl, HttpServletRequest request) throws Exception 
	{
		Map<String, Object> bookDetails = null;
		List<Canvas> canvasList = null;
		try
		{
			bookDetails =  BookInfoManager.getBookDetails(((LunaMedia) bookMedia).getUrlSource(), bookTempFolder);
		}
		catch(Exception e)
		{
			// The original exception is dropped, so only this message reaches the caller.
			throw new Exception("Failed to fetch book details");
		}
		if(bookDetails != null)
		{
			canvasList = new ArrayList<Canvas>();
			int totalPages = Integer.parseInt((String) bookDetails.get("totalLeafs"));
			if(!ArchiveBookManager.isArchiveMedia(((LunaMedia) bookMedia).getUrlSource()))
			{
		         for (int i = 0; i < totalPages; i++) 
		         {
			         Canvas eachCanvasObj = getBookCanvas(bookMedia, bookDetails, i, iiifBaseUrl);
			         canvasList.add(eachCanvasObj);
		         }
			}
		}

	 	return canvasList;
	}
	
	/**
	 * MultiActionController calls this when no handler method matches the request. It routes to
	 * the IIIF error view with "Invalid Url".
	 */
	public ModelAndView handleNoSuchRequestHandlingMethod(NoSuchRequestHandlingMethodException ex,
		HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		request.setAttribute("IIIFError", "Invalid Url");
		return new ModelAndView(new IIIFErrorView());
	}
	
	/**
	 * Lists only fields in the DEFAULT group, with each value wrapped in a span element. Null
	 * media gives null.
	 */
	private List<Metadata> getMetadataList(Media media)
	{
	    if (media == null) 
	    	return null;
	   
	    List<Metadata> metadataList = new ArrayList<Metadata>();
	    
	    for (MediaFieldValue fieldValue : ((LunaMedia) media).getFieldValues()) 
	    {
			if (fieldValue.getField().getFieldGrp() != MediaField.fieldGroupType.DEFAULT) 
				continue;
			MetadataSimple metadata = new MetadataSimple(fieldValue.getField().getDisplayName(), "<span>" + fieldValue.getValue().toString() + "</span>");
			metadataList.add(metadata);
	    }	    
	    return metadataList;
	}
	 
    /**
     * Returns false when the URL or the marker is null or empty. Otherwise it searches the
     * lowercased URL for the marker.
     */
    protected boolean isSidFile(String url)
    {
        if (!StringUtils.isNotEmpty(url) || !StringUtils.isNotEmpty(sidUrlMarker))
            return false;
        
		return (url.toLowerCase().indexOf(sidUrlMarker) > -1);
    }
    
	public InsightFacade getInsight() {
		return insight;
	}

	/**
	 * Handlers that load media, groups or manifests use this facade.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
	
	public String getSidUrlMarker() {
		return sidUrlMarker;
	}

	/**
	 * Read by isSidFile on every call, so a new value applies to the next request.
	 */
	public void setSidUrlMarker(String sidUrlMarker) {
		this.sidUrlMarker = sidUrlMarker;
	}

}
