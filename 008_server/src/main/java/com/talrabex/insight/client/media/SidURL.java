package com.talrabex.insight.client.media;

/**
 * Builds the media server URL of a region of a MrSID image at a given resolution level.
 */
public class SidURL
{
    /**
     * Returns the image URL with the level, region origin (x, y) and output size parameters appended.
     * Level 0 is the full resolution; each level above it halves the size.
     */
    public static String generateSidURL(String imageUrl, int level, int x, int y, int width, int height)
    {
        // This is the same parameter format as the JPEG 2000 URLs; only the image type differs.
        return MediaUrlParameters.append(imageUrl, level, x, y, width, height);
    }
}
