/*
 * Serves a user's exports under an export path: listing them, deleting one, streaming one as a
 * download and starting a new export. Every handler gets the user and collection through a
 * ControllerHelper that setInscribe builds around the Editor, so setInscribe must run before any
 * request. Listing, deleting and downloading read export records through ExportService; deleting
 * and downloading act only when the export belongs to the requesting user. Starting an export
 * reads format, size, paging and field choices from the request, checks permissions and size
 * limits, and passes everything to Editor.exportRecords, returning with no response body whenever
 * a check fails.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.views.JsonView2;
import com.selmevia.orion.editor.web.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * 
 * URL request handler for Export requests to the Insight admin editor.
 * 
 * 
 */
@Controller
@RequestMapping(value = "**/export")
public class ExportController {

  /**
   * Instance of editor used to do actual work
   */
  protected Editor inscribe;

  /*
   * view name
   */
  protected String view;

  /**
   * Stays null until setInscribe runs, and every handler dereferences it.
   */
  protected ControllerHelper controllerHelper = null;
  /**
   * Values expected in the exportOption request parameter of export.
   */
  public final static int EXPORT_OPTION_CURRENT_PAGE = 1;
  public final static int EXPORT_OPTION_SEARCH_RESULTS = 2;
  public final static int EXPORT_OPTION_SELECTION = 3;

  /**
   * Compared with the exportFormat and exportType parameters; an IMAGE type overrides any format.
   */
  public final static String EXPORT_FORMAT_CSV = "CSV";
  public final static String EXPORT_FORMAT_XML = "XML";
  public final static String EXPORT_TYPE_IMAGE = "IMAGE";

  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(ExportController.class);

  
  /**
   * Lists the user's exports in the reverse of the order ExportService returns them, together with
   * a map from collection id string to collection name, built from the editor's collection cache
   * so the view can label each export.
   */
  @RequestMapping(value = "/all", method = RequestMethod.GET)
  protected ModelAndView getExports(HttpServletRequest request, HttpServletResponse response) {
    ModelAndView mv = new ModelAndView(view);

    User user = controllerHelper.getUser(request);
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

    List<Export> exports = null;
    Map<String,String> collectionNames=new HashMap<String,String> ();
    List<Collection> collectionCache = this.inscribe.getCollectionCache();
    
    if(collectionCache !=null)
    {
    	for(Collection c:collectionCache)
    	{
    		collectionNames.put(c.getCollectionIdString(),c.getCollectionName());
    	}
    }
    // If the lookup throws SQLException, the error is printed and exports stays null, so the view
    // gets a null list.
    try {
    	exports = ExportService.getExportsByUserId(user.getId());
      Collections.reverse(exports);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    mv.addObject("exportList", exports);
    mv.addObject("lunaCollectionId", lunaCollectionId);
    mv.addObject("collectionNameMap",collectionNames);
    return mv;
  }

  /**
   * Any failure is printed, and the client still receives the rendered export list whether or not
   * anything was deleted.
   */
  @RequestMapping(value = "/{exportId}", method = RequestMethod.DELETE)
  protected ModelAndView delete(HttpServletRequest request, HttpServletResponse response, @PathVariable("exportId") Integer exportId) {
    ModelAndView mv = new ModelAndView(this.view);

    User user = controllerHelper.getUser(request);

    try {

      Export exp = ExportService.getExport(exportId);

      if (exp != null && exp.getUserId() == user.getId()) {
        ExportService.deleteExport(exportId);
        // Removes the editor's stored copy in the export's own collection, not in the collection
        // of the current request.
        inscribe.deleteExport(new LunaCollectionId(exp.getCollectionId()), exportId);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return JsonView2.Render("/editor/e/export/all", request, response);

  }

  /**
   * Writes the file directly into the response body and returns null.
   */
  @RequestMapping(value = "/download/{exportId}", method = RequestMethod.GET)
  protected byte[] download(HttpServletRequest request, HttpServletResponse response, @PathVariable("exportId") Integer exportId) throws SQLException {
    ModelAndView mv = new ModelAndView(view);

    Subject subject = SecurityUtils.getSubject();

    User user = controllerHelper.getUser(request);

    Export exp = ExportService.getExport(exportId);
    // A missing export, a missing user and an export owned by someone else all get the same 404.
    if (exp == null || user == null || exp.getUserId() != user.getId()) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }
    File expFile = inscribe.getRepository().getExportFile(new LunaCollectionId(exp.getCollectionId()), exportId, exp.getFilename());
    
    
    // A record whose file the repository cannot provide also gets a 404.
    if (expFile == null) {
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return null;
    }

    OutputStream outStream;
    try {
      outStream = response.getOutputStream();

      // sets the mime type and the file name for the browser.
      response.setContentType("application/x-download");
      // The attachment name is the stored file's own name, not the one in the export record.
      response.setHeader("Content-Disposition", "attachment; filename=" + expFile.getName());
      InputStream inStream = new FileInputStream(expFile);
      int read = 0;
      // Copies in 1024-byte chunks, so a 3000-byte file is read as 1024, 1024 and then 952 bytes
      // before read returns -1.
      byte[] bytes = new byte[1024];

      while ((read = inStream.read(bytes)) != -1) {
        outStream.write(bytes, 0, read);
      }
      inStream.close();

      outStream.flush();
      outStream.close();
      response.flushBuffer();
    } catch (IOException e1) {
      e1.printStackTrace();
    }

    
    return null;
  }
  
  /**
   * Starts an export of records from the collection named by collectionId; nothing is written back
   * to the client, and any failed check simply returns.
   */
  @RequestMapping(value = "/", method = RequestMethod.POST)
  protected void export(@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId, @RequestParam(value = "q", required = true, defaultValue = "") String query,
      @RequestParam(value = "search", required = true, defaultValue = "") String search, HttpServletRequest request, HttpServletResponse response) throws Exception {

    User user = controllerHelper.getUser(request);

    Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);

    LunaCollectionId lunaCollectionId = collection.getId();
    Schema schema = inscribe.getSchema(collectionId);
    Subject subject = SecurityUtils.getSubject();

    String[] activeIds = request.getParameterValues("activeIds");
    String[] selectedFields = request.getParameterValues("selectedFields");
    String[] selectedIntFields = request.getParameterValues("selectedIntFields");
    String exportOption = request.getParameter("exportOption");
    String expFormat = request.getParameter("exportFormat");
    String expType = request.getParameter("exportType");
    String expResSize = request.getParameter("exportSize");
    String expBatchSize = request.getParameter("xmlBatchSize");
    String expPageSize = request.getParameter("pageSize");
    String expOffset = request.getParameter("offset");
    String labelId = request.getParameter("label");
    // When no query is given but a label parameter is present, the label's records are selected
    // through a q_library_label query.
    if (StringUtils.isBlank(query) && labelId != null)
      query = "q_library_label=" + labelId;

    // Image exports skip the entity permission check; every other type needs the export:entity
    // permission for this collection's id string.
    if (!expType.equals(EXPORT_TYPE_IMAGE)) {
      // bail here if not permitted for non-image exports
      if (!subject.isPermitted("export:entity:" + collection.getCollectionIdString()))
        return;
    }

    // -1 marks a numeric parameter that was absent or not a number, because Integer.valueOf throws
    // NumberFormatException for null as well as for non-numeric text.
    int exportFormat = 0;
    int resolutionSize = -1;
    int batchSize = -1;
    int pageSize = -1;
    int offset = -1;

    // format codes: 1 = CSV (also when no format is given), 2 = XML, 3 = image
    if (expType.equals(EXPORT_TYPE_IMAGE))
      exportFormat = 3;
    else if (expFormat == null || expFormat.equals(EXPORT_FORMAT_CSV))
      exportFormat = 1;
    else if (expFormat.equals(EXPORT_FORMAT_XML))
      exportFormat = 2;

    try {
      resolutionSize = Integer.valueOf(expResSize);
    } catch (NumberFormatException nfe) { /* not numeric, ignore */
    }

    // make sure resolution size does not exceed the maximum allowed size value for
    // the collection and that the requested size is permitted
    if ((resolutionSize == -1) && expType.equals(EXPORT_TYPE_IMAGE))
      return;

    // Size 100 is allowed only when isJp2kExportAllowed holds and 101 only when
    // isSourceExportAllowed holds; a size below 100 must not exceed the collection's maximum, so
    // with a maximum of 4 a size of 5 returns here. Sizes above 101 pass none of these checks, and
    // -1 on a non-image export passes them unless the maximum is below -1.
    if (resolutionSize == 100 && !ControllerHelper.isJp2kExportAllowed(collection.getCollectionIdString()))
      return;
    if (resolutionSize == 101 && !ControllerHelper.isSourceExportAllowed(collection.getCollectionIdString()))
      return;
    if (resolutionSize < 100 && resolutionSize > ControllerHelper.getMaxAllowedExpRes(collection.getCollectionIdString()))
      return;

    try {
      batchSize = Integer.valueOf(expBatchSize);
    } catch (NumberFormatException nfe) { /* not numeric, ignore */
    }

    try {
      pageSize = Integer.valueOf(expPageSize);
    } catch (NumberFormatException nfe) { /* not numeric, ignore */
    }

    try {
      offset = Integer.valueOf(expOffset);
    } catch (NumberFormatException nfe) { /* not numeric, ignore */
    }

    // get sorting information
    List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

    // get the desired displays information
    List<String> displayNames = new ArrayList<String>();
    if (selectedFields != null) {
      for (int i = 0; i < selectedFields.length; i++) {
        // Only fields with the 8-character $record_ prefix are kept: the prefix is stripped in
        // place and the template's display name for the rest is added, so $record_title is looked
        // up as title. Other entries are dropped, and a failed lookup is only printed.
        if (selectedFields[i].startsWith("$record_")) {
          try {
            selectedFields[i] = selectedFields[i].substring(8);
            displayNames.add(schema.getTemplate().getDisplayName(selectedFields[i]));
         } catch (Exception ex) {
           ex.printStackTrace();
         }
        }
      }
    }

    // Internal fields are added by their raw names, with no display-name lookup.
    if (selectedIntFields != null) {
      for (int i = 0; i < selectedIntFields.length; i++)
        displayNames.add(selectedIntFields[i]);
    }

    // call the export routine that does the actual work
    try {
      // A missing or non-numeric option throws here and is swallowed by the catch below, and an
      // unknown number matches no branch, so in both cases no export runs.
      int opt = Integer.parseInt(exportOption);
      if (opt == EXPORT_OPTION_CURRENT_PAGE) {
        // Only the current-page option uses the requested page size and offset; the other two
        // options pass a page size of -1 and an offset of 0.
        inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search, resolutionSize, batchSize, pageSize, offset);
      } else if (opt == EXPORT_OPTION_SEARCH_RESULTS) {
        inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search, resolutionSize, batchSize, -1, 0);
      } else if (opt == EXPORT_OPTION_SELECTION) {
        // build query from id list qs type searches are different
        query = "";
        // Joins one clause per selected id, made of SearchDAO.INTERNAL._ID, a colon and the id,
        // with single spaces between clauses, so two ids give two clauses and no leading space.
        for (String id : activeIds) {
          if (!query.isEmpty())
            query += " ";
          query += SearchDAO.INTERNAL._ID + ":" + id;
        }
        // Any selected id clears the search type, so the query is then always escaped below; with
        // no ids the query is empty and the original search value decides whether it is escaped.
        if (activeIds.length > 0)
          search = "";

        boolean isQuickSearch = search.equals("qs");

        if (!isQuickSearch) {
          query = SolrRepositorySearcher.escapeCollectionSeparator(query);
        }

        inscribe.exportRecords(query, collection, user, displayNames, sortFields, exportFormat, search, resolutionSize, batchSize, -1, 0);
      }
    } catch (Exception ex) {
      // eat any invalid export option errors and such
      ex.printStackTrace();
    }

  }

  /**
   * Sets the reference to inscribe
   */
  public void setInscribe(Editor inscribe) {
    this.inscribe = inscribe;
    // The helper is rebuilt around each new editor, so both fields always refer to the same
    // Editor.
    this.controllerHelper = new ControllerHelper(inscribe);
  }

  public void setView(String view) {
    this.view = view;
  }
}
