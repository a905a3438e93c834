package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

/**
 * Runs a read loop over a pair of NIO channels, handing each non-null message to a MessageQueue
 * together with this connection, and sends outgoing objects through the same
 * StasNioMessageChannel. Write reports an IOException as false instead of throwing. Listener
 * registration is not supported and throws.
 */
public class StasNioConnection implements StasConnection {
	private static Logger logger = Logger.getLogger(StasNioConnection.class);

	private MessageQueue queue;
	private StasNioMessageChannel messageChannel;
	private volatile boolean stopped;

	public StasNioConnection(WritableByteChannel outChannel, ReadableByteChannel inChannel, MessageLogger messageLogger) {
		messageChannel = new StasNioMessageChannel(outChannel, inChannel, messageLogger);

		queue = new MessageQueue();
	}

	@Override
	public boolean write(StasObject message) {
		try {
			if (messageChannel == null) {
				return false;
			}

			message.send(messageChannel);
			return true;
		} catch (IOException e) {
			logger.error("Exception writing object: " + message, e);
			return false;
		}
	}

	@Override
	public ConnectionState getConnectionState() {
		return messageChannel.isConnected() ? ConnectionState.CONNECTED : ConnectionState.CLOSED;
	}

	@Override
	public void addConnectionListener(StasConnectionStateListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeConnectionListener(StasConnectionStateListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		try {
			// stopped is set before closing, so the read failure the close causes in run is
			// neither logged nor followed by a second close.
			stopped = true;
			messageChannel.close();
		} catch (IOException e) {
			logger.error("Exception closing connection", e);
		}
	}

	@Override
	public void run() {
		stopped = false;

		while (!stopped) {
			try {
				StasMessage m = messageChannel.read();

				if (m != null) {
					queue.addMessage(m, this);
				}
			} catch (IOException e) {
				// An unexpected read error closes the channels, which also sets stopped and so
				// ends the loop.
				if (!stopped) {
					logger.error("Error reading message from socket", e);
					close();
				}
			}
		}
	}
}
