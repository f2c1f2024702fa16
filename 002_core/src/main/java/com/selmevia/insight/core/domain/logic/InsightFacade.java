/*
 * Declares the operations callers use for the library, and holds no state of its own. These cover
 * reading and searching media, checking users and log-ins, managing groups, presentations and
 * annotations, serving OAI, IIIF and short-link data, and switching maintenance on and off.
 * Callers hold only this interface, so the implementing class decides which checks, caching and
 * defaults apply. Many methods take an Authenticable, a User or Credentials next to the request,
 * so the caller must first resolve who is asking, for instance through one of the authenticate
 * methods.
 */
package com.selmevia.insight.core.domain.logic;

import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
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
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;

/**
 * The library front end's facade over its DAOs: media, collections and their fields, searches and
 * facets, users and their log-ins, groups, folders, presentations and slides, annotations, short
 * links, OAI resumption tokens, IIIF manifests and change streams, content distribution and
 * maintenance. StandardInsight implements it.
 */
public interface InsightFacade {

	/**
	 * The id is typed Object, so the compiler accepts any key here. The overloads differ only in
	 * the flags they add, and the implementation decides the values the shorter overloads use.
	 */
	Media getMedia(Credentials credentials, Object id);

	Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues);

	/**
	 * DataAccessException is an unchecked Spring exception. This throws clause, like the others in
	 * this interface, records a possible failure but does not force callers to catch it.
	 */
	Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues, boolean updateCache) throws DataAccessException;

	List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable);

	List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable, boolean includeMediaFieldValues);

	List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable, int maximum, boolean includeMediaFieldValues);

	List<MediaField> getMediaFields(MediaCollection mc);

	List<MediaField> getMediaFields(List<MediaCollection> mediaCollections);

	List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mediaCollections);

	List<MediaField> getPreviewMediaFields(List<MediaCollection> mediaCollections);

	MediaField getMediaField(MediaCollection mc, String fieldName);

	MediaField getMediaField(List<MediaCollection> mcs, String fieldName);

	List<String> mediaFieldSuggestionValues(List<MediaCollection> collections, MediaField mf, String prefix);

	Map<String, String> getUniqueMediaFieldValues(String term, List<MediaCollection> mcs, MediaField mf);

	MediaResult findMedia(String mediaId, Authenticable authenticable);

	MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments);

	MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean fullData);

	/**
	 * Unlike findMedia, this takes no offset, so it cannot page through the hits; it only bounds
	 * how many documents come back.
	 */
	MediaSearchResult findMediaRandomized(MediaSearchCriteria criteria, int maximumNumberOfDocuments);

	List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia);

	MediaSearchResult mediaSearchByIds(Authenticable authenticable, List idList);

	MediaSearchResult mediaSearchByGroupAllCollections(Authenticable authenticable, MediaGroup group, int offset, int maxMedia);

	List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group, int offset, int maxMedia);

	/**
	 * Facets come either from a search result already obtained, with a sort option, or straight
	 * from criteria, in which case the caller needs no prior search.
	 */
	Facets getMediaFacets(MediaSearchResult searchResult, String sortOption);

	Facets getMediaFacets(MediaSearchCriteria criteria);

	List<String> getAllFacetValues();

	Facets getRelatedItemFacets(MediaCollection mc, String relatedItemField, String prefix, Authenticable authenticable);

	ExtendedCollectionProperties getDefaultExtendedCollectionProperties();

	ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties();

	MediaCollection getMediaCollection(String id);

	void setMediaCount(MediaCollection mc);

	List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup group);

	List<MediaCollection> getPublicMediaCollections();

	/**
	 * There are three ways to obtain an Authenticable: from an IP address alone, from a token that
	 * carries IP address, user name and password, or from those three values given separately.
	 * Only the latter two declare DataAccessException.
	 */
	Authenticable authenticate(String ipAddress);

	User getUser(String username);

	Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException;

	Authenticable authenticate(String ipAddress, String username, String password) throws DataAccessException;

	Map<Integer, String> getAllUsers();

	void processForgotPassword(String email, String ipAddress) throws DataAccessException;

	void saveUser(User user) throws DataAccessException;

	void registerUser(User user) throws AuthenticationFailureException, InsufficientPermissionException;

	boolean isUsernameTaken(String username);

	boolean isUserEmailTaken(String userEmail, String ipAddress);

	List<Presentation> getPresentations(int sampleSize);

	List<Presentation> getPresentations(User user);

	Presentation getPresentation(User user, int presentationId);

	Presentation getPresentation(Authenticable authenticable, int pId, String password);

	List<Presentation> getPublicPresentations(int sampleSize);

	List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria, User user);

	List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues) throws DataAccessException;

	List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues, String lunaLibraryUrl) throws DataAccessException;

	List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable, Presentation p) throws DataAccessException;

	void savePresentation(Presentation p) throws DataAccessException;

	void deletePresentation(Presentation p);

	void saveSlide(Slide s) throws DataAccessException;

	void saveSlides(List<Slide> slides) throws DataAccessException;

	void saveSlideImages(Slide s) throws DataAccessException;

	void deleteSlide(Slide slide) throws DataAccessException;

	void deleteSlideImage(Slide slide, SlideMedia sm) throws DataAccessException;

	void deleteAllSlideImages(Slide slide) throws DataAccessException;

	void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException;

	int getMediaCount(List<MediaCollection> mcs);

	List<MediaGroup> getMediaGroups(int sampleSize);

	List<MediaGroup> getAllMediaGroups();

	List<Presentation> getAllPresentations();

	List<MediaGroup> getMediaGroups(User user);

	List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includeNonPublicGroups);

	MediaGroup getMediaGroup(int groupId, User user, String password);

	MediaGroup getMediaGroup(int groupId, User user);

	void addMediaToGroup(int groupId, Object mediaId, User user) throws DataAccessException;

	void addMediaToGroup(List mediaIds, int groupId, User user) throws DataAccessException;

	void addMediaToGroup(List mediaIds, int groupId, User user, String libraryUrl) throws DataAccessException;

	void addMediaToDefaultGroup(String mediaId, User user) throws DataAccessException;

	void addMediaToDefaultGroup(Media media, User user) throws DataAccessException;

	List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group);

	List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, boolean includeMediaFieldValues);

	List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia);

	List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia, boolean includeMediaFieldValues);

	List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group);

	MediaSearchResult mediaSearchResultByGroupAllCollections(Authenticable authenticable, MediaGroup group);

	List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group);

	void deleteMediaGroup(MediaGroup mg);

	void removeMediaFromGroup(MediaGroup mediaGroup, List selectedMediaIds, User user);

	Annotation getAnnotation(int anttId, User user);

	int getAnnotationCount(String mid, int mgid, User user);

	List<Annotation> getAnnotations(String mid, int mgid, User user);

	List<Annotation> getLegacyAnnotations(String mid);

	int saveAnnotation(Annotation a, User user) throws DataAccessException;

	void deleteAnnotation(Annotation a);

	List<MediaFieldRelation> getMediaFieldRelations(List<MediaCollection> mediaCollections, String standardName);

	Map<String, Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> mediaCollections, String dstStandardName);

	void saveExternalObjectData(ExternalMedia eod) throws DataAccessException;

	void saveFolder(Folder f, User user);

	void deleteFolder(Folder f, User user, boolean recursive);

	int getTotalMediaGroup();

	int getTotalPresentation();

	ApplicationConfiguration getApplicationConfiguration();

	String getPathToPublicContent(String institutionId, String guid, String remoteAddress) throws DataAccessException;

	void fetchExternalPublicContent(String guid) throws DataAccessException;

	void publishDistributedContent(String guid) throws DataAccessException;

	/**
	 * This is the one method here that declares the checked SQLException and IOException, so its
	 * callers must catch or rethrow them, unlike the unchecked DataAccessException elsewhere. The
	 * MessageSource is supplied by the caller.
	 */
	void generateSiteMap(MessageSource messageSource) throws DataAccessException, SQLException, IOException;

	/**
	 * The state can be read here, while requestMaintenance and requestEndMaintenance each take a
	 * guid and return a boolean. Callers should check that boolean rather than assume the switch
	 * took place.
	 */
	boolean isMaintenanceInProgress();

	boolean requestMaintenance(String guid);

	boolean requestEndMaintenance(String guid);

	/**
	 * Declared to return the concrete ArrayList rather than List, so every implementation must
	 * build that class. One overload starts from a whole search result, the other from a list of
	 * results already taken out of one.
	 */
	ArrayList<MediaResult> filterForMediaType(MediaSearchResult sr);

	ArrayList<MediaResult> filterForMediaType(List<MediaResult> results);

	List<MediaFieldValue> getMediaFieldValues(String mediaId);

	List<ExternalMedia> getExternalMediaByUser(int userId, String libraryUrl, int pageSize, int pageOffset);

	int getExternalMediaCountByUser(int userId, String libraryUrl);

	ExternalMedia getExternalMediaDetails(String mediaId, int userId, String libraryUrl, boolean loadFullDetails);

	List<ExternalMedia> getExternalMediaDetails(List<String> mediaIdList, int userId, String libraryUrl, boolean loadFullDetails);

	List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds);

	void removeExternalMedia(List<ExternalMedia> mediaList);

	/**
	 * The returned ChangeCollection builds its id from iiifBaseUrl and collectionId by plain
	 * concatenation, so iiifBaseUrl must end with its separator. The caller also gets the last
	 * page as the constructor set it.
	 */
	ChangeCollection getChangeCollection(String iiifBaseUrl, String collectionId, int pageSize);

	/**
	 * Takes a list of collection ids and a page number, while a ChangePage builds its own id from
	 * a single collection id and the page number. A page created with a null prev is the first
	 * page.
	 */
	ChangePage getChangePage(String iiifBaseUrl, List<String> collectionIds, int pageNo, int pageSize);

	/**
	 * Takes the same list of collection ids, page number and page size as getChangePage, but
	 * returns an ActivityResult instead of a page document.
	 */
	ActivityResult getPublishActivities(List<String> collectionIds, int pageNo, int pageSize);

	SharedSchema getSharedSchema(String iiifBaseUrl, String collectionId);

	Schema getSchema(String iiifBaseUrl, String collectionId);

	String getFieldValueByMedia(Media media, String displayName);

	/**
	 * The Vector return type is a synchronized list. The overloads accept a search hit, a loaded
	 * Media or only a media id, so callers need not load a media just to get its URLs.
	 */
	Vector<String> getExportUrls(LuceneMediaResult lm);

	Vector<String> getExportUrls(Media media);

	Vector<String> getExportUrls(String mediaId);

	Vector<String> getJpgExportUrlsFromLucene(LuceneMediaResult media);

	String getOaiRepositoryName();

	String getOaiRepositoryAdminEmail();

	String getOaiAdditionalIdentifiers();

	int getOaiResultPageSize();

	TinyUrl getTinyUrl(String token);

	String saveTinyUrl(String url, String charToExclude) throws DataAccessException;

	void deleteTinyUrl(TinyUrl t);

	ResumptionToken getResumptionToken(String token);

	/**
	 * The String arguments match the parameters of an OAI-PMH list request, and offset is added to
	 * them. The overload below also takes tokenToUse. Both return a String, and getResumptionToken
	 * looks a token up by a String.
	 */
	String saveResumptionToken(String verb, String set, String metadataPrefix, String from, String until, int offset) throws DataAccessException;

	String saveResumptionToken(String verb, String set, String metadataPrefix, String from, String until, int offset, String tokenToUse) throws DataAccessException;

	boolean isPublicCollection(String collectionId);

	void sortFieldsInMediaResult(LuceneMediaResult lmr);

	/**
	 * The two lookups match the two ways a UserActivity is identified: by a user, or by an IP
	 * address when there is no user.
	 */
	UserActivity getUserActivity(int userId);

	UserActivity getUserActivity(String ipAddress);

	/**
	 * The arguments fill the four fields of UserActivity. The time is in milliseconds, so for
	 * throttling the gap since the last export is the current time in milliseconds minus this
	 * value; for example, 1,500,000 minus 1,200,000 is 300,000 ms, or five minutes.
	 */
	void saveUserActivity(User user, int lastExportSize, long lastExportTimeMilli, String ipAddress) throws DataAccessException;

	/**
	 * Failed log-ins are keyed by user name alone, with no IP address. Saving and removing an
	 * attempt likewise take only that name.
	 */
	FailedLoginAttempt getFailedLoginAttempt(String userName);

	void saveFailedLoginAttempt(String userName) throws DataAccessException;

	void removeFailedLoginAttempt(String userName) throws DataAccessException;

	/**
	 * Saving takes the IIIF base URL, the source URL, a user id and a query, and returns the
	 * stored MediaManifest. getManifest then looks one up by a token string.
	 */
	MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query);

	MediaManifest getManifest(String token);

	List<Category> getTopCategories();

	List<MediaCollection> getOrderedCollectionsInCurrentCategory(Authenticable authenticable, int categoryId);

	Category getCategory(int categoryId);

	List<MediaCollection> getCollectionsByCategory(Authenticable authenticable, int categoryId);

	/**
	 * Returns a boolean, so a caller can act on the outcome of the reset instead of assuming it
	 * worked.
	 */
	boolean resetLunaCaches();
}
