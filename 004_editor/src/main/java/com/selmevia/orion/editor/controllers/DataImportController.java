/*
 * Handles the data-import form: showing it lists the user's projects and the current collection,
 * and submitting it writes the uploaded file to a temporary directory, saves it through the
 * editor's file manager and then imports it. importData chooses by file extension between loading
 * a data file as records into the schema and, when the editor can process media, handing the file
 * to a lazily created MediaImporter that all instances share. The batch id and project label read
 * in onSubmit are passed on to importData. After either import path the temporary file is deleted.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Project;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.ProjectEditor;
import com.selmevia.orion.editor.jobs.ImportDataFileTask;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.support.FileUploadBean;
import com.selmevia.orion.editor.web.ParameterManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * 
 * Insight FORM Controller to import data files and media. This accepts the users browser file selection,
 * stores it and imports it.
 * 
 * 
 */
@Controller
public class DataImportController extends CollectionAwareSimpleFormController {

  /**
   * Directory where onSubmit writes each upload before saving and importing it; it can be replaced
   * through setTempImportDir.
   */
  private String tempImportDir = "C:/temp";

  public void setTempImportDir(String tempImportDir) { this.tempImportDir = tempImportDir; }

  private ProjectEditor projectEditor;

 /**
  * Created on the first media import and reused afterwards by every instance of the controller,
  * because the field is static.
  */
 private static MediaImporter mediaImporter = null;

  /**
   * Logger
   */
  private static final Logger log = Logger.getLogger(DataImportController.class);

  /**
   * Builds the form view from the query-string values, the projects ProjectEditor returns for this
   * collection and user, and the Collection stored under the COLLECTION parameter name.
   */
  @Override
  protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
      throws Exception {
    ModelAndView mv = new ModelAndView(this.getFormView());
    User user = controllerHelper.getUser(request);
    controllerHelper.populateModelFromQS(request, mv);

    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    Collection collection = CollectionService.getCollectionById(lunaCollectionId);

    List<Project> labelList = projectEditor.getProjectList(lunaCollectionId, user);
    mv.addObject("projectList", labelList);

    mv.addObject(ControllerHelper.params.COLLECTION.toString(), collection);

    return mv;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest,javax.servlet
   * .http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
   */
  @Override
  @RequestMapping(value = "/import/**", method = RequestMethod.POST)
  protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
      BindException errors) throws ServletException, IOException, Exception {

    FileUploadBean bean = (FileUploadBean) command;
    LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
    Schema schema = inscribe.getSchema(lunaCollectionId);

    User user = controllerHelper.getUser(request);
    String batchId = request.getParameter(ParameterManager.ParamNames.batchId.toString());

    // 0 means no existing project was chosen; the form's project fields are read only for a valid
    // collection, otherwise both values keep these defaults.
    int projectLabelId = 0;
    String projectLabelName = null;
    
    if (lunaCollectionId.isValidCollection()) {
      String projectLabelIdStr = bean.getProjectLabelId();
      if (StringUtils.isNotEmpty(projectLabelIdStr)) {
        // A non-numeric id makes parseInt throw NumberFormatException out of onSubmit.
        projectLabelId = Integer.parseInt(projectLabelIdStr);
      }
      // A missing or non-positive id means the form names a new project label instead of choosing
      // an existing one.
      if (projectLabelId < 1) {
        projectLabelName = bean.getNewProjectLabel();
      }
    }

    MultipartFile file = bean.getFile();

    // With no file the import is skipped, but the redirect below is still sent.
    if (file != null) {

      // upload the file into the repository; only the base name of the client's file name is used
      File f = new File(tempImportDir, new File(file.getOriginalFilename()).getName());
      file.transferTo(f);
      // The media path in importData reads the file back from the repository path rather than from
      // f, so this save has to happen first.
      inscribe.getFileManager().saveFile(lunaCollectionId, f);

      ImportDataFileTask task = new ImportDataFileTask();
      controllerHelper.populateTask(request, task);

      // setup task specific stuff
      task.setFileName(file.getOriginalFilename());

      importData(schema, f, user, batchId, projectLabelId, projectLabelName);
    }

    String jobId = "testJobId";

    // send redirect to watch import progress
    response.sendRedirect(request.getContextPath() + request.getServletPath() + "/watch/Import/" + jobId);
    return super.onSubmit(request, response, command, errors);
  }

  private void importData(Schema schema, File file, User user, String batchIdStr, int projectLabelId,
      String projectLabelName) {
    log.info("processing file:" + file.getAbsolutePath());

    // Without a schema, or with an invalid collection id, the collection looked up by unique id 0
    // is used instead.
    Collection collection = null;
    if (schema != null && schema.getLunaCollectionId().isValidCollection()) {
      collection = CollectionService.getCollectionById(schema.getLunaCollectionId());
    } else {
      collection = CollectionService.getCollectionByUniqueId(0);
    }

    // Stays -1 when no batch id is given or when it is not a number; a parse error is only logged.
    long batchId = -1;

    if (StringUtils.isNotEmpty(batchIdStr)) {
      try {
        batchId = Long.parseLong(batchIdStr);
      } catch (NumberFormatException e) {
        log.error(" invalid batch id -" + batchIdStr);
      }
    }

    String ext = FileUtils.getFileExtension(file.getName());

    // Data-file extensions are checked first, and media handling is tried only for other
    // extensions; a file that matches neither is not deleted.
    if (inscribe.isValidDataFileExtension(ext)) {
      try {
        // Load failures are logged and swallowed, so the delete below still runs.
        inscribe.loadDataFile(schema, Template.entityType.Record, null, file.getName(), user, new LogObject("/tmp/", file.getName()));

      } catch (Exception ex) {
        log.error("Loading data file failed: " + file.getName(), ex);
      }

      file.delete();
    }

    else if (inscribe.canProcessMedia()) {

      // Resolves the copy that onSubmit saved to the repository, keyed by the collection id and
      // the base file name.
      File mediaFile = new File(inscribe.getFileManager().getFullPath(collection.getId(), file.getName(), null));
      List<File> filesToBeProcessed = new ArrayList<File>();
      filesToBeProcessed.add(mediaFile);

      List<MediaVo> mediaList;

      if (mediaImporter == null) {
        mediaImporter = new MediaImporter(inscribe);
      }
      // batchId is still -1 here when the form supplied none or a non-numeric value.
      mediaList = mediaImporter.importMedia(batchId, filesToBeProcessed, collection, user, "Media import thru WebInscribe");

      if (mediaList != null && !mediaList.isEmpty() && (StringUtils.isNotEmpty(projectLabelName) || projectLabelId > 0)) {
        try {
          Project label = null;
          // TODO: ADD media entries to the project
        } catch (Exception e) {
          e.printStackTrace();
          log.error("Adding media to the project failed", e);
        }
      }
      
      file.delete();
    }

  }

 

  public void setProjectEditor(ProjectEditor projectEditor) {
    this.projectEditor = projectEditor;
  }

}
