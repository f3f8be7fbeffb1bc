package com.miredor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;

/**
 * Log handler that writes the records its level lets through into a text area.
 */

public class LogPane extends Handler {

    /** The logging levels that a user can choose from. */
    public static final Level[] levels = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO,
        Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL};

    /** The text area that shows the records. */
    public final JTextArea pane;


    /** Create a handler that writes into a text area.
     *
     *  @param  pane   The text area for the log lines.
     */

    public LogPane(JTextArea pane) {
        this.pane = pane;
        setFormatter(new SimpleFormatter());
    }


    /** Append a record to the pane: time, level, message and any exception.
     *
     *  @param  record   The log record.
     */

    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record))
            return;
        StringWriter text = new StringWriter();
        text.write(Log.isoDateFormat.format(new Date(record.getMillis())) + " " + record.getLevel()
            + ": " + getFormatter().formatMessage(record) + Log.endOfLine);
        if (record.getThrown() != null)
            record.getThrown().printStackTrace(new PrintWriter(text));
        pane.append(text.toString());
    }


    /** Empty the pane. */

    public void clear() {
        pane.setText(null);
    }


    public void flush() {
    }


    public void close() {
    }
}
