package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * Describes a legacy collection to the legacy server: its key, its name and the address and port of
 * the image server that holds its media, plus the id the server gave it.
 */
public class TrinityCollectionInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final CollectionKey collectionKey;

    private final String collectionName;

    private final String serverAddress;

    private final int serverPort;

    /**
     * Stays -1 until setServerID is called.
     */
    private int serverID = -1;

    public TrinityCollectionInfo(CollectionKey collectionKey, String collectionName, String serverAddress, int serverPort)
    {
        this.collectionKey = collectionKey;
        this.collectionName = collectionName;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }

    public CollectionKey getCollectionKey()
    {
        return collectionKey;
    }

    public String getCollectionName()
    {
        return collectionName;
    }

    public String getServerAddress()
    {
        return serverAddress;
    }

    public int getServerPort()
    {
        return serverPort;
    }

    public int getServerID()
    {
        return serverID;
    }

    /** Sets the id the server gave the collection when it was added. */
    public void setServerID(int serverID)
    {
        // Unlike the other fields this one is not final, because the id is known only after the
        // server has added the collection.
        this.serverID = serverID;
    }

    @Override
    public String toString()
    {
        // Example: "a~b~c (Name) at host:1234". The key part comes from CollectionKey.toString.
        return collectionKey + " (" + collectionName + ") at " + serverAddress + ":" + serverPort;
    }
}
