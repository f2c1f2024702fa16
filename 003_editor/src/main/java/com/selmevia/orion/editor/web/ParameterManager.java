package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Names and readers of the editor's request parameters.
 */
public class ParameterManager {

	public enum ParamNames {
		/**
		 * The constant names are the literal request parameter names, so renaming a constant
		 * changes the parameter that is read.
		 */
		os, batchId, schemaEditor, isCloudEnabled, isSupplSrcInCloud, isRemoveSupplSrcFromLocal, cloudType
	}

	/** The paging offset (parameter os); a missing or non-numeric value gives the default. */
	public static int getPageOffset(HttpServletRequest request, int defaultOffset) {
		// A value with spaces, such as " 20", is not numeric here and gives the default.
		return NumberUtils.toInt(request.getParameter(ParamNames.os.toString()), defaultOffset);
	}

	public static boolean getIsCloudEnabled(HttpServletRequest request, boolean defaultValue) {
		return getBoolean(request, ParamNames.isCloudEnabled, defaultValue);
	}

	public static boolean getIsSupplSrcInCloud(HttpServletRequest request, boolean defaultValue) {
		return getBoolean(request, ParamNames.isSupplSrcInCloud, defaultValue);
	}

	public static boolean getIsRemoveSupplSrcFromLocal(HttpServletRequest request, boolean defaultValue) {
		return getBoolean(request, ParamNames.isRemoveSupplSrcFromLocal, defaultValue);
	}

	/** The chosen cloud storage type, or null when none is given. */
	public static String getCloudType(HttpServletRequest request) {
		return StringUtils.trimToNull(request.getParameter(ParamNames.cloudType.toString()));
	}

	/** A check box or flag: "true", "on", "yes" or "1" is true; a missing value gives the default. */
	private static boolean getBoolean(HttpServletRequest request, ParamNames name, boolean defaultValue) {
		// A blank value counts as missing.
		String value = StringUtils.trimToNull(request.getParameter(name.toString()));
		if (value == null) {
			return defaultValue;
		}
		// Any other present value is false, e.g. "false", "off" or "2".
		return "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
				|| "1".equals(value);
	}
}
