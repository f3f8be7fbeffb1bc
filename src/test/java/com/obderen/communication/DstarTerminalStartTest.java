/*
 * Starts DstarTerminal with a port name that does not exist, and checks that the window still
 * shows, with the missing port and the call and port in use reported in its text area.
 */
package com.obderen.communication;

import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

public class DstarTerminalStartTest
{
    @Test public void unknownPortIsLoggedAndTheWindowStillOpens() throws Exception
    {
        DstarTerminal.main(new String[]{"N0CALL", "ttyS89"});
        final JFrame frame = DstarTerminalTest.frame();
        final String text = DstarTerminalTest.find(frame, JTextArea.class, null).get(0).getText();
        assertTrue(frame.isShowing());
        assertTrue(text, text.contains("*** Serial port ttyS89 not found ! ***"));
        assertTrue(text, text.contains("Continuing with N0CALL/ttyS89"));
    }
}
