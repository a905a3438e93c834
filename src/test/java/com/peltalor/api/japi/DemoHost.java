package com.peltalor.api.japi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.api.BuySell;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceFeedFactory;
import com.peltalor.api.SessionFactory;
import com.peltalor.api.StartupParams;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.stas.HandshakeAPI;
import com.peltalor.stas.Login;
import com.peltalor.stas.PreAllocatedOrderIdsReq;
import com.peltalor.stas.ReportRequest;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPriceSubscription;
import com.peltalor.stas.sessionServer.SDemoPriceFeedFactory;
import com.peltalor.stas.sessionServer.StasDemoPriceFeed;
import com.peltalor.stas.sessionServer.StasSessionServer;
import com.peltalor.util.Disposable;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LoggingUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The demo exchange as a host, for the tests of a class that uses it as a class rule: the demo
 * session behind a session server on a free port, as StasSessionServer.main runs it, and Java API
 * clients logged in to it over a socket. The client side orders (OCO, go to market) are built by a
 * client's own order manager on top of the plain orders the host takes; the demo session's order
 * manager places only plain orders.
 */
public final class DemoHost implements TestRule {

    /**
     * A check polled by await; an exception it throws ends the wait and reaches the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private final TemporaryFolder logs = new TemporaryFolder();
    private JSession session;
    private StasSessionServer server;
    private int port;
    private Socket probe;

    /**
     * If start throws, stop still runs on what was made, since it checks each field for null; the
     * log folder is deleted even if stop throws.
     */
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            public void evaluate() throws Throwable {
                logs.create();
                try {
                    start();
                    base.evaluate();
                } finally {
                    try {
                        stop();
                    } finally {
                        logs.delete();
                    }
                }
            }
        };
    }

    /**
     * Demo mode is a system property that a STAS connection reads when it makes its channel, so it
     * is on while the demo session connects and off before the clients connect, which must use
     * sockets.
     */
    private void start() throws Exception {
        // Set before any session exists so every log of this run goes to the temporary folder;
        // stop clears it.
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, logs.newFolder().getPath());
        System.setProperty(DemoContext.DEMO_PROPERTY, "true");
        System.setProperty(PriceFeedFactory.FACTORY_PROPERTY, SDemoPriceFeedFactory.class.getName());
        try {
            session = demoSession(PriceFeedFactory.getPriceFeedFactory().getPriceFeed());
        } finally {
            System.clearProperty(DemoContext.DEMO_PROPERTY);
            System.clearProperty(PriceFeedFactory.FACTORY_PROPERTY);
        }
        // Port 0 makes the system pick a free port; the socket is closed so the server can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new StasSessionServer(session, port);
        server.startServer();
        // The server listens on its own thread; a client must not connect before it does.
        long end = System.currentTimeMillis() + 5000;
        // Connection refused is retried every 10 ms for up to 5 s. Any other exception ends start.
        // The probe stays connected until stop.
        while (probe == null) {
            try {
                probe = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                assertTrue("server listening", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
    }

    /**
     * Stops the server and the demo session, and takes the server's handlers off the static STAS
     * message handlers and its reference data out of Download's static lists, which dispose
     * leaves in place.
     */
    @SuppressWarnings("unchecked")
    private void stop() throws Exception {
        // The handlers and lists are static and outlive the server, so a later host in the same
        // JVM would otherwise still find this server's handlers registered and its reference data
        // listed.
        if (server != null) {
            server.dispose();
            // These names must match the server's private fields; a renamed field makes field
            // throw NoSuchFieldException, and stop fails.
            for (String name : new String[] {"strategyRouter", "contractRouter"}) {
                ((Disposable) field(server, name)).dispose();
            }
            HandshakeAPI.MESSAGE_HANDLER.removeListener((StasObjectListener<HandshakeAPI>) field(server, "handshaker"));
            Login.MESSAGE_HANDLER.removeListener((StasObjectListener<Login>) field(server, "loginHandler"));
            ReportRequest.MESSAGE_HANDLER.removeListener((StasObjectListener<ReportRequest>) field(server, "reportHandler"));
            StasPriceSubscription.MESSAGE_HANDLER.removeListener(
                    (StasObjectListener<StasPriceSubscription>) field(server, "priceRouter"));
            PreAllocatedOrderIdsReq.MESSAGE_HANDLER.removeListener(
                    (StasObjectListener<PreAllocatedOrderIdsReq>) field(server, "orderIdManager"));
            Class<?> download = Class.forName("com.peltalor.stas.sessionServer.Download");
            for (String name : new String[] {"traderAccounts", "exchanges", "contracts", "contractDates",
                    "currencies", "orderTypesNormal", "orderTypesBrokerClient"}) {
                Field list = download.getDeclaredField(name);
                list.setAccessible(true);
                ((List<?>) list.get(null)).clear();
            }
        }
        if (probe != null) {
            probe.close();
        }
        if (session != null) {
            session.close();
        }
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a superclass is
     * not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * A demo session, as the session factory makes it when the demo session factory is configured,
     * logged in as DEMO with the given price feed (or none), once its download is complete. Demo
     * mode must be on while it connects.
     */
    public static JSession demoSession(PriceFeed feed) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Cleared in finally, so later sessions in this JVM do not get the demo session factory.
        System.setProperty(SessionFactory.FACTORY_PROPERTY, "com.peltalor.api.demo.DemoSessionFactory");
        try {
            final JSession demo = (JSession) SessionFactory.getSessionFactory().getSession();
            // With a null feed the session gets no price feed at all.
            if (feed != null) {
                feed.setupConnection(null);
                demo.setPriceFeed(feed);
            }
            StartupParams params = new StartupParams();
            params.userName = "DEMO";
            params.password = "DEMO";
            demo.initialise(params, null);
            // Waits up to 10 s; until then the session's reference data may be incomplete.
            await("the demo session's download", () -> demo.isDownloadComplete());
            return demo;
        } finally {
            System.clearProperty(SessionFactory.FACTORY_PROPERTY);
        }
    }

    /** The demo session behind the server. */
    public JSession session() {
        return session;
    }

    public StasSessionServer server() {
        return server;
    }

    /** The login of a user to the server. */
    public StartupParams params(String user) {
        StartupParams params = new StartupParams();
        params.userName = user;
        params.password = "secret";
        // The port is set by start; params called before it would name port 0.
        params.servers.add("socket://localhost:" + port);
        return params;
    }

    /**
     * A client logged in to the server. An order placed before the client has its ids waits in its
     * order queue, so this returns once it has them.
     */
    public JSession login(String user) throws Exception {
        final JSession client = new JSession(false);
        client.setPriceFeed(new StasDemoPriceFeed());
        client.initialise(params(user), null);
        await(user + "'s download", () -> client.isDownloadComplete());
        // Without this wait, an order placed right after login sits in the order queue instead of
        // going to the host.
        await(user + "'s order ids", () -> client.getOrderManager().getOrderQueue().queryNextAvailableOrderId() != null);
        return client;
    }

    /** The demo session's copy of a client's order, or null if the host does not have it. */
    public Order onHost(Order clientOrder) {
        // The client's PATS id is the key in the demo session's order manager; null until the host
        // has the order.
        return session.getOrderManager().getOrder(clientOrder.getOrderInfo().getPATSId());
    }

    /**
     * Places an order on the Swing thread and holds that thread until the host has placed each of
     * the given parts of it, then waits until the demo session has the copy of each part that it
     * sends back to itself (see awaitHostCopy). Holding the Swing thread while the host places the
     * order makes that copy the placed state, not a stale one that would come back to the client
     * as the order's last state. Returns once the client has seen the host's answer for each part.
     */
    public Order place(final JSession client, final OrderSpecification spec, final Parts parts) throws Exception {
        final Order order = onSwingThread(() -> {
            Order placed = client.getOrderManager().placeOrder(spec);
            // parts.onHost is called twice, here and after the Swing thread is released, and must
            // return the same orders both times.
            for (final Order part : parts.onHost(placed)) {
                // await runs on the Swing thread here, so it only polls and skips its own
                // invokeAndWait.
                await("order " + part.getOrderInfo().getPATSId() + " placed on the host",
                        () -> onHost(part) != null && onHost(part).getOrderInfo() != null
                                && !onHost(part).getOrderInfo().isPending());
            }
            return placed;
        });
        for (final Order part : parts.onHost(order)) {
            awaitHostCopy(part);
            await("the client to see order " + part.getOrderInfo().getPATSId() + " placed",
                    () -> !part.getOrderInfo().isPending());
        }
        return order;
    }

    /** A plain order: the order itself goes to the host. */
    public Order place(JSession client, OrderSpecification spec) throws Exception {
        // The order is its own only part.
        return place(client, spec, order -> Collections.singletonList(order));
    }

    /** The parts of an order that the host takes. */
    public interface Parts {
        List<Order> onHost(Order order);
    }

    /**
     * The demo session sends the first state in which it sees a new order (on the Swing thread)
     * back to itself through its own channel (DemoOrderRouter) and applies it later, on the Swing
     * thread again. Waits until it has, so that it cannot overwrite a later change of the order.
     */
    public void awaitHostCopy(final Order clientOrder) throws Exception {
        // A JOrderInfo in the host order's history is the sign the copy has been applied; a
        // missing order or history counts as not yet.
        await("the demo session's copy of order " + clientOrder.getOrderInfo().getPATSId(), () -> {
            Order order = onHost(clientOrder);
            ListModel history = order == null ? null : order.getOrderHistory();
            for (int i = 0; history != null && i < history.getSize(); i++) {
                if (history.getElementAt(i) instanceof JOrderInfo) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Waits until the condition holds, then lets the Swing thread finish what it is doing, as the
     * client changes its orders there.
     */
    public static void await(String what, Condition condition) throws Exception {
        // Polls every 10 ms for up to 10 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
        // invokeAndWait throws an Error when called on the Swing thread, so that case is skipped.
        // Elsewhere the empty task returns only after every event queued before it has run.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public static void awaitState(final Order order, final int state) throws Exception {
        await("order " + order.getOrderInfo().getPATSId() + " in state " + state,
                () -> order.getOrderInfo().getOrderState() == state);
    }

    /**
     * Null when no FUTURE of the commodity has exactly this date string, such as "Mar27".
     */
    public static Tradable future(JSession s, String commodity, String date) {
        ListModel futures = s.getRefDataManager().getExchange("DEMO").getCommodity(commodity)
                .getTradables(Tradable.Type.FUTURE);
        for (int i = 0; i < futures.getSize(); i++) {
            Tradable t = (Tradable) futures.getElementAt(i);
            if (t.getDate().equals(date)) {
                return t;
            }
        }
        return null;
    }

    /** An order of the demo trader account DEMO1; a null price for orders that take none. */
    public static OrderSpecification spec(JSession s, BuySell side, Tradable t, String type, Double price, int lots) {
        // DEMO1 must be in the reference data of the given session.
        TraderAccount account = s.getRefDataManager().getTraderAccount("DEMO1");
        return new OrderSpecification(side, t, account, t.getExchange().getOrderType(type),
                price == null ? null : t.getPriceFor(price), null, lots, false, 0, null, null);
    }

    /** Runs the call on the Swing thread, where a client's user places orders. */
    public static <T> T onSwingThread(final Callable<T> call) throws Exception {
        // Arrays carry the result and the exception out of the lambda, which can only capture
        // effectively final locals.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Rethrown as thrown, so the caller sees the call's own exception and not a wrapper from
        // invokeAndWait.
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }
}
