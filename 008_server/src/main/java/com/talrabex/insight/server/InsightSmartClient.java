package com.talrabex.insight.server;

import com.talrabex.insight.server.io.InsightPkgRemoverOutputStream;
import com.talrabex.insight.server.io.InsightPkgSetterInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * A client of the legacy image server that fetches the image files (resolutions) of media of a legacy
 * collection. Each request opens a connection to the server, writes the command code and its
 * arguments on an object stream, reads the reply object and closes the connection.
 */
public class InsightSmartClient implements InsightUserServicerCommands
{
    /** The code used in identifying this object in debugging output. */
    public static final String COMPONENT_CODE = "ISC";

    /** Whether collections on the server follow synchronized field standards (as the user server reports). */
    public static boolean ASSUME_SYNCHRONIZED_FIELD_STANDARDS = false;

    /** How long (in milliseconds) to wait for the connection to be made. */
    protected static final int CONNECT_TIMEOUT = 5000;

    /** How long (in milliseconds) to wait for a reply. */
    protected static final int READ_TIMEOUT = 15000;

    private final String serverAddress;

    private final int serverPort;

    /**
     * @param serverAddress The host name or address of the image server.
     * @param serverPort The port the image server listens on.
     */
    public InsightSmartClient(String serverAddress, int serverPort)
    {
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    /**
     * Returns the image files of one media item of the given collection, or an empty vector if the
     * server could not be asked or has none.
     */
    public Vector<ImageFile> getImageFiles(long mediaId, TrinityCollectionInfo tci)
    {
        Vector<ImageFile> toReturn = new Vector<ImageFile>();
        // The id is passed as a Long so that request writes it with writeLong, the form
        // CMD_GET_IMAGE_FILES takes.
        Object reply = request(CMD_GET_IMAGE_FILES, tci, Long.valueOf(mediaId));
        // A null reply from a failed request, or a reply of another type, gives the empty vector.
        // Elements that are not ImageFile are dropped.
        if (reply instanceof Vector) {
            for (Object o : (Vector<?>)reply) {
                if (o instanceof ImageFile) {
                    toReturn.add((ImageFile)o);
                }
            }
        }
        return toReturn;
    }

    /**
     * Returns the media items, with their image files, for the given media ids of the given collection,
     * or an empty vector if the server could not be asked.
     */
    public Vector<ImageInGroup> getImageFiles(Vector<Long> mediaIds, TrinityCollectionInfo tci)
    {
        Vector<ImageInGroup> toReturn = new Vector<ImageInGroup>();
        // With nothing to ask for, no connection is opened.
        if (mediaIds == null || mediaIds.isEmpty()) {
            return toReturn;
        }
        // A copy is written, so the object sent is a plain Vector even if the caller passed a
        // subclass.
        Object reply = request(CMD_GET_IMAGE_FILES_FOR_MEDIA_IDS, tci, new Vector<Long>(mediaIds));
        if (reply instanceof Vector) {
            for (Object o : (Vector<?>)reply) {
                if (o instanceof ImageInGroup) {
                    toReturn.add((ImageInGroup)o);
                }
            }
        }
        return toReturn;
    }

    /**
     * Sends one command with the collection info and one more argument (a Long is written as a
     * primitive long, anything else as an object) and returns the reply object, or null on failure.
     */
    protected Object request(int command, TrinityCollectionInfo tci, Object argument)
    {
        Socket socket = null;
        try {
            debugOut("Connecting to " + serverAddress + " on port " + serverPort + " for command " + command + ".");
            socket = new Socket();
            // The timeouts bound how long a call can block: 5 seconds to connect and 15 seconds
            // for each read.
            socket.connect(new InetSocketAddress(serverAddress, serverPort), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);

            // Made before the input stream, because an ObjectInputStream constructor blocks until
            // the server's stream header arrives.
            ObjectOutputStream oos = InsightPkgRemoverOutputStream.getInstance(socket.getOutputStream());
            ObjectInputStream ois = new InsightPkgSetterInputStream(socket.getInputStream());

            // The order is command, collection info, then argument, which is the order the server
            // reads them.
            oos.writeInt(command);
            oos.writeObject(tci);
            if (argument instanceof Long) {
                oos.writeLong(((Long)argument).longValue());
            }
            else {
                oos.writeObject(argument);
            }
            // The object stream buffers its output, so it is flushed before the reply is awaited.
            oos.flush();

            Object reply = ois.readObject();

            // Ends the session before the socket is closed. This command gets no reply.
            oos.writeInt(CMD_CLOSE_CONNECTION);
            oos.flush();
            return reply;
        }
        catch (Exception exc) {
            // Any failure, including a timeout or a reply class that cannot be read, is logged as
            // a warning and gives null.
            debugOut("Exception in request(" + command + ") for " + tci + ":\n" + InsightUtilities.getStackTrace(exc), 1);
            return null;
        }
        finally {
            // Runs on success and on failure, so every request closes its own connection.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException exc) {
                    debugOut("Could not close the connection: " + exc, 1);
                }
            }
        }
    }

    private static void debugOut(String text)
    {
        // Progress messages use level 3, which is log4j debug.
        debugOut(text, 3);
    }

    private static void debugOut(String text, int debugLevel)
    {
        // The prefix marks this client's lines in the shared log.
        Debug.debugOut(COMPONENT_CODE + ": " + text, debugLevel);
    }
}
