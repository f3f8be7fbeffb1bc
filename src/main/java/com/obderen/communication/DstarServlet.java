/*
 * Connects the radio messaging framework to a D-STAR serial link, with settings read from the
 * system preferences node "dstar". open validates the configuration, creates a DstarSerialIO and
 * starts a thread running listen. listen takes segments addressed to localCall, drops those that
 * repeat a source's last timestamp, and pipes each body into a per-source stream. A thread reads
 * that stream through receiveFile. For outgoing traffic, startSend runs at most one thread per
 * remote station that calls sendFile while matching files remain, and sendSegment wraps each chunk
 * in a Segment and blocks until it is acknowledged.
 */
package com.obderen.communication;

import com.miredor.util.ToIterable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import purejavacomm.CommPortIdentifier;

public class DstarServlet extends RadioServlet
{
    /**
     * Size of each outgoing chunk, so each data segment body is at most 128 bytes.
     */
    private static final int MAX_XMIT = 128;

    public static final Preferences preferences = Preferences.systemNodeForPackage(RadioServlet.class).node("dstar");
    /**
     * Created during class initialization, and the constructor already calls open().
     */
    public static final DstarServlet servlet = new DstarServlet(); // singleton instance

    private DstarSerialIO dstarSerial = null;      // I/O object for communications ports
    private CommPortIdentifier serialPortId = null; // identifier of communications port
    private int baudRate = 9600;       // speed of communications port
    /**
     * Remote stations that have an active sender thread; add() returning false stops a second
     * thread from starting for the same station.
     */
    private final Set<String> txConnect = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Each source's last timestamp; a repeated value means the sender retransmitted a segment
     * whose acknowledgement was lost.
     */
    private final Map<String, Long> rxTimeStamp = Collections.synchronizedMap(new HashMap<String, Long>());   // maps from station, used to suppress duplicate messages

    public enum Preference
    {
        StationId(""),
        MessagePath(""),
        DstarPort("COM1"),
        BaudRate("9600")
        ;
        public final String defaultValue;
        Preference(final String defaultValue) {this.defaultValue = defaultValue;}
        /**
         * Reads the stored value from the "dstar" node, using defaultValue when none is stored.
         */
        public String get() {return preferences.get(name(), defaultValue);}
        /**
         * A null value is ignored, so the stored setting is kept.
         */
        public void put(final String value) {if (value != null) preferences.put(name(), value);}
    }

    DstarServlet() {open();}

    /**
     * Stores each Preference given as a system property of its own name, reopens the link with the
     * settings and, for each station named on standard input, sends its waiting messages.
     */
    public static void main(final String[] args) throws IOException
    {
        for (final Preference preference : Preference.values())
            preference.put(System.getProperty(preference.name()));
        // isValid reports a bad setting at CONFIG level, which the console hides by default.
        for (final Handler handler : Logger.getLogger("").getHandlers())
            handler.setLevel(Level.CONFIG);
        servlet.close();
        if (!servlet.open())
            System.exit(1);
        servlet.log.info("Listening on " + servlet.getId());
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; )
            servlet.startSend(line.trim().toUpperCase());
    }

    /**
     * Any failure, including a BaudRate that is not an integer, is logged at CONFIG level and
     * gives false instead of an exception.
     */
    @Override public boolean isValid()
    {
        try
        {
            // parse configuration values
            localCall = Preference.StationId.get().toUpperCase();
            messagePath = Preference.MessagePath.get();
            baudRate = Integer.parseInt(Preference.BaudRate.get());
            // validate configuration values
            if (localCall.equals(""))
                throw new Exception("Missing 'StationId' configuration value");
            if (!new File(messagePath).isDirectory())
                throw new Exception("Invalid 'MessagePath' configuration value");
            // create any missing message-specific subdirectories
            for (final RadioServlet.State state : RadioServlet.State.values())
            {
                final File dir = new File(messagePath, state.toString());
                if (!dir.isDirectory() && !dir.mkdir())
                    throw new Exception("Unable to create '" + state + "' subdirectory");
            }
            // The DstarPort name is matched case-insensitively, and only against serial ports.
            serialPortId = null;
            for (final CommPortIdentifier idPort : new ToIterable<CommPortIdentifier>(CommPortIdentifier.getPortIdentifiers()))
                if (idPort.getPortType() == CommPortIdentifier.PORT_SERIAL
                    && idPort.getName().equalsIgnoreCase(Preference.DstarPort.get()))
                {
                    serialPortId = idPort;
                    break;
                }
            if (serialPortId == null)
                throw new Exception("Invalid 'DstarPort' configuration value");
            return true;
        }
        catch (final Exception e)
        {
            log.log(Level.CONFIG, "Invalid configuration", e);
            return false;
        }
    }

    /**
     * Open servlet for I/O. Does nothing if already open.
     * @return A boolean completion code. True indicates successful and ready for I/O.
     */
    @Override public boolean open()
    {
        try
        {
            // validate configurable data before trying to establish serial connection
            if (!isValid())
                return false;
            // start listener thread
            if (dstarSerial == null)
            {
                rxConnect.clear();
                txConnect.clear();
                dstarSerial = new DstarSerialIO(log, localCall, serialPortId, baudRate);
                // listen blocks on the serial queue, so it needs its own thread.
                new Thread() {@Override public void run(){listen();}}.start();
            }
            return true;
        }
        catch (final Exception e)
        {
            log.log(Level.SEVERE, "Error starting servlet instance", e);
            return false;
        }
    }

    /**
     * Port name and speed, for example "COM1:9600", or null when no link is open.
     */
    @Override public String getId() {return dstarSerial != null ? serialPortId.getName() + ":" + baudRate : null;}

    /** Call to release the comm port. */
    @Override public synchronized void close()
    {
        if (dstarSerial != null)
            try
            {
                // Closing the link interrupts its reader thread and releases the port.
                dstarSerial.close();
                dstarSerial = null;
            }
            catch (final Exception e)
            {
                log.log(Level.WARNING, "Error stopping servlet instance", e);
            }
    }

    @Override void listen()
    {
        try
        {
            while (dstarSerial != null)
            {
                // Blocks until a segment addressed to localCall arrives.
                final DstarSerialIO.Segment segment = dstarSerial.receive(localCall);
                 // Receiver does not deal with duplicate messages. If same time-stamp for same source,
                 // it is probably not a separate message, just a retransmission.
                 final Long previousStamp = rxTimeStamp.put(segment.source, segment.timeStamp);
                 if (previousStamp != null && previousStamp.longValue() == segment.timeStamp)
                     continue;
                 PipedOutputStream oStream = rxConnect.get(segment.source);
                 // The first segment from a station, or the first after its earlier transfer
                 // ended, starts a new pipe and a reader thread.
                 if (oStream == null)
                 {
                     // start a receive thread to deal with destination file
                     final PipedInputStream iStream = new PipedInputStream();
                     final String remoteCall = segment.source;
                     oStream = new PipedOutputStream(iStream);
                     OutputStream oldStream = rxConnect.put(remoteCall, oStream);
                     if (oldStream != null)
                         try
                         {
                             // Closing a leftover pipe for the same station ends the input of
                             // whatever reader still holds its other end.
                             oldStream.close();
                         }
                         catch (final Exception e)
                         {
                             // ignore
                         }
                     new Thread()
                     {
                       @Override public void run()
                       {
                           receiveFile(remoteCall, iStream);
                           try
                           {
                               // After receiveFile returns, the entry is removed and closed so the
                               // next segment from that station opens a new pipe.
                               rxConnect.remove(remoteCall).close();
                           }
                           catch (final Exception e)
                           {
                               // ignore
                           }
                       }
                     }.start();
                 }
                 // Writing to the pipe can block until the reader thread consumes data.
                 oStream.write(segment.body);
                 oStream.flush();
                 log.fine(new String(segment.body));
             }
        }
        catch (final Exception e)
        {
            log.log(Level.SEVERE, "Communications error", e);
        }
        // Reached on any exception out of the loop, which closes the whole link.
        close();
    }

    @Override byte[] buffer() {return new byte[MAX_XMIT];}

    @Override public synchronized void startSend(final String remoteCall)
    {
        if (dstarSerial != null && txConnect.add(remoteCall))
            new Thread()
            {
                @Override public void run()
                {
                    // If more items in queue, forward them all at once.
                    while (getMatchingFileName(remoteCall) != null)
                        if (sendFile(remoteCall, null))
                            ; // keep on sending...
                        else
                            break;
                    // If no items in queue, remove call sign from outgoing list entry.
                    txConnect.remove(remoteCall);
                }
            }.start();
    }

    @Override void sendSegment(final String remoteCall, final byte[] buffer) throws Exception
    {
        // Blocks until the segment is acknowledged, and throws IOException once DstarSerialIO's
        // retries are used up.
        dstarSerial.send(new DstarSerialIO.Segment(log, localCall, remoteCall, buffer));
    }

    @Override void endSend(final String remoteCall, final InputStream iStream) throws Exception
    {
    }

    @Override void endReceive(final String remoteCall) throws Exception
    {
    }
}
