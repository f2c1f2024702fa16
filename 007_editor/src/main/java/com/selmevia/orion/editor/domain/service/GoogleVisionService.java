/*
 * Sends images to the Google Cloud Vision annotate service and turns the reply into an
 * ImageAnalysis. Callers set the key file path, and optionally the root URL and base media
 * directory, then call initialize once to build the client. Each requestAnalysis sends either a
 * URL or a local file, trying resolution sizes downward from the last size that worked.
 * processImage asks for one feature per option code and stores each non-null annotation in a map
 * keyed by the same codes, which buildImageAnalysis reads back. requestAnalysis sets currentMedia
 * and resolutionSizeUsed on the instance and processFullTextAnnotation reads them, so overlapping
 * requests on one instance share these fields.
 */
package com.selmevia.orion.editor.domain.service;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionScopes;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Block;
import com.google.api.services.vision.v1.model.DetectedBreak;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.ImageProperties;
import com.google.api.services.vision.v1.model.ImageSource;
import com.google.api.services.vision.v1.model.Page;
import com.google.api.services.vision.v1.model.Paragraph;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.google.api.services.vision.v1.model.Symbol;
import com.google.api.services.vision.v1.model.TextAnnotation;
import com.google.api.services.vision.v1.model.Vertex;
import com.google.api.services.vision.v1.model.Word;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GoogleVisionService {

	/**
	 * Joins the directory parts of local media paths in getLocalFile.
	 */
	public static final String SEP = System.getProperty("file.separator");
	
	private static final String APPLICATION_NAME = "LUNA/7";
	
	/**
	 * Passed as maxResults for every feature in each request.
	 */
	public static final int MAX_LABELS = 10;

	private static final Logger logger = Logger.getLogger(GoogleVisionService.class);

	/**
	 * Stays null until initialize succeeds; processImage dereferences it, so initialize must run
	 * first.
	 */
	private Vision vision = null;
	
	/**
	 * Read only by getVisionService; with the empty default, initialize cannot open the key and
	 * logs the failure.
	 */
	private String keyFilePath = "";
	
	/**
	 * Root under which getLocalFile looks for Size<n> subfolders.
	 */
	private String baseMediaDir = "";
	
	/**
	 * Set at the start of each requestAnalysis; processFullTextAnnotation takes the media id and
	 * image dimensions from it.
	 */
	private InscribeMedia currentMedia = null;
	
	/**
	 * Size tried first by the next request, and lowered to the size that worked. It is never
	 * raised again: after a fallback from 4 to 2, later calls start at 2.
	 */
	private int resolutionSizeUsed = 4;

	/**
	 * Returns null when no size from resolutionSizeUsed down to 0 has a URL, when processImage
	 * throws, or when the reply holds no annotations.
	 */
	public ImageAnalysis requestAnalysis(InscribeMedia media, List<Integer> features) {
		currentMedia = media;
		String url = null;

		logger.info("Current resolutionSizeUsed: " + resolutionSizeUsed);
		int resUsed = resolutionSizeUsed;
		while (url == null && resUsed >= 0) {
			logger.debug("checking resolution: " + resUsed);
			// The post-decrement leaves resUsed one below the size just tried, hence the +1 below.
			// Example: start 4, size 4 gives null, size 3 gives a URL, so resUsed ends at 2 and 3
			// is stored.
			url = media.getUrlBySize(resUsed--);
		}

		if (url != null) {
			resolutionSizeUsed = resUsed + 1;

			logger.info("resolution size used for Google Vision: " + resolutionSizeUsed + " url: " + url);

			Map<Integer, Object> annotations = null;
			try {
				// An IOException is printed and leaves annotations null, which yields a null
				// result.
				annotations = processImage(url, MAX_LABELS, features);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (annotations == null || annotations.isEmpty()) {
				return null;
			} else {
				// The URL at the chosen size is carried into each full-text annotation as its
				// image URI.
				return buildImageAnalysis(annotations, media.getUrlBySize(resolutionSizeUsed));
			}
		} else {
			logger.error("url is null");
		}
		return null;

	}

	// Send media file instead
	public ImageAnalysis requestAnalysis(InscribeMedia media, LunaCollectionId lunaCollectionId, MediaVo mediaXml, List<Integer> features) {
		currentMedia = media;
		logger.info("Current resolutionSizeUsed: " + resolutionSizeUsed);
		// Unlike the URL version, this sends the bytes of a file already on disk, found through
		// the collection's media batch.
		int resUsed = resolutionSizeUsed;
		File mediaFile = null;
		
		// When getLocalFile returns null or any step throws, the exception is printed and the next
		// lower size is tried.
		while (mediaFile == null && resUsed >= 0) {
			try {
				mediaFile = getLocalFile(lunaCollectionId, mediaXml, Long.valueOf(mediaXml.getBatchId()), resUsed);
				
				logger.info("mediaFile to be sent: " + mediaFile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Decrementing after the attempt makes resUsed + 1 the size that produced the file.
			resUsed--;
		}

		// If no file was found, resolutionSizeUsed is left unchanged and annotations stays null,
		// so the method returns null.
		if (mediaFile != null) {
			resolutionSizeUsed = resUsed + 1;
		}
		
		Map<Integer, Object> annotations = null;
		try {
			annotations = mediaFile == null ? null : processImage(mediaFile, MAX_LABELS, features);
		} catch (IOException e) {
			e.printStackTrace();
		}

		logger.debug("*****resolutionSizeUsed: "+ resolutionSizeUsed);
		
		logger.debug("*****media.getUrlBySize(resolutionSizeUsed): "+ (media.getUrlBySize(resolutionSizeUsed) ==  null ? "null":media.getUrlBySize(resolutionSizeUsed)));
		
		if (annotations == null || annotations.isEmpty()) {
			return null;
		} else {
			// The URI given is the media's URL at the size whose file was sent, not the local
			// path.
			return buildImageAnalysis(annotations, media.getUrlBySize(resolutionSizeUsed));
		}
	}

	/**
	 * Copies each map entry present into the result, using the option codes as keys. Key 0 is read
	 * as an image path string; processImage does not set it. If a cast or add throws, the error is
	 * logged and the partly filled analysis is still returned.
	 */
	private ImageAnalysis buildImageAnalysis(Map<Integer, Object> annotations, String imageUri) {
		ImageAnalysis toReturn = new ImageAnalysis();
		try {
			if (annotations.containsKey(new Integer(0))) {
				String path = (String) annotations.get(new Integer(0));
				toReturn.addImagePath(path);
			}
			

			if (annotations.containsKey(new Integer(1))) {
				@SuppressWarnings("unchecked")
				List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(new Integer(1));
				toReturn.addLabels(annot);
			}

			if (annotations.containsKey(new Integer(2))) {
				@SuppressWarnings("unchecked")
				List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(new Integer(2));
				toReturn.addOcr(annot);
			}
			
			
			// Document text is turned into positioned AnnotationObj entries tied to imageUri
			// instead of being stored as a raw object.
			if (annotations.containsKey(new Integer(8))) {
				TextAnnotation annot = (TextAnnotation) annotations.get(new Integer(8));
				List<AnnotationObj> annotList = processFullTextAnnotation(annot, imageUri);
				toReturn.addFullTextAnnotations(annotList);
			}
			
			

			if (annotations.containsKey(new Integer(4))) {
				@SuppressWarnings("unchecked")
				List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(new Integer(4));
				toReturn.addLogos(annot);
			}

			if (annotations.containsKey(new Integer(3))) {
				@SuppressWarnings("unchecked")
				List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(new Integer(3));
				toReturn.addLandmarks(annot);
			}

			if (annotations.containsKey(new Integer(7))) {
				@SuppressWarnings("unchecked")
				List<FaceAnnotation> annot = (List<FaceAnnotation>) annotations.get(new Integer(7));
				toReturn.addFaces(annot);
			}

			if (annotations.containsKey(new Integer(6))) {
				SafeSearchAnnotation ss = (SafeSearchAnnotation) annotations.get(new Integer(6));
				toReturn.addSafeSearch(ss);
			}
			
			if (annotations.containsKey(new Integer(5))) {
				ImageProperties imp = (ImageProperties) annotations.get(new Integer(5));
				toReturn.addImageProperties(imp);
			}
		} catch (Exception e) {
			logger.error("buildImageAnalysis() failed", e);
		}
		return toReturn;
	}

	/**
	 * Each code serves both as the requested feature and as the key of the annotation map.
	 */
	public static final int IMAGE_PATH_PLACE_HOLDER = 0;
	public static final int OPTION_LABEL_DETECTION = 1;
	public static final int OPTION_TEXT_DETECTION = 2;
	public static final int OPTION_LANDMARK_DETECTION = 3;
	public static final int OPTION_LOGO_DETECTION = 4;
	public static final int OPTION_IMAGE_PROPERTIES = 5;
	public static final int OPTION_SAFE_SEARCH_DETECTION = 6;
	public static final int OPTION_FACE_DETECTION = 7;
	public static final int OPTION_DOCUMENT_TEXT_DETECTION = 8;
	
	/**
	 * Feature type names sent to Vision, one for each option code above.
	 */
	public final static String OPTION_LABEL_DETECTION_STR = "LABEL_DETECTION";
	public final static String OPTION_TEXT_DETECTION_STR = "TEXT_DETECTION";
	public final static String OPTION_LANDMARK_DETECTION_STR = "LANDMARK_DETECTION";
	public final static String OPTION_LOGO_DETECTION_STR = "LOGO_DETECTION";
	public final static String OPTION_IMAGE_PROPERTIES_STR = "IMAGE_PROPERTIES";
	public final static String OPTION_SAFE_SEARCH_DETECTION_STR = "SAFE_SEARCH_DETECTION";
	public final static String OPTION_FACE_DETECTION_STR = "FACE_DETECTION";
	public final static String OPTION_DOCUMENT_TEXT_DETECTION_STR = "DOCUMENT_TEXT_DETECTION";
	
	
	/**
	 * Builds a new client from the service account JSON at keyFilePath, scoped to all Vision
	 * scopes. When rootUrl is set, requests go to that endpoint instead of the default.
	 */
	private Vision getVisionService() throws IOException, GeneralSecurityException {
		GoogleCredential credential = GoogleCredential.fromStream(new FileInputStream(keyFilePath))
				.createScoped(VisionScopes.all());
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		Vision.Builder builder = new Vision.Builder(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory, credential)
				.setApplicationName(APPLICATION_NAME);
		return (rootUrl == null ? builder : builder.setRootUrl(rootUrl)).build();
	}

	/**
	 * Synchronized and null-guarded so the client is built at most once. After a failure vision
	 * stays null, and a later call tries again.
	 */
	public synchronized void initialize() {

		if (vision == null) {
			try {
				vision = getVisionService();
			} catch (IOException e) {
				logger.error("Could not open keyFilePath: " + keyFilePath);
			} catch (GeneralSecurityException e) {
				logger.error("Security error in Google Vision", e);
			}
		}
	}

	/**
	 * Sends the file's content inline instead of an image URL.
	 */
	public Map<Integer, Object> processImage(File path, int maxResults, List<Integer> options) throws IOException {

		// Reads the whole file into memory; encodeContent stores it base64-encoded inline in the
		// request.
		byte[] data = Files.toByteArray(path);
		Image image = new Image().encodeContent(data);

		return processImage(image, maxResults, options);
	}

	public Map<Integer, Object> processImage(String url, int maxResults, List<Integer> options) throws IOException {

		// Only the URI is sent, and Vision fetches the image itself.
		Image image = new Image().setSource(new ImageSource().setImageUri(url));

		return processImage(image, maxResults, options);
	}

	public Map<Integer, Object> processImage(Image image, int maxResults, List<Integer> options) throws IOException {
		List<Feature> featureList = new ArrayList<Feature>();

		Map<Integer, Object> annotMap = new HashMap<>();

		// Unknown codes add nothing, a repeated code adds a repeated feature, and an empty list
		// sends a request with no features.
		for (int option : options) {
			if (option == OPTION_LABEL_DETECTION) {
				featureList.add(new Feature().setType(OPTION_LABEL_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_TEXT_DETECTION) {
				featureList.add(new Feature().setType(OPTION_TEXT_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_LANDMARK_DETECTION) {
				featureList.add(new Feature().setType(OPTION_LANDMARK_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_LOGO_DETECTION) {
				featureList.add(new Feature().setType(OPTION_LOGO_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_IMAGE_PROPERTIES) {
				featureList.add(new Feature().setType(OPTION_IMAGE_PROPERTIES_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_SAFE_SEARCH_DETECTION) {
				featureList.add(new Feature().setType(OPTION_SAFE_SEARCH_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_FACE_DETECTION) {
				featureList.add(new Feature().setType(OPTION_FACE_DETECTION_STR).setMaxResults(maxResults));
			}
			if (option == OPTION_DOCUMENT_TEXT_DETECTION) {
				featureList.add(new Feature().setType(OPTION_DOCUMENT_TEXT_DETECTION_STR).setMaxResults(maxResults));
			}
		}

		logger.info("Image source: "+image.getSource());
		
		AnnotateImageRequest request = new AnnotateImageRequest().setImage(image).setFeatures(featureList);

		// Wraps the single request in a batch, so exactly one response is expected back.
		Vision.Images.Annotate annotate = vision.images()
				.annotate(new BatchAnnotateImagesRequest().setRequests(ImmutableList.of(request)));
		annotate.setDisableGZipContent(true);
		BatchAnnotateImagesResponse batchResponse = null;
		try {
			batchResponse = annotate.execute();
		}
		catch (Exception e) {
			logger.error("Error in executing image analysis request!", e);
		}
		
		if (batchResponse == null || batchResponse.getResponses().size() != 1){
			logger.error("Error in executing image analysis request! Check logs with DEBUG level turned on.");
			return annotMap;
		}
		// A null response or a wrong response count is logged and returns no annotations;
		// otherwise the first response is read.
		AnnotateImageResponse response = batchResponse.getResponses().get(0);

		// Keys come from what the response contains, not from what was requested, and null parts
		// are left out of the map.
		if (response.getLabelAnnotations() != null) {
			annotMap.put(new Integer(OPTION_LABEL_DETECTION), response.getLabelAnnotations());
		}
		if (response.getTextAnnotations() != null) {
			annotMap.put(new Integer(OPTION_TEXT_DETECTION), response.getTextAnnotations());
		}
		if (response.getLandmarkAnnotations() != null) {
			annotMap.put(new Integer(OPTION_LANDMARK_DETECTION), response.getLandmarkAnnotations());
		}
		if (response.getLogoAnnotations() != null) {
			annotMap.put(new Integer(OPTION_LOGO_DETECTION), response.getLogoAnnotations());
		}
		if (response.getFaceAnnotations() != null) {
			annotMap.put(new Integer(OPTION_FACE_DETECTION), response.getFaceAnnotations());
		}
		if (response.getSafeSearchAnnotation() != null) {
			annotMap.put(new Integer(OPTION_SAFE_SEARCH_DETECTION), response.getSafeSearchAnnotation());
		}
		if (response.getImagePropertiesAnnotation() != null) {
			annotMap.put(new Integer(OPTION_IMAGE_PROPERTIES), response.getImagePropertiesAnnotation());
		}
		if (response.getFullTextAnnotation() != null) {
			annotMap.put(new Integer(OPTION_DOCUMENT_TEXT_DETECTION), response.getFullTextAnnotation());
		}

		// A per-image error is only logged, and any annotations already collected are still
		// returned. An error with none yields an empty map, which requestAnalysis turns into null.
		if (response.getError() != null) {
			logger.error("Error code: " + response.getError().getCode() + " Message: " + response.getError().getMessage());
		}

		return annotMap;
	}
	
	/**
	 * Creates one AnnotationObj per paragraph of every block on every page. Its box comes from the
	 * enclosing block's bounding box, so all paragraphs of one block share the same rectangle. A
	 * null annotation gives null, not an empty list.
	 */
	public List<AnnotationObj> processFullTextAnnotation(TextAnnotation text, String imageUri) {

		if (text == null) {
			return null;
		}

		List<AnnotationObj> annotList = new ArrayList<AnnotationObj>();

		for (Page p : text.getPages()) {
			for (Block b : p.getBlocks()) {
				for (Paragraph para : b.getParagraphs()) {
					String annotText = paragraphToString(para);
					logger.debug(annotText);
					logger.debug("========================   Boundingbox: " + b.getBoundingBox().toString() + "====================");
					Polygon poly = new Polygon();
					
					for (Vertex v : b.getBoundingBox().getVertices()) {
						// Null vertex coordinates are counted as 0.
						poly.addPoint(v.getX() == null ? 0 : v.getX(), v.getY() == null ? 0 : v.getY());
					}					
					// getBounds gives the axis-aligned box around the vertices. Example: (10,20),
					// (110,20), (110,60), (10,60) give x 10, y 20, width 100, height 40.
					Rectangle rect = poly.getBounds();
					logger.debug("========================   Rectangle: x:"+rect.getX()+" y:"+rect.getY()+" w:"+rect.getWidth()+" h:"+rect.getHeight()+"====================");
					AnnotationObj annot = new AnnotationObj();
					annot.setAnnotation(annotText);
					
					annot.setxPos((int)rect.getX());
					annot.setyPos((int)rect.getY());
					annot.setfWidth((int)rect.getWidth());
					annot.setfHeight((int)rect.getHeight());
					annot.setImageUri(imageUri);				

					// The image dimensions come from currentMedia at resolutionSizeUsed, the size
					// just sent, so they match the coordinate space of the box. If that lookup
					// throws, the error is logged and the annotation is still added without
					// dimensions.
					if (currentMedia != null) {
						try {
							annot.setMediaId(currentMedia.getId());
							ImageResFile resFile = currentMedia.getImageFileBySize(resolutionSizeUsed);
							annot.setImgHeight(resFile.getHeight());
							annot.setImgWidth(resFile.getWidth());
						} catch (Exception e) {
							logger.error("Could not get width and height from image file. Is currentMedia null? " + (currentMedia == null ? "Yess" : "No"), e);
						}
						
						if (currentMedia.getImageFiles() != null) {
							logger.error("currentMedia.getImageFiles(): "+currentMedia.getImageFiles().size());
						}
					}
					annotList.add(annot);
				}
			}
		}

		return annotList;
	}

	/**
	 * Joins every symbol's text and appends the character for its detected break. SPACE,
	 * SURE_SPACE and EOL_SURE_SPACE add a space, LINE_BREAK adds a newline, HYPHEN adds "-", and
	 * other types add nothing. Example: "H", "i" with SPACE, "a" gives "Hi a". A null paragraph
	 * gives "".
	 */
	private String paragraphToString(Paragraph para) {
		if (para == null) {
			return "";
		}
		String line = "";
		for (Word w : para.getWords()) {
			for (Symbol sym : w.getSymbols()) {
				line += sym.getText();
				if (sym.getProperty() != null) {
					DetectedBreak dbrk = sym.getProperty().getDetectedBreak();
					if (dbrk != null) {
						if (StringUtils.equals(dbrk.getType(), "SPACE")) {
							line += " ";
						} else if (StringUtils.equals(dbrk.getType(), "SURE_SPACE")) {
							line += " ";
						} else if (StringUtils.equals(dbrk.getType(), "EOL_SURE_SPACE")) {
							line += " ";
						} else if (StringUtils.equals(dbrk.getType(), "LINE_BREAK")) {
							line += "\n";
						} else if (StringUtils.equals(dbrk.getType(), "HYPHEN")) {
							line += "-";
						}
					}
				}
			}
		}

		return line;
	}

	/**
	 * Manual run: sets a key path, initializes, asks for document text on one IIIF URL, builds the
	 * analysis and reparses its full text.
	 */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		GoogleVisionService app = new GoogleVisionService();
		
		app.setKeyFilePath("D:\\Users\\sampleuser\\GoogleVisionKey\\service-key.json");
		
		app.initialize();
		
		File imageFolder = new File("D:/Users/sampleuser/Pictures/OCR");
		
		if (imageFolder != null) {
			imageFolder.listFiles();
			for (int i=0;i<1;i++ ) {				
				List<Integer> options = new ArrayList<Integer>();
				options.add(OPTION_DOCUMENT_TEXT_DETECTION);
				Map<Integer, Object> annotations = app.processImage("https://images.example/servlet/iiif/SAMPLE~3~3~14473~270752/full/!1536,1536/0/default.jpg",  MAX_LABELS,
						options);
				ImageAnalysis ia = app.buildImageAnalysis(annotations, "https://images.example/servlet/iiif/SAMPLE~3~3~14473~270752/full/!1536,1536/0/default.jpg");
				app.processFullTextAnnotation(ia.getFullTextAnnotation(), "https://images.example/servlet/iiif/SAMPLE~3~3~14473~270752/full/!1536,1536/0/default.jpg");
			}
		}
	}
	
	/**
	 * Serializes a TextAnnotation to XML with Jackson. Default typing wraps object and
	 * non-concrete values in an element named by type id, and list elements get no wrapper
	 * element. On failure the exception is printed and "" is returned.
	 */
	private String toXML(TextAnnotation textAnnot) {
		String xml = "";
		  TypeResolverBuilder typeResolverBuilder = new ObjectMapper.DefaultTypeResolverBuilder(ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE)
			        .init(JsonTypeInfo.Id.NAME, null)
			        .inclusion(JsonTypeInfo.As.WRAPPER_OBJECT)
			        .typeIdVisibility(true);
		  
		  try {
			XmlMapper xmlMapper = XmlMapper.builder()
				      .defaultUseWrapper(false).setDefaultTyping(typeResolverBuilder).build();
			
			  xml = xmlMapper.writeValueAsString(textAnnot);
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
		  return xml;
	}

	public String getKeyFilePath() {
		return keyFilePath;
	}

	/**
	 * Must be called before initialize; once the client is built, a new path has no effect.
	 */
	public void setKeyFilePath(String keyFilePath) {
		this.keyFilePath = keyFilePath;
	}
	
	/**
	 * Finds the collection and its media batch, then checks for the path baseMediaDir/Size<n>/<lps
	 * value>/<base name of the URL>.jpg and returns the file only if it exists. Example: "/m",
	 * size 3, lps "A1" and a URL ending "img7.tif" give "/m/Size3/A1/img7.jpg". Size 0 skips the
	 * loop and returns null.
	 */
	private File getLocalFile(LunaCollectionId lunaCollectionId, MediaVo mediaXml, long batchId, int resolutionSize) throws Exception {
		Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId.toString());
		
		MediaBatch batch = null;
		
		MediaBatchService mediaBatchService = new MediaBatchService();
		
		try {
			// Batch lookup errors are logged here rather than thrown, and batch keeps its null
			// value.
			batch = mediaBatchService.getMediaBatchByBatchId(batchId, collection);
		} catch (NumberFormatException e1) {
			logger.error("Error in getting batch!", e1);
		} catch (SQLException e1) {
			logger.error("Error in getting batch!", e1);
		}	
				
		for (int i=resolutionSize;i > 0;i--) {
			String url = mediaXml.getUrlSize(resolutionSize);
		
			String dirPath = baseMediaDir + SEP + "Size"+resolutionSize+SEP+batch.getLps().getLpsValue();
			
			File localFile = new File(dirPath + SEP + FilenameUtils.getBaseName(url) + ".jpg");

			logger.info("Media file exists at absolute path: "+localFile.getAbsolutePath()+" ? "+localFile.exists());
			
			if (localFile.exists()) {
				return localFile;
			}
		}
		
		return null;
	}

	/**
	 * Must be set before the local-file requestAnalysis, since getLocalFile builds every path from
	 * it.
	 */
	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}

	// Root URL of the Vision API (e.g. a local stand-in); unset means Google's.
	private String rootUrl;
	/**
	 * Read only in getVisionService, so it must be set before initialize to take effect.
	 */
	public void setRootUrl(String rootUrl) { this.rootUrl = rootUrl; }
}
