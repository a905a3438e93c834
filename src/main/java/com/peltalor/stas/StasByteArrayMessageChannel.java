package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;

/**
 * A byte array based channel for reading and writing {@code StasMessage}s at a fixed offset
 * of a {@code byte[]}.
 *
 */
public class StasByteArrayMessageChannel implements MessageChannel {

    /**
     * Every read and write uses the same fixed offset, so each write overwrites the last message,
     * and reads always return the message at that offset.
     */
    private byte[] buffer;
    private int offset;

    private MessageLogger msgLogger;

    public StasByteArrayMessageChannel(byte[] buffer, int offset, MessageLogger msgLogger) {
        this.buffer = buffer;
        this.offset = offset;
        this.msgLogger = msgLogger;
    }

    public StasMessage read() throws IOException {
        return StasMessageIoUtils.readLengthAndMessageFromByteArray(buffer, offset, msgLogger);
    }

    public void write(StasMessage message) throws IOException {
        StasMessageIoUtils.writeMessageToByteArray(message, buffer, offset, msgLogger);
    }

    /**
     * There is no underlying connection, so the channel always reports itself as connected, and
     * close has nothing to release.
     */
    public boolean isConnected() {
        return true;
    }

    public void close() throws IOException {
        //no-op
    }

}
