package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The installation-wide settings of the front end: security and export checks, buy button and
 * georeferencer links, reCAPTCHA keys, public content distribution, OAI repository identity and
 * per-collection page meta data. Read once by the application and kept in each session.
 */
public class ApplicationConfiguration implements Serializable {

	/**
	 * Instances are kept in the session, so the class stays Serializable. With a fixed UID, stored
	 * sessions are rejected only when a field change makes them incompatible.
	 */
	private static final long serialVersionUID = 1L;

	private boolean sslEnabled;
	private String thumbnailDisplay;
	private boolean validateRequestBeforeExport;
	private boolean validateExportByIP;
	private int validateExportSize;
	private long validateExportInterval;
	private String buyLinkBaseUrl;
	/**
	 * The three buy link lists must keep the same length and order. Entry 2 of buyLinkParamName,
	 * buyLinkParamSrcField and buyLinkCollectionId together describe one parameter.
	 */
	private Vector<String> buyLinkParamName = new Vector<String>();
	private Vector<String> buyLinkParamSrcField = new Vector<String>();
	private Vector<String> buyLinkCollectionId = new Vector<String>();
	/**
	 * The buy button text, collection and base URL lists are aligned the same way. Entry i of each
	 * belongs to one collection.
	 */
	private Vector<String> buyButtonCustomText = new Vector<String>();
	private Vector<String> buyButtonCollectionId = new Vector<String>();
	private Vector<String> buyButtonBaseUrl = new Vector<String>();
	private String georeferencerBaseUrl;
	private String georeferencerIdField;
	private String recaptchaPublicKey;
	private String recaptchaPrivateKey;
	private int recaptchaAllowedFailedAttempts;
	private String maintenanceGuid;
	private String fetchExternalPublicContentGuid;
	private String publishDistributedContentGuid;
	private boolean publicContentDistributor;
	/**
	 * Starts empty, so an installation without distribution URLs gets an empty list unless the
	 * setter passes null.
	 */
	private List<String> contentDistributionUrls = new ArrayList<String>();
	private String oaiRepositoryName;
	private String oaiRepositoryAdminEmail;
	private String oaiAdditionalIdentifiers;
	/**
	 * The three OAI ordering lists are aligned. Entry i of the name, DC field and source field
	 * lists together form one ordering rule.
	 */
	private Vector<String> oaiOrderedStandardName = new Vector<String>();
	private Vector<String> oaiOrderedDCField = new Vector<String>();
	private Vector<String> oaiOrderedStandardFields = new Vector<String>();

	/** Collection id to the page's meta keywords. */
	private Map<String, String> metaKeywords = new HashMap<String, String>();
	/** Collection id to the page's meta description. */
	private Map<String, String> metaDescription = new HashMap<String, String>();
	/** Collection id to the label of the thumbnail facets. */
	private Map<String, String> thumbnailFacetLabel = new HashMap<String, String>();
	/** Institution id to the key that institution presents to receive public content. */
	private Map<String, String> publicContentRecipients = new HashMap<String, String>();

	/**
	 * A no-argument constructor so the settings can be filled through the setters when they are
	 * read.
	 */
	public ApplicationConfiguration() {
	}

	/**
	 * @return true if the institution is a known recipient of public content and the key is the
	 *         one configured for it.
	 */
	public boolean isKnowPublicContentRecipient(String institutionId, String guid) {
		// A missing institution or key, or no recipient map at all, always denies.
		if (institutionId == null || guid == null || publicContentRecipients == null) {
			return false;
		}
		// The call is made on guid, which is known to be non-null, so an unknown institution,
		// whose map value is null, gives false instead of throwing.
		return guid.equals(publicContentRecipients.get(institutionId));
	}

	/**
	 * Keeps the given map itself, not a copy, so later changes to that map show up here. Null is
	 * accepted and denies every recipient.
	 */
	public void setPublicContentRecipients(Map<String, String> publicContentRecipients) {
		this.publicContentRecipients = publicContentRecipients;
	}

	public String getMetaKeywords(String collectionId) {
		// A null map, which the setter may set, gives null, the same as a collection with no
		// entry.
		return metaKeywords == null ? null : metaKeywords.get(collectionId);
	}

	public void setMetaKeywords(Map<String, String> metaKeywords) {
		this.metaKeywords = metaKeywords;
	}

	public String getMetaDescription(String collectionId) {
		return metaDescription == null ? null : metaDescription.get(collectionId);
	}

	public void setMetaDescription(Map<String, String> metaDescription) {
		this.metaDescription = metaDescription;
	}

	public String getThumbnailFacetLabel(String collectionId) {
		return thumbnailFacetLabel == null ? null : thumbnailFacetLabel.get(collectionId);
	}

	public void setThumbnailFacetLabel(Map<String, String> thumbnailFacetLabel) {
		this.thumbnailFacetLabel = thumbnailFacetLabel;
	}

	/**
	 * @return whether the login and user settings pages are served over https.
	 */
	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * @return the default thumbnail display of the result pages.
	 */
	public String getThumbnailDisplay() {
		return thumbnailDisplay;
	}

	public void setThumbnailDisplay(String thumbnailDisplay) {
		this.thumbnailDisplay = thumbnailDisplay;
	}

	/**
	 * @return whether export requests are checked (valid session, export frequency).
	 */
	public boolean isValidateRequestBeforeExport() {
		return validateRequestBeforeExport;
	}

	public void setValidateRequestBeforeExport(boolean validateRequestBeforeExport) {
		this.validateRequestBeforeExport = validateRequestBeforeExport;
	}

	/**
	 * @return whether the export frequency is limited per IP address rather than per user or session.
	 */
	public boolean isValidateExportByIP() {
		return validateExportByIP;
	}

	public void setValidateExportByIP(boolean validateExportByIP) {
		this.validateExportByIP = validateExportByIP;
	}

	/**
	 * @return the smallest export resolution whose frequency is limited.
	 */
	public int getValidateExportSize() {
		return validateExportSize;
	}

	public void setValidateExportSize(int validateExportSize) {
		this.validateExportSize = validateExportSize;
	}

	/**
	 * @return the least time between two limited exports, in seconds.
	 */
	public long getValidateExportInterval() {
		return validateExportInterval;
	}

	public void setValidateExportInterval(long validateExportInterval) {
		this.validateExportInterval = validateExportInterval;
	}

	/**
	 * @return the default base URL of the buy link.
	 */
	public String getBuyLinkBaseUrl() {
		return buyLinkBaseUrl;
	}

	public void setBuyLinkBaseUrl(String buyLinkBaseUrl) {
		this.buyLinkBaseUrl = buyLinkBaseUrl;
	}

	/**
	 * @return the buy link parameters: name (index-aligned with buyLinkParamSrcField and buyLinkCollectionId).
	 */
	public Vector<String> getBuyLinkParamName() {
		return buyLinkParamName;
	}

	/**
	 * Each setter replaces one list on its own. Replace the aligned lists together, or entries
	 * will pair with the wrong parameter.
	 */
	public void setBuyLinkParamName(Vector<String> buyLinkParamName) {
		this.buyLinkParamName = buyLinkParamName;
	}

	/**
	 * @return the buy link parameters: the field that supplies the value.
	 */
	public Vector<String> getBuyLinkParamSrcField() {
		return buyLinkParamSrcField;
	}

	public void setBuyLinkParamSrcField(Vector<String> buyLinkParamSrcField) {
		this.buyLinkParamSrcField = buyLinkParamSrcField;
	}

	/**
	 * @return the buy link parameters: the collection they apply to.
	 */
	public Vector<String> getBuyLinkCollectionId() {
		return buyLinkCollectionId;
	}

	public void setBuyLinkCollectionId(Vector<String> buyLinkCollectionId) {
		this.buyLinkCollectionId = buyLinkCollectionId;
	}

	/**
	 * @return the buy button texts (index-aligned with buyButtonCollectionId).
	 */
	public Vector<String> getBuyButtonCustomText() {
		return buyButtonCustomText;
	}

	public void setBuyButtonCustomText(Vector<String> buyButtonCustomText) {
		this.buyButtonCustomText = buyButtonCustomText;
	}

	/**
	 * @return the collections of the buy button texts and base URLs.
	 */
	public Vector<String> getBuyButtonCollectionId() {
		return buyButtonCollectionId;
	}

	public void setBuyButtonCollectionId(Vector<String> buyButtonCollectionId) {
		this.buyButtonCollectionId = buyButtonCollectionId;
	}

	/**
	 * @return the buy button base URLs (index-aligned with buyButtonCollectionId).
	 */
	public Vector<String> getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}

	public void setBuyButtonBaseUrl(Vector<String> buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}

	/**
	 * @return the georeferencer URL that an item's georeferencer id is appended to.
	 */
	public String getGeoreferencerBaseUrl() {
		return georeferencerBaseUrl;
	}

	public void setGeoreferencerBaseUrl(String georeferencerBaseUrl) {
		this.georeferencerBaseUrl = georeferencerBaseUrl;
	}

	/**
	 * @return the field that holds an item's georeferencer id.
	 */
	public String getGeoreferencerIdField() {
		return georeferencerIdField;
	}

	public void setGeoreferencerIdField(String georeferencerIdField) {
		this.georeferencerIdField = georeferencerIdField;
	}

	/**
	 * The reCAPTCHA site key, which goes into the login page.
	 */
	public String getRecaptchaPublicKey() {
		return recaptchaPublicKey;
	}

	public void setRecaptchaPublicKey(String recaptchaPublicKey) {
		this.recaptchaPublicKey = recaptchaPublicKey;
	}

	/**
	 * The reCAPTCHA secret, used on the server to verify a response. Unlike the public key, it
	 * belongs on no page.
	 */
	public String getRecaptchaPrivateKey() {
		return recaptchaPrivateKey;
	}

	public void setRecaptchaPrivateKey(String recaptchaPrivateKey) {
		this.recaptchaPrivateKey = recaptchaPrivateKey;
	}

	/**
	 * @return the failed logins allowed before the login form asks for a captcha.
	 */
	public int getRecaptchaAllowedFailedAttempts() {
		return recaptchaAllowedFailedAttempts;
	}

	public void setRecaptchaAllowedFailedAttempts(int recaptchaAllowedFailedAttempts) {
		this.recaptchaAllowedFailedAttempts = recaptchaAllowedFailedAttempts;
	}

	/**
	 * @return the key that starts and ends maintenance mode.
	 */
	public String getMaintenanceGuid() {
		return maintenanceGuid;
	}

	public void setMaintenanceGuid(String maintenanceGuid) {
		this.maintenanceGuid = maintenanceGuid;
	}

	/**
	 * @return the key that allows fetching public content from the distribution URLs.
	 */
	public String getFetchExternalPublicContentGuid() {
		return fetchExternalPublicContentGuid;
	}

	public void setFetchExternalPublicContentGuid(String fetchExternalPublicContentGuid) {
		this.fetchExternalPublicContentGuid = fetchExternalPublicContentGuid;
	}

	/**
	 * @return the key that allows publishing distributed content.
	 */
	public String getPublishDistributedContentGuid() {
		return publishDistributedContentGuid;
	}

	public void setPublishDistributedContentGuid(String publishDistributedContentGuid) {
		this.publishDistributedContentGuid = publishDistributedContentGuid;
	}

	/**
	 * @return whether this installation distributes public content (else it consumes it).
	 */
	public boolean isPublicContentDistributor() {
		return publicContentDistributor;
	}

	public void setPublicContentDistributor(boolean publicContentDistributor) {
		this.publicContentDistributor = publicContentDistributor;
	}

	/**
	 * @return the URLs public content is fetched from or published to.
	 */
	public List<String> getContentDistributionUrls() {
		return contentDistributionUrls;
	}

	public void setContentDistributionUrls(List<String> contentDistributionUrls) {
		this.contentDistributionUrls = contentDistributionUrls;
	}

	public String getOaiRepositoryName() {
		return oaiRepositoryName;
	}

	public void setOaiRepositoryName(String oaiRepositoryName) {
		this.oaiRepositoryName = oaiRepositoryName;
	}

	public String getOaiRepositoryAdminEmail() {
		return oaiRepositoryAdminEmail;
	}

	public void setOaiRepositoryAdminEmail(String oaiRepositoryAdminEmail) {
		this.oaiRepositoryAdminEmail = oaiRepositoryAdminEmail;
	}

	public String getOaiAdditionalIdentifiers() {
		return oaiAdditionalIdentifiers;
	}

	public void setOaiAdditionalIdentifiers(String oaiAdditionalIdentifiers) {
		this.oaiAdditionalIdentifiers = oaiAdditionalIdentifiers;
	}

	/**
	 * @return the OAI field orderings: the standard (or collection) each applies to (index-aligned with oaiOrderedDCField and oaiOrderedStandardFields).
	 */
	public Vector<String> getOaiOrderedStandardName() {
		return oaiOrderedStandardName;
	}

	public void setOaiOrderedStandardName(Vector<String> oaiOrderedStandardName) {
		this.oaiOrderedStandardName = oaiOrderedStandardName;
	}

	/**
	 * @return the OAI field orderings: the Dublin Core element.
	 */
	public Vector<String> getOaiOrderedDCField() {
		return oaiOrderedDCField;
	}

	public void setOaiOrderedDCField(Vector<String> oaiOrderedDCField) {
		this.oaiOrderedDCField = oaiOrderedDCField;
	}

	/**
	 * @return the OAI field orderings: the source fields in order, separated by commas.
	 */
	public Vector<String> getOaiOrderedStandardFields() {
		return oaiOrderedStandardFields;
	}

	public void setOaiOrderedStandardFields(Vector<String> oaiOrderedStandardFields) {
		this.oaiOrderedStandardFields = oaiOrderedStandardFields;
	}
}
