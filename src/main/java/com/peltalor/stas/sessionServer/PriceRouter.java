/*
 * Turns client price-subscription messages into listener registrations on session tradables, and
 * sends each resulting price change back to connected clients as a StasPrice. The constructor
 * registers with the StasPriceSubscription message handler. newObject records the sending
 * connection, resolves the exchange/commodity/contract-date triple through findTradable, and adds
 * this router to that tradable or removes it. Price events then arrive through priceChange, and
 * sendPricesFor copies the tradable's current levels into one StasPrice. The connection list is
 * shared by all tradables, so each recorded connection is written every update whichever tradable
 * it requested.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceListener;
import com.peltalor.api.RefDataManager;
import com.peltalor.api.Tradable;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.StasPriceSubscription;

import java.util.ArrayList;

import javax.swing.ListModel;

/**
 * listens for subscription messages from clients, subscribes/unsubscribes and responds by sending prices to the client.
 */
public class PriceRouter implements PriceListener, StasObjectListener<StasPriceSubscription> {

    /**
     * Holds connections that have sent at least one subscription message; the indexOf check in
     * newObject keeps each connection listed once.
     */
    private ArrayList<StasConnection> priceListeners = new ArrayList<StasConnection>();
    private StasSessionServer server;

    public PriceRouter(StasSessionServer server) {
        this.server = server;

        // Registering in the constructor means subscription messages reach the router as soon as
        // it is built.
        StasPriceSubscription.MESSAGE_HANDLER.addListener(this);
    }

    public void priceChange(PriceEvent evt) {
        Tradable t = evt.getTradable();
        sendPricesFor(t);
    }

    /**
     * Reads fixed price indices: 0 and 1 (fetched with false) decide the no-bid and no-offer
     * flags, 30..49 hold bid depth, 50..69 hold offer depth, 2 and 3 the implied bid and offer,
     * and 5 the last trade. StasDemoPriceFeed writes the same indices on the receiving side.
     */
    private void sendPricesFor(Tradable t) {
        StasPrice priceObj = new StasPrice();

        //create no bid/no offer indication
        if (t.getPrice(0, false) == null) {
            priceObj.setNoBid();
        }
        if (t.getPrice(1, false) == null) {
            priceObj.setNoOffer();
        }

        //send bids
        int i;
        // Depth stops at the first missing level, so a tradable with three bids fills bid slots
        // 0..2 and leaves the rest unset; at most 20 levels are sent.
        for (i=0; i<20; i++) {
            Price p = t.getPrice(30+i);
            if (p == null) {
                break;
            }
            String price = p.getStringValue();
            int vol = p.getVolume();
            priceObj.setBid(i, price);
            priceObj.setBidVol(i, vol);
        }

        //send offers
        for (i=0; i<20; i++) {
            Price p = t.getPrice(50+i);
            if (p == null) {
                break;
            }
            String price = p.getStringValue();
            int vol = p.getVolume();
            priceObj.setOffer(i, price);
            priceObj.setOfferVol(i, vol);
        }

        //send implied bid/offer if present
        Price impliedBid = t.getPrice(2);
        if (impliedBid != null) {
            String price = impliedBid.getStringValue();
            int vol = impliedBid.getVolume();
            priceObj.setImpliedBidPrice(price);
            priceObj.setImpliedBidVolume(vol);
        }

        Price impliedOffer = t.getPrice(3);
        if (impliedOffer != null) {
            String price = impliedOffer.getStringValue();
            int vol = impliedOffer.getVolume();
            priceObj.setImpliedOfferPrice(price);
            priceObj.setImpliedOfferVolume(vol);
        }

        //send last traded price
        Price ltp = t.getPrice(5);
        if (ltp != null) {
            String price = ltp.getStringValue();
            int vol = ltp.getVolume();
            priceObj.setLastTradedPrice(price);
            priceObj.setLastTradedVol(vol);
        }

        //add labels
        priceObj.setExchange(t.getExchange().getName());
        priceObj.setCommodity(t.getCommodity().getName());
        priceObj.setContractDate(t.getDate());

        //send the object to all price listeners
        for (StasConnection connection : priceListeners) {
            // The same StasPrice object is written to every recorded connection.
            connection.write(priceObj);
        }
    }

    /**
     * The connection is added before the lookup, so a subscription for an unknown contract still
     * registers the connection for all later price broadcasts.
     */
    public void newObject(StasPriceSubscription object, StasConnection connection) {
        if (priceListeners.indexOf(connection) == -1) {
            priceListeners.add(connection);
        }

        String exchange = object.getExchange();
        String commodity = object.getCommodity();
        String contractDate = object.getContractDate();

        Tradable t= findTradable(exchange, commodity, contractDate);
        // An unknown exchange, commodity or date ends processing without any reply to the client.
        if (t==null) {
            return; //not found.
        }

        //add/remove listener
        if (object.getSubscribe()) {
            // Subscribing makes two registrations, one for price changes and one for
            // depth-of-market changes, and both arrive at priceChange.
            t.addPriceListener(this);
            t.addDOMPriceListener(this);
        } else {
            // A tradable's DOM listener is a second entry in its price listeners, so both entries
            // added on subscribe are removed.
            t.removePriceListener(this);
            t.removePriceListener(this);
        }
    }


    /**
     * Walks reference data from exchange name to commodity name, then scans that commodity's
     * tradables in order for one whose date string equals the contract. It returns null as soon as
     * any level fails to match.
     */
    public Tradable findTradable(String exchange, String commodity, String contract) {
        RefDataManager refMgr = server.getSession().getRefDataManager();
        Exchange exch = refMgr.getExchange(exchange);
        if (exch == null) {
            return null;
        }

        Commodity comm = exch.getCommodity(commodity);
        if (comm == null) {
            return null;
        }

        ListModel tradables = comm.getTradables();
        for (int i=0; i<tradables.getSize(); i++) {
            Tradable t = (Tradable) tradables.getElementAt(i);

            if (t.getDate().equals(contract)) {
                return t; //found the right one.
            }
        }

        return null;
    }

}
