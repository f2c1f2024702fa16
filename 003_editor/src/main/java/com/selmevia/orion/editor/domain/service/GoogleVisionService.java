/*
 * Sends an image file to the Google Cloud Vision API and turns the reply into an ImageAnalysis. A
 * caller sets the key file path, then calls initialize once to build the shared Vision client,
 * then calls processImage with integer option codes. processImage maps those codes to Vision
 * feature names, posts a single-image batch, and returns the annotations in a map keyed by the
 * same codes, plus key 0 for the image's absolute path. buildImageAnalysis then reads that map
 * back, casting each entry to the type processImage stored under its key.
 */
package com.selmevia.orion.editor.domain.service;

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
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.ImageProperties;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmevia.orion.editor.domain.ImageAnalysis;
import com.selmevia.orion.editor.util.GsonXmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GoogleVisionService {
    /**
     * Passed to the Vision client builder as the application name sent with each request.
     */
    private static final String APPLICATION_NAME = "LUNA/7";

    /**
     * Built lazily by initialize and reused by every processImage call; stays null if the
     * credential file or transport could not be set up.
     */
    private Vision vision = null;
    /**
     * Path of the service account JSON key read by getVisionService; must be set before
     * initialize, since a client once built is never rebuilt.
     */
    private String keyFilePath = "";

    /**
     * Map key under which processImage stores the absolute image path; no option code uses 0, so
     * it cannot clash with an annotation entry.
     */
    public static final int IMAGE_PATH_PLACE_HOLDER = 0;
    /**
     * Option codes accepted by processImage and reused as map keys in its result; each pairs with
     * the feature-type string of the same name below.
     */
    public static final int OPTION_LABEL_DETECTION = 1;
    public static final int OPTION_TEXT_DETECTION = 2;
    public static final int OPTION_LANDMARK_DETECTION = 3;
    public static final int OPTION_LOGO_DETECTION = 4;
    public static final int OPTION_IMAGE_PROPERTIES = 5;
    public static final int OPTION_SAFE_SEARCH_DETECTION = 6;
    public static final int OPTION_FACE_DETECTION = 7;

    /**
     * Feature type names the Vision API expects in Feature.setType.
     */
    public static final String OPTION_LABEL_DETECTION_STR = "LABEL_DETECTION";
    public static final String OPTION_TEXT_DETECTION_STR = "TEXT_DETECTION";
    public static final String OPTION_LANDMARK_DETECTION_STR = "LANDMARK_DETECTION";
    public static final String OPTION_LOGO_DETECTION_STR = "LOGO_DETECTION";
    public static final String OPTION_IMAGE_PROPERTIES_STR = "IMAGE_PROPERTIES";
    public static final String OPTION_SAFE_SEARCH_DETECTION_STR = "SAFE_SEARCH_DETECTION";
    public static final String OPTION_FACE_DETECTION_STR = "FACE_DETECTION";

    private static final int MAX_LABELS = 10;
    
    private static final Logger logger = Logger.getLogger(GoogleVisionService.class);

    public GoogleVisionService() {

    }

    /**
     * Copies each present entry into a new ImageAnalysis and skips absent keys, so an empty map,
     * as processImage returns on failure, gives an ImageAnalysis with nothing added. Values are
     * cast without checks: the label, text, logo and landmark keys must hold
     * List<EntityAnnotation>, the face key List<FaceAnnotation>, and the safe-search and
     * properties keys single objects, otherwise a ClassCastException is thrown.
     */
    public ImageAnalysis buildImageAnalysis(Map<Integer, Object> annotations) {
        ImageAnalysis toReturn = new ImageAnalysis();
        if (annotations.containsKey(IMAGE_PATH_PLACE_HOLDER)) {
            String path = (String) annotations.get(IMAGE_PATH_PLACE_HOLDER);
            toReturn.addImagePath(path);
        }
        if (annotations.containsKey(OPTION_LABEL_DETECTION)) {
            @SuppressWarnings("unchecked")
            List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(OPTION_LABEL_DETECTION);
            toReturn.addLabels(annot);
        }
        if (annotations.containsKey(OPTION_TEXT_DETECTION)) {
            @SuppressWarnings("unchecked")
            List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(OPTION_TEXT_DETECTION);
            toReturn.addOcr(annot);
        }
        if (annotations.containsKey(OPTION_LOGO_DETECTION)) {
            @SuppressWarnings("unchecked")
            List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(OPTION_LOGO_DETECTION);
            toReturn.addLogos(annot);
        }
        if (annotations.containsKey(OPTION_LANDMARK_DETECTION)) {
            @SuppressWarnings("unchecked")
            List<EntityAnnotation> annot = (List<EntityAnnotation>) annotations.get(OPTION_LANDMARK_DETECTION);
            toReturn.addLandmarks(annot);
        }
        if (annotations.containsKey(OPTION_FACE_DETECTION)) {
            @SuppressWarnings("unchecked")
            List<FaceAnnotation> annot = (List<FaceAnnotation>) annotations.get(OPTION_FACE_DETECTION);
            toReturn.addFaces(annot);
        }
        if (annotations.containsKey(OPTION_SAFE_SEARCH_DETECTION)) {
            SafeSearchAnnotation ss = (SafeSearchAnnotation) annotations.get(OPTION_SAFE_SEARCH_DETECTION);
            toReturn.addSafeSearch(ss);
        }
        if (annotations.containsKey(OPTION_IMAGE_PROPERTIES)) {
            ImageProperties imp = (ImageProperties) annotations.get(OPTION_IMAGE_PROPERTIES);
            toReturn.addImageProperties(imp);
        }
        return toReturn;

    }

    /**
     * Prints a header, then each annotation as XML: the annotation's toString output is parsed as
     * JSON and passed through a GsonXmlSerializer set up with the given root and element tag names
     * and with type hints off. The "No annotations found" line follows the header only for an
     * empty list.
     */
    private void printAnnotations(List<EntityAnnotation> annotations, PrintStream out, String rootTagName,
            String elementName) {

        out.printf("Results:\n");
        for (EntityAnnotation label : annotations) {

            /*
             * Parse JSON and convert to XML
             */
            JsonParser jsonParser = new JsonParser();
            JsonObject gsonObj = (JsonObject) jsonParser.parse(label.toString()).getAsJsonObject();
            GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
            gsonSerializer.setRootName(rootTagName);
            gsonSerializer.setElementName(elementName);
            gsonSerializer.setTypeHintsCompatibility(false);
            gsonSerializer.setTypeHintsEnabled(false);
            String xml = gsonSerializer.write(gsonObj);

            out.println(xml);
        }
        if (annotations.isEmpty()) {
            out.println("\tNo annotations found.");
        }
    }

    /**
     * Reads the key file at keyFilePath as a Google credential scoped to all Vision scopes and
     * builds a client over a trusted HTTP transport with Jackson JSON parsing.
     */
    private Vision getVisionService() throws IOException, GeneralSecurityException {
        GoogleCredential credential = GoogleCredential.fromStream(new FileInputStream(keyFilePath))
                .createScoped(VisionScopes.all());
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        return new Vision.Builder(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory, credential)
                .setApplicationName(APPLICATION_NAME).build();
    }

    /**
     * Synchronized and guarded by the null check so concurrent callers build the client at most
     * once. On an unreadable key file or a security error it logs and returns, leaving vision null
     * so a later call tries again.
     */
    public synchronized void initialize() {
        if (vision == null) {
            try {
                vision = getVisionService();
            } catch (IOException e) {
                logger.error("Could not open keyFilePath: " + keyFilePath);
                return;
            } catch (GeneralSecurityException e) {
                logger.error("Security error in Google Vision",e );
                return;
            }
        }
    }

    /**
     * Reads the whole file into memory and builds one Feature per recognised option code, each
     * capped at maxResults; unknown codes are ignored and repeated codes add repeated features.
     * For example options [1, 7] with maxResults 5 request LABEL_DETECTION and FACE_DETECTION with
     * five results each. initialize must have set vision first. The result holds only the
     * annotation kinds whose response field is non-null, plus the path under key 0; a failed call
     * or a reply without exactly one response yields an empty map with no path entry.
     */
    public Map<Integer, Object> processImage(File path, int maxResults, List<Integer> options) throws IOException {
        byte[] data = Files.toByteArray(path);
        List<Feature> featureList = new ArrayList<Feature>();
        Map<Integer, Object> annotMap = new HashMap<Integer, Object>();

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
        }
        logger.info("Proessing image for Vision API: " + path);
        AnnotateImageRequest request = new AnnotateImageRequest().setImage(new Image().encodeContent(data))
                .setFeatures(featureList);

        // Batch and execute the request.

        com.google.api.services.vision.v1.Vision.Images.Annotate annotate = vision.images()
                .annotate(new BatchAnnotateImagesRequest().setRequests(ImmutableList.of(request)));
        // Sends the request body uncompressed.
        annotate.setDisableGZipContent(true);
        BatchAnnotateImagesResponse batchResponse = null;
        try {
            // Any exception from the HTTP call is logged here and leaves batchResponse null, which
            // the check below turns into an empty result instead of a thrown error.
            batchResponse = annotate.execute();
        } catch (Exception e) {
            logger.error("Error in executing image analysis request!", e);
            e.printStackTrace();
        }
        // One request went out, so exactly one response is expected; anything else is treated as
        // failure.
        if (batchResponse == null || batchResponse.getResponses().size() != 1) {
            logger.error("Error in executing image analysis request! Check logs with DEBUG level turned on.");
            return annotMap;
        }

        // Keys mirror the option codes so buildImageAnalysis can cast each value: lists for
        // labels, text, landmarks, logos and faces, single objects for safe search and image
        // properties.
        AnnotateImageResponse response = batchResponse.getResponses().get(0);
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
        // Stored last and only on success, so its presence marks a map filled from an actual
        // response.
        annotMap.put(new Integer(IMAGE_PATH_PLACE_HOLDER), path.getAbsolutePath());

        return annotMap;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        
    }

    public String getKeyFilePath() {
        return keyFilePath;
    }

    /**
     * Changing the path after initialize has built the client has no effect, because initialize
     * only builds when vision is null.
     */
    public void setKeyFilePath(String keyFilePath) {
        this.keyFilePath = keyFilePath;
    }

} // end class
