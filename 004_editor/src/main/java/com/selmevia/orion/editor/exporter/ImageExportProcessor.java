/*
 * Exports the images of a collection's search results into one archive file. run() gathers the
 * media ids of the export's records, asks buildImagePath() for each one's download URL, resolution
 * size and archive file name, downloads the file into a temporary folder, adds it to the archive
 * and deletes the temporary copy. Media that fail along the way are logged and skipped, and the
 * final export status records whether any were skipped. setImageSize() must be called before
 * run(), because the chosen size drives which resolution buildImagePath() searches from.
 */
package com.selmevia.orion.editor.exporter;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.util.ArchiveWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Export processor for images
 */
public class ImageExportProcessor extends ExportProcessor {
	/**
	 * The option codes 100 to 102 lie above the resolution range 0 to MAX_RESOLUTION, so imageSize
	 * can hold either an option code or a resolution level.
	 */
	public static final int EXPORT_OPTION_JP2K = 100;
	public static final int EXPORT_OPTION_SOURCE = 101;
	public static final int EXPORT_OPTION_SUPPL = 102;
	public static final int MAX_RESOLUTION = 8;
	private static final Logger logger = Logger.getLogger(ImageExportProcessor.class);

	/**
	 * Either a resolution level or an EXPORT_OPTION code; with the default -1 an image (type 1)
	 * has no size to try, and buildImagePath() throws for it.
	 */
	private int imageSize = -1;
	private String tempDirPath = null;

	public ImageExportProcessor(Export export, Collection collection, User user, Editor inscribe, List<String> fieldList, List<String> sortFields) {
		super(export, collection, user, inscribe, fieldList, sortFields);
	}

	@Override
	public void run() {
		export.setStatus(1);
		stateChanged();
		boolean isMediaSkipped = false;
		try {
			File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()), export.getId(), export.getFilename());
			ArchiveWriter archive = new ArchiveWriter(expFile);
			tempDirPath = FileUtils.getTempDirectoryPath() + File.separator + "exports" + File.separator + export.getId();

			// Each value is either a single InscribeMedia or a List of them; values of any other
			// type add nothing to mediaList.
			LinkedHashMap<String, Object> ridToMidMap = getRecordAndMediaIds(export.getQuery(), collection, export.getSearchType(), export.getPageSize(), export
					.getOffset());

			List<String> mediaList = new ArrayList<>();
			for (Map.Entry<String, Object> entry : ridToMidMap.entrySet()) {
				Object v = entry.getValue();
				if (v instanceof InscribeMedia) {
					InscribeMedia im = (InscribeMedia) v;
					mediaList.add(String.valueOf(im.getMediaId()));
				} else if (v instanceof List) {
					List<InscribeMedia> ims = (List<InscribeMedia>) v;
					for (InscribeMedia im : ims) {
						mediaList.add(String.valueOf(im.getMediaId()));
					}
				}
			}

			for (String mid : mediaList) {
				MediaVo mediaXml = inscribe.getMediaXml(collection.getId(),mid, true);
				// Unlike the failures below, this case leaves isMediaSkipped unchanged, so it does
				// not affect the final status.
				if (mediaXml == null) {
					logger.error("Media not found: [" + mid + "] Check database table.");
					continue;
				}

				// build image path
				Object[] imagePathInfo = null;
				try {
					imagePathInfo = buildImagePath(collection, mediaXml, imageSize);
				} catch (Exception e) {
					logger.error(e.getMessage());
					isMediaSkipped = true;
					continue;
				}

				// Slot 0 is still null only when the media has no resolution files, since
				// buildImagePath() returns early in that case.
				if (imagePathInfo[0] == null) {
					logger.error("No resolution files for media: [" + mid + "]");
					isMediaSkipped = true;
					continue;
				}
				String imagePath = (String) imagePathInfo[0];
				int size = (Integer) imagePathInfo[1];
				String dstFilename = (String) imagePathInfo[2];

				logger.debug("Downloading image: " + imagePath);
				File derivative = new File(tempDirPath + "/" + dstFilename);

				// download image
				try {
					FileUtils.copyURLToFile(new URL(imagePath), derivative);
					// Larger sizes are followed by a longer pause: size 8 waits 500*(8-4) = 2000
					// ms, and sizes 4 and below do not wait at all.
					if (size > 4) {
						Thread.sleep(500*(size - 4));
					}
				} catch (FileNotFoundException fe) {
					logger.error("File does not exist: " + imagePath, fe);
					isMediaSkipped = true;
					continue;
				} catch (ConnectException ce) {
					logger.error("Could not connect to URL: " + imagePath, ce);
					isMediaSkipped = true;
					continue;
				} catch (Exception e) {
					logger.error("Could not download file: " + imagePath, e);
					isMediaSkipped = true;
					continue;
				}

				archive.addToArchive(derivative, dstFilename);

				export.count++;

				logger.debug("Deleting file from temp folder: " + derivative.getAbsolutePath());
				derivative.delete();
			}

			// The archive is closed before the folder is removed; File.delete() removes a
			// directory only if it is empty.
			archive.close();
			File t = new File(tempDirPath);
			if (t.exists()) {
				t.delete();
			}

			// The final status is set only if it is still 1: 5 when any media was skipped,
			// otherwise 2.
			if (export.getStatus() == 1) {
				if (isMediaSkipped) {
					export.setStatus(5);
				} else {
					export.setStatus(2);
				}
				stateChanged();
			}
		} catch (Exception e) {
			error();
			e.printStackTrace();
		}
	}

	/**
	 * Get full URL path to download a supplement file of the given media.
	 *
	 * @param collection
	 * @param mediaXml
	 * @param supplFilename
	 * @return the URL, or null if it could not be found
	 */
	public static String getSupplUrl(Collection collection, MediaVo mediaXml, String supplFilename) {
		// When several supplement files share the requested name, the loop keeps the URL of the
		// last one; any failure is logged and yields null.
		MediaService mediaService = new MediaService();
		String url = null;
		try {
			Media media = mediaService.getMediaById(collection.getId(), Long.parseLong(mediaXml.getId()));
			List<ImageResFile> supplFiles = mediaService.getSupplFiles(collection.getId(), Long.parseLong(mediaXml.getId()));
			if (media.getLps() != null) {
				for (ImageResFile supplFileInfo : supplFiles) {
					if (supplFileInfo.getResFileName().equals(supplFilename)) {
						url = media.getSupplFileUrl(supplFileInfo);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not obtain supplement file URL for: " + supplFilename, e);
		}

		return url;
	}

	/**
	 * Returns media image url,resolution size and destination filename to download
	 * <p/>
	 * newUrl = parsedUrls[0] resolution = (Integer)parsedUrls[1] fileName = (String)parsedurls[2];
	 */
	public static Object[] buildImagePath(Collection collection, MediaVo media, int imageSize) throws Exception {
		// Slot 0 holds the URL, slot 1 the resolution size as an Integer and slot 2 the
		// destination file name.
		Object[] imagePathInfo = new Object[3];
		int size = -1;
		boolean isValidPath = false;
		ImageResFile rf = null;
		List<ImageResFile> resFiles = media.getMediaInfoList();
		if (resFiles == null || resFiles.isEmpty()) {
			return imagePathInfo;
		}

		int mType = Integer.parseInt(media.getMediaType());
		// The loop decrements before its first try, so types 2, 3 and 5 start at size 2.
		if (mType == 2 || mType == 3 || mType == 5) {
			// always 3 for non-image (to make sure url is valid)
			size = 3;
		} else if (mType == 1) {
			// For example, imageSize 5 gives 6 here, so size 5 is tried first; JP2K and SOURCE
			// both start from MAX_RESOLUTION, 8.
			size = (imageSize == EXPORT_OPTION_JP2K || imageSize == EXPORT_OPTION_SOURCE ? MAX_RESOLUTION : imageSize) + 1;
		} else {
			throw new Exception("Not supported media type: ID:" + media.getId() + " File name: " + media.getFileName() + " Type: " + media.getMediaType());
		}

		// check to see if a valid path exists
		while (!isValidPath) {
			size--;
			imagePathInfo[0] = MediaVo.fillSpsInUrl(media.getUrlSize(size), collection);
			// A null URL moves on to the next lower size; once size falls below 0, no size from
			// the start down to 0 worked, and the exception names the requested size or option.
			if (imagePathInfo[0] == null || size < 0) {
				if (size < 0) {
					String text = String.valueOf(imageSize);
					if (imageSize == EXPORT_OPTION_JP2K) {
						text = "JP2K";
					} else if (imageSize == EXPORT_OPTION_SOURCE) {
						text = "Source";
					}
					throw new Exception("Could not find a valid image URL for: " + media.getFileName() + " size: " + text);
				}
				continue;
			}

			// Only the first resolution file with this size is checked; if its format does not fit
			// the request, the outer loop tries one size lower.
			for (ImageResFile res : resFiles) {
				if (res.getResolutionSize() == size) {
					rf = res;
					// need to make sure the resolution found fits the requested format
					if ( (rf.getFormat().equals("JP2") && imageSize == EXPORT_OPTION_JP2K) ||
							(rf.getFormat().equals("JPEG") && imageSize <= 4) ||
							((rf.getFormat().equals("JPEG") || rf.getFormat().equals("JP2")) && imageSize <= 8) ||
							(rf.getFormat().equals("SOURCE") && imageSize == EXPORT_OPTION_SOURCE) ||
							(mType != 1)
					) {
						isValidPath = true;
					}
					break;
				}
			}
		}

		// By now the loop has found a matching resolution file, so rf is not null here.
		if (imageSize == EXPORT_OPTION_JP2K && rf.getFormat().equals("JP2")) {
			imagePathInfo[0] += "&" + "extract" + "=0";
			imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName()) + ".jp2";
		} else if (imageSize == EXPORT_OPTION_SOURCE && rf.getFormat().equals("SOURCE") && media.getOriginalMediaId() == null) {
			// download if this img is not supplement file.
				imagePathInfo[2] = rf.getResFileName();
		} else if (size > 4) {
			// This is a JPEG derivative, we have to include some extra params in
			// order to get the correct image.
			imagePathInfo[0] += "&" + "width" + "=" + rf.getWidth() + "&" + "height" + "=" + rf.getHeight() + "&" + "x" + "=0" + "&" + "y" + "=0";
			// append missing destination resolution value
			imagePathInfo[0] += "&resolution=" + size;
			// The level counts from the other end of the resolution list, see calculateLevel().
			imagePathInfo[0] += "&" + "level" + "=" + calculateLevel(resFiles, size);
			imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName()) + ".jpg";
		} else if (mType == 1) {
			imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName()) + ".jpg";
		} else {
			imagePathInfo[2] = media.getFileName();
		}

		imagePathInfo[1] = size;

		return imagePathInfo;
	}

	private static int calculateLevel(List<ImageResFile> resFiles, int resolutionSize) {
		int level = 0;
		// For example, 9 resolution files including a SOURCE file and size 5 give 9 - 1 - 5 = 3,
		// then 2 after the SOURCE adjustment.
		level = resFiles.size() - 1 - resolutionSize;
        if(hasSource(resFiles)) {
            level--;
        }
		return level;
	}

	/**
	 * True if any resolution file has the format SOURCE; a null or empty list gives false.
	 */
	private static boolean hasSource(List<ImageResFile> resFiles) {
		if (resFiles != null && !resFiles.isEmpty()) {
			for (ImageResFile rf : resFiles) {
				if (rf.getFormat().equals("SOURCE")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Takes a resolution level or EXPORT_OPTION_JP2K / EXPORT_OPTION_SOURCE, and must be set
	 * before run() for image media to resolve.
	 */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}
}
