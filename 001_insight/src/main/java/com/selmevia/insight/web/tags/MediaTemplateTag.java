/*
 * Builds the URL of a media template page for the media set on this tag, with a file extension
 * that tells the template which variant to render. constructUrl first derives the extension from
 * the media's kind and its source URLs. It then falls back to the largest available URL, and
 * finally to the media object itself. It appends the template directory, view, extension, group id
 * and optional view type as query parameters. The Spring message source used for the base URL is
 * fetched through the request's "rc" RequestContext.
 */
package com.selmevia.insight.web.tags;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class MediaTemplateTag extends BaseURLTag
{
	static final long serialVersionUID = 1282339093939012121L;

	protected static final String DEFAULT_FILE_EXTENSION = "default";
	protected static final String HTML_FILE_EXTENSION = "html";

	protected Media media;
	protected String templateDirectory;
	/**
	 * Passed to each FileUtils lookup as its default result; the checks below turn a "default"
	 * result into an empty string so the later fallbacks still run.
	 */
	protected String defaultFileExtension = DEFAULT_FILE_EXTENSION;
	protected String view;
	/**
	 * Passed to each lookup as the allowed extensions; when empty, both fallback steps below are
	 * skipped.
	 */
	protected String supportedFileExtensions;
	protected String sourceMediaGroupId;
	protected String viewType;
	protected Log log = LogFactory.getLog(getClass());

	@Override
	protected String constructUrl() {
		String toReturn = "";
		// Without a template directory nothing is built and the placeholder text at the end is
		// returned instead.
		if (StringUtils.isNotEmpty(templateDirectory)) {

			String extension = "";
			if (media instanceof LunaMedia) {
				log.debug("url:" + ((LunaMedia) media).getLargestUrlAvailable());

				// Book media skip URL parsing: sources that ArchiveBookManager reports as archive
				// media get "archiveBook", the others "book".
				if (media.getMediaType().equalsIgnoreCase("BOOK")) {
					log.debug(FileUtils.getFileExtension(((LunaMedia) media).getUrlSource()));
					String[] supportedFileExtensions = { "book" };
					if (!ArchiveBookManager.isArchiveMedia(((LunaMedia) media).getUrlSource())) {
						extension = "book";
					}
					else {
						extension = "archiveBook";
					}
				}
				else if (StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource())) {

					extension = FileUtils.getMediaFileExtensionFromUrl(((LunaMedia) media).getUrlSource(),
							supportedFileExtensions, defaultFileExtension);
					log.debug("* extension:" + extension);

					// Emptying the default result lets the fallback blocks below try the largest
					// available URL.
					if (extension == DEFAULT_FILE_EXTENSION) {
						extension = "";
					}
				}
			}
			else if (media instanceof ExternalMedia) {

				// the extension is taken from the "file" parameter of the archive URL
				if ("Archive".equals(((ExternalMedia) media).getMediaSource()) && media.isImage()) {
					String url = media.getLargestUrlAvailable();
					// For a URL ending "?id=7&file=a.tif&size=2", start points just past "file="
					// and end at the next "&", so "a.tif" is examined; with no later "&" the rest
					// of the URL is used.
					int startOfFileParam = url.indexOf("file=") + 5;
					int endOfFileParam = url.indexOf("&", startOfFileParam);
					if (endOfFileParam > -1) {
						extension = FileUtils.getMediaFileExtensionFromUrl(
								url.substring(startOfFileParam, endOfFileParam), supportedFileExtensions,
								defaultFileExtension);
					}
					else {
						extension = FileUtils.getMediaFileExtensionFromUrl(url.substring(startOfFileParam),
								supportedFileExtensions, defaultFileExtension);
					}
				}

				// TODO allow setting of JP2 types
				else if ("Luna".equals(((ExternalMedia) media).getMediaSource()) && media.isImage()) {
					// External Luna images get "jp2" directly, without any lookup.
					extension = "jp2";
				}
			}

			// First fallback, tried only when nothing above set an extension and supported
			// extensions are given: the largest available URL.
			if (media != null && StringUtils.isEmpty(extension)
					&& StringUtils.isNotEmpty(supportedFileExtensions)) {
				extension = FileUtils.getMediaFileExtensionFromUrl(media.getLargestUrlAvailable(),
						supportedFileExtensions, defaultFileExtension);
				log.debug("** extension:" + extension);

				if (extension == DEFAULT_FILE_EXTENSION) {
					extension = "";
				}
			}

			// Last fallback hands the whole media object to FileUtils, and its result is kept even
			// when it is the default.
			if (media != null && StringUtils.isEmpty(extension)
					&& StringUtils.isNotEmpty(supportedFileExtensions)) {
				extension = FileUtils.getMediaFileExtensionFromUrl(media, supportedFileExtensions,
						defaultFileExtension);
				log.debug("*** extension:" + extension);
			}
			
			// A null from the lookups becomes the literal "default", not the configurable
			// defaultFileExtension.
			if ( extension == null ){
				extension = DEFAULT_FILE_EXTENSION;
			}

			String appContext = getApplicationContext();
			HttpServletRequest request = getRequest();
			String domain = getSchemeAndDomain(request);

			// Assumes the view layer stored a Spring RequestContext under "rc"; without it the
			// next line throws NullPointerException.
			RequestContext rc = (RequestContext) request.getAttribute("rc");
			WebApplicationContext wac = rc.getWebApplicationContext();
			MessageSource ms = (MessageSource) wac.getBean("messageSource");

			toReturn = InsightWebUtils.constructMediaTemplateUrl(domain, appContext, ms);
			// Values are concatenated as they stand, so an unset view or group id appears in the
			// URL as the text "null".
			toReturn += "?" + ParameterManager.ParamNames.mediaTemplate + "=1";
			toReturn += "&" + ParameterManager.ParamNames.tpath + "=" + templateDirectory;
			toReturn += "&" + ParameterManager.ParamNames.view + "=" + view;
			toReturn += "&" + ParameterManager.ParamNames.ext + "=" + extension;
			toReturn += "&" + ParameterManager.ParamNames.mgid + "=" + sourceMediaGroupId;

			// The view type is optional and is added only when set.
			if (viewType != null) {
				toReturn += "&" + ParameterManager.ParamNames.viewType + "=" + viewType;
			}
		}
		else {
			toReturn = "???Missing Values for template url???";
		}

		return toReturn;
	}

	@Override
	protected String getMessage(MessageManager.MessageKeys messageKey) {
		return WebMessageManager.getMessage(messageKey, getRequest());
	}

	@Override
	protected HttpServletRequest getRequest() {
		return (HttpServletRequest) this.pageContext.getRequest();
	}

	/**
	 * Restores attributes so that a reused tag instance starts over; the group id and view type
	 * keep their previous values.
	 */
	@Override
	protected void resetFields() {
		media = null;
		templateDirectory = null;
		defaultFileExtension = DEFAULT_FILE_EXTENSION;
		view = null;
		supportedFileExtensions = null;
	}

	/* Getters & Setters */
	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public String getTemplateDirectory() {
		return templateDirectory;
	}

	public void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	public String getSupportedFileExtensions() {
		return supportedFileExtensions;
	}

	public void setSupportedFileExtensions(String supportedFileExtensions) {
		this.supportedFileExtensions = supportedFileExtensions;
	}

	public String getDefaultFileExtension() {
		return defaultFileExtension;
	}

	public void setDefaultFileExtension(String defaultFileExtension) {
		this.defaultFileExtension = defaultFileExtension;
	}

	public String getSourceMediaGroupId() {
		return sourceMediaGroupId;
	}

	public void setSourceMediaGroupId(String mgid) {
		this.sourceMediaGroupId = mgid;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}
	
	public String getViewType() {
		return viewType;
	}

	public void setViewType(String s) {
		this.viewType = s;
	}

}
