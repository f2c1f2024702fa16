package com.talrabex.insight.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Small helpers shared by the legacy client classes and their callers: stack traces as text, URL
 * parsing and file path joining.
 */
public class InsightUtilities
{
    /** Returns the stack trace of the given throwable as text (empty for null). */
    public static String getStackTrace(Throwable t)
    {
        // Null gives an empty string, so callers can append the result without a check.
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushed so all the printed text is in the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    /**
     * Parses the given text as a URL.
     *
     * @throws IllegalArgumentException if the text is not a valid URL.
     */
    public static URL getUrl(String url)
    {
        try {
            return new URL(url);
        }
        catch (MalformedURLException exc) {
            // Made unchecked so callers need no throws clause. The cause keeps the parser's
            // message.
            throw new IllegalArgumentException("Not a valid URL: " + url, exc);
        }
    }

    /**
     * Joins a directory and a relative path with exactly one file separator between them. Either part
     * may be null or empty, in which case the other one is returned.
     */
    public static String concatFilepath(String directory, String relativePath)
    {
        if (directory == null || directory.length() == 0) {
            return (relativePath == null ? "" : relativePath);
        }
        if (relativePath == null || relativePath.length() == 0) {
            return directory;
        }
        // Both "/" and the platform separator count as a separator.
        boolean dirEnds = directory.endsWith("/") || directory.endsWith(File.separator);
        boolean relStarts = relativePath.startsWith("/") || relativePath.startsWith(File.separator);
        if (dirEnds && relStarts) {
            // When both sides have a separator, one is dropped: "a/" and "/b" give "a/b".
            return directory + relativePath.substring(1);
        }
        if (dirEnds || relStarts) {
            return directory + relativePath;
        }
        // When neither side has one, the platform separator is added: "a" and "b" give "a/b" on
        // Unix.
        return directory + File.separator + relativePath;
    }
}
