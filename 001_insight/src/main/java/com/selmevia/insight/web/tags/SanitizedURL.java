package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class SanitizedURL extends BaseURLTag {
		
	private static final long serialVersionUID = 1L;
	private String value = null;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		String url = "";
		String sort = "";
		try {
			if(value != null ){
				// Only these prefixes count as URLs; for example "title-,date+" is handled as a
				// sort list.
				if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("/"))
				{
					sort = UrlUtils.getParameter(value, ParameterManager.ParamNames.sort.toString());
					url = UrlUtils.stripParameter(value, ParameterManager.ParamNames.sort.toString());
				}
				else{
					sort = value;
				}
				
				if(!sort.isEmpty()){	
					sort = URLDecoder.decode(sort, "UTF-8");
				}
			}
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
		
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
		
		// url stays empty for a bare sort list or a null value, so only the sort string is
		// returned.
		if(url.isEmpty()){
			return sort;
		}
		
		url = UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), sort);
		
		// Parameters are validated only after the cleaned sort has been re-appended.
		url = InsightWebUtils.validateParameters(mcs, url);
		

		return url;
	}

}
