/*
 * Runs an OAuth 1.0 provider and a small developer page for registering client apps. init copies
 * the consumers stored through OAuthConsumerService into lunaOAuthProvider, which then backs the
 * request-token, authorize, access-token and ping endpoints. The authorize POST logs the user in
 * through Shiro and keeps only the collections where the user holds all four entity permissions.
 * It then marks the request token authorized with those collections and sends the browser back to
 * the consumer. The developer pages create consumers with a generated key and secret, store them,
 * and add them to the provider so they work without running init again.
 */
package com.selmevia.orion.editor.controllers;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.service.OAuthConsumerService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Login;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.server.OAuthServlet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for handling OAuth logic.
 */
@Controller
public class OAuthController {

    private static final Logger logger = Logger.getLogger(OAuthController.class);

    /**
     * One shared generator feeds every key and secret that random() produces.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Set only through setInscribe, which also builds controllerHelper from it.
     */
    protected Editor inscribe;
    protected ControllerHelper controllerHelper = null;

    /**
     * Put into the model as "title" when the authorize POST rejects a login.
     */
    protected String title = "LUNA Library";

    /**
     * Each method that uses this replaces it with a new instance first, so it only holds the
     * instance created most recently.
     */
    private OAuthConsumerService oAuthConsumerService = null;

    private LunaOAuthProvider lunaOAuthProvider = null;
    private UserService userService;

    /**
     * Consumers are loaded only when lunaOAuthProvider has already been set; otherwise they are
     * read and then dropped. On SQLException or IOException the stack trace is printed and the
     * provider keeps the consumers it already had.
     */
    public void init() {

        try {
            // Load the stored consumers into the OAuth provider.
            oAuthConsumerService = new OAuthConsumerService();
            List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumers();
            // Each consumer becomes a map of strings. The id, timestamp and user id are added only
            // when non-null, so String.valueOf never stores the text "null" for them.
            List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
            if (lunaOAuthProvider != null) {
                for (OAuthConsumer c : consumers) {
                    Map<String, String> detail = new HashMap<String, String>();
                    detail.put("consumerName", c.getConsumerName());
                    detail.put("consumerKey", c.getConsumerKey());
                    detail.put("consumerSecret", c.getConsumerSecret());
                    detail.put("description", c.getDescription());
                    if (c.getConsumerId() != null) {
                        detail.put("consumerId", String.valueOf(c.getConsumerId()));
                    }
                    if (c.getCreatedTimeStamp() != null) {
                        detail.put("createdTimeStamp", String.valueOf(c.getCreatedTimeStamp()));
                    }
                    if (c.getUserId() != null) {
                        detail.put("userId", String.valueOf(c.getUserId()));
                    }
                    detail.put("callbackUrl", c.getCallbackURL());
                    detailList.add(detail);
                }
                lunaOAuthProvider.loadConsumers(detailList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The accessor is looked up from the OAuth parameters on the request, normally the request
     * token. If the lookup fails, the exception is printed and the page renders without appName.
     */
    @RequestMapping(value = "/oauth/authorize", method = RequestMethod.GET)
    public ModelAndView showAuthorize(HttpServletRequest request) {
        ModelAndView mv = new ModelAndView("oauth/authorize");

        OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
        OAuthAccessor accessor;
        try {
            accessor = LunaOAuthProvider.getAccessor(requestMessage);
            mv.addObject("appName", accessor.consumer.getConsumerName());
        } catch (OAuthProblemException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mv;
    }

    /**
     * The login must succeed and cover at least one fully permitted collection before the request
     * token is marked authorized. A failed login or an empty collection list returns a 401 page
     * instead. A login that passes both checks but has no matching user record gets the login page
     * with the token.
     */
    @RequestMapping(value = "/oauth/authorize", method = RequestMethod.POST)
    public ModelAndView handleAuthorize(Login login, Map<String, Object> model,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String username = login.getUsername();
        String password = login.getPassword();
        logger.debug("username = " + username);
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        try {
            // The client IP comes from the request bound by Spring to this thread and travels with
            // the token into the Shiro login.
            String remoteAddress = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getRemoteAddr();
            logger.debug("remote address = " + remoteAddress);
            token.setIpAddress(remoteAddress);

            Subject subject = SecurityUtils.getSubject();
            // Logging out first makes sure that the isAuthenticated check below reflects only this
            // login attempt, not a session left over from an earlier one.
            subject.logout();
            try {
                subject.login(token);
            } catch (AuthenticationException ae) {
                logger.error("message: " + ae.getMessage());
                logger.error("cause: " + ae.getCause());
                request.setAttribute( "error", ae.getMessage() );

            }

            if (!subject.isAuthenticated()) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ModelAndView mv = new ModelAndView("authorize");
                model.put("title", title);
                mv.addAllObjects(model);
                return mv;
            }

            // Stop right here if the account is not authorized.
            List<String> authorizedCollectionIds = getAuthorizedCollections(subject);
            // Null and empty are treated alike. For example, a user with read-only permission on
            // every collection gets an empty list and a 401 response.
            if (authorizedCollectionIds == null || authorizedCollectionIds.size() == 0) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                ModelAndView mv = new ModelAndView("oauth/authorize");
                model.put("title", title);
                mv.addAllObjects(model);
                return mv;
            }

            // After successful login, redirect back to the callback URL.
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            // The POST must still carry the OAuth token parameters, because the accessor is
            // resolved again from this request.
            OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
            User user = userService.getUser(username);
            if (user == null) {

                // No user record matches the name, so the login page is shown again with the
                // consumer description, callback and request token.
                return sendToAuthorizePage(request, response, accessor);
            }


            // handleAccessToken later requires this accessor's "authorized" property to equal
            // TRUE. handlePing reads its "user" and "collections" properties.
            lunaOAuthProvider.markAsAuthorized(accessor, user.getUsername(), authorizedCollectionIds);
            // This writes either a 302 redirect or a plain-text message directly to the response.
            // The method still goes on to return the oauth/authorized view.
            returnToConsumer(request, response, accessor);

        } catch (UnknownAccountException ex) {
            logger.error("" + ex.getMessage());
            model.put("message", ex.getMessage());
        } catch (IncorrectCredentialsException ex) {
            logger.error("" + ex.getMessage());
            model.put("message", ex.getMessage());
        } catch (AuthenticationException ae) {
            logger.error("" + ae.getMessage());
            model.put("message", ae.getMessage());
        }catch (Exception e) {
            // Any other failure, including OAuth lookup problems, is passed to the provider, which
            // writes the error response.
            lunaOAuthProvider.handleException(e, request, response, true);
        } finally{
            // Runs on every path, so the password held by the token is cleared even after a failed
            // or interrupted login.
            token.clear();
        }
        return new ModelAndView("oauth/authorized");
    }

    @RequestMapping(value = {"/oauth/request_token"}, method = {RequestMethod.GET, RequestMethod.POST})
    public void handleRequestToken(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // The consumer is resolved from the consumer key, and the signed message is checked
        // against it before any token is issued. A bad signature, nonce or timestamp ends up in
        // handleException.
        try {
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            OAuthConsumer consumer = lunaOAuthProvider.getConsumer(requestMessage);
            OAuthAccessor accessor = new OAuthAccessor(consumer);
            LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);

            // This parameter is optional and is stored on the accessor only when the client sends
            // it.
            String secret = requestMessage.getParameter("oauth_accessor_secret");
            if (secret != null) {
                accessor.setProperty("oauth_accessor_secret", secret);
            }

            lunaOAuthProvider.generateRequestToken(accessor);

            // output token and secret to user
            response.setContentType("text/plain");
            OutputStream out = response.getOutputStream();
            // The body is form-encoded, for example oauth_token=abc&oauth_token_secret=xyz, which
            // OAuth 1.0 clients parse from the request-token response.
            OAuth.formEncode(OAuth.newList("oauth_token", accessor.requestToken,
                            "oauth_token_secret", accessor.tokenSecret),
                    out);
            out.close();
        } catch (Exception e) {
            lunaOAuthProvider.handleException(e, request, response, true);
        }
    }

    @RequestMapping(value = {"/oauth/access_token"}, method = {RequestMethod.GET, RequestMethod.POST})
    public void handleAccessToken(HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // Exchanges an authorized request token for an access token. The token is looked up, its
        // signature is checked, and then its authorized flag is checked.
        try {
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
            LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);

            // make sure token is authorized
            if (!Boolean.TRUE.equals(accessor.getProperty("authorized"))) {
                OAuthProblemException problem = new OAuthProblemException("permission_denied");
                throw problem;
            }

            // generate access token and secret
            lunaOAuthProvider.generateAccessToken(accessor);

            // output token and secret to user
            response.setContentType("text/plain");
            OutputStream out = response.getOutputStream();
            // Same format as the request-token response, but it carries the access token and the
            // secret that generateAccessToken set.
            OAuth.formEncode(OAuth.newList("oauth_token", accessor.accessToken,
                            "oauth_token_secret", accessor.tokenSecret),
                    out);
            out.close();
        } catch (Exception e) {
            lunaOAuthProvider.handleException(e, request, response, true);
        }
    }

    /**
     * Echoes the caller's user id, request parameters and authorized collections.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping(value = "/oauth/ping", method = RequestMethod.GET)
    protected void handlePing(HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {
        // The request must be signed with an access token. Unlike the token endpoints, this one
        // passes false to handleException.
        try {
            OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);
            OAuthAccessor accessor = LunaOAuthProvider.getAccessor(requestMessage);
            LunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);

            String userId = (String) accessor.getProperty("user");

            List<String> authorizedCollectionIds = (List<String>) accessor.getProperty("collections");

            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println("[Your UserId:" + userId + "]");
            // Each value of a parameter gets its own line. For example, ?a=1&a=2 prints "a: 1" and
            // "a: 2", and any oauth_* parameters sent in the query or form are listed too.
            for (Object item : request.getParameterMap().entrySet()) {
                Map.Entry parameter = (Map.Entry) item;
                String[] values = (String[]) parameter.getValue();
                for (String value : values) {
                    out.println(parameter.getKey() + ": " + value);
                }
            }
            out.println("Your authorized collections:");
            for (String cid : authorizedCollectionIds) {
                out.println(cid);
            }
            out.close();
        } catch (Exception e) {
            lunaOAuthProvider.handleException(e, request, response, false);
        }
    }

    @RequestMapping(value = "/developers/create", method = RequestMethod.GET)
    public ModelAndView handleOAuthConsumer(HttpServletRequest request,
            HttpServletResponse response) {

        // Both the consumer and the error are null, so the page renders as an empty creation form.
        return sendToAppCreationPage(request, response, null, null);
    }

    @RequestMapping(value = "/developers/create", method = RequestMethod.POST)
    public ModelAndView handleOAuthConsumerCreate(HttpServletRequest request,
            HttpServletResponse response) {

        // The owner is the current Shiro principal. If no user record is found, the consumer is
        // created with a null owner id.
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        User user = userService.getUser((String) username);
        String key = null;
        OAuthConsumer oauthconsumer = null;
        try {
            oAuthConsumerService = new OAuthConsumerService();
            String appName = request.getParameter("appName");
            String description = request.getParameter("shortDescription");
            String callbackUrl = request.getParameter("callbackURL");

            oauthconsumer = new OAuthConsumer(callbackUrl, appName, null, null, null, null, description, null, user != null ? user.getId() : null);

            // A missing or empty name sends the form back with an error before any database lookup
            // or key generation.
            if (oauthconsumer.getConsumerName() == null || oauthconsumer.getConsumerName().length() == 0) {

                return sendToAppCreationPage(request, response, oauthconsumer, "You must provide an app name.");
            }
            //Check for duplicate name.
            List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumers();
            // The comparison ignores case and covers every stored consumer, not only this user's.
            // For example, "My App" is rejected when "my app" exists.
            for (OAuthConsumer c : consumers) {
                if (c.getConsumerName().equalsIgnoreCase(oauthconsumer.getConsumerName())) {
                    return sendToAppCreationPage(request, response, oauthconsumer, "App name already exists.");
                }
            }

            // The key is the name with spaces removed, cut to at most 8 characters, plus 5 random
            // characters. For example, "Photo Viewer Pro" gives "PhotoVie" plus 5 characters (13
            // in all), and "App" gives "App" plus 5 characters (8 in all).
            key = StringUtils.replace(appName, " ", "");
            key = key.substring(0, key.length() >= 8 ? 8 : key.length()) + random(5);
            oauthconsumer.setConsumerKey(key);
            // The secret is 30 characters from random(), generated independently of the key.
            oauthconsumer.setConsumerSecret(random(30));
            oauthconsumer.setCallbackURL(callbackUrl);
            // The creation time is the current system time, converted to a long through
            // SimpleDate.
            SimpleDate simpleDate = new SimpleDate();
            simpleDate.setTimeInMillis(System.currentTimeMillis());
            oauthconsumer.setCreatedTimeStamp(simpleDate.getAsLong());
            oAuthConsumerService.createOAuthConsumer(oauthconsumer);

            // The stored record is read back by its key, and that copy is what the provider and
            // the result page receive.
            OAuthConsumer created = oAuthConsumerService.getOAuthConsumer(oauthconsumer.getConsumerKey());
            // Registering the consumer here lets it request tokens at once, without waiting for
            // init to reload the stored consumers.
            lunaOAuthProvider.addConsumer(created);

            // No error is passed, so the page shows the new key and secret.
            return sendToAppCreationPage(request, response, created, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, which ends the request with a null view.
        return null;
    }

    @RequestMapping(value = "/developers/apps", method = RequestMethod.GET)
    public ModelAndView getOAuthConsumersByUserId(HttpServletRequest request,
            HttpServletResponse response) {

        // Lists only the consumers owned by the logged-in user's id.
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        User user = userService.getUser((String) username);
        try {
            oAuthConsumerService = new OAuthConsumerService();
            List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumersByUserId(user.getId());
            ModelAndView mv = new ModelAndView("developers/list");
            mv.addObject("appList", consumers);
            return mv;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }

    @RequestMapping(value = {"/developers/app/{Id}"}, method = RequestMethod.GET)
    public ModelAndView getAppDescription(HttpServletRequest request, HttpServletResponse response, @PathVariable("Id") int id) {

        // The search covers only the current user's own consumers. An id owned by someone else, or
        // an id that does not exist, falls through and returns null.
        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        User user = userService.getUser((String) username);
        try {
            oAuthConsumerService = new OAuthConsumerService();
            List<OAuthConsumer> consumers = oAuthConsumerService.getOAuthConsumersByUserId(user.getId());
            if (consumers != null) {
                for (OAuthConsumer c : consumers) {
                    if (c.getConsumerId().equals(id)) {
                        // No error is passed, so the detail view shows this app's key and secret
                        // as on creation.
                        return sendToAppCreationPage(request, response, c, null);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void returnToConsumer(HttpServletRequest request, HttpServletResponse response,
            OAuthAccessor accessor)
            throws IOException, ServletException {
        // A non-empty callback URL registered for the consumer replaces the oauth_callback
        // parameter. Without one, callback becomes "none" and a plain-text message is shown
        // instead of a redirect.
        String callback = request.getParameter("oauth_callback");
        if (accessor.consumer.getCallbackURL() != null && accessor.consumer.getCallbackURL().length() > 0) {
            callback = accessor.consumer.getCallbackURL();
        } else {
            callback = "none";
        }

        if ("none".equals(callback)) {

            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println("You have successfully authorized '" +
                    accessor.consumer.getProperty("description") +
                    "'. Please close this browser window and click continue in the client.");
            out.close();
        } else {
            if (callback == null || callback.length() <= 0) {
                callback = accessor.consumer.getCallbackURL();
            }
            String token = accessor.requestToken;
            if (token != null) {
                // net.oauth appends the token as a query parameter. For example, a callback of /cb
                // becomes /cb?oauth_token=<token>.
                callback = OAuth.addParameters(callback, "oauth_token", token);
            }
            // The 302 status and Location header are set by hand, without sendRedirect.
            response.setStatus(302);
            response.setHeader("Location", callback);
        }
    }

    /**
     * Builds the login view with the consumer description, the request token, and the
     * oauth_callback parameter. The callback defaults to "none" when the parameter is absent or
     * empty.
     */
    private ModelAndView sendToAuthorizePage(HttpServletRequest request,
            HttpServletResponse response,
            OAuthAccessor accessor)
            throws IOException, ServletException {

        ModelAndView mv = new ModelAndView("login");
        // redirect to page to authorize requestToken and include the callback

        String callback = request.getParameter("oauth_callback");
        if (callback == null || callback.length() <= 0) {
            callback = "none";
        }
        String consumer_description = accessor.consumer.getDescription();

        mv.addObject("CONS_DESC", consumer_description);
        mv.addObject("CALLBACK", callback);
        mv.addObject("TOKEN", accessor.requestToken);
        return mv;
    }

    /**
     * One view serves four cases: the blank form, a validation error, a newly created app, and an
     * existing app's details. The key and secret are added only when there is no error.
     */
    private ModelAndView sendToAppCreationPage(HttpServletRequest request, HttpServletResponse response, OAuthConsumer oauthconsumer, String error) {
        ModelAndView mv = new ModelAndView("developers/create");
        mv.addObject("formAction", "/editor/e/developers/create");
        if (oauthconsumer != null) {
            mv.addObject("appname", oauthconsumer.getConsumerName());
            mv.addObject("description", oauthconsumer.getDescription());
            mv.addObject("callbackUrl", oauthconsumer.getCallbackURL());

            if (error == null) {
                mv.addObject("created", true);
                mv.addObject("secret", oauthconsumer.getConsumerSecret());
                mv.addObject("key", oauthconsumer.getConsumerKey());
            }
        }
        // An empty error string counts as no error, so no error message is shown for it.
        if (error != null && error.length() > 0) {
            mv.addObject("error", error);
        }

        return mv;
    }

    /**
     * A collection is kept only if the subject has create, delete, edit and read permission on it.
     * For example, the map key 42 is checked as "create:entity:42" and the other three. The list
     * holds each collection's own id string, which is not necessarily the map key.
     */
    private List<String> getAuthorizedCollections(Subject subject) {

        List<String> collectionIds = new ArrayList<String>();
        Hashtable<String, Collection> collectionMap = MediaServiceFacade.getInstance().getAllMediaCollections();
        for (Object cid : collectionMap.keySet()) {
            if (subject.isPermitted("create:entity:" + cid) &&
                    subject.isPermitted("delete:entity:" + cid) &&
                    subject.isPermitted("edit:entity:" + cid) &&
                    subject.isPermitted("read:entity:" + cid)) {
                collectionIds.add(collectionMap.get(cid).getCollectionIdString());
            }
        }
        return collectionIds;
    }

    // Builds a random string of the given length, used for consumer keys and secrets.
    private String random(int length) {

        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz";

        String result = "";
        for (int i = 0; i < length; i++) {
            // nextInt(bound) returns a value from 0 to length-1, so substring(rnum, rnum + 1)
            // always picks exactly one in-range character, each index with equal chance.
            int rnum = SECURE_RANDOM.nextInt(chars.length());
            result += chars.substring(rnum, rnum + 1);
        }
        return result;
    }

    @Autowired
    @Resource(name = "inscribe")
    public void setInscribe(Editor editor) {
        this.inscribe = editor;

        // controllerHelper stays null until Spring calls this setter.
        controllerHelper = new ControllerHelper(inscribe);
    }

    @Autowired
    public void setLunaOAuthProvider(LunaOAuthProvider lunaOAuthProvider) {
        // init and every token endpoint use this provider, so it must be injected before init runs
        // for the stored consumers to load.
        this.lunaOAuthProvider = lunaOAuthProvider;
    }

    @Autowired
    public void setUserService(UserService service) {
        this.userService = service;
    }
}
