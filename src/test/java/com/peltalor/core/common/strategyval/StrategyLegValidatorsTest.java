/*
 * One session for the whole class gets three commodities, and BOND futures and options, built once
 * at class start. A table of validator, leg list and expected result is run through acceptLegs,
 * and every mismatch is gathered into one assertion message. A second test asks the ExternalIDMgr
 * singleton which strategy type ids it offers on the test exchange for two leg sets.
 */
package com.peltalor.core.common.strategyval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.Exchange;
import com.peltalor.api.Strategy.StrategyCategory;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.ExternalIDMgr;
import com.peltalor.api.japi.RefDataFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Each kind of strategy leg check with one leg set it accepts and one it refuses, and leg counts
 * outside the bounds. The legs are
 * futures and options built from STAS contract data.
 */
public class StrategyLegValidatorsTest {

    /**
     * As a class rule, one session serves every test, so the tradables built in buildTradables
     * stay valid in static fields.
     */
    @ClassRule
    public static final RefDataFixture fixture = new RefDataFixture();

    /**
     * The BOND futures run December 2030 through April 2031 with March missing, which gives the
     * strip cases a gap. note and corn are December futures of other commodities.
     */
    private static Tradable dec, jan, feb, apr, note, corn;
    /**
     * Each option name is its month, C or P, and strike, so decP101 is the December 101 put.
     */
    private static Tradable decC100, decC101, decP100, decP101, janC100, janP100, janC101, febC100;

    @BeforeClass
    public static void buildTradables() {
        fixture.commodity("BOND", 32, "0.03125", "1000");
        fixture.commodity("NOTE", 32, "0.03125", "1000");
        // CORN differs from BOND and NOTE in ticks per point (100 against 32), tick size and point
        // value.
        fixture.commodity("CORN", 100, "0.25", "50");
        dec = fixture.future("BOND", "203012");
        jan = fixture.future("BOND", "203101");
        feb = fixture.future("BOND", "203102");
        apr = fixture.future("BOND", "203104");
        note = fixture.future("NOTE", "203012");
        corn = fixture.future("CORN", "203012");
        decC100 = fixture.option("BOND", "203012", "C", "100");
        decC101 = fixture.option("BOND", "203012", "C", "101");
        decP100 = fixture.option("BOND", "203012", "P", "100");
        decP101 = fixture.option("BOND", "203012", "P", "101");
        janC100 = fixture.option("BOND", "203101", "C", "100");
        janP100 = fixture.option("BOND", "203101", "P", "100");
        janC101 = fixture.option("BOND", "203101", "C", "101");
        febC100 = fixture.option("BOND", "203102", "C", "100");
    }

    private static List<Tradable> legs(Tradable... legs) {
        return Arrays.asList(legs);
    }

    @Test
    public void eachKindAcceptsItsLegsAndRefusesOthers() {
        // Within each pair of rows, only the legs change. For example, StripValidator accepts Dec,
        // Jan, Feb but refuses Dec, Jan, Apr, and InterCommodityValidator accepts Dec BOND with
        // Dec NOTE but refuses two BOND months.
        Object[][] cases = {
            // validator, legs, accepted
            {new OptionsStrategyValidator(new int[] {0, 0}, false), legs(decC100, decC101), true},
            {new OptionsStrategyValidator(new int[] {0, 0}, false), legs(decC100, decP100), false},
            {new OptionsStrategyValidator(new int[] {1, 0, -1}, false), legs(decP100, decC100, decC101), true},
            {new OptionsStrategyValidator(new int[] {0, 0}, true), legs(decC100, janC100), true},
            {new OptionsStrategyValidator(new int[] {0, 0}, true), legs(decC100, decC101), false},
            {new CoveredStrategyValidator(new OptionsStrategyValidator(0, 2, false)), legs(decC100, decC101, dec), true},
            {new CoveredStrategyValidator(new OptionsStrategyValidator(0, 2, false)),
                legs(decC100, decC101, dec, jan), false},
            {new FuturesStrategyLegValidator(2), legs(dec, jan), true},
            {new FuturesStrategyLegValidator(2), legs(dec, note), false},
            {new FuturesStrategyLegValidator(3), legs(dec, jan, jan), false},
            {new BundleStrategyLegValidator(), legs(dec, jan, feb, apr), true},
            {new BundleStrategyLegValidator(), legs(dec, decC100), false},
            {new StripValidator(), legs(dec, jan, feb), true},
            {new StripValidator(), legs(dec, jan, apr), false},
            {new InterCommodityValidator(), legs(dec, note), true},
            {new InterCommodityValidator(), legs(dec, jan), false},
            {new ImpliedCrushSpreadValidator(), legs(corn, dec, note), true},
            {new ImpliedCrushSpreadValidator(), legs(corn, dec, jan), false},
            {new OptionStripStrategyLegValidator(0), legs(decC100, janC100, febC100), true},
            {new OptionStripStrategyLegValidator(0), legs(decC100, janC101), false},
            {new OptionStripStrategyLegValidator(0, true), legs(decC100, janC100, dec), true},
            {new OptionStripStrategyLegValidator(0, true), legs(decC100, janC100), false},
            {new StraddleValidator(false), legs(decP100, decC100), true},
            {new StraddleValidator(false), legs(decC100, decP101), false},
            {new StraddleValidator(true), legs(decC100, decP100, dec), true},
            {new StraddleValidator(true), legs(decC100, janP100, dec), false},
            {new StraddleStripValidatorImpl(), legs(decC100, decP100, janC100, janP100), true},
            {new StraddleStripValidatorImpl(), legs(decC100, decP100, janC100, febC100), false},
            {new StraddleStripValidatorImpl(true), legs(decC101, decP101, janC100, janP100, dec), true},
            {new StraddleStripValidatorImpl(true), legs(decC100, decP100, janC100, janP100), false},
            // leg counts outside the bounds
            {new FuturesStrategyLegValidator(2), legs(dec), false},
            {new BundleStrategyLegValidator(), null, false},
            {new InterCommodityValidator(), legs(dec, null), false},
        };
        List<String> wrong = new ArrayList<String>();
        // acceptLegs is called directly, so a case that throws, such as the null list or the null
        // leg, fails the whole test instead of being listed.
        for (int i = 0; i < cases.length; i++) {
            StrategyLegValidator validator = (StrategyLegValidator) cases[i][0];
            // The table holds Objects, so the leg list needs an unchecked cast.
            @SuppressWarnings("unchecked")
            List<Tradable> legs = (List<Tradable>) cases[i][1];
            // The expected Boolean is unboxed, and != compares it with the primitive result.
            if (validator.acceptLegs(legs) != (Boolean) cases[i][2]) {
                wrong.add("case " + i + " " + validator.getClass().getSimpleName() + " " + legs);
            }
        }
        // Comparing against the empty string puts every wrong case, with its index, validator
        // class and legs, into the failure message.
        assertEquals("", String.join("; ", wrong));
    }

    @Test
    public void externalIdManagerOffersTheStrategiesTheLegsFit() throws Exception {
        Exchange exchange = fixture.session.getRefDataManager().getExchange(RefDataFixture.EXCHANGE);
        ExternalIDMgr manager = ExternalIDMgr.instance();

        // getStrategyTypes returns an int array, turned into a list so contains works and the ids
        // print in the message.
        List<Integer> calendar = toList(manager.getStrategyTypes(exchange, StrategyCategory.FUTURES, legs(dec, jan)));
        List<Integer> straddle = toList(manager.getStrategyTypes(exchange, StrategyCategory.OPTIONS,
                legs(decC100, decP100)));

        assertTrue(calendar.toString(), calendar.contains(8));
        assertTrue(straddle.toString(), straddle.contains(33));
        // The straddle legs must give id 33 and must not give id 9.
        assertFalse(straddle.toString(), straddle.contains(9));
    }

    /**
     * Boxes each int in array order. An empty array gives an empty list.
     */
    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<Integer>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }
}
