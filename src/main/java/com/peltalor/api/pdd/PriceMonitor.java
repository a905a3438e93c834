/*
 * Relays price changes of tradables to subscribed client sockets. subscribe and unsubscribe keep a
 * map from tradable to client sockets, registering this monitor as the tradable's price listener
 * when its first client arrives and removing it when the last one leaves. Each priceChange builds
 * composite, variable depth and at-best messages, plus price type messages when a flag bit is set,
 * and sendMessage writes each of them to that tradable's subscribers. The map is only touched
 * inside synchronized methods, so writes never overlap a subscription change.
 */
package com.peltalor.api.pdd;

import com.peltalor.api.AtBest;
import com.peltalor.api.Price;
import com.peltalor.api.PriceEvent;
import com.peltalor.api.PriceListener;
import com.peltalor.api.Tradable;
import com.peltalor.msghandler.MessageSocket;
import com.peltalor.msghandler.MsgHandlerException;
import com.peltalor.msghandler.pricemsgs.AtBestPriceMessage;
import com.peltalor.msghandler.pricemsgs.CompositePriceMsg;
import com.peltalor.msghandler.pricemsgs.Message;
import com.peltalor.msghandler.pricemsgs.PriceTypeMessage;
import com.peltalor.msghandler.pricemsgs.VariableDepthMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PriceMonitor implements PriceListener {

    /**
     * Allows updates to be relayed to only those clients that have
     * shown an interest in them.
     */
    private Map<Tradable, Set<MessageSocket>> subscriptions = new HashMap<Tradable, Set<MessageSocket>>();

    /**
     * Callback for changes made to any of the prices for any tradable
     * in the system.
     *
     * @param evt
     */
    public void priceChange(PriceEvent evt) {
        // Both depth lists are built once and shared by the composite and depth messages.
        Tradable tradable = evt.getTradable();
        List<VariableDepthMessage.PriceStruct> asks = createPriceList(tradable, 50);
        List<VariableDepthMessage.PriceStruct> bids = createPriceList(tradable, 30);

        // The composite's bid and ask are the first depth levels, slot 30 and slot 50, or absent
        // when those lists are empty.
        sendMessage(createCompositeMessage(tradable, bids.size() > 0 ? bids.get(0) : null, asks.size() > 0 ? asks.get(0) : null), tradable);

        sendMessage(createVarableDepthMessage(tradable, bids, asks), tradable);

        sendMessage(createAtBestMessage(tradable), tradable);

        // Price type messages go out only when this bit is set in the event's change mask.
        if ((evt.getChanges() & 0x2000L) != 0L) {
            sendMessage(createPriceTypeMessage(tradable), tradable);
        }

    }

    /**
     * Returns the latest price data for a tradable in a CompositePriceMsg format.
     *
     * @param tradable
     * @param bestBid
     * @param askPrice
     * @return
     */
    private Message createCompositeMessage(Tradable tradable, VariableDepthMessage.PriceStruct bestBid, VariableDepthMessage.PriceStruct askPrice) {
        Price price;
        CompositePriceMsg priceMessage = new CompositePriceMsg();
        priceMessage.setExchange(tradable.getExchange().getName());
        priceMessage.setContract(tradable.getCommodity().getName());
        priceMessage.setDate(tradable.getDate());

        // A missing best level leaves the bid or ask unset, while most other missing fields below
        // are set to empty strings.
        if (bestBid != null) {
            priceMessage.setBid(bestBid.price);
            priceMessage.setBidQty(bestBid.vol + "");
        }
        if (askPrice != null) {
            priceMessage.setAsk(askPrice.price);
            priceMessage.setAskQty(askPrice.vol + "");
        }
        // Unlike bid and ask, last, total, high, low, open, close and the implied fields are read
        // from fixed slots.
        price = tradable.getPrice(5);
        if (price != null) {
            priceMessage.setLast(price.getStringValue());
            priceMessage.setLastQty(price.getVolume() + "");
        }
        price = tradable.getPrice(25);
        // Total uses the volume of slot 25, not its price.
        priceMessage.setTotal(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(26);
        priceMessage.setHigh(price == null ? "" : price.getStringValue());
        price = tradable.getPrice(27);
        priceMessage.setLow(price == null ? "" : price.getStringValue());
        price = tradable.getPrice(28);
        priceMessage.setOpen(price == null ? "" : price.getStringValue());
        price = tradable.getPrice(29);
        priceMessage.setClose(price == null ? "" : price.getStringValue());
        price = tradable.getPrice(4);
        // The RFQ quantity field takes the price string of slot 4, not its volume.
        priceMessage.setRfqQty(price == null ? "" : price.getStringValue());
        price = tradable.getPrice(2);
        priceMessage.setImpliedBid(price == null ? "" : price.getStringValue());
        priceMessage.setImpliedBidQty(price == null ? "" : price.getVolume() + "");
        price = tradable.getPrice(3);
        priceMessage.setImpliedAsk(price == null ? "" : price.getStringValue());
        priceMessage.setImpliedAskQty(price == null ? "" : price.getVolume() + "");
        priceMessage.setMarketStatus(tradable.getMarketStatusCode() + "");
        priceMessage.setTimeStamp(new Date());
        return priceMessage;
    }



    /**
     * Returns the latest price data in a VariableDepthMsg format.
     *
     * @param tradable
     * @param bids
     * @param asks
     * @return
     */
    private Message createVarableDepthMessage(Tradable tradable, List<VariableDepthMessage.PriceStruct> bids, List<VariableDepthMessage.PriceStruct> asks) {
        VariableDepthMessage depthMessage = new VariableDepthMessage();
        depthMessage.setExchange(tradable.getExchange().getName());
        depthMessage.setContract(tradable.getCommodity().getName());
        depthMessage.setDate(tradable.getDate());
        depthMessage.setAsks(asks);
        depthMessage.setBids(bids);
        depthMessage.setTimestamp(new Date());
        return depthMessage;
    }




    /**
     * Returns the latest price data in a AtBestMessage format
     *
     * @param tradable
     * @return
     */
    private Message createAtBestMessage(Tradable tradable) {
        AtBestPriceMessage atBestMessage = new AtBestPriceMessage();

        atBestMessage.setExchange(tradable.getExchange().getName());
        atBestMessage.setContract(tradable.getCommodity().getName());
        atBestMessage.setDate(tradable.getDate());

        // Bids are added before offers and tagged 'B' and 'O', so a client can split the single
        // list by type.
        ArrayList<AtBestPriceMessage.AtBest> atBestList = new ArrayList<AtBestPriceMessage.AtBest>();

        List<AtBest> atBestBidList = tradable.getAtBestBids();

        // A null list from the tradable adds no entries.
        if (atBestBidList != null) {
             for (AtBest atBestBid : atBestBidList) {
                AtBestPriceMessage.AtBest atBest = new AtBestPriceMessage.AtBest();
                atBest.setFirm(atBestBid.getFirm());
                atBest.setVolume(atBestBid.getVolume());
                atBest.setType('B');
                atBestList.add(atBest);
             }
        }

        List<AtBest> atBestOfferList = tradable.getAtBestOffers();

        if (atBestOfferList != null) {
             for (AtBest atBestOffer : atBestOfferList) {
                AtBestPriceMessage.AtBest atBest = new AtBestPriceMessage.AtBest();
                atBest.setFirm(atBestOffer.getFirm());
                atBest.setVolume(atBestOffer.getVolume());
                atBest.setType('O');
                atBestList.add(atBest);
             }
        }

        atBestMessage.setAtBest(atBestList);

        atBestMessage.setLastBuyer(tradable.getAtBestLastBuyer());

        atBestMessage.setLastSeller(tradable.getAtBestLastSeller());

        Price atBestBidPrice = tradable.getPrice(82);
        Price atBestOfferPrice = tradable.getPrice(83);

        // Unlike the composite message, missing at-best prices are passed as null rather than
        // empty strings.
        atBestMessage.setBidPrice(atBestBidPrice != null ? atBestBidPrice.getStringValue() : null);
        atBestMessage.setAskPrice(atBestOfferPrice != null ? atBestOfferPrice.getStringValue() : null);

        return atBestMessage;
    }



    /**
     * Returns the latest price data in a PriceTypeMessage format
     *
     * @param tradable
     * @return
     */
    private Message createPriceTypeMessage(Tradable tradable) {
        PriceTypeMessage priceTypeMessage = new PriceTypeMessage();

        priceTypeMessage.setExchange(tradable.getExchange().getName());
        priceTypeMessage.setContract(tradable.getCommodity().getName());
        priceTypeMessage.setDate(tradable.getDate());
        priceTypeMessage.setTimeSent(new Date());

        // One message object is reused: when slot 75 exists it is sent at once with type 7, then
        // set to type 24 and sent if slot 77 moved, and finally set to type 25 if slot 76 moved.
        Price price = tradable.getPrice(75);

        if (price != null) {
            priceTypeMessage.setPriceType(7);
            priceTypeMessage.setPrice(price.getStringValue());
            sendMessage(priceTypeMessage, tradable);
        }

        price = tradable.getPrice(77);

        if (price != null && price.hasPriceMoved()){
            priceTypeMessage.setPriceType(24);
            priceTypeMessage.setPrice(price.getStringValue());
            sendMessage(priceTypeMessage, tradable);
        }

        price = tradable.getPrice(76);

        if (price != null && price.hasPriceMoved()) {
            priceTypeMessage.setPriceType(25);
            priceTypeMessage.setPrice(price.getStringValue());
        }

        // The returned message carries the last type set and is sent again by priceChange; if no
        // slot qualifies it goes out with only its header fields and time set.
        return priceTypeMessage;
    }





    /**
     * Builds the list of up to 20 price levels starting at startIndex. Used by
     * the Variable depth message and derivatives thereof.
     *
     * @param tradable
     * @param startIndex
     * @return
     */
    public static List<VariableDepthMessage.PriceStruct> createPriceList(Tradable tradable, int startIndex) {
        // Stops at the first missing slot, so with slots 50 and 51 present and 52 empty only two
        // levels come back, even if 53 exists; an empty list means no level at all.
        List<VariableDepthMessage.PriceStruct> result = new ArrayList<VariableDepthMessage.PriceStruct>();
        VariableDepthMessage depthMessage = new VariableDepthMessage();
        // At most 20 levels are read, so bids starting at 30 end at 49, just before asks start at
        // 50.
        for (int i = 0; i < 20; i++) {
            Price price = tradable.getPrice(startIndex + i);
            if (price == null) {
                break;
            }
            VariableDepthMessage.PriceStruct struct = new VariableDepthMessage.PriceStruct();
            struct.price = price.getStringValue();
            struct.vol = price.getVolume();
            result.add(struct);
        }
        return result;
    }

    /**
     * Subscribes a client to the tradable's prices.
     *
     * @param client
     * @param tradable
     */
    public synchronized void subscribe(MessageSocket client, Tradable tradable) {
        // A null tradable, such as an unmatched lookup, is ignored.
        if (tradable == null) {
            return;
        }
        Set<MessageSocket> subscribers = subscriptions.get(tradable);
        if (subscribers == null) {
            subscribers = new HashSet<MessageSocket>();
            subscriptions.put(tradable, subscribers);
        }
        subscribers.add(client);
        // Registering only when the set reaches one member keeps the monitor listed once per
        // tradable.
        if (subscribers.size() == 1) {
            tradable.addPriceListener(this);
        }
    }

    /**
     * Unsubscribes a client from the tradable's prices.
     *
     * @param client
     * @param tradable
     */
    public synchronized void unsubscribe(MessageSocket client, Tradable tradable) {
        if (tradable == null) {
            return;
        }
        Set<MessageSocket> subscribers = subscriptions.get(tradable);
        if (subscribers != null) {
            // Removing an unknown client changes nothing; the listener is dropped only when this
            // removal empties the set.
            boolean removed = subscribers.remove(client);
            if (removed && subscribers.size() == 0) {
                tradable.removePriceListener(this);
            }
        }
    }

    /**
     * Sends the message to every subscriber of the tradable.
     *
     * @param message
     * @param tradable
     */
    public synchronized void sendMessage(Message message, Tradable tradable) {
        // Tradables without a subscriber set are skipped silently.
        Set<MessageSocket> subscribers = subscriptions.get(tradable);
        if (subscribers != null) {
            for (MessageSocket client : subscribers) {
                try {
                    // A failed write is printed and the loop goes on, so one bad client does not
                    // stop delivery to the rest.
                    client.writeMessage(message);
                } catch (MsgHandlerException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
