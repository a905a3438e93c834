package com.peltalor.util.dingo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Writes the message ("dingo") log of a connection, and reads it back for replay.
 * <p>
 * Each record is one line:
 * <pre>
 * columns  0-22  the log time in {@link #LOG_TIME_FORMAT}, e.g. "2024-05-01 09:30:00.123"
 * columns 23-31  the tag text, {@link LogMessageTag#toString()}: " recd_msg" or " sent_msg"
 * column  32     a space
 * columns 33-    the message bytes as sent or received (without the two-byte length prefix)
 * </pre>
 * and the line ends with '\n' (a '\r' before it is ignored when reading). The sequence number of
 * a record is not written: {@link #read(byte[], int, InputStream)} numbers the records of each
 * stream from 0 in file order.
 */
public class MessageLogger {

    private static final Logger logger = Logger.getLogger(MessageLogger.class);

    /** Format of the log time at the start of each record; always 23 characters. */
    public static final ThreadLocal<SimpleDateFormat> LOG_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Formats to 23 characters for four-digit years (10 for the date, 1 space, 12 for the
            // time), filling columns 0-22 up to TAG_COLUMN.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    /** Column where the tag text starts. */
    private static final int TAG_COLUMN = 23;

    /** Column where the message starts. */
    private static final int MESSAGE_COLUMN = 33;

    /** Whether a message was received or sent, written as the tag text of its record. */
    public enum LogMessageTag {
        RECEIVED_MESSAGE(" recd_msg"),
        SENT_MESSAGE(" sent_msg");

        private final String text;

        private LogMessageTag(String text) {
            this.text = text;
        }

        /**
         * @return the tag text as written from column 23, including its leading space
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /** Read state of each stream being read, dropped at its end or once the stream is collected. */
    private static final Map<InputStream, ReadState> READ_STATES =
            Collections.synchronizedMap(new WeakHashMap<InputStream, ReadState>());

    private final OutputStream out;
    private final String name;

    /**
     * @param out the stream the log is written to
     * @param name the name of the log (e.g. "stas", "japi"), used in error reports
     */
    public MessageLogger(OutputStream out, String name) {
        this.out = out;
        this.name = name;
    }

    /**
     * Logs len bytes of msg from offset, stamped with the current time.
     */
    public void log(byte[] msg, int offset, int len, LogMessageTag tag) throws IOException {
        write(LOG_TIME_FORMAT.get().format(new Date()), tag, msg, offset, len);
    }

    /**
     * Logs the message text, stamped with the current time.
     */
    public void log(String msg, LogMessageTag tag) throws IOException {
        byte[] bytes = msg.getBytes();
        log(bytes, 0, bytes.length, tag);
    }

    /**
     * Logs the message text with the log time and tag of the header, e.g. to save a replayed item.
     */
    public void log(String msg, DingoLogHeader header) throws IOException {
        // Keeps the header's original time and tag, so a saved log reads back with the same times.
        byte[] bytes = msg.getBytes();
        write(header.getLogTime(), header.getTag(), bytes, 0, bytes.length);
    }

    /**
     * Synchronized and written with a single call, so records logged from several threads never
     * interleave within a line.
     */
    private synchronized void write(String logTime, LogMessageTag tag, byte[] msg, int offset, int len)
            throws IOException {
        // A record is 33 + len + 1 bytes. For a 10-byte message that is 44 bytes: the 9-character
        // tag fills 23-31, the space sits at 32, the message fills 33-42 and '\n' is at 43.
        byte[] line = new byte[MESSAGE_COLUMN + len + 1];
        copyAscii(logTime, line, 0);
        copyAscii(tag.toString(), line, TAG_COLUMN);
        line[MESSAGE_COLUMN - 1] = ' ';
        System.arraycopy(msg, offset, line, MESSAGE_COLUMN, len);
        // Reading ends a record at the first '\n', so a message holding one is read back split.
        line[line.length - 1] = '\n';
        try {
            out.write(line);
            out.flush();
        } catch (IOException e) {
            logger.error("Cannot write to message log " + name, e);
            // Logged with the log's name, then rethrown so the caller still sees the failure.
            throw e;
        }
    }

    private static void copyAscii(String s, byte[] dest, int pos) {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cut to its low byte; the log time and tag texts are plain ASCII, so
            // nothing is lost.
            dest[pos + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Reads the next record of a log: its message is copied into buf from offset and the returned
     * header gives its length, log time, tag and sequence number (records of a stream are numbered
     * from 0). Lines that are not records (too short, or with an unknown tag) are skipped.
     *
     * @return the header, or null at the end of the stream
     * @throws IOException if reading fails or the message does not fit in buf
     */
    public static DingoLogHeader read(byte[] buf, int offset, InputStream in) throws IOException {
        ReadState state;
        // synchronizedMap locks on the map itself, so this block makes get-then-put one step and
        // two threads starting on the same stream share one state.
        synchronized (READ_STATES) {
            state = READ_STATES.get(in);
            if (state == null) {
                state = new ReadState();
                READ_STATES.put(in, state);
            }
        }
        // A per-stream lock: threads reading one stream get distinct records and sequence numbers,
        // while different streams do not wait for each other.
        synchronized (state) {
            while (state.readLine(in)) {
                LogMessageTag tag = state.getTag();
                if (tag == null) {
                    // A skipped line uses no sequence number.
                    continue;
                }
                // A 40-byte line (line end removed) holds a 7-byte message; a 33-byte line holds
                // an empty one.
                int len = state.lineLength - MESSAGE_COLUMN;
                // Checked before copying, so buf is left untouched. The line is already consumed,
                // so the next call continues with the following record.
                if (len > buf.length - offset) {
                    throw new IOException("Logged message of " + len + " bytes does not fit in the buffer");
                }
                System.arraycopy(state.line, MESSAGE_COLUMN, buf, offset, len);
                // The time text comes from columns 0-22; only these ASCII bytes are decoded, and
                // the message stays raw bytes.
                String logTime = new String(state.line, 0, TAG_COLUMN, "US-ASCII");
                // Post-increment, so the first record gets 0.
                return new DingoLogHeader(state.sequence++, len, logTime, tag);
            }
        }
        // At the end the state is dropped, so reading the same stream again starts a fresh state
        // with numbering from 0.
        READ_STATES.remove(in);
        return null;
    }

    /**
     * Buffered line reading over a stream passed in on each call (the stream itself is not kept,
     * so the weak map entry can go once the caller drops the stream).
     */
    private static class ReadState {
        private final byte[] buffer = new byte[8192];
        private int pos;
        private int limit;
        private byte[] line = new byte[1024];
        private int lineLength;
        private long sequence;

        /**
         * Reads the next line, without its line end, into line.
         *
         * @return false at the end of the stream with no more text
         */
        boolean readLine(InputStream in) throws IOException {
            // lineLength is reset on each call, but pos and limit carry over because the buffer
            // may already hold the next lines.
            lineLength = 0;
            boolean any = false;
            while (true) {
                if (pos == limit) {
                    int n = in.read(buffer);
                    // read gives -1 at the end. Text after the last '\n' still counts as a line;
                    // an empty rest gives false.
                    if (n <= 0) {
                        return any;
                    }
                    pos = 0;
                    limit = n;
                }
                any = true;
                byte b = buffer[pos++];
                if (b == '\n') {
                    // Drops one '\r' before the '\n', so CRLF logs read the same as LF logs.
                    if (lineLength > 0 && line[lineLength - 1] == '\r') {
                        lineLength--;
                    }
                    return true;
                }
                // Grows by doubling (1024, 2048, ...) and never shrinks, so after one long record
                // the larger array is kept.
                if (lineLength == line.length) {
                    byte[] bigger = new byte[line.length * 2];
                    System.arraycopy(line, 0, bigger, 0, lineLength);
                    line = bigger;
                }
                line[lineLength++] = b;
            }
        }

        /**
         * @return the tag of the current line, or null if it is not a record
         */
        LogMessageTag getTag() {
            // A line shorter than 33 bytes cannot hold the time, the tag and the space.
            if (lineLength < MESSAGE_COLUMN) {
                return null;
            }
            for (LogMessageTag tag : LogMessageTag.values()) {
                String text = tag.toString();
                boolean match = true;
                for (int i = 0; i < text.length() && match; i++) {
                    // Bytes are compared with chars directly, which works because the tag texts
                    // are ASCII.
                    match = line[TAG_COLUMN + i] == text.charAt(i);
                }
                if (match) {
                    return tag;
                }
            }
            return null;
        }
    }
}
