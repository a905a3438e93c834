/*
 * Turns each incoming PriceChange into a market price update on the session's order manager. The
 * contract-date code is looked up in reference data, the raw price is converted through the
 * tradable's price format, and the Stas side is mapped to BuySell. An update for a contract that
 * is not found is logged and dropped.
 */
package com.peltalor.api.demo;

import com.peltalor.api.BuySell;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.stas.OrderSide;
import com.peltalor.stas.PriceChange;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;

import org.apache.log4j.Logger;

class PriceChangeListener implements StasObjectListener<PriceChange> {
	
	private static Logger logger = Logger.getLogger(PriceChangeListener.class);
	
	private DemoSession session;
	
	public PriceChangeListener(DemoSession session) {
		this.session = session;
	}

	@Override
	public void newObject(PriceChange update, StasConnection connection) {
	    
	    Tradable tradable = session.getRefDataManager().getTradableFromCode(update.getContractDateCode());
	    
	    if (tradable == null) {
	        logger.warn("Price update for unknown contract: " + update.getContractDateCode());
	        return;
	    }

	    Price price = tradable.getPriceFormat().getPriceFor(update.getPrice());
	    int volumeChange = update.getVolumeChange();
	    BuySell side = (update.getSide() == OrderSide.BUY) ? BuySell.BUY : BuySell.SELL;
	    boolean atBest = update.isAtBest();
	    
	    // Only a negative change at best price flips the side and makes the volume positive: BUY
	    // with -5 becomes SELL with 5. A negative change away from the best price is passed on
	    // unchanged.
	    if (volumeChange < 0 && atBest) {
	        side = (update.getSide() == OrderSide.BUY) ? BuySell.SELL : BuySell.BUY;
	        volumeChange *= -1;
	    }

	    
	    // update market price in demo api
	    session.getOrderManager().updateMarketPrice(tradable, price, volumeChange, side);
	    
    }
}
