package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A registered user of the front end (also looked up by the editor): name, password digest,
 * contact, whether the account is enabled, credentials, preferences (default group, page and
 * thumbnail size, start collections, helpful tips) and the collections and folders loaded at
 * login. Kept in the session and filled from request parameters and JSON, so it is a plain bean.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Authenticable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String username;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private boolean enabled;
	private Credentials credentials;
	/**
	 * The id and the credentials object are set separately; nothing here keeps them in step.
	 */
	private int credentialsId;
	private Credentials mergedCredentials;
	/**
	 * -1, not 0, marks "no default group", so a User that was built but never filled reads as
	 * having none.
	 */
	private int defaultGroupId = -1;
	/**
	 * Both sizes are 0 until set.
	 */
	private int defaultPageSize;
	private int defaultThumbnailSize;
	private String displayHelpfulTips;
	/**
	 * These lists start empty, not null. Their setters store the given list as is, null included,
	 * so the caller and this user share it.
	 */
	private ArrayList<String> defaultCollectionIds = new ArrayList<String>();
	private ArrayList<MediaCollection> defaultMediaCollections = new ArrayList<MediaCollection>();
	private ArrayList<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();
	private List<Folder> folders = new ArrayList<Folder>();

	public User() {
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password, stored as its digest.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * @return the id of the credentials this user is given.
	 */
	public int getCredentialsId() {
		return credentialsId;
	}

	public void setCredentialsId(int credentialsId) {
		this.credentialsId = credentialsId;
	}

	/**
	 * @return the credentials merged from this user's own and those of the place (IP range) the
	 *         user comes from, or the user's own credentials when none were merged.
	 */
	public Credentials getMergedCredentials() {
		// Falls back to the user's own credentials. If neither is set, the result is null.
		return (mergedCredentials != null) ? mergedCredentials : credentials;
	}

	public void setMergedCredentials(Credentials mergedCredentials) {
		this.mergedCredentials = mergedCredentials;
	}

	/**
	 * @return the id of the media group that items are added to by default, or -1.
	 */
	public int getDefaultGroupId() {
		return defaultGroupId;
	}

	public void setDefaultGroupId(int defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}

	public int getDefaultPageSize() {
		return defaultPageSize;
	}

	public void setDefaultPageSize(int defaultPageSize) {
		this.defaultPageSize = defaultPageSize;
	}

	public int getDefaultThumbnailSize() {
		return defaultThumbnailSize;
	}

	public void setDefaultThumbnailSize(int defaultThumbnailSize) {
		this.defaultThumbnailSize = defaultThumbnailSize;
	}

	/**
	 * @return one '0'/'1' flag per helpful tip, '1' where the tip is shown.
	 */
	public String getDisplayHelpfulTips() {
		return displayHelpfulTips;
	}

	public void setDisplayHelpfulTips(String displayHelpfulTips) {
		this.displayHelpfulTips = displayHelpfulTips;
	}

	/**
	 * @return the ids of the collections the user starts in.
	 */
	public ArrayList<String> getDefaultCollectionIds() {
		return defaultCollectionIds;
	}

	public void setDefaultCollectionIds(ArrayList<String> defaultCollectionIds) {
		this.defaultCollectionIds = defaultCollectionIds;
	}

	public ArrayList<MediaCollection> getDefaultMediaCollections() {
		return defaultMediaCollections;
	}

	public void setDefaultMediaCollections(ArrayList<MediaCollection> defaultMediaCollections) {
		this.defaultMediaCollections = defaultMediaCollections;
	}

	/**
	 * @return the collections the user may see.
	 */
	@Override
	public ArrayList<MediaCollection> getMediaCollections() {
		// Returns the live list, so changes made through it change the user.
		return mediaCollections;
	}

	public void setMediaCollections(ArrayList<MediaCollection> mediaCollections) {
		this.mediaCollections = mediaCollections;
	}

	public List<Folder> getFolders() {
		return folders;
	}

	public void setFolders(List<Folder> folders) {
		// The caller's list is stored as is, not copied.
		this.folders = folders;
	}

	@Override
	public String toString() {
		// The output leaves out the password digest and the credentials.
		return "User[id=" + id + ", username=" + username + ", enabled=" + enabled + "]";
	}
}
