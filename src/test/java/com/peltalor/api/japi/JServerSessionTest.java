package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.api.BuySell;
import com.peltalor.api.Exchange;
import com.peltalor.api.ObjectEvent;
import com.peltalor.api.ObjectType;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.StartupParams;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.demo.DemoSessionFactory;
import com.peltalor.api.japi.server.JServerSessionFactory;
import com.peltalor.api.japi.server.PatsUserRegistry;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.HandshakeAPI;
import com.peltalor.stas.Login;
import com.peltalor.stas.LoginFailed;
import com.peltalor.stas.PatsUser;
import com.peltalor.stas.PreAllocatedOrderIdsReq;
import com.peltalor.stas.ReportRequest;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPriceSubscription;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.stas.sessionServer.SDemoPriceFeedFactory;
import com.peltalor.stas.sessionServer.StasSessionServer;
import com.peltalor.util.Disposable;
import com.peltalor.util.config.Config;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LoggingUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A server session, as JServerSessionFactory makes it, against the session server with the demo
 * session behind it: its first user logs in, further users log on over the same connection, and
 * the STAS server's connection sends the messages a STAS server sends such a session (permission
 * mappings, users, a failed logon).
 */
public class JServerSessionTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    private static JSession demo;
    private static StasSessionServer server;
    private static Socket probe;
    private static JServerSession session;
    private static final List<ObjectEvent> events = new CopyOnWriteArrayList<ObjectEvent>();

    private interface Condition {
        boolean holds();
    }

    private static void await(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The demo session behind a session server on a free port, then the server session's first user. */
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
        System.setProperty(DemoContext.DEMO_PROPERTY, "true");
        try {
            demo = (JSession) new DemoSessionFactory().getSession();
            PriceFeed priceFeed = new SDemoPriceFeedFactory().getPriceFeed();
            priceFeed.setupConnection(null);
            demo.setPriceFeed(priceFeed);
            StartupParams params = new StartupParams();
            params.userName = "DEMO";
            params.password = "DEMO";
            demo.initialise(params, null);
            await("the demo session's download", () -> demo.isDownloadComplete());
        } finally {
            System.clearProperty(DemoContext.DEMO_PROPERTY);
        }
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new StasSessionServer(demo, port);
        server.startServer();
        long end = System.currentTimeMillis() + 5000;
        while (probe == null) {
            try {
                probe = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (java.net.ConnectException e) {
                assertTrue("server listening", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }

        session = (JServerSession) new JServerSessionFactory().getSession();
        session.addPropertyChangeListener(AbstractSession.OBJECT_EVENT_PROPERTY,
                evt -> events.add((ObjectEvent) evt.getNewValue()));
        StartupParams params = new StartupParams();
        params.userName = "ALICE";
        params.password = "secret";
        params.servers.add("socket://localhost:" + port);
        session.initialise(params, null);
        await("ALICE's download", () -> session.isDownloadComplete() && session.isLoggedIn());
        await("order ids", () -> session.getOrderManager().getOrderQueue().queryNextAvailableOrderId() != null);
    }

    /**
     * Closes the sessions and the server, and takes the server's handlers off the static STAS
     * message handlers and its reference data out of Download's static lists.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (session != null) {
            session.close();
        }
        if (server != null) {
            server.dispose();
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
        if (demo != null) {
            demo.close();
        }
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void logOn(String user, String senderLocation) throws Exception {
        StartupParams params = new StartupParams();
        params.userName = user;
        params.password = "secret";
        params.senderLocationID = senderLocation;
        session.sendLogonRequest(params);
        await(user + "'s logon", () -> session.isUserLoggedIn(user));
    }

    private static ObjectEvent awaitEvent(String user, ObjectType type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (ObjectEvent event : events) {
                if (user.equals(event.getKey().getUser()) && event.getKey().getType() == type) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + type + " event for " + user);
        return null;
    }

    /** The STAS server's connection sends a message: its tag-value pairs, then one group of pairs per entry. */
    private static void serverSends(StasObject object, String id, String[] fields, String[]... entries) {
        StasMessage message = new StasMessage(id);
        for (int j = 0; j < fields.length; j += 2) {
            message.setValue(fields[j], fields[j + 1]);
        }
        for (int i = 0; i < entries.length; i++) {
            StasMessage entry = new StasMessage();
            for (int j = 0; j < entries[i].length; j += 2) {
                entry.setValue(entries[i][j], entries[i][j + 1]);
            }
            message.addSubMessage(entry, i);
        }
        object.setValues(message, null);
        StasServerSocketConnection.sendToAll(object, null);
    }

    private static Order place(String user, String commodity, double price) throws OrderException {
        Exchange exchange = session.getRefDataManager().getExchange("DEMO");
        Tradable future = (Tradable) exchange.getCommodity(commodity).getTradables(Tradable.Type.FUTURE)
                .getElementAt(0);
        OrderSpecification spec = new OrderSpecification(BuySell.BUY, future,
                session.getRefDataManager().getTraderAccount("DEMO1"), exchange.getOrderType("Limit"),
                future.getPriceFor(price), null, 1, false, 0, null, null);
        spec.setUser(user);
        return session.getOrderManager().placeOrder(spec);
    }

    private static void assertRejected(String user, String commodity, String reason) {
        try {
            place(user, commodity, 70.00);
            fail(user + "'s " + commodity + " order placed");
        } catch (OrderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }

    @Test
    public void usersLogOnOverTheSessionsConnectionAndTradeAsTheMappingsPermit() throws Exception {
        System.setProperty(Config.PERMISSION_CHECK_PROPERTY, "true");
        try {
            logOn("BOB", "LOC-B");
            logOn("CAROL", null);
            JUser bob = (JUser) session.getUser("BOB");
            assertNotSame(session.getUser("ALICE"), bob);
            assertTrue(session.isUserLoggedIn("ALICE"));
            assertEquals("LOC-B", session.getSenderLocationID("BOB"));
            assertTrue(bob.isFeatureSupported(0));
            assertTrue(awaitEvent("BOB", ObjectType.LOGON_SUCCESS).getSource() == session);
            awaitEvent("CAROL", ObjectType.LOGON_SUCCESS);

            // BOB's group has the account DEMO1, whose contract category holds DEMO CRUDE
            serverSends(new TraderAccountGroupTraderAccountMapping(), "4711", new String[] {"TAG", "GB"},
                    new String[] {"TA", "DEMO1"});
            serverSends(new TraderAccountGroupUserMapping(), "4701", new String[] {"TAG", "GB"},
                    new String[] {"Usr", "BOB"});
            await("BOB's account", () -> session.getTraderAccounts("BOB").contains("DEMO1"));
            serverSends(new ContractCategoryTraderAccountMapping(), "4721", new String[] {"CCat", "C1"},
                    new String[] {"TA", "DEMO1"});
            serverSends(new ContractCategoryContractMapping(), "4731", new String[] {"CCat", "C1"},
                    new String[] {"Ex", "DEMO", "C", "CRUDE"});
            await("BOB's contract", () -> Permissions.getInstance().isPermitted("BOB",
                    Permissions.AccessSubject.CONTRACT, Permissions.AccessAction.TRADE, "DEMO", "CRUDE"));
            TraderAccount account = session.getRefDataManager().getTraderAccount("DEMO1");
            assertEquals(new TreeSet<String>(Arrays.asList("ALICE", "BOB")),
                    new TreeSet<String>(session.getTAGUserNames(account, null)));

            final Order order = place("BOB", "CRUDE", 71.00);
            final String id = order.getOrderInfo().getPATSId();
            await("BOB's order on the server", () -> demo.getOrderManager().getOrder(id) != null);
            assertEquals("BOB", demo.getOrderManager().getOrder(id).getOrderInfo().getUser());
            OrderInfo info = (OrderInfo) awaitEvent("BOB", ObjectType.ORDER_INFO).getObject();
            assertEquals(id, info.getPATSId());

            assertRejected("BOB", "BOND", "contract");
            assertRejected("CAROL", "CRUDE", "trader account");

            session.sendLogOffRequest("CAROL");
            assertTrue(!session.isUserLoggedIn("CAROL") && session.isUserLoggedIn("BOB") && session.isLoggedIn());
        } finally {
            System.clearProperty(Config.PERMISSION_CHECK_PROPERTY);
        }
    }

    /** A logon the server refuses is one user's: the connection and the users on it stay. */
    @Test
    public void refusedLogonLeavesTheConnectionToTheOtherUsers() throws Exception {
        serverSends(new LoginFailed(), "3626", new String[] {"Usr", "DAVE", "Txt", "Unknown user"});
        awaitEvent("DAVE", ObjectType.LOGON_FAIL);
        assertTrue(session.isConnected() && session.isLoggedIn() && session.isUserLoggedIn("ALICE"));
    }

    @Test
    public void userRegistryFollowsTheUserMessages() throws Exception {
        final PatsUserRegistry registry = PatsUserRegistry.getInstance();
        serverSends(new PatsUser(), "4801", new String[] {"Usr", "ERIN"});
        await("ERIN added", () -> registry.getUser("ERIN") != null);
        serverSends(new PatsUser(), "4802", new String[] {"Usr", "ERIN", "MDLv", "2"});
        await("ERIN updated", () -> "2".equals(registry.getUser("ERIN").getMarketDataLevel()));
        serverSends(new PatsUser(), "4803", new String[] {"Usr", "ERIN"});
        await("ERIN deleted", () -> registry.getUser("ERIN") == null);
    }
}
