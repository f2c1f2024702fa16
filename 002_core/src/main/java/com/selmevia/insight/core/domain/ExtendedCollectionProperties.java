package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The presentation settings of a media collection beyond its fields: theme, header graphic,
 * introduction text, canonical server address, buy button, OAI field mapping, default group and
 * the special image sizes (Sps) the collection offers.
 */
public class ExtendedCollectionProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private String collectionId;
	private String theme;
	private String headerGraphicUrl;
	private String introductionText;
	private String canonicalServerAddress;
	private String buyButtonBaseUrl;
	/**
	 * Starts empty; the setter may replace it with null, and the getter then returns null.
	 */
	private Map<String, String> buyButtonParamMap = new HashMap<String, String>();
	private String buyButtonCustomText;
	/**
	 * Declared as concrete HashMap and ArrayList, types that are Serializable, in line with this
	 * Serializable class.
	 */
	private HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Stays 0 when no default group was set.
	 */
	private int defaultGroupId;
	private boolean useAsDefault;
	/**
	 * The Sps objects in this list must be Serializable too, or serializing these properties fails
	 * once the list is not empty.
	 */
	private List<Sps> spsList = new ArrayList<Sps>();

	public ExtendedCollectionProperties() {
	}

	/**
	 * @return the id of the collection these properties belong to ("institution~collection~unique").
	 */
	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getHeaderGraphicUrl() {
		return headerGraphicUrl;
	}

	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}

	public String getIntroductionText() {
		return introductionText;
	}

	public void setIntroductionText(String introductionText) {
		this.introductionText = introductionText;
	}

	public String getCanonicalServerAddress() {
		return canonicalServerAddress;
	}

	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress;
	}

	public String getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}

	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}

	/**
	 * @return the buy link's query parameters: parameter name to the field that supplies its value.
	 */
	public Map<String, String> getBuyButtonParamMap() {
		return buyButtonParamMap;
	}

	public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) {
		this.buyButtonParamMap = buyButtonParamMap;
	}

	public String getBuyButtonCustomText() {
		return buyButtonCustomText;
	}

	public void setBuyButtonCustomText(String buyButtonCustomText) {
		this.buyButtonCustomText = buyButtonCustomText;
	}

	/**
	 * @return the OAI mapping: Dublin Core element to the collection fields that fill it.
	 */
	public HashMap<String, ArrayList<String>> getOaiFieldMap() {
		return oaiFieldMap;
	}

	public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) {
		this.oaiFieldMap = oaiFieldMap;
	}

	public int getDefaultGroupId() {
		return defaultGroupId;
	}

	public void setDefaultGroupId(int defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}

	/**
	 * @return whether the collection's default group is used as the default.
	 */
	public boolean getUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public List<Sps> getSpsList() {
		return spsList;
	}

	public void setSpsList(List<Sps> spsList) {
		this.spsList = spsList;
	}
}
