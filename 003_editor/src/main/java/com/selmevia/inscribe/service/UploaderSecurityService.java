package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.InscribeDataSource;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Tickets of the desktop uploader. The uploader first asks for a private key with its user's
 * credentials ("username:password"); the key (random, hex) is kept for that user and client
 * address (table INSCRIBE_UPLOADER_KEY) with its HMAC algorithm (HmacSHA256 unless another is
 * asked for). Each later request carries a one-time ticket "username:timeMillis:nonce:signature",
 * the signature being the hex HMAC of "username:timeMillis:nonce" with the key. A ticket is valid
 * from the same address within five minutes of its time, until it is removed; removed tickets are
 * remembered (INSCRIBE_UPLOADER_TICKET) so that they cannot be used again.
 */
public class UploaderSecurityService {

	private static final Logger logger = Logger.getLogger(UploaderSecurityService.class);

	private static final String DEFAULT_ALGORITHM = "HmacSHA256";

	private static final long TICKET_LIFETIME_MILLIS = 5 * 60 * 1000L;

	private final SecureRandom random = new SecureRandom();

	public void setDataSource(DataSource dataSource) {
		InscribeDataSource.setDataSource(dataSource);
	}

	/**
	 * Checks the credentials in the request string with the editor's security manager and gives
	 * the user a new private key for the request's address (replacing the former one). Null when
	 * the credentials or the algorithm are refused.
	 */
	public String generatePrivateKey(String requestString, String algorithm, HttpServletRequest request) {
		// A null algorithm means HmacSHA256. Any other name is stored as given once Mac accepts
		// it.
		String alg = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
		int colon = requestString == null ? -1 : requestString.indexOf(':');
		// A string with no colon, or one starting with a colon (an empty user name), is refused.
		// The password is everything after the first colon, so it may itself contain colons.
		if (colon <= 0) {
			logger.warn("Private key request without credentials from " + request.getRemoteAddr());
			return null;
		}
		String username = requestString.substring(0, colon);
		try {
			// The Mac is discarded. This call only checks that the algorithm exists before the
			// user is authenticated or any key is stored. An unknown name throws a
			// GeneralSecurityException and ends in null.
			Mac.getInstance(alg);
			SecurityUtils.getSecurityManager().authenticate(
					new UsernamePasswordToken(username, requestString.substring(colon + 1)));
			// 32 random bytes give a 64-character lower-case hex key.
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			String key = Hex.encodeHexString(bytes);
			QueryRunner run = InscribeDataSource.runner();
			// The delete and then the insert keep one key per user and address, so the former key
			// stops signing tickets.
			run.update("DELETE FROM INSCRIBE_UPLOADER_KEY WHERE USERNAME = ? AND REMOTE_ADDR = ?", username,
					request.getRemoteAddr());
			run.update("INSERT INTO INSCRIBE_UPLOADER_KEY (USERNAME, REMOTE_ADDR, ALGORITHM, PRIVATE_KEY, CREATED)"
					+ " VALUES (?, ?, ?, ?, ?)", username, request.getRemoteAddr(), alg, key,
					new Timestamp(System.currentTimeMillis()));
			return key;
		} catch (AuthenticationException e) {
			logger.warn("Private key refused for " + username + " from " + request.getRemoteAddr());
		} catch (GeneralSecurityException e) {
			logger.warn("Unknown ticket algorithm " + alg);
		} catch (SQLException e) {
			logger.error("Could not store the private key of " + username, e);
		}
		return null;
	}

	/**
	 * Whether the ticket is signed with the given key (or, for none, the key of the ticket's user
	 * at the address), is recent and was not used before.
	 */
	public boolean isTicketValid(String ticket, String privateKey, String remoteAddr) {
		// Empty tokens are kept, so "ann::n:sig" has four parts with an empty time. A null ticket
		// gives null. Exactly four parts means neither the user name nor the nonce can contain a
		// colon.
		String[] parts = StringUtils.splitPreserveAllTokens(ticket, ':');
		if (parts == null || parts.length != 4) {
			return false;
		}
		try {
			long time = Long.parseLong(parts[1]);
			// The window goes both ways, so a ticket stamped up to five minutes ahead of the
			// server clock also passes.
			if (Math.abs(System.currentTimeMillis() - time) > TICKET_LIFETIME_MILLIS) {
				return false;
			}
			QueryRunner run = InscribeDataSource.runner();
			// The used check runs on the canonical form, so the same signature in other hex letter
			// case counts as the same ticket.
			List<Object> used = run.query("SELECT TICKET FROM INSCRIBE_UPLOADER_TICKET WHERE TICKET = ?",
					new ColumnListHandler<Object>(), canonicalTicket(ticket));
			if (!used.isEmpty()) {
				return false;
			}
			List<Object[]> keys = run.query("SELECT PRIVATE_KEY, ALGORITHM FROM INSCRIBE_UPLOADER_KEY"
					+ " WHERE USERNAME = ? AND REMOTE_ADDR = ?", new ArrayListHandler(),
					parts[0], remoteAddr);
			if (keys.isEmpty()) {
				return false;
			}
			// A given key replaces the stored one. A stored row for the user and address must
			// still exist, and its algorithm is always the one used.
			String key = privateKey != null ? privateKey : (String) keys.get(0)[0];
			Mac mac = Mac.getInstance((String) keys.get(0)[1]);
			// The HMAC key is the UTF-8 bytes of the hex text, not the 32 bytes it encodes. The
			// uploader has to sign the same way.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), mac.getAlgorithm()));
			byte[] expected = mac.doFinal((parts[0] + ":" + parts[1] + ":" + parts[2]).getBytes(StandardCharsets.UTF_8));
			// encodeHexString gives lower case, so the sent signature is lowercased before the
			// byte comparison. MessageDigest.isEqual takes the same time wherever the bytes
			// differ.
			return MessageDigest.isEqual(Hex.encodeHexString(expected).getBytes(StandardCharsets.UTF_8),
					parts[3].toLowerCase().getBytes(StandardCharsets.UTF_8));
		} catch (NumberFormatException e) {
			return false;
		} catch (GeneralSecurityException e) {
			logger.warn("Ticket check failed", e);
			return false;
		} catch (SQLException e) {
			logger.error("Ticket check failed", e);
			return false;
		}
	}

	/**
	 * The user name of a valid ticket, or null.
	 */
	public String getUsername(String ticket, String privateKey, String remoteAddr) {
		if (!isTicketValid(ticket, privateKey, remoteAddr)) {
			return null;
		}
		// The part before the first colon is the parts[0] that the signature covered.
		return StringUtils.substringBefore(ticket, ":");
	}

	/**
	 * Marks the ticket used, and forgets the used tickets that are too old to be valid anyway.
	 */
	public void removeTicket(String ticket, String privateKey, String remoteAddr) {
		// A null or empty ticket is ignored.
		if (StringUtils.isEmpty(ticket)) {
			return;
		}
		try {
			QueryRunner run = InscribeDataSource.runner();
			long now = System.currentTimeMillis();
			// Used tickets are kept for twice the lifetime. A ticket stamped up to 5 minutes ahead
			// and used at U is refused by the time check from U + 10 minutes on, so forgetting it
			// then cannot let it pass again.
			run.update("DELETE FROM INSCRIBE_UPLOADER_TICKET WHERE USED < ?", new Timestamp(now - 2 * TICKET_LIFETIME_MILLIS));
			// MERGE inserts only a ticket not yet stored, so removing the same ticket twice does
			// not fail on a duplicate.
			run.update("MERGE INTO INSCRIBE_UPLOADER_TICKET T USING (VALUES (CAST(? AS VARCHAR(1000)))) AS V(TICKET)"
					+ " ON T.TICKET = V.TICKET WHEN NOT MATCHED THEN INSERT (TICKET, USED) VALUES (V.TICKET, ?)", canonicalTicket(ticket),
					new Timestamp(now));
		} catch (SQLException e) {
			logger.error("Could not remove ticket from " + remoteAddr, e);
		}
	}

	/**
	 * Only the signature after the last colon is lowercased. For example, "Ann:1:n:AB12" becomes
	 * "Ann:1:n:ab12". Without a colon, last is -1 and the whole ticket is lowercased.
	 */
	private static String canonicalTicket(String ticket) {
		int last = ticket.lastIndexOf(':');
		return ticket.substring(0, last + 1) + ticket.substring(last + 1).toLowerCase();
	}
}
