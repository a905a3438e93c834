package com.peltalor.util.dingo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Base of the servers that serve the messages of a replayed log to their clients. Subclasses
 * accept clients on {@link #port}, add their sockets to {@link #clients} and send them the
 * messages already in {@link #dingoItems}; each message added to the list later is sent to every
 * client. A message goes out framed as on the wire: a two-byte big-endian length, then the
 * message bytes.
 */
public abstract class DingoServer implements MessageListListener {

    private static final Logger logger = Logger.getLogger(DingoServer.class);

    /** The sockets of the connected clients. */
    protected final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    /** The messages served. */
    protected MessageList dingoItems;

    /** The port clients connect to. */
    protected int port;

    /**
     * Starts accepting clients on {@link #port}.
     */
    public abstract void startServer() throws IOException;

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Sends a newly added message to every client.
     */
    @Override
    public void messageAdded(String message) {
        // The list is copy-on-write, so a client dropped by sendData during this loop does not
        // disturb the iteration.
        for (Socket client : clients) {
            sendData(client, message);
        }
    }

    /**
     * Sends one message to a client. A client that cannot be written to is closed and dropped.
     */
    protected void sendData(Socket client, String data) {
        // The frame is built outside the lock. For example, a 300-byte message gets the length
        // bytes 0x01 and 0x2C, since 300 = 1 * 256 + 44.
        byte[] msg = data.getBytes();
        byte[] frame = new byte[msg.length + 2];
        frame[0] = (byte) ((msg.length >> 8) & 0xFF);
        frame[1] = (byte) (msg.length & 0xFF);
        System.arraycopy(msg, 0, frame, 2, msg.length);
        try {
            // One write per frame, under the socket's lock, so frames sent from different threads
            // do not interleave.
            synchronized (client) {
                OutputStream out = client.getOutputStream();
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            logger.warn("Dropping dingo client " + client.getRemoteSocketAddress() + ": " + e.getMessage());
            // Removed before closing, so later messages skip it; close errors are ignored because
            // the client has already failed.
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignore) {
                // already failed
            }
        }
    }
}
