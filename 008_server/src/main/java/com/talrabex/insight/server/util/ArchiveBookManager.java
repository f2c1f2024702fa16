package com.talrabex.insight.server.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the page structure of a book held by the Internet Archive (from the item's metadata and its
 * scan data file) and builds the URLs of its page images.
 */
public class ArchiveBookManager extends BookManager
{
    private static final Logger log = Logger.getLogger(ArchiveBookManager.class);

    /** Where the Internet Archive is reached. */
    protected static final String ARCHIVE_BASE_URL = "https://archive.org";

    /** The path, on an item's server, of the page image service. */
    protected static final String PAGE_IMAGE_SERVICE = "/BookReader/BookReaderImages.php";

    /** The book's details, filled by {@link #processArchiveBook}. */
    private final Map<String, Object> bookProperties = new HashMap<String, Object>();

    /**
     * Returns the identifier of the Archive item a URL points to (the path part after
     * "/details/", "/stream/", "/download/" or "/embed/"), or null.
     */
    protected static String getArchiveIdentifier(String bookUrl)
    {
        if (!isArchiveMedia(bookUrl)) {
            return null;
        }
        try {
            // The path starts with "/", so the first part is empty. For "/details/abc/page" the
            // parts are "", "details", "abc", "page", which gives "abc". The loop stops one short
            // of the end, so a keyword in the last part has no identifier.
            String[] parts = new URL(bookUrl.trim()).getPath().split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                if (parts[i].equals("details") || parts[i].equals("stream") || parts[i].equals("download") || parts[i].equals("embed")) {
                    // A doubled slash, as in "/details//abc", yields an empty part and so null.
                    return (parts[i + 1].length() > 0 ? parts[i + 1] : null);
                }
            }
        }
        catch (IOException exc) {
            log.warn("Not a valid Archive URL: " + bookUrl);
        }
        return null;
    }

    /** Returns the URL of the Archive page that describes the book. */
    public static String getBookDetailsUrl(String bookUrl)
    {
        String identifier = getArchiveIdentifier(bookUrl);
        // A URL without an Archive identifier is returned unchanged.
        return (identifier == null ? bookUrl : ARCHIVE_BASE_URL + "/details/" + identifier);
    }

    /** Returns the book URL set to open the book reader at the given page (counted from 0). */
    public static String setPageInUrl(String bookUrl, int page)
    {
        String url = bookUrl;
        // Anything after '#' is dropped, so an earlier page fragment is replaced.
        // "…/details/abc#page/n3" with page 5 gives "…/details/abc#page/n5".
        if (url.indexOf('#') > -1) {
            url = url.substring(0, url.indexOf('#'));
        }
        return url + "#page/n" + page;
    }

    /**
     * Reads the details of the book the URL points to: the item's metadata, then its scan data (kept
     * in the temporary folder while it is read). Returns true if the details were read; they are then
     * available from {@link #getBookProperties()}.
     *
     * @param bookUrl The Archive URL of the book.
     * @param tempFolder The folder for downloaded files (the system's temporary folder if null).
     * @param refresh Download the scan data again even if an earlier copy is in the temporary folder.
     * @param keepTempFiles Keep the downloaded scan data in the temporary folder for later calls.
     */
    public boolean processArchiveBook(String bookUrl, String tempFolder, boolean refresh, boolean keepTempFiles) throws Exception
    {
        // The details are cleared first, so a failed call leaves nothing of a previously read
        // book.
        bookProperties.clear();
        String identifier = getArchiveIdentifier(bookUrl);
        if (identifier == null) {
            log.warn("No Archive item in the book URL " + bookUrl);
            return false;
        }
        String encodedId = URLEncoder.encode(identifier, "UTF-8");

        JSONObject item = new JSONObject(readUrl(ARCHIVE_BASE_URL + "/metadata/" + encodedId));
        String server = item.optString("server", null);
        String dir = item.optString("dir", null);
        // An item without a server or folder cannot serve page images, so it is treated as
        // missing.
        if (server == null || dir == null) {
            log.warn("The Archive has no item " + identifier);
            return false;
        }

        String scanDataName = null;
        String imageZipName = null;
        String pdfName = null;
        List<String> files = new ArrayList<String>();
        JSONArray itemFiles = item.optJSONArray("files");
        for (int i = 0; itemFiles != null && i < itemFiles.length(); i++) {
            String name = itemFiles.getJSONObject(i).optString("name", "");
            // If several names match, the last one wins.
            if (name.endsWith("scandata.xml")) {
                scanDataName = name;
            }
            else if (name.endsWith("_jp2.zip") || (imageZipName == null && name.endsWith("_tif.zip"))) {
                imageZipName = name;
            }
            else if (name.toLowerCase().endsWith(".pdf")) {
                // The first PDF becomes the download link, and every PDF is listed in "files".
                if (pdfName == null) {
                    pdfName = name;
                }
                files.add(name);
            }
        }
        if (scanDataName == null || imageZipName == null) {
            log.warn("The Archive item " + identifier + " is not a scanned book.");
            return false;
        }

        Document scanData = readScanData(identifier, scanDataName, tempFolder, refresh, keepTempFiles);
        List<String> leafNumbers = new ArrayList<String>();
        List<String> mappedPage = new ArrayList<String>();
        List<String> pageWidths = new ArrayList<String>();
        List<String> pageHeights = new ArrayList<String>();
        NodeList pages = scanData.getElementsByTagName("page");
        for (int i = 0; i < pages.getLength(); i++) {
            Element page = (Element)pages.item(i);
            // Pages marked as not part of the access formats are left out of the page lists.
            if ("false".equalsIgnoreCase(childText(page, "addToAccessFormats"))) {
                continue;
            }
            String width = childText(page, "w", "cropBox");
            String height = childText(page, "h", "cropBox");
            // The crop box size is preferred. The original size is used if either crop dimension
            // is missing.
            if (width == null || height == null) {
                width = childText(page, "origWidth");
                height = childText(page, "origHeight");
            }
            // Pages without a leaf number or size are skipped entirely. This keeps the four lists
            // the same length, with index i describing the same page in each.
            if (page.getAttribute("leafNum").length() == 0 || width == null || height == null) {
                continue;
            }
            leafNumbers.add(page.getAttribute("leafNum"));
            String pageNumber = childText(page, "pageNumber");
            mappedPage.add(pageNumber == null ? "" : pageNumber);
            pageWidths.add(width);
            pageHeights.add(height);
        }
        if (leafNumbers.isEmpty()) {
            log.warn("The scan data of the Archive item " + identifier + " lists no pages.");
            return false;
        }

        JSONObject metadata = item.optJSONObject("metadata");
        String title = (metadata == null ? null : metadata.optString("title", null));
        // "abc_jp2.zip" gives "jp2", and "abc_tif.zip" gives "tif".
        String imageFormat = imageZipName.substring(imageZipName.lastIndexOf('_') + 1, imageZipName.length() - ".zip".length());

        bookProperties.put("title", (title == null ? identifier : title));
        bookProperties.put("pageUrlPrefix", "https://" + server + PAGE_IMAGE_SERVICE);
        bookProperties.put("zip", dir + "/" + imageZipName);
        bookProperties.put("imageFormat", imageFormat);
        // The count is stored as text, as in the Luna book details.
        bookProperties.put("totalLeafs", String.valueOf(leafNumbers.size()));
        bookProperties.put("leafNumbers", leafNumbers);
        bookProperties.put("mappedPage", mappedPage);
        bookProperties.put("pageWidths", pageWidths);
        bookProperties.put("pageHeights", pageHeights);
        bookProperties.put("files", files);
        if (pdfName != null) {
            // URLEncoder turns "/" into "%2F" and spaces into "+" in the PDF name.
            bookProperties.put("downloadBookUrl", ARCHIVE_BASE_URL + "/download/" + encodedId + "/" + URLEncoder.encode(pdfName, "UTF-8"));
        }
        return true;
    }

    /** Returns the book's details read by {@link #processArchiveBook} (empty before). */
    public Map<String, Object> getBookProperties()
    {
        return bookProperties;
    }

    /**
     * Returns the URL of a page image, reduced by the given factor (1 = full size, 2 = half, ...).
     *
     * @param leafNumber The leaf number of the page.
     * @param reduce The reduction factor.
     * @param pageUrlPrefix The URL of the page image service.
     * @param imageZip The path, on the item's server, of the archive of page images.
     * @param imageFormat The extension of the page images (e.g. jp2).
     */
    public String getImageUrlByLeafNumber(int leafNumber, int reduce, String pageUrlPrefix, String imageZip, String imageFormat)
    {
        // An archive "<id>_jp2.zip" holds the folder "<id>_jp2" with the pages "<id>_0001.jp2", ...
        String zipBase = imageZip.substring(imageZip.lastIndexOf('/') + 1);
        // For the zip "dir/abc_jp2.zip", format "jp2" and leaf 7: zipBase is "abc_jp2", itemName
        // is "abc", and the file is "abc_jp2/abc_0007.jp2".
        if (zipBase.endsWith(".zip")) {
            zipBase = zipBase.substring(0, zipBase.length() - ".zip".length());
        }
        String itemName = zipBase;
        if (itemName.endsWith("_" + imageFormat)) {
            itemName = itemName.substring(0, itemName.length() - imageFormat.length() - 1);
        }
        String file = zipBase + "/" + itemName + "_" + getLeafName(leafNumber) + "." + imageFormat;
        // A factor below 1 is sent as 1. The zip and file values are inserted without URL
        // encoding.
        return pageUrlPrefix + "?zip=" + imageZip + "&file=" + file + "&scale=" + Math.max(1, reduce) + "&rotate=0";
    }

    /** Returns the scan data of the item, from the temporary folder or downloaded into it. */
    private Document readScanData(String identifier, String scanDataName, String tempFolder, boolean refresh, boolean keepTempFiles)
            throws Exception
    {
        // A null or empty folder name falls back to java.io.tmpdir.
        File folder = new File(tempFolder != null && tempFolder.length() > 0 ? tempFolder : System.getProperty("java.io.tmpdir"));
        // Characters other than letters, digits, '.', '_' and '-' become '_', so each identifier
        // maps to one file name inside the folder. For example, "a/b c" gives
        // "a_b_c_scandata.xml".
        File scanDataFile = new File(folder, identifier.replaceAll("[^A-Za-z0-9._-]", "_") + "_scandata.xml");
        try {
            // A copy already in the folder is reused unless a refresh is asked for.
            if (refresh || !scanDataFile.isFile()) {
                folder.mkdirs();
                String url = ARCHIVE_BASE_URL + "/download/" + URLEncoder.encode(identifier, "UTF-8") + "/"
                        + URLEncoder.encode(scanDataName, "UTF-8").replace("%2F", "/");
                byte[] data = readUrlBytes(url);
                OutputStream out = new FileOutputStream(scanDataFile);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature, parsing throws on any DOCTYPE declaration. setFeature throws
            // ParserConfigurationException if the parser does not know the feature.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(Files.readAllBytes(scanDataFile.toPath())));
        }
        finally {
            // This runs in finally, so without keepTempFiles the file is removed even when the
            // download or parse fails.
            if (!keepTempFiles && scanDataFile.isFile() && !scanDataFile.delete()) {
                log.warn("Could not delete " + scanDataFile);
            }
        }
    }

    /** Returns the trimmed text of the first child element of that name (inside the named parent if given), or null. */
    private static String childText(Element page, String name, String... parent)
    {
        Element scope = page;
        if (parent.length > 0) {
            // getElementsByTagName searches all descendants, not just direct children. The first
            // match in document order is used.
            NodeList parents = page.getElementsByTagName(parent[0]);
            if (parents.getLength() == 0) {
                return null;
            }
            scope = (Element)parents.item(0);
        }
        NodeList children = scope.getElementsByTagName(name);
        if (children.getLength() == 0) {
            return null;
        }
        String text = children.item(0).getTextContent().trim();
        // Whitespace-only text counts as absent.
        return (text.length() == 0 ? null : text);
    }
}
