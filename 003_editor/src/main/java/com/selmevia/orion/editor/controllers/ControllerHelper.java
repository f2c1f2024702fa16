/*
 * Parses the request's path info into the pieces the editor controllers use, and fills Spring
 * models and tasks from them. The collection id is the first path segment containing "~", the id
 * is the last segment up to any comma, the version follows that comma, and the part is whatever
 * lies between collection id and id; all of these read getPath, so they agree on trailing-slash
 * trimming. Users are resolved from the session, then the Shiro subject, then a Base64 "Authc"
 * header, and are cached back into the session. Sort and thumbnail field choices are likewise read
 * from and written to the session per collection, and export rights are answered by Shiro
 * permission strings ending in the collection id.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.jobs.GenericTask;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.permission.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.ModelAndView;

public class ControllerHelper {

    private static final Logger logger = Logger.getLogger(ControllerHelper.class);

    /**
     * Supplies the schemas, field maps, collections and collection owners used below.
     */
    private final Editor inscribe;

    public ControllerHelper(Editor inscribe) {
        this.inscribe = inscribe;
    }


    /**
     * Each constant carries its query-string key and toString returns that key, so
     * params.QUERY.toString() is "q"; the same strings serve as model attribute names.
     */
    public enum params {
        FINDFIELD("ff"), REPVAL("rv"), FINDVAL("fv"), PATH("path"), PART("part"), TYPE("type"), FIELDS("flds"), EXT("ext"), START("start"), SIZE("size"), SRCHRSP("searchResponse"), SCHEMA("schema"), SORT("sort"), ID("id"), COLLECTION("collection"), COLLECTIONS("collections"), CALLBACK("callback"), TITLE("title"), VERSIONS("versions"), RECORD("record"), LUNA_COLLECTION_ID("lunaCollectionId"), QUERY("q"), PREFIX("prefix"), BATCHID("batchid"), ACTION("action"), MEDIA("media"), FIELDS_FOR_SORT("fieldsForSort"), FIELDS_FOR_THUMBNAIL("fieldsForThumbnail"), USER_SORT_FIELDS("userSortFlds"), USER_THUMBNAIL_FIELDS("userThumbnailFlds");

        public String qs;

        private params(String key) {
            this.qs = key;
        }

        public String toString() {
            return qs;
        }
    }

    /**
     * Adds derived values first, then copies each params key that appears non-empty in the query
     * string, so ?part=x or ?id=y overwrites what the path gave. PART is skipped when it equals
     * the id unless it is "new"; TYPE falls back to Record when the schema has no entity type for
     * the part, and is left out, with only an info log, when the schema lookup throws.
     */
    public void populateModelFromQS(HttpServletRequest request, ModelAndView mv) {
        String collection = getCollectionIdString(request);
        mv.addObject(params.LUNA_COLLECTION_ID.toString(), collection);

        String part = getPart(request);
        String id = getId(request);

        // set part, if part is not the id
        if (StringUtils.isNotEmpty(part) && (!part.equals(id) || part.equals("new"))) {
            mv.addObject(params.PART.toString(), part);
        }

        mv.addObject(params.ID.toString(), id);

        // default value for entity type
        try {
            Schema s = inscribe.getSchema(collection);
            Template.entityType t = s.getTemplate().getEntityType(part);
            if (t == null) {
                t = Template.entityType.Record;
            }
            mv.addObject(params.TYPE.toString(), t.toString());
        } catch (Exception e) {
            logger.info(e);
        }

        for (params p : params.values()) {
            addVal(request, mv, p.toString());
        }
    }

    private void addVal(HttpServletRequest request, ModelAndView mv, String key) {
        if (StringUtils.isNotEmpty(request.getParameter(key))) {
            mv.addObject(key, request.getParameter(key));
        }
    }

    /**
     * Trims one trailing slash so /abc~1/42/ and /abc~1/42 parse the same; path info must be
     * non-null.
     */
    protected String getPath(HttpServletRequest request) {
        String part = request.getPathInfo();

        if (part.endsWith("/")) {
            part = part.substring(0, part.length() - 1);
        }

        return part;
    }

    /**
     * Takes the last path segment and cuts it at the first comma: /abc~1/people/42,3.xml gives
     * "42", and /abc~1/people/42 gives "42" unchanged.
     */
    protected String getId(HttpServletRequest request) {
        String id = null;
        String idPart = getPath(request).substring(getPath(request).lastIndexOf("/") + 1);

        // get just the id part
        if (idPart.indexOf(",") != -1) {
            id = idPart.substring(0, idPart.indexOf(","));
        } else {
            id = idPart;
        }

        return id;
    }

    /**
     * Parses the text between the first comma and the first dot of the last segment: "42,3.xml"
     * and "42,3" both give 3. No comma, or text that does not parse as an int, leaves -1.
     */
    protected int getVersion(HttpServletRequest request) {
        int version = -1;
        String idPart = getPath(request).substring(getPath(request).lastIndexOf("/") + 1);

        // the version follows the comma
        if (idPart.indexOf(",") != -1) {
            try {
                int extIndex = idPart.indexOf(".");
                if (extIndex != -1) {
                    version = Integer.parseInt(idPart.substring(idPart.indexOf(",") + 1, extIndex));
                } else {
                    version = Integer.parseInt(idPart.substring(idPart.indexOf(",") + 1));
                }
            } catch (Exception ignore) {
            }
        }

        return version;
    }


    /**
     * Compares the end of the collection id with the position of "/" + id. For /abc~1/people/42
     * the collection id ends at 6 and "/42" starts at 13, so the part is the substring from 7 to
     * 13, "people". For /abc~1/42 both are 6 and "/42" occurs once, so the part is empty. A bare
     * /abc~1 makes the id "abc~1" and the substring bounds invalid, so the stack trace is printed
     * and null is returned.
     */
    protected String getPart(HttpServletRequest request) {
        String part = "";

        String path = getPath(request);
        String lunaCollectionId = getCollectionIdString(request);
        String id = getId(request);

        if (path.indexOf(lunaCollectionId) + lunaCollectionId.length() == path.indexOf("/" + id)) {
            // nothing between the collection id and the id
            if (path.indexOf("/" + id) == path.lastIndexOf("/" + id)) {
                return part;
            }
        }

        try {
            part = path.subSequence(path.indexOf(lunaCollectionId) + lunaCollectionId.length() + 1, path.lastIndexOf("/" + id)).toString();
        } catch (Exception e) {
            e.printStackTrace();
            part = null;
        }

        return part;
    }

    /**
     * Returns the first segment containing "~", or null when none does. If that segment ends with
     * the request's extension, everything from its last dot is dropped, so /abc~1.xml gives
     * "abc~1".
     */
    protected String getCollectionIdString(HttpServletRequest request) {
        String collection = null;

        String path = getPath(request);

        for (String part : path.split("/")) {
            if (part.contains("~")) {
                collection = part;
                break;
            }
        }

        if (collection != null && collection.endsWith(getFileExtension(request))) {
            return collection.substring(0, collection.lastIndexOf("."));
        }

        return collection;
    }

    /**
     * The id is returned only when the session lists it among the collection ids in context;
     * either way the session's current collection is updated, to that id or to null.
     */
    protected LunaCollectionId getCollectionId(HttpServletRequest request) {
        String idString = getCollectionIdString(request);
        if (StringUtils.isNotEmpty(idString)) {
            List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
            if (collectionIdsInContext != null && collectionIdsInContext.contains(idString)) {
                SessionManager.setCurrentCollection(request, idString);
                return new LunaCollectionId(idString);
            }
        }
        SessionManager.setCurrentCollection(request, null);
        return null;
    }

    // extension of the path info, e.g. xml
    protected String getFileExtension(HttpServletRequest request) {
        return getFileExtension(request.getPathInfo());
    }

    /**
     * Takes the text after the last dot; an extension that is not a BaseXMLDoc.types constant, a
     * string with no dot, or null all yield "xml".
     */
    protected String getFileExtension(String cid) {
        if (cid != null && cid.indexOf(".") != -1) {
            String ext = cid.substring(cid.lastIndexOf(".") + 1);
            BaseXMLDoc.types type = BaseXMLDoc.types.xml;
            try {
                type = BaseXMLDoc.types.valueOf(ext);
            } catch (Exception ignore) {
            }

            return type.name();
        }

        return BaseXMLDoc.types.xml.name();
    }

    public String getAbsolutePath(HttpServletRequest request) {
        return request.getContextPath() + request.getServletPath() + request.getPathInfo();
    }

    /**
     * The collection type is set before the part check, so any non-null part, even the empty
     * string getPart returns for /collection/id paths, overrides Record or Media with Independent.
     * Only Record tasks get the schema; the collection id must resolve through getCollectionId,
     * that is, be in the session's context.
     */
    public void populateTask(HttpServletRequest request, GenericTask task) throws Exception {
        LunaCollectionId lunaCollectionId = getCollectionId(request);
        task.setLunaCollectionId(lunaCollectionId);

        task.setUser(getUser(request));
        Schema schema = inscribe.getSchema(getCollectionIdString(request));

        if (lunaCollectionId.isValidCollection()) {
            task.setType(Template.entityType.Record);
            task.setSchema(schema);
        } else {
            task.setType(Template.entityType.Media);
        }

        task.setInscribe(inscribe);

        // if entity
        String part = getPart(request);

        if (part != null) {
            task.setEntityName(part);
            task.setType(Template.entityType.Independent);
        }
    }

    /**
     * Lookup order is the session entity, then Shiro's current principal, then the Authc header.
     * The header holds Base64 of user:password, decoded with the platform charset and split at the
     * first colon only, so "u1:p:w" logs in u1 with password "p:w"; the token carries the client
     * IP, and Shiro's login throws if authentication fails.
     */
    public User getUser(HttpServletRequest request) {
        Authenticable authenticableObj = SessionManager.getAuthenticatedEntity(request);

        if (authenticableObj != null) {
            return (User) authenticableObj;
        }

        // check authentication token
        User user = null;

        Subject subject = SecurityUtils.getSubject();

        Object name = subject.getPrincipal();

        if (name == null) { // check authc
            String authcStr = request.getHeader("Authc");
            if (StringUtils.isNotEmpty(authcStr)) {
                byte[] authcBytes = Base64.decodeBase64(authcStr.getBytes());
                authcStr = new String(authcBytes);
                String[] authArray = StringUtils.split(authcStr, ":", 2); // user:password

                if (authArray != null && authArray.length > 1) {
                    IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(authArray[0], authArray[1]);
                    token.setIpAddress(request.getRemoteAddr());
                    subject.login(token);
                    name = subject.getPrincipal();
                }
            }
        }

        // A principal the LunaWebSecurityManager cannot map to a User yields null, and nothing is
        // stored in the session.
        if (name != null) {
            LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();

            user = manager.getUser(name.toString());

            if (user != null) {
                setSession(request, user); // keep in session if authenticated
            }
        }

        return user;

    }

    public void setSession(HttpServletRequest request, User user) {
        if (user != null) {
            SessionManager.setAuthenticatedEntity(request, user);
        }
    }

    /**
     * Resolves sort and thumbnail field choices for the current collection, preferring what the
     * session already holds and saving computed defaults back to it. Without a collection in
     * context it only seeds thumbnail defaults for each collection listed in the session.
     */
    @SuppressWarnings("unchecked")
    public void populateModelForUserSettings(HttpServletRequest request, ModelAndView mv) {
        LunaCollectionId lunaCollectionId = getCollectionId(request);
        if (lunaCollectionId != null) {

            List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
            mv.addObject(params.USER_SORT_FIELDS.toString(), sortFields);
            List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, lunaCollectionId);

            if (lunaCollectionId.isValidCollection()) {
                Collection collection;

                // Session sort fields win; only when absent are the collection's own sort fields
                // loaded, cached in the session and added over the null entry set above.
                if (sortFields == null) {
                    collection = inscribe.getCollectionById(lunaCollectionId);
                    sortFields = collection.getSortFields();
                    SessionManager.setUserSortFields(request, lunaCollectionId, sortFields);
                    mv.addObject(params.USER_SORT_FIELDS.toString(), sortFields);
                }

                try {
                    Schema collectionSchema = inscribe.getSchema(lunaCollectionId);
                    collection = CollectionService.getCollectionById(lunaCollectionId);

                    if (userThumbnailFields == null) {
                        userThumbnailFields = collection.getThumbFields();
                    }
                    // A list of four or more is replaced by a new list holding its first four
                    // entries; shorter lists and null pass through.
                    userThumbnailFields = userThumbnailFields != null && userThumbnailFields.size() >= 4 ? new ArrayList<String>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;

                    Map<String, String> thisRecordFieldList = inscribe.getRecordFields(collectionSchema, null, true);

                    // Filename is added under its localized title, so the map offered for both
                    // sorting and thumbnails includes it.
                    thisRecordFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));

                    if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                        mv.addObject(params.FIELDS_FOR_SORT.toString(), thisRecordFieldList);
                        mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisRecordFieldList);
                    }

                    Template template = collectionSchema.getTemplate();
                    // Maps each Independent entity name to its display name for the view; as a
                    // HashMap it keeps no particular order.
                    java.util.Collection<String> authorities = template.getEntitiesByType(Template.entityType.Independent);
                    if (CollectionUtils.isNotEmpty(authorities)) {
                        Map<String, String> authorityMap = new HashMap<String, String>();
                        for (String aName : authorities) {
                            authorityMap.put(aName, template.getEntityDisplayName(aName));
                        }
                        mv.addObject("authorityMap", authorityMap);
                    }
                } catch (Exception e) {
                    logger.error("Error while setting user settings", e);
                }
            } else { //IMI collection
                if (userThumbnailFields == null) {
                    // Defaults come from the repository's media fields, trimmed to the first four
                    // when there are more, then filename is appended: six media fields yield five
                    // entries.
                    userThumbnailFields = getIMIUserThumbnailFields(lunaCollectionId);
                    // get the first four fields only
                    userThumbnailFields = userThumbnailFields.size() > 4 ? new ArrayList<String>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;
                    userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString()); //add filename in thumbnail
                }

                Map<String, String> thisMediaFieldList = getIMIThumbnailFields(lunaCollectionId);

                thisMediaFieldList.put(MediaVo.INDEX_FIELD.FILENAME.toString(), WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIA_FIELD_FILENAME_TITLE, request));

                mv.addObject(params.FIELDS_FOR_SORT.toString(), thisMediaFieldList);
                mv.addObject(params.FIELDS_FOR_THUMBNAIL.toString(), thisMediaFieldList);
            }

            // Only a non-empty thumbnail choice is written back to the session and the model.
            if (CollectionUtils.isNotEmpty(userThumbnailFields)) {
                SessionManager.setUserThumbnailFields(request, lunaCollectionId, userThumbnailFields);
                mv.addObject(params.USER_THUMBNAIL_FIELDS.toString(), userThumbnailFields);
            }
            Subject subject = SecurityUtils.getSubject();
            User user = getUser(request);
            String owner = "";
            if (lunaCollectionId != null && lunaCollectionId.isValidCollection()) {
                owner = inscribe.getCollectionOwner(lunaCollectionId.toString());
            }
            // The restriction option appears only for a valid collection whose owner is the
            // current user, or when the subject holds the super-admin role.
            if (user != null && user.getUsername() != null && lunaCollectionId.isValidCollection() && (user.getUsername().equals(owner) || (subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin())))) {
                mv.addObject("showRestrictionOption", true);
            }
        } else {
            // No collection in context: walk each collection id in the session and fill in
            // thumbnail defaults only where none are stored, without touching the model.
            List<String> userCollectionIds = SessionManager.getCollectionIdsInContext(request);
            if (userCollectionIds != null) {
                for (String collIdString : userCollectionIds) {

                    LunaCollectionId userCollId = new LunaCollectionId(collIdString);
                    List<String> userThumbnailFields = SessionManager.getUserThumbnailFields(request, userCollId);

                    if (userThumbnailFields == null) {//not set in session
                        if (userCollId.isValidCollection()) {
                            try {
                                Collection collection =
                                        CollectionService.getCollectionById(userCollId);
                                if (userThumbnailFields == null) {
                                    userThumbnailFields = collection.getThumbFields();
                                    // get first four only
                                    userThumbnailFields = userThumbnailFields.size() > 4 ? new ArrayList<String>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;
                                }
                            } catch (Exception e) {
                                logger.error("Error while setting user settings", e);
                            }
                        } else {
                            userThumbnailFields = getIMIUserThumbnailFields(userCollId);
                            userThumbnailFields = userThumbnailFields.size() > 4 ? new ArrayList<String>(userThumbnailFields.subList(0, 4)) : userThumbnailFields;
                            userThumbnailFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                        }

                        if (CollectionUtils.isNotEmpty(userThumbnailFields)) {
                            SessionManager.setUserThumbnailFields(request, userCollId, userThumbnailFields);
                        }
                    }
                }
            }
        }
    }

    public static String createRedirectBase(HttpServletRequest request, HttpServletResponse response, String redirectUrl, boolean sslEnabled) {
        StringBuilder returnUrl = new StringBuilder();

        if (sslEnabled) {
            returnUrl.append("https://");
        } else {
            returnUrl.append("http://");
        }
        returnUrl.append(request.getServerName());

        if (sslEnabled || request.isSecure() || request.getLocalPort() == 80) {
            // no port needed
        } else {
            returnUrl.append(":").append(request.getLocalPort());
        }
        returnUrl.append(redirectUrl);

        return returnUrl.toString();
    }


    /**
     * Without a collection id in context nothing is added; otherwise the export level is always
     * added, and the two export flags only when permitted.
     */
    public void populateModelForPermissions(HttpServletRequest request, ModelAndView mv) {
        SecurityUtils.getSubject();
        LunaCollectionId lunaCollectionId = getCollectionId(request);
        if (lunaCollectionId == null) {
            return;
        }

        mv.addObject("maxAllowedExpRes", getMaxAllowedExpRes(lunaCollectionId.toString()));
        if (isJp2kExportAllowed(lunaCollectionId.toString())) {
            mv.addObject("jp2kExportAllowed", true);
        }
        if (isSourceExportAllowed(lunaCollectionId.toString())) {
            mv.addObject("sourceExportAllowed", true);
        }
    }

    private List<String> getIMIUserThumbnailFields(LunaCollectionId lunaCollectionId) {
        List<String> userThumbnailFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if (userThumbnailFields == null) {
            userThumbnailFields = new ArrayList<>();
        }
        return userThumbnailFields;
    }

    /**
     * Repository media fields go first, each mapped to itself, in list order kept by the
     * LinkedHashMap. User media fields follow, except those whose value names a default field:
     * defaults [A, B] and user fields {x=A, y=C} give {A=A, B=B, y=C}. With no defaults, all user
     * fields are copied.
     */
    private Map<String, String> getIMIThumbnailFields(LunaCollectionId lunaCollectionId) {
        Map<String, String> thumbnailFields = new LinkedHashMap<String, String>();
        //put the default media fields first

        List<String> defaultFields = inscribe.getRepository().getMediaFields(lunaCollectionId);
        if (!CollectionUtils.isEmpty(defaultFields)) {
            for (String field : defaultFields) {
                thumbnailFields.put(field, field);
            }
        }
        //now add the user media fields
        Map<String, String> userMediaFieldList = inscribe.getCollectionMediaFields(lunaCollectionId);
        if (userMediaFieldList != null) {
            if(CollectionUtils.isEmpty(defaultFields)){
                thumbnailFields.putAll(userMediaFieldList);
            }else {
                for (Map.Entry<String, String> field : userMediaFieldList.entrySet() ) {
                    if (!defaultFields.contains(field.getValue())) {
                        thumbnailFields.put(field.getKey(), field.getValue());
                    }
                }
            }
        }

        return thumbnailFields;
    }


    /**
     * Probes levels 8 down to 0 and returns the first permitted one, so a subject holding levels 3
     * and 5 gets 5; holding none gives -1.
     */
    public static int getMaxAllowedExpRes(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "8:" + collectionId)) {
            return 8;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "7:" + collectionId)) {
            return 7;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "6:" + collectionId)) {
            return 6;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "5:" + collectionId)) {
            return 5;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "4:" + collectionId)) {
            return 4;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "3:" + collectionId)) {
            return 3;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "2:" + collectionId)) {
            return 2;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "1:" + collectionId)) {
            return 1;
        }
        if (subject.isPermitted(PermissionManager.Permissions.maxexportres_.toString() + "0:" + collectionId)) {
            return 0;
        }
        return -1;
    }

    /**
     * The permission string is PermissionManager.getLibraryEditorJp2kExport() joined to the
     * collection id with ":".
     */
    public static boolean isJp2kExportAllowed(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(PermissionManager.getLibraryEditorJp2kExport() + ":" + collectionId);
    }

    /**
     * Built the same way as the JP2K check, from getLibraryEditorSourceExport().
     */
    public static boolean isSourceExportAllowed(String collectionId) {
        Subject subject = SecurityUtils.getSubject();
        return subject.isPermitted(PermissionManager.getLibraryEditorSourceExport() + ":" + collectionId);
    }
}
