/*
 * Carries STAS messages over a connected socket, each framed as a two-byte unsigned length
 * followed by that many bytes. Writes build into a shared 20000-byte array under a lock and are
 * flushed once per message, while reads fill a separate 20000-byte array. User detail fields are
 * masked in place before logging. The static connect method opens a plain or TLS socket, sets its
 * read timeout and wraps it in this class.
 */
package com.peltalor.stas;

import com.peltalor.util.AddressAndPort;
import com.peltalor.util.SystemPropertyReader;
import com.peltalor.util.Validator;
import com.peltalor.util.dingo.MessageLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Message channel that reads and writes STAS messages over a socket.
 * 
 */
public class StasMessageSocketChannel implements MessageChannel {
	private static final Logger logger = Logger.getLogger(StasMessageSocketChannel.class);
	/**
	 * Message IDs whose received copies get their user detail fields masked before logging.
	 */
	private static final List<String> USER_DETAILS_MESSAGES = new ArrayList<String>() {
		{
			add("3625");
			add("4801");
			add("4802");
			add("4803");
		}
	};

	private static final List<String> USER_DETAIL_TAGS = new ArrayList<String>() {
		{
			add("Usr");
			add("Pwd");
			add("OTP");
		}
	};

	private final Socket socket;
	private final byte[] inBuffer;
	private final byte[] outBuffer;
	private DataOutputStream out;
	private DataInputStream in;
	private final MessageLogger msgLogger;

	public StasMessageSocketChannel(Socket socket, MessageLogger msgLogger) throws IOException {
		Validator.checkNotNull(socket, "Socket cannot be null");
		Validator.checkTrue(socket.isConnected(), "Socket is not connected");
		this.msgLogger = msgLogger;
		this.socket = socket;

		inBuffer = new byte[20000];
		outBuffer = new byte[20000];

		setUpStreams();

		logger.warn(String.format("Connected to STAS %s:%d", socket.getInetAddress().getHostAddress(),
				socket.getPort()));
	}

	private void setUpStreams() throws IOException {
		OutputStream rawOut = socket.getOutputStream();
		InputStream rawIn = socket.getInputStream();

		// Output is buffered, so nothing reaches the socket until the flush at the end of write.
		BufferedOutputStream buffOut = new BufferedOutputStream(rawOut);
		out = new DataOutputStream(buffOut);
		in = new DataInputStream(rawIn);
	}

	@Override
	public void write(StasMessage m) throws IOException {
		// Serializes writers, since they all build into the same array.
		synchronized (outBuffer) {
			try {
				// buildMessage fills the array from index 2 and returns a length that the log call
				// treats as including the first two bytes.
				int len = m.buildMessage(outBuffer, 2);
				out.write(outBuffer, 0, len);

				// Masking runs after the bytes were handed to the stream, so the peer gets the
				// real values and only the logged copy shows asterisks.
				if (m.getValue("Msg").equals("3362")) {
					replaceUserDetails(outBuffer, len);
				}

				logMessage(outBuffer, 2, len - 2, MessageLogger.LogMessageTag.SENT_MESSAGE);
				out.flush();
			} catch (SocketException e) {
				logger.error(e.getLocalizedMessage(), e);
				throw e;
			}
		}
	}

	@Override
	public StasMessage read() throws IOException {

		// Reads the length prefix as a value from 0 to 65535; a read timeout or end of stream
		// throws here.
		int messageLength = in.readUnsignedShort();

		// A zero length yields null rather than a message.
		if (messageLength > 0) {
			return readMessage(messageLength);
		} else {
			logger.error("Message length of " + messageLength + " received");
			return null;
		}
	}

	private StasMessage readMessage(int len) throws IOException {
		if (len <= 0) {
			throw new IOException("Invalid length: " + len);
		} else if (len > inBuffer.length) {

			// Up to 100 bytes are read only to put them in the exception text; the rest of the
			// oversized message stays in the stream.
			StringBuilder msg = new StringBuilder();
			int msgLenght = in.read(inBuffer, 0, 100);
			msg.append(" Message [");
			for (int i = 0; i < msgLenght; i++) {
				msg.append(inBuffer[i]).append(",");
			}
			msg.append("...... ]");
			throw new IOException("Message cannot be read into the buffer. Message lenght=" + len + "\t Buffer lenght="
					+ inBuffer.length + msg.toString());
		}

		int result = 0;
		// A read can return fewer bytes than asked, so this loops until len bytes have arrived; a
		// non-positive count means the stream ended.
		while (result < len) {
			int dataRead = in.read(inBuffer, result, len - result);
			if (dataRead <= 0) {
				throw new EOFException();
			}

			result += dataRead;
		}

		if (result != len) {
			throw new IllegalStateException("Message not expected size. Expected: " + len + " Actual: " + result);
		}

		StasMessage message = new StasMessage();

		message.populateValues(inBuffer, len);

		if (message.getValue("Msg") == null) {
			logMessage(inBuffer, 0, len, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);
			throw new IOException("Message without Message ID received. " + new String(inBuffer, 0, len));
		}

		//Mask user details
		if (USER_DETAILS_MESSAGES.contains(message.getValue("Msg"))) {
			replaceUserDetails(inBuffer, len);
		}

		logMessage(inBuffer, 0, len, MessageLogger.LogMessageTag.RECEIVED_MESSAGE);

		return message;
	}

	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true after close, so isClosed is checked as well.
		return this.socket.isConnected() && !this.socket.isClosed();
	}

	@Override
	public void close() throws IOException {
		this.socket.close();
		logger.warn("STAS socket closed");
	}

	public static MessageChannel connect(AddressAndPort server, MessageLogger log, boolean ssl, int timeout)
			throws IOException {
		Socket socket;
		if (!ssl) {
			socket = new Socket(server.getAddress(), server.getPort());
		} else {
			// The class lock makes the shared factory get created once; a non-blank
			// ssl-certificate property selects a factory loaded by reflection, and any failure
			// there falls back to the platform default.
			synchronized (StasMessageSocketChannel.class) {
				if (sslSocketFactory == null) {
					String hostCertName = SystemPropertyReader.getJNLPProperty("ssl-certificate");
					if (hostCertName != null && hostCertName.trim().length() > 0) {
						try {
							Class cls = Class.forName("com.peltalor.net.ssl.JSSLSocketFactory");
							sslSocketFactory = (SocketFactory) cls.getConstructor().newInstance();
							System.setProperty("com.peltalor.net.ssl.timeout", Integer.toString(timeout));
							logger.error("Using JSSL for SSL communication");
						} catch (Throwable e) {
							logger.error("Failed to load JSSL socket factory", e);
						}
					}
					if (sslSocketFactory == null) {
						sslSocketFactory = SSLSocketFactory.getDefault();
					}
				}
			}
			socket = sslSocketFactory.createSocket(server.getAddress(), server.getPort());
			// TLS sockets are limited to TLSv1.2 and check the server host name against its
			// certificate.
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1.2" });
				SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) socket).setSSLParameters(sslParams);
			}
		}
		// Read timeout in milliseconds for the blocking reads in read; zero means reads wait
		// forever.
		socket.setSoTimeout(timeout);
		return new StasMessageSocketChannel(socket, log);
	}

	/**
	 * Socket factory shared by all SSL connections, created on first use.
	 */
	private static SocketFactory sslSocketFactory = null;

	/**
	 * Masks the first match of each tag in place, from one character after the tag up to the next
	 * byte of value 1. With Usr, a separator, bob, then byte 1 at positions 0 to 7, idx1 becomes
	 * 4, idx2 becomes 7 and positions 4 to 6 turn into asterisks; with no byte 1 after it, idx2 is
	 * -1 and nothing changes.
	 */
	private void replaceUserDetails(byte[] buffer, int len) {
		String str = new String(buffer, 0, len);

		for (String tag : USER_DETAIL_TAGS) {
			int idx1 = str.indexOf(tag);

			if (idx1 < 0) {
				continue;
			}

			idx1 += (tag.length() + 1);
			int idx2 = str.indexOf(1, idx1);

			while (idx1 < idx2) {
				buffer[idx1] = '*';
				idx1++;
			}
		}
	}

	/**
	 * A null logger turns logging off, and logging errors are only reported, never rethrown.
	 */
	private void logMessage(byte[] message, int offset, int len, MessageLogger.LogMessageTag tag) {
		if (msgLogger != null) {
			try {
				msgLogger.log(message, offset, len, tag);
			} catch (IOException e) {
				logger.error(e.getLocalizedMessage(), e);
			}
		}
	}
}
