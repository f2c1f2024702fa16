// Stand-in for the media processor, which cannot be had: the upload service at
// editor.media.processor.url / mediaProcessor.baseUrl (http://127.0.0.1:8096/processor; the front end adds
// "/processMedia"). Commands as the editor's MediaProcessingManager and the front end's MediaUploadController send
// them: cmd=register (an upload ticket), cmd=uploadmedia (stores the file in the shared media folder and makes its
// derivatives), cmd=replaceBookSearchText. Replies are Java-serialized, as those callers read them.
package stubs.media;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The media processor stand-in.
 * <ul>
 * <li><code>cmd=register</code> (duration, collectionId, batchId, userId, isSupplMedia, supportedFormats, lunaUrl,
 * lunaUpdateUrl):
 * replies a serialized String, the ticket id. A duration up to 1440 is taken as minutes (the front end sends 10),
 * a larger one as milliseconds (the editor sends 600000).</li>
 * <li><code>cmd=uploadmedia&amp;ticket=..[&amp;srcMediaName=..]</code>, multipart body: stores each file under
 * the folder in the LPS layout of the editor's MediaManager, lps = &lt;collectionId with "-" for "~"&gt;/&lt;userId&gt;/
 * &lt;batchId&gt;: a decodable image gives Size0..Size4 JPEGs (longest side 96..1536, never enlarged) as
 * resolutions 0-4 and the original in SOURCE as resolution 5; a JPEG 2000 file (not decodable by javax.imageio)
 * goes to JP2K as resolution 0; a book bundle (a zip holding a .book description and the page archive it names)
 * goes to SOURCE/&lt;lps&gt;/&lt;zip name&gt;/, its .book as resolution 5 and JPEGs of its first page as 0-4, all of
 * media type 7, and its files, page texts too, into the book folder BOOK/&lt;lps&gt;/&lt;zip name&gt;/ that the
 * editor's book tools read and write; audio, video and other files go to AUDIO, VIDEO, MISC as resolution 3; a
 * supplement to SUPPL/&lt;lps&gt;/&lt;source name&gt;/. Without lunaUrl the reply is the serialized
 * List&lt;ImageFile&gt; and a JSONObject ("metadata", "metadataSummary"), as MediaProcessingManager reads it; with
 * lunaUrl (front end tickets) the files are posted to that address (the editor's /e/library/myMediaUpload) as a
 * serialized JSONObject and the editor's answer is replied as JSON text; with lunaUpdateUrl (the front end's
 * /myMediaUpdate) too, ticketId and the ids of the media made under the ticket (mediaId, repeated) are posted there.</li>
 * <li><code>cmd=replaceBookSearchText&amp;bookDirectory=..&amp;ticket=..</code>: joins the page texts (*.txt) of
 * the book folder into its searchText.txt; replies a serialized String {"statusCode":1|0,"status":..}.</li>
 * </ul>
 * Usage: <code>java stubs.media.MediaProcessor [host [port]]</code>, default 127.0.0.1 8096; system property
 * media.dir.
 */
public class MediaProcessor implements HttpHandler {

	private static final Logger log = Logger.getLogger(MediaProcessor.class);

	private static final String SEARCH_TEXT = "searchText.txt";
	private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("mp3", "wav", "aif", "aiff", "m4a", "ogg", "wma"));
	private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("mp4", "mov", "avi", "mpg", "mpeg", "m4v", "wmv", "flv"));
	private static final Set<String> JP2 = new HashSet<String>(Arrays.asList("jp2", "j2k", "jpx", "jpf"));

	/** What a ticket was registered with. */
	private static class Ticket {
		String collectionId;
		String userId;
		String batchId;
		boolean suppl;
		String lunaUrl;
		String id;
		String lunaUpdateUrl;
		List<String> mediaIds = new ArrayList<String>();
		Set<String> formats = new HashSet<String>();
		long expires;

		String lps() {
			return collectionId.replace('~', '-') + "/" + userId + "/" + batchId;
		}
	}

	private final File root;
	private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();

	/** The folder is taken absolute: the paths sent back are full paths, as the editor's media folder setting is. */
	public MediaProcessor(File root) {
		this.root = root.getAbsoluteFile();
	}

	public static void main(String[] args) throws IOException {
		MediaFolder.configureLogging();
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = Integer.parseInt(args.length > 1 ? args[1] : "8096");
		start(host, port, MediaFolder.dir());
		log.info("Media processor stand-in on http://" + host + ":" + port + "/processor over " + MediaFolder.dir().getAbsolutePath());
	}

	/** Serves /processor (and /processor/processMedia) on host:port (port 0: any free port). */
	public static HttpServer start(String host, int port, File root) throws IOException {
		return MediaFolder.serve(host, port, "/processor", new MediaProcessor(root));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			boolean multipart = type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
			Map<String, String> p = MediaFolder.params(ex);
			String cmd = p.get("cmd");
			Ticket ticket = p.containsKey("ticket") ? tickets.get(p.get("ticket")) : null;
			if (ticket != null && ticket.expires < System.currentTimeMillis()) {
				tickets.remove(p.get("ticket"));
				ticket = null;
			}
			if ("register".equals(cmd)) {
				serialized(ex, register(p));
			} else if (ticket == null) {
				MediaFolder.replyText(ex, 403, "unknown or expired ticket");
			} else if ("uploadmedia".equals(cmd) && multipart) {
				upload(ex, ticket, p.get("srcMediaName"));
			} else if ("replaceBookSearchText".equals(cmd)) {
				serialized(ex, replaceBookSearchText(p.get("bookDirectory")).toString());
			} else {
				MediaFolder.replyText(ex, 400, "unknown command " + cmd);
			}
		} catch (Exception e) {
			log.error("Request " + ex.getRequestURI() + " failed", e);
			MediaFolder.replyText(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private String register(Map<String, String> p) {
		Ticket t = new Ticket();
		t.collectionId = p.containsKey("collectionId") ? p.get("collectionId") : "DEFAULT~0~0";
		t.userId = p.containsKey("userId") ? p.get("userId") : "0";
		t.batchId = p.containsKey("batchId") ? p.get("batchId") : "0";
		t.suppl = Boolean.parseBoolean(p.get("isSupplMedia"));
		t.lunaUrl = p.get("lunaUrl");
		t.lunaUpdateUrl = p.get("lunaUpdateUrl");
		if (p.get("supportedFormats") != null) {
			t.formats.addAll(Arrays.asList(p.get("supportedFormats").toLowerCase(Locale.ROOT).split("[,;\\s]+")));
			t.formats.remove("");
		}
		long duration = MediaFolder.intParam(p, "duration", 10);
		t.expires = System.currentTimeMillis() + (duration <= 1440 ? duration * 60000L : duration);
		String id = t.id = UUID.randomUUID().toString();
		tickets.put(id, t);
		log.info("Ticket " + id + " for lps " + t.lps() + (t.lunaUrl != null ? ", results to " + t.lunaUrl : ""));
		return id;
	}

	private void upload(final HttpExchange ex, Ticket t, String srcMediaName) throws Exception {
		List<ImageFile> files = new ArrayList<ImageFile>();
		JSONObject metadata = null;
		JSONArray mediaResults = new JSONArray();
		FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return ex.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				String length = ex.getRequestHeaders().getFirst("Content-Length");
				return length == null ? -1 : Integer.parseInt(length);
			}

			public InputStream getInputStream() {
				return ex.getRequestBody();
			}
		});
		while (items.hasNext()) {
			FileItemStream item = items.next();
			if (item.isFormField() || item.getName() == null || item.getName().isEmpty()) {
				continue;
			}
			String name = new File(item.getName().replace('\\', '/')).getName();
			if (!t.formats.isEmpty() && !t.formats.contains(MediaFolder.extension(name))) {
				MediaFolder.replyText(ex, 415, name + ": format not supported by the ticket");
				return;
			}
			File upload = File.createTempFile("upload", ".tmp");
			try {
				Files.copy(item.openStream(), upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
				List<ImageFile> stored = store(t, name, upload, srcMediaName);
				metadata = metadata(name, upload.length(), stored.get(stored.size() - 1).imageSize);
				files.addAll(stored);
				mediaResults.add(mediaResult(name, stored, metadata));
			} finally {
				upload.delete();
			}
		}
		if (t.lunaUrl == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(files);
			out.writeObject(metadata);
			out.close();
			MediaFolder.reply(ex, 200, "application/x-java-serialized-object", bytes.toByteArray());
		} else {
			JSONObject request = new JSONObject();
			request.put("userId", t.userId);
			request.put("batchId", t.batchId);
			request.put("clientDir", root.getPath());
			request.put("mediaResults", mediaResults);
			Object created = postToLibrary(t.lunaUrl, request, ex.getRequestHeaders().getFirst("Cookie"));
			if (t.lunaUpdateUrl != null) {
				reportToFrontEnd(t, (JSONArray) created);
			}
			MediaFolder.reply(ex, 200, "application/json; charset=UTF-8", String.valueOf(created).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stores one uploaded file and its derivatives; returns their ImageFiles (URL = path in the folder). */
	private List<ImageFile> store(Ticket t, String name, File upload, String srcMediaName) throws IOException {
		List<ImageFile> files = new ArrayList<ImageFile>();
		String ext = MediaFolder.extension(name);
		String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
		BufferedImage image = t.suppl || JP2.contains(ext) ? null : ImageIO.read(upload);
		Dimension size = image != null ? new Dimension(image.getWidth(), image.getHeight()) : JP2.contains(ext) ? jp2Size(upload) : null;
		List<ImageFile> book = !t.suppl && ext.equals("zip") ? storeBook(t, base, upload) : null;
		if (book != null) {
			files.addAll(book);
		} else if (t.suppl) {
			String folder = clean(srcMediaName == null ? base : new File(srcMediaName).getName().replaceAll("\\.[^.]*$", ""));
			files.add(save(upload, "SUPPL", t.lps() + "/" + folder, clean(name), 0, format(ext), mediaType(ext), size));
		} else if (image != null) {
			files.addAll(sizes(t, base, image, 1));
			files.add(save(upload, "SOURCE", t.lps(), name, 5, ImageFile.getFormatTypeToInt("SOURCE"), 1, size));
		} else if (JP2.contains(ext)) {
			files.add(save(upload, "JP2K", t.lps(), name, 0, ImageFile.getFormatTypeToInt("JP2"), 1, size));
		} else {
			int type = mediaType(ext);
			String dir = type == 2 ? "AUDIO" : type == 3 ? "VIDEO" : "MISC";
			files.add(save(upload, dir, t.lps(), name, 3, ImageFile.getFormatTypeToInt(dir), type, size));
		}
		log.info("Stored " + name + ": " + files);
		return files;
	}

	/**
	 * Size0..Size4 JPEGs of the image (longest side 96..1536, never enlarged), resolutions 0-4 of the media type; a
	 * book's (type 7) 3 and 4 are named &lt;base&gt;/&lt;base&gt;.jpg, in a folder of its name as its book folder is.
	 */
	private List<ImageFile> sizes(Ticket t, String base, BufferedImage image, int type) throws IOException {
		List<ImageFile> files = new ArrayList<ImageFile>();
		int[] sizes = IMediaBatchProfileResolution.PIXEL_SIZES;
		for (int res = 0; res < 5; res++) {
			double f = Math.min(1.0, (double) sizes[res] / Math.max(image.getWidth(), image.getHeight()));
			BufferedImage derivative = MediaServer.toRgb(MediaServer.scale(image, Math.max(1, (int) Math.round(image.getWidth() * f)),
					Math.max(1, (int) Math.round(image.getHeight() * f))));
			String name = (type == 7 && res >= 3 ? base + "/" : "") + base + ".jpg";
			File file = target("Size" + res, t.lps(), name);
			ImageIO.write(derivative, "jpg", file);
			files.add(new ImageFile(new Dimension(derivative.getWidth(), derivative.getHeight()), res, file.getPath(),
					ImageFile.getFormatTypeToInt("JPEG"), type, name));
		}
		return files;
	}

	/**
	 * A book bundle: a zip holding a ".book" description (as BookManager reads it) and the page archive it names.
	 * Its files go into SOURCE/&lt;lps&gt;/&lt;base&gt;/, the ".book" being the SOURCE resolution (5) and Size0..4
	 * JPEGs of its first page, all of media type 7 (book); and into the book folder BOOK/&lt;lps&gt;/&lt;base&gt;/,
	 * which the editor finds from the size-3 name (BookSearchTextRebuilder). Null when the zip holds no ".book".
	 */
	private List<ImageFile> storeBook(Ticket t, String base, File upload) throws IOException {
		File book = null;
		ZipFile zip = new ZipFile(upload);
		try {
			for (ZipEntry e : Collections.list(zip.entries())) {
				if (e.getName().endsWith(".book")) {
					book = target("SOURCE", t.lps(), base + "/" + new File(e.getName()).getName());
				}
			}
			for (ZipEntry e : book == null ? Collections.<ZipEntry>emptyList() : Collections.list(zip.entries())) {
				for (String dir : e.isDirectory() ? new String[0] : new String[] {"SOURCE", "BOOK"}) {
					Files.copy(zip.getInputStream(e), target(dir, t.lps(), base + "/" + new File(e.getName()).getName()).toPath(),
							StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zip.close();
		}
		if (book == null) {
			return null;
		}
		Properties p = new Properties();
		p.load(new StringReader(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8)));
		String leaf = ("000" + p.getProperty("leafNumbers", "1").split(",")[0].trim());
		byte[] page = MediaServer.zipEntry(new File(book.getParentFile(), p.getProperty("zip", "")),
				leaf.substring(leaf.length() - 4) + "." + p.getProperty("imageFormat", "jpg"));
		BufferedImage image = page == null ? null : ImageIO.read(new ByteArrayInputStream(page));
		if (image == null) {
			throw new IOException("No first page in the book " + book.getName());
		}
		List<ImageFile> files = sizes(t, base, image, 7);
		files.add(new ImageFile(new Dimension(image.getWidth(), image.getHeight()), 5, book.getPath(),
				ImageFile.getFormatTypeToInt("SOURCE"), 7, base + "/" + book.getName()));
		return files;
	}

	private ImageFile save(File upload, String dir, String lps, String name, int res, int format, int type, Dimension size)
			throws IOException {
		File file = target(dir, lps, name);
		Files.copy(upload.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new ImageFile(size == null ? new Dimension(0, 0) : size, res, file.getPath(), format, type, name);
	}

	private File target(String dir, String lps, String name) throws IOException {
		File file = new File(root, dir + "/" + lps + "/" + name);
		if (MediaFolder.resolve(root, dir + "/" + lps + "/" + name) == null) {
			throw new IOException("path leaves the media folder: " + file);
		}
		file.getParentFile().mkdirs();
		return file;
	}

	private static int format(String ext) {
		int format = ImageFile.getFormatTypeToInt(ext.startsWith("tif") ? "TIFF" : ext);
		if (format >= 0) {
			return format;
		}
		int type = mediaType(ext);
		return ImageFile.getFormatTypeToInt(type == 2 ? "AUDIO" : type == 3 ? "VIDEO" : "MISC");
	}

	private static int mediaType(String ext) {
		return AUDIO.contains(ext) ? 2 : VIDEO.contains(ext) ? 3 : JP2.contains(ext) || ImageIO.getImageReadersBySuffix(ext).hasNext() ? 1 : 5;
	}

	/** Spaces become "_", as the editor's MediaManager.cleanString does for supplement paths. */
	private static String clean(String name) {
		return name.replaceAll(" ", "_");
	}

	/** The size in the JP2 header box "ihdr" (height, then width), or null. */
	private static Dimension jp2Size(File file) throws IOException {
		byte[] head = new byte[4096];
		InputStream in = new FileInputStream(file);
		int n;
		try {
			n = in.read(head);
		} finally {
			in.close();
		}
		for (int i = 0; i + 12 <= n; i++) {
			if (head[i] == 'i' && head[i + 1] == 'h' && head[i + 2] == 'd' && head[i + 3] == 'r') {
				return new Dimension(readInt(head, i + 8), readInt(head, i + 4));
			}
		}
		return null;
	}

	private static int readInt(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}

	/** {"metadata": {"File": {..}}, "metadataSummary": {..}} as the editor's MediaVo.addMetadata takes them. */
	private static JSONObject metadata(String name, long length, Dimension size) {
		JSONObject file = new JSONObject();
		file.put("FileName", name);
		file.put("FileSize", String.valueOf(length));
		file.put("FileType", MediaFolder.extension(name).toUpperCase(Locale.ROOT));
		JSONObject summary = new JSONObject();
		summary.put("fileName", name);
		summary.put("fileSize", String.valueOf(length));
		if (size != null && size.width > 0) {
			file.put("ImageWidth", String.valueOf(size.width));
			file.put("ImageHeight", String.valueOf(size.height));
			summary.put("dimensions", size.width + " x " + size.height);
		}
		JSONObject groups = new JSONObject();
		groups.put("File", file);
		JSONObject metadata = new JSONObject();
		metadata.put("metadata", groups);
		metadata.put("metadataSummary", summary);
		return metadata;
	}

	/** One entry of "mediaResults" as the editor's LibraryMediaController.myMediaUploadHandler reads it. */
	private JSONObject mediaResult(String name, List<ImageFile> stored, JSONObject metadata) {
		JSONArray resolutions = new JSONArray();
		for (ImageFile f : stored) {
			JSONObject r = new JSONObject();
			r.put("filepath", f.URL);
			r.put("fileName", f.filename);
			r.put("format", Integer.valueOf(f.format));
			r.put("width", Integer.valueOf(f.imageSize.width));
			r.put("height", Integer.valueOf(f.imageSize.height));
			r.put("size", Integer.valueOf(f.resolution));
			resolutions.add(r);
		}
		JSONObject media = new JSONObject();
		media.put("fileName", name);
		media.put("srcFilepath", stored.get(stored.size() - 1).URL);
		media.put("mediaType", String.valueOf(stored.get(0).mediaType));
		media.put("mediaResolutions", resolutions);
		media.put("metadata", metadata.getJSONObject("metadata").toString());
		media.put("metadataSummary", metadata.getJSONObject("metadataSummary").toString());
		return media;
	}

	/** Posts the serialized request to the library's myMediaUpload and returns its serialized answer. */
	private static Object postToLibrary(String url, JSONObject request, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream());
		out.writeObject(request);
		out.close();
		ObjectInputStream in = new ObjectInputStream(c.getInputStream());
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** Posts ticketId and the ids of all media made under the ticket so far to the front end's update address. */
	private static void reportToFrontEnd(Ticket t, JSONArray created) throws IOException {
		StringBuilder form = new StringBuilder("ticketId=").append(URLEncoder.encode(t.id, "UTF-8"));
		synchronized (t.mediaIds) {
			for (int i = 0; i < created.size(); i++) {
				t.mediaIds.add(String.valueOf(created.getJSONObject(i).get("mediaId")));
			}
			for (String mediaId : t.mediaIds) {
				form.append("&mediaId=").append(URLEncoder.encode(mediaId, "UTF-8"));
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL(t.lunaUpdateUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		if (c.getResponseCode() == 200) {
			c.getInputStream().close();
		} else {
			log.warn("The front end answered " + c.getResponseCode() + " to the media of ticket " + t.id);
		}
	}

	private JSONObject replaceBookSearchText(String bookDirectory) throws IOException {
		JSONObject reply = new JSONObject();
		File dir = MediaFolder.resolve(root, bookDirectory);
		File[] pages = dir == null ? null : dir.listFiles();
		if (pages == null) {
			reply.put("statusCode", 0);
			reply.put("status", "No book folder " + bookDirectory);
			return reply;
		}
		Arrays.sort(pages);
		OutputStream out = Files.newOutputStream(new File(dir, SEARCH_TEXT).toPath());
		int count = 0;
		try {
			for (File page : pages) {
				if (page.isFile() && page.getName().endsWith(".txt") && !page.getName().equals(SEARCH_TEXT)) {
					out.write(Files.readAllBytes(page.toPath()));
					out.write('\n');
					count++;
				}
			}
		} finally {
			out.close();
		}
		reply.put("statusCode", 1);
		reply.put("status", "Search text of " + bookDirectory + " replaced from " + count + " page texts");
		return reply;
	}

	private static void serialized(HttpExchange ex, Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(value);
		out.close();
		MediaFolder.reply(ex, 200, "application/x-java-serialized-object", bytes.toByteArray());
	}
}
