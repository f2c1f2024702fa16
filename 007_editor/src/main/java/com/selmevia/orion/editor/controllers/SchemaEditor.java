/*
 * Serves the pages and JSON endpoints that list, create, copy, edit, delete and check templates
 * held by the injected Editor, plus an endpoint that stores a template posted as raw XML. Nearly
 * every handler first asks the current Shiro subject for a permission and redirects, or sets an
 * error status, when it is denied. Writes go through the Editor's repository only when that
 * repository is a FileRepository; with any other repository the write steps are skipped, but the
 * handler still redirects or returns as it would on success. setInscribe must run before any
 * request, because it also builds the ControllerHelper, and view names the view the page handlers
 * render. JSON edits are converted to XML, reshaped and checked for repeated entity or field
 * entries before they are written.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.repository.FileRepository;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.util.XmlUtil;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.WebMessageManager;
import com.selmevia.security.permission.PermissionManager;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

/**
 * Manage HTTP requests for schema.
 *
 */

@Controller
public class SchemaEditor  {

  /**
   * Backs every handler: template names, templates, the collection cache and the repository all
   * come from here. It is null until setInscribe runs.
   */
  protected Editor inscribe = null;

  /**
   * View name given to each ModelAndView that renders a page rather than a redirect; set through
   * setView.
   */
  protected String view = null;

  /**
   * Built in setInscribe from the same Editor; only saveTemplate uses it.
   */
  protected ControllerHelper controllerHelper = null;

  private static final Logger log = Logger.getLogger(SchemaEditor.class);

  @RequestMapping(value = "/template/templates", method = RequestMethod.GET)
  protected ModelAndView handleTemplates(final HttpServletRequest request,
	      final HttpServletResponse response) throws Exception {
	    // The empty check comes before the permission check, so when no templates exist even a
	    // user without the template-manager permission is sent to the full list page.
	    final Set<String> templateList = inscribe.listTemplateNames();

	    /*handle case when no templates exist, redirect to the template list page*/
	    if (templateList.isEmpty()) {
	      return new ModelAndView("redirect:/e/template/all");
	    }
	    final Subject subject = SecurityUtils.getSubject();
	    if (! subject.isPermitted(PermissionManager.getLunaTemplateManager())) {
	      return new ModelAndView("redirect:http://" + request.getServerName()
		  + (request.getServerPort() == 80 ? "" :":"+request.getServerPort()));
	    }
	    // Takes the first non-empty name in the set's iteration order; if the iterator yields ""
	    // and then "Budget", the redirect goes to Budget.
	    final Iterator<String> it = templateList.iterator();
	    String firstTemplate = "";
	    while( it.hasNext() ){
	      firstTemplate = it.next();
	      if( ! firstTemplate.isEmpty() ) {
		break;
	      }
	      // Resets the value so that a set holding only empty names leaves firstTemplate as "",
	      // not as the last empty entry.
	      firstTemplate = "";
	    }
	    // encodePath percent-encodes characters not allowed in a path segment, so a space becomes
	    // %20.
	    return new ModelAndView("redirect:/e/template/" + UriUtils.encodePath(firstTemplate, "UTF-8"));
	  }

  @RequestMapping(value = "/template/{templateName}", method = RequestMethod.GET)
  public ModelAndView handleTemplate(@PathVariable("templateName") String templateName, 
 final HttpServletRequest request,
	      final HttpServletResponse response) throws Exception {

	    final Subject subject = SecurityUtils.getSubject();
	    if (! subject.isPermitted(PermissionManager.getLunaTemplateManager())) {
	      return new ModelAndView("redirect:http://" + request.getServerName()
		  + (request.getServerPort() == 80 ? "" :":"+request.getServerPort()));
	    }

	    // The name from the path is not checked against the template list; the page gets it
	    // together with the full set of names.
	    final ModelAndView m = new ModelAndView(view);
	    m.addObject("templateName", templateName);

	    final Set<String> templateList = inscribe.listTemplateNames();
	    m.addObject("templates", templateList);

	    return m;
	  }


  /**
   * path /template/collectiontemplate/{lcid}
   * return all collection templates the user may edit
   *
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  @RequestMapping(value = "/template/collectiontemplate/{lcid}", method = RequestMethod.GET)
  protected ModelAndView getCollectionTemplate(@PathVariable("lcid") String lcid, final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    final ModelAndView m = new ModelAndView(view);

    final List<String> collectionTemplateNames = new ArrayList<String>();

    // When the cache is null or empty, collectionList stays null, so the model receives null under
    // COLLECTIONS rather than an empty list.
    final List<Collection> collectionCache = inscribe.getCollectionCache();
    List<Collection> collectionList = null;
    final Subject subject = SecurityUtils.getSubject();

    if ((collectionCache != null) && ! collectionCache.isEmpty()) {
      final Iterator<Collection> iter = collectionCache.iterator();
      collectionList = new ArrayList<Collection>();
      while (iter.hasNext()) {
	final Collection col = iter.next();
	// Skips the collection whose id string is DEFAULT~0~0 and any collection for which the subject
	// lacks the "edit:collection:<id>" permission.
	if ((!col.getCollectionIdString().equals("DEFAULT~0~0")) &&
	    (subject.isPermitted("edit:collection:" + col.getCollectionIdString()))
		    ){
	  collectionTemplateNames.add(col.getCollectionIdString());
	  // The model gets the collection fetched again by id from the Editor, not the cached object.
	  collectionList.add(inscribe.getCollectionById(col.getId()));
	}
      }

    }
    m.addObject(ControllerHelper.params.COLLECTIONS.toString(), collectionList);
    m.addObject("isCollectionTemplate", "true");
    // The lcid path value is exposed as templateName, and templates holds collection id strings
    // instead of template names.
    m.addObject("templateName", lcid);
    m.addObject("templates", collectionTemplateNames);
    return m;
  }

  /**
   * Process add new template request.
   * Redirects to the template list if not permitted.
   * @param request http servlet request
   * @return model and view
   * @throws Exception unhandled exception
   */
  @RequestMapping(value = "/template/new/creation", method = RequestMethod.POST)
  protected ModelAndView addTemplate(final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    final Subject subject = SecurityUtils.getSubject();
    final Object username = subject.getPrincipal();

    // Without create:template the user is redirected under the current servlet path; with path /e
    // that gives redirect:/e/template/templates.
    if (!subject.isPermitted("create:template")) {
      return new ModelAndView("redirect:" + request.getServletPath()
	  + "/template/templates");
    }
    FileRepository fr = null;
    String templateName = request.getParameter("templateName");
    // Sanitized before the lookup, so the existence check and the later write both use the cleaned
    // name.
    templateName = UrlUtils.sanitize(templateName);
    String sourceTemplateName = request.getParameter("sourceTemplateName");
    final String templateDescription = request.getParameter("templateDescription");

    // An existing name is never overwritten: the redirect goes to the source template when one was
    // given, otherwise to the existing template.
    if (inscribe.getTemplate(templateName) != null) {
      return new ModelAndView("redirect:" + request.getServletPath()
	  + "/template/" + encode(sourceTemplateName == null
				  ? templateName : sourceTemplateName)
		      );
    }

    // Only a FileRepository is written to; with any other repository the request falls through to
    // the final redirect without creating anything.
    if (inscribe.getRepository() instanceof FileRepository) {
      fr = (FileRepository) inscribe.getRepository();

      if (sourceTemplateName != null && StringUtils.isNotBlank(sourceTemplateName)) {
	//Sanitize sourceTemplateName as well
	sourceTemplateName = UrlUtils.sanitize(sourceTemplateName);
	final Template t = fr.getTemplate(sourceTemplateName);
	// The source document is cloned so that setting the new description does not change the source
	// template's loaded document.
	final Document sourceTemplateDoc = (Document) t.getDocument().clone();
	CollectionTools.setTemplateDescription(sourceTemplateDoc, templateDescription);
	fr.writeTemplate(templateName, sourceTemplateDoc);


      } else {
	// A second existence check through the repository itself; a hit redirects to that template
	// without loading a new one.
	final Template t = fr.getTemplate(templateName);
	if (t != null) {
	  return new ModelAndView("redirect:" + request.getServletPath()
	      + "/template/" + encode(templateName));
	}

	// The current principal's string form is recorded as the creator, so this path expects an
	// authenticated subject.
	fr.loadTemplate(templateName, templateDescription, username.toString());
      }
    }


    // A context-relative RedirectView, so the application's context path is prefixed to
    // /e/template/<name>.
    return new ModelAndView(new RedirectView("/e/template/" + encode(templateName), true));

  }


  /**
   * Process delete template request.
   * Redirects to the template list if not permitted.
   * @param request http servlet request
   * @return model and view
   * @throws Exception unhandled exception
   */
  @RequestMapping(value = "/template/delete", method = RequestMethod.GET)
  protected ModelAndView deleteTemplate(final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    FileRepository fr = null;
    // The name is used as given; unlike addTemplate, it is not sanitized.
    final String templateName = request.getParameter("templateName");
    String nextTemplate = "";
    final Subject subject = SecurityUtils.getSubject();
    if (!subject.isPermitted("delete:template")) {
      return new ModelAndView("redirect:" + request.getServletPath()
	  + "/template/templates");
    }


    final java.util.Collection<String> templateNames = inscribe.listTemplateNames();
    final List<String> templateList = new ArrayList<String>(templateNames);

    /* get the next template before delete */
    for (final String tn : templateList) {
      if (!StringUtils.equals(templateName, tn)) {
	nextTemplate = tn;
      }
    }

    if (inscribe.getRepository() instanceof FileRepository) {
      fr = (FileRepository) inscribe.getRepository();
      final Template t = fr.getTemplate(templateName);
      // An unknown template is not deleted; the user is simply sent on to nextTemplate.
      if (t == null) {
	return new ModelAndView("redirect:" + request.getServletPath()
	    + "/template/" + encode(nextTemplate));
      }

      fr.deleteTemplate(templateName);
    }


    return new ModelAndView(new RedirectView("/e/template/" + encode(nextTemplate), true));

  }


  @RequestMapping(value = "/template/json/{templateName}", method = RequestMethod.POST)
  @ResponseBody
  protected String editTemplate(@PathVariable("templateName") String templateName, final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    final Subject subject = SecurityUtils.getSubject();
    final Object username = subject.getPrincipal();
    String retVal = null;
    // A denied edit answers 403 but still sends the stored template's JSON as the body.
    if (! subject.isPermitted("edit:template")) {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      final Template t = inscribe.getTemplate(templateName);
      retVal = t.toJSON();
      return retVal;
    }
    final String data = request.getParameter("value");

    final JSON json = JSONSerializer.toJSON(data);

    final XMLSerializer xmlSerializer = new XMLSerializer();
    // The JSON becomes XML rooted at entities, with each array member written as an _e element and
    // no type hint attributes; the next steps rely on these names.
    xmlSerializer.setRootName("entities");
    xmlSerializer.setElementName("_e");
    xmlSerializer.setTypeHintsCompatibility(false);
    xmlSerializer.setTypeHintsEnabled(false);

    final String xml = xmlSerializer.write(json);

    final Document updatedXml = DocumentHelper.parseText(xml);

    // Cloning detaches the entities element from the parsed document so it can be wrapped in a new
    // full template document.
    final Node updatedEntities = (Node) updatedXml.selectSingleNode("//descendant-or-self::entities").clone();

    final Template oldTmpl = inscribe.getTemplate(templateName);

    // Creator and creation date are taken from the stored template, so an edit cannot change them;
    // only the modifier is set to the current user.
    final String savedCreator = CollectionTools.getCreator(oldTmpl.getDocument());
    final String savedCreatedDate = CollectionTools.getCreatedDate(oldTmpl.getDocument());

    final Document newTmplDoc = CollectionTools.getFullTemplateDoc((Element)updatedEntities);

    CollectionTools.setSchemaCreator(newTmplDoc, savedCreator);
    CollectionTools.setSchemaModBy(newTmplDoc, username.toString());
    CollectionTools.setSchemaCreatedDate(newTmplDoc, savedCreatedDate);
    // These three calls reshape the same entities element in order: normalize it, rename each _e
    // to entity, then order the elements.
    XmlUtil.normalize((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
    XmlUtil.renameElements((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"), "_e", "entity");
    XmlUtil.orderElements((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));

    final List<String> entityList = XmlUtil.getEntityList((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));
    final List<String> fieldList = XmlUtil.getFieldList((Element)newTmplDoc.selectSingleNode("//descendant-or-self::entities"));

    // A set smaller than its list means a repeated value; an entity list [a, b, a] gives a set of
    // 2 against 3 entries, so the edit is refused with 304 and the stored template's JSON, and
    // nothing is written.
    final Set<String> entitySet = new HashSet<String>(entityList);
    final Set<String> fieldSet = new HashSet<String>(fieldList);

    if (entitySet.size() < entityList.size()) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      final Template t = inscribe.getTemplate(templateName);
      retVal = t.toJSON();

      return retVal;
    } else if (fieldSet.size() < fieldList.size()) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      final Template t = inscribe.getTemplate(templateName);
      retVal = t.toJSON();

      return retVal;
    }


    FileRepository fr = null;

    if (inscribe.getRepository() instanceof FileRepository) {
      fr = (FileRepository) inscribe.getRepository();
      // The name is sanitized only here, after the lookups and checks above used the raw path
      // value; the JSON returned below is read with the sanitized name.
      templateName = UrlUtils.sanitize(templateName);
      fr.writeTemplate(templateName, newTmplDoc);
    }

    final Template t = inscribe.getTemplate(templateName);
    retVal = t.toJSON();

    return retVal;
  }

  @RequestMapping(value = "/template/all", method = RequestMethod.GET)
  protected ModelAndView handleListAllTemplates(final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    // No permission check is made here, and the view gets the set even when it is empty.
    final ModelAndView m = new ModelAndView(view);

    final Set<String> templateList = inscribe.listTemplateNames();
    m.addObject("templates", templateList);

    return m;
  }


  @RequestMapping(value = "/template/json/{templateName}", method = RequestMethod.GET)
  @ResponseBody
  protected String getTemplate(@PathVariable("templateName") String templateName, final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    // Returns the stored template's JSON; the name is expected to exist.
    final Template t = inscribe.getTemplate(templateName);

    return t.toJSON();
  }

  @RequestMapping(value = "/template/json/existing/{templateName}", method = RequestMethod.GET)
  @ResponseBody
  protected JSONObject templateExists(@PathVariable("templateName") String templateName, final HttpServletRequest request,
      final HttpServletResponse response) throws Exception {

    final Template t = inscribe.getTemplate(templateName);

    // A null or empty name gives 400 with the blank-name message before the existence result is
    // looked at.
    if ((templateName != null) && !templateName.isEmpty() ) {
      if (t != null) {//template exists
	response.setStatus(HttpServletResponse.SC_FOUND);
	JSONObject ret = new JSONObject();
	ret.accumulate("error",
	    WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_EXISTS, request));

	return ret;

      }	else if (templateName.matches("\\D(.)*")) {//valid template name
	response.setStatus(HttpServletResponse.SC_OK);

	return null;
      } else {
	response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
	final JSONObject ret = new JSONObject();
	ret.accumulate("error",
	    WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_NUMERIC, request));

	return ret;

      }
    } else {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      final JSONObject ret = new JSONObject();
      ret.accumulate("error",
	  WebMessageManager.getMessage(MessageManager.MessageKeys.ERROR_TEMPLATE_NAME_BLANK, request));

      return ret;
    }
  }

  /**
   * Returns true only when no source is given and templateName already exists. With a source, the
   * source document is written under templateName as is, without cloning or a new description;
   * otherwise a new template is loaded with no description and the principal, or "" when there is
   * none, as creator.
   */
  protected boolean createTemplate (String sourceTemplateName, String templateName)
  throws Exception {

    boolean redirectRequired = false;
    FileRepository fr = null;
    if (inscribe.getRepository() instanceof FileRepository) {
      fr = (FileRepository) inscribe.getRepository();

      if (sourceTemplateName != null && StringUtils.isNotBlank(sourceTemplateName)) {

	//Sanitize sourceTemplateName as well
	sourceTemplateName = UrlUtils.sanitize(sourceTemplateName);
	final Template t = fr.getTemplate(sourceTemplateName);
	final Document sourceTemplateDoc = t.getDocument();
	fr.writeTemplate(templateName, sourceTemplateDoc);
      } else {
	final Template t = fr.getTemplate(templateName);
	if (t != null) {
	  redirectRequired = true;
	} else {
	  final Subject subject = SecurityUtils.getSubject();
	  final Object username = subject.getPrincipal();
	  fr.loadTemplate(templateName, null, username!=null ?
	      username.toString() : "");
	}

      }
    }

    return redirectRequired;

  }

  /**
   * Save template
   *
   *
   * @param request http servlet request
   * @return response with true if template is saved
   * @throws Exception unhandled exception
   */
  @RequestMapping(value = "/distribution/template", method = RequestMethod.POST)
  public ResponseEntity<Boolean> saveTemplate(@RequestBody String templateXml,
      final HttpServletRequest request)
  throws Exception {
    HttpHeaders responseHeaders = new HttpHeaders();
    ResponseEntity<Boolean> responseEntity = null;

    // The user is looked up through the helper before the permission check.
    controllerHelper.getUser(request);
    final Subject subject = SecurityUtils.getSubject();
    // Without create:template the response is 401 with body false.
    if (subject.isPermitted("create:template")) {
      boolean result = false;
      try {
	log.debug("templateXml = " + templateXml);

	result = createTemplate(templateXml);
	// The LibraryManagerStatus header mirrors the result, and the status is 201 on success or
	// METHOD_FAILURE otherwise.
	responseHeaders.set("LibraryManagerStatus", result ? "created" : "failed");
	responseEntity = new ResponseEntity<Boolean>(result, responseHeaders,
	    result ? HttpStatus.CREATED : HttpStatus.METHOD_FAILURE);
	if (result) {
	  log.info("template saved: template name = " + "");
	}
      } catch (Exception e) {
	// Any exception from createTemplate is reported the same way as a false result.
	result = new Boolean(false);
	responseHeaders.set("LibraryManagerStatus", "failed");
	responseEntity = new ResponseEntity<Boolean>(result, responseHeaders, HttpStatus.METHOD_FAILURE);
	e.printStackTrace();
      }

    } else {
      responseEntity = new ResponseEntity<Boolean>(new Boolean(false), responseHeaders,
	  HttpStatus.UNAUTHORIZED);
    }
    return responseEntity;
  }


  /**
   * Returns false whenever parsing or any later step throws, since the exception is caught and
   * only printed.
   */
  protected boolean createTemplate(String templateXml) {
    boolean result = false;
    Document doc = null;
    try {
      // parse without resolving external entities
      final SAXReader reader = new SAXReader();
      // External general and parameter entities and external DTD loading are turned off before the
      // posted XML is read.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      doc = reader.read(new StringReader(templateXml));
      // The template name comes from the display_name of the first entity; if that node is
      // missing, getText throws and the method returns false.
      final Node displayNameNode = doc.selectSingleNode("//entities/entity[1]/display_name");
      final String displayName = displayNameNode.getText();
      log.debug("displayName " + displayName);
      final String templateName = UrlUtils.sanitize(displayName);
      // This first creates an empty template under the sanitized name when none exists; its result
      // is overwritten below whenever the repository is a FileRepository.
      result = this.createTemplate(null, templateName);
      FileRepository fr = null;
      if (inscribe.getRepository() instanceof FileRepository) {
	fr = (FileRepository) inscribe.getRepository();
	// The posted document then replaces whatever is stored under that name, including a template
	// that already existed.
	fr.writeTemplate(templateName, doc);
	result = true;
      }
      inscribe.getTemplate(templateName);
    } catch (Exception e){
      e.printStackTrace();
    }
    return result;
  }


  /**
   * The ControllerHelper is rebuilt from the same Editor, so this setter must run before
   * saveTemplate is used.
   */
  public void setInscribe(Editor editor) {
    this.inscribe = editor;
    this.controllerHelper = new ControllerHelper(inscribe);
  }


  public void setView(String view) {
    this.view = view;
  }

  private String encode(String s) throws UnsupportedEncodingException {
    // URLEncoder form-encodes spaces as +, which this turns into %20 for use in a path; "My Plan"
    // becomes My%20Plan. A literal plus is already encoded as %2B, so only spaces are affected.
    return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
  }

}
