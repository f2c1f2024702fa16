package com.talrabex.insight.server;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The bean properties of {@link ImageFile} seen by bean-based converters (such as the JSON writer that
 * turns image file lists into JSON): resolution, url, format and mediaType. The image size is left out
 * because a <code>java.awt.Dimension</code> cannot be converted (its size property is again a
 * Dimension, without end).
 */
public class ImageFileBeanInfo extends SimpleBeanInfo
{
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try {
            // Each descriptor names a getter and no setter, so all four properties are read-only.
            return new PropertyDescriptor[] {
                    new PropertyDescriptor("resolution", ImageFile.class, "getResolution", null),
                    new PropertyDescriptor("url", ImageFile.class, "getUrl", null),
                    new PropertyDescriptor("format", ImageFile.class, "getFormat", null),
                    new PropertyDescriptor("mediaType", ImageFile.class, "getMediaType", null) };
        }
        catch (IntrospectionException exc) {
            // Thrown only if a named getter is not found. Returning null makes the introspector
            // analyse the class itself, which brings imageSize back.
            return null;
        }
    }
}
