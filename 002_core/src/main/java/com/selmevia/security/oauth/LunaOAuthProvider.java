package com.selmevia.security.oauth;

import com.selmevia.inscribe.service.OAuthConsumerService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * The OAuth 1.0a service provider of the editor: the registered consumers, and the request and access
 * tokens it hands out, kept in memory. An accessor's properties carry the authorization: "authorized"
 * (Boolean), "user" and "username" (the resource owner's username) and "collections" (the ids of the
 * collections the owner granted).
 */
public class LunaOAuthProvider {

	private static final Logger log = Logger.getLogger(LunaOAuthProvider.class);

	/** Checks version, timestamp, nonce and signature of the signed requests. */
	public static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();

	/**
	 * Property key for the time in milliseconds when the accessor's current token was issued. The
	 * expiry check reads it.
	 */
	private static final String CREATED = "created";

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, OAuthConsumer> CONSUMERS = new ConcurrentHashMap<String, OAuthConsumer>();

	/**
	 * Plain ArrayList shared by all requests, so every read and write of it synchronizes on the
	 * list itself. Request and access tokens live in the same list, and a lookup is a linear scan.
	 */
	private static final List<OAuthAccessor> TOKENS = new ArrayList<OAuthAccessor>();

	/**
	 * Replaces the known consumers by the ones described. Each map holds consumerName, consumerKey,
	 * consumerSecret, description, callbackUrl and, when known, consumerId, createdTimeStamp and userId.
	 */
	public void loadConsumers(List<Map<String, String>> consumerDetails) throws IOException {
		// Cleared first so consumers missing from the new list are forgotten. A lookup made
		// meanwhile misses and falls back to the stored consumers.
		CONSUMERS.clear();
		for (Map<String, String> detail : consumerDetails) {
			OAuthConsumer consumer = new OAuthConsumer(detail.get("callbackUrl"), detail.get("consumerName"),
					detail.get("consumerKey"), detail.get("consumerSecret"), null, toInteger(detail.get("consumerId")),
					detail.get("description"), toLong(detail.get("createdTimeStamp")), toInteger(detail.get("userId")));
			addConsumer(consumer);
		}
		log.debug(CONSUMERS.size() + " OAuth consumers loaded");
	}

	public void addConsumer(OAuthConsumer consumer) {
		// Consumers without a key are ignored. A later consumer with the same key replaces the
		// earlier one.
		if (consumer != null && consumer.getConsumerKey() != null) {
			CONSUMERS.put(consumer.getConsumerKey(), consumer);
		}
	}

	/**
	 * @return the consumer whose key the request carries; one not loaded yet is looked up in the
	 *         stored consumers.
	 * @throws OAuthProblemException consumer_key_unknown when there is none.
	 */
	public OAuthConsumer getConsumer(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
		String consumerKey = requestMessage.getConsumerKey();
		OAuthConsumer consumer = consumerKey == null ? null : CONSUMERS.get(consumerKey);
		if (consumer == null && consumerKey != null) {
			try {
				// Any failure of the look-up is logged and treated as an unknown key. addConsumer
				// ignores the null that results.
				consumer = new OAuthConsumerService().getOAuthConsumer(consumerKey);
			} catch (Exception e) {
				log.error("Could not look up the OAuth consumer " + consumerKey, e);
			}
			addConsumer(consumer);
		}
		if (consumer == null) {
			throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
		}
		return consumer;
	}

	/**
	 * @return the accessor of the request or access token the request carries.
	 * @throws OAuthProblemException token_rejected when the token is unknown.
	 */
	public static OAuthAccessor getAccessor(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
		String token = requestMessage.getToken();
		if (token != null) {
			synchronized (TOKENS) {
				for (OAuthAccessor accessor : TOKENS) {
					// One token string matches either the request token or the access token of an
					// accessor.
					if (token.equals(accessor.requestToken) || token.equals(accessor.accessToken)) {
						return accessor;
					}
				}
			}
		}
		throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
	}

	/**
	 * Like {@link #getAccessor(OAuthMessage)}, but an access token older than the given number of
	 * minutes is dropped and rejected as expired.
	 */
	public static OAuthAccessor getAccessor(OAuthMessage requestMessage, long tokenExpireInMinutes)
			throws IOException, OAuthProblemException {
		OAuthAccessor accessor = getAccessor(requestMessage);
		Long created = (Long) accessor.getProperty(CREATED);
		// Only access tokens expire. A request token, or an accessor without a creation time, is
		// never rejected here. For 30 minutes the limit is 30 * 60 * 1000 = 1,800,000 ms, computed
		// in long.
		if (accessor.accessToken != null && created != null
				&& System.currentTimeMillis() - created.longValue() > tokenExpireInMinutes * 60L * 1000L) {
			synchronized (TOKENS) {
				TOKENS.remove(accessor);
			}
			throw new OAuthProblemException(OAuth.Problems.TOKEN_EXPIRED);
		}
		return accessor;
	}

	/**
	 * Records that the resource owner granted the consumer access to these collections.
	 */
	public void markAsAuthorized(OAuthAccessor accessor, String username, List<String> collectionIds) {
		accessor.setProperty("user", username);
		accessor.setProperty("username", username);
		// The ids are copied, so later changes to the caller's list do not alter the grant.
		accessor.setProperty("collections", new ArrayList<String>(collectionIds));
		accessor.setProperty("authorized", Boolean.TRUE);
	}

	/**
	 * Gives the accessor a new request token and secret and keeps it.
	 */
	public void generateRequestToken(OAuthAccessor accessor) {
		accessor.requestToken = newToken();
		accessor.tokenSecret = newToken();
		// Dropping the access token means a former access token of this accessor no longer matches
		// in getAccessor.
		accessor.accessToken = null;
		accessor.setProperty(CREATED, Long.valueOf(System.currentTimeMillis()));
		synchronized (TOKENS) {
			// The contains check keeps an accessor listed once when it is given a new token.
			if (!TOKENS.contains(accessor)) {
				TOKENS.add(accessor);
			}
		}
	}

	/**
	 * Exchanges the accessor's (authorized) request token for an access token and a new secret.
	 */
	public void generateAccessToken(OAuthAccessor accessor) {
		synchronized (TOKENS) {
			// Done under the list's lock, so a lookup finds either the old request token or the
			// new access token. Once cleared, the request token cannot be exchanged a second time.
			accessor.requestToken = null;
			accessor.accessToken = newToken();
			accessor.tokenSecret = newToken();
			accessor.setProperty(CREATED, Long.valueOf(System.currentTimeMillis()));
			if (!TOKENS.contains(accessor)) {
				TOKENS.add(accessor);
			}
		}
	}

	/**
	 * Answers the request with the OAuth problem (status and WWW-Authenticate header; the problem
	 * parameters in the body when sendBody).
	 */
	public void handleException(Exception e, HttpServletRequest request, HttpServletResponse response, boolean sendBody)
			throws IOException, ServletException {
		String realm = (request.isSecure() ? "https://" : "http://") + request.getServerName();
		log.debug("OAuth request refused: " + e);
		OAuthServlet.handleException(response, e, realm, sendBody);
	}

	private static String newToken() {
		// 16 random bytes give a token of 32 hex characters.
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}

	private static Integer toInteger(String value) {
		// Missing or empty input gives null. Non-numeric text throws NumberFormatException.
		return (value == null || value.length() == 0) ? null : Integer.valueOf(value);
	}

	private static Long toLong(String value) {
		return (value == null || value.length() == 0) ? null : Long.valueOf(value);
	}
}
