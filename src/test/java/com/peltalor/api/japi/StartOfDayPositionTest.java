/*
 * Builds one trader position for account ACC1 on the bond future from several inputs: fills,
 * start-of-day insert, update and delete messages, end-of-session markers and good-till status
 * updates. Each input goes straight to its STAS message handler. The tests then read bought and
 * sold lots, fill P&L, adjustments and expiry status. globalTrading has to run first in every
 * test, because it sets the core type and creates the bond and account that fill, sod and position
 * all read.
 */
package com.peltalor.api.japi;

import static com.peltalor.api.japi.RefDataFixture.gtStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.TraderPositionListener;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasGTStatusUpdate.GTRelation;
import com.peltalor.stas.StasGTStatusUpdate.GTStatus;
import com.peltalor.stas.StasPosition;
import com.peltalor.stas.StasPosition.MessageType;
import com.peltalor.stas.eos.EndOfEOS;
import com.peltalor.stas.eos.StartOfEOS;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Start of day positions sent by the host (SOD insert, update and delete messages) and, where the
 * core is global trading, the positions that drop what the start of day position replaces.
 */
public class StartOfDayPositionTest {

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    private JTradable bond;
    private JTraderAccount account;

    /**
     * "Y" turns global trading on and "N" turns it off. Until this runs, bond and account are
     * null, so every other helper depends on it.
     */
    private void globalTrading(boolean on) {
        fixture.session.setCoreSystemType(on ? "Y" : "N");
        bond = fixture.bond();
        account = fixture.account("ACC1");
    }

    private static Date day(int dayOfMarch, int hour) {
        // clear() zeroes every field, including seconds and milliseconds, so two calls with the
        // same arguments give equal dates. For example, day(5, 0) is midnight on 5 March 2030.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.MARCH, dayOfMarch, hour, 0);
        return c.getTime();
    }

    /**
     * The order id is "O-" plus the fill id. The trade date is midnight of the same March day,
     * while the fill time carries the hour.
     */
    private void fill(String fillId, OrderSide side, int lots, String price, int dayOfMarch, int hour) {
        StasFill f = new StasFill();
        f.setFillId(fillId);
        f.setOrderId("O-" + fillId);
        f.setSide(side);
        f.setLots(lots);
        f.setPrice(price);
        f.setExchange(RefDataFixture.EXCHANGE);
        f.setCommodity("BOND");
        f.setContractDate(bond.getDate());
        f.setTraderAccount(account.getName());
        f.setFillTime(day(dayOfMarch, hour));
        f.setTradeDate(day(dayOfMarch, 0));
        StasFill.MESSAGE_HANDLER.newMessage(f.getStasMessage(), null);
    }

    /**
     * Any type other than insert or update goes to the delete handler. Every message prices the
     * position at 100'00 with its trade date at midnight.
     */
    private void sod(MessageType type, int longLots, int shortLots, int dayOfMarch) {
        StasPosition p = new StasPosition(type);
        p.setTraderAccount(account.getName());
        p.setExchange(RefDataFixture.EXCHANGE);
        p.setCommodity("BOND");
        p.setContractDate(bond.getDate());
        p.setLongPosition(longLots);
        p.setShortPosition(shortLots);
        p.setPrice("100'00");
        p.setTradeDate(day(dayOfMarch, 0));
        p.setTradeDateAndTime(day(dayOfMarch, 0));
        if (type == MessageType.SOD_INSERT) {
            StasPosition.MESSAGE_HANDLER_SOD.newMessage(p.getStasMessage(), null);
        } else if (type == MessageType.SOD_UPDATE) {
            StasPosition.MESSAGE_HANDLER_SOD_UPD.newMessage(p.getStasMessage(), null);
        } else {
            StasPosition.MESSAGE_HANDLER_SOD_DEL.newMessage(p.getStasMessage(), null);
        }
    }

    private JTraderPosition position() {
        return bond.getTraderPosition(account);
    }

    @Test
    public void startOfDayPositionReplacesTheFillsBeforeIt() {
        // The fills on the 4th net 4 bought less 1 sold, which is 3. The start-of-day update on
        // the 5th restates those 3 long, and F3 then sells 2 on the 5th.
        globalTrading(true);
        fill("F1", OrderSide.BUY, 4, "100'00", 4, 10);
        fill("F2", OrderSide.SELL, 1, "101'00", 4, 11);

        sod(MessageType.SOD_UPDATE, 3, 0, 5);
        fill("F3", OrderSide.SELL, 2, "101'00", 5, 10);

        // Bought lots are the start-of-day 3, not the 4 filled on the 4th, and sold lots are only
        // F3's 2. The P&L is 2 lots × (101 − 100) points × 1000 per point = 2000.
        assertEquals(3, position().getBoughtLots());
        assertEquals(2, position().getSoldLots());
        assertEquals(2, position().getPositionAdjustments().getSize());
        // 2 of the 3 lots held at 100 sold at 101
        assertEquals(2000.0, position().getFillPL(), 1e-6);
    }

    @Test
    public void startOfDayMessagesSetReplaceAndDeleteThePosition() {
        globalTrading(false);
        // An insert of 0 long and 0 short leaves no start-of-day adjustment at all.
        sod(MessageType.SOD_INSERT, 0, 0, 5);
        assertNull(position().getStartOfDayAdjustment());

        sod(MessageType.SOD_INSERT, 5, 1, 5);
        // After a non-zero insert, an update to zero keeps an adjustment that holds 0 bought lots,
        // unlike the all-zero insert above.
        sod(MessageType.SOD_UPDATE, 0, 0, 5);
        assertEquals(0, position().getStartOfDayAdjustment().getBoughtLots());

        sod(MessageType.SOD_UPDATE, 4, 0, 5);
        fill("F1", OrderSide.SELL, 1, "100'00", 5, 10);
        // The delete removes the 4 long from the update but keeps fill F1, so the position ends
        // with 1 sold and 0 bought.
        sod(MessageType.SOD_DELETE, 0, 0, 5);
        assertNull(position().getStartOfDayAdjustment());
        assertEquals(1, position().getSoldLots());
        assertEquals(0, position().getBoughtLots());
    }

    @Test
    public void aFlatGlobalTradingPositionLosesAllItsAdjustmentsOnDelete() {
        globalTrading(true);
        // Long 2 at the start of day and then selling 2 leaves the position flat before the
        // delete.
        sod(MessageType.SOD_UPDATE, 2, 0, 5);
        fill("F1", OrderSide.SELL, 2, "100'00", 5, 10);

        sod(MessageType.SOD_DELETE, 0, 0, 5);

        assertFalse(position().hasPositionAdjustments());
    }

    @Test
    public void startOfDayPositionDuringTheEndOfSessionWaitsForItsEnd() throws Exception {
        globalTrading(false);
        // The start-of-session-end marker for the exchange holds back the insert that follows, so
        // bought lots stay 0 until the end marker arrives.
        RefDataFixture.send(StartOfEOS.MESSAGE_HANDLER, "3750", "Ex", RefDataFixture.EXCHANGE);
        sod(MessageType.SOD_INSERT, 5, 0, 5);
        assertEquals(0, position().getBoughtLots());
        final CountDownLatch applied = new CountDownLatch(1);
        // The listener is added after the held insert, so only a change made once the end marker
        // arrives counts down the latch.
        position().addTraderPositionListener(new TraderPositionListener() {
            public void positionChanged(TraderPosition p) {
                applied.countDown();
            }
        });

        RefDataFixture.send(EndOfEOS.MESSAGE_HANDLER, "3790", "Ex", RefDataFixture.EXCHANGE);

        // Waits up to five seconds for the held position to be applied instead of reading it
        // straight after the end message.
        assertTrue(applied.await(5, TimeUnit.SECONDS));
        assertEquals(5, position().getBoughtLots());
    }

    @Test
    public void retainedAndExpiredFillsLeaveWhenTheExchangeReopens() throws Exception {
        globalTrading(true);
        // F1 and F2 buy 3 and 2 lots on the 4th, so the position starts with 5 bought.
        fill("F1", OrderSide.BUY, 3, "100'00", 4, 10);
        fill("F2", OrderSide.BUY, 2, "100'00", 4, 11);
        JTraderPosition position = position();
        // The fill is looked up by its fill id before any status changes, so its expiry status can
        // still be read after it is purged.
        JFill expired = (JFill) fixture.session.getRefDataManager().getExpiryStatusOwner("F2");

        // gtStatus drains the Swing thread after each update, so every assertion sees the status
        // work already done.
        gtStatus(GTStatus.EXPIRED, GTRelation.FILL, "F2");
        gtStatus(GTStatus.INACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE);
        gtStatus(GTStatus.ACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE);

        // Closing and reopening the exchange drops expired F2 and leaves F1's 3 lots.
        assertEquals(3, position.getBoughtLots());
        assertEquals(ExpiryStatus.PURGED, expired.getExpiryStatus());

        // Once F1 is marked as a retained fill and the exchange cycles again, nothing is left in
        // the position.
        gtStatus(GTStatus.RETAINED_FILL, GTRelation.FILL, "F1");
        gtStatus(GTStatus.INACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE);
        gtStatus(GTStatus.ACTIVE, GTRelation.EXCHANGE, RefDataFixture.EXCHANGE);

        // nothing left: the position is purged and a new one takes its place
        assertEquals(ExpiryStatus.PURGED, position.getExpiryStatus());
        assertFalse(position.hasPositionAdjustments());
        assertTrue(account.getPositionMap().isEmpty());
        // Asking the bond again gives a new position object, not the purged one.
        assertNotSame(position, position());
    }
}
