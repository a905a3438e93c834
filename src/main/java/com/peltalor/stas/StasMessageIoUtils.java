package com.peltalor.stas;

import com.peltalor.util.Validator;
import com.peltalor.util.dingo.MessageLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

/**
 * Utility class for reading STAS messages from and writing STAS messages to channels and byte arrays.
 */
class StasMessageIoUtils {
	private static final Logger logger = Logger.getLogger(StasMessageIoUtils.class);

	/**
	 * Each thread has its own buffers so that buffers are not created for every message.
	 */
	private static ThreadLocal<MessageBuffer> inBuffers = new ThreadLocal<MessageBuffer>() {
		@Override
		public MessageBuffer initialValue() {
			return MessageBuffer.allocateDirectBuffer();
		}
	};

	private static ThreadLocal<MessageBuffer> outBuffers = new ThreadLocal<MessageBuffer>() {
		@Override
		public MessageBuffer initialValue() {
			return MessageBuffer.allocateDirectBuffer();
		}
	};

	private StasMessageIoUtils() {
		throw new UnsupportedOperationException();
	}


	/**
	 * Read a message from a {@link String} and log it. Note - usernames in login success messages will be masked.
	 * 
	 * @param message {@link String} containing the message.
	 * @param msgLogger Message logger.
	 * @return {@link StasMessage} from the String.
	 * @throws IOException If a problem occurs when reading.
	 */
	static StasMessage readMessageFromString(String message, MessageLogger msgLogger) throws IOException {
		Validator.checkNotEmpty(message, "Message is empty");

		byte[] messageBytes = message.getBytes();

		return readMessageFromByteArray(messageBytes, 0, messageBytes.length, msgLogger);
	}

	/**
	 * Read a message from a byte array. This assumes that the first two bytes contain the message length and then the
	 * message follows after.
	 * 
	 * @param message Byte array containing the message.
	 * @param offset Offset the read from.
	 * @param msgLogger Message logger.
	 * @return The {@link StasMessage} in the byte array.
	 * @throws IOException If an problem occurs when reading.
	 */
	static StasMessage readLengthAndMessageFromByteArray(byte[] message, int offset, MessageLogger msgLogger)
			throws IOException {

		Validator.checkNotNull(message, "Message is null");
		Validator.checkTrue(offset >= 0, "Offset cannot be negative");

		// The length is two bytes, high byte first, read as unsigned, so it ranges from 0 to
		// 65535; the array must hold at least offset + 2 bytes.
		int length = buildUnsignedInt(message[offset], message[offset + 1]);
		int dataOffset = offset + 2;

		return readMessageFromByteArray(message, dataOffset, length, msgLogger);
	}

	/**
	 * Combines two bytes into an unsigned big-endian value, masking each with 0xFF so negative
	 * bytes do not sign-extend; for example 0x01 and 0xF4 give 500.
	 */
	static int buildUnsignedInt(byte highBits, byte lowBits) {
		int i = 0;
		i |= highBits & 0xFF;
		i <<= 8;
		i |= lowBits & 0xFF;
		return i;
	}

	/**
	 * Read a message from a byte array.
	 * 
	 * @param message Byte array containing the message.
	 * @param offset Offset to start the read at.
	 * @param length Length of the message to be read.
	 * @param msgLogger Message logger.
	 * @return The {@link StasMessage} in the byte array.
	 * @throws IOException If an problem occurs when reading.
	 */
	static StasMessage readMessageFromByteArray(byte[] message, int offset, int length, MessageLogger msgLogger)
			throws IOException {
		Validator.checkNotNull(message, "Message is null");
		Validator.checkTrue(offset >= 0, "Offset cannot be negative");
		// The offset is compared against the end of the array, so it must point inside the array.
		Validator.checkTrue(offset < message.length, "Offset must be less than the array length");
		Validator.checkTrue(length > 0, "Length must be greater than 0");
		Validator.checkTrue(message.length >= length, "Length is larger than message array");

		ByteArrayInputStream byteStream = new ByteArrayInputStream(message, offset, length);
		ReadableByteChannel channel = Channels.newChannel(byteStream);

		// The buffer is shared by every read on this thread, so the returned message must not
		// depend on it once the next read starts.
		MessageBuffer buffer = inBuffers.get();
		buffer.setMessageLength(length);

		return readMessage(channel, buffer, length, msgLogger);
	}

	/**
	 * Read a message from a channel.
	 * 
	 * @param inputChannel Channel containing the message.
	 * @param msgLogger Message logger.
	 * @return The {@link StasMessage} from the channel.
	 * @throws IOException If an problem occurs when reading.
	 */
	static StasMessage readMessageFromChannel(ReadableByteChannel inputChannel, MessageLogger msgLogger)
			throws IOException {

		Validator.checkNotNull(inputChannel, "Message channel is null");

		MessageBuffer buffer = inBuffers.get();
		buffer.readMessageLength(inputChannel);

		int messageLength = buffer.getMessageLength();

		return readMessage(inputChannel, buffer, messageLength, msgLogger);
	}

	private static StasMessage readMessage(ReadableByteChannel channel, MessageBuffer buffer, int messageLength,
			MessageLogger msgLogger) throws IOException {
		// Must run before the full read so that an oversized message is rejected instead of
		// overflowing the buffer.
		validateMessageLength(channel, buffer, messageLength);

		buffer.readMessage(channel);

		StasMessage message = new StasMessage();
		message.populateValues(buffer.getMessageOnlyBuffer());

		// A message with no Msg tag is logged unmasked before the exception, because the login
		// check below needs the tag.
		if (message.getValue("Msg") == null) {
			logMessage(msgLogger, buffer, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);
			throw new IOException("Message without Message ID received.");
		}

		// Masking happens after populateValues, so the returned message keeps the real username
		// and only the logged copy is starred.
		if (isLoginSuccessMessage(message)) {
			maskUsername(buffer);
		}

		logMessage(msgLogger, buffer, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);

		return message;
	}

	/**
	 * Write a {@link StasMessage} to a channel.
	 * 
	 * @param message {@link StasMessage} to send.
	 * @param channel Channel to send on.
	 * @param msgLogger Message logger.
	 * @throws IOException If an problem occurs when writing.
	 */
	static void writeMessageToChannel(StasMessage message, WritableByteChannel channel, MessageLogger msgLogger)
			throws IOException {

		Validator.checkNotNull(message, "StasMessage cannot be null");
		Validator.checkNotNull(channel, "Channel cannot be null");

		MessageBuffer buffer = outBuffers.get();
		buffer.beginMessage();

		message.buildMessage(buffer);

		// Login details are masked only after the write, so the bytes on the channel stay intact
		// and only the log shows stars; reversing these steps would send the masked values.
		buffer.writeMessage(channel);

		if (isLoginMessage(message)) {
			maskLoginDetails(buffer);
		}

		logMessage(msgLogger, buffer, MessageLogger.LogMessageTag.SENT_MESSAGE);
	}

	/**
	 * Write a {@link StasMessage} to a byte array.
	 * 
	 * @param message {@link StasMessage} to send.
	 * @param buffer Byte array to write to.
	 * @param offset Offset to start writing.
	 * @param msgLogger Message logger.
	 * @throws IOException If an problem occurs when writing.
	 */
	static void writeMessageToByteArray(StasMessage message, byte[] buffer, int offset, MessageLogger msgLogger)
			throws IOException {
		Validator.checkNotNull(message, "StasMessage cannot be null");
		Validator.checkNotNull(buffer, "Buffer cannot be null");
		Validator.checkTrue(offset >= 0, "Offset cannot be negative");

		/*
		 * Use an OutputStream to write out the message and then copy the bytes into the buffer.
		 */
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// The whole message is built in memory first, so the size check in the copy happens only
		// after the message has already been logged as sent.
		WritableByteChannel channel = Channels.newChannel(outStream);

		writeMessageToChannel(message, channel, msgLogger);

		copyMessageBytesToOutputBuffer(outStream.toByteArray(), buffer, offset);
	}

	private static void copyMessageBytesToOutputBuffer(byte[] msgBytes, byte[] buffer, int offset) {
		System.out.println(msgBytes.length);
		// The check comes before any byte is copied, so a buffer that is too small is left
		// unchanged.
		Validator.checkTrue((buffer.length - offset) >= msgBytes.length, "Buffer is not large enough");

		for (int i = 0; i < msgBytes.length; i++) {
			buffer[i + offset] = msgBytes[i];
		}
	}

	private static void validateMessageLength(ReadableByteChannel channel, MessageBuffer buffer, int messageLength)
			throws IOException {
		// On overflow only the first 100 bytes are read, so the exception text can show the start
		// of the message; the rest stays unread on the channel.
		if (messageLength > buffer.getCapacity()) {
			buffer.setMessageLength(100);
			buffer.readMessage(channel);

			StringBuilder msg = new StringBuilder();
			msg.append(" Message [");
			msg.append(buffer.toString());
			msg.append("...... ]");

			throw new IOException("Message size is too big for buffer: " + messageLength + ", Buffer length="
					+ buffer.getCapacity() + ", Message contents: " + msg.toString());
		}
	}

	private static void logMessage(MessageLogger msgLogger, MessageBuffer buffer, MessageLogger.LogMessageTag tag) {
		// A null logger turns logging off. Logging failures are swallowed so they never abort a
		// read or write.
		if (msgLogger != null) {
			try {
				msgLogger.log(buffer.toString(), tag);
			} catch (IOException e) {
				logger.error("Exception logging message", e);
			}
		}
	}

	private static boolean isLoginSuccessMessage(StasMessage msg) {
		return "3625".equals(msg.getValue("Msg"));
	}

	private static boolean isLoginMessage(StasMessage msg) {
		return "3362".equals(msg.getValue("Msg"));
	}

	private static void maskUsername(MessageBuffer buffer) {
		maskTagValue("Usr", buffer);
	}

	private static void maskLoginDetails(MessageBuffer buffer) {
		maskTagValue("Usr", buffer);
		maskTagValue("Pwd", buffer);
	}

	/*
	 * Masks the value following the tag (skipping one separator character) up to the field separator byte 1.
	 */
	private static void maskTagValue(String tag, MessageBuffer buffer) {
		ByteBuffer msg = buffer.getMessageOnlyBuffer();

		int tagEndIndex = getEndIndexOfString(tag, msg);

		if (tagEndIndex < 0) {
			return;
		}

		int valueIndex = tagEndIndex + 1;

		maskCharactersUntilEndOfField(valueIndex, msg);
	}

	private static int getEndIndexOfString(String matchString, ByteBuffer buffer) {
		int index = -1;

		byte firstByte = (byte) matchString.charAt(0);
		// The scan bound subtracts the tag length, so a match can never read past capacity; a tag
		// that ends exactly at the last byte is not found.
		int endLimit = buffer.capacity() - matchString.length();

		for (int i = 0; i < endLimit; i++) {
			if (firstByte != buffer.get(i)) {
				continue;
			}

			boolean match = true;

			for (int j = 1; j < matchString.length(); j++) {
				if (buffer.get(i + j) != (byte) matchString.charAt(j)) {
					match = false;
					break;
				}
			}

			if (match) {
				index = i + matchString.length();
				break;
			}
		}

		return index;
	}

	private static void maskCharactersUntilEndOfField(int startIndex, ByteBuffer buffer) {
		// If no byte with value 1 follows, masking runs to the end of the buffer's capacity.
		int remainingCharacters = buffer.capacity() - startIndex;

		for (int i = 0; i < remainingCharacters; i++) {
			int nextIndex = startIndex + i;

			byte nextChar = buffer.get(nextIndex);

			if (nextChar == 1) {
				return;
			}

			buffer.put(nextIndex, (byte) '*');
		}
	}
}
