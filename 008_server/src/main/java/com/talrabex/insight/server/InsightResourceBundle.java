package com.talrabex.insight.server;

import com.talrabex.insight.core.util.BaseResourceBundle;

import java.util.Map;

/**
 * The resource bundle of the Insight client's own texts, as sent by the legacy server.
 */
public class InsightResourceBundle extends BaseResourceBundle
{
    /**
     * Bundles cross the wire serialized, so this id must match the class on the server side.
     */
    private static final long serialVersionUID = 1L;

    public InsightResourceBundle(int version, Map<String, ?> contents)
    {
        super(version, contents);
    }
}
