// Stand-in for Google's service-account credentials and OAuth token server, shared by the
// Cloud Storage and Vision stand-ins: a service-account JSON key file generated on this machine (fresh RSA key,
// token_uri pointing at the stand-in's own /token), and the /token endpoint that trades a JWT signed with that key
// for an access token. No real Google credential is ever used.
package stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * A locally generated service account: its key file, the tokens issued for it, and the JSON plumbing both stand-ins share.
 */
public class LocalServiceAccount {

	static final ObjectMapper JSON = new ObjectMapper();

	private static final long TOKEN_SECONDS = 3600;

	private final String clientEmail;

	private final PublicKey publicKey;

	private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

	private LocalServiceAccount(String clientEmail, PublicKey publicKey) {
		this.clientEmail = clientEmail;
		this.publicKey = publicKey;
	}

	/**
	 * Reads the key file, first writing one with a new RSA key if it does not exist yet (token_uri is
	 * <code>tokenUri</code>, the client e-mail <code>&lt;name&gt;@local-stand-in.iam.gserviceaccount.com</code>).
	 */
	public static LocalServiceAccount loadOrCreate(File keyFile, String name, String tokenUri) throws Exception {
		if (!keyFile.exists()) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			String pem = "-----BEGIN PRIVATE KEY-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPrivate().getEncoded())
					+ "\n-----END PRIVATE KEY-----\n";
			Map<String, Object> key = new LinkedHashMap<String, Object>();
			key.put("type", "service_account");
			key.put("project_id", "local-stand-in");
			key.put("private_key_id", UUID.randomUUID().toString().replace("-", ""));
			key.put("private_key", pem);
			key.put("client_email", name + "@local-stand-in.iam.gserviceaccount.com");
			key.put("client_id", String.valueOf(Math.abs(new SecureRandom().nextLong())));
			key.put("token_uri", tokenUri);
			File dir = keyFile.getAbsoluteFile().getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			JSON.writerWithDefaultPrettyPrinter().writeValue(keyFile, key);
		}
		JsonNode key = JSON.readTree(keyFile);
		String pem = key.path("private_key").asText().replaceAll("-----[A-Z ]+-----|\\s", "");
		RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
		return new LocalServiceAccount(key.path("client_email").asText(), publicKey);
	}

	public String getClientEmail() {
		return clientEmail;
	}

	/** Whether the signature (SHA256withRSA) of the text was made with this account's key. */
	public boolean verify(byte[] text, byte[] signature) {
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(text);
			return verifier.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * <code>POST /token</code> with <code>grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&amp;assertion=JWT</code>:
	 * answers an access token if the JWT is signed with this account's key, issued by it and not expired.
	 */
	public void handleToken(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(readBody(ex), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
		JsonNode claims = null;
		try {
			if (jwt.length == 3 && verify((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII), Base64.getUrlDecoder().decode(jwt[2]))) {
				claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
			}
		} catch (IllegalArgumentException e) {
			claims = null;
		}
		long now = System.currentTimeMillis() / 1000;
		if (claims == null || !clientEmail.equals(claims.path("iss").asText()) || claims.path("exp").asLong() < now - 60) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("error", "invalid_grant");
			error.put("error_description", "Invalid JWT Signature.");
			sendJson(ex, 400, error);
			return;
		}
		String token = "local." + UUID.randomUUID();
		tokens.put(token, now + TOKEN_SECONDS);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("access_token", token);
		answer.put("expires_in", TOKEN_SECONDS);
		answer.put("token_type", "Bearer");
		sendJson(ex, 200, answer);
	}

	/** Whether the request carries a live bearer token issued by {@link #handleToken}. */
	public boolean isAuthorized(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Long expires = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
		return expires != null && expires > System.currentTimeMillis() / 1000;
	}

	/** The request body, unzipped if the client sent it gzip-encoded. */
	static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		boolean empty = body == null || body.length == 0 || status == 204 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	/** Google's JSON error body: <code>{"error":{"code":..,"message":..,"errors":[{"domain":"global","reason":..,"message":..}]}}</code>. */
	static void sendError(HttpExchange ex, int status, String reason, String message) throws IOException {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("domain", "global");
		item.put("reason", reason);
		item.put("message", message);
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", status);
		error.put("message", message);
		error.put("errors", new Object[] {item});
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("error", error);
		sendJson(ex, status, body);
	}
}
