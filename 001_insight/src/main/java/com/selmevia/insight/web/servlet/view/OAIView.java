/*
 * Renders an OAI-PMH 2.0 XML response from a Spring model. renderMergedOutputModel builds a dom4j
 * document with the protocol envelope and an echo of the request. It then adds either an error
 * element or the body for the verb held in the model, and streams the document to the servlet
 * writer through OaiXMLWriter. Record and identifier verbs read results, collections, a timestamp
 * map and field mappings from the model, and the small getters turn absent or mistyped entries
 * into null, "", -1 or a null map. Helpers find a result's collection by id prefix, normalise
 * datestamps, pick thumbnail URLs for extra Dublin Core identifiers and make field names usable as
 * element names.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.core.xml.OaiXMLWriter;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.controller.OAIController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Model keys read: verb, error, metadataPrefix, the Identify fields, collections, sets, results,
 * timeMap, additionalIdentifiers, fieldMappings, nextToken, totalNumberOfResults and offset.
 */
public class OAIView extends AbstractView {
	
	/**
	 * Each name becomes an attribute of the request element, in this order, only when the model
	 * holds a value under it.
	 */
	String[] REQUEST_PARAMS = new String[] {"verb","identifier","set","from","until","metadataPrefix","resumptionToken"};
	/**
	 * Written as children of Identify in this order, and an absent or empty model value is left
	 * out.
	 */
	String[] IDENTITYFIELDS = new String[] { "repositoryName",
			"baseURL", "protocolVersion", "adminEmail", "earliestDatestamp", "deletedRecord",
			"granularity", "description" };
	/**
	 * Each of these characters becomes an underscore in native-format element names, e.g.
	 * "Date.Created" becomes "Date_Created".
	 */
	char[] XMLRESERVEDCHARACTERS = new char[] { '-', ':', '.', '(', ')', '<', '>', '/', '{', '}' , '[' , ']' };
	/**
	 * Cache filled by getStandardMap, keyed by collection id; once an entry is stored,
	 * getStandardMap returns it without rebuilding it.
	 */
	protected HashMap<String, Map> collectionStandardMap = new HashMap();
	public OAIView() {
		setContentType("text/xml;charset=UTF-8");
	}
	protected void renderMergedOutputModel(Map model,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		DocumentFactory documentFactory = new DocumentFactory();
		Namespace ns = documentFactory.createNamespace("",
				"http://www.openarchives.org/OAI/2.0/");
		// Root OAI-PMH element in the OAI 2.0 default namespace, with xsi:schemaLocation pointing
		// at the OAI-PMH schema.
		Element root = documentFactory.createElement(QName.get("OAI-PMH", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation", "xsi",
				"http://www.w3.org/2001/XMLSchema-instance"),
				"http://www.openarchives.org/OAI/2.0/ http://www.openarchives.org/OAI/2.0/OAI-PMH.xsd");
		root.addElement("responseDate").setText(formatDate(new Date()));
		Document d = org.dom4j.DocumentHelper.createDocument(root);
		d.setXMLEncoding("UTF-8");
		Element req = root.addElement("request");
		for (String param : REQUEST_PARAMS) {
			if (model.get(param) != null) {
				req.addAttribute(param, getString(model,param));
			}
		}
	
		req.setText(request.getScheme()+
				"://"+request.getServerName()+	(request.getServerPort()==80?"":":"+request.getServerPort())+request.getRequestURI());
		// getString gives null for an absent key and "" for a non-String value, so the error
		// branch runs only for a non-empty String.
		String errType = getString(model, "error");
		String prefix = getString(model, "metadataPrefix");
		String verb = getString(model, "verb");
		List<MediaCollection> collections = getCollections(model);
		getMediaFieldRelations(model);
		// An error code becomes both the element text and its code attribute, and no verb body is
		// written.
		if (errType!=null && errType.length() != 0) {
			Element err = root.addElement("error");
			err.setText(errType);
			err.addAttribute("code", errType);
			logger.info("error:"+errType+" verb:"+verb+" prefix:"+prefix);
		} else {
			// Element named after the verb, e.g. <ListRecords>, so verb must be non-null here; the
			// branches below are separate tests on the exact name or a substring.
			Element v = root.addElement(verb);
			if (verb.equals("Identify")) {
				for (String fld : IDENTITYFIELDS) {
					String res = getString(model, fld);
					if (res != null && res.length() > 0)
						v.addElement(fld).setText(res);
				}
			}
			// One format per collection, with its abbreviated name as prefix and schema and
			// namespace URLs under the web app path, then the fixed oai_dc format last.
			if (verb.equals("ListMetadataFormats")) {
				for (MediaCollection mc : collections) {
					Element f = v.addElement("metadataFormat");
					f.addElement("metadataPrefix").setText(mc.getAbbreviatedName());
					f.addElement("schema").setText(ParameterManager.getWebAppServletContext(request)+"/schema/"+mc.getAbbreviatedName()+"/oai_schema.xsd");
					f.addElement("metadataNamespace").setText(ParameterManager.getWebAppContext(request)+"/schema/"+mc.getAbbreviatedName()+"/");
				}
				Element f = v.addElement("metadataFormat");
				f.addElement("metadataPrefix").setText("oai_dc");
				f.addElement("schema").setText("http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
				f.addElement("metadataNamespace").setText("http://www.openarchives.org/OAI/2.0/oai_dc/");				
			}
			if (verb.equals("ListSets")) {
				Object sets_ = model.get("sets");
				// Only an ArrayList under "sets" is listed, and any other type leaves ListSets
				// empty; every entry is cast to MediaCollection.
				if (sets_ instanceof ArrayList) {
					List sets = (ArrayList) sets_;
					for (Object mc_ : sets) {
						MediaCollection mc = (MediaCollection)mc_;
						Element set = v.addElement("set");
						if (mc.getId()!=null) {
							set.addElement("setSpec").setText(mc.getId());
						}
						
						if (mc.getCollectionName()!=null)
							set.addElement("setName").setText(mc.getCollectionName());
						// The set description is an oai_dc block with the collection URL,
						// introduction text, language and rights, each written only when non-null.
						Element oaidc = set.addElement("setDescription");
						oaidc = initOAIDCElement(oaidc);
						if (mc.getId()!=null) {
							oaidc.addElement("dc:identifier").setText(ParameterManager.getWebAppServletContext(request)+"/"+mc.getId());
						}
						if (mc.getExtendedCollectionProperties().getIntroductionText()!=null)
							oaidc.addElement("dc:description").setText(mc.getExtendedCollectionProperties().getIntroductionText());
						if (mc.getLanguageCode()!=null)
							oaidc.addElement("dc:language").setText(mc.getLanguageCode());
						if (mc.getCopyrightStatement()!=null)
							oaidc.addElement("dc:rights").setText(mc.getCopyrightStatement());
					}
				}
			}
			// Matches GetRecord, ListRecords and ListIdentifiers; only the Record verbs wrap each
			// header in a record and add metadata.
			if (verb.contains("Record") || verb.contains("Identifier")) {
				Object results_ = model.get("results");
				HashMap<String, String> timeMap = getMap(model, "timeMap");
				if (results_ instanceof List) {
					for (Object res_ : (List)results_) {	
						// For ListIdentifiers the headers go straight under the verb element.
						Element rt = v;
						if (verb.contains("Record"))
							rt = v.addElement("record");
						if (res_ instanceof MediaResult) {
							MediaResult res = (MediaResult)res_;
							
							Element header = rt.addElement("header");
							// A Media takes the address of its own collection, and a Lucene hit
							// takes it from the collection list by the collection id in its media
							// id; any other type keeps "", which gives "oai::<id>".
							String serverAddress = "";
							if (res instanceof Media) {
								Media m = (Media)res;
								serverAddress = m.getCollection().getServerAddress();
							} else if (res instanceof LuceneMediaResult){
								LuceneMediaResult lmr = (LuceneMediaResult)res;
								serverAddress = MediaCollectionUtils.getServerAddressFromList(collections, InsightCoreUtils.getCollectionIdFromLunaMediaId(lmr.getId()));
							}

							header.addElement("identifier").setText("oai:"+serverAddress+":"+res.getIdentity().toString());
							// A value matching OAIController.DATE_PATTERNS is used as it is, and
							// anything else is read as epoch milliseconds; a null or non-numeric
							// value falls back to the epoch itself.
							String date = timeMap.get(res.getIdentity().toString());
							if (!isValidDate(date))
								date = formatDate(date);
							header.addElement("datestamp").setText(date);
							// The collection whose id plus "~" prefixes the identity;
							// findIdInCollection returns null otherwise, so every result must
							// belong to a listed collection.
							header.addElement("setSpec").setText(findIdInCollection(res.getIdentity().toString(), collections).getId());
							if (verb.contains("Record")) {	
								rt = rt.addElement("metadata");
								// A comma list such as "detailview, size3", whose entries are
								// trimmed before use.
								String idStr = getString(model, "additionalIdentifiers");
								String [] additionalIdentifiers = null;
								if (prefix.equals("oai_dc")) {
									Element oaidc = initOAIDCElement(rt);

									// Any exception here, such as a null list or a non-numeric
									// size, silently ends identifier output for this record, but
									// the mapped Dublin Core fields below are still written.
									try {									
										additionalIdentifiers = idStr.split(",");
										for(int j=0;j<additionalIdentifiers.length;j++) {
											additionalIdentifiers[j] = StringUtils.trim(additionalIdentifiers[j]);
										}
										for(int i=0;i<additionalIdentifiers.length;i++) {
											// "detailview" gives the detail page URL; other
											// entries go through getSize, so "size3" gives the
											// best thumbnail at size 3 or smaller.
											if(additionalIdentifiers[i].equalsIgnoreCase("detailview"))	{
												oaidc.addElement("dc:identifier").setText(ParameterManager.getWebAppServletContext(request)+"/detail/"+res.getIdentity().toString());
											} else {
												int size = getSize(additionalIdentifiers[i]);
												oaidc.addElement("dc:identifier").setText(getMaxAvailableThumbnailUrl(res, size));											
											}
										}
									} catch (Exception e) {}
									// Maps each Dublin Core field name to source field names for
									// the record's collection, and every matching value becomes
									// one dc:<name> element, in the map's key order.
									Map<String, List<String>> fieldMappings = getOrderedStandardMap(res,model);
									if (fieldMappings != null) {
										Set st = fieldMappings.keySet();
										Iterator itr = st.iterator();
										while (itr.hasNext()) {
											String dcField = (String)itr.next();
											List mappedFields = fieldMappings.get(dcField.toLowerCase());
											for (Object fld : mappedFields) {
												ArrayList<String> toAdd = getFieldValues(res.getFieldValues(),(String)fld);
												for (String fv : toAdd)
													if (fv != null)
														oaidc.addElement("dc:"+dcField.toLowerCase()).setText(fv);
											}
											
										}
										
									}
									// Skips native-format output for this oai_dc record and moves
									// on to the next result.
									continue;
								} 			
					
								
								// Any other prefix writes the native format: an object element in
								// a namespace built from the request and the collection's
								// abbreviated name, with one child per field value.
								MediaCollection mc = findIdInCollection(res.getIdentity().toString(), collections);
								Element meta_ = initLunalement(rt, request, mc.getAbbreviatedName());
								for(MediaFieldValue mfv : res.getFieldValues()) {
								
									if(mfv.getField()!=null) {

										String fieldName = mfv.getField().getFieldName();
										if(fieldName != null) {
											// A suffix starting at "]|#" is cut off, so
											// "Title]|#2" becomes "Title"; a marker at index 0 is
											// kept.
											if(fieldName.indexOf("]|#") > 0) {
												fieldName = fieldName.substring(0, fieldName.indexOf("]|#"));
											}
										} else {
											continue;
										}

										meta_.addElement(escapedXMLReservedChar(fieldName)).setText(mfv.getValue().toString());
									}									
								}
							}
						}
					}
					// nextToken defaults to "", and an absent total or offset becomes -1. A token
					// is written only for non-Get verbs with more than one result in total: 250
					// results at offset 100 with token "t" give completeListSize="250"
					// cursor="100" and the text "t".
					String nt = getString(model, "nextToken");
					long ls = getLong(model, "totalNumberOfResults");
					int os = getInteger(model, "offset");
					if (nt==null)
						nt="";

					if (!(ls <=1 || verb.contains("Get")))
						v.addElement("resumptionToken").addAttribute("completeListSize", Long.valueOf(ls).toString()).addAttribute("cursor", Integer.valueOf(os).toString()).setText(nt);
				}
			}
		}
		// Pretty-printed output; IO and encoding errors are only printed, which leaves the
		// response as far as it was written.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF8");
		try {
			response.setContentType("text/xml; charset=UTF-8");
			OaiXMLWriter writer = new OaiXMLWriter(response.getWriter(), format);
			writer.write(d);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Returns the first collection whose id followed by "~" prefixes id, so collection "ABC"
	 * matches "ABC~1~1"; returns null when none matches.
	 */
	MediaCollection findIdInCollection(String id, List<MediaCollection> mcs) {
		for (MediaCollection mc : mcs)
			if (id.startsWith(mc.getId()+"~"))
				return mc;
		return null;
	}
	/**
	 * Keeps only the MediaCollection entries of an ArrayList under "collections", and gives an
	 * empty list when the key is absent or of another type.
	 */
	List<MediaCollection> getCollections(Map model) {
		List<MediaCollection> colls = new ArrayList();
		Object collections_ = model.get("collections");
		if (collections_ instanceof ArrayList) {
			List collections = (ArrayList) collections_;
			for (Object mc_ : collections) {
				if (mc_ instanceof MediaCollection) {
					colls.add((MediaCollection)mc_);
				}
			}
		}
		return colls;
	}
	/**
	 * Same filtering as getCollections, applied to "mediaFieldRelations".
	 */
	List<MediaFieldRelation> getMediaFieldRelations(Map model) {
		List<MediaFieldRelation> mfrs = new ArrayList();
		Object mediaFieldRelations_ = model.get("mediaFieldRelations");
		if (mediaFieldRelations_ instanceof ArrayList) {
			List mediaFieldRelations = (ArrayList) mediaFieldRelations_;
			for (Object mfr_ : mediaFieldRelations) {
				if (mfr_ instanceof MediaFieldRelation) {
					mfrs.add((MediaFieldRelation)mfr_);
				}
			}
		}
		return mfrs;
	}
	/**
	 * Every value whose field name equals fieldName, ignoring case, in list order; each value is
	 * cast to String.
	 */
	private ArrayList<String> getFieldValues(List<MediaFieldValue> mfvs, String fieldName) {
		ArrayList<String> toReturn = new ArrayList<String>();
		for(MediaFieldValue mfv : mfvs) {
			if(StringUtils.equalsIgnoreCase(mfv.getField().getFieldName(), fieldName)) {
				toReturn.add((String)mfv.getValue());
			}
		}
		return toReturn;
		
	}
	/**
	 * For the collection id taken from the result's identity, builds once an insertion-ordered map
	 * from destination field to the source field names of relations whose source standard id
	 * matches ignoring case. Repeated destinations collect several source names.
	 */
	Map<String, List> getStandardMap(MediaResult result, List<MediaFieldRelation> mediaFieldRelations)
	{
		String standardName = InsightCoreUtils.getCollectionIdFromLunaMediaId((String)result.getIdentity());
		if(!collectionStandardMap.containsKey(standardName)) {
			LinkedHashMap<String, List<String>> standardFieldMap = new LinkedHashMap<String, List<String>>();
			for(MediaFieldRelation mfr : mediaFieldRelations) {
				if(StringUtils.equalsIgnoreCase(mfr.getSourceStandardId(), standardName)) {
					List<String> fieldNames;
					if(!standardFieldMap.containsKey(mfr.getDestFieldName())) {
						fieldNames = new ArrayList<String>();
					} else {
						fieldNames = standardFieldMap.get(mfr.getDestFieldName());
					}		
					fieldNames.add(mfr.getSourceFieldName());
					standardFieldMap.put(mfr.getDestFieldName(), fieldNames);
				}			
			}
			collectionStandardMap.put(standardName, standardFieldMap);
		}
		return collectionStandardMap.get(standardName);
	
	}
	/**
	 * Gives null when the collection has no entry; the model must hold "fieldMappings".
	 */
	private Map<String, List<String>> getOrderedStandardMap(MediaResult result, Map model){
		String standardName = InsightCoreUtils.getCollectionIdFromLunaMediaId((String)result.getIdentity());
		Map<String, Map<String, List<String>>> fieldMappings = (Map<String, Map<String, List<String>>>)model.get("fieldMappings");
		return fieldMappings.get(standardName);
		
	}
	/**
	 * The Z is literal text, and the time is in the JVM default zone; a new formatter is made on
	 * each call, so no SimpleDateFormat instance is shared.
	 */
	private String formatDate(Date date) {
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		return formatter.format(date);
	}
	/**
	 * Reads the string as epoch milliseconds, so "1000" gives one second after the epoch; null or
	 * non-numeric input gives the epoch.
	 */
	private String formatDate(String date) {
		try {
			return formatDate(new Date(Long.parseLong(date)));
		} catch (Exception e) {}
		return formatDate(new Date(0));
	}
	/**
	 * True only when DateUtils parses the string with one of OAIController.DATE_PATTERNS; null
	 * gives false.
	 */
	private boolean isValidDate(String date) {
		try {
			DateUtils.parseDate(date, OAIController.DATE_PATTERNS);			
		} catch (Exception pe) {
			return false;
		}
		return true;
	}
	private String getString(Map model, String string) {
		try {
			return (String) model.get(string);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * An absent key or a non-Integer value gives -1, because unboxing null or a failed cast throws
	 * and is caught.
	 */
	private int getInteger(Map model, String string) {
		try {
			return (Integer) model.get(string);
		} catch (Exception e) {
			return -1;
		}
	}
	private long getLong(Map model, String string) {
		try {
			return (Long) model.get(string);
		} catch (Exception e) {
			return -1;
		}
	}
	/**
	 * An absent key gives null, and a value that is not a HashMap also gives null.
	 */
	private HashMap getMap(Map model, String string) {
		try {
			return (HashMap) model.get(string);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Adds the oai_dc:dc container with the dc and xsi namespaces and the oai_dc schemaLocation,
	 * and returns it so dc:* fields go inside.
	 */
	private Element initOAIDCElement(Element oaidc_) {
		Element oaidc = oaidc_.addElement("oai_dc:dc"
				, "http://www.openarchives.org/OAI/2.0/oai_dc/");
		oaidc.add(Namespace.get("dc", "http://purl.org/dc/elements/1.1/"));
		oaidc.addNamespace("xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		oaidc.addAttribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		oaidc.addAttribute(
						QName.get("schemaLocation", "xsi",
								"http://www.w3.org/2001/XMLSchema-instance"),
						"http://www.openarchives.org/OAI/2.0/oai_dc/ http://www.openarchives.org/OAI/2.0/oai_dc.xsd");
		return oaidc;
	}
	/**
	 * The namespace URI is scheme, host, port (left out for 80), servlet path, then
	 * "/scheme/<name>/".
	 */
	private Element initLunalement(Element luna_,
			HttpServletRequest request, String name) {
		return luna_.addElement("object"
				, request.getScheme()
				+ "://"
				+ request.getServerName()
				+ (request.getServerPort() == 80 ? "" : ":"
						+ request.getServerPort()) + request.getServletPath()
						+ "/scheme/" + name + "/");
	}
    private String escapedXMLReservedChar(String str) {    	

        String toReturn = str; 

        for(char symbol:XMLRESERVEDCHARACTERS) {
        	toReturn = toReturn.replace(symbol, '_');
        }
        return toReturn;

    }
	
	
	/**
	 * Starts at the requested size and, while the URL is null, falls back only to smaller sizes:
	 * for 3 with no size-3 URL it tries 2, then 1, then 0. A size of -1 acts like 3, because the
	 * size-3 test also fires while the result is null. With no URL at all the result is "", then
	 * the listed parameters are stripped.
	 */
	private String getMaxAvailableThumbnailUrl(MediaResult mr, int requestedSize ) {
		String toReturn = null;
		if(requestedSize == 4) {
			toReturn = mr.getUrlSize4();
		}
		
		if(toReturn == null || requestedSize == 3) {
			toReturn = mr.getUrlSize3();
		}
		
		if(toReturn == null || requestedSize == 2) {
			toReturn = mr.getUrlSize2();
		}
		
		if(toReturn == null || requestedSize == 1) {
			toReturn = mr.getUrlSize1();
		}
		
		if(toReturn == null || requestedSize == 0) {
			toReturn = mr.getUrlSize0();
		}

		if (toReturn == null) {
			toReturn="";
		}

		toReturn = stripParametersFromThumbnailUrl(toReturn);
		return toReturn;
		
	}
	private String stripParametersFromThumbnailUrl(String url) {
		String[] thumbUrlParameters = new String[]{"userid", "username", "usergroup", "profileid", "servertype", "resolution", "cid", "lunaCollectionId", "vcid"};

		if (url!=null)
			url = UrlUtils.stripParameters(url, thumbUrlParameters);

		return url;
		
	}
	/**
	 * Reads the number after the first four characters of a string that contains "size" in any
	 * case, capped at 4, so "size7" gives 4; other strings give -1, and a non-numeric rest throws
	 * NumberFormatException.
	 */
	private int getSize(String sizeString) {
		if (sizeString!=null && StringUtils.containsIgnoreCase(sizeString, "size")) {
			int size = Integer.valueOf(StringUtils.substring(sizeString, 4));
			return Math.min(size, 4);
		}
		return -1;
	}

}
