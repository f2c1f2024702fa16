package com.talrabex.insight.server.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The object output stream on which a client writes commands and serialized objects to the legacy
 * server. Class descriptors are written in the standard form.
 */
public class InsightPkgRemoverOutputStream extends ObjectOutputStream
{
    /** Creates the stream over the given output and sends the stream header at once. */
    public static InsightPkgRemoverOutputStream getInstance(OutputStream out) throws IOException
    {
        InsightPkgRemoverOutputStream stream = new InsightPkgRemoverOutputStream(out);
        // The ObjectOutputStream constructor only buffers the stream header. Flushing sends it
        // now, so the peer's ObjectInputStream constructor, which blocks until it reads that
        // header, can return.
        stream.flush();
        return stream;
    }

    protected InsightPkgRemoverOutputStream(OutputStream out) throws IOException
    {
        super(out);
    }
}
