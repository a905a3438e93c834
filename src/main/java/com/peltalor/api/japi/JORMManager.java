package com.peltalor.api.japi;

import com.peltalor.api.BuySell;
import com.peltalor.api.Option;
import com.peltalor.api.Order;
import com.peltalor.api.OrderPositionEntry;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderPosition;
import com.peltalor.api.common.StartOfDayPositionAdjustment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;

/**
 * Calculate margin for ORM.
 */
public class JORMManager {
	
	/**
	 * Method to detect if margin is calculated in ORM mode.
	 * @param session current session
	 * @param tradable current tradable
	 * @return true if the session supports ORM calculation and the tradable is an option, else false
	 */
	public static boolean isORMCalculation(Session session, Tradable tradable){
		
		boolean ormCalculation = false;
		
		// feature 32: margin calculation in ORM mode
		if (session != null && session.isFeatureSupported(32)
				&& tradable.getType() == Tradable.Type.OPTION) {
			ormCalculation = true;
		}
		
		return ormCalculation;
	}
	
	/**
	 * Get margin required for this tradable and account
	 * @param tradable Option
	 * @param jta account manager
	 * @param lots lots to trade
	 * @param price price
	 * @param isIncludeLongOptions if including long options as part of margin required calculation
	 * @return margin required
	 */
	public double getMarginRequired(Tradable tradable, JTraderAccount jta, int lots, Price price, boolean isIncludeLongOptions){
		// The cast requires the account's position for this tradable to be a JTraderPosition.
		JTraderPosition pos = (JTraderPosition) tradable.getTraderPosition(jta);
        double buyFilledMargin = 0.0d;
        double sellFilledMargin = 0.0d;
        double buyWorkingMargin = 0.0d;
        double sellWorkingMargin = 0.0d;
        double buyOrderMargin = 0.0d;
        double sellOrderMargin = 0.0d;
        double totalBuyMargin = 0.0d;
        double totalSellMargin = 0.0d;
        double marginRequired = 0.0d;
        double sodMargin = 0.0d;
        int shortPos = 0;
        int longPos = 0;
        if (tradable instanceof Option) {
            StartOfDayPositionAdjustment sod = pos.getStartOfDayAdjustment();
            if (sod != null) {
                int sodPos = sod.getBoughtLots() - sod.getSoldLots();
                if (sodPos > 0) {
                    longPos = sodPos;
                } else if (sodPos < 0) {
                    shortPos = -sodPos;
                }
            }

            // Reduce the start of day short position by the bought lots and margin the remainder
            if (shortPos > 0) {
                // Bought lots reduce the start-of-day short position first, and the result never
                // goes below zero. For example, 5 short and 2 bought leaves 3 to margin, while 5
                // short and 7 bought leaves 0.
                shortPos = Math.max(shortPos - pos.getBoughtLots(), 0);
                sodMargin = this.getMargin(tradable, shortPos, jta);
            }

            // Margin of the filled position first, then of the working orders
            List<Number> resultList = getFilledMargin(tradable, jta, shortPos, isIncludeLongOptions);
            // The result lists are positional: the buy margin comes first, then the sell margin,
            // then the remaining position counts.
            buyFilledMargin = resultList.get(0).doubleValue();
            sellFilledMargin = resultList.get(1).doubleValue();
            // remaining short position after the filled trades
            shortPos = resultList.get(2).intValue();

            // The longPos and shortPos passed here are not used as inputs, because
            // getWorkingMargin recomputes both from the trader position.
            resultList = getWorkingMargin(tradable, jta, longPos, shortPos);
            buyWorkingMargin = resultList.get(0).doubleValue();
            sellWorkingMargin = resultList.get(1).doubleValue();
            // remaining long and short positions after the working orders
            longPos = resultList.get(2).intValue();
            shortPos = resultList.get(3).intValue();

            // With zero lots, neither branch runs, so only existing fills and working orders are
            // margined.
            if (lots > 0) {
                // A new buy only opens long lots once it has covered any net short still left
                // after working orders. For example, with lots 5, shortPos 3 and longPos 1, the
                // net short is 2, so 3 lots are new long.
                longPos = Math.max(lots - Math.max(shortPos - longPos, 0), 0);
                if(price == null) {
                	// When no price is given, the tradable's price of type 1 is used instead. If
                	// that is also null, the new buy adds no premium.
                	price = tradable.getPrice(1);
				}
                
                if(price != null) {
                	buyOrderMargin = ((Option) tradable).getOptionPremium(price.getPrice(), lots, BuySell.BUY);
                }
                
            } else {
                if (lots < 0) {
                    // A new sell is margined only on the lots not covered by the net long. For
                    // example, with lots -4, longPos 3 and shortPos 1, the net long is 2, so 2
                    // lots are margined.
                    shortPos = Math.max(Math.abs(lots) - Math.max(longPos - shortPos, 0), 0);
                    sellOrderMargin = this.getMargin(tradable, shortPos, jta);

                }
            }

            // Calculate total margin for buy side
            totalBuyMargin = buyOrderMargin + buyWorkingMargin + buyFilledMargin;
            if(isIncludeLongOptions){
            	// Calculate total margin for sell side
            	totalSellMargin = sellOrderMargin + sellWorkingMargin + sellFilledMargin + sodMargin;
            }
            // The requirement is the larger of the two sides, not their sum. When long options are
            // excluded, the sell total stays zero, so only the buy side counts.
            marginRequired = Math.max(totalBuyMargin, totalSellMargin);
        }
        
		return marginRequired;
	}

	/**
	 * Get margin for a single trade
	 * @param tradable Option
	 * @param price this trade price
	 * @param lots lots for this trade
	 * @param jta account used for the margin calculation
	 * @return margin for a single trade
	 */
	public double getTradeMargin(final Tradable tradable, final Price price, final int lots, JTraderAccount jta){
		double margin = 0.0d;
		
		if(tradable instanceof Option){
			// Zero lots takes the sell branch, which asks the rating for the margin of 0 lots.
			if(lots > 0){
				//for buy trades the option premium at this price
				if(price != null){
					// Buy-side margin is only the premium, so with no price the buy margin stays
					// zero.
					margin = ((JOption)tradable).getOptionPremium(price.getPrice(), lots, BuySell.BUY);
				}
			} else {
				//for sell trades calculate margin from account rating
				margin = this.getMargin(tradable, Math.abs(lots), jta);
			}
		}

		return margin;
	}
	
	/**
	 * Get only working orders (pending/active) added margin. Calculates and returns buy and sell working orders margin
	 * @param tradable Option
	 * @param jta active trader account
	 * @param longPos open buy position
	 * @param sodPos (positive) open sell position
	 * @return Number List with buy working margin, sell working margin, remaining lots for buy trades, remaining lots for short trades (positive number always)	
	 */
	private List<Number> getWorkingMargin(Tradable tradable, JTraderAccount jta, int longPos, int sodPos){
        TraderPosition pos = tradable.getTraderPosition(jta);
        List< Number > resultList = new ArrayList< Number >();
        List< Order > buyOrdersList = new ArrayList< Order >();
        List< Order > sellOrdersList = new ArrayList< Order >();
        Map< Order, Integer > tmpOrderLots = new HashMap< Order, Integer >();
        int lots = 0;
        double sellWorkingMargin = 0d;
        double buyWorkingMargin = 0d;
        // Get only the working orders (pending/active) and the rest information
        Iterator< OrderPositionEntry > orderPositions = jta.getTraderPosition(tradable).getOrderPositionEntries();
        while (orderPositions.hasNext()) {
            OrderPositionEntry orderPosition = orderPositions.next();
            ListModel orders = orderPosition.getOrders();
            for (int i = 0; i < orders.getSize(); i++) {
                Order nextOrder = (Order) orders.getElementAt(i);
                // Only orders of this same account count, and only those in the listed states that
                // are not remotely inactive.
                if (jta == nextOrder.getOrderInfo().getTraderAccount() && isOrderInMarginRequirementStates(nextOrder.getOrderInfo().getOrderState())
                        && !nextOrder.getOrderInfo().isRemoteInactive()) {
                    int tmpLots;
                    tmpLots = nextOrder.getOrderInfo().getWorkingLots();
                    // Working lots are copied into this map so the netting below can reduce them
                    // without changing the orders themselves.
                    tmpOrderLots.put(nextOrder, tmpLots);
                    if (nextOrder.getBuySell() == BuySell.BUY) {
                        buyOrdersList.add(nextOrder);
                    } else {
                        sellOrdersList.add(nextOrder);
                    }
                }
            }
        }

        // Long and short positions are taken from the trader position
        longPos = Math.max(pos.getBoughtLots() - pos.getSoldLots(), 0);
        // At most one of longPos and sodPos is non-zero, since both come from the same
        // bought-minus-sold difference.
        sodPos = Math.max(pos.getSoldLots() - pos.getBoughtLots(), 0);
        // Sell working orders first close the long position
        for (int i = 0; i < sellOrdersList.size(); i++) {
            // Each sell order first consumes the remaining long position, and only its excess is
            // margined. For example, long 5 with sell orders of 3 and 4 leaves 0 and 2 lots, so 2
            // lots are margined.
            if (longPos > tmpOrderLots.get(sellOrdersList.get(i)).intValue()) {
                longPos -= tmpOrderLots.get(sellOrdersList.get(i)).intValue();
                tmpOrderLots.put(sellOrdersList.get(i), Integer.valueOf(0));
            } else {
                int tmpLots = tmpOrderLots.get(sellOrdersList.get(i)).intValue() - longPos;
                tmpOrderLots.put(sellOrdersList.get(i), Integer.valueOf(tmpLots));
                longPos = 0;
            }
            lots += tmpOrderLots.get(sellOrdersList.get(i)).intValue();
        }

        // Any long still left here means every sell order was fully absorbed, and the max keeps
        // the lot count from going negative.
        lots = Math.max(lots - longPos, 0);
        // Calculate margin for sell working orders
        sellWorkingMargin = this.getMargin(tradable, lots, jta);

        // Buy working orders first close the short position
        for (int i = 0; i < buyOrdersList.size(); i++) {
            if (sodPos > tmpOrderLots.get(buyOrdersList.get(i)).intValue()) {
                sodPos -= tmpOrderLots.get(buyOrdersList.get(i)).intValue();
                tmpOrderLots.put(buyOrdersList.get(i), Integer.valueOf(0));
            } else {
                int tmpLots = tmpOrderLots.get(buyOrdersList.get(i)).intValue() - sodPos;
                tmpOrderLots.put(buyOrdersList.get(i), Integer.valueOf(tmpLots));
                sodPos = 0;
            }
            // Calculate margin for buy working orders
            if (tmpOrderLots.get(buyOrdersList.get(i)).intValue() > 0) {
                // Premium is charged at each buy order's own price, so every working buy order
                // here needs a non-null price.
                buyWorkingMargin += ((JOption) tradable).getOptionPremium(buyOrdersList.get(i).getOrderInfo().getPrice().getPrice(), tmpOrderLots
                        .get(buyOrdersList.get(i)).intValue(), BuySell.BUY);
            }
        }
        
        resultList.add(Double.valueOf(buyWorkingMargin));
        resultList.add(Double.valueOf(sellWorkingMargin));
        resultList.add(Integer.valueOf(longPos));
        resultList.add(Integer.valueOf(sodPos));
		return resultList;
	}
	
	/**
	 * Get only filled trades added margin. Calculates and returns buy and sell filled fill margin and remaining lots in "StartOfDay" SELL position
	 * @param tradable Option
	 * @param jta account used for ORM calculation
	 * @param sodPos starting short position
	 * @param isIncludeLongOptions including long options min margin
	 * @return Number List with buy fills margin, sell fills margin, remaining lots for short trades (positive number) always
	 */
	private List<Number> getFilledMargin(Tradable tradable, JTraderAccount jta, int sodPos, boolean isIncludeLongOptions){
		
		JTraderPosition pos = (JTraderPosition) tradable.getTraderPosition(jta);
        int sodLongPos, sodShortPos, longPos, shortPos;
        sodLongPos = sodShortPos = longPos = shortPos = 0;
        List<NettedFill> buyList = new ArrayList<>();
        List<NettedFill> sellList = new ArrayList<>();
        List<Number> resultList = new ArrayList<>();
        double buyFillMargin = 0.0d;
        double sellFillMargin = 0.0d;
        
        // This support for netted fills
        List<NettedFill> nettedFills = getNettedFillList(pos);
        StartOfDayPositionAdjustment sod = pos.getStartOfDayAdjustment();
        if (sod != null) {
            int nettedSodLots = sod.getBoughtLots() - sod.getSoldLots();
            if (nettedSodLots > 0) {
                sodLongPos = nettedSodLots;
            } else if (nettedSodLots < 0) {
                sodShortPos = -nettedSodLots;
            }
        }

        // subtract sold lots from long position
        longPos = Math.max(sodLongPos - pos.getSoldLots(), 0);
        // subtract bought lots from short postion
        shortPos = Math.max(sodShortPos - pos.getBoughtLots(), 0);
        // Create the buyers and sellers lists, reduced by the long and short positions
        for (int i = 0; i < nettedFills.size(); i++) {
            NettedFill fill = nettedFills.get(i);
            int tmpFillLots = fill.getLots();
            if (fill.getBuySell() == BuySell.BUY) {
                // Fills first absorb what remains of the start-of-day position of the opposite
                // side. The NettedFill lots are changed in place, and the lists below work on
                // those same objects.
                if (tmpFillLots >= longPos) {
                    tmpFillLots -= longPos;
                    longPos = 0;
                } else {
                    longPos -= tmpFillLots;
                    tmpFillLots = 0;
                }
                buyList.add(fill);
            } else {
                if (tmpFillLots >= shortPos) {
                    tmpFillLots -= shortPos;
                    shortPos = 0;
                } else {
                    shortPos -= tmpFillLots;
                    tmpFillLots = 0;
                }
                sellList.add(fill);
            }
            fill.setLots(tmpFillLots);
        }

        // Iterate the buyers and sellers lists and calculate the remaining fills
        int i = 0;
        int j = 0;
        // Buy and sell fills are paired off until one list runs out. i ends equal to
        // buyList.size() only when every buy fill has been matched.
        for (; i < buyList.size() && j < sellList.size(); ) {
            int buyTmpFillLots = buyList.get(i).getLots();
            int sellTmpFillLots = sellList.get(j).getLots();
            int newBuyTmpFillLots = 0;
            int newSellTmpFillLots = 0;
            if (buyTmpFillLots > sellTmpFillLots) {
                newBuyTmpFillLots = buyTmpFillLots - sellTmpFillLots;
                newSellTmpFillLots = 0;
                buyList.get(i).setLots(newBuyTmpFillLots);
                sellList.get(i).setLots(newSellTmpFillLots);
                j++;
            } else {
                newSellTmpFillLots = sellTmpFillLots - buyTmpFillLots;
                newBuyTmpFillLots = 0;
                buyList.get(i).setLots(newBuyTmpFillLots);
                sellList.get(i).setLots(newSellTmpFillLots);
                i++;
            }
        }
        // If all buy fills are covered, sum only the sell fills margin.
        // Otherwise add the remaining buy fills premium
        if (i == buyList.size()) {
        	if(isIncludeLongOptions){
        		// j continues from the sell-list position but indexes nettedFills, which holds
        		// buys and sells together.
        		for (; j < nettedFills.size(); j++) {
        			sellFillMargin += this.getMargin(tradable, nettedFills.get(j).getLots(), jta);
        		}
        	}
        } else {
            for (; i < nettedFills.size(); i++) {
                // The remaining buy fills are applied against the short lots passed in, and what
                // is left of that short is returned as the third element.
                if (sodPos > nettedFills.get(i).getLots()) {
                    sodPos -= nettedFills.get(i).getLots();
                    nettedFills.get(i).setLots(0);
                } else {
                    int newTmpLot = nettedFills.get(i).getLots() - sodPos;
                    nettedFills.get(i).setLots(newTmpLot);
                    sodPos = 0;
                }
                // A fill reduced to zero lots is priced as SELL, while any positive remainder is
                // priced as BUY premium.
                BuySell buySell = nettedFills.get(i).getLots() > 0 ? BuySell.BUY : BuySell.SELL;
                buyFillMargin += ((JOption) tradable).getOptionPremium(nettedFills.get(i).getPrice(), nettedFills.get(i).getLots(), buySell);
            }
        }

        resultList.add(Double.valueOf(buyFillMargin));
        resultList.add(Double.valueOf(sellFillMargin));
        resultList.add(Integer.valueOf(sodPos));
        return resultList;
	}

	/**
	 * Get net fill list
	 * @param pos Trader position
	 * @return net fill list
	 */
	private List<NettedFill> getNettedFillList(TraderPosition pos) {
        List<NettedFill> nettedFillList = new ArrayList<>();
        int netLots = pos.getBoughtLots() - pos.getSoldLots();
        int lots = 0;
        int remainingLots = Math.abs(netLots);
        ListModel padList = pos.getPositionAdjustments();
        // Walk the adjustments from the newest until the net position is covered
        for (int i = padList.getSize() - 1; remainingLots > 0 && i >= 0; i--) {
            PositionAdjustment pad = (PositionAdjustment) padList.getElementAt(i);
            lots = pad.getBoughtLots() - pad.getSoldLots();
            BuySell bs = null;
            if (lots > 0) {
                bs = BuySell.BUY;
            } else if (lots < 0) {
                bs = BuySell.SELL;
            }
            // Adjustments with equal bought and sold lots carry no side and are skipped.
            if (bs == null) {
                continue;
            }
            if ((netLots > 0 && bs == BuySell.BUY) || (netLots < 0 && bs == BuySell.SELL)) {
                lots = Math.abs(lots);
                // The last fill taken is trimmed to the lots still needed, so the fills always sum
                // to exactly the absolute net position.
                if (lots > remainingLots) {
                    double price = 0.0D;
                    // A missing adjustment price is recorded as 0.0, which makes the premium of
                    // that fill be computed at price zero.
                    if (pad.getPrice() != null) {
                        price = pad.getPrice().getPrice();
                    }
                    NettedFill tmpFill = new NettedFill(price, remainingLots, bs);
                    nettedFillList.add(tmpFill);
                } else {
                    double price = 0.0D;
                    if (pad.getPrice() != null) {
                        price = pad.getPrice().getPrice();
                    }
                    nettedFillList.add(new NettedFill(price, lots, bs));
                }
                // When the fill was trimmed, this makes remainingLots negative, which ends the
                // loop.
                remainingLots -= lots;
            }
        }
        return nettedFillList;
    }
	
	/**
	 * Get margin for a lot number
	 * @param lotsToMargin margin requested for lots
	 * @return margin for lots
	 */
	private double getMargin(Tradable tradable, int lotsToMargin, JTraderAccount account) {
		double margin = 0.0d;
		// Without a rating on the account, the margin is zero for any lot count.
		if (account.getRating() != null) {
			margin = account.getRating().getMargin(tradable, lotsToMargin, account);
			
		}
		return margin;
	}
	
	/**
	 * Get is order state in margin requirement order states.
	 * @param orderState order state
	 * @return True if margin requirement order states, False otherwise
	 */
	private boolean isOrderInMarginRequirementStates(int orderState) {
		boolean isAvailable = false;
		// Only these order states carry a margin requirement, and every other state is ignored.
		if (orderState == 1 || orderState == 2 || orderState == 3 || orderState == 7 || orderState == 12 || orderState == 6) {
			isAvailable = true;
		}
		return isAvailable;
	}
	
	/**
	 * Netted fill POJO
	 */
	private class NettedFill {

        private BuySell buySell;
        private double price;
        private int lots;

        /**
         * Lots are mutable because the netting steps reduce them in place, while price and side
         * stay fixed.
         */
        public NettedFill(double price, int lots, BuySell buySell) {
            this.price = price;
            this.lots = lots;
            this.buySell = buySell;
        }

        public int getLots() {
            return lots;
        }

        public double getPrice() {
            return price;
        }

        public void setLots(int lots) {
            this.lots = lots;
        }

        public BuySell getBuySell() {
            return buySell;
        }
    }
	

}
