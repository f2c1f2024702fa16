package com.talrabex.insight.server.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * The object input stream from which a client reads the legacy server's replies. Class descriptors are
 * read in the standard form; the constructor waits for the server's stream header.
 */
public class InsightPkgSetterInputStream extends ObjectInputStream
{
    public InsightPkgSetterInputStream(InputStream in) throws IOException
    {
        // This blocks until the server's stream header arrives, so the server must flush its
        // header before this is built.
        super(in);
    }
}
