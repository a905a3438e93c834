package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Adapts a separate pair of NIO channels to MessageChannel by passing each read and write to
 * StasMessageIoUtils with the stored logger, which reuses per-thread buffers for both directions.
 */
public class StasNioMessageChannel implements MessageChannel {
	private WritableByteChannel outChannel;
	private ReadableByteChannel inChannel;
	private MessageLogger msgLogger;
	
	public StasNioMessageChannel(WritableByteChannel outChannel, ReadableByteChannel inChannel, MessageLogger msgLogger) {
		this.outChannel = outChannel;
		this.inChannel = inChannel;
		this.msgLogger = msgLogger;
	}
	
	@Override
	public StasMessage read() throws IOException {
		return StasMessageIoUtils.readMessageFromChannel(inChannel, msgLogger);
	}

	@Override
	public void write(StasMessage message) throws IOException {
		StasMessageIoUtils.writeMessageToChannel(message, outChannel, msgLogger);
	}

	@Override
	public boolean isConnected() {
		// Closing either channel makes this whole channel report itself as disconnected.
		return outChannel.isOpen() && inChannel.isOpen();
	}

	@Override
	public void close() throws IOException {
		outChannel.close();
		inChannel.close();
	}
}
