// Stand-in for the forked net.oauth.OAuthConsumer the code was written against (net.oauth.core:oauth:20100527 has
// only the 4-argument form): the jar's public members, plus the stored-app members OAuthController calls.
package net.oauth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An OAuth consumer (a registered third-party app): its key, secret and callback, and the app details
 * (name, description, id, owner, creation time) kept for the developer pages.
 */
public class OAuthConsumer implements Serializable {

	private static final long serialVersionUID = -2258581186977818580L;

	public static final String ACCEPT_ENCODING = "HTTP.header.Accept-Encoding";
	public static final String ACCESSOR_SECRET = "oauth_accessor_secret";

	private static final String DESCRIPTION = "description";

	public String callbackURL;
	public String consumerKey;
	public String consumerSecret;
	public OAuthServiceProvider serviceProvider;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private String consumerName;
	private Integer consumerId;
	private Long createdTimeStamp;
	private Integer userId;

	public OAuthConsumer(String callbackURL, String consumerKey, String consumerSecret,
			OAuthServiceProvider serviceProvider) {
		this.callbackURL = callbackURL;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.serviceProvider = serviceProvider;
	}

	public OAuthConsumer(String callbackURL, String consumerName, String consumerKey, String consumerSecret,
			OAuthServiceProvider serviceProvider, Integer consumerId, String description, Long createdTimeStamp,
			Integer userId) {
		this(callbackURL, consumerKey, consumerSecret, serviceProvider);
		this.consumerName = consumerName;
		this.consumerId = consumerId;
		this.createdTimeStamp = createdTimeStamp;
		this.userId = userId;
		setProperty(DESCRIPTION, description);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public String getConsumerName() {
		return consumerName;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getCallbackURL() {
		return callbackURL;
	}

	public void setCallbackURL(String callbackURL) {
		this.callbackURL = callbackURL;
	}

	/** The app's description, kept as the standard "description" property. */
	public String getDescription() {
		Object description = getProperty(DESCRIPTION);
		return description == null ? null : description.toString();
	}

	public Integer getConsumerId() {
		return consumerId;
	}

	public Long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(Long createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}

	public Integer getUserId() {
		return userId;
	}
}
