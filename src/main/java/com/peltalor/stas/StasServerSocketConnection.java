/*
 * The server side of the socket protocol, wrapping each accepted client socket in its own
 * connection object held in a static list. startServer and startControlServer block in an accept
 * loop that differs only by a control-server registration. Each loop attaches the listener, lists
 * the client and starts it. dispose closes all clients and then the listening socket, which makes
 * the blocked accept throw. sendToAll writes to live clients and prunes dead ones. Login and
 * sequence resets are no-ops, and heartbeats and automatic reconnection are reported off.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StasServerSocketConnection extends AbstractStasSocketConnection {

	private static Logger logger = Logger.getLogger(StasServerSocketConnection.class.getName());
	private Socket clientSocket;
	/**
	 * A copy-on-write list lets sendToAll and dispose iterate over a snapshot while the accept
	 * loop adds clients, without locking.
	 */
	private static List<StasServerSocketConnection> clients = new CopyOnWriteArrayList<StasServerSocketConnection>();
	private static ServerSocket serverSocket;
	private String userName;

	private StasServerSocketConnection(Socket s, MessageLogger messageLogger) throws IOException {
		super("Sever event thread", messageLogger);
		clientSocket = s;
		// The channel is built from the accepted socket here, and createChannel returns this same
		// instance rather than opening a new one.
		stasConnection = new StasMessageSocketChannel(s, getMessageLogger());
		registerForServerUse();
	}

	protected MessageChannel createChannel() throws IOException {
		return stasConnection;
	}

	public Socket getClientSocket() {
		return clientSocket;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean login() throws IOException {
		return true;
	}

	public void resetOrderSequence() {
	}

	public void resetReferenceSequence() {
	}

	public void resetLoggedInState() {
	}

	public int getTimeout() {
		return Integer.MAX_VALUE;
	}

	public long getReconnectionInterval() {
		return 1;
	}

	public boolean getAutomaticReconnectingEnabled() {
		return false;
	}

	public boolean isHeartbeatRequired() {
		return false;
	}

	/**
	 * The connection to a just-accepted client, or null, with the socket closed, when it cannot be
	 * set up; the accept loop then goes on with the next client.
	 */
	private static StasServerSocketConnection connect(Socket clientSocket) {
		try {
			return new StasServerSocketConnection(clientSocket, null);
		} catch (IOException e) {
			logger.log(Level.INFO, "Error creating client connection.", e);
			try {
				clientSocket.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	/**
	 * Blocks the calling thread, accepting clients until dispose closes the server socket.
	 */
	public static void startServer(int port, StasConnectionStateListener listener) throws IOException {
		serverSocket = new ServerSocket(port);

		while (serverSocket.isBound()) {
			Socket clientSocket = serverSocket.accept();
			// A blocking read on this client's socket throws SocketTimeoutException after 15000 ms
			// without data.
			clientSocket.setSoTimeout(15000);
			logger.info("New client on port " + clientSocket.getPort());
			StasServerSocketConnection c = connect(clientSocket);
			// connect has already logged the failure and closed the socket, so the loop just waits
			// for the next client.
			if (c == null) {
				continue;
			}
			c.addConnectionListener(listener);
			clients.add(c);
			c.start();
		}
	}

	public static void startControlServer(int port, StasConnectionStateListener listener) throws IOException {
		serverSocket = new ServerSocket(port);

		while (serverSocket.isBound()) {
			Socket clientSocket = serverSocket.accept();
			clientSocket.setSoTimeout(15000);
			logger.info("New client on port " + clientSocket.getPort());
			StasServerSocketConnection c = connect(clientSocket);
			if (c == null) {
				continue;
			}
			c.addConnectionListener(listener);
			// This registration is the only step that differs from startServer.
			c.registerForControlServerUse();
			clients.add(c);
			c.start();
		}

	}

	/**
	 * Does nothing unless a server was started.
	 */
	public static void dispose() {
		if (serverSocket != null) {
			// Closes every listed client before the listening socket, then empties the list.
			for (StasServerSocketConnection conn : clients) {
				conn.close(false);
			}
			clients.clear();
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.log(Level.INFO, "Error closing socket. Never mind.", e);
			}
		}
	}

	public static void sendToAll(StasObject data, SendCondition condition) {
		// Dead clients are gathered and removed in one call after the loop, so the copy-on-write
		// list is copied once instead of once per removal.
		List<StasServerSocketConnection> toRemove = new ArrayList<StasServerSocketConnection>();
		for (StasServerSocketConnection connection : clients) {
			if (!connection.isAlive()) {
				toRemove.add(connection);
			} else {
				// A null condition sends to every live client; otherwise the condition decides for
				// each connection.
				if (condition == null || condition.shouldSend(data, connection)) {
					connection.write(data);
				}
			}
		}
		clients.removeAll(toRemove);
	}

	public boolean isBrokerInterventionClient() {
		// A case-insensitive prefix check, so user names "client7" and "Client_A" both qualify,
		// and a connection with no user name returns false.
		return userName != null && userName.toUpperCase().startsWith("CLIENT");
	}

	public static int getNumberOfClients() {
		return clients.size();
	}
}
