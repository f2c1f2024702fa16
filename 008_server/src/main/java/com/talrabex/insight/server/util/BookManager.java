package com.talrabex.insight.server.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the page structure of a book media item. A Luna book is a folder on the media server described
 * by its ".book" file, which the book URL points to; books held by the Internet Archive are handled by
 * {@link ArchiveBookManager}.
 * <p>
 * The ".book" file is a properties file (UTF-8) with these entries:
 * <ul>
 * <li><code>title</code>: the book's title;</li>
 * <li><code>zip</code>: the archive, in the book folder, that holds the page images;</li>
 * <li><code>imageFormat</code>: the extension of the page images (e.g. <code>jpg</code>), each named by
 * its leaf number with four digits (<code>0001.jpg</code>);</li>
 * <li><code>leafNumbers</code>, <code>mappedPage</code>, <code>pageWidths</code>, <code>pageHeights</code>:
 * comma separated lists, one entry per page in reading order (leaf number, printed page number or empty,
 * width and height in pixels);</li>
 * <li><code>files</code>: comma separated names of downloadable files of the book (e.g. a PDF).</li>
 * </ul>
 */
public class BookManager
{
    private static final Logger log = Logger.getLogger(BookManager.class);

    /** How long (in milliseconds) to wait for a connection or for data. */
    protected static final int TIMEOUT = 20000;

    /** Returns true if the URL points to a book held by the Internet Archive. */
    public static boolean isArchiveMedia(String url)
    {
        if (url == null) {
            return false;
        }
        try {
            String host = new URL(url.trim()).getHost().toLowerCase();
            // This matches "archive.org" and its subdomains. The leading dot keeps hosts like
            // "notarchive.org" out.
            return host.equals("archive.org") || host.endsWith(".archive.org");
        }
        catch (IOException exc) {
            return false;
        }
    }

    /**
     * Reads the ".book" file the URL points to and returns the book's details: "title", "zip",
     * "imageFormat", "totalLeafs" (the page count as text), the lists "leafNumbers", "mappedPage",
     * "pageWidths", "pageHeights" and "files" (of Strings). Returns null if the file cannot be read or
     * describes no pages.
     */
    public static Map<String, Object> getLunaBookDetails(String bookUrl)
    {
        Properties book = new Properties();
        try {
            // Loading from a Reader uses the UTF-8 text decoded by readUrl. Loading from an
            // InputStream would read ISO-8859-1.
            book.load(new StringReader(readUrl(bookUrl)));
        }
        catch (IOException exc) {
            log.error("Could not read the book description at " + bookUrl, exc);
            return null;
        }

        List<String> leafNumbers = splitList(book.getProperty("leafNumbers"));
        if (leafNumbers.isEmpty()) {
            log.warn("The book description at " + bookUrl + " lists no pages.");
            return null;
        }
        int total = leafNumbers.size();
        List<String> pageWidths = splitList(book.getProperty("pageWidths"));
        List<String> pageHeights = splitList(book.getProperty("pageHeights"));
        // Extra sizes are ignored, but fewer sizes than pages rejects the book.
        if (pageWidths.size() < total || pageHeights.size() < total) {
            log.warn("The book description at " + bookUrl + " lacks page sizes.");
            return null;
        }
        List<String> mappedPage = splitList(book.getProperty("mappedPage"));
        // Missing printed page numbers are padded with empty entries, so every page index is valid
        // in this list.
        while (mappedPage.size() < total) {
            mappedPage.add("");
        }

        Map<String, Object> details = new HashMap<String, Object>();
        details.put("title", book.getProperty("title", ""));
        details.put("zip", book.getProperty("zip", ""));
        details.put("imageFormat", book.getProperty("imageFormat", "jpg"));
        details.put("totalLeafs", String.valueOf(total));
        details.put("leafNumbers", leafNumbers);
        details.put("mappedPage", mappedPage);
        details.put("pageWidths", pageWidths);
        details.put("pageHeights", pageHeights);
        details.put("files", splitList(book.getProperty("files")));
        return details;
    }

    /** Returns a leaf number as the four digit name used for page image files. */
    protected static String getLeafName(int leafNumber)
    {
        // Leaf 7 gives "0007" and 123 gives "0123". Above 9999 only the last four digits remain,
        // so 12345 gives "2345".
        String name = "000" + leafNumber;
        return name.substring(name.length() - 4);
    }

    /** Reads the whole content of a URL as UTF-8 text. */
    protected static String readUrl(String url) throws IOException
    {
        return new String(readUrlBytes(url), StandardCharsets.UTF_8);
    }

    /** Reads the whole content of a URL. */
    protected static byte[] readUrlBytes(String url) throws IOException
    {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end. With a non-empty buffer it never returns 0, so the loop
            // ends only at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    /** Splits a comma separated list, trimming entries and keeping empty ones; empty for null. */
    private static List<String> splitList(String value)
    {
        List<String> list = new ArrayList<String>();
        // Null or blank input gives an empty list rather than one empty entry.
        if (value == null || value.trim().length() == 0) {
            return list;
        }
        // The limit -1 keeps trailing empty entries, so "1,,3," gives "1", "", "3", "".
        for (String entry : Arrays.asList(value.split(",", -1))) {
            list.add(entry.trim());
        }
        return list;
    }
}
