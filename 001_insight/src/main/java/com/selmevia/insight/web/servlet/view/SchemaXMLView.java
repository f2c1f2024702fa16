/*
 * Renders one of two XML documents describing a media collection, or an HTML index of them,
 * depending on the model's "filename" entry. renderMergedOutputModel takes the collection from the
 * first element of the model's "collection" list and picks a builder by comparing the filename
 * case-insensitively with the two name constants. It then pretty-prints the resulting dom4j
 * document to the response writer. createSimpleXSD turns each media field into an optional,
 * repeatable string element of one schema type, while createCollectionDescription copies
 * collection settings, field definitions and index mappings into a template document.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.web.servlet.view.AbstractView;

public class SchemaXMLView extends AbstractView {

  public SchemaXMLView() {
    // Declares UTF-8 XML as the response type before any rendering takes place.
    setContentType("text/xml;charset=UTF-8");
  }

  /**
   * These names are both the accepted filename values and the link targets of the index page, so
   * renaming one changes the name a client must request.
   */
  public final String COLLECTION_DESCRIPTION = "collection_description.xml";
  public final String OAI_XSD = "oai_schema.xsd";

  /**
   * Writes the requested file for the first collection of the model to the response. The
   * following files are created: - collection_description.xml - oai_schema.xsd
   * Any other filename produces a page listing these files.
   */
  @Override
  @SuppressWarnings({"rawtypes"})
  protected void renderMergedOutputModel(final Map model, final HttpServletRequest request,
                                         final HttpServletResponse response)
      throws Exception {

    DocumentFactory documentFactory = new DocumentFactory();
    Object collectionsValue = model.get("collection");
    String filename = (String) model.get("filename");

    MediaCollection mc = null;

    // Only a List whose first element is a MediaCollection yields a collection; both document
    // builders read their data from mc, so they rely on this lookup succeeding.
    if (collectionsValue instanceof List) {
      List colls = (List) collectionsValue;

      Object t = colls.get(0);
      if (t instanceof MediaCollection) {
        mc = (MediaCollection) t;
      }
    }

    Document d = null;
    // The comparison ignores case, so "OAI_SCHEMA.XSD" selects the schema just as "oai_schema.xsd"
    // does.
    if (filename.equalsIgnoreCase(OAI_XSD)) {
      d = createSimpleXSD(documentFactory, mc);
    } else if (filename.equalsIgnoreCase(COLLECTION_DESCRIPTION)) {
      d = createCollectionDescription(documentFactory, mc);
    } else {
      // For any other filename the writer is closed after the listing and d stays null, so the XML
      // output step below writes nothing.
      setContentType("text/xml;charset=UTF-8");
      Writer w = response.getWriter();
      w.write("<html><head><title>collection files</title></head>");
      w.write("<body><ul>");
      w.write("<li><a href=\"" + OAI_XSD + "\">" + OAI_XSD + "</a></li>");
      w.write("<li><a href=\"" + COLLECTION_DESCRIPTION + "\">" + COLLECTION_DESCRIPTION
          + "</a></li>");
      w.write("</ul></body></html>");
      w.close();
    }
    if (d != null) {
      // createPrettyPrint indents nested elements and places each one on its own line.
      OutputFormat format = OutputFormat.createPrettyPrint();
      try {
        XMLWriter writer = new XMLWriter(response.getWriter(), format);
        writer.write(d);
      } catch (UnsupportedEncodingException e) {
        // ignore
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Builds an XML Schema in the xs namespace with a root element "object" of type fieldList, whose
   * unbounded choice holds one string element per media field, each itself optional and
   * repeatable. A collection with fields "title" and "date" yields two element declarations, in
   * the order getMediaFields returns them.
   */
  private Document createSimpleXSD(DocumentFactory documentFactory, MediaCollection mc) {
    Namespace ns = documentFactory.createNamespace("xs", "http://www.w3.org/2001/XMLSchema");
    Element root = documentFactory.createElement(QName.get("schema", ns));
    Document d = DocumentHelper.createDocument(root);
    Element object = root.addElement("element").addAttribute("name", "object");
    object.addAttribute("type", "fieldList");
    Element objectType = root.addElement("complexType");
    objectType.addAttribute("name", "fieldList");
    objectType = objectType.addElement("choice");
    objectType.addAttribute("minOccurs", "0");
    objectType.addAttribute("maxOccurs", "unbounded");

    for (MediaField mf : mc.getMediaFields()) {
      Element f = objectType.addElement("element");
      f.addAttribute("name", mf.getFieldName());
      f.addAttribute("minOccurs", "0");
      f.addAttribute("maxOccurs", "unbounded");
      f.addAttribute("type", "string");
    }
    return d;
  }

  /**
   * Builds the collection template in the p namespace, with xsi and schemaLocation declared on the
   * root. The primary entity is given id 1000 and the "primary" element references that same id,
   * so the two literals must stay in step.
   */
  private Document createCollectionDescription(DocumentFactory documentFactory, MediaCollection mc) {
    Namespace ns = documentFactory.createNamespace("p", "http://www.catalogvendor.example/xsd");

    Element root = documentFactory.createElement(QName.get("template", ns));
    root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    root.addNamespace("schemaLocation",
        "http://www.catalogvendor.example/xsd http://www.catalogvendor.example/xsd/catalog-template-1.0.xsd");

    Document d = DocumentHelper.createDocument(root);

    root.addElement("name").setText(mc.getCollectionName());
    root.addElement("creator").setText(mc.getUserName());
    root.addElement("is_published").setText("true");
    root.addElement("is_pccollections").setText(Boolean.toString(mc.isPublicCollection()));
    root.addElement("is_virtualcollection").setText(Boolean.toString(mc.isVirtualCollection()));
    root.addElement("primary").addAttribute("ref", "1000");
    Element tf = root.addElement("thumb_fields");
    // thumb_fields and sort_fields carry only references by field name, which point at the field
    // definitions written under entities.
    for (MediaField mf : mc.getPreviewMediaFields()) {
      tf.addElement("field").addAttribute("ref", mf.getFieldName());
    }
    tf = root.addElement("sort_fields");
    for (MediaField mf : mc.getDefaultCollectionSortFields()) {
      tf.addElement("field").addAttribute("ref", mf.getFieldName());
    }
    Element entities = root.addElement("entities");
    Element e = entities.addElement("entity");
    e.addAttribute("id", "1000");
    e.addElement("name").setText("object");
    e.addElement("display_name").setText("Object");
    e.addElement("is_primary").setText("true");
    e.addElement("display_order").setText("1000");
    Element object = entities.addElement("fields");
    for (MediaField mf : mc.getMediaFields()) {
      Element f = object.addElement("field");
      f.addElement("name").setText(mf.getFieldName());
      // The numeric field id becomes an attribute, while type and display order are written as
      // decimal text; is_fuzzy takes its value from isDateField.
      f.addAttribute("id", Integer.toString(mf.getFieldId()));
      f.addElement("type").setText(Integer.toString(mf.getFieldType()));
      f.addElement("display_order").setText(Integer.toString(mf.getDisplayOrder()));
      f.addElement("display_name").setText(mf.getDisplayName());
      f.addElement("sort_option").setText(Boolean.toString(mf.isSortable()));
      f.addElement("is_fuzzy").setText(Boolean.toString(mf.isDateField()));
    }

    Element ci = root.addElement("collectionInfo");
    ci.addElement("theme").setText(mc.getExtendedCollectionProperties().getTheme());
    ci.addElement("headerGraphicUrl")
        .setText(mc.getExtendedCollectionProperties().getHeaderGraphicUrl());
    ci.addElement("collectionType").setText(mc.getCollectionType());
    ci.addElement("uniqueCollectionId").setText(Integer.toString(mc.getUniqueCollectionId()));
    ci.addElement("institutionID").setText(mc.getInstitutionId());
    ci.addElement("vcID").setText(mc.getVcId());
    ci.addElement("standardCollectionName").setText(mc.getStandardName());
    ci.addElement("collectionName").setText(mc.getCollectionName());
    if (mc.getExtendedCollectionProperties().getIntroductionText() != null) {
      ci.addElement("introductionText").setText(
          mc.getExtendedCollectionProperties().getIntroductionText());
    }
    if (mc.getCopyrightStatement() != null) {
      ci.addElement("copyrightStatement").setText(mc.getCopyrightStatement());
    }
    ci.addElement("languageCode").setText(mc.getLanguageCode());
    ci.addElement("countryCode").setText(mc.getCountryCode());

    Element ip = root.addElement("indexProperty");
    // Each W4 field adds an element named after its W4 type in lower case, so a field with type
    // "Title" produces a title element holding the field name; summary fields then follow as
    // repeated summary elements in the same indexProperty block.
    for (MediaField mf : mc.getW4MediaFields()) {
      ip.addElement(mf.getW4Type().toLowerCase()).setText(mf.getFieldName());
    }

    for (MediaField mf : mc.getSummaryDescriptionMediaFields()) {
      ip.addElement("summary").setText(mf.getFieldName());
    }
    return d;
  }
}
