package com.miredor.util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Miscellaneous routines for string formatting, GUI handling, etc.
 */

public class Tools {
    
    /** The location of the loaded class file, which might be inside the class path or
     *  in a JAR file. */
    public static final URL classUrl = Tools.class.getResource("Tools.class");
    
    /** True if this class is running from a JAR file, false otherwise. */
    public static final boolean isJarFile = classUrl.getProtocol().equals("jar");
    
    /** Prefix marking resource names that are resolved inside the JAR file. */
    public static final String JAR_PREFIX = "jar:!/";

    /** Prefix for resource names, depending on whether a JAR file is in use. */
    public static final String filePrefix = isJarFile ? JAR_PREFIX : "./";


    /** Convert string to capitalized form, with one initial capital letter and all others
     *  in lower case.
     *  
     *  @param  str   String to be converted.
     *  @return       Processed string.
     */
    
    public static String initialCase(String str) {
        // Needs at least one character; an empty string throws StringIndexOutOfBoundsException.
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }
    
    
    /**
     * Format a file system path string for use in URLs and file accesses.
     * 
     * @param  fName  The name of a file including the full path.
     * @return        The path without a slash before a drive letter and with a trailing separator.
     */

    public static String formatPath(String fName) {    
        // A path like "/C:/dir" from a URL loses its leading slash, so it becomes "C:/dir". The
        // length check keeps charAt(2) in range.
        if (fName.length() > 2 && fName.charAt(0) == '/' && fName.charAt(2) == ':')
            fName = fName.substring(1);
        // Either separator counts as a trailing one, so "dir\" on Windows gets no extra "/".
        if (!fName.endsWith("/") && !fName.endsWith(File.separator))
            fName += "/";
        return fName;
    }
    
    
    /** Create a new URL, using different code according to whether the name refers to
     *  a resource in the JAR file or to a file.
     *  
     *  @param  fName   The name of a resource.
     *  @return         The URL object that can be treated as a file name.
     *  
     *  @throws MalformedURLException  If the URL cannot be formed.
     */
    
    public static URL getUrl(String fName) throws MalformedURLException {
        // JAR names keep the "/" from "jar:!/", so "jar:!/a/B.class" becomes "/a/B.class",
        // resolved from the root of the JAR holding this class. For other names a second character
        // ':' marks a drive letter, so "C:/x" becomes "file:/C:/x". A name shorter than two
        // characters throws StringIndexOutOfBoundsException.
        return fName.startsWith(JAR_PREFIX)
            ? new URL(classUrl, fName.substring(JAR_PREFIX.length() - 1))
            : new URL(new URL("file:"), (fName.charAt(1) == ':' ? "/" : "") + fName);
    }
    
    
    /** Get the last modified date/time of a file, using different code according to whether
     *  the file is in a JAR file or not.
     *  
     *  @param  fName  The name of a file.
     *  @return        The file date/time, or null if it is not known.
     *  
     *  @throws IOException  If the file cannot be accessed.
     */
    
    public static String getLastModified(String fName) throws IOException {
        URL url = getUrl(fName);
        // For JAR URLs the entry name is the text after the first "!/", so "jar:!/a/B.class" looks
        // up entry "a/B.class". A missing entry makes getEntry return null and this line throw
        // NullPointerException.
        long lastModified = url.getProtocol().equals("jar")
            ? ((JarURLConnection) url.openConnection()).getJarFile().getEntry(
                fName.substring(fName.indexOf("!/") + 2)).getTime()
            : url.openConnection().getLastModified();
        // Zero or a negative value means the time is not known and gives null, not a 1970 date.
        return (lastModified > 0 ? Log.isoDateFormat.format(new Date(lastModified)) : null);
    }
    
    
    /** Convenience method to display a popup menu that appears above the component if
     *  that is possible.
     *  
     *  @param  menu  A popup menu that has already been set up with menu items and their
     *                action listeners.
     *  @param  mev   A mouse click event on the popup menu control, whose position will
     *                be used for the menu.
     */
    
    public static void showMenu(JPopupMenu menu, MouseEvent mev) {
        // This guesses 20 pixels per menu item to open the menu above the click. When that would
        // go past the top, the menu opens at the click instead.
        int ypos = mev.getY() - menu.getComponentCount() * 20;
        menu.show(mev.getComponent(), mev.getX(), ypos > 0 ? ypos : mev.getY());
    }
    
    
    /** Launch a modal dialog box.  Centre the dialog over the specified component.
     *  
     *  @param parent  The component over which to centre the dialog.
     *  @param title   Dialog title.
     *  @param pane    JOptionPane that contains the dialog content.
     *  
     *  @return        The user selection from the dialog.
     */
    
    public static int showDialog(Component parent, String title, JOptionPane pane) {
        JDialog dialog = pane.createDialog(parent, title);
        dialog.pack();
        dialog.setResizable(true);
        dialog.setVisible(true);
        Object result = pane.getValue();
        // getValue is not an Integer when the dialog is closed without a button or the pane has
        // custom options; both give CLOSED_OPTION.
        return result instanceof Integer ? (Integer) result : JOptionPane.CLOSED_OPTION;
    }
    
    
    /** Write an error message to the log stream and to a pop-up box.
     * 
     * @param  logger  The logging object.
     * @param  exc     The exception that occurred.
     */
    
    public static void criticalError(Logger logger, Exception exc) {
        logger.log(Level.SEVERE, "Critical error in configuration data", exc);
        Tools.showDialog(null, "Critical error during startup",
            new JOptionPane(exc + Log.endOfLine + Log.endOfLine
            + "Error in configuration data", JOptionPane.ERROR_MESSAGE));
    }
    
    
    /** Log diagnostic metadata for class files, properties, etc.
     * 
     * @param  logger  The logging object.
     * @param  logLev  Level for writing output with the logger.
     * @param  props   Properties collection.
     * @param  prefs   Preferences data.
     */
    
    public static void logDiag(Logger logger, Level logLev, Properties props, Preferences prefs) {
        try {
            Iterable<?> fList;
            String fName = classUrl.getFile(), baseURL;
            if (isJarFile) {
                // The file part of a jar URL looks like "file:/dir/app.jar!/com/.../Tools.class",
                // so cutting at "!/" leaves the JAR's own URL.
                fName = fName.substring(0, fName.indexOf("!/"));
                String lastModified = null;
                try {
                    // A failed date lookup only drops the date from the message, so the JAR and
                    // class listing still goes ahead.
                    lastModified = getLastModified(fName);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Error getting JAR file date/time", e);
                }
                logger.log(logLev, "Using Java archive" + (lastModified != null ?
                    "  [created " + lastModified + "]" : "") + ":  " + fName);
                baseURL = JAR_PREFIX;
                fList = new ToIterable<>(((JarURLConnection) classUrl.openConnection())
                    .getJarFile().entries());
            }
            else {
                // Outside a JAR this lists only the directory that holds this class file, not the
                // whole class path.
                baseURL = formatPath(fName.substring(0, fName.lastIndexOf('/')));
                String[] names = new File(classUrl.toURI().resolve(".")).list();
                // File.list returns null if the directory cannot be read, and that skips the
                // listing.
                fList = names != null ? Arrays.asList(names) : null;
            }
            if (fList != null) {
                for (Object obj : fList) {
                    // The JAR prefix is joined with full entry names, which makes these names go
                    // back through getUrl and getLastModified.
                    fName = baseURL + obj;
                    /*  Only top level classes, not inner classes  */
                    if (fName.endsWith(".class") && fName.lastIndexOf('$') <= fName.lastIndexOf('/'))
                        logger.log(logLev, "Using class file  [created " + getLastModified(fName) + "]:  " + fName);
                }
            }
       }
        catch (Exception e) {
            // One bad entry stops the rest of the class listing, but the look and feel, property
            // and preference output below still runs.
            logger.log(Level.WARNING, "Error listing class file metadata", e);
        }
        
        /*  Display names and class names of installed look and feels  */
        
        for (UIManager.LookAndFeelInfo inf : lookAndFeelInfos)
            logger.log(logLev, "Using look & feel: " + inf.getName() + " = " + inf.getClassName());
        
        /*  Display values of configuration properties  */
        
        if (props != null)
            for (String key : new ToIterable<String>(props.propertyNames()))
                logger.log(logLev, "Using property: " + key + "=" + props.getProperty(key, "(no value)"));
        
        /*  Display values of persisted preferences  */
        
        try {
            // Runs in its own try, so a BackingStoreException here does not hide the output above.
            logPreferences(logger, logLev, prefs);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error listing preferences", e);
        }
    }

    
    /** Log values of persisted preferences under a subtree.
     * 
     * @param  logger  The logging object.
     * @param  logLev  Level for writing output with the logger.
     * @param  root    Root of the preferences subtree.
     */
    
    private static void logPreferences(Logger logger, Level logLev, Preferences root) throws BackingStoreException {
        if (root != null) {
           // Walks the tree depth first, writing a node's own keys before it goes into its
           // children.
           for (String key : root.keys())
               logger.log(logLev, "Using preference: " + root.absolutePath() + ":" + key + "=" +
                   root.get(key,  "(no value)"));
           for (String child : root.childrenNames()) 
               logPreferences(logger, logLev, root.node(child));
        }
    }

    
    /**
     * Static fields start in textual order, but logDiag only runs once the class is fully set up,
     * so this array is filled by then.
     */
    public static final UIManager.LookAndFeelInfo[] lookAndFeelInfos = UIManager.getInstalledLookAndFeels();

}
