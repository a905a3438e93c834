package com.peltalor.api.dingo;

import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.Login;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionStateListener;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.stas.sessionServer.Handshaker;
import com.peltalor.util.dingo.DingoServer;
import com.peltalor.util.dingo.MessageList;
import com.peltalor.util.dingo.MessageListListener;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Clients authenticate with a Login message; the listener registered on the Login handler does the
 * setup.
 */
public class DingoStasServer extends DingoServer implements StasObjectListener<Login>, MessageListListener {
  private Handshaker handshaker;

  /**
   * Constructs an instance of a dingo server.  It will spit out quote data
   * on the given messageList that it stands up for
   *
   * @param msgs is the messageList that this dingo server will operate for
  */

  public DingoStasServer(MessageList msgs) {
    dingoItems = msgs;
    dingoItems.addMessageListListener(this);

    handshaker = new Handshaker();
    // The listener is static, so every Login on any STAS connection reaches this instance.
    Login.MESSAGE_HANDLER.addListener(this);
  }

  /**
   * The connection is cast to the server socket type, so Logins here are expected only from
   * accepted server-side connections.
   */
  public void newObject(Login login, StasConnection connection) {
    StasServerSocketConnection conn = (StasServerSocketConnection)connection;
    conn.setUserName(login.getUser());

    // The client is registered before the initial snapshot, so it also gets the updates the list
    // pushes later.
    clients.add(conn.getClientSocket());

    //as soon as the client registers, then just stream the quotes they need
    for(String ticker : dingoItems) {
      sendData(conn.getClientSocket(), ticker);
    }
  }

  /**
   * Stand up a server to serve market data for whatever instruments it has been set to
   * serve quotes for
  */

  public void startServer() throws IOException {
    // Binding the port here first makes a port that cannot be had fail this call.
    new ServerSocket(port).close();
    // StasServerSocketConnection.startServer is run on its own thread so that this call returns at
    // once.
    Thread connectionListener = new Thread(new Runnable() {
      public void run() {
        try {
          StasServerSocketConnection.startServer(DingoStasServer.this.port, new StasConnectionStateListener() {
            // The state callbacks are empty, so connection changes and message counts are not
            // acted on here.
            public void stasConnectionStateChanged(ConnectionState old, ConnectionState newState) {
            }

            public void messagesReceived(int count) {
            }
          });
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    });

    // As a daemon, the listener thread does not keep the JVM alive.
    connectionListener.setDaemon(true);
    connectionListener.start();
  }
}
