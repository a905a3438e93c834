/*
 * Builds a STAS server around an existing Session. The constructor creates the Download and the
 * message routers, each of which registers itself with a message handler, and startServer opens
 * the client listener on a daemon thread. main sets a price feed on a session, logs in, waits for
 * the reference-data download, then starts a server on port 4444 with an order validator and
 * blocks. The Download is created and initialised before LoginHandler, ReportHandler and
 * ContractRouter receive it.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.Session;
import com.peltalor.api.SessionFactory;
import com.peltalor.api.StartupParams;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionStateListener;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.util.Disposable;
import com.peltalor.util.PeltalorApplicationID;
import com.peltalor.util.config.Config;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * STAS server.
 *
 * Simple example of using STAS API for creating a STAS server.
 */
public class StasSessionServer implements Disposable {
    public static final String DO_NOT_FORWARD_MARKER = "INTERNAL_USE_ONLY";

    private int port;
    private Session session;
    private Download download;
    private Handshaker	handshaker = new Handshaker();
    private PreAllocOrderIDMgr orderIdManager = new PreAllocOrderIDMgr();
    private OrderRouter orderRouter;
    private PriceRouter priceRouter;
    private StrategyCreationRouter strategyRouter;
    private LoginHandler loginHandler;
    private ReportHandler reportHandler;
    private ContractRouter contractRouter;

    /**
     * @param session session this stas server will connect to.
     */
    public StasSessionServer(Session session, int port) {
        this.session = session;
        this.port = port;

        download = new Download(this);
        // init runs before any handler that shares the Download is built.
        download.init();
        loginHandler = new LoginHandler(download);
        reportHandler = new ReportHandler(download);
        orderRouter = new OrderRouter(this);
        priceRouter = new PriceRouter(this);
        strategyRouter= new StrategyCreationRouter(this);
        contractRouter= new ContractRouter(this, download);
    }

    public void setOrderValidator(OrderValidator orderValidator) {
        session.getOrderManager().setOrderValidator(orderValidator);
    }

    public Session getSession() {
        return session;
    }

    private int sequenceNumber = 0;
    /**
     * The post-increment returns 0 on the first call, then 1, 2 and so on in call order.
     */
    public int getNextSequenceNumber() {
        return sequenceNumber++;
    }

    public void dispose() {
        // Shuts down the static socket-connection state and the order router.
        StasServerSocketConnection.dispose();
        orderRouter.dispose();
    }
	
    private class ClientConnectionListener implements StasConnectionStateListener {
        public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
            System.out.println("Client connection: " + newState);
        }

        public void messagesReceived(int messageCount) {
            // Prints only at multiples of 100, such as 100, 200 and 300 messages.
            if (messageCount % 100 == 0) {
                System.out.println("received " + messageCount + " messages from Client");
            }
        }
    }

    /**
     * Start the server.
     */
    public void startServer() throws IOException {
        // Binding the port here first makes a port that cannot be had fail this call.
        new ServerSocket(port).close();
        // Accepting clients runs on a separate thread so that startServer returns at once; an
        // IOException raised there is printed, not thrown to the caller.
        Thread connectionListener = new Thread (new Runnable() {
            public void run() {
                try {
                    StasServerSocketConnection.startServer(port, new ClientConnectionListener());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // As a daemon the thread does not keep the JVM alive; main keeps the process running by
        // waiting on the server.
        connectionListener.setDaemon(true);
        connectionListener.start();
    }

    public int getNumberOfClients() {
        return StasServerSocketConnection.getNumberOfClients();
    }
    
    /**
     * Start the server using the configured price feed factory.
     */
    public static void main(String[] args) throws Exception {
        Config.init(PeltalorApplicationID.JAPI_SERVER, "1.0", "Demo");

        SessionFactory sessionFactory = SessionFactory.getSessionFactory();

        Session session = sessionFactory.getSession();

        PriceFeedFactory priceFeedFactory = PriceFeedFactory.getPriceFeedFactory();

        listenForFills();

        if (priceFeedFactory != null) {
            PriceFeed priceFeed = priceFeedFactory.getPriceFeed();
            // The configured feed receives null as its server details.
            priceFeed.setupConnection(null);

            session.setPriceFeed(priceFeed);
        } else {
            System.err.println("You must set Price feed factory ");
        }

        // The session logs in and downloads its reference data before the server copies it.
        StartupParams params = new StartupParams();
        params.userName = "DEMO";
        params.password = "DEMO";
        ((JSession) session).initialise(params, null);
        // Polls every 100 ms with no timeout, so a download that never completes blocks here
        // indefinitely.
        while (!((JSession) session).isDownloadComplete()) {
            Thread.sleep(100);
        }

        StasSessionServer server = new StasSessionServer(session, 4444);

        // Rejects any new order or amendment of exactly 13 lots with that message; returning null
        // accepts the request.
        server.setOrderValidator(new OrderValidator() {
            public String validateNewOrderRequest(OrderSpecification spec) {
                if (spec.getLots() == 13) {
                    return "13 is my unlucky number";
                } else {
                    return null;
                }
            }

            public String validateAmendRequest(Order order, OrderInfo info, OrderAmendment amendment) {
                if (amendment.getLots() == 13) {
                    return "13 is my unlucky number";
                } else {
                    return null;
                }
            }

            public void orderUpdate(Order order, OrderInfo info) {
            }

            public void fillReceived(Fill fill) {
            }
        });

        server.startServer();

        // Waiting on the server's monitor keeps the main thread, and with it the daemon listener,
        // alive.
        synchronized (server) {
            server.wait();
        }
    }

    private static void listenForFills() {
        StasFill.MESSAGE_HANDLER.addListener(new StasObjectListener<StasFill>() {
            public void newObject(StasFill object, StasConnection connection) {
                System.out.println("received control fill");    
            }
        });
    }
}
