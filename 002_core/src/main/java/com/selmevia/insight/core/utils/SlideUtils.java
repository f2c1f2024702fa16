package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.logic.InsightFacade;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Slide helpers for presentations: the slide images a workspace request describes, the canvas a
 * presentation's aspect ratio gives on a page, and the JPEG of one placed image for export.
 */
public class SlideUtils {

	private static final Logger log = Logger.getLogger(SlideUtils.class);

	private static final String EXTERNAL_COLLECTION_ID = "DEFAULT~0~0";

	private static final int CONNECT_TIMEOUT = 30000;

	private static final int READ_TIMEOUT = 120000;

	private SlideUtils() {
	}

	/**
	 * Builds the slide images of a request. Each image's properties come as parameters named
	 * "&lt;prefix&gt;&lt;n&gt;.&lt;property&gt;" (or "_" in place of "."), e.g. "sip0.mediaId" and
	 * "sip0.slideId", set on a new SlideImage by name; images are in the order of n. The media of
	 * each image is loaded with the entity's credentials, or from the external library for the
	 * "DEFAULT~0~0" collection; it stays null when it cannot be loaded.
	 */
	public static List<SlideMedia> constrcutSlideFromRequest(HttpServletRequest request, String prefix,
			String lunaLibraryUrl, InsightFacade insight, Authenticable authenticable) {
		List<SlideMedia> toReturn = new ArrayList<SlideMedia>();
		// The prefix is matched literally; "sip12.caption" and "sip12_caption" both land at index
		// 12. An index too large for an int makes Integer.valueOf throw NumberFormatException.
		Pattern name = Pattern.compile("^" + Pattern.quote(prefix) + "(\\d+)[._](\\w+)$");
		// TreeMap orders by numeric index, so "sip10" comes after "sip2" and gaps in the numbering
		// are skipped.
		Map<Integer, Map<String, String[]>> images = new TreeMap<Integer, Map<String, String[]>>();

		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String parameter = (String) names.nextElement();
			Matcher m = name.matcher(parameter);
			if (m.matches()) {
				Integer index = Integer.valueOf(m.group(1));
				Map<String, String[]> properties = images.get(index);
				if (properties == null) {
					properties = new HashMap<String, String[]>();
					images.put(index, properties);
				}
				// When both "sip0.mediaId" and "sip0_mediaId" are sent, the one enumerated later
				// wins.
				properties.put(m.group(2), request.getParameterValues(parameter));
			}
		}

		for (Map<String, String[]> properties : images.values()) {
			SlideImage image = new SlideImage();
			try {
				// populate converts the String[] values to the property types; a failure skips
				// only this image, the others are still built.
				BeanUtils.populate(image, properties);
			} catch (Exception e) {
				log.error("Cannot read the slide image " + properties.keySet(), e);
				continue;
			}
			image.setMedia(loadMedia(image.getMediaId(), lunaLibraryUrl, insight, authenticable));
			toReturn.add(image);
		}
		return toReturn;
	}

	private static Media loadMedia(String mediaId, String lunaLibraryUrl, InsightFacade insight,
			Authenticable authenticable) {
		if (mediaId == null || insight == null || authenticable == null) {
			return null;
		}
		Media media = null;
		try {
			// Any failure is logged and falls through to the external lookup below, which may
			// still fill the media.
			media = insight.getMedia(authenticable.getCredentials(), mediaId, true);
		} catch (Exception e) {
			log.info("Cannot load the media " + mediaId + ": " + e);
		}
		// The external library is tried only when the normal lookup gave nothing and the id
		// belongs to the external collection.
		if (media == null && lunaLibraryUrl != null
				&& EXTERNAL_COLLECTION_ID.equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
			try {
				media = insight.getExternalMediaDetails(
						String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)), authenticable.getId(),
						lunaLibraryUrl, true);
			} catch (Exception e) {
				log.info("Cannot load the external media " + mediaId + ": " + e);
			}
		}
		return media;
	}

	/**
	 * The largest canvas of the presentation's aspect ratio (width:height) that fits the page,
	 * centred by the caller; without a ratio the whole page.
	 */
	public static Dimension calculateSlideDimensions(Presentation presentation, int pageWidth, int pageHeight) {
		if (presentation == null || presentation.getWidth() <= 0 || presentation.getHeight() <= 0) {
			return new Dimension(pageWidth, pageHeight);
		}
		// Example: a 16:9 presentation on a 1000x700 page gives 1000x563; on a 1000x500 page the
		// height 563 is too tall, so it becomes 889x500.
		double ratio = (double) presentation.getWidth() / presentation.getHeight();
		int width = pageWidth;
		int height = (int) Math.round(pageWidth / ratio);
		if (height > pageHeight) {
			height = pageHeight;
			width = (int) Math.round(pageHeight * ratio);
		}
		return new Dimension(width, height);
	}

	/**
	 * Downloads the largest image of the placed slide image, scales it to the panel it takes on
	 * the slide and writes it as a JPEG file in the folder.
	 */
	public static File processImage(SlideImageState state, File folder) throws IOException {
		SlideImage image = state.getSlideImage();
		Media media = image.getMedia();
		if (media == null || media.getLargestUrlAvailable() == null) {
			throw new IOException("The slide image has no media to export");
		}
		String url = media.getLargestUrlAvailable();

		BufferedImage source = readImage(url);
		if (source == null) {
			throw new IOException("No readable image at " + url);
		}

		Dimension panel = state.getPanelDimensions();
		// Each side falls back to the source size on its own when the panel lacks it or gives zero
		// or less.
		int width = panel != null && panel.width > 0 ? panel.width : source.getWidth();
		int height = panel != null && panel.height > 0 ? panel.height : source.getHeight();

		// TYPE_INT_RGB has no alpha, and drawing over white fills transparent pixels white before
		// the JPEG is written.
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(source, 0, 0, width, height, java.awt.Color.WHITE, null);
		} finally {
			// Disposing in finally releases the graphics context even when drawing throws.
			g.dispose();
		}

		String name = FileUtils.getFullMediaFileNameFromUrl(url, true);
		// createTempFile rejects a prefix of fewer than 3 characters, hence "img" in front of
		// short names; the generated suffix keeps names from clashing in the folder.
		File file = File.createTempFile((name.length() < 3 ? "img" + name : name) + "_", ".jpg", folder);
		// ImageIO.write returns false, rather than throwing, when it has no writer for the format.
		if (!ImageIO.write(target, "jpg", file)) {
			throw new IOException("No JPEG writer available");
		}
		return file;
	}

	private static BufferedImage readImage(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// Both timeouts are in milliseconds (30 s to connect, 120 s between reads), so a stalled
		// server cannot hang the export indefinitely.
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		InputStream in = connection.getInputStream();
		try {
			// ImageIO.read returns null when no reader recognises the data; processImage turns
			// that into an IOException.
			return ImageIO.read(in);
		} finally {
			in.close();
		}
	}
}
