/*
 * Exports media as a folder of files whose path fetchFolder returns to CompressedFolderView, using
 * the content type application/zip. fetchFolder downloads each export URL into a new temp folder
 * and stops once the running byte total reaches maxExportBytes. It then writes a tab-separated
 * metadata .txt beside each exported media, and an _ERROR.txt records a cut-off export. An empty
 * string means nothing was exported. Subclasses reuse tempFolder, the extension settings and
 * getLargestSizeUrl.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.WebUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the export of files as a zip.
 *
 *
 */
public class MediaExportView extends CompressedFolderView {

    /**
     * Base directory under which createTempFolder makes each export's folder; setTempFolder
     * replaces it.
     */
    protected String tempFolder = "C:/projects/luna/lunaWorkFolder/";

    /**
     * Passed with defaultExtension to FileUtils when naming saved files.
     */
    protected String[] supportedFileExtensions;

    protected String defaultExtension;

    /**
     * Byte limit for one export; zero or a negative value turns the limit off.
     */
    protected long maxExportBytes = 0;


    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    public String getTempFolder(String tempFolder) {
        return tempFolder;
    }

    /**
     * Constructor which sets the content type to "application/zip".
     */
    public MediaExportView() {
        setContentType("application/zip");
    }

    /* (non-Javadoc)
     * @see com.selmevia.insight.web.servlet.view.CompressedFolderView#fetchFolder(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected String fetchFolder(Map model, HttpServletRequest request, HttpServletResponse response) {
        List<Object> mediaList = (List<Object>) model.get("mediaList");
        List<String> exportUrlList = (List<String>) model.get("exportUrlList");
        // The built list keeps mediaList's order, so index i of both lists refers to the same
        // item; non-Media entries get a null URL.
        if (exportUrlList == null && mediaList != null) { // a search export hands only the media: each at its largest size
            exportUrlList = new java.util.ArrayList<String>();
            for (Object o : mediaList) exportUrlList.add(o instanceof Media ? getLargestSizeUrl((Media) o) : null);
        }

        // This check runs after the URL list is handled, so an export that has URLs but no
        // mediaList still returns an empty string.
        if (mediaList == null || mediaList.size() == 0) {
            return "";
        }

        String displayName = (String) model.get("displayName");
        if (displayName == null || displayName.length() < 6) {
            displayName = "images";
        }

        displayName = FileUtils.makeValidFilename(displayName, "_");

        File saveFolder = null;

        try {
            saveFolder = FileUtils.createTempFolder(displayName, tempFolder);
        } catch (IOException e) {
            log.error("FileUtils.createTempFolder(): " + e);
            return "";
        }

        long currentByteCount = 0;
        int exportCount = 0;

        // Example with maxExportBytes 100 and downloads of 40, 50 and 30 bytes: the totals run 40,
        // 90, 120, so the third file is deleted, exportCount drops from 3 to 2, and _ERROR.txt
        // ends with "2 of 3 files exported." A failed download adds 0 bytes but is still counted.
        for (String url : exportUrlList) {
            currentByteCount += saveMediaToFolder(url, saveFolder);
            exportCount++;

            if (maxExportBytes <= 0 || currentByteCount < maxExportBytes) {
                continue;
            }

            //find the file that exceeded the allotment and delete it.
            String name = FileUtils.getFullMediaFileNameFromUrl(url, true) + FileUtils.getMediaFileExtensionFromUrl(url, supportedFileExtensions, defaultExtension);
            // The name is built the same way as in saveMediaToFolder(String, File), so it points
            // at the file just written.
            File toDelete = new File(saveFolder, name);
            if (toDelete.exists()) {
                toDelete.delete();
            }

            String msg = "This export may not be complete because the total size exceeds: " + org.apache.commons.io.FileUtils.byteCountToDisplaySize(maxExportBytes);
            log.error(msg);
            saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");

            msg = name + " and any subsequent files were deleted because the file size exceeded the limit.";
            log.error(msg);
            saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");

            exportCount--;
            msg = exportCount + " of " + exportUrlList.size() + " files exported.";
            log.error(msg);
            saveTextFileToFolder(msg, saveFolder, "_ERROR.txt");
            break;
        }


        // Metadata files are written only for the first exportCount items, which relies on
        // mediaList and the URL list sharing one order.
        for (int i = 0; i < mediaList.size() && i < exportCount; i++) {

            Object obj = mediaList.get(i);

            if (obj instanceof Media) {
                Media m = (Media) obj;
                // The .txt is named after a LunaMedia's source URL when set, else urlSize0, else
                // urlSize2; LuceneMediaResult uses the same order.
                String fn = m.getUrlSize2();
                if (m instanceof LunaMedia && ((LunaMedia) m).getUrlSource() != null) {
                    fn = ((LunaMedia) m).getUrlSource();
                } else if (m.getUrlSize0() != null) {
                    fn = m.getUrlSize0();
                }
                saveDataFileToFolder(m.getFieldValues(), saveFolder, FileUtils.getFullMediaFileNameFromUrl(fn, true) + ".txt");
            } else if (obj instanceof LuceneMediaResult) {
                LuceneMediaResult lmr = (LuceneMediaResult) obj;
                String fn = lmr.getUrlSize2();
                if (lmr.getUrlSource() != null) {
                    fn = lmr.getUrlSource();
                } else if (lmr.getUrlSize0() != null) {
                    fn = lmr.getUrlSize0();
                }
                saveDataFileToFolder(lmr.getFieldValues(), saveFolder, FileUtils.getFullMediaFileNameFromUrl(fn, true) + ".txt");
            }


        }

        return saveFolder.getAbsolutePath();
    }

    /* (non-Javadoc)
     * @see com.selmevia.insight.web.servlet.view.CompressedFolderView#validateHTTPMethod(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateHTTPMethod(HttpServletRequest request, HttpServletResponse response) {
        // Every HTTP method is accepted.
        return true;
    }

    @SuppressWarnings("unused")
    private String padToWidth(String s, char padChar, int width) {
        // Appends padChar until the length reaches width, so ("ab", '-', 4) gives "ab--"; longer
        // strings come back unchanged.
        StringBuffer sb = new StringBuffer(s);

        while (sb.length() < width) {
            sb.append(padChar);
        }

        return sb.toString();
    }

    /**
     * Returns the byte count from WebUtils.saveUrlToFile, or 0 on any exception, so a failed
     * download does not stop the export.
     */
    public long saveMediaToFolder(String urlString, File folder) {

        try {

            File file = new File(folder.getAbsolutePath(), FileUtils.getFullMediaFileNameFromUrl(urlString, true) +
                    FileUtils.getMediaFileExtensionFromUrl(urlString, supportedFileExtensions, defaultExtension));
            return WebUtils.saveUrlToFile(urlString, file);

        } catch (Exception e) {
            log.error("saveMediaToFolder(): " + e + " (url: " + urlString + ")");
        }
        return 0;
    }

    public void saveDataFileToFolder(List<MediaFieldValue> fieldValueList, File folder, String filename) {

        File txtFile = new File(folder, filename);

        try {

            // Each field becomes one UTF-8 line holding the display name, a tab and the value.
            Writer out = new OutputStreamWriter(new FileOutputStream(txtFile), Charset.forName("UTF-8").newEncoder());

            for (MediaFieldValue fv : fieldValueList) {
                out.write(fv.getField().getDisplayName() + "\t" + fv.getValue() + "\n");
            }

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void saveTextFileToFolder(String text, File folder, String filename) {

        File txtFile = new File(folder, filename);

        try {

            // Opened in append mode, so repeated calls add CRLF-ended lines to the same file.
            Writer out = new OutputStreamWriter(new FileOutputStream(txtFile, true), Charset.forName("UTF-8").newEncoder());

            out.write(text + "\r\n");

            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    protected String getLargestSizeUrl(Media m) {
        return m.getLargestUrlAvailable();
    }

    /**
     * Cuts the query string, so "a/b.jpg?x=1" gives "a/b.jpg"; a URL with no '?' or one starting
     * with '?' is returned as is.
     */
    protected String stripParameters(String url) {
        int index = StringUtils.indexOf(url, '?');
        String toReturn = url;

        if (index > 0) {
            toReturn = StringUtils.substring(url, 0, index);
        }

        return toReturn;
    }

    public void setSupportedFileExtensions(String sfe) {
        // A null argument keeps the current array; otherwise ParsingUtils splits the string on
        // commas.
        if (sfe != null) {
            supportedFileExtensions = ParsingUtils.splitIgnoreCaseTrim(sfe, ",");
        }
    }


    public void setDefaultExtension(String defaultExtension) {
        this.defaultExtension = defaultExtension;
    }

    public void setMaxExportBytes(long maxExportBytes) {
        this.maxExportBytes = maxExportBytes;
    }
}
