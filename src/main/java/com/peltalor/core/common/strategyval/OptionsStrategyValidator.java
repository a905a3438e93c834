package com.peltalor.core.common.strategyval;

import com.peltalor.api.Tradable;

import java.util.Arrays;
import java.util.List;

/**
 * Options of one commodity that follow a call/put pattern leg by leg (0 call, 1 put, -1 either).
 * A plain strategy has all legs in one delivery month; a calendar strategy spans more than one.
 */
public class OptionsStrategyValidator extends StrategyLegValidator {

    private final int[] callPutPattern;
    private final boolean calendar;

    /**
     * @param callPutPattern the call (0), put (1) or either (-1) of each leg, in leg order
     * @param calendar true when the legs must span more than one delivery month, false when they
     *            must all be in the same month
     */
    public OptionsStrategyValidator(int[] callPutPattern, boolean calendar) {
        // The leg count is fixed at the pattern length.
        super(callPutPattern.length, callPutPattern.length);
        // The array is cloned, so later changes to the caller's array do not alter this validator.
        this.callPutPattern = callPutPattern.clone();
        this.calendar = calendar;
    }

    /**
     * A strategy of legCount legs that are all calls (0) or all puts (1).
     */
    public OptionsStrategyValidator(int callPut, int legCount, boolean calendar) {
        this(filled(callPut, legCount), calendar);
    }

    private static int[] filled(int callPut, int legCount) {
        int[] pattern = new int[legCount];
        Arrays.fill(pattern, callPut);
        return pattern;
    }

    @Override
    protected boolean checkFirstLeg(Tradable tradable) {
        // A pattern value of -1 (ANY) lets the first leg be a call or a put.
        return isOption(tradable, callPutPattern[0]);
    }

    @Override
    protected boolean checkAllLegs(List<Tradable> tradables) {
        // Indexing the pattern by i is safe, since acceptLegs already limited the list to the
        // pattern length.
        for (int i = 0; i < tradables.size(); i++) {
            if (!isOption(tradables.get(i), callPutPattern[i])) {
                return false;
            }
        }
        if (!sameCommodity(tradables)) {
            return false;
        }
        boolean oneMonth = true;
        for (Tradable t : tradables) {
            // A leg with an unknown delivery month rejects the strategy in both the plain and
            // calendar forms.
            if (monthIndex(t) < 0) {
                return false;
            }
            oneMonth &= sameMonth(tradables.get(0), t);
        }
        // A calendar needs only one leg outside the first leg's month. For example, months 3, 3, 6
        // pass as a calendar, and repeated months are allowed.
        return calendar ? !oneMonth : oneMonth;
    }
}
