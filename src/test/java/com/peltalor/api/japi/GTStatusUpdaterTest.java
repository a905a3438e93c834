package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.FillType;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasExchange;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasGTStatusUpdate;
import com.peltalor.stas.StasGTStatusUpdate.GTRelation;
import com.peltalor.stas.StasGTStatusUpdate.GTStatus;
import com.peltalor.stas.StasOrderInfo;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Good-till status updates from the host for exchanges, orders and fills.
 */
public class GTStatusUpdaterTest {

    private RefDataFixture fixture;
    private JTradable bond;
    private JTraderAccount account;

    @Before
    public void setUp() {
        fixture = new RefDataFixture();
        fixture.commodity("BOND", 32, "0.03125", "1000");
        bond = fixture.future("BOND", "203012");
        account = fixture.account("ACC1");
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private JOrder workingOrder(String orderId) {
        StasOrderInfo o = new StasOrderInfo();
        o.setOrderId(orderId);
        o.setOrderHistoryPos(1);
        o.setTraderAccount(account.getName());
        o.setExchange(RefDataFixture.EXCHANGE);
        o.setCommodity("BOND");
        o.setContractDate(bond.getDate());
        o.setSide(OrderSide.BUY);
        o.setTargetLots(5);
        o.setOrderState(3);
        o.setOrderTypeId(1);
        o.setOrderType("Limit");
        o.setPrice("99'00");
        StasOrderInfo.MESSAGE_HANDLER.newMessage(o.getStasMessage(), null);
        return fixture.session.getOrderManager().getOrder(orderId);
    }

    private static void gtStatus(GTStatus status, GTRelation relation, String... values) throws Exception {
        StasGTStatusUpdate gt = new StasGTStatusUpdate();
        gt.setGTStatus(status);
        gt.setRelation(relation);
        gt.setValues(Arrays.asList(values));
        gt.setValuesCount(values.length);
        StasGTStatusUpdate.MESSAGE_HANDLER.newMessage(gt.getStasMessage(), null);
        swing();
    }

    private static void swing() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private void fill(String fillId, String orderId) {
        StasFill f = new StasFill();
        f.setFillId(fillId);
        f.setOrderId(orderId);
        f.setSide(OrderSide.BUY);
        f.setLots(1);
        f.setPrice("99'00");
        f.setExchange(RefDataFixture.EXCHANGE);
        f.setCommodity("BOND");
        f.setContractDate(bond.getDate());
        f.setTraderAccount(account.getName());
        StasFill.MESSAGE_HANDLER.newMessage(f.getStasMessage(), null);
    }

    private JFill fill(String fillId) {
        return (JFill) fixture.session.getRefDataManager().getExpiryStatusOwner(fillId);
    }

    @Test
    public void anExchangeStatusReachesTheExchangeItsContractsAndItsOrders() throws Exception {
        JOrder order = workingOrder("O1");
        JExchange exchange = (JExchange) fixture.session.getRefDataManager().getExchange(RefDataFixture.EXCHANGE);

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
            gtStatus((GTStatus) c[0], GTRelation.ORDER, "UNKNOWN", "O1");
            assertEquals(c[0].toString(), c[1], order.getExpiryStatus());
        }
        assertEquals(Arrays.asList(order), Arrays.asList(fixture.session.getExpiredObjects().toArray()));
    }

    @Test
    public void fillStatusesMarkRetainedAndExpiredFillsByFillOrOrderId() throws Exception {
        JOrder order = workingOrder("O1");
        fill("F1", "O-F1");
        fill("F2", "O1");
        fill("F3", "O1");

        gtStatus(GTStatus.INACTIVE, GTRelation.FILL, "F1");
        assertEquals(ExpiryStatus.VALID, fill("F1").getExpiryStatus());
        assertEquals(FillType.NORMAL, fill("F1").getFillType());

        gtStatus(GTStatus.RETAINED_FILL, GTRelation.FILL, "F1");
        assertEquals(FillType.RETAINED, fill("F1").getFillType());

        gtStatus(GTStatus.EXPIRED, GTRelation.FILL, "UNKNOWN", "O1");
        assertEquals(2, order.getFills().getSize());
        assertEquals(ExpiryStatus.EXPIRED, fill("F2").getExpiryStatus());
        assertEquals(ExpiryStatus.EXPIRED, fill("F3").getExpiryStatus());
        assertEquals(ExpiryStatus.VALID, fill("F1").getExpiryStatus());
    }

    @Test
    public void ordersOfAClosedExchangeAreInactiveAtTheEndOfTheDownload() throws Exception {
        JOrder order = workingOrder("O1");
        StasExchange.MESSAGE_HANDLER_UPD.newMessage(
                RefDataFixture.msg("3665", "Ex", RefDataFixture.EXCHANGE, "Sts", "C"), null);
        // the exchange and order lists are filled on the Swing thread
        swing();

        GTStatusUpdater.handleExchangeRelation(fixture.session);

        assertEquals(ExpiryStatus.INACTIVE, order.getExpiryStatus());
        assertFalse(((JExchange) fixture.session.getRefDataManager().getExchange(RefDataFixture.EXCHANGE)).isActive());
    }
}
