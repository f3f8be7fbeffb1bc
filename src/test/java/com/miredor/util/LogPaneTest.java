/*
 * Checks that a LogPane filters records by its own level, writes time, level, message and any
 * stack trace into its text area, and empties the area on clear.
 */
package com.miredor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;

import org.junit.Test;

public class LogPaneTest {

    @Test
    public void showsWhatItsLevelLetsThroughAndClears() {
        LogPane handler = new LogPane(new JTextArea());
        // CONFIG lets the config and severe records through but not the fine one; Log.get sets the
        // logger itself to ALL, so the handler's level alone decides.
        handler.setLevel(Level.CONFIG);
        Logger logger = Log.get(LogPaneTest.class);
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        logger.fine("hidden line");
        logger.config("shown line");
        logger.log(Level.SEVERE, "failed", new IOException("port gone"));
        String text = handler.pane.getText();
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:]{8} CONFIG: shown line\n.*SEVERE: failed\n"
            + "java.io.IOException: port gone\n.*"));
        assertTrue(text, !text.contains("hidden"));
        handler.clear();
        assertEquals("", handler.pane.getText());
    }
}
