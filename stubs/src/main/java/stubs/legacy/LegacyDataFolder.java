// Stand-in for the legacy image/user server: what it reads from its data folder (system
// property legacy.dir, default data/legacy): the collections' image files, the client text bundles and its settings.
package stubs.legacy;

import com.talrabex.insight.server.CollectionKey;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.security.InsightSecuritySettings;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The stand-in's data folder:
 * <ul>
 * <li><code>media/&lt;institution~collection~vc&gt;/Size&lt;n&gt;/&lt;mediaId&gt;.&lt;ext&gt;</code>: the image file of
 * resolution n of a media item (the media folder can be set apart by the property legacy.media);</li>
 * <li><code>bundles/&lt;prefix&gt;_&lt;lang&gt;_&lt;country&gt;.properties</code>: client texts, versioned by the file's
 * modification time in seconds;</li>
 * <li><code>settings.properties</code>: DefaultBGURL, DefaultColor (#rrggbb), DefaultFuzzyHelpMessage,
 * assumeSynchronizedFieldStandards and security.&lt;name&gt; entries.</li>
 * </ul>
 * A file URL is its path under the media folder, or <code>&lt;legacy.mediaBaseUrl&gt;?mediafile=&lt;path&gt;</code> when
 * that property is set.
 */
public class LegacyDataFolder {

	private static final int FORMAT_MISC = 9;
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_MISC = 5;

	private final File dir;
	private final File mediaDir;
	private final String mediaBaseUrl;

	public LegacyDataFolder(File dir, File mediaDir, String mediaBaseUrl) {
		this.dir = dir;
		this.mediaDir = mediaDir != null ? mediaDir : new File(dir, "media");
		this.mediaBaseUrl = mediaBaseUrl;
	}

	/** The image files of one media item of the collection, smallest resolution first. */
	public Vector<ImageFile> imageFiles(CollectionKey collection, long mediaId) {
		Vector<ImageFile> files = new Vector<ImageFile>();
		File[] sizes = new File(mediaDir, collection.toString()).listFiles();
		if (sizes == null) {
			return files;
		}
		Arrays.sort(sizes);
		for (File size : sizes) {
			int resolution = resolution(size);
			File[] found = size.listFiles();
			if (resolution < 0 || found == null) {
				continue;
			}
			Arrays.sort(found);
			for (File f : found) {
				String name = f.getName();
				int dot = name.indexOf('.');
				if (f.isFile() && (dot < 0 ? name : name.substring(0, dot)).equals(Long.toString(mediaId))) {
					files.add(imageFile(collection + "/" + size.getName() + "/" + name, f, resolution));
				}
			}
		}
		files.sort((a, b) -> Integer.compare(a.getResolution(), b.getResolution()));
		return files;
	}

	private static int resolution(File size) {
		String name = size.getName();
		if (!size.isDirectory() || !name.startsWith("Size")) {
			return -1;
		}
		try {
			return Integer.parseInt(name.substring(4));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private ImageFile imageFile(String path, File f, int resolution) {
		String name = f.getName();
		int format = ImageFile.getFormatTypeToInt(name.substring(name.lastIndexOf('.') + 1));
		Dimension size = pixelSize(f);
		String url = mediaBaseUrl == null || mediaBaseUrl.isEmpty() ? path : mediaBaseUrl + "?mediafile=" + path;
		return new ImageFile(size, resolution, url, format < 0 ? FORMAT_MISC : format, size != null ? MEDIA_TYPE_IMAGE
				: MEDIA_TYPE_MISC, name);
	}

	/** The pixel size of an image file Java can read, or null. */
	private static Dimension pixelSize(File f) {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// ---- text bundles

	public File bundle(String prefix, String lang, String country) {
		return new File(new File(dir, "bundles"), prefix + "_" + lang + "_" + country + ".properties");
	}

	public static int version(File bundle) {
		return (int) (bundle.lastModified() / 1000);
	}

	/** The texts of a bundle file. */
	public static Hashtable<String, Object> texts(File bundle) throws IOException {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(bundle), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		Hashtable<String, Object> texts = new Hashtable<String, Object>();
		for (String key : p.stringPropertyNames()) {
			texts.put(key, p.getProperty(key));
		}
		return texts;
	}

	public static byte[] bytes(File bundle) throws IOException {
		return Files.readAllBytes(bundle.toPath());
	}

	/** The languages the server has texts in (from the bundle file names). */
	public Vector<String> languages() {
		TreeSet<String> langs = new TreeSet<String>();
		String[] names = new File(dir, "bundles").list();
		for (String name : names == null ? new String[0] : names) {
			String[] parts = name.replace(".properties", "").split("_");
			if (name.endsWith(".properties") && parts.length >= 3) {
				langs.add(parts[parts.length - 2]);
			}
		}
		return new Vector<String>(langs);
	}

	// ---- settings

	public Properties settings() {
		Properties p = new Properties();
		File f = new File(dir, "settings.properties");
		if (f.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(in);
			} catch (IOException e) {
				// an unreadable settings file counts as none
			}
		}
		return p;
	}

	/** The fuzzy word background: "DefaultBGURL" and "DefaultColor". */
	public Hashtable<String, Object> background() {
		Properties p = settings();
		Hashtable<String, Object> bg = new Hashtable<String, Object>();
		bg.put("DefaultBGURL", p.getProperty("DefaultBGURL", "collection-images/back.gif"));
		bg.put("DefaultColor", Color.decode(p.getProperty("DefaultColor", "#00294a")));
		return bg;
	}

	public String fuzzyHelpMessage() {
		return settings().getProperty("DefaultFuzzyHelpMessage", "No help available.");
	}

	public boolean assumeSynchronizedFieldStandards() {
		return Boolean.parseBoolean(settings().getProperty("assumeSynchronizedFieldStandards"));
	}

	public InsightSecuritySettings securitySettings() {
		InsightSecuritySettings s = new InsightSecuritySettings();
		Properties p = settings();
		for (String name : p.stringPropertyNames()) {
			if (name.startsWith("security.")) {
				s.setSetting(name.substring("security.".length()), p.getProperty(name));
			}
		}
		return s;
	}
}
