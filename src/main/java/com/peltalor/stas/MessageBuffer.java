/*
 * Holds one length-prefixed message in a single ByteBuffer: bytes 0 and 1 carry the payload
 * length, high byte first, and the payload starts at index 2. Reading takes readMessageLength and
 * then readMessage. Writing takes beginMessage, any appends, then writeMessage. Each step relies
 * on the position and limit the step before left, so one instance carries one message at a time.
 */
package com.peltalor.stas;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

final class MessageBuffer {
    
    static final int MESSAGE_LENGTH_SIZE = 2;
    private static final int MESSAGE_POSITION = MESSAGE_LENGTH_SIZE;
    static final int MAX_BUFFER_SIZE = 32768;
    static final int DEFAULT_BUFFER_SIZE = 20000;
    
    private final ByteBuffer buffer;
    private final StringBuilder builder;
    
    private MessageBuffer(int size, boolean direct) {
        buffer = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
        builder = new StringBuilder(1000);
    }
    
    /**
     * Clears, then caps the limit at 2 so the read stops at the header. Afterwards the limit is
     * length + 2, for example 152 for a 150-byte payload. A limit past capacity makes
     * ByteBuffer.limit throw IllegalArgumentException.
     */
    int readMessageLength(ReadableByteChannel rbc) throws IOException {
        clear();
        buffer.limit(MESSAGE_LENGTH_SIZE);
        int bytesRead = readFully(rbc);
        
        if (bytesRead < MESSAGE_LENGTH_SIZE) {
            throw new IOException("Message length incomplete");
        }
        
        int messageLength = getMessageLength();
        
        buffer.limit(messageLength + MESSAGE_POSITION);
        return messageLength;
    }
    
    /**
     * Reads until the buffer's limit is reached or the channel ends, since one read may return
     * only part of what was sent.
     */
    private int readFully(ReadableByteChannel rbc) throws IOException {
        int bytesRead = 0;
        while (buffer.hasRemaining()) {
            int n = rbc.read(buffer);
            if (n < 0) {
                break;
            }
            bytesRead += n;
        }
        return bytesRead;
    }
    
    /**
     * Relies on the limit set by readMessageLength; starting at index 2 keeps the header intact.
     */
    void readMessage(ReadableByteChannel rbc) throws IOException {
        buffer.position(MESSAGE_POSITION);
        int bytesRead = readFully(rbc);
        
        // Only an early end of channel leaves bytesRead short; toString reads by index, so
        // building the error text does not move the position.
        if (bytesRead < getMessageLength()) {
            throw new IOException(new StringBuilder()
                .append("Incomplete message - ")
                .append(toString())
                .append("\nExpected bytes = ")
                .append(getMessageLength())
                .append(", Actual bytes = ")
                .append(bytesRead)
                .toString());
        }
    }
    
    /**
     * Example: after beginMessage and appending ABC the position is 5, so the length is 3, the
     * header is 0x00 0x03, and flip sends bytes 0 to 4.
     */
    void writeMessage(WritableByteChannel wbc) throws IOException {
        int messageLength = buffer.position() - MESSAGE_POSITION;
        setMessageLength(messageLength);
        buffer.flip();
        wbc.write(buffer);
    }
    
    void beginMessage() {
        buffer.position(MESSAGE_POSITION);
        buffer.limit(buffer.capacity());
    }
    
    void appendStringToMessage(String string) {
        // Uses the platform default charset; writing past the limit throws
        // BufferOverflowException.
        buffer.put(string.getBytes());
    }
    
    void appendByteToMessage(byte b) {
        buffer.put(b);
    }
    
    /**
     * The slice runs from index 2 to the current limit, which after a read is exactly the payload.
     * It shares content with this buffer.
     */
    ByteBuffer getMessageOnlyBuffer() {
        int current = buffer.position();
        
        buffer.position(MESSAGE_POSITION);
        ByteBuffer ret = buffer.slice();
        buffer.position(current);
        
        return ret;
    }
    
    int getCapacity() {
        return buffer.capacity();
    }
    
    int getMessageLength() {
        return StasMessageIoUtils.buildUnsignedInt(buffer.get(0), buffer.get(1));
    }
    
    void setMessageLength(int messageLength) {
        // Only the low 16 bits are kept, for example 300 gives 0x01 then 0x2C. Trimming the limit
        // to header plus payload makes the following flip end there.
        byte b1 = (byte) (messageLength >>> 8);
        byte b2 = (byte) messageLength;
        
        buffer.put(0, b1);
        buffer.put(1, b2);
        buffer.limit(messageLength + MESSAGE_POSITION);
    }
    
    void clear() {
        buffer.clear();
    }
    
    @Override
    public String toString() {
        final String EMPTY_MESSAGE = "Empty";
        
        int messageLength = getMessageLength();
        
        if (messageLength <= 0) {
            return EMPTY_MESSAGE;
        }
        
        return convertMessageToString();
    }
    
    private String convertMessageToString() {
        int messageLength = getMessageLength();
        int offset = MESSAGE_POSITION;
        
        // The builder is reused, so it is emptied first; each byte becomes one char without
        // charset decoding.
        builder.setLength(0);
        
        for (int i = 0; i < messageLength; i++) {
            builder.append((char) buffer.get(offset + i));
        }
        
        return builder.toString();
    }
    
    static MessageBuffer allocateBuffer() {
        return allocateBuffer(DEFAULT_BUFFER_SIZE);
    }
    
    static MessageBuffer allocateBuffer(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid size");
        }
        
        return new MessageBuffer(size, false);
    }
    
    static MessageBuffer allocateDirectBuffer() {
        return allocateDirectBuffer(DEFAULT_BUFFER_SIZE);
    }
    
    static MessageBuffer allocateDirectBuffer(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Invalid size");
        }
        
        return new MessageBuffer(size, true);
    }
    
}
