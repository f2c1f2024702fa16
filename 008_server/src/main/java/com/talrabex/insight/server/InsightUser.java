package com.talrabex.insight.server;

import java.io.Serializable;

/**
 * A user as the legacy user server knows it, identified by the user name.
 */
public class InsightUser implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String username;

    public InsightUser(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    @Override
    public String toString()
    {
        // The bare user name, which prints as "null" when none was given.
        return username;
    }
}
