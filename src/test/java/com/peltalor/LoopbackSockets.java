package com.peltalor;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A connected pair of sockets on the loopback interface, on a port the system picks.
 */
public final class LoopbackSockets implements Closeable {

    public final Socket client;
    public final Socket server;

    public LoopbackSockets() throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
        client.setSoTimeout(5000);
        server.setSoTimeout(5000);
    }

    @Override
    public void close() throws IOException {
        client.close();
        server.close();
    }
}
