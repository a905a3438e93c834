package com.peltalor.msghandler;

import com.peltalor.msghandler.pricemsgs.ClientHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.Compress;
import com.peltalor.msghandler.pricemsgs.IHandshakeMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.ServerHandshakeMsg;
import com.peltalor.util.dingo.MessageLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * A MessageSocket is a socket with additional behaviours to enable it to read
 * and write length-prefixed Message instances and to handle handshaking.
 *  
 */

public class MessageSocket extends AbstractMessageSocket {

	protected static final Logger LOGGER = Logger.getLogger(MessageSocket.class);
	
	/**
	 * True if this end sends handshakes when idle; the other end only answers them.
	 */
	boolean handshakeInstigator;
	boolean weSentLastHandshake = false;
	long lastActivity; // ms

	Socket theSocket;

	boolean bServerHs = false;

	/**
	 * 20000-byte buffers; longer incoming messages are drained and dropped, not read.
	 */
	protected final byte[] inBuffer = new byte[20000];
	protected final byte[] decompressBuffer = new byte[20000];
	protected final byte[] outBuffer = new byte[20000];

	protected MessageSocket() {
		// Not initialised
	}
	/**
	 * Construct a MessageSocket around a connected socket.
	 * 
	 * @param sock
	 * @param hsInstigator
	 * @param msgLogger
	 * @throws SocketException 
	 */
	public MessageSocket(final Socket sock, final boolean hsInstigator, final MessageLogger msgLogger) throws SocketException {
		theSocket = sock;
		// The handshake timeout doubles as the read timeout, so a blocked read wakes up and
		// dealWithHandshake can run again.
		theSocket.setSoTimeout(MessageFactory.getHandshakeTimeout());
		// Reset the TCP connection immediately on close
		theSocket.setSoLinger(true, 0);
		this.handshakeInstigator = hsInstigator;
		lastActivity = System.currentTimeMillis();
		this.msgLogger = msgLogger;
	}

	public void setServerHandshake(final boolean isServer) {
		this.bServerHs = isServer;
	}

	/**
	 * Handle the input and and output for a Handshake message read from the
	 * socket in. The current timestamp is compared to the previous timestamp to
	 * determine if the other end of the socket has timed out.
	 *  
	 */
	@Override
	public synchronized void dealWithHandshake(final IHandshakeMessage oldHS) throws MsgHandlerException {

		final int handshakeInterval = MessageFactory.getHandshakeInterval();
		if (oldHS != null) {
			// If this was not the enquirer it must be sent as a reply
			if (!handshakeInstigator) {
				LOGGER.info("handshake recv (" + getIpAddress() + ")- switch to reply and re-send");
				oldHS.setAsReply();
				writeMessage((Message) oldHS);
			} else {
				LOGGER.info("toggle handshaking flag (" + getIpAddress() + "), we did not send last handshake");
				// Toggle the handshaking flag
				weSentLastHandshake = false;
			}
		} else {
			// Check whether the handshake interval has elapsed
			// since the last activity.
			final long diff = System.currentTimeMillis() - lastActivity;
			// With the default 5000 ms interval and 15000 ms timeout, an idle instigator sends a
			// handshake on the first read timeout after 5 s of no activity.
			if (handshakeInstigator && diff >= handshakeInterval) {
				final MessageFactory mf = MessageFactory.getInstance();
				// We are the handshake instigater for this socket and it
				// has not been written to in diff - write a handshake.
				LOGGER.info("Handshake timeout for (" + getIpAddress() + "), sending handshake");
				if (bServerHs) {
					final ServerHandshakeMsg hs = (ServerHandshakeMsg) mf.getMessage(556);
					hs.setAsHandshake();
					writeMessage(hs);
				} else {
					final ClientHandshakeMsg hs = (ClientHandshakeMsg)mf.getMessage(66);
					hs.setAsHandshake();
					writeMessage(hs);
				}
				// Setting the flag stops received messages from resetting lastActivity until the
				// peer's reply arrives.
				lastActivity = System.currentTimeMillis();
				weSentLastHandshake = true;
			}
		}
	}

	@Override
	public boolean isConnected() {
		return getTheSocket().isConnected();
	}
	
	@Override
	public boolean isClosed() {
		return getTheSocket().isClosed();
	}
	
	/**
	 * Read a Message from this MessageSocket.
	 * 
	 * @return the Message read, or null if none was read.
	 * @throws MsgHandlerException if the socket is closed.
	 */
	@Override
	public synchronized Message readMessage() throws Exception {
		if (theSocket.isClosed() || !theSocket.isConnected()) {
			throw new MsgHandlerException("Socket Closed");
		}

		final DataInputStream is = new DataInputStream(theSocket.getInputStream());
		int msgLen = 0;
		boolean retryread = true;
		// Timeouts only loop again so a due handshake can be sent; EOF leaves msgLen at 0 and the
		// method returns null.
		while (retryread) {
			try {
				// If a handshake is required this call
				// writes a handshake message
				dealWithHandshake(null);
				// Check to see the next two bytes for the message
				// size - blocking.
				msgLen = is.readUnsignedShort();
				retryread = false;
			} catch (final SocketTimeoutException e) {
				// Read timed out so just retry
			} catch (final EOFException e) {
				retryread = false;
			}
		}

		// A zero length, from EOF or an empty frame, gives null without reading a body.
		if (msgLen > 0) {
			int lenToRead = msgLen;
			if (lenToRead <= 0) {
				LOGGER.warn("Object read with length < 0");
				return null;
			}
			if (lenToRead > inBuffer.length) {
				LOGGER.warn("Connection " + getIpAddress() + " message with length " + msgLen + " exceeds buffer size, skipped");
				while (lenToRead > 0) {
					// Discards the oversized body in buffer-sized chunks so the next length prefix
					// is read from the right place.
					final int skipped = is.read(inBuffer, 0, Math.min(lenToRead, inBuffer.length));
					if ((skipped <= 0) || theSocket.isClosed()) {
						throw new MsgHandlerException("Socket Closed");
					}
					lenToRead -= skipped;
				}
				return null;
			}

			// Read the whole of the message body
			int offset = 0;
			int sizeRead;
			while (lenToRead != 0) {
				sizeRead = is.read(inBuffer, offset, lenToRead);
				lenToRead -= sizeRead;
				offset += sizeRead;
				// The check comes after the counters change, so a -1 from end of stream is caught
				// here before the next read.
				if ((sizeRead <= 0) || theSocket.isClosed()) {
					throw new MsgHandlerException("Socket Closed");
				}
			}

			byte[] data = inBuffer;
			String s;
			Byte first = Byte.valueOf(inBuffer[0]);

			// Data should be uncompressed if it starts with either a space or
			// 0-9
			if (first.byteValue() == 32 || ((first.byteValue() >= 48) && (first.byteValue() <= 57))) {

				s = new String(inBuffer, 0, 4);
			} else {
				int len = Compress.pats_decompress(inBuffer, decompressBuffer, msgLen + 1);
				if (len > 0) {
					data = decompressBuffer;
					msgLen = len;
				}
				// The compressed form's id is read from offset 1, not 0; if decompression gives 0
				// or less, the raw bytes are still used.
				s = new String(data, 1, 3);
			}

			s = s.trim();
			if (s.length() == 0) {
				LOGGER.warn("String length of Message is 0");
			}

			final int intId = Integer.parseInt(s);
			final Message m = MessageFactory.getInstance().getMessage(intId);
			
			logMessage(data, 0, msgLen, MessageLogger.LogMessageTag.RECEIVED_MESSAGE); 
			
			if (m != null) {
				m.setLength(msgLen);
				m.setReceivedTime(System.nanoTime());
				m.readMessage(data);
				// Reset the timestamp unless we are the initiator and sent the last handshake
				if (handshakeInstigator && !weSentLastHandshake) {
					lastActivity = System.currentTimeMillis();
				} else if (!handshakeInstigator) {
					lastActivity = System.currentTimeMillis();
				}
			} else {
				LOGGER.warn("Connection " + getIpAddress() + " message with id " + intId + " skipped");
			}

			return m;
		}

		return null;
	}

	@Override
	public void writeMessage(final Message m) throws MsgHandlerException {
		synchronized (outBuffer) {
			try {
				final OutputStream os = theSocket.getOutputStream();
				// writeMessage is expected to leave bytes 0 and 1 free; the length is then stored
				// big-endian, for example 300 becomes 0x01, 0x2C.
				final int len = m.writeMessage(outBuffer);
				outBuffer[0] = (byte) ((len & 0xFF00) >> 8);
				outBuffer[1] = (byte) (len & 0xFF);
				logMessage(outBuffer, 2, len, MessageLogger.LogMessageTag.SENT_MESSAGE);
				// The two-byte prefix plus len bytes of body are sent.
				os.write(outBuffer, 0, len + 2);
				LOGGER.debug("Message Out(" + getIpAddress() + "):" + new String(outBuffer, 2, len - 2));
			} catch (final IOException e) {
				throw new MsgHandlerException(e);
			}
			// If the socket is closed throw and exception
			if (theSocket.isClosed()) {
				throw new MsgHandlerException("Socket Closed");
			}

			// If we are not the initiator of the handshake and we did not send the
			// last one, reset timestamp
			if (!handshakeInstigator && !weSentLastHandshake) {
				lastActivity = System.currentTimeMillis();

			}
		}
	}

	/**
	 * Serialize the Message m and return it as an String.
	 * 
	 * The String represents the message as it would be written to this MessageSocket.
	 * 
	 * @param m
	 * @return the serialized message text
	 * @throws Exception
	 */
	@Override
	public synchronized String getOriginalMessage(final Message m) throws Exception {

		synchronized (outBuffer) {
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final int len = m.writeMessage(outBuffer);
			outBuffer[0] = (byte) ((len & 0xFF00) >> 8);
			outBuffer[1] = (byte) (len & 0xFF);
			os.write(outBuffer, 0, len + 2);
			// If we are not the initiator of the handshake and we did not send the last one, reset timestamp
			if (!handshakeInstigator && !weSentLastHandshake) {
				lastActivity = System.currentTimeMillis();
			}
			return new String(os.toByteArray(), 2, len - 2);
		}
	}
	
	/**
	 * Serialize Message M then read this into a newly instantiated Message 
	 * of the same type.
	 * 
	 * Similar to getOriginalMessage() but returns a Message
	 * 
	 * @param m
	 * @return the copied Message
	 * @throws MsgHandlerException 
	 */
	public Message copyMessage(final Message m) throws MsgHandlerException {
		
		final byte[] buffer = new byte[20000];
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		final int len = m.writeMessage(buffer);
		buffer[0] = (byte) ((len & 0xFF00) >> 8);
		buffer[1] = (byte) (len & 0xFF);
		os.write(buffer, 0, len + 2);
		
		// Reads into a fresh instance, after moving the body over the length prefix.
		final Message copy = MessageFactory.getInstance().uniqueMessage(m.getID());
		System.arraycopy(buffer, 2, buffer, 0, len);
		copy.readMessage(buffer);
		return copy;
	}

	/**
	 * Return the address of the remote end of this MessageSocket as a string.
	 */
	@Override
	public String getIpAddress() {
		return theSocket.getInetAddress().toString();
	}

	/**
	 * Close this MessageSocket.
	 */
	@Override
	public void close() {
		try {
			if (!theSocket.isClosed()) {
				theSocket.close();
			}
		} catch (final Exception e) {
			LOGGER.error("Error closing socket", e);
		}
	}

	public Socket getTheSocket() {
		return theSocket;
	}
}
