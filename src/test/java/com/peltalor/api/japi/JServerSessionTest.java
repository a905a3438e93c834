/*
 * Drives one server session from the session factory through logons of several users on its single
 * connection, then sends STAS server messages and checks how the session and its registries
 * respond. A class-wide setup logs in the first user and waits for its download and for order ids,
 * so every test shares that session and the one host. The static events list collects each object
 * event the session fires, and awaitEvent searches it by user and type. Tests send messages
 * through serverSends, then poll with await until the effect appears.
 */
package com.peltalor.api.japi;

import static com.peltalor.api.japi.DemoHost.await;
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
import com.peltalor.api.StartupParams;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.japi.server.JServerSessionFactory;
import com.peltalor.api.japi.server.PatsUserRegistry;
import com.peltalor.api.japi.server.Permissions;
import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.LoginFailed;
import com.peltalor.stas.PatsUser;
import com.peltalor.stas.StasObject;
import com.peltalor.stas.StasServerSocketConnection;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.util.config.Config;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A server session, as JServerSessionFactory makes it, against the session server with the demo
 * session behind it: its first user logs in, further users log on over the same connection, and
 * the STAS server's connection sends the messages a STAS server sends such a session (permission
 * mappings, users, a failed logon).
 */
public class JServerSessionTest {

    /**
     * One demo host serves the whole class, outliving each test just as the static session that
     * logs in to it does.
     */
    @ClassRule
    public static final DemoHost host = new DemoHost();

    /**
     * Bounds each test to twenty seconds, so a condition that never comes true fails the test
     * instead of hanging the run.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    /**
     * Set once in start and closed in stop; tests add users to it and do not log all of them off,
     * so its user set depends on which tests ran before.
     */
    private static JServerSession session;
    /**
     * Copy-on-write so awaitEvent can iterate a snapshot while the listener adds events; the list
     * is never cleared, so a lookup can match an event from an earlier test.
     */
    private static final List<ObjectEvent> events = new CopyOnWriteArrayList<ObjectEvent>();

    /** The server session's first user logs in to the host. */
    @BeforeClass
    public static void start() throws Exception {
        // Cast to JServerSession for the multi-user calls the tests need, such as sendLogonRequest
        // and isUserLoggedIn.
        session = (JServerSession) new JServerSessionFactory().getSession();
        // Registered before initialise so that the first user's own events are recorded too.
        session.addPropertyChangeListener(AbstractSession.OBJECT_EVENT_PROPERTY,
                evt -> events.add((ObjectEvent) evt.getNewValue()));
        session.initialise(host.params("ALICE"), null);
        // Waits for both the finished download and the login flag before any test runs.
        await("ALICE's download", () -> session.isDownloadComplete() && session.isLoggedIn());
        // Placing an order needs a next order id from the queue, so setup waits until one is
        // available.
        await("order ids", () -> session.getOrderManager().getOrderQueue().queryNextAvailableOrderId() != null);
    }

    @AfterClass
    public static void stop() {
        // Null when start failed before the session was assigned, for example if the factory
        // threw.
        if (session != null) {
            session.close();
        }
    }

    /**
     * Logs on a further user over the already open session and blocks until the session reports
     * that user logged in; a null sender location is passed on as given.
     */
    private static void logOn(String user, String senderLocation) throws Exception {
        StartupParams params = new StartupParams();
        params.userName = user;
        params.password = "secret";
        params.senderLocationID = senderLocation;
        session.sendLogonRequest(params);
        await(user + "'s logon", () -> session.isUserLoggedIn(user));
    }

    /**
     * Polls the recorded events every 10 ms for up to 5 seconds and returns the first match in
     * arrival order; on timeout fail throws, so callers never get the null.
     */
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
        // The message is built from the id, the header pairs and one group per entry; for example,
        // id 4711 with TAG GB and the entry TA DEMO1 links group GB to account DEMO1.
        object.setValues(RefDataFixture.msg(id, fields, entries), null);
        StasServerSocketConnection.sendToAll(object, null);
    }

    private static Order place(String user, String commodity, double price) throws OrderException {
        Exchange exchange = session.getRefDataManager().getExchange("DEMO");
        // Takes the first future of the commodity on the DEMO exchange and buys one lot of it at a
        // limit price on account DEMO1.
        Tradable future = (Tradable) exchange.getCommodity(commodity).getTradables(Tradable.Type.FUTURE)
                .getElementAt(0);
        OrderSpecification spec = new OrderSpecification(BuySell.BUY, future,
                session.getRefDataManager().getTraderAccount("DEMO1"), exchange.getOrderType("Limit"),
                future.getPriceFor(price), null, 1, false, 0, null, null);
        // Sets which of the session's users owns the order; the test later reads this user back
        // from the host's copy of the order.
        spec.setUser(user);
        return session.getOrderManager().placeOrder(spec);
    }

    /**
     * Places a 70.00 limit buy and passes only if placement throws an OrderException whose message
     * contains the given reason text.
     */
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
        // Permission checks are on for this test only; the finally block clears the property
        // again.
        System.setProperty(Config.PERMISSION_CHECK_PROPERTY, "true");
        try {
            logOn("BOB", "LOC-B");
            logOn("CAROL", null);
            JUser bob = (JUser) session.getUser("BOB");
            // Each logged-on user gets its own user object, distinct from the first user's.
            assertNotSame(session.getUser("ALICE"), bob);
            assertTrue(session.isUserLoggedIn("ALICE"));
            assertEquals("LOC-B", session.getSenderLocationID("BOB"));
            assertTrue(bob.isFeatureSupported(0));
            // Logon events carry the server session itself as their source.
            assertTrue(awaitEvent("BOB", ObjectType.LOGON_SUCCESS).getSource() == session);
            awaitEvent("CAROL", ObjectType.LOGON_SUCCESS);

            // BOB's group has the account DEMO1, whose contract category holds DEMO CRUDE
            serverSends(new TraderAccountGroupTraderAccountMapping(), "4711", new String[] {"TAG", "GB"},
                    new String[] {"TA", "DEMO1"});
            // BOB gets DEMO1 only once both mappings link him through group GB to that account, so
            // the wait comes after the second message.
            serverSends(new TraderAccountGroupUserMapping(), "4701", new String[] {"TAG", "GB"},
                    new String[] {"Usr", "BOB"});
            await("BOB's account", () -> session.getTraderAccounts("BOB").contains("DEMO1"));
            // Trading a contract needs both of these mappings: account DEMO1 to category C1, and
            // C1 to DEMO CRUDE.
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
            // The order is found by its PATS id in the host's own session, which shows it arrived
            // there under BOB's name.
            await("BOB's order on the server", () -> host.session().getOrderManager().getOrder(id) != null);
            assertEquals("BOB", host.session().getOrderManager().getOrder(id).getOrderInfo().getUser());
            OrderInfo info = (OrderInfo) awaitEvent("BOB", ObjectType.ORDER_INFO).getObject();
            assertEquals(id, info.getPATSId());

            // BOB has the account but BOND is not in category C1, so the contract check refuses;
            // CAROL has no mapping to DEMO1, so the account check refuses her.
            assertRejected("BOB", "BOND", "contract");
            assertRejected("CAROL", "CRUDE", "trader account");

            session.sendLogOffRequest("CAROL");
            // Logging off one user leaves the other users and the session's own login in place.
            assertTrue(!session.isUserLoggedIn("CAROL") && session.isUserLoggedIn("BOB") && session.isLoggedIn());
        } finally {
            System.clearProperty(Config.PERMISSION_CHECK_PROPERTY);
        }
    }

    /** A logon the server refuses is one user's: the connection and the users on it stay. */
    @Test
    public void refusedLogonLeavesTheConnectionToTheOtherUsers() throws Exception {
        // DAVE never sent a logon, yet the failure still shows as a logon-failed event for him.
        serverSends(new LoginFailed(), "3626", new String[] {"Usr", "DAVE", "Txt", "Unknown user"});
        awaitEvent("DAVE", ObjectType.LOGON_FAIL);
        assertTrue(session.isConnected() && session.isLoggedIn() && session.isUserLoggedIn("ALICE"));
    }

    @Test
    public void userRegistryFollowsTheUserMessages() throws Exception {
        final PatsUserRegistry registry = PatsUserRegistry.getInstance();
        // ERIN is expected to be added, then updated to market data level 2, then removed, across
        // three messages that all name the same user.
        serverSends(new PatsUser(), "4801", new String[] {"Usr", "ERIN"});
        await("ERIN added", () -> registry.getUser("ERIN") != null);
        serverSends(new PatsUser(), "4802", new String[] {"Usr", "ERIN", "MDLv", "2"});
        await("ERIN updated", () -> "2".equals(registry.getUser("ERIN").getMarketDataLevel()));
        serverSends(new PatsUser(), "4803", new String[] {"Usr", "ERIN"});
        await("ERIN deleted", () -> registry.getUser("ERIN") == null);
    }
}
