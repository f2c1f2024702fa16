package com.talrabex.webadmin.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.talrabex.webadmin.util.LunaSecurityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Client of the user-administration service (WebAdmin): logs in with the service account, keeping the
 * session cookie, and then asks the service to set up or purge the permissions of a collection, to
 * find users by name prefix and to list the credentials.
 * <p>
 * Requests, relative to the base URL: POST <code>/login</code> (username, password);
 * POST <code>/permission/setup</code> (collectionId, collectionName, username);
 * POST <code>/permission/purge</code> (collectionId); GET <code>/findusers?prefix=</code> (a JSON array
 * of user names); GET <code>/listcredentials</code> (JSON). Any 2xx status counts as success.
 */
public class PermissionSetupRequester
{
    private static final Logger log = Logger.getLogger(PermissionSetupRequester.class);

    private String webadminUrl;
    private String username;
    private String password;

    private final BasicCookieStore cookieStore = new BasicCookieStore();
    /**
     * Each instance has its own client and cookie store, so the session from login is shared by
     * all of this instance's requests and no others.
     */
    private final CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();

    /** The base URL of the user-administration service. */
    public void setWebadminUrl(String webadminUrl)
    {
        this.webadminUrl = webadminUrl;
    }

    /** The service account the requests are made as. */
    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Logs in to the service; the session cookie it returns is sent with the later requests.
     *
     * @return true when the service accepted the login.
     */
    public boolean login()
    {
        // Old cookies are dropped so a previous session is not sent along with the new login.
        cookieStore.clear();
        // Any 2xx answer counts as a successful login; the body is ignored.
        return post("/login", "username", username, "password", password) != null;
    }

    /**
     * Asks the service to set up the permissions of a new collection for the user who created it.
     *
     * @return true when the service accepted the request.
     */
    public boolean requestPermissionSetup(MediaCollection collection, String owner)
    {
        // A null owner or name leaves that parameter out of the form.
        return permissionsChanged(post("/permission/setup", "collectionId", collection.getId(),
                "collectionName", collection.getCollectionName(), "username", owner) != null);
    }

    /**
     * Asks the service to remove all permissions on a deleted collection.
     *
     * @return true when the service accepted the request.
     */
    public boolean requestPermissionPurge(MediaCollection collection)
    {
        return permissionsChanged(post("/permission/purge", "collectionId", collection.getId()) != null);
    }

    /** After a change, the permissions Shiro has cached are stale: they are dropped, to be read again. */
    private static boolean permissionsChanged(boolean changed)
    {
        // The cache is only dropped when the service accepted the change.
        if (changed) {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        }
        return changed;
    }

    /**
     * @return the JSON array of the user names that start with the prefix, or "[]" when the request failed.
     */
    public String findUsers(String prefix)
    {
        String result = get("/findusers", "prefix", prefix == null ? "" : prefix);
        // On failure this returns "[]", so callers can always parse a JSON array.
        return result == null ? "[]" : result;
    }

    /**
     * @return the credentials as the service lists them (JSON), or null when the request failed.
     */
    public String listCredentials()
    {
        return get("/listcredentials");
    }

    private String post(String path, String... nameValues)
    {
        HttpPost post = new HttpPost(webadminUrl + path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Arguments are read as name/value pairs. A trailing name without a value is ignored, and
        // pairs with a null value are left out.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        return execute(post);
    }

    private String get(String path, String... nameValues)
    {
        try {
            URIBuilder builder = new URIBuilder(webadminUrl + path);
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                builder.addParameter(nameValues[i], nameValues[i + 1]);
            }
            return execute(new HttpGet(builder.build()));
        }
        catch (java.net.URISyntaxException e) {
            log.error("Bad WebAdmin URL: " + webadminUrl + path, e);
            return null;
        }
    }

    /**
     * @return the response body, or null when the service could not be reached or answered with an error.
     */
    private String execute(HttpUriRequest request)
    {
        if (webadminUrl == null) {
            log.error("No WebAdmin URL set.");
            return null;
        }
        // The response is closed on every path, which releases its connection back to the client.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read in full before the status check and is discarded on an error
            // status.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                log.error("WebAdmin answered " + status + " to " + request.getMethod() + " " + request.getURI());
                return null;
            }
            return body;
        }
        catch (IOException e) {
            log.error("WebAdmin request failed: " + request.getMethod() + " " + request.getURI(), e);
            return null;
        }
    }
}
