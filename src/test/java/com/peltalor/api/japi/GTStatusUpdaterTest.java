/*
 * Checks how good-till status updates from the host, sent through the fixture's gtStatus helper,
 * change expiry state on reference data and orders. An exchange status reaches the exchange, the
 * bond contract and the working order on it; an order status reaches the order it names; a fill
 * status marks the fill it names, or every fill of a named order. Each test builds its objects
 * through the RefDataFixture rule, whose session holds the shared reference data and the
 * expired-object list, then sends statuses and reads back the resulting states.
 */
package com.peltalor.api.japi;

import static com.peltalor.api.japi.RefDataFixture.gtStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.FillType;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasGTStatusUpdate.GTRelation;
import com.peltalor.stas.StasGTStatusUpdate.GTStatus;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Good-till status updates from the host for exchanges, orders and fills.
 */
public class GTStatusUpdaterTest {

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    private JTradable bond;
    private JTraderAccount account;

    @Before
    public void setUp() {
        bond = fixture.bond();
        account = fixture.account("ACC1");
    }

    /**
     * Creates a working order on the bond for ACC1, so that exchange and order statuses have an
     * order to reach.
     */
    private JOrder workingOrder(String orderId) {
        return fixture.workingOrder(orderId, bond, account);
    }

    /**
     * Records a 1-lot fill at 99'00 against the given order id; that order need not exist, so a
     * fill can belong to an order the session does not hold.
     */
    private void fill(String fillId, String orderId) {
        fixture.fill(fillId, orderId, bond, account, "1", 1, "99'00");
    }

    /**
     * Looks the fill up by id through the reference data manager's expiry-status owners, the same
     * lookup a fill status has to hit.
     */
    private JFill fill(String fillId) {
        return (JFill) fixture.session.getRefDataManager().getExpiryStatusOwner(fillId);
    }

    @Test
    public void anExchangeStatusReachesTheExchangeItsContractsAndItsOrders() throws Exception {
        JOrder order = workingOrder("O1");
        JExchange exchange = (JExchange) fixture.session.getRefDataManager().getExchange(RefDataFixture.EXCHANGE);

        // The exchange is named in lower case, so this passes only if the exchange is matched
        // whatever the case of its name.
        gtStatus(GTStatus.INACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE.toLowerCase());

        assertFalse(exchange.isActive());
        assertEquals(ExpiryStatus.INACTIVE, bond.getExpiryStatus());
        assertEquals(ExpiryStatus.INACTIVE, order.getExpiryStatus());

        gtStatus(GTStatus.ACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE);

        assertTrue(exchange.isActive());
        assertEquals(ExpiryStatus.VALID, bond.getExpiryStatus());
        assertEquals(ExpiryStatus.VALID, order.getExpiryStatus());
    }

    @Test
    public void orderStatusesGoToTheKnownOrdersAndExpiredIsFinal() throws Exception {
        JOrder order = workingOrder("O1");
        Object[][] cases = {
                { GTStatus.INACTIVE, ExpiryStatus.INACTIVE },
                { GTStatus.ACTIVE, ExpiryStatus.VALID },
                { GTStatus.INACTIVE, ExpiryStatus.INACTIVE },
                { GTStatus.RETAINED_FILL, ExpiryStatus.VALID },
                { GTStatus.EXPIRED, ExpiryStatus.EXPIRED },
                { GTStatus.ACTIVE, ExpiryStatus.EXPIRED } };
        for (Object[] c : cases) {
            // The first id matches no fill, so the status can reach the order only through its
            // order id "O1".
            gtStatus((GTStatus) c[0], GTRelation.ORDER, "UNKNOWN", "O1");
            // RETAINED_FILL leaves an order VALID, and once EXPIRED an order stays expired even
            // when ACTIVE follows.
            assertEquals(c[0].toString(), c[1], order.getExpiryStatus());
        }
        // The order is the only object recorded as expired, even though the cases send every
        // status to it.
        assertEquals(Arrays.asList(order), Arrays.asList(fixture.session.getExpiredObjects().toArray()));
    }

    @Test
    public void fillStatusesMarkRetainedAndExpiredFillsByFillOrOrderId() throws Exception {
        JOrder order = workingOrder("O1");
        fill("F1", "O-F1");
        fill("F2", "O1");
        fill("F3", "O1");

        // INACTIVE for a fill changes neither its expiry status nor its fill type.
        gtStatus(GTStatus.INACTIVE, GTRelation.FILL, "F1");
        assertEquals(ExpiryStatus.VALID, fill("F1").getExpiryStatus());
        assertEquals(FillType.NORMAL, fill("F1").getFillType());

        gtStatus(GTStatus.RETAINED_FILL, GTRelation.FILL, "F1");
        assertEquals(FillType.RETAINED, fill("F1").getFillType());

        // With an unknown fill id, EXPIRED goes by order id: F2 and F3 on O1 expire, while F1, on
        // a different order id, stays VALID.
        gtStatus(GTStatus.EXPIRED, GTRelation.FILL, "UNKNOWN", "O1");
        assertEquals(2, order.getFills().getSize());
        assertEquals(ExpiryStatus.EXPIRED, fill("F2").getExpiryStatus());
        assertEquals(ExpiryStatus.EXPIRED, fill("F3").getExpiryStatus());
        assertEquals(ExpiryStatus.VALID, fill("F1").getExpiryStatus());
    }

    @Test
    public void ordersOfAClosedExchangeAreInactiveAtTheEndOfTheDownload() throws Exception {
        JOrder order = workingOrder("O1");
        // Sends an exchange update with status "C" for the fixture's exchange and then waits for
        // the Swing thread, the state that handleExchangeRelation reads at the end of the
        // download.
        RefDataFixture.send(StasExchange.MESSAGE_HANDLER_UPD, "3665", "Ex", RefDataFixture.EXCHANGE, "Sts", "C");
        // the exchange and order lists are filled on the Swing thread
        RefDataFixture.swing();

        GTStatusUpdater.handleExchangeRelation(fixture.session);

        assertEquals(ExpiryStatus.INACTIVE, order.getExpiryStatus());
        assertFalse(((JExchange) fixture.session.getRefDataManager().getExchange(RefDataFixture.EXCHANGE)).isActive());
    }
}
