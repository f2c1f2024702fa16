package com.talrabex.insight.server.security;

import java.io.IOException;

/**
 * Thrown when media files may not be read or written for security reasons (for example a path outside
 * the media folder).
 */
public class MediaSecurityIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, this is caught wherever ordinary I/O failures are handled.
     */
    public MediaSecurityIOException(String message)
    {
        super(message);
    }
}
