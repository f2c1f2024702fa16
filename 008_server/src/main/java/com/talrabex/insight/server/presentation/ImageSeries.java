package com.talrabex.insight.server.presentation;

import com.talrabex.insight.server.ImageInGroup;

import java.io.Serializable;
import java.util.Vector;

/**
 * A presentation stored with an image group file on the legacy server: a named, ordered series of
 * media items.
 */
public class ImageSeries implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;

    private final Vector<ImageInGroup> images;

    public ImageSeries(String name, Vector<ImageInGroup> images)
    {
        this.name = name;
        // A null list becomes an empty one, so getImages never returns null. A given list is kept,
        // not copied, so later changes to it show here.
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
}
