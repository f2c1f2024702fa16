package com.talrabex.insight.server;

import com.talrabex.insight.core.iface.ResourceLoader;
import com.talrabex.insight.core.util.BaseResourceBundle;
import com.talrabex.insight.core.util.CoreUtilities;
import com.talrabex.insight.server.io.InsightPkgRemoverOutputStream;
import com.talrabex.insight.server.io.InsightPkgSetterInputStream;
import com.talrabex.insight.server.presentation.ImageSeries;
import com.talrabex.insight.server.security.InsightSecuritySettings;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The client side of an object used for communication (usually) between a client program and the
 * <code>InsightUserServer</code> program.
 *
 *
 * @see com.talrabex.insight.server.InsightUserServicer
 * @see com.talrabex.insight.server.InsightUserServer
 */
public class InsightUserClient implements InsightUserServicerCommands, ResourceLoader
{
    /** The code used in identifying this object in debugging output. */
    public static final String COMPONENT_CODE = "IUC";

    /** The default port number that it assumes an <code>InsightUserServer</code> program is
        currently listening on. */
    public static final int DEFAULT_PORT_NUMBER = 2840;

    /**
     * The amount of time (in milliseconds) that this object waits for an answer to it's queries (in
     * general).
     */
    protected static final long WAIT_LIMIT = 5000;

    /** The pause (in milliseconds) between checks for available input. */
    protected static final int WAIT_PAUSE = 200;

    /**
     * Read by the constructor and by `getInsightSecuritySettings()`. It is static and mutable, so
     * it must be set before a client is constructed, and it then applies to every instance.
     */
    public static boolean IS_3_1_USER_SERVER = false;

    /**
     * The default level of debugging messages.
     *
     * <ul>
     * <li>-1 = no output</li>
     * <li> 0 = fatal error (forces termination)</li>
     * <li> 1 = exception or connection error (recoverable)</li>
     * <li> 2 = major event or system action</li>
     * <li> 3 = data dumps or moderate alerts</li>
     * <li> 4 = major data dumps</li>
     * <li> 5 = verbose output</li>
     * <li>10 = extremely verbose output</li>
     * </ul>
     */
    public static final int DEBUG_LEVEL = 3;

    public static final int TYPE_USER = 0;

    public static final int TYPE_USER_GROUP = 1;

    public static final int TYPE_SHARE = 2;

    /**
     * Read only in the constructor, so changing it affects only clients created afterwards. The
     * field name's spelling is used as it stands by both accessors.
     */
    protected static boolean usingPackageRemoverOutputSream = true;

    /**
     * Static and shared by all instances. It stays null until a `getCollectionsByUserGroups` reply
     * from a server that passes the 5.10.13 check, and each such reply replaces it.
     */
    public static List USER_SHARES_STATIC = null;

    public static void setUsingPackageRemoverOutputStream(boolean arg)
    {
        usingPackageRemoverOutputSream = arg;
    }

    public static boolean isUsingPackageRemoverOutputStream()
    {
        return usingPackageRemoverOutputSream;
    }

    /**
     * Every message logged through this overload uses DEBUG_LEVEL (3).
     */
    public static void debugOut(String output)
    {
        debugOut(output, DEBUG_LEVEL);
    }

    public static void debugOut(String text, int debugLevel)
    {
        Debug.debugOut(COMPONENT_CODE + ": " + text, debugLevel);
    }

    /**
     * Replaced by the constructor argument before connecting.
     */
    public String SERVER_ADDRESS = "127.0.0.1";

    /** The total number of records that the user server deals with (if set it is usable). */
    protected int totalRecords = 0;

    /** The port number that this object assumes an <code>InsightUserServer</code> program is
        listening on. */
    protected int LISTEN_PORT_NUMBER = DEFAULT_PORT_NUMBER;

    /**
     * Null until the handshake succeeds. Every version-dependent branch in this class reads it.
     */
    private InsightVersion serverVersion = null;

    /** The socket connection used to communicate with the server. */
    protected Socket connectSocket;

    /** The communitation input stream. */
    protected InputStream theInputStream;

    /** The communitation output stream. */
    protected OutputStream theOutputStream;

    /** The input object stream. */
    protected ObjectInputStream ois;

    /** The output object stream. */
    protected ObjectOutputStream oos;

    /**
     * Creates an <code>InsightUserClient</code> connected to the given server.
     *
     * @param server The address of the server to connect to.
     */
    public InsightUserClient (String server)
    {
        // Any failure while connecting or building streams is only logged. The object is still
        // created, and `isConnectionGood()` reports whether both object streams exist. Callers
        // must check it, because every command method dereferences `oos` and `ois`.
        try {
            SERVER_ADDRESS = server;

            //Connect to the server.
            debugOut("Connecting to " + SERVER_ADDRESS + " on port " + LISTEN_PORT_NUMBER + ".");
            // LISTEN_PORT_NUMBER is an instance field initialised before this body runs, so the
            // connection always uses DEFAULT_PORT_NUMBER (2840).
            connectSocket = new Socket(SERVER_ADDRESS, LISTEN_PORT_NUMBER);

            // Nagle's algorithm is turned off only on the plain ObjectOutputStream path. With the
            // package-remover stream the socket keeps its default setting.
            if (!usingPackageRemoverOutputSream) {
                connectSocket.setTcpNoDelay(true);
            }

            //Initialize streams.
            debugOut("Creating streams.");
            theInputStream = connectSocket.getInputStream();
            theOutputStream = connectSocket.getOutputStream();

            //Initialize input and output object stream.
            debugOut("Creating output object stream.");

            // The output object stream is built before the input object stream. A standard
            // ObjectInputStream constructor blocks until the peer's stream header arrives, so
            // creating output first lets the server read this side's header and send its own.
            // Reversing the order risks both ends waiting on each other.
            oos = (usingPackageRemoverOutputSream
                    ? InsightPkgRemoverOutputStream.getInstance(theOutputStream) : new ObjectOutputStream(theOutputStream));

            debugOut("Creating input object stream.");
            ois = new InsightPkgSetterInputStream(theInputStream);
        }
        catch (Exception e) {
            debugOut("Exception in InsightUserClient constructor: " + e);
        }

        // The version handshake runs only against a connected server that is not flagged as 3.1.
        // Otherwise serverVersion stays null, and it also stays null if no reply comes within
        // WAIT_LIMIT. Every later `compareVersions` call is made with that value.
        if (!IS_3_1_USER_SERVER && isConnectionGood()) {
            serverVersion = getServerVersion();
            setClientVersion();
        }
    }

    /**
     * Returns if the connection created in the constructor is good. If it returns false, then
     * connection to the server was not made.
     *
     * @return True if the connection was actually made.
     */
    public boolean isConnectionGood()
    {
        return ((oos != null) && (ois != null));
    }

    /**
     * Command 23 returns one serialized InsightVersion. The result is null on timeout or error.
     */
    public InsightVersion getServerVersion()
    {
        debugOut("in getServerVersion().");
        InsightVersion serverVersion = null;

        try {
            //Write the command to the stream.
            oos.writeInt(23);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for data.");

            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                serverVersion = (InsightVersion)ois.readObject();
                debugOut("Server version: " + serverVersion);
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getServerVersion():\n" + InsightUtilities.getStackTrace(exc));
        }
        return serverVersion;
    }

    /**
     * Command 24 expects no reply, so nothing is read here. Waiting for input would only stall
     * until the time limit.
     */
    public void setClientVersion()
    {
        debugOut("in setClientVersion().");
        try {
            //Write the command to the stream.
            oos.writeInt(24);
            oos.writeObject(new InsightVersion());
            oos.flush();
        }
        catch (Exception exc) {
            debugOut("Exception in setClientVersion():\n" + InsightUtilities.getStackTrace(exc));
        }
    }

    /**
     * Requires a socket. If the constructor failed before creating one, this call throws.
     */
    public String getLocalAddress()
    {
        InetAddress ia = connectSocket.getLocalAddress();

        if (ia != null) { return ia.getHostAddress(); }
        return "(none)";
    }

    /**
     * Returns false for a timeout or an exception as well as for a rejected login, so these cases
     * look the same to the caller.
     */
    public boolean authenticateUsernameAndPassword(String username, String password)
    {
        boolean rc = false;

        try {
            debugOut("in authenticateUsernameAndPassword()");

            //Write the command to the stream.
            oos.writeInt(45);

            //Write the username to the stream.
            oos.writeObject(username);

            //Write the password to the stream.
            oos.writeObject(password);

            //Flush the stream so that the command and username is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for data.");

            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = ois.readBoolean();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in authenticateUsernameAndPassword():\n" + InsightUtilities.getStackTrace(exc));
        }
        return rc;
    }

    public InsightUser getInsightUser(String username)
    {
        InsightUser user = null;

        try {
            debugOut("Getting insight user.");

            //Write the command to the stream.
            oos.writeInt(20);

            //Write the username to the stream.
            oos.writeObject(username);

            //Flush the stream so that the command and username is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for data.");

            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                user = (InsightUser)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getInsightUser():\n" + InsightUtilities.getStackTrace(exc));
        }
        return user;
    }

    /**
     * Sends a request to the server to find the available collections. If success the collection
     * list is returned.
     *
     * @param userName The name of the user for whom to retrieve collections.
     * @param userPassword The password of the user for whom to retrieve collections.
     *
     * @return A vector of collections, or an empty vector if no response arrived.
     */
    public Vector getAvailableCollections(String userName, String userPassword)
    {
        // The command number depends on the server version: 28 for servers passing the 5.0.8
        // check, otherwise 14. Both take user name then password. The boolean that follows the
        // Vector sets a static flag on InsightSmartClient that all clients share. The result is an
        // empty Vector on timeout, or null if the server sends null.
        Vector collections = new Vector();

        try {
            debugOut("Getting collections vector.");

            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 0, 8), 7)) {
                //Write the command to the stream.
                oos.writeInt(28);
            }
            else {
                //Write the command to the stream.
                oos.writeInt(14);
            }

            //Write the username to the stream.
            oos.writeObject(userName);

            //Write the password to the stream.
            oos.writeObject(userPassword);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for available collections data.");

            if (waitForInput(1, 15000) > 0) {
                debugOut("Receiving data.");

                collections = (Vector)ois.readObject();
                InsightSmartClient.ASSUME_SYNCHRONIZED_FIELD_STANDARDS = ois.readBoolean();
            }

            //Display results and return.
            if (collections != null) {
                debugOut("Received " + collections.size() + " collections.");
            }
            else {
                debugOut("Received no collections.");
            }
        }
        catch (Exception e) {
            debugOut("Exception in getAvailableCollections():\n" + InsightUtilities.getStackTrace(e));
        }
        return collections;
    }

    public Vector getMedeCollectionsByUserGroups(String userName, String groupsAndShares)
    {
        return getCollectionsByUserGroups(userName, groupsAndShares, true);
    }

    public Vector getCollectionsByUserGroups(String userName, String groupsAndShares)
    {
        return getCollectionsByUserGroups(userName, groupsAndShares, false);
    }

    /**
     * Command 21 sends the user name, the groups-and-shares string, and the medeOnly flag. The
     * reply is a Vector, a boolean stored in the static
     * `InsightSmartClient.ASSUME_SYNCHRONIZED_FIELD_STANDARDS`, and, for servers passing the
     * 5.10.13 check, a third object stored in USER_SHARES_STATIC. The wait limit is 15 s. A null
     * Vector from the server is returned as null.
     */
    public Vector getCollectionsByUserGroups(String userName, String groupsAndShares, boolean medeOnly)
    {
        Vector collections = new Vector();

        try {
            debugOut("Getting collections by user groups.");

            //Write the command to the stream.
            oos.writeInt(21);

            //Write the username to the stream.
            oos.writeObject(userName);

            //Write the groups and shares to the stream.
            oos.writeObject(groupsAndShares);

            //Write out medePropsOnly to the stream.
            oos.writeBoolean(medeOnly);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for available collections data.");

            if (waitForInput(1, 15000) > 0) {
                debugOut("Receiving data.");
                collections = (Vector)ois.readObject();
                InsightSmartClient.ASSUME_SYNCHRONIZED_FIELD_STANDARDS = ois.readBoolean();

                if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 13), 7)) {
                    USER_SHARES_STATIC = (List)ois.readObject();
                }
            }

            //Display results and return.
            if (collections != null) {
                debugOut("Received " + collections.size() + " collections.");
            }
            else {
                debugOut("Received no collections.");
            }
        }
        catch (Exception e) {
            debugOut("Exception in getCollectionsByUserGroups():\n" + InsightUtilities.getStackTrace(e));
        }
        return collections;
    }

    /**
     * Like the <code>getAvailableCollections</code> method, sends a request to the server to find
     * the available MEDE collections. If success the MEDE collection list is returned.
     *
     * @param userName The name of the user for whom to retrieve collections.
     * @param userPassword The password of the user for whom to retrieve collections.
     *
     * @return A vector of collections, or an empty vector if no response arrived.
     */
    public Vector getAvailableMedeCollections(String userName, String userPassword)
    {
        // Uses the MEDE command numbers, 29 or 19, chosen on the same 5.0.8 check. The request and
        // reply layout are the same as in `getAvailableCollections`, including the static flag
        // update.
        Vector collections = new Vector();

        try {
            debugOut("Getting MEDE collections vector.");

            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 0, 8), 7)) {
                //Write the command to the stream.
                oos.writeInt(29);
            }
            else {
                //Write the command to the stream.
                oos.writeInt(19);
            }

            //Write the username to the stream.
            oos.writeObject(userName);

            //Write the password to the stream.
            oos.writeObject(userPassword);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for available collections data.");

            if (waitForInput(1, 15000) > 0) {
                debugOut("Receiving data.");
                collections = (Vector)ois.readObject();
                InsightSmartClient.ASSUME_SYNCHRONIZED_FIELD_STANDARDS = ois.readBoolean();
            }

            //Display results and return.
            if (collections != null) {
                debugOut("Received " + collections.size() + " collections.");
            }
            else {
                debugOut("Received no collections.");
            }
        }
        catch (Exception e) {
            debugOut("Exception in getAvailableCollections().");
        }
        return collections;
    }

    /**
     * Sends a request to the server to find the available collection languages. If success the
     * language list is returned.
     *
     * @return A vector of collection languages stored in the server or an empty vector if no
     *         response arrived.
     */
    public Vector getAvailableCollectionsLanguages()
    {
        Vector collectionsLanguages = new Vector();

        try {
            debugOut("in getAvailableCollectionsLanguages().");

            //Write the command to the stream.
            oos.writeInt(15);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for available collection languages data.");

            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                collectionsLanguages = (Vector)ois.readObject();
            }

            //Display results and return.
            if (collectionsLanguages != null) {
                debugOut("Received " + collectionsLanguages.size() + " collection languages.");
            }
            else {
                debugOut("Received no collection languages.");
            }
        }
        catch (Exception e) {
            debugOut("Exception in getAvailableCollectionsLanguages():\n" + InsightUtilities.getStackTrace(e));
        }
        return collectionsLanguages;
    }

    /**
     * Nothing is sent unless both codes are non-empty. The client's version number lets the server
     * answer false when no newer bundle exists. Null is returned for "already current", for a
     * timeout, for invalid arguments, and for a reply that is not an InsightResourceBundle, so
     * callers cannot tell these cases apart.
     */
    public InsightResourceBundle getInsightResourceBundle(String languageCode, String countryCode, int version)
    {
        InsightResourceBundle toReturn = null;

        debugOut("in getInsightResourceBundle().");

        try {
            if (languageCode != null && languageCode.length() > 0 && countryCode != null && countryCode.length() > 0) {

                //Write the command to the stream.
                oos.writeInt(16);
                oos.writeObject(languageCode);
                oos.writeObject(countryCode);
                oos.writeInt(version);

                //Flush the stream so that the command is sent to the server.
                oos.flush();

                //Wait for a response from the server.
                if (waitForInput() > 0) {
                    boolean needUpdate = ois.readBoolean();

                    if (needUpdate) {
                        Object resourceBundle = ois.readObject();

                        if (resourceBundle != null && resourceBundle instanceof InsightResourceBundle) {
                            toReturn = (InsightResourceBundle)resourceBundle;
                        }
                    }
                    else {
                        //The user already has the latest version, so send back null.
                        toReturn = null;
                    }
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getInsightResourceBundle(): " + exc);
        }
        return toReturn;
    }

    /**
     * Same protocol as `getInsightResourceBundle` with a prefix sent first, under command 27. All
     * four string arguments must be non-empty before anything is written. Exceptions go to
     * standard error instead of debugOut.
     */
    public BaseResourceBundle getBaseResourceBundle(String prefix, String languageCode, String countryCode, int version)
    {
        BaseResourceBundle toReturn = null;

        debugOut("in getBaseResourceBundle().");

        try {
            if (prefix != null && prefix.length() > 0 && languageCode != null && languageCode.length() > 0 && countryCode != null &&
                    countryCode.length() > 0) {

                //Write the command to the stream.
                oos.writeInt(27);
                oos.writeObject(prefix);
                oos.writeObject(languageCode);
                oos.writeObject(countryCode);
                oos.writeInt(version);
                oos.flush();

                //Wait for a response from the server.
                if (waitForInput() > 0) {
                    boolean needUpdate = ois.readBoolean();

                    if (needUpdate) {
                        Object resourceBundle = ois.readObject();

                        if (resourceBundle instanceof BaseResourceBundle) {
                            toReturn = (BaseResourceBundle)resourceBundle;
                        }
                    }
                    else {
                        //The user already has the latest version, so send back null.
                        toReturn = null;
                    }
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        return toReturn;
    }

    /**
     * All three strings must be non-empty, otherwise nothing is sent and null is returned. The
     * reply is a boolean. If it is true, an int length follows, then that many raw bytes. The loop
     * reads until the array is full or `read` returns 0 or less. For example, with length 1000,
     * reads of 600 and then 400 leave offset at 1000. A length of 0 ends the loop at once and
     * yields an empty stream. A short read is logged and gives null. A negative length fails the
     * array allocation and is caught.
     */
    public InputStream getLocaleBundle(String root, String languageCode, String countryCode, int version)
    {
        debugOut("in getLocaleBundle()");
        InputStream toReturn = null;

        try {
            if (root != null && root.length() > 0 && languageCode != null && languageCode.length() > 0 && countryCode != null &&
                    countryCode.length() > 0) {

                //Write the command to the stream.
                oos.writeInt(44);
                oos.writeObject(root);
                oos.writeObject(languageCode);
                oos.writeObject(countryCode);
                oos.flush();

                //Wait for a response from the server.
                if (waitForInput() > 0) {
                    boolean needUpdate = ois.readBoolean();

                    if (needUpdate) {
                        int length = ois.readInt();
                        byte[] bytes = new byte[length];
                        int offset, read;
                        for (offset = 0; (read = ois.read(bytes, offset, bytes.length - offset)) > 0; offset += read) {
                            ;
                        }
                        if (offset < bytes.length) {
                            debugOut("Bad read detected in getLocaleBundle");
                        }
                        else toReturn = CoreUtilities.getByteArrayAsInputStream(bytes);
                    }
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Returns this image servers default fuzzy word background as opposed to the default background
     * shipped with the client.
     *
     * @return A <code>Hashtable</code> with the following key value structure: "DefaultBGURL" =
     *         <code>String</code> and "DefaultColor" = <code>Color</code>
     */
    public Hashtable getDefaultBGURL()
    {
        // A timeout returns an empty Hashtable with neither key present. Only an IOException or
        // ClassNotFoundException produces the built-in fallback values shown below.
        debugOut("In InsightUserClient.getDefaultBGURL()");
        Hashtable toReturn = new Hashtable();

        try {
            //Write the command to the stream.
            oos.writeInt(17);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                Object defaultURLHash = ois.readObject();

                if (defaultURLHash != null) {
                    toReturn = (Hashtable)defaultURLHash;
                }
            }
        }
        catch (IOException ioe) {
            debugOut("Caught IOException in GetDefaultBGURL");
            toReturn = new Hashtable();
            toReturn.put("DefaultBGURL", "collection-images/back.gif");
            toReturn.put("DefaultColor", new Color(0, 41, 74));
        }
        catch (ClassNotFoundException cnfe) {
            debugOut("Caught ClassNotFoundException in GetDefaultBGURL");
            toReturn = new Hashtable();
            toReturn.put("DefaultBGURL", "collection-images/back.gif");
            toReturn.put("DefaultColor", new Color(0, 41, 74));
        }
        return toReturn;
    }

    /**
     * Gets a user group list from the server as a <code>Vector</code>.
     *
     * @param userGroupProfileID The profile ID (code) of the new groups.
     *
     * @return The vector of user groups.
     */
    public Vector getLegacyUserGroupList(int userGroupProfileID)
    {
        // A null list from the server, or no reply at all, gives an empty Vector.
        Vector groupList = new Vector();

        try {
            debugOut("Getting user group list.");

            //Write the command to the stream.
            oos.writeInt(11);

            //Write the profile ID to the stream.
            oos.writeInt(userGroupProfileID);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for a response.");

            if (waitForInput() > 0) {
                groupList = (Vector)ois.readObject();

                if (groupList == null) {
                    groupList = new Vector();
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserGroupList(): " + exc);
        }
        return groupList;
    }

    /**
     * The group name follows command 34. A null reply is replaced by an empty list.
     */
    public List getUserKeyListByGroup(String groupName)
    {
        List rc = new ArrayList();

        try {
            debugOut("Getting user keys list.");

            //Write the command to the stream.
            oos.writeInt(34);
            oos.writeObject(groupName);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserKeyListByGroup():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    /**
     * Command 35 mirrors command 34 but takes a share name.
     */
    public List getUserKeyListByShare(String shareName)
    {
        List rc = new ArrayList();

        try {
            debugOut("Getting user keys list.");

            //Write the command to the stream.
            oos.writeInt(35);
            oos.writeObject(shareName);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserKeyListByShare():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    public List getUserKeyList()
    {
        List rc = new ArrayList();

        try {
            debugOut("Getting user keys list.");

            //Write the command to the stream.
            oos.writeInt(32);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserKeyList():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    public List getShareKeyList()
    {
        List rc = new ArrayList();

        try {
            debugOut("Getting user share list.");

            //Write the command to the stream.
            oos.writeInt(31);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getShareList():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    /*  If the user server is an old protocol version the tree is actually just
        the list of IGF's in the server. */
    public List getShareTree(String shareName, String codeKey)
    {
        // Servers failing the 5.10.0 check have no tree command, so the flat IGF list for folder 0
        // is returned in its place. Callers get a Vector of names in that case.
        if (!InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) { return getImageGroupFileList(shareName,
                codeKey, 0, null); }

        List array = new ArrayList();

        try {
            debugOut("Getting user share tree");

            //Write the command to the stream.
            oos.writeInt(53);
            oos.writeObject(shareName);
            oos.writeObject(codeKey);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) array = (List)ois.readObject();
        }
        catch (Exception exc) {
            debugOut("Exception in getShareTree():\n" + InsightUtilities.getStackTrace(exc));
        }
        return array;
    }

    /*  Older user servers have no group count command, so the IGF list
        is fetched and counted instead. */
    public int getShareGroupCount(String shareName, String codeKey)
    {
        // Against servers failing the 5.10.0 check, the count is the size of the folder-0 IGF
        // list, which costs a full list transfer. Otherwise command 54 returns a single int, and 0
        // means a timeout or an error.
        if (!InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) { return getImageGroupFileList(shareName,
                codeKey, 0, null).size(); }

        int count = 0;

        try {
            debugOut("Getting user share group count");

            //Write the command to the stream.
            oos.writeInt(54);
            oos.writeObject(shareName);
            oos.writeObject(codeKey);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                debugOut("Receiving data...");
                count = ois.readInt();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getShareGroupCount():\n" + InsightUtilities.getStackTrace(exc));
        }
        return count;
    }

    /** Returns the list of subfolders of the given share folder; empty for older user servers. */
    public List getShareSubfolderList(String shareName, int folderId)
    {
        // Servers failing the 5.10.0 check are never contacted and get an empty list. This request
        // waits up to 100 s (500 polls), far longer than the default 5 s.
        List rc = new ArrayList();

        if (!InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) { return rc; }

        try {
            debugOut("Getting user share subfolder list.");

            //Write the command to the stream.
            oos.writeInt(50);
            oos.writeObject(shareName);
            oos.writeInt(folderId);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput(1, 100000) > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getShareSubfolderList():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    /**
     * Servers failing the 5.10.0 check get FALSE without a request. isPrivate is sent as an int 1
     * or 0 rather than a boolean, and the server reads it in that form.
     */
    public Boolean createShareSubfolder(String shareKey, String userName, int parentFolderId, String folderName, boolean isPrivate)
    {
        if (!InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) { return Boolean.FALSE; }

        boolean created = false;
        try {
            debugOut("Creating user share subfolder");

            //Write the command to the stream.
            oos.writeInt(51);
            oos.writeObject(shareKey);
            oos.writeObject(userName);
            oos.writeInt(parentFolderId);
            oos.writeObject(folderName);
            oos.writeInt((isPrivate ? 1 : 0));

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                created = ois.readBoolean();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in createShareSubfolder():\n" + InsightUtilities.getStackTrace(exc));
        }
        return new Boolean(created);
    }

    /**
     * Servers failing the 5.10.0 check get FALSE without a request. The force flag is passed to
     * the server as is.
     */
    public Boolean deleteShareSubfolder(String shareKey, int folderId, boolean force)
    {
        if (!InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) { return Boolean.FALSE; }
        boolean deleted = true;
        try {
            debugOut("Deleting user share subfolder");

            //Write the command to the stream.
            oos.writeInt(52);
            oos.writeObject(shareKey);
            oos.writeInt(folderId);
            oos.writeBoolean(force);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for response.");

            if (waitForInput() > 0) {
                deleted = ois.readBoolean();
                debugOut("delete folder response: " + deleted);
            }
        }
        catch (Exception exc) {
            debugOut("Exception in deleteShareSubfolder():\n" + InsightUtilities.getStackTrace(exc));
        }
        return new Boolean(deleted);
    }

    /**
     * Returns a list of <code>String</code> objects that specify the key of user groups.
     *
     * @return The list of user groups.
     */
    public List getUserGroupKeyList()
    {
        // Starts as null, so a timeout also ends with an empty list through the final null check.
        List rc = null;

        try {
            debugOut("Getting user group key list.");

            //Write the command to the stream.
            oos.writeInt(30);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for a response.");

            if (waitForInput() > 0) {
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserGroupKeyList():\n" + InsightUtilities.getStackTrace(exc));
        }
        return (rc == null ? new ArrayList() : rc);
    }

    /**
     * Returns a list containing two lists, one with the user groups that the given user is a member
     * of, and one with the user shares that the user is a member of.
     *
     * @return The list of the two lists, or null if they were not received.
     */
    public List getUserGroupsAndSharesForUser(String username)
    {
        // Both lists are read before either is checked, so a null in one of them does not leave
        // the other unread on the stream. The result is [groups, shares], or null if either is
        // null, nothing arrived, or an exception occurred.
        List rc = null;

        try {
            debugOut("Getting user groups and shares lists for " + username + ".");

            //Write the command to the stream.
            oos.writeInt(33);
            oos.writeObject(username);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            debugOut("Waiting for a response.");

            if (waitForInput() > 0) {
                List groups = (List)ois.readObject();
                List shares = (List)ois.readObject();
                if (groups != null && shares != null) {
                    rc = new ArrayList();
                    rc.add(groups);
                    rc.add(shares);
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getUserGroupsAndSharesForUser(" + username + "):\n" + InsightUtilities.getStackTrace(exc));
        }
        return rc;
    }

    /**
     * Determines if the specified image group file exists on the image server.
     *
     * @param userGroup The user group with which one is logged in.
     * @param codeKey The key associated with the image group file.
     * @param igfName The name of the image group file for which to check.
     * @param folderID The folder of the image group file (sent to newer servers only).
     * @return True if the specified image group file exists on the server, false otherwise.
     */
    public boolean doesImageGroupFileExist(String userGroup, String codeKey, String igfName, int folderID)
    {
        //Set up variables needed to recieve the requested data.
        boolean igfExists = false;

        // Unlike commands 6, 7 and 8, the optional folder ID here is written after the IGF name,
        // not before it. The server reads fields in this exact order.
        try {
            //Now write the needed information to the stream.
            oos.writeInt(13);
            oos.writeObject(userGroup);
            oos.writeObject(codeKey);
            oos.writeObject(igfName);
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);

            //Flush the stream so that the commands are sent to the server.
            oos.flush();

            //Wait so we know when the data has arrived.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                igfExists = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in doesImageGroupFileExist(): " + e);
        }
        return igfExists;
    }

    /**
     * Gets the specified image group file list from the image server.
     *
     * @param outPresNames Receives the presentation names map; possibly null.
     * @return A <code>Vector</code> as a list of the image group file names.
     */
    public Vector getImageGroupFileList(String userGroup, String codeKey, int folderID, MutableObject outPresNames)
    {
        //Set up variables needed to recieve the requested data.
        Vector groupFilenames = new Vector();

        // The wire order is command 6, user group, code key, then the folder ID for servers
        // passing the 5.10.0 check. The reply is a Vector of names followed, for servers passing
        // the 4.0.1 check, by a presentation-name Map. That Map is read even when outPresNames is
        // null, so the stream stays aligned for the next command. A null or missing list comes
        // back as an empty Vector.
        try {
            //Now write the needed information to the stream.
            oos.writeInt(6);
            oos.writeObject(userGroup);
            oos.writeObject(codeKey);
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);

            //Flush the stream so that the commands are sent to the server.
            oos.flush();

            //Wait so we know when the data has arrived.
            debugOut("Waiting for file list.");

            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                groupFilenames = (Vector)ois.readObject();

                if (InsightVersion.compareVersions(serverVersion, new InsightVersion(4, 0, 1), 7)) {
                    Map presNames = (Map)ois.readObject();
                    if (outPresNames != null) {
                        outPresNames.setValue(presNames);
                    }
                }
            }

            //If the <code>groupFilenames</code> object isn't really there create a new <code>
            //Vector</code> to return.
            if (groupFilenames == null) {
                groupFilenames = new Vector();
            }

            debugOut("Received " + groupFilenames.size() + " image group files.");
        }
        catch (Exception e) {
            debugOut("Exception in getImageGroupFileList(): " + e);
        }
        return groupFilenames;
    }

    /**
     * Returns the <code>ImageGroupFile</code> object from the server or null if there is a problem
     * retrieving the IGF.
     *
     * @param userGroup The user group with which one is logged in.
     * @param codeKey The key associated with the image group file.
     * @param folderID The folder of the image group file (sent to newer servers only).
     * @param igfName The name of the image group file for which to retrieve information.
     *
     * @return  The <code>ImageGroupFile</code> object from the server or null if there is a problem
     *          retrieving the IGF.
     *
     * @see com.talrabex.insight.server.ImageGroupFile
     */
    public ImageGroupFile getImageGroupFile(String userGroup, String codeKey, int folderID, String igfName)
    {
        // The folder ID, when sent, goes between the code key and the IGF name. Returns null on
        // timeout or on any exception.
        ImageGroupFile igf = null;

        try {
            //Now write the needed information to the stream.
            oos.writeInt(7);
            oos.writeObject(userGroup);
            oos.writeObject(codeKey);
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);
            oos.writeObject(igfName);

            //Flush the stream so that the commands are sent to the server.
            oos.flush();

            //Wait so we know when the data has arrived.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                igf = (ImageGroupFile)ois.readObject();
            }
        }
        catch (Exception e) {
            debugOut("Exception in getImageGroupFile(): " + e);
        }
        return igf;
    }

    /**
     * Saves the supplied <code>ImageGroupFile</code> object to the server. The passed in <code>
     * ImageGroupFile</code> object is trimmed to size before sending.
     *
     * @param deletePriv Flag passed on to the server with the save request.
     *
     * @return True if the file was saved successfully, false otherwise.
     *
     * @see com.talrabex.insight.server.ImageGroupFile
     */
    public boolean saveImageGroupFile(String userGroup, String codeKey, int folderID, ImageGroupFile igf, boolean deletePriv)
    {
        // `trimToSize()` changes the caller's object before it is sent. A null igf fails there,
        // before anything is written, and the method returns false. The reply is a single boolean,
        // and false also covers a timeout.
        boolean success = false;

        try {
            //First trim the igf.
            igf.trimToSize();

            //Now write the needed information to the stream.
            oos.writeInt(8);
            oos.writeObject(userGroup);
            oos.writeObject(codeKey);
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);
            oos.writeObject(igf);
            oos.writeBoolean(deletePriv);

            //Flush the stream so that the commands are sent to the server.
            oos.flush();

            //Wait so we know when the data has arrived.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in saveImageGroupFile(): " + e);
        }
        return success;
    }

    /**
     * Deletes the image group file associated with the user and igf names.
     *
     * @param deletePriv Flag passed on to the server with the delete request.
     *
     * @return True if the file was deleted successfully, false otherwise.
     */
    public boolean deleteImageGroupFile(String name, String password, String userGroup, String codeKey, int folderID, String igfName,
            boolean deletePriv)
    {
        // Credentials are sent ahead of the group and code key, and the folder ID is inserted only
        // for servers passing the 5.10.0 check. Returns false on timeout.
        boolean success = false;

        try {
            //Write the needed information to the stream.
            oos.writeInt(9);
            oos.writeObject(name);
            oos.writeObject(password);
            oos.writeObject(userGroup);
            oos.writeObject(codeKey);
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);
            oos.writeObject(igfName);
            oos.writeBoolean(deletePriv);

            //Flush the stream so that the commands are sent to the server.
            oos.flush();

            //Wait so we know when the data has arrived.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in deleteImageGroupFile(): " + e);
        }
        return success;
    }

    /**
     * Gets a list of presentation names from the server. Each supplied <code>
     * ImageGroupFile</code> can have zero or more presentations, and each presentation has a name
     * that is unique to that IGF.
     *
     * @param userGroup The user group with which one is logged in.
     * @param codeKey The key associated with the IGF.
     * @param folderID The folder of the IGF (sent to newer servers only).
     * @param igfName The name of the IGF whose presentation name list to retrieve.
     *
     * @return A list containing the String presentation names of the presentations
     *         associated with the supplied IGF; empty if none were received.
     *
     * @see #getPresentation(String, String, int, String, String)
     */
    public List getPresentationNames(String userGroup, String codeKey, int folderID, String igfName)
    {
        // Servers failing the 4.0.1 check are not asked. For them, and on timeout, the result is
        // an empty Vector, so it is never null.
        debugOut("in getPresentationNames().");

        //Set up variables needed to recieve the requested data.
        List presNames = null;

        try {
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(4, 0, 1), 7)) {
                //Now write the needed information to the stream.
                oos.writeInt(25);
                oos.writeObject(userGroup);
                oos.writeObject(codeKey);
                if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);
                oos.writeObject(igfName);

                //Flush the stream so that the commands are sent to the server.
                oos.flush();

                //Wait so we know when the data has arrived.
                if (waitForInput() > 0) {
                    debugOut("Receiving data.");
                    presNames = (List)ois.readObject();
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getPresentationNames():\n" + InsightUtilities.getStackTrace(exc), 2);
        }

        //Create a new Vector if possible
        if (presNames == null) {
            presNames = new Vector(0);
        }
        return presNames;
    }

    /**
     * Gets the <code>ImageSeries</code> presentation specified by the userGroup, codeKey, folderID,
     * igfName and presName. Returns null if there is a problem.
     *
     * @param userGroup The user group with which one is logged in.
     * @param codeKey The key associated with the IGF.
     * @param folderID The folder of the IGF (sent to newer servers only).
     * @param igfName The name of the IGF that contains the presentation information.
     * @param presName The name of the presentation whose information to retrieve.
     *
     * @return The <code>ImageSeries</code> object that contains the presentation information. Returns
     *         null if there is a problem.
     *
     * @see #getPresentationNames(String, String, int, String)
     */
    public ImageSeries getPresentation(String userGroup, String codeKey, int folderID, String igfName, String presName)
    {
        // Servers failing the 4.0.1 check are not asked and get null. The folder ID is inserted
        // only for servers passing the 5.10.0 check.
        debugOut("in getPresentation().");

        //Set up variables needed to recieve the requested data.
        ImageSeries pres = null;

        try {
            if (InsightVersion.compareVersions(serverVersion, new InsightVersion(4, 0, 1), 7)) {
                //Now write the needed information to the stream.
                oos.writeInt(26);
                oos.writeObject(userGroup);
                oos.writeObject(codeKey);
                if (InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 0), 7)) oos.writeInt(folderID);
                oos.writeObject(igfName);
                oos.writeObject(presName);

                //Flush the stream so that the commands are sent to the server.
                oos.flush();

                //Wait so we know when the data has arrived.
                if (waitForInput() > 0) {
                    debugOut("Receiving data.");
                    pres = (ImageSeries)ois.readObject();
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getPresentation():\n" + InsightUtilities.getStackTrace(exc), 2);
        }
        return pres;
    }

    /**
     * Gets the default message for when a fuzzy word has no collections tagged to it from the image
     * server.
     *
     * @return The default message for when a fuzzy word has no collections tagged to it from the
     *         image server.
     */
    public String getDefaultFuzzyHelpMessage()
    {
        //Initialize the message.
        String message = "No help available.";

        // The default text is kept on timeout or error. A null sent by the server is returned as
        // null.
        try {
            //Write the command to the stream.
            oos.writeInt(18);

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                message = (String)ois.readObject();
            }
        }
        catch (Exception e) {
            debugOut("Exception in getDefaultFuzzyHelpMessage(): " + e);
        }
        return message;
    }

    /**
     * No request is sent to a 3.1 server. In that case, and on timeout, a freshly constructed
     * default settings object is returned. It is never null unless the server itself sends null.
     */
    public InsightSecuritySettings getInsightSecuritySettings()
    {
        debugOut("in getInsightSecuritySettings().");

        InsightSecuritySettings toReturn = new InsightSecuritySettings();

        try {
            if (!IS_3_1_USER_SERVER) {
                //Write the command to the stream.
                oos.writeInt(22);

                //Flush the stream so that the command is sent to the server.
                oos.flush();

                //Wait for a response from the server.
                if (waitForInput() > 0) {
                    toReturn = (InsightSecuritySettings)ois.readObject();
                }
            }
        }
        catch (Exception exc) {
            debugOut("Exception in getInsightSecuritySettings():\n" + InsightUtilities.getStackTrace(exc));
        }
        return toReturn;
    }

    /**
     * The three rights flags are written in the order write, delete, create. The server reads them
     * positionally, and the same order is used in `setUserShareRights`.
     */
    public boolean addUserToShare(String user, String share, boolean write, boolean delete, boolean create)
    {
        debugOut("In addUserToShare.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(38);

            //Write the user name to the stream.
            oos.writeObject(user);

            //Write the share name to the stream.
            oos.writeObject(share);
            oos.writeBoolean(write);
            oos.writeBoolean(delete);
            oos.writeBoolean(create);

            //Flush the stream so that the command and user name is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in addUserToShare():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    public boolean setUserShareRights(String user, String share, boolean write, boolean delete, boolean create)
    {
        debugOut("In setUserShareRights.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(36);

            //Write the user name to the stream.
            oos.writeObject(user);

            //Write the share name to the stream.
            oos.writeObject(share);
            oos.writeBoolean(write);
            oos.writeBoolean(delete);
            oos.writeBoolean(create);

            //Flush the stream so that the command and user name is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in setUserSHareRights():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    /**
     * The server ID is read only after a true reply from a server passing the 5.10.14 check. It is
     * then written into the caller's tci.
     */
    public boolean addCollection(TrinityCollectionInfo tci)
    {
        debugOut("In addCollection.");

        boolean rc = false;

        try {
            //Write the command to the stream.
            oos.writeInt(46);

            //Write the collection info.
            oos.writeObject(tci);

            //Flush the stream so that the command and collection info is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = ois.readBoolean();
                if (rc && InsightVersion.compareVersions(serverVersion, new InsightVersion(5, 10, 14), 7)) {
                    tci.setServerID(ois.readInt());
                }
            }
        }
        catch (Exception e) {
            debugOut("Exception in addCollection():\n" + InsightUtilities.getStackTrace(e));
        }
        return rc;
    }

    public boolean deleteCollection(TrinityCollectionInfo tci)
    {
        debugOut("In deleteCollection.");

        boolean rc = false;

        try {
            //Write the command to the stream.
            oos.writeInt(55);

            //Write the collection info.
            oos.writeObject(tci);

            //Flush the stream so that the command and collection info is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in deleteCollection():\n" + InsightUtilities.getStackTrace(e));
        }
        return rc;
    }

    /**
     * The collection key, server address, port and group are written in this order. The result is
     * false on timeout.
     */
    public boolean addCollectionToGroup(CollectionKey collectionKey, String serverAddress, int serverPort, String group)
    {
        debugOut("In addCollectionToGroup.");

        boolean rc = false;

        try {
            //Write the command to the stream.
            oos.writeInt(47);

            //Write the parameters.
            oos.writeObject(collectionKey);
            oos.writeObject(serverAddress);
            oos.writeInt(serverPort);
            oos.writeObject(group);

            //Flush the stream so that the command and parameters are sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in addUserToGroup():\n" + InsightUtilities.getStackTrace(e));
        }
        return rc;
    }

    public boolean addUserToGroup(String user, String group)
    {
        debugOut("In addUserToGroup.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(37);

            //Write the user name to the stream.
            oos.writeObject(user);

            //Write the group name to the stream.
            oos.writeObject(group);

            //Flush the stream so that the command and user name is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in addUserToGroup():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    public boolean removeUserFromGroup(String user, String group)
    {
        debugOut("In removeUserFromGroup.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(39);

            //Write the user name to the stream.
            oos.writeObject(user);

            //Write the group name to the stream.
            oos.writeObject(group);

            //Flush the stream so that the command and user name is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in removeUserFromGroup():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    public boolean removeUserFromShare(String user, String share)
    {
        debugOut("In removeUserFromShare.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(40);

            //Write the user name to the stream.
            oos.writeObject(user);

            //Write the share name to the stream.
            oos.writeObject(share);

            //Flush the stream so that the command and user name is sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in removeUserFromShare():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    /**
     * Unlike the key-list methods, this returns null rather than an empty list when no reply
     * arrives.
     */
    public List getAuthorizationEntityInfo(int type, String key)
    {
        debugOut("In getAuthorizationEntityInfo.");

        List rc = null;

        try {
            //Write the command to the stream.
            oos.writeInt(48);

            oos.writeInt(type);
            oos.writeObject(key);

            //Flush the stream so that the command and parameters are sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = (List)ois.readObject();
            }
        }
        catch (Exception e) {
            debugOut("Exception in getAuthorizationEntityInfo():\n" + InsightUtilities.getStackTrace(e));
        }
        return rc;
    }

    public boolean addAuthorizationEntity(int type, Object data)
    {
        debugOut("In addAuthorizationEntity.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(41);

            oos.writeInt(type);
            oos.writeObject(data);

            //Flush the stream so that the command and data are sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in addAuthorizationEntity():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    public boolean saveAuthorizationEntity(int type, Object fullInfo)
    {
        debugOut("In saveAuthorizationEntity");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(49);

            oos.writeInt(type);
            oos.writeObject(fullInfo);

            //Flush the stream so that the command and data are sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in removeAuthorizationEntity():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    public boolean removeAuthorizationEntity(int type, Object data)
    {
        debugOut("In removeAuthorizationEntity.");

        boolean success = false;

        try {
            //Write the command to the stream.
            oos.writeInt(42);

            oos.writeInt(type);
            oos.writeObject(data);

            //Flush the stream so that the command and data are sent to the server.
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                success = ois.readBoolean();
            }
        }
        catch (Exception e) {
            debugOut("Exception in removeAuthorizationEntity():\n" + InsightUtilities.getStackTrace(e));
        }
        return success;
    }

    /**
     * Returns null on timeout or error.
     */
    public List getMasterServerList(InsightUser user)
    {
        debugOut("In getMasterServerList()");

        List rc = null;

        try {
            //Write the command to the stream.
            oos.writeInt(43);

            //Write the user and flush the stream so that they are sent to the server.
            oos.writeObject(user);
            oos.flush();

            //Wait for a response from the server.
            if (waitForInput() > 0) {
                debugOut("Receiving data.");
                rc = (List)ois.readObject();
            }
        }
        catch (Exception exc) {
            debugOut("Exception in removeAuthorizationEntity():\n" + InsightUtilities.getStackTrace(exc));
        }
        return rc;
    }

    /**
     * Sends the commands to close the connection.
     */
    public void closeConnection()
    {
        // Command 0 is written five times as separate ints before the single flush. No reply is
        // awaited before the socket is closed.
        int i;

        //Send the close connection command a few times just in case.
        debugOut("Requesting close connection.");

        try {
            for (i = 0; i < 5; i++) {
                oos.writeInt(0);
            }

            //Flush the stream so that the command is sent to the server.
            oos.flush();

            //Close the socket.
            debugOut("Closing socket.");
            connectSocket.close();
        }
        catch (Exception e) {
            debugOut("Exception in closeConnection().");
        }
    }

    /**
     * Closes this <code>InsightUserClient</code> by calling the <code>closeConnection</code> method.
     */
    public void close()
    {
        closeConnection();
    }

    /**
     * Used for testing only, creates a new <code>InsightUserClient</code> connected to the local host.
     *
     * @param args Not used.
     */
    public static void main(String[] args)
    {
        // Connects to the local host and runs the version handshake. The connection is left open
        // when main returns.
        new InsightUserClient("127.0.0.1");
    }

    ////////////////////////////////////////////////////////////////////////
    // protected methods
    ////////////////////////////////////////////////////////////////////////

    /**
     * Wait until there is data on the input stream before proceeding (with the data). It will wait
     * until <code>WAIT_LIMIT</code> milliseconds have elapsed before returning.
     *
     * @return The number of bytes available to read on the input stream.
     */
    protected int waitForInput()
    {
        // Waits for at least one byte for up to WAIT_LIMIT (5 s).
        return waitForInput(1, WAIT_LIMIT);
    }

    protected int waitForInput(int pnCount)
    {
        return waitForInput(pnCount, WAIT_LIMIT);
    }

    /**
     * Wait until at least <code>pnCount</code> bytes are on the input stream before proceeding
     * (with the data). It will wait until <code>plWaitLimit</code> milliseconds have elapsed before
     * returning.
     *
     * @return The number of bytes available to read on the input stream.
     */
    protected int waitForInput(int pnCount, long plWaitLimit)
    {
        // All calls share one socket and one pair of object streams, so each command's reply must
        // be read in full before the next command is written. Any reply left unread would be taken
        // as the answer to the next request. This method polls `available()` every WAIT_PAUSE ms
        // until at least pnCount bytes are buffered or the limit passes. The limit counts sleep
        // time only, not time spent in `available()`. With WAIT_LIMIT 5000 that is at most 25
        // pauses, with 15000 it is 75, and with 100000 it is 500. The result is the byte count
        // seen at the end, so 0 means nothing arrived in time, and an I/O error or a null input
        // stream also gives 0.
        int iBytesAvailable = 0;
        try {
            if (theInputStream != null) {
                int i = 0;
                // A positive count only means the first bytes of the reply are here. `readObject`
                // and `readBoolean` then block on the stream for the rest of it, with no time
                // limit of their own.
                while (theInputStream.available() < pnCount) {
                    // The counter is advanced before sleeping, so a pause cut short by an
                    // interrupt still counts as a full WAIT_PAUSE.
                    i += WAIT_PAUSE;
                    try {
                        Thread.sleep(WAIT_PAUSE);
                    }
                    catch (InterruptedException iexc) {
                    }

                    // The check comes after the sleep, so the loop always pauses at least once
                    // before giving up.
                    if (i >= plWaitLimit) {
                        break;
                    }
                }
                // This value is read again after the loop, so a reply that arrives during the last
                // pause is still reported.
                iBytesAvailable = theInputStream.available();
            }
        }
        catch (IOException ioexc) {
        }
        return iBytesAvailable;
    }
}
