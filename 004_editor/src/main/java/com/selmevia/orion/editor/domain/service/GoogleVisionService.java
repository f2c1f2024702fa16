/*
 * Sends one image at a time to the Google Cloud Vision API and turns the results into an
 * ImageAnalysis. setKeyFilePath must point to a Google credential key file before initialize
 * builds the Vision client. processImage dereferences that client, so it throws a
 * NullPointerException if initialize was never called or failed. The integer OPTION constants both
 * pick the features in processImage and key the map it returns, with key 0 holding the image path.
 * buildImageAnalysis reads that same map to fill the ImageAnalysis.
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

/**
 * GoogleVisionService class responsible for pre processing images searches
 * using Google Vision Service.
 * 
 */
public class GoogleVisionService {

    private static final String APPLICATION_NAME = "LUNA/7";
    private static final int MAX_LABELS = 10;
    private static final Logger logger = Logger.getLogger(GoogleVisionService.class);

    /** Reference to the vision service */
    private Vision vision = null;
    /** Key file path from google*/
    private String keyFilePath = "";

    /** path to image */
    public static final int IMAGE_PATH_PLACE_HOLDER = 0;
    /** various options to choose from */
    public static final int OPTION_LABEL_DETECTION = 1;
    public static final int OPTION_TEXT_DETECTION = 2;
    public static final int OPTION_LANDMARK_DETECTION = 3;
    public static final int OPTION_LOGO_DETECTION = 4;
    public static final int OPTION_IMAGE_PROPERTIES = 5;
    public static final int OPTION_SAFE_SEARCH_DETECTION = 6;
    public static final int OPTION_FACE_DETECTION = 7;

    /** string values of the options for vision service */
    public final static String OPTION_LABEL_DETECTION_STR = "LABEL_DETECTION";
    public final static String OPTION_TEXT_DETECTION_STR = "TEXT_DETECTION";
    public final static String OPTION_LANDMARK_DETECTION_STR = "LANDMARK_DETECTION";
    public final static String OPTION_LOGO_DETECTION_STR = "LOGO_DETECTION";
    public final static String OPTION_IMAGE_PROPERTIES_STR = "IMAGE_PROPERTIES";
    public final static String OPTION_SAFE_SEARCH_DETECTION_STR = "SAFE_SEARCH_DETECTION";
    public final static String OPTION_FACE_DETECTION_STR = "FACE_DETECTION";

    /**
     * Method to build the image analysis object
     *
     * @param annotations
     * @return
     */
    public ImageAnalysis buildImageAnalysis(Map<Integer, Object> annotations) {
        // Each key is optional and missing keys are skipped. A present value must have the type
        // processImage stores under its key (a String for key 0, a List for the annotation lists,
        // SafeSearchAnnotation or ImageProperties), or the cast fails. Text detection results go
        // to addOcr.
        ImageAnalysis toReturn = new ImageAnalysis();

        List<EntityAnnotation> annot;

        if (annotations.containsKey(IMAGE_PATH_PLACE_HOLDER)) {
            String path = (String) annotations.get(IMAGE_PATH_PLACE_HOLDER);
            toReturn.addImagePath(path);
        }

        if (annotations.containsKey(OPTION_LABEL_DETECTION)) {
            annot = (List<EntityAnnotation>) annotations.get(OPTION_LABEL_DETECTION);
            toReturn.addLabels(annot);
        }

        if (annotations.containsKey(OPTION_TEXT_DETECTION)) {
            annot = (List<EntityAnnotation>) annotations.get(OPTION_TEXT_DETECTION);
            toReturn.addOcr(annot);
        }

        if (annotations.containsKey(OPTION_LOGO_DETECTION)) {
            annot = (List<EntityAnnotation>) annotations.get(OPTION_LOGO_DETECTION);
            toReturn.addLogos(annot);
        }

        if (annotations.containsKey(OPTION_LANDMARK_DETECTION)) {
            annot = (List<EntityAnnotation>) annotations.get(OPTION_LANDMARK_DETECTION);
            toReturn.addLandmarks(annot);
        }

        if (annotations.containsKey(OPTION_FACE_DETECTION)) {
            List<FaceAnnotation> annot2 = (List<FaceAnnotation>) annotations.get(OPTION_FACE_DETECTION);
            toReturn.addFaces(annot2);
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
    
    private void printAnnotations(List<EntityAnnotation> annotations, final PrintStream out, 
            String rootTagName, String elementName) {

        // Each annotation's JSON text from toString is parsed again with Gson and printed as XML
        // under the given root and element names, with type hints off; an empty list prints only
        // the header and the no-annotations line.
        out.printf("Results:\n");
        for (EntityAnnotation label : annotations) {
             JsonParser jsonParser = new JsonParser();
             JsonObject gsonObj = jsonParser.parse(label.toString()).getAsJsonObject();
             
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
     * To access vision service
     * 
     * @return
     * @throws IOException
     * @throws GeneralSecurityException
     */
    private Vision getVisionService() throws IOException, GeneralSecurityException {
        // The key file at keyFilePath is read on each call and scoped to all Vision scopes; a
        // missing file throws an IOException, which initialize logs.
        GoogleCredential credential =
                GoogleCredential.fromStream(new FileInputStream(keyFilePath))
                        .createScoped(VisionScopes.all());
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Uses a new trusted HTTP transport and the shared Jackson JSON factory; setting up the
        // transport can throw GeneralSecurityException.
        return new Vision.Builder(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory, credential)
                .setApplicationName(APPLICATION_NAME)
                .build();
    }
    
    /**
     * Initializes the Vision service
     */
    public synchronized void initialize(){
        // Synchronized and null-checked so concurrent callers build the client at most once; on
        // failure the error is logged, vision stays null, and a later call tries again.
        if(this.vision == null){
            try {
                this.vision = getVisionService();
            } catch (IOException e) {
                logger.error("Error in GoogleVisionService()", e);
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                logger.error("Security error in Google Vision", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to process image
     * 
     * @param path
     * @param maxResults
     * @param options
     * @return
     * @throws IOException
     */
    public Map<Integer, Object> processImage(File path, int maxResults, List<Integer> options) throws IOException {

        // The whole file is read into memory and sent base64-encoded inside the request.
        byte[] data = Files.toByteArray(path);
        List<Feature> featureList = new ArrayList<Feature>();
        Map<Integer, Object> annotMap = new HashMap<Integer, Object>();

        // Each recognized option adds one feature capped at maxResults. Unknown values are
        // ignored, a repeated option adds the feature again, and an empty options list sends a
        // request with no features.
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

        AnnotateImageRequest request =
                new AnnotateImageRequest()
                        .setImage(new Image().encodeContent(data))
                        .setFeatures(featureList);
        // The batch holds a single request, so exactly one response is expected back.
        Vision.Images.Annotate annotate =
                vision.images()
                        .annotate(new BatchAnnotateImagesRequest().setRequests(ImmutableList.of(request)));
        annotate.setDisableGZipContent(true);
        BatchAnnotateImagesResponse batchResponse = null;
        // An execution error is logged and leaves batchResponse null, which the check below turns
        // into an IOException naming the file.
        try {
            batchResponse = annotate.execute();
        } catch (Exception e) {
            logger.error("Error in executing image analysis request!", e);
            e.printStackTrace();
        }

        if (null == batchResponse || batchResponse.getResponses().size() != 1) {
            logger.error("Error in executing image analysis request! Check logs with DEBUG level turned on.");
            throw new IOException("Error in executing image analysis request for " + path);
        }
        AnnotateImageResponse response = batchResponse.getResponses().get(0);
        // Only annotation kinds that came back non-null are put into the map, each under its
        // matching OPTION constant.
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
        // The absolute path is always added under key 0, so the map is never empty on a successful
        // return.
        annotMap.put(new Integer(IMAGE_PATH_PLACE_HOLDER),path.getAbsolutePath());

        return annotMap;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {

    }

    /**
     * @return the keyFilePath
     */
    public String getKeyFilePath() {
        return this.keyFilePath;
    }

    /**
     * @param keyFilePath the keyFilePath to set
     */
    public void setKeyFilePath(String keyFilePath) {
        // The path is read only when initialize builds the client, so changing it after a
        // successful initialize has no effect.
        this.keyFilePath = keyFilePath;
    }
    
}
