package com.peltalor.util.dingo;

import java.text.ParseException;
import java.util.Date;

/**
 * The header of one record of a message log: its position in the log, the length of the logged
 * message, the time it was logged (text in {@link MessageLogger#LOG_TIME_FORMAT}) and whether it
 * was received or sent.
 */
public class DingoLogHeader {

    private final long sequence;
    private final int len;
    private final String logTime;
    private final MessageLogger.LogMessageTag tag;

    public DingoLogHeader(long sequence, int len, String logTime, MessageLogger.LogMessageTag tag) {
        this.sequence = sequence;
        this.len = len;
        this.logTime = logTime;
        this.tag = tag;
    }

    /**
     * Copy constructor.
     */
    public DingoLogHeader(DingoLogHeader header) {
        // All fields are immutable (primitives, a String and an enum), so the copy shares nothing
        // that can change.
        this(header.sequence, header.len, header.logTime, header.tag);
    }

    /**
     * @return the record's sequence number; records read from a log are numbered from 0 in file
     *         order
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * @return the length in bytes of the logged message
     */
    public int getLen() {
        return len;
    }

    /**
     * @return the log time as written in the log, e.g. "2024-05-01 09:30:00.123"
     */
    public String getLogTime() {
        return logTime;
    }

    public MessageLogger.LogMessageTag getTag() {
        return tag;
    }

    /**
     * @return the log time as a date, or null if it cannot be parsed
     */
    public Date getTimeStamp() {
        // A header built without a log time has no timestamp.
        if (logTime == null) {
            return null;
        }
        try {
            // Each thread gets its own SimpleDateFormat from the ThreadLocal, because one instance
            // must not be used by two threads at once.
            return MessageLogger.LOG_TIME_FORMAT.get().parse(logTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
