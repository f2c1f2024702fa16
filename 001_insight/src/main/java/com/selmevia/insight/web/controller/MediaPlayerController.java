/*
 * Builds a media object for the media player view from the incoming request, in one of two ways.
 * The image handler reads parallel, per-resolution request parameters through populateMedia, which
 * turns them into ImageFile entries kept in a Vector indexed by resolution. The book handler reads
 * a JSON request body and copies its s0 to s8 keys into the media's size URLs. Both handlers
 * render the same view name, held in mediaPlayerView, and put the result under the model key
 * "media".
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.ImageInfoUtils;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Media (Player) Controller
 * 
 */
public class MediaPlayerController extends MultiActionController {

  protected Log log = LogFactory.getLog(getClass());
  /**
   * Set once in the constructor and shared read-only by both handlers.
   */
  private String mediaPlayerView; // handleMeidaPlayerImageView(..) and
                                  // handleMeidaPlayerBookView(..)

  public MediaPlayerController() {
    mediaPlayerView = "mediaPlayerView";
  }

  public ModelAndView handleMeidaPlayerImageView(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    ModelAndView mv = new ModelAndView(mediaPlayerView);

    logger.info("handleMeidaPlayerImageView");
    // Throws IOException when any resolution parameter is missing, misaligned or not a number.
    Media media = populateMedia(request);

    // This is for library - media context links (referrer = library)
    if (StringUtils.equals(request.getParameter("referrer"), "library")) {
      // StringUtils.equals is null-safe, so a missing referrer just leaves the flag out.
      mv.addObject("openInLibrary", "true");
    }
    mv.addObject("media", media);

    return mv;
  }

  /*
   * BOOK VIEW
   */
  public ModelAndView handleMeidaPlayerBookView(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    ModelAndView mv = new ModelAndView(mediaPlayerView);
    logger.info("handleMeidaPlayerImageView(..)");

    // Code to read json
    StringBuffer jb = new StringBuffer();
    String line = null;

    // See if we can get a json string
    try {
      // Lines are joined without separators, and any read failure is swallowed, so parsing below
      // may see partial or empty text.
      BufferedReader reader = request.getReader();
      while ((line = reader.readLine()) != null) {
        jb.append(line);
      }
    } catch (Exception e) {
    }

    // Try to parse the json
    Media media = new LunaMedia();
    try {
      JSONObject jsonObject = new JSONObject(jb.toString());
      Object key;
      Object value;
      // Walk through json object
      Iterator it = jsonObject.keys();
      // Each key is tested against s0 to s8 and unknown keys are ignored; for example
      // {"s2":"a.jpg","x":1} sets only urlSize2.
      while (it.hasNext()) {
        key = it.next();
        value = jsonObject.get(key.toString());
        System.out.println("key " + key + ", o " + value);
        // Populate correct values
        if ("s0".equals(key))
          media.setUrlSize0(value.toString());
        if ("s1".equals(key))
          media.setUrlSize1(value.toString());
        if ("s2".equals(key))
          media.setUrlSize2(value.toString());
        if ("s3".equals(key))
          media.setUrlSize3(value.toString());
        if ("s4".equals(key))
          media.setUrlSize4(value.toString());
        if ("s5".equals(key))
          media.setUrlSize5(value.toString());
        if ("s6".equals(key))
          media.setUrlSize6(value.toString());
        if ("s7".equals(key))
          media.setUrlSize7(value.toString());
        if ("s8".equals(key))
          media.setUrlSize8(value.toString());
      }
    } catch (Exception e) {
      // Any parse failure, including an empty body, ends up here; the original exception is not
      // attached.
      throw new IOException("Error parsing JSON request string");
    }
    mv.addObject("media", media);

    return mv;
  }

  // Build the media from the per-resolution request parameters
  protected LunaMedia populateMedia(HttpServletRequest request) throws IOException {

    LunaMedia media = new LunaMedia();
    Vector<ImageFile> imageFiles = new Vector<ImageFile>();

    // The arrays are parallel: entry i of each describes the same image file.
    String[] formats = request.getParameterValues("format");
    String[] heights = request.getParameterValues("height");
    String[] widths = request.getParameterValues("width");
    String[] mediaTypes = request.getParameterValues("mediaType");
    String[] resFileNames = request.getParameterValues("resFileName");
    String[] resolutionSizes = request.getParameterValues("resolutionSize");
    String[] spsUrls = request.getParameterValues("spsUrl");

    try {
      // The loop length comes from resFileNames; a missing parameter or a shorter companion array
      // throws inside the try and is rethrown as IOException.
      for (int i = 0; i < resFileNames.length; i++) {
        String sWidth = widths[i];
        String sHeight = heights[i];
        String sRes = resolutionSizes[i];
        String sFormat = formats[i];
        String sFileName = resFileNames[i];
        String sMediaType = mediaTypes[i];
        @SuppressWarnings("unused")
        String sSpsUrl = spsUrls[i];
        Dimension imageSize = new Dimension(Integer.parseInt(sWidth), Integer.parseInt(sHeight));
        ImageFile iFile = new ImageFile(imageSize, Integer.parseInt(sRes), sFileName,
            ImageFile.getFormatTypeToInt(sFormat), Integer.parseInt(sMediaType));

        // Grows the Vector so the resolution is a valid index, leaving null gaps; e.g. a first
        // file at resolution 3 makes size 4 with slots 0 to 2 null. A repeated resolution
        // overwrites the earlier file.
        if (iFile.getResolution() >= imageFiles.size()) {
          imageFiles.setSize(iFile.getResolution() + 1);
        }
        imageFiles.set(iFile.getResolution(), iFile);
        // Runs after every file with the list so far, so the last call sees all files.
        ImageInfoUtils.populateMediaImageData(media, imageFiles);
      }

    } catch (Exception e) {
      // Wraps every failure, including NumberFormatException, keeping it as the cause.
      throw new IOException("Error parsing the media parameters", e);
    }

    return media;

  }

}
