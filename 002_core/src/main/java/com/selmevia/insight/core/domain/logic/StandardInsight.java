package com.selmevia.insight.core.domain.logic;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.CategoriesDao;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaFieldStandardDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.MediaManifestDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.MediaStandardFieldDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.dao.SearchIndexDao;
import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.dao.http.LibraryHttpDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.comparator.DisplayableComparator;
import com.selmevia.insight.core.domain.comparator.MediaCollectionComparator;
import com.selmevia.insight.core.domain.comparator.MediaFieldCustomComparator;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.techempower.ReflectiveComparator;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * setMaintainableObjects has to run before any setter whose argument is itself a Maintainable,
 * because addMaintainable throws while that list is still null. Maintainables found inside the two
 * type-keyed maps are accepted in either order, since that path creates the list itself. Apart
 * from configuration, the only state shared across callers is the maintenance flag, the handed-on
 * collection ids and the group lock, so a single instance serves every request.
 */
public class StandardInsight
        implements InsightFacade {
    /**
     * Cap used by the two- and three-argument getMediaFromSearchResult overloads. The
     * four-argument overload treats any negative maximum as having no cap.
     */
    private static int DEFAULT_MAX_MEDIA = 250;
    /**
     * Resolution level given to media in public collections whatever the caller's credentials say.
     * In the fall-through switch of getLunaMedia, level 5 copies urlSource and urlSize4 down to
     * urlSize0.
     */
    private static int PUBLIC_MEDIA_MAX_RESOLUTIONS = 5;
    private static Log log = LogFactory.getLog(StandardInsight.class);

    // Instance Data
    private boolean maintenanceInProgress = false;

    /** Ids of the collections that initialize() last handed on to the media DAOs. */
    private volatile List<String> handedOnCollectionIds = new ArrayList<>();
    /**
     * Login and password (the next field) that publishDistributedContent uses, with no IP address,
     * to sign in when this instance consumes public content instead of distributing it. The
     * collections that account can see decide what gets published.
     */
    private String contentDistributionLogin;
    private String contentDistributionPassword;
    /**
     * Maximum number of documents generateSiteMap asks findMedia for. It is set only through
     * setSearchLimit, so it stays 0 if that setter is never called.
     */
    private int searchLimit;
    /**
     * Media DAOs keyed by the value of MediaCollection.getCollectionType. The key "legacy" is read
     * directly for external media with digit-only ids, and getMediaCollectionType also returns it
     * for unknown collections, so the map needs a "legacy" entry.
     */
    protected LinkedHashMap<String, MediaDao> mediaDao;
    /**
     * Field DAOs keyed by the same collection types as mediaDao. getMediaFields returns null when
     * a collection's type has no entry here, and getMediaCollection then suspends that collection.
     */
    protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;
    /**
     * Publisher-side store that finds media records by id with findByMediaId, counts media per
     * collection and offers suggestions for a single collection. Its setter does not register it
     * for maintenance.
     */
    protected LunaMediaDAO<W4Facets, String> lunaMediaDAO;
    private MediaFieldRelationDao mediaFieldRelationDao;
    private MediaSearchDao mediaSearchDao;
    protected FacetsDao facetsDao;
    protected MediaCollectionDao mediaCollectionDao;
    /**
     * Handles user and IP-range authentication, user storage and user listings.
     * authenticate(token) casts it to JdbcAuthenticationDao to hand over the collection list, and
     * a failure of that step is caught and logged.
     */
    private AuthenticationDao authenticationDao;
    private MediaGroupsDao mediaGroupsDao;
    private PresentationDao presentationDao;
    /**
     * Declared as AnnotationDao, but every annotation method that uses this field casts it to
     * JdbcAnnotationDao, so the injected object must be of that class.
     */
    private AnnotationDao annotationDao;
    protected LegacyAnnotationDao legacyAnnotationDao;
    private FoldersDao foldersDao;
    private SendEmailDao sendEmailDao;
    private SearchIndexDao searchIndexDao;
    /**
     * Receives the local collections in initialize and carries out the fetch, consolidated-publish
     * and publish steps of public content distribution.
     */
    protected ContentDistributionDao contentDistributionDao;
    private AnalyticsDao analyticsDao;
    private ApplicationConfigurationDao applicationConfigurationDao;
    private TinyUrlDao tinyUrlDao;
    private ResumptionTokenDao resumptionTokenDao;
    private UserActivityDao userActivityDao;
    private FailedLoginAttemptDao failedLoginAttemptDao;
    private MediaFieldStandardDao mediaFieldStandardDao;
    private MediaStandardFieldDao mediaStandardFieldDao;
    private MediaManifestDao manifestDao;
    /**
     * Objects paused by requestMaintenance and resumed by requestEndMaintenance. addMaintainable
     * appends to this list, so the list supplied by configuration must be mutable.
     */
    private List<Maintainable> maintainableObjects;
    private LibraryHttpDao libraryHttpDao;
    private CategoriesDao categoriesDao;

    /**
     * Fair lock (built with true, so waiting threads acquire it in arrival order). It guards the
     * save in the list form of addMediaToGroup and the fetch-and-add in
     * addMediaToDefaultGroup(Media, User). The second of these is not synchronized, so this lock
     * is the only thing that orders it against the first.
     */
    private final ReentrantLock addToMediaGroupLock = new ReentrantLock(true);

    /**
     * Replaces the list outright, so anything the map setters registered before this call is
     * dropped. Call it before the DAO setters.
     */
    public void setMaintainableObjects(List<Maintainable> maintainableObjects) {
        this.maintainableObjects = maintainableObjects;
    }

    public void setContentDistributionLogin(String contentDistributionLogin) {
        this.contentDistributionLogin = contentDistributionLogin;
    }

    public void setContentDistributionPassword(String contentDistributionPassword) {
        this.contentDistributionPassword = contentDistributionPassword;
        addMaintainable(contentDistributionPassword);
    }

    public LunaMediaDAO<W4Facets, String> getLunaMediaDAO() {
        return lunaMediaDAO;
    }

    public void setLunaMediaDAO(LunaMediaDAO<W4Facets, String> lunaMediaDAO) {
        this.lunaMediaDAO = lunaMediaDAO;
    }

    /**
     * Each Maintainable value in the map is registered on its own; the map itself is not
     * registered.
     */
    public void setMediaDao(LinkedHashMap<String, MediaDao> mediaDao) {
        this.mediaDao = mediaDao;
        addMaintainable(mediaDao);
    }

    public void setLibraryHttpDao(LibraryHttpDao libraryHttpDao) {
        this.libraryHttpDao = libraryHttpDao;
        addMaintainable(libraryHttpDao);
    }

    public void setCategoriesDao(CategoriesDao categoriesDao) {
        this.categoriesDao = categoriesDao;
        addMaintainable(categoriesDao);
    }

    public void setMediaFieldDao(LinkedHashMap<String, MediaFieldDao> mediaFieldDao) {
        this.mediaFieldDao = mediaFieldDao;
        addMaintainable(mediaFieldDao);
    }

    public void setMediaFieldRelationDao(MediaFieldRelationDao mediaFieldRelationDao) {
        this.mediaFieldRelationDao = mediaFieldRelationDao;
        addMaintainable(mediaFieldRelationDao);
    }

    public void setMediaSearchDao(MediaSearchDao mediaSearchDao) {
        this.mediaSearchDao = mediaSearchDao;
        addMaintainable(mediaSearchDao);
    }

    public void setFacetsDao(FacetsDao facetsDao) {
        this.facetsDao = facetsDao;
        addMaintainable(facetsDao);
    }

    public void setMediaCollectionDao(MediaCollectionDao mediaCollectionDao) {
        this.mediaCollectionDao = mediaCollectionDao;
        addMaintainable(mediaCollectionDao);
    }

    public void setAuthenticationDao(AuthenticationDao authenticationDao) {
        this.authenticationDao = authenticationDao;
        addMaintainable(authenticationDao);
    }

    public void setMediaGroupsDao(MediaGroupsDao mediaGroupsDao) {
        this.mediaGroupsDao = mediaGroupsDao;
        addMaintainable(mediaGroupsDao);
    }

    public void setFoldersDao(FoldersDao foldersDao) {
        this.foldersDao = foldersDao;
        addMaintainable(foldersDao);
    }

    public void setPresentationDao(PresentationDao presentationDao) {
        this.presentationDao = presentationDao;
        addMaintainable(presentationDao);
    }

    public void setAnnotationDao(AnnotationDao annotationDao) {
        this.annotationDao = annotationDao;
        addMaintainable(annotationDao);
    }

    public void setTinyUrlDao(TinyUrlDao tinyUrlDao) {
        this.tinyUrlDao = tinyUrlDao;
        addMaintainable(tinyUrlDao);
    }

    public void setManifestDao(MediaManifestDao manifestDao) {
        this.manifestDao = manifestDao;
        addMaintainable(manifestDao);
    }

    public void setLegacyAnnotationDao(LegacyAnnotationDao legacyAnnotationDao) {
        this.legacyAnnotationDao = legacyAnnotationDao;
        addMaintainable(legacyAnnotationDao);
    }

    public void setSendEmailDao(SendEmailDao sendEmailDao) {
        this.sendEmailDao = sendEmailDao;
        addMaintainable(sendEmailDao);
    }

    public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
        this.searchIndexDao = searchIndexDao;
        addMaintainable(searchIndexDao);
    }

    public void setContentDistributionDao(ContentDistributionDao contentDistributionDao) {
        this.contentDistributionDao = contentDistributionDao;
        addMaintainable(contentDistributionDao);
    }

    public void setApplicationConfigurationDao(ApplicationConfigurationDao applicationConfigurationDao) {
        this.applicationConfigurationDao = applicationConfigurationDao;
        addMaintainable(applicationConfigurationDao);
    }

    public void setAnalyticsDao(AnalyticsDao analyticsDao) {
        this.analyticsDao = analyticsDao;
        addMaintainable(analyticsDao);
    }

    public void setResumptionTokenDao(ResumptionTokenDao resumptionTokenDao) {
        this.resumptionTokenDao = resumptionTokenDao;
        addMaintainable(resumptionTokenDao);
    }

    public void setUserActivityDao(UserActivityDao userActivityDao) {
        this.userActivityDao = userActivityDao;
        addMaintainable(userActivityDao);
    }

    public void setSearchLimit(int searchLimit) {
        this.searchLimit = searchLimit;
    }

    public void setFailedLoginAttemptDao(FailedLoginAttemptDao failedLoginAttemptDao) {
        this.failedLoginAttemptDao = failedLoginAttemptDao;
        addMaintainable(failedLoginAttemptDao);
    }

    public void setMediaFieldStandardDao(MediaFieldStandardDao mediaFieldStandardDao) {
       this.mediaFieldStandardDao = mediaFieldStandardDao;
       addMaintainable(mediaFieldStandardDao);
    }

    public void setMediaStandardFieldDao(MediaStandardFieldDao mediaStandardFieldDao) {
       this.mediaStandardFieldDao = mediaStandardFieldDao;
       addMaintainable(mediaStandardFieldDao);
    }

    /**
     * Shortest overload: no field values and no cache refresh. The four-argument form shows how
     * the id is routed.
     */
    @Override
    public Media getMedia(Credentials credentials,
                          Object id) {
        return getMedia(credentials, id, false);
    }

    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues) {
       return getMedia(credentials, id, includeMediaFieldValues, false);
    }

    /**
     * Routes by the shape of the id. Text made only of digits becomes an Integer and is served as
     * external media from the "legacy" DAO. Any other String goes to getLunaMedia together with
     * the cache flag. Anything else is logged and yields null. For example, "4711" becomes 4711
     * and takes the external branch, while a String containing other characters takes the
     * getLunaMedia branch.
     */
    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues,
        boolean updateCache
   ) throws DataAccessException {

      // Checked first because getLunaMedia reads the resolution level from these credentials for
      // non-public collections.
      if(credentials == null) {
          throw new InvalidParameterException("Credentials cannot be null!");
      }
       
      // Digit-only ids are converted to int; those belong to legacy external media.
      Object identity = id;
      // NumberUtils.isDigits accepts only 0 to 9, so "-5" and "1.0" stay Strings. toInt falls back
      // to -1 when the digits overflow an int, so "99999999999" becomes -1 and still takes the
      // Integer branch.
      if(NumberUtils.isDigits(String.valueOf(identity))) {
         identity = NumberUtils.toInt(String.valueOf(identity), -1);
      }

      if(identity instanceof String) {
         // The original id is passed here. In this branch it equals identity, because identity was
         // only reassigned for digit-only text.
         return getLunaMedia(credentials, (String) id, includeMediaFieldValues,
                 updateCache);
      }
      else if(identity instanceof Integer) {
         //external media
         ExternalMedia media = getExternalObjectDataMedia(String.valueOf(identity));

         // An external record may carry an object id pointing to a newer media record. When that
         // id is not digit-only and passes isValidLunaMediaIdFormat, the newer record is looked up
         // only to decide whether to return null; otherwise the external record itself is
         // returned.
         if(media.getObjectId() != null) {
             identity = media.getObjectId();
            if (NumberUtils.isDigits(String.valueOf(identity))) {
               identity = NumberUtils.toInt(String.valueOf(identity), -1);
            }
            if (identity instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat(String.valueOf(identity))) {
               //from legacy media to lunamedia which is more recent
               LunaMedia lunaMedia = getLunaMedia(credentials, (String) identity, includeMediaFieldValues,
                       updateCache);
               if (lunaMedia == null) {
                  // There is a conversion from legacy, but the new one is not there
                  return null;
               }
            }
         }
         return media;
      }
      else {
         log.info("Unknown media id: [" + identity +"]");
         return null;
      }
   }

   /**
    * If only one page is needed there is no sense to transform all MediaResult
    * into Media beforehand. The getResults() does use paging and that's why it's
    * better to start iterating over MediaResult and convert them with getMedia
    * one by one, disregarding MediaResults evaluated to NULL, so we could get
    * a list big enough to cover the offset and the maximum number of videos per
    * page.
    */
   @Override
   public List<Media> getMediaFromSearchResult(
           MediaSearchResult sr,
           Authenticable authenticable) {
      return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA, false);
   }

   @Override
   public List<Media> getMediaFromSearchResult(
           MediaSearchResult sr,
           Authenticable authenticable,
           boolean includeMediaFieldValues) {
      return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA, includeMediaFieldValues);
   }

   /**
    * Walks the search hits in their own order and converts each one through getMedia with the
    * authenticable's credentials. A hit that raises InvalidParameterException or
    * InsufficientPermissionException is skipped like a null one and does not count toward the
    * maximum. With maximum 2 and hits [a, b, c], where b is not permitted, the result is [a, c].
    */
   @Override
   public List<Media> getMediaFromSearchResult(
      MediaSearchResult sr,
      Authenticable authenticable,
      int maximum,
      boolean includeMediaFieldValues) {

      List<Media> toReturn = new ArrayList<>();
      // A null or empty search result yields a new empty list, never null.
      if(sr == null || sr.isEmpty()) {
         return toReturn;
      }
      for(Result result : sr.getResults()) {
         // Checked before the next conversion, so no lookup is spent once the cap is reached. A
         // maximum of 0 returns an empty list at once, and a negative maximum returns every hit
         // that converts.
         if(maximum >= 0 && toReturn.size() >= maximum) {
            return toReturn;
         }
         if(result != null) {
             Media m;
             try {
                 m = getMedia(
                         authenticable.getCredentials(),
                         result.getIdentity(),
                         includeMediaFieldValues);
             }
             catch (InvalidParameterException e) {
                 m = null;
             }
             catch (InsufficientPermissionException e) {
                 m = null;
             }
             if (m != null) {
                 toReturn.add(m);
             }
         }
      }
      return toReturn;
    }

    /**
     * Selects the newer lookup paths. When true, getLunaMedia and getExportUrls fetch the
     * publisher record first and pass it to the media DAO, getMediaCount sums per-collection
     * counts from lunaMediaDAO, and getUnavailableCollectionsForGroup reads collection ids
     * straight from the group's media ids. The field is protected, so a subclass may set it to
     * false.
     */
    protected boolean isLuna7 = true;

    /**
     * Builds a fresh LunaMedia copy of the stored record instead of returning the DAO's object, so
     * URL fields the caller may not see are never set on what leaves this method. Returns null
     * when there is no publisher record, no media, no collection or no permission. Throws
     * InsufficientPermissionException when the credentials give a negative resolution level for a
     * non-public collection.
     */
    private LunaMedia getLunaMedia(
         Credentials credentials,
         String id,
         boolean includeMediaFieldValues,
         boolean updateCache) throws InsufficientPermissionException {

        LunaMedia toReturn = null;
        log.debug("getLunaMedia(..): id = " + id);
        // The publisher record serves as the existence check and, with isLuna7 set, as the input
        // from which the media DAO builds the media.
        PublisherMedia pm = this.lunaMediaDAO.findByMediaId(id);
        if (pm == null) {
            return null;
        }
        log.debug("getLunaMedia(..): pm = " + pm);
        // Resolving the type may call initialize when the collection is new to this instance, so
        // the first lookup in a newly published collection costs a full re-initialization.
        String cType = getMediaCollectionType(id);
        LunaMedia media = null;
        if (isLuna7) {
            media = mediaDao.get(cType).getLunaMedia(pm, updateCache);
        }
        else {
            media = mediaDao.get(cType).getLunaMedia(id, updateCache);
        }

        if (media == null || media.getCollection() == null) {
            return null;
        }
        // isPermitted may throw. Any failure there is treated as no permission and returns null
        // instead of propagating.
        try {
            if (!media.isPermitted()) {
                return null;
            }
        }
        catch (Exception e) {
            log.error("Couldn't determine permissions", e);
            return null;
        }
        // Public collections get level 5 for everyone. Otherwise the level is looked up per
        // collection in the credentials, where a negative value means no access. For example, a
        // private collection with level 3 makes the switch below copy only urlSize3 down to
        // urlSize0.
        int maxResolution =
                (media.getCollection().isPublicCollection())
                ? PUBLIC_MEDIA_MAX_RESOLUTIONS
                : credentials.retrieveMaxResolution(
                        media.getCollection().getId());

        log.info("getLunaMedia:credentials " + credentials);
        log.info("getLunaMedia:media " + media + " ; " + maxResolution);
        log.info("getLunaMedia:mediaCollection " +
                media.getCollection() + " ; " + media.getCollection().isPublicCollection());
        if (maxResolution < 0) {
            log.info("No Permission for media: " + media);
            media = null;
            throw new InsufficientPermissionException("No permisions for this collection");
        }

        toReturn = new LunaMedia();
        toReturn.setObjectId(media.getObjectId());
        toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
        toReturn.setMediaId(media.getMediaId());
        toReturn.setId(media.getId());
        toReturn.setFormat(media.getFormat());
        toReturn.setDisplayTitle(media.getDisplayTitle());
        toReturn.setMaxHeight(media.getMaxHeight());
        toReturn.setMaxLevel(media.getMaxLevel());
        toReturn.setMaxWidth(media.getMaxWidth());
        // The collection is reloaded through getMediaCollection, which also fills in its field
        // list and, if needed, its media count. The result may be null if that collection is
        // unknown or has been suspended.
        toReturn.setCollection(getMediaCollection(
                InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
        toReturn.setPermittedUsers(media.getPermittedUsers());
        toReturn.setCollectionOwner(media.getCollectionOwner());
        toReturn.setRefImageDim(media.getRefImageDim());
        // The institution id comes from the stored record's collection, which the earlier null
        // check guarantees, not from the reloaded one.
        if(media.getCollection() != null) {
            toReturn.setInstitutionId(media.getCollection().getInstitutionId());
        }
        // Field values need the reloaded collection, so it is set on the stored record before the
        // field DAO of the same type is asked. Without field values an empty list is set, not
        // null.
        if (includeMediaFieldValues) {
            media.setCollection(toReturn.getCollection());
            toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
        }
        else {
            toReturn.setFieldValues(new ArrayList<MediaFieldValue>());
        }
        if(media.getType() != null) {
            toReturn.setMediaType(media.getType().toString());
        }

        log.debug("ObjectId:" + toReturn.getObjectId());
        log.debug("UniqueCollectionId:" + toReturn.getUniqueCollectionId());
        log.debug("MediaId:" + toReturn.getMediaId());
        log.debug("Id:" + toReturn.getId());
        log.debug("Format:" + toReturn.getFormat());
        log.debug("DisplayTitle:" + toReturn.getDisplayTitle());
        log.debug("MaxHeight:" + toReturn.getMaxHeight());
        log.debug("MaxLevel:" + toReturn.getMaxLevel());
        log.debug("MaxWidth:" + toReturn.getMaxWidth());
        log.debug("Collection:" + toReturn.getCollection());
        log.debug("MediaType:" + toReturn.getMediaType());
        log.debug("max:" + maxResolution);

        //With fall through
        switch (maxResolution) {
            // The cases fall through because there is no break: entering at the granted level
            // copies that size and every smaller one. Level 4 copies urlSize4 down to urlSize0,
            // levels 5 to 8 also copy urlSource, and a level above 8 matches no case and copies no
            // URL.
            case 8:
            case 7:
            case 6:
            case 5:
                toReturn.setUrlSource(media.getUrlSource());
            case 4:
                toReturn.setUrlSize4(media.getUrlSize4());
            case 3:
                toReturn.setUrlSize3(media.getUrlSize3());
            case 2:
                toReturn.setUrlSize2(media.getUrlSize2());
            case 1:
                toReturn.setUrlSize1(media.getUrlSize1());
            case 0:
                toReturn.setUrlSize0(media.getUrlSize0());
        }
        // Media whose type is not IMAGE also gets its source URL below level 5. An image below
        // level 5 never receives urlSource.
        if (maxResolution < 5 &&
                media.getType() != Media.MediaType.IMAGE) {
            toReturn.setUrlSource(media.getUrlSource());
        }

        // The reference media and the URI are copied only when present, so otherwise the copy
        // keeps its own defaults.
        if (media.getUrlRefMedia() != null) {
            toReturn.setUrlRefMedia(media.getUrlRefMedia());
        }

        if (media.getUri() != null) {
            toReturn.setUri(media.getUri());
        }

        return toReturn;
   }

   /**
    * Variant that asks the media DAO by id alone: no publisher record, no permission check and no
    * cache flag. findMediaByGroupAllCollections uses it to load each media with its field values.
    * The resolution rules are the same, except that below level 5 only BOOK media receive
    * urlSource. It does not copy the reference image dimensions, the reference media or the URI.
    */
   private LunaMedia getLunaMedia(
         Credentials credentials,
         String id,
         boolean includeMediaFieldValues) throws InsufficientPermissionException {

      LunaMedia toReturn = null;
      String cType = getMediaCollectionType(id);
      LunaMedia media =  mediaDao.get(cType).getLunaMedia(id);
      
      if(media == null || media.getCollection() == null) {
         return null;  
      }
      
      int maxResolution =
              (media.getCollection().isPublicCollection())
              ? PUBLIC_MEDIA_MAX_RESOLUTIONS
              : credentials.retrieveMaxResolution(media.getCollection().getId());
      
      log.debug("getLunaMedia:credentials " + credentials);
      log.debug("getLunaMedia:media " + media + " ; " + maxResolution); 
      log.debug("getLunaMedia:mediaCollection " + media.getCollection() + " ; " + media.getCollection().isPublicCollection());
      if(maxResolution < 0) {
          log.info("No Permission for media: " + media);
          media = null;
          throw new InsufficientPermissionException("No permisions for this collection");
      }
      
      toReturn = new LunaMedia();
      toReturn.setObjectId(media.getObjectId());
      toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
      toReturn.setMediaId(media.getMediaId());
      toReturn.setId(media.getId());
      toReturn.setDisplayTitle(media.getDisplayTitle());
      toReturn.setMaxHeight(media.getMaxHeight());
      toReturn.setMaxLevel(media.getMaxLevel());
      toReturn.setFormat(media.getFormat());
      toReturn.setMaxWidth(media.getMaxWidth());
      toReturn.setCollection(getMediaCollection(
              InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
      toReturn.setPermittedUsers(media.getPermittedUsers());
      toReturn.setCollectionOwner(media.getCollectionOwner());
      // Here the institution id is taken from the reloaded collection, so it stays unset when
      // getMediaCollection returns null.
      if(toReturn.getCollection() != null) {
          toReturn.setInstitutionId(toReturn.getCollection().getInstitutionId());
      }
      // Unlike the four-argument form, the stored record keeps its own collection when field
      // values are requested.
      if (includeMediaFieldValues) {
         toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
      }
      else {
         toReturn.setFieldValues(new ArrayList<MediaFieldValue>());
      }
      if(media.getType() != null) {
         toReturn.setMediaType(media.getType().toString());
      }
      
      //With fall through
      switch(maxResolution)
      {
         case 8:                
         case 7:
         case 6:
         case 5:
             toReturn.setUrlSource(media.getUrlSource());
         case 4:
             toReturn.setUrlSize4(media.getUrlSize4());
         case 3:
             toReturn.setUrlSize3(media.getUrlSize3());
         case 2:
             toReturn.setUrlSize2(media.getUrlSize2());
         case 1:
             toReturn.setUrlSize1(media.getUrlSize1());
         case 0:
             toReturn.setUrlSize0(media.getUrlSize0());
      }
      
      // urlSource is the only permitted resource for BOOK media type
      if (maxResolution < 5 &&
             media.getType() == Media.MediaType.BOOK) {
        toReturn.setUrlSource(media.getUrlSource());
      }
      return toReturn;
   }

    /**
     * Loads external media from the "legacy" DAO and replaces its field values with an empty list.
     * As a result, getMedia never returns field values for external media, whatever
     * includeMediaFieldValues says.
     */
    public ExternalMedia getExternalObjectDataMedia(String id) {
        ExternalMedia toReturn = null;
       ExternalMedia media =  mediaDao.get("legacy").getExternalMedia(id);

       media.setFieldValues(new ArrayList<MediaFieldValue>());
       toReturn = media;
       return toReturn;
   }

   /**
    * Looks up the field DAO for the collection's type and returns its fields sorted by display
    * name. Returns null, not an empty list, when no DAO is registered for that type, and
    * getMediaCollection treats that as a reason to suspend the collection.
    */
   @Override
   public List<MediaField> getMediaFields(MediaCollection mc) {
      String collectionType = mc.getCollectionType();
      MediaFieldDao dao = mediaFieldDao.get(collectionType);
      if(dao == null) {
          log.error("Could find collection type = " + collectionType + " Collection ID: " + mc.getId());
          return null;
      }
      List<MediaField> mediaFields = dao.getAllMediaFields(mc);
      sortMediaFields(mediaFields);
      return mediaFields;
   }

   /**
    * Null, no collections and two or more collections all take the merged path: cross-collection
    * fields followed by preview fields from every field DAO. Each part is sorted on its own, so
    * the combined list is not sorted as a whole. Exactly one collection returns that collection's
    * own field list, which may be null.
    */
   @Override
   public List<MediaField> getMediaFields(List<MediaCollection> mediaCollections) {
      List<MediaField> mediaFields = new ArrayList<>();

      if (CollectionUtils.isEmpty(mediaCollections) || mediaCollections.size() > 1) {

         mediaFields.addAll(getCrossCollectionMediaFields(mediaCollections));
         mediaFields.addAll(getPreviewMediaFields(mediaCollections));
      }
      else {
         mediaFields = getMediaFields(mediaCollections.get(0));
         sortMediaFields(mediaFields);
      }
      return mediaFields;
   }

   /**
    * Asks every registered field DAO in map order and joins the answers before sorting. The same
    * field returned by two DAOs appears twice.
    */
   @Override
   public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mediaCollections) {
      List<MediaField> mediaFields = new ArrayList<>();
      for (MediaFieldDao mfd : mediaFieldDao.values()) {
         mediaFields.addAll(mfd.getCrossCollectionMediaFields(mediaCollections));
      }
      sortMediaFields(mediaFields);
      return mediaFields;
   }

   @Override
   public List<MediaField> getPreviewMediaFields(List<MediaCollection> mediaCollections) {
      List<MediaField> mediaFields = new ArrayList<>();
      for (MediaFieldDao mfd : mediaFieldDao.values()) {
         mediaFields.addAll(mfd.getPreviewMediaFields(mediaCollections));
      }
      sortMediaFields(mediaFields);
      return mediaFields;
   }

   /**
    * Matches field names ignoring case. The first match in display-name order wins.
    */
   @Override
   public MediaField getMediaField(MediaCollection mc, String fieldName) {
      List<MediaField> mediaFields = getMediaFields(mc);
      for(MediaField mf : mediaFields) {
         if(mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
            return mf;
         }
      }
      return null;
   }

   @Override
   public MediaField getMediaField(List<MediaCollection> mcs, String fieldName) {
      List<MediaField> mediaFields = getMediaFields(mcs);
      for(MediaField mf : mediaFields) {
         if(mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
            return mf;
         }
      }
      return null;
   }

   /**
    * With exactly one collection, asks the publisher store for suggestions on the field name. With
    * none or several, asks the facet DAO for unique values of the field's type and keeps only the
    * map's values. Returns null when the facet DAO returns null.
    */
   @Override
   public List<String> mediaFieldSuggestionValues(
      List<MediaCollection> collections,
      MediaField mf,
      String prefix) {

      List<String> suggestionValues = null;
      Map<String, String> toReturn = null;
      if(!CollectionUtils.isEmpty(collections) && collections.size() <= 1) {
         String fieldName = mf.getFieldName();
         suggestionValues = lunaMediaDAO.suggestions(collections, fieldName, prefix);
      }
      else {
         toReturn = facetsDao.getUniqueValues(mf.getType(), prefix);
         if(toReturn != null) {
            suggestionValues = new ArrayList<>(toReturn.values());
         }
      }

      return suggestionValues;
   }


   /**
    * With no collections or several, asks the facet DAO by field type. With exactly one, asks that
    * collection type's field DAO, passing the term, the collection and the field.
    */
   @Override
   public Map<String, String> getUniqueMediaFieldValues(
         String term,
         List<MediaCollection> mcs,
         MediaField mf)
   {
      Map<String, String> toReturn = null;
      if(CollectionUtils.isEmpty(mcs) || mcs.size()> 1) {
         toReturn = facetsDao.getUniqueValues(mf.getType(), term);
      }
      else {
        MediaCollection collection = mcs.get(0);
        toReturn =
                mediaFieldDao.get(collection.getCollectionType())
                .getUniqueValues(term, collection, mf);
      }
      return toReturn;
   }

    /**
     * Finds a single media through the search path rather than getMedia, so the result is a search
     * hit limited to the caller's collections. The criteria carry the field list of those
     * collections and ask for at most one document. An invalid query or an empty result yields
     * null.
     */
    @Override
    public MediaResult findMedia(String mediaId, Authenticable authenticable) {
        MediaResult result = null;
        if(mediaId != null && authenticable != null) {
            try {
                MediaSearchCriteria criteria = new MediaSearchCriteria();
                criteria.setAuthenticable(authenticable);
                List<String> mediaIds = new ArrayList<>();
                mediaIds.add(mediaId);
                criteria.setMediaFields(getMediaFields(authenticable.getMediaCollections()));
                criteria.findSpecificMedia(mediaIds, authenticable.getMediaCollections());
                MediaSearchResult searchResults = findMedia(criteria, 0, 1);
                if(searchResults != null && !searchResults.isEmpty()) {
                    result = searchResults.getResults().get(0);
                }
            }
            catch (InvalidSearchQuery query) {
                //Ignore
            }
        }
        return result;
    }

   @Override
   public MediaSearchResult findMedia(
           MediaSearchCriteria criteria,
           int offset,
           int maximumNumberOfDocuments) {
      return findMedia(criteria, offset, maximumNumberOfDocuments, false);
   }

    /**
     * Any exception is logged and the method returns whatever msr holds: null if the search itself
     * failed, or the partly processed result if the failure came later. After a search, each
     * Lucene hit gets a displayTitle attribute copied from the first field value whose field is
     * the display title field. Hits without such a field keep their attributes unchanged.
     */
    @Override
    public MediaSearchResult findMedia(MediaSearchCriteria criteria,
                                   int offset,
                                   int maximumNumberOfDocuments,
                                   boolean fullData) {
        MediaSearchResult msr = null;
        try {
            if (fullData) {
                msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments, true);
            }
            else {
                msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments);
            }
            if (msr != null) {
                for (Result result : msr.getResults()) {
                    if (result instanceof LuceneMediaResult) {
                        List<MediaFieldValue> mediaFieldValueList =
                                ((LuceneMediaResult) result).getFieldValues();

                        if (mediaFieldValueList != null) {
                            for (MediaFieldValue fieldValue : mediaFieldValueList) {
                                if (fieldValue.getField().isDisplayTitleField()) {
                                    ((LuceneMediaResult) result)
                                            .putAttribute(LuceneDocumentFactory.LuceneAttribute.displayTitle.toString(),
                                                    String.valueOf(fieldValue.getValue()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("Lucene search failed ",e);
        }
       return msr;
    }

    /**
     * Passes the current time in milliseconds, as text, to the DAO together with the criteria. A
     * failure is logged and yields null.
     */
    @Override
    public MediaSearchResult findMediaRandomized(MediaSearchCriteria criteria, int maximumNumberOfDocuments) {
        MediaSearchResult msr = null;
        try {
            msr = mediaSearchDao.findMediaRandomized(
                    criteria, maximumNumberOfDocuments, String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e) {
            log.error("Lucene search failed ",e);
        }
        return msr;
    }

    /**
     * Pages through the group's media ids and resolves them two ways. Ids that pass
     * isValidLunaMediaIdFormat are taken from one batched search over the caller's collections;
     * all other ids are loaded one by one through getMedia. The output follows the order of the
     * group's ids. Ids the search did not return, null media and DataAccessException failures are
     * left out.
     */
    @Override
    public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia) {
        List<MediaResult> toReturn = new ArrayList<>();
        if (authenticable != null && group != null
                && CollectionUtils.isNotEmpty(group.getMediaIds())) {
            // A negative maxMedia means everything from offset to the end of the group. With 10
            // ids, offset 4 and maxMedia 3, the page is ids 4, 5 and 6. offset must lie between 0
            // and the number of ids, or subList throws.
            if (maxMedia < 0) {
                maxMedia = group.getMediaIds().size();
            }
            List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

            MediaSearchCriteria criteria = null;
            MediaSearchResult lunaMedia = null;
            try {
                criteria = new MediaSearchCriteria();
                criteria.findSpecificMedia(idList, authenticable.getMediaCollections());
                // The field list comes from the collection limit that findSpecificMedia derived,
                // so this line has to follow that call.
                criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
                criteria.setAuthenticable(authenticable);
                // Asks for exactly as many documents as there are ids on the page. An
                // InvalidSearchQuery leaves lunaMedia null, and every valid-format id then
                // resolves to null.
                lunaMedia = findMedia(criteria, 0, idList.size());
            }
            catch (InvalidSearchQuery query) {
                //Ignore
            }

            for (Object id : idList) {
                try {
                    final MediaResult media;
                    if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
                        media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;
                    }
                    else {
                        //external media
                        media = getMedia(authenticable.getCredentials(), id, false);
                    }
                    if (media != null) {
                        toReturn.add(media);
                    }
                }
                catch (DataAccessException e) {
                    log.error("Error getting media for " +
                            group + " with id [" + id + "]", e);
                }
            }
        }
        return toReturn;
    }

    /**
     * Uses the same two-way resolution as findMediaByGroup, over a caller-supplied id list and
     * without paging, but only when the batched search returned something. If the search produced
     * nothing, external ids are not looked up either and the result is empty. The criteria are
     * attached to the result, and may be only partly set if building the query failed.
     */
    @Override
    public MediaSearchResult mediaSearchByIds(
      Authenticable authenticable,
      List idList) {
        List<MediaResult> toReturn = new ArrayList<>();
        MediaSearchCriteria criteria = null;
        MediaSearchResult lunaMedia = null;
        try {
            criteria = new MediaSearchCriteria();
            criteria.findSpecificMedia(idList, authenticable.getMediaCollections());
            criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
            criteria.setAuthenticable(authenticable);
            lunaMedia = findMedia(criteria, 0, idList.size());
        }
        catch (InvalidSearchQuery query) {
            //Ignore
        }
        if (lunaMedia != null) {
            for (Object id : idList) {
                try {
                    final MediaResult media;
                    if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
                        media = lunaMedia.getByIdentity(id);

                    }
                    else {
                        //external media
                        media = getMedia(authenticable.getCredentials(), id, false);
                    }
                    if (media != null) {
                        toReturn.add(media);
                    }
                }
                catch (DataAccessException e) {
                    log.error("Error getting media for " +
                            "ids [" + idList + "]", e);
                }
            }
        }
        MediaSearchResult sr = new MediaSearchResult(toReturn);
        sr.setSearchCriteria(criteria);
        return sr;
    }

   /**
    * Copies the group's ids before slicing, so the page handed to mediaSearchByIds is a view of
    * the copy, not of the group's own list. Returns null when there is no caller, no group or no
    * ids.
    */
   @Override
   public MediaSearchResult mediaSearchByGroupAllCollections(
      Authenticable authenticable,
      MediaGroup group,
      int offset,
      int maxMedia) {
      if(authenticable != null && group != null && CollectionUtils.isNotEmpty(group.getMediaIds())) {
         if(maxMedia < 0) {
            maxMedia = group.getMediaIds().size();
         }
         List mids = new ArrayList(group.getMediaIds());
         List idList = mids.subList(offset, Math.min(maxMedia+offset, group.getMediaIds().size()));
         return mediaSearchByIds(authenticable, idList);
      }
      return null;
   }

   /**
    * Builds the search over every collection the collection DAO knows instead of only the
    * caller's. Paging, ordering and error handling are the same as in findMediaByGroup.
    */
   @Override
   public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group, int offset, int maxMedia) {
      List<MediaResult> toReturn = new ArrayList<>();
      if(authenticable != null && group != null && CollectionUtils.isNotEmpty(group.getMediaIds())) {
         if(maxMedia < 0) {
            maxMedia = group.getMediaIds().size();
         }
         List idList = group.getMediaIds().subList(offset, Math.min(maxMedia+offset, group.getMediaIds().size()));

         MediaSearchCriteria criteria = null;
         MediaSearchResult lunaMedia = null;
         try {
            criteria = new MediaSearchCriteria();
            criteria.findSpecificMedia(idList, mediaCollectionDao.getAllMediaCollections());
            criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
            criteria.setAuthenticable(authenticable);
            lunaMedia = findMedia(criteria, 0, idList.size());
         }
         catch (InvalidSearchQuery query) {
            //Ignore
         }

         for (Object id : idList) {
            try {
               MediaResult media;
               if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
                  media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;
                  // The media is then loaded directly, replacing the search result
                  media = getLunaMedia(authenticable.getCredentials(), (String) id, true);
               }
               else {
                  //external media
                  media = getMedia(authenticable.getCredentials(), id, false);
               }
               if (media != null) {
                  toReturn.add(media);
               }
            }
            catch (DataAccessException e) {
               log.error("Error getting media for " +
                  group + " with id [" + id + "]", e);
            }
         }
      }
      return toReturn;
   }

   @Override
   public Facets getMediaFacets(MediaSearchResult searchResult, String sortOption) {
      return facetsDao.generateFacets(searchResult, sortOption);
   }

   /**
    * The query string is built only for the debug log; the facets come from the criteria. Null
    * criteria yield null.
    */
   @Override
   public Facets getMediaFacets(MediaSearchCriteria criteria) {
      Facets facets = null;
      if (criteria != null) {
         String generatedQueryString = LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria);
         log.debug("generatedQueryString = " + generatedQueryString);
         facets = facetsDao.generateFacets(criteria);
      }
      return facets;
   }

   /**
    * A null collection list takes the merged path of getMediaFields, so facet values cover the
    * cross-collection and preview fields of every field DAO.
    */
   @Override
   public List<String> getAllFacetValues() {
      return facetsDao.getFacetValues(getMediaFields((List<MediaCollection>)null));
   }

   @Override
   public Facets getRelatedItemFacets(MediaCollection mc, String relatedItemField, String prefix, Authenticable authenticable) {
      return facetsDao.generateRelatedItemFacets(mc, relatedItemField, prefix, authenticable);
   }

//############## MEDIA COLLECTION RELATED CALLS ######

   @Override
   public ExtendedCollectionProperties getDefaultExtendedCollectionProperties() {
      return mediaCollectionDao.getDefaultExtendedCollectionProperties();
   }

   @Override
   public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() {
      return mediaCollectionDao.getAllCollectionsExtendedCollectionProperties();
   }

   /**
    * Returns the collection with its field list attached, and fills in its media count when the
    * stored count is zero or less.
    */
   @Override
   public MediaCollection getMediaCollection(String id) {
      MediaCollection mc = mediaCollectionDao.getMediaCollection(id);
      if (mc != null) {
          List<MediaField> mfs = getMediaFields(mc);
          // A null field list means no field DAO exists for the collection's type. The collection
          // is then suspended through the collection DAO and reported as absent.
          if (mfs == null) {
              mediaCollectionDao.suspendMediaCollection(mc);
              return null;
          }
          mc.setMediaFields(mfs);
          if (mc.getTotalMediaCount() <= 0) {
              setMediaCount(mc);
          }
      }
      return mc;
   }

    /**
     * Overwrites the count with the publisher store's count, narrowed from long to int. Does
     * nothing when that store is not set.
     */
    @Override
    public void setMediaCount(MediaCollection mc) {
        if (this.lunaMediaDAO != null) {
            mc.setTotalMediaCount(
                    (int) this.lunaMediaDAO.getCountByCollectionId(mc.getId()));
        }
    }

    /**
     * Returns the collections that hold media of the group but are not among the caller's
     * collections. Each is listed once, in the order first seen.
     */
    @Override
    public List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup group) {
        List<MediaCollection> toReturn = new ArrayList<>();
        if (authenticable != null && group != null) {
            String collId = null;

            List<MediaCollection> groupCollections = new ArrayList<>();
            // Older path: resolves every media of the group first and derives the collection id
            // from each result according to its class.
            if (!isLuna7) {
                List<MediaResult> media = findMediaByGroupAllCollections(authenticable, group);

                for (Result m : media) {
                    // Classes are compared by name as text, so a subclass of these types falls to
                    // the last branch and yields no collection id.
                    if (m.getClass().toString().equalsIgnoreCase(LuceneMediaResult.class.toString())) {
                        LuceneMediaResult res = (LuceneMediaResult) m;
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(res.getId().toString());
                    }
                    else if (m.getClass().toString().equalsIgnoreCase(LunaMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((LunaMedia) m).getId().toString());
                    }
                    else if (m.getClass().toString().equalsIgnoreCase(ExternalMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((ExternalMedia) m).getObjectId());
                    }
                    else {
                        collId = null;
                    }
                    if (StringUtils.isNotEmpty(collId)) {
                        MediaCollection tempColl = getMediaCollection(collId);
                        if (tempColl != null && !groupCollections.contains(tempColl)) {
                            groupCollections.add(tempColl);
                        }
                    }
                }
            }
            else {
               List<String> mediaIds = group.getMediaIds();
               if (mediaIds != null && !mediaIds.isEmpty()) {
                  for (String id : mediaIds) {
                     // Ids made only of digits belong to external media and name no collection, so
                     // they are skipped. Every other id is mapped to its collection id directly,
                     // without loading the media.
                     if (!StringUtils.isNumeric(id)) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
                        MediaCollection tempColl = getMediaCollection(collId);
                        if (tempColl != null && !groupCollections.contains(tempColl)) {
                           groupCollections.add(tempColl);
                        }
                     }
                  }
               }
            }
            // contains relies on MediaCollection equality, so a collection counts as available
            // only if an equal object is in the caller's list.
            List<MediaCollection> userCollections = authenticable.getMediaCollections();
            for(MediaCollection mc: groupCollections){
                if(!userCollections.contains(mc)){
                    toReturn.add(mc);
                }
            }
        }
        return toReturn;
   }

   /**
    * On every call, fills in each public collection's field list and media count, with one count
    * query per collection. The elapsed time is logged in whole seconds.
    */
   @Override
   public List<MediaCollection> getPublicMediaCollections() {
      log.debug("getPublicMediaCollections(): ");
      List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
      log.debug("getPublicMediaCollections(): public media collections size = "
              + (mcs != null ? mcs.size() : 0));
      if (CollectionUtils.isNotEmpty(mcs)) {
         long start = System.currentTimeMillis();
         for (MediaCollection mc : mcs) {
            if (mc != null) {
               log.debug("getPublicMediaCollections(): before getting media fields.");
               mc.setMediaFields(getMediaFields(mc));
               log.debug("getPublicMediaCollections(): before counts the number.");
               setMediaCount(mc);
               log.debug("getPublicMediaCollections(): after counts the number.");
            }
         }
         long end = System.currentTimeMillis();
         log.debug("getPublicMediaCollections(): total " + ((end-start)/1000) + " seconds.");
      }
      return mcs;
   }


    /**
     * Loads each id through getMediaCollection, drops ids that yield null, and sorts with
     * MediaCollectionComparator. Every element must be a String because each one is cast.
     */
    public ArrayList<MediaCollection> getMultipleMediaCollections(ArrayList ids) {
        ArrayList<MediaCollection> mediaCollections =  new ArrayList<>();
        MediaCollection mc;
        for (Object id : ids) {
            mc = getMediaCollection((String) id);
            if (mc != null) {
                mediaCollections.add(mc);
            }
        }
        Collections.sort(mediaCollections, new MediaCollectionComparator());
        return mediaCollections;
    }

    /**
     * Returns the matching IP range, or null, with its collections set from the authorized
     * collection ids in the range's credentials.
     */
    @Override
    public Authenticable authenticate(String ipAddress) {
        IpRange matchingIpRange = authenticationDao.authenticate(ipAddress);
        if (matchingIpRange != null) {
            matchingIpRange.setMediaCollections(
                    getMultipleMediaCollections(matchingIpRange.getCredentials().getAuthorizedCollectionIds()));
        }
        return matchingIpRange;
    }

    @Override
    public User getUser(String username) {
        return authenticationDao.getUser(username, null);
    }

    /**
     * There are three cases, depending on the user found for the token's username and IP. If there
     * is no user, the DAO authenticates the token. An enabled user first causes the DAO to receive
     * the full collection list, and is authenticated only if the current Shiro subject is not yet
     * authenticated. A disabled user raises AuthenticationFailureException. Whatever user results
     * then has its collections, default collections and folders loaded.
     */
    @Override
    public Authenticable authenticate(IpAddressUsernamePasswordToken token)
            throws DataAccessException {
        User user = this.authenticationDao.getUser(token.getUsername(), token.getIpAddress());

        if (user == null) {
            user = (User) this.authenticationDao.authenticate(token);
        }
        else if (user.isEnabled()) {
            // This step depends on the DAO being a JdbcAuthenticationDao. Any failure here,
            // including a failed cast, is logged and sign-in carries on.
            try {
                ((JdbcAuthenticationDao)this.authenticationDao).setMediaCollectionList(this.mediaCollectionDao.getAllMediaCollections());
            }
            catch(Exception e) {
                log.error("Exception in authenticate()", e);
            }
            // Shiro returns the subject of the current thread, so an already signed-in session
            // skips re-authentication and keeps the user returned by getUser.
            Subject subject = SecurityUtils.getSubject();
            if (!subject.isAuthenticated()) {
                user = (User) this.authenticationDao.authenticate(token);
            }
        }
        else if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        // loadUserCollections returns at once for null, so when the DAO's authentication yields
        // null, null is returned here.
        loadUserCollections(user);
        return user;
    }

   /**
    * Wraps the three values in a token and delegates. publishDistributedContent calls this with a
    * null IP address.
    */
   @Override
   public Authenticable authenticate(String ipAddress, String username,
                                     String password) throws DataAccessException {
      IpAddressUsernamePasswordToken
         token = new IpAddressUsernamePasswordToken(username, password);
      token.setIpAddress(ipAddress);

      return authenticate(token);
   }

    @Override
    public Map<Integer, String> getAllUsers() {
        return authenticationDao.getAllUsersMap(false);
    }

    /**
     * The order matters. A 10-character random password is generated and mailed in plain text,
     * then replaced on the user by its digest before saving, so only the digest is stored. If
     * mailing throws, nothing is saved and the stored password stays as it was.
     */
    @Override
    public synchronized void processForgotPassword(String email, String ipAddress)
            throws DataAccessException {
        User user = authenticationDao.getUserByEmailAddress(email, ipAddress);

        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }

        user.setPassword(authenticationDao.generateRandomPassword(10));
        sendEmailDao.sendForgotPassword(
                user.getEmail(), user.getFirstName(), user.getPassword());
        String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
        user.setPassword(encrptedPassword);
        saveUser(user);
    }

    /**
     * Refuses disabled users. After saving, reloads the user's collections, default collections
     * and folders so the in-memory object reflects the stored credentials.
     */
    @Override
    public synchronized void saveUser(User user) throws DataAccessException {
        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        authenticationDao.saveUser(user);
        loadUserCollections(user);
    }

   /**
    * Registration is refused when isUsernameTaken returns true. Otherwise the user gets the DAO's
    * default credentials and is enabled before saving. A failed welcome mail is only logged, so
    * the account exists even if no mail went out.
    */
   @Override
   public void registerUser(User user)
           throws AuthenticationFailureException,InsufficientPermissionException {
      if(isUsernameTaken(user.getUsername())) {
         throw new AuthenticationFailureException("Username is already taken.");
      }

      user.setCredentials(authenticationDao.getDefaultCredentials());
      user.setCredentialsId(authenticationDao.getDefaultCredentials().getId());
      user.setEnabled(true);
      saveUser(user);
      try {
         sendEmailDao.sendNewRegistrationEmail(user.getEmail(), user.getUsername());
      }
      catch (EmailFailureException e) {
         log.error(e.getMessage(),e);
      }
   }

   @Override
   public boolean isUsernameTaken(String username) {
       return authenticationDao.isUniqueName(username);
   }

    /**
     * True only when the DAO returns a user. A DataAccessException reads as false.
     */
    @Override
    public boolean isUserEmailTaken(String userEmail, String ipAddress) {
        boolean toReturn = false;
        User u = null;
        try {
            u = authenticationDao.getUserByEmailAddress(userEmail, ipAddress);
            if (u != null) {
                toReturn = true;
            }
        }
        catch(DataAccessException e) {
            //do nothing.
        }

        return toReturn;
    }

    /**
     * Fills in missing usernames by looking up each presentation's owner.
     */
    @Override
    public List<Presentation> getPresentations(int sampleSize) {
        List<Presentation> presentation = this.presentationDao.getPresentations(sampleSize);
        addPresentationUsername(presentation);
        return presentation;
    }

    @Override
    public List<Presentation> getPresentations(User user){
        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        return this.presentationDao.getPresentations(user);
    }

    /**
     * Searches only the user's own presentations, so another user's presentation is not found here
     * even if it is public.
     */
    @Override
    public Presentation getPresentation(User user,
                                        int presentationId) {
        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        List<Presentation> presentations = getPresentations(user);
        for(Presentation p : presentations) {
            if(p != null && p.getId() == presentationId) {
                return p;
            }
        }
        return null;
    }

    /**
     * The owner always gets the presentation. Anyone else gets it only if it is publicly viewable
     * and either has no password or the given password equals it exactly, case included. Anything
     * else, including a caller that is not a User asking for a private presentation, yields null.
     */
    @Override
    public Presentation getPresentation(Authenticable authenticable,
                                                int pId,
                                                String password) {
        User user = null;
        if(authenticable instanceof User) {
            user = (User)authenticable;
        }
        Presentation toReturn = null;
        Presentation presentation =
                this.presentationDao.getPresentation(pId);

        if(presentation != null) {
            if (user != null && user.getId() == presentation.getUserId()) {
                toReturn = presentation;
            }
            else if (presentation.isPubliclyViewable()) {
                if (StringUtils.isEmpty(presentation.getPassword())) {
                    toReturn = presentation;
                }
                else {
                    if (presentation.getPassword().equals(password)) {
                        toReturn = presentation;
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Fetches three times the wanted count and walks that list from its end, keeping publicly
     * viewable presentations until sampleSize are found. For sampleSize 2 it asks for 6, and it
     * may return fewer than 2 if too few of those are public.
     */
    @Override
    public List<Presentation> getPublicPresentations(int sampleSize) {
        List<Presentation> presentations = getPresentations(sampleSize*3);
        List<Presentation> publicPresentations = new ArrayList<>();
        int publicPresentationSize = 0;
        for(int i = (presentations.size() - 1); i >= 0; i--) {
            Presentation s = presentations.get(i);
            if(publicPresentationSize >= sampleSize) {
                break;
            }
            if(s != null && s.isPubliclyViewable()) {
                publicPresentations.add(s);
                publicPresentationSize++;
            }
        }
        return publicPresentations;
    }

    /**
     * The search text must be non-null because it is trimmed. When it is not blank, the results
     * are re-sorted by DisplayableComparator for that text; otherwise the DAO's order is kept.
     */
    @Override
    public List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria,User user){
        List<Presentation> searchResults = executePresentationSearch(presentationSearchCriteria,user);
        if(!presentationSearchCriteria.getSearchText().trim().equals("")){
            Collections.sort(searchResults,
                    new DisplayableComparator(presentationSearchCriteria.getSearchText()));
        }
        addPresentationUsername(searchResults);
        return searchResults;
    }

   @Override
   public List<Slide> getSlides(
      Authenticable authenticable,
      Presentation p,
      boolean includeMediaFieldValues) throws DataAccessException {
      return getSlides(authenticable, p, includeMediaFieldValues, null);
   }
    /**
     * Loads the slides, then resolves each slide image's media through getMedia and stores it on
     * the slide media, even when it is null. Media that failed with DataAccessException or came
     * back null falls back to the external library when a library URL is given and the collection
     * part of the media id is "DEFAULT~0~0". The fallback asks for full details by the numeric
     * media part of the id. Without a caller or a presentation, the slides come back without media
     * set.
     */
    @Override
    public List<Slide> getSlides(
            Authenticable authenticable,
            Presentation p,
            boolean includeMediaFieldValues,
            String lunaLibraryUrl) throws DataAccessException {

        List<Slide> slides = this.presentationDao.getSlides(p);
        if(authenticable != null && p != null) {
            Media media = null;
            if(!CollectionUtils.isEmpty(slides)) {
                for(Slide slide : slides) {
                    Date slideStartTime = new Date();
                    for(SlideMedia sm : slide.getSlideImages()) {
                        Date startTime = new Date();
                        try {
                           media = getMedia(
                                 authenticable.getCredentials(),
                                 sm.getMediaId(),
                                 includeMediaFieldValues);
                        }
                        catch(DataAccessException e) {
                            log.info(sm + " contains invalid media: ", e);
                            media = null;
                        }
                        if(media == null && lunaLibraryUrl != null
                        		&& "DEFAULT~0~0".equals(
                        				InsightCoreUtils.getCollectionIdFromLunaMediaId(
                        						sm.getMediaId()))) {
                            // If media == null and it's a Luna media coming from
                            // external library, we need to build external media
                        	media = getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(sm.getMediaId())),
                        			authenticable.getId(), lunaLibraryUrl, true);
                        }
                        // Null is stored as well, so an image whose media could not be resolved
                        // carries no media afterwards.
                        sm.setMedia(media);
                        log.info("Time to get the media =" +
                                (new Date().getTime() - startTime.getTime()));
                    }
                    log.info("Time to get the slide data = " +
                            (new Date().getTime() - slideStartTime.getTime()));
                }
            }
        }
        return slides;
    }

    private List<String> getLunaMediaIds(List<Slide> slides) {
        List<String> mediaIds = new ArrayList<>();
        if(!CollectionUtils.isEmpty(slides)) {
            for(Slide slide : slides) {
                for(SlideMedia sm : slide.getSlideImages()) {
                    String mediaId = sm.getMediaId();
                    if(!mediaIds.contains(mediaId)) {
                        if(!NumberUtils.isDigits(mediaId)){
                            mediaIds.add(mediaId);
                        }
                    }
                }
            }
        }
        return mediaIds;
    }

    private void loadMedias(List<Slide> slides) {
        List<String> lunaMediaIds = getLunaMediaIds(slides);
        log.info("Starts mass media load");
        for(MediaDao dao : mediaDao.values()) {
            dao.getImageFiles(lunaMediaIds);
        }
        log.info("Stops mass media load");
    }

    /**
     * Feeds the media ids of the slides into a scratch group and asks
     * getUnavailableCollectionsForGroup after each slide. The answers are merged without
     * duplicates, and presentations without slides give an empty list.
     */
    @Override
    public List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable,Presentation p)
            throws DataAccessException {
        List<MediaCollection> toReturn = new ArrayList<>();
        List<MediaCollection> tempList = new ArrayList<>();
        List<Slide> slides = this.presentationDao.getSlides(p);

        if (authenticable != null && p != null && !CollectionUtils.isEmpty(slides))
        {
            List<SlideMedia> images = new ArrayList<>();
            List idList = new ArrayList();
            MediaGroup tempGroup = new MediaGroup();
            tempGroup.setMediaIds(new ArrayList());
            for (Slide slide : slides) {
                images = slide.getSlideImages();
                for (SlideMedia s : images) {
                    idList.add(s.getMediaId());
                }
                tempGroup.addMedia(idList);
                tempList = getUnavailableCollectionsForGroup(authenticable,tempGroup);
                for(MediaCollection mc: tempList){
                    if(!toReturn.contains(mc)){
                        toReturn.add(mc);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * These presentation and slide writes synchronize on the facade, so within this instance only
     * one of them runs at a time.
     */
    @Override
    public synchronized void savePresentation(Presentation p)
            throws DataAccessException {
        this.presentationDao.savePresentation(p);
    }

    @Override
    public synchronized void deletePresentation(Presentation p) {
        this.presentationDao.deletePresentation(p);
    }

    @Override
    public synchronized void saveSlide(Slide s) throws DataAccessException {
       this.presentationDao.saveSlide(s);
    }

    /**
     * Not synchronized itself. Each slide is saved through its own call to the synchronized
     * saveSlide, so other writers can slip in between two slides.
     */
    @Override
    public void saveSlides(List<Slide> slides) throws DataAccessException {
        if (slides != null) {
            for (Slide s : slides) {
                this.saveSlide(s);
            }
        }
    }

   @Override
   public synchronized void saveSlideImages(Slide s) throws DataAccessException {
      this.presentationDao.saveSlideMedia(s);
   }

   @Override
   public synchronized void deleteSlide(Slide slide) throws DataAccessException {
      this.presentationDao.deleteSlide(slide);
   }

   @Override
   public synchronized void deleteSlideImage(
      Slide slide,
      SlideMedia sm)
      throws DataAccessException
   {
      this.presentationDao.deleteSlideImage(slide, sm);
   }

   @Override
   public synchronized void deleteAllSlideImages(Slide slide)
      throws DataAccessException
   {
      this.presentationDao.deleteAllSlideMedia(slide);
   }

   /**
    * Unlike the group edits further down, this save is neither synchronized nor done under the
    * group lock.
    */
   @Override
   public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
      this.mediaGroupsDao.saveMediaGroup(mediaGroup);
   }

    /**
     * With isLuna7, the count is the sum of the publisher store's per-collection counts, one query
     * per collection; counts of 120 and 30 give 150. Otherwise the facet DAO does the counting.
     */
    @Override
    public int getMediaCount(List<MediaCollection> mcs) {
        if (isLuna7) {
            int totalCount = 0;
            for(MediaCollection mc: mcs){
                totalCount += (int) this.lunaMediaDAO.getCountByCollectionId(mc.getId());
            }
            return totalCount;
        }
        else {
            return facetsDao.getMediaCount(mcs);
        }
    }

    /**
     * Looks up only groups that have no username yet. A failed lookup leaves the name null.
     */
    private void addUsername(List<MediaGroup> mediaGroups) {
        for(MediaGroup mg : mediaGroups) {
            if(mg.getUsername() == null) {
                try {
                    User user = authenticationDao.getUser(mg.getUserId());

                    if(user != null) {
                        mg.setUsername(user.getUsername());
                    }
                }
                catch (DataAccessException e) {
                    //do nothing
                }
            }
        }
    }

    @Override
    public List<MediaGroup> getMediaGroups(int sampleSize) {
        List<MediaGroup> publicMediaGroups = mediaGroupsDao.getMediaGroups(sampleSize);
        addUsername(publicMediaGroups);
        return publicMediaGroups;
    }

    @Override
    public List<MediaGroup> getAllMediaGroups() {
        return mediaGroupsDao.getAllMediaGroups();
    }

    @Override
    public List<Presentation> getAllPresentations() {
        return presentationDao.getAllPresentations();
    }

    /**
     * A null user is passed to the DAO unchecked; only a non-null disabled user is refused.
     */
    @Override
    public List<MediaGroup> getMediaGroups(User user){
        if(user != null && !user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }

        return mediaGroupsDao.getMediaGroups(user);
    }

    /**
     * Sorts by search text the same way as the presentation search, but executeMediaGroupSearch
     * also accepts a null user search text.
     */
    @Override
    public List<MediaGroup> getMediaGroups(
            SearchCriteria groupSearchCriteria,
            boolean includeNonPublicGroups) {
        List<MediaGroup> searchResults =
             executeMediaGroupSearch(groupSearchCriteria, includeNonPublicGroups);
        if(!groupSearchCriteria.getSearchText().trim().equals("")) {
            Collections.sort(searchResults,
                    new DisplayableComparator(groupSearchCriteria.getSearchText()));
        }
        addUsername(searchResults);
        return searchResults;
    }

    /**
     * Same access rules as getPresentation: the owner, or else a publicly viewable group with no
     * password or an exactly matching one. Otherwise null.
     */
    @Override
    public MediaGroup getMediaGroup(int groupId, User user, String password) {
        MediaGroup toReturn = null;

        MediaGroup group = mediaGroupsDao.getMediaGroup(groupId);

        if(group != null) {
            if (user != null &&
                    user.getId() == group.getUserId())
            {
                toReturn = group;
            }
            else if (group.isPubliclyViewable()) {
                if (StringUtils.isEmpty(group.getPassword())) {
                    toReturn = group;
                }
                else {
                    if (group.getPassword().equals(password)) {
                        toReturn = group;
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Calls the three-argument form with a null password, so a password-protected group is
     * returned only to its owner.
     */
    @Override
    public MediaGroup getMediaGroup(int groupId, User user) {
        if(user != null && !user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }

        return getMediaGroup(groupId, user, null);
    }

    /**
     * Adds the media only when the user is enabled, owns the group and the id resolves to media
     * under the user's credentials; otherwise the call returns without a change. The media is
     * resolved through getMedia, so an id that yields null is not added.
     */
    @Override
    public synchronized void addMediaToGroup(
            int groupId,
            Object mediaId,
            User user)
            throws DataAccessException {
        MediaGroup group = getMediaGroup(groupId, user);
        Media media = getMedia(user.getCredentials(), mediaId);

        if(user != null &&
                user.isEnabled() &&
                group.getUserId() == user.getId() &&
                media != null)
        {
            addMediaToGroup(group, media);
        }
    }

   /**
    * Resolves every id under the user's credentials and adds each media's identity to the group in
    * memory, skipping ids that yield null. Ownership is checked once, before the loop.
    */
   @Override
   public synchronized void addMediaToGroup(List mediaIds,
      int groupId,
      User user)
      throws DataAccessException
   {
      MediaGroup group = getMediaGroup(groupId, user, null);

      if(user != null &&
         user.isEnabled() &&
         group.getUserId() == user.getId() ) {
          
         for(Object obj : mediaIds) {
            Media media = getMedia(user.getCredentials(), obj);

            if(media != null) {
               group.addMedia(media.getIdentity());
            }
         }
         // The group is saved once for the whole list, under the group lock, in addition to the
         // method's own synchronization.
         addToMediaGroupLock.lock();
         try {
            mediaGroupsDao.saveMediaGroup(group);
         }
         finally {
            addToMediaGroupLock.unlock();
         }
      }
   }

    /**
     * Fetches records for the ids from the external library without full details and adds each one
     * to the group. addMediaToGroup(group, media) saves after every single addition.
     */
    @Override
    public synchronized void addMediaToGroup(List mediaIds,
                                         int groupId,
                                         User user, String libraryUrl)
            throws DataAccessException
    {
        MediaGroup group = getMediaGroup(groupId, user, null);

        if(user != null &&
                user.isEnabled() &&
                group.getUserId() == user.getId() ) {
            // Collect ExternalMedia objects through REST
             List<ExternalMedia> myMediaList = getExternalMediaDetails (mediaIds,
                     user.getId(), libraryUrl, false);
            for (Media media : myMediaList) {
                addMediaToGroup(group, media);
            }
        }
    }

    /**
     * The default group id must be 1 or more. An id of 0 or less raises
     * DataRetrievalFailureException before any lookup.
     */
    @Override
    public void addMediaToDefaultGroup(String mediaId,User user)
            throws DataAccessException {
        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }

        if(user.getDefaultGroupId() < 1) {
            throw new DataRetrievalFailureException("User has no default group defined.");
        }

        //Get the media group the user wants to add media to (the default one)
        addMediaToGroup(user.getDefaultGroupId(), mediaId, user);
    }

    /**
     * After the enabled and default-group checks, fetches the default group and adds the media
     * while holding addToMediaGroupLock. The group is saved once, through addMediaToGroup(group,
     * media).
     */
    @Override
    public void addMediaToDefaultGroup(Media media, User user)
            throws DataAccessException {
        MediaGroup group = null;

        if(!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }

        if(user.getDefaultGroupId() < 1) {
            throw new DataRetrievalFailureException("User has no default group defined.");
        }

        addToMediaGroupLock.lock();
        try {
            //Get the media group the user wants to add media to (the default one)
            group = getMediaGroup(user.getDefaultGroupId(), user);

            addMediaToGroup(group, media);
        }
        finally {
            addToMediaGroupLock.unlock();
        }
    }

   @Override
   public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group) {
      return getMediaForGroup(authenticable, group, false);
   }

   @Override
   public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, boolean includeMediaFieldValues) {
      return getMediaForGroup(authenticable, group, 0, -1, includeMediaFieldValues);
   }

   @Override
   public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia) {
      return getMediaForGroup(authenticable, group, offset, maxMedia, false);
   }

   /**
    * Pages the group's ids the same way as findMediaByGroup, but resolves every id through
    * getMedia, so each media is a full copy trimmed to the caller's resolution. Any exception for
    * one id is logged and that id is skipped.
    */
   @Override
   public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia, boolean includeMediaFieldValues) {
      List<Media> toReturn = new ArrayList<>();

      if(authenticable != null && group != null) {
         if(maxMedia < 0) {
            maxMedia = group.getMediaIds().size();
         }
         List idList = group.getMediaIds().subList(offset, Math.min(maxMedia+offset, group.getMediaIds().size()));
         for(Object id : idList) {
            try {
               Media media = getMedia(authenticable.getCredentials(), id, includeMediaFieldValues);
               if(media != null) {
                  toReturn.add(media);
               }
            }
            catch(DataAccessException e) {
                    log.error("error getting media for group: " + group, e);
                }
                catch(Exception e) {
                    log.error("error getting media for group: " + group, e);
            }
         }
      }
      return toReturn;
   }

    /**
     * Passes offset 0 and the full id count as the page size, so the whole group comes back.
     */
    @Override
    public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group) {
        List<MediaResult> toReturn = new ArrayList<>();
        if(group != null && group.getMediaIds() != null) {
            toReturn.addAll(findMediaByGroup(authenticable, group, 0,
                    group.getMediaIds().size()));
        }
        return toReturn;
    }

    /**
     * Returns an empty result instead of null when the group is missing or has no ids.
     */
    @Override
    public MediaSearchResult mediaSearchResultByGroupAllCollections(Authenticable authenticable, MediaGroup group) {
        MediaSearchResult sr = null;
        if(group != null && group.getMediaIds() != null) {
            sr = mediaSearchByGroupAllCollections(authenticable, group, 0, group.getMediaIds().size());
        }
        return sr != null ? sr : new MediaSearchResult();
    }

   @Override
   public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group) {
      List<MediaResult> toReturn = new ArrayList<>();
      if(group != null && group.getMediaIds() != null) {
         toReturn.addAll(findMediaByGroupAllCollections(authenticable, group, 0, group.getMediaIds().size()));
      }
      return toReturn;
   }

    @Override
    public synchronized void deleteMediaGroup(MediaGroup mg) {
        this.mediaGroupsDao.deleteMediaGroup(mg);
    }

    /**
     * Removes the media and saves only for an enabled owner; otherwise the call does nothing.
     */
    @Override
    public synchronized void removeMediaFromGroup(MediaGroup mediaGroup, List selectedMediaIds, User user){
        if(user != null &&
            user.isEnabled() &&
            mediaGroup.getUserId() == user.getId()) {
            mediaGroup.removeMedia(selectedMediaIds);
            mediaGroupsDao.saveMediaGroup(mediaGroup);
        }
    }

//##############ANNOTATION CALLS #####

    @Override
    public Annotation getAnnotation(int anttId, User user) {
        Annotation toReturn = null;
        // The cast requires the injected annotation DAO to be a JdbcAnnotationDao. An unknown id
        // gives null.
        Annotation annotation = ((JdbcAnnotationDao)annotationDao).getAnnotation(anttId);

        if(annotation != null) {
            toReturn = annotation;
        }
        return toReturn;
    }

    /**
     * With a user, the count is limited by that user's id; without one, the two-argument DAO query
     * is used.
     */
    @Override
    public int getAnnotationCount(String mid, int mgid, User user) {
        if(user != null){
            return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid, user.getId());
        }
        return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid);
    }

    /**
     * Returns a new list holding every annotation the DAO gave back, in the DAO's order.
     */
    @Override
    public List<Annotation> getAnnotations(String mid, int mgid, User user) {
        List<Annotation> toReturn = new ArrayList<>();
        List<Annotation> annotations;
        if(user != null){
            annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, mgid, user.getId());
        }
        else{
            annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, mgid);
        }

        if(!annotations.isEmpty()) {
            for(Annotation a :annotations) {
                if(user != null && user.getId() == a.getUserId()){
                    toReturn.add(a);
                }
                else{
                    toReturn.add(a);
                }
            }
        }
         return toReturn;
    }

    /**
     * Copies the DAO's annotations into a new list, so changing the result does not touch the
     * DAO's list.
     */
    @Override
   public List<Annotation> getLegacyAnnotations(String mid) {
         List<Annotation> toReturn = new ArrayList<>();
         List<Annotation> annotations = legacyAnnotationDao.getAnnotations(mid);
         if(!annotations.isEmpty()) {
            for(Annotation a :annotations) {
               toReturn.add(a);
            }
         }
         return toReturn;
    }

    @Override
    public synchronized int saveAnnotation(Annotation a,
                                           User user) throws DataAccessException {

        return ((JdbcAnnotationDao)annotationDao).saveAnnotation(a);
    }

    @Override
    public synchronized void deleteAnnotation(Annotation a) {
        ((JdbcAnnotationDao)annotationDao).deleteAnnotation(a);
    }
   
    @Override
    public List<MediaFieldRelation> getMediaFieldRelations(List<MediaCollection> mediaCollections, String standardName) {
        return mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, standardName);
    }

    /**
     * Builds, for each source standard, a map from lower-cased destination field to the source
     * fields that feed it. The lists follow the application configuration's OAI order where one
     * exists. Returns null when the DAO returns null. Standards named only in the configuration
     * appear in the result with their configured lists unchanged.
     */
    @Override
    public Map<String, Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> mediaCollections, String dstStandardName) {
        List<MediaFieldRelation> mfrs = mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, dstStandardName);

        if(mfrs == null) {
           return null;
        }

       // First pass: group the relations by source standard id, then by lower-cased destination
       // field, keeping the source field names in the DAO's order.
       Map<String, LinkedHashMap<String, List<String>>> standardFieldsMap =
            new HashMap<>();
        for (MediaFieldRelation mfr : mfrs) {

           if (!standardFieldsMap.containsKey(mfr.getSourceStandardId())) {
              standardFieldsMap.put(mfr.getSourceStandardId(), new LinkedHashMap<String, List<String>>());
           }
           Map<String, List<String>> standardFieldMap = standardFieldsMap.get(mfr.getSourceStandardId());
           List<String> fieldNames;
           if (!standardFieldMap.containsKey(mfr.getDestFieldName().toLowerCase())) {
              fieldNames = new ArrayList<>();
           } else {
              String f = mfr.getDestFieldName().toLowerCase();
              fieldNames = standardFieldMap.get(f);
           }
           fieldNames.add(mfr.getSourceFieldName());
           standardFieldMap.put(mfr.getDestFieldName().toLowerCase(), fieldNames);
        }

        // The three vectors run in parallel: entry i names a standard, a destination field and a
        // comma-separated list of source fields in the wanted order. The other two vectors must be
        // at least as long as the names vector.
        Vector<String> oaiOrderedStandardNames = getApplicationConfiguration().getOaiOrderedStandardName();
        Vector<String> oaiOrderedDCFields = getApplicationConfiguration().getOaiOrderedDCField();
        Vector<String> oaiOrderedStandardFields = getApplicationConfiguration().getOaiOrderedStandardFields();

        Map<String, Map<String, List<String>>> standardOrderedFieldsMap = new HashMap<>();

        // Entries whose field or list is null are skipped. A repeated standard and field pair
        // appends to the same list rather than replacing it.
        for (int i = 0; i < oaiOrderedStandardNames.size(); i++) {
           if (oaiOrderedDCFields.get(i) == null
              || oaiOrderedStandardFields.get(i) == null) {
              continue;
           }
           String collectionId = oaiOrderedStandardNames.get(i);
           String dcField = oaiOrderedDCFields.get(i);
           // Splitting on commas and trimming turns "a, c" into [a, c]. StringUtils.split drops
           // empty tokens, so "a,,c" gives the same result.
           String[] orderedFields = StringUtils.split(oaiOrderedStandardFields.get(i), ',');
           
           for (int j = 0; j < orderedFields.length; j++) {
              orderedFields[j] = StringUtils.trim(orderedFields[j]);
           }

           if (!standardOrderedFieldsMap.containsKey(oaiOrderedStandardNames.get(i))) {
              standardOrderedFieldsMap.put(collectionId, new LinkedHashMap<String, List<String>>());
           }
           Map<String, List<String>> dcFieldsMap = standardOrderedFieldsMap.get(collectionId);

           if (!dcFieldsMap.containsKey(dcField.toLowerCase())) {
              dcFieldsMap.put(dcField.toLowerCase(), new ArrayList<String>());
           }

           List<String> orderedFieldList = dcFieldsMap.get(dcField.toLowerCase());
           orderedFieldList.addAll(Arrays.asList(orderedFields));
        }

       // Third pass, one related standard at a time. A standard without a configured order gets a
       // copy of its relation map with fresh lists, so the removals below do not change that copy.
       // For each destination field, configured names are matched ignoring case and placed first,
       // and the remaining related fields follow in the DAO's order. For example, related [b, a,
       // c] with configured "a, c" gives [a, c, b].
       for (String standard : standardFieldsMap.keySet()) {
          if (!standardOrderedFieldsMap.containsKey(standard)) {
             Map<String, List<String>> copy = new HashMap<>(standardFieldsMap.get(standard));
             for (String c : copy.keySet()) {
                copy.put(c, new ArrayList<>(copy.get(c)));
             }
             standardOrderedFieldsMap.put(standard, copy);
          }

          Map<String, List<String>> orderedFieldMap = standardOrderedFieldsMap.get(standard);
          Map<String, List<String>> relationMap = standardFieldsMap.get(standard);

          for (String dcField : orderedFieldMap.keySet()) {
             List<String> orderedList = orderedFieldMap.get(dcField.toLowerCase());
             List<String> relationList = relationMap.get(dcField.toLowerCase());

             List<String> orderedResult = new ArrayList<>();
             for (String orderedField : orderedList) {
                if (relationList == null) {
                   continue;
                }
                // Each match is removed from the related list. A name listed twice in the
                // configuration therefore cannot claim the same related field twice, and what
                // remains afterwards is exactly the unmatched tail.
                for (Iterator<String> relationIter = relationList.iterator(); relationIter.hasNext(); ) {
                   String relationField = relationIter.next();
                   if (relationField.equalsIgnoreCase(orderedField)) {
                      orderedResult.add(relationField);
                      relationIter.remove();
                      break;
                   }
                }
             }
             orderedResult.addAll(relationList);
             // Removing handled fields from relationMap leaves only destination fields without a
             // configured order, and the loop below adds those unchanged.
             relationMap.remove(dcField.toLowerCase());
             orderedFieldMap.put(dcField.toLowerCase(), orderedResult);
          }

          for (String r : relationMap.keySet()) {
             orderedFieldMap.put(r.toLowerCase(), relationMap.get(r));
          }
       }
        return standardOrderedFieldsMap;
    }

    /**
     * External media is always written through the "legacy" media DAO.
     */
    @Override
    public synchronized void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
        mediaDao.get("legacy").saveExternalObjectData(eod);
    }

    /**
     * Rebuilds the user's collection list from its credentials and sorts it with
     * MediaCollectionComparator. Default collections and folders are set whether or not
     * credentials exist; when credentials are null, the collection list is left as it was.
     */
    private void loadUserCollections(User user) {
        log.debug("loadUserCollections(..)");
        if (user == null) {
            return;
        }
        log.info(user.toString());
        if(user.getCredentials() != null)
            log.info(user.getCredentials().toString());
        else
            log.error("null credentials");

        if(user.getCredentials() != null) {
            log.debug("loadUserCollections(..): trying to set collections.");
            List<MediaCollection> collections = new ArrayList<>();
            collections.addAll(
                    getMultipleMediaCollections(user.getCredentials().getAuthorizedCollectionIds()));
            log.debug("loadUserCollections(..): added multiple media collections. public content allowed = "
                    + user.getCredentials().isPublicContentAllowed());
            // Public collections are added only when the credentials allow public content. A
            // collection that is both authorized and public would appear twice without the
            // duplicate removal that follows.
            if(user.getCredentials().isPublicContentAllowed()) {
                collections.addAll(getPublicMediaCollections());
            }

            //Remove duplicates
            collections = ParsingUtils.removeDuplicateItems(collections);

            Collections.sort(collections, new MediaCollectionComparator());
            user.setMediaCollections((ArrayList<MediaCollection>) collections);
        }

        user.setDefaultMediaCollections(
                getMultipleMediaCollections(user.getDefaultCollectionIds()));

        user.setFolders(foldersDao.getFolders(user));
    }

    /**
     * Adds the media's identity as text and saves the group at once. Checks of ownership or
     * enablement are left to the callers.
     */
    public void addMediaToGroup(MediaGroup mediaGroup, Media media) throws DataAccessException {
        mediaGroup.addMedia(String.valueOf(media.getIdentity()));
        mediaGroupsDao.saveMediaGroup(mediaGroup);
   }

   /**
    * Turns the free user text into a user filter on the criteria before the group query, changing
    * the criteria object in place. Users matching both names rank above last-name matches, which
    * rank above first-name matches. If nobody matches, an empty list is returned without querying
    * groups.
    */
   private List<MediaGroup> executeMediaGroupSearch(
         SearchCriteria searchCriteria,
         boolean includeNonPublicGroups)
   {

      if(searchCriteria.getUserSearchText() != null &&
              !searchCriteria.getUserSearchText().trim().equals(""))
      {
         ArrayList<User> matchingLastAndFirst = new ArrayList<>();
         ArrayList<User> matchingLast = new ArrayList<>();
         ArrayList<User> matchingFirst = new ArrayList<>();
         String userOrLastName = null;
         String lastName = null;
         String firstName = null;

         // With an empty last name, the whole text is tried as a username, a last name or a first
         // name. Otherwise the criteria's first and last names are matched separately.
         if (searchCriteria.getLastName().trim().equals("")) {
             userOrLastName = searchCriteria.getUserSearchText().trim();
         }
         else {
             firstName = searchCriteria.getFirstName().trim();
             lastName = searchCriteria.getLastName().trim();
         }

         Collection<User> allUsers = authenticationDao.getAllUsers();
         for(User u : allUsers) {
            if(userOrLastName != null) {
               // An exact username match, ignoring case, ends the search at once and uses just
               // that user, even if earlier users matched by name.
               if(u.getUsername().equalsIgnoreCase(userOrLastName)) {
                  ArrayList<User> singleMatch = new ArrayList<>();
                  singleMatch.add(u);
                  searchCriteria.setUsers(singleMatch);
                  return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
               }
               else if (u.getLastName() != null && u.getLastName().equalsIgnoreCase(userOrLastName)) {
                  matchingLast.add(u);
               }
               else if (u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
                  matchingFirst.add(u);
               }
            }
            else {
               if (firstName != null && u.getLastName() != null && u.getFirstName() != null && u.getLastName().equalsIgnoreCase(lastName) && u.getFirstName().equalsIgnoreCase(firstName)) {
                  matchingLastAndFirst.add(u);
               }
               else if (u.getLastName() != null && u.getLastName().equalsIgnoreCase(lastName)) {
                  matchingLast.add(u);
               }
               else if (firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName)) {
                  matchingFirst.add(u);
               }
            }
         }
         if(matchingLastAndFirst.size() > 0) {
            searchCriteria.setUsers(matchingLastAndFirst);
         }
         else if(matchingLast.size() > 0) {
            searchCriteria.setUsers(matchingLast);
         }
         else if(matchingFirst.size() > 0) {
            searchCriteria.setUsers(matchingFirst);
         }
         else {
            return new ArrayList<>();
         }
      }
      return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
   }

    /**
     * Same matching scheme as executeMediaGroupSearch, applied to presentations. It compares names
     * null-safely, but needs a non-null user search text because that text is trimmed.
     */
    private List<Presentation> executePresentationSearch(
            SearchCriteria searchCriteria,
            User user){
        if (!searchCriteria.getUserSearchText().trim().equals("")) {
            ArrayList<User> matchingLastAndFirst = new ArrayList<>();
            ArrayList<User> matchingLast = new ArrayList<>();
            ArrayList<User> matchingFirst = new ArrayList<>();
            String userOrLastName = null;
            String lastName = null;
            String firstName = null;

            if (searchCriteria.getLastName().trim().equals("")) {
                userOrLastName = searchCriteria.getUserSearchText().trim();
            }
            else {
                firstName = searchCriteria.getFirstName().trim();
                lastName = searchCriteria.getLastName().trim();
            }

            Collection<User> allUsers = authenticationDao.getAllUsers();
            for (User u : allUsers) {
                if (userOrLastName != null) {
                    if (u.getUsername().equalsIgnoreCase(userOrLastName)) {
                        ArrayList<User> singleMatch = new ArrayList<>();
                        singleMatch.add(u);
                        searchCriteria.setUsers(singleMatch);
                        return presentationDao.getPresentations(searchCriteria, user);
                    }
                    else if (StringUtils.equalsIgnoreCase(u.getLastName(), userOrLastName)) {
                        matchingLast.add(u);
                    }
                    else if (StringUtils.equalsIgnoreCase(u.getFirstName(), userOrLastName)) {
                        matchingFirst.add(u);
                    }
                }
                else {
                    if(StringUtils.equalsIgnoreCase(u.getLastName(), lastName) && firstName != null
                            && StringUtils.equalsIgnoreCase(u.getFirstName(), firstName))
                    {
                        matchingLastAndFirst.add(u);
                    }
                    else if (StringUtils.equalsIgnoreCase(u.getLastName(), lastName)) {
                        matchingLast.add(u);
                    }
                    else if (firstName != null && StringUtils.equalsIgnoreCase(u.getFirstName(), firstName)) {
                        matchingFirst.add(u);
                    }
                }
            }
            if (matchingLastAndFirst.size() > 0) {
                searchCriteria.setUsers(matchingLastAndFirst);
            }
            else if (matchingLast.size() > 0) {
                searchCriteria.setUsers(matchingLast);
            }
            else if (matchingFirst.size() > 0) {
                searchCriteria.setUsers(matchingFirst);
            }
            else {
                return new ArrayList<>();
            }
        }
        return presentationDao.getPresentations(searchCriteria, user);
    }

   private void addPresentationUsername(List<Presentation> presentations) {
       for (Presentation pres : presentations) {
           if (pres.getUsername() == null) {
               try {
                   User user = authenticationDao.getUser(pres.getUserId());

                   if (user != null) {
                       pres.setUsername(user.getUsername());
                   }
               }
               catch (DataAccessException e) {
                   //do nothing
               }
           }
       }
   }

   /**
    * Sorts in place by getDisplayName through ReflectiveComparator. A null list is left alone.
    */
   private void sortMediaFields(List<MediaField> mediaFields) {
      if (mediaFields != null) {
        Collections.sort(mediaFields,
                new ReflectiveComparator("getDisplayName", 2));
      }
   }

// Folder methods
    @Override
    public synchronized void saveFolder(Folder f, User user) {
        // After saving, reloads the user's collections and folders so the user object shows the
        // change.
        this.foldersDao.saveFolder(f);
        loadUserCollections(user);
    }

    /**
     * Deletes the folder, then deals with its contents among the user's own groups, presentations
     * and cached folders. The last step reloads the user's folders.
     */
    @Override
    public synchronized void deleteFolder(Folder f,
            User user, boolean recursive) {
        this.foldersDao.deleteFolder(f);
        List<Folder> folderList = user.getFolders();
        List<MediaGroup> groupList = getMediaGroups(user);
        List<Presentation> presentationList = getPresentations(user);

        // Recursive deletion removes the groups and presentations in the folder and recurses into
        // each child folder, which in turn clears its own contents.
        if (recursive) {
            for (MediaGroup mg : groupList) {
                if (mg.getFolderId() == f.getId()) {
                    mediaGroupsDao.deleteMediaGroup(mg);
                }
            }
            for (Presentation pres : presentationList) {
                if (pres.getFolderId() == f.getId()) {
                    presentationDao.deletePresentation(pres);
                }
            }
            for (Folder folderToRemove : folderList) {
                if (folderToRemove.getParentFolderId() == f.getId()) {
                    // The identity check keeps a folder that lists itself as its parent from
                    // recursing into itself.
                    if (folderToRemove != f) {
                        this.deleteFolder(folderToRemove, user, true);
                    }
                }
            }
        }
        else {
            // Without recursion, contents move up one level. For folder 7 under folder 3, every
            // group, presentation and child folder of 7 is saved with 3.
            int parentFolderId = f.getParentFolderId();
            for (MediaGroup mg : groupList) {
                if (mg.getFolderId() == f.getId()) {
                    mg.setFolderId(parentFolderId);
                    mediaGroupsDao.saveMediaGroup(mg);
                }
            }
            for (Presentation pres : presentationList) {
                if (pres.getFolderId() == f.getId()) {
                    pres.setFolderId(parentFolderId);
                    presentationDao.savePresentation(pres);
                }
            }
            for (Folder folder : folderList) {
                if (folder.getParentFolderId() == f.getId()) {
                    folder.setParentFolderId(parentFolderId);
                    foldersDao.saveFolder(folder);
                }
            }
        }
        // Reloading also replaces the user's folder list, so later calls see the folders as they
        // now are in the DAO.
        loadUserCollections(user);
    }

// END Folders methods

   @Override
    public int getTotalMediaGroup() {
       return mediaGroupsDao.getTotalMediaGroup();
   }

   @Override
    public int getTotalPresentation() {
      return presentationDao.getTotalPresentation();
   }


// Start public content

    @Override
    public ApplicationConfiguration getApplicationConfiguration() {
        return this.applicationConfigurationDao.getApplicationConfiguration();
    }

    /**
     * Only a recipient the configuration knows by institution id and guid gets the path; anyone
     * else gets null.
     */
    @Override
    public String getPathToPublicContent(
            String institutionId,
            String guid,
            String remoteAddress) throws DataAccessException {
        String path = null;
        ApplicationConfiguration appConfig = getApplicationConfiguration();
        if(appConfig.isKnowPublicContentRecipient(institutionId, guid)) {
            path = contentDistributionDao.getPathToPublicContent();
        }
        return path;
    }



    /**
     * Runs only when guid equals the configured fetch guid. The fetch is wrapped in
     * requestMaintenance and requestEndMaintenance with the configured maintenance guid, so ending
     * maintenance calls initialize afterwards. A failed fetch is logged and maintenance still
     * ends.
     */
    @Override
    public void fetchExternalPublicContent(String guid) throws DataAccessException {
        ApplicationConfiguration appConfig = getApplicationConfiguration();
        if (StringUtils.equals(appConfig.getFetchExternalPublicContentGuid(), guid)) {
            String maintenanceGuid = appConfig.getMaintenanceGuid();
            requestMaintenance(maintenanceGuid);

            log.debug("Starting fetch of Public content");
            try {
                List<String> urls = appConfig.getContentDistributionUrls();
                contentDistributionDao.fetchExternalPublicContent(urls);
            }
            catch(Exception e){
                log.error(e);
            }
            log.debug("Finished fetch of Public content");
            requestEndMaintenance(maintenanceGuid);
        }
        else {
            log.info("Invalid guid for fetchExternalPublicContent: [" + guid + "]");
        }
    }

    /**
     * Runs only when guid equals the configured publish guid. A distributor publishes consolidated
     * content from the configured URLs. A consumer signs in with its own login and password and
     * publishes the collections that account can see. The finally block logs the elapsed time even
     * when a step throws.
     */
    @Override
    public void publishDistributedContent(String guid) throws DataAccessException {
        Date start = new Date();
        try {
            ApplicationConfiguration appConfig = getApplicationConfiguration();
            if (StringUtils.equals(appConfig.getPublishDistributedContentGuid(), guid)) {

                if (appConfig.isPublicContentDistributor()) {
                    //Public content distributor
                    contentDistributionDao.publishConsolidatedExternalPublicContent(
                            appConfig.getContentDistributionUrls());
                }
                else {
                    //Public content consumer
                    Authenticable authenticable =
                            authenticate(null, this.contentDistributionLogin, this.contentDistributionPassword);
                    // Publishing happens only when sign-in succeeded and the account sees at least
                    // one collection; otherwise only the login name is logged.
                    if (authenticable != null && CollectionUtils.isNotEmpty(authenticable.getMediaCollections())) {
                        contentDistributionDao.publishPublicContent(authenticable.getMediaCollections());
                    }
                    else {
                        log.info("No Valid contentDistributionLogin given: [" + this.contentDistributionLogin + "]");
                    }
                }
            }
        }
        finally {
            log.info("Content distribution finished. Time take: "
                    + (new Date().getTime() - start.getTime()) + "ms");
        }
    }

    /**
     * Gathers the collections named in the default credentials, searches all their media up to
     * searchLimit documents, and builds facets sorted by "count" from a non-empty result. The
     * sitemap is then generated from these together with every presentation and media group. An
     * invalid query is logged, and the sitemap is still built with a null result and null facets.
     */
    @Override
    public void generateSiteMap(MessageSource messageSource) throws DataAccessException, SQLException, IOException  {
        List<String> credentialsIds = this.authenticationDao.getDefaultCredentials().getAuthorizedCollectionIds();
        List<MediaCollection> collections = new ArrayList<>();
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        MediaSearchResult sr = null;
        W4Facets facets = null;

        for (String cred : credentialsIds) {
            collections.add(this.getMediaCollection(cred));
        }
        try {
            // findAllMedia fills in the criteria from the collections, and the field list is then
            // taken from the collection limit it set.
            searchCriteria.findAllMedia(collections);
            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                searchCriteria.setMediaFields(getMediaFields(searchCriteria.getCollectionLimit()));

                sr = this.findMedia(searchCriteria, 0, searchLimit);
                if ( sr != null && !sr.isEmpty()) {
                    facets = (W4Facets)getMediaFacets(sr, "count");
                }
            }
        }
        catch (InvalidSearchQuery e) {
            log.error(e);
        }
        analyticsDao.generateSiteMap(collections, sr, facets, messageSource, getAllPresentations(), getAllMediaGroups());
    }

// MAINTENANCE AREA
    @Override
    public boolean isMaintenanceInProgress() {
        return maintenanceInProgress;
    }

    /**
     * Starts maintenance only when none is running and guid equals the configured maintenance
     * guid. Each registered object gets startMaintenance in list order. On an exception, false is
     * returned and the flag stays false, though objects earlier in the list may already be in
     * maintenance.
     */
    @Override
    public boolean requestMaintenance(String guid) {
        if(!maintenanceInProgress) {
            if(StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
                try {
                    for (Maintainable m : maintainableObjects) {
                        if(m != null) {
                            m.startMaintenance();
                        }
                    }
                    // The flag is set only after every object has started.
                    maintenanceInProgress = true;
                    return true;
                }
                catch (Exception e) {
                    log.error("Unable to start maintenance!",e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Needs only a matching guid, not a running maintenance. Ends maintenance on each object; if
     * any of them throws, the flag stays set and false is returned.
     */
    @Override
    public boolean requestEndMaintenance(String guid) {
        if(StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
            try {
                for (Maintainable m : maintainableObjects) {
                    if (m != null) {
                        m.endMaintenance();
                    }
                }
                // Runs before the flag clears, so the collection lists and handed-on ids are
                // rebuilt before requestMaintenance and resetLunaCaches can start again.
                initialize();
                maintenanceInProgress = false;
                return true;
            }
            catch (Exception e) {
                log.error("Unable to end maintenance!",e);
                return false;
            }
        }
        return false;
    }

    /**
     * Registers a Maintainable directly, or each Maintainable value of a LinkedHashMap; anything
     * else is ignored. The direct case throws if setMaintainableObjects has not run yet, while the
     * map case creates the list itself.
     */
    private void addMaintainable(Object o) {
        if(o instanceof Maintainable) {
            if(maintainableObjects == null) {
                throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");
            }
            maintainableObjects.add((Maintainable) o);
        }
        else if(o instanceof LinkedHashMap){
            Collection c = ((LinkedHashMap)o).values();
            //obtain an Iterator for Collection
            Iterator itr = c.iterator();

            //iterate through LinkedHashMap values iterator
            while(itr.hasNext())
            {
                Object obj = itr.next();
                if(obj instanceof Maintainable) {
                    if(maintainableObjects == null) {
                        maintainableObjects = new ArrayList<>();
                    }
                    maintainableObjects.add((Maintainable) obj);
                }
            }

        }
    }
// END OF MAINTENANCE AREA

    synchronized void initialize() {
        // Runs under the instance lock, so a call from getMediaCollectionType and one from the end
        // of maintenance cannot overlap. Does nothing until both the field DAO map and the
        // collection DAO are set.
        if (this.mediaFieldDao == null || this.mediaCollectionDao == null) {
            return;
        }

        this.legacyAnnotationDao.setAllMediaCollections(
                this.mediaCollectionDao.getAllMediaCollections());
        // The new id list is filled completely before it is assigned, so the volatile field always
        // holds a finished list that getMediaCollectionType can read without locking.
        List<String> collectionIds = new ArrayList<>();
        for (MediaCollection mc : this.mediaCollectionDao.getAllMediaCollections()) {
            collectionIds.add(mc.getId());
        }
        handedOnCollectionIds = collectionIds;

        // set MediaCollection lists for all MediaDaos
        for (String type : mediaDao.keySet()) {
            // Each media DAO receives only the collections whose type equals its map key, and each
            // such collection gets its field list on the way. A collection whose type has no media
            // DAO goes to none of them.
            ArrayList<MediaCollection> collectionListByType = new ArrayList<>();
            for (MediaCollection mc : this.mediaCollectionDao.getAllMediaCollections()) {
                if (type.equals(mc.getCollectionType())) {
                    log.debug("mediaDao:   " + type + " => " + mc.getAbbreviatedName() + "(" + mc.getCollectionId() + ")");
                    collectionListByType.add(mc);
                    mc.setMediaFields(getMediaFields(mc));
                }
            }
            mediaDao.get(type).setAllMediaCollections(collectionListByType);
        }

        this.contentDistributionDao.setAllLocalMediaCollections(
                this.mediaCollectionDao.getLocalMediaCollections());

        log.info("LUNA field cache initialization. Please wait...");
        // Calls getW4MediaFields for every collection whose type has a field DAO, between the two
        // log lines that mark the field cache initialization.
        List<MediaField> allW4MediaFields = new ArrayList<>();
        for (MediaCollection mc : this.mediaCollectionDao.getAllMediaCollections()) {
            if (mc != null
                    && mc.getCollectionType() != null
                    && mediaFieldDao.get(mc.getCollectionType()) != null) {
                allW4MediaFields.addAll(
                        mediaFieldDao.get(mc.getCollectionType()).getW4MediaFields(mc));
            }
        }
        log.info("End of LUNA field cache initialization.");
    }

    @Override
    public ArrayList<MediaResult> filterForMediaType(MediaSearchResult sr) {
        List<MediaResult> toReturn = sr.getResults();
        return filterForMediaType(toReturn);
    }

    /**
     * Keeps every result whose identity is not a valid-format String. A valid-format result is
     * kept only when its "mediaType" attribute names an accepted type, ignoring case, and IMAGE is
     * the only accepted type. A DataAccessException drops just that result.
     */
    @Override
    public ArrayList<MediaResult> filterForMediaType(List<MediaResult> results) {
        ArrayList<Media.MediaType> acceptableMediaTypeList = new ArrayList<>();
        acceptableMediaTypeList.add(Media.MediaType.IMAGE);
        ArrayList<MediaResult> toReturn = new ArrayList<>();
        for(MediaResult r: results) {
            try{
                if (r.getIdentity() instanceof String &&
                        InsightCoreUtils.isValidLunaMediaIdFormat((String) r.getIdentity())) {
                    // Valid-format results must be LuceneMediaResult objects that carry a
                    // "mediaType" attribute, since they are cast and read without checks.
                    LuceneMediaResult newR = (LuceneMediaResult) r;
                    for (Media.MediaType mt : acceptableMediaTypeList) {
                        if (newR.getAttributes().get("mediaType")
                                .toString()
                                .equalsIgnoreCase(mt.toString())) {
                            toReturn.add(r);
                            break;
                        }
                    }
                }
                else {
                    toReturn.add(r);
                }
            } catch (DataAccessException e) {
                // Do nothing
            }
        }
        return toReturn;
    }

    /**
     * Maps a media id to its collection's type, which is the key into mediaDao and mediaFieldDao.
     * Before the first initialize the handed-on list is empty, so the first lookup in any known
     * collection triggers initialize.
     */
    public String getMediaCollectionType(String mediaId) {
        String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
        MediaCollection mc = this.mediaCollectionDao.getMediaCollection(mediaCollectionId);
        // An id whose collection the collection DAO does not know maps to "legacy".
        if (mc == null) {
            return "legacy";
        }
        if (!handedOnCollectionIds.contains(mc.getId())) {
            // published since the collections were handed on: the media DAOs learn of it too
            initialize();
        }
        log.info("getCollectionType(" + mediaId + ") ->" + mediaCollectionId + " -> " + mc.getCollectionType());
        return mc.getCollectionType();
    }

   /**
    * A null id gives null. An id that is not all digits goes through its collection's media and
    * field DAOs and gives null when the media or its collection is missing. A digit-only id
    * returns the field values stored on the external record in the "legacy" DAO.
    */
   @Override
    public List<MediaFieldValue> getMediaFieldValues(String mediaId) {
      Media media = null;
      log.info("Fetching media field values for media id = " + mediaId);
      if (mediaId == null) {
         return null;
      }
      // older entries from external objects have digit only id. The new ones do not have.
      if (!NumberUtils.isDigits(mediaId)) {
         String cType = getMediaCollectionType(mediaId);
         media = mediaDao.get(cType).getLunaMedia(mediaId, false);
         if (media == null || media.getCollection() == null) {
            return null;
         }
         return mediaFieldDao.get(cType).getMediaFieldValues(media);
      }
      else {
          media = mediaDao.get("legacy").getExternalMedia(mediaId);
          return media.getFieldValues();
      }
    }

    /**
     * Requests a page of the user's library media by offset and page size. With no ids, the helper
     * sends os and pageSize instead of media ids.
     */
    @Override
    public List<ExternalMedia> getExternalMediaByUser(int userId, String libraryUrl,
                                                      int pageSize, int pageOffset)  {
        return getExternalMedias(userId, null, libraryUrl, pageSize, pageOffset);
    }

    /**
     * Asks the library's getMyMediaCount endpoint for the user's total. A blank body, a missing or
     * non-numeric total, or any request failure gives 0, so 0 alone does not tell failure apart
     * from an empty library.
     */
    @Override
    public int getExternalMediaCountByUser(int userId, String libraryUrl)  {
        try {
            StringBuilder streamSend = new StringBuilder("userId=" + userId);
            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(libraryUrl + "/e/library/getMyMediaCount?" + streamSend);
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (!StringUtils.isNotBlank(result.getBody())) {
               return 0;
            }
            JSONObject mediaCountJson = new JSONObject(result.getBody());
            return Integer.parseInt(mediaCountJson.optString("total"));
        }
        catch (Exception e) {
            log.error("Error in getExternalMediaCountByUser(..)", e);
            e.printStackTrace();
            return 0;
        }
    }

   /**
    * Single-id form: the first element of the list form, or null when that list is null or empty.
    */
   @Override
    public ExternalMedia getExternalMediaDetails(String mediaId, int userId, String libraryUrl,
                                                 boolean loadFullDetails) {
      
      List<String> mediaIdList = new ArrayList<>();
      mediaIdList.add(mediaId);
      List<ExternalMedia> externalMediaList = getExternalMediaDetails(mediaIdList,
              userId, libraryUrl, loadFullDetails);
      if (externalMediaList != null && !externalMediaList.isEmpty()) {
         return externalMediaList.get(0);
      }
      return null;
    }

   /**
    * Calls the library's getMyMediaDetails endpoint. Returns null when the body is blank or the
    * request fails before parsing starts. Otherwise returns the parsed media, which is partial if
    * parsing stops midway.
    */
   @Override
   public List<ExternalMedia> getExternalMediaDetails(List<String> mediaIdList, int userId, String libraryUrl,
                                                      boolean loadFullDetails) {
      List<ExternalMedia> externalMediaList = null;
      try {
         StringBuilder streamSend = new StringBuilder();
         // The userId pair is sent only for positive ids. For example, userId 5 with full details
         // and id "12" gives userId=5&loadFully=true&mediaId=12.
         if (userId > 0) {
            streamSend.append("userId=" + userId).append("&");
         }
         if(loadFullDetails){
             streamSend.append("loadFully="+ URLEncoder.encode(Boolean.toString(loadFullDetails)));
         }
         for(String mediaId : mediaIdList) {
             // Ids starting with "DEFAULT~0~0" are reduced to their numeric media part before they
             // are sent. The request list itself keeps the original ids.
             if(mediaId.startsWith("DEFAULT~0~0")) {
                 mediaId = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
             }
             streamSend.append("&mediaId=" + URLEncoder.encode(mediaId));
         }
         URI uri = new URI(libraryUrl + "/e/library/getMyMediaDetails?" + streamSend);
         RestTemplate restTemplate = new RestTemplate();
         ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
         if (StringUtils.isNotBlank(result.getBody())) {
            JSONArray mediaListJson = new JSONArray(result.getBody());
            externalMediaList = new ArrayList<>();
            int n=mediaListJson.length();
            for (int i = 0; i < n; ++i) {
               JSONObject mediaJsonObject = mediaListJson.getJSONObject(i);
               ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
               // Each parsed record is placed at its id's position in the request when that
               // position already exists in the list, and appended otherwise. The object id is
               // tried first, then the numeric media id. For example, a request [a, b] answered
               // with b then a: b (index 1) is appended to the empty list, then a (index 0) is
               // inserted before it, giving [a, b].
               int mediaIndex = mediaIdList.indexOf(externalMedia.getObjectId().toString());
               if (mediaIndex == -1) {
                   mediaIndex = mediaIdList.indexOf(String.valueOf(externalMedia.getMediaId()));
               }
               if (mediaIndex != -1 && mediaIndex < externalMediaList.size()) {
                  externalMediaList.add(mediaIndex, externalMedia);
               }
               else {
                  externalMediaList.add(externalMedia);
               }
            }
         }
      }
      catch (Exception e) {
         log.error("Error in getExternalMediaDetails(....)", e);
         e.printStackTrace();
      }
      return externalMediaList;
   }

    private ExternalMedia constructExternalMedia(JSONObject mediaJsonObject)
            throws NumberFormatException, JSONException {

        ExternalMedia externalMedia = new ExternalMedia();
        externalMedia.setMediaId(Integer.parseInt(mediaJsonObject.getString("mediaId")));
        // The object id is composed from the fixed prefix "DEFAULT~0~0", an empty middle part and
        // the media id.
        externalMedia.setObjectId(InsightCoreUtils
                .constructMediaId("DEFAULT~0~0", "", mediaJsonObject.getString("mediaId")));
        externalMedia.setMediaSource("Luna");
        externalMedia.setDisplayTitle(mediaJsonObject.getString("fileName"));

        if (mediaJsonObject.has("urlSize0")) {
            externalMedia.setUrlSize0(mediaJsonObject.getString("urlSize0"));
        }
        if (mediaJsonObject.has("urlSize1")) {
            externalMedia.setUrlSize1(mediaJsonObject.getString("urlSize1"));
        }
        if (mediaJsonObject.has("urlSize2")) {
            externalMedia.setUrlSize2(mediaJsonObject.getString("urlSize2"));
        }
        if (mediaJsonObject.has("urlSize3")) {
            externalMedia.setUrlSize3(mediaJsonObject.getString("urlSize3"));
        }
        if (mediaJsonObject.has("urlSize4")) {
            externalMedia.setUrlSize4(mediaJsonObject.getString("urlSize4"));
        }
        if (mediaJsonObject.has("urlSize5")) {
            externalMedia.setUrlSize5(mediaJsonObject.getString("urlSize5"));
        }
        if (mediaJsonObject.has("urlSize6")) {
            externalMedia.setUrlSize6(mediaJsonObject.getString("urlSize6"));
        }
        if (mediaJsonObject.has("urlSize7")) {
            externalMedia.setUrlSize7(mediaJsonObject.getString("urlSize7"));
        }
        if (mediaJsonObject.has("urlSize8")) {
            externalMedia.setUrlSize8(mediaJsonObject.getString("urlSize8"));
        }
        if (mediaJsonObject.has("urlSize9")) {
            externalMedia.setUrlSize9(mediaJsonObject.getString("urlSize9"));
        }
        if (mediaJsonObject.has("urlSize10")) {
            externalMedia.setUrlSize10(mediaJsonObject.getString("urlSize10"));
        }
        if (mediaJsonObject.has("urlSource")) {
            externalMedia.setUrlSource(mediaJsonObject.getString("urlSource"));
        }
        externalMedia.setStatus(Integer.parseInt(mediaJsonObject.getString("status")));
        externalMedia.setType(ImageFile.getMediaTypeToString(mediaJsonObject.getInt("type")));
        if (mediaJsonObject.has("title")) {
            externalMedia.setDisplayTitle(mediaJsonObject.getString("title"));
        }
        if (mediaJsonObject.has("description")) {
            externalMedia.setDescription(mediaJsonObject.getString("description"));
        }
        if (mediaJsonObject.has("copyright")) {
            externalMedia.setCopyright(mediaJsonObject.getString("copyright"));
        }
        JSONObject fieldGroupObj = null;
        Object jsonObj;
        JSONObject fieldList;
        Object json;
        JSONArray arr;
        // Field values are set only when a "fields" object exists. Each group key (custom, IPTC,
        // XMP, EXIF) becomes MediaFieldValues whose synthetic MediaField uses the key as both
        // names and the group as its type.
        if (mediaJsonObject.has("fields")) {
            fieldGroupObj = mediaJsonObject.getJSONObject("fields");
            List<MediaFieldValue> fieldValueList = new ArrayList<>();
            String name;
            String value;
            MediaField field;
            MediaFieldValue mfv;
            if (fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_CUSTOM.toString())) {
                jsonObj = fieldGroupObj.get(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                // The custom group may be an object of name to value. A value there may be a JSON
                // array, in which case each String entry becomes its own value and other entries
                // are skipped.
                if (jsonObj instanceof JSONObject) {
                    fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    Iterator<?> fieldIterator = fieldList.keys();
                    while (fieldIterator.hasNext()) {
                        name = (String) fieldIterator.next();
                        json = fieldList.get(name);
                        if(json instanceof JSONArray) {
                            arr  = (JSONArray) json;
                            for (int j = 0; j < arr.length(); j++) {
                                Object obj = arr.get(j);
                                if (obj instanceof String) {
                                    value = (String) obj;
                                    field = new MediaField(1, 1, name, name,
                                            1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),
                                            MediaField.fieldGroupType.MEDIA_CUSTOM);
                                    mfv = new MediaFieldValue(field, value);
                                    fieldValueList.add(mfv);
                                }
                            }
                        }
                        else {
                            value = fieldList.getString(name);
                            field = new MediaField(1, 1, name, name,
                                    1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),
                                    MediaField.fieldGroupType.MEDIA_CUSTOM);
                            mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }
                else if (jsonObj instanceof JSONArray) {
                    // The custom group may also be an array of objects. Every key of every object
                    // becomes a value, and each value is cast to String.
                    JSONArray fieldArray = fieldGroupObj.getJSONArray(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    for(int j=0; j<fieldArray.length(); j++) {
                        JSONObject obj = fieldArray.getJSONObject(j);
                        Iterator it = obj.keys();
                        while(it.hasNext()) {
                            name = (String) it.next();
                            value = (String) obj.get(name);
                            field = new MediaField(1, 1, name, name,
                                    1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),
                                    MediaField.fieldGroupType.MEDIA_CUSTOM);
                            mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }
            }
            // The IPTC, XMP and EXIF groups are read as flat objects of name to value, in the
            // order their keys iterate.
            if (fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_IPTC.toString())) {
                fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_IPTC.toString());
                Iterator<?> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext()) {
                    name = (String) fieldIterator.next();
                    value = fieldList.getString(name);
                    field = new MediaField(1, 1, name, name, 1,
                        MediaField.fieldGroupType.MEDIA_IPTC.toString(), MediaField.fieldGroupType.MEDIA_IPTC);
                    mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if (fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_XMP.toString())) {
                fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_XMP.toString());
                Iterator<?> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext()) {
                    name = (String) fieldIterator.next();
                    value = fieldList.getString(name);
                    field = new MediaField(1, 1, name, name, 1,
                        MediaField.fieldGroupType.MEDIA_XMP.toString(), MediaField.fieldGroupType.MEDIA_XMP);
                    mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if (fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_EXIF.toString())) {
                fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_EXIF.toString());
                Iterator<?> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext()) {
                    name = (String) fieldIterator.next();
                    value = fieldList.getString(name);
                    field = new MediaField(1, 1, name, name, 1,
                        MediaField.fieldGroupType.MEDIA_EXIF.toString(), MediaField.fieldGroupType.MEDIA_EXIF);
                    mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            externalMedia.setFieldValues(fieldValueList);
        }
        return externalMedia;
    }

    /**
     * Without ids it requests a page (os and pageSize); with ids it requests those ids with no
     * paging. Failures are logged and the media parsed so far are returned, so the result is never
     * null.
     */
    private List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds, String libraryUrl,
                                                  int pageSize, int pageOffset) {

        List<ExternalMedia> list = new ArrayList<>();
        try {
            StringBuilder streamSend = new StringBuilder("userId=" +userId);
            // A null or empty id list selects paging.
            if (mediaIds == null || mediaIds.isEmpty()) {

                streamSend.append("&os=" + URLEncoder.encode(String.valueOf(pageOffset)));
                streamSend.append("&pageSize=" + URLEncoder.encode(String.valueOf(pageSize)));
            }
            else {
                for (String mediaId : mediaIds) {
                    streamSend.append("&mediaId=" + URLEncoder.encode(mediaId));
                }
            }
            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(libraryUrl + "/e/library/getMyMedia?" + streamSend);
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (StringUtils.isNotBlank(result.getBody())) {
               JSONArray mediaJsonArray = new JSONArray(result.getBody());
               int totalMedias = mediaJsonArray.length();
               for (int i = 0; i < totalMedias; ++i) {
                  JSONObject mediaJsonObject = mediaJsonArray.getJSONObject(i);
                  ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
                  list.add(externalMedia);
               }
            }
        }

        catch (Exception e) {
            log.error("Error in getExternalMedias(.....)", e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds one SQL statement for the given owner and ids and passes it to every media DAO in map
     * order, joining their answers. Each id enters as its int value, so ["12", "x"] gives IN
     * (12,-1) because non-numeric text becomes -1.
     */
    @Override
    public List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds) {
        List<ExternalMedia> list = new ArrayList<>();

        Collection<MediaDao> c = mediaDao.values();
        Iterator<MediaDao> it = c.iterator();
        StringBuffer query = new StringBuffer();
        query.append("SELECT * FROM EXTERNALMEDIA");
        query.append(" WHERE OBJECTOWNERID= " + userId + " AND MEDIAID IN (");

        int size = mediaIds.size();
        for (int i = 0; i < size; i++) {
            // ids are numeric; only their integer value goes into the query
            query.append(NumberUtils.toInt(mediaIds.get(i), -1));
            if (i < size - 1) {
                query.append(",");
            }

        }
        query.append(") ");
        try {
            while (it.hasNext()) {
                MediaDao md = it.next();
                List<ExternalMedia> sublist = md.getExternalMedias (query.toString());

                if ( sublist != null && sublist.size() > 0) {
                    list.addAll(sublist);
                }
            }
        }
        catch (SQLException e) {
            // An SQLException from any DAO throws away what was already collected, and the method
            // returns null.
            log.error("Error while loading external media for user " + userId, e);
            list = null;
            e.printStackTrace();
        }
        return list;
    }

   /**
    * Removes group and slide references to each media id first, then asks every media DAO to
    * remove the media themselves. Any exception is logged, and steps already done stay done.
    */
   @Override
   public void removeExternalMedia(List<ExternalMedia> mediaList) {

       try {
           //remove resource with mediaGroup pointer
             for (ExternalMedia media : mediaList) {
                 // References are matched by the numeric media id as text.
                 mediaGroupsDao.deleteMediaGroupsMedia(String.valueOf(media.getMediaId()));
                 presentationDao.deleteSlideImagesByMediaId(String.valueOf(media.getMediaId()));
             }
             Collection<MediaDao> c = mediaDao.values();
             Iterator<MediaDao> it = c.iterator();
             while (it.hasNext()) {
                 MediaDao md = it.next();
                 if (md != null) {
                     md.removeExternalMedia(mediaList);
                 }
             }
       }
       catch (Exception e) {
           e.printStackTrace();
           log.error("Error while deleting the external media files", e);
       }
   }

    /**
     * Builds the activity-stream collection for one collection id. It links to first page 0, to
     * the last page reported by the library and to the total item count. Two Dataset links point
     * to the collection schema, one as JSON (with json=1) and one as XML. Page URLs take the form
     * base + activitystream/collection/{id}/page/{n}.
     */
    @Override
    public ChangeCollection getChangeCollection(
            String iiifBaseUrl,
            String collectionId,
            int pageSize) {
        List<String> cids = new ArrayList<>();
        cids.add(collectionId);
        int lastPageNo = libraryHttpDao.getLastActivityPageNo(cids, pageSize);
        ChangeCollection c = new ChangeCollection(iiifBaseUrl,
                collectionId,
                new ChangeObject(
                        iiifBaseUrl + "activitystream/collection/" + collectionId + "/page/" + lastPageNo,
                        "OrderedCollectionPage"));
        c.setTotalItems(libraryHttpDao.getActivityTotal(cids));
        c.setFirst(new ChangeObject(iiifBaseUrl + "activitystream/collection/" + collectionId + "/page/" + 0,
                "OrderedCollectionPage"));

        List<ChangeResource> res = new ArrayList<>();
        ChangeResource dataset = new ChangeResource(iiifBaseUrl + "schema/" + collectionId + "?json=1",
                "Dataset");
        dataset.setFormat("application/json");
        dataset.setConformsTo("LunaCollectionSchema");
        res.add(dataset);
        ChangeResource collectionSchema = new ChangeResource(iiifBaseUrl + "schema/" + collectionId,
                "Dataset");
        collectionSchema.setFormat("application/xml");
        collectionSchema.setConformsTo("LunaCollectionSchema");
        res.add(collectionSchema);
        c.setSeeAlso(res);
        return c;
    }

    /**
     * Turns one page of publish activities into change items, each pointing at the manifest built
     * from the first id of its entity, with start and end time both set to the entity's timestamp.
     * Only the first collection id is used for links, so the list must not be empty. A previous
     * link exists from page 1 onward.
     */
    @Override
    public ChangePage getChangePage(
            String iiifBaseUrl,
            List<String> collectionIds,
            int pageNo,
            int pageSize) {
        ActivityResult ar = getPublishActivities(collectionIds, pageNo, pageSize);
        List<PublishEntity> entities = ar.getEntities();
        ArrayList<ChangeItem> items = new ArrayList<>();
        if (entities != null) {
            for (PublishEntity entity : entities) {
                ChangeItem thisItem = new ChangeItem(
                        entity.getActionTypeString(),
                        entity.getTimestamp(),
                        new ChangeObject(iiifBaseUrl + "m/" + entity.getIds().get(0) + "/manifest", "Manifest"));

                thisItem.setEndTime(entity.getTimestamp());
                items.add(thisItem);
            }
        }
        int lastPageNo = ar.getLastPageNumber();
        ChangePage page = new ChangePage(iiifBaseUrl,
                collectionIds.get(0),
                pageNo,
                pageNo > 0 ? new ChangeObject(
                        iiifBaseUrl + "activitystream/collection/" + collectionIds.get(0) + "/page/" + (pageNo - 1),
                        "OrderedCollectionPage") : null,
                items);
        // A next link is added while pageNo is below the last page number. For pageNo 0, with
        // pages 0 to 2, only next (page 1) is set.
        if (pageNo < lastPageNo) {
            page.setNext(new ChangeObject(
                iiifBaseUrl + "activitystream/collection/" + collectionIds.get(0) + "/page/" + (pageNo+1),
                "OrderedCollectionPage"));
        }
        List<ChangeObject> partOfs = new ArrayList<>();
        partOfs.add(new ChangeObject(iiifBaseUrl + "activitystreams/" + collectionIds.get(0), "OrderedCollectionPage"));
        page.setPartOf(partOfs);

        return page;

    }

    @Override
    public ActivityResult getPublishActivities(List<String> collectionIds, int pageNo, int pageSize) {
        return libraryHttpDao.getPublishEntities(collectionIds, pageNo, pageSize);
    }

    /**
     * Prints the schema's XML to standard output before returning it.
     */
    @Override
    public SharedSchema getSharedSchema(String iiifBaseUrl, String collectionId) {
        SharedSchema ss = libraryHttpDao.getSharedSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }

    /**
     * Like getSharedSchema, prints the XML to standard output before returning.
     */
    @Override
    public Schema getSchema(String iiifBaseUrl, String collectionId) {
        Schema ss = libraryHttpDao.getSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }

    /**
     * First looks for a field value whose display name equals displayName exactly. Failing that,
     * pseudo-names are served: "urlSize" plus a number returns that export URL, clamped to the
     * last one available; "urlSource" returns the source URL without parameters and needs a
     * LunaMedia; "displayTitle" returns the title. Anything else, including a null name, gives an
     * empty string, and a null media gives null. For example, "urlSize7" with five URLs returns
     * index 4.
     */
    @Override
    public String getFieldValueByMedia(Media media, String displayName) {
      if (media == null) {
         return null;
      }
      List<MediaFieldValue> mfv = media.getFieldValues();
      Iterator it = mfv.iterator();
      if(displayName != null) {
         while (it.hasNext()) {
            MediaFieldValue m = (MediaFieldValue) it.next();
            if (displayName.equals(m.getField().getDisplayName())) {
               return m.getValue().toString();
            }
         }
         Vector<String> imageExportUrls =
                 getExportUrls(media);
         if (displayName.startsWith("urlSize")) {
            // substring(7) drops the seven-character "urlSize" prefix. Text that does not parse,
            // such as "urlSizeX", becomes 0.
            int requestedResolution = NumberUtils.toInt(displayName.substring(7));
            return imageExportUrls
                    .get(imageExportUrls.size() > requestedResolution
                            ? requestedResolution : imageExportUrls.size() - 1);
         }
         else if (displayName.equals("urlSource")) {
            return UrlUtils.stripAllParameters(
                    ((LunaMedia)media).getUrlSource());
         }
         else if (displayName.equals("displayTitle")) {
            return media.getDisplayTitle();
         }
      }
      return "";
   }

    /**
     * A result that is not permitted gets an empty vector instead of URLs.
     */
    @Override
    public Vector<String> getExportUrls(LuceneMediaResult lm) {
        if (lm.isPermitted()) {
            return this.getExportUrls(String.valueOf(lm.getIdentity()));
        }
        else {
            return new Vector<>();
        }
    }

    /**
     * A LunaMedia is checked for permission, and any failure gives an empty vector. Other media go
     * straight to the id-based lookup.
     */
    @Override
    public Vector<String> getExportUrls(Media media) {

        if (media instanceof LunaMedia) {
            LunaMedia lm = (LunaMedia) media;
            try {
                if (lm.isPermitted()) {
                    return this.getExportUrls(String.valueOf(media.getIdentity()));

                }
                else {
                    return new Vector<>();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return new Vector<>();
            }
        }
        return this.getExportUrls(String.valueOf(media.getIdentity()));
    }

    /**
     * The collection type is resolved first, so an unknown collection selects the "legacy" DAO.
     */
    public Vector<String> getExportUrls(String mediaId) {
        Vector<String> imageExportUrls = new Vector<>();
        String cType = getMediaCollectionType(mediaId);
        // Ids containing "~" are resolved through their collection type's media DAO, using the
        // publisher record when isLuna7 is set (empty when no record exists). Other ids use the
        // DAO's external export URLs.
        if(mediaId.contains("~")) {
           if (this.isLuna7) {
               PublisherMedia pm = this.lunaMediaDAO.findByMediaId(mediaId);
               log.debug("getExportUrls(..): pm = " + pm);
               if (pm != null) {
                   imageExportUrls = mediaDao.get(cType).getImageExportUrls(pm);
               }
           }
           else {
               imageExportUrls = mediaDao.get(cType).getImageExportUrls(mediaId);
           }
        }
        else {
           imageExportUrls = mediaDao.get(cType).getExternalMediaExportUrls(mediaId);
        }
        return imageExportUrls;
    }

    /**
     * Collects urlSize0 to urlSize4 in order, skipping null ones, so positions shift. With
     * urlSize1 missing, index 1 holds urlSize2.
     */
    @Override
    public Vector<String> getJpgExportUrlsFromLucene(LuceneMediaResult media) {
       Vector<String> imageExportUrls = new Vector<>();
       if(media.getUrlSize0() != null) {
           imageExportUrls.add(media.getUrlSize0());
       }
       if(media.getUrlSize1() != null) {
           imageExportUrls.add(media.getUrlSize1());
       }
       if(media.getUrlSize2() != null) {
           imageExportUrls.add(media.getUrlSize2());
       }
       if(media.getUrlSize3() != null) {
           imageExportUrls.add(media.getUrlSize3());
       }
       if(media.getUrlSize4() != null) {
           imageExportUrls.add(media.getUrlSize4());
       }
       return imageExportUrls;
    }

    /**
     * The OAI getters read the configuration twice and return an empty string instead of null.
     */
    @Override
    public String getOaiRepositoryName() {
        return getApplicationConfiguration().getOaiRepositoryName() != null ? getApplicationConfiguration()
                .getOaiRepositoryName() : "";
    }

    @Override
    public String getOaiRepositoryAdminEmail() {
        return getApplicationConfiguration().getOaiRepositoryAdminEmail() != null ? getApplicationConfiguration()
                .getOaiRepositoryAdminEmail() : "";
    }

    @Override
    public String getOaiAdditionalIdentifiers() {
        return getApplicationConfiguration().getOaiAdditionalIdentifiers() != null ? getApplicationConfiguration()
                .getOaiAdditionalIdentifiers() : "";
    }

    @Override
    public int getOaiResultPageSize() {
        return resumptionTokenDao.getResultPageSize();
    }

    @Override
    public TinyUrl getTinyUrl(String token) {
        return tinyUrlDao.getTinyUrl(token);
    }

    /**
     * Returns the token already mapped to the URL when one exists. Otherwise it draws random
     * 6-character tokens until one passes both tests below, then saves the mapping with a creation
     * time. The method is synchronized, so within this instance two calls cannot claim the same
     * free token between the availability check and the save.
     */
    @Override
    public synchronized String saveTinyUrl(String url, String charToExclude) throws DataAccessException {
        TinyUrl existingUrl = tinyUrlDao.getToken(url);
        if (existingUrl != null) {
           return existingUrl.getToken();
        }
        TinyUrl tinyUrl = new TinyUrl();
        String token = "";
        while (true) {
            token = InsightCoreUtils.constructRandomString(6, false, charToExclude);
            // The pattern is compiled on every pass. A token made entirely of characters from the
            // bracketed class is discarded, and so is one that the DAO reports as taken.
            Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$");
            Matcher m = p.matcher(token);
            if (m.find()) {
                continue;
            }
            if (tinyUrlDao.isTokenAvailable(token)) {
                break;
            }
        }
        tinyUrl.setToken(token);
        tinyUrl.setMappedUrl(url);
        tinyUrl.setCreatedTimeStamp(new SimpleDate().get());
        tinyUrlDao.saveTinyUrl(tinyUrl);
        return token;
    }

    @Override
    public synchronized void deleteTinyUrl(TinyUrl t) {
        tinyUrlDao.deleteTinyUrl(t);
    }

    @Override
    public ResumptionToken getResumptionToken(String token) {
        return resumptionTokenDao.getResumptionToken(token);
    }

    /**
     * Passes an empty token, so the longer form always generates a new one.
     */
    @Override
    public synchronized String saveResumptionToken(
            String verb,
            String set,
            String metadataPrefix,
            String from,
            String until,
            int offset) throws DataAccessException {
        return saveResumptionToken(verb, set, metadataPrefix, from, until, offset, "");
    }

    /**
     * Stores the state needed to continue a list request under a token. A non-empty tokenToUse is
     * used as given instead of a generated one.
     */
    @Override
    public synchronized String saveResumptionToken(
            String verb,
            String set,
            String metadataPrefix,
            String from,
            String until,
            int offset, String tokenToUse) throws DataAccessException {
        ResumptionToken resumptionToken = new ResumptionToken();
        String token = tokenToUse != null && !tokenToUse.equalsIgnoreCase("")
                ? tokenToUse
                : generateResumptionToken();
        // The token for the next page is generated and reserved now. It must differ from the
        // current token, ignoring case.
        String reservedNextToken = generateResumptionToken(token);

        resumptionToken.setResumptionToken(token);
        resumptionToken.setReservedNextToken(reservedNextToken);
        resumptionToken.setFrom(from);
        resumptionToken.setUntil(until);
        resumptionToken.setMetadataPrefix(metadataPrefix);
        resumptionToken.setSet(set);
        resumptionToken.setVerb(verb);
        resumptionToken.setOffset(offset);
        resumptionTokenDao.saveResumptionToken(resumptionToken);
        return token;
    }

    private String generateResumptionToken() {
        return generateResumptionToken("");
    }

    /**
     * Draws 6-character tokens until one is not made only of the pattern's characters, differs
     * from toExclude ignoring case, and is free in the DAO. A null toExclude excludes nothing.
     */
    private String generateResumptionToken(String toExclude) {
        String token = "";
        while (true) {
            token = InsightCoreUtils.constructRandomString(6, false, null);
            Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$");
            Matcher m = p.matcher(token);
            if (!m.find() && (toExclude == null || (!token.equalsIgnoreCase(toExclude))) && resumptionTokenDao.isResumptionTokenAvailable(token)) {
                break;
            }

        }
        return token;
    }
    
    /**
     * Reloads every public collection, with fields and counts, on each call, and compares ids
     * ignoring case.
     */
    @Override
    public boolean isPublicCollection(String collectionId) {       
        List<MediaCollection> mcs = getPublicMediaCollections();
        for(MediaCollection mc: mcs) {
            if(collectionId.equalsIgnoreCase(mc.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the result's field values in place by the order cached for its collection, using
     * MediaFieldCustomComparator. Without a cached order the values stay as they are.
     */
    @Override
    public void sortFieldsInMediaResult(LuceneMediaResult lmr) {
        List<MediaFieldValue> mfvs = lmr.getFieldValues();
        String collectionId = InsightCoreUtils
                .getCollectionIdFromLunaMediaId(lmr.getId().toString());

        String cType = getMediaCollectionType(collectionId);
        List sortedMediaFields = mediaFieldDao.get(cType).getFieldOrderFromCache(collectionId);
        if(sortedMediaFields != null) {
            Collections.sort(mfvs, new MediaFieldCustomComparator(sortedMediaFields));
        }
    }

    @Override
    public UserActivity getUserActivity(int userId) {
        return userActivityDao.getUserActivity(userId);
    }

    @Override
    public UserActivity getUserActivity(String ipAddress) {
        return userActivityDao.getUserActivity(ipAddress);
    }

   /**
    * Records the last export size and time for a user, an IP address or both. Either may be null
    * and is then left unset on the record.
    */
   @Override
   public synchronized void saveUserActivity(
         User user,
         int lastExportSize,
         long lastExportTimeMilli,
         String ipAddress)
      throws DataAccessException
   {
      UserActivity userActivity =
         new UserActivity();
      if(user != null) {
         userActivity.setUser(user);
      }

      if(ipAddress != null) {
         userActivity.setIpAddress(ipAddress);
      }

      userActivity.setLastExportSize(lastExportSize);
      userActivity.setLastExportTimeMilli(lastExportTimeMilli);

      userActivityDao.saveUserActivity(userActivity);
   }

    @Override
    public FailedLoginAttempt getFailedLoginAttempt(String userName) {
        return failedLoginAttemptDao.getFailedLoginAttempt(userName);
    }

    /**
     * When isFailedLoginAttemptAvailable returns false, the stored record for the name is loaded
     * and its count raised by one. When it returns true, a new record for the name is created with
     * its default count. Either way the record is saved.
     */
    @Override
    public synchronized void saveFailedLoginAttempt(String userName) throws DataAccessException {
        FailedLoginAttempt fla;

        if (!failedLoginAttemptDao.isFailedLoginAttemptAvailable(userName)) {
            fla =
                failedLoginAttemptDao.getFailedLoginAttempt(userName);
            fla.setNumberOfFailedAttempt(fla.getNumberOfFailedAttempt() + 1);
        }
        else {
            fla = new FailedLoginAttempt();
            fla.setUserName(userName);
        }
        failedLoginAttemptDao.saveFailedLoginAttempt(fla);

    }

    /**
     * Does nothing when no failed-login DAO is configured.
     */
    @Override
    public synchronized void removeFailedLoginAttempt(String userName) throws DataAccessException {
        if (failedLoginAttemptDao != null) {
            failedLoginAttemptDao.removeFailedLoginAttempt(userName);
        }
    }

    /**
     * Reuses the manifest already saved for the source URL. Otherwise it draws a free 6-character
     * token the same way saveTinyUrl does and saves a manifest whose URL is base +
     * collection/s/{token}, with the query stored as its data, a creation time and -1 passed as
     * its id.
     */
    @Override
    public MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId,
                                String query) {
        MediaManifest existingManifest = manifestDao.getToken(sourceUrl);
        if (existingManifest != null) {
            return existingManifest;
        }
        String token = "";
        while (true) {
            token = InsightCoreUtils.constructRandomString(6, false, null);
            Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$");
            Matcher m = p.matcher(token);
            if (m.find()) {
                continue;
            }
            if (manifestDao.isTokenAvailable(token)) {
                break;
            }
        }
        String manifestUrl = iiifBaseUrl + "collection/s/" + token;
        MediaManifest manifest = new MediaManifest(-1,
                token,
                "Manifest " + token,
                "Manifest for collection " + query,
                manifestUrl,
                null, // qds
                sourceUrl, // source url
                userId);
        manifest.setManifestData(query);
        manifest.setCreatedtimestamp(new SimpleDate().get());
        manifestDao.saveMediaManifest(manifest);
        return manifest;
    }

    @Override
    public MediaManifest getManifest(String token) {
        return manifestDao.getManifestByToken(token);
    }

    @Override
    public List<Category> getTopCategories() {
        return categoriesDao.getSubCategories(0);
    }

    /**
     * Orders the caller's collections in a category by the category's sequence numbers, given as a
     * list parallel to its collection ids. Collections outside the caller's list are skipped.
     * Without the category, its ids or the caller's collections, the result is empty.
     */
    @Override
    public List<MediaCollection> getOrderedCollectionsInCurrentCategory(Authenticable authenticable,
                                                                  int categoryId){
        LinkedHashMap<String, Integer> collOrderMap = new LinkedHashMap<>();
        MediaCollection[] collList = null;
        List<MediaCollection> toReturn = new ArrayList<>();
        Category cat = categoriesDao.getCategory(categoryId);
        List<String> cids = cat != null ? cat.getCollectionIds() : null;
        List<Integer> cSeqs = cat != null ? cat.getCollectionSequences() : null;
        if(cat != null && !cids.isEmpty()){
            collList = new MediaCollection[cSeqs.size() + 1];
            for(int i=0;i<cSeqs.size();i++){
                collOrderMap.put(cids.get(i), cSeqs.get(i));
            }
            List<MediaCollection> mcs = authenticable.getMediaCollections();
            if(mcs != null){
                for (MediaCollection mc: mcs) {
                    if(collOrderMap.containsKey(mc.getId())) {
                        Integer order = collOrderMap.get(mc.getId());
                        // There is one array slot per sequence number, and a number beyond the end
                        // grows the array with nulls. For c1 → 3 and c2 → 1 the array starts at
                        // length 3, grows to 4 for c1, and the result is [c2, c1]. Two collections
                        // with the same number keep only the later one.
                        if(order >= collList.length) {
                            MediaCollection [] spacer = new MediaCollection[(order + 1)-collList.length];
                            MediaCollection [] newArr = ArrayUtils.addAll(collList, spacer);
                            collList = newArr;
                        }
                        collList[order] = mc;
                    }
                }
                // Compaction keeps the filled slots in index order and drops the empty ones.
                for (int i = 0; i < collList.length; i++) {
                    if (collList[i] != null) {
                        toReturn.add(collList[i]);
                    }
                }
            }
        }
        return toReturn;
    }

    @Override
    public Category getCategory(int categoryId) {
        return categoriesDao.getCategory(categoryId);
    }

    /**
     * After the category's own ordered collections, appends those of each direct child category
     * that are not already listed. Grandchildren are not visited.
     */
    @Override
    public List<MediaCollection> getCollectionsByCategory(Authenticable authenticable,
            int categoryId){
        Category cat = categoriesDao.getCategory(categoryId);
        List<MediaCollection> collList = getOrderedCollectionsInCurrentCategory(authenticable, categoryId);
        if(cat != null && cat.getChildren() != null){
            for(Category child : cat.getChildren()){
                List<MediaCollection> childColList = getOrderedCollectionsInCurrentCategory(authenticable, child.getId());
                if(childColList != null){
                    for(MediaCollection mc: childColList){
                        if(!collList.contains(mc)){
                            collList.add(mc);
                        }
                    }
                }
            }
        }
        return collList;
    }

    /**
     * Refuses while maintenance is running. Otherwise it resets only the DAOs holding collection,
     * media, field, relation, standard and authentication data, not everything registered for
     * maintenance. Each is started, then ended, and initialize rebuilds the collection lists. On
     * an exception, false is returned.
     */
    @Override
    public boolean resetLunaCaches() {
        if (maintenanceInProgress) {
            return false;
        }
        try {
            List<Maintainable> ms = new ArrayList<>();
            addMaintainableToList(mediaCollectionDao, ms);
            addMaintainableToList(mediaDao, ms);
            addMaintainableToList(mediaFieldDao, ms);
            addMaintainableToList(mediaFieldRelationDao, ms);
            addMaintainableToList(mediaFieldStandardDao, ms);
            addMaintainableToList(mediaStandardFieldDao, ms);
            addMaintainableToList(this.authenticationDao, ms);
            // All objects are started before any is ended. The flag is set between the two loops,
            // so requestMaintenance and another reset are refused while the objects restart.
            for(Maintainable m: ms) {
                m.startMaintenance();
            }
            maintenanceInProgress = true;
            for(Maintainable m: ms) {
                 m.endMaintenance();
            }
            this.initialize();
            maintenanceInProgress = false;
            return true;
        }
        catch (Exception e) {
            log.error("Unable to reset caches!", e);
            return false;
        }
    }

    /**
     * Adds a Maintainable, or each Maintainable value of a LinkedHashMap, to the given list; other
     * objects are ignored.
     */
    private void  addMaintainableToList(Object o, List<Maintainable> m){
        if(o instanceof Maintainable) {
            if(m == null) {
                throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");
            }
            m.add((Maintainable) o);
        }
        else if(o instanceof LinkedHashMap){
            Collection c = ((LinkedHashMap)o).values();
            //obtain an Iterator for Collection
            Iterator itr = c.iterator();

            //iterate through LinkedHashMap values iterator
            while(itr.hasNext())
            {
                Object obj = itr.next();
                if(obj instanceof Maintainable) {
                    if(m == null) {
                        m = new ArrayList<>();
                    }
                    m.add((Maintainable) obj);
                }
            }
        }
    }



}
