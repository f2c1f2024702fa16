package com.talrabex.insight.server.security;

import java.io.Serializable;
import java.util.Properties;

/**
 * The security settings of a legacy server, as named values. A new instance holds no settings, which
 * is what a client uses when the server does not send any.
 */
public class InsightSecuritySettings implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Properties settings = new Properties();

    public String getSetting(String name)
    {
        return settings.getProperty(name);
    }

    public void setSetting(String name, String value)
    {
        // Properties is a Hashtable and rejects null values, so a null value removes the setting
        // instead. getSetting then returns null for it.
        if (value == null) {
            settings.remove(name);
        }
        else {
            settings.setProperty(name, value);
        }
    }
}
