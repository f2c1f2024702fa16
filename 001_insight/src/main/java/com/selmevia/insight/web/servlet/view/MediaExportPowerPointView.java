/*
 * Builds a PowerPoint slide show from the model's media and sends it to the client as a download.
 * exportImages creates a temp folder under the inherited tempFolder and downloads each media's
 * largest image into it through saveMediaToFolder. It adds one slide per image along with that
 * media's metadata, then writes the .ppt. The returned ImageExport carries the slide show, file
 * name and output folder to renderMergedOutputModel, which streams the slides and may then delete
 * the folder.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.WebUtils;
import com.selmevia.insight.web.servlet.view.powerpoint.ImageExport;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * A view to export images as a powerpoint.
 *
 */
public class MediaExportPowerPointView extends MediaExportView {

    public static String MEDIA_EXPORT_TITLE = "Image1";

    /**
     * Default Constructor which sets the Content Type to application/vnd.ms-powerpoint.
     */
    public MediaExportPowerPointView() {
        // The superclass constructor runs first and sets application/zip; this call replaces that
        // value, and getContentType supplies it to the response later.
        setContentType("application/vnd.ms-powerpoint");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The inherited validateHTTPMethod returns true, so this guard stops rendering only when a
        // subclass overrides it.
        boolean validMethod = validateHTTPMethod(request, response);

        if (!validMethod) {
            return;
        }

        ImageExport iExport = null;
        ServletOutputStream out = null;

        try {

            iExport = exportImages(model, request, response);

            out = response.getOutputStream();
            response.setContentType(getContentType());
            response.addHeader("Content-Disposition", "attachment; filename=\"" + iExport.getFileName() + "\"");
            iExport.getSlideShow().write(out);
            out.flush();

        } finally {

            // The nested try/finally runs the folder cleanup even when flushing or closing the
            // stream throws.
            try {

                if (out != null) {
                    out.flush();
                    out.close();
                }


            } finally {

                File folderPath = null;

                // No folder is deleted unless the ImageExport reports an output directory.
                if (iExport != null && iExport.getOutputDirectoryPath() != null) {
                    folderPath = new File(iExport.getOutputDirectoryPath());
                }

                // after closing the servlet output stream, make sure the directory is deleted.
                if (deleteZippedFile(model, request, response) && (folderPath != null && folderPath.exists())) {
                    FileUtils.deleteFolderRecursive(folderPath);
                }
            }
        }

    }

    /**
     * Builds the slide show from the media in the model.
     *
     * @param model    source of data
     * @param request  the request
     * @param response the response
     * @return an ImageExport with the contents of the export.
     */
    @SuppressWarnings("unchecked")
    protected ImageExport exportImages(Map model, HttpServletRequest request, HttpServletResponse response) {

        ImageExport iExport = new ImageExport();

        List<Media> mediaList = (List<Media>) model.get("mediaList");

        // An empty ImageExport is returned when there is no media, and also when the temp folder
        // cannot be created.
        if (mediaList == null || mediaList.size() == 0) {
            return iExport;
        }

        String displayName = (String) model.get("displayName");
        // Names shorter than six characters are replaced, so "maps" becomes "images" while
        // "photos" is kept; the result names both the folder and the .ppt.
        if (displayName == null || displayName.length() < 6) {
            displayName = "images";
        }

        displayName = FileUtils.makeValidFilename(displayName, "_");
        // Any spaces left after makeValidFilename are removed too.
        displayName = displayName.replaceAll(" ", "");

        File saveFolder = null;

        try {
            saveFolder = FileUtils.createTempFolder(displayName, tempFolder);
        } catch (IOException e) {
            log.error("FileUtils.createTempFolder(): " + e);
            return iExport;
        }

        MetadataUnitList muList = null;

        for (Media m : mediaList) {
            // A fresh MetadataUnitList is passed to both addMetadata and addSlide for this one
            // media, so each slide gets only its own metadata.
            muList = new MetadataUnitList();
            iExport.addMetadata(MEDIA_EXPORT_TITLE, m, muList);
            saveMediaToFolder(m, saveFolder, iExport, muList);
        }

        String pptFilePath = null;
        try {
            // deleteFolderContent runs on the folder before the .ppt is written into it; a failure
            // is only printed, and the ImageExport is still returned.
            if (saveFolder.exists()) {
                FileUtils.deleteFolderContent(saveFolder);
                iExport.writeSlideShow(saveFolder.getAbsolutePath(), displayName + ".ppt");
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }

        return iExport;

    }

    /**
     * Any exception is logged and this media gets no slide, while the caller goes on with the next
     * media.
     */
    public void saveMediaToFolder(Media m, File folder, ImageExport iExport, MetadataUnitList muList) {

        try {

            String urlString = getLargestSizeUrl(m);
            File file = new File(folder.getAbsolutePath(), FileUtils.getMediaFileNameFromUrl(urlString, FileUtils.getMediaFileExtensionFromUrl(urlString, supportedFileExtensions, defaultExtension)));

            WebUtils.saveUrlToFile(urlString, file);
            int maxWidth = 0;
            int maxHeight = 0;
            // LunaMedia carries its own maximum size; other media are measured by downloading and
            // decoding an image in getImageSize.
            if (m instanceof LunaMedia) {
                maxWidth = ((LunaMedia) m).getMaxWidth();
                maxHeight = ((LunaMedia) m).getMaxHeight();

            } else {
                int[] size = getImageSize(m);
                maxWidth = size[0];
                maxHeight = size[1];
            }
            iExport.addSlide(file, maxWidth, maxHeight, muList);


        } catch (Exception e) {
            log.error("saveMediaToFolder(): " + e);
        }
    }


    /**
     * Returns {width, height} of the image at urlSize3, or at the largest available URL when
     * urlSize3 is null or empty; the whole image is decoded only to read its size.
     */
    protected int[] getImageSize(Media media) throws IOException {
        String url = media.getUrlSize3();
        if (StringUtils.isEmpty(url)) {
            url = media.getLargestUrlAvailable();
        }
        BufferedImage image = ImageIO.read(new URL(url));
        int[] size = {image.getWidth(), image.getHeight()};
        return size;
    }

}
