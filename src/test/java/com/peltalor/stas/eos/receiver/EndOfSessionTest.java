/*
 * Drives a RefDataFixture session with host messages, each sent with its message id and tag/value
 * pairs, and checks what the session has done afterwards. The main test sends StartOfEOS, the
 * data-sync steps and EndOfEOS for one exchange, and checks that a fill and a loss-limit
 * adjustment arriving in between take effect only at the end, when the expired order is purged.
 * The other tests cover adjustments outside the window, an EndOfEOS with no start, and a contract
 * deletion whose order and position are purged at the next end of session.
 */
package com.peltalor.stas.eos.receiver;

import static com.peltalor.api.japi.RefDataFixture.gtStatus;
import static com.peltalor.api.japi.RefDataFixture.send;
import static com.peltalor.api.japi.RefDataFixture.swing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.TraderPositionListener;
import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.japi.JTraderAccount;
import com.peltalor.api.japi.JTraderPosition;
import com.peltalor.api.japi.RefDataFixture;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasGTStatusUpdate.GTRelation;
import com.peltalor.stas.StasGTStatusUpdate.GTStatus;
import com.peltalor.stas.eos.EndOfEOS;
import com.peltalor.stas.eos.EndOfEOSDataSync;
import com.peltalor.stas.eos.SODNLVAdjustment;
import com.peltalor.stas.eos.StartOfEOS;
import com.peltalor.stas.eos.StartOfEOSDataSync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * An exchange's end of session as the host sends it to a session: the steps from StartOfEOS to
 * EndOfEOS, the updates held back meanwhile and the purge of what expired.
 */
public class EndOfSessionTest {

    /**
     * Messages naming any other exchange, such as "OTHER" below, fall outside this exchange's end
     * of session.
     */
    private static final String EX = RefDataFixture.EXCHANGE;

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    private JSession session;
    private JTradable bond;
    private JTraderAccount account;

    @Before
    public void setUp() {
        session = fixture.session;
    }

    /**
     * Not every test needs a tradable; the loss-limit test creates only the account.
     */
    private void bondAndAccount() {
        bond = fixture.bond();
        account = fixture.account("ACC1");
    }

    private JOrder workingOrder(String orderId) {
        return fixture.workingOrder(orderId, bond, account);
    }

    /**
     * The order is marked EXPIRED but stays known to the session until an end of session purges
     * it.
     */
    private static void expireOrder(String orderId) throws Exception {
        gtStatus(GTStatus.EXPIRED, GTRelation.ORDER, orderId);
    }

    @Test
    public void updatesDuringTheEndOfSessionWaitForItsEndWhenTheExpiredArePurged() throws Exception {
        bondAndAccount();
        JOrder order = workingOrder("O1");
        // Fill F1 arrives before the end of session starts, so it counts at once: 1 bought lot.
        fixture.fill("F1", bond, account, "1", 1, "100'00");

        // From here until EndOfEOS, the adjustment and fill F2 are held back. The checks below
        // show 1 bought lot and a loss limit of 0, while the new risk session id S2 is already
        // set.
        send(StartOfEOS.MESSAGE_HANDLER, "3750", "Ex", EX, "SessID", "S2");
        expireOrder("O1");
        send(StartOfEOSDataSync.MESSAGE_HANDLER, "3760", "Ex", EX);
        send(SODNLVAdjustment.MESSAGE_HANDLER, "3770", "Ex", EX, "TA", "ACC1", "LL", "5000");
        send(EndOfEOSDataSync.MESSAGE_HANDLER, "3780", "Ex", EX);
        fixture.fill("F2", bond, account, "1", 2, "100'00");

        JTraderPosition position = bond.getTraderPosition(account);
        assertEquals(1, position.getBoughtLots());
        assertEquals(0, account.getLossLimit());
        assertEquals("S2", session.getRiskSessionId());

        // The latch trips at 3 bought lots, which is F1's 1 lot plus F2's 2 held-back lots. The
        // test waits because the held-back updates may be applied after send returns.
        final CountDownLatch replayed = new CountDownLatch(1);
        position.addTraderPositionListener(new TraderPositionListener() {
            public void positionChanged(TraderPosition p) {
                if (p.getBoughtLots() == 3) {
                    replayed.countDown();
                }
            }
        });
        // Ends the session: the held-back updates are applied and the expired O1 is purged.
        send(EndOfEOS.MESSAGE_HANDLER, "3790", "Ex", EX);

        assertTrue(replayed.await(5, TimeUnit.SECONDS));
        swing();
        assertFalse(session.isEndOfSessionStarted(EX));
        assertEquals(3, position.getBoughtLots());
        assertEquals(5000, account.getLossLimit());
        assertEquals(ExpiryStatus.PURGED, order.getExpiryStatus());
        assertNull(session.getOrderManager().getOrder("O1"));
        // The purge empties the session's list of expired objects.
        assertTrue(session.getExpiredObjects().isEmpty());
    }

    @Test
    public void lossLimitAdjustmentsOfOtherExchangesAndOutsideTheEndOfSessionApplyAtOnce() {
        account = fixture.account("ACC1");
        // No StartOfEOS has been sent yet, so the adjustment applies at once.
        send(SODNLVAdjustment.MESSAGE_HANDLER, "3770", "Ex", EX, "TA", "ACC1", "LL", "700");
        assertEquals(700, account.getLossLimit());

        send(StartOfEOS.MESSAGE_HANDLER, "3750", "Ex", EX);
        // Only EX's end of session has started, so an adjustment for OTHER still applies at once:
        // the limit becomes 800.
        send(SODNLVAdjustment.MESSAGE_HANDLER, "3770", "Ex", "OTHER", "TA", "ACC1", "LL", "800");
        assertEquals(800, account.getLossLimit());
    }

    @Test
    public void anEndWithoutAStartPurgesNothing() throws Exception {
        bondAndAccount();
        JOrder order = workingOrder("O1");
        expireOrder("O1");

        // With no StartOfEOS before it, the order stays EXPIRED and one expired object remains.
        send(EndOfEOS.MESSAGE_HANDLER, "3790", "Ex", EX);

        assertEquals(ExpiryStatus.EXPIRED, order.getExpiryStatus());
        assertEquals(1, session.getExpiredObjects().size());
    }

    @Test
    public void aDeletedContractIsPurgedWithItsOrdersAndPositions() throws Exception {
        session.setCoreSystemType("Y");
        bondAndAccount();
        JOrder order = workingOrder("O1");
        fixture.fill("F1", bond, account, "1", 1, "100'00");
        JTraderPosition position = bond.getTraderPosition(account);

        // Deleting the bond's contract date expires its position and working order at once; they
        // are purged only by the later StartOfEOS/EndOfEOS pair.
        send(STASContractDate.MESSAGE_HANDLER_DEL, "3660", "Ex", EX, "C", "BOND", "CD", bond.getDate());
        swing();
        assertEquals(ExpiryStatus.EXPIRED, position.getExpiryStatus());
        assertEquals(ExpiryStatus.EXPIRED, order.getExpiryStatus());

        send(StartOfEOS.MESSAGE_HANDLER, "3750", "Ex", EX);
        send(EndOfEOS.MESSAGE_HANDLER, "3790", "Ex", EX);
        swing();

        assertEquals(ExpiryStatus.PURGED, bond.getExpiryStatus());
        assertEquals(ExpiryStatus.PURGED, order.getExpiryStatus());
        assertEquals(ExpiryStatus.PURGED, position.getExpiryStatus());
        // The purged position leaves the account's position map, and the purged order leaves the
        // order manager.
        assertFalse(account.getPositionMap().containsValue(position));
        assertNull(session.getOrderManager().getOrder("O1"));
    }
}
