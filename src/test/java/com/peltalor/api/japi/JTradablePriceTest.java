/*
 * Checks how a JTradable built by the fixture turns price feed text into prices and back, rounds
 * values to its tick, and ages its prices. Each test registers a commodity with ticks per point
 * and a tick size, takes the fixture's future on it, and reads prices through one shared
 * signature. The session-wide price age count is saved before and restored after each test because
 * the ageing test changes it.
 */
package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltalor.api.Price;
import com.peltalor.api.RoundingPreferences;
import com.peltalor.api.common.PriceRequestDigest;
import com.peltalor.api.common.PriceSignature;
import com.peltalor.api.common.prices.AbstractPrice;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Prices of tradables built from STAS contract data: text from the price feed read into prices,
 * prices written back as text, rounding to the tick, and price ageing.
 */
public class JTradablePriceTest {

    /**
     * Price type under which feed prices are stored and read back.
     */
    private static final int LAST_TRADED = 5;
    /**
     * One signature, from an empty digest, is shared by all price reads.
     */
    private static final PriceSignature SIGNATURE = PriceSignature.getSignature(new PriceRequestDigest() {
    });

    @Rule
    public final RefDataFixture fixture = new RefDataFixture();

    private int ageCount;

    @Before
    public void setUp() {
        ageCount = JSession.getPriceAgeCount();
    }

    @After
    public void tearDown() {
        JSession.setPriceAgeCount(ageCount);
    }

    /**
     * Registers the commodity with a point value of 1000 before asking the fixture for its future.
     */
    private JTradable future(String commodity, int tpp, String tickSize) {
        fixture.commodity(commodity, tpp, tickSize, "1000");
        return fixture.future(commodity, "203012");
    }

    /**
     * Read as an AbstractPrice so the ageing test can check its age count.
     */
    private static AbstractPrice price(JTradable tradable, int priceType) {
        return (AbstractPrice) tradable.getPriceSigned(SIGNATURE, priceType);
    }

    @Test
    public void feedTextIsReadAndWrittenBackInTheTradablesForm() {
        // With 32 ticks per point, 100'16 is 100 plus 16/32, that is 100.5; a third digit adds
        // fractions of a 32nd, so 100'165 is 100 plus 16.5/32, that is 100.515625, and 99'0325 is
        // 99 plus 3.25/32, that is 99.1015625. T64D's decimal feed text is still shown in the tick
        // form.
        Object[][] cases = {
            // commodity, ticks per point, tick size, feed text, value, text shown, order text
            {"T32", 32, "0.03125", "100'16", 100.5, "100'16", "100.50000"},
            {"T64", 32, "0.015625", "100'165", 100.515625, "100'165", "100.515625"},
            {"T128", 32, "0.0078125", "99'0325", 99.1015625, "99'0325", "99.1015625"},
            {"T64D", 32, "0.015625", "100.515625", 100.515625, "100'165", "100.515625"},
            {"DEC", 100, "0.25", "512.25", 512.25, "512.25", "512.25"},
            {"DEC5", 10000, "0.0005", "1.3105", 1.3105, "1.3105", "1.3105"},
        };
        for (Object[] c : cases) {
            JTradable tradable = future((String) c[0], (Integer) c[1], (String) c[2]);

            tradable.setPrice((String) c[3], 4, LAST_TRADED, new Date());

            Price read = price(tradable, LAST_TRADED);
            assertEquals(c[0] + " value", (Double) c[4], read.getPrice(), 1e-9);
            assertEquals(c[0] + " shown", c[5], read.toString());
            assertEquals(c[0] + " volume", 4, read.getVolume());
            assertEquals(c[0] + " order text", c[6], tradable.getPriceFormat().formatAPIPrice(read));
            // Parsing the shown text must give back an equal price, so the shown form round-trips.
            assertEquals(c[0] + " parsed back", read, tradable.getPriceFor(read.toString()));
        }
    }

    /** Values round to the nearest tick; bids round down and offers up. */
    @Test
    public void valuesRoundToTheNearestTickBidsDownAndOffersUp() {
        JTradable bond = future("T64", 32, "0.015625");
        JTradable corn = future("DEC", 100, "0.25");

        // 100.51 is 32.64 ticks of 1/64 above 100, nearest 33, which is 16.5/32, shown 100'165;
        // 100.528 is 33.792 ticks, nearest 34, which is 17/32, shown 100'170.
        assertEquals("100'165", bond.getPriceFor(100.51).toString());
        assertEquals("100'170", bond.getPriceFor(100.528).toString());
        // 0.1 is 12.8 ticks of 0.0078125, rounding to 13, which is 0.1015625 or 3.25/32, shown
        // 99'0325.
        Price quarter = fixture.session.getRefDataManager().getPriceFormat(32, 0.0078125)
                .getPriceFor(99.1, 0, RoundingPreferences.ROUND_NEAREST);
        assertEquals("99'0325", quarter.toString());
        // 512.3 lies between the ticks 512.25 and 512.5; true rounds it down to 512.25, false
        // rounds it up to 512.5.
        assertEquals(512.25, corn.getPriceFor(512.3, true).getPrice(), 1e-9);
        assertEquals(512.5, corn.getPriceFor(512.3, false).getPrice(), 1e-9);
    }

    @Test
    public void textThatIsNotAPriceIsRejected() {
        JTradable bond = future("T32", 32, "0.03125");

        // Malformed text yields null here, while getAPIPrice throws a NumberFormatException whose
        // message names the tradable's code.
        assertNull(bond.getPriceFor("100'1x"));
        try {
            bond.getPriceFormat().getAPIPrice("abc");
            fail("abc read as a price");
        } catch (NumberFormatException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(bond.getCode()));
        }
    }

    @Test
    public void pricesOlderThanTheAgeCountStopBeingRecent() {
        JSession.setPriceAgeCount(5);
        JTradable bond = future("T32", 32, "0.03125");
        long now = System.currentTimeMillis();

        bond.setPrice("100'16", 3, LAST_TRADED, new Date(now));
        bond.setPrice("100'08", 99, new Date(now - 10000));

        assertEquals(5, price(bond, LAST_TRADED).getAgeCount());
        assertEquals(5, price(bond, 99).getAgeCount());
        // Both prices start at the age count of 5; one pass drops the one stamped ten seconds ago
        // to 0 and reports a change, and the next pass finds nothing left to change.
        assertTrue(bond.processStalePrices());
        assertEquals(5, price(bond, LAST_TRADED).getAgeCount());
        assertEquals(0, price(bond, 99).getAgeCount());
        assertFalse(bond.processStalePrices());
    }
}
