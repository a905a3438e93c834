package com.peltalor.api.common;

import com.peltalor.api.StrategyCreator;
import com.peltalor.api.StrategyException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the strategy creators: the leg ratios of each strategy type. A ratio is the volume of
 * a leg for one lot of the strategy; a negative ratio marks a sell leg (for example a calendar is
 * {1, -1}: buy the first leg, sell the second). Covered ("versus underlying") types end with the
 * ratio of their future leg.
 * <p>
 * Some types take a variable number of legs (bundles, strips, ...). For those the ratios returned
 * are the longest allowed, so that any smaller number of legs can be matched against them.
 */
public abstract class AbstractStrategyCreator implements StrategyCreator {

    /** The most legs a strategy may have. */
    private static final int MAX_LEGS = 16;

    /** Ratios of the fixed types, by strategy type. */
    private static final Map<Integer, int[]> RATIOS = new HashMap<Integer, int[]>();
    /** Shortest ratios of the variable types, by strategy type. */
    private static final Map<Integer, int[]> MIN_RATIOS = new HashMap<Integer, int[]>();
    /** Longest ratios of the variable types, by strategy type. */
    private static final Map<Integer, int[]> MAX_RATIOS = new HashMap<Integer, int[]>();

    static {
        // futures
        fixed(3, 1, -2, 1);                 // butterfly
        fixed(17, 1, -1, -1, 1);            // condor
        fixed(8, 1, -1);                    // calendar
        fixed(107, 1, -1);                  // carry
        fixed(108, 1, 1);                   // average
        fixed(26, 1, 1, 1, 1);              // pack
        fixed(47, 1, -1);                   // inter-commodity spread
        fixed(63, 1, -1);                   // reduced tick spread
        fixed(61, 1, -2, 1);                // pack butterfly
        fixed(62, 1, -1);                   // pack spread
        fixed(76, 1, -1, -1, -1, -1);       // month against pack
        fixed(77, 1, -3, 3, -1);            // double butterfly
        fixed(112, -1, 1, 1);               // implied crush spread
        // Variable futures types allow from two legs up to MAX_LEGS legs, all of ratio 1.
        variable(5, 2, MAX_LEGS);           // bundle
        variable(39, 2, MAX_LEGS);          // strip
        variable(40, 2, MAX_LEGS);          // strip
        variable(78, 2, MAX_LEGS);          // bundle spread

        // options
        fixed(1, 1, -2, 1);                 // call butterfly
        fixed(2, 1, -2, 1);                 // put butterfly
        fixed(2000, 1, -2, 1);              // skinny put butterfly
        fixed(2001, 1, -2, 1);              // skinny call butterfly
        fixed(4, 1, -1, 1, -1);             // box
        fixed(6, 1, -1);                    // calendar put, buy/sell
        fixed(7, 1, -1);                    // calendar call, buy/sell
        fixed(98, -1, 1);                   // calendar put, sell/buy
        fixed(99, -1, 1);                   // calendar call, sell/buy
        fixed(9, 1, -1);                    // call spread
        fixed(29, 1, -1);                   // put spread
        fixed(10, 1, -1, -1);               // call spread against put
        fixed(30, 1, -1, -1);               // put spread against call
        fixed(13, -1, 1);                   // combo
        fixed(15, 1, -1, -1, 1);            // put condor
        fixed(16, 1, -1, -1, 1);            // call condor
        fixed(51, 1, -1, -1, 1);            // iron condor
        fixed(19, -1, -1, 1, 1);            // diagonal straddle, sell/buy
        fixed(111, 1, 1, -1, -1);           // diagonal straddle, buy/sell
        fixed(20, -1, 1);                   // diagonal calendar call
        fixed(21, -1, 1);                   // diagonal calendar put
        fixed(22, 1, 1);                    // guts
        fixed(23, 1, -1, -1, 1);            // iron butterfly
        fixed(24, 1, -1, -1);               // call ladder
        fixed(25, 1, -1, -1);               // put ladder, buy/sell/sell
        fixed(106, -1, -1, 1);              // put ladder, sell/sell/buy
        fixed(33, 1, 1);                    // straddle
        fixed(36, -1, -1, 1, 1);            // calendar straddle
        fixed(37, 1, 1, -1);                // straddle against strike
        fixed(110, 1, 1, -1);               // straddle against strike, call/put
        fixed(38, 1, 1);                    // strangle
        fixed(41, 1, -2);                   // 2x1 call, buy/sell
        fixed(42, 1, -2);                   // 2x1 put, buy/sell
        fixed(100, -1, 2);                  // 2x1 put, sell/buy
        fixed(101, -1, 2);                  // 2x1 call, sell/buy
        fixed(68, 1, -3);                   // 1x3 call
        fixed(69, 1, -3);                   // 1x3 put
        fixed(70, 2, -3);                   // 2x3 call
        fixed(35, 2, -3);                   // 2x3 put
        fixed(54, 1, -1, -1, 1);            // jelly roll
        fixed(109, 1, -1, -1, 1);           // jelly roll, call/put
        fixed(64, 1, -1);                   // synthetic underlying
        fixed(65, 1, -1);                   // risk reversal
        fixed(72, 1, -1);                   // conditional curve, calls
        fixed(102, 1, -1);                  // conditional curve, puts
        fixed(74, 1, 1);                    // call double
        fixed(75, 1, 1);                    // put double
        variable(66, 2, MAX_LEGS);          // call strip
        variable(67, 2, MAX_LEGS);          // put strip
        // A straddle strip needs at least four legs, not two.
        variable(73, 4, MAX_LEGS);          // straddle strip
        variable(71, 2, MAX_LEGS);          // generic

        // options against the underlying future (the last ratio is the future's)
        fixed(11, 1, -1, -1, 1);            // call spread against put
        fixed(12, 1, -1, 1);                // call spread
        fixed(32, 1, -1, 1);                // put spread
        fixed(18, 1, -1, -1);               // conversion / reversal
        fixed(27, 1, 1, -1, 1);             // put ladder, buy/buy/sell
        fixed(82, -1, -1, 1, 1);            // put ladder, sell/sell/buy
        fixed(28, 1, -1, -1, 1);            // call ladder
        fixed(31, 1, -1, -1, 1);            // put spread against call
        fixed(34, 1, 1, 1);                 // straddle
        fixed(43, 1, 1);                    // volatility call
        fixed(44, 1, 1);                    // volatility put
        fixed(48, -1, 1, 1);                // diagonal calendar call
        fixed(49, -1, 1, 1);                // diagonal calendar put
        fixed(52, 1, -1, -1, 1, 1);         // iron condor
        fixed(55, 1, -1, -1, 1, 1);         // iron butterfly
        fixed(58, 1, 1, 1);                 // guts
        fixed(59, 1, -2, 1);                // 2x1 call
        fixed(60, 1, -2, 1);                // 2x1 put
        fixed(79, -1, 1, 1);                // call calendar spread
        fixed(80, -1, 1, 1);                // put calendar spread
        fixed(104, 1, -1, 1, 1);            // put calendar spread, buy/sell, two futures
        fixed(105, 1, -1, 1, 1);            // call calendar spread, buy/sell, two futures
        fixed(81, 1, 1, 1);                 // strangle
        fixed(84, 1, -1, 1);                // conditional curve, calls
        fixed(103, 1, -1, 1);               // conditional curve, puts
        fixed(86, 1, -2, 1, 1);             // call butterfly
        fixed(87, 1, -2, 1, 1);             // put butterfly
        fixed(88, 1, -1, -1, 1, 1);         // call condor
        fixed(89, 1, -1, -1, 1, 1);         // put condor
        fixed(90, 1, 1, 1);                 // call double
        fixed(91, 1, 1, 1);                 // put double
        fixed(92, 1, -3, 1);                // 1x3 call
        fixed(93, 1, -3, 1);                // 1x3 put
        fixed(94, 2, -3, 1);                // 2x3 call
        fixed(95, 2, -3, 1);                // 2x3 put
        // Covered variable types list both ends in full so that the future's ratio stays last. For
        // example, combo 14 goes from three legs to four.
        variable(14, new int[] {-1, 1, 1}, new int[] {-1, 1, 1, 1});                // combo
        variable(56, new int[] {-1, -1, 1, 1, 1}, new int[] {-1, -1, 1, 1, 1, 1});  // calendar straddle
        variable(57, new int[] {-1, -1, 1, 1, 1}, new int[] {-1, -1, 1, 1, 1, 1});  // diagonal straddle
        variable(96, 3, MAX_LEGS);          // call strip
        variable(97, 3, MAX_LEGS);          // put strip
        // The covered strips need one leg more than their options-only forms, for the future.
        variable(85, 5, MAX_LEGS);          // straddle strip
        variable(83, 2, MAX_LEGS);          // generic
    }

    /**
     * The varargs array is stored as it is. Each call builds a new array, and copy() hands out
     * only clones, so callers never share a table entry.
     */
    private static void fixed(int strategyType, int... ratios) {
        RATIOS.put(strategyType, ratios);
    }

    /**
     * In a variable type of this form every leg has ratio 1. For example, variable(73, 4,
     * MAX_LEGS) gives a shortest of four ones and a longest of sixteen ones.
     */
    private static void variable(int strategyType, int minLegs, int maxLegs) {
        variable(strategyType, ones(minLegs), ones(maxLegs));
    }

    /**
     * A type counts as variable only when it is in MIN_RATIOS (see isVariableLength). RATIOS also
     * gets the longest ratios, so getRatios answers for every known type, fixed or variable.
     */
    private static void variable(int strategyType, int[] min, int[] max) {
        MIN_RATIOS.put(strategyType, min);
        MAX_RATIOS.put(strategyType, max);
        // This is the same array instance as in MAX_RATIOS. Callers cannot change either table
        // because copy() clones what it returns.
        RATIOS.put(strategyType, max);
    }

    /**
     * A zero count gives an empty array, and a negative one throws NegativeArraySizeException.
     */
    private static int[] ones(int legs) {
        int[] ratios = new int[legs];
        Arrays.fill(ratios, 1);
        return ratios;
    }

    /**
     * @return the leg ratios of the strategy type; the longest allowed for a variable type
     * @throws StrategyException if the type is not known
     */
    public int[] getRatios(int strategyType) throws StrategyException {
        return copy(RATIOS, strategyType);
    }

    /**
     * @return true if strategies of the type may have a varying number of legs
     */
    public boolean isVariableLength(int strategyType) {
        // Only variable() fills MIN_RATIOS, so an unknown type answers false here instead of
        // throwing.
        return MIN_RATIOS.containsKey(strategyType);
    }

    /**
     * @return the ratios of the fewest legs the type allows; those of {@link #getRatios(int)} for
     *         a type of fixed length
     * @throws StrategyException if the type is not known
     */
    public int[] getMinRatios(int strategyType) throws StrategyException {
        // An unknown type is not variable, so it takes the getRatios branch, which throws
        // StrategyException.
        return isVariableLength(strategyType) ? copy(MIN_RATIOS, strategyType) : getRatios(strategyType);
    }

    /**
     * @return the ratios of the most legs the type allows; those of {@link #getRatios(int)} for a
     *         type of fixed length
     * @throws StrategyException if the type is not known
     */
    public int[] getMaxRatios(int strategyType) throws StrategyException {
        // An unknown type takes the getRatios branch here as well and throws.
        return isVariableLength(strategyType) ? copy(MAX_RATIOS, strategyType) : getRatios(strategyType);
    }

    private static int[] copy(Map<Integer, int[]> table, int strategyType) throws StrategyException {
        int[] ratios = table.get(strategyType);
        // Null means the type was never registered by fixed() or variable().
        if (ratios == null) {
            throw new StrategyException("Unknown strategy type " + strategyType);
        }
        // A copy, so callers cannot change the table.
        return ratios.clone();
    }
}
