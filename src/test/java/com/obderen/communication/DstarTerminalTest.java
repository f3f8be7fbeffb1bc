package com.obderen.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miredor.util.JFontChooser;
import com.miredor.util.Log;
import com.obderen.communication.DstarSerialIO.Segment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

/**
 * DstarTerminal N0CALL on one end of the stand-in link, driven through its window, and a station
 * W1ABC on the other end.
 */
public class DstarTerminalTest
{
    private static final Logger log = Log.get(DstarTerminalTest.class);
    private static final Preferences preferences = Preferences.userNodeForPackage(DstarTerminal.class);
    private static RadioLink link;
    private static DstarSerialIO station;
    private static JFrame frame;
    private static JTextArea pane;

    @BeforeClass public static void start() throws Exception
    {
        preferences.clear();
        link = new RadioLink("ttyS96", "ttyS97");
        station = new DstarSerialIO(log, "W1ABC", CommPortIdentifier.getPortIdentifier("ttyS97"), 9600);
        DstarTerminal.main(new String[]{"N0CALL", "ttyS96"});
        frame = frame();
        pane = find(frame, JTextArea.class, null).get(0);
        // Answered once the terminal's link is open.
        station.send(new Segment(log, "W1ABC", "N0CALL", "QRV".getBytes()));
    }

    @AfterClass public static void stop()
    {
        station.close();
        link.stop();
    }

    static JFrame frame()
    {
        for (final Frame each : Frame.getFrames())
            if ("D-Star terminal".equals(each.getTitle()))
                return (JFrame)each;
        return null;
    }

    private static <T> T onEdt(final Callable<T> call) throws Exception
    {
        final FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Components of a type in the tree, menus included, with the given text if it is not null. */
    static <T extends Component> List<T> find(final Component root, final Class<T> type, final String text)
    {
        final List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && (text == null || root instanceof AbstractButton && text.equals(((AbstractButton)root).getText())))
            found.add(type.cast(root));
        if (root instanceof JMenu)
            found.addAll(find(((JMenu)root).getPopupMenu(), type, text));
        if (root instanceof Container)
            for (final Component child : ((Container)root).getComponents())
                found.addAll(find(child, type, text));
        return found;
    }

    private static void click(final Component root, final String text) throws Exception
    {
        final AbstractButton button = find(root, AbstractButton.class, text).get(0);
        SwingUtilities.invokeLater(new Runnable() {@Override public void run() {button.doClick(0);}});
    }

    private static Window awaitWindow(final Predicate<Window> wanted) throws Exception
    {
        for (int i = 0; i < 100; ++i)
        {
            for (final Window window : Window.getWindows())
                if (window.isShowing() && wanted.test(window))
                    return window;
            Thread.sleep(50);
        }
        throw new AssertionError("no such window");
    }

    /** Waits for the option pane that shows the message, then closes it with the button. */
    private static void answer(final String message, final String button) throws Exception
    {
        click(awaitWindow(w -> find(w, JOptionPane.class, null).stream().anyMatch(p -> message.equals(p.getMessage()))), button);
        for (int i = 0; i < 50 && find(frame, JOptionPane.class, null).size() > 0; ++i)
            Thread.sleep(50);
    }

    private static boolean paneShows(final String text) throws Exception
    {
        for (int i = 0; i < 100 && !pane.getText().contains(text); ++i)
            Thread.sleep(50);
        return pane.getText().contains(text);
    }

    private static JPopupMenu shownPopup() throws Exception
    {
        return onEdt(() -> {
            final MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            return path.length > 0 && path[0] instanceof JPopupMenu && ((JPopupMenu)path[0]).isVisible() ? (JPopupMenu)path[0] : null;
        });
    }

    private static JPopupMenu rightClickPane() throws Exception
    {
        onEdt(() -> {
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        return shownPopup();
    }

    @Test public void startsWithTheUnconnectedTab()
    {
        assertTrue(frame.isShowing());
        assertEquals("Unconnected", find(frame, JTabbedPane.class, null).get(0).getTitleAt(0));
    }

    @Test public void sendsToAStationAndOnceToAll() throws Exception
    {
        final List<JTextField> fields = find(frame, JTextField.class, null);
        final JTextField stationField = fields.get(0), messageField = fields.get(1);
        final int before = pane.getText().length();
        for (final String[] message : new String[][]{{"w1abc", "Hello W1ABC"}, {"", "CQ to all"}, {"W1ABC", "after"}})
            onEdt(() -> {
                stationField.setText(message[0]);
                messageField.setText(message[1]);
                messageField.postActionEvent();
                return null;
            });
        final Segment segment = station.receive(null);
        assertEquals("N0CALL", segment.source);
        assertEquals("W1ABC", segment.target);
        assertEquals("Hello W1ABC", new String(segment.body));
        assertEquals("CQ to all", new String(station.receive(null).body));
        assertEquals("after", new String(station.receive(null).body));
        assertFalse(pane.getText(), pane.getText().substring(before).contains("Communications error"));
    }

    @Test public void showsWhatArrives() throws Exception
    {
        station.send(new Segment(log, "W1ABC", "N0CALL", "73 de W1ABC".getBytes()));
        assertTrue(pane.getText(), paneShows("Message segment from W1ABC to N0CALL queued."));
        assertTrue(pane.getText(), paneShows("===== From: W1ABC; to: N0CALL ====="));
        assertTrue(pane.getText(), paneShows("73 de W1ABC"));
    }

    @Test public void clearEmptiesTheMessageField() throws Exception
    {
        final JTextField messageField = find(frame, JTextField.class, null).get(1);
        onEdt(() -> {
            messageField.setText("typed");
            find(frame, AbstractButton.class, "Clear").get(0).doClick(0);
            return null;
        });
        assertEquals("", messageField.getText());
    }

    @Test public void connectSendsARequestFrame() throws Exception
    {
        final Thread edt = onEdt(() -> Thread.currentThread());
        station.close();
        final SerialPort other = (SerialPort)CommPortIdentifier.getPortIdentifier("ttyS97").open("test", 1000);
        try
        {
            other.enableReceiveTimeout(5000);
            click(frame, "Connect ...");
            final Window dialog = awaitWindow(w -> w instanceof javax.swing.JDialog && "Connection Parameters".equals(((javax.swing.JDialog)w).getTitle()));
            onEdt(() -> {
                find(dialog, JTextField.class, null).get(0).setText("w1abc");
                return null;
            });
            click(dialog, "Connect");
            // Sync, then source and target padded with zeros (sent as 0x7F) and a body length of 0.
            final String request = "\u0016\u0001N0CALL\u007f\u007f\u007f\u007fW1ABC\u007f\u007f\u007f\u007f\u007f\u007f\u007f";
            final InputStream input = other.getInputStream();
            final StringBuilder received = new StringBuilder();
            for (int c; !received.toString().contains(request) && (c = input.read()) != -1; )
                received.append((char)c);
            assertTrue(received.toString(), received.toString().contains(request));
        }
        finally
        {
            // Nothing answers a connect request: stop its retries instead of waiting them out.
            edt.interrupt();
            other.close();
            station = new DstarSerialIO(log, "W1ABC", CommPortIdentifier.getPortIdentifier("ttyS97"), 9600);
        }
    }

    @Test public void exitAsksFirst() throws Exception
    {
        click(frame, "Exit");
        answer("Do you really want to exit?", "Cancel");
        assertTrue(frame.isShowing());
    }

    @Test public void windowMenuShowsThePopupMenu() throws Exception
    {
        onEdt(() -> {
            find(frame, JMenu.class, null).stream().filter(m -> "Window".equals(m.getText())).findFirst().get().doClick(0);
            return null;
        });
        final JPopupMenu popup = shownPopup();
        assertEquals("Disconnect", ((AbstractButton)popup.getComponent(0)).getText());
        onEdt(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
    }

    @Test public void lookAndFeelSwitchesEveryWindowAndIsRemembered() throws Exception
    {
        click(frame, "Nimbus");
        final JPopupMenu popup = rightClickPane();
        onEdt(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return null;
        });
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        assertTrue(popup.getUI().getClass().getName().startsWith("javax.swing.plaf.synth"));
        assertEquals("Nimbus", preferences.get("Window.lookAndFeel", null));
        click(frame, "Metal");
    }

    @Test public void aboutShowsTitleAndCopyright() throws Exception
    {
        click(frame, "About");
        answer("D-Star terminal" + Log.endOfLine + "Copyright © 2006 by Sample Author", "OK");
    }

    @Test public void popupMenuItems() throws Exception
    {
        click(rightClickPane(), "Disconnect");
        answer("This window does not have an active connection !", "OK");
        click(rightClickPane(), "Delete window");
        answer("Non-connection windows cannot be deleted !", "OK");
        assertEquals(1, find(frame, JTabbedPane.class, null).get(0).getTabCount());

        click(rightClickPane(), "Select Font");
        final JFontChooser chooser = (JFontChooser)awaitWindow(w -> w instanceof JFontChooser);
        onEdt(() -> {
            find(chooser, JList.class, null).get(0).setSelectedValue("Serif", true);
            find(chooser, JComboBox.class, null).get(0).setSelectedIndex(Font.BOLD);
            find(chooser, JSpinner.class, null).get(0).setValue(20);
            find(chooser, AbstractButton.class, "OK").get(0).doClick(0);
            return null;
        });
        assertEquals(new Font("Serif", Font.BOLD, 20), onEdt(() -> pane.getFont()));
        assertEquals("Serif", preferences.get("Window.font.name", null));
        assertEquals(20, preferences.getInt("Window.font.size", 0));
        click(rightClickPane(), "Select Font");
        final Window cancelled = awaitWindow(w -> w instanceof JFontChooser);
        click(cancelled, "Cancel");
        for (int i = 0; i < 50 && cancelled.isShowing(); ++i)
            Thread.sleep(50);
        assertEquals(new Font("Serif", Font.BOLD, 20), onEdt(() -> pane.getFont()));

        click(rightClickPane(), "Fine");
        onEdt(() -> null);
        final Logger terminalLog = Logger.getLogger(DstarTerminal.class.getName());
        terminalLog.finer("finer line");
        terminalLog.fine("fine line");
        assertTrue(paneShows("fine line"));
        assertFalse(pane.getText().contains("finer line"));
        assertEquals("FINE", preferences.get("Log.level", null));
        click(rightClickPane(), "All");

        click(rightClickPane(), "Clear window");
        for (int i = 0; i < 50 && pane.getText().length() > 0; ++i)
            Thread.sleep(50);
        assertEquals("", pane.getText());
    }
}
