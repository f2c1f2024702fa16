package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How a collection keeps its uploaded files in cloud storage: the cloud type and, per batch element
 * type (SOURCE, SUPPL), a storage mode: 0 local only, 1 cloud only (removed from local after the
 * upload), 2 both local and cloud.
 */
public class CloudStorageProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cloudType;
	/**
	 * Null until the first mode is added. Keys are element types, kept in the order they were
	 * added.
	 */
	private Map<String, Integer> mediaStorageModeMap;

	public CloudStorageProperty() {
	}

	public String getCloudType() {
		return cloudType;
	}

	public void setCloudType(String cloudType) {
		this.cloudType = cloudType;
	}

	public Map<String, Integer> getMediaStorageModeMap() {
		return mediaStorageModeMap;
	}

	public void addMediaStorageMode(String elementType, int storageMode) {
		if (mediaStorageModeMap == null) {
			mediaStorageModeMap = new LinkedHashMap<String, Integer>();
		}
		// Adding a mode for an element type that already has one replaces it.
		mediaStorageModeMap.put(elementType, storageMode);
	}

	/**
	 * True when files of this element type go to the cloud (mode 1 or 2).
	 */
	public boolean isCloudEnabled(String elementType) {
		Integer mode = mediaStorageModeMap == null ? null : mediaStorageModeMap.get(elementType);
		// The mode is compared with int literals, so it is unboxed only after the null check.
		return mode != null && (mode == 1 || mode == 2);
	}

	/**
	 * True when files of this element type stay on local storage: no mode, mode 0 or mode 2.
	 */
	public boolean isLocalEnabled(String elementType) {
		Integer mode = mediaStorageModeMap == null ? null : mediaStorageModeMap.get(elementType);
		// An element type with no mode counts as local, so a property that lacks it never takes
		// files off local storage.
		return mode == null || mode != 1;
	}
}
