package com.talrabex.insight.server;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * One stored file (one resolution) of a media item: its size in pixels, resolution number, location
 * (a path or URL), file format code, media type code and file name.
 */
public class ImageFile implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** File format names; the index in this array is the format code. */
    private static final String[] FORMAT_NAMES = { "JPEG", "SID", "GIF", "PNG", "TIFF", "BMP", "AUDIO", "VIDEO", "QTVR",
            "MISC", "PDF", "FLASH", "SOURCE", "JP2", "HTML", "URL", "BOOK" };

    /** Media type names; the index in this array is the media type code. */
    private static final String[] MEDIA_TYPE_NAMES = { "UNKNOWN", "IMAGE", "AUDIO", "VIDEO", "QTVR", "MISC", "UNKNOWN",
            "BOOK" };

    /** The name returned for a code that has no name. */
    public static final String UNKNOWN = "UNKNOWN";

    /** The size of the image in pixels. */
    public Dimension imageSize;

    /** The resolution number (0 is the smallest size). */
    public int resolution;

    /** Where the file is: a local path or a URL. */
    public String URL;

    /** The file format code (see {@link #getFormatTypeToString(int)}). */
    public int format;

    /** The media type code (see {@link #getMediaTypeToString(int)}). */
    public int mediaType;

    /** The file name of the file. */
    public String filename;

    public ImageFile(Dimension imageSize, int resolution, String url, int format, int mediaType)
    {
        // The file name is left null.
        this(imageSize, resolution, url, format, mediaType, null);
    }

    /**
     * No argument is checked, so any of them may be null or out of range.
     */
    public ImageFile(Dimension imageSize, int resolution, String url, int format, int mediaType, String filename)
    {
        this.imageSize = imageSize;
        this.resolution = resolution;
        this.URL = url;
        this.format = format;
        this.mediaType = mediaType;
        this.filename = filename;
    }

    public Dimension getImageSize()
    {
        return imageSize;
    }

    public int getResolution()
    {
        return resolution;
    }

    public String getUrl()
    {
        return URL;
    }

    public int getFormat()
    {
        return format;
    }

    public int getMediaType()
    {
        return mediaType;
    }

    /**
     * Returns the format code for a format name (case-insensitive; "JPG" is taken as "JPEG"), or -1
     * if the name is unknown.
     */
    public static int getFormatTypeToInt(String formatName)
    {
        if (formatName == null) {
            return -1;
        }
        // Surrounding spaces and case are ignored, so " png " gives 3.
        String name = formatName.trim().toUpperCase();
        // Both "jpg" and "JPEG" give 0.
        if ("JPG".equals(name)) {
            name = "JPEG";
        }
        // The code is the position in FORMAT_NAMES, so new names must only be added at the end or
        // stored codes change meaning.
        for (int i = 0; i < FORMAT_NAMES.length; i++) {
            if (FORMAT_NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the format name for a format code, or "UNKNOWN". */
    public static String getFormatTypeToString(int format)
    {
        // A negative or too large code, such as -1 from getFormatTypeToInt, gives UNKNOWN instead
        // of throwing.
        if (format >= 0 && format < FORMAT_NAMES.length) {
            return FORMAT_NAMES[format];
        }
        return UNKNOWN;
    }

    /** Returns the media type name for a media type code, or "UNKNOWN". */
    public static String getMediaTypeToString(int mediaType)
    {
        // Codes 0 and 6 are also named UNKNOWN in the table, so the name alone does not tell them
        // apart from a bad code.
        if (mediaType >= 0 && mediaType < MEDIA_TYPE_NAMES.length) {
            return MEDIA_TYPE_NAMES[mediaType];
        }
        return UNKNOWN;
    }

    @Override
    public String toString()
    {
        // A missing size is shown as "?". Example: "ImageFile[IMAGE, JPEG, res 0, 640x480, path]".
        return "ImageFile[" + getMediaTypeToString(mediaType) + ", " + getFormatTypeToString(format) + ", res " + resolution
                + ", " + (imageSize == null ? "?" : imageSize.width + "x" + imageSize.height) + ", " + URL + "]";
    }
}
