/*
 * Runs a PriceServer over one RefDataFixture session and a PDDFeed attached to a second fixture
 * session, and checks that prices set on the server's CRUDE future reach the same future in the
 * client session. Subscriptions follow the client's price listeners: adding one makes the server
 * tradable gain a subscriber, and removing it or disconnecting drops that subscriber. Delivery
 * happens on other threads, so await() polls the server's subscriber flag or the client's prices.
 * Two tests use MessageSocket directly, one acting as the PDD server the feed connects to and the
 * other as a client of the PriceServer, to check the message sequence on the wire.
 */
package com.peltalor.api.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.PriceListener;
import com.peltalor.api.PriceServerDetails;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.JPriceSubscriptionManager;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.japi.JUser;
import com.peltalor.api.japi.RefDataFixture;
import com.peltalor.msghandler.MessageFactory;
import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.pricemsgs.ClientHandshakeMsg;
import com.peltalor.msghandler.pricemsgs.ClientSyncMessage;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.SubscriptionMessage;
import com.peltalor.util.EnvironmentType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * A PriceServer publishing the prices of one session's tradables, and a PDD feed behind a second
 * session whose tradables subscribe through it. Both sessions get the same reference data.
 */
public class PriceServerTest {

    /**
     * Ten seconds per test, which leaves room for the five-second deadlines in await().
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(10);

    /**
     * Matches the future that setUp() creates on the server fixture, so the client session can
     * find the same tradable by code.
     */
    private static final String CODE = RefDataFixture.EXCHANGE + "/CRUDE/203012";

    /**
     * The static MessageFactory values in force before the test; tearDown() puts them back.
     */
    private int handshakeInterval;
    private int handshakeTimeout;
    @Rule
    public final RefDataFixture server = new RefDataFixture();

    @Rule
    public final RefDataFixture client = new RefDataFixture();

    private JTradable serverCrude;
    private JTradable clientCrude;
    private int port;
    private PriceServer priceServer;
    private PDDFeed feed;

    @Before
    public void setUp() throws Exception {
        // Handshakes, and so the read timeouts, every 100 ms rather than every few seconds.
        handshakeInterval = MessageFactory.getHandshakeInterval();
        handshakeTimeout = MessageFactory.getHandshakeTimeout();
        // The timeout is twice the interval, so a single late handshake does not end the link.
        MessageFactory.setHandshakeInterval(100);
        MessageFactory.setHandshakeTimeout(200);

        // Market data is a feature the login grants; without it the tradables show no prices.
        ((JUser) server.session.getUser()).add(47);
        ((JUser) client.session.getUser()).add(47);
        server.commodity("CRUDE", 100, "0.01", "1000");
        serverCrude = server.future("CRUDE", "203012");
        clientCrude = (JTradable) client.session.getRefDataManager().getTradableFromCode(CODE);

        // The probe socket is closed again, freeing the port for the PriceServer to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        priceServer = new PriceServer(server.session);
        priceServer.startServer(port);
        feed = new PDDFeed();
    }

    @After
    public void tearDown() throws Exception {
        // The feed's link ends once its next handshake is answered; waiting for it keeps its
        // threads out of the next test.
        feed.disconnect();
        // Waits until the feed no longer reports 3, the state a connected link shows in the first
        // test, before the server is stopped.
        await("feed closed", () -> feed.getLinkState() != 3);
        priceServer.stopServer();
        MessageFactory.setHandshakeInterval(handshakeInterval);
        MessageFactory.setHandshakeTimeout(handshakeTimeout);
    }

    /**
     * Sets the feed up as the client session's price feed and connects it as the session does once
     * its download is complete.
     */
    private void connectFeed() throws IOException {
        // The session's feed, the server address and the subscription manager are all in place
        // before connect().
        client.session.setPriceFeed(feed);
        feed.setupConnection(new PriceServerDetails[] {new PriceServerDetails("localhost", "" + port)});
        feed.setPriceSubscriptionManager(new JPriceSubscriptionManager(client.session));
        feed.connect(EnvironmentType.TEST);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails once five seconds have passed without the condition holding.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static Callable<Boolean> subscribed(JTradable tradable, boolean subscribed) {
        // Compares against the wanted value, so the same helper can wait for a subscribe or for an
        // unsubscribe.
        return () -> tradable.hasPriceSubscribers(Tradable.PriceSubscriberType.ANY) == subscribed;
    }

    private static Callable<Boolean> shows(Tradable tradable, int priceType, String price) {
        // A missing price reads as not yet arrived rather than throwing.
        return () -> tradable.getPrice(priceType) != null && price.equals(tradable.getPrice(priceType).toString());
    }

    /**
     * Does nothing; only its presence matters. The same instance is used so that
     * removePriceListener finds it.
     */
    private static final PriceListener LISTENER = evt -> { };

    @Test
    public void clientTradableGetsThePricesSetOnTheServer() throws Exception {
        connectFeed();
        clientCrude.addPriceListener(LISTENER);
        await("server subscription", subscribed(serverCrude, true));

        serverCrude.setPrice("55.25", 3, 5, new Date());
        serverCrude.setPrice("55.20", 7, 30, new Date());
        serverCrude.setPrice("54.00", 0, 28, new Date());
        serverCrude.setPrice("56.00", 0, 29, new Date());
        // Waiting for the client to show a price of the last kind set means the earlier prices
        // have arrived too, since they all travel on one connection.
        await("bid at the client", shows(clientCrude, 0, "55.20"));
        await("close at the client", shows(clientCrude, 29, "56.00"));

        assertEquals(3, feed.getLinkState());
        assertEquals("open", "54.00", clientCrude.getPrice(28).toString());
        assertEquals("55.25", clientCrude.getPrice(5).toString());
        assertEquals(3, clientCrude.getPrice(5).getVolume());
        assertEquals(7, clientCrude.getPrice(0).getVolume());
        // The price set under type 30 is expected at the client under both 30 and 0, with its
        // volume 7 under 0.
        assertEquals("55.20", clientCrude.getPrice(30).toString());
    }

    @Test
    public void unsubscribedTradableGetsNoFurtherPrices() throws Exception {
        // A second future, so that its price can act as a marker arriving after the unsubscribed
        // tradable's price.
        JTradable serverMar31 = server.future("CRUDE", "203103");
        JTradable clientMar31 = (JTradable) client.session.getRefDataManager()
                .getTradableFromCode(RefDataFixture.EXCHANGE + "/CRUDE/203103");
        connectFeed();
        clientCrude.addPriceListener(LISTENER);
        clientMar31.addPriceListener(LISTENER);
        await("server subscription", subscribed(serverCrude, true));
        await("server subscription", subscribed(serverMar31, true));
        serverCrude.setPrice("55.25", 3, 5, new Date());
        await("first price", shows(clientCrude, 5, "55.25"));

        clientCrude.removePriceListener(LISTENER);
        await("server unsubscribed", subscribed(serverCrude, false));
        serverCrude.setPrice("56.00", 1, 5, new Date());
        // Prices go out in order on the one connection, so once the other tradable's price has
        // arrived, a price sent for the unsubscribed one would have arrived too.
        serverMar31.setPrice("60.00", 1, 5, new Date());
        await("other tradable's price", shows(clientMar31, 5, "60.00"));

        // Still the first price; the 56.00 set after the unsubscribe never arrived.
        assertEquals("55.25", clientCrude.getPrice(5).toString());
    }

    @Test
    public void disconnectClosesTheLinkBlanksTheBookAndDropsTheServerSubscription() throws Exception {
        connectFeed();
        clientCrude.addPriceListener(LISTENER);
        await("server subscription", subscribed(serverCrude, true));
        serverCrude.setPrice("55.20", 7, 30, new Date());
        await("bid at the client", shows(clientCrude, 0, "55.20"));

        feed.disconnect();

        // 4 is the state the link reports once it is closed; after that, the prices checked below
        // are blank.
        await("link closed", () -> feed.getLinkState() == 4);
        await("server subscription dropped", subscribed(serverCrude, false));
        assertNull(clientCrude.getPrice(0));
        assertNull(clientCrude.getPrice(30));
    }

    @Test
    public void feedSynchronisesThenHandshakesThenSendsItsSubscriptions() throws Exception {
        // The test's own socket plays the PDD server, so it can read exactly what the feed sends.
        try (ServerSocket pdd = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Subscribed before the link is up: the subscription is kept and sent on connecting.
            client.session.setPriceFeed(feed);
            feed.setupConnection(new PriceServerDetails[] {new PriceServerDetails("localhost", "" + pdd.getLocalPort())});
            // Subscribed before a manager is set or the link is up; the subscription is still
            // expected on the wire after the handshake.
            feed.subscribe(clientCrude);
            feed.setPriceSubscriptionManager(new JPriceSubscriptionManager(client.session));
            feed.connect(EnvironmentType.LIVE);
            // Blocks until the feed connects; the timeout rule bounds the wait.
            MessageSocket link = new MessageSocket(pdd.accept(), false, null);
            try {
                ClientSyncMessage sync = (ClientSyncMessage) link.readMessage();
                assertEquals(201, sync.getID());
                assertEquals("LIVE", sync.getEnv());
                assertEquals("TESTER", sync.getUsername());
                // Equals the handshake interval set in setUp().
                assertEquals(100, sync.getHandshakeFreq());
                // The sync comes first, then a message with id 66, and only then the queued
                // subscription.
                assertEquals(66, link.readMessage().getID());
                SubscriptionMessage subscription = (SubscriptionMessage) link.readMessage();
                assertEquals(202, subscription.getID());
                assertEquals(CODE, subscription.getExchange() + "/" + subscription.getContract() + "/"
                        + subscription.getDate());
            } finally {
                link.close();
            }
        }
    }

    @Test
    public void unknownTradableIsIgnoredAndHandshakesAreAnswered() throws Exception {
        // Connects straight to the PriceServer without any sync, playing a bare client.
        MessageSocket raw = new MessageSocket(new Socket("localhost", port), false, null);
        try {
            // 209912 matches no tradable in the fixture's reference data.
            raw.writeMessage(subscription(RefDataFixture.EXCHANGE, "CRUDE", "209912"));
            raw.writeMessage(new ClientHandshakeMsg());
            // The unknown subscription got no reply; the next message is the handshake's.
            assertEquals(67, raw.readMessage().getID());

            raw.writeMessage(subscription(RefDataFixture.EXCHANGE, "CRUDE", "203012"));
            Message snapshot = raw.readMessage();
            // A known tradable gets a reply carrying its full code, and the server tradable then
            // counts a subscriber.
            assertEquals(84, snapshot.getID());
            assertEquals(CODE, snapshot.getInstrumentDescription());
            await("server subscription", subscribed(serverCrude, true));
        } finally {
            raw.close();
        }
        // Closing the socket is enough for the server to drop the subscription.
        await("server subscription dropped", subscribed(serverCrude, false));
    }

    private static SubscriptionMessage subscription(String exchange, String contract, String date) {
        SubscriptionMessage m = new SubscriptionMessage();
        m.setInstrumentDetails(exchange, contract, date);
        return m;
    }
}
