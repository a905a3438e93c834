package com.peltalor.api.japi;

import static com.peltalor.api.japi.DemoHost.await;
import static com.peltalor.api.japi.DemoHost.future;
import static com.peltalor.api.japi.DemoHost.onSwingThread;
import static com.peltalor.api.japi.DemoHost.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.BuySell;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * "Go to market" of a Java API client trading on the demo exchange through the session server:
 * a working order is cancelled and replaced by a market order for the lots it has left. The
 * market order is placed inactive on the client and sent only once the cancel is done.
 */
public class GotoMarketTest {

    /**
     * One host serves every test in the class, so earlier tests' orders stay on it. The tests tell
     * orders apart by identity and by tradable.
     */
    @ClassRule
    public static final DemoHost host = new DemoHost();

    /**
     * Above await's 10 s, so a timed-out wait reports its own message first.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    /** The client's orders on the tradable that are neither of the given ones. */
    private static List<Order> otherOrders(JSession client, Tradable t, Order... known) throws Exception {
        // The order list is read on the Swing thread, where the client changes it.
        return onSwingThread(() -> {
            List<Order> result = new ArrayList<Order>();
            ListModel orders = client.getOrderManager().getOrders();
            next:
            for (int i = 0; i < orders.getSize(); i++) {
                Order order = (Order) orders.getElementAt(i);
                for (Order k : known) {
                    if (order == k) {
                        continue next;
                    }
                }
                if (order.getTradable() == t) {
                    result.add(order);
                }
            }
            return result;
        });
    }

    @Test
    public void workingOrderIsReplacedByAMarketOrder() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable crude = future(client, "CRUDE", "Mar27");
            // The offer at 80 is what the market buy fills against. The 70 limit does not cross
            // it, so it stays working: 3 of the offer's 5 lots end up filled.
            Order offer = host.place(client, spec(client, BuySell.SELL, crude, "Limit", 80.00, 5));
            final Order limit = host.place(client, spec(client, BuySell.BUY, crude, "Limit", 70.00, 3));
            assertTrue(limit.isGotoMarketAllowed());

            onSwingThread(() -> {
                client.getOrderManager().gotoMarket(limit);
                return null;
            });
            await("the limit order cancelled", () -> limit.getOrderInfo().getOrderState() == 5);
            // The market order is the one order on this tradable other than the offer and the
            // limit.
            await("the market order", () -> otherOrders(client, crude, offer, limit).size() == 1);
            final Order market = otherOrders(client, crude, offer, limit).get(0);
            assertEquals("Market", market.getOrderType().getOrderType());
            await("the market order filled", () -> market.getOrderInfo().getOrderState() == 8);
            assertEquals(3, market.getOrderInfo().getFilledLots());
            assertEquals(5, host.onHost(limit).getOrderInfo().getOrderState());
            await("the offer's fills", () -> offer.getOrderInfo().getFilledLots() == 3);
        } finally {
            client.close();
        }
    }

    /**
     * Lots the working order fills before the host takes its cancel are taken off the market
     * order; a market order with nothing left is cancelled on the client and never sent.
     */
    @Test
    public void lotsFilledBeforeTheCancelAreTakenOffTheMarketOrder() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            // The market order gets 3 lots less those already sold into the limit: 3 - 1 = 2, and
            // 3 - 3 = 0.
            Object[][] cases = {
                // lots sold into the limit order just before going to market, market order lots
                {1, 2, "Mar27"},
                {3, 0, "Jun27"},
            };
            for (Object[] row : cases) {
                final int[] c = {(Integer) row[0], (Integer) row[1]};
                // Each row uses its own delivery, so one row's orders do not show up among the
                // next row's.
                Tradable bond = future(client, "BOND", (String) row[2]);
                String name = c[0] + " lots filled";
                // The offer at 115 does not cross the 105 limit, so the market sell fills against
                // the limit and the market buy against the offer.
                final Order offer = host.place(client, spec(client, BuySell.SELL, bond, "Limit", 115.00, 5));
                final Order limit = host.place(client, spec(client, BuySell.BUY, bond, "Limit", 105.00, 3));
                final OrderSpecification sell = spec(client, BuySell.SELL, bond, "Market", null, c[0]);
                // the sell reaches the host before the cancel, which the client sends after it
                final Order seller = onSwingThread(() -> {
                    Order placed = client.getOrderManager().placeOrder(sell);
                    client.getOrderManager().gotoMarket(limit);
                    return placed;
                });
                // The limit must be done with exactly the lots sold into it.
                await(name + ": the limit order done", () -> limit.getOrderInfo().isCompleted()
                        && limit.getOrderInfo().getFilledLots() == c[0]);
                await(name + ": the market order", () -> otherOrders(client, bond, offer, limit, seller).size() == 1);
                final Order market = otherOrders(client, bond, offer, limit, seller).get(0);
                if (c[1] > 0) {
                    await(name + ": the market order filled", () -> market.getOrderInfo().getOrderState() == 8);
                    assertEquals(name, c[1], market.getOrderInfo().getFilledLots());
                    assertEquals(name, c[1], market.getOrderInfo().getLots());
                } else {
                    await(name + ": the market order cancelled", () -> market.getOrderInfo().isCompleted());
                    assertEquals(name, 0, market.getOrderInfo().getFilledLots());
                    // The zero-lot market order never reaches the host.
                    assertNull(name, host.onHost(market));
                }
                // The offer fills exactly the market order's lots; none when it had no lots.
                await(name + ": the offer's fills", () -> offer.getOrderInfo().getFilledLots() == c[1]);
                // Cancelled so this row's offer is not left working on the shared host.
                onSwingThread(() -> {
                    client.getOrderManager().cancel(offer);
                    return null;
                });
                await(name + ": the offer cancelled", () -> offer.getOrderInfo().getOrderState() == 5
                        || offer.getOrderInfo().getOrderState() == 6);
            }
        } finally {
            client.close();
        }
    }
}
