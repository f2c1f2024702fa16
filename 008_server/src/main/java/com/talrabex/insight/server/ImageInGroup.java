package com.talrabex.insight.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * One media item as the legacy server sends it: the media (image) id and the files of its
 * resolutions.
 */
public class ImageInGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The media id. */
    protected long imageID;

    /** The files of the media, one per resolution. */
    public Vector<ImageFile> imageFiles;

    public ImageInGroup(long imageID, Vector<ImageFile> imageFiles)
    {
        this.imageID = imageID;
        // A null list becomes an empty one, so trimToSize can call it without a check.
        this.imageFiles = (imageFiles == null ? new Vector<ImageFile>() : imageFiles);
    }

    public long getImageID()
    {
        return imageID;
    }

    /** Shrinks the file list to its size. */
    public void trimToSize()
    {
        imageFiles.trimToSize();
    }
}
