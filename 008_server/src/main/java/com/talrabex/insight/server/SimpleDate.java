package com.talrabex.insight.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A calendar date and time, set to the moment of its creation, that is written as
 * "yyyy-MM-dd HH:mm:ss" and can be read as a <code>Date</code> or as milliseconds.
 */
public class SimpleDate extends GregorianCalendar
{
    private static final long serialVersionUID = 1L;

    /** Creates a date holding the current time. */
    public SimpleDate()
    {
        // GregorianCalendar's default constructor takes the current time in the default time zone
        // and locale.
        super();
    }

    /** Returns the time as a <code>Date</code>. */
    public Date get()
    {
        return getTime();
    }

    /** Returns the time in milliseconds since the epoch. */
    public long getAsLong()
    {
        return getTimeInMillis();
    }

    @Override
    public String toString()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses this calendar's zone rather than the formatter's default, so the text matches the
        // stored time.
        format.setTimeZone(getTimeZone());
        return format.format(getTime());
    }
}
