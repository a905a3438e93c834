/*
 * Applies price updates arriving on a STAS connection to the matching tradable held by the
 * session's reference data manager. newObject looks the tradable up by contract date code and
 * drops updates for unknown codes with a warning. It then sends composite messages and all other
 * messages to separate handlers. The composite handler applies every field that is present in one
 * pass. The generic handler applies only the first present field from a fixed priority list, or
 * else builds one block trade volume. All setPrice calls within one handler call share the Date
 * taken at its start.
 */
package com.peltalor.api.demo;

import com.peltalor.api.BlockTradeVolume;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.common.AbstractBlockTradeVolume;
import com.peltalor.api.common.MarketStatus;
import com.peltalor.api.japi.JTradable;
import com.peltalor.stas.PriceUpdate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;

import java.util.Date;

import org.apache.log4j.Logger;

class PriceUpdateListener implements StasObjectListener<PriceUpdate> {

    private static Logger logger = Logger.getLogger(PriceUpdateListener.class);
    
    /**
     * Source of the reference data manager used to resolve contract codes; held for the listener's
     * lifetime.
     */
    private DemoSession session;


    public PriceUpdateListener(DemoSession session) {
        this.session = session;
    }


    @Override
    public void newObject(PriceUpdate update, StasConnection connection) {
        // A null result means the code is not in reference data, and the update is discarded
        // rather than kept for later.
        Tradable tradable = session.getRefDataManager().getTradableFromCode(update.getContractDateCode());
        if (tradable == null) {
            logger.warn("Price update for unknown contract: " + update.getContractDateCode());
            return;
        }

        if (update.isCompositeMessage()) {
            // The cast assumes every Tradable returned by the manager is a JTradable; any other
            // implementation raises ClassCastException here.
            handleCompositePriceUpdate(update, (JTradable) tradable);
        } else {
            handleGenericPriceUpdate(update, (JTradable) tradable);
        }
    }


    private void handleCompositePriceUpdate(PriceUpdate update, JTradable tradable) {
        // the numeric arguments to getPrice/setPrice are price type ids
        Date now = new Date();
        // High and low are kept as running extremes rather than overwritten. The new value is
        // parsed through the tradable's price format and stored under type 26 only if no high
        // exists or it is greater; for example, a stored 105 and an incoming 103 leave 105.
        String value = update.getHigh();
        if (value != null) {
        	Price newPrice = tradable.getPriceFormat().getPriceFor(value);
        	Price oldPrice = tradable.getPrice(26);
        	if (oldPrice == null || newPrice.compareTo(oldPrice) > 0) {
        		tradable.setPrice(value, 26, now);
        	}
        }
        value = update.getLow();
        if (value != null) {
        	Price newPrice = tradable.getPriceFormat().getPriceFor(value);
        	Price oldPrice = tradable.getPrice(27);
        	// Mirrors the high rule with the comparison reversed, so type 27 only moves downward;
        	// a first low is always stored.
        	if (oldPrice == null || newPrice.compareTo(oldPrice) < 0) {
        		tradable.setPrice(value, 27, now);
        	}
        }
        value = update.getOpen();
        if (value != null) {
            tradable.setPrice(value, 28, now);
        }
        value = update.getClose();
        if (value != null) {
            tradable.setPrice(value, 29, now);
        }
        value = update.getRefPrice();
        if (value != null) {
            tradable.setPrice(value, 74, now);
        }
        value = update.getRfqVolume();
        if (value != null) {
            tradable.setPrice(value, 4, now);
        }

        value = update.getMarketStatus();
        if (value != null) {
            // The status arrives as a numeric string. parseInt throws NumberFormatException on
            // non-numeric text, which ends the handler before the implied prices below are
            // applied.
            int status = Integer.parseInt(value);
            tradable.setStatus(status, MarketStatus.toString(status));
        }

        value = update.getImpliedAsk();
        if (value != null) {
            // The implied volume field must hold an integer whenever the implied price is present.
            // This four-argument setPrice stores price and volume together under type 3, and under
            // type 2 for the bid below.
            int vol = Integer.parseInt(update.getImpliedAskVol());
            tradable.setPrice(value, vol, 3, now);
        }
        value = update.getImpliedBid();
        if (value != null) {
            int vol = Integer.parseInt(update.getImpliedBidVol());
            tradable.setPrice(value, vol, 2, now);
        }
    }


    private void handleGenericPriceUpdate(PriceUpdate update, JTradable tradable) {
        Date now = new Date();
        // Each of these five checks returns as soon as its field is present. An update carrying
        // several of them applies only the first in this order and never reaches the block trade
        // section.
        String value = update.getPatsSettlement();
        if (value != null) {
            tradable.setPrice(value, 75, now);
            return;
        }

        value = update.getLowerLimit();
        if (value != null) {
            tradable.setPrice(value, 71, now);
            return;
        }
        value = update.getUpperLimit();
        if (value != null) {
            tradable.setPrice(value, 70, now);
            return;
        }
        value = update.getYesterdaysSettlementPrice();
        if (value != null) {
            tradable.setPrice(value, 77, now);
            return;
        }
        value = update.getTodaysSettlementPrice();
        if (value != null) {
            tradable.setPrice(value, 76, now);
            return;
        }

        // One volume kind is picked, again by first match: per-trade EFP, EFS and block volumes
        // win over their cumulative counterparts, which set cumulative to true.
        boolean cumulative = false;
        BlockTradeVolume.Type type = null;
        if (update.getEfpTradeVol() != null) {
            value = update.getEfpTradeVol();
            type = BlockTradeVolume.Type.EFP;
        } else if (update.getEfsTradeVol() != null) {
            value = update.getEfsTradeVol();
            type = BlockTradeVolume.Type.EFS;
        } else if (update.getBlockTradeVolume() != null) {
            value = update.getBlockTradeVolume();
            type = BlockTradeVolume.Type.BLOCK_TRADE;
        } else if (update.getEfpCumulativeVol() != null) {
            value = update.getEfpCumulativeVol();
            type = BlockTradeVolume.Type.EFP;
            cumulative = true;
        } else if (update.getEfsCumulativeVol() != null) {
            value = update.getEfsCumulativeVol();
            type = BlockTradeVolume.Type.EFS;
            cumulative = true;
        } else if (update.getBlockCumulativeVolume() != null) {
            value = update.getBlockCumulativeVolume();
            type = BlockTradeVolume.Type.BLOCK_TRADE;
            cumulative = true;
        }
       
        // type stays null when no volume field is present, and the update then has no effect.
        if (type != null) {
            int vol = Integer.parseInt(value);
            // The anonymous subclass supplies getTradable by capturing the effectively final
            // tradable parameter; this volume gets its own new Date rather than now.
            BlockTradeVolume btv = new AbstractBlockTradeVolume(type, vol, cumulative, new Date()) {
                @Override
                public Tradable getTradable() {
                    return tradable;
                }
            };
            tradable.setBlockTrade(btv);
        } 
    }

}
