/*
 * Handles a registration form. A request is sent back to the blank register view with a fresh
 * encrypted timestamp token if the submission is empty, is not a form submit, or has a token that
 * fails the timing check. A request that passes is validated by the inherited handleSubmit. On
 * errors the entered values are echoed back; otherwise the password is digested, the user is
 * registered, a default media group is created and linked, and the user is logged in with the
 * clear-text password.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class RegisterController extends BaseController {

  private String registerView;
  private String registerSuccessView;
  private String registerFailureView;
  private boolean minimalClientSideDefault;
  private String REDIRECT = "redirect:";

  private InsightFacade insight;

  public ModelAndView handleRegistration(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    String username = ParameterManager.getUsername(request);
    String password = ParameterManager.getPassword(request);
    String passwordConfirm = ParameterManager.getPasswordConfirm(request);
    String firstName = ParameterManager.getFirstName(request);
    String lastName = ParameterManager.getLastName(request);
    String email = ParameterManager.getEmail(request);

    String defaultPageSize = request.getParameter("defaultPageSize");
    String defaultThumbnailSize = request.getParameter("defaultThumbnailSize");
    String comment = request.getParameter("comment");

    // Any one of these returns a fresh form: all six fields blank, not a form submit, no token, or
    // a token that fails isHumanSubmission. Because of short-circuiting, isHumanSubmission only
    // runs on a non-empty token.
    if ((emptyOrNull(username) && emptyOrNull(password) && emptyOrNull(passwordConfirm)
        && emptyOrNull(firstName) && emptyOrNull(lastName) && emptyOrNull(email))
        || !ParameterManager.isFormSubmit(request) || emptyOrNull(comment)
        || !isHumanSubmission(comment)) {
      ModelAndView mv = new ModelAndView(registerView);
      mv.addObject("minimalClientSideDefault", minimalClientSideDefault);

      // encrypted timestamp, checked on submit to reject too fast or too late submissions
      mv.addObject("comment", PasswordEncryptUtils.encrypt(String.valueOf(System.currentTimeMillis()),
              null, null));
      return mv;
    }

    ModelAndView mv = null;
    try {
      User newUser = new User();

      String[] first = ParameterManager.getWebAppServletContext(request).split(":");
      first[0] = "http";

      String combined = StringUtils.join(first, ':');

      String successUrl = REDIRECT + combined + registerSuccessView;
      mv = handleSubmit(newUser, request, successUrl, registerFailureView);

      // An errors entry in the model means validation failed. The inputs other than the passwords
      // are put back, and the token becomes a digest, which isHumanSubmission accepts through its
      // digest match rather than the time window.
      if (mv.getModelMap().get("errors") != null) {
        mv.addObject("firstName", firstName);
        mv.addObject("username", username);
        mv.addObject("lastName", lastName);
        mv.addObject("email", email);
        mv.addObject("defaultPageSize", defaultPageSize);
        mv.addObject("defaultThumbnailSize", defaultThumbnailSize);
        mv.addObject("comment", PasswordEncryptUtils.digest());
        return mv;
      }

      // if user is validated, insert to DB
      String clearTextPassword = newUser.getPassword();
      String encrptedPassword = PasswordEncryptUtils.digest(newUser.getPassword());
      newUser.setPassword(encrptedPassword);
      log.info("User Validated. Now registering..");
      insight.registerUser(newUser);

      // An id above zero is taken as a successful insert. Only then is a default group created,
      // named from a localized message and owned by the new user.
      if (newUser.getId() > 0) {

        MediaGroup defaultGroup = new MediaGroup();
        defaultGroup.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_DEFAULT_NAME, request));
        defaultGroup.setUserId(newUser.getId());

        insight.saveMediaGroup(defaultGroup);

        // default group not save, no need to tell insight to save an invalid entity
        if (defaultGroup.getId() > 0) {
          // The user is saved a second time only to record the group id, which did not exist when
          // the user was registered.
          newUser.setDefaultGroupId(defaultGroup.getId());

          insight.saveUser(newUser);

          SessionManager.setDefaultMediaGroupName(request, defaultGroup.getDisplayName());
        }
      }
      // also handling updating the defaultGroupId in User.

      newUser.setPassword(clearTextPassword);

      log.info("User Registered. Now Logging in " + newUser.getUsername() + "...");

      // Login runs even if the group step was skipped. A failed login is only logged, and the
      // success redirect is still returned.
      loginUser(newUser, request);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // Any failure above, including in registration or group saving, reaches the caller as a
      // ServletException wrapping the cause.
      throw new ServletException("Registration failed", e);
    }

    return mv;
  }

  boolean emptyOrNull(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Authenticates through the facade with the client address and the password as given. On success
   * it copies the user's page and thumbnail size defaults into the session and marks the session
   * authenticated.
   */
  private void loginUser(User newUser, HttpServletRequest request) {
    User loggedInUser = (User)insight.authenticate(request.getRemoteAddr(), newUser.getUsername(), newUser
        .getPassword());

    if (loggedInUser != null) {
      log.info("User logged in.");
      SessionManager.setPageSize(request, loggedInUser.getDefaultPageSize());
      SessionManager.setResolutionSize(request, loggedInUser.getDefaultThumbnailSize());
      SessionManager.setAuthenticatedEntity(request, loggedInUser);
    } else {
      log.error("Couldn't log in user after registration");
    }
  }

  /**
   * First accepts a token that matches a digest. Otherwise it decrypts the token as a millisecond
   * timestamp and accepts it only if more than 10 seconds and less than 10 minutes have passed.
   * For example, 10,000 ms or 600,000 ms elapsed is rejected, while 60,000 ms is accepted. Any
   * decrypt or parse failure returns false.
   */
  private boolean isHumanSubmission(String validationValue) {
    try {
      // try the digest match first
      if (PasswordEncryptUtils.matches(validationValue)) {
        return true;
      }
    } catch (Exception e) {
      //ignore and try time based if exception
    }

    try {
      String timeSubmit = PasswordEncryptUtils.decrypt(validationValue, null, null);

      long timeElapsedMilli = System.currentTimeMillis() - Long.parseLong(timeSubmit);
      if (timeElapsedMilli >= 10 * 60 * 1000 || timeElapsedMilli <= 10 * 1000) {
        return false;
      }
      return true;
    } catch (Exception e) {
      log.error("Could not validate submission by time. Are you human?");
      e.printStackTrace();
      return false;
    }
  }

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setRegisterFailureView(String registerFailureView) {
    this.registerFailureView = registerFailureView;
  }

  public void setRegisterSuccessView(String registerSuccessView) {
    this.registerSuccessView = registerSuccessView;
  }

  public void setRegisterView(String registerView) {
    this.registerView = registerView;
  }

  public void setMinimalClientSideDefault(boolean minimalClientSideDefault) {
    this.minimalClientSideDefault = minimalClientSideDefault;
  }
}
