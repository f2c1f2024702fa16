package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.LunaMedia;
import com.talrabex.insight.server.ImageFile;

import java.util.List;

/**
 * Fills a media's per-size URLs, its largest size, level and format, and its media type from the
 * image files the image server or the search index lists for it.
 */
public class ImageInfoUtils {

	/**
	 * Only resolutions 0 to 8 have a URL setter; files of other resolutions are skipped.
	 */
	private static final int MAX_RESOLUTIONS = 9;

	private ImageInfoUtils() {
	}

	/**
	 * Each image file gives the URL of its resolution (0 to 8; a later file of the same
	 * resolution replaces an earlier one); the file of the highest resolution gives the media's
	 * maximum width, height, level and format, and the media type when the media has none yet.
	 */
	public static void populateMediaImageData(LunaMedia media, List<ImageFile> imageFiles) {
		if (media == null || imageFiles == null) {
			return;
		}
		ImageFile largest = null;
		for (ImageFile file : imageFiles) {
			if (file == null) {
				continue;
			}
			int resolution = file.getResolution();
			if (resolution < 0 || resolution >= MAX_RESOLUTIONS) {
				continue;
			}
			setUrl(media, resolution, file.URL);
			// With >=, a later file of the same top resolution also becomes the largest, matching
			// the URL it left set.
			if (largest == null || resolution >= largest.getResolution()) {
				largest = file;
			}
		}
		if (largest != null) {
			media.setMaxLevel(largest.getResolution());
			// Without an image size, the maximum width and height keep their earlier values.
			if (largest.imageSize != null) {
				media.setMaxWidth(largest.imageSize.width);
				media.setMaxHeight(largest.imageSize.height);
			}
			media.setFormat(largest.format);
			// A media type already set is kept, and a type of 0 or less is never set.
			if (media.getMediaType() == null && largest.getMediaType() > 0) {
				media.setMediaType(ImageFile.getMediaTypeToString(largest.getMediaType()));
			}
		}
	}

	private static void setUrl(LunaMedia media, int resolution, String url) {
		switch (resolution) {
		case 0:
			media.setUrlSize0(url);
			break;
		case 1:
			media.setUrlSize1(url);
			break;
		case 2:
			media.setUrlSize2(url);
			break;
		case 3:
			media.setUrlSize3(url);
			break;
		case 4:
			media.setUrlSize4(url);
			break;
		case 5:
			media.setUrlSize5(url);
			break;
		case 6:
			media.setUrlSize6(url);
			break;
		case 7:
			media.setUrlSize7(url);
			break;
		// Only 8 reaches here, since the caller passes 0 to 8.
		default:
			media.setUrlSize8(url);
			break;
		}
	}
}
