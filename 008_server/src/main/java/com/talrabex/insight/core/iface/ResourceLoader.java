package com.talrabex.insight.core.iface;

import com.talrabex.insight.core.util.BaseResourceBundle;

import java.io.InputStream;

/**
 * Something that supplies localized resources (text bundles and bundle files) by language and country.
 */
public interface ResourceLoader
{
    /**
     * Returns the bundle with the given prefix for the language and country, or null if the caller's
     * version is current or none is available.
     */
    public BaseResourceBundle getBaseResourceBundle(String prefix, String languageCode, String countryCode, int version);

    /** Returns the contents of the bundle file below the given root, or null if none is available. */
    public InputStream getLocaleBundle(String root, String languageCode, String countryCode, int version);
}
