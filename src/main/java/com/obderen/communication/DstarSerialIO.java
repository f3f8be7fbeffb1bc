/*
 * Moves framed message segments over a serial port and pairs each addressed segment with an
 * acknowledgement. A background thread (run) keeps building Segment objects from the input stream.
 * Acknowledgements release a waiting sender, and data segments go onto a queue that receive
 * drains. The send method sends a segment again and again until run clears the shared awaitingAck
 * field under the same monitor, or until the retries run out. Segment owns the wire format: a sync
 * header, a 28-byte header with CRC32, then an optional body with its own CRC32. Control bytes are
 * escaped on the way out and restored on the way in.
 */
package com.obderen.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

/**
 * The thread runs for the life of the open port: the constructor starts it, and close stops it by
 * interrupting it.
 */
public class DstarSerialIO extends Thread
{
  /**
   * SEND_RETRIES of 10 allows up to 11 transmissions. The timeouts are in milliseconds. MAX_BUFFER
   * is both the port's input buffer size and the largest segment body accepted.
   */
  private static final int SEND_RETRIES = 10
      , SEND_TIMEOUT = 3000
      , RANDOM_SCALE = 2000
      , OPEN_TIMEOUT = 1000
      , MAX_BUFFER = 4000
      ;
  /**
   * Data segments in arrival order: run fills it and receive takes from it.
   */
  private final LinkedBlockingQueue<Segment> queue = new LinkedBlockingQueue<Segment>();
  private final Logger log;
  private final String address;
  private final SerialPort serialPort;
  private final InputStream iStream;
  private final OutputStream oStream;
  /**
   * The addressed segment whose acknowledgement send is waiting for. run clears it when a matching
   * acknowledgement arrives, and null means nothing is pending.
   */
  private volatile Segment awaitingAck = null;
  /**
   * Time in milliseconds of the last data-available event. Segment.send waits until a short gap
   * has passed after it before writing.
   */
  private volatile long lastReceive = 0;

  public DstarSerialIO(final Logger log, final String address, final CommPortIdentifier commPortId, final int baudRate) throws PortInUseException, UnsupportedCommOperationException, TooManyListenersException, IOException
  {
    this.log = log;
    this.address = address;
    // Opening fails with PortInUseException if the port cannot be claimed within OPEN_TIMEOUT
    // milliseconds.
    this.serialPort = (SerialPort)commPortId.open("D-StarLet", OPEN_TIMEOUT);
    try
    {
      serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      serialPort.setInputBufferSize(MAX_BUFFER);
      // The listener only records when bytes arrived; all reading is done by the run thread through
      // iStream.
      serialPort.addEventListener(new SerialPortEventListener(){
        @Override public synchronized void serialEvent(final SerialPortEvent spe)
        {
          lastReceive = new Date().getTime();
        }});
      serialPort.notifyOnDataAvailable(true);
      // Both streams must be assigned before start(), because run begins reading at once.
      this.iStream = serialPort.getInputStream();
      this.oStream = serialPort.getOutputStream();
    }
    catch (final Exception e)
    {
      // Closed here, or the port would stay claimed and later opens of it would fail.
      serialPort.close();
      throw e;
    }
    start();
  }

  @Override public void run()
  {
    while (!isInterrupted())
      try
      {
        // Blocks until a complete, CRC-checked segment has been read; bad frames are skipped
        // inside the Segment constructor.
        final Segment segment = new Segment(this);
        // send holds this monitor while it waits, and wait() releases it, so this block can run
        // during a pending send.
        synchronized (this)
        {
          if (segment.body == null)
          {
            // An acknowledgement matches when it carries the pending segment's timestamp and its
            // source and target are swapped.
            if (awaitingAck != null && segment.timeStamp == awaitingAck.timeStamp
                && segment.source.equals(awaitingAck.target) && segment.target.equals(awaitingAck.source))
            {
              awaitingAck = null;
              // Wakes send early so it can return without sending again.
              notify();
            }
          }
          else
          {
            queue.put(segment);
            log.fine("Message segment from " + segment.source + " to " + segment.target + " queued.");
            // Only segments addressed to this station get an acknowledgement; segments for other
            // targets are still queued.
            if (segment.target.equals(address))
            {
              new Segment(segment).send(this);
            }
          }
        }
      }
      catch (final UnsupportedCommOperationException e)
      {
        // enableReceiveTimeout is not supported by this port, so no segment can be read at all.
        break;
      }
      catch (final InterruptedException e)
      {
        // Raised by Segment.read once close has interrupted this thread.
        break;
      }
      catch (final IOException e)
      {
        // close interrupts first, so the error of a closing port ends the loop unlogged. Other
        // errors are logged and, as one can last (a removed device), retried after a pause.
        if (!isInterrupted())
        {
          log.log(Level.WARNING, "Serial read error", e);
          LockSupport.parkNanos(Segment.BYTE_TIMEOUT * 1000000L);
        }
      }
  }

  public void close()
  {
    // Interrupt first, so a read in progress sees the flag on its next byte and stops instead of
    // restarting the sync search.
    interrupt();
    serialPort.close();
  }

  /**
   * A null call sign accepts every segment; otherwise segments for other targets are taken off the
   * queue and thrown away.
   */
  public Segment receive(final String myCallSign) throws InterruptedException
  {
    while (true)
    {
      final Segment segment = queue.take();
      log.fine("Message segment from " + segment.source + " to " + segment.target + " dequeued.");
      if (myCallSign == null || segment.target.equals(myCallSign))
        return segment;
    }
  }

  /**
   * Synchronized so only one addressed send is pending at a time, since awaitingAck holds a single
   * segment.
   */
  public synchronized void send(Segment segment) throws InterruptedException, IOException
  {
    // A blank target is a broadcast: it is sent once and no acknowledgement is awaited.
    if (segment.target == null || segment.target.trim().length() == 0)
      segment.send(this);
    else
    {
      int attempts = 0;
      awaitingAck = segment;
      while (awaitingAck != null && attempts <= SEND_RETRIES )
      {
        segment.send(this);
        ++attempts;
        // The wait grows with each attempt plus up to 2000 ms of random jitter; for example the
        // third attempt waits 9000 to 11000 ms. The loop re-checks awaitingAck, so an early wakeup
        // either ends the loop or sends again.
        wait(attempts * SEND_TIMEOUT + (long)(Math.random() * RANDOM_SCALE));
      }
      // Still pending after 11 sends, so it is cleared so that a late acknowledgement does not
      // match it.
      if (awaitingAck != null)
      {
        awaitingAck = null;
        throw new IOException("Send failed after " + attempts + " tries.");
      }
    }
  }

  /**
   * A data segment has a non-null body, and an acknowledgement has a null body with the original
   * timestamp.
   */
  public static class Segment
  {
    private static final int SYNC_TIMEOUT = 5000
    , BYTE_TIMEOUT = 500
    , SEND_DELAY = 50     // ms
    , ACK_DELAY = 10      // ms
    , REMAPPED_ZERO = 0x7F     // byte sent in place of zero
    , ASCII_ESC = 0x1B        // prefix of an escaped byte
    ;
    /**
     * On the wire a frame opens with one or more 0x16 bytes followed by 0x01; the reader skips any
     * number of repeated 0x16 bytes.
     */
    private static final byte[] syncHeader = new byte[]{0x16, 0x16, 0x16, 0x01};
    /**
     * A byte found here at index i is sent as ESC followed by i + 32, so 0x11 becomes ESC '!'
     * (33), and ESC itself becomes ESC ' '.
     */
    private static final int[] decode = new int[]{ASCII_ESC, 0x11, 0x13, 0xFD, 0xFE, 0xFF, REMAPPED_ZERO};// escaped byte is sent as ASCII_ESC followed by its index + ' '
    private static final byte[] encode = new byte[256];
    static
    {
      // encode maps each raw byte to its escape code. Zero maps to 0x7F, which is sent bare, and
      // 0x7F in data gets escaped so the two stay distinct.
      Arrays.fill(encode, (byte)-1); // -1 marks bytes sent unchanged
      encode[0] = REMAPPED_ZERO;
      for (int i = 0; i < decode.length; ++i)
        encode[decode[i]] = (byte)(i + 32);
    }

    /**
     * Big-endian unsigned read: bytes {0x01, 0x02} give 0x0102 = 258.
     */
    private static long extract(final byte[] data, int offset, int size)
    {
      long value = 0;
      while (size-- > 0)
        value = (value << 8) | data[offset++] & 0x00FF;
      return value;
    }

    /**
     * Big-endian write that keeps only the low size bytes, filling from the last byte back.
     */
    private static void insert(long value, final byte[] data, final int offset, int size)
    {
      while (size-- > 0)
      {
        data[offset + size] = (byte)value;
        value >>= 8;
      }
    }

    /**
     * Copies the low byte of each char and truncates at size. Shorter strings leave the rest of
     * the freshly allocated header as zeros, which trim() removes when the header is read.
     */
    private static void insert(final String value, final byte[] data, final int offset, int size)
    {
      for (int i = 0; i < size && i < value.length(); ++i)
        data[i + offset] = (byte)value.charAt(i);
    }

    /**
     * Reverses write's encoding and returns how many bytes were filled. A count below data.length
     * means the stream returned -1 before the array was full.
     */
    private int read(final DstarSerialIO com, final byte[] data) throws InterruptedException, IOException
    {
      int i = 0;
      while (i < data.length)
        if (com.isInterrupted())
          throw new InterruptedException("Interrupted during serial read");
        else
        {
          final int c = com.iStream.read();
          switch (c)
          {
            // Raw NUL, XON and XOFF never carry data, because write always sends them encoded, so
            // any bare ones are dropped.
            case 0:
            case 0x11:
            case 0x13:
              // skip NUL, XON and XOFF
              break;
            case ASCII_ESC:
            {
              final int escaped = com.iStream.read();
              if (escaped == -1)
                return i;
              // An escape code outside ' ' to ' ' + 6 raises IOException, and run then starts over
              // with a new segment.
              if (escaped < 32 || escaped - 32 >= decode.length)
                throw new IOException("Invalid escaped byte");
              data[i++] = (byte)decode[escaped - 32];
              break;
            }
            case -1:
              return i;
            case REMAPPED_ZERO:
              data[i++] = 0;
              break;
            default:
              data[i++] = (byte)c;
          }
        }
      return i;
    }

    /**
     * The default branch writes ESC and then falls through to set c to its code. The REMAPPED_ZERO
     * case catches only a raw zero and sends 0x7F without ESC. Bytes marked -1 go out unchanged.
     */
    private void write(final OutputStream oStream, final byte[] data) throws IOException// encode non-print characters
    {
      for (int i=0; i<data.length; ++i)
      {
        int c = data[i] & 0xFF;
        switch (encode[c])
        {
          case -1:
            break;
          default:
            oStream.write(ASCII_ESC);
          case REMAPPED_ZERO:
            c = encode[c];
        }
        oStream.write(c);
      }
    }

    private final Logger log;
    public final String source;
    public final String target;
    public final long timeStamp;
    public final byte[] body;
    /**
     * The creation time in milliseconds becomes the segment's identity: the acknowledgement copies
     * it, and both send and the receiver match on it.
     */
    public Segment(final Logger log, final String source, final String target, final byte[] body) throws IllegalArgumentException
    {
      if (body != null && body.length > MAX_BUFFER)
        throw new IllegalArgumentException("Message segment body too large");
      this.log = log;
      this.source = source;
      this.target = target;
      this.timeStamp = new Date().getTime();
      this.body = body;
    }
    /**
     * Swap source and target to prepare Ack message.
     * @param segment The message segment to be Acknowledged.
     */
    public Segment(final Segment segment)
    {
      this.log = segment.log;
      this.source = segment.target;
      this.target = segment.source;
      this.timeStamp = segment.timeStamp;
      this.body = null;
    }
    /**
     * Header layout: source in bytes 0–9, target in 10–19, body length in 20–21 and timestamp in
     * 22–27 (10 + 10 + 2 + 6 = 28). The timestamp keeps only the low 48 bits.
     */
    public static final int
    ADDRESS_SIZE = 10,
    LENGTH_SIZE = 2,
    TIMESTAMP_SIZE = 6,
    HEADER_SIZE = 28,
    MAX_BODY_SIZE = MAX_BUFFER;
    /**
     * Reads frames until one passes every check. Any short read, wrong sync byte or CRC mismatch
     * goes back to searching for a sync byte.
     */
    public Segment(final DstarSerialIO com) throws UnsupportedCommOperationException, InterruptedException, IOException
    {
      byte[] buffer;
      final CRC32 crc = new CRC32();
      final byte[] crcBuffer = new byte[4];
      final byte[] header = new byte[HEADER_SIZE];
      final byte[] sync = new byte[1];
      log = com.log;
      // synchronize to message start using sync character.
      for (;;)
      {
        // A long timeout while waiting idle for a frame, then a short one between the bytes of a
        // frame.
        com.serialPort.enableReceiveTimeout(SYNC_TIMEOUT);
        // unproductive if any less than 1 characters or not sync character.
        while (read(com, sync) < 1 || sync[0] != syncHeader[0])
          ;
        com.serialPort.enableReceiveTimeout(BYTE_TIMEOUT);
        // if any more characters, could be in the middle of sync characters, so wait for something other than sync character before single-stepping further.
        int count;
        // Steps past repeated 0x16 bytes so the first non-sync byte lands in sync[0].
        while ((count = read(com, sync)) == 1 && sync[0] == syncHeader[0])
          ;
        // any less than 1 characters or wrong character, start again.
        if (count >= 1 && sync[0] == syncHeader[syncHeader.length - 1]
            // any less than size of header, start again.
            && read(com, header) >= header.length
            // any less than size of CRC, start again.
            && read(com, crcBuffer) >= crcBuffer.length)
        {
          // does CRC match data?
          crc.reset();
          crc.update(header);
          if (crc.getValue() != extract(crcBuffer, 0, crcBuffer.length))
          {
            log.info("Header CRC mismatch");
            continue;
          }
          // Length 0 means an acknowledgement, which has no body and no body CRC.
          final int bodySize = (int)extract(header, 2 * ADDRESS_SIZE, LENGTH_SIZE);
          if (bodySize == 0)
            buffer = null;
          else
          {
            // any less than size received in header, start again.
            buffer = new byte[bodySize];
            if (read(com, buffer) < buffer.length
                // any less than size of CRC, start again.
                || read(com, crcBuffer) < crcBuffer.length)
            {
              log.info("Body mismatch");
              continue;
            }
            // does CRC match data?
            crc.reset();
            crc.update(buffer);
            if (crc.getValue() != extract(crcBuffer, 0, crcBuffer.length))
            {
              log.info("Body CRC mismatch");
              continue;
            }
          }
          // Use strings.
          this.source = new String(header, 0, ADDRESS_SIZE).trim();
          this.target = new String(header, ADDRESS_SIZE, ADDRESS_SIZE).trim();
          this.timeStamp = extract(header, 2 * ADDRESS_SIZE + LENGTH_SIZE, TIMESTAMP_SIZE);
          this.body = buffer;
          return;
        }
        log.info("Header mismatch");
      }
    }
    /**
     * Writes the whole frame in the same order the reading constructor expects; for a body-less
     * segment the length field is 0 and no body or body CRC is sent.
     */
    public void send(final DstarSerialIO com) throws InterruptedException, IOException
    {
      final CRC32 crc = new CRC32();
      final byte[] crcBuffer = new byte[4];
      final byte[] header = new byte[HEADER_SIZE];
      final int bodySize = body != null ? body.length : 0;
      final int delay = body != null ? SEND_DELAY : ACK_DELAY;
      // needs to wait out any packet that is in-flight, so add requisite delay
      while (new Date().getTime() < com.lastReceive + delay)
        Thread.sleep(delay);
      write(com.oStream, syncHeader);
      // Use strings.
      if (source != null)
        insert(source, header, 0, ADDRESS_SIZE);
      if (target != null)
        insert(target, header, ADDRESS_SIZE, ADDRESS_SIZE);
      // The CRC covers the unescaped header bytes; the escaping added by write is not part of it.
      insert(bodySize, header, 2 * ADDRESS_SIZE, LENGTH_SIZE);
      insert(timeStamp, header, 2 * ADDRESS_SIZE + LENGTH_SIZE, TIMESTAMP_SIZE);
      write(com.oStream, header);
      // send CRC.
      crc.reset();
      crc.update(header);
      insert(crc.getValue(), crcBuffer, 0, crcBuffer.length);
      write(com.oStream, crcBuffer);
      if (body != null)
      {
        write(com.oStream, body);
        // send CRC.
        crc.reset();
        crc.update(body);
        insert(crc.getValue(), crcBuffer, 0, crcBuffer.length);
        write(com.oStream, crcBuffer);
      }
    }
  }
}
