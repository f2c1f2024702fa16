/*
 * Static dom4j helpers for the editor's collection schemas, templates and records. They build
 * skeleton schema and template documents, replace metadata elements at fixed child positions, and
 * render that metadata as an HTML block. They also hash strings, elements, documents and files as
 * Base64 MD5 after stripping comments and identifying parts, and compare records by their cleaned
 * printed XML. Other helpers split and join "~"-separated identifiers, format timestamps in UTC,
 * and pick the first free collection id by checking the collection service and the filesystem.
 * Most methods are static and share only the synchronized date formatter.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class CollectionTools {
	
	public CollectionTools() {
		
	}
	
	//identifier constants
	public static final String TRIPLET_SEPARATOR = "~";
	
	//schema info constants
	public static final String CREATED_DATE = "createdDate";
	public static final String CREATOR = "creator";
	public static final String LAST_MOD_DATE = "lastModDate";
	public static final String LAST_MOD_BY = "lastModBy";
	public static final String VERSION = "version";
	
	public static final String CREATED_DATE_DISPLAY = "Created Date";
	public static final String CREATOR_DISPLAY = "Owner";
	public static final String LAST_MOD_DATE_DISPLAY = "Last Modified Date";
	public static final String LAST_MOD_BY_DISPLAY = "Last Modified By";
	public static final String VERSION_DISPLAY = "Version";
	
	//regex for parsing record/media id, record id and media id
	public static final Pattern identifierPattern = Pattern.compile
			("(.+)"+ TRIPLET_SEPARATOR + "(.+)"+TRIPLET_SEPARATOR+"(.+)"+
							TRIPLET_SEPARATOR+"(.*)"+TRIPLET_SEPARATOR+"(.*)");

	/**
	 * Builds a media identifier from the collection id, record id and media id.
	 * @param lunaCollId
	 * @param recordId
	 * @param mediaId
	 * @return
	 */
	public static String constructLunaMediaId(LunaCollectionId lunaCollId, String recordId, String mediaId) {
		// Null record or media ids become empty strings so the two trailing separators are always
		// present. For example, record "r1" with a null media id gives the collection text
		// followed by "~r1~".
		if(recordId == null)
			recordId = "";
		if(mediaId == null)
			mediaId = "";
		return lunaCollId.toString()+TRIPLET_SEPARATOR+recordId+
				TRIPLET_SEPARATOR+mediaId;
	}

	//regex for parsing authority id, collection id and record id. Not context aware
	public static final Pattern authorityIdentifierPattern = Pattern.compile
			("(.+)"+ TRIPLET_SEPARATOR + "(.+)"+TRIPLET_SEPARATOR+"(.+)"+
							TRIPLET_SEPARATOR+"(.*)");
	
	public static String constructAuthorityId(LunaCollectionId lunaCollId, String recordId) {
		// A null record id yields null rather than a collection id with a dangling separator.
		if(recordId == null)
			return null;		
		return lunaCollId.toString()+TRIPLET_SEPARATOR+recordId;
	}

	//helper methods for cloning templates
	public static void setTemplateDescription(Document d, String description) {
		// An empty description leaves any existing description untouched.
		if(d == null || StringUtils.isEmpty(description)) return;
		Element entity = (Element)d.selectSingleNode("//descendant-or-self::entities/entity");
		List<Element> elements = entity.elements();
		// The "//" path searches from the document root, so this finds the first description
		// anywhere in the document, and remove only detaches it when it is a direct child of
		// entity.
		Element desc = (Element)entity.selectSingleNode("//descendant-or-self::description");
		if (desc!=null)
			entity.remove(desc);
		Element newDesc = new DefaultElement("description");
		// The escaped form is stored as text, so "A & B" is held as "A &amp; B".
		newDesc.setText((description==null)?"":StringEscapeUtils.escapeXml(description));
		entity = (Element)d.selectSingleNode("//descendant-or-self::entities/entity");
		elements = entity.elements();
		// The list from elements() is backed by the entity, so inserting at index 1 makes the
		// description its second child element. In a template from createNewTemplate the order
		// display_name, is_primary, description, field becomes display_name, description,
		// is_primary, field.
		elements.add(1, newDesc);
	}

	/**
	 * The new element is inserted at root index 2 after the old one is detached. In a template
	 * built by createNewTemplate, removal gives version, creator, lastModBy, lastModDate, and the
	 * insert restores version, creator, createdDate, lastModBy. A null saved date stamps the
	 * current UTC time.
	 */
	public static void setSchemaCreatedDate(Document d, String savedCreatedDate) {
		if(d==null) return;
		//remove existing created date.
		Element createdDate = (Element)d.selectSingleNode("//descendant-or-self::createdDate");
		if(createdDate != null)
			createdDate.detach();
		//insert created date
		Element root = d.getRootElement();
		List<Element> elements = root.elements();
		createdDate = new DefaultElement("createdDate");
		createdDate.setText( (savedCreatedDate == null) ?  formatDate() : savedCreatedDate);
		elements.add(2, createdDate);
	}

	/**
	 * Inserts at root index 1, just after version in template layouts. On a template from
	 * getFullTemplateDoc this gives version, creator, createdDate, lastModDate. It assumes the
	 * root already has at least one child element.
	 */
	public static void setSchemaCreator(Document d, String username) {
		if(d == null || StringUtils.isEmpty(username))
			return;
		Element creator = (Element)d.selectSingleNode("//descendant-or-self::creator");
		if(creator != null)
			creator.detach();
		//set creator
		Element root = d.getRootElement();
		List<Element> elements = root.elements();
		creator = new DefaultElement("creator");
		creator.setText(username.toString());
		elements.add(1, creator);
	}

	/**
	 * Inserts at root index 3. On a template from getFullTemplateDoc, calling setSchemaCreator
	 * first and then this gives version, creator, createdDate, lastModBy, lastModDate, so the call
	 * order matters for the fixed indices.
	 */
	public static void setSchemaModBy(Document d, String username) {
		if(d == null || StringUtils.isEmpty(username))
			return;
		Element creator = (Element)d.selectSingleNode("//descendant-or-self::lastModBy");
		if(creator != null)
			creator.detach();
		//set lastModBy
		Element root = d.getRootElement();
		List<Element> elements = root.elements();
		creator = new DefaultElement("lastModBy");
		creator.setText(username.toString());
		elements.add(3, creator);
	}

	/**
	 * Creates a skeleton schema document
	 * @param lunaCollectionId
	 * @return
	 */
	public static Document createNewSchema(LunaCollectionId lunaCollectionId){

		// create new document
		DocumentFactory documentFactory = new DocumentFactory();
		// The root is created in the "p" prefixed namespace and carries an xsi:schemaLocation
		// attribute; the children then follow in the order id, createdDate, lastModDate, version,
		// collectionInfo, entities.
		Namespace ns = documentFactory.createNamespace("p", "http://www.selmevia.com/xsd");
		Element root = documentFactory.createElement(QName.get("collection", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
							"http://www.selmevia.com/xsd http://www.selmevia.com/xsd/catalog-template-1.0.xsd");

		// add info
		root.addElement("id").setText(lunaCollectionId.toString());
		root.addElement("createdDate").setText(formatDate());
		root.addElement("lastModDate").setText(formatDate());
		root.addElement("version").setText("1");

		// create the collection info
		Element collectionInfo = DocumentHelper.createElement("collectionInfo");
		// validateSchema later compares the collectionId and institutionId written here against a
		// LunaCollectionId.
		collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
		collectionInfo.addElement("collectionId").setText(lunaCollectionId.getCollectionId());
		collectionInfo.addElement("institutionId").setText(lunaCollectionId.getInstitutionId());
		root.add(collectionInfo);

		// create template
		root.addElement("entities");

		// add everything to document
		Document d = DocumentHelper.createDocument(root);
		d.setXMLEncoding("UTF-8");

		return d;
	}

	/**
	 * Returns the display-ready schema metadata
	 * @param d
	 * @return
	 */
	public static String getXmlInfo(Document d){
		// Because toReturn already holds the opening div, the isNotBlank checks below are always
		// true. Every field after the opening tag is therefore preceded by a line break, and
		// fields with blank values are skipped entirely.
		String toReturn =  "<div style='text-align:left;'>";
		if(StringUtils.isNotBlank(getCreator(d)))
			toReturn += "<b>" + CREATOR_DISPLAY + ":</b><br/>" + getCreator(d);
		if(StringUtils.isNotBlank(getCreatedDate(d)))
			toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>":"") + "<b>" + CREATED_DATE_DISPLAY + ":</b><br/>" + getCreatedDate(d);
		if(StringUtils.isNotBlank(getLastModBy(d)))
			toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>":"") + "<b>" + LAST_MOD_BY_DISPLAY + ":</b><br/>" + getLastModBy(d);
		if(StringUtils.isNotBlank(getLastModDate(d)))
			toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>":"") + "<b>" + LAST_MOD_DATE_DISPLAY + ":</b><br/>" + getLastModDate(d);
		if(StringUtils.isNotBlank(getVersion(d)))
			toReturn += (StringUtils.isNotBlank(toReturn) ? "<br/>":"") + "<b>" + VERSION_DISPLAY + ":</b><br/>" + getVersion(d);
		toReturn += "</div>";
		return toReturn;
	}

	/**
	 * Each metadata getter returns the text of the first element with that name anywhere in the
	 * document, or "" when none exists.
	 */
	public static String getCreatedDate(Document d){
		Element e = (Element)d.selectSingleNode("//descendant-or-self::createdDate");
		return (e==null?"":e.getText());
	}

	public static String getCreator(Document d){
		Element e = (Element)d.selectSingleNode("//descendant-or-self::creator");
		return (e==null?"":e.getText());
	}

	public static String getLastModDate(Document d){
		Element e = (Element)d.selectSingleNode("//descendant-or-self::lastModDate");
		return (e==null?"":e.getText());
	}

	public static String getLastModBy(Document d){
		Element e = (Element)d.selectSingleNode("//descendant-or-self::lastModBy");
		return (e==null?"":e.getText());
	}

	public static String getVersion(Document d){
		Element e = (Element)d.selectSingleNode("//descendant-or-self::version");
		return (e==null?"":e.getText());
	}

	/**
	 * Creates a skeleton template document
	 * @param templateName
	 * @param templateDescription
	 * @param username
	 * @return
	 */
	public static Document createNewTemplate(String templateName, String templateDescription, String username){

		// create new document
		DocumentFactory documentFactory = new DocumentFactory();
		// The metadata children are added in the order version, creator, createdDate, lastModBy,
		// lastModDate. The fixed insert indices in the setSchema methods reproduce this order.
		Namespace ns = documentFactory.createNamespace("p", "http://www.selmevia.com/xsd");
		Element root = documentFactory.createElement(QName.get("template", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
							"http://www.selmevia.com/xsd http://www.selmevia.com/xsd/catalog-template-1.0.xsd");

		//add version, info
		root.addElement("version").setText("1");
		root.addElement("creator").setText(username);
		root.addElement("createdDate").setText(formatDate());
		root.addElement("lastModBy").setText(username);
		root.addElement("lastModDate").setText(formatDate());

		// create template
		Element entities = DocumentHelper.createElement("entities");
		Element entity = DocumentHelper.createElement("entity");
		// The name attribute uses the cleaned name while display_name keeps the escaped original
		// text.
		entity.addAttribute("eType", Template.entityType.Record.toString());
		entity.addAttribute("name", Template.cleanName(templateName));
		entity.addElement("display_name").setText(StringEscapeUtils.escapeXml(templateName));
		entity.addElement("is_primary").setText("true");
		entity.addElement("description").setText( (templateDescription==null) ? "" : StringEscapeUtils.escapeXml(templateDescription));

		// create default fields
		Element field = DocumentHelper.createElement("field");
		field.addAttribute("fType", Template.fieldType.STRING.toString());
		field.addAttribute("name", "filename");
		field.addAttribute("order", "1");
		field.addElement("display").setText("true");
		field.addElement("display_name").setText("Filename");
		field.addElement("is_required").setText("false");
		field.addElement("searchable").setText("true");
		field.addElement("sortable").setText("true");
		field.addElement("text_box_type").setText(Template.textBoxType.SINGLE.toString());
		entity.add(field);

		entities.add(entity);
		root.add(entities);

		// add everything to document
		Document d = DocumentHelper.createDocument(root);
		d.setXMLEncoding("UTF-8");

		return d;
	}

	/**
	 * Creates the full template document.  Assumes the entities have already been created.
	 * For clone facility.
	 * @param entities
	 * @return
	 */
	public static Document getFullTemplateDoc(Element entities){

		// create new document
		DocumentFactory documentFactory = new DocumentFactory();
		Namespace ns = documentFactory.createNamespace("p", "http://www.selmevia.com/xsd");
		Element root = documentFactory.createElement(QName.get("template", ns));
		root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.addAttribute(QName.get("schemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"),
							"http://www.selmevia.com/xsd http://www.selmevia.com/xsd/catalog-template-1.0.xsd");

		// add version and date
		root.addElement("version").setText("1");
		root.addElement("createdDate").setText(formatDate());
		root.addElement("lastModDate").setText(formatDate());

		// dom4j rejects adding a node that still has a parent, so the entities element passed in
		// must be detached or newly built.
		root.add(entities);

		// add everything to document
		Document d = DocumentHelper.createDocument(root);
		d.setXMLEncoding("UTF-8");

		return d;
	}

	public static void compareRecords(Document oldRec, Document newRec){
		//TODO: first of all, clean each document of its meta section
		//TODO: perform comparison on each section of the docs: items, entities.
		throw new UnsupportedOperationException("Not yet implemented");
	}


	public float Distance(String s1, String s2, int maxOffset)
	{
		// Empty inputs short-circuit: the distance is the other string's length, or 0 when both
		// are empty.
		if(StringUtils.isEmpty(s1)) return StringUtils.isEmpty(s2) ? 0 : s2.length();
		if(StringUtils.isEmpty(s2)) return s1.length();

		int c;
		int offset1 = 0;
		int offset2 = 0;
		int lcs = 0;

		// Walks both strings in step, counting each matching character pair into lcs. The offsets
		// let one string skip ahead to realign after a mismatch.
		for (c=0; (c+offset1) < s1.length() && (c+offset2) < s2.length(); c++)
		{

			if (s1.charAt(c+offset1) != s2.charAt(c+offset2))
			{

				// On a mismatch the offsets reset and the code searches up to maxOffset positions
				// ahead in either string for the other string's character at c. The first hit sets
				// that string's offset.
				offset1 = 0;
				offset2 = 0;

				for (int i=0; i < maxOffset; i++)
				{
					if ((c + i) < s1.length() && s1.charAt(c + i) == s2.charAt(c))
					{
						offset1 = i;
						break;
					}
					if ((c + i) < s2.length() && s1.charAt(c) == s2.charAt(c + i))
					{
						offset2 = i;
						break;
					}
				}
			}
			else
			{
				lcs++;
			}

		}
		// Integer arithmetic: for "abc" and "abd", two matches leave lcs at 2, giving (3+3)/2-2 =
		// 1.
		return (s1.length()+s2.length())/2 - lcs;
	}

	public static String encrypt(String plaintext)
	{
		// first, remove all comments
		plaintext = StringUtils.trim(plaintext.replaceAll("(?s)<!--.*?-->", ""));

		MessageDigest md = null;
		// get an instance of the algorithm
		try {
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException nsae) {
		}

		try {
			md.update(plaintext.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		byte[] raw = md.digest();
		// An MD5 digest is 16 bytes, so the Base64 text is 24 characters and stays below the MIME
		// line length, with no line breaks.
		return new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
	}

	public static String encrypt(Element el) throws IOException
	{
		// Works on a clone so the caller's element keeps its id attributes; the root "id"
		// attribute is removed here as well.
		Element el_ = (Element) el.clone();
		XmlUtil.removeIdAttribute(el_);
		if (el_.attributeValue("id")!=null) el_.attribute("id").detach();
		return encrypt(BaseXMLDoc.printXML(DocumentHelper.createDocument(el_)));
	}

	public static String encrypt(Document d) throws IOException
	{
		// Hashes only the first child of the root's entityList, detached from the cleaned clone
		// and stripped of its id. The root must have an entityList element. An empty entityList
		// hashes the printout of an empty document.
		Document d_ = cleanDoc((Document)d.clone());
		Document dnew = null;
    	Element entityList = d_.getRootElement().element("entityList");
    	if (entityList.hasContent())
    	{
    		Element e = (Element) entityList.elements().get(0);
    		e.detach();
    		if (e.attributeValue("id")!=null) e.attribute("id").detach();
    		XmlUtil.removeIdAttribute(e);
    		dnew = DocumentHelper.createDocument(e);
    	}
    	else
    		dnew = DocumentHelper.createDocument();

    	return encrypt(BaseXMLDoc.printXML(dnew));
	}

	public static String encrypt(File mfile) throws IOException
	{
		InputStream is = null;
		String hash = null;
		// Reads the file in 8 KB chunks. The loop ends when read returns -1 at end of stream. Any
		// read or digest error leaves hash null.
		byte[] buffer = new byte[8192];
		MessageDigest digest = null;
		int read;

		try {
			digest = MessageDigest.getInstance("MD5");
			is = new FileInputStream(mfile);
			while ((read = is.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}
			byte[] raw = digest.digest();
			hash = new String (Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
		}
		catch (NoSuchAlgorithmException e) {   e.printStackTrace(); }
		catch (IOException e) {  e.printStackTrace(); }
		finally {
			if (is != null) is.close();
		}

		return hash;
	}
	public static String encrypt(StringBuffer plaintext)
	{
		return encrypt(plaintext.toString());
	}

	/**
	 * Each removal has its own try so a missing element does not stop the rest. The document is
	 * changed in place and returned, which is why callers pass a clone.
	 */
	static public Document cleanDoc(Document d)
	{
		try {
			d.getRootElement().element("meta").detach();
		} catch(Exception e) {}

		try
		{
			d.getRootElement().element("itemID").detach();
		}
		catch(Exception e) {}

		try
		{
			d.getRootElement().element("entityList").element("entity").attribute("id").detach();
		}
		catch(Exception e) { }

		try
		{
			d.getRootElement().element("status").detach();
		}
		catch(Exception e) { }

		return d;
	}

	public static boolean recordsDifferent(Document oldRec, Document newRec) {

		// Cloning keeps the callers' documents intact while cleanDoc strips meta, itemID, status
		// and the entity id. Records differing only there, or only in comments, compare as equal.
		Document o_ = cleanDoc((Document)oldRec.clone());
		Document n_ = cleanDoc((Document)newRec.clone());
		String  o = StringUtils.trim(BaseXMLDoc.printXML(o_).replaceAll("(?s)<!--.*?-->", ""));
		String  n = StringUtils.trim(BaseXMLDoc.printXML(n_).replaceAll("(?s)<!--.*?-->", ""));
		if (n.equals(o)) return false;
		return true;
	}
	private final static Logger logger = Logger.getLogger(CollectionTools.class);
	public static boolean validateSchema(Document schema,	LunaCollectionId lunaCollectionId) throws Exception {
		//reject a schema whose collectionInfo does not match the collection id or institution id
		try{
			// Any missing collectionInfo, collectionId or institutionId element throws, and the
			// catch turns that into false.
			if( !(schema).getRootElement().element("collectionInfo").elementText("collectionId").equals(String.valueOf(lunaCollectionId.getCollectionId()))
					|| !(schema).getRootElement().element("collectionInfo").elementText("institutionId").equals(lunaCollectionId.getInstitutionId()) )
				return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}
	public static boolean validateTemplate(Document template, String templateName) throws Exception {
		// A missing element throws inside the try and yields false instead of propagating.
		try{
			if( !template.getRootElement().element("template_name").elementText("template_name").equals(templateName))
				return false;
		}catch(Exception e){
			return false;
		}
		return true;
	}

	public static boolean validateRecord(BaseXMLDoc schema, BaseXMLDoc record) throws Exception {
		return validateRecord(schema.getDocument(), record.getDocument());
	}

	public static boolean validateRecord(Document schema, Document record) throws Exception {
		return true;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so formatDate synchronizes on this shared instance. It
	 * also sets UTC on each call so the literal 'Z' in the pattern matches the time zone used.
	 */
	public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	public static String formatDate(Date date){
		TimeZone tz = TimeZone.getTimeZone("UTC");
		synchronized (formatter) {
			formatter.setTimeZone(tz);
			return formatter.format(date);
		}
	}
	public static String formatDate(){
		return formatDate(new Date());
	}
	/**
	 * The string is read as milliseconds since the epoch. A null or non-numeric value formats
	 * epoch zero instead of throwing.
	 */
	public static String formatDate(String date){
		try{
			return formatDate( new Date(Long.parseLong(date)) );
		}catch(Exception e){
			return formatDate( new Date(0l) );
		}
	}

	/**
	 * Returns the first available LunaCollectionId for this institution.
	 * @param institutionId
	 * @param collectionRepositoryPath
	 * @return
	 */
	public static LunaCollectionId getNextAvailableLunaCollectionId(String institutionId,
			Map<LunaCollectionId, String> collectionRepositoryPath) {
		// A blank institution id yields null before any lookup.
		if (StringUtils.isBlank(institutionId))
			return null;

		// collection id and unique collection id are advanced together
		int uniqueCollectionId = 1;
		int collectionId = 1;

		int threshold = 1000;//guard against looping forever

		// Candidates are keyed in the service map as institution, collection id and unique id
		// joined by "~".
		Hashtable<String, Collection> allCollections = CollectionService.getAllCollections();
		do
		{
			// Both counters advance together, so only ids like inst~1~1, inst~2~2 are tried. If
			// inst~1~1 and inst~2~2 are taken in the map or on disk, inst~3~3 is returned. After
			// 1000 candidates the method returns null.
			if (  	!allCollections.containsKey(institutionId+"~"+collectionId+"~"+uniqueCollectionId) &&
					!isCollectionDirectoryExists(new LunaCollectionId(institutionId+"~"+collectionId+"~"+uniqueCollectionId), collectionRepositoryPath))
			{
				return new LunaCollectionId(institutionId+"~"+collectionId+"~"+uniqueCollectionId);
			}
			uniqueCollectionId++;
			collectionId++;
		} while (collectionId <= threshold);
		//if you've made it here, it's bad!
		return null;
	}


	/**
	 * Returns true or false depending on whether the specified collection id exists on the filesystem.
	 * If the id has no configured path, the path is built from the default collection path with the specified id appended.
	 * @param lunaCollectionId
	 * @param collectionRepositoryPath
	 * @return
	 */
	private static boolean isCollectionDirectoryExists(LunaCollectionId lunaCollectionId,
			Map<LunaCollectionId, String> collectionRepositoryPath) {
		String collPath = collectionRepositoryPath.get(lunaCollectionId);
		if (collPath == null)
		{
			collPath = collectionRepositoryPath.get(Collection.DEFAULT_LCID);
			// Without a configured path, the default collection's path is cut just before
			// "DEFAULT~0~0" and the id text is appended. For example, "/repo/DEFAULT~0~0" gives
			// "/repo/" plus the id. If the marker is absent, indexOf returns -1, which
			// StringUtils.substring treats as one character back from the end.
			collPath = StringUtils.substring(collPath, 0 ,StringUtils.indexOf(collPath, "DEFAULT~0~0"));
			collPath += lunaCollectionId.toString();
		}
		File repo = new File(collPath);
		return repo.exists();
	}

	public static String getRecordId(String identifier) {
        // Group 1 of identifierPattern is greedy, so extra separators fall into it and the last
        // two fields are always the text after the last two "~". For "a~b~c~r~m", the record id is
        // "r" and the media id is "m". When nothing matches, both getters return null.
        String[] s = extractIds(identifier);
        return s[3];
    }

    public static String getMediaId(String identifier) {
        String[] s = extractIds(identifier);
        return s[4];
    }

	public static String getAuthorityId(String identifier) {
		String[] ids = new String[4];
		// Returns the text after the last "~" when at least three separated parts precede it, for
		// example "r" from "a~b~c~r". Otherwise it returns null, since the array starts empty.
		Matcher matcher = authorityIdentifierPattern.matcher(identifier);
		try{

			if(matcher.find()) {
				ids[0] = matcher.group(1);
				ids[1] = matcher.group(2);
				ids[2] = matcher.group(3);
				ids[3] = matcher.group(4);
			}

		}catch(Exception e){e.printStackTrace();}

		return ids[3];
	}

	private static String[] extractIds(String identifier) {

        // Slots stay null when the identifier does not match, and a matching identifier fills all
        // five.
        String[] ids = new String[5];

        Matcher matcher = identifierPattern.matcher(identifier);
        try{

            if(matcher.find()) {
                ids[0] = matcher.group(1);
                ids[1] = matcher.group(2);
                ids[2] = matcher.group(3);
                ids[3] = matcher.group(4);
                ids[4] = matcher.group(5);
            }

        }catch(Exception e){e.printStackTrace();}

       return ids;
    }

	/** Parses posted XML without resolving external entities or DTDs. */
	public static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// If any of the three features cannot be set, the error is rethrown as a
			// DocumentException before the text is read.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}
}
