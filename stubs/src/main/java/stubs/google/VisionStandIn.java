// Stand-in for Google Cloud Vision, which cannot be had here: POST /v1/images:annotate as the
// editor's GoogleVisionService sends it (image content inline or by imageUri). It answers only what it can compute from
// the image: its size (the page of fullTextAnnotation, for the text features) and its main colours
// (imagePropertiesAnnotation.dominantColors). It recognizes nothing, so labels, text, landmarks, logos and faces come
// back empty, and safe search comes back without likelihoods. Tokens come from /token, for a key file generated on first
// start (system property vision.keyfile, default data/editor/keys/vision-key.json).
package stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Answers each request of a batch with empty results for the features it cannot compute and the image's size and
 * dominant colours where the features ask for them.
 */
public class VisionStandIn {

	private static final Logger log = Logger.getLogger(VisionStandIn.class);

	/** Pixels sampled at most for the colours. */
	private static final int MAX_SAMPLES = 250000;

	public static void main(String[] args) throws Exception {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		String host = args.length > 0 ? args[0] : System.getProperty("vision.host", "127.0.0.1");
		int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("vision.port", "8099"));
		File keyFile = new File(System.getProperty("vision.keyfile", "data/editor/keys/vision-key.json"));
		final LocalServiceAccount account = LocalServiceAccount.loadOrCreate(keyFile, "vision",
				"http://" + host + ":" + port + "/token");
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", ex -> {
			try {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
					account.handleToken(ex);
				} else if (!path.equals("/v1/images:annotate") || !ex.getRequestMethod().equals("POST")) {
					LocalServiceAccount.sendError(ex, 404, "notFound", "Not Found");
				} else if (!account.isAuthorized(ex)) {
					LocalServiceAccount.sendError(ex, 401, "UNAUTHENTICATED", "Request is missing a valid access token.");
				} else {
					LocalServiceAccount.sendJson(ex, 200, annotate(LocalServiceAccount.JSON.readTree(LocalServiceAccount.readBody(ex))));
				}
			} catch (Exception e) {
				log.error(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed", e);
				LocalServiceAccount.sendError(ex, 500, "INTERNAL", String.valueOf(e));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log.info("Vision stand-in on http://" + host + ":" + port + "/, key file " + keyFile.getAbsolutePath());
	}

	/** A BatchAnnotateImagesRequest to its BatchAnnotateImagesResponse. */
	static ObjectNode annotate(JsonNode batch) {
		ObjectNode answer = LocalServiceAccount.JSON.createObjectNode();
		ArrayNode responses = answer.putArray("responses");
		for (JsonNode request : batch.path("requests")) {
			ObjectNode response = responses.addObject();
			BufferedImage image;
			try {
				image = readImage(request.path("image"));
			} catch (IOException e) {
				log.warn("image not read: " + e);
				image = null;
			}
			if (image == null) {
				response.putObject("error").put("code", 3).put("message", "Bad image data.");
				continue;
			}
			for (JsonNode feature : request.path("features")) {
				String type = feature.path("type").asText();
				// Feature types not named below, such as WEB_DETECTION or CROP_HINTS, add nothing
				// to the response here, while Vision answers them.
				if (type.equals("LABEL_DETECTION")) {
					response.putArray("labelAnnotations");
				} else if (type.equals("LANDMARK_DETECTION")) {
					response.putArray("landmarkAnnotations");
				} else if (type.equals("LOGO_DETECTION")) {
					response.putArray("logoAnnotations");
				} else if (type.equals("FACE_DETECTION")) {
					response.putArray("faceAnnotations");
				} else if (type.equals("SAFE_SEARCH_DETECTION")) {
					response.putObject("safeSearchAnnotation");
				} else if (type.equals("TEXT_DETECTION") || type.equals("DOCUMENT_TEXT_DETECTION")) {
					if (type.equals("TEXT_DETECTION")) {
						response.putArray("textAnnotations");
					}
					ObjectNode text = response.putObject("fullTextAnnotation");
					ObjectNode page = text.putArray("pages").addObject();
					page.put("width", image.getWidth()).put("height", image.getHeight()).putArray("blocks");
					text.put("text", "");
				} else if (type.equals("IMAGE_PROPERTIES")) {
					int max = feature.path("maxResults").asInt(0) > 0 ? feature.path("maxResults").asInt() : 10;
					response.putObject("imagePropertiesAnnotation").putObject("dominantColors")
							.set("colors", dominantColors(image, max));
				}
			}
		}
		return answer;
	}

	/** The image of the request: its content (Base64, either alphabet) or what its source's imageUri points at. */
	private static BufferedImage readImage(JsonNode image) throws IOException {
		if (image.hasNonNull("content")) {
			return ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(image.get("content").asText())));
		}
		String uri = image.path("source").path("imageUri").asText("");
		if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
			return null;
		}
		try (InputStream in = new URL(uri).openStream()) {
			return ImageIO.read(in);
		}
	}

	/**
	 * The most frequent colours: pixels (sampled on a grid, transparent ones left out) are binned by the top four bits
	 * of each channel; a bin's colour is the mean of its pixels, its score and pixelFraction its share of the pixels.
	 */
	static ArrayNode dominantColors(BufferedImage image, int max) {
		int step = (int) Math.max(1, Math.ceil(Math.sqrt((double) image.getWidth() * image.getHeight() / MAX_SAMPLES)));
		Map<Integer, long[]> bins = new HashMap<Integer, long[]>();
		long total = 0;
		for (int y = 0; y < image.getHeight(); y += step) {
			for (int x = 0; x < image.getWidth(); x += step) {
				int argb = image.getRGB(x, y);
				if ((argb >>> 24) == 0) {
					continue;
				}
				int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
				long[] bin = bins.computeIfAbsent((r >> 4) << 8 | (g >> 4) << 4 | b >> 4, k -> new long[4]);
				bin[0]++;
				bin[1] += r;
				bin[2] += g;
				bin[3] += b;
				total++;
			}
		}
		List<long[]> sorted = new ArrayList<long[]>(bins.values());
		sorted.sort((a, b) -> Long.compare(b[0], a[0]));
		ArrayNode colors = LocalServiceAccount.JSON.createArrayNode();
		for (long[] bin : sorted.subList(0, Math.min(max, sorted.size()))) {
			ObjectNode info = colors.addObject();
			info.putObject("color").put("red", (float) bin[1] / bin[0]).put("green", (float) bin[2] / bin[0])
					.put("blue", (float) bin[3] / bin[0]);
			// score is set to the pixel fraction here, while Vision gives a separate score for
			// each colour.
			info.put("score", (float) bin[0] / total).put("pixelFraction", (float) bin[0] / total);
		}
		return colors;
	}
}
