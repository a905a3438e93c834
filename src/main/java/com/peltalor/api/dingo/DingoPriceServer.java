/*
 * Streams prices for the tickers in a message list to socket clients. An embedded
 * AbstractPriceServer accepts connections on the inherited port and gives each one its own daemon
 * ClientHandler thread. That thread adds the socket to the shared clients collection, then reads
 * messages until an exception ends the loop, and closes the socket on the way out.
 */
package com.peltalor.api.dingo;

import com.peltalor.api.pdd.AbstractPriceServer;
import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.util.dingo.DingoServer;
import com.peltalor.util.dingo.MessageList;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**Dingo server that streams the prices of the given instruments
 * to connected clients
*/

public class DingoPriceServer extends DingoServer {
  AbstractPriceServer ps;

  public DingoPriceServer(MessageList msgs) {
    dingoItems = msgs;
    dingoItems.addMessageListListener(this);

    ps = new AbstractPriceServer() {
      @Override
      protected void handleClient(Socket soc) throws SocketException {
        new ClientHandler(new MessageSocket(soc, false, null)).start();
      }
    };
  }

  public void startServer() throws IOException {
    //start listening to clients
    ps.startServer(port);
  }

  private class ClientHandler extends Thread {
    private MessageSocket socket;

    public ClientHandler(MessageSocket socket) {
      this.socket = socket;
      // Daemon, so open client threads do not keep the JVM alive.
      this.setDaemon(true);
    }

    public void run() {
      try {
        clients.add(socket.getTheSocket());

        while(socket.getTheSocket().isConnected()) {
          Message msg = socket.readMessage();

          if(msg != null) {
            switch(msg.getID()) {
              // A message with ID 201 sends data for every ticker in dingoItems to this client;
              // other IDs are read and ignored.
              case 201: {
                for(String ticker : dingoItems) {
                  sendData(socket.getTheSocket(), ticker);
                }
                break;
              }
              default: {
                break;
              }
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        socket.close();
      }
    }
  }
}
