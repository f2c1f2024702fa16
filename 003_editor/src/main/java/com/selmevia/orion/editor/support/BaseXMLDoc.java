package com.selmevia.orion.editor.support;

import com.selmevia.insight.core.domain.User;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSON;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Base of the editor's XML backed documents (records, media, schemas, templates): holds the dom4j
 * document and renders it as XML or JSON.
 */
public abstract class BaseXMLDoc {

	/** The output formats a document can be rendered in; js and json both give JSON. */
	public enum types {
		xml, js, json
	}

	/** Element below the root that lists the user names a document is restricted to. */
	public static final String RESTRICTED_TO = "restrictedTo";
	/** One user name inside the restrictedTo element. */
	public static final String RESTRICTED_USER = "user";

	/** Root child elements shared by records and media. */
	public static final String STATUS = "status";
	public static final String COMMIT = "commit";
	public static final String BATCH_ID = "batchId";
	public static final String FIND_REPLACE_ID = "findReplaceId";
	/** The meta element: who created and last changed the document, and when. */
	public static final String META = "meta";
	public static final String CREATED_BY = "createdBy";
	public static final String CREATED_DATE = "createdDate";
	public static final String LAST_MOD_BY = "lastModBy";
	public static final String LAST_MOD_DATE = "lastModDate";
	public static final String COMMENT = "comment";

	/** The UTC timestamp format of the meta dates. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final Logger log = Logger.getLogger(BaseXMLDoc.class);

	protected Document xmlDoc = null;

	public Document getDocument() {
		return xmlDoc;
	}

	public String toXML() {
		return xmlDoc == null ? "" : prettyPrintXML(xmlDoc);
	}

	/**
	 * The whole document converted by json-lib: attributes become "@name" keys and repeated
	 * elements become arrays.
	 */
	public String toJSON() {
		if (xmlDoc == null) {
			return "{}";
		}
		XMLSerializer serializer = new XMLSerializer();
		// Type hints and namespaces are off, so keys are the plain element names.
		serializer.setTypeHintsEnabled(false);
		serializer.setSkipNamespaces(true);
		serializer.setRemoveNamespacePrefixFromElements(true);
		// The compact form is read rather than the pretty one, so indentation whitespace is not
		// taken as element text.
		JSON json = serializer.read(printXML(xmlDoc));
		return json.toString();
	}

	public String toString(types type) {
		if (type == types.js || type == types.json) {
			return toJSON();
		}
		return toXML();
	}

	/** The document as it stands (a subclass's toXML may reshape it). */
	@Override
	public String toString() {
		return xmlDoc == null ? "" : prettyPrintXML(xmlDoc);
	}

	/**
	 * The user names this document is restricted to, read from the restrictedTo element below the
	 * root; an unrestricted document gives an empty list.
	 */
	public List<String> getRestrictedTo() {
		List<String> users = new ArrayList<String>();
		if (xmlDoc == null || xmlDoc.getRootElement() == null) {
			return users;
		}
		Element restricted = xmlDoc.getRootElement().element(RESTRICTED_TO);
		if (restricted != null) {
			// Blank names are skipped and a repeated name is kept once, in the order of its first
			// occurrence.
			for (Element user : (List<Element>) restricted.elements(RESTRICTED_USER)) {
				String name = StringUtils.trim(user.getText());
				if (StringUtils.isNotEmpty(name) && !users.contains(name)) {
					users.add(name);
				}
			}
		}
		return users;
	}

	/**
	 * Expects a document with a root element. rootChildText checks this first; the setters call
	 * straight in.
	 */
	private Element rootChild(String name, boolean create) {
		Element root = xmlDoc.getRootElement();
		Element e = root.element(name);
		if (e == null && create) {
			e = root.addElement(name);
		}
		return e;
	}

	private String rootChildText(String name) {
		if (xmlDoc == null || xmlDoc.getRootElement() == null) {
			return null;
		}
		Element e = rootChild(name, false);
		return e == null ? null : e.getTextTrim();
	}

	public String getStatus() {
		return rootChildText(STATUS);
	}

	public void setStatus(String status) {
		// A null status is stored as empty text, and the element is created when missing.
		rootChild(STATUS, true).setText(StringUtils.defaultString(status));
	}

	/** Whether the document is committed (not a draft); documents without the flag are. */
	public boolean getCommit() {
		String commit = rootChildText(COMMIT);
		// A missing element counts as committed. Any text other than "true" (any case) counts as a
		// draft.
		return commit == null || Boolean.parseBoolean(commit);
	}

	public void setCommit(boolean commit) {
		rootChild(COMMIT, true).setText(String.valueOf(commit));
	}

	/** The id of the batch the document came in with, or null. */
	public String getBatchId() {
		String batchId = rootChildText(BATCH_ID);
		// An element with empty text counts as no batch.
		return StringUtils.isEmpty(batchId) ? null : batchId;
	}

	public void setBatchId(Long batchId) {
		// Null removes the element instead of leaving it empty, so getBatchId then gives null.
		if (batchId == null) {
			Element e = rootChild(BATCH_ID, false);
			if (e != null) {
				e.detach();
			}
			return;
		}
		rootChild(BATCH_ID, true).setText(String.valueOf(batchId));
	}

	/** The ids of the find-and-replace runs that changed this document. */
	public List<String> getFindReplaceIds() {
		List<String> ids = new ArrayList<String>();
		if (xmlDoc != null && xmlDoc.getRootElement() != null) {
			for (Element e : (List<Element>) xmlDoc.getRootElement().elements(FIND_REPLACE_ID)) {
				// Blank entries are skipped; the others are trimmed.
				if (StringUtils.isNotBlank(e.getText())) {
					ids.add(e.getTextTrim());
				}
			}
		}
		return ids;
	}

	/**
	 * Stamps the meta element: the creator and creation date on first use, then the user, date
	 * and comment of this change.
	 */
	public void setMetaInfo(User user, String comment) {
		Element meta = rootChild(META, true);
		String now = formatDate(new Date());
		// A null user is stored as an empty id, which getMetaValue reads back as null.
		String userId = user == null ? "" : String.valueOf(user.getId());
		// The creator and creation date are written only the first time. Later calls change only
		// the last-modified fields and the comment.
		if (meta.element(CREATED_BY) == null) {
			meta.addElement(CREATED_BY).setText(userId);
			meta.addElement(CREATED_DATE).setText(now);
		}
		setMetaValue(meta, LAST_MOD_BY, userId);
		setMetaValue(meta, LAST_MOD_DATE, now);
		setMetaValue(meta, COMMENT, StringUtils.defaultString(comment));
	}

	private static void setMetaValue(Element meta, String name, String value) {
		Element e = meta.element(name);
		if (e == null) {
			e = meta.addElement(name);
		}
		e.setText(value);
	}

	private String getMetaValue(String name) {
		if (xmlDoc == null || xmlDoc.getRootElement() == null) {
			return null;
		}
		Element meta = rootChild(META, false);
		String value = meta == null ? null : meta.elementTextTrim(name);
		// Empty text is returned as null, like a missing element.
		return StringUtils.isEmpty(value) ? null : value;
	}

	/** The id of the user who created the document, or null. */
	public String getCreatedBy() {
		return getMetaValue(CREATED_BY);
	}

	/** The id of the user who changed the document last, or null. */
	public String getlastModifiedBy() {
		return getMetaValue(LAST_MOD_BY);
	}

	/** When the document was changed last, or null when unknown. */
	public Date getLastModifiedDate() {
		String date = getMetaValue(LAST_MOD_DATE);
		if (date == null) {
			return null;
		}
		try {
			return dateFormat().parse(date);
		} catch (ParseException e) {
			log.warn("Unreadable date " + date);
			return null;
		}
	}

	public Date getLastEditedDate() {
		return getLastModifiedDate();
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. UTC makes
	 * the literal 'Z' true.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String formatDate(Date date) {
		return dateFormat().format(date);
	}

	public static String prettyPrintXML(Document d) {
		return write(d, OutputFormat.createPrettyPrint());
	}

	public static String printXML(Document d) {
		return write(d, OutputFormat.createCompactFormat());
	}

	private static String write(Node d, OutputFormat format) {
		if (d == null) {
			return "";
		}
		// This only sets the encoding named in the XML declaration; the text goes to a
		// StringWriter.
		format.setEncoding("UTF-8");
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, format);
		try {
			writer.write(d);
			writer.close();
		} catch (IOException e) {
			log.error("Cannot write xml", e);
		}
		return out.toString();
	}

	/**
	 * Drops the characters XML 1.0 does not allow at all (most control characters, unpaired
	 * surrogates, U+FFFE and U+FFFF), so the text can be parsed.
	 */
	public static String escapeInvalidXMLCharacters(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			// An unpaired surrogate comes back as its own code unit, which lies in D800 to DFFF,
			// so it fails the test below and is dropped.
			int c = text.codePointAt(i);
			boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
					|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
			if (valid) {
				sb.appendCodePoint(c);
			}
			// Moves on two chars for a supplementary code point such as U+1F600, and one char
			// otherwise.
			i += Character.charCount(c);
		}
		return sb.toString();
	}

	/** Escapes the XML markup characters (&amp;, &lt;, &gt;, quotes) as entities. */
	public static String escapeInvalidXMLMarkupCharacters(String text) {
		return StringEscapeUtils.escapeXml(text);
	}
}
