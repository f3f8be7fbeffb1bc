package com.miredor.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared logging settings: loggers per class, the date format and the line end.
 */

public class Log {

    /** Date and time format used for file dates and log lines. */
    public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Line separator of this platform. */
    public static final String endOfLine = System.getProperty("line.separator");


    /** Get the logger for a class. It passes every record on, so that its handlers decide
     *  what is shown.
     *
     *  @param  cls   The class that logs.
     *  @return       The logger named after the class.
     */

    public static Logger get(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        logger.setLevel(Level.ALL);
        return logger;
    }
}
