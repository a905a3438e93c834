package com.peltalor.api.japi;

import static com.peltalor.api.japi.DemoHost.await;
import static com.peltalor.api.japi.DemoHost.awaitState;
import static com.peltalor.api.japi.DemoHost.future;
import static com.peltalor.api.japi.DemoHost.onSwingThread;
import static com.peltalor.api.japi.DemoHost.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.BuySell;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderInfo;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Tradable;

import java.util.Arrays;
import java.util.Collections;

import javax.swing.DefaultListModel;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * One-cancels-other orders of a Java API client trading on the demo exchange through the session
 * server. The client builds the OCO from the specification of its first order, which carries the
 * second: the host only ever sees the plain orders. Each test trades its own tradable.
 */
public class OCOOrderTest {

    /**
     * One host for all tests; each test trades its own tradable so that orders from other tests
     * cannot trade with its orders.
     */
    @ClassRule
    public static final DemoHost host = new DemoHost();

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    private static OCOOrder placeOCO(JSession client, Tradable t, double price1, double price2, boolean held,
            boolean split) throws Exception {
        // Both legs sell 2 lots at a limit, so one leg's fills are measured against the other's
        // lots.
        OrderSpecification first = spec(client, BuySell.SELL, t, "Limit", price1, 2);
        OrderSpecification second = spec(client, BuySell.SELL, t, "Limit", price2, 2);
        second.setHeld(held);
        first.setOcoOppOrderSpecification(second, split);
        // Only a split OCO sends both legs to the host; otherwise only the first leg is awaited
        // there.
        return (OCOOrder) host.place(client, first, order -> split
                ? Arrays.<Order>asList(((OCOOrder) order).getOrder1(), ((OCOOrder) order).getOrder2())
                : Collections.<Order>singletonList(((OCOOrder) order).getOrder1()));
    }

    /**
     * The first order works at the host while the second is held on the client; fills of the first
     * cut the second down to what the first has left, and its last fill cancels the second.
     */
    @Test
    public void fillsOfTheFirstOrderReduceAndThenCancelTheHeldSecondOrder() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable crude = future(client, "CRUDE", "Jun27");
            final OCOOrder oco = placeOCO(client, crude, 76.00, 74.00, true, false);
            final JOrder first = oco.getOrder1();
            final JOrder second = oco.getOrder2();
            awaitState(first, 3);
            assertEquals(13, second.getOrderInfo().getOrderState());
            // Until it is sent, the held order exists only on the client.
            assertNull("the held order stays on the client", host.onHost(second));
            assertTrue(first.getParentOrder() == oco && second.getParentOrder() == oco);
            await("the OCO in the working orders", () -> ((DefaultListModel) client.getOrderManager().getWorkingOrders()).contains(oco));

            // A 1 lot market buy fills 1 of the first order's 2 lots, so the held second order is
            // cut to 1 lot.
            host.place(client, spec(client, BuySell.BUY, crude, "Market", null, 1));
            await("the second order cut to the lots the first has left", () -> second.getOrderInfo().getLots() == 1);
            assertEquals(7, first.getOrderInfo().getOrderState());
            assertEquals(1, oco.getOrderInfo().getFilledLots());
            assertEquals(7, oco.getOrderInfo().getOrderState());

            // This buy fills the first order's last lot, which cancels the held second order and
            // completes the OCO with 2 lots filled.
            host.place(client, spec(client, BuySell.BUY, crude, "Market", null, 1));
            awaitState(second, 5);
            assertEquals(8, first.getOrderInfo().getOrderState());
            assertEquals(8, oco.getOrderInfo().getOrderState());
            assertEquals(2, oco.getOrderInfo().getFilledLots());
            assertTrue(oco.getOrderInfo().isCompleted());
            // The held order was cancelled without ever being sent.
            assertNull(host.onHost(second));
            await("the OCO in the completed orders", () -> ((DefaultListModel) client.getOrderManager().getCompletedOrders()).contains(oco)
                    && !((DefaultListModel) client.getOrderManager().getWorkingOrders()).contains(oco));
        } finally {
            client.close();
        }
    }

    /**
     * A bid that reaches the held second order's price cancels the first order at the host, and
     * once the cancel is done the second order is sent, here to trade with that bid.
     */
    @Test
    public void marketReachingTheHeldOrderCancelsTheFirstAndSendsTheSecond() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable crude = future(client, "CRUDE", "Sep27");
            final OCOOrder oco = placeOCO(client, crude, 76.00, 74.00, true, false);
            awaitState(oco.getOrder1(), 3);

            // The 3 lot bid at 74.00 reaches the held order's price. The first order is cancelled
            // at the host, then the second is sent and fills 2 of the bid's lots.
            Order bid = host.place(client, spec(client, BuySell.BUY, crude, "Limit", 74.00, 3));
            awaitState(oco.getOrder2(), 8);
            assertEquals(5, oco.getOrder1().getOrderInfo().getOrderState());
            assertEquals(5, host.onHost(oco.getOrder1()).getOrderInfo().getOrderState());
            assertEquals(2, host.onHost(oco.getOrder2()).getOrderInfo().getFilledLots());
            await("the fill of the bid", () -> bid.getOrderInfo().getFilledLots() == 2);
            assertEquals(8, oco.getOrderInfo().getOrderState());
            assertTrue(oco.getOrderInfo().isCompleted());
        } finally {
            client.close();
        }
    }

    /**
     * A split volume OCO sends both orders and keeps the lots left to fill split between them: a
     * filled first order makes the second smaller at the host and a new first order is placed for
     * the other half.
     */
    @Test
    public void splitVolumeOrderMovesTheLotsLeftBetweenItsLegs() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable bond = future(client, "BOND", "Jun27");
            // Split and not held, so both legs of 2 lots work at the host and the OCO counts 4
            // lots.
            final OCOOrder oco = placeOCO(client, bond, 115.00, 116.00, false, true);
            final JOrder second = oco.getOrder2();
            await("both legs working", () -> oco.getOrder1().getOrderInfo().getOrderState() == 3
                    && second.getOrderInfo().getOrderState() == 3 && oco.getOrderInfo().getLots() == 4);

            // The 2 lot market buy takes the lower offer, filling the first order. The 2 lots left
            // are split 1 and 1: the second order is amended and a new first order is placed.
            host.place(client, spec(client, BuySell.BUY, bond, "Market", null, 2));
            await("the second order amended at the host", () -> host.onHost(second).getOrderInfo().getLots() == 1
                    && second.getOrderInfo().getLots() == 1);
            // The sub-objects now include the filled first order, the new first order and the
            // second order.
            await("a new first order for the other lot", () -> oco.getSubObjectCount() == 3);
            // getOrder1 now returns the new first order.
            final JOrder newFirst = oco.getOrder1();
            assertEquals(1, newFirst.getOrderInfo().getLots());
            await("the new first order working", () -> newFirst.getOrderInfo().getOrderState() == 3);
            assertEquals(2, oco.getOrderInfo().getFilledLots());
            assertFalse(oco.getOrderInfo().isCompleted());

            // Fills the last lot of each leg, 4 in all.
            host.place(client, spec(client, BuySell.BUY, bond, "Market", null, 2));
            await("the OCO filled", () -> oco.getOrderInfo().getFilledLots() == 4 && oco.getOrderInfo().isCompleted());
            assertEquals(8, oco.getOrderInfo().getOrderState());
        } finally {
            client.close();
        }
    }

    /**
     * Cancelling the OCO cancels a working leg at the host and a leg the host never had on the
     * client only; the OCO ends cancelled, also when both legs end with the same change of state.
     */
    @Test
    public void cancellingTheOcoCancelsBothLegs() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable bond = future(client, "BOND", "Mar27");
            Object[][] cases = {
                // held second order, split volume
                {true, false},
                {false, false},
                {false, true},
            };
            double price = 112.00;
            for (Object[] c : cases) {
                boolean held = (Boolean) c[0];
                boolean split = (Boolean) c[1];
                String name = "held " + held + ", split " + split;
                final OCOOrder oco = placeOCO(client, bond, price, price + 1, held, split);
                // Each case sells at prices the earlier cases did not use.
                price += 2;
                // The cancel is made on the Swing thread and waited for before the legs are
                // checked.
                onSwingThread(() -> {
                    client.getOrderManager().cancel(oco);
                    return null;
                });
                for (final Order leg : new Order[] {oco.getOrder1(), oco.getOrder2()}) {
                    awaitState(leg, 5);
                    Order onHost = host.onHost(leg);
                    if (onHost != null) {
                        await(name + ": the cancel on the host", () -> onHost.getOrderInfo().getOrderState() == 5);
                    }
                }
                await(name + ": the OCO cancelled", () -> oco.getOrderInfo().getOrderState() == 5);
                assertTrue(name, oco.getOrderInfo().isCompleted());
                // Only a split OCO's second leg ever reaches the host, whether held or not.
                assertEquals(name, split, host.onHost(oco.getOrder2()) != null);
            }
        } finally {
            client.close();
        }
    }

    /**
     * An amendment of the OCO goes to the working first order at the host, and its OCO order 2
     * amendment changes the held second order on the client.
     */
    @Test
    public void amendmentChangesTheWorkingOrderAtTheHostAndTheHeldOrderOnTheClient() throws Exception {
        final JSession client = host.login("TRADER");
        try {
            Tradable bond = future(client, "BOND", "Sep27");
            final OCOOrder oco = placeOCO(client, bond, 115.00, 114.00, true, false);
            final OrderAmendment amendment = new OrderAmendment(null, bond.getPriceFor(115.50), null, 3, -1, null, null);
            amendment.setOcoOrder2Amendment(new OrderAmendment(null, bond.getPriceFor(113.50), null, 3, -1, null, null));
            onSwingThread(() -> {
                client.getOrderManager().amend(oco, amendment);
                return null;
            });
            // The first order as the host holds it, which the amendment must change.
            final Order first = host.onHost(oco.getOrder1());
            await("the amendment at the host", () -> first.getOrderInfo().getLots() == 3
                    && first.getOrderInfo().getOrderState() == 3);
            assertEquals(bond.getPriceFor(115.50), first.getOrderInfo().getPrice());
            await("the amended first order", () -> oco.getOrder1().getOrderInfo().getLots() == 3);

            OrderInfo second = oco.getOrder2().getOrderInfo();
            // The held second order is amended on the client only, to 3 lots at 113.50.
            assertEquals(13, second.getOrderState());
            assertEquals(3, second.getLots());
            assertEquals(bond.getPriceFor(113.50), second.getPrice());
            assertNull(host.onHost(oco.getOrder2()));
            // The OCO's lots and first price come from the first leg, and its second price from
            // the second leg.
            assertEquals(3, oco.getOrderInfo().getLots());
            assertEquals(bond.getPriceFor(115.50), oco.getOrderInfo().getPrice());
            assertEquals(bond.getPriceFor(113.50), oco.getOrderInfo().getPrice2());
        } finally {
            client.close();
        }
    }

    /** The OCO's state from the states of its two legs; the first rule that matches wins. */
    @Test
    public void stateOfTheOcoCombinesTheStatesOfItsLegs() {
        // calcOrderState takes the two states as arguments, so one bare OrderInfo serves as both
        // legs.
        OrderInfo leg = new OrderInfo() {
        };
        OCOOrderInfo info = new OCOOrderInfo(leg, leg, "OCO", false, false);
        int[][] cases = {
            // first leg, second leg, OCO
            {8, 5, 8},   // a filled leg with the other finished
            {7, 5, 7},
            {5, 8, 8},
            {6, 7, 7},
            {3, 7, 3},   // a part filled second leg counts only once the first is finished
            {9, 8, 8},   // filled while the other leg's cancel is pending
            {3, 2, 2},   // a leg still being sent
            {13, 3, 3},  // a leg working at the host
            {5, 6, 6},   // the second leg cancelled after fills
            {6, 6, 6},
            {6, 5, 6},   // otherwise the first leg's state
            {9, 9, 9},
        };
        for (int[] c : cases) {
            assertEquals(c[0] + "/" + c[1], c[2], info.calcOrderState(c[0], c[1]));
        }
    }
}
