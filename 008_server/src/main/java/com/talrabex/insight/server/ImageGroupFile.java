package com.talrabex.insight.server;

import java.io.Serializable;
import java.util.Vector;

/**
 * An image group file (IGF): a named, ordered group of media items kept on the legacy server.
 */
public class ImageGroupFile implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    private Vector<ImageInGroup> images;

    public ImageGroupFile(String name, Vector<ImageInGroup> images)
    {
        this.name = name;
        // A null list becomes an empty one, so getImages and trimToSize never see null.
        this.images = (images == null ? new Vector<ImageInGroup>() : images);
    }

    public String getName()
    {
        return name;
    }

    public Vector<ImageInGroup> getImages()
    {
        return images;
    }

    /** Shrinks the group's lists to their sizes before the group is sent to the server. */
    public void trimToSize()
    {
        images.trimToSize();
        for (ImageInGroup image : images) {
            // Null entries in the group are skipped.
            if (image != null) {
                image.trimToSize();
            }
        }
    }
}
