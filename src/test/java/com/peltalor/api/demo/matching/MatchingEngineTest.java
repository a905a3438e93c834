/*
 * Runs a fresh MatchingEngine in each test against one tradable of a demo session, which is logged
 * in once for the whole class, and checks the resulting fills, order states and resting book.
 * Every order is built by order(), matched by the engine and then has its state published, in the
 * same sequence the demo order manager uses. Fills are read back from the session's fills monitor
 * and picked out by order identity. Book volumes come straight from the engine's market for the
 * tradable, and published prices come from the tradable itself.
 */
package com.peltalor.api.demo.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.api.BuySell;
import com.peltalor.api.Fill;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.demo.DemoOrder;
import com.peltalor.api.demo.DemoOrderGenerator;
import com.peltalor.api.demo.DemoOrderInfo;
import com.peltalor.api.japi.DemoHost;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JTradable;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The matching rules of the demo exchange on a tradable of the downloaded demo session. The
 * orders are the order generator's kind (its user, no account), which the session keeps out of
 * its order lists and whose fills it does not echo, so only the engine changes them.
 */
public class MatchingEngineTest {

    /**
     * As a class rule, the folder exists before login() runs, so the session's log directory can
     * be placed inside it.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static, so the demo session and its tradable are shared by every test; only the engine and
     * fills monitor are per test.
     */
    private static JSession session;
    private static JTradable crude;

    /**
     * Replaced in newBook(), so each test starts with an empty book.
     */
    private MatchingEngine engine;
    private DefaultListModel fills;
    /**
     * JUnit builds a new instance for each test, so ids restart at M1 in every test.
     */
    private int nextId = 1;

    @BeforeClass
    public static void login() throws Exception {
        // Set before the session is created so its logs go to the temporary folder; logout()
        // clears it again.
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
        System.setProperty(DemoContext.DEMO_PROPERTY, "true");
        // The finally block clears the demo property even if login throws, so no later test runs
        // with it set.
        try {
            session = DemoHost.demoSession(null);
        } finally {
            System.clearProperty(DemoContext.DEMO_PROPERTY);
        }
        crude = (JTradable) session.getRefDataManager().getTradableFromCode("DEMO/CRUDE/Jun27");
    }

    @AfterClass
    public static void logout() {
        // Still null when demoSession threw in login().
        if (session != null) {
            session.close();
        }
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    @Before
    public void newBook() {
        engine = new MatchingEngine();
        // Released under the same name in releaseFills().
        fills = session.getFillsMonitor("MatchingEngineTest");
    }

    @After
    public void releaseFills() {
        session.releaseFillsMonitor("MatchingEngineTest");
    }

    /**
     * A null price builds a spec with no price, which is how the market orders below are made.
     */
    private DemoOrder order(BuySell side, String type, Double price, int lots) {
        OrderSpecification spec = new OrderSpecification(side, crude, null, crude.getExchange().getOrderType(type),
                price == null ? null : crude.getPriceFor(price), null, lots, false, 0, null, null);
        // Each call takes the next id, e.g. the first call gives "M1" and leaves nextId at 2.
        spec.setEnforcedOrderId("M" + nextId++);
        spec.setUser(DemoOrderGenerator.ORDER_GENERATOR);
        return new DemoOrder(session, spec, false);
    }

    /** Adds the order as the demo order manager does: match it, then publish its state. */
    private DemoOrder add(BuySell side, String type, Double price, int lots) {
        DemoOrder order = order(side, type, price, lots);
        // The engine matches before updateState(), so the published state already includes this
        // order's fills.
        engine.addOrder(order);
        order.updateState();
        return order;
    }

    /** "lots@price" of each fill of the order, oldest first. */
    private List<String> fillsOf(DemoOrder order) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < fills.getSize(); i++) {
            Fill f = (Fill) fills.getElementAt(i);
            if (f.getOrder() == order) {
                result.add(f.getLots() + "@" + f.getPrice().getStringValue());
            }
        }
        return result;
    }

    private static void assertState(DemoOrder order, int state, int lots, int filled) {
        OrderInfo info = order.getOrderInfo();
        // Each message starts with the order's id, so a failure names the order.
        assertEquals(info.getPATSId() + " state", state, info.getOrderState());
        assertEquals(info.getPATSId() + " lots", lots, info.getLots());
        assertEquals(info.getPATSId() + " filled", filled, info.getFilledLots());
    }

    private MatchingMarket market() {
        // Reads the engine's market map directly. It is only called after an order for crude has
        // been added to this engine.
        return engine.markets.get(crude);
    }

    private int volumeAt(boolean bid, double price) {
        MarketPriceLevel level = (bid ? market().getBids() : market().getOffers()).get(crude.getPriceFor(price));
        // A price with no level counts as 0, which is what the tests expect once a level is fully
        // filled.
        return level == null ? 0 : level.getWorkingVolume();
    }

    @Test
    public void aLimitOrderTakesTheBestPriceFirstAndAtOnePriceTheOldestOrder() {
        DemoOrder a = add(BuySell.SELL, "Limit", 75.02, 2);
        DemoOrder b = add(BuySell.SELL, "Limit", 75.02, 2);
        DemoOrder c = add(BuySell.SELL, "Limit", 75.01, 1);
        DemoOrder d = add(BuySell.SELL, "Limit", 75.05, 1);
        assertState(a, 3, 2, 0);

        // Trace: c's 75.01 is the best offer, so it fills first (1 lot); a and b are both at 75.02
        // and a is older, so a fills 2 and b fills the last 1; d at 75.05 is above the limit and
        // is left alone.
        DemoOrder buy = add(BuySell.BUY, "Limit", 75.02, 4);

        assertEquals(list("1@75.01", "2@75.02", "1@75.02"), fillsOf(buy));
        assertState(buy, 8, 4, 4);
        assertState(c, 8, 1, 1);
        assertState(a, 8, 2, 2);
        assertState(b, 7, 2, 1);
        assertState(d, 3, 1, 0);
        assertEquals(list("1@75.02"), fillsOf(b));
        // the book, and the prices published from it
        assertEquals(1, volumeAt(false, 75.02));
        assertEquals(1, volumeAt(false, 75.05));
        assertEquals(0, volumeAt(false, 75.01));
        assertTrue(market().getBids().isEmpty());
        assertEquals("75.02", crude.getPrice(50).getStringValue());
        assertEquals(1, crude.getPrice(50).getVolume());
        assertEquals("75.05", crude.getPrice(51).getStringValue());
        assertNull(crude.getPrice(30));
        assertEquals("75.02", crude.getPrice(5).getStringValue());
    }

    @Test
    public void aLimitOrderRestsWhatItCannotFillAtItsOwnPrice() {
        DemoOrder sell = add(BuySell.SELL, "Limit", 75.02, 2);
        // The buy crosses the 2 lots offered at 75.02 and fills them at the resting price, then
        // rests its other 3 lots at its own 75.03.
        DemoOrder crossing = add(BuySell.BUY, "Limit", 75.03, 5);
        DemoOrder below = add(BuySell.BUY, "Limit", 75.00, 1);

        assertEquals(list("2@75.02"), fillsOf(crossing));
        assertState(sell, 8, 2, 2);
        assertState(crossing, 7, 5, 2);
        assertState(below, 3, 1, 0);
        assertTrue(market().getOffers().isEmpty());
        assertEquals(3, volumeAt(true, 75.03));
        assertEquals(1, volumeAt(true, 75.00));
        // a later sell at the resting bid fills it there
        DemoOrder hit = add(BuySell.SELL, "Limit", 75.00, 4);
        // The best bid fills first: 3 lots at 75.03, then the remaining 1 lot at 75.00.
        assertEquals(list("3@75.03", "1@75.00"), fillsOf(hit));
        assertState(crossing, 8, 5, 5);
        assertState(below, 8, 1, 1);
        assertState(hit, 8, 4, 4);
        assertTrue(market().getBids().isEmpty());
    }

    @Test
    public void aMarketOrderTakesWhatTheBookHasAndIsKilledForTheRest() {
        add(BuySell.SELL, "Limit", 75.01, 1);
        add(BuySell.SELL, "Limit", 75.02, 2);
        add(BuySell.SELL, "Limit", 75.04, 2);

        // {lots wanted, state, lots left on the order, lots filled}, one market buy after another
        int[][] cases = {
            {2, 8, 2, 2},   // enough volume: filled over two prices
            {5, 6, 3, 3},   // 3 left in the book: filled, the rest killed
            {1, 4, 0, 0},   // empty book: killed
        };
        String[][] fillsWanted = {{"1@75.01", "1@75.02"}, {"1@75.02", "2@75.04"}, {}};
        // All cases run against the same engine, so each one sees the book the previous case left.
        for (int i = 0; i < cases.length; i++) {
            DemoOrder buy = add(BuySell.BUY, "Market", null, cases[i][0]);
            assertState(buy, cases[i][1], cases[i][2], cases[i][3]);
            assertEquals(list(fillsWanted[i]), fillsOf(buy));
            assertTrue("a market order never rests", market().getBids().isEmpty());
            // The reason is checked only for the two cases whose state differs from the first
            // case's 8.
            if (cases[i][1] != 8) {
                assertEquals("Not enough volume in market", buy.getOrderInfo().getReason());
            }
        }
        assertTrue(market().getOffers().isEmpty());
    }

    @Test
    public void amendingKeepsOrLosesThePlaceInTheQueueAndCancellingLeavesTheBook() throws Exception {
        DemoOrder a = add(BuySell.SELL, "Limit", 75.02, 2);
        DemoOrder b = add(BuySell.SELL, "Limit", 75.02, 2);
        DemoOrder c = add(BuySell.SELL, "Limit", 75.02, 2);
        DemoOrder d = add(BuySell.SELL, "Limit", 75.02, 2);

        // Before the buy, the queue at 75.02 becomes a(1), c, d, b(3), totalling 8 lots; then d
        // moves to 75.03 and c is cancelled, leaving a(1) and b(3).
        amend(b, 3);    // more lots: to the back of the queue
        amend(a, 1);    // fewer lots: keeps its place
        assertEquals(8, volumeAt(false, 75.02));
        // Carries the new price 75.03; d's 2 lots move with it, as the volumes at both prices
        // show.
        OrderAmendment newLevel = new OrderAmendment(null, crude.getPriceFor(75.03), null, -1, -1, null, null);
        amend(d, newLevel);
        assertEquals(6, volumeAt(false, 75.02));
        assertEquals(2, volumeAt(false, 75.03));
        // Rebuilding the info from the current info with the same amendment must leave open/close
        // unchanged.
        assertEquals("open/close, which the amendment leaves alone", d.getOrderInfo().getOpenClose(),
                new DemoOrderInfo(d.getOrderInfo(), newLevel).getOpenClose());
        engine.cancelOrder(c);
        assertEquals(4, volumeAt(false, 75.02));

        DemoOrder buy = add(BuySell.BUY, "Limit", 75.03, 3);
        // The buy at 75.03 takes the cheaper 75.02 level first: 1 lot from a, then 2 from b, so
        // d's 75.03 offer is never reached.
        assertEquals(list("1@75.02", "2@75.02"), fillsOf(buy));
        assertState(a, 8, 1, 1);
        assertState(b, 7, 3, 2);
        assertEquals(list(), fillsOf(c));
        assertState(d, 3, 2, 0);
        assertEquals(1, volumeAt(false, 75.02));

        try {
            // A fresh engine has never seen crude, so it has no market in which to cancel.
            new MatchingEngine().cancelOrder(a);
            fail("an order of a tradable the engine has no market for");
        } catch (OrderException expected) {
        }
    }

    private void amend(DemoOrder order, int lots) throws OrderException {
        amend(order, new OrderAmendment(lots));
    }

    /** Amends the order as the demo order manager does: new info, the engine, then the state. */
    private void amend(DemoOrder order, OrderAmendment amendment) throws OrderException {
        // The new info has to be in place before the engine sees the amendment, and the state is
        // published only after the engine has re-queued the order.
        order.setOrderInformation(new DemoOrderInfo(order.getOrderInfo(), amendment));
        engine.amendOrder(order);
        order.updateState();
    }

    /**
     * Lists are compared element by element in order, so fill order counts; with no items this
     * gives the empty list expected for an order with no fills.
     */
    private static List<String> list(String... items) {
        List<String> result = new ArrayList<String>();
        for (String item : items) {
            result.add(item);
        }
        return result;
    }
}
