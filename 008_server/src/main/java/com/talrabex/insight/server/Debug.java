package com.talrabex.insight.server;

import org.apache.log4j.Logger;

/**
 * Writes the legacy components' debugging output to log4j. The numeric level of a message
 * (0 = fatal ... 10 = extremely verbose) is mapped onto a log4j level.
 */
public class Debug
{
    private static final Logger log = Logger.getLogger(Debug.class);

    /**
     * Logs a message at the log4j level matching the given debug level: 0 as fatal, 1 as warning,
     * 2 as information, 3 and 4 as debug and anything above as trace. A level below 0 is not logged.
     */
    public static void debugOut(String text, int debugLevel)
    {
        // Negative levels are dropped and never reach log4j.
        if (debugLevel < 0) {
            return;
        }
        if (debugLevel == 0) {
            log.fatal(text);
        }
        else if (debugLevel == 1) {
            log.warn(text);
        }
        else if (debugLevel == 2) {
            log.info(text);
        }
        else if (debugLevel <= 4) {
            log.debug(text);
        }
        else {
            log.trace(text);
        }
    }
}
