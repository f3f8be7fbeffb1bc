/*
 * Tests DstarSerialIO between stations N0CALL and W1ABC, each opening one of the two ports of a
 * RadioLink at 9600 baud. It checks that an addressed segment arrives whole and acknowledged, that
 * a blank-target segment reaches receive(null), that receive with a call skips segments for other
 * targets, and that a broken frame is logged while the link goes on. Every test shares the link
 * and both stations, which are closed once at the end.
 */
package com.obderen.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miredor.util.Log;
import com.miredor.util.LogPane;
import com.obderen.communication.DstarSerialIO.Segment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import purejavacomm.CommPortIdentifier;

public class DstarSerialIOTest
{
    private static final Logger log = Log.get(DstarSerialIOTest.class);
    private static RadioLink link;
    private static DstarSerialIO stationA, stationB;

    @BeforeClass public static void openLink() throws Exception
    {
        link = new RadioLink("ttyS92", "ttyS93");
        stationA = new DstarSerialIO(log, "N0CALL", CommPortIdentifier.getPortIdentifier("ttyS92"), 9600);
        stationB = new DstarSerialIO(log, "W1ABC", CommPortIdentifier.getPortIdentifier("ttyS93"), 9600);
    }

    @AfterClass public static void closeLink()
    {
        stationA.close();
        stationB.close();
        link.stop();
    }

    /**
     * Every test sends from stationA as N0CALL; only the target and body vary.
     */
    private static void send(final String target, final byte[] body) throws Exception
    {
        stationA.send(new Segment(log, "N0CALL", target, body));
    }

    @Test public void addressedSegmentIsAcknowledgedAndArrivesUnchanged() throws Exception
    {
        // The body holds all 256 byte values, so every value the framing may treat specially is
        // sent.
        final byte[] body = new byte[256];
        for (int i = 0; i < body.length; ++i)
            body[i] = (byte)i;
        final long start = System.currentTimeMillis();
        send("W1ABC", body);
        // Three seconds bounds the send, so a send that needed a retry for a missing
        // acknowledgement fails the test.
        assertTrue("acknowledged before a retry", System.currentTimeMillis() - start < 3000);
        final Segment segment = stationB.receive("W1ABC");
        assertEquals("N0CALL", segment.source);
        assertArrayEquals(body, segment.body);
    }

    @Test public void blankTargetIsSentOnceAndReceiveSkipsOtherTargets() throws Exception
    {
        send("", "to all".getBytes());
        send("W1ABC", "to W1ABC".getBytes());
        assertEquals("to all", new String(stationB.receive(null).body));
        assertEquals("to W1ABC", new String(stationB.receive(null).body));
        send("", "to all again".getBytes());
        send("W1ABC", "to W1ABC again".getBytes());
        // receive("W1ABC") must pass over the blank-target segment and return the addressed one.
        assertEquals("to W1ABC again", new String(stationB.receive("W1ABC").body));
    }

    @Test public void badFrameIsLoggedAndTheLinkGoesOn() throws Exception
    {
        final LogPane handler = new LogPane(new JTextArea());
        log.addHandler(handler);
        // Writing to the device file bypasses DstarSerialIO and puts raw bytes on the port
        // stationA uses.
        try (OutputStream noise = new FileOutputStream("/dev/ttyS92"))
        {
            // A frame start followed by an escape code that decodes to no byte.
            noise.write(new byte[]{0x16, 0x01, 0x1B, 'z'});
        }
        send("W1ABC", "after noise".getBytes());
        assertEquals("after noise", new String(stationB.receive("W1ABC").body));
        log.removeHandler(handler);
        // The error caused by the bad frame must show in the handler's text.
        assertTrue(handler.pane.getText(), handler.pane.getText().contains("Serial read error"));
    }
}
