/*
 * Tests Tools through what it logs and returns: logDiag's report of class files, look and feel,
 * properties and preferences; getLastModified on a plain file and a jar entry; path formatting and
 * URLs; and criticalError's log record and dialog. An instance initializer attaches a handler that
 * stores each record as its level plus its raw message in lines, and the tests search those lines.
 */
package com.miredor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

import purejavacomm.CommPortIdentifier;

public class ToolsTest {

    private final List<String> lines = new ArrayList<String>();
    private final Logger logger = Log.get(ToolsTest.class);
    {
        // getMessage gives the unformatted message, so assertions see no timestamps or filled-in
        // parameters.
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getLevel() + " " + record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @Test
    public void logDiagListsClassesPropertiesAndPreferences() throws Exception {
        Properties props = new Properties();
        props.setProperty("station", "N0CALL");
        // Expected back as the node's absolute path, /toolstest, then key=value.
        Preferences prefs = Preferences.userRoot().node("toolstest");
        prefs.put("font", "Serif");
        Tools.logDiag(logger, Level.CONFIG, props, prefs);
        String all = String.join("\n", lines);
        // The class file line must end in a path to Tools.class. No inner class of JFontChooser
        // may be listed, and those names contain a dollar sign.
        assertTrue(all, all.matches("(?s).*Using class file  \\[created \\d{4}-\\d\\d-\\d\\d [\\d:]{8}\\]:  [^\n]*/Tools\\.class.*"));
        assertTrue(all, !all.contains("JFontChooser$"));
        assertTrue(all, all.contains("Using look & feel: Metal = javax.swing.plaf.metal.MetalLookAndFeel"));
        assertTrue(all, all.contains("Using property: station=N0CALL"));
        assertTrue(all, all.contains("Using preference: /toolstest:font=Serif"));
    }

    @Test
    public void getLastModifiedOfFileAndJarEntry() throws Exception {
        File file = File.createTempFile("dated", ".txt");
        file.deleteOnExit();
        file.setLastModified(Log.isoDateFormat.parse("2020-01-02 03:04:05").getTime());
        assertEquals("2020-01-02 03:04:05", Tools.getLastModified(file.getPath()));
        // A missing file yields null rather than an exception.
        assertNull(Tools.getLastModified(file.getPath() + ".missing"));
        // The location of purejavacomm's jar gives a real jar URL, so the jar: URL with !/entry
        // exercises the entry lookup.
        String jar = CommPortIdentifier.class.getProtectionDomain().getCodeSource().getLocation().toString();
        assertTrue(Tools.getLastModified("jar:" + jar + "!/purejavacomm/CommPortIdentifier.class").startsWith("2017-02-2"));
    }

    @Test
    public void formatPathAndGetUrl() throws Exception {
        // A slash before a drive letter is dropped, and a trailing slash is added when absent.
        assertEquals("C:/dir/", Tools.formatPath("/C:/dir"));
        assertEquals("/home/dir/", Tools.formatPath("/home/dir/"));
        assertEquals("file:/C:/x.txt", Tools.getUrl("C:/x.txt").toString());
        assertEquals("file:/tmp/x.txt", Tools.getUrl("/tmp/x.txt").toString());
    }

    @Test
    public void criticalErrorLogsAndShowsTheError() throws Exception {
        // criticalError runs on its own thread, leaving the test thread free to find and answer
        // the dialog it shows; the loop polls up to 100 times, 50 ms apart, for that dialog by its
        // title.
        Thread thread = new Thread() {
            public void run() {
                Tools.criticalError(logger, new Exception("bad value"));
            }
        };
        thread.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; ++i, Thread.sleep(50))
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && "Critical error during startup".equals(((JDialog) window).getTitle()))
                    dialog = (JDialog) window;
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        assertEquals("java.lang.Exception: bad value\n\nError in configuration data", pane.getMessage());
        // Setting the value closes the dialog as an OK press would, so the thread can be joined.
        pane.setValue(JOptionPane.OK_OPTION);
        thread.join(5000);
        assertEquals("SEVERE Critical error in configuration data", lines.get(0));
    }
}
