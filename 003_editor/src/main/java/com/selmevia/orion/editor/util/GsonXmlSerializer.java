package com.selmevia.orion.editor.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Gson to XML and back. Writing follows json-lib's XMLSerializer (which does it): array items
 * become elementName elements, the document element is rootName, type hints are json_type and
 * json_class attributes without compatibility. Reading turns the document element's content into
 * JSON: attributes become "@name" keys, an element whose child elements all share one name (one
 * or more) becomes an array of their values, repeated names inside an object become arrays, and a
 * text-only element becomes a string.
 */
public class GsonXmlSerializer {

	private String rootName;
	private String elementName;
	/**
	 * Both flags default to true and are read on every call, not only when writing. typeHint and
	 * dataAttributes use them too, so changing one also changes how XML is read back.
	 */
	private boolean typeHintsCompatibility = true;
	private boolean typeHintsEnabled = true;

	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public void setTypeHintsCompatibility(boolean typeHintsCompatibility) {
		this.typeHintsCompatibility = typeHintsCompatibility;
	}

	public void setTypeHintsEnabled(boolean typeHintsEnabled) {
		this.typeHintsEnabled = typeHintsEnabled;
	}

	private XMLSerializer serializer() {
		XMLSerializer serializer = new XMLSerializer();
		// A null name keeps json-lib's own default for the document element; the same holds for
		// elementName below.
		if (rootName != null) {
			serializer.setRootName(rootName);
		}
		if (elementName != null) {
			serializer.setElementName(elementName);
		}
		serializer.setTypeHintsCompatibility(typeHintsCompatibility);
		serializer.setTypeHintsEnabled(typeHintsEnabled);
		return serializer;
	}

	/** The XML document for the JSON value. */
	public String write(JsonElement json) {
		// A null value is written as the JSON literal null. The Gson tree goes through its JSON
		// text because json-lib works on its own object model.
		JSON jsonLib = JSONSerializer.toJSON(json == null ? "null" : json.toString());
		return serializer().write(jsonLib);
	}

	/** The JSON value of the document element of the XML text (see the class comment). */
	public JsonElement xmlToGson(String xml) {
		try {
			return convert(DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
		}
	}

	private JsonElement convert(Element e) {
		List<Element> children = (List<Element>) e.elements();
		List<Attribute> attributes = dataAttributes(e);
		String hint = typeHint(e, "class");
		// This is false when there are no children, so an empty element only becomes an array with
		// an "array" hint. A single child counts as shared names, so <a><b>1</b></a> reads as
		// ["1"].
		boolean sameNames = !children.isEmpty();
		for (Element child : children) {
			sameNames = sameNames && child.getName().equals(children.get(0).getName());
		}
		// An explicit "array" hint wins even when the element has data attributes, and those
		// attributes are then dropped.
		if ("array".equals(hint) || (hint == null && attributes.isEmpty() && sameNames)) {
			JsonArray array = new JsonArray();
			for (Element child : children) {
				array.add(convert(child));
			}
			return array;
		}
		// A leaf without data attributes is a primitive; the "object" hint turns an empty leaf
		// into {} instead.
		if (children.isEmpty() && attributes.isEmpty() && !"object".equals(hint)) {
			return primitive(e);
		}
		JsonObject object = new JsonObject();
		for (Attribute a : attributes) {
			object.addProperty("@" + a.getName(), a.getValue());
		}
		// This holds the names already turned into arrays, so a third <b> is appended to the array
		// rather than nested in a new one.
		Map<String, JsonArray> repeated = new LinkedHashMap<String, JsonArray>();
		for (Element child : children) {
			String name = child.getName();
			JsonElement value = convert(child);
			if (repeated.containsKey(name)) {
				repeated.get(name).add(value);
			} else if (object.has(name)) {
				// On the second occurrence of a name, the first value moves into the array
				// together with the new one. Removing and re-adding moves the key to the end of
				// the object.
				JsonArray values = new JsonArray();
				values.add(object.remove(name));
				values.add(value);
				repeated.put(name, values);
				object.add(name, values);
			} else {
				object.add(name, value);
			}
		}
		// In mixed content, only the element's own trimmed text is kept, and only when it is not
		// blank.
		if (StringUtils.isNotBlank(e.getTextTrim())) {
			object.addProperty("#text", e.getTextTrim());
		}
		return object;
	}

	/** Text as a string, or as a number or boolean when a json_type / type hint says so. */
	private JsonElement primitive(Element e) {
		// Strings keep their surrounding whitespace; only numbers and booleans are read from the
		// trimmed text.
		String text = e.getText();
		String type = typeHint(e, "type");
		try {
			if ("number".equals(type) || "integer".equals(type) || "float".equals(type)) {
				// BigDecimal keeps every digit, e.g. "0.10" stays 0.10. Text that does not parse
				// falls through to a string.
				return new JsonPrimitive(new BigDecimal(text.trim()));
			}
			if ("boolean".equals(type)) {
				// Boolean.valueOf never throws: anything but "true" in any case, e.g. "yes", gives
				// false.
				return new JsonPrimitive(Boolean.valueOf(text.trim()));
			}
		} catch (NumberFormatException ex) {
			// not a number after all: keep the text
		}
		return new JsonPrimitive(text);
	}

	private String typeHint(Element e, String name) {
		if (!typeHintsEnabled) {
			return null;
		}
		String hint = e.attributeValue("json_" + name);
		// The json_ attribute wins. The plain "type"/"class" attribute is read only in
		// compatibility mode and only when the json_ one is absent.
		return hint != null || !typeHintsCompatibility ? hint : e.attributeValue(name);
	}

	/** The attributes that carry data, i.e. all but the type hints read by typeHint. */
	private List<Attribute> dataAttributes(Element e) {
		List<Attribute> data = new ArrayList<Attribute>();
		for (Attribute a : (List<Attribute>) e.attributes()) {
			String n = a.getName();
			// This must name the same attributes typeHint reads, or a hint would also appear as an
			// "@type"/"@class" data key.
			boolean isHint = typeHintsEnabled && (n.equals("json_type") || n.equals("json_class")
					|| (typeHintsCompatibility && (n.equals("type") || n.equals("class"))));
			if (!isHint) {
				data.add(a);
			}
		}
		return data;
	}
}
