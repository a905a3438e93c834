package com.peltalor.api.pdd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Accepts price clients on a port and hands each connected socket to {@link #handleClient(Socket)}.
 * Subclasses decide how a client is served, normally on a thread of its own.
 */
public abstract class AbstractPriceServer {

    private static final Logger logger = Logger.getLogger(AbstractPriceServer.class);

    private ServerSocket serverSocket;

    /**
     * Binds the port, then accepts clients on a daemon thread, so this returns at once. A port
     * that cannot be bound is reported to the caller.
     *
     * @param port the port to listen on
     * @throws IOException if the port cannot be bound
     */
    public void startServer(int port) throws IOException {
        // Bound on the caller's thread, so a taken port throws from startServer and not on the
        // acceptor thread.
        final ServerSocket socket = new ServerSocket(port);
        // Kept only for stopServer, which must not be called before startServer.
        serverSocket = socket;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                // The loop is given the local socket, so it keeps serving the one it was started
                // with.
                acceptClients(socket);
            }
        }, "PriceServer-" + port);
        // Daemon, so a running acceptor never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("Price server listening on port " + port);
    }

    /**
     * Stops accepting clients and frees the port. Clients already connected are left to end on
     * their own.
     *
     * @throws IOException if the listening socket cannot be closed
     */
    public void stopServer() throws IOException {
        // Closing makes the blocked accept throw, which ends the acceptor loop without an error
        // log.
        serverSocket.close();
    }

    /**
     * Accepts clients until accepting fails. A client that cannot be handed over is closed and
     * the loop goes on with the next one.
     */
    private void acceptClients(ServerSocket socket) {
        while (!socket.isClosed()) {
            Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                // A closed socket is the normal end after stopServer.
                if (!socket.isClosed()) {
                    logger.error("Price server stopped accepting clients", e);
                }
                return;
            }
            logger.info("New price client from " + client.getRemoteSocketAddress());
            try {
                // Failures are caught per client, so one bad client does not stop the server.
                handleClient(client);
            } catch (Exception e) {
                logger.error("Cannot serve price client " + client.getRemoteSocketAddress(), e);
                try {
                    client.close();
                } catch (IOException ignored) {
                    // already failing
                }
            }
        }
    }

    /**
     * Serves one newly connected client. Called on the accepting thread, so it should hand the
     * socket on rather than block.
     *
     * @param soc the client's socket
     * @throws SocketException if the socket cannot be set up
     */
    protected abstract void handleClient(Socket soc) throws SocketException;
}
