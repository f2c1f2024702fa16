package com.talrabex.insight.client.media;

/**
 * Appends the media server's region and scale parameters (level, x, y, width, height) to an image URL.
 */
class MediaUrlParameters
{
    static String append(String imageUrl, int level, int x, int y, int width, int height)
    {
        // A null URL yields only the parameters, e.g. "?level=2&x=0&y=0&width=256&height=256".
        StringBuilder url = new StringBuilder(imageUrl == null ? "" : imageUrl);
        // The parameters join an existing query with '&'. The values are ints, so they need no
        // encoding.
        url.append(url.indexOf("?") > -1 ? '&' : '?');
        url.append("level=").append(level);
        url.append("&x=").append(x);
        url.append("&y=").append(y);
        url.append("&width=").append(width);
        url.append("&height=").append(height);
        return url.toString();
    }
}
