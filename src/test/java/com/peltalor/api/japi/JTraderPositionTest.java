package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;

import com.peltalor.stas.StasPosition;

import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A trader account's position in a bond future (32nds, one point worth 1000) as fill and start of
 * day position messages arrive through the session's updaters.
 */
public class JTraderPositionTest {

    /**
     * Side codes as they are sent in fill messages.
     */
    private static final String BUY = "1";
    private static final String SELL = "2";

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    private JTradable bond;
    private JTraderAccount account;

    @Before
    public void setUp() {
        bond = fixture.bond();
        account = fixture.account("ACC1");
    }

    private JTraderPosition position() {
        return bond.getTraderPosition(account);
    }

    @Test
    public void buysAndSellsGiveLotsAndFillPL() {
        fixture.fill("F1", bond, account, BUY, 6, "100'00");
        fixture.fill("F2", bond, account, BUY, 4, "100'16");
        fixture.fill("F3", bond, account, SELL, 5, "101'00");

        assertEquals(10, position().getBoughtLots());
        assertEquals(5, position().getSoldLots());
        // average buy 100.2, so 5 lots sold at 101 make 4 points
        assertEquals(4000.0, position().getFillPL(), 1e-6);
    }

    @Test
    public void openLotsAreValuedAtTheLastTradedPrice() {
        fixture.fill("F1", bond, account, BUY, 10, "100'00");
        fixture.fill("F2", bond, account, SELL, 4, "100'16");
        // as at the end of the download, the position follows its tradable's prices
        bond.addPriceListener(position());

        // 100'08 is 100.25. The 6 open lots bought at 100 gain 0.25 point each, 250 at 1000 a
        // point. The 4 lots sold at 100.5 make 2000.
        bond.setPrice("100'08", 2, 5, new Date());

        assertEquals(2000.0, position().getFillPL(), 1e-6);
        assertEquals(2000.0 + 6 * 250.0, position().getTotalPL(), 1e-6);
    }

    @Test
    public void repeatedFillMessageCountsOnce() {
        fixture.fill("F1", bond, account, BUY, 3, "100'00");
        // The same fill id sent twice counts once.
        fixture.fill("F1", bond, account, BUY, 3, "100'00");

        assertEquals(3, position().getBoughtLots());
        assertEquals(1, position().getPositionAdjustments().getSize());
    }

    @Test
    public void startOfDayPositionCountsWithTheFills() {
        RefDataFixture.send(StasPosition.MESSAGE_HANDLER_SOD, "3676", "TA", "ACC1", "Ex", "TEX",
                "C", "BOND", "CD", bond.getDate(), "Psl", "5", "Pss", "1", "Pr", "99'00");
        fixture.fill("F1", bond, account, SELL, 4, "100'00");

        // The start of day long is 5. The 5 sold are 1 short at start of day plus the 4 filled.
        assertEquals(5, position().getBoughtLots());
        assertEquals(5, position().getSoldLots());
        // 5 bought at 99, sold 1 at 99 and 4 at 100: average sell 99.8
        assertEquals(5 * 800.0, position().getFillPL(), 1e-6);
    }
}
