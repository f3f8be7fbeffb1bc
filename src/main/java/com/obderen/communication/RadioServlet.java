/*
 * The radio messaging framework behind a link such as DstarServlet. Messages are files in folders
 * under messagePath: a file in Outbox whose name starts with a station's call and a dot waits to
 * be sent to that station, and moves to Sent once it is. sendFile frames a message as its name
 * after the call and its length, then its bytes, and hands it to the link in chunks. receiveFile
 * reads one message in that framing and stores it in Inbox, named after the sending station.
 */
package com.obderen.communication;

import com.miredor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RadioServlet
{
    /**
     * The message folders under messagePath.
     */
    public enum State
    {
        Outbox, Sent, Inbox
    }

    protected final Logger log = Log.get(getClass());
    protected String localCall = null;
    protected String messagePath = null;
    /**
     * Per remote station, the pipe into the thread that receives its current message.
     */
    protected final Map<String, PipedOutputStream> rxConnect = Collections.synchronizedMap(new HashMap<String, PipedOutputStream>());

    public abstract boolean isValid();

    public abstract boolean open();

    public abstract String getId();

    public abstract void close();

    abstract void listen();

    abstract byte[] buffer();

    public abstract void startSend(final String remoteCall);

    abstract void sendSegment(final String remoteCall, final byte[] buffer) throws Exception;

    abstract void endSend(final String remoteCall, final InputStream iStream) throws Exception;

    abstract void endReceive(final String remoteCall) throws Exception;

    private File folder(final State state)
    {
        return new File(messagePath, state.toString());
    }

    /**
     * The name of the first file in Outbox for the station, or null when none waits.
     */
    public String getMatchingFileName(final String remoteCall)
    {
        final String[] names = folder(State.Outbox).list();
        if (names != null)
            for (final String name : names)
                if (name.startsWith(remoteCall + "."))
                    return name;
        return null;
    }

    /**
     * Sends one message from Outbox (null: the first for the station) and moves it to Sent.
     * @return False, with the file left in Outbox, when it could not be sent.
     */
    public boolean sendFile(final String remoteCall, String fileName)
    {
        if (fileName == null)
            fileName = getMatchingFileName(remoteCall);
        final File file = new File(folder(State.Outbox), fileName);
        try
        {
            try (InputStream iStream = new FileInputStream(file))
            {
                final ByteArrayOutputStream header = new ByteArrayOutputStream();
                final DataOutputStream data = new DataOutputStream(header);
                data.writeUTF(fileName.substring(remoteCall.length() + 1));
                data.writeLong(file.length());
                final InputStream message = new SequenceInputStream(new ByteArrayInputStream(header.toByteArray()), iStream);
                final byte[] buffer = buffer();
                for (int count; (count = message.read(buffer)) > 0; )
                    sendSegment(remoteCall, Arrays.copyOf(buffer, count));
                endSend(remoteCall, iStream);
            }
            Files.move(file.toPath(), new File(folder(State.Sent), fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info("Sent " + fileName + " to " + remoteCall);
            return true;
        }
        catch (final Exception e)
        {
            log.log(Level.WARNING, "Error sending " + fileName + " to " + remoteCall, e);
            return false;
        }
    }

    /**
     * Reads one message from the station and stores it in Inbox once it is whole.
     */
    public void receiveFile(final String remoteCall, final InputStream iStream)
    {
        try
        {
            final DataInputStream data = new DataInputStream(iStream);
            final String fileName = remoteCall + "." + data.readUTF();
            final byte[] message = new byte[(int)data.readLong()];
            data.readFully(message);
            Files.write(new File(folder(State.Inbox), fileName).toPath(), message);
            log.info("Received " + fileName);
            endReceive(remoteCall);
        }
        catch (final Exception e)
        {
            log.log(Level.WARNING, "Error receiving a message from " + remoteCall, e);
        }
    }
}
