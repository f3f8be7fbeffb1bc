/*
 * Runs DstarServlet as two separate Java processes on the two ports of a RadioLink. Each process
 * has its own work folder, preferences root and log file. The tests check that messages move from
 * Outbox to the other station's Inbox in both directions, that an invalid port or message path
 * given at start makes the process exit with code 1, and that a failed send keeps the message in
 * Outbox. Settings reach each process as system properties, and a line on its console input names
 * the station to send to.
 */
package com.obderen.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two stations, each started as the README starts DstarServlet, on the ends of the stand-in link.
 */
public class DstarServletTest
{
    private static File work;
    private static RadioLink link;

    @BeforeClass public static void openLink() throws Exception
    {
        // Files go under target in a fresh folder for each run; they are left there, logs
        // included.
        work = Files.createTempDirectory(new File("target").toPath(), "servlet").toFile();
        link = new RadioLink("ttyS94", "ttyS95");
    }

    @AfterClass public static void closeLink()
    {
        link.stop();
    }

    private static Process start(final String call, final String port, final String messagePath) throws Exception
    {
        new File(work, call).mkdirs();
        // The child uses this JVM and class path with a system preferences root per call, so
        // stations keep separate settings; stdout and stderr both go to the call's log file.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"),
            "-Djava.util.prefs.systemRoot=" + new File(work, call + ".prefs"),
            "-DStationId=" + call, "-DMessagePath=" + messagePath, "-DDstarPort=" + port, "-DBaudRate=9600",
            DstarServlet.class.getName())
            .redirectErrorStream(true).redirectOutput(new File(work, call + ".log")).start();
    }

    private static String output(final String call) throws Exception
    {
        return new String(Files.readAllBytes(new File(work, call + ".log").toPath()));
    }

    private static void await(final File file, final String call) throws Exception
    {
        // Polls for up to 30 seconds, then fails with the station's log in the message.
        for (int i = 0; i < 300 && !file.exists(); ++i)
            Thread.sleep(100);
        assertTrue(file + " in " + output(call), file.exists());
    }

    private static File file(final String call, final RadioServlet.State state, final String name)
    {
        return new File(new File(new File(work, call), state.toString()), name);
    }

    @Test public void messagesGoBothWaysWhole() throws Exception
    {
        // 3000 bytes cycling through every byte value, compared byte for byte on arrival.
        final byte[] data = new byte[3000];
        for (int i = 0; i < data.length; ++i)
            data[i] = (byte)i;
        final Process stationA = start("N0CALL", "ttyS94", new File(work, "N0CALL").getPath());
        final Process stationB = start("W1ABC", "ttyS95", new File(work, "W1ABC").getPath());
        try
        {
            // An empty name gives the Outbox folder itself; only the station creates it, so its
            // appearance shows the station has started.
            await(file("N0CALL", RadioServlet.State.Outbox, ""), "N0CALL");
            await(file("W1ABC", RadioServlet.State.Outbox, ""), "W1ABC");
            Files.write(file("N0CALL", RadioServlet.State.Outbox, "W1ABC.hello.txt").toPath(), "Hello, 73".getBytes());
            Files.write(file("N0CALL", RadioServlet.State.Outbox, "W1ABC.data.bin").toPath(), data);
            // The K9XYZ message shares the folder but must stay, since only names starting with
            // W1ABC and a dot match.
            Files.write(file("N0CALL", RadioServlet.State.Outbox, "K9XYZ.other.txt").toPath(), "later".getBytes());
            final OutputStream inputA = stationA.getOutputStream();
            // Typed in lower case, yet both W1ABC files are expected in Sent.
            inputA.write("w1abc\n".getBytes());
            inputA.flush();
            await(file("N0CALL", RadioServlet.State.Sent, "W1ABC.data.bin"), "N0CALL");
            await(file("N0CALL", RadioServlet.State.Sent, "W1ABC.hello.txt"), "N0CALL");
            assertEquals("Hello, 73", new String(Files.readAllBytes(file("W1ABC", RadioServlet.State.Inbox, "N0CALL.hello.txt").toPath())));
            assertArrayEquals(data, Files.readAllBytes(file("W1ABC", RadioServlet.State.Inbox, "N0CALL.data.bin").toPath()));
            assertEquals(Arrays.asList("K9XYZ.other.txt"), Arrays.asList(file("N0CALL", RadioServlet.State.Outbox, "").list()));

            Files.write(file("W1ABC", RadioServlet.State.Outbox, "N0CALL.reply.txt").toPath(), "Reply".getBytes());
            final OutputStream inputB = stationB.getOutputStream();
            inputB.write("N0CALL\n".getBytes());
            inputB.flush();
            // Inbox names carry the sender's call, so the reply lands as W1ABC.reply.txt.
            await(file("N0CALL", RadioServlet.State.Inbox, "W1ABC.reply.txt"), "W1ABC");
            assertTrue(output("W1ABC"), output("W1ABC").contains("Listening on ttyS95:9600"));
        }
        finally
        {
            stationA.destroy();
            stationB.destroy();
        }
    }

    private static int exitCode(final Process process) throws Exception
    {
        // Waits 20 seconds for the process to end, destroying it if it has not, then returns its
        // exit code.
        if (!process.waitFor(20, TimeUnit.SECONDS))
            process.destroy();
        return process.waitFor();
    }

    @Test public void badSettingIsReportedAndNothingOpens() throws Exception
    {
        final Process good = start("K1BAD", "ttyS94", work.getPath());
        // The first start with good settings runs until it logs Listening, and is then stopped.
        for (int i = 0; i < 100 && !output("K1BAD").contains("Listening"); ++i)
            Thread.sleep(100);
        good.destroy();
        good.waitFor();
        // The stored settings were good; one bad setting given at the start must still stop it.
        final Process badPort = start("K1BAD", "ttyS99", work.getPath());
        assertEquals(1, exitCode(badPort));
        assertTrue(output("K1BAD"), output("K1BAD").contains("Invalid 'DstarPort' configuration value"));
        // The missing folder is never created, so MessagePath points nowhere.
        final Process badPath = start("K1BAD", "ttyS94", new File(work, "missing").getPath());
        assertEquals(1, exitCode(badPath));
        assertTrue(output("K1BAD"), output("K1BAD").contains("Invalid 'MessagePath' configuration value"));
    }

    @Test public void failedSendLeavesTheMessageWaiting() throws Exception
    {
        final File messages = new File(work, "unlinked");
        messages.mkdirs();
        // Settings go into DstarServlet's preferences in this JVM; ttyS99 does not exist, so open
        // returns false and the send must fail.
        DstarServlet.Preference.StationId.put("N0CALL");
        DstarServlet.Preference.MessagePath.put(messages.getPath());
        DstarServlet.Preference.DstarPort.put("ttyS99");
        assertEquals(false, DstarServlet.servlet.open());
        final File message = new File(new File(messages, "Outbox"), "W1ABC.hello.txt");
        Files.write(message.toPath(), "Hello".getBytes());
        // With null, sendFile picks the first Outbox file for W1ABC.
        assertEquals(false, DstarServlet.servlet.sendFile("W1ABC", null));
        assertTrue(message.exists());
        assertEquals(0, new File(messages, "Sent").list().length);
    }
}
