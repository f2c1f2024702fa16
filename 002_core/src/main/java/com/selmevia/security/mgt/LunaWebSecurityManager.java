package com.selmevia.security.mgt;

import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

/**
 * The web security manager of both applications. Its realm finds users (and IP ranges) through the
 * {@link AuthenticationDao} and checks the SHA-256 digest of the typed password against the stored
 * one. Roles and permissions are read from the shared database (tables USER_ROLES and
 * ROLES_PERMISSIONS, the Shiro JDBC realm layout); the maximum export resolutions of the user's
 * credentials are added as "maxexportres_&lt;n&gt;:&lt;collectionId&gt;". Authorization info is cached.
 */
public class LunaWebSecurityManager extends DefaultWebSecurityManager {

	private static final Logger log = Logger.getLogger(LunaWebSecurityManager.class);

	private final LunaRealm realm = new LunaRealm();

	private AuthenticationDao authenticationDao;

	private InsightFacade insight;

	public LunaWebSecurityManager() {
		super();
		setRealm(realm);
		// Set after the realm, so the manager hands this cache manager to the realm, which caches
		// authorization info.
		setCacheManager(new MemoryConstrainedCacheManager());
	}

	public void setAuthenticationDao(AuthenticationDao authenticationDao) {
		this.authenticationDao = authenticationDao;
	}

	/**
	 * The front end's facade (optional): it completes the user of a logged-in subject with the user's
	 * collections, default collections and folders, which the web layer keeps in the session.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * The database holding the role and permission tables.
	 */
	public void setDataSource(DataSource dataSource) {
		realm.setDataSource(dataSource);
	}

	/**
	 * @return the user with this name, or null.
	 */
	public User getUser(String username) {
		if (username == null) {
			return null;
		}
		// Looked up without an address.
		return complete(authenticationDao.getUser(username, null), null);
	}

	/**
	 * Finds the entity of an already authenticated subject without checking a password: the user
	 * named by the token, or else the IP range holding the token's address.
	 *
	 * @throws UnknownAccountException when neither is found.
	 * @throws DisabledAccountException when the user is disabled.
	 */
	public CredentialsAuthenticationInfo getCredentialsAuthenticationInfo(IpAddressUsernamePasswordToken token)
			throws AuthenticationException {
		// A disabled user throws here, before the IP range is tried. A null or empty username
		// skips straight to the IP range.
		User user = complete(findEnabledUser(token.getUsername(), token.getIpAddress()), token.getIpAddress());
		if (user != null) {
			return new CredentialsAuthenticationInfo(user.getUsername(), user, user.getPassword(), realm.getName());
		}
		if (token.getIpAddress() != null) {
			IpRange ipRange = authenticationDao.authenticate(token.getIpAddress());
			if (ipRange != null) {
				// Credentials are null, which DigestCredentialsMatcher always rejects. This info
				// only serves subjects that are already authenticated.
				return new CredentialsAuthenticationInfo(token.getIpAddress(), ipRange, null, realm.getName());
			}
		}
		throw new UnknownAccountException("Unknown user: " + token.getUsername());
	}

	/**
	 * @return the user as the facade loads it (with collections and folders) when the subject of this
	 *         thread is logged in as that user and a facade is set; otherwise the user as it is.
	 */
	private User complete(User user, String ipAddress) {
		Subject subject = ThreadContext.getSubject();
		// Completed only when this thread's subject is authenticated as the same user, compared
		// case-insensitively. A null principal is compared as "null".
		if (user == null || insight == null || subject == null || !subject.isAuthenticated()
				|| !user.getUsername().equalsIgnoreCase(String.valueOf(subject.getPrincipal()))) {
			return user;
		}
		// The token carries only the name and the address, never a password.
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(user.getUsername(), null);
		token.setIpAddress(ipAddress);
		return (User) insight.authenticate(token);
	}

	/**
	 * @return the user, or null when there is none with this name.
	 * @throws DisabledAccountException when the user is disabled.
	 */
	private User findEnabledUser(String username, String ipAddress) {
		if (username == null || username.length() == 0) {
			return null;
		}
		User user = authenticationDao.getUser(username, ipAddress);
		if (user != null && !user.isEnabled()) {
			throw new DisabledAccountException("User not enabled.");
		}
		return user;
	}

	/**
	 * Compares the digest of the submitted password with the stored digest.
	 */
	private static class DigestCredentialsMatcher implements CredentialsMatcher {

		@Override
		public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
			Object stored = info.getCredentials();
			Object submitted = token.getCredentials();
			if (stored == null || submitted == null) {
				return false;
			}
			// UsernamePasswordToken gives a char[]. Other types are compared through their
			// toString.
			String typed = submitted instanceof char[] ? new String((char[]) submitted) : submitted.toString();
			String digest = PasswordEncryptUtils.digest(typed);
			// The stored value is compared in lower case. MessageDigest.isEqual does not stop at
			// the first byte that differs.
			return MessageDigest.isEqual(digest.getBytes(StandardCharsets.UTF_8),
					stored.toString().toLowerCase().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The realm: users through the DAO, roles and permissions through JDBC.
	 */
	private class LunaRealm extends JdbcRealm {

		LunaRealm() {
			setName("lunaRealm");
			setCredentialsMatcher(new DigestCredentialsMatcher());
			setPermissionsLookupEnabled(true);
			// Only UsernamePasswordToken and its subclasses reach this realm, which the cast in
			// doGetAuthenticationInfo relies on.
			setAuthenticationTokenClass(UsernamePasswordToken.class);
		}

		@Override
		protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
			UsernamePasswordToken upToken = (UsernamePasswordToken) token;
			String ipAddress = (token instanceof IpAddressUsernamePasswordToken)
					? ((IpAddressUsernamePasswordToken) token).getIpAddress() : null;
			User user = findEnabledUser(upToken.getUsername(), ipAddress);
			if (user == null) {
				throw new UnknownAccountException("Unknown user: " + upToken.getUsername());
			}
			log.debug("authenticating " + user.getUsername() + " from " + ipAddress);
			return new CredentialsAuthenticationInfo(user.getUsername(), user, user.getPassword(), getName());
		}

		@Override
		protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
			// dataSource is JdbcRealm's own field. Without it, the subject gets no roles and no
			// table permissions, only the export resolutions.
			SimpleAuthorizationInfo info = (dataSource != null)
					? (SimpleAuthorizationInfo) super.doGetAuthorizationInfo(principals)
					: new SimpleAuthorizationInfo();
			// getUser is the manager's method, so the user may be completed through the facade.
			User user = getUser(String.valueOf(getAvailablePrincipal(principals)));
			if (user != null) {
				addExportResolutions(info, user.getMergedCredentials());
			}
			return info;
		}

		private void addExportResolutions(SimpleAuthorizationInfo info, Credentials credentials) {
			if (credentials == null || credentials.getAuthorizedCollectionIds() == null) {
				return;
			}
			List<String> collectionIds = credentials.getAuthorizedCollectionIds();
			for (String collectionId : collectionIds) {
				int resolution = credentials.retrieveMaxExportResolution(collectionId);
				// A negative resolution adds nothing. Resolution 1024 on collection "i~1~2" gives
				// "maxexportres_1024:i~1~2".
				if (resolution >= 0) {
					info.addStringPermission(PermissionManager.Permissions.maxexportres_.toString() + resolution + ":" + collectionId);
				}
			}
		}
	}
}
