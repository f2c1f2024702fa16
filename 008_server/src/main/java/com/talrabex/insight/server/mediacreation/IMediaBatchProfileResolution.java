package com.talrabex.insight.server.mediacreation;

/**
 * The resolutions that media processing generates for each media item.
 */
public interface IMediaBatchProfileResolution
{
    /** The longest side, in pixels, of resolution 0 (smallest) to 5. */
    public static final int[] PIXEL_SIZES = { 96, 192, 384, 768, 1536, 3072 };
}
