/*
 * Checks that margin ratings from the host set a trader account's margin per lot and the margin
 * and exposure of its positions. The rating helper feeds an add or delete message straight to a
 * handler and then waits for the Swing thread. The account helper sends an account message naming
 * a rating, and a bond position follows it. Tests first add the base rating, then create the
 * account, then add or delete exceptions and read the per-lot margin, position margin, open
 * exposure, rating listeners and position map.
 */
package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.TotalPositionListener;
import com.peltalor.api.TraderPosition;
import com.peltalor.stas.MessageHandler;
import com.peltalor.stas.StasRatingException;
import com.peltalor.stas.StasTraderAccount;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Margin ratings sent by the host: a rating's base margin and adjustment factor, its exceptions
 * for accounts, exchanges, commodities and contracts, and the positions that follow them.
 */
public class JMarginManagerTest {

    /**
     * Adds a rating, or an exception under it when any of exchange, commodity, date or account is
     * set.
     */
    private static final MessageHandler<StasRatingException> ADD = StasRatingException.MESSAGE_HANDLER;
    /**
     * Deletes one exception, or the whole rating when the message carries only its name.
     */
    private static final MessageHandler<StasRatingException> DELETE = StasRatingException.MESSAGE_HANDLER_DEL;

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    /**
     * The fixture's bond, the contract every margin here is read for.
     */
    private JTradable bond;
    /**
     * Set only when a test calls account(), after the base rating exists.
     */
    private JTraderAccount account;

    @Before
    public void setUp() {
        bond = fixture.bond();
    }

    /** An account ACC1 rated by the named rating, with a loss limit of 10000. */
    private void account(String rating) {
        RefDataFixture.send(StasTraderAccount.MESSAGE_HANDLER, "3679", "TA", "ACC1", "Acs", "1", "Mar", rating,
                "LL", "10000");
        account = (JTraderAccount) fixture.session.getRefDataManager().getTraderAccount("ACC1");
    }

    /**
     * A rating message; the exchange, commodity, contract date and account (null when absent) say
     * what the margin is an exception for.
     */
    private static void rating(MessageHandler<StasRatingException> handler, String name, String exchange,
            String commodity, String date, String traderAccount, int margin, double adjustment) throws Exception {
        // Only the non-null fields are set, so the message carries just the levels the exception
        // is for; all fields null means the rating's base margin.
        StasRatingException r = new StasRatingException();
        r.setRatingName(name);
        if (exchange != null) {
            r.setExchangeName(exchange);
        }
        if (commodity != null) {
            r.setCommodity(commodity);
        }
        if (date != null) {
            r.setContractDate(date);
        }
        if (traderAccount != null) {
            r.setTraderAccount(traderAccount);
        }
        r.setMargin(margin);
        r.setAdjustmentFactor(adjustment);
        // The message goes to the handler directly, with no connection.
        handler.newMessage(r.getStasMessage(), null);
        // Rating changes reach accounts and positions on the Swing thread, so the test waits for
        // it before any assertion.
        RefDataFixture.swing();
    }

    @Test
    public void aNewExceptionReachesThePositionsOfTheRatedAccounts() throws Exception {
        rating(ADD, "R1", null, null, null, null, 100, 50);
        account("R1");
        fixture.fill("F1", bond, account, "1", 3, "100'00");
        JTraderPosition position = bond.getTraderPosition(account);
        final AtomicInteger changes = new AtomicInteger();
        position.addTotalPositionListener(new TotalPositionListener() {
            public void totalPositionChanged(TraderPosition p) {
                changes.incrementAndGet();
            }
        });
        // 3 lots of 100 plus 50% of 100
        assertEquals(450.0, position.getPositionMargin(), 1e-9);
        // In every check in these tests the open exposure is one hundredth of the position margin:
        // 450 gives 4.5, 600 gives 6.0.
        assertEquals(4.5, position.getOpenExposure(), 1e-9);

        rating(ADD, "R1", "TEX", "BOND", null, null, 200, 0);

        // The new exception fires exactly one total position change, and margin becomes 3 lots ×
        // 200 = 600 with no adjustment.
        assertEquals(1, changes.get());
        assertEquals(600.0, position.getPositionMargin(), 1e-9);
        assertEquals(6.0, position.getOpenExposure(), 1e-9);
    }

    @Test
    public void theMostSpecificExceptionSetsTheMarginAndTheContractsRatingTheAdjustedPart() throws Exception {
        rating(ADD, "R1", null, null, null, null, 100, 0);
        account("R1");
        Object[][] cases = {
                // exchange, commodity, date, account, margin, adjustment, margin per lot
                { null, null, null, null, 100, 0.0, 100.0 },
                { "TEX", null, null, null, 110, 0.0, 110.0 },
                { "TEX", "BOND", null, null, 120, 0.0, 120.0 },
                { "TEX", "BOND", "203012", null, 130, 0.0, 130.0 },
                { "OTHER", null, null, null, 140, 0.0, 130.0 },
                { null, null, null, "ACC1", 10, 0.0, 10.0 },
                { "TEX", null, null, "ACC1", 20, 0.0, 20.0 },
                { "TEX", "BOND", null, "ACC1", 30, 0.0, 30.0 },
                // the account's own margin plus half of the contract's rating
                { "TEX", "BOND", "203012", "ACC1", 40, 50.0, 105.0 },
                { "TEX", "BOND", "203012", "ACC2", 50, 0.0, 105.0 } };
        for (Object[] c : cases) {
            rating(ADD, "R1", (String) c[0], (String) c[1], (String) c[2], (String) c[3], (Integer) c[4],
                    (Double) c[5]);
            // An exception for OTHER leaves the bond at 130; any exception for ACC1 beats every
            // exception without an account, so 10 replaces 130; the full ACC1 exception gives 40 +
            // 50% × 130 = 105; and the ACC2 exception leaves ACC1 at 105.
            assertEquals(c[4].toString(), (Double) c[6], account.getMarginPerLot(bond), 1e-9);
        }
    }

    @Test
    public void deletesDropAnExceptionOrTheWholeRatingWhateverTheCaseOfItsName() throws Exception {
        rating(ADD, "r1", null, null, null, null, 100, 0);
        account("r1");
        fixture.fill("F1", bond, account, "1", 2, "100'00");
        JTraderPosition position = bond.getTraderPosition(account);
        rating(ADD, "r1", "TEX", null, null, "ACC1", 40, 0);
        // The ACC1 exception at TEX gives 2 lots × 40 = 80 margin, hence exposure 0.8.
        assertEquals(0.8, position.getOpenExposure(), 1e-9);

        rating(DELETE, "r1", "TEX", null, null, "ACC1", 0, 0);
        assertEquals(100.0, account.getMarginPerLot(bond), 1e-9);
        // Deleting the exception brings back the base 100, so 2 lots give 200 margin and exposure
        // 2.0.
        assertEquals(2.0, position.getOpenExposure(), 1e-9);

        rating(DELETE, "r1", null, null, null, null, 0, 0);
        // Deleting the rating by name alone removes it from the account, which can then no longer
        // trade and holds no margin.
        assertNull(account.getRating());
        assertFalse(account.isTradable());
        assertEquals(0.0, position.getPositionMargin(), 1e-9);
    }

    @Test
    public void aPurgedPositionNoLongerFollowsItsRating() throws Exception {
        // With core system type "Y" the account's positions are purgeable, which the cast below
        // needs.
        fixture.session.setCoreSystemType("Y");
        rating(ADD, "R1", null, null, null, null, 100, 0);
        account("R1");
        JMarginManager margins = fixture.session.getRefDataManager().getRatingMgr();
        JPurgeableTraderPosition position = (JPurgeableTraderPosition) bond.getTraderPosition(account);
        // The position listens for property changes of its rating R1; it is the only listener.
        assertEquals(1, margins.getPropertyChangeListeners("R1").length);

        // Purging the position must both stop it listening to R1 and drop it from the account's
        // position map.
        position.removeExpired();

        assertEquals(0, margins.getPropertyChangeListeners("R1").length);
        assertTrue(account.getPositionMap().isEmpty());
    }
}
