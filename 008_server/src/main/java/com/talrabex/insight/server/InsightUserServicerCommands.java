package com.talrabex.insight.server;

/**
 * The command codes that a client writes (as an <code>int</code>) to the legacy user/image server,
 * followed by the command's arguments. The server answers each command with the reply described here.
 */
public interface InsightUserServicerCommands
{
    /** Ends the session; no reply. */
    public static final int CMD_CLOSE_CONNECTION = 0;

    /** userGroup, codeKey[, folderID] -> Vector of IGF names[, Map of presentation names]. */
    public static final int CMD_GET_IMAGE_GROUP_FILE_LIST = 6;

    /** userGroup, codeKey[, folderID], igfName -> ImageGroupFile. */
    public static final int CMD_GET_IMAGE_GROUP_FILE = 7;

    /** userGroup, codeKey[, folderID], ImageGroupFile, deletePriv -> boolean. */
    public static final int CMD_SAVE_IMAGE_GROUP_FILE = 8;

    /** name, password, userGroup, codeKey[, folderID], igfName, deletePriv -> boolean. */
    public static final int CMD_DELETE_IMAGE_GROUP_FILE = 9;

    /** int profileID -> Vector of user groups. */
    public static final int CMD_GET_USER_GROUP_LIST = 11;

    /** userGroup, codeKey, igfName[, folderID] -> boolean. */
    public static final int CMD_DOES_IMAGE_GROUP_FILE_EXIST = 13;

    /** userName, password -> Vector of collections, boolean (servers before 5.0.8). */
    public static final int CMD_GET_AVAILABLE_COLLECTIONS_OLD = 14;

    /** -> Vector of collection languages. */
    public static final int CMD_GET_AVAILABLE_COLLECTIONS_LANGUAGES = 15;

    /** languageCode, countryCode, int version -> boolean needUpdate[, InsightResourceBundle]. */
    public static final int CMD_GET_INSIGHT_RESOURCE_BUNDLE = 16;

    /** -> Hashtable ("DefaultBGURL" String, "DefaultColor" Color). */
    public static final int CMD_GET_DEFAULT_BG_URL = 17;

    /** -> String. */
    public static final int CMD_GET_DEFAULT_FUZZY_HELP_MESSAGE = 18;

    /** userName, password -> Vector of MEDE collections, boolean (servers before 5.0.8). */
    public static final int CMD_GET_AVAILABLE_MEDE_COLLECTIONS_OLD = 19;

    /** userName -> InsightUser. */
    public static final int CMD_GET_INSIGHT_USER = 20;

    /** userName, groupsAndShares, boolean medeOnly -> Vector, boolean[, List of user shares (5.10.13+)]. */
    public static final int CMD_GET_COLLECTIONS_BY_USER_GROUPS = 21;

    /** -> InsightSecuritySettings. */
    public static final int CMD_GET_INSIGHT_SECURITY_SETTINGS = 22;

    /** -> InsightVersion. */
    public static final int CMD_GET_SERVER_VERSION = 23;

    /** InsightVersion; no reply. */
    public static final int CMD_SET_CLIENT_VERSION = 24;

    /** userGroup, codeKey[, folderID], igfName -> List of presentation names. */
    public static final int CMD_GET_PRESENTATION_NAMES = 25;

    /** userGroup, codeKey[, folderID], igfName, presName -> ImageSeries. */
    public static final int CMD_GET_PRESENTATION = 26;

    /** prefix, languageCode, countryCode, int version -> boolean needUpdate[, BaseResourceBundle]. */
    public static final int CMD_GET_BASE_RESOURCE_BUNDLE = 27;

    /** userName, password -> Vector of collections, boolean. */
    public static final int CMD_GET_AVAILABLE_COLLECTIONS = 28;

    /** userName, password -> Vector of MEDE collections, boolean. */
    public static final int CMD_GET_AVAILABLE_MEDE_COLLECTIONS = 29;

    /** -> List of user group keys. */
    public static final int CMD_GET_USER_GROUP_KEY_LIST = 30;

    /** -> List of share keys. */
    public static final int CMD_GET_SHARE_KEY_LIST = 31;

    /** -> List of user keys. */
    public static final int CMD_GET_USER_KEY_LIST = 32;

    /** userName -> List of groups, List of shares. */
    public static final int CMD_GET_USER_GROUPS_AND_SHARES_FOR_USER = 33;

    /** groupName -> List of user keys. */
    public static final int CMD_GET_USER_KEY_LIST_BY_GROUP = 34;

    /** shareName -> List of user keys. */
    public static final int CMD_GET_USER_KEY_LIST_BY_SHARE = 35;

    /** user, share, write, delete, create -> boolean. */
    public static final int CMD_SET_USER_SHARE_RIGHTS = 36;

    /** user, group -> boolean. */
    public static final int CMD_ADD_USER_TO_GROUP = 37;

    /** user, share, write, delete, create -> boolean. */
    public static final int CMD_ADD_USER_TO_SHARE = 38;

    /** user, group -> boolean. */
    public static final int CMD_REMOVE_USER_FROM_GROUP = 39;

    /** user, share -> boolean. */
    public static final int CMD_REMOVE_USER_FROM_SHARE = 40;

    /** int type, Object data -> boolean. */
    public static final int CMD_ADD_AUTHORIZATION_ENTITY = 41;

    /** int type, Object data -> boolean. */
    public static final int CMD_REMOVE_AUTHORIZATION_ENTITY = 42;

    /** InsightUser -> List of servers. */
    public static final int CMD_GET_MASTER_SERVER_LIST = 43;

    /** root, languageCode, countryCode -> boolean needUpdate[, int length, bytes]. */
    public static final int CMD_GET_LOCALE_BUNDLE = 44;

    /** userName, password -> boolean. */
    public static final int CMD_AUTHENTICATE_USERNAME_AND_PASSWORD = 45;

    /** TrinityCollectionInfo -> boolean[, int serverID (5.10.14+)]. */
    public static final int CMD_ADD_COLLECTION = 46;

    /** CollectionKey, serverAddress, int serverPort, group -> boolean. */
    public static final int CMD_ADD_COLLECTION_TO_GROUP = 47;

    /** int type, key -> List. */
    public static final int CMD_GET_AUTHORIZATION_ENTITY_INFO = 48;

    /** int type, Object fullInfo -> boolean. */
    public static final int CMD_SAVE_AUTHORIZATION_ENTITY = 49;

    /** shareName, int folderId -> List of subfolders. */
    public static final int CMD_GET_SHARE_SUBFOLDER_LIST = 50;

    /** shareKey, userName, int parentFolderId, folderName, int isPrivate -> boolean. */
    public static final int CMD_CREATE_SHARE_SUBFOLDER = 51;

    /** shareKey, int folderId, boolean force -> boolean. */
    public static final int CMD_DELETE_SHARE_SUBFOLDER = 52;

    /** shareName, codeKey -> List (the share tree). */
    public static final int CMD_GET_SHARE_TREE = 53;

    /** shareName, codeKey -> int. */
    public static final int CMD_GET_SHARE_GROUP_COUNT = 54;

    /** TrinityCollectionInfo -> boolean. */
    public static final int CMD_DELETE_COLLECTION = 55;

    /** TrinityCollectionInfo, long mediaId -> Vector of ImageFile (used by InsightSmartClient). */
    public static final int CMD_GET_IMAGE_FILES = 60;

    /** TrinityCollectionInfo, Vector of Long media ids -> Vector of ImageInGroup (used by InsightSmartClient). */
    public static final int CMD_GET_IMAGE_FILES_FOR_MEDIA_IDS = 61;
}
