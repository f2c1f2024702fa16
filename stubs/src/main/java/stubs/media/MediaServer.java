// Stand-in for the media server, which cannot be had: serves the files of the shared media
// folder at the URLs the code builds (settings editor.media.url and myMedia.mediaManager.url,
// http://127.0.0.1:8095/media): "?mediafile=<path>" with the region/scale parameters of IIIFController, Jp2URL,
// SidURL and LunaBookManager, "cmd=deletemedia" of the editor's MediaManager and the front end's
// MediaUploadController. Images are decoded with javax.imageio: JPEG, PNG, GIF, BMP (TIFF on JDK 9+); JPEG 2000
// and MrSID files are not readable by it, so they are served as stored but cannot be cut or scaled (415).
package stubs.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The media server stand-in. Parameters of "?mediafile=&lt;path under the media folder&gt;":
 * <ul>
 * <li>level: resolution level, the output is the region reduced by 2^level;</li>
 * <li>x, y: top-left corner of the region in full-size pixels; width, height: the region's size at the level
 * (whole image when absent);</li>
 * <li>finalW, finalH: the exact output size (one of them may be 0: kept in proportion);</li>
 * <li>rotation: degrees clockwise, a leading "!" mirrors first (IIIF);</li>
 * <li>books: zip=&lt;archive beside the .book file&gt;&amp;page=&lt;entry&gt; serves one page image,
 * bookFile=&lt;file beside the .book file&gt; a file of the book.</li>
 * </ul>
 * Region and scale requests are answered as JPEG. <code>cmd=deletemedia&amp;deletefile0=&lt;path&gt;...</code>
 * deletes files under the folder (the mediasecuritykey is not checked: the front end sends an empty one).
 * <p>
 * Usage: <code>java stubs.media.MediaServer [host [port]]</code>, default 127.0.0.1 8095; system property media.dir.
 */
public class MediaServer implements HttpHandler {

	private static final Logger log = Logger.getLogger(MediaServer.class);

	private static final String[] IMAGE_PARAMS = { "level", "x", "y", "width", "height", "finalW", "finalH", "rotation" };

	private final File root;

	public MediaServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		MediaFolder.configureLogging();
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = Integer.parseInt(args.length > 1 ? args[1] : "8095");
		start(host, port, MediaFolder.dir());
		log.info("Media server stand-in on http://" + host + ":" + port + "/media over " + MediaFolder.dir().getAbsolutePath());
	}

	/** Serves the folder at /media on host:port (port 0: any free port). */
	public static HttpServer start(String host, int port, File root) throws IOException {
		return MediaFolder.serve(host, port, "/media", new MediaServer(root));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = MediaFolder.params(ex);
			if ("deletemedia".equals(p.get("cmd"))) {
				delete(ex, p);
			} else if (p.containsKey("mediafile")) {
				serve(ex, p);
			} else {
				MediaFolder.replyText(ex, 400, "mediafile or cmd=deletemedia expected");
			}
		} catch (Exception e) {
			log.error("Request " + ex.getRequestURI() + " failed", e);
			MediaFolder.replyText(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void delete(HttpExchange ex, Map<String, String> p) throws IOException {
		int asked = 0;
		int deleted = 0;
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().startsWith("deletefile")) {
				asked++;
				File file = MediaFolder.resolve(root, e.getValue());
				if (file != null && file.isFile() && file.delete()) {
					deleted++;
				}
			}
		}
		log.info("deletemedia: " + deleted + " of " + asked + " files deleted");
		MediaFolder.replyText(ex, 200, deleted + " of " + asked + " files deleted");
	}

	private void serve(HttpExchange ex, Map<String, String> p) throws IOException {
		File file = MediaFolder.resolve(root, p.get("mediafile"));
		if (file != null && p.containsKey("bookFile")) {
			file = MediaFolder.resolve(root, relative(file.getParentFile()) + "/" + p.get("bookFile"));
		}
		if (file == null || !file.isFile()) {
			MediaFolder.replyText(ex, 404, "no such media file: " + p.get("mediafile"));
			return;
		}
		String name = file.getName();
		byte[] data;
		if (p.containsKey("zip") && p.containsKey("page")) {
			name = p.get("page");
			data = zipEntry(MediaFolder.resolve(root, relative(file.getParentFile()) + "/" + p.get("zip")), name);
			if (data == null) {
				MediaFolder.replyText(ex, 404, "no page " + name + " in " + p.get("zip"));
				return;
			}
		} else {
			data = Files.readAllBytes(file.toPath());
		}
		boolean transform = false;
		for (String param : IMAGE_PARAMS) {
			transform |= p.containsKey(param);
		}
		if (!transform) {
			MediaFolder.reply(ex, 200, MediaFolder.contentType(name), data);
			return;
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			MediaFolder.replyText(ex, 415, name + " cannot be decoded here (javax.imageio reads no JPEG 2000 or MrSID)");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(toRgb(transform(image, p)), "jpg", out);
		MediaFolder.reply(ex, 200, "image/jpeg", out.toByteArray());
	}

	private String relative(File dir) throws IOException {
		return dir.getCanonicalPath().substring(root.getCanonicalPath().length());
	}

	static byte[] zipEntry(File zip, String page) throws IOException {
		if (zip == null || !zip.isFile()) {
			return null;
		}
		ZipFile zf = new ZipFile(zip);
		try {
			for (ZipEntry e : java.util.Collections.list(zf.entries())) {
				if (!e.isDirectory() && (e.getName().equals(page) || e.getName().endsWith("/" + page))) {
					return MediaFolder.readAll(zf.getInputStream(e));
				}
			}
			return null;
		} finally {
			zf.close();
		}
	}

	/** Cuts the region, reduces it to the level, scales it to finalW x finalH and rotates it. */
	static BufferedImage transform(BufferedImage image, Map<String, String> p) {
		int scale = 1 << Math.max(0, Math.min(16, MediaFolder.intParam(p, "level", 0)));
		int x = Math.max(0, Math.min(image.getWidth() - 1, MediaFolder.intParam(p, "x", 0)));
		int y = Math.max(0, Math.min(image.getHeight() - 1, MediaFolder.intParam(p, "y", 0)));
		int w = MediaFolder.intParam(p, "width", 0);
		int h = MediaFolder.intParam(p, "height", 0);
		int rw = Math.min(image.getWidth() - x, w > 0 ? w * scale : image.getWidth());
		int rh = Math.min(image.getHeight() - y, h > 0 ? h * scale : image.getHeight());
		BufferedImage result = scale(image.getSubimage(x, y, rw, rh), Math.max(1, rw / scale), Math.max(1, rh / scale));
		int fw = MediaFolder.intParam(p, "finalW", 0);
		int fh = MediaFolder.intParam(p, "finalH", 0);
		if (fw > 0 || fh > 0) {
			fw = fw > 0 ? fw : Math.max(1, fh * result.getWidth() / result.getHeight());
			fh = fh > 0 ? fh : Math.max(1, fw * result.getHeight() / result.getWidth());
			result = scale(result, fw, fh);
		}
		String rotation = p.get("rotation");
		if (rotation != null && !rotation.trim().isEmpty()) {
			rotation = rotation.trim();
			if (rotation.startsWith("!")) {
				rotation = rotation.substring(1);
				result = draw(result, result.getWidth(), result.getHeight(),
						new AffineTransform(-1, 0, 0, 1, result.getWidth(), 0));
			}
			double rad = Math.toRadians(Double.parseDouble(rotation));
			double sin = Math.abs(Math.sin(rad));
			double cos = Math.abs(Math.cos(rad));
			int nw = (int) Math.round(result.getWidth() * cos + result.getHeight() * sin);
			int nh = (int) Math.round(result.getWidth() * sin + result.getHeight() * cos);
			AffineTransform t = AffineTransform.getTranslateInstance(nw / 2.0, nh / 2.0);
			t.rotate(rad);
			t.translate(-result.getWidth() / 2.0, -result.getHeight() / 2.0);
			result = draw(result, nw, nh, t);
		}
		return result;
	}

	/** The image scaled to width x height (bilinear). */
	static BufferedImage scale(BufferedImage image, int width, int height) {
		if (image.getWidth() == width && image.getHeight() == height) {
			return image;
		}
		return draw(image, width, height, AffineTransform.getScaleInstance((double) width / image.getWidth(),
				(double) height / image.getHeight()));
	}

	private static BufferedImage draw(BufferedImage image, int width, int height, AffineTransform t) {
		BufferedImage out = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, t, null);
		g.dispose();
		return out;
	}

	/** The image on a white background, as JPEG takes it. */
	static BufferedImage toRgb(BufferedImage image) {
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return rgb;
	}
}
