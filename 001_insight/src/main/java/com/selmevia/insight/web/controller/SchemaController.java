/*
 * Serves a schema page for the logged-in entity's media collections, chosen from the request path.
 * The path segment after the configured prefix names the collection, and the rest is a file name.
 * Collections with a matching id and their fields from the facade go into the model as collection,
 * fields and filename. If the path lacks the prefix, the view is returned with an empty model.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class SchemaController extends MultiActionController {

  protected InsightFacade insight;

  protected String viewName = "";

  protected String pathPrefix = "schema";

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setView(String viewName) {
    this.viewName = viewName;
  }

  public void setPathPrefix(String pathPrefix) {
    this.pathPrefix = pathPrefix;
  }

  public ModelAndView showSchema(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {

    ModelAndView model = new ModelAndView(viewName);
    String schemaName = "";
    String fileName = "";
    if (request.getPathInfo().contains(pathPrefix)) {
      // With prefix schema and path /schema/abc/x.xsd, this substring gives abc/x.xsd. Cutting at
      // the next slash, searched from index 2, leaves abc, and the file name is then everything
      // after abc/, here x.xsd.
      schemaName = request.getPathInfo().substring(request.getPathInfo().indexOf(pathPrefix) + pathPrefix.length() + 1);
      schemaName = schemaName.substring(0, schemaName.indexOf("/", 2));

      fileName = request.getPathInfo().substring(1 + request.getPathInfo().indexOf(schemaName) + schemaName.length());
      logger.info(schemaName);
      logger.info(fileName);

      // A session entity is expected here. Only collections whose id equals the path name,
      // ignoring case, are kept, so the list may be empty or may hold several.
      Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
      List<MediaCollection> mcs_ = authenticable.getMediaCollections();
      List<MediaCollection> mc = new ArrayList<MediaCollection>();
      for (MediaCollection mc_ : mcs_) {
        if (mc_.getId().equalsIgnoreCase(schemaName)) {
          mc.add(mc_);
        }
      }

      List<MediaField> mf = insight.getMediaFields(mc);

      model.addObject("collection", mc);
      model.addObject("fields", mf);
      model.addObject("filename", fileName);
    }

    return model;
  }

}
