/*
 * Sends the ORB's trace to the java.util.logging logger named com.ibm.CORBA. Callers pass an int
 * level from 1 to 3 that indexes a table of logging levels. The variants that build a message from
 * several parts first check that the level is loggable, so the concatenation is only done when
 * trace is on. Warnings and ffdc records skip the table and are logged at WARNING.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORB's trace, written to the java.util.logging logger com.ibm.CORBA. The trace levels FINE,
 * FINER and FINEST are the logging levels of the same names; ffdc records are written at WARNING.
 */
public final class Trc
{
    public static final int FINE = 1;
    public static final int FINER = 2;
    public static final int FINEST = 3;

    private static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");
    /**
     * Indexed by the int constants above; slot 0 is OFF, and a level outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException in every method that indexes it.
     */
    private static final Level[] LEVELS = { Level.OFF, Level.FINE, Level.FINER, Level.FINEST };

    private Trc()
    {
    }

    public static boolean enabled(int level)
    {
        return LOGGER.isLoggable(LEVELS[level]);
    }

    public static boolean enabled()
    {
        return enabled(FINE);
    }

    public static void info(int level, Object message, String className, String methodName)
    {
        // No enabled check here: logp drops the record when the level is not loggable, but the
        // caller has already built the message.
        LOGGER.logp(LEVELS[level], className, methodName, String.valueOf(message));
    }

    public static void info(int level, Object message, Object detail, String className, String methodName)
    {
        // Checked first so that message and detail are only joined when the level is on.
        if (enabled(level))
        {
            info(level, String.valueOf(message) + detail, className, methodName);
        }
    }

    public static void vals(int level, String name1, Object value1, String name2, Object value2,
                            String name3, Object value3, String name4, Object value4,
                            String className, String methodName)
    {
        if (enabled(level))
        {
            info(level, name1 + "=" + value1 + " " + name2 + "=" + value2 + " " + name3 + "=" + value3
                 + " " + name4 + "=" + value4, className, methodName);
        }
    }

    public static void begin1(int level, Object message, String className, String methodName)
    {
        // The message goes in as parameter {0}, so it is formatted into the text only when a
        // handler formats the record.
        LOGGER.logp(LEVELS[level], className, methodName, "ENTRY {0}", message);
    }

    public static void complete(int level, Object message, String className, String methodName)
    {
        LOGGER.logp(LEVELS[level], className, methodName, "RETURN {0}", message);
    }

    public static void warn(String message, String className, String methodName)
    {
        LOGGER.logp(Level.WARNING, className, methodName, message);
    }

    public static void ffdc(Throwable throwable, String className, String methodName)
    {
        // The throwable travels on the record, so a handler can print its stack trace; WARNING is
        // used whatever trace level is set.
        LOGGER.logp(Level.WARNING, className, methodName, "FFDC", throwable);
    }

    public static void ffdc(String message, String className, String methodName)
    {
        warn("FFDC " + message, className, methodName);
    }

    public static String hex(byte value)
    {
        // Masks to the unsigned value first, so a byte of -1 gives 0xff.
        return String.format("0x%02x", value & 0xFF);
    }
}
