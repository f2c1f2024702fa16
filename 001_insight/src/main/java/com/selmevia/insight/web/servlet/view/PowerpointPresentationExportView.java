/*
 * Exports a presentation's slides as a PowerPoint .ppt attachment using Apache POI HSLF.
 * renderMergedOutputModel reads the display name, presentation and slide list from the model,
 * builds a SlideShow and calls addSlide for each slide in sorted order. addSlide renders each
 * slide image to a JPEG in a temporary folder for this export, places the image on a POI slide and
 * collects its metadata into one text box. The folder is created under tempFolder and is deleted
 * after a successful write.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.SlideUtils;
import com.selmevia.insight.web.servlet.view.powerpoint.ImageExport;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.springframework.web.servlet.view.AbstractView;

public class PowerpointPresentationExportView extends AbstractView
{
    /**
     * Prefix of the metadata labels, numbered from 1 on each slide, e.g. "Image1", "Image2".
     */
    public static String METADATA_TITLE = "Image";

    Log log = LogFactory.getLog(PowerpointPresentationExportView.class);

    /**
     * Parent directory of the image folder made for each export, passed to
     * FileUtils.createTempFolder.
     */
    private String tempFolder;

    private int BORDER_WIDTH = 50;

    public PowerpointPresentationExportView()
    {
        setContentType("application/vnd.ms-powerpoint");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void renderMergedOutputModel(Map map, HttpServletRequest request,
            HttpServletResponse response)
    {
        String name = (String) map.get("displayName");
        Presentation presentation = (Presentation) map.get("presentation");
        List<Slide> slideList = (List<Slide>) map.get("slideList");

        // Without a slide list, nothing is written to the response.
        if (slideList == null)
            return;

        // An empty name becomes "slides"; it is then made a valid filename and stripped of spaces,
        // because it serves as both the folder name and the unquoted Content-Disposition filename.
        if ((name == null) || (name.equals("")))
        {
            name = "slides";
        }

        try
        {
            name = FileUtils.makeValidFilename(name, "_");
            name = name.replaceAll(" ", "");

            File presentationImageFolder = FileUtils.createTempFolder(name,
                    tempFolder);
            SlideShow ss = null;

            ss = new SlideShow();
            // Page size comes from the ImageExport constants, and addSlide derives each image
            // canvas from it.
            ss.setPageSize(new Dimension(
                    ImageExport.POI_3_01_DEFAULT_PAGE_WIDTH,
                    ImageExport.POI_3_01_DEFAULT_PAGE_HEIGHT));

            ImageExport iExport = new ImageExport(ss);

            // Sorts in place by natural order, so the list in the model is reordered too.
            Collections.sort(slideList);
            for (Slide s : slideList)
            {
                addSlide(ss, presentation, s, presentationImageFolder, iExport);
            }

            String presentationFilename = name + ".ppt";
            ServletOutputStream out = response.getOutputStream();
            response.setContentType(getContentType());
            response.addHeader("Content-Disposition", "attachment;"
                    + " filename=" + presentationFilename);
            ss.write(out);
            out.flush();

            // Clear up the temporary files.
            FileUtils.deleteFolderRecursive(presentationImageFolder);
        }
        catch (Exception e)
        {
            // Any failure is logged and rethrown wrapped in a RuntimeException.
            log.error("Couldn't write the presentation", e);
            throw new RuntimeException("Couldn't write the presentation", e);
        }
    }

    /**
     * Adds one POI slide: each SlideImage is scaled to the canvas computed from the presentation
     * and page size, written as a JPEG into the folder, added to the deck and anchored at its
     * derived position and panel size. Other SlideMedia types are skipped.
     */
    private void addSlide(SlideShow ss, Presentation presentation, Slide slide,
            File presentationImageFolder, ImageExport iExport)
            throws IOException
    {
        Dimension targetCansvasSize = SlideUtils.calculateSlideDimensions(
                presentation, ss.getPageSize().width, ss.getPageSize().height);
        org.apache.poi.hslf.model.Slide picSlide = ss.createSlide();

        List<SlideMedia> imageList = slide.getSlideImages();
        Collections.sort(imageList);

        SlideImageState derivedState = null;
        
        MetadataUnitList muList = new MetadataUnitList();
       
        // The label counter advances only for SlideImage entries, so labels stay consecutive.
        int i = 1;
        
        
        for (SlideMedia sMedia : imageList)
        {
            // A failing image is logged and skipped, and the rest of the slide still renders.
            try
            {
                if (sMedia instanceof SlideImage) 
                {
                	SlideImage img = (SlideImage)sMedia;
                	Media m = sMedia.getMedia();
                	iExport.addMetadata(METADATA_TITLE + i++, m, muList);
                	
                    derivedState = new SlideImageState(img,
                            targetCansvasSize.width, targetCansvasSize.height);

                    File imgFile = SlideUtils.processImage(derivedState,
                            presentationImageFolder);
                    int picIdx = ss.addPicture(imgFile, org.apache.poi.hslf.model.Picture.JPEG);

                    Picture pic = new Picture(picIdx);
                    picSlide.addShape(pic);

                    pic.setAnchor(new Rectangle(derivedState.getPosition().x,
                            derivedState.getPosition().y, derivedState
                                    .getPanelDimensions().width, derivedState
                                    .getPanelDimensions().height));               
                }

            }
            catch (MalformedURLException e)
            {
                log.error("Invalid URL: " + e.getLocalizedMessage());
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }
        
        // After all images, one text box carries the collected metadata, passing 0 and the page
        // height to addMetadataTextBox.
        iExport.addMetadataTextBox(picSlide, muList, 0, ss.getPageSize().height);

    }  
    
    public String getTempFolder()
    {
        return tempFolder;
    }

    public void setTempFolder(String tempFolder)
    {
        this.tempFolder = tempFolder;
    }
}
