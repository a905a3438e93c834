package com.peltalor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * A connected pair of sockets on the loopback interface, on a port the system picks, open for
 * each test of a class that uses it as a rule.
 */
public final class LoopbackSockets extends ExternalResource {

    public Socket client;
    public Socket server;

    @Override
    protected void before() throws IOException {
        // A backlog of 1 is enough for the one client. The connection completes in the backlog, so
        // connecting before accept on one thread does not block. Closing the listener leaves the
        // accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
        // Reads time out after 5 s, so a missing message fails the test instead of hanging it.
        client.setSoTimeout(5000);
        server.setSoTimeout(5000);
    }

    @Override
    protected void after() {
        try {
            client.close();
            server.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
