package com.peltalor.stas.sessionServer;

import static com.peltalor.api.japi.DemoHost.await;
import static com.peltalor.api.japi.DemoHost.awaitState;
import static com.peltalor.api.japi.DemoHost.future;
import static com.peltalor.api.japi.DemoHost.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.BuySell;
import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderValidator;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.AbstractSession;
import com.peltalor.api.japi.DemoHost;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.ApiAmendOrder;
import com.peltalor.stas.ApiCancelOrder;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasObjectListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ListModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The session server with the demo session behind it, as StasSessionServer.main runs it, and Java
 * API clients logged in to it over a socket. Each test trades its own tradable, so the tests
 * share the server's order book without meeting each other's orders.
 */
public class StasSessionServerTest {

    @ClassRule
    public static final DemoHost host = new DemoHost();

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    /** main's validator: new orders and amendments for 13 lots are rejected. */
    private static final OrderValidator UNLUCKY_13 = new OrderValidator() {
        public String validateNewOrderRequest(OrderSpecification spec) {
            return spec.getLots() == 13 ? "13 is my unlucky number" : null;
        }

        public String validateAmendRequest(Order order, OrderInfo info, OrderAmendment amendment) {
            return amendment.getLots() == 13 ? "13 is my unlucky number" : null;
        }

        public void orderUpdate(Order order, OrderInfo info) {
        }

        public void fillReceived(Fill fill) {
        }
    };

    @BeforeClass
    public static void setValidator() {
        host.server().setOrderValidator(UNLUCKY_13);
    }

    /** Places an order from the calling thread, not the Swing thread. */
    private static Order place(JSession client, BuySell side, Tradable t, String type, Double price, int lots)
            throws Exception {
        return client.getOrderManager().placeOrder(spec(client, side, t, type, price, lots));
    }

    /**
     * A limit buy working at the host and at the client, placed with the Swing thread held until
     * the server has placed it, so that no stale state of it comes back (see DemoHost.place).
     */
    private static Order placeWorking(JSession client, Tradable t, double price, int lots) throws Exception {
        Order order = host.place(client, spec(client, BuySell.BUY, t, "Limit", price, lots));
        assertEquals(3, host.onHost(order).getOrderInfo().getOrderState());
        awaitState(order, 3);
        return order;
    }

    @Test
    public void clientDownloadsTheReferenceDataTradesAndSeesFillsPositionsAndPrices() throws Exception {
        JSession client = host.login("TRADER");
        try {
            Exchange exchange = client.getRefDataManager().getExchange("DEMO");
            assertNotNull(exchange);
            for (String commodity : new String[] {"CRUDE", "BOND"}) {
                Commodity c = exchange.getCommodity(commodity);
                assertEquals(3, c.getTradables(Tradable.Type.FUTURE).getSize());
                for (String date : new String[] {"Mar27", "Jun27", "Sep27"}) {
                    assertNotNull(commodity + " " + date, future(client, commodity, date));
                }
            }
            TraderAccount account = client.getRefDataManager().getTraderAccount("DEMO1");
            assertNotNull(account);
            assertEquals(1, exchange.getOrderType("Market").getOrderTypeId());
            assertEquals(2, exchange.getOrderType("Limit").getOrderTypeId());

            final Tradable crude = future(client, "CRUDE", "Mar27");
            final CountDownLatch bid = new CountDownLatch(1);
            crude.addPriceListener(event -> {
                if (crude.getPrice(0) != null && "75.00".equals(crude.getPrice(0).getStringValue())) {
                    bid.countDown();
                }
            });
            final ListModel fills = client.getFillsMonitor("test");

            final Order buy = place(client, BuySell.BUY, crude, "Limit", 75.00, 2);
            assertTrue("the bid of the limit order", bid.await(5, TimeUnit.SECONDS));
            assertEquals(2, crude.getPrice(0).getVolume());
            host.awaitHostCopy(buy);

            Order sell = place(client, BuySell.SELL, crude, "Market", null, 1);
            await("a fill for each order", () -> fills.getSize() == 2);
            for (int i = 0; i < 2; i++) {
                Fill fill = (Fill) fills.getElementAt(i);
                assertEquals(1, fill.getLots());
                assertEquals("75.00", fill.getPrice().getStringValue());
                assertTrue(fill.getOrder() == buy || fill.getOrder() == sell);
            }
            awaitState(buy, 7);
            assertEquals(1, buy.getOrderInfo().getFilledLots());

            TraderPosition position = crude.getTraderPosition(account);
            assertEquals(1, position.getBoughtLots());
            assertEquals(1, position.getSoldLots());

            await("the last traded price", () -> crude.getPrice(5) != null);
            assertEquals("75.00", crude.getPrice(5).getStringValue());
            await("the bid left after the fill", () -> crude.getPrice(0).getVolume() == 1);
            assertEquals("75.00", crude.getPrice(0).getStringValue());
        } finally {
            client.close();
        }
    }

    @Test
    public void orderIsAmendedAndCancelledThroughTheServer() throws Exception {
        JSession client = host.login("TRADER");
        try {
            Tradable crude = future(client, "CRUDE", "Jun27");
            TraderAccount account = client.getRefDataManager().getTraderAccount("DEMO1");
            final Order order = placeWorking(client, crude, 74.00, 2);

            client.getOrderManager().amend(order, new OrderAmendment(account, crude.getPriceFor(74.50), null,
                    5, -1, null, null));
            await("the amendment", () -> order.getOrderInfo().getLots() == 5
                    && order.getOrderInfo().getOrderState() == 3);
            assertEquals("74.50", order.getOrderInfo().getPrice().getStringValue());
            final Order onServer = host.onHost(order);
            assertEquals(5, onServer.getOrderInfo().getLots());
            assertEquals("74.50", onServer.getOrderInfo().getPrice().getStringValue());

            client.getOrderManager().cancel(order);
            awaitState(order, 5);
            await("the cancel on the server", () -> onServer.getOrderInfo().getOrderState() == 5);
        } finally {
            client.close();
        }
    }

    /** Amendments and cancels for an order the session does not know are dropped. */
    @Test
    public void unknownOrderIdsAreIgnored() throws Exception {
        OrderRouter router = new OrderRouter(host.server());
        try {
            ApiCancelOrder cancel = new ApiCancelOrder();
            cancel.setMandatoryField("NO-SUCH-ORDER", "TRADER");
            router.handleCancelOrder(cancel, null);

            ApiAmendOrder amend = new ApiAmendOrder();
            amend.setMandatoryField("NO-SUCH-ORDER", "NO-SUCH-ORDER", "TRADER", "DEMO1");
            router.handleAmendOrder(amend, null);
        } finally {
            router.dispose();
        }
        assertNull(host.session().getOrderManager().getOrder("NO-SUCH-ORDER"));
    }

    /**
     * The validator set on the server keeps a new order and an amendment for 13 lots from the
     * session. The server handles a client's messages in turn, so once the order sent after each
     * of them is on the server, they have been handled.
     */
    @Test
    public void validatorRejectsNewOrdersAndAmendmentsForThirteenLots() throws Exception {
        JSession client = host.login("TRADER");
        try {
            Tradable crude = future(client, "CRUDE", "Sep27");
            TraderAccount account = client.getRefDataManager().getTraderAccount("DEMO1");

            Order unlucky = place(client, BuySell.BUY, crude, "Limit", 70.00, 13);
            Order order = placeWorking(client, crude, 70.00, 2);
            assertNull(host.onHost(unlucky));

            client.getOrderManager().amend(order, new OrderAmendment(account, null, null, 13, -1, null, null));
            final Order next = place(client, BuySell.BUY, crude, "Limit", 69.00, 1);
            await("the order after the amendment on the server", () -> host.onHost(next) != null);
            ListModel history = host.onHost(order).getOrderHistory();
            for (int i = 0; i < history.getSize(); i++) {
                assertEquals(2, ((OrderInfo) history.getElementAt(i)).getLots());
            }
        } finally {
            client.close();
        }
    }

    /**
     * Each login gets its own block of 100 order ids, so the orders of two clients never share an
     * id on the server.
     */
    @Test
    public void eachClientGetsItsOwnBlockOfOrderIds() throws Exception {
        JSession first = host.login("TRADER1");
        JSession second = host.login("TRADER2");
        try {
            final Order a = place(first, BuySell.BUY, future(first, "BOND", "Mar27"), "Limit", 100.0, 1);
            final Order b = place(second, BuySell.BUY, future(second, "BOND", "Mar27"), "Limit", 100.0, 1);
            await("both orders on the server", () -> host.onHost(a) != null && host.onHost(b) != null);
            String idA = a.getOrderInfo().getPATSId();
            String idB = b.getOrderInfo().getPATSId();
            assertEquals(100, Integer.parseInt(idB) - Integer.parseInt(idA));
            assertEquals("TRADER1", host.onHost(a).getOrderInfo().getUser());
            assertEquals("TRADER2", host.onHost(b).getOrderInfo().getUser());
        } finally {
            first.close();
            second.close();
        }
    }

    /** A report request is answered with the (empty) historical orders and a report download complete. */
    @Test
    public void reportRequestIsAnswered() throws Exception {
        JSession client = host.login("TRADER");
        try {
            final CountDownLatch complete = new CountDownLatch(1);
            client.addPropertyChangeListener(AbstractSession.REPORT_DOWNLOAD_COMPLETE_PROPERTY,
                    event -> complete.countDown());
            client.requestReports();
            assertTrue(complete.await(5, TimeUnit.SECONDS));
        } finally {
            client.close();
        }
    }

    /**
     * A client creates a calendar from two CRUDE futures. With ACCEPT_CONTRACTS_FROM_ANY_CONNECTION
     * set, as the README starts the server, the session behind the server takes the contract date
     * that StrategyCreationRouter makes of the request, ContractRouter sends the new strategy to
     * the client over the client's own connection, and a buy and a sell on it fill.
     */
    @Test
    public void clientCreatesAStrategyAndTradesIt() throws Exception {
        System.setProperty("ACCEPT_CONTRACTS_FROM_ANY_CONNECTION", "true");
        final JSession client = host.login("TRADER");
        final CountDownLatch sent = new CountDownLatch(1);
        StasObjectListener<STASContractDate> listener = (date, connection) -> {
            if (connection == client.getConnection() && "DEMO/CRUDE/Mar27Jun27".equals(date.getDestination())) {
                sent.countDown();
            }
        };
        STASContractDate.MESSAGE_HANDLER.addListener(listener);
        try {
            Tradable mar = future(client, "CRUDE", "Mar27");
            Tradable jun = future(client, "CRUDE", "Jun27");
            client.getStrategyCreator().createStrategy(8, 0, new Tradable[] {mar, jun});
            assertTrue("the strategy sent to the client", sent.await(5, TimeUnit.SECONDS));
            final ListModel strategies = client.getRefDataManager().getExchange("DEMO").getCommodity("CRUDE")
                    .getTradables(Tradable.Type.STRATEGY);
            await("the strategy in the client's reference data", () -> strategies.getSize() == 1);
            Tradable strategy = (Tradable) strategies.getElementAt(0);
            assertEquals("Mar27Jun27", strategy.getDate());
            assertEquals(Arrays.asList(mar, jun), strategy.getSubObjects());
            assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20180131"), strategy.getExpiryDate());

            final ListModel fills = client.getFillsMonitor("test");
            Order buy = placeWorking(client, strategy, 1.00, 2);
            Order sell = place(client, BuySell.SELL, strategy, "Market", null, 1);
            await("a fill for each order", () -> fills.getSize() == 2);
            awaitState(buy, 7);
            awaitState(sell, 8);
            TraderPosition position = strategy.getTraderPosition(client.getRefDataManager().getTraderAccount("DEMO1"));
            assertEquals(1, position.getBoughtLots());
            assertEquals(1, position.getSoldLots());
        } finally {
            STASContractDate.MESSAGE_HANDLER.removeListener(listener);
            System.clearProperty("ACCEPT_CONTRACTS_FROM_ANY_CONNECTION");
            client.close();
        }
    }

    /** Starting a second time fails, as the port is the running server's. */
    @Test(expected = IOException.class)
    public void startingOnAPortThatIsTakenFails() throws Exception {
        host.server().startServer();
    }
}
