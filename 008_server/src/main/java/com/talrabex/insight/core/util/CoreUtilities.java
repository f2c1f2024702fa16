package com.talrabex.insight.core.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stream helpers used by the legacy client classes.
 */
public class CoreUtilities
{
    /** Returns a stream that reads the given bytes. */
    public static InputStream getByteArrayAsInputStream(byte[] bytes)
    {
        // A null array gives an empty stream instead of an exception.
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }
}
