package com.peltalor.strategy;

import java.util.ArrayList;
import java.util.List;

/**
 * A strategy to be created from its legs: the exchange strategy code, the category and the legs
 * in order. The first leg supplies the exchange and commodity of the strategy.
 */
public class StrategyTemplate {

    private String strategyCode;
    private StrategyCategory strategyCategory;
    /**
     * Starts empty, so a new template is invalid until legs are added through getLegs or setLegs.
     */
    private List<StrategyLegSpec> legs = new ArrayList<StrategyLegSpec>();

    /**
     * @return the exchange strategy code put in front of the first leg's contract type
     */
    public String getStrategyCode() {
        return strategyCode;
    }

    public void setStrategyCode(String strategyCode) {
        this.strategyCode = strategyCode;
    }

    public StrategyCategory getStrategyCategory() {
        return strategyCategory;
    }

    public void setStrategyCategory(StrategyCategory strategyCategory) {
        this.strategyCategory = strategyCategory;
    }

    /**
     * @return the legs in order; the list is live, so legs may be added to it
     */
    public List<StrategyLegSpec> getLegs() {
        return legs;
    }

    public void setLegs(List<StrategyLegSpec> legs) {
        this.legs = legs;
    }

    /**
     * A template is valid when it has a strategy code, a category and at least one leg, and every
     * leg has a side and a contract with exchange, commodity, date and leg type; call and put legs
     * need a strike as well.
     */
    public boolean isValid() {
        // A null leg list counts as empty, because setLegs accepts null.
        if (strategyCode == null || strategyCategory == null || legs == null || legs.isEmpty()) {
            return false;
        }
        for (StrategyLegSpec leg : legs) {
            // A null leg makes the template invalid rather than throwing.
            LegContract contract = leg == null ? null : leg.getContract();
            if (contract == null || leg.getSide() == null || contract.getExchange() == null
                    || contract.getCommodity() == null || contract.getDateRawString() == null
                    || contract.getLegType() == null) {
                return false;
            }
            LegType type = contract.getLegType();
            // Weekly calls and puts are options too and need a strike. Futures, prompts and
            // strategy legs do not.
            boolean option = type == LegType.CALL || type == LegType.PUT
                    || type == LegType.CALL_WEEKLY || type == LegType.PUT_WEEKLY;
            if (option && contract.getStrike() == null) {
                return false;
            }
        }
        return true;
    }
}
