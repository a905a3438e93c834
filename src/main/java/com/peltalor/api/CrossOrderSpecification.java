package com.peltalor.api;

import java.util.ArrayList;
import java.util.Date;

/**
 * The specification of a cross order: a buy and a sell order matched with each other, the other
 * side being the {@link #getOpposingOrderSpecification() opposing specification}.
 * On a strategy, each leg can be given its own price.
 */
public class CrossOrderSpecification extends OrderSpecification {

    /**
     * Stored and returned as given, not copied, so later changes to the list show through.
     */
    private ArrayList<Price> strategyPrices;

    /**
     * The arguments are those of {@link OrderSpecification}.
     */
    public CrossOrderSpecification(BuySell buySell, Tradable tradable, TraderAccount traderAccount,
            OrderType orderType, Price price, Price price2, int lots, boolean inactive,
            int openClose, Date gtd, String reference) {
        // Unlike a child order, a cross order may be placed inactive.
        super(buySell, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose,
              gtd, reference);
    }

    /**
     * @return the price of each leg of the strategy, in leg order, or null
     */
    public ArrayList<Price> getStrategyPrices() {
        return strategyPrices;
    }

    public void setStrategyPrices(ArrayList<Price> strategyPrices) {
        this.strategyPrices = strategyPrices;
    }
}
