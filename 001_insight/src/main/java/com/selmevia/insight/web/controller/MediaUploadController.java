/*
 * Serves the pages and JSON replies for uploading a user's own media and managing it afterwards,
 * and passes those actions on to remote services over URL connections. A ticket request first asks
 * the library service at lunaLibraryUrl for a batch, then registers a ticket with the media
 * processor and records it in MediaUploadTicketManager. A caller holding that ticket later reports
 * uploaded media ids through handleUpdateMyMedia, and handleGetUploadedMedia hands them back only
 * to the ticket's owner. Edits and deletions are sent to the library service as form posts.
 * Handlers store URLs in shared instance fields, so each helper reads whatever value the most
 * recent handler stored there.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.media.upload.UploadTicket;
import com.selmevia.insight.web.MediaUploadTicketManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

/*
 * This class is used for uploading the media
 */
public class MediaUploadController extends BaseController {
	private static String getMediaUploadTicketView = "getMediaUploadTicketView";
  private static final String manageMyMediaView = "manageMyMediaView";
  private static final String updateMediaView = "updateMediaView";
  private static final String mediaEditView = "mediaEditView";
  private static final String getUploadedMediaView = "getUploadedMediaView";
  private static final String accessErrorView = "accessErrorView";
  private static final String mediaUploadView = "mediaUploadView";
  private static final String mediaUploadNoFlashView = "mediaUploadNoFlashView";
  /**
   * Set through setInsight; handleManageMyMedia and handleShowMyMediaUpdate call it, so it must be
   * injected before either runs.
   */
  private InsightFacade insight;

  /**
   * Read in two units: passed as-is (10) to the register call's duration parameter, and turned
   * into milliseconds for the local ticket lifetime.
   */
  private final int mediaUploadDuration = 10; // 10 minutes
  /**
   * Filled by the getMediaUploadTicket handler as the configured base URL plus /processMedia; the
   * private getMediaUploadTicket helper builds its register URL from it.
   */
  private String mediaProcessorUrl = "";
  /**
   * Filled by the getMediaUploadTicket handler and sent to the media processor as lunaUpdateUrl.
   */
  private String lunaMediaDetailUpdateUrl = "";

  /**
   * Loaded from messages the first time a remove action runs and kept afterwards;
   * deleteUploadedMediaFiles posts to it.
   */
  private String mediaManagerUrl = "";
  
  /**
   * Built again from each request that reaches a handler. It stays null until one of
   * the handlers has run, and createBatch and the other helpers need it to be set.
   */
  private String lunaLibraryUrl = null;

  public MediaUploadController() {
    super();
  }

  /**
   * This method is called to get the media Upload ticket
   * @param request
   * @param response
   * @return
   * @throws ServletException
   */
  public ModelAndView getMediaUploadTicket(HttpServletRequest request,
      HttpServletResponse response) throws ServletException {
    ModelAndView mv = new ModelAndView(getMediaUploadTicketView);
    // Must be set before the private getMediaUploadTicket runs, because createBatch and
    // getRegisterTicketParams both build URLs from this field.
    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    String mediaUploadTicketId = null;
    // Starts as FAILED, so any early exit or caught exception returns this failure object to the
    // JSON view.
    SimpleActionResponse theResponse = new SimpleActionResponse(
        "My media upload tkt failed", ActionResponse.Status.FAILED);
    try {
      User u = (User) SessionManager.getAuthenticatedEntity(request);
      // All three checks must pass: a logged-in user, upload permission, and a non-empty list of
      // supported formats. Otherwise no remote call is made.
      if (u != null
          && SessionManager.getCredentials(request).isUploadAllowed()
          && StringUtils.isNotEmpty(SessionManager.getCredentials(request)
              .getSupportedUploadFormats())) {
        lunaMediaDetailUpdateUrl = WebMessageManager.getMessage(
            MessageManager.MessageKeys.MYMEDIA_LUNA_UPDATE_URL, request);
        mediaProcessorUrl = WebMessageManager.getMessage(
            MessageManager.MessageKeys.MEDIAPROCESSOR_BASE_URL, request).concat(
            "/processMedia");
        // Returns null when the batch call lacks batchId or collectionId, or when any remote step
        // throws. In both cases the response stays FAILED.
        mediaUploadTicketId = getMediaUploadTicket(u.getId(),
            SessionManager.getCredentials(request)
                .getSupportedUploadFormats().toLowerCase());
        log.info("MediaUploadTicketId = " + mediaUploadTicketId);
        if (mediaUploadTicketId != null) {
          // Lifetime is 10 * 1000 * 60 = 600000 ms. The ticket is keyed by its id and bound to the
          // user id, which handleGetUploadedMedia later compares against the caller.
          MediaUploadTicketManager.addUploadTicket(mediaUploadTicketId, u
              .getId(), mediaUploadDuration * 1000 * 60, null);
          theResponse.setStatus(ActionResponse.Status.SUCCESS);
          // On success the message field carries the ticket id itself rather than readable text.
          theResponse.setMessage(mediaUploadTicketId);
        }
      }

    } catch (DataAccessException e) {
      log.error("getMediaUploadTicket", e);
    } catch (Exception e) {
      log.error("getMediaUploadTicket", e);
    }
    mv.addObject("recurse", 0);
    // For JSON, just set the "object" value as in next line.
    mv.addObject("object", theResponse);

    return mv;
  }

  /*
   * This method will construct an Http request to get Media UploadTicket
   * from Media Processor
   */
  private String getMediaUploadTicket(long userId, String supportedUploadFormats) {
    String ticketId = null;
    try {
      // The batch comes from the library service. Both keys must be present before registration is
      // tried; if either is missing, the method returns null without contacting the media
      // processor.
      JSONObject batchResponse = createBatch(userId);
      if(batchResponse != null && batchResponse.has("batchId") && batchResponse.has("collectionId")){
        String batchId = batchResponse.optString("batchId");
        String collectionId = batchResponse.getString("collectionId");
        String ticketParams = getRegisterTicketParams(mediaUploadDuration,
          lunaMediaDetailUpdateUrl, String.valueOf(userId), batchId, collectionId, supportedUploadFormats);
      // ticketParams already starts with an ampersand, and the same string is both appended to the
      // query and written as the POST body.
      String finalUrl = mediaProcessorUrl + "?cmd=register&" + ticketParams;
      log.debug("final media processor getTicketurl = --" + finalUrl + "--");
      System.out.println("final media processor getTicketurl = --" + finalUrl
          + "--");
      URL destUrl = new URL(finalUrl);

      /* get the ticket */
      URLConnection theUrlConnection = destUrl.openConnection();
      theUrlConnection.setDoOutput(true);
      theUrlConnection.setDoInput(true);
      theUrlConnection.setUseCaches(false);
      theUrlConnection.setRequestProperty("Content-Language", "en-US");

      DataOutputStream wr = new DataOutputStream(theUrlConnection
          .getOutputStream());
      // writeBytes keeps only the low byte of each char. That is enough here because URLEncoder
      // output is plain ASCII.
      wr.writeBytes(ticketParams);
      wr.flush();
      wr.close();

      InputStream is = theUrlConnection.getInputStream();
      // The processor's reply must be a Java-serialized String; anything else throws and ends up
      // in the catch below as a null ticket.
      ticketId = readSerializedString(is);
      System.out.println("result: " + ticketId);
      is.close();
      }
    } catch (Exception exc) {
      exc.printStackTrace();
      log.error("getMediaUploadTicket", exc);
      // Every failure, including a bad batch reply or a network error, becomes a null ticket id
      // rather than an exception for the handler.
      ticketId = null;
    }
    return ticketId;
  }

  private String getRegisterTicketParams(int duration,
      String lunaMediaUpdateUrl, String userId, String batchId, String collectionId,
      String supportedUploadFormats) {
    StringBuffer sb = new StringBuffer();
    try {
      // Each parameter is prefixed with an ampersand and URL-encoded as UTF-8. For example,
      // duration 10 becomes &duration=10.
      sb.append("&duration="
          + URLEncoder.encode(String.valueOf(duration), "UTF-8"));
      sb.append("&userId=" + URLEncoder.encode(userId, "UTF-8"));
      sb.append("&batchId=" + URLEncoder.encode(batchId, "UTF-8"));
      // Points the processor back at this application's myMediaUpload path under the current
      // library URL.
      sb.append("&lunaUrl="
          +
          URLEncoder.encode(lunaLibraryUrl + "/e/library/myMediaUpload",
              "UTF-8"));
      sb.append("&collectionId=" + URLEncoder.encode(collectionId, "UTF-8"));
      sb.append("&lunaUpdateUrl=" + URLEncoder.encode(lunaMediaUpdateUrl, "UTF-8"));
      sb.append("&supportedFormats="
          + URLEncoder.encode(supportedUploadFormats, "UTF-8"));
      log.info("registration ticket param = " + sb.toString());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      log.error("getRegisterTicketParams:", e);
    }

    // If encoding fails, whatever was appended up to that point is returned.
    return sb.toString();
  }

  /**
   * This method is used for loading the upload client
   * 
   * @param request
   * @param response
   * @return
   * @throws ServletException
   */

  public ModelAndView loadMediaUpload(HttpServletRequest request,
      HttpServletResponse response) throws ServletException {
    ModelAndView mv = null;
    // Needs both upload permission and a non-empty format list. Otherwise the access error view is
    // shown with the configured message.
    if (SessionManager.getCredentials(request).isUploadAllowed()
        && StringUtils.isNotEmpty(SessionManager.getCredentials(request)
            .getSupportedUploadFormats())) {
      mv = new ModelAndView(mediaUploadView);
      // Lowercased and split on semicolons: JPG;PNG gives [jpg, png]. Commons-lang split treats
      // adjacent separators as one, so empty entries drop out.
      String[] supportedMediaFormats = StringUtils.split(SessionManager
          .getCredentials(request).getSupportedUploadFormats().toLowerCase(),
          ";");
      String showFlash = request.getParameter("flash");
      // Only the exact value 0 selects the no-flash view. A missing or any other value keeps the
      // default upload view.
      if(showFlash != null && showFlash.equals("0")){
        mv = new ModelAndView(mediaUploadNoFlashView);
      }
      mv.addObject("hideShareThisLink", true);
      mv.addObject("supportedMediaFormats", supportedMediaFormats);
    } else {
      mv = new ModelAndView(accessErrorView);
      mv.addObject("error", WebMessageManager.getMessage(
          MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    return mv;
  }

  /**
   * This method is used for rendering the manage my media page
   * 
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ModelAndView handleManageMyMedia(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    User user = SessionManager.getUser(request);
    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    String actionType = request.getParameter("actionType");
    String alert = null;
    ModelAndView mv = null;
    // Unlike the ticket handler, this check does not look at supported formats, so managing
    // existing media needs only upload permission.
    if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) {
      if (actionType != null) {
        if (actionType.equals("copyTo")) {
          ArrayList<String> selectedMediaIds = null;
          if (request.getParameterValues("selectedMedia") != null) {
            selectedMediaIds = new ArrayList<String>(Arrays.asList(request
                .getParameterValues("selectedMedia")));
          }
          if (selectedMediaIds != null) {
            // Falls back to -1 when the targetGroup parameter is absent or unreadable. The copy
            // only runs when at least one selectedMedia value was sent.
            int targetGroup = ParameterManager.getIntId(request,
                ParameterManager.ParamNames.targetGroup, -1);
            insight.addMediaToGroup(selectedMediaIds, targetGroup, user, lunaLibraryUrl);
          }
          // The copy alert is set even when no media was selected.
          alert = "mediaGroups.manage.copyToAlert";
        } else if (actionType.equals("remove")) {
          // This compares against the initial empty literal by reference, so the URL is fetched
          // from messages once and then reused on later removes.
          if (mediaManagerUrl == "") {
            mediaManagerUrl = WebMessageManager.getMessage(
                MessageManager.MessageKeys.MYMEDIA_MANAGER_URL, request);
          }
          List<String> selectedMediaIds = new ArrayList<String>();
          if (request.getParameterValues("selectedMedia") != null) {
            selectedMediaIds = new ArrayList<String>(Arrays.asList(request
                .getParameterValues("selectedMedia")));
          }
          // Deletion is posted to the library service; an empty selection sends nothing.
          sendInscribeDeleteRequest(selectedMediaIds, String.valueOf(user
              .getId()), request);
        } else if (actionType.equals("edit")) {
          // Edit returns the edit page directly and skips the list rendering below.
          return handleShowMyMediaUpdate(request, response);
        }
      }
      // Every non-edit path ends here, so the page shows groups and media after any copy or remove
      // has finished.
      mv = new ModelAndView(manageMyMediaView);
      mv.addObject("myMediaGroups", insight.getMediaGroups(user));
      if (alert != null)
        mv.addObject("alert", alert);
      List<MediaResult> results = new ArrayList<MediaResult>();
      results.addAll(insight.getExternalMediaByUser(user.getId(), lunaLibraryUrl, -1, 0));
      mv.addObject("media", results);
      mv.addObject("hideShareThisLink", true);
      
    } else {
      mv = new ModelAndView(accessErrorView);
      mv.addObject("error", WebMessageManager.getMessage(
          MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    return mv;
  }

  /**
   * This method is used for updating the media details
   * 
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ModelAndView handleUpdateMyMedia(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    ModelAndView mv = new ModelAndView(updateMediaView);
    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    User user = SessionManager.getUser(request);

    SimpleActionResponse theResponse = new SimpleActionResponse(
        WebMessageManager.getMessage(MessageManager.MessageKeys.MYMEDIA_UPDATED_FAILED,
            request), ActionResponse.Status.FAILED);

    try {

      String ticketId = request.getParameter("ticketId");
      // The ticket branch is checked before the session user. A known ticket together with mediaId
      // values is enough to attach those ids to the ticket, with no logged-in user needed.
      if (ticketId != null && MediaUploadTicketManager.getUploadTicket(ticketId) != null
          && request.getParameterValues("mediaId") != null) { // the media processor's report of an upload under the ticket
        MediaUploadTicketManager.addMediaToTicket(ticketId, Arrays.asList(request.getParameterValues("mediaId")));
        theResponse.setStatus(ActionResponse.Status.SUCCESS);
      } else if (user != null
          && SessionManager.getCredentials(request).isUploadAllowed()) {
        // A missing or non-numeric mediaCount throws here; the catch below then leaves the
        // response FAILED.
        int totalMediaFiles = Integer.parseInt(request
            .getParameter("mediaCount"));
        if (totalMediaFiles != -1) {

          List<ExternalMedia> mediaList = new ArrayList<ExternalMedia>(1);
          // The bound is inclusive. A mediaCount of 2 reads the indexed fields 0, 1 and 2, and
          // skips any index whose mediaId is empty.
          for (int j = 0; j <= totalMediaFiles; j++) {
            String mediaId = request.getParameter("mediaId" + j);
            if (StringUtils.isNotEmpty(mediaId)) {
              ExternalMedia media = new ExternalMedia();
              media.setMediaId(Integer.parseInt(mediaId));
              media.setDisplayTitle(request.getParameter("title" + j));
              media.setDescription(request.getParameter("description" + j));
              media.setCopyright(request.getParameter("copyright" + j));
              // Each media item is sent as its own POST, so a failure partway through leaves
              // earlier updates applied and the response FAILED.
              sendInscribeUpdateRequest(String.valueOf(user.getId()), media);
            }
          }
          // Success is reported once the loop finishes, even if no index had a mediaId. A
          // mediaCount of -1 skips the loop and leaves FAILED.
          theResponse.setStatus(ActionResponse.Status.SUCCESS);
          theResponse.setMessage(WebMessageManager.getMessage(
              MessageManager.MessageKeys.MYMEDIA_UPDATED_SUCCESSFULLY, request));
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    mv.addObject("recurse", 0);
    // For JSON, just set the "object" value as in next line.
    mv.addObject("object", theResponse);

    return mv;
  }

  /**
   * This method is used for showing the Media Edit
   * 
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ModelAndView handleShowMyMediaUpdate(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    ModelAndView mv = null;

    User user = SessionManager.getUser(request);
    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
    if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) {

      mv = new ModelAndView(mediaEditView);

      try {
        List<String> selectedMediaIds = new ArrayList<String>();
        if (request.getParameterValues("selectedMedia") != null) {
          selectedMediaIds = new ArrayList<String>(Arrays.asList(request
              .getParameterValues("selectedMedia")));
        }
        if (selectedMediaIds != null) {
          // The details are loaded for the current user's id, using the library URL rebuilt from
          // this request.
          List<ExternalMedia> mediaList = insight.getExternalMediaDetails(
              selectedMediaIds, user.getId(), lunaLibraryUrl, false);
          
          for (ExternalMedia media : mediaList) {
            if (StringUtils.isNotEmpty(media.getDisplayTitle())) {
              // The regex replacement turns each newline into a backslash followed by n, so a
              // title with a line break between a and b becomes a, backslash, n, b on one line for
              // the edit view.
              media.setDisplayTitle(media.getDisplayTitle().replaceAll("\n",
                  "\\\\n"));
            }
            if (StringUtils.isNotEmpty(media.getCopyright())) {
              media.setCopyright(media.getCopyright().replaceAll("\n", "\\\\n"));
            }
            if (StringUtils.isNotEmpty(media.getDescription())) {
              media.setDescription(media.getDescription().replaceAll("\n",
                  "\\\\n"));
            }
          }
          mv.addObject("media", mediaList);
          mv.addObject("recurse", 2);
        }
      } catch (Exception e) {
        // If loading fails, the edit view is still returned, just without the media and recurse
        // entries.
        e.printStackTrace();
      }
      
      mv.addObject("hideShareThisLink", true);
    } else {
      
      mv = new ModelAndView(accessErrorView);
      mv.addObject("error", WebMessageManager.getMessage(
          MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    

    return mv;
  }

  /**
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ModelAndView handleGetUploadedMedia(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    ModelAndView mv = new ModelAndView(getUploadedMediaView);
    User user = SessionManager.getUser(request);

    try {
      String ticketId = request.getParameter("ticketId");
      if (ticketId != null) {
        UploadTicket uploadTicket = MediaUploadTicketManager
            .getUploadTicket(ticketId);
        // Only the user the ticket was issued to gets its media ids. For any other user, or an
        // unknown ticket, the view has no object.
        if (uploadTicket != null && uploadTicket.getUserId() == user.getId()) {
          mv.addObject("object", uploadTicket.getMediaIds());
          mv.addObject("recurse", 1);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mv;
  }

  /**
   * Collects every non-blank size URL of each media item, shortens each to its mediafile value,
   * and asks the media manager to delete them with an empty security key.
   */
  private boolean deleteMyMediaFiles(List<ExternalMedia> mediaList) {
    List<String> mediaUrls = new ArrayList<String>();
    for (ExternalMedia media : mediaList) {
      if (StringUtils.isNotBlank(media.getUrlSize0()))
        mediaUrls.add(media.getUrlSize0());
      if (StringUtils.isNotBlank(media.getUrlSize1()))
        mediaUrls.add(media.getUrlSize1());
      if (StringUtils.isNotBlank(media.getUrlSize2()))
        mediaUrls.add(media.getUrlSize2());
      if (StringUtils.isNotBlank(media.getUrlSize3()))
        mediaUrls.add(media.getUrlSize3());
      if (StringUtils.isNotBlank(media.getUrlSize4()))
        mediaUrls.add(media.getUrlSize4());
      if (StringUtils.isNotBlank(media.getUrlSize5()))
        mediaUrls.add(media.getUrlSize5());
      if (StringUtils.isNotBlank(media.getUrlSize6()))
        mediaUrls.add(media.getUrlSize6());
      if (StringUtils.isNotBlank(media.getUrlSize7()))
        mediaUrls.add(media.getUrlSize7());
      if (StringUtils.isNotBlank(media.getUrlSize8()))
        mediaUrls.add(media.getUrlSize8());
    }
    for (int i = 0; i < mediaUrls.size(); i++) {
      String fileUrl = mediaUrls.get(i);
      String urlSubstring = "mediafile=";
      if (fileUrl != null) {
        int substringIndex = fileUrl.indexOf(urlSubstring);
        if (substringIndex > -1) {
          // Keeps the text after mediafile= up to the next ampersand: a URL ending in
          // ?mediafile=a/b.jpg&s=1 becomes a/b.jpg. URLs without mediafile= are sent whole.
          String relativeUrl = fileUrl
              .substring(substringIndex + urlSubstring.length());
          substringIndex = relativeUrl.indexOf("&");
          if (substringIndex > -1) {
            relativeUrl = relativeUrl.substring(0, substringIndex);
          }
          mediaUrls.set(i, relativeUrl);
        }
      }
    }
    return deleteUploadedMediaFiles(mediaUrls, "");
  }

  protected boolean deleteUploadedMediaFiles(List relativeUrls,
      String securityKey) {
    // With nothing to delete, no request is made and the result counts as success.
    if (relativeUrls == null || relativeUrls.size() == 0)
      return true;
    StringBuffer streamSend = new StringBuffer("cmd=deletemedia");
    for (int i = 0; i < relativeUrls.size(); i++) {
      // Files are numbered from zero, for example
      // cmd=deletemedia&deletefile0=a%2Fb.jpg&deletefile1=..., and the security key goes last.
      // This uses URLEncoder's platform-default encoding.
      streamSend.append("&deletefile" + i + "="
          + URLEncoder.encode((String) relativeUrls.get(i)));
    }
    streamSend.append("&mediasecuritykey=" + URLEncoder.encode(securityKey));

    DataOutputStream postFormFile = null;
    boolean status = false;
    try {

      // Posts to mediaManagerUrl, which is only set once a remove action has run; before that it
      // is the empty string.
      URL destUrl = new URL(mediaManagerUrl);
      HttpURLConnection theUrlConnection = (HttpURLConnection) destUrl
          .openConnection();

      theUrlConnection.setDoOutput(true);
      theUrlConnection.setDoInput(true);
      theUrlConnection.setUseCaches(false);
      theUrlConnection.setRequestMethod("POST");
      theUrlConnection.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");

      log.debug("Before DataOutputStream");

      postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());
      postFormFile.write(streamSend.toString().getBytes());
      log.debug("Data Stream\n" + streamSend.toString());
      postFormFile.flush();
      postFormFile.close();

      // For HTTP status codes of 400 and above, getInputStream throws, so status stays false.
      // Opening the reply is what confirms the delete.
      InputStream responseFromDestUrl = theUrlConnection.getInputStream();
      // wait until we are complete and successful before closing the
      // connection.
      responseFromDestUrl.close();
      log.debug("After https stream close");
      status = true;
    } catch (Exception e) {
      log.error("Exception in deleteUploadedMediaFiles(): \n", e);
    } finally {
      try {
        // Runs again after the close in the try block; any exception from this second close is
        // ignored.
        if (postFormFile != null) {
          postFormFile.flush();
          postFormFile.close();
        }
      } catch (Exception e) {
      }

    }
    return status;
  }
  
  
  private JSONObject createBatch(long userId) throws Exception{
    JSONObject responseObject = null;
    try {
          // A plain GET carrying the user id in the query. The reply is a serialized String that
          // holds JSON text.
          URL destUrl = new URL(lunaLibraryUrl
          + "/e/library/createBatch?userId="+ userId);
      URLConnection theUrlConnection = destUrl.openConnection();
      
      InputStream is = theUrlConnection.getInputStream();
      String responseObjectStr = readSerializedString(is);
      // A reply that is not valid JSON throws here. Only a malformed URL is logged locally; other
      // failures pass to the caller unchanged.
      responseObject = new JSONObject(responseObjectStr);
      is.close();
  } catch (MalformedURLException exc) {
      exc.printStackTrace();
      log.error("getMediaUploadTicket", exc);
      throw exc;
  }
  return responseObject;
  }
  
  private void sendInscribeDeleteRequest(List<String> mediaIdList, String userId, HttpServletRequest request) throws Exception{
      if(mediaIdList != null && mediaIdList.size() > 0) {
        try {
          // Builds the URL from the request directly rather than from the shared lunaLibraryUrl
          // field.
          URL destUrl = new URL(InsightWebUtils.constructLibraryUrl(request)
              + "/e/library/deleteMyMedia");
          URLConnection theUrlConnection = destUrl.openConnection();
          theUrlConnection.setDoOutput(true);
          theUrlConnection.setDoInput(true);
          theUrlConnection.setUseCaches(false); 
          theUrlConnection.setRequestProperty("Content-Type",
              "application/x-www-form-urlencoded");
          
          // Copying cookies
          Cookie[] cookies = request.getCookies();
          if (cookies != null) {
            StringBuilder cookieString = new StringBuilder();
            for(Cookie cookie : cookies){
                // Forwards every cookie of the incoming request as name=value; so the library
                // service sees the same session.
                cookieString.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
            }
              theUrlConnection.setRequestProperty("Cookie", cookieString.toString());
          }
          
          OutputStream postFormFile = new DataOutputStream(theUrlConnection
              .getOutputStream());
          StringBuilder streamSend = new StringBuilder();
          for (String mediaId : mediaIdList){
              // convert default Luna media ids to plain media ids
              if(mediaId.startsWith("DEFAULT~0~0")){
                  // Ids with this prefix are reduced to plain numeric media ids before sending;
                  // other ids go through unchanged.
                  mediaId = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));
              }
              // Each id becomes its own &mediaId= pair, so several selected items produce repeated
              // mediaId parameters in one body.
              streamSend.append("&mediaId=" + URLEncoder.encode(mediaId));
          }
          // write and close streams
          postFormFile.write(streamSend.toString().getBytes());
          postFormFile.flush();
          postFormFile.close();
          // The reply body is not read. Opening the stream only waits for the library service to
          // finish the request.
          InputStream is = theUrlConnection.getInputStream();
          is.close();
      } catch (MalformedURLException exc) {
          exc.printStackTrace();
          log.error("getMediaUploadTicket", exc);
          throw exc;
      }
    }
  }
  
  private void sendInscribeUpdateRequest(String userId, ExternalMedia media) throws Exception{
    try {
      URL destUrl = new URL(lunaLibraryUrl
          + "/e/library/editMyMedia");
      HttpURLConnection theUrlConnection = (HttpURLConnection) destUrl
          .openConnection();

      theUrlConnection.setDoOutput(true);
      theUrlConnection.setDoInput(true);
      theUrlConnection.setUseCaches(false);
      theUrlConnection.setRequestProperty("Content-Language", "en-US");

      OutputStream postFormFile = new DataOutputStream(theUrlConnection
          .getOutputStream());
      // Sends one item in slot 0 per request, with the user id unencoded and the text fields UTF-8
      // encoded.
      StringBuffer streamSend = new StringBuffer("mediaId0=" +media.getId() );
      streamSend.append("&userId=" +userId);
      // String.valueOf turns a null field into the text null, which is sent as that literal word.
      streamSend.append("&title0="+URLEncoder.encode(String.valueOf(media.getDisplayTitle()), "UTF-8"));
      streamSend.append("&description0="+URLEncoder.encode(String.valueOf(media.getDescription()), "UTF-8"));
      streamSend.append("&copyright0=" + URLEncoder.encode(String.valueOf(media.getCopyright()), "UTF-8"));
      
      // write and close streams
      postFormFile.write(streamSend.toString().getBytes());
      postFormFile.flush();
      postFormFile.close();

      InputStream is = theUrlConnection.getInputStream();
      // The reply must be a serialized String or this throws, which makes handleUpdateMyMedia
      // report failure.
      String output = readSerializedString(is);
      is.close();
      
  } catch (MalformedURLException exc) {
      exc.printStackTrace();
      log.error("getMediaUploadTicket", exc);
      throw exc;
  }
  }
  
  /*
   * Reads a single serialized String from the stream; class descriptors are
   * not resolved, so only String values are accepted.
   */
  private static String readSerializedString(InputStream is) throws Exception {
    // Overriding resolveClass and resolveProxyClass means any object that needs its class loaded
    // fails with InvalidClassException. A String is written without a class descriptor, so it
    // still reads normally.
    ObjectInputStream in = new ObjectInputStream(is) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected serialized proxy class");
      }
    };
    try {
      // A serialized null returns null, and the stream is closed in every case, whether the read
      // succeeds or throws.
      return (String) in.readObject();
    } finally {
      in.close();
    }
  }

  /**
   * Injects the Insight bean into this controller
   * 
   * @param newInsight
   *          The Insight bean
   */
  public void setInsight(InsightFacade newInsight) {
    insight = newInsight;
  }

}
