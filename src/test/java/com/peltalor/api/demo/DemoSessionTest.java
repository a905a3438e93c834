package com.peltalor.api.demo;

import static com.peltalor.api.japi.DemoHost.await;
import static com.peltalor.api.japi.DemoHost.onSwingThread;
import static com.peltalor.api.japi.DemoHost.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.BuySell;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceListener;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.japi.DemoHost;
import com.peltalor.api.japi.JOrderInfo;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.pdd.PDDFeed;
import com.peltalor.util.demo.DemoContext;
import com.peltalor.util.logging.LoggingUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The demo exchange in one JVM, as a client runs it in demo mode: a demo session downloads the
 * recorded reference data, its PDD feed replays the recorded prices, a price subscription starts
 * the order generator on the tradable, and the user's orders are matched locally.
 */
public class DemoSessionTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    private JSession session;

    /** Demo mode stays on: the PDD feed reads it when it connects, once the download is complete. */
    @Before
    public void login() throws Exception {
        // Set before the session is built, so its logs land in this test's folder.
        System.setProperty(LoggingUtils.LOG_DIR_PROPERTY, folder.newFolder().getPath());
        System.setProperty(DemoContext.DEMO_PROPERTY, "true");
        session = DemoHost.demoSession(new PDDFeed());
    }

    @After
    public void logout() {
        // Null when login failed before the session was created.
        if (session != null) {
            session.close();
        }
        // Cleared so that later tests in the same JVM do not inherit them.
        System.clearProperty(DemoContext.DEMO_PROPERTY);
        System.clearProperty(LoggingUtils.LOG_DIR_PROPERTY);
    }

    private Order place(BuySell side, Tradable t, String type, Double price, int lots) throws Exception {
        final OrderSpecification spec = spec(session, side, t, type, price, lots);
        return onSwingThread(() -> session.getOrderManager().placeOrder(spec));
    }

    private static String price(Tradable t, int index) {
        // Null when nothing is published at that index.
        return t.getPrice(index) == null ? null : t.getPrice(index).getStringValue();
    }

    @Test
    public void downloadsReplaysPricesGeneratesAMarketOnSubscriptionAndFillsUserOrders() throws Exception {
        // Final because the listener and the await lambdas read it.
        final Tradable crude = session.getRefDataManager().getTradableFromCode("DEMO/CRUDE/Mar27");
        Tradable bond = session.getRefDataManager().getTradableFromCode("DEMO/BOND/Sep27");
        assertNotNull(crude);
        assertNotNull(bond);
        assertEquals(3, session.getRefDataManager().getExchange("DEMO").getCommodity("CRUDE")
                .getTradables(Tradable.Type.FUTURE).getSize());

        // demo.pdd: the settlement prices (type 24, slot 77) of the recorded file
        await("the recorded settlement prices", () -> "75.00".equals(price(crude, 77))
                && bond.getPriceFor(110.50).getStringValue().equals(price(bond, 77)));

        // the subscription activates the tradable in the order generator, which builds a book
        final CountDownLatch twoSided = new CountDownLatch(1);
        PriceListener listener = new PriceListener() {
            public void priceChange(PriceEvent evt) {
                // Counts down once both sides are published. Later events hit a latch that is
                // already at zero.
                if (crude.getPrice(30) != null && crude.getPrice(50) != null) {
                    twoSided.countDown();
                }
            }
        };
        crude.addPriceListener(listener);
        assertTrue("a generated bid and offer", twoSided.await(5, TimeUnit.SECONDS));
        // The generated book does not cross: the bid at index 30 is below the offer at index 50.
        assertTrue(crude.getPrice(30).compareTo(crude.getPrice(50)) < 0);
        // unsubscribing stops the generator on the tradable
        crude.removePriceListener(listener);

        // user orders on a tradable nobody else trades: a resting offer, then a market order on it
        final Order sell = place(BuySell.SELL, bond, "Limit", 110.0, 2);
        assertEquals(3, sell.getOrderInfo().getOrderState());
        // The resting offer shows at index 50 with its 2 lots, since nobody else trades this
        // tradable.
        assertEquals(bond.getPriceFor(110.0).getStringValue(), price(bond, 50));
        assertEquals(2, bond.getPrice(50).getVolume());
        // The demo session echoes the state in which it first sees an order back through its
        // channel and applies it later; wait for it before the order changes again.
        await("the echo of the offer", () -> sell.getOrderInfo() instanceof JOrderInfo);

        // A market buy of 1 against the 2-lot offer fills completely and fills the offer partly,
        // leaving 1 lot at 110.0.
        final Order buy = place(BuySell.BUY, bond, "Market", null, 1);
        assertEquals(8, buy.getOrderInfo().getOrderState());
        assertEquals(1, buy.getOrderInfo().getFilledLots());
        assertEquals(7, sell.getOrderInfo().getOrderState());
        assertEquals(1, sell.getOrderInfo().getFilledLots());
        // Index 5 shows the price of the fill.
        assertEquals(bond.getPriceFor(110.0).getStringValue(), price(bond, 5));
        assertEquals(1, bond.getPrice(50).getVolume());

        // Fills and the position arrive after the order states, so they are awaited rather than
        // checked at once.
        await("the fill of the market order", () -> buy.getFills().getSize() == 1);
        Fill fill = (Fill) buy.getFills().getElementAt(0);
        assertEquals(1, fill.getLots());
        assertEquals(bond.getPriceFor(110.0).getStringValue(), fill.getPrice().getStringValue());
        final TraderPosition position = bond.getTraderPosition(session.getRefDataManager().getTraderAccount("DEMO1"));
        await("the position", () -> position.getBoughtLots() == 1 && position.getSoldLots() == 1);
        // The states still hold after the later updates have been applied.
        assertEquals(8, buy.getOrderInfo().getOrderState());
        assertEquals(7, sell.getOrderInfo().getOrderState());
    }
}
