/*
 * Reads users with their credentials and start collections, matches client addresses against IP
 * ranges, and logs users in through Shiro. getUser by name builds the user through completeUser,
 * which loads credentials through loadCredentials and a per-call cache. When the address lies in a
 * range, findIpRange's credentials are merged into the user's through merge. authenticate(token)
 * logs in first, then reloads the user by name and address and keeps the library collections that
 * its merged credentials authorize. SQL failures are logged and rethrown as Spring data access
 * exceptions.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Users (table USERS), their credentials (CREDENTIALS, with the collections of each in
 * CREDENTIALSCOLLECTION) and the IP ranges (IPRANGE) whose visitors get a range's credentials
 * without a login.
 */
public class JdbcAuthenticationDao extends JdbcBaseDao implements AuthenticationDao {

	/**
	 * generateRandomPassword draws from these 56 characters, which leave out l, o, I, O, 0 and 1.
	 */
	private static final String PASSWORD_CHARACTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	/**
	 * One generator per DAO instance, shared by every generateRandomPassword call.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * The setter turns null into an empty list, so the loop in authenticate never meets null.
	 */
	protected List<MediaCollection> mediaCollectionList = new ArrayList<MediaCollection>();

	public JdbcAuthenticationDao() {
		super();
	}

	/**
	 * The collections of the library, from which a logged-in user's collections are picked.
	 */
	public void setMediaCollectionList(List<MediaCollection> mediaCollectionList) {
		this.mediaCollectionList = mediaCollectionList == null ? new ArrayList<MediaCollection>() : mediaCollectionList;
	}

	/**
	 * @return the IP range holding the address, with its credentials, or null.
	 */
	@Override
	public IpRange authenticate(String ipAddress) throws DataAccessException {
		try {
			// An address that is not an IP literal gives null rather than an error, because
			// toNumber rejects it before any range is read.
			return findIpRange(ipAddress);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to look up the IP ranges", e);
		}
	}

	/**
	 * Logs the token's user in to the current Shiro subject (which checks the password digest).
	 *
	 * @return the logged-in user, with its credentials and collections.
	 * @throws AuthenticationFailureException when the login fails.
	 */
	public Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException {
		// A null token or empty name fails here, before Shiro is asked.
		if (token == null || StringUtils.isEmpty(token.getUsername())) {
			throw new AuthenticationFailureException("No user name given.");
		}
		Subject subject = SecurityUtils.getSubject();
		try {
			// The Shiro login must succeed before any user data is read; Shiro's reason is only
			// logged, and the thrown exception carries just the name.
			subject.login(token);
		} catch (AuthenticationException e) {
			log.info("Login failed for " + token.getUsername() + ": " + e.getMessage());
			throw new AuthenticationFailureException("Login failed for " + token.getUsername());
		}
		// The user is reread with the token's address, so the collections below also reflect the
		// IP range's credentials.
		User user = getUser(token.getUsername(), token.getIpAddress());
		if (user == null) {
			throw new AuthenticationFailureException("Unknown user: " + token.getUsername());
		}
		// getUser sets merged credentials only when the address lies in a range and both sides
		// have credentials; when this is null the user gets an empty collection list.
		Credentials credentials = user.getMergedCredentials();
		ArrayList<MediaCollection> collections = new ArrayList<MediaCollection>();
		if (credentials != null) {
			// The result follows the order of mediaCollectionList, not the order in the
			// credentials.
			for (MediaCollection mc : mediaCollectionList) {
				if (credentials.getAuthorizedCollectionIds().contains(mc.getId())) {
					collections.add(mc);
				}
			}
		}
		user.setMediaCollections(collections);
		return user;
	}

	/**
	 * @return the user of this name (ignoring case) with its credentials, merged with those of the IP
	 *         range holding the address when there is one; null when there is no such user.
	 */
	@Override
	public User getUser(String username, String ipAddress) throws DataAccessException {
		if (username == null) {
			return null;
		}
		try {
			// The name match ignores case; BeanHandler maps the first row, or gives null when none
			// matches.
			User user = constructObject("SELECT * FROM USERS WHERE LOWER(USERNAME) = LOWER(?)", new BeanHandler<User>(User.class),
					username);
			if (user != null) {
				// A fresh cache per call, so the credentials are always read anew.
				completeUser(user, new HashMap<Integer, Credentials>());
				if (ipAddress != null) {
					IpRange range = findIpRange(ipAddress);
					// Without a range, or with either side lacking credentials, mergedCredentials
					// is left as User holds it.
					if (range != null && range.getCredentials() != null && user.getCredentials() != null) {
						user.setMergedCredentials(merge(user.getCredentials(), range.getCredentials()));
					}
				}
			}
			return user;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve user " + username, e);
		}
	}

	@Override
	public User getUser(int userId) throws DataAccessException {
		try {
			User user = (User) constructObject(User.class, Integer.valueOf(userId));
			if (user != null) {
				completeUser(user, new HashMap<Integer, Credentials>());
			}
			return user;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve user " + userId, e);
		}
	}

	/**
	 * @throws DataRetrievalFailureException when no user has this e-mail address.
	 */
	@Override
	public User getUserByEmailAddress(String email, String ipAddress) throws DataAccessException {
		List<User> users;
		try {
			// Several users may share an address; ordering by ID makes the lowest id win, and that
			// user is then reread by name to get credentials and the IP merge.
			users = constructObject("SELECT * FROM USERS WHERE LOWER(EMAIL) = LOWER(?) ORDER BY ID",
					new BeanListHandler<User>(User.class), email);
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the user of " + email, e);
		}
		// An unknown address throws rather than returning null.
		if (users.isEmpty()) {
			throw new DataRetrievalFailureException("No user with the e-mail address " + email);
		}
		return getUser(users.get(0).getUsername(), ipAddress);
	}

	@Override
	public Collection<User> getAllUsers() throws DataAccessException {
		try {
			List<User> users = getAllObjects(User.class, 0);
			// One cache for the whole list: 100 users sharing credentials 3 cost one CREDENTIALS
			// query and one CREDENTIALSCOLLECTION query, though each user still costs its own
			// DEFAULTCOLLECTIONS query.
			Map<Integer, Credentials> credentials = new HashMap<Integer, Credentials>();
			for (User user : users) {
				completeUser(user, credentials);
			}
			return users;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the users", e);
		}
	}

	/**
	 * @return user id to user name, by id.
	 */
	@Override
	public Map<Integer, String> getAllUsersMap(boolean includeDisabled) throws DataAccessException {
		// Without includeDisabled only rows with ENABLED true are read; the LinkedHashMap keeps
		// the ID order.
		String sql = "SELECT ID, USERNAME FROM USERS" + (includeDisabled ? "" : " WHERE ENABLED = TRUE") + " ORDER BY ID";
		try {
			Map<Integer, String> toReturn = new LinkedHashMap<Integer, String>();
			for (Map<String, Object> row : constructObject(sql, new MapListHandler())) {
				// ID is read as Number because the driver's integer type can vary.
				toReturn.put(((Number) row.get("ID")).intValue(), (String) row.get("USERNAME"));
			}
			return toReturn;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the users", e);
		}
	}

	/**
	 * @return the credentials given to new users, whose collections are the public ones.
	 */
	@Override
	public Credentials getDefaultCredentials() throws DataAccessException {
		try {
			// The lowest id among the default credentials rows; MIN gives null when there is none.
			Number id = constructObject("SELECT MIN(ID) FROM CREDENTIALS WHERE DEFAULTCREDENTIALS = TRUE",
					new ScalarHandler<Number>(1));
			// A null id and an id without a row both reach the exception below.
			Credentials credentials = id == null ? null : loadCredentials(id.intValue(), new HashMap<Integer, Credentials>());
			if (credentials == null) {
				throw new DataRetrievalFailureException("No default credentials are set up");
			}
			return credentials;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to retrieve the default credentials", e);
		}
	}

	/**
	 * @return true when a user already has this name (ignoring case).
	 */
	@Override
	public boolean isUniqueName(String username) throws DataAccessException {
		try {
			Number count = constructObject("SELECT COUNT(*) FROM USERS WHERE LOWER(USERNAME) = LOWER(?)",
					new ScalarHandler<Number>(1), username);
			// True when at least one user has this name, so a caller checking for a free name must
			// negate it.
			return count != null && count.intValue() > 0;
		} catch (SQLException e) {
			log.error(e);
			throw new DataRetrievalFailureException("Unable to check the user name " + username, e);
		}
	}

	@Override
	public String generateRandomPassword(int length) {
		// A length of 0 gives an empty string; a negative length makes the StringBuilder
		// constructor throw.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the alphabet by SecureRandom.
			sb.append(PASSWORD_CHARACTERS.charAt(random.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return sb.toString();
	}

	/**
	 * Stores the user (its password as given, a digest) and its start collections; a new user gets
	 * its generated id.
	 */
	@Override
	public void saveUser(User user) throws DataAccessException {
		try {
			// The credentials id is chosen in order: an id already set above 0, then the attached
			// credentials' id, then the default credentials' id.
			if (user.getCredentialsId() <= 0 && user.getCredentials() != null) {
				user.setCredentialsId(user.getCredentials().getId());
			}
			if (user.getCredentialsId() <= 0) {
				// getDefaultCredentials throws when no default credentials exist, so the user is
				// not saved.
				user.setCredentialsId(getDefaultCredentials().getId());
			}
			// saveObject must run first, because it gives a new user the id that the update below
			// uses.
			saveObject(user);
			// A null list is stored as NULL; ["a", "b"] is stored as "a,b".
			String defaults = user.getDefaultCollectionIds() == null ? null : StringUtils.join(user.getDefaultCollectionIds(), ",");
			getQueryRunner().update("UPDATE USERS SET DEFAULTCOLLECTIONS = ? WHERE ID = ?", defaults, Integer.valueOf(user.getId()));
		} catch (SQLException e) {
			log.error(e);
			throw new DataAccessResourceFailureException("Unable to save user " + user, e);
		}
	}

	/**
	 * Adds the credentials and the start collection ids to a user read from its row.
	 */
	private void completeUser(User user, Map<Integer, Credentials> credentialsCache) throws SQLException {
		// An id with no credentials row yields null, and that null is cached too.
		user.setCredentials(loadCredentials(user.getCredentialsId(), credentialsCache));
		// DEFAULTCOLLECTIONS is read by its own query; " a, ,b " becomes ["a", "b"], dropping
		// blanks.
		String defaults = constructObject("SELECT DEFAULTCOLLECTIONS FROM USERS WHERE ID = ?",
				new ScalarHandler<String>(1), Integer.valueOf(user.getId()));
		ArrayList<String> ids = new ArrayList<String>();
		if (StringUtils.isNotBlank(defaults)) {
			for (String id : StringUtils.split(defaults, ",")) {
				if (StringUtils.isNotBlank(id)) {
					ids.add(id.trim());
				}
			}
		}
		user.setDefaultCollectionIds(ids);
	}

	/**
	 * @return the credentials with their collections, or null.
	 */
	private Credentials loadCredentials(int id, Map<Integer, Credentials> cache) throws SQLException {
		Credentials credentials = cache.get(id);
		// The containsKey check lets an id already found to be missing return null without
		// querying again.
		if (credentials != null || cache.containsKey(id)) {
			return credentials;
		}
		credentials = (Credentials) constructObject(Credentials.class, Integer.valueOf(id));
		if (credentials != null) {
			// Ordering by SEQUENCE keeps the four lists below parallel, index by index, for each
			// collection.
			List<Map<String, Object>> rows = constructObject(
					"SELECT COLLECTIONID, MAXRESOLUTION, MAXEXPORTRESOLUTION, ANNOTATIONENABLED FROM CREDENTIALSCOLLECTION"
							+ " WHERE CREDENTIALSID = ? ORDER BY SEQUENCE, COLLECTIONID", new MapListHandler(), Integer.valueOf(id));
			for (Map<String, Object> row : rows) {
				credentials.getAuthorizedCollectionIds().add((String) row.get("COLLECTIONID"));
				credentials.getMaxResolutions().add(((Number) row.get("MAXRESOLUTION")).intValue());
				credentials.getMaxExportResolutions().add(((Number) row.get("MAXEXPORTRESOLUTION")).intValue());
				// Only a Boolean TRUE counts as enabled; null or any other value counts as false.
				credentials.getAnnotationEnabled().add(Boolean.TRUE.equals(row.get("ANNOTATIONENABLED")));
			}
		}
		cache.put(id, credentials);
		return credentials;
	}

	/**
	 * @return the first IP range (by id) holding the address, with its credentials, or null.
	 */
	private IpRange findIpRange(String ipAddress) throws SQLException {
		BigInteger address = toNumber(ipAddress);
		if (address == null) {
			return null;
		}
		int length = addressLength(ipAddress);
		// Every range is read on each lookup and scanned in ID order, so the first matching range
		// wins when ranges overlap.
		List<Map<String, Object>> rows = constructObject("SELECT ID, STARTADDRESS, ENDADDRESS, CREDENTIALSID FROM IPRANGE ORDER BY ID",
				new MapListHandler());
		for (Map<String, Object> row : rows) {
			String start = (String) row.get("STARTADDRESS");
			String end = (String) row.get("ENDADDRESS");
			BigInteger from = toNumber(start);
			BigInteger to = toNumber(end);
			// Ranges whose ends are not literals, or belong to the other address family, are
			// skipped; an IPv4 address never matches an IPv6 range.
			if (from == null || to == null || addressLength(start) != length || addressLength(end) != length) {
				continue;
			}
			if (address.compareTo(from) >= 0 && address.compareTo(to) <= 0) {
				IpRange range = new IpRange();
				range.setId(((Number) row.get("ID")).intValue());
				// A new cache per lookup, so range credentials are read fresh.
				range.setCredentials(loadCredentials(((Number) row.get("CREDENTIALSID")).intValue(), new HashMap<Integer, Credentials>()));
				return range;
			}
		}
		return null;
	}

	private static int addressLength(String ipAddress) {
		// A colon marks IPv6 (16 bytes); otherwise IPv4 (4 bytes).
		return ipAddress.indexOf(':') >= 0 ? 16 : 4;
	}

	/**
	 * @return the address as a number, or null when it is not an IPv4 or IPv6 literal (no name look-up).
	 */
	private static BigInteger toNumber(String ipAddress) {
		if (ipAddress == null) {
			return null;
		}
		String ip = ipAddress.trim();
		// A zone suffix is cut off, so "fe80::1%eth0" becomes "fe80::1".
		int scope = ip.indexOf('%');
		if (scope >= 0) {
			ip = ip.substring(0, scope);
		}
		// Only dotted quads and hex-and-colon strings get through, so a host name such as
		// "example.org" returns null without a name look-up.
		if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !(ip.indexOf(':') >= 0 && ip.matches("[0-9a-fA-F:.]+"))) {
			return null;
		}
		try {
			byte[] bytes = InetAddress.getByName(ip).getAddress();
			if (bytes.length != addressLength(ip)) {
				return null;
			}
			return new BigInteger(1, bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * @return the user's credentials widened by those of the place: the collections of both, for each
	 *         the higher resolutions, and the rights either allows.
	 */
	private static Credentials merge(Credentials own, Credentials place) {
		Credentials merged = new Credentials();
		// The merged credentials keep the id of the user's own credentials.
		merged.setId(own.getId());
		merged.setExportAllowed(own.isExportAllowed() || place.isExportAllowed());
		merged.setUploadAllowed(own.isUploadAllowed() || place.isUploadAllowed());
		merged.setPublicContentAllowed(own.isPublicContentAllowed() || place.isPublicContentAllowed());
		// The user's own upload formats win when set; the range's are used only when the user's
		// are null.
		merged.setSupportedUploadFormats(own.getSupportedUploadFormats() != null ? own.getSupportedUploadFormats()
				: place.getSupportedUploadFormats());
		// Own credentials go first, so their collections lead the merged lists and the range's
		// other collections are appended.
		for (Credentials c : new Credentials[] { own, place }) {
			List<String> ids = c.getAuthorizedCollectionIds();
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				int resolution = c.retrieveMaxResolution(id);
				int export = c.retrieveMaxExportResolution(id);
				// The index is checked because the annotation list may be shorter than the id
				// list; a missing entry counts as false.
				boolean annotation = i < c.getAnnotationEnabled().size() && Boolean.TRUE.equals(c.getAnnotationEnabled().get(i));
				int index = merged.getAuthorizedCollectionIds().indexOf(id);
				if (index < 0) {
					merged.getAuthorizedCollectionIds().add(id);
					merged.getMaxResolutions().add(resolution);
					merged.getMaxExportResolutions().add(export);
					merged.getAnnotationEnabled().add(annotation);
				} else {
					// Example: own credentials allow 800 for c1 and the range allows 1600, so the
					// merged value is 1600.
					merged.getMaxResolutions().set(index, Math.max(merged.getMaxResolutions().get(index), resolution));
					merged.getMaxExportResolutions().set(index, Math.max(merged.getMaxExportResolutions().get(index), export));
					merged.getAnnotationEnabled().set(index, merged.getAnnotationEnabled().get(index) || annotation);
				}
			}
		}
		return merged;
	}
}
