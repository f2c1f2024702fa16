package com.talrabex.insight.server;

/**
 * A holder through which a method hands back an extra result to its caller.
 */
public class MutableObject
{
    /**
     * Null until a method sets it.
     */
    private Object value;

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
