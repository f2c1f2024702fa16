/*
 * Builds and reads an XML record of image-analysis results under a single imageAnalysis root
 * element. Vision API results are turned into JSON, converted to XML, and appended as section
 * elements. The Element fields cache each section, so later calls add to the same section. Reading
 * reverses this: section children are turned back into JSON and parsed with Gson into
 * EntityAnnotation or AnnotationObj. Entries in the full-text section are keyed by tempId and can
 * be looked up, deleted or replaced. The held TextAnnotation is kept apart from the XML.
 */
package com.selmevia.orion.editor.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.ImageProperties;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.google.api.services.vision.v1.model.TextAnnotation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.util.GsonXmlSerializer;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Writes into the inherited xmlDoc document; every add method appends to that document's root
 * element.
 */
public class ImageAnalysis extends BaseXMLDoc {
	
	/**
	 * Tag names used for the XML sections and their entries; IMAGEANALYSIS is the root tag.
	 */
	public static final String IMAGEANALYSIS = "imageAnalysis";
	public static final String IMAGE_PATH = "imagePath";
	public static final String TRANSCRIPT = "transcript";
	public static final String LABELS = "labels";
	public static final String TEXT_DETECTION = "textDetection";
	public static final String FULL_TEXT_DETECTION = "fulltextDetection";
	public static final String LANDMARK_DETECTION = "landMarkDetection";
	public static final String FACE_DETECTION = "faceDetection";
	public static final String LOGO_DETECTION = "logoDetection";
	public static final String SAFE_SEARCH_DETECTION = "safeSearchDetection";
	public static final String IMAGE_PROPERTIES = "imageProperties";
	public static final String LABEL = "label";
	public static final String OCR_TEXT = "text";
	public static final String LOGO = "logo";
	public static final String LANDMARK = "landmark";
	public static final String FACE = "face";
	public static final String VERTEX = "vertex";
	public static final String COLORS = "colors";
	public static final String COLORINFO = "colorInfo";
	public static final String COLOR = "color";
	public static final String PIXELFRACTION = "pixelFraction";
	public static final String SCORE = "score";
	public static final String DESCRIPTION = "description";
	public static final String TRANSCRIPT_DISPLAY = "Transcript";
	public static final String IMAGE_ANALYSIS_PREFIX = "IA_";
	public static final String ANNOTATION_OBJECT = "annotObj";

	/**
	 * Cached section elements; null means the section is absent, and most add methods create it on
	 * first use.
	 */
	private Element labels;
	private Element faceDetection;
	private Element landmarkDetection;
	private Element logoDetection;
	private Element textDetection;
	private Element fullTextDetection;
	private Element imageProperties;
	private Element safeSearchDetection;
	private Element imagePath;
	private Element transcript;
	/**
	 * Held only in memory; no method here writes it into the XML.
	 */
	private TextAnnotation fullTextAnnotation;
	
	/**
	 * Starts with an empty root; sections then appear in the order the add methods are first
	 * called.
	 */
	public ImageAnalysis(){
		xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement(IMAGEANALYSIS);
	}
	
	/**
	 * Each lookup takes the first matching element anywhere in the document; an absent section
	 * leaves its field null, so the add methods will create it.
	 */
	public ImageAnalysis(Document iaEl){
		xmlDoc = iaEl;
		imagePath = (Element) iaEl.selectSingleNode("//descendant-or-self::" + IMAGE_PATH);
		transcript = (Element) iaEl.selectSingleNode("//descendant-or-self::" + TRANSCRIPT);
		labels = (Element) iaEl.selectSingleNode("//descendant-or-self::" + LABELS);
		logoDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + LOGO_DETECTION);
		faceDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + FACE_DETECTION);
		landmarkDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + LANDMARK_DETECTION);
		textDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + TEXT_DETECTION);
		fullTextDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + FULL_TEXT_DETECTION);
		imageProperties = (Element) iaEl.selectSingleNode("//descendant-or-self::" + IMAGE_PROPERTIES);
		safeSearchDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::" + SAFE_SEARCH_DETECTION);
	}
	
	/**
	 * Returns null when there is no labels section, but an empty list when the section exists and
	 * has no label/description children.
	 */
	public List<String> getLabels(){
		if (labels == null) return null;
		List<String> toReturn = new ArrayList<String>();
		List<Node> labelList = labels.selectNodes(LABEL + '/' + DESCRIPTION);
		if (labelList != null){
			for (Node n : labelList){
				toReturn.add(n.getText());
			}
		}
		return toReturn;
	}
	
	/**
	 * Same contract as getLabels: null without a section, otherwise landmark descriptions in
	 * document order.
	 */
	public List<String> getLandmarks(){
		if (landmarkDetection == null) return null;
		List<String> toReturn = new ArrayList<String>();
		List<Node> labelList = landmarkDetection.selectNodes(LANDMARK + '/' + DESCRIPTION);
		if (labelList != null){
			for (Node n : labelList){
				toReturn.add(n.getText());
			}
		}
		return toReturn;
	}
	
	public String getTranscript(){
		if (transcript == null) return null;
		return transcript.getText();
	}
	
	/**
	 * Parses annot.toString() as JSON, so callers pass either a JSON string or an object whose
	 * toString yields JSON. The returned root still belongs to the temporary parsed document.
	 */
	private Element convertToXml(Object annot, String rootTagName, String elementName) throws DocumentException{
		JsonParser jsonParser = new JsonParser();
		JsonElement gsonObj = jsonParser.parse(annot.toString());
		GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
		gsonSerializer.setRootName(rootTagName);
		gsonSerializer.setElementName(elementName);
		gsonSerializer.setTypeHintsCompatibility(false);
		gsonSerializer.setTypeHintsEnabled(false);
		Document toReturn = DocumentHelper.parseText(gsonSerializer.write(gsonObj));
		return toReturn.getRootElement();
	}
	
	/**
	 * The element is created once; later calls append text to it, so adding "a" and then "b" gives
	 * "ab".
	 */
	public void addImagePath(String path){
		Element root = xmlDoc.getRootElement();
		if (imagePath == null){
			imagePath = DocumentHelper.createElement(IMAGE_PATH);
			root.add(imagePath);
		}
		if (path != null){
			imagePath.addText(path);
		}
	}
	
	/**
	 * Creates the transcript once and appends text on every call with non-null text.
	 */
	public void addTranscript(String fullText){
		Element root = xmlDoc.getRootElement();
		if (transcript == null){
			transcript = DocumentHelper.createElement(TRANSCRIPT);
			if (textDetection != null) {
				// dom4j's elements() list is backed by the root, so inserting at textDetection's
				// index shifts textDetection right and places the transcript directly before it.
				List siblings = root.elements();
				siblings.add(siblings.indexOf(textDetection), transcript);
			} else {
				root.add(transcript);
			}
		}
		if (fullText != null){
			transcript.addText(fullText);
		}
	}
	
	/**
	 * A null list returns without creating a section. Any other call creates a new section and
	 * repoints the field at it, and the section is attached before conversion, so a failed
	 * conversion leaves it empty.
	 */
	public void addFullTextAnnotations(List<AnnotationObj> annotList){
		if (annotList == null) return;
		Element root = xmlDoc.getRootElement();
		fullTextDetection = DocumentHelper.createElement(FULL_TEXT_DETECTION);
		root.add(fullTextDetection);
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Null properties are left out of the JSON, so they produce no XML elements.
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			String jsonInString = mapper.writeValueAsString(annotList);
			Element textNode = convertToXml(jsonInString, FULL_TEXT_DETECTION, ANNOTATION_OBJECT);
			// Each converted entry still has a parent in the temporary document and must be
			// detached before it can be added here.
			for (Object toAdd : textNode.elements(ANNOTATION_OBJECT)){
				fullTextDetection.add(((Element) toAdd).detach());
			}
			
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The section is created even when the list is null. A conversion failure prints the trace and
	 * skips only that annotation.
	 */
	public void addOcr(List<EntityAnnotation> ocrAnnotations){
		Element root = xmlDoc.getRootElement();
		
		if (textDetection == null){
			textDetection = DocumentHelper.createElement(TEXT_DETECTION);
			root.add(textDetection);
		}
		
		if (ocrAnnotations != null){
			for (EntityAnnotation label : ocrAnnotations){
				try {
					Element textNode = convertToXml(label, OCR_TEXT, VERTEX);
					// Only the first annotation can seed the transcript, because addTranscript
					// makes transcript non-null. For a list of [page, word1, word2], only the
					// page's description becomes the transcript.
					if (transcript == null){
						Element desc = (Element) textNode.selectSingleNode(DESCRIPTION);
						addTranscript(desc.getText());
					}
					textDetection.add(textNode);
				} catch (DocumentException e) {
					e.printStackTrace();
				}	
			}
		}
	}

	/**
	 * Entries are converted with LABEL as their tag and an empty element name. Failed entries are
	 * skipped.
	 */
	public void addLabels(List<EntityAnnotation> labelAnnotations){
		Element root = xmlDoc.getRootElement();
		
		if (labels == null){
			labels = DocumentHelper.createElement(LABELS);
			root.add(labels);
		}
		
		if (labelAnnotations != null){
			for (EntityAnnotation label : labelAnnotations){
				try {
					labels.add(convertToXml(label, LABEL, ""));
				} catch (DocumentException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Same pattern as addLabels, with each entry tagged LOGO and VERTEX passed as the element
	 * name.
	 */
	public void addLogos(List<EntityAnnotation> logoAnnotations){
		Element root = xmlDoc.getRootElement();
		
		if (logoDetection == null){
			logoDetection = DocumentHelper.createElement(LOGO_DETECTION);
			root.add(logoDetection);
		}
		
		if (logoAnnotations != null){
			for (EntityAnnotation label : logoAnnotations){
				try {
					logoDetection.add(convertToXml(label, LOGO, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Same pattern, with each entry tagged LANDMARK.
	 */
	public void addLandmarks(List<EntityAnnotation> landmarkAnnotations){
		Element root = xmlDoc.getRootElement();
		
		if (landmarkDetection == null){
			landmarkDetection = DocumentHelper.createElement(LANDMARK_DETECTION);
			root.add(landmarkDetection);
		}
		
		if (landmarkAnnotations != null){
			for (EntityAnnotation landmark : landmarkAnnotations){
				try {
					landmarkDetection.add(convertToXml(landmark, LANDMARK, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Same pattern for faces, with each FaceAnnotation converted under the FACE tag.
	 */
	public void addFaces(List<FaceAnnotation> faceAnnotations){
		Element root = xmlDoc.getRootElement();

		if (faceDetection == null){
			faceDetection = DocumentHelper.createElement(FACE_DETECTION);
			root.add(faceDetection);
		}
		
		if (faceAnnotations != null){
			for (FaceAnnotation face : faceAnnotations){
				try {
					faceDetection.add(convertToXml(face, FACE, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}	
			}
		}		
	}
	
	/**
	 * Has no create-once check: each call appends another section and repoints the field at the
	 * newest one.
	 */
	public void addImageProperties(ImageProperties imageProps){
		Element root = xmlDoc.getRootElement();
		
		try {
			imageProperties = convertToXml(imageProps, IMAGE_PROPERTIES, COLORINFO);
			root.add(imageProperties);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like addImageProperties, each call appends another section and repoints the field at the
	 * newest one.
	 */
	public void addSafeSearch(SafeSearchAnnotation safeSearch){
		Element root = xmlDoc.getRootElement();
		
		try {
			safeSearchDetection = convertToXml(safeSearch, SAFE_SEARCH_DETECTION, "");
			root.add(safeSearchDetection);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Converts each textDetection child from XML to JSON and then to an EntityAnnotation, skipping
	 * children that fail. Returns an empty list, not null, when there is no section.
	 */
	public List<EntityAnnotation> getEntityAnnotations(){
		List<EntityAnnotation> annotList = new ArrayList<EntityAnnotation>();
		
		if (textDetection != null){
			List<Element> children = textDetection.elements();
			
			if (children != null){
				Gson gson = new Gson();
				
				for (Element textElem : children){
					try {
						String jsonString = toJSON(textElem);
						EntityAnnotation eAnnot = gson.fromJson(jsonString, EntityAnnotation.class);
						annotList.add(eAnnot);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return annotList;
	}

	/**
	 * Returns "" for a null element. toString(1) indents the JSON by one space per level.
	 */
	private String toJSON(Element element){
		String toReturn = "";
		if (element == null) return toReturn;
		XMLSerializer xms = new XMLSerializer();
		xms.setSkipNamespaces( true );
		xms.setRemoveNamespacePrefixFromElements( true );
		JSONObject json = (JSONObject) xms.read(element.asXML());
		toReturn = json.toString(1);
		return toReturn;
	}
	
	/**
	 * Decodes every child of the full-text section. Unparseable children are printed and skipped,
	 * so the result can be shorter than the section.
	 */
	public List<AnnotationObj> getAnnotations(){
		List<AnnotationObj> annotList = new ArrayList<AnnotationObj>();
		if (fullTextDetection == null || fullTextDetection.elements() == null) return annotList;
		GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
        List<Element> annotElems = fullTextDetection.elements();
        for (Element annotEl : annotElems){
        	try {
        		JsonElement jsonEl = gsonSerializer.xmlToGson(annotEl.asXML());
        		annotList.add(new Gson().fromJson(jsonEl, AnnotationObj.class));
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        }
        return annotList;
	}
	
	/**
	 * Scans linearly, decoding children until the first tempId match. StringUtils.equals is
	 * null-safe, so a null tempId matches an entry whose tempId is null.
	 */
	public AnnotationObj getAnnotationById(String tempId){
		if (fullTextDetection == null || fullTextDetection.elements() == null) return null;
		GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
        List<Element> annotElems = fullTextDetection.elements();
        for (Element annotEl : annotElems){
        	try {
        		JsonElement jsonEl = gsonSerializer.xmlToGson(annotEl.asXML());
        		AnnotationObj aObj = new Gson().fromJson(jsonEl, AnnotationObj.class);
        		if (!StringUtils.equals(aObj.getTempId(), tempId))
        			continue;
        		return(aObj);
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        }
        return null;
	}
	
	/**
	 * Removes only the first match. Returning right after detach keeps the loop from continuing
	 * over the changed child list.
	 */
	public boolean deleteAnnotationById(String tempId){
		if (fullTextDetection == null || fullTextDetection.elements() == null) return false;
		GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
        List<Element> annotElems = fullTextDetection.elements();
        for (Element annotEl : annotElems){
        	try {
        		JsonElement jsonEl = gsonSerializer.xmlToGson(annotEl.asXML());
        		AnnotationObj aObj = new Gson().fromJson(jsonEl, AnnotationObj.class);
        		if (!StringUtils.equals(aObj.getTempId(), tempId))
        			continue;
        		
        		annotEl.detach();
        		return(true);
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        }
        return false;
	}
	
	/**
	 * Needs a full-text section, either loaded by the constructor or made by
	 * addFullTextAnnotations. The old entry is removed only when toSave carries the same tempId.
	 * For example, updateAnnotation("a", obj with tempId "b") keeps "a" and adds "b". A replaced
	 * entry moves to the end of the section.
	 */
	public void updateAnnotation(String tempId, AnnotationObj toSave){
		
		AnnotationObj existing = getAnnotationById(tempId);
		if (existing != null) {
			if (toSave.getTempId().equals(existing.getTempId())){
				deleteAnnotationById(existing.getTempId());
			}
		}
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		try {
			String jsonInString = mapper.writeValueAsString(toSave);
			// The root tag is ANNOTATION_OBJECT, so the appended element matches the entries
			// written by addFullTextAnnotations.
			Element textNode = convertToXml(jsonInString, ANNOTATION_OBJECT, ANNOTATION_OBJECT);
			fullTextDetection.add(textNode);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns whatever setFullTextAnnotation last stored, or null if it was never set.
	 */
	public TextAnnotation getFullTextAnnotation() {
		return fullTextAnnotation;
	}

	public void setFullTextAnnotation(TextAnnotation fullTextAnnotation) {
		this.fullTextAnnotation = fullTextAnnotation;
	}
}
