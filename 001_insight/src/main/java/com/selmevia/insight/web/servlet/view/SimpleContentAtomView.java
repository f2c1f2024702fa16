/*
 * Builds an Atom feed from the model map. buildFeedMetadata sets the feed's self link, title, link
 * and description from the collection and meta entries, and sets its published date from the
 * newest processed time among the results. buildFeedEntries turns each result into an entry that
 * carries Media RSS markup and an HTML description. Both methods read the result list through
 * fetchObject. The mime types given to setMimeTypes are used by getMimeType to fill in content
 * types for audio and video.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndLink;
import com.sun.syndication.feed.synd.SyndLinkImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

/* 
 * 
 * SimpleContentAtomView
 * 	This provides the models to be converted to an RSS feed through SyndContent.
 *  These models will be used to provide an XML packet representing an RSS feed.
 * 
 */

public class SimpleContentAtomView extends AbstractAtomFeedView
{

	
	/**
	 * Keys under which the model supplies the data this view reads; fetchObject reads the results
	 * under OBJECTS_TO_CONVERT.
	 */
	public static final String OBJECT_TO_CONVERT = "object";
	public static final String OBJECTS_TO_CONVERT = "objects";
	public static final String META = "meta";
	public static final String COLLECTIONS = "collections";
	public static final String TOTALMEDIACOUNTS = "totalMediaCount";
	public static final String MULTIMEDIA = "multimedia";
	public static final String ADDITIONALMESSAGE = "additionalMessage";
	/**
	 * Extra entries in MimetypesFileTypeMap's format, added on every getMimeType call;
	 * setMimeTypes must have set this before any audio or video entry is built, or the loop in
	 * addMimeTypesToList has nothing to iterate.
	 */
	protected String[] mimeTypes;
	protected String defaultExtension;

	/**
	 * Extend the base class with additional meta tags, also depending on
	 * the media source (for Extended RSS)
	 */
	protected void buildFeedMetadata(Map model, SyndFeed feed, HttpServletRequest request) {
		Object obj  = this.fetchObject(model, request);
		Object metaInfo = model.get(META);
		Object collections = model.get(COLLECTIONS);
		Object mediaCount = model.get(TOTALMEDIACOUNTS);
		Object additionalMessage = model.get(ADDITIONALMESSAGE);
		String path = request.getScheme() + "://" + request.getServerName() + (request.getServerPort()==80?"":":"+request.getServerPort());
		// Title, link and self URI are set only when the model holds a collection list; meta must
		// then be a HashMap with an Integer "mgid", or the casts below throw.
		if (collections instanceof List){
			String url = path + request.getRequestURI() + "?" + request.getQueryString();
			url = UrlUtils.stripParameter(url, "rand"); //don't let the URL go in with the random attribute
			feed.setUri(url);
			SyndLink link = new SyndLinkImpl();
			link.setHref(url);
			link.setRel("self");
			List links = new ArrayList();
			links.add(link);
			feed.setLinks(links);
			// A positive mgid makes this a group feed, which wins over the collection list; zero
			// or less falls through to the collection-based titles.
			if (((Integer)((HashMap)metaInfo).get("mgid")).intValue() > 0){
				// We're gonna add a Media Group RSS
				feed.setTitle((String)((HashMap) metaInfo).get("groupName"));
				feed.setLink(ParameterManager.getWebAppServletContext(request) + "/view/group/" + (Integer)((HashMap)metaInfo).get("mgid"));
				feed.setDescription("Media count: " + mediaCount);
			}
			else if (collections instanceof List){
				List<MediaCollection> list = (List<MediaCollection>)collections;
				if (list.size() > 1){
					// We're gonna add a multiple Media Collection RSS
					String mcIds = "";
					String mcNames = "";
					for (MediaCollection mc: list){
						if (mcIds.length() != 0){
							mcIds += ",";
							mcNames += ", ";
						}
						mcIds += mc.getId();
						mcNames += mc.getCollectionName();
					}
					feed.setTitle("Multiple Collections: "+mcNames);
					feed.setLink(ParameterManager.getWebAppServletContext(request) + "?cic=" + mcIds);
					feed.setDescription((String)additionalMessage);
				}
				else if (list.size() != 0){
					// We're gonna add an RSS description and title for a single Media Collection source
					feed.setTitle(list.get(0).getCollectionName());
					feed.setLink(ParameterManager.getWebAppServletContext(request) + "/" + list.get(0).getId());
					feed.setDescription((String)additionalMessage);
				}
				else{
					// With an empty list, title, link and description come from localized messages
					// for this request.
					feed.setTitle(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_TITLE, request));
					feed.setLink(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_LINK, request));
					feed.setDescription(WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_DEFAULT_DESCRIPTION, request));
				}
			}
		}
		// The published date is computed only when the objects are an ArrayList, not just any
		// List.
		if (obj instanceof ArrayList){
			List<MediaResult> contentList = (ArrayList<MediaResult>) obj;
			// -1 means no timestamp found yet; the loop keeps the largest "_processedDateMilli"
			// value it can parse.
			long feedLastMod = -1;
			//set the feed level pubDate attribute if possible
			for (MediaResult mr: contentList){
					long lastMod = -1;
					// Results that are not LuceneMediaResult, and attributes that are missing or
					// not numeric, throw here; the catch leaves lastMod at -1 so that result is
					// ignored.
					try{
						LuceneMediaResult lmr = (LuceneMediaResult)mr;
						lastMod = Long.parseLong ((String)lmr.getAttributes().get("_processedDateMilli"));
					}
					catch(Exception e){
						//maybe not there
					}
					if (lastMod > feedLastMod){
						feedLastMod = lastMod;
					}
				
			}
			// If no result had a timestamp, including when the list is empty, the feed is dated
			// now.
			if (feedLastMod == -1){
				feedLastMod = System.currentTimeMillis();
			}
			feed.setPublishedDate(new Date(feedLastMod));
		}
	}

	protected List buildFeedEntries(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = request.getScheme() + "://" + request.getServerName() + (request.getServerPort()==80?"":":"+request.getServerPort());
		// Unlike the feed metadata, entry links include the context path.
		path += request.getContextPath();
		List entries = new ArrayList();
		Object obj = this.fetchObject(model, request);
		Object multimedia = model.get(MULTIMEDIA);
		Object metaInfo = model.get(META);
		// Entries are built only when the objects are a List; anything else returns an empty list.
		if (obj instanceof List) {
			List<MediaResult> contentList = (List<MediaResult>)obj;
		    for( MediaResult content: contentList ){
		    	long lastMod = -1;
		    	SyndEntry entry;
		    	entry = new SyndEntryImpl();
		    	Namespace mRssNS = Namespace.getNamespace("media", "http://search.yahoo.com/mrss/");
		    	List<Element> foreignMarkup = new ArrayList<Element>();
		    	List<Element> enclosures = new ArrayList<Element>();
		    	// Null elements fail instanceof and are skipped.
		    	if (content instanceof MediaResult){
		    		try{
		    			LuceneMediaResult lmr = (LuceneMediaResult)content;
		    			lastMod = Long.parseLong ((String)lmr.getAttributes().get("_processedDateMilli"));
		    		}
		    		catch(Exception e){
		    			//maybe not there
		    		}
		    		// An entry without a parseable timestamp is dated with the current time.
		    		if (lastMod == -1){
		    			lastMod = System.currentTimeMillis();
		    		}
		    		// Link and URI both point at the detail page for the item's identity.
		    		entry.setLink(path + "/servlet/detail/" + content.getIdentity().toString());
		    		entry.setUri(path + "/servlet/detail/" + content.getIdentity().toString());
		    		entry.setTitle(content.getDisplayName());
		    		entry.setPublishedDate(new Date(lastMod));
		    		foreignMarkup.add(new Element("title", mRssNS).setText(content.getDisplayName()));
		    		Element eContent = new Element("content",mRssNS);
		    		// Images get medium "image" and the size-2 URL. Video and audio take their URL
		    		// from the multimedia list, plus a content type. Anything else gets only the
		    		// size-2 URL, with no medium.
		    		if (content.isImage()){
		    			foreignMarkup.add(new Element("thumbnail",mRssNS).setAttribute("url",rssSupportedUrl(content.getUrlSize1(), request)));
		        		eContent.setAttribute("medium", "image");
		        		eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), request));
		    		}
		    		else if (content.isVideo() || content.isAudio()){
		    			foreignMarkup.add(new Element("thumbnail",mRssNS).setAttribute("url",rssSupportedUrl(content.getUrlSize1(), request)));
		    			// Medium is set only when the type string is exactly "VIDEO" or "AUDIO";
		    			// any other spelling leaves it unset even though isVideo or isAudio
		    			// matched.
		    			if (content.getMediaType().equals("VIDEO") || content.getMediaType().equals("AUDIO"))
		            		eContent.setAttribute("medium", content.getMediaType().toLowerCase());
		    			// The multimedia model entry must be a List of Media; if no item matches,
		    			// the URL is null and rssSupportedUrl turns it into "".
		    			eContent.setAttribute("url", rssSupportedUrl(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia), request));
		        		eContent.setAttribute("type", rssSupportedUrl(getMimeType(getUrlSourceFromMultimediaList(content.getIdentity().toString(), multimedia)), request));
		    		}
		    		else{
		    			foreignMarkup.add(new Element("thumbnail",mRssNS).setAttribute("url",rssSupportedUrl(content.getUrlSize1(), request)));
		        		eContent.setAttribute("url", rssSupportedUrl(content.getUrlSize2(), request));
		    		}
		    		foreignMarkup.add(eContent);
		    		entry.setForeignMarkup(foreignMarkup);
		    		SyndContent description = new SyndContentImpl();
		    		description.setType("text/html");
		    		Element body = new Element("p");
		    		Element img = new Element ("IMG");
		    		img.setAttribute("src", rssSupportedUrl(content.getUrlSize1(), request));
		    		body.addContent(img);
		    		// meta must be a HashMap here; "true" or "1", in any case, selects all field
		    		// values sorted by display order, and any other value selects the preview
		    		// values.
		    		String isFullData = (String)((HashMap)metaInfo).get("isFullData");
		        	List contents = null;
		    		if (isFullData != null && (isFullData.equalsIgnoreCase("true") || isFullData.equalsIgnoreCase("1"))){
		        		contents = content.getFieldValues();
		        		Collections.sort(contents, fieldValueDisplayOrderComparator);
		        	}
		        	else{
		        		contents = content.getPreviewFieldValues();
		        	}
		    		// Each field becomes a P with a bold "Label: " and the value in a SPAN, after
		    		// the thumbnail image.
		    		for (Object fieldValueObj : contents) {
		    			MediaFieldValue mfv = ((MediaFieldValue) fieldValueObj);
			    		Element p = new Element ("P");
		    			Element b = new Element("B");
		    			Element s = new Element("SPAN");
		    			p.addContent(b.setText(mfv.getField().getDisplayName() + ": "));
		    			// The value is unescaped before setText because JDOM escapes text on
		    			// output, so an entity such as &amp; comes out escaped once rather than
		    			// twice.
		    			p.addContent(s.setText(StringEscapeUtils.unescapeHtml(mfv.getValue().toString())));
			    		body.addContent(p);	    	    		
		    		}
       				XMLOutputter outputter = new XMLOutputter();
		    		// The serialized body becomes the text/html description of the entry.
		    		description.setValue(outputter.outputString(body));
		    		entry.setDescription(description);
		    		entries.add(entry);
		    	}
    		} 
		} 
		return entries;
	}
	
	/**
	 * Both build methods read the results through this method, so an override changes where both
	 * get them.
	 */
	protected Object fetchObject(Map model, HttpServletRequest request) {
		return model.get(OBJECTS_TO_CONVERT);
	}
	
	private String rssSupportedUrl(String path, HttpServletRequest request){
		if (path == null)
			return "";
		return (path.startsWith("/luna")?(request.getScheme() + "://" + request.getServerName() + (request.getServerPort()==80?"":":"+request.getServerPort()) + path):path);
	}
	
	//Finds the source URL of the media with the given id in the multimedia list
    private String getUrlSourceFromMultimediaList(String mid, Object multimedia){
      // Linear scan where the first match wins. LunaMedia identities are compared with equals,
      // ExternalMedia identities as strings ignoring case, and other Media types are skipped; null
      // is returned when nothing matches.
      for (Media  em: (List<Media>)multimedia) {
    	  if (em instanceof LunaMedia){
    		  LunaMedia lm = (LunaMedia)em;
    		  if (lm.getIdentity().equals(mid))
        		  return ((LunaMedia)em).getUrlSource();
    	  }
    	  else if (em instanceof ExternalMedia){
  			ExternalMedia emedia = (ExternalMedia)em;
  			if (emedia.getIdentity().toString().equalsIgnoreCase(mid)){
  				return emedia.getLargestUrlAvailable();
  			}
  		
    	  }
      }
      return null;
    }
	
	public void setMimeTypes(String mime)
	{
		// A null argument leaves the current mimeTypes unchanged; otherwise the comma-separated
		// list is split by ParsingUtils.
		if (mime != null) 
			mimeTypes = ParsingUtils.splitIgnoreCaseTrim(mime, ",");
	}

	/**
	 * Sets the default file extension.
	 */
	public void setDefaultExtension(String defaultExtension)
	{
		this.defaultExtension = defaultExtension;
	}
	
	/**
	 * A fresh map is built on every call and the type is chosen from the file name's extension;
	 * extensions the map does not know give its default type, application/octet-stream.
	 */
	private String getMimeType(String url){
		String filename = FileUtils.getFullMediaFileNameFromUrl(url, false);
		File f = new File(filename);
		MimetypesFileTypeMap mtftm = new MimetypesFileTypeMap();
		mtftm = addMimeTypesToList(mtftm);     
		return mtftm.getContentType(f); 
	}
	
	private MimetypesFileTypeMap addMimeTypesToList(MimetypesFileTypeMap mftm){
		for (String m: mimeTypes){
			mftm.addMimeTypes(m);
		}
		return mftm;
	}
	
	//Use this Comparator to sort FieldValues according to their Display Order
	private static Comparator fieldValueDisplayOrderComparator = 
		   new Comparator() {
		      // Sorts by ascending display order; equal orders return 0, so the stable
		      // Collections.sort keeps such fields in their original order.
		      public int compare(Object f1, Object f2) {
		    	  int d1 = ((MediaFieldValue)f1).getField().getDisplayOrder();
		    	  int d2 = ((MediaFieldValue)f2).getField().getDisplayOrder();
		        if (d1 < d2)
		        {
		          return -1;
		        } else if (d1 == d2)
		        {
		          return 0;
		        } else
		        {
		          return 1;
		        }
		      };
		    };
}
