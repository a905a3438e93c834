package com.peltalor.api.pdd;

import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.pricemsgs.ClientHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.SubscriptionMessage;

import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides a server that can publish prices to any clients that are interested.
 * This keeps track of which tradables are being "watched", and will only send
 * messages to subscribers of that particular tradable.
 *
 * This is a little low level.
 *
 */
public class PriceServer extends AbstractPriceServer {
    
    private Session session;
    private PriceMonitor priceMonitor;
    
    /**
     * Creates a price server.
     * 
     * @param session
     */
    public PriceServer(Session session) {
        this.session = session;
        priceMonitor = new PriceMonitor();
    }
    



    /* (non-Javadoc)
     * @see com.peltalor.api.pdd.AbstractPriceServer#handleClient(java.net.Socket)
     */
    protected void handleClient(Socket soc) throws SocketException {
        // Each client gets its own daemon thread, so open clients do not keep the JVM alive.
        new ClientHandler(new MessageSocket(soc, false, null)).start();
    }


    /**
     * Returns the tradable for a particular exchange/contract/date by looking up
     * the code built from them.
     * 
     * @param exchange
     * @param commodity
     * @param date
     * @return
     */
    public Tradable getTradable(String exchange, String commodity, String date) {
        // The lookup code has the form exchange/commodity/date. Example: "X", "C", "D" becomes
        // "X/C/D".
        StringBuilder code = new StringBuilder();
        code.append(exchange);
        code.append('/');
        code.append(commodity);
        code.append('/');
        code.append(date);
        return session.getRefDataManager().getTradableFromCode(code.toString());
    }

    /**
     * Handles a single client connection.  Listens to all incoming messages
     * 
     *
     */
    private class ClientHandler extends Thread {
        
        /** The socket that this thread is operating on */
        private MessageSocket socket;

        /** The tradables this client is currently subscribed to */
        private Set<Tradable> subscribed = new HashSet<Tradable>();

        /**
         *  
         * @param socket The socket that this thread is operating on.
         */
        public ClientHandler(MessageSocket socket) {
            this.socket = socket;
            setDaemon(true);
        }
        
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public void run() {
            try {
                // isConnected stays true after the peer closes, so the loop usually ends only when
                // readMessage throws.
                while (socket.getTheSocket().isConnected()) {
                    Message message = socket.readMessage();
                    if (message != null) {
                        switch (message.getID()) {
                            case 66:
                                // A client's handshake is answered, so the client's read returns
                                // and it sees its own disconnect.
                                socket.dealWithHandshake((ClientHandshakeMsg) message);
                                break;
                            case 202:
                                // Message 202 subscribes and 203 unsubscribes. Every other ID is
                                // ignored.
                                handleSubscription((SubscriptionMessage) message);
                                break;
                            case 203:
                                handleUnsubscription((SubscriptionMessage) message);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Whatever way the loop ends, this client's subscriptions are removed from the
                // monitor so no further writes go to this socket.
                for (Tradable tradable : subscribed) {
                    priceMonitor.unsubscribe(socket, tradable);
                }
                subscribed.clear();
                socket.close();
            }
        }


        /**
         * Finds the tradable that is requested and subscribes this client to it.
         * 
         * @param message
         */
        private void handleSubscription(SubscriptionMessage message) {
            Tradable tradable = getTradable(message.getExchange(), message.getContract(), message.getDate());
            // Unknown tradables are ignored without any reply to the client.
            if (tradable == null) {
                return;
            }
            priceMonitor.subscribe(socket, tradable);
            // A local record is kept so the finally block can undo the subscriptions. Because it
            // is a set, repeated subscriptions need only one cleanup.
            subscribed.add(tradable);
        }

        /**Finds the tradable that is requested and unsubscribes this client from it.
         * 
         * @param message
         */
        private void handleUnsubscription(SubscriptionMessage message) {
            Tradable tradable = getTradable(message.getExchange(), message.getContract(), message.getDate());
            if (tradable == null) {
                return;
            }
            priceMonitor.unsubscribe(socket, tradable);
            subscribed.remove(tradable);
        }


    }
}
