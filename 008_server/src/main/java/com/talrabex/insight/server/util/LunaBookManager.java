package com.talrabex.insight.server.util;

/**
 * Builds the media server URLs of the page images of a Luna book.
 */
public class LunaBookManager extends BookManager
{
    /**
     * Returns the URL of a page image of the book at a scale: the page is read from the book's image
     * archive on the media server and scaled down by 2 to the power of <code>scale</code> (0 is the full
     * size).
     *
     * @param leafNumber The leaf number of the page.
     * @param scale The scale level (0 = full size, each level halves the size).
     * @param pageUrlPrefix The URL of the book (its ".book" file on the media server).
     * @param imageZip The archive in the book folder that holds the page images.
     * @param imageFormat The extension of the page images.
     * @param width The full width of the page, in pixels.
     * @param height The full height of the page, in pixels.
     */
    public static String getImageUrlByLeafNumber(int leafNumber, int scale, String pageUrlPrefix, String imageZip, String imageFormat,
            int width, int height)
    {
        // A negative scale is treated as full size.
        if (scale < 0) {
            scale = 0;
        }
        // At scale 2 the divisor is 4, so a 1000×1500 page is requested as 250×375. Math.max keeps
        // each side at least 1 at high levels.
        int divisor = 1 << scale;
        StringBuilder url = new StringBuilder(pageUrlPrefix);
        // If the prefix already carries a query, the parameters are appended with '&'.
        url.append(url.indexOf("?") > -1 ? '&' : '?');
        url.append("zip=").append(imageZip);
        url.append("&page=").append(getLeafName(leafNumber)).append('.').append(imageFormat);
        url.append("&level=").append(scale);
        url.append("&width=").append(Math.max(1, width / divisor));
        url.append("&height=").append(Math.max(1, height / divisor));
        return url.toString();
    }
}
