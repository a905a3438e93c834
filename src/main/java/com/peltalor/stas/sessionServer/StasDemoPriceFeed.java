/*
 * Price feed that takes its prices from a StasConnection instead of an exchange link. subscribe
 * sends a StasPriceSubscription built from the priceable's subscription id and stores the
 * priceable under that id. Incoming StasPrice messages are matched back by the same
 * exchange/commodity/contract-date key and copied into the priceable's price slots. setConnection
 * must be called before subscribe, unsubscribe or getLinkState, since those use the connection
 * field directly. A connection listener clears prices when the link closes and re-sends every
 * stored subscription when it becomes connected.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.PriceFeed;
import com.peltalor.api.PriceServerDetails;
import com.peltalor.api.PriceSubscriptionManager;
import com.peltalor.api.Priceable;
import com.peltalor.stas.ConnectionState;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasConnectionStateListener;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPrice;
import com.peltalor.stas.StasPriceSubscription;
import com.peltalor.util.EnvironmentType;
import com.peltalor.util.PropertyChangeSupportEx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * price feed which gets its prices from Stas
 */
public class StasDemoPriceFeed extends PropertyChangeSupportEx implements PriceFeed {
    private static Logger logger = Logger.getLogger(StasDemoPriceFeed.class);
    private StasConnection connection;
    /**
     * Holds subscribed priceables keyed by a subscription id of the form
     * exchange/commodity/contractDate; this map decides which incoming prices are applied and what
     * is resubscribed after a reconnect.
     */
    private HashMap<String, Priceable> pricables = new HashMap<String, Priceable>();

    public void setupConnection(PriceServerDetails[] priceServers) throws IOException {
    }

    public void connect(EnvironmentType environmentType) {
    }

    public void setPriceSubscriptionManager(PriceSubscriptionManager priceSubscriptionMgr) {
    }

    public void disconnect() {
    }

    /**
     * Maps the connection state to a link-state code: CLOSED gives 4 and every other state gives
     * 3.
     */
    public int getLinkState() {
        ConnectionState s = connection.getConnectionState();

        if (s==ConnectionState.CLOSED) {
            return 4;
        } 

        return 3;
    }

    public void subscribe(Priceable t) {
        StasPriceSubscription sObject = new StasPriceSubscription();

        // The id must split on "/" into at least three parts; "EX/COMM/DATE" gives exchange EX,
        // commodity COMM and date DATE, and with fewer parts the array access throws.
        String id = t.getSubscriptionId(0);

        // The priceable is stored before the write, so resubscribe includes it on the next
        // transition into CONNECTED.
        pricables.put(id, t);

        String[] exchComCnt = id.split("/");

        sObject.setExchange(exchComCnt[0]);
        sObject.setCommodity(exchComCnt[1]);
        sObject.setContractDate(exchComCnt[2]);
        sObject.setSubscribe(true);

        connection.write(sObject);
    }

    public void subscribeDepth(Priceable priceable) {
        subscribe(priceable);
    }

    public void subscribeMarket(Priceable t) {

    }

    public void subscribeMarket(Commodity commodity) {

    }

    public void subscribeToBroadcasts(Exchange ex) {

    }

    public void unsubscribeFromBroadcasts(Exchange ex) {

    }

    public void unsubscribe(Priceable t) {
        StasPriceSubscription sObject = new StasPriceSubscription();

        String id = t.getSubscriptionId(0);

        // Only an id that is currently stored produces an unsubscribe message, so a second
        // unsubscribe for the same priceable sends nothing.
        if (pricables.remove(id) != null) {
            String[] exchComCnt = id.split("/");

            sObject.setExchange(exchComCnt[0]);
            sObject.setCommodity(exchComCnt[1]);
            sObject.setContractDate(exchComCnt[2]);
            sObject.setSubscribe(false);

            connection.write(sObject);
        }
    }

    public void unsubscribeDepth(Priceable t) {

    }

    public void unsubscribeMarket(Priceable t) {
    }

    public void unsubscribeMarket(Commodity commodity) {

    }

    public void setConnection(StasConnection connection) {
        // Each call registers another StasPrice listener with the shared handler; every listener
        // filters on this feed's current connection.
        StasPrice.MESSAGE_HANDLER.addListener(new PriceListener());
        this.connection = connection;

        connection.addConnectionListener(new PriceConnectionListener());
    }

    private class PriceListener implements StasObjectListener<StasPrice> {

        public void newObject(StasPrice priceData, StasConnection connection) {
            // The message handler is shared across connections, so this identity check drops
            // prices that arrive on any connection other than the feed's own.
            if (connection != StasDemoPriceFeed.this.connection) {
                return;
            }
            // Rebuilds the subscription id from the message labels; it must equal the string
            // stored by subscribe character for character, or the update is logged and dropped.
            String key = priceData.getExchange() + "/" + priceData.getCommodity() + "/" + priceData.getContractDate();

            Priceable p = pricables.get(key);

            if (p==null) {
                logger.warn("could not update price for " + key);
                return;
            }

            //update bids
            int i;
            // All 20 levels are written on every message, and a missing level becomes "0.0" with
            // volume 0, which overwrites depth left from an earlier message. Level 0 is also
            // copied to index 0 as the best bid, as offer level 0 is copied to index 1 below.
            for (i=0; i<20; i++) {
                String bidPrice = priceData.getBid(i);
                int bidVol = 0;
                if (bidPrice != null) {
                    bidVol = priceData.getBidVol(i);
                    p.setPrice(bidPrice, bidVol, 30+i, new Date());

                    if (i==0) p.setPrice(bidPrice, bidVol, 0, new Date());
                } else {
                    p.setPrice("0.0", 0, 30+i, new Date());

                    if (i==0) p.setPrice("0.0", 0, 0, new Date());
                }
            }

            //update offers
            for (i=0; i<20; i++) {
                String offerPrice = priceData.getOffer(i);
                if (offerPrice != null) {
                    int offerVol = priceData.getOfferVol(i);
                    p.setPrice(offerPrice, offerVol, 50+i, new Date());

                    if (i==0) p.setPrice(offerPrice, offerVol, 1, new Date());
                } else {

                    p.setPrice("0.0", 0, 50+i, new Date());

                    if (i==0) p.setPrice("0.0", 0, 1, new Date());
                }
            }

            //update implied bid/offer if present
            String impliedBid = priceData.getImpliedBidPrice();
            // Implied and last-traded values are written only when present, so a message without
            // them leaves the earlier values on the priceable.
            if (impliedBid != null) {
                p.setPrice(impliedBid, priceData.getImpliedBidVolume(), 2, new Date());
            }

            String impliedOffer = priceData.getImpliedOfferPrice();
            if (impliedOffer != null) {
                p.setPrice(impliedOffer, priceData.getImpliedOfferVolume(), 3, new Date());
            }

            //update last traded price
            String ltp = priceData.getLastTradedPrice();
            if (ltp != null) {
                p.setPrice(ltp, priceData.getLastTradedVol(), 5, new Date());
            }
        }
    }

    /**
     * Clears every subscribed priceable but keeps the map, so the same set can be subscribed again
     * on reconnect.
     */
    private void resetAllPrices() {
        for (Priceable p : pricables.values() ) {
            p.clearAllPrices();
        }
    }

    private void resubscribe() {
        for (Priceable p : pricables.values() ) {
           subscribe(p);
        }
    }

    private class PriceConnectionListener implements StasConnectionStateListener {
        public void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState) {
            // The oldState check ignores a repeated CONNECTED notice, so subscriptions are re-sent
            // once for each transition into CONNECTED.
            if (newState == ConnectionState.CLOSED ) {
                resetAllPrices();
            } else if (newState == ConnectionState.CONNECTED && (oldState != newState)) {
                resubscribe();
            }
        }

        public void messagesReceived(int messageCount) {
        }
    }
        
    public String toString() {
        return "STAS";
    }

    public void setLogFile(OutputStream filename) {
    }

    public String[] getAddresses() {
        // Gives a single fixed address entry, which matches getCurrentAddressIndex returning 0.
        return new String[] {"Prices From STAS"};
    }

    public int getCurrentAddressIndex() {
        return 0;
    }

    public void subscribeExchange(Exchange exchange) {
    }

    public void unsubscribeExchange(Exchange exchange) {
    }

    public void setPriceBlankingFlag(boolean blankingFlag) {
    }
}
