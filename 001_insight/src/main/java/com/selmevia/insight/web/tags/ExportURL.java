/*
 * Builds the relative export link for the object the page passes to setValue: a media group, an
 * external or Luna media item, or a search query string. constructUrl looks up the export page
 * path for the current request by message key. It prefixes the application context and appends
 * exactly one parameter: mgid, mid or q. The powerpoint flag only changes the group case,
 * switching it to the PowerPoint export page.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ExportURL extends BaseURLTag{
	
	protected MediaGroup group = null;
	protected String query = null;
	protected LunaMedia lunaMedia = null;
	protected ExternalMedia extMedia = null;
	protected boolean powerpoint = false; 


	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		
		// The cases are checked in a fixed order: group first, then external media, then Luna
		// media, then a non-empty query. The first match wins, and null is returned when none of
		// them is set.
		if (group != null) {
			String page = null;
			
			if(powerpoint) {
				page = WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_POWERPOINT_GROUP_URL, request);
			}
			else {
				page = WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_GROUP_URL, request);	
			}
			
			return UrlUtils.appendParameter(appContext + page, "mgid", group.getId());
		} 
		else if(extMedia != null) {
			String page = WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_DETAIL_URL, request);
			return UrlUtils.appendParameter(appContext + page, "mid", extMedia.getMediaId());
		}
		else if (lunaMedia != null) {
			String page = WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_DETAIL_URL, request);
			return UrlUtils.appendParameter(appContext + page, "mid", lunaMedia.getId());			
		} else if(!StringUtils.isEmpty(query)) {
			String page = WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_SEARCH_URL, request);
			return UrlUtils.appendParameter(appContext + page, "q", query);			
		}
		return null;
	}

	/**
	 * A value of any other type leaves the three object fields cleared, so constructUrl falls
	 * through to the query branch.
	 */
	public void setValue(Object value) {
		group = null;
		lunaMedia = null;
		extMedia = null;
		
		if (value instanceof MediaGroup) {
			group = (MediaGroup) value;
		} else if (value instanceof String) {
			query = (String) value;
		} else if (value instanceof LunaMedia) {
			lunaMedia = (LunaMedia) value;
		} else if(value instanceof ExternalMedia) {
			extMedia = (ExternalMedia)value;
		}
	}
	
	/**
	 * Should we point to the powerpoint export urls
	 * @param p
	 */
	public void setPowerpoint(String p) {
		// The test is case-sensitive: only the exact string true enables the PowerPoint pages, so
		// TRUE or yes leave powerpoint false.
		if(p.equals("true")) {
			powerpoint = true;
		}
		else {
			powerpoint = false;
		}
	}
	
}
