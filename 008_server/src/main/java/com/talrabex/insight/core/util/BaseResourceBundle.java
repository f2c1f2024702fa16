package com.talrabex.insight.core.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle that a legacy server sends to its clients: the texts of one language and country,
 * with the version number the client uses to ask for newer texts.
 */
public class BaseResourceBundle extends ResourceBundle implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int version;

    private final Hashtable<String, Object> contents;

    public BaseResourceBundle(int version, Map<String, ?> contents)
    {
        this.version = version;
        // The entries are copied into a Hashtable, which rejects nulls: a map with a null key or
        // value throws NullPointerException here.
        this.contents = new Hashtable<String, Object>();
        if (contents != null) {
            this.contents.putAll(contents);
        }
    }

    /** The version of these texts. */
    public int getVersion()
    {
        return version;
    }

    @Override
    protected Object handleGetObject(String key)
    {
        // Returning null for an unknown key makes ResourceBundle.getObject throw
        // MissingResourceException when no parent has the key.
        return contents.get(key);
    }

    @Override
    public Enumeration<String> getKeys()
    {
        // This lists only the keys given to the constructor.
        return Collections.enumeration(contents.keySet());
    }
}
