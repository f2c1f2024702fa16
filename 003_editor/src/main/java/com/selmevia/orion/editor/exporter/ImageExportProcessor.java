/*
 * Runs one export: it gathers the media ids of the records matched by the export's query, turns
 * each into a download URL and file name through buildImagePath, downloads the file into a temp
 * folder for this export, and adds it to the export's archive. The image size set through
 * setImageSize steers which resolution or format buildImagePath looks for. The export's status
 * moves from 1 while running to 2 on success, 5 when some media were skipped, or through error()
 * when the run fails outside the per-media handling. getSupplUrl separately resolves the URL of a
 * named supplement file.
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

public class ImageExportProcessor extends ExportProcessor {
	/**
	 * Option codes passed as imageSize in place of a resolution size; they lie above
	 * MAX_RESOLUTION, so they never equal a real size.
	 */
	public static final int EXPORT_OPTION_JP2K = 100;
	public static final int EXPORT_OPTION_SOURCE = 101;
	public static final int EXPORT_OPTION_SUPPL = 102;
		
	/**
	 * Highest resolution size; the JP2K and source options begin their search here.
	 */
	public static final int MAX_RESOLUTION = 8;

	private static final Logger logger = Logger
			.getLogger(ImageExportProcessor.class);

	/**
	 * Stays -1 until setImageSize is called; with -1, an image of type 1 finds no size and is
	 * skipped.
	 */
	private int imageSize = -1;
	private String tempDirPath = null;

	// --------------------------------------------------------------------------------------------------------------
	// Constructors BEGIN
	// --------------------------------------------------------------------------------------------------------------

	public ImageExportProcessor(Export exp, Collection collection, User user,
			Editor inscribe, List<String> fieldList, List<String> sortFields) {
		super(exp, collection, user, inscribe, fieldList, sortFields);
	}

	// --------------------------------------------------------------------------------------------------------------
	// Constructors END
	// --------------------------------------------------------------------------------------------------------------

	/**
	 * Downloads the media of every exported record into a temp folder and adds
	 * each file to the export archive. Media that cannot be found, resolved or
	 * downloaded are skipped, and the export then ends with a warning status.
	 */
	@Override
	public void run() {
		// Status 1 marks the run as in progress; the final status is written only while it is
		// still 1, so a different status set during the run is kept.
		export.setStatus(1);
		stateChanged();

		boolean isMediaSkipped = false;

		try {
			File expFile = inscribe.getRepository().getExportFile(
					new LunaCollectionId(export.getCollectionId()),
					export.getId(), export.getFilename());
			ArchiveWriter archive = new ArchiveWriter(expFile);
			// The folder is keyed by the export id, so each export downloads into its own folder.
			tempDirPath = FileUtils.getTempDirectoryPath() + File.separator
					+ "exports" + File.separator + export.getId();
			// Each value is either one InscribeMedia or a list of them; any other value type is
			// ignored, and the map's insertion order sets the download order.
			LinkedHashMap<String, Object> ridToMidMap = inscribe
					.getRecordAndMediaIds(user, export.getQuery(), collection,
							export.getSearchType(), export.getPageSize(),
							export.getOffset(), sortFields);

			List<String> mediaList = new ArrayList<String>();
			for (Map.Entry<String, Object> entry : ridToMidMap.entrySet()) {
				Object v = entry.getValue();
				if (v instanceof InscribeMedia) {
					InscribeMedia im = (InscribeMedia) v;
					mediaList.add(String.valueOf(im.getMediaId()));
				} else if (v instanceof List) {
					@SuppressWarnings("unchecked")
					List<InscribeMedia> ims = (List<InscribeMedia>) v;
					for (InscribeMedia im : ims) {
						mediaList.add(String.valueOf(im.getMediaId()));
					}
				}

			}

			for (String mid : mediaList) {
				MediaVo mediaVo = null;

				// Without a user, the lookup takes the overload that has no user or super-admin
				// arguments.
				if (user == null) {
					mediaVo = inscribe.getMediaXml(collection.getId(), mid,
							true);
				} else {
					mediaVo = inscribe.getMediaXml(collection.getId(), mid,
							true, user, inscribe.isInSuperAdminList(user));
				}

				// A missing media is only logged; it does not set isMediaSkipped, so it does not
				// change the final status.
				if (mediaVo == null) {
					logger.error("Media not found:" + " [" + mid + "]"
							+ " Check database table.");
					continue;
				}

				Object[] imagePathInfo = null;

				// Get the URL of the image.
				try {
					imagePathInfo = buildImagePath(collection, mediaVo,
							imageSize);
					// buildImagePath returns an all-null array when the media has no resolution
					// files; turning that into an exception logs it and marks the media as
					// skipped.
					if (imagePathInfo[1] == null) {
						throw new Exception("No resolution files for media: " + mid);
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
					isMediaSkipped = true;
					continue;
				}

				String imagePath = (String) imagePathInfo[0];
				int size = (Integer) imagePathInfo[1];
				String dstFilename = (String) imagePathInfo[2];

				logger.debug("Downloading image: " + imagePath);

				File derivative = new File(tempDirPath + "/" + dstFilename);

				try {
					FileUtils.copyURLToFile(new URL(imagePath), derivative);

					// Pause longer after larger images before the next request
					if (size > 4) {
						// The pause grows with the resolution size: size 5 waits 500 ms and size 8
						// waits 2000 ms, while sizes up to 4 do not wait.
						Thread.sleep(500 * (size - 4));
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
				logger.debug("Deleting file from temp folder: "
						+ derivative.getAbsolutePath());
				// Deleting each file after archiving leaves the temp folder empty, which
				// File.delete needs in order to remove the folder afterwards.
				derivative.delete(); // remove the temp file
			}

			archive.close();

			File t = new File(tempDirPath);
			if (t.exists()) {
				t.delete();
			}

			if (export.getStatus() == 1) {
				if (isMediaSkipped) {
					export.setStatus(5);
				} else {
					export.setStatus(2);
				}

				stateChanged();
			}
		} catch (Exception e) {
			// Reached when the archive, the id lookup or closing the archive fails; per-media
			// failures never get here because they continue the loop.
			error();
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full URL of a requested supplement file.
	 * 
	 * @param collection
	 *            The collection of the media.
	 * @param mediaXml
	 *            The MediaXml representing the current media being exported.
	 * @param supplFilename
	 *            The file name of the requested supplement file.
	 * @return URL of the requested supplement file, or null if it could not be
	 *         found.
	 */
	public static String getSupplUrl(Collection collection, MediaVo mediaXml,
			String supplFilename) {
		@SuppressWarnings("deprecation")
		MediaService mediaService = new MediaService();
		// Stays null when the media has no LPS, when no supplement file has this name, or when the
		// lookup throws; if several files match, the last match wins.
		String url = null;

		try {
			Media media = mediaService.getMediaById(collection.getId(),
					Long.parseLong(mediaXml.getId()));
			List<ImageResFile> supplFiles = mediaService.getSupplFiles(
					collection.getId(), Long.parseLong(mediaXml.getId()));

			if (media.getLps() != null) {
				for (ImageResFile supplFileInfo : supplFiles) {
					if (supplFileInfo.getResFileName().equals(supplFilename)) {
						url = media.getSupplFileUrl(supplFileInfo);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not obtain supplement file URL for: "
					+ supplFilename, e);
		}

		return url;
	}

	/**
	 * Builds the download URL of a media file.
	 * 
	 * @param collection
	 *            The collection of the media.
	 * @param media
	 *            The MediaXml representing the current media being exported.
	 * @param imageSize
	 *            The resolution to select, or EXPORT_OPTION_JP2K /
	 *            EXPORT_OPTION_SOURCE.
	 * @return An array of the URL, the resolution size and the destination
	 *         file name. The entries are null if the media has no resolution
	 *         files.
	 */
	public static Object[] buildImagePath(Collection collection,
			MediaVo media, int imageSize) throws Exception {
		// Slot 0 holds the URL, slot 1 the chosen resolution size as an Integer, and slot 2 the
		// destination file name.
		Object[] imagePathInfo = new Object[3];
		int size = -1;
		boolean isValidPath = false;
		ImageResFile rf = null;
		List<ImageResFile> resFiles = media.getMediaInfoList();
		if (resFiles == null || resFiles.isEmpty()) {
			return imagePathInfo;
		}

		// A media type that is not numeric throws NumberFormatException, which reaches the caller.
		int mType = Integer.parseInt(media.getMediaType());

		// Types 2, 3 and 5 start at 3 without the increment, so their first lookup is size 2; for
		// type 1, imageSize 4 becomes 5 and the first lookup is 4.
		if (mType == 2
				|| mType == 3
				|| mType == 5) {
			size = 3;
		} else if (mType == 1) {

			switch (imageSize) {
			case EXPORT_OPTION_JP2K:
			case EXPORT_OPTION_SOURCE:
				size = MAX_RESOLUTION;
				break;
			default:
				size = imageSize;
				break;
			}
			++size; // the loop decrements before the first lookup
		} else {
			throw new Exception("Not supported media type:" + " ID:"
					+ media.getId() + " File name: " + media.getFileName()
					+ " Type: " + media.getMediaType());
		}

		// Each pass lowers the size by one; a null URL, or a size whose first file fails the
		// format rules, moves on to the next lower size, and going below 0 throws with the option
		// shown as JP2K, Source or its number.
		while (!isValidPath) {
			size--;
			imagePathInfo[0] = MediaVo
					.fillSpsInUrl(media.getUrlSize(size), collection);

			if (imagePathInfo[0] == null || size < 0) {
				if (size < 0) {
					String text = String.valueOf(imageSize);
					if (imageSize == EXPORT_OPTION_JP2K) {
						text = "JP2K";
					} else if (imageSize == EXPORT_OPTION_SOURCE) {
						text = "Source";
					}
					throw new Exception("Could not find a valid image URL for: "
							+ media.getFileName() + " size: " + text);
				}
			} else {
				// Only the first file of this size is checked, because the loop breaks after it
				// whether or not it qualifies; for example, a JP2K request skips sizes whose file
				// is JPEG until it reaches a JP2 file.
				for (ImageResFile res : resFiles) {
					if (res.getResolutionSize() == size) {
						rf = res;
						if (rf.getFormat().equals("JP2")
								&& imageSize == EXPORT_OPTION_JP2K) {
							isValidPath = true;
						} else if (rf.getFormat().equals(
								"JPEG")
								&& imageSize <= 4) {
							isValidPath = true;
						} else if ((rf.getFormat().equals(
								"JPEG") || rf.getFormat()
								.equals("JP2"))
								&& imageSize <= MAX_RESOLUTION) {
							isValidPath = true;
						} else if (rf.getFormat().equals(
								"SOURCE")
								&& imageSize == EXPORT_OPTION_SOURCE) {
							isValidPath = true;
						} else if (mType != 1) {
							isValidPath = true;
						}
						break;
					}
				}
			}
		}

		// rf is set here, because the loop ends only after a file of the current size has been
		// accepted.
		if (imageSize == EXPORT_OPTION_JP2K
				&& rf.getFormat().equals("JP2")) {
			imagePathInfo[0] += "&" + "extract" + "=0";
			imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName())
					+ ".jp2";
		} else if (imageSize == EXPORT_OPTION_SOURCE
				&& rf.getFormat().equals("SOURCE")
				&& media.getOriginalMediaId() == null) {
			imagePathInfo[2] = rf.getResFileName();
		} else if (size > 4) {
			// Sizes above 4 request the whole image as a region at full width and height, together
			// with the resolution and the level from calculateLevel.
			imagePathInfo[0] += "&" + "width" + "=" + rf.getWidth() + "&"
					+ "height" + "=" + rf.getHeight() + "&" + "x" + "=0&"
					+ "y" + "=0";
			imagePathInfo[0] += "&resolution=" + size;
			imagePathInfo[0] += "&" + "level" + "="
					+ calculateLevel(resFiles, size);

			// Assumes all other images to be JPEGs
			imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName())
					+ ".jpg";
		} else {
			if (mType == 1) {
				imagePathInfo[2] = FilenameUtils.getBaseName(media.getFileName())
						+ ".jpg";
			} else {
				imagePathInfo[2] = media.getFileName();
			}
		}

		imagePathInfo[1] = size;

		return imagePathInfo;
	}

	private static int calculateLevel(List<ImageResFile> resFiles,
			int resolutionSize) {

		// Counts down from the end of the list: 9 files and size 6 give 9 - 1 - 6 = 2, and a
		// SOURCE file among them lowers this to 1.
		int level = resFiles.size() - 1 - resolutionSize;

		if (hasSource(resFiles)) {
			--level;
		}

		return level;
	}

	/**
	 * True when any file has the format SOURCE; a null or empty list gives false.
	 */
	private static boolean hasSource(List<ImageResFile> resFiles) {

		if (resFiles == null || resFiles.isEmpty()) {
			return false;
		}

		for (ImageResFile rf : resFiles) {
			if (rf.getFormat().equals("SOURCE")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes a resolution size from 0 to MAX_RESOLUTION or one of the option codes, and must be set
	 * before run.
	 */
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

}
