package com.selmevia.insight.web.servlet.view.powerpoint;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataTextBox;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnit;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Class that actually populates a PPT with slides contain content and metadata
 */
public class ImageExport {

    // default constants
    public static String FIELD_DATA = "Field Data";
    /**
     * Page size in points applied by the no-argument constructor; 792 x 612 is an 11 x 8.5 inch
     * landscape page at 72 points per inch.
     */
    public static int POI_3_01_DEFAULT_PAGE_WIDTH = 792;
    public static int POI_3_01_DEFAULT_PAGE_HEIGHT = 612;

    // class data
    protected SlideShow slideShow = null;

    /**
     * Captured once at construction; later slides are sized and centred against these values, not
     * the slide show's current page size.
     */
    protected int defaultPageWidth = 0;
    protected int defaultPageHeight = 0;

    /**
     * Running maxima over every text box built by addMetadataTextBox; they only grow and are never
     * reset.
     */
    protected int maxTextBoxWidth = 0;
    protected int maxTextBoxHeight = 0;

    protected String outputFilePath = null;
    protected String outputDirectoryPath = null;
    protected String fileName = null;

    public ImageExport(SlideShow s) {
        slideShow = s;

        // Reads the size the caller's slide show already has instead of imposing the default.
        defaultPageHeight = slideShow.getPageSize().height;
        defaultPageWidth = slideShow.getPageSize().width;
    }

    public ImageExport() {
        slideShow = new SlideShow();
        // The page size is set before it is read back, so the defaults below match the page that
        // gets written.
        slideShow.setPageSize(new Dimension(POI_3_01_DEFAULT_PAGE_WIDTH, POI_3_01_DEFAULT_PAGE_HEIGHT));

        defaultPageHeight = slideShow.getPageSize().height;
        defaultPageWidth = slideShow.getPageSize().width;
    }

    public SlideShow getSlideShow() {
        return slideShow;
    }

    public void addSlide(File file, int maxWidth, int maxHeight, MetadataUnitList metadataUnitList) throws IOException {
        // Create a slide in this slidesshow
        Slide slide = slideShow.createSlide();
        // add an image onto a slidet
        int idx = slideShow.addPicture(file, Picture.JPEG);

        // The picture refers to the slide show's picture store by the index returned from
        // addPicture, so the picture must be added before this shape is built.
        Picture pict = new Picture(idx);

        // Set new size. Assume top-left corner is at 0, 0
        Dimension iDimension = adjustImageSize(maxWidth, maxHeight, defaultPageWidth, defaultPageHeight);

        // Set image position
        int position[] = adjustImagePosition(iDimension.width, iDimension.height, this.defaultPageWidth, this.defaultPageHeight);
        // The anchor is page-centred using the default page size; the file is always registered as
        // JPEG whatever its real format.
        pict.setAnchor(new Rectangle(position[0], position[1], iDimension.width, iDimension.height));

        // add to slide
        slide.addShape(pict);

        // metadata info
        addMetadataTextBox(slide, metadataUnitList, 0, defaultPageHeight);
    }

    /**
     * Does nothing when the list is null. The text box is built first and only positioned
     * afterwards because its size is known only after buildText.
     */
    public void addMetadataTextBox(Slide slide, MetadataUnitList metadataUnitList, int x, int y) {
        // A text box is an independent object in the DOM very muc lake a picture is
        if (metadataUnitList != null) {
            MetadataTextBox mtb = addMetadata(slide, metadataUnitList);

            // track the largest text box seen so far, then position it
            Rectangle2D d = mtb.getBoxRectangle();
            // Casting to int truncates fractional sizes, so 120.9 points counts as 120.
            int currentBoxWidth = (int) d.getWidth();
            int currentBoxHeight = (int) d.getHeight();
            if (currentBoxWidth > maxTextBoxWidth) maxTextBoxWidth = currentBoxWidth;
            if (currentBoxHeight > maxTextBoxHeight) maxTextBoxHeight = currentBoxHeight;

            // Positioning is what attaches the shape to the slide; a box that is built but never
            // positioned does not appear.
            mtb.position(x, y);
        }
    }

    public int getMaxTextBoxWidth() {
        return maxTextBoxWidth;
    }

    public int getMaxTextBoxHeight() {
        return maxTextBoxHeight;
    }

    /**
     * Gets what the final page width and height will be after we "AutoFit" the text box into the page
     */
    public Dimension getEstimatedPageSize() {
        // The width is the wider of the page and the widest text box. The height stacks the
        // tallest text box under the page, matching addSlide placing metadata at y = page height.
        // Example: page 792 x 612, box 900 x 200 gives 900 x 812.
        int finalPageWidth = 0;
        if (maxTextBoxWidth > defaultPageWidth) {
            finalPageWidth = maxTextBoxWidth;
        } else {
            finalPageWidth = defaultPageWidth;
        }
        int finalPageHeight = defaultPageHeight + maxTextBoxHeight;
        return new Dimension(finalPageWidth, finalPageHeight);
    }

    public void writeSlideShow(String dirPath, String fName) throws IOException {

        // Assumes dirPath has no trailing separator. The stream is not closed if write throws.
        this.outputFilePath = dirPath + File.separator + fName;
        this.outputDirectoryPath = dirPath;
        this.fileName = fName;

        // Save new PPT
        OutputStream out = new FileOutputStream(this.outputFilePath);
        slideShow.write(out);
        out.close();
    }

    public String getOutputDirectoryPath() {
        return this.outputDirectoryPath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getOutputFilePath() {
        return this.outputFilePath;
    }

    /**
     * Only string values are supported, because each value is cast to String. Null or empty values
     * are skipped. The "Field Data" subtitle is still added when every value is skipped.
     */
    public void addMetadata(String title, Media m, MetadataUnitList muList) {
        MetadataUnit mu = new MetadataUnit();
        mu.setTitle(title);

        List<MediaFieldValue> fieldValueList = m.getFieldValues();
        if (fieldValueList != null) {
            mu.addSubtitle(FIELD_DATA);
            for (MediaFieldValue fv : fieldValueList) {
                if (fv.getValue() != null && StringUtils.isNotEmpty((String) fv.getValue())) {
                    mu.addFieldNameValue(fv.getField().getDisplayName(), (String) fv.getValue());
                }
            }
        }
        muList.addMetadataUnit(mu);
    }

    protected MetadataTextBox addMetadata(Slide slide, MetadataUnitList metadataUnitList) {
        // Each call builds a new text box for one slide; units are written in list order, each
        // unit's title, then its subtitles, then its name/value pairs.
        MetadataTextBox mtb = new MetadataTextBox(slideShow, slide);

        // go through each metadata unit
        for (MetadataUnit mu : metadataUnitList.getMetadataUnitList()) {
            if (mu.getTitle() != null) {
                mtb.addTitle(mu.getTitle());
            }

            // go through each metadata subtitle
            for (String st : mu.getSubtitles()) {
                mtb.addSubtitle(st);
            }
            // go through each fieldname, fieldvalue in the subtitle
            for (int i = 0; i < mu.getFeildNames().size(); i++) {
                // Entry [1] can be null if the value list is shorter than the name list.
                // MetadataTextBox turns a null value into an empty string.
                String[] v = mu.getFieldNameValue(i);
                mtb.addFieldNameValue(v[0], v[1]);
            }
        }

        // we can adjust the size if necessary..
        mtb.buildText(defaultPageWidth);
        return mtb;
    }

    /**
     * We only want to change the size if it is larger than the current page size. Done proportionally but if we happen to get a image dimension that is big "on both sides" then we have to take into account the page width to make
     * sure we comply and change the sie as if max width was less than page width and proportional to new size
     * 
     * Go through the logic after you understand the maxWidth vs page width decision inital algorithm
     */
    protected Dimension adjustImageSize(int maxWidth, int maxHeight, int pageWidth, int pageHeight) {
        // Stores the true adjustments until we know which side is greater(width or height)
        // then we swap appropriately and return
        int largerSideAdjustedLength = 0;
        // Works on the longer and shorter sides of the requested size, paired with the
        // same-orientation page sides.
        int largerSideMaxLength = 0;
        int smallerSideAdjustedLength = 0;
        int smallerSideMaxLength = 0;
        int largerSidePageLength = 0;
        int smallerSidePageLength = 0;

        // we know the origial values are the width and the height
        // - we need the large and smaller side since the page may have taller than longer dimensions, or vice versa
        if (maxWidth > maxHeight) {
            largerSideMaxLength = maxWidth;
            smallerSideMaxLength = maxHeight;
            largerSidePageLength = pageWidth;
            smallerSidePageLength = pageHeight;
        } else {
            largerSideMaxLength = maxHeight;
            smallerSideMaxLength = maxWidth;
            largerSidePageLength = pageHeight;
            smallerSidePageLength = pageWidth;
        }

        float initialR = 1;
        // First pass: when the longer side overflows its page side, that side is clamped and the
        // ratio is kept for the shorter side. Example: 1600 x 900 on 792 x 612 gives ratio 0.495
        // and 792 x 445.
        if (largerSideMaxLength > largerSidePageLength) {// etermine if we exceed the page width
            // we find new size based on the current max width
            // the value cast to a float is anotehr trick to guarantee our rounding turns out ok

            // the large initial adjustment has to happen so we have the remaining value available
            largerSideAdjustedLength = largerSidePageLength;
            // now we keep it proportional to the large side so we pick the most limiting facor
            initialR = ((float) largerSidePageLength) / largerSideMaxLength;
        } else {
            // the large adjustment is the one we insured is in the page so we know it is ok and need to use that val
            largerSideAdjustedLength = largerSideMaxLength;
        }

        // next getting the smaller side more properly
        smallerSideAdjustedLength = (int) (smallerSideMaxLength * initialR);
        // if both sides were really large even so we really have a 'smaller" side to consider to insure the contraining of
        // the page
        if (smallerSideAdjustedLength > smallerSidePageLength) {
            // Second pass: if the scaled shorter side still overflows, both sides are scaled again
            // so that the shorter side fits exactly. When width equals height, the sides are
            // treated as height-first.
            float nextR = ((float) smallerSidePageLength) / smallerSideAdjustedLength;

            // ... we now adjust it to the newly adjusted factor based unor the newly detrmiend scale
            smallerSideAdjustedLength = smallerSidePageLength;
            // Truncation to int can lose a point of proportion on each pass.
            largerSideAdjustedLength = (int) (largerSideAdjustedLength * nextR);
        }

        int adjustedWidth = 0;
        int adjustedHeight = 0;
        // Maps the longer and shorter sides back to width and height using the same test that
        // split them.
        if (maxWidth > maxHeight) {
            adjustedWidth = largerSideAdjustedLength;
            adjustedHeight = smallerSideAdjustedLength;
        } else {
            adjustedWidth = smallerSideAdjustedLength;
            adjustedHeight = largerSideAdjustedLength;
        }

        return new Dimension(adjustedWidth, adjustedHeight);
    }

    protected int[] adjustImagePosition(int adjustedWidth, int adjustedHeight, int pageWidth, int pageHeight) {
        int[] position = {0, 0};

        // set x position
        int xDiff = pageWidth - adjustedWidth;
        // Centres the image with integer division; an oversized image would get a negative offset.
        position[0] = xDiff / 2;

        // set y position
        int yDiff = pageHeight - adjustedHeight;
        position[1] = yDiff / 2;

        return position;
    }
}
