// Stand-in for Google Cloud Storage's JSON API, which cannot be had here: the calls the editor's
// GoogleStorageService makes through com.google.api.services.storage.Storage (bucket insert; object insert by multipart
// and by resumable upload; object get, as metadata and as alt=media download; delete; copy) and the V2-style signed
// download URL it builds (GET /<bucket>/<object>?GoogleAccessId=..&Expires=..&Signature=..). Objects are kept in files
// under a data folder (system property gcs.dir, default data/gcs). Tokens come from /token, for a key file generated
// on first start (system property gcs.keyfile, default data/editor/keys/storage-key.json).
package stubs.google;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Buckets are folders <code>&lt;dir&gt;/&lt;bucket&gt;/</code> with <code>bucket.json</code>; an object is
 * <code>objects/&lt;encoded name&gt;</code> with its resource in <code>meta/&lt;encoded name&gt;.json</code>.
 */
public class StorageStandIn {

	private static final Logger log = Logger.getLogger(StorageStandIn.class);

	private static final Pattern BUCKET_NAME = Pattern.compile("[a-z0-9][a-z0-9._-]{1,221}[a-z0-9]");

	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

	private final File dir;

	private final LocalServiceAccount account;

	/** Resumable uploads in progress: upload id to {bucket, resource sent at initiation}. */
	private final Map<String, Object[]> uploads = new ConcurrentHashMap<String, Object[]>();

	public StorageStandIn(File dir, LocalServiceAccount account) {
		this.dir = dir;
		this.account = account;
		new File(dir, ".uploads").mkdirs();
	}

	public static void main(String[] args) throws Exception {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		String host = args.length > 0 ? args[0] : System.getProperty("gcs.host", "127.0.0.1");
		int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("gcs.port", "8098"));
		File dir = new File(System.getProperty("gcs.dir", "data/gcs"));
		File keyFile = new File(System.getProperty("gcs.keyfile", "data/editor/keys/storage-key.json"));
		LocalServiceAccount account = LocalServiceAccount.loadOrCreate(keyFile, "storage",
				"http://" + host + ":" + port + "/token");
		final StorageStandIn standIn = new StorageStandIn(dir, account);
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", ex -> {
			try {
				standIn.handle(ex);
			} catch (Exception e) {
				log.error(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed", e);
				LocalServiceAccount.sendError(ex, 500, "backendError", String.valueOf(e));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log.info("Cloud Storage stand-in on http://" + host + ":" + port + "/, data in " + dir.getAbsolutePath()
				+ ", key file " + keyFile.getAbsolutePath());
	}

	void handle(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
		for (int i = 0; i < p.length; i++) {
			p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), "UTF-8");
		}
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (p[0].equals("token") && method.equals("POST")) {
			account.handleToken(ex);
			return;
		}
		boolean api = p.length >= 3 && (p[0].equals("storage") || p[0].equals("upload") || p[0].equals("download"));
		if (!api) {
			signedDownload(ex, q);
			return;
		}
		if (!account.isAuthorized(ex)) {
			LocalServiceAccount.sendError(ex, 401, "required", "Login Required.");
			return;
		}
		int base = p[0].equals("storage") ? 2 : 3; // storage/v1/... ; upload|download/storage/v1/...
		int n = p.length - base;
		if (n == 1 && p[base].equals("b") && method.equals("POST")) {
			insertBucket(ex, q);
		} else if (n == 3 && p[base + 2].equals("o") && p[0].equals("upload")) {
			upload(ex, bucket(p[base + 1]), q);
		} else if (n == 4 && p[base + 2].equals("o") && (method.equals("GET") || method.equals("HEAD"))) {
			get(ex, bucket(p[base + 1]), p[base + 3], p[0].equals("download") || "media".equals(q.get("alt")));
		} else if (n == 4 && p[base + 2].equals("o") && method.equals("DELETE")) {
			delete(ex, bucket(p[base + 1]), p[base + 3]);
		} else if (n == 9 && p[base + 4].equals("copyTo") && method.equals("POST")) {
			copy(ex, bucket(p[base + 1]), p[base + 3], bucket(p[base + 6]), p[base + 8]);
		} else {
			// Any other route, such as object list, patch or compose, gets 404 here, while the
			// real JSON API serves those calls.
			LocalServiceAccount.sendError(ex, 404, "notFound", "Not Found");
		}
	}

	private void insertBucket(HttpExchange ex, Map<String, String> q) throws IOException {
		ObjectNode bucket = (ObjectNode) LocalServiceAccount.JSON.readTree(LocalServiceAccount.readBody(ex));
		String name = bucket.path("name").asText();
		// The pattern accepts dot-free names of up to 223 characters and does not check the
		// reserved "goog" prefix or IP-address-like names, whereas Cloud Storage allows at most 63
		// characters without dots and rejects those names.
		if (!BUCKET_NAME.matcher(name).matches() || name.contains("..")) {
			LocalServiceAccount.sendError(ex, 400, "invalid", "Invalid bucket name: '" + name + "'");
			return;
		}
		File folder = new File(dir, name);
		synchronized (this) {
			if (folder.exists()) {
				LocalServiceAccount.sendError(ex, 409, "conflict",
						"You already own this bucket. Please select another name.");
				return;
			}
			new File(folder, "objects").mkdirs();
			new File(folder, "meta").mkdirs();
			String now = now();
			bucket.put("kind", "storage#bucket");
			bucket.put("id", name);
			bucket.put("selfLink", baseUrl(ex) + "storage/v1/b/" + name);
			// The project number is a hash of the project query parameter rather than the
			// project's real number, so it stays the same for a given project string but matches
			// nothing in Google Cloud.
			bucket.put("projectNumber", String.valueOf(Math.abs(q.getOrDefault("project", "").hashCode())));
			bucket.put("metageneration", "1");
			bucket.put("timeCreated", now);
			bucket.put("updated", now);
			bucket.put("etag", "CAE=");
			if (!bucket.hasNonNull("storageClass")) {
				bucket.put("storageClass", "STANDARD");
			}
			LocalServiceAccount.JSON.writeValue(new File(folder, "bucket.json"), bucket);
		}
		log.info("bucket created: " + name);
		LocalServiceAccount.sendJson(ex, 200, bucket);
	}

	/** Object insert: uploadType multipart (metadata part, then media part), media, or resumable. */
	private void upload(HttpExchange ex, File bucket, Map<String, String> q) throws Exception {
		if (bucket == null) {
			LocalServiceAccount.sendError(ex, 404, "notFound", "The specified bucket does not exist.");
			return;
		}
		String type = q.get("uploadType");
		String mediaType = ex.getRequestHeaders().getFirst("Content-Type");
		if ("resumable".equals(type) && ex.getRequestMethod().equals("POST")) {
			byte[] body = LocalServiceAccount.readBody(ex);
			ObjectNode resource = body.length == 0 ? LocalServiceAccount.JSON.createObjectNode()
					: (ObjectNode) LocalServiceAccount.JSON.readTree(body);
			String uploadType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
			if (!resource.hasNonNull("contentType") && uploadType != null) {
				resource.put("contentType", uploadType);
			}
			if (q.containsKey("name")) {
				resource.put("name", q.get("name"));
			}
			String id = UUID.randomUUID().toString();
			new File(dir, ".uploads/" + id).createNewFile();
			uploads.put(id, new Object[] {bucket, resource});
			ex.getResponseHeaders().set("Location", baseUrl(ex) + "upload/storage/v1/b/" + bucket.getName()
					+ "/o?uploadType=resumable&upload_id=" + id);
			LocalServiceAccount.send(ex, 200, null, null);
		} else if ("resumable".equals(type)) {
			resumableChunk(ex, q.get("upload_id"));
		} else if ("multipart".equals(type)) {
			byte[][] parts = multipart(LocalServiceAccount.readBody(ex), mediaType);
			ObjectNode resource = (ObjectNode) LocalServiceAccount.JSON.readTree(parts[0]);
			if (q.containsKey("name")) {
				resource.put("name", q.get("name"));
			}
			if (!resource.hasNonNull("contentType") && parts[2] != null) {
				resource.put("contentType", new String(parts[2], StandardCharsets.UTF_8));
			}
			File tmp = tempFile();
			Files.write(tmp.toPath(), parts[1]);
			store(ex, bucket, resource, tmp);
		} else {
			ObjectNode resource = LocalServiceAccount.JSON.createObjectNode();
			resource.put("name", q.get("name"));
			if (mediaType != null) {
				resource.put("contentType", mediaType);
			}
			File tmp = tempFile();
			Files.write(tmp.toPath(), LocalServiceAccount.readBody(ex));
			store(ex, bucket, resource, tmp);
		}
	}

	/** A PUT of a resumable session: "Content-Range: bytes a-b/total" (or "bytes * /total"); 308 until all bytes came. */
	private void resumableChunk(HttpExchange ex, String id) throws Exception {
		Object[] upload = id == null ? null : uploads.get(id);
		if (upload == null) {
			LocalServiceAccount.sendError(ex, 404, "notFound", "No such upload session.");
			return;
		}
		File part = new File(dir, ".uploads/" + id);
		byte[] body = LocalServiceAccount.readBody(ex);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		Matcher m = CONTENT_RANGE.matcher(range == null ? "bytes */*" : range);
		if (!m.matches()) {
			LocalServiceAccount.sendError(ex, 400, "invalid", "Bad Content-Range: " + range);
			return;
		}
		long length;
		try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
			if (m.group(1) != null) {
				raf.setLength(Long.parseLong(m.group(1)));
				raf.seek(Long.parseLong(m.group(1)));
				raf.write(body);
			}
			length = raf.length();
		}
		if (!m.group(3).equals("*") && length >= Long.parseLong(m.group(3))) {
			uploads.remove(id);
			store(ex, (File) upload[0], (ObjectNode) upload[1], part);
			return;
		}
		if (length > 0) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + (length - 1));
		}
		LocalServiceAccount.send(ex, 308, null, null);
	}

	/** Makes the uploaded file the object named in the resource and answers the object's resource. */
	private void store(HttpExchange ex, File bucket, ObjectNode resource, File data) throws Exception {
		String name = resource.path("name").asText("");
		if (name.isEmpty()) {
			data.delete();
			LocalServiceAccount.sendError(ex, 400, "required", "Required");
			return;
		}
		byte[] content = Files.readAllBytes(data.toPath());
		String crc = crc32c(content);
		String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content));
		if (resource.hasNonNull("crc32c") && !crc.equals(resource.get("crc32c").asText())
				|| resource.hasNonNull("md5Hash") && !md5.equals(resource.get("md5Hash").asText())) {
			data.delete();
			LocalServiceAccount.sendError(ex, 400, "invalid", "Provided checksum \"" + resource.path("crc32c").asText()
					+ "\" doesn't match calculated CRC32C \"" + crc + "\".");
			return;
		}
		ObjectNode bucketResource = (ObjectNode) LocalServiceAccount.JSON.readTree(new File(bucket, "bucket.json"));
		long generation = System.currentTimeMillis() * 1000;
		String link = "b/" + bucket.getName() + "/o/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		String now = now();
		resource.put("kind", "storage#object");
		resource.put("id", bucket.getName() + "/" + name + "/" + generation);
		resource.put("selfLink", baseUrl(ex) + "storage/v1/" + link);
		resource.put("mediaLink", baseUrl(ex) + "download/storage/v1/" + link + "?generation=" + generation + "&alt=media");
		resource.put("bucket", bucket.getName());
		resource.put("generation", String.valueOf(generation));
		resource.put("metageneration", "1");
		if (!resource.hasNonNull("contentType")) {
			resource.put("contentType", "application/octet-stream");
		}
		resource.put("storageClass", bucketResource.path("storageClass").asText("STANDARD"));
		resource.put("size", String.valueOf(content.length));
		resource.put("md5Hash", md5);
		resource.put("crc32c", crc);
		resource.put("etag", Base64.getEncoder().encodeToString(String.valueOf(generation).getBytes(StandardCharsets.US_ASCII)));
		resource.put("timeCreated", now);
		resource.put("updated", now);
		synchronized (this) {
			Files.move(data.toPath(), objectFile(bucket, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			LocalServiceAccount.JSON.writeValue(metaFile(bucket, name), resource);
		}
		log.info("object stored: " + bucket.getName() + "/" + name + " (" + content.length + " bytes)");
		LocalServiceAccount.sendJson(ex, 200, resource);
	}

	/** The resource, or the content (alt=media), honouring a "Range: bytes=a-b" header with a 206 answer. */
	private void get(HttpExchange ex, File bucket, String name, boolean media) throws IOException {
		File meta = bucket == null ? null : metaFile(bucket, name);
		if (meta == null || !meta.isFile()) {
			LocalServiceAccount.sendError(ex, 404, "notFound", "No such object: " + (bucket == null ? "" : bucket.getName()) + "/" + name);
			return;
		}
		ObjectNode resource = (ObjectNode) LocalServiceAccount.JSON.readTree(meta);
		if (!media) {
			LocalServiceAccount.sendJson(ex, 200, resource);
			return;
		}
		// Any generation parameter, including the one the mediaLink carries, is ignored here and
		// the current content is sent, whereas Cloud Storage serves the named generation or
		// answers 404 once it is replaced.
		sendContent(ex, Files.readAllBytes(objectFile(bucket, name).toPath()), resource.path("contentType").asText());
	}

	private void sendContent(HttpExchange ex, byte[] content, String contentType) throws IOException {
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches() && content.length > 0) {
			// An unsatisfiable start is clamped to the last byte, and a suffix range such as
			// "bytes=-500" falls through to a full 200 answer, while Cloud Storage answers 416 and
			// honours suffix ranges.
			int from = (int) Math.min(Long.parseLong(range.group(1)), content.length - 1);
			int to = range.group(2).isEmpty() ? content.length - 1
					: (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
			byte[] slice = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(content, from, slice, 0, slice.length);
			LocalServiceAccount.send(ex, 206, contentType, slice);
		} else {
			LocalServiceAccount.send(ex, 200, contentType, content);
		}
	}

	private void delete(HttpExchange ex, File bucket, String name) throws IOException {
		synchronized (this) {
			File meta = bucket == null ? null : metaFile(bucket, name);
			if (meta == null || !meta.isFile()) {
				LocalServiceAccount.sendError(ex, 404, "notFound", "No such object: " + name);
				return;
			}
			meta.delete();
			objectFile(bucket, name).delete();
		}
		log.info("object deleted: " + bucket.getName() + "/" + name);
		LocalServiceAccount.send(ex, 204, null, null);
	}

	/** Copies content and resource; fields given in the request body replace the source's. */
	private void copy(HttpExchange ex, File srcBucket, String srcName, File destBucket, String destName) throws Exception {
		byte[] body = LocalServiceAccount.readBody(ex);
		File meta = srcBucket == null ? null : metaFile(srcBucket, srcName);
		if (meta == null || !meta.isFile() || destBucket == null) {
			LocalServiceAccount.sendError(ex, 404, "notFound", "No such object or bucket: " + srcName);
			return;
		}
		ObjectNode resource = (ObjectNode) LocalServiceAccount.JSON.readTree(meta);
		if (body.length > 0) {
			resource.setAll((ObjectNode) LocalServiceAccount.JSON.readTree(body));
		}
		resource.remove("crc32c");
		resource.remove("md5Hash");
		resource.put("name", destName);
		File tmp = tempFile();
		Files.copy(objectFile(srcBucket, srcName).toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		store(ex, destBucket, resource, tmp);
	}

	/** The URL GoogleStorageService.getDownloadUrl signs: "GET\n\n\n" + Expires + "\n/" + bucket + "/" + object. */
	private void signedDownload(HttpExchange ex, Map<String, String> q) throws IOException {
		String path = ex.getRequestURI().getPath();
		int slash = path.indexOf('/', 1);
		String expires = q.get("Expires");
		boolean valid = slash > 0 && expires != null && expires.matches("\\d{1,18}") && q.get("Signature") != null
				&& account.getClientEmail().equals(q.get("GoogleAccessId"));
		if (valid) {
			// Expires values of 100000000000 or more are taken as milliseconds, so both 1700000000
			// (seconds) and 1700000000000 (milliseconds) pass; V2 signed URLs define Expires in
			// seconds only.
			long expiresMillis = Long.parseLong(expires) < 100000000000L ? Long.parseLong(expires) * 1000 : Long.parseLong(expires);
			valid = expiresMillis > System.currentTimeMillis() && account.verify(
					("GET\n\n\n" + expires + "\n" + path).getBytes(StandardCharsets.UTF_8),
					Base64.getDecoder().decode(q.get("Signature")));
		}
		if (!valid) {
			// A failed signature or an expired URL gets one plain-text 403 here, while Cloud
			// Storage answers with an XML error naming SignatureDoesNotMatch or ExpiredToken
			// separately.
			LocalServiceAccount.send(ex, 403, "text/plain", "SignatureDoesNotMatch or expired".getBytes(StandardCharsets.UTF_8));
			return;
		}
		get(ex, bucket(path.substring(1, slash)), path.substring(slash + 1), true);
	}

	private File tempFile() throws IOException {
		return File.createTempFile("part", ".tmp", new File(dir, ".uploads"));
	}

	/** The bucket's folder, or null if there is no such bucket. */
	private File bucket(String name) {
		File folder = new File(dir, name);
		return BUCKET_NAME.matcher(name).matches() && !name.contains("..") && new File(folder, "bucket.json").isFile() ? folder : null;
	}

	private static File objectFile(File bucket, String name) throws IOException {
		return new File(new File(bucket, "objects"), encode(name));
	}

	private static File metaFile(File bucket, String name) throws IOException {
		return new File(new File(bucket, "meta"), encode(name) + ".json");
	}

	private static String encode(String name) throws IOException {
		return URLEncoder.encode(name, "UTF-8").replace(".", "%2E").replace("*", "%2A");
	}

	/** Parts of a multipart/related body: [0] the JSON resource, [1] the media, [2] the media part's Content-Type. */
	private static byte[][] multipart(byte[] body, String contentType) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
		if (!m.find()) {
			throw new IOException("No multipart boundary in " + contentType);
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[][] parts = new byte[3][];
		int start = indexOf(body, delimiter, 0);
		for (int i = 0; i < 2 && start >= 0; i++) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n" + "--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
			if (headersEnd < 0 || next < 0) {
				throw new IOException("Malformed multipart body");
			}
			parts[i] = new byte[next - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, parts[i], 0, parts[i].length);
			Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(
					new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
			if (i == 1 && type.find()) {
				parts[2] = type.group(1).trim().getBytes(StandardCharsets.UTF_8);
			}
			start = next + 2;
		}
		if (parts[1] == null) {
			throw new IOException("Multipart body without media part");
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** CRC32C as GCS reports it: Base64 of the four bytes in big-endian order. */
	private static String crc32c(byte[] content) {
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt(Hashing.crc32c().hashBytes(content).asInt()).array());
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static String baseUrl(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
