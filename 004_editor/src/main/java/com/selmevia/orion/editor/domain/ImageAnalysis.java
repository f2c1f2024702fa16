/*
 * Builds and reads an XML document, rooted at imageAnalysis, that records Google Cloud Vision
 * annotation results for one image. Each section (image path, transcript, labels, OCR text, logos,
 * landmarks, faces, image properties, safe search) is cached in an Element field. The no-argument
 * constructor starts an empty root, while the Document constructor looks up sections that already
 * exist. The add methods attach sections and append one child per annotation, each converted by
 * convertToXml from the annotation's JSON form, and the getters read text back from the cached
 * sections.
 */
package com.selmevia.orion.editor.domain;

import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.ImageProperties;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.util.GsonXmlSerializer;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ImageAnalysis extends BaseXMLDoc {

	public static final String IMAGEANALYSIS = "imageAnalysis";
	public static final String IMAGE_PATH = "imagePath";
	public static final String TRANSCRIPT = "transcript";

	/**
	 * Names of the section elements placed under the root. The Document constructor searches for
	 * these same names.
	 */
	public static final String LABELS = "labels";
	public static final String TEXT_DETECTION = "textDetection";
	public static final String LANDMARK_DETECTION = "landMarkDetection";
	public static final String FACE_DETECTION = "faceDetection";
	public static final String LOGO_DETECTION = "logoDetection";
	public static final String SAFE_SEARCH_DETECTION = "safeSearchDetection";
	public static final String IMAGE_PROPERTIES = "imageProperties";

	// Sub Elements
	public static final String LABEL = "label";
	public static final String OCR_TEXT = "text";
	public static final String LOGO = "logo";
	public static final String LANDMARK = "landmark";
	public static final String FACE = "face";

	/**
	 * Passed to the serializer as element names when annotations are converted: VERTEX for the
	 * OCR, logo, landmark and face sections, COLORINFO for image properties.
	 */
	public static final String VERTEX = "vertex";
	public static final String COLORS = "colors";
	public static final String COLORINFO = "colorInfo";
	public static final String COLOR = "color";

	public static final String PIXELFRACTION = "pixelFraction";
	public static final String SCORE = "score";

	public static final String DESCRIPTION = "description";

	public static final String TRANSCRIPT_DISPLAY = "Transcript";
	public static final String IMAGE_ANALYSIS_PREFIX = "IA_";

	/**
	 * Cached section elements. Each stays null until the Document constructor finds it or an add
	 * method creates it, and the getters return null for a section that is absent.
	 */
	private Element labels;
	private Element faceDetection;
	private Element landmarkDetection;
	private Element logoDetection;
	private Element textDetection;
	private Element imageProperties;
	private Element safeSearchDetection;
	private Element imagePath;
	private Element transcript;

	public ImageAnalysis() {
		xmlDoc = DocumentHelper.createDocument();
		xmlDoc.addElement(IMAGEANALYSIS);
	}

	public ImageAnalysis(Document iaEl) {
		xmlDoc = iaEl;
		// Each lookup takes the first element of that name anywhere in the document, so a nested
		// element with the same name also matches.
		imagePath = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ IMAGE_PATH);
		transcript = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ TRANSCRIPT);
		labels = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ LABELS);
		logoDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ LOGO_DETECTION);
		faceDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ FACE_DETECTION);
		landmarkDetection = (Element) iaEl
				.selectSingleNode("//descendant-or-self::"
						+ LANDMARK_DETECTION);
		textDetection = (Element) iaEl.selectSingleNode("//descendant-or-self::"
				+ TEXT_DETECTION);
		imageProperties = (Element) iaEl
				.selectSingleNode("//descendant-or-self::"
						+ IMAGE_PROPERTIES);
		safeSearchDetection = (Element) iaEl
				.selectSingleNode("//descendant-or-self::"
						+ SAFE_SEARCH_DETECTION);

	}

	public List<String> getLabels() {
		if (labels == null)
			return null;
		List<String> toReturn = new ArrayList<String>();
		// Collects the text of each label's description child in document order. An existing but
		// empty labels section yields an empty list rather than null.
		List<Node> labelList = labels.selectNodes("label/description");
		if (labelList != null) {
			for (Node n : labelList) {
				toReturn.add(n.getText());
			}
		}
		return toReturn;
	}

	public List<String> getLandmarks() {
		if (landmarkDetection == null)
			return null;
		List<String> toReturn = new ArrayList<String>();
		// Works like getLabels, reading each landmark's description child. An existing but empty
		// section yields an empty list.
		List<Node> labelList = landmarkDetection.selectNodes("landmark/description");
		if (labelList != null) {
			for (Node n : labelList) {
				toReturn.add(n.getText());
			}
		}
		return toReturn;
	}

	public String getTranscript() {
		if (transcript == null)
			return null;
		return transcript.getText();
	}

	private Element convertToXml(Object annot, String rootTagName,
			String elementName) throws DocumentException {
		JsonParser jsonParser = new JsonParser();
		// Parses the annotation's toString output as JSON and renders it to XML text with the
		// given root and element names and type hints turned off. It then parses that text back
		// with dom4j and returns its root element.
		JsonObject gsonObj = jsonParser.parse(annot.toString())
				.getAsJsonObject();
		GsonXmlSerializer gsonSerializer = new GsonXmlSerializer();
		gsonSerializer.setRootName(rootTagName);
		gsonSerializer.setElementName(elementName);
		gsonSerializer.setTypeHintsCompatibility(false);
		gsonSerializer.setTypeHintsEnabled(false);
		Document toReturn = DocumentHelper.parseText(gsonSerializer
				.write(gsonObj));
		return toReturn.getRootElement();
	}

	public void addImagePath(String path) {
		Element root = xmlDoc.getRootElement();
		// Reuses an existing element, and addText appends, so a second call adds its path after
		// the first instead of replacing it.
		if (imagePath == null) {
			imagePath = DocumentHelper.createElement(IMAGE_PATH);
			root.add(imagePath);
		}
		if (path != null) {
			imagePath.addText(path);
		}
	}

	public void addTranscript(String fullText) {
		Element root = xmlDoc.getRootElement();
		if (transcript == null) {
			transcript = DocumentHelper.createElement(TRANSCRIPT);
			if (textDetection != null) {
				// Order of elements, always make sure transcript appears before
				// OCR result.
				List siblings = root.elements();
				// dom4j's elements() list is backed by the root's content, so inserting into it
				// places transcript in the document just ahead of the OCR section. For example,
				// [imagePath, textDetection] becomes [imagePath, transcript, textDetection].
				siblings.add(siblings.indexOf(textDetection), transcript);
			} else {
				root.add(transcript);
			}
		}
		// Text is appended, so repeated calls concatenate onto the same transcript.
		if (fullText != null) {
			transcript.addText(fullText);
		}
	}

	public void addOcr(List<EntityAnnotation> ocrAnnotations) {
		Element root = xmlDoc.getRootElement();
		if (textDetection == null) {
			textDetection = DocumentHelper.createElement(TEXT_DETECTION);
			root.add(textDetection);
		}
		// A null list still leaves an empty section in place.
		if (ocrAnnotations != null) {
			for (EntityAnnotation label : ocrAnnotations) {
				try {
					Element textNode = convertToXml(label, OCR_TEXT, VERTEX);
					// Only the first converted OCR entry seeds the transcript, using its
					// description text. Once addTranscript has set the field, later entries skip
					// this step.
					if (transcript == null) {
						Element desc = (Element) textNode
								.selectSingleNode("description");
						addTranscript(desc.getText());
					}
					textDetection.add(textNode);
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addLabels(List<EntityAnnotation> labelAnnotations) {
		Element root = xmlDoc.getRootElement();
		if (labels == null) {
			labels = DocumentHelper.createElement(LABELS);
			root.add(labels);
		}
		if (labelAnnotations != null) {
			for (EntityAnnotation label : labelAnnotations) {
				try {
					labels.add(convertToXml(label, LABEL, ""));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addLogos(List<EntityAnnotation> logoAnnotations) {
		Element root = xmlDoc.getRootElement();
		if (logoDetection == null) {
			logoDetection = DocumentHelper.createElement(LOGO_DETECTION);
			root.add(logoDetection);
		}
		if (logoAnnotations != null) {
			for (EntityAnnotation label : logoAnnotations) {
				try {
					logoDetection
							.add(convertToXml(label, LOGO, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addLandmarks(List<EntityAnnotation> landmarkAnnotations) {
		Element root = xmlDoc.getRootElement();
		if (landmarkDetection == null) {
			landmarkDetection = DocumentHelper
					.createElement(LANDMARK_DETECTION);
			root.add(landmarkDetection);
		}
		if (landmarkAnnotations != null) {
			for (EntityAnnotation landmark : landmarkAnnotations) {
				try {
					landmarkDetection.add(convertToXml(landmark,
							LANDMARK, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addFaces(List<FaceAnnotation> faceAnnotations) {
		Element root = xmlDoc.getRootElement();
		if (faceDetection == null) {
			faceDetection = DocumentHelper.createElement(FACE_DETECTION);
			root.add(faceDetection);
		}
		if (faceAnnotations != null) {
			for (FaceAnnotation face : faceAnnotations) {
				try {
					faceDetection.add(convertToXml(face, FACE, VERTEX));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addImageProperties(ImageProperties imageProps) {
		Element root = xmlDoc.getRootElement();
		try {
			// Unlike the list sections, this one is not reused: each call appends a new section
			// and repoints the field at it, so two calls leave two sections.
			imageProperties = convertToXml(imageProps, IMAGE_PROPERTIES,
					COLORINFO);
			root.add(imageProperties);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	public void addSafeSearch(SafeSearchAnnotation safeSearch) {
		Element root = xmlDoc.getRootElement();
		try {
			// Like image properties, every call appends a fresh safe search section rather than
			// reusing one.
			safeSearchDetection = convertToXml(safeSearch,
					SAFE_SEARCH_DETECTION, "");
			root.add(safeSearchDetection);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

}
