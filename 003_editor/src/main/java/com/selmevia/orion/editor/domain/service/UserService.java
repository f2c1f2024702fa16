/*
 * Looks up users through a webadmin service, partly via the permission setup requester, which
 * handles login, and partly via direct RestTemplate GET calls whose JSON replies are mapped with
 * Jackson, ignoring unknown properties. A null webadminUrl switches off every lookup except the
 * file-extension query; those lookups then return an empty list or null. Parse failures are logged
 * and also yield null.
 */
package com.selmevia.orion.editor.domain.service;

import com.talrabex.webadmin.distribution.PermissionSetupRequester;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.jaxb.UserList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

public class UserService {

	/**
	 * Base URL of the webadmin, set through setWebadminUrl; while it is null the lookups below
	 * make no remote call.
	 */
	private String webadminUrl = null;

	/**
	 * Spring Rest Template Used For Sending Requests To The Webadmin.
	 */
	@Autowired
	private RestTemplate restTemplate = null;

	private static final Logger logger = Logger.getLogger(UserService.class);

	private PermissionSetupRequester permissionSetupRequester;

	/**
	 * Returns A List Of Usernames That Have Prefix.
	 * @param prefix String
	 * @return usernames List<String>
	 */
	public List<String> findUsers(final String prefix) {
		// login is tried at most twice; if both attempts fail, or webadminUrl is unset, the empty
		// list is returned. The reply must be a JSON array whose entries are read as strings.
		List<String> usernames = new ArrayList<String>();
		if (webadminUrl != null) {
			boolean loggedIn = permissionSetupRequester.login();
			if (!loggedIn) {
				loggedIn = permissionSetupRequester.login(); // Try Once More To Login.
			}
			if (loggedIn) {
				// Issue findUsers Call To Webadmintool.      
				String usersJson = permissionSetupRequester.findUsers(prefix);
				JSONArray arr = JSONArray.fromObject(usersJson);
				for (int i = 0; i < arr.size(); i++) {
					usernames.add(arr.getString(i));
				}
			}
		}
		return usernames;
	}

	/**
	 * Logs in and returns the credentials listed by the webadmin.
	 */
	public String getCredentials() {
		// The login result is ignored, so listCredentials runs even after a failed login; null is
		// returned only when webadminUrl is unset.
		if (webadminUrl != null) {
			permissionSetupRequester.login();
			return permissionSetupRequester.listCredentials();
		}
		return null;
	}

	/**
	 * Get user data
	 */
	public User getUser(String username) {
		User user = null;
		if (webadminUrl != null) {
			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("username", username);
			// RestTemplate expands the {username} template variable from urlParams, so the name is
			// URL-encoded rather than concatenated.
			String userJson = restTemplate.getForObject(webadminUrl + "/getuser?username={username}", String.class, urlParams);
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				// On any parse failure the raw reply is logged and null returned.
				user = objectMapper.readValue(userJson, User.class);
			} catch (JsonParseException e) {
				logger.error(userJson, e);
			} catch (JsonMappingException e) {
				logger.error(userJson, e);
			} catch (IOException e) {
				logger.error(userJson, e);
			}
		}
		return user;
	}

	public List<User> getUsersById(List<String> userIds) {
		UserList userlist = null;
		if (webadminUrl != null) {
			// Each id is parsed to an int and appended as a repeated userid parameter; ids that
			// are not numbers are dropped. For ["12", "x", "007"] the query becomes
			// userid=12&userid=7. With no numeric ids the URL ends in a bare "?".
			StringBuilder urlWithParams = new StringBuilder(webadminUrl).append("/getlibraryusers?");
			boolean isFirst = true;
			for (String userId : userIds) {
				try {
					if (!isFirst) {
						urlWithParams.append("&userid=").append(Integer.parseInt(userId));
					} else {
						isFirst = false;
						urlWithParams.append("userid=").append(Integer.parseInt(userId));
					}
				} catch (NumberFormatException e) {
					// Non-numeric ids are skipped.
				}
			}
			String userlistString = restTemplate.getForObject(urlWithParams.toString(), String.class);
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				userlist = objectMapper.readValue(userlistString, UserList.class);
			} catch (Exception e) {
				logger.error(userlist, e);
			}
		}
		// Null when webadminUrl is unset or the reply cannot be mapped to a UserList.
		if (userlist == null) {
			return null;
		}
		return userlist.getUsersSummary();
	}

	public Map<String, User> getAllUsers() {
		Map<String, User> userMap = null;
		UserList userResult = null;
		if (webadminUrl != null) {
			StringBuilder urlWithParams = new StringBuilder(webadminUrl).append("/getlibraryusers");
			String userlistString = restTemplate.getForObject(urlWithParams.toString(), String.class);
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				userResult = objectMapper.readValue(userlistString, UserList.class);
			} catch (Exception e) {
				logger.error(userResult, e);
			}
		}
		if (userResult != null) {
			// Keys are the ids as strings; a repeated id keeps the last user. No users, an unset
			// URL or a parse failure all give null rather than an empty map.
			List<User> userList = userResult.getUsersSummary();
			if (userList != null && !userList.isEmpty()) {
				userMap = new HashMap<String, User>();
				for (User user : userList) {
					userMap.put(String.valueOf(user.getId()), user);
				}
			}
		}
		return userMap;
	}

	/**
	 * Get the allowed file extensions for a user.
	 */
	public String getAllowedFileExtensions(String username) {
		String fileExtensions = null;
		// Not guarded by webadminUrl; any exception from the request is logged as text and null
		// returned.
		try {
			fileExtensions = restTemplate.getForObject(webadminUrl + "/file/extensions/allowed?username={username}", String.class, username);
		} catch (Exception e) {
			logger.error(e.toString());
		}

		return fileExtensions;
	}

	public void setWebadminUrl(String webadminUrl) {
		this.webadminUrl = webadminUrl;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setPermissionSetupRequester(PermissionSetupRequester permissionSetupRequester) {
		this.permissionSetupRequester = permissionSetupRequester;
	}





}
